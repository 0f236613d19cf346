package cern.fesa.plugin.wizard.page;

import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Collection;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Page used for renaming actions
 *
 */
public class ActionRenamePage extends WizardPage implements Listener {

	private final String currentName;
	private final Collection<String> actionNames;

	private Text newActionName;
	
	/**
	 * Constructor.
	 * 
	 * @param currentName the current name of the action
	 * @param actionNames the list of action names within the class, used for prevention of duplicate names
	 */
	public ActionRenamePage(final String currentName, final Collection<String> actionNames) {
		super(Messages.get(Message.ACTION_RENAME_TITLE));
		
		setTitle(Messages.get(Message.ACTION_RENAME_TITLE));
		setDescription(Messages.get(Message.ACTION_RENAME_DESCRIPTION));
		
		this.currentName = currentName;
		this.actionNames = actionNames;
	}
	
	@Override
	public void createControl(final Composite parent) {
		
		final Composite container = new Composite(parent, SWT.NULL);
		setControl(container);

		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		//Action name
		final Label newActionLabel = new Label(container, SWT.NULL);
		newActionLabel.setText(Messages.get(Message.ACTION_NAME));
		
		newActionName = new Text(container, SWT.BORDER);
		// The label text is kept on the field so handleEvent can name it in error messages.
		newActionName.setData(newActionLabel.getText());
		// Set before the listener is added, so this does not trigger handleEvent.
		newActionName.setText(currentName);
		final GridData dataLayout = new GridData(GridData.FILL, GridData.CENTER, true, false);
		newActionName.setLayoutData(dataLayout);
		newActionName.addListener(SWT.Modify, this);

		// The page stays incomplete until the user edits the field, because the prefilled current
		// name is set before the Modify listener is attached and so is never validated.
		setPageComplete(false);
	}

	
	/**
	 * @return the new action name chosen by the user
	 */
	@SuppressWarnings("unqualified-field-access")
    public String getActionName() {
		return newActionName.getText();
	}
	
	
	@Override
	public void handleEvent(final Event event) {
		
		String label = (String) newActionName.getData();
		String name = newActionName.getText();
		
		// Cleared and marked complete first, so only the first failing check below sets the error
		// and blocks the page.
		setErrorMessage(null);
		setPageComplete(true);
		
		//Verify that the name is not empty
		if (name.isEmpty()) {
			setErrorMessage(Messages.getError(ErrorMessage.NAME_EMPTY, label));
			setPageComplete(false);
		//Verify that the name is short enough to be accepted
		} else if (name.length() > 64) {
			setErrorMessage(Messages.getError(ErrorMessage.NAME_TOO_LONG, label));
			setPageComplete(false);
		//Verify that the name is correct according to the regex
		} else if (!name.matches("[A-Z]([A-Za-z0-9_]|:{2})*")) {
			setErrorMessage(Messages.getError(ErrorMessage.NAME_INCORRECT, label, "[A-Z]([A-Za-z0-9_]|:{2})*"));
			setPageComplete(false);
		//Verify that the name does not already exists
		} else if ( actionNames.contains(name) ) {
			setErrorMessage(Messages.getError(ErrorMessage.NAME_EXISTS, label));
			setPageComplete(false);
		}
	}

}
