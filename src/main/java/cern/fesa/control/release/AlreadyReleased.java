/*
 * Error-level release problem stating that the project is already released for the given CPU. The
 * CPU is kept in the problem.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

public class AlreadyReleased extends DefaultReleaseProblem {

    public AlreadyReleased(final FesaDocument project, final String errorCpu) {
        super(Level.ERROR, project, project.getName() + " is already released for CPU " + errorCpu, errorCpu);
    }

}
