/*
 * Collects an on-demand event source name and a set of triggering actions for a design class. The
 * name field carries the data fields of AbstractInsertionPage and is checked by the inherited
 * handleEvent, and checkPageComplete turns its error into the page message and completion state.
 * The action list is reloaded from the design each time the page is shown and can be filtered by
 * text and sorted alphabetically or in design order. Callers read the results through
 * getOnDemandEventSourceName and getSelectedActions.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Page used to select the actions to trigger the eventsource creation. 
 *
 */
@SuppressWarnings("deprecation")
public class ActionSelectionPage extends AbstractInsertionPage implements Listener {

	
	private final static Logger LOGGER = LoggerFactory.getLogger(ActionSelectionPage.class);	
	
	/**
	 * Names of the design's on-demand events, given to the name field as its existing names so
	 * that a duplicate name is rejected.
	 */
	private Set<String> onDemandEventNames;
	private final DesignClass design;
	private Text filter;
	private Button alphaSort;
	private Button designSort;
	private FilteredList actions;
	private Text onDemandEventSourceName;
	/**
	 * Action names in design order as last loaded by setVisible; both sort modes and the
	 * design-order comparator work from this same array.
	 */
	private String[] originalReferencesList;


	/**
	 * Constructor.
	 * 
	 * @param design model of the class currently loaded in the wizard
	 */
	public ActionSelectionPage(final DesignClass design) {
		super(Messages.get(Message.ADD_TRIGGER_ON_DEMAND_EVENT_SOURCE_TITLE));
		setTitle(Messages.get(Message.ADD_TRIGGER_ON_DEMAND_EVENT_SOURCE_TITLE));
		setDescription(Messages.get(Message.ADD_TRIGGER_ON_DEMAND_EVENT_SOURCE_DESCRIPTION));
		
		this.design = design;
		this.onDemandEventNames = design.getOnDemandEventNames();
	}

