/*
 * Creates and opens a workspace project, adds the FESA class or deploy-unit nature according to
 * the project type, applies the CDT settings and, when requested, shares the project in the SVN
 * repository. run is meant to be driven by a progress runner. Every step happens inside one try
 * block, so a failure at any point stops the remaining steps, is logged with its message and does
 * not reach the caller. The monitor is marked done in every case.
 */
package cern.fesa.plugin.runnable;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.ClassProjectNature;
import cern.fesa.plugin.core.DeployUnitProjectNature;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.NewProjectWizard;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.team.svn.core.SVNTeamProvider;
import org.eclipse.team.svn.core.operation.file.SVNFileStorage;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>ConfigureProjectRunnable</code> configures the native project for FESA plugin.
 */
public class ConfigureProjectRunnable implements IRunnableWithProgress {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewProjectWizard.class);

    /**
     * This is looked up once, when the class is loaded, so the service locator must already hold a
     * RepositoryManager by then.
     */
    private static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator.getService(RepositoryManager.class);

    private final IProject project;
    private final ProjectType type;
    /**
     * When true, run also shares the project in the repository after configuring it.
     */
    private final boolean shared;

    /**
     * Constructs an instance of {@link ConfigureProjectRunnable}.
     *
     * @param project {@link IProject}
     * @param type {@link ProjectType}
     * @param shared boolean
     */
    public ConfigureProjectRunnable(IProject project, ProjectType type, boolean shared) {
        this.project = project;
        this.type = type;
        this.shared = shared;
    }

    /**
     * @param monitor {@link IProgressMonitor}
     * @throws InvocationTargetException Invocation Target exception
     * @throws InterruptedException Interrupted exception
     */
    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        try {
            // Creating the native project
            monitor.beginTask(Messages.get(Message.CONFIGURING_PROJECT_NATURE_PROCESS), -1);
            IWorkspace worksp = project.getWorkspace();
            // The description carries only the project name, so the project is created in the
            // workspace's default location. The -1 passed to beginTask above tells the monitor
            // that the amount of work is unknown.
            IProjectDescription desc = worksp.newProjectDescription(project.getName());
            project.create(desc, null);
            project.open(IResource.FORCE, monitor);
            // Only class and deploy-unit projects get a nature; any other type goes straight to
            // the CDT configuration.
            switch (type) {
                case CLASS_PROJECT:
                    ClassProjectNature.addClassNature(project, monitor);
                    break;
                case DEPLOY_UNIT_PROJECT:
                    DeployUnitProjectNature.addDeployUnitNature(project, monitor);
                    break;
                default:
                    break;
            }
            CDTProjectManager.configureCDTSettings(project);
            // sharing the project with repository
            if (shared) {
                monitor.beginTask(Messages.get(Message.SHARING_IN_REPOSITORY), -1);
                File projectRoot = project.getLocation().toFile();
                // The project root is first shared and given its ignore settings through the
                // repository manager, then mapped to the SVN team provider so that Eclipse treats
                // the project as versioned.
                REPOSITORY_MANAGER.shareProject(projectRoot, type, true);
                REPOSITORY_MANAGER.configureIgnore(projectRoot);
                IRepositoryResource repoResource = SVNFileStorage.instance().asRepositoryResource(projectRoot, false);
                SVNTeamProvider.map(project, repoResource);
            }

        } catch (Exception e) {
            LOGGER.error("Could not import new project into workspace: {}", e.getMessage());
        } finally {
            monitor.done();
        }
    }
}
