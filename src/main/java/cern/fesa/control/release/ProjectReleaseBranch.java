/*
 * Info-level release note naming the branch a project will be released from. The branch appears
 * only in the message.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

public class ProjectReleaseBranch extends DefaultReleaseProblem {

    public ProjectReleaseBranch(final FesaDocument project, final String releaseBranch) {
        super(Level.INFO, project, project.getName() + " will be released from the following branch: " + releaseBranch, null);
    }

}
