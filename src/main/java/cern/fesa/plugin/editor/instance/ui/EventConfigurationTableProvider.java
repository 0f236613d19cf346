/*
 * Builds and maintains the two SWT tables of the event instance editor. One table lists the
 * elements of an event configuration, with columns that depend on the configuration's concrete
 * type, and the other lists its forwarding events. populateElements picks the typed branch,
 * records the matching event type on the instance, creates the columns and then adds one row per
 * element through the public add methods, which can also be called on their own to append a single
 * row. Each row carries an edit button in column 0 and a remove button in column 1. Their
 * listeners write changes back into the model objects, refresh the cells and mark the editor
 * dirty. Removal is refused when it would leave both tables empty.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.core.CustomEventConfig;
import cern.fesa.model.instance.core.EventConfig;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.OnDemandEventConfig;
import cern.fesa.model.instance.core.OnSubscriptionEventConfig;
import cern.fesa.model.instance.core.TimerEventConfig;
import cern.fesa.model.instance.core.TimingEventConfig;
import cern.fesa.model.instance.util.CustomEventElement;
import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.instance.util.ForwardingEvent;
import cern.fesa.model.instance.util.OnDemandEventElement;
import cern.fesa.model.instance.util.OnSubscriptionEventElement;
import cern.fesa.model.instance.util.TimerEventElement;
import cern.fesa.model.instance.util.TimingEventElement;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Class in charge of populating the event instance editor tables based on a particular event element source (forwarding or tables of
 * particular event elements).
 */
public class EventConfigurationTableProvider {
	/**
	 * Width in pixels given to every data column (index 2 and up); the two button columns are
	 * sized from their button instead.
	 */
	private static final int COLUMN_DEFAULT_WIDTH = 220;

	/**
	 * Source of the dialogs that produce edited elements and of the shell and body used for
	 * message boxes and relayout.
	 */
	private EventInstanceForm form;
	/**
	 * Only used to flag unsaved changes after an edit or a removal.
	 */
	private InstanceGraphicalEditor editor;
	/**
	 * Holds the typed event elements; its row count is added to forwardingTable's count by the "at
	 * least one entry" guard in every remove listener.
	 */
	private Table elementsTable;
	/**
	 * Lives inside a Section two parents up; that Section, not the table, is shown or hidden as
	 * rows appear or run out.
	 */
	private Table forwardingTable;

	/**
	 * Stores references only; no columns or rows exist until populateElements or
	 * populateForwardingEvents runs.
	 */
	public EventConfigurationTableProvider(EventInstanceForm form, InstanceGraphicalEditor editor, Table elementsTable,
			Table forwardingTable) {
		this.form = form;
		this.editor = editor;
		this.elementsTable = elementsTable;
		this.forwardingTable = forwardingTable;
	}

	/**
	 * Populates the tables elements in the tables based on the {@link EventConfig} elements.
	 * 
	 * @param eventConfig {@link EventConfig} select in the event config control
	 * @param event {@link EventInstance} representing the event instance selected in the event instance control
	 */
	public void populateElements(EventConfig<?> eventConfig, EventInstance event) {
		// The event type is written on the instance before the table is filled, so it tracks the
		// chosen configuration class. A configuration of none of these five classes sets no type
		// and creates no columns.
		if (eventConfig instanceof TimerEventConfig) {
			event.setEventType(EventInstanceType.TIMER);
			populateElements((TimerEventConfig) eventConfig);
		} else if (eventConfig instanceof TimingEventConfig) {
			event.setEventType(EventInstanceType.TIMING);
			populateElements((TimingEventConfig) eventConfig);
		} else if (eventConfig instanceof OnDemandEventConfig) {
			event.setEventType(EventInstanceType.ON_DEMAND);
			populateElements((OnDemandEventConfig) eventConfig);
		} else if (eventConfig instanceof OnSubscriptionEventConfig) {
			event.setEventType(EventInstanceType.ON_SUBSCRIPTION);
			populateElements((OnSubscriptionEventConfig) eventConfig);
		} else if (eventConfig instanceof CustomEventConfig) {
			event.setEventType(EventInstanceType.CUSTOM);
			populateElements((CustomEventConfig) eventConfig);
		}

		// Starts at 2 so the edit and remove columns keep the width set by createEditButton and
		// createRemoveButton; with no typed columns the loop body never runs.
		for (int i = 2; i < elementsTable.getColumnCount(); ++i) {
			elementsTable.getColumn(i).setWidth(COLUMN_DEFAULT_WIDTH);
		}
	}

