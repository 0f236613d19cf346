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
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.svn.core.SVNTeamProvider;
import org.eclipse.team.svn.core.operation.IActionOperation;
import org.eclipse.team.svn.core.operation.file.SVNFileStorage;
import org.eclipse.team.svn.core.operation.local.RefreshResourcesOperation;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler responsible for sharing and setting up the project on SVN.
 */
public class ShareOnRepositoryHandler extends BaseHandler {

    /** Default logger. */
    private final static Logger LOGGER = LoggerFactory.getLogger(ShareOnRepositoryHandler.class);

    /**
     * Method for sharing a project and configure the default svn:ignore
     * values
     * 
     * @param p
     *            The project to be shared on SVN
     * @param additionalIgnore
     *            Additional ignore list for svn:ignore e.g. results for test
     *            execution
     * @throws FesaException
     *             in case of errors while sharing or configuring the project.
     * @throws CoreException
     *             in case of errors while mapping or refreshing the project.
     */
    public static void shareAndConfigureProject(IProject p, String additionalIgnore) throws FesaException,
            CoreException {
        RepositoryManager repositoryManager = ServiceLocator.getService(RepositoryManager.class);
        File projectRoot = p.getLocation().toFile();
        // Sharing and team mapping happen only for a project that is not yet a working copy. The
        // ignore setup and the adds below run every time.
        if (!repositoryManager.isProjectWorkingCopy(projectRoot)) {
            repositoryManager.shareProject(projectRoot, FesaProjectNature.getProjectType(p), false);
            // Maps the Eclipse project to the repository resource of its root folder, so the SVN
            // team provider manages it.
            IRepositoryResource repoResource = SVNFileStorage.instance().asRepositoryResource(projectRoot, false);
            SVNTeamProvider.map(p, repoResource);
        }
        // configure the default svn:ignore values
        String svnIgnore = repositoryManager.getDefaultSVNIgnore();
        // A null extra list keeps only the defaults. Otherwise it is appended on a new line, since
        // svn:ignore takes one pattern per line.
        if (additionalIgnore != null) {
            svnIgnore += "\n" + additionalIgnore;
        }
        repositoryManager.configureIgnore(p.getLocation().toFile(), svnIgnore);
        // add the .project and .cproject files to SVN
        File dotProject = new File(projectRoot, ".project");
        File dotCProject = new File(projectRoot, ".cproject");
        // The Eclipse project files are added so they are under version control along with the
        // project.
        repositoryManager.add(new File[] { dotProject, dotCProject });
        // The refresh comes last so Eclipse sees the state written by the steps above.
        refreshProjectSVN(p);
    }

    /**
     * This method is used to refresh and update the project's SVN metadata.
     * 
     * @param project
     *            the project in eclipse workspace
     * @throws CoreException
     *             exception thrown in case of an update issue.
     */
    public static void refreshProjectSVN(final IProject project) throws CoreException {
        // Only the project and its direct children are refreshed locally before the SVN metadata
        // refresh.
        project.refreshLocal(IResource.DEPTH_ONE, null);
        IResource[] resources = new IResource[] { project };
        RefreshResourcesOperation refreshOperation = new RefreshResourcesOperation(resources);
        IActionOperation result = refreshOperation.run(new NullProgressMonitor());
        // A failed SVN refresh is only logged as a warning and is never thrown.
        if (result.getExecutionState() != IActionOperation.OK) {
            LOGGER.warn("Error refreshing SVN metadata");
        }
    }

    /**
     * Method to provide functionality for the menu item.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // retrieve projects
        List<IProject> projects = retrieveProjects(event);
        // share all projects
        for (IProject p : projects) {
            try {
                // Each project is handled on its own. A failure logs only its message, and the
                // next project is still shared.
                shareAndConfigureProject(p, null);
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        }
        return null;
    }

}
