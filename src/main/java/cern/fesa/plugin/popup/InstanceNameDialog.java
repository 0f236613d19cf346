/*
 * Asks for the name of an instance file, prefilled with a default, and warns as the user types
 * when a file with that name already exists in the target folder. The description names the FEC
 * given to the constructor. The typed name is captured only when OK is pressed and is read
 * afterwards through getName.
 */
package cern.fesa.plugin.popup;

import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class InstanceNameDialog extends TitleAreaDialog {

	private Text fName;
	private String name;
	private String defaultName;
	private String instanceFolderPath;
	private String fecName;
	
	public InstanceNameDialog(String defaultName, String instanceFolderPath, String fecName) {
		// Display.getCurrent() returns null off the UI thread, so this constructor must run on the
		// SWT UI thread; the dialog is parented to whichever shell is active.
		super(Display.getCurrent().getActiveShell());
		this.defaultName = defaultName;
		this.instanceFolderPath = instanceFolderPath;
		this.fecName = fecName;
	}

	@Override
	public void create() {
		super.create();
		setTitle(Messages.get(Message.INSTANCE_FILE_NAME_TITLE));
		setMessage(Messages.get(Message.INSTANCE_FILE_NAME_DESCRIPTION, this.fecName), IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		Label lName = new Label(container, SWT.NONE);
		lName.setText("Instance name");

		fName = new Text(container, SWT.BORDER);
		// The grid has two columns, so the name label and text box fill the first row and the
		// warning icon and warning text form the second.
		Label warningIcon = new Label(container, SWT.WRAP);
		Image warningImg = parent.getDisplay().getSystemImage(SWT.ICON_WARNING);

		Label warningText = new Label(container, SWT.NONE);
		warningText.setText("An instance file with that name already exists");
		// pack gives the label its preferred size now, so its height can size the icon below.
		warningText.pack();
		GridData gd = new GridData(SWT.END, SWT.DEFAULT, false, false);

		// Scales the system warning icon to a square as tall as the warning text line, e.g. a
		// 16-pixel-high label gives a 16×16 icon.
		warningImg = new Image(parent.getDisplay(), warningImg.getImageData()
				.scaledTo(warningText.getSize().y, warningText.getSize().y));
		warningIcon.setImage(warningImg);
		warningIcon.setLayoutData(gd);

		fName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		fName.addListener(SWT.Modify, evt -> {
			// The path is built by plain concatenation, so instanceFolderPath must already end
			// with a separator: "/a/b/" plus "dev1" checks "/a/b/dev1.instance".
			File f = new File(instanceFolderPath + fName.getText() + ".instance");
			boolean exists = f.exists();
			warningIcon.setVisible(exists);
			warningText.setVisible(exists);
		});
		// Set after the listener is attached, so the Modify event fires and the warning matches
		// the default name as soon as the dialog shows.
		fName.setText(this.defaultName);

		return area;
	}
	
	@Override
	protected boolean isResizable() {
		return false;
	}

	/**
	 * Copies the text while the widget still exists; once the dialog closes the Text is disposed,
	 * so getName relies on this field.
	 */
	private void saveInput() {
		this.name = fName.getText();
	}

	@Override
	protected void okPressed() {
		saveInput();
		super.okPressed();
	}
	
	/**
	 * Null when the dialog was cancelled, because the name is saved only in okPressed.
	 */
	public String getName() {
		return this.name;
	}
}
