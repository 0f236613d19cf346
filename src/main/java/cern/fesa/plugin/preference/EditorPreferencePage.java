/*
 * Loads the editor settings from the plugin's preference store into SWT widgets and writes them
 * back when the page is confirmed. The settings are two validation check boxes, two text colors
 * and three documentation/display check boxes. Each color is kept as three separate integer keys
 * (red, green, blue): it is rebuilt from three reads when the page opens and saved as three
 * writes. The preset buttons and performDefaults only change the widgets, so in this page nothing
 * reaches the store until performOk runs. init has to run before createContents, and
 * createContents before performOk or performDefaults.
 */
package cern.fesa.plugin.preference;

import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page to configure the behavior of the {@link FesaEditor}
 */
public class EditorPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/** See {@link IPreferenceStore} */
	public static final String VALIDATE_ON_SAVE = "VALIDATE_ON_SAVE"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String VALIDATE_AT_OPENING = "VALIDATE_ON_OPEN"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String EDITABLE_COLOR_R = "XML_EDITOR_COLOR_EDITABLE_R"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String EDITABLE_COLOR_G = "XML_EDITOR_COLOR_EDITABLE_G"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String EDITABLE_COLOR_B = "XML_EDITOR_COLOR_EDITABLE_B"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String CONTENT_COLOR_R = "XML_EDITOR_COLOR_CONTENT_R"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String CONTENT_COLOR_G = "XML_EDITOR_COLOR_CONTENT_G"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String CONTENT_COLOR_B = "XML_EDITOR_COLOR_CONTENT_B"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String LINK_DOCUMENTATION = "DISPLAY_DOCUMENTATION"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String BRING_DOCUMENTATION_TO_FRONT = "DOCUMENTATION_TO_FRONT"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String SHOW_GENERATED = "SHOW_GENERATED"; //$NON-NLS-1$

	/** Default editable color */
	public static final RGB DEFAULT_EDITABLE = new RGB(0, 0, 0);

	/** Default content color */
	public static final RGB DEFAULT_CONTENT = new RGB(130, 170, 150);

	/** Ocean editable color */
	public static final RGB OCEAN_EDITABLE = new RGB(0, 0, 128);

	/** Ocean content color */
	public static final RGB OCEAN_CONTENT = new RGB(0, 206, 209);

	/** Fire editable color */
	public static final RGB FIRE_EDITABLE = new RGB(205, 79, 57);

	/** Fire content color */
	public static final RGB FIRE_CONTENT = new RGB(205, 205, 0);

	/**
	 * The widget fields stay null until createContents builds them; performOk and performDefaults
	 * dereference them without checking, so they rely on the page contents having been created.
	 */
	private Button validationOnSave;
	private Button validationAtOpening;
	private ColorSelector editableColorSelector;
	private ColorSelector contentColorSelector;
	private Button linkDocumentation;
	private Button bringDocumentationToFront;
	private Button showGeneratedContent;

	/**
	 * Ctor
	 */
	public EditorPreferencePage() {
		// nothing to do here
	}

	/**
	 * Called by the workbench before the contents are built, so the store set here is the one
	 * createContents later reads through getPreferenceStore.
	 */
	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Messages.get(Message.EDITOR_PREFERENCE_PAGE_DESCRIPTION));
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// For a key with no stored value, the store returns its registered default, or false or 0
		// if none is registered, which would show an unset color as black.
		IPreferenceStore prefs = getPreferenceStore();
		GridLayout layout = new GridLayout(1, false);
		Group group = null;

		container.setLayout(layout);
		// Validation group
		group = new Group(container, SWT.NONE);
		group.setText(Messages.get(Message.EDITOR_VALIDATION));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		layout = new GridLayout(1, false);
		group.setLayout(layout);
		//
		validationOnSave = new Button(group, SWT.CHECK);
		validationOnSave.setText(Messages.get(Message.EDITOR_VALIDATION_AFTER_SAVE));
		// The check box starts from the stored flag, so reopening the page shows the last saved
		// state rather than the hard-coded defaults.
		validationOnSave.setSelection(prefs.getBoolean(VALIDATE_ON_SAVE));
		//
		validationAtOpening = new Button(group, SWT.CHECK);
		validationAtOpening.setText(Messages.get(Message.EDITOR_VALIDATION_AT_OPENING));
		validationAtOpening.setSelection(prefs.getBoolean(VALIDATE_AT_OPENING));

		// Color group
		group = new Group(container, SWT.NONE);
		group.setText(Messages.get(Message.EDITOR_COLORS));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		layout = new GridLayout(2, false);
		group.setLayout(layout);
		//
		Label text = new Label(group, SWT.NONE);
		text.setText(Messages.get(Message.CONTENT_TEXT_COLOR));
		contentColorSelector = new ColorSelector(group);
		// The three components are read separately and combined; stored values 130, 170 and 150
		// give the same color as DEFAULT_CONTENT. SWT's RGB constructor throws
		// IllegalArgumentException if any component lies outside 0 to 255.
		RGB temp = new RGB(prefs.getInt(CONTENT_COLOR_R), prefs.getInt(CONTENT_COLOR_G), prefs.getInt(CONTENT_COLOR_B));
		contentColorSelector.setColorValue(temp);
		//
		text = new Label(group, SWT.NONE);
		text.setText(Messages.get(Message.EDITABLE_TEXT_COLOR));
		editableColorSelector = new ColorSelector(group);
		temp = new RGB(prefs.getInt(EDITABLE_COLOR_R), prefs.getInt(EDITABLE_COLOR_G), prefs.getInt(EDITABLE_COLOR_B));
		editableColorSelector.setColorValue(temp);
		//
		group = new Group(group, SWT.NONE);
		group.setText(Messages.get(Message.PREDIFINED_COLOR_SCHEME));
		RowLayout rLayout = new RowLayout(SWT.HORIZONTAL);
		rLayout.marginLeft = 5;
		rLayout.marginRight = 5;
		rLayout.marginTop = 5;
		rLayout.marginBottom = 5;
		rLayout.spacing = 5;
		// With pack off the three buttons get equal size, and justify spreads them across the row.
		rLayout.pack = false;
		rLayout.justify = true;
		group.setLayout(rLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 2;
		group.setLayoutData(gridData);
		//
		final Button button1 = new Button(group, SWT.PUSH);
		button1.setText("default");
		final Button button2 = new Button(group, SWT.PUSH);
		button2.setText("ocean");
		final Button button3 = new Button(group, SWT.PUSH);
		button3.setText("fire");
		//
		button1.addListener(SWT.Selection, new Listener() {

			// Each preset sets both selectors together so the content and editable colors always
			// change as a matching pair. The store is not touched until OK is pressed.
			@Override
			public void handleEvent(Event event) {
				// Reset to default
				contentColorSelector.setColorValue(DEFAULT_CONTENT);
				editableColorSelector.setColorValue(DEFAULT_EDITABLE);
			}
		});
		//
		button2.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Ocean preset: content becomes (0, 206, 209) and editable text becomes (0, 0,
				// 128).
				contentColorSelector.setColorValue(OCEAN_CONTENT);
				editableColorSelector.setColorValue(OCEAN_EDITABLE);
			}
		});
		//
		button3.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Fire preset: content becomes (205, 205, 0) and editable text becomes (205, 79,
				// 57).
				contentColorSelector.setColorValue(FIRE_CONTENT);
				editableColorSelector.setColorValue(FIRE_EDITABLE);
			}
		});

		// Other group
		group = new Group(container, SWT.NONE);
		group.setText(Messages.get(Message.OTHERS));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		layout = new GridLayout(1, false);
		group.setLayout(layout);
		// These three check boxes follow the same pattern as the validation ones, each initialised
		// from its own boolean key.
		linkDocumentation = new Button(group, SWT.CHECK);
		linkDocumentation.setText(Messages.get(Message.LINK_DOCUMENTATION));
		linkDocumentation.setSelection(prefs.getBoolean(LINK_DOCUMENTATION));
		//
		bringDocumentationToFront = new Button(group, SWT.CHECK);
		bringDocumentationToFront.setText(Messages.get(Message.BRING_DOCUMENTATION_TO_FRONT));
		bringDocumentationToFront.setSelection(prefs.getBoolean(BRING_DOCUMENTATION_TO_FRONT));
		//
		showGeneratedContent = new Button(group, SWT.CHECK);
		showGeneratedContent.setText(Messages.get(Message.SHOW_GENERATED_CONTENT));
		showGeneratedContent.setSelection(prefs.getBoolean(SHOW_GENERATED));

		return container;
	}

	@Override
	public boolean performOk() {
		IPreferenceStore prefs = getPreferenceStore();
		// The colors are taken from the selectors, so they reflect a preset button or a manual
		// pick, whichever happened last.
		RGB content = contentColorSelector.getColorValue();
		RGB editable = editableColorSelector.getColorValue();
		//
		prefs.setValue(VALIDATE_ON_SAVE, validationOnSave.getSelection());
		prefs.setValue(VALIDATE_AT_OPENING, validationAtOpening.getSelection());
		// Each component is written under its own key, the same three keys createContents reads
		// back, so a color saves and loads in the same split form.
		prefs.setValue(CONTENT_COLOR_R, content.red);
		prefs.setValue(CONTENT_COLOR_G, content.green);
		prefs.setValue(CONTENT_COLOR_B, content.blue);
		prefs.setValue(EDITABLE_COLOR_R, editable.red);
		prefs.setValue(EDITABLE_COLOR_G, editable.green);
		prefs.setValue(EDITABLE_COLOR_B, editable.blue);
		prefs.setValue(LINK_DOCUMENTATION, linkDocumentation.getSelection());
		prefs.setValue(BRING_DOCUMENTATION_TO_FRONT, bringDocumentationToFront.getSelection());
		prefs.setValue(SHOW_GENERATED, showGeneratedContent.getSelection());

		// Returning true accepts the values and lets the dialog close.
		return true;
	}

	@Override
	protected void performDefaults() {
		// The restored values are fixed in this method, not read from the store's registered
		// defaults: validate on save and documentation link are on, the other check boxes are off,
		// and the colors revert to the default preset. Like the preset buttons, this changes only
		// the widgets until performOk saves them.
		validationOnSave.setSelection(true);
		validationAtOpening.setSelection(false);
		contentColorSelector.setColorValue(DEFAULT_CONTENT);
		editableColorSelector.setColorValue(DEFAULT_EDITABLE);
		linkDocumentation.setSelection(true);
		bringDocumentationToFront.setSelection(false);
		showGeneratedContent.setSelection(false);
	}
}
