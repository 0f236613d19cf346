/*
 * Builds the framework preference page, where the user chooses whether resources come from a local
 * directory, whether to compile locally, and whether codegen resources are force-reloaded.
 * createContents fills the widgets from the store and finally calls enableForAdmin, which enables
 * the controls only when the CredentialProvider service reports administrator rights. The checkbox
 * and path listeners validate the chosen directory through the page's error message. performOk
 * stores four keys, then points or unpoints ResourceLocator at the local directory. It also clears
 * the synchronizer, service-locator and grammar caches so they reload under the new settings.
 */
package cern.fesa.plugin.preference;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.service.VersionedServiceLocator;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preference page to configure the framework to use.
 */
public class FrameworkPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Used only to log a failed credential lookup in enableForAdmin.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FrameworkPreferencePage.class);

	/** See {@link IPreferenceStore} */
	public static final String LOCAL_COMPILE = "IS_LOCAL_FRAMEWORK"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String LOCAL_RESOURCES = "IS_LOCAL_RESOURCES"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String LOCAL_RESPOURCES_PATH = "fesaResources"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String FORCE_RELOAD = "fesaReloadResources"; //$NON-NLS-1$

	/**
	 * These widget fields are assigned in createContents; performOk and the helper methods read
	 * them afterwards.
	 */
	private Button localCompile;
	private Button localResources;
	private Text localResourcesPath;
	private Button localResourceBrowse;
	private Button forceReload;

	/**
	 * Ctor
	 */
	public FrameworkPreferencePage() {
		// nothing to do here
	}

	@Override
	public void init(IWorkbench workbench) {
		// The store must be installed before createContents and performOk call getPreferenceStore.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Messages.get(Message.FRAMEWORK_PREFERENCE_PAGE_DESCRIPTION));
	}

	@Override
	protected Control createContents(Composite parent) {
		IPreferenceStore prefs = getPreferenceStore();
		Composite container = new Composite(parent, SWT.NONE);
		GridData gridData;
		GridLayout gridLayout;
		GridLayout layout;

		// Two columns let the path text and its Browse button share a row, while the checkbox and
		// both groups span the full width.
		layout = new GridLayout(2, false);
		container.setLayout(layout);
		localResources = new Button(container, SWT.CHECK);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		localResources.setLayoutData(gridData);
		localResources.setText(Messages.get(Message.LOCAL_RESOURCES));
		// Toggling the checkbox switches the dependent controls. When it is turned on, the current
		// path is checked at once.
		localResources.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				boolean isLocal = localResources.getSelection();
				enableControls(isLocal);
				if (isLocal) {
					ensureLocalFrameworkExists();
				} else {
					// Unchecking removes any path error, since the path no longer matters when
					// local resources are off.
					setErrorMessage(null);
				}
			}
		});

		localResourcesPath = new Text(container, SWT.BORDER | SWT.SINGLE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		localResourcesPath.setLayoutData(gridData);
		// The text is set before the modify listener is attached, so the stored path is not
		// validated when the page opens.
		localResourcesPath.setText(prefs.getString(LOCAL_RESPOURCES_PATH));
		localResourcesPath.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				// SWT sends a Modify event on every edit and on setText. The path is therefore
				// rechecked on each keystroke and after Browse fills it in.
				ensureLocalFrameworkExists();
			}
		});

		localResourceBrowse = new Button(container, SWT.PUSH);
		localResourceBrowse.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				DirectoryDialog dirDialog = new DirectoryDialog(getShell());
				// The dialog returns null when cancelled, which leaves the current path unchanged.
				String path = dirDialog.open();
				if (path != null) {
					localResourcesPath.setText(path);
				}
			}
		});

		Group codegenFwk = new Group(container, SWT.NONE);
		// The group titles are literals and do not go through Messages.
		codegenFwk.setText("Codegen"); //$NON-NLS-1$
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		codegenFwk.setLayoutData(gridData);
		gridLayout = new GridLayout(1, false);
		codegenFwk.setLayout(gridLayout);
		forceReload = new Button(codegenFwk, SWT.CHECK);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		forceReload.setLayoutData(gridData);
		forceReload.setText(Messages.get(Message.FORCE_RELOAD));

		// Compilation group
		Group compileFwk = new Group(container, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		compileFwk.setLayoutData(gridData);
		gridLayout = new GridLayout(1, false);
		compileFwk.setLayout(gridLayout);
		compileFwk.setText("Compile"); //$NON-NLS-1$
		localCompile = new Button(compileFwk, SWT.CHECK);
		localCompile.setText(Messages.get(Message.LOCAL_COMPILE));

		// Populate GUI
		boolean lr = prefs.getBoolean(LOCAL_RESOURCES);
		localCompile.setSelection(prefs.getBoolean(LOCAL_COMPILE));
		localResources.setSelection(lr);
		localResourceBrowse.setText(Messages.get(Message.BROWSE));
		forceReload.setSelection(prefs.getBoolean(FORCE_RELOAD));

		// This runs last so its enable state overrides the rest. The dependent controls follow
		// admin rights alone, whatever the local resources checkbox shows.
		enableForAdmin();
		return container;
	}

	@SuppressWarnings("boxing")
	@Override
	public boolean performOk() {
		IPreferenceStore prefs = getPreferenceStore();
		boolean isLocal = localResources.getSelection();
		String localPath = localResourcesPath.getText();
		boolean force;

		prefs.setValue(LOCAL_COMPILE, localCompile.getSelection());
		prefs.setValue(LOCAL_RESOURCES, isLocal);
		prefs.setValue(LOCAL_RESPOURCES_PATH, localPath);
		prefs.setValue(FORCE_RELOAD, forceReload.getSelection());

		// There are three cases. Local with a path sets the location, and not local removes it.
		// Local with an empty path stores the preference but leaves ResourceLocator as it was.
		if (isLocal && !localPath.isEmpty()) {
			ResourceLocator.getInstance().setLocalBaseResourcesLocation(localPath);
		} else if (!isLocal) {
			ResourceLocator.getInstance().removeLocalBaseResourcesLocation();
		}

		// Force-reload applies only with local resources. For example, local off with Force reload
		// checked gives force = false.
		force = isLocal && forceReload.getSelection();
		// The caches are cleared on every OK, changed or not, so the next use rebuilds them from
		// the current resource location.
		SynchronizerFactory.getInstance().clear();
		SynchronizerFactory.getInstance().setForceReload(force);
		VersionedServiceLocator.clear();
		VersionedServiceLocator.setForceReload(force);
		FesaGrammarPool.getInstance().clear();
		// The grammar pool is locked while force-reload is active and unlocked otherwise.
		if (force) {
			FesaGrammarPool.getInstance().lockPool();
		} else {
			FesaGrammarPool.getInstance().unlockPool();
		}

		// Always returns true, so an invalid-path error shown by the listeners does not stop the
		// values from being saved.
		return true;
	}

	/**
	 * Make sure that the locally chosen framework exists and show an error message otherwise.
	 */
	private void ensureLocalFrameworkExists() {
		File localFwk = new File(localResourcesPath.getText());
		if (!localFwk.isDirectory()) {
			// The error shows the absolute form of the path, which resolves a relative entry
			// against the working directory.
			setErrorMessage(Messages.getError(ErrorMessage.INVALID_PATH, localFwk.getAbsolutePath()));
		} else {
			setErrorMessage(null);
		}
	}

	/**
	 * Enable the local compilation only for people with administrator rights.
	 */
	private void enableForAdmin() {
		// This starts as false, so a failed lookup leaves everything disabled, and the non-admin
		// message is shown.
		boolean isAdmin = false;
		try {
			CredentialProvider credentialProvider = ServiceLocator.getService(CredentialProvider.class);
			isAdmin = credentialProvider.isAdmin();
		} catch (FesaException e) {
			// Only FesaException is caught, and it is logged rather than rethrown so the page
			// still opens.
			LOGGER.error(e.getMessage());
		}

		localCompile.setEnabled(isAdmin);
		localResources.setEnabled(isAdmin);
		enableControls(isAdmin);
		if (!isAdmin) {
			// This message stays until a later setErrorMessage replaces it. Non-admins cannot
			// toggle the checkbox, so for them it persists.
			setErrorMessage(Messages.getError(ErrorMessage.ADMIN_RIGHTS));
		}
	}

	/**
	 * Enable/disable all controls.
	 * 
	 * @param enable
	 *            - If true the controls are enabled
	 */
	private void enableControls(boolean enable) {
		// localCompile is in this set, so toggling local resources also enables or disables local
		// compilation.
		localCompile.setEnabled(enable);
		localResourcesPath.setEnabled(enable);
		localResourceBrowse.setEnabled(enable);
		forceReload.setEnabled(enable);
	}
}
