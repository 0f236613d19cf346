package cern.fesa.plugin.handler;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.eclipse.core.resources.IProject;

/**
 * Base class for conversions to FESA projects.
 * 
 */
public abstract class ConvertToFesaProject extends BaseHandler {

    /**
     * Looked up once when the class is initialised and shared by every conversion handler.
     */
    private static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator.getService(RepositoryManager.class);

    /**
     * Adds the Eclipse project settings files to the repository if the project is a working copy.
     * 
     * @param project
     *            the Eclipse project
     * @throws FesaException
     *             if the project settings cannot be shared
     */
    protected void shareEclipseProjectSettings(final IProject project) throws FesaException {
        File projectRoot = project.getLocation().toFile();

        // Projects that are not working copies are left untouched. The files are only scheduled
        // for addition, never committed.
        if (REPOSITORY_MANAGER.isProjectWorkingCopy(projectRoot)) {
            // Upload files
            File dotProject = new File(projectRoot, ".project");
            File dotCProject = new File(projectRoot, ".cproject");

            REPOSITORY_MANAGER.add(dotProject, dotCProject);
        }
    }

}
