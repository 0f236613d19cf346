/*
 * Export wizard with a single page listing the FECs of the given files' projects. On finish it
 * hands the files and the FECs chosen on that page to an ExportAllJob, which runs in the
 * background.
 */
package gsi.fesa.plugin.wizard;

import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.BaseWizard;

import gsi.fesa.plugin.job.ExportAllJob;
import gsi.fesa.plugin.wizard.page.FecSelectionPage;

import java.util.List;

import org.eclipse.core.resources.IFile;

public class ExportWizard extends BaseWizard{
	private FecSelectionPage fecSelectionPage;

	public ExportWizard(List<IFile> fesaFiles) {
		super(fesaFiles);
	}

	@Override
	public void addPages() {
		fecSelectionPage = new FecSelectionPage(fesaFiles);
		addPage(fecSelectionPage);
	}

	@Override
	public boolean performFinish() {
		// addPages must have run before this, or fecSelectionPage is null. The error-report hook
		// is attached before schedule() so it is in place when the job starts.
		ExportAllJob job = new ExportAllJob(fesaFiles, fecSelectionPage.getSelectedFECs());
		ErrorReportDialog.openErrorReportOnFailure(job);
		job.schedule();
		return true;
	}
}
