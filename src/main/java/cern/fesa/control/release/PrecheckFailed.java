/*
 * Error-level release problem reporting a failed release pre-check for a project on a given CPU.
 * The CPU is kept in the problem.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

public class PrecheckFailed extends DefaultReleaseProblem {

    public PrecheckFailed(final FesaDocument project, final String errorCpu) {
        super(Level.ERROR, project, "Release pre-check fails for the project (is it already released?): " + project.getName() + " for CPU: " + errorCpu, errorCpu);
    }

}
