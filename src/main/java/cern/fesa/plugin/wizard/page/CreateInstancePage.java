package cern.fesa.plugin.wizard.page;

import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * The purpose of this wizard page is to allow the designer to set the instance 
 * deviceData and to choose the frontend computers which will run the class that 
 * is about to be created. 
 *
 */
public class CreateInstancePage extends WizardPage implements Listener{
	
	private Text instanceName;
	private List fecList;
	private final String projectName;
	private final String[] fecNames;

	/** 
	 * Constructor
	 * 
	 * @param projectName required in order to generate a default name for the instance.
	 * @param fecNames List containing the names of the FECs the designer can choose from.
	 * Can be null if no FECs are available.
	 */
	public CreateInstancePage(String projectName, String[] fecNames) {
		super(Messages.get(Message.CREATE_INSTANCE_TITLE));
		setTitle(Messages.get(Message.CREATE_INSTANCE_TITLE));
		setDescription(Messages.get(Message.CREATE_INSTANCE_DESCRIPTION));
		this.projectName = projectName;
		// With no FECs the error shows and the list is empty, so nothing can be selected and the
		// page never completes.
		if (fecNames == null || fecNames.length == 0) {
			setErrorMessage(Messages.getError(ErrorMessage.CREATE_INSTANCE_NOFEC));
			this.fecNames = new String[]{};
		}
		else {
			this.fecNames = fecNames;
		}
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);	
		setControl(container);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
		Label label = new Label(container, SWT.NONE);
		label.setText(Messages.get(Message.CREATE_INSTANCE_NAME));
		instanceName = new Text(container, SWT.BORDER);
		GridData dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		instanceName.setLayoutData(dataLayout);
		// Prefilled from the project name so the designer usually only has to pick FECs.
		instanceName.setText("DeviceData_" + projectName);
		label = new Label(container, SWT.NONE);
		label.setText(Messages.get(Message.CREATE_INSTANCE_SELECT_FEC));
		fecList = new List(container, SWT.V_SCROLL | SWT.BORDER | SWT.MULTI);
		fecList.setItems(fecNames);
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		dataLayout.horizontalSpan = 2;
		fecList.setLayoutData(dataLayout);
		instanceName.addListener(SWT.Modify, this);
		fecList.addListener(SWT.Selection, this);
		// Incomplete even with the prefilled name, because no FEC is selected yet.
		setPageComplete(false);
	}

	/**
	 * @return a name for the instance that was set by the designer
	 */
	public String getInstanceName(){
		return instanceName.getText();
	}

	/**
	 * @return a list of FEC names which are selected
	 */
	public String[] getSelectedFecs() {
		return fecList.getSelection();
	}

	@Override
	public void handleEvent(Event event) {
		// Both widgets apply the same rule: a non-empty name and at least one selected FEC.
		if (event.widget == instanceName) {
			setPageComplete(!instanceName.getText().isEmpty() && 
					fecList.getSelection().length != 0);
		}
		else if (event.widget == fecList){
			setPageComplete(!instanceName.getText().isEmpty() && 
					fecList.getSelection().length != 0);
		}
	}
}
