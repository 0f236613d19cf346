/*
 * Base for the FESA project-creation wizards: it always adds a name page and then a version page.
 * Subclasses supply the `ProjectType` and append their own pages after calling `super.addPages()`,
 * reading these protected pages later in `performFinish`.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.wizard.page.ProjectCreationPage;
import cern.fesa.plugin.wizard.page.VersionSelectionPage;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The <code>NewProjectWizard</code> class defines the wizard for FESA project creation.
 */
public abstract class NewProjectWizard extends Wizard implements INewWizard {

    protected ProjectCreationPage projectCreationPage;
    protected VersionSelectionPage fesaVersionSelectionPage;

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        this.setHelpAvailable(false);
    }

    @Override
    public void addPages() {
        projectCreationPage = new ProjectCreationPage(getProjectType());
        fesaVersionSelectionPage = new VersionSelectionPage(null, true, null);

        addPage(projectCreationPage);
        addPage(fesaVersionSelectionPage);
    }

    @Override
    public boolean needsProgressMonitor() {
        return true;
    }

    protected abstract ProjectType getProjectType();
}
