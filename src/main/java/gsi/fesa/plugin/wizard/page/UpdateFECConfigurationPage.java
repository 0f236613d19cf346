/*
 * Builds one checkbox inside a "Database" group and reports its state through getExportToDatabase.
 * UpdateFECConfigurationWizard reads that state on finish to decide whether to schedule an export
 * job. The page is complete as soon as it is created, so the box may be left unticked.
 */
package gsi.fesa.plugin.wizard.page;

import gsi.fesa.plugin.message.MessageGSI;
import gsi.fesa.plugin.message.MessagesGSI;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Wizard page for updating the FEC configuration, optionally exporting the
 * FESA instance to the database.
 * 
 */
public class UpdateFECConfigurationPage extends WizardPage {
	private Button dbExport;

	public UpdateFECConfigurationPage() {
		super(MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION));
		setTitle(MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION));
		setDescription(MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION_DESCRIPTION));
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		
		// Export (database)
				Group dbGroup = new Group(container, SWT.NONE);
				// The group fills the row horizontally, while the checkbox inside it sits at the
				// start.
				dbGroup.setText("Database");
				layout = new GridLayout(1, false);
				dbGroup.setLayout(layout);
				GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true,
						false);
				dbGroup.setLayoutData(dataLayout);

				dbExport = new Button(dbGroup, SWT.CHECK);
				dbExport.setText(MessagesGSI.get(MessageGSI.EXPORT_INSTANCE_TO_DATABASE));
				dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true,
						false);
				dbExport.setLayoutData(dataLayout);
				
				setPageComplete(true);
	}

	public boolean getExportToDatabase() {
		// dbExport is null until createControl runs, so calling this earlier throws a
		// NullPointerException, which the wizard's catch only logs.
		return dbExport.getSelection();
	}
}
