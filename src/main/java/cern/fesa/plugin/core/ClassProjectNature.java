package cern.fesa.plugin.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Nature of a FESA class project (its document is src/&lt;project&gt;.design).
 */
public class ClassProjectNature extends FesaProjectNature {

    /** The id of the nature */
    public static final String NATURE_ID = "cern.fesa.plugin.core.fesaClassProjectNature";

    /**
     * Adds the class nature to a new project.
     * 
     * @param project
     *            the Eclipse project
     * @param monitor
     *            the progress monitor, may be null
     * @throws CoreException
     *             if the nature cannot be added
     */
    public static void addClassNature(final IProject project, final IProgressMonitor monitor) throws CoreException {
        // Any nature the project already has is kept, a deploy-unit nature included. Use
        // convertToClassNature when the project must end with a single FESA nature.
        addNature(project, NATURE_ID, monitor);
    }

    /**
     * Converts an existing project to a class project: a deploy-unit nature is replaced.
     * 
     * @param project
     *            the Eclipse project
     * @param monitor
     *            the progress monitor, may be null
     * @throws CoreException
     *             if the nature cannot be set
     */
    public static void convertToClassNature(final IProject project, final IProgressMonitor monitor)
            throws CoreException {
        // Both FESA natures are removed before this one is added, so getProjectType then reports a
        // class project.
        convertToNature(project, NATURE_ID, monitor);
    }
}
