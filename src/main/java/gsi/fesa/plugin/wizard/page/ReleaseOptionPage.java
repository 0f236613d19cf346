/*
 * Wizard page with a single release option, a checkbox for RT use on the FEC, shown only when the
 * project has FECs. The checkbox starts from a stored preference, and getRTUsage reports its
 * state, or false when there is no checkbox. isPageComplete is overridden: while the checkbox
 * exists it follows the checkbox's visibility, otherwise the flag set through setPageComplete.
 */
package gsi.fesa.plugin.wizard.page;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.plugin.core.Activator;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ReleaseOptionPage extends WizardPage implements Listener,
SelectionListener {

	private Button useRT;
	private List<File> fecs;

	public ReleaseOptionPage(List<IFile> fesaFiles) {
		super("Release options");
		setTitle("Release options");
		setDescription("Release options");

		// fecs is overwritten on each pass, so only the last file's project decides whether the
		// option is offered.
		for (IFile fesaFile : fesaFiles) {
			IProject project = fesaFile.getProject();
			fecs = DeployUnitProjectLocator.getFECs(project.getLocation()
					.toFile());
		}
	}

	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		if (!fecs.isEmpty()) {
			GridLayout layout = new GridLayout(1, false);
			container.setLayout(layout);

			useRT = new Button(container, SWT.CHECK);
			useRT.setText("Use RT functionality on FEC");
			GridData dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true,
					true);
			useRT.setLayoutData(dataLayout);

			IPreferenceStore prefs = Activator.getDefault()
					.getPreferenceStore();
			// The preference is also written into the static LabParameters field, so other readers
			// of that field see the value as it was when this page was built.
			LabParameters.USE_RT_FUNCTIONALITY_ON_FEC = prefs
					.getBoolean("PREF_USE_RT_FUNCTIONALITY_ON_FEC");
			useRT.setSelection(LabParameters.USE_RT_FUNCTIONALITY_ON_FEC);

			useRT.addListener(SWT.Selection, this);
		} else {
			setDescription("No release options for FESA classes.");
		}
		// The page starts incomplete, but isPageComplete ignores this flag once the checkbox
		// exists.
		setPageComplete(false);
	}

	public boolean getRTUsage() {

		if (useRT != null) {
			return (useRT.getSelection());
		}
		return false;
	}

	@Override
	public void handleEvent(Event event) {
		// Any click on the checkbox marks the page complete; the selection callbacks do nothing.
		setPageComplete(true);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		widgetDefaultSelected(event);
	}

	@Override
	public boolean isPageComplete() {
		if (useRT != null) {
			// isVisible follows the checkbox and its parents, so the page reports complete while
			// it is shown and incomplete otherwise; ReleaseWizard.canFinish relies on this result.
			if (useRT.isVisible()) {
				return true;
			}
			return false;
		}
		return super.isPageComplete();
	}
}
