/*
 * Wizard that, on finish, schedules an ExportJob when the page's database checkbox is ticked and
 * then always schedules an UpdateFECConfigurationJob for the same files. Both jobs are skipped
 * when the file list is empty.
 */
package gsi.fesa.plugin.wizard;

import cern.fesa.plugin.job.ExportJob;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.BaseWizard;

import gsi.fesa.plugin.job.UpdateFECConfigurationJob;
import gsi.fesa.plugin.wizard.page.UpdateFECConfigurationPage;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFECConfigurationWizard extends BaseWizard {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(UpdateFECConfigurationWizard.class);

	private List<IFile> fesaFiles;

	private UpdateFECConfigurationPage fesaUpdateFECConfigurationPage;

	public UpdateFECConfigurationWizard(List<IFile> fesaFiles) {
		super(fesaFiles);
		// Kept in a field of its own, which hides the inherited fesaFiles; performFinish reads
		// this copy.
		this.fesaFiles = fesaFiles;
	}

	@Override
	public void addPages() {
		fesaUpdateFECConfigurationPage = new UpdateFECConfigurationPage();
		addPage(fesaUpdateFECConfigurationPage);
	}

	@Override
	public boolean performFinish() {
		try {
		boolean exportToDB = fesaUpdateFECConfigurationPage.getExportToDatabase();

			// The two jobs are scheduled one after the other, and nothing here orders how they run
			// relative to each other.
			if (exportToDB && !fesaFiles.isEmpty()) {
				ExportJob job = new ExportJob(fesaFiles);
				ErrorReportDialog.openErrorReportOnFailure(job);
				job.schedule();
			}

			if (!fesaFiles.isEmpty()) {
				UpdateFECConfigurationJob updateFECJob = new UpdateFECConfigurationJob(fesaFiles);
				ErrorReportDialog.openErrorReportOnFailure(updateFECJob);
				updateFECJob.schedule();
			}

		} 
		catch (Exception e) {
			// Any exception, including a null page if addPages never ran, is only logged, and the
			// result still comes from computeReturnCode.
			LOGGER.error(e.getMessage());
		}
		
		return computeReturnCode();
	}

}
