package cern.fesa.plugin.wizard;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.job.ExportJob;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.page.EnvironmentSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * The <code>ExportWizard</code> class defines the wizard that enables to export instances in a FESA deploy unit
 */
public class ExportWizard extends BaseWizard {

    private EnvironmentSelectionPage environmentSelectionPage;

    /**
     * Creates a new <code>ExportWizard</code> from the given list of files.
     * 
     * @param fesaFiles The files to export.
     */
    public ExportWizard(List<IFile> fesaFiles) {
        super(fesaFiles);
    }

    /**
     * Adds wizard pages.
     */
    @Override
    public void addPages() {
        List<ReleaseEnvironment> environments = ServiceLocator.getService(ReleaseManager.class).getReleaseEnvironments();

        // The page is added only when environments exist. Otherwise the wizard has no page and the
        // release database is left unchanged.
        if (!environments.isEmpty()) {
            environmentSelectionPage = new EnvironmentSelectionPage(environments, "export the instance.");
            addPage(environmentSelectionPage);
        }
    }

    /**
     * Creates a job for the export of instances and schedules it when the Finish button is pressed.
     */
    @Override
    public boolean performFinish() {
        // This is null when no environment page was added.
        if (environmentSelectionPage != null) {
            ServiceLocator.getService(DataBaseManager.class).setReleaseDatabase(
                    environmentSelectionPage.getSelectedEnvironment().getDatabaseEnvironment());
        }

        ExportJob job = new ExportJob(fesaFiles);
        // Registered before scheduling, so the failure report is attached before the job can
        // finish.
        ErrorReportDialog.openErrorReportOnFailure(job);
        job.schedule();
        // Returns at once. The export runs asynchronously, so the wizard closes whatever the job's
        // outcome.
        return true;
    }

}
