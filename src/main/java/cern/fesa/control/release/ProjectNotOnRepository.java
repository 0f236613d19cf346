/*
 * Error-level release problem for a project that is not shared on a repository. No CPU is
 * attached.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

public class ProjectNotOnRepository extends DefaultReleaseProblem {

    public ProjectNotOnRepository(final FesaDocument project) {
        super(Level.ERROR, project, "Project is not shared on repository: " + project.getName(), null);
    }

}
