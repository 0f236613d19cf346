/*
 * Creates a FESA class project and can optionally create a matching deploy unit project that
 * contains the class. It adds a template page after the inherited name and version pages, and
 * Finish is enabled only on that page. `performFinish` builds the class files on disk from the
 * chosen template and version, configures the Eclipse project, and opens the design file. When
 * automatic creation is selected, it repeats this for a deploy unit project. `FesaException`s are
 * shown in a dialog, and the wizard always closes.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ExceptionDialog;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;
import cern.fesa.plugin.wizard.page.DesignClassTemplatePage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>NewClassProjectWizard</code> class defines the wizard for FESA class project creation.
 */
public class NewClassProjectWizard extends NewProjectWizard {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewClassProjectWizard.class);

    private DesignClassTemplatePage designClassTemplatePage;

    /**
     * Adds wizard pages.
     */
    @Override
    public void addPages() {
        super.addPages();

        // This must follow `super.addPages()`, which creates `projectCreationPage`.
        projectCreationPage.setDescription(Messages.get(Message.NEW_CLASS_PROJECT_DESCRIPTION));

        designClassTemplatePage = new DesignClassTemplatePage();
        addPage(designClassTemplatePage);
    }

    /**
     * The created project will be a FESA class project.
     */
    @Override
    protected ProjectType getProjectType() {
        return ProjectType.CLASS_PROJECT;
    }

    /**
     * @return true if 'Finish' should be enabled in this wizard.
     */
    @Override
    public boolean canFinish() {
        // `super.canFinish()` requires every page to be complete. Finish is also held back until
        // the user has reached the template page, so the template choice is always seen.
        if (super.canFinish()) {
            if (getContainer().getCurrentPage() == designClassTemplatePage) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Creates FESA class project when the Finish button is pressed.
     */
    @Override
    public boolean performFinish() {
        try {

            // The project name doubles as the class name, and the workspace project is looked up
            // under the same name.
            String className = projectCreationPage.getProjectName();
            Version fesaVersion = fesaVersionSelectionPage.getFesaVersion();

            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            IProject project = workspaceRoot.getProject(className);
            // Project directories are created under the workspace root's file-system location.
            File workspace = workspaceRoot.getLocation().toFile();

            FesaDocument template = designClassTemplatePage.getTemplate(fesaVersion);

            FesaDocument design = FesaProjectCreator.createClassProject(className, fesaVersion, workspace, template);
            // The class model is read now so it can be handed to the deploy unit creation below.
            DesignClass fesaClass = design.read();

            try {
                // Configuration runs forked with a progress monitor. Its errors are only printed,
                // and the method goes on to open the editor.
                getContainer().run(true, false,
                        new ConfigureProjectRunnable(project, ProjectType.CLASS_PROJECT, projectCreationPage.isProjectShared()));
            } catch (InvocationTargetException | InterruptedException e) {
                e.printStackTrace();
            }

            // The design file is expected directly under the new project's `src` folder.
            PluginUtils.openInEditor(project.getFolder("src").getFile(design.getName()), FileType.CLASS_FILE);

            if (designClassTemplatePage.getAutomaticDUCreation()) {
                // Create associated DU project
                String deployUnitName = className + "_DU";
                FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject(deployUnitName, fesaVersion, workspace,
                        new DesignClass[] { fesaClass });

                IProject duproject = workspaceRoot.getProject(deployUnitName);

                try {
                    getContainer().run(true, false,
                            new ConfigureProjectRunnable(duproject, ProjectType.DEPLOY_UNIT_PROJECT, projectCreationPage
                                    .isProjectShared()));
                } catch (InvocationTargetException | InterruptedException e) {
                    e.printStackTrace();
                }
                // The new deploy unit project is registered with the finder.
                ServiceLocator.getService(DeployUnitFinder.class).addDeployUnit(duproject);

                try {
                    // The depth-one refresh of the root makes the new project directory known to
                    // the workspace; any failure is only logged.
                    workspaceRoot.refreshLocal(IResource.DEPTH_ONE, null);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                }

                PluginUtils.openInEditor(duproject.getFolder("src").getFile(deployUnit.getName()), FileType.DEPLOY_UNIT_FILE);
            }

        } catch (FesaException e) {
            // After the error dialog, `true` is still returned, so the wizard closes even when
            // creation failed.
            ExceptionDialog.openException(e);
        }
        return true;
    }
}
