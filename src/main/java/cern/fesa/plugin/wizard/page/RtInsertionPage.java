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
 * Page used to create a real-time action with the logical event that triggers it and its scheduling unit.
 *
 */
public class RtInsertionPage extends AbstractInsertionPage {

	private final static Logger LOGGER = LoggerFactory.getLogger(RtInsertionPage.class);


	private Set<String> logicalEventNames;
	private Set<String> actionNames;
	private Set<String> schedulingUnitNames;
	private Text logicalEventName;
	private Combo logicalEventType;
	private Button abstractRtAction;
	private Text rtActionName;
	private Text schedulingUnitName;

	/**
	 * Constructor.
	 * 
	 * @param design model of the class currently loaded in the wizard
	 */
	public RtInsertionPage(final DesignClass design) {
		super(Messages.get(Message.INSERT_RT_TITLE));
		setTitle(Messages.get(Message.INSERT_RT_TITLE));
		setDescription(Messages.get(Message.INSERT_RT_DESCRIPTION));

		// Existing names are read once, at construction, and passed to createText for each
		// matching field. On failure empty sets are used so the page can still be built.
		try {
			logicalEventNames = design.getLogicalEventNames();
			actionNames = design.getActionNames();
			schedulingUnitNames = design.getSchedulingUnitNames();
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
			logicalEventNames = Collections.emptySet();
			actionNames = Collections.emptySet();
			schedulingUnitNames = Collections.emptySet();
		}
	}

	@Override
	public void createControl(final Composite parent) {

		final Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		container.setLayout(new GridLayout(2, false));

		// Logical event and scheduling unit names share EVENT_NAME_LENGTH and NAME_PATTERN. The
		// action name has its own length and pattern.
		logicalEventName = createText(container, Message.LOGICAL_EVENT_NAME, DesignClass.EVENT_NAME_LENGTH, NAME_PATTERN, logicalEventNames);

		new Label(container, SWT.NULL).setText(Messages.get(Message.LOGICAL_EVENT_TYPE));
		logicalEventType = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
		logicalEventType.setItems(DesignClass.LogicalEventType.stringList());
		// The first type is preselected so the read-only combo always has a value.
		logicalEventType.select(0);

		abstractRtAction = new Button(container, SWT.CHECK);
		abstractRtAction.setText(Messages.get(Message.ABSTRACT_RT));
		GridData dataLayout = new GridData();
		// The check box spans both columns of the two-column grid.
		dataLayout.horizontalSpan = 2;
		abstractRtAction.setLayoutData(dataLayout);

		rtActionName = createText(container, Message.RT_ACTION_NAME, DesignClass.ACTION_NAME_LENGTH, ACTION_NAME_PATTERN, actionNames);
		schedulingUnitName = createText(container, Message.SCHEDULING_UNIT_NAME, DesignClass.EVENT_NAME_LENGTH, NAME_PATTERN,
				schedulingUnitNames);

		// The page starts incomplete; every event below re-evaluates it.
		setPageComplete(false);
	}

	@Override
	public void handleEvent(final Event event) {
		// The base handling runs first, then completeness is checked against the updated fields.
		super.handleEvent(event);
		checkPageComplete();
	}

	/**
	 * @return the logical event name chosen by the user
	 */
	public String getLogicalEventName() {
		return logicalEventName.getText();
	}

	/**
	 * @return the logical event type chosen by the user (see {@link DesignClass.LogicalEventType})
	 */
	public String getLogicalEventType() {
		return logicalEventType.getText();
	}

	/**
	 * @return <code>true</code> if the real-time action is to be abstract
	 */
	public boolean isAbstract() {
		return abstractRtAction.getSelection();
	}

	/**
	 * @return the real-time action name chosen by the user
	 */
	public String getRtActionName() {
		return rtActionName.getText();
	}

	/**
	 * @return the scheduling unit name chosen by the user
	 */
	public String getSchedulingUnitName() {
		return schedulingUnitName.getText();
	}

	@Override
	protected Text[] getTexts() {
		// These three fields make up the page's text inputs.
		return new Text[] { logicalEventName, rtActionName, schedulingUnitName };
	}
}
