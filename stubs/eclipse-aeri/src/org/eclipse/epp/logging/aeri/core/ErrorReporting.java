// Stand-in for Eclipse AERI (org.eclipse.epp.logging.aeri.core): hands each error of the platform log that has a
// stack trace to the registered server connection, in the background: interested, then transform and submit, or
// discarded. There is no dialog: the error is sent as it is, with the severity of an error.
package org.eclipse.epp.logging.aeri.core;

import java.io.IOException;
import java.util.UUID;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ErrorReporting implements ILogListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorReporting.class);

    /** The anonymous id of the reporter in this session */
    private static final String REPORTER_ID = UUID.randomUUID().toString();

    private final IServerConnection connection;

    private ErrorReporting(final IServerConnection connection) {
        this.connection = connection;
    }

    /** Hands the errors of the platform log to the connection from now on. */
    public static void register(final IServerConnection connection) {
        Platform.addLogListener(new ErrorReporting(connection));
    }

    @Override
    public void logging(final IStatus status, final String plugin) {
        if (status.getSeverity() == IStatus.ERROR && status.getException() != null) {
            Job job = Job.create("Error report", monitor -> {
                report(status, monitor);
            });
            job.setSystem(true);
            job.schedule();
        }
    }

    private void report(final IStatus status, final IProgressMonitor monitor) {
        synchronized (connection) {
            IEclipseContext context = EclipseContextFactory.create();
            context.set(ISendOptions.class, new SendOptions());
            if (connection.interested(status, context, monitor).getStatus() == ProblemStatus.IGNORED) {
                connection.discarded(status, context);
            } else {
                connection.transform(status, context);
                try {
                    connection.submit(status, context, monitor);
                } catch (IOException e) {
                    LOGGER.error("Could not send the report of '{}': {}", status.getMessage(), e.getMessage());
                }
            }
            context.dispose();
        }
    }

    /** The reporter: the user of this session, anonymous id, no comment, messages as they are. */
    private static final class SendOptions implements ISendOptions {

        @Override
        public String getComment() {
            return null;
        }

        @Override
        public String getReporterId() {
            return REPORTER_ID;
        }

        @Override
        public String getReporterName() {
            return System.getProperty("user.name");
        }

        @Override
        public String getReporterEmail() {
            return null;
        }

        @Override
        public Severity getSeverity() {
            return Severity.MAJOR;
        }

        @Override
        public boolean isAnonymizeMessages() {
            return false;
        }
    }
}
