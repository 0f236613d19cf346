/*
 * Supplies repository credentials from the secure storage node fesa.plugin.ui, under the keys
 * login and password, and prompts the user when a value is missing. getUserName and getPassword
 * read their key and, if it is empty, call askCredentials, then read the key again. askCredentials
 * opens a dialog on the UI thread, stores the entered pair and resets the repository manager's
 * connection. The repository manager is injected through its setter and must be present before a
 * prompt can complete.
 */
package cern.fesa.plugin.resource;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.AbstractCredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.CredentialDialog;
import cern.fesa.plugin.popup.ExceptionDialog;

import java.io.IOException;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>CredentialProviderImpl</code> implementation of credential provider.
 */
public class CredentialProviderImpl extends AbstractCredentialProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialProviderImpl.class);

    private RepositoryManager repositoryManager;

    /**
     * When this node is null, getUserName and getPassword return null and askCredentials does
     * nothing.
     */
    private ISecurePreferences prefs = SecurePreferencesFactory.getDefault().node("fesa.plugin.ui");

    /**
     * Sets injected repositoryManager.
     * 
     * @param repositoryManager repositoryManager.
     */
    public void setRepositoryManager(RepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    /**
     * Gets the username from credential store.
     * 
     * @return username.
     */
    @Override
    public String getUserName() throws FesaException {
        String userName = null;
        if (prefs != null) {
            try {
                // The login falls back to the user.name system property, so the dialog is shown
                // only when neither a stored login nor that property gives a non-empty name.
                userName = prefs.get("login", System.getProperty("user.name"));
                if (userName == null || userName.isEmpty()) {
                    askCredentials();
                    // This reads again after the prompt, which stores the new pair; if saving
                    // failed, askCredentials has already shown the error and this returns whatever
                    // the store still holds.
                    userName = prefs.get("login", System.getProperty("user.name"));
                }
            } catch (StorageException e) {
                throw new FesaException(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR), e);
            }
        }

        return userName;
    }

    /**
     * Gets the password from credential store.
     * 
     * @return password.
     */
    @Override
    public String getPassword() throws FesaException {
        String password = null;
        if (prefs != null) {
            try {
                // Unlike the login, the password has no fallback, so an empty stored password
                // always triggers the prompt, which asks for both values.
                password = prefs.get("password", "");
                if (password == null || password.isEmpty()) {
                    askCredentials();
                    password = prefs.get("password", "");
                }
            } catch (StorageException e) {
                throw new FesaException(Messages.getError(ErrorMessage.SECURE_STORAGE_ERROR), e);
            }
        }

        return password;
    }

    /**
     * Container class of response from asynch thread.
     */
    private class AskCredentialsResult {
        private boolean canceled;

        private String username;

        private String password;

        /**
         * Constructs new instance of <code>AskCredentialsResult</code>.
         * 
         */
        public AskCredentialsResult() {
        }

        /**
         * Gets canceled.
         * 
         * @return canceled.
         */
        public boolean isCanceled() {
            return canceled;
        }

        /**
         * Sets canceled.
         * 
         * @param canceled canceled.
         */
        public void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }

        /**
         * Gets username.
         * 
         * @return username.
         */
        public String getUsername() {
            return username;
        }

        /**
         * Sets username.
         * 
         * @param username username.
         */
        public void setUsername(String username) {
            this.username = username;
        }

        /**
         * Gets password.
         * 
         * @return password.
         */
        public String getPassword() {
            return password;
        }

        /**
         * Sets password.
         * 
         * @param password password.
         */
        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Ask user credentials.
     */
    private void askCredentials() throws FesaException {
        if (prefs != null) {
            try {
                String userName = prefs.get("login", System.getProperty("user.name"));
                String password = prefs.get("password", "");
                final String finalUserName = userName;
                final String finalPassword = password;
                final AskCredentialsResult result = new AskCredentialsResult();
                // syncExec runs the dialog on the UI thread and blocks this thread until it
                // closes. The final copies and the result holder carry values in and out because
                // the anonymous Runnable cannot assign this method's locals.
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        CredentialDialog dialog = new CredentialDialog(Display.getDefault().getActiveShell(),
                                finalUserName, finalPassword);
                        dialog.open();
                        result.setCanceled(dialog.wasCanceled());
                        result.setUsername(dialog.getUserName());
                        result.setPassword(dialog.getPassword());

                    }
                });
                if (result.isCanceled()) {
                    // A cancelled dialog aborts the credential request with an exception instead
                    // of saving anything.
                    throw new FesaException("Credential not provided");
                }
                userName = result.getUsername();
                password = result.getPassword();
                LOGGER.debug("Saving credential");
                prefs.put("login", userName, false);
                // The login is stored in clear, while the password is encrypted by the secure
                // storage because the third argument is true. flush writes both before the
                // connection is reset.
                prefs.put("password", password, true);
                prefs.flush();
                // The repository connection is reset only after the new credentials have been
                // saved.
                repositoryManager.resetConnection();
            } catch (StorageException | IOException e) {
                // Storage or I/O failures are shown to the user and not rethrown, so the caller
                // continues and re-reads the store.
                ExceptionDialog.openException(e);
            }
        }
    }
}