	@Override
	public void createControl(final Composite parent) {

		final Composite container = new Composite(parent, SWT.NULL);
		setControl(container);

		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
		
		//Main Composite
		Group onDemandEventGroup = new Group(container, SWT.NULL);
		layout = new GridLayout(2, false);
		onDemandEventGroup.setLayout(layout);
		GridData dataLayout = new GridData(GridData.FILL, SWT.TOP, true, false);
		onDemandEventGroup.setText("On-demand Event Source");
		dataLayout.horizontalSpan = 2;
		onDemandEventGroup.setLayoutData(dataLayout);
		//OnDemandEvent name
		Label onDemandEventLabel = new Label(onDemandEventGroup, SWT.NULL);
		onDemandEventLabel.setText(Messages.get(Message.ON_DEMAND_EVENT_NAME));
		
		// The field starts with the empty-name error, so the page cannot complete until a valid
		// name is typed. The limit is 30 characters and the pattern equals NAME_PATTERN: "1abc"
		// fails the regex, while "abc_1" passes unless it is already in onDemandEventNames.
		onDemandEventSourceName = new Text(onDemandEventGroup, SWT.BORDER);
		onDemandEventSourceName.setData(NAME_LABEL, onDemandEventLabel.getText());		
		onDemandEventSourceName.setData(NAME_MAX_LENGTH, 30);
		onDemandEventSourceName.setData(NAME_REGEX, "[A-Za-z][A-Za-z0-9_]*");		
		onDemandEventSourceName.setData(NAME_EXISTING, onDemandEventNames);
		onDemandEventSourceName.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_EMPTY, onDemandEventLabel.getText()));
		dataLayout = new GridData(GridData.FILL, GridData.CENTER, true, false);
		onDemandEventSourceName.setLayoutData(dataLayout);
		onDemandEventSourceName.addListener(SWT.Modify, this);

		//Action Selection composite
		Group actionsSelectionGroup = new Group(container, SWT.NULL );
		layout = new GridLayout(1, false);
		actionsSelectionGroup.setLayout(layout);
		actionsSelectionGroup.setText("Choose triggering actions");
		dataLayout = new GridData(GridData.FILL, SWT.TOP, true, false);
		actionsSelectionGroup.setLayoutData(dataLayout);
		// action filtering
		filter = new Text (actionsSelectionGroup, SWT.BORDER | SWT.ICON_SEARCH | SWT.SEARCH | SWT.CANCEL);
		filter.setLayoutData(dataLayout);
		filter.addListener(SWT.Modify, this);
		// The items are plain strings, so FieldLabelProvider falls through to the default
		// LabelProvider text for each name.
		actions = new FilteredList(
				actionsSelectionGroup, 
				SWT.BORDER | SWT.V_SCROLL | SWT.MULTI, 
				new FieldLabelProvider(),
                true, 
                false,
                true);
		dataLayout = new GridData(GridData.FILL, SWT.BOTTOM, true, false);
		actions.setLayoutData(dataLayout);
		// action sorting
		alphaSort = new Button(actionsSelectionGroup, SWT.RADIO);
		alphaSort.setText(Messages.get(Message.ALPHABETICAL_SORT_LABEL));
		alphaSort.setSelection(true);
		dataLayout = new GridData(SWT.LEFT, SWT.BOTTOM, true, true);
		alphaSort.setLayoutData(dataLayout);
		alphaSort.addListener(SWT.Selection, this);
				
		designSort = new Button(actionsSelectionGroup, SWT.RADIO);
		designSort.setText(Messages.get(Message.DESIGN_SORT_LABEL));
		designSort.setLayoutData(dataLayout);
		designSort.addListener(SWT.Selection, this);		
		
	}

	
	@Override
	public void setVisible(final boolean visible) {
		// The list is reloaded on every show, so actions added to the design since the last visit
		// appear. If reading the actions fails, the error is only logged and setElements receives
		// whatever array was loaded before.
		if (visible) {

			try {
				originalReferencesList = listPossibleActions();
			} catch (FesaException e) {
				LOGGER.error(e.getMessage());
			}
			actions.setElements(originalReferencesList);
		}
		super.setVisible(visible);
	}

	/**
	 * @return the selected actions
	 */
	public List<String> getSelectedActions() {
		// Elements were set from a String array, so every selected item is a String.
		Object[] rawSelection = actions.getSelection();
		List<String> selection = new ArrayList<String>(rawSelection.length);
		for (Object element : rawSelection) {
			selection.add((String) element);
		}
		return selection;
	}	
	
	@Override
	public void handleEvent(final Event event) {
		// The filter Text has none of the data fields, so the inherited check would read a missing
		// NAME_MAX_LENGTH. Only the name field and the sort buttons go through it, and the
		// inherited check ignores the buttons because they are not Text widgets.
		if (event.widget != filter) {
			super.handleEvent(event);
		}
		// Runs on every event, so the page message always reflects the name field's current error.
		checkPageComplete();
		
		if (event.widget == filter) {
			actions.setFilter(filter.getText());
		}
		// An SWT radio button also sends Selection when it loses the selection, so getSelection
		// keeps only the newly chosen button's event. Setting the comparator before setElements
		// makes the list re-sort the same names.
		if (event.widget == alphaSort && alphaSort.getSelection()) {
			actions.setComparator(new DefaultComparator());
			actions.setElements(originalReferencesList);
		}
		if (event.widget == designSort && designSort.getSelection()) {
			// Sorts by each name's index in the loaded array, so design order B, A, C stays B, A,
			// C.
			actions.setComparator(new KeepOriginalOrderComparator(originalReferencesList));
			actions.setElements(originalReferencesList);
		}
	}

	private String[] listPossibleActions() throws FesaException {
		
		List<Element> allActions = design.getActionElements();
		List<String> elems = new ArrayList<String>(allActions.size());
		for (Element action : allActions) {
			// Only rt-action and set-server-action elements are offered. For example, elements
			// [rt-action X, get-server-action Y, set-server-action Z] give [X, Z], in design
			// order.
			if (action.getNodeName().equals("rt-action") || action.getNodeName().equals("set-server-action")) {
				elems.add(action.getAttribute("name"));
			}
		}
		return elems.toArray(new String[elems.size()]);	
	}
	
	/**
	 * @return the on-demand event source name chosen by the user
	 */
	public String getOnDemandEventSourceName() {
		return onDemandEventSourceName.getText();
	}
	
	@Override
	protected Text[] getTexts() {
		// Only the name field takes part in page completion; the action selection does not.
		return new Text[] {onDemandEventSourceName};
	}

	
}
