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
import cern.fesa.plugin.wizard.page.ClassSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * The <code>NewDeployUnitProjectWizard</code> class defines the wizard for FESA deploy unit project creation.
 */
public class NewDeployUnitProjectWizard extends NewProjectWizard {

    protected ClassSelectionPage fesaClassSelectionPage;

    /**
     * Null means the user chooses the version on the version selection page.
     */
    private final Version fixedVersion;

    /**
     * May also be filled in performFinish from the class selection page.
     */
    private DesignClass referenceClass;

    /**
     * Stays null until performFinish gets past project creation without a FesaException.
     */
    private FesaDocument createdDeployUnit = null;

    /**
     * Default constructor.
     */
    public NewDeployUnitProjectWizard() {
        // The cast picks the Version constructor; a bare null would be ambiguous with the
        // DesignClass one.
        this((Version) null);
    }

    /**
     * Creates a wizard using the given fixed {@link Version} instead of letting the user choose it.
     * 
     * @param fixedVersion The fixed FESA version.
     */
    public NewDeployUnitProjectWizard(Version fixedVersion) {
        this.fixedVersion = fixedVersion;
        this.referenceClass = null;
    }

    /**
     * Creates a wizard using the version of the given reference {@link DesignClass} and adds that class to
     * the created deploy unit.
     * 
     * @param referenceClass The reference {@link DesignClass}
     * @throws FesaException if the FESA version of the reference class cannot be read.
     */
    public NewDeployUnitProjectWizard(DesignClass referenceClass) throws FesaException {
        // The reference class fixes the version, so the version page is skipped.
        this.fixedVersion = referenceClass.getFesaVersion();
        this.referenceClass = referenceClass;
    }

    /**
     * Adds wizard pages.
     */
    @Override
    public void addPages() {
        super.addPages();

        projectCreationPage.setDescription(Messages.get(Message.NEW_DEPLOY_UNIT_PROJECT_DESCRIPTION));

        fesaClassSelectionPage = new ClassSelectionPage();
        addPage(fesaClassSelectionPage);
    }

    /**
     * Overrides {@link #getNextPage} to skip the version selection page if needed.
     */
    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        IWizardPage result = super.getNextPage(page);
        // With a fixed version the version page is skipped. With a reference class the wizard ends
        // there, since the class is already chosen. Otherwise it moves to the page after the
        // version page.
        if (fixedVersion != null && result == fesaVersionSelectionPage) {
            return referenceClass == null ? super.getNextPage(result) : null;
        } else {
            return result;
        }
    }

    /**
     * The created project will be a FESA deploy unit project.
     */
    @Override
    protected ProjectType getProjectType() {
        return ProjectType.DEPLOY_UNIT_PROJECT;
    }

    /**
     * Creates FESA deploy unit project when the Finish button is pressed.
     */
    @Override
    public boolean performFinish() {
        try {
            String duName = projectCreationPage.getProjectName();
            Version fesaVersion;

            if (fixedVersion == null) {
                fesaVersion = fesaVersionSelectionPage.getFesaVersion();
            } else {
                fesaVersion = fixedVersion;
            }

            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            IProject project = workspaceRoot.getProject(duName);

            File workspace = workspaceRoot.getLocation().toFile();

            // The page may return null, in which case the deploy unit is created with no class.
            if (referenceClass == null) {
                FesaDocument design = fesaClassSelectionPage.getFesaClass();
                if (design != null) {
                    referenceClass = design.read();
                }
            }
            DesignClass[] classesToAdd = null;
            // classesToAdd stays null when no class was chosen or given.
            if (referenceClass != null) {
                classesToAdd = new DesignClass[] { referenceClass };
            }
            FesaDocument deploy = FesaProjectCreator.createDeployUnitProject(duName, fesaVersion, workspace, classesToAdd);

            try {
                getContainer().run(true, false,
                        new ConfigureProjectRunnable(project, ProjectType.DEPLOY_UNIT_PROJECT, projectCreationPage.isProjectShared()));
            } catch (InvocationTargetException | InterruptedException e) {
                e.printStackTrace();
            }

            DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
            deployUnitFinder.addDeployUnit(project);

            createdDeployUnit = deploy;

            PluginUtils.openInEditor(project.getFolder("src").getFile(deploy.getName()), FileType.DEPLOY_UNIT_FILE);

        } catch (FesaException e) {
            ExceptionDialog.openException(e);
        }

        // Always true, so the wizard closes even after a FesaException was shown.
        return true;
    }

    /**
     * @return the fixed FESA {@link Version} that is used by the wizard to create the deploy unit or <code>null</code> if the
     *         user can select the version.
     */
    public Version getFixedVersion() {
        return fixedVersion;
    }

    /**
     * @return the {@link FesaDocument} created by the wizard if it is terminated or <code>null</code> either if it was not run
     *         or it was cancelled.
     */
    public FesaDocument getCreatedDeployUnit() {
        return createdDeployUnit;
    }

}
