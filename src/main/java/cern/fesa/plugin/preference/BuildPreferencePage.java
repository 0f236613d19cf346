/*
 * Preference page that lets the user pick how many threads builds use, from 1 to 16. The value is
 * read from the plugin preference store when the page is drawn. On OK it is written back and
 * pushed to the BuildManager service, while Restore Defaults only resets the spinner to the
 * manager's default.
 */
package cern.fesa.plugin.preference;

import cern.fesa.control.build.BuildManager;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class BuildPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/** Id of preference */
	public static final String NB_BUILD_THREADS = "NB_BUILD_THREADS";

	private Spinner numberOfThreads;

	@Override
	public void init(IWorkbench workbench) {
		// Must run before createContents, which reads the spinner's starting value from this
		// store.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Messages.get(Message.BUILD_PREFERENCE_PAGE_DESCRIPTION));

	}

	@Override
	protected Control createContents(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
		IPreferenceStore prefs = getPreferenceStore();

		Label numberLabel = new Label(container, SWT.NONE);
		numberLabel.setText(Messages.get(Message.NUMBER_OF_THREADS));

		// READ_ONLY stops typing into the field, so values come only from the arrows; WRAP makes
		// stepping past 16 go back to 1 and below 1 go to 16.
		numberOfThreads = new Spinner(container, SWT.READ_ONLY | SWT.BORDER | SWT.WRAP);
		numberOfThreads.setMaximum(16);
		numberOfThreads.setMinimum(1);
		// A stored value outside 1–16 is clamped by the spinner, e.g. an unset preference read as
		// 0 shows as 1.
		numberOfThreads.setSelection(prefs.getInt(NB_BUILD_THREADS));
		GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		numberOfThreads.setLayoutData(dataLayout);

		return container;
	}

	@Override
	public boolean performOk() {
		BuildManager buildManager = ServiceLocator.getService(BuildManager.class);
		IPreferenceStore prefs = getPreferenceStore();
		int nbOfThreads = numberOfThreads.getSelection();
		// The store keeps the count for later sessions and the manager is updated directly, so the
		// new count takes effect without the manager reading the store.
		prefs.setValue(NB_BUILD_THREADS, nbOfThreads);
		buildManager.setNumberOfThreads(nbOfThreads);
		return true;
	}

	@Override
	protected void performDefaults() {
		// Only the spinner changes here; nothing is stored or sent to the BuildManager until
		// performOk runs.
		int defaultNbThreads = ServiceLocator.getService(BuildManager.class).getDefaultNumberOfThreads();
		numberOfThreads.setSelection(defaultNbThreads);
	}
}
