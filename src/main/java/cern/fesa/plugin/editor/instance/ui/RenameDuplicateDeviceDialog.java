package cern.fesa.plugin.editor.instance.ui;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog asking for the name of a device, when a device is renamed or duplicated.
 */
public class RenameDuplicateDeviceDialog extends TitleAreaDialog {
	private final String message;
	private Text fName;
	private String name;

	/**
	 * Creates the dialog.
	 * 
	 * @param parentShell
	 *            the parent shell
	 * @param message
	 *            the message telling which name is asked
	 */
	public RenameDuplicateDeviceDialog(final Shell parentShell, final String message) {
		super(parentShell);
		this.message = message;
	}

	@Override
	public void create() {
		// The title area exists only after super.create(), so the title and the message are set
		// afterwards.
		super.create();
		setTitle("FESA Instance");
		setMessage(message, IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns put the label and the text field on one row.
		container.setLayout(new GridLayout(2, false));

		Label l = new Label(container, SWT.NULL);
		l.setText("Device name");
		fName = new Text(container, SWT.SINGLE | SWT.BORDER);
		fName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return area;
	}

	@Override
	protected void okPressed() {
		// The text is read before super.okPressed() closes the dialog and disposes the field. The
		// name stays null if the dialog is cancelled.
		name = fName.getText().trim();
		super.okPressed();
	}

	/**
	 * @return the device name entered, trimmed
	 */
	public String getName() {
		return name;
	}
}
