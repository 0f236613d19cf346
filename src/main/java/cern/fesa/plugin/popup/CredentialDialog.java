/*
 * Asks for a user name and password and accepts them only after the repository manager's
 * credential check passes. The caller builds the dialog with default values, opens it, and then
 * reads the accepted values and whether Cancel was pressed through the getters. In okPressed, a
 * failed check or an empty field shows an error in the title area and keeps the dialog open. The
 * fields keep their constructor values until a login is accepted.
 */
package cern.fesa.plugin.popup;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CredentialDialog extends TitleAreaDialog {
    private String userName;
    private String password;

    private Text userNameTxt;
    private Text passwordTxt;
    
    /**
     * Starts false and becomes true only in cancelPressed.
     */
    private boolean canceled;
    
    /**
     * Null defaults become empty strings because createDialogArea passes these values straight to
     * Text.setText, which does not accept null in SWT.
     */
    public CredentialDialog(final Shell parentShell, final String userName, final String password) {
        super(parentShell);
        this.userName = userName != null ? userName : "";
        this.password = password != null ? password : "";
        this.canceled = false;
    }

    /**
     * Creates the dialog's contents
     * 
     */
    @Override
    public void create() {
        // The title and message are set after super.create(), because the title area they are
        // written into exists only once the dialog has been created.
        super.create();
        setTitle(Messages.get(Message.CREDENTIAL_TITLE));
        setMessage(Messages.get(Message.CREDENTIAL_DESCRIPTION));
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite) super.createDialogArea(parent);
        final Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Two columns, so each label sits to the left of its input field.
        final GridLayout layout = new GridLayout(2, false);

        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        container.setLayout(layout);

        final Label userNameLbl = new Label(container, SWT.NONE);
        userNameLbl.setText("User:");
        userNameTxt = new Text(container, SWT.BORDER);

        GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        userNameTxt.setText(userName);
        userNameTxt.setLayoutData(dataLayout);
        userNameTxt.setFocus();

        final Label passwordLbl = new Label(container, SWT.NONE);
        passwordLbl.setText("Password:");
        passwordTxt = new Text(container, SWT.BORDER | SWT.PASSWORD);

        // Unlike the user field, this one grabs spare vertical space rather than horizontal space.
        dataLayout = new GridData(SWT.FILL, SWT.CENTER, false, true);
        passwordTxt.setText(password);
        passwordTxt.setLayoutData(dataLayout);

        return area;
    }

    /**
     * Can be resized
     */
    protected boolean isResizable() {
        return true;
    }

    // save content of the Text fields because they get disposed
    // as soon as the Dialog closes
    @Override
    protected void okPressed() {
        final String usr = userNameTxt.getText();
        final String pwd = passwordTxt.getText();
        
        // A blank user or password is rejected locally, so the repository is not contacted and the
        // dialog stays open.
        if (usr == null || usr.isEmpty() || pwd == null || pwd.isEmpty()) {
            setErrorMessage("empty!");
            return;
        }
        
        try {
            final RepositoryManager repoManager = ServiceLocator.getService(RepositoryManager.class);
            // If the check throws FesaException, the catch below shows the invalid-credential
            // message. The stored fields are not changed and the dialog does not close.
            repoManager.checkCredential(usr, pwd);
            this.userName = usr;
            this.password = pwd;
            super.okPressed();
        } catch (FesaException e) {
            setErrorMessage(Messages.getError(ErrorMessage.INVALID_CREDENTIAL));
        }
    }
    
    @Override
    protected void cancelPressed() {
        canceled = true;
        super.cancelPressed();
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Login", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
    
    public boolean wasCanceled() {
        return canceled;
    }
}