	/**
	 * Places a packed button over column 0 of the given row through a new TableEditor; the button
	 * is a child of the table, not of the row.
	 */
	private Button createEditButton(Table table, TableItem item) {
		TableEditor tableEditor = new TableEditor(table);
		Button button = new Button(table, SWT.NONE);
		button.setImage(EventInstanceForm.EDIT_ICON);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.pack();
		// The editor never shrinks the button below its packed width, so the icon stays whole.
		tableEditor.minimumWidth = button.getSize().x;
		tableEditor.setEditor(button, item, 0);
		// Column 0 is 1.5 times the button width, e.g. a 24 px button gives (int) 36.0 = 36 px. It
		// is reset on every row and locked against resizing.
		table.getColumn(0).setWidth((int) (button.getSize().x * 1.5));
		table.getColumn(0).setResizable(false);
		return button;
	}

	/**
	 * Same layout as createEditButton but in column 1 with the delete icon, so a row's edit and
	 * remove buttons sit side by side.
	 */
	private Button createRemoveButton(Table table, TableItem item) {
		TableEditor tableEditor = new TableEditor(table);
		Button button = new Button(table, SWT.NONE);
		button.setImage(EventInstanceForm.DELETE_ICON);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.pack();
		tableEditor.minimumWidth = button.getSize().x;
		tableEditor.setEditor(button, item, 1);
		table.getColumn(1).setWidth((int) (button.getSize().x * 1.5));
		table.getColumn(1).setResizable(false);
		return button;
	}

	/**
	 * Populates the forwarding event elements in the table.
	 * 
	 * @param eventConfig the {@link EventConfig} select in the event config control
	 */
	public void populateForwardingEvents(EventConfig<?> eventConfig) {
		// Columns are created first so that the cell texts set at indexes 2 and 3 by
		// addForwardingEventElement have a column to land in.
		TableColumn cEdit = new TableColumn(forwardingTable, SWT.NONE);
		cEdit.setText("");

		TableColumn cDelete = new TableColumn(forwardingTable, SWT.NONE);
		cDelete.setText("");

		TableColumn cClassName = new TableColumn(forwardingTable, SWT.NONE);
		cClassName.setText("Class");

		TableColumn cEventConfigName = new TableColumn(forwardingTable, SWT.NONE);
		cEventConfigName.setText("Event configuration");

		// One row per forwarding event, each with its own edit and remove listeners bound to that
		// event object.
		for (final ForwardingEvent f : eventConfig.getForwardingEvents()) {
			addForwardingEventElement(f, eventConfig);
		}

		// Only the class and configuration-name columns get the default width; columns 0 and 1
		// were fixed by the button helpers.
		for (int i = 2; i < forwardingTable.getColumnCount(); ++i) {
			forwardingTable.getColumn(i).setWidth(COLUMN_DEFAULT_WIDTH);
		}
	}

