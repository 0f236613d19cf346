package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Collections;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page used to create a property with its get and set server actions.
 *
 */
public class PropertyInsertionPage extends AbstractInsertionPage {

	private final static Logger LOGGER = LoggerFactory.getLogger(PropertyInsertionPage.class);

	/** Property types that can be inserted */
	private final static String[] PROPERTY_TYPES = { DesignClass.SETTING_PROPERTY_TAG, DesignClass.ACQUISITION_PROPERTY_TAG,
			DesignClass.COMMAND_PROPERTY_TAG, DesignClass.GSI_SETTING_PROPERTY_TAG, DesignClass.GSI_ACQUISITION_PROPERTY_TAG,
			DesignClass.STATUS_PROPERTY_TAG, DesignClass.ALARM_DETAILS_PROPERTY_TAG, DesignClass.ALARM_EVENT_PROPERTY_TAG };

	private Set<String> propertyNames;
	private Set<String> actionNames;
	private Combo propertyType;
	private Text propertyName;
	private Button globalDevice;
	private Text getActionName;
	private Text setActionName;

	/**
	 * Constructor.
	 * 
	 * @param design model of the class currently loaded in the wizard
	 */
	public PropertyInsertionPage(final DesignClass design) {
		super(Messages.get(Message.INSERT_PROPERTY_TITLE));
		setTitle(Messages.get(Message.INSERT_PROPERTY_TITLE));
		setDescription(Messages.get(Message.INSERT_PROPERTY_DESCRIPTION));

		try {
			// The existing names are handed to createText for the name fields.
			propertyNames = design.getPropertyNames();
			actionNames = design.getActionNames();
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
			// On failure the page still opens, with empty sets and no existing names to compare
			// against.
			propertyNames = Collections.emptySet();
			actionNames = Collections.emptySet();
		}
	}

	@Override
	public void createControl(final Composite parent) {

		final Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(2, false));

		new Label(container, SWT.NULL).setText(Messages.get(Message.PROPERTY_TYPE));
		propertyType = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		propertyType.setItems(PROPERTY_TYPES);
		// A programmatic select fires no Selection event, so handleEvent does not run here. The
		// first type, a setting, has a free name and both actions, which matches the widgets'
		// initial state.
		propertyType.select(0);
		propertyType.addListener(SWT.Selection, this);

		propertyName = createText(container, Message.PROPERTY_NAME, DesignClass.PROPERTY_NAME_LENGTH, NAME_PATTERN, propertyNames);

		globalDevice = new Button(container, SWT.CHECK);
		globalDevice.setText("Global property");
		GridData dataLayout = new GridData();
		dataLayout.horizontalSpan = 2;
		globalDevice.setLayoutData(dataLayout);

		getActionName = createText(container, Message.GET_ACTION_NAME, DesignClass.ACTION_NAME_LENGTH, ACTION_NAME_PATTERN, actionNames);
		setActionName = createText(container, Message.SET_ACTION_NAME, DesignClass.ACTION_NAME_LENGTH, ACTION_NAME_PATTERN, actionNames);

		// The page stays incomplete until checkPageComplete runs after the first user event.
		setPageComplete(false);
	}

	@Override
	public void handleEvent(final Event event) {
		if (event.widget == propertyType) {
			// Properties of a predefined kind have a predefined name, and not all of them have actions
			final String type = getPropertyType();
			final String fixedName = getFixedName(type);
			// Switching from a fixed-name type back to a free one clears the fixed name.
			// getEditable still reflects the previous type because setEditable runs after. A name
			// the user typed is kept when moving between free types.
			if (fixedName != null) {
				propertyName.setText(fixedName);
			} else if (!propertyName.getEditable()) {
				propertyName.setText("");
			}
			propertyName.setEditable(fixedName == null);
			getActionName.setEnabled(needsGetAction(type));
			setActionName.setEnabled(needsSetAction(type));
		}
		// Runs after the fields are updated, so the base checks see the new name and enabled
		// state.
		super.handleEvent(event);
		checkPageComplete();
	}

	/**
	 * @param type the property type
	 * @return the name that a property of this type must have, or <code>null</code> if the user chooses it
	 */
	static String getFixedName(final String type) {
		// Only the status and the two alarm types have fixed names; every other type returns null.
		switch (type) {
		case DesignClass.STATUS_PROPERTY_TAG:
			return DesignClass.STATUS_PROPERTY_NAME;
		case DesignClass.ALARM_DETAILS_PROPERTY_TAG:
			return DesignClass.ALARM_DETAILS_PROPERTY_NAME;
		case DesignClass.ALARM_EVENT_PROPERTY_TAG:
			return DesignClass.ALARM_EVENT_PROPERTY_NAME;
		default:
			return null;
		}
	}

	/**
	 * @param type the property type
	 * @return <code>true</code> if a property of this type gets its value through a get server action
	 */
	static boolean needsGetAction(final String type) {
		// Setting and GSI setting need get and set actions. Acquisition and GSI acquisition need
		// get only, command needs set only, and status and alarm types need neither.
		return getFixedName(type) == null && !type.equals(DesignClass.COMMAND_PROPERTY_TAG);
	}

	/**
	 * @param type the property type
	 * @return <code>true</code> if a property of this type is set through a set server action
	 */
	static boolean needsSetAction(final String type) {
		return getFixedName(type) == null && !type.equals(DesignClass.ACQUISITION_PROPERTY_TAG)
				&& !type.equals(DesignClass.GSI_ACQUISITION_PROPERTY_TAG);
	}

	/**
	 * @return the property name chosen by the user
	 */
	public String getPropertyName() {
		return propertyName.getText();
	}

	/**
	 * @return the type (tag) of the property chosen by the user
	 */
	public String getPropertyType() {
		return propertyType.getText();
	}

	/**
	 * @return <code>true</code> if the property is to be created in the global interface
	 */
	public boolean isGlobalDevice() {
		return globalDevice.getSelection();
	}

	/**
	 * @return the get server action name chosen by the user
	 */
	public String getGetActionName() {
		return getActionName.getText();
	}

	/**
	 * @return the set server action name chosen by the user
	 */
	public String getSetActionName() {
		return setActionName.getText();
	}

	@Override
	protected Text[] getTexts() {
		// Exactly the three name fields handled by the base class, including the two action fields
		// even while disabled.
		return new Text[] { propertyName, getActionName, setActionName };
	}
}
