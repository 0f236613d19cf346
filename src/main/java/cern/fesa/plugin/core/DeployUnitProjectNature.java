package cern.fesa.plugin.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Nature of a FESA deploy-unit project (its document is src/&lt;project&gt;.deploy).
 */
public class DeployUnitProjectNature extends FesaProjectNature {

    /** The id of the nature */
    public static final String NATURE_ID = "cern.fesa.plugin.core.fesaDeployProjectNature";

    /**
     * Adds the deploy-unit nature to a new project.
     * 
     * @param project
     *            the Eclipse project
     * @param monitor
     *            the progress monitor, may be null
     * @throws CoreException
     *             if the nature cannot be added
     */
    public static void addDeployUnitNature(final IProject project, final IProgressMonitor monitor)
            throws CoreException {
        // Any nature the project already has is kept, a class nature included. Use
        // convertToDeployUnitNature when the project must end with a single FESA nature.
        addNature(project, NATURE_ID, monitor);
    }

    /**
     * Converts an existing project to a deploy-unit project: a class nature is replaced.
     * 
     * @param project
     *            the Eclipse project
     * @param monitor
     *            the progress monitor, may be null
     * @throws CoreException
     *             if the nature cannot be set
     */
    public static void convertToDeployUnitNature(final IProject project, final IProgressMonitor monitor)
            throws CoreException {
        // Both FESA natures are removed before this one is added, so a former class project is
        // then reported as a deploy-unit project.
        convertToNature(project, NATURE_ID, monitor);
    }
}
