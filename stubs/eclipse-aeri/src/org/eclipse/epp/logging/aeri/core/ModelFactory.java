// Stand-in for Eclipse AERI (org.eclipse.epp.logging.aeri.core): the plain objects behind IModelFactory.
package org.eclipse.epp.logging.aeri.core;

/**
 * Holds each value in a plain field, with no change notification, unlike AERI's EMF-generated
 * model objects, and holds only the fields its interfaces declare.
 */
class ModelFactory implements IModelFactory {

    @Override
    public IProblemState createProblemState() {
        return new ProblemState();
    }

    @Override
    public IReport createReport() {
        return new Report();
    }

    private static final class ProblemState implements IProblemState {

        private ProblemStatus status;
        private String message;

        @Override
        public ProblemStatus getStatus() {
            return status;
        }

        @Override
        public void setStatus(final ProblemStatus status) {
            this.status = status;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public void setMessage(final String message) {
            this.message = message;
        }
    }

    private static final class Report implements IReport {

        private String pluginId;
        private String message;
        private String stackTrace;
        private String comment;
        private String anonymousId;
        private String name;
        private String email;
        private Severity severity;

        @Override
        public String getPluginId() {
            return pluginId;
        }

        @Override
        public void setPluginId(final String pluginId) {
            this.pluginId = pluginId;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public void setMessage(final String message) {
            this.message = message;
        }

        @Override
        public String getStackTrace() {
            return stackTrace;
        }

        @Override
        public void setStackTrace(final String stackTrace) {
            this.stackTrace = stackTrace;
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public void setComment(final String comment) {
            this.comment = comment;
        }

        @Override
        public String getAnonymousId() {
            return anonymousId;
        }

        @Override
        public void setAnonymousId(final String anonymousId) {
            this.anonymousId = anonymousId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(final String name) {
            this.name = name;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public void setEmail(final String email) {
            this.email = email;
        }

        @Override
        public Severity getSeverity() {
            return severity;
        }

        @Override
        public void setSeverity(final Severity severity) {
            this.severity = severity;
        }
    }
}
