package cern.fesa.plugin.handler;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.FesaProjectNature;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.team.svn.core.SVNTeamProvider;
import org.eclipse.team.svn.core.operation.file.SVNFileStorage;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler that will configure the selected FESA project to be shared under the correct hierarchy in the repository.
 * The processing is as follows:
 * <ul>
 * <li>The project is shared to the correct repository location</li>
 * <li>The ignore settings are configured and the '.project' and '.cproject' files are added to the repository</li>
 * </ul>
 * The files are not committed.
 * 
 */
public class ConfigureRepositoryHandler extends BaseHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigureRepositoryHandler.class);

    /**
     * Share the project to repository and add the project files.
     * 
     * @param p
     *            the Eclipse project
     * @param additionalIgnore
     *            files or directories to ignore
     * @throws CoreException
     *             if the project cannot be configured
     * @throws FesaException
     *             if the project cannot be shared
     */
    public static void shareAndConfigureProject(final IProject p, final String additionalIgnore)
            throws FesaException, CoreException {
        RepositoryManager repositoryManager = ServiceLocator.getService(RepositoryManager.class);
        File projectRoot = p.getLocation().toFile();

        // Share the project to the repository
        if (!repositoryManager.isProjectWorkingCopy(projectRoot)) {
            repositoryManager.shareProject(projectRoot, FesaProjectNature.getProjectType(p), false);

            IRepositoryResource repoResource = SVNFileStorage.instance().asRepositoryResource(projectRoot, false);
            // Connects the Eclipse project to the new repository location so the team provider
            // tracks it.
            SVNTeamProvider.map(p, repoResource);
        }

        // Configure ignore files
        String svnIgnore = repositoryManager.getDefaultSVNIgnore();
        // With null only the default ignore list is used. Extra entries are appended on a new
        // line, so defaults "a" plus "b" give "a\nb".
        if (additionalIgnore != null) {
            svnIgnore += "\n" + additionalIgnore; //$NON-NLS-1$
        }
        repositoryManager.configureIgnore(p.getLocation().toFile(), svnIgnore);

        // Upload files
        File dotProject = new File(projectRoot, ".project"); //$NON-NLS-1$
        File dotCProject = new File(projectRoot, ".cproject"); //$NON-NLS-1$

        // Only schedules the two files for addition. The user still has to commit them.
        repositoryManager.add(dotProject, dotCProject);
        // Makes the workspace pick up changes made directly on disk at the project root.
        p.refreshLocal(IResource.DEPTH_ONE, null);

        // Configure the MIME type for XML FESA files
        repositoryManager.configureXMLMIMEFileType(projectRoot);

        LOGGER.info("Project {} is shared into the repository. Please commit the required files to finalize the procedure.", p.getName()); //$NON-NLS-1$
    }

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        List<IProject> projects = retrieveProjects(event);
        for (IProject p : projects) {
            try {
                // Passing null means no ignore entries beyond the defaults.
                shareAndConfigureProject(p, null);
            } catch (Exception e) {
                // A failing project is logged and the remaining projects are still processed.
                LOGGER.error(e.getMessage());
            }
        }
        return null;
    }
}
