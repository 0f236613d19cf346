/*
 * Preference page for the repository user name and password, kept in Eclipse secure storage under
 * one node that both reading and saving use. The fields are filled from that node when the page is
 * built, falling back to the system user name and an empty password. On OK the pair is checked
 * with the RepositoryManager first and stored only if the check passes, after which the manager's
 * connection is reset.
 */
package cern.fesa.plugin.preference;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page that enables users to set their credential
 * 
 */

public class CredentialPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/** Id of preference */
	public static final String USER_NAME = "login";

	/** Id of preference */
	public static final String PASSWORD = "password";

	private Text userNameTxt;
	private Text passwordTxt;    

	@Override
	public void init(IWorkbench workbench) {
		setDescription(Messages.get(Message.CREDENTIAL_DESCRIPTION));
	}

	@Override
	protected Control createContents(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
		// The node path must match the one in performOk, or saved credentials would not be found
		// the next time the page opens.
		ISecurePreferences prefs = SecurePreferencesFactory.getDefault().node("fesa.plugin.ui");

		Label userNameLbl = new Label(container, SWT.NONE);
		userNameLbl.setText("User:");

		userNameTxt = new Text(container, SWT.BORDER);
		GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		userNameTxt.setLayoutData(dataLayout);
		userNameTxt.setFocus();

		try {
			// When no login is stored, the account name from the user.name system property is
			// shown.
			String user = prefs.get(USER_NAME, System.getProperty("user.name"));
			userNameTxt.setText(user);
		} catch (StorageException e) {
			// A storage failure leaves the field empty and shows the error, but the rest of the
			// page is still built.
			setErrorMessage(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR));
		}

		Label passwordLbl = new Label(container, SWT.NONE);
		passwordLbl.setText("Password:");

		passwordTxt = new Text(container, SWT.BORDER | SWT.PASSWORD);
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		passwordTxt.setLayoutData(dataLayout);
		try {
			String pass = prefs.get(PASSWORD, "");
			passwordTxt.setText(pass);
		} catch (StorageException e) {
			setErrorMessage(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR));
		}

		return container;
	}

	@Override
	public boolean performOk() {
		ISecurePreferences prefs = SecurePreferencesFactory.getDefault().node("fesa.plugin.ui");

		String usr = userNameTxt.getText();
		String pwd = passwordTxt.getText();

		try {
			RepositoryManager repo = ServiceLocator.getService(RepositoryManager.class);
			repo.checkCredential(usr, pwd);
			// The last argument of put selects encryption: the login is stored in plain form and
			// the password encrypted.
			prefs.put(USER_NAME, usr, false);
			prefs.put(PASSWORD, pwd, true);
			// flush writes the node to persistent storage; an IOException from it is reported as a
			// storage error, like a StorageException from put.
			prefs.flush();
			// The connection is reset only after the pair has been checked and stored.
			repo.resetConnection();
			setErrorMessage(null);
			return super.performOk();
		} catch (FesaException e) {
			// A failed check means nothing was stored, and the page stays open with the
			// invalid-credential message.
			setErrorMessage(Messages.getError(ErrorMessage.INVALID_CREDENTIAL));
			return false;
		} catch (StorageException | IOException e) {
			setErrorMessage(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR));
			return false;
		}
	}

	@Override
	protected void performDefaults() {
		// Only the fields change; secure storage keeps the old values until OK succeeds.
		userNameTxt.setText(System.getProperty("user.name"));
		passwordTxt.setText("");
	}
}
