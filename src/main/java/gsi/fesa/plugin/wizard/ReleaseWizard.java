/*
 * Release wizard that always shows a pre-check page and a CPU page, and adds FEC selection and
 * release option pages only when the first file's extension passes a substring test against
 * ".deploy". On finish it collects lab-specific critical warnings for every file, and if there are
 * any the user must confirm. It then builds a ReleaseJob from the selected CPUs, the FECs (null
 * without the FEC page) and the RT flag (false without the option page) and schedules it.
 * canFinish is relaxed so that a complete option page alone allows finishing.
 */
package gsi.fesa.plugin.wizard;

import cern.fesa.control.build.BuildManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.extensions.ReleaseWizardExtension;
import cern.fesa.plugin.job.ReleaseJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.BaseWizard;
import cern.fesa.plugin.wizard.page.CpuSelectionPage;
import cern.fesa.plugin.wizard.page.ReleasePreCheckPage;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.wizard.page.FecSelectionPage;
import gsi.fesa.plugin.wizard.page.ReleaseOptionPage;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Defines all of release class or instance wizard details.
 * 
 */
public class ReleaseWizard extends BaseWizard {

	private ReleasePreCheckPage repositoryCheckPage;
	private CpuSelectionPage cpuSelectionPage;
	private FecSelectionPage fecSelectionPage;
	private ReleaseOptionPage releaseOptionsPage;

	/**
	 * Looked up once when the class loads and shared by all wizard instances;
	 * getConfirmationMessage calls it once per file.
	 */
	private static final ReleaseWizardExtension EXTENSION = ServiceLocator
			.getService(ReleaseWizardExtension.class);

	/**
	 * Creates release wizard.
	 * 
	 * @param fesaFiles
	 *            FESA files processed by the wizard.
	 */
	public ReleaseWizard(List<IFile> fesaFiles) {
		super(fesaFiles);
	}

	@Override
	public void addPages() {
		repositoryCheckPage = new ReleasePreCheckPage(fesaFiles);
		// The pre-check page gets the full CPU list from the build manager, not the CPUs later
		// picked on cpuSelectionPage.
		repositoryCheckPage.setSelectedCpus(Arrays.asList(ServiceLocator.getService(BuildManager.class).getCpuList()));
		cpuSelectionPage = new CpuSelectionPage();
		// Reset so that performFinish and canFinish see null when the file type adds no FEC pages.
		fecSelectionPage = null;
		this.releaseOptionsPage = null;

		addPage(repositoryCheckPage);
		addPage(cpuSelectionPage);

		// Only the first file decides which pages are added, and fesaFiles must be non-empty for
		// get(0).
		String fileExtension = fesaFiles.get(0).getFileExtension();
		
		// contains makes this a substring test: the extension "deploy" passes, and so does any
		// other substring of ".deploy", such as "de".
		if(".deploy".contains(fileExtension)){
			fecSelectionPage = new FecSelectionPage(fesaFiles);
			releaseOptionsPage = new ReleaseOptionPage(fesaFiles); 		
			addPage(fecSelectionPage);
			addPage(releaseOptionsPage);
		}
		
	}

	@Override
	public boolean performFinish() {

		String confirmationMessage = getConfirmationMessage();
		boolean confirmation = true;

		// An empty message means there are no warnings, so the dialog is skipped and confirmation
		// stays true.
		if (!confirmationMessage.isEmpty()) {
			String title = Messages
					.getError(ErrorMessage.CLASS_VERSION_EXISTS);
			// Cancelling leaves confirmation false, so no job is scheduled and the wizard stays
			// open because false is returned.
			confirmation = MessageDialog.openConfirm(getShell(), title,
					confirmationMessage + "\nAre you sure to continue?");
		}

		if (confirmation) {
			// selectedFECs stays null and rtUsage stays false when the FEC pages were not added
			// for this file type.
			List<String> selectedFECs = null;
			if(fecSelectionPage != null)
				selectedFECs = fecSelectionPage.getSelectedFECs();
			boolean rtUsage = false;
			if(releaseOptionsPage != null)
				rtUsage = releaseOptionsPage.getRTUsage();
			ReleaseJob job = new ReleaseJob(fesaFiles, 
					cpuSelectionPage.getSelectedCpus(), selectedFECs, rtUsage);
			ErrorReportDialog.openErrorReportOnFailure(job);
			job.schedule();
		}
		return confirmation;
	}

	/**
	 * Provides a message with all release critical warnings. Release critical
	 * warnings must be explicitly accepted by the user.
	 * 
	 * @return empty message if no warnings exist.
	 */
	public String getConfirmationMessage() {
		// Example: if project "A" has warnings w1 and w2, the message is "A: \n\tw1\n\tw2". A
		// later project's entry is appended directly after that, with no separator.
		StringBuilder message = new StringBuilder();
		for (IFile fesaFile : fesaFiles) {
			IProject project = fesaFile.getProject();
			String projectName = project.getName();

			// Each file is loaded from its file-system location into a new FesaDocument.
			FesaDocument doc = new FesaDocument(fesaFile.getLocation()
					.toFile());
			try {
				String[] labWarnings = EXTENSION
						.getLabSpecificCriticalWarnings(doc);
				// Add lab specific warnings as they appear:
				if (labWarnings != null && labWarnings.length > 0) {
					message.append(projectName + ": ");
					for (String labWarning : labWarnings) {
						message.append("\n\t" + labWarning);
					}
				}
			} catch (FesaException e) {
				// A FesaException for one file is only printed, so that file's warnings are left
				// out and the loop moves on to the next file.
				e.printStackTrace();
			}
		}
		return message.toString();
	}
	
	 @Override
     public boolean canFinish() {
          // A complete option page lets the wizard finish even if other pages report incomplete;
          // otherwise the default rule applies.
          if ( this.releaseOptionsPage != null
                && this.releaseOptionsPage.isPageComplete())
             return true;
          return super.canFinish();
     }
}
