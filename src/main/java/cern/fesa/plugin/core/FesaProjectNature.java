package cern.fesa.plugin.core;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base of the natures of the FESA projects: a class project or a deploy-unit project. A project has at most one of
 * them.
 */
public abstract class FesaProjectNature implements IProjectNature {

    /**
     * Set by the platform through setProject when the nature is created for a project; null before
     * that.
     */
    private IProject project;

    /**
     * Returns the type of a FESA project from its nature.
     * 
     * @param project
     *            the Eclipse project
     * @return {@link ProjectType#CLASS_PROJECT} or {@link ProjectType#DEPLOY_UNIT_PROJECT}
     * @throws CoreException
     *             if the natures of the project cannot be read
     * @throws FesaException
     *             if the project has no FESA nature
     */
    public static ProjectType getProjectType(final IProject project) throws CoreException, FesaException {
        // The class nature is tested first, so a project carrying both FESA natures is reported as
        // a class project.
        if (project.hasNature(ClassProjectNature.NATURE_ID)) {
            return ProjectType.CLASS_PROJECT;
        } else if (project.hasNature(DeployUnitProjectNature.NATURE_ID)) {
            return ProjectType.DEPLOY_UNIT_PROJECT;
        }
        // Reached for every project with neither FESA nature, including one with no natures at
        // all.
        throw new FesaException("Project " + project.getName() + " is not a FESA project");
    }

    /**
     * Adds a nature to a project, keeping its other natures.
     * 
     * @param project
     *            the Eclipse project
     * @param natureId
     *            the nature to add
     * @param monitor
     *            the progress monitor, may be null
     * @throws CoreException
     *             if the project description cannot be changed
     */
    protected static void addNature(final IProject project, final String natureId, final IProgressMonitor monitor)
            throws CoreException {
        setNature(project, natureId, false, monitor);
    }

    /**
     * Gives a project the nature, in place of the FESA nature it may already have.
     * 
     * @param project
     *            the Eclipse project
     * @param natureId
     *            the FESA nature of the project
     * @param monitor
     *            the progress monitor, may be null
     * @throws CoreException
     *             if the project description cannot be changed
     */
    protected static void convertToNature(final IProject project, final String natureId,
            final IProgressMonitor monitor) throws CoreException {
        setNature(project, natureId, true, monitor);
    }

    /**
     * Edits a copy of the nature ids and writes the whole description back. The nature is appended
     * last and only if absent, so calling this twice leaves one entry.
     */
    private static void setNature(final IProject project, final String natureId, final boolean replaceFesaNature,
            final IProgressMonitor monitor) throws CoreException {
        IProjectDescription description = project.getDescription();
        List<String> natures = new ArrayList<>(Arrays.asList(description.getNatureIds()));
        if (replaceFesaNature) {
            // List.remove(Object) drops only the first occurrence of each id.
            natures.remove(ClassProjectNature.NATURE_ID);
            natures.remove(DeployUnitProjectNature.NATURE_ID);
        }
        if (!natures.contains(natureId)) {
            natures.add(natureId);
        }
        description.setNatureIds(natures.toArray(new String[natures.size()]));
        // The project is unchanged until this call. If it throws, the natures stay as they were.
        project.setDescription(description, monitor);
    }

    @Override
    public void configure() throws CoreException {
        // a FESA project has no builder of its own: make targets are configured by CDTProjectManager
    }

    @Override
    public void deconfigure() throws CoreException {
        // nothing was configured
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(final IProject project) {
        this.project = project;
    }
}