	/**
	 * Adds a forwarding event element in the table.
	 * 
	 * @param event the {@link ForwardingEvent} with the data
	 * @param eventConfig the {@link EventConfig} select in the event config control
	 */
	public void addForwardingEventElement(final ForwardingEvent event, final EventConfig<?> eventConfig) {
		// Column 0 holds the edit button, column 1 the remove button, and columns 2 and 3 hold the
		// class name and the configuration name.
		final TableItem item = new TableItem(forwardingTable, SWT.NONE);
		final Button bEdit = createEditButton(forwardingTable, item);
		final Button bRemove = createRemoveButton(forwardingTable, item);

		item.setText(2, event.getClassName());
		item.setText(3, event.getEventConfigurationName());

		// Control.isVisible is false while any ancestor is hidden, so a hidden Section makes this
		// true. Clearing exclude before showing lets the GridLayout give the Section space again.
		if (!forwardingTable.isVisible()) {
			Section s = (Section) forwardingTable.getParent().getParent();
			((GridData) s.getLayoutData()).exclude = false;
			s.setVisible(true);
		}

		// The edit dialog is prefilled with the current values. A null result changes nothing.
		bEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ForwardingEvent fe = form.createNewForwardingEventElement(event.getClassName(),
						event.getEventConfigurationName());
				if (null != fe) {
					// The identity filter drops only this exact object, so the new value is
					// checked for equality against every other forwarding event.
					Set<ForwardingEvent> forwards = eventConfig.getForwardingEvents().stream()
						.filter(x -> x != event)
						.collect(Collectors.toSet());
					// An equal forwarding event elsewhere is reported and the row keeps its old
					// values.
					if (forwards.contains(fe)) {
						MessageBox mDialog = new MessageBox(form.getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mDialog.setText("FESA Instance");
						mDialog.setMessage("The forwarding event already exists in the event configuration.");
						mDialog.open();
					} else  if (!fe.equals(event)) {
						event.setClassName(fe.getClassName());
						event.setEventConfigurationName(fe.getEventConfigurationName());
						item.setText(2, event.getClassName());
						item.setText(3, event.getEventConfigurationName());
						editor.setDirtyFlag();
					}
				}
			}
		});

		bRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With a single entry left across both tables (here this forwarding row), removal
				// is refused, so a configuration never ends up with neither elements nor
				// forwarding events.
				if ((forwardingTable.getItemCount() + elementsTable.getItemCount()) == 1) {
					showAtLeastOneElementDialog();
					return;
				}
				MessageBox dialog = new MessageBox(form.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				dialog.setText("FESA Instance");
				dialog.setMessage("Do you want to remove the forwarding event (" + event.getEventConfigurationName()
						+ " in " + event.getClassName() + ") ?");

				int result = dialog.open();
				if (result == SWT.YES) {
					// The model is updated first, then the row. The two buttons are disposed
					// explicitly because they are children of the table and would otherwise stay
					// on screen after the row is gone.
					eventConfig.removeForwardingEvent(event);
					forwardingTable.remove(forwardingTable.indexOf(item));
					bEdit.dispose();
					bRemove.dispose();
					// Once the last forwarding event goes, the whole Section is hidden and
					// excluded from the layout so it takes no space.
					if (forwardingTable.getItemCount() == 0) {
						Section s = (Section) forwardingTable.getParent().getParent();
						((GridData) s.getLayoutData()).exclude = true;
						s.setVisible(false);
					}
					// A deferred layout of the form body lets the surrounding controls reflow
					// after rows or the section have been removed.
					form.getBody().getShell().layout(new Control[] { form.getBody() }, SWT.DEFER);
					editor.setDirtyFlag();
				}
			}
		});
	}

	/**
	 * Populates the timer event elements in the table.
	 * 
	 * @param eventConfig {@link TimerEventConfig} filled with the data
	 */
	private void populateElements(TimerEventConfig eventConfig) {
		// Timer configurations get a single data column at index 2 holding the period.
		TableColumn cEdit = new TableColumn(elementsTable, SWT.NONE);
		cEdit.setText("");

		TableColumn cDelete = new TableColumn(elementsTable, SWT.NONE);
		cDelete.setText("");

		TableColumn cPeriod = new TableColumn(elementsTable, SWT.NONE);
		cPeriod.setText("Timer period");

		for (TimerEventElement e : eventConfig.getElements()) {
			addTimerEventElement(e, eventConfig);
		}
	}

	/**
	 * Adds a timer event element in the table.
	 * 
	 * @param element {@link TimerEventElement} with the data
	 * @param eventConfig {@link TimerEventConfig} associated to the element
	 */
	public void addTimerEventElement(final TimerEventElement element, final TimerEventConfig eventConfig) {
		// Row layout: edit button in column 0, remove button in column 1, and the period's
		// toString text in column 2.
		final TableItem item = new TableItem(elementsTable, SWT.NONE);
		final Button bEdit = createEditButton(elementsTable, item);
		final Button bRemove = createRemoveButton(elementsTable, item);

		// The edit button is also handed to the form's addEditButton.
		form.addEditButton(bEdit);

		item.setText(2, element.getPeriod().toString());

		// Shows the elements table again if an earlier removal hid it; clearing exclude first lets
		// the GridLayout size it.
		if (!elementsTable.isVisible()) {
			((GridData) elementsTable.getLayoutData()).exclude = false;
			elementsTable.setVisible(true);
		}

		bEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog is prefilled with the current period as text; a null result changes
				// nothing.
				TimerEventElement timer = form.createNewTimerEventElement(element.getPeriod().toString());
				if (null != timer) {
					// A copy of the element set with the current element removed by equality; the
					// new period is then compared against every remaining element.
					Set<TimerEventElement> elements = new HashSet<>(eventConfig.getElements());
					elements.remove(element);
					if (elements.contains(timer)) {
						MessageBox mDialog = new MessageBox(form.getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mDialog.setText("FESA Instance");
						mDialog.setMessage("The introduced period already exists in the event configuration.");
						mDialog.open();
					} else if (!timer.equals(element)) {
						element.setPeriod(timer.getPeriod());
						item.setText(2, element.getPeriod().toString());
						editor.setDirtyFlag();
					}
				}
			}
		});

		bRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Because this row is in elementsTable, a total of 1 means it is the last entry
				// anywhere and cannot be removed.
				if ((forwardingTable.getItemCount() + elementsTable.getItemCount()) == 1) {
					showAtLeastOneElementDialog();
					return;
				}
				MessageBox dialog = new MessageBox(form.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				dialog.setText("FESA Instance");
				dialog.setMessage("Do you want to remove the timer period " + element.getPeriod() + "?");

				int result = dialog.open();
				if (result == SWT.YES) {
					// Same teardown order as for forwarding rows: model, row, then both buttons.
					// An empty table is hidden and excluded from the layout.
					eventConfig.removeElement(element);
					elementsTable.remove(elementsTable.indexOf(item));
					bEdit.dispose();
					bRemove.dispose();
					if (elementsTable.getItemCount() == 0) {
						((GridData) elementsTable.getLayoutData()).exclude = true;
						elementsTable.setVisible(false);
					}
					form.getBody().getShell().layout(new Control[] { form.getBody() }, SWT.DEFER);
					editor.setDirtyFlag();
				}
			}
		});
	}

	/**
	 * Populates the timing event elements in the table.
	 * 
	 * @param eventConfig {@link TimingEventConfig} filled with the data
	 */
	private void populateElements(TimingEventConfig eventConfig) {
		// Timing configurations show one data column at index 2 holding the event name.
		TableColumn cEdit = new TableColumn(elementsTable, SWT.NONE);
		cEdit.setText("");

		TableColumn cDelete = new TableColumn(elementsTable, SWT.NONE);
		cDelete.setText("");

		TableColumn cHwEvent = new TableColumn(elementsTable, SWT.NONE);
		cHwEvent.setText("Timing event");

		for (TimingEventElement timingEvent : eventConfig.getElements()) {
			addTimingEventElement(timingEvent, eventConfig);
		}
	}

	/**
	 * Adds a timing event element in the table.
	 * 
	 * @param element {@link TimingEventElement} with the data
	 * @param eventConfig {@link TimingEventConfig} associated to the element
	 */
	public void addTimingEventElement(final TimingEventElement element, final TimingEventConfig eventConfig) {
		final TableItem item = new TableItem(elementsTable, SWT.NONE);
		final Button bEdit = createEditButton(elementsTable, item);
		final Button bRemove = createRemoveButton(elementsTable, item);

		// The event name fills column 2. Unlike the timer and on-demand rows, no edit button is
		// handed to the form.
		item.setText(2, element.getEventName());

		if (!elementsTable.isVisible()) {
			((GridData) elementsTable.getLayoutData()).exclude = false;
			elementsTable.setVisible(true);
		}

		bEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Edits start from the current event name; a null result leaves the row untouched.
				TimingEventElement te = form.createNewTimingEventElement(element.getEventName());
				if (null != te) {
					// The identity filter excludes only this object before the duplicate check,
					// which relies on TimingEventElement equality.
					Set<TimingEventElement> timingEvents = eventConfig.getElements().stream()
						.filter(x -> x != element)
						.collect(Collectors.toSet());
					if (timingEvents.contains(te)) {
						MessageBox mDialog = new MessageBox(form.getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mDialog.setText("FESA Instance");
						mDialog.setMessage("The timing event already exists in the event configuration.");
						mDialog.open();
					} else if (!element.equals(te)) {
						element.setEventName(te.getEventName());
						item.setText(2, element.getEventName());
						editor.setDirtyFlag();
					}
				}
			}
		});

		bRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Refuses to remove the last entry in either table; the confirmation text calls
				// the element an HW event.
				if ((forwardingTable.getItemCount() + elementsTable.getItemCount()) == 1) {
					showAtLeastOneElementDialog();
					return;
				}
				MessageBox dialog = new MessageBox(form.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				dialog.setText("FESA Instance");
				dialog.setMessage("Do you want to remove the HW event " + element.getEventName() + "?");

				int result = dialog.open();
				if (result == SWT.YES) {
					// Model removal comes before the row index is looked up, and the buttons are
					// disposed by hand since row removal does not take them away.
					eventConfig.removeElement(element);
					elementsTable.remove(elementsTable.indexOf(item));
					bEdit.dispose();
					bRemove.dispose();
					if (elementsTable.getItemCount() == 0) {
						((GridData) elementsTable.getLayoutData()).exclude = true;
						elementsTable.setVisible(false);
					}
					form.getBody().getShell().layout(new Control[] { form.getBody() }, SWT.DEFER);
					editor.setDirtyFlag();
				}
			}
		});
	}

	/**
	 * Populates the on-demand event elements in the table.
	 * 
	 * @param eventConfig {@link OnDemandEventConfig} filled with the data
	 */
	private void populateElements(OnDemandEventConfig eventConfig) {
		// On-demand configurations show one data column at index 2 holding the event source
		// reference.
		TableColumn cEdit = new TableColumn(elementsTable, SWT.NONE);
		cEdit.setText("");

		TableColumn cDelete = new TableColumn(elementsTable, SWT.NONE);
		cDelete.setText("");

		TableColumn cEventSource = new TableColumn(elementsTable, SWT.NONE);
		cEventSource.setText("Event source");

		for (OnDemandEventElement e : eventConfig.getElements()) {
			addOnDemandEventElement(e, eventConfig);
		}
	}

	/**
	 * Adds an element in the table.
	 * 
	 * @param element {@link OnDemandEventElement} with the data
	 * @param eventConfig {@link OnDemandEventConfig} associated to the element
	 */
	public void addOnDemandEventElement(final OnDemandEventElement element, final OnDemandEventConfig eventConfig) {
		final TableItem item = new TableItem(elementsTable, SWT.NONE);
		final Button bEdit = createEditButton(elementsTable, item);
		final Button bRemove = createRemoveButton(elementsTable, item);

		// The event reference goes into column 2, and the edit button is also handed to
		// form.addEditButton.
		item.setText(2, element.getEventRef());

		form.addEditButton(bEdit);

		if (!elementsTable.isVisible()) {
			((GridData) elementsTable.getLayoutData()).exclude = false;
			elementsTable.setVisible(true);
		}

		bEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Starts the dialog from the current event reference; a null result means nothing
				// to apply.
				OnDemandEventElement onDemand = form.createNewOnDemandEventElement(element.getEventRef());
				if (null != onDemand) {
					// Copies the elements and drops the current one by equality, so a result equal
					// to the current source is not treated as a duplicate.
					Set<OnDemandEventElement> refs = new HashSet<>(eventConfig.getElements());
					refs.remove(element);
					if (refs.contains(onDemand)) {
						MessageBox mDialog = new MessageBox(form.getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mDialog.setText("FESA Instance");
						mDialog.setMessage("The selected on-demand event source already exists in the event configuration.");
						mDialog.open();
					} else if (!onDemand.equals(element)) {
						// The cell is set from the dialog result rather than from the element,
						// which now holds the same reference.
						element.setEventRef(onDemand.getEventRef());
						item.setText(2, onDemand.getEventRef());
						editor.setDirtyFlag();
					}
				}
			}
		});

		bRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Blocks removal when this row is the only entry across both tables. The question
				// shows the element through its toString.
				if ((forwardingTable.getItemCount() + elementsTable.getItemCount()) == 1) {
					showAtLeastOneElementDialog();
					return;
				}
				MessageBox dialog = new MessageBox(form.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				dialog.setText("FESA Instance");
				dialog.setMessage("Do you want to remove the event source " + element + "?");

				int result = dialog.open();
				if (result == SWT.YES) {
					// Teardown mirrors the other element types: model, row, buttons, then hide and
					// exclude the table if it is empty.
					eventConfig.removeElement(element);
					elementsTable.remove(elementsTable.indexOf(item));
					bEdit.dispose();
					bRemove.dispose();
					if (elementsTable.getItemCount() == 0) {
						((GridData) elementsTable.getLayoutData()).exclude = true;
						elementsTable.setVisible(false);
					}
					form.getBody().getShell().layout(new Control[] { form.getBody() }, SWT.DEFER);
					editor.setDirtyFlag();
				}
			}
		});
	}

	/**
	 * Populates the on-subscription event elements in the table.
	 * 
	 * @param eventConfig {@link OnSubscriptionEventConfig} filled with the data
	 */
	private void populateElements(OnSubscriptionEventConfig eventConfig) {
		// On-subscription rows span three data columns: device name (2), context (3) and property
		// (4).
		TableColumn cEdit = new TableColumn(elementsTable, SWT.NONE);
		cEdit.setText("");

		TableColumn cDelete = new TableColumn(elementsTable, SWT.NONE);
		cDelete.setText("");

		TableColumn cDeviceName = new TableColumn(elementsTable, SWT.NONE);
		cDeviceName.setText("Device name");

		TableColumn cContext = new TableColumn(elementsTable, SWT.NONE);
		cContext.setText("Context");

		TableColumn cProperty = new TableColumn(elementsTable, SWT.NONE);
		cProperty.setText("Property");

		for (OnSubscriptionEventElement e : eventConfig.getElements()) {
			addOnSubscriptionEventElement(e, eventConfig);
		}
	}

	/**
	 * Adds an element in the table.
	 * 
	 * @param element {@link OnSubscriptionEventElement} with the data
	 * @param eventConfig {@link OnSubscriptionEventConfig} associated to the element
	 */
	public void addOnSubscriptionEventElement(final OnSubscriptionEventElement element,
			final OnSubscriptionEventConfig eventConfig) {
		final TableItem item = new TableItem(elementsTable, SWT.NONE);
		final Button bEdit = createEditButton(elementsTable, item);
		final Button bRemove = createRemoveButton(elementsTable, item);

		// Cell indexes 2 to 4 match the column order created by the on-subscription
		// populateElements.
		item.setText(2, element.getDeviceName());
		item.setText(3, element.getContext());
		item.setText(4, element.getProperty());

		if (!elementsTable.isVisible()) {
			((GridData) elementsTable.getLayoutData()).exclude = false;
			elementsTable.setVisible(true);
		}

		bEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog receives device, context and property in that order and returns null
				// when nothing should change.
				OnSubscriptionEventElement os = form.createNewOnSubscriptionEventElement(element.getDeviceName(), element.getContext(), element.getProperty());
				if (null != os) {
					// The identity filter removes just this element, and the duplicate test then
					// uses equality over the remaining ones.
					Set<OnSubscriptionEventElement> oss = eventConfig.getElements().stream()
						.filter(x -> x != element)
						.collect(Collectors.toSet());
					if (oss.contains(os)) {
						MessageBox mDialog = new MessageBox(form.getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mDialog.setText("FESA Instance");
						mDialog.setMessage("The on-subscription event already exists in the event configuration.");
						mDialog.open();
					} else if (!element.equals(os)) {
						element.setContext(os.getContext());
						element.setDeviceName(os.getDeviceName());
						element.setProperty(os.getProperty());
						item.setText(2, element.getDeviceName());
						item.setText(3, element.getContext());
						item.setText(4, element.getProperty());
						editor.setDirtyFlag();
					}
				}
			}
		});

		bRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// This row is in elementsTable, so the test matches the total-equals-one guard of
				// the other listeners: it fires only when this is the last entry overall.
				if (forwardingTable.getItemCount() == 0 && elementsTable.getItemCount() == 1) {
					showAtLeastOneElementDialog();
					return;
				}
				MessageBox dialog = new MessageBox(form.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				dialog.setText("FESA Instance");
				dialog.setMessage("Do you want to remove the on-subscription element " + element.getDeviceName() + "-"
						+ element.getContext() + "-" + element.getProperty() + "?");

				int result = dialog.open();
				if (result == SWT.YES) {
					// Removes from the model, then the row. The two button controls are disposed,
					// and an empty table is hidden and relaid out.
					eventConfig.removeElement(element);
					elementsTable.remove(elementsTable.indexOf(item));
					bEdit.dispose();
					bRemove.dispose();
					if (elementsTable.getItemCount() == 0) {
						((GridData) elementsTable.getLayoutData()).exclude = true;
						elementsTable.setVisible(false);
					}
					form.getBody().getShell().layout(new Control[] { form.getBody() }, SWT.DEFER);
					editor.setDirtyFlag();
				}
			}
		});
	}

	/**
	 * Populates the custom event elements in the table.
	 * 
	 * @param eventConfig {@link CustomEventConfig} filled with the data
	 */
	private void populateElements(CustomEventConfig eventConfig) {
		// Custom events use two data columns: source name at index 2 and event name at index 3.
		TableColumn cEdit = new TableColumn(elementsTable, SWT.NONE);
		cEdit.setText("");

		TableColumn cDelete = new TableColumn(elementsTable, SWT.NONE);
		cDelete.setText("");

		TableColumn cSourceName = new TableColumn(elementsTable, SWT.NONE);
		cSourceName.setText("Source name");

		TableColumn cEventName = new TableColumn(elementsTable, SWT.NONE);
		cEventName.setText("Event name");

		for (CustomEventElement evt : eventConfig.getElements()) {
			addCustomEventElement(evt, eventConfig);
		}
	}

	/**
	 * Adds an element in the table.
	 * 
	 * @param element {@link CustomEventElement} with the data
	 * @param eventConfig {@link CustomEventConfig} associated to the element
	 */
	public void addCustomEventElement(final CustomEventElement element, final CustomEventConfig eventConfig) {
		final TableItem item = new TableItem(elementsTable, SWT.NONE);
		final Button bEdit = createEditButton(elementsTable, item);
		final Button bRemove = createRemoveButton(elementsTable, item);

		// Column 2 gets the source name and column 3 the event name, in the order the columns were
		// created.
		item.setText(2, element.getCustomEventSourceName());
		item.setText(3, element.getCustomEventName());

		if (!elementsTable.isVisible()) {
			((GridData) elementsTable.getLayoutData()).exclude = false;
			elementsTable.setVisible(true);
		}

		bEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The edit dialog is seeded with the current source and event names; a null result
				// leaves the element as it is.
				CustomEventElement ce = form.createNewCustomEventElement(element.getCustomEventSourceName(), element.getCustomEventName());
				if (null != ce) {
					// Duplicates are looked for among the other elements only, compared by
					// CustomEventElement equality.
					Set<CustomEventElement> ces = eventConfig.getElements().stream()
						.filter(x -> x != element)
						.collect(Collectors.toSet());
					if (ces.contains(ce)) {
						MessageBox mDialog = new MessageBox(form.getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mDialog.setText("FESA Instance");
						mDialog.setMessage("The custom event already exists in the event configuration.");
						mDialog.open();
					} else if (!element.equals(ce)) {
						element.setCustomEventSourceName(ce.getCustomEventSourceName());
						element.setCustomEventName(ce.getCustomEventName());
						item.setText(2, element.getCustomEventSourceName());
						item.setText(3, element.getCustomEventName());
						editor.setDirtyFlag();
					}
				}
			}
		});

		bRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Equivalent to the sum test used for the other types, since this row's table
				// holds at least one item. It stops the removal of the last remaining entry.
				if (forwardingTable.getItemCount() == 0 && elementsTable.getItemCount() == 1) {
					showAtLeastOneElementDialog();
					return;
				}
				MessageBox dialog = new MessageBox(form.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				dialog.setText("FESA Instance");
				dialog.setMessage(
						"Do you want to remove the custom event " + element.getCustomEventName() + "?");

				int result = dialog.open();
				if (result == SWT.YES) {
					// Same removal sequence as the other tables, ending with a deferred layout and
					// the dirty flag.
					eventConfig.removeElement(element);
					elementsTable.remove(elementsTable.indexOf(item));
					bEdit.dispose();
					bRemove.dispose();
					if (elementsTable.getItemCount() == 0) {
						((GridData) elementsTable.getLayoutData()).exclude = true;
						elementsTable.setVisible(false);
					}
					form.getBody().getShell().layout(new Control[] { form.getBody() }, SWT.DEFER);
					editor.setDirtyFlag();
				}
			}
		});
	}

	/**
	 * Shared by every remove listener. The box is built with only the warning icon style and just
	 * informs; it offers no choice.
	 */
	private void showAtLeastOneElementDialog() {
		MessageBox dialog = new MessageBox(form.getShell(), SWT.ICON_WARNING);
		dialog.setText("FESA Instance");
		dialog.setMessage(
				"There must be at least one event configuration element or one forwarding event in the event configuration.");
		dialog.open();
	}

}
