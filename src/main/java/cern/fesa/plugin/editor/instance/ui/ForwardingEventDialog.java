/*
 * Dialog that asks for a class name and an event configuration name for a forwarding event,
 * optionally prefilled with defaults. createDialogArea builds the two labelled text boxes in a
 * two-column grid and fills in any non-null defaults. okPressed copies the trimmed texts into
 * plain fields before the dialog closes, so getClassName and getEventConfigName hold values only
 * after OK and stay null after Cancel. The control getters return null until the dialog area has
 * been created.
 */
package cern.fesa.plugin.editor.instance.ui;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Utility dialog to create or edit forwarding events.
 */
public class ForwardingEventDialog extends TitleAreaDialog {
	private String className;
	private Text fClassName;
	private String eventConfigName;
	private Text fEventConfigName;
	private String defaultClass;
	private String defaultEventConfig;

	/**
	 * Creates the dialog.
	 * 
	 * @param eventForm
	 *            the parent form
	 */
	public ForwardingEventDialog(final EventInstanceForm eventForm, final String defaultClassName,
			final String defaultEventConfigName) {
		// The dialog is parented to the form's shell, so it opens over the editor window.
		super(eventForm.getShell());
		this.defaultClass = defaultClassName;
		this.defaultEventConfig = defaultEventConfigName;
	}

	/**
	 * Creates the dialog.
	 * 
	 * @param eventForm
	 *            the parent form
	 */
	public ForwardingEventDialog(final EventInstanceForm eventForm) {
		// Null defaults leave both text boxes empty.
		this(eventForm, null, null);
	}

	/**
	 * @return the text for the class name
	 */
	public Text getClassNameControl() {
		return fClassName;
	}

	/**
	 * @return the text for the event configuration name
	 */
	public Text getEventConfigNameControl() {
		return fEventConfigName;
	}

	@Override
	public void create() {
		super.create();
		// The title area exists only after super.create(), so the title and message are set
		// afterwards.
		setTitle("FESA Instance");
		setMessage("Fill the information of the forwarding event", IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns that are not equal in width: the label takes its natural size and the text
		// box fills the rest.
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		Label l = new Label(container, SWT.NULL);
		l.setText("Class name");
		fClassName = new Text(container, SWT.SINGLE | SWT.BORDER);
		fClassName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (defaultClass != null) {
			fClassName.setText(defaultClass);
		}

		l = new Label(container, SWT.NULL);
		l.setText("Event configuration name");
		fEventConfigName = new Text(container, SWT.SINGLE | SWT.BORDER);
		fEventConfigName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (defaultEventConfig != null) {
			fEventConfigName.setText(defaultEventConfig);
		}
		return area;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	private void saveInput() {
		// Input is trimmed, e.g. "  MyClass " becomes "MyClass"; this must run before
		// super.okPressed() because closing disposes the text widgets.
		className = fClassName.getText().trim();
		eventConfigName = fEventConfigName.getText().trim();
	}

	@Override
	protected void okPressed() {
		saveInput();
		super.okPressed();
	}

	/**
	 * @return the class name
	 */
	public String getClassName() {
		// Null unless the dialog was closed with OK.
		return className;
	}

	/**
	 * @return the event configuration name
	 */
	public String getEventConfigName() {
		return eventConfigName;
	}
}
