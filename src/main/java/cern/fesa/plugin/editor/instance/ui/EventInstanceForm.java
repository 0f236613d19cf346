/*
 * Builds an Eclipse Forms editor page for one EventInstance. The page shows each of its event
 * configurations as a collapsible section holding an element table and a forwarding-event table,
 * and lets the user add, rename and remove configurations and add elements or forwarding events to
 * them. The constructor builds the widgets first. It then reads the allowed choices for the event
 * type: timing event names from the instance schema, and on-demand or custom sources from the
 * design schema. If that list could not be read, it disables the collected add controls. Every add
 * path opens a dialog, rejects duplicates, updates the model, refreshes the tables through
 * EventConfigurationTableProvider and marks the editor dirty.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.core.CustomEventConfig;
import cern.fesa.model.instance.core.EventConfig;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.InstantiationUnit;
import cern.fesa.model.instance.core.OnDemandEventConfig;
import cern.fesa.model.instance.core.OnSubscriptionEventConfig;
import cern.fesa.model.instance.core.TimerEventConfig;
import cern.fesa.model.instance.core.TimingEventConfig;
import cern.fesa.model.instance.core.impl.DefaultCustomEventConfig;
import cern.fesa.model.instance.core.impl.DefaultInstantiationUnit;
import cern.fesa.model.instance.core.impl.DefaultOnDemandEventConfig;
import cern.fesa.model.instance.core.impl.DefaultOnSubscriptionEventConfig;
import cern.fesa.model.instance.core.impl.DefaultTimerEventConfig;
import cern.fesa.model.instance.core.impl.DefaultTimingEventConfig;
import cern.fesa.model.instance.serialize.InstanceSerializer;
import cern.fesa.model.instance.util.CustomEventElement;
import cern.fesa.model.instance.util.ForwardingEvent;
import cern.fesa.model.instance.util.OnDemandEventElement;
import cern.fesa.model.instance.util.OnSubscriptionEventElement;
import cern.fesa.model.instance.util.TimerEventElement;
import cern.fesa.model.instance.util.TimingEventElement;
import cern.fesa.model.instance.util.impl.DefaultCustomEventElement;
import cern.fesa.model.instance.util.impl.DefaultForwardingEvent;
import cern.fesa.model.instance.util.impl.DefaultOnDemandEventElement;
import cern.fesa.model.instance.util.impl.DefaultOnSubscriptionEventElement;
import cern.fesa.model.instance.util.impl.DefaultTimerEventElement;
import cern.fesa.model.instance.util.impl.DefaultTimingEventElement;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EventInstanceForm extends ScrolledForm {

	private static final Logger LOGGER = LoggerFactory.getLogger(EventInstanceForm.class);
	
	/**
	 * Regular expression for the pattern of an event configuration name
	 */
	public static final String EVENT_CONFIGURATION_NAME_PATTERN = "\\S|(\\S.*\\S)";
	
	/**
	 * Created once when the class is loaded, from the plug-in's icons, and shared by every form
	 * instance and every section toolbar.
	 */
	public static final Image ADD_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/add.png").createImage();
	public static final Image DELETE_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/delete.png").createImage();
	public static final Image EDIT_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/edit.png").createImage();
	
	/**
	 * Stays null until parseTimingEvents finds the timing name list; null means the choices are
	 * unavailable and is what disables the add actions for TIMING events.
	 */
	private String[] timingEvents;
	private String[] onDemandEventSources;
	/**
	 * Maps each custom event source name to its custom event names; null if the design schema was
	 * missing or unreadable, and a source with no matching type maps to an empty array.
	 */
	private Map<String, String[]> customEventSources;
	private EventInstance event;
	private FormToolkit toolkit;
	private InstanceGraphicalEditor editor;
	/**
	 * Only the constructor lowers this flag, and only after the schema parsing for the event type
	 * has run.
	 */
	private boolean addEnabled = true;
	
	/**
	 * The add controls must exist before they can be disabled, so createForm runs before parsing
	 * and before the enabling loops at the end.
	 */
	public EventInstanceForm(EventInstance event, Composite parent, FormToolkit toolkit, InstanceGraphicalEditor editor) {
		super(parent, SWT.V_SCROLL);
		
		// initialize form
		InstanceGraphicalEditor.initializeForm(this, toolkit);
		this.editor = editor;
		this.event = event;
		this.toolkit = toolkit;
		
		createForm();
		// With no event type there are no known choices, so every add control is disabled.
		if (event.getEventType() == null) {
			addEnabled = false;
		} else {
			switch (event.getEventType()) {
				case TIMING:
					parseTimingEvents();
					// Parsing leaves the field null when the schema cannot be read or has no
					// TimingEventNamesListType, and that null is the signal used here; TIMER and
					// ON_SUBSCRIPTION need no schema and keep add enabled.
					if (timingEvents == null) addEnabled = false;
					break;
				case ON_DEMAND:
					parseOnDemandEventSources(InstanceSerializer.getDesignInstantiationSchema(event.getFesaClassInstance()));
					if (onDemandEventSources == null) addEnabled = false;
					break;
				case CUSTOM:
					parseCustomEventSources(InstanceSerializer.getDesignInstantiationSchema(event.getFesaClassInstance()));
					if (customEventSources == null) addEnabled = false;
					break;
				default:
					break;
			}
		}
		// addMenuItems, editButtons and addToolItem were filled in by createForm and
		// addSectionToolbar, so this loop only reaches controls created during construction.
		for (MenuItem mi : addMenuItems) {
			mi.setEnabled(addEnabled);
		}
		for (Button b : editButtons) {
			b.setEnabled(addEnabled);
		}
		addToolItem.setEnabled(addEnabled);
	}
	
	/** Registers a button whose enabled state follows the availability of the add actions.
	 * @param b
	 */
	public void addEditButton(Button b) {
		// The set is read only by the constructor's enabling loop, so a button follows addEnabled
		// only if it is registered before that loop runs.
		editButtons.add(b);
	}
	
	/**
	 * These initializers run after the superclass constructor but before the constructor body, so
	 * the sets are ready when createForm starts filling them.
	 */
	private Set<MenuItem> addMenuItems = new HashSet<>();
	private Set<Button> editButtons = new HashSet<>();
	private ToolItem addToolItem;

	public EventInstance getEventInstance() {
		return event;
	}

	/**
	 * Returns the timing event names parsed from the instance schema, or null when they could not
	 * be read.
	 */
	public String[] getHwEvents() {
		return timingEvents;
	}
	
	public String[] getOnDemandEventSources() {
		return onDemandEventSources;
	}
	
	public Map<String, String[]> getCustomEventSources() {
		return customEventSources;
	}
	
	/**
	 * Validate the event configuration name (it must satisfy the pattern {@code EVENT_CONFIGURATION_NAME_PATTERN}).
	 * 
	 * @param name event configuration name to be validated
	 * @return <code>true</code> if the name is valid, <code>false</code> otherwise
	 */
	public static boolean validateEventConfigurationName(String name) {
		// matches() must cover the whole string, so a name is valid only if it is one non-blank
		// character or starts and ends with one. For example "a" and "a b" pass, while " a", "a "
		// and "" fail. Because "." does not match line terminators by default, a name with a line
		// break inside also fails, and a null name throws.
		return name.matches(EVENT_CONFIGURATION_NAME_PATTERN);
	}
	
	/**
	 * Parses the given design instantiation schema for known <code>custom-event-source</code> definitions. This
	 * method treats some restrictions to the XSD as internal structure knowledge (e. g. event element names are enumerations within a complex type element).
	 * 
	 * @param designSchema to parse
	 */
	private void parseCustomEventSources(File designSchema) {
		// A missing schema returns at once and leaves customEventSources null, which the
		// constructor treats as unavailable.
		if (designSchema == null) {
			return;
		}
		// The result is built in a local map and published only at the end, so a parse failure
		// never leaves a half-filled field.
		Map<String, String[]> custom = new HashMap<String, String[]>();
		InstantiationUnit instance = event.getFesaClassInstance().getInstantiationUnit();
		try {
			Document d = XmlUtils.buildDocument(designSchema);
			// getElementsByTagName matches the literal qualified name, so only elements written
			// with the "xsd:" prefix are found.
			NodeList nl = d.getElementsByTagName("xsd:element");

			Element eCustom = null;
			for (int i = 0; i < nl.getLength() && eCustom == null; ++i) {
				Element e = (Element) nl.item(i);

				if (e.getAttribute("name").equals("custom-event-sources")) {
					eCustom = e;
				}
			}

			// The checked exception is thrown only to reach the shared warning below, which leaves
			// customEventSources null.
			if (eCustom == null) {
				throw new ParserConfigurationException();
			}
			
			// Every descendant xsd:element, at any depth, becomes a source key; repeated names
			// collapse into one key.
			nl = eCustom.getElementsByTagName("xsd:element");
			// this map will store the custom event source names
			for (int i = 0; i < nl.getLength(); ++i) {
				Element e = (Element) nl.item(i);
				custom.put(e.getAttribute("name"), null);
			}
			
			// and the custom event names for each custom event source (the name of the complex type
			// element ends with the source name followed by "CustomEventSourceType" and its enumerations are the event names).
			for (String customEventSource : custom.keySet()) {
				// Replacing the value of an existing key is not a structural change, so putting
				// results back into the map while iterating its key set is allowed.
				List<String> customEvents = new ArrayList<String>();
				
				Element eEvents = null;
				nl = d.getElementsByTagName("xsd:complexType");
				for (int i = 0; i < nl.getLength() && eEvents == null; ++i) {
					Element e = (Element) nl.item(i);
					// The match is a suffix test, so for source "Foo" the first complex type whose
					// name ends in "FooCustomEventSourceType" wins, including a longer name such
					// as "XFooCustomEventSourceType".
					if (e.getAttribute("name").endsWith(customEventSource + "CustomEventSourceType")) {
						eEvents = e;
					}
				}
				// With no matching complex type the source keeps an empty array of events rather
				// than being dropped.
				if (eEvents != null) {
					nl = eEvents.getElementsByTagName("xsd:enumeration");
					
					for (int i = 0; i < nl.getLength(); ++i) {
						Element e = (Element) nl.item(i);
						customEvents.add(e.getAttribute("value"));
					}
				}
				custom.put(customEventSource, customEvents.toArray(new String[customEvents.size()]));
			}

			// Only a fully parsed map is published; any earlier failure leaves the field as it
			// was.
			customEventSources = custom;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// The deploy unit name comes from the instance read before the try block, so the
			// warning can name it even when parsing failed.
			LOGGER.warn(String.format("Unable to parse custom event sources from xsd class schema (design class of %s), try to re-synchronize the code.", instance.getInformation().getDeployUnitName()));
		}
	}

	private void parseOnDemandEventSources(File designSchema) {
		// As with custom sources, a null schema file leaves onDemandEventSources null and disables
		// adding.
		if (designSchema == null) {
			return;
		}
		List<String> onDemand = new ArrayList<String>();
		InstantiationUnit instance = event.getFesaClassInstance().getInstantiationUnit();
		try {
			Document d = XmlUtils.buildDocument(designSchema);
			NodeList nl = d.getElementsByTagName("xsd:element");

			Element eOnDemand = null;
			for (int i = 0; i < nl.getLength() && eOnDemand == null; ++i) {
				Element e = (Element) nl.item(i);

				if (e.getAttribute("name").equals("on-demand-event-sources")) {
					eOnDemand = e;
				}
			}

			// Unlike the custom case, a schema without on-demand-event-sources is not an error;
			// the field becomes an empty array, so the add actions stay enabled.
			if (eOnDemand != null) {
				nl = eOnDemand.getElementsByTagName("xsd:element");
				for (int i = 0; i < nl.getLength(); ++i) {
					Element e = (Element) nl.item(i);
					onDemand.add(e.getAttribute("name"));
				}
			}
			// Names are kept in document order, duplicates included, because a list is used rather
			// than a set.
			onDemandEventSources = onDemand.toArray(new String[onDemand.size()]);
		} catch (ParserConfigurationException | SAXException | IOException e1) {
			LOGGER.warn(String.format("Unable to parse on-demand event sources from xsd class schema (design class of %s), try to re-synchronize the code.", instance.getInformation().getDeployUnitName()));
		}
	}
	
	private void parseTimingEvents() {
		InstantiationUnit instance = event.getFesaClassInstance().getInstantiationUnit();
		Element elem = null;
		try {
			// The schema location comes from the DefaultInstantiationUnit implementation, so an
			// instantiation unit of any other class fails this cast.
			File fecSchema = new File(((DefaultInstantiationUnit)instance).getSchemaLocation());
			Document dSchema;
				dSchema = XmlUtils.buildDocument(fecSchema);
				NodeList nl = dSchema.getElementsByTagName("xsd:simpleType");
				int i = 0;
				// The search stops at the first simple type named TimingEventNamesListType; if
				// none is found, elem stays null and timingEvents is not set.
				do {
					Element node = (Element) nl.item(i);
					if (node.getAttribute("name").equals("TimingEventNamesListType"))
						elem = node;
				i++;
				} while (i < nl.getLength() && elem == null);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			LOGGER.warn(String.format("Unable to parse timing events from xsd instance schema (%s FEC on %s project), try to re-synchronize the code.", instance.getInformation().getFecName(), instance.getInformation().getDeployUnitName()));
		}
		// Runs outside the try, so a parse failure simply skips it and leaves timingEvents null.
		if (elem != null) {
			NodeList xs = elem.getElementsByTagName("xsd:enumeration");
			List<String> eventNames = new ArrayList<String>();
			for (int i = 0; i < xs.getLength(); i++) {
				Element e = (Element) xs.item(i);
				eventNames.add(e.getAttribute("value"));																			
			}
			this.timingEvents = eventNames.toArray(new String[eventNames.size()]);
		}
	}

	private void createForm() {
		setText("Event - " + event.getName());
		toolkit.decorateFormHeading(getForm());

		Composite comp = getBody();
		comp.setLayout(new GridLayout());
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));

		final Section evtConfSection = toolkit.createSection(comp, Section.TITLE_BAR);
		evtConfSection.setText("Event configurations");
		evtConfSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The toolbar sits in the section title bar as its text client and carries the button that
		// creates new event configurations.
		ToolBar toolbar = new ToolBar(evtConfSection, SWT.NONE);
		evtConfSection.setTextClient(toolbar);

		final Composite evtConfComp = toolkit.createComposite(evtConfSection);
		// Two columns, but each child spans both, so every configuration section takes a full row.
		evtConfComp.setLayout(new GridLayout(2, false));
		evtConfSection.setClient(evtConfComp);

		final ToolItem cAddButton = new ToolItem(toolbar, SWT.NONE);
		cAddButton.setImage(ADD_ICON);
		this.addToolItem = cAddButton;

		final ScrolledForm formInstance = this;
		cAddButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				InputDialog dialog = new InputDialog(null, "Fesa Instance", "Introduce the name of the new event configuration", null, null);
				dialog.open();
				// getValue is null when the dialog is cancelled, and an empty entry is ignored
				// silently before any validation message is shown.
				String name = dialog.getValue();
				if (name != null && !name.equals("")) {
					if (validateEventConfigurationName(name)) {
						// Names must be unique within the event instance; an existing name only
						// produces a warning and nothing is created.
						if (event.getEventConfig(name) == null) {
							createNewEventConfiguration(name, evtConfComp);
						} else {
							MessageBox mDialog = new MessageBox(formInstance.getShell(), SWT.ICON_WARNING);
							mDialog.setText("FESA Instance");
							mDialog.setMessage("There already exists a event configuration with that name.");
							mDialog.open();
						}
					} else {
						MessageBox mDialog = new MessageBox(formInstance.getShell(), SWT.ICON_WARNING);
						mDialog.setText("FESA Instance");
						mDialog.setMessage("The configuration name is not valid with respect to the pattern '" + EVENT_CONFIGURATION_NAME_PATTERN + "'.");
						mDialog.open();
					}
				}
			}
		});
		
		final Composite cUnused = toolkit.createComposite(evtConfComp);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		cUnused.setLayoutData(gd);
		cUnused.setLayout(new GridLayout(2, true));
		toolkit.createLabel(cUnused, "Unused configuration name");
		// Shows the instance's unused configuration name read-only and disabled; it is set once
		// here and not refreshed by this form.
		final Text fUnused = toolkit.createText(cUnused, event.getUnusedEventConfigName(), SWT.READ_ONLY | SWT.BORDER);
		fUnused.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fUnused.setEnabled(false);

		// One section per configuration already in the model; configurations created later get
		// their sections from createNewEventConfiguration.
		for (EventConfig<?> evtC : event.getEventConfigs()) {
			createEventConfigurationSection(evtC, evtConfComp);
		}
	}
	
	public void addNewEventConfigElement(EventConfig<?> eventConfig, Table elementsTable, Table forwardingTable) {
		// A fresh provider wraps the given tables for each call, so it only has to reach the two
		// tables of this one configuration.
		EventConfigurationTableProvider tableProvider = new EventConfigurationTableProvider(this, editor, elementsTable, forwardingTable);
		boolean changed = false;
		// The config is cast to the type that matches the event type, so it must have been created
		// for that type; for example, a TIMING event given a TimerEventConfig throws
		// ClassCastException.
		switch (event.getEventType()) {
			case TIMING:
				TimingEventElement newEvent = addNewTimingEventElement((TimingEventConfig) eventConfig);
				if (newEvent != null) {
					changed = true;
					tableProvider.addTimingEventElement(newEvent, (TimingEventConfig) eventConfig);
				}
				break;
			case TIMER:
				TimerEventElement newPeriod = addNewTimerEventElement((TimerEventConfig) eventConfig);
				if (newPeriod != null) {
					changed = true;
					tableProvider.addTimerEventElement(newPeriod, (TimerEventConfig) eventConfig);
				}
				break;
			case ON_SUBSCRIPTION:
				OnSubscriptionEventElement newOnSubscriptionEvent = addNewOnSubscriptionEventElement((OnSubscriptionEventConfig) eventConfig);
				if (newOnSubscriptionEvent != null) {
					changed = true;
					tableProvider.addOnSubscriptionEventElement(newOnSubscriptionEvent, (OnSubscriptionEventConfig) eventConfig);
				}
				break;
			case ON_DEMAND:
				OnDemandEventElement newEventSource = addNewOnDemandEventElement((OnDemandEventConfig) eventConfig);
				if (newEventSource != null) {
					changed = true;
					tableProvider.addOnDemandEventElement(newEventSource, (OnDemandEventConfig) eventConfig);
				}
				break;
			case CUSTOM:
				CustomEventElement newCustomEvent = addNewCustomEventElement((CustomEventConfig) eventConfig);
				if (newCustomEvent != null) {
					changed = true;
					tableProvider.addCustomEventElement(newCustomEvent, (CustomEventConfig) eventConfig);
				}
				break;
			default:
				break;
		}
		if (changed) {
			// The table's grandparent is the configuration section, so laying it out recomputes
			// that section's size, and reflow then updates the scrolled form.
			elementsTable.getParent().getParent().layout(true, true);
			reflow(true);
		}
	}

	public ForwardingEvent addNewForwardingEventElement(EventConfig<?> eventConfig) {
		ForwardingEvent fe = createNewForwardingEventElement();
		if (fe != null) {
			// Duplicate detection uses contains, so it depends on the forwarding event's equals; a
			// duplicate only shows a notice and returns null.
			if (!eventConfig.getForwardingEvents().contains(fe)) {
				eventConfig.addForwardingEvent(fe);
				editor.setDirtyFlag();
				return fe;
			} else {
				MessageBox mDialog = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The forwarding event already exists in the event configuration.");
				mDialog.open();
				return null;
			}
		} else {
			return null;
		}
	}
	
	public ForwardingEvent createNewForwardingEventElement() {
		return createNewForwardingEventElement(null, null);
	}
	
	public ForwardingEvent createNewForwardingEventElement(String defaultClass, String defaultEventConfiguration) {
		int open;
		// The dialog reopens with the same defaults after invalid input and ends only on a valid
		// entry or a cancel, which returns null.
		do {
			ForwardingEventDialog dialog = new ForwardingEventDialog(this, defaultClass, defaultEventConfiguration);
			open = dialog.open();
			if (open == Dialog.OK) {
				
				String className = dialog.getClassName();
				String eventConfName = dialog.getEventConfigName();
				
				boolean valid = true;
				
				// Both the class name and the event configuration name must match the name
				// pattern; the break stops at the first failure, so only one warning is shown.
				for (String x : new String[] {className, eventConfName}) {
					if (!validateEventConfigurationName(x)) {
						MessageBox mDialog = new MessageBox(getShell(), SWT.OK | SWT.ICON_WARNING);
						mDialog.setText("FESA Instance");
						mDialog.setMessage("The class name and/or the event configuration name are not valid with respect to the pattern '" + EVENT_CONFIGURATION_NAME_PATTERN + "'.");
						mDialog.open();
						valid = false;
						break;
					}
				}
				
				if (valid) {
					return new DefaultForwardingEvent(className, eventConfName);
				}
			}
		} while (open == Dialog.OK);
		return null;
	}

	public OnSubscriptionEventElement addNewOnSubscriptionEventElement(OnSubscriptionEventConfig eventConfig) {
		OnSubscriptionEventElement os = createNewOnSubscriptionEventElement();
		if (os != null) {
			if (!eventConfig.getElements().contains(os)) {
				eventConfig.addElement(os);
				editor.setDirtyFlag();
				return os;
			} else {
				MessageBox mDialog = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The on-subscription event already exists in the event configuration.");
				mDialog.open();
				return null;
			}
		} else {
			return null;
		}
	}
	
	public OnSubscriptionEventElement createNewOnSubscriptionEventElement() {
		return createNewOnSubscriptionEventElement(null, null, null);
	}
	
	public OnSubscriptionEventElement createNewOnSubscriptionEventElement(String defaultDevice, String defaultContext, String defaultProperty) {
		int open;
		do {
			OnSubscriptionEventConfDialog dialog = new OnSubscriptionEventConfDialog(this, defaultDevice, defaultContext, defaultProperty);
			open = dialog.open();
			if (open == Dialog.OK) {
				
				String device = dialog.getDevice();
				String context = dialog.getContext();
				String property = dialog.getProperty();
				
				boolean valid = true;
				
				// Only the device and the property are validated; the context is passed on
				// unchecked.
				for (String x : new String[] {device, property}) {
					if (!validateEventConfigurationName(x)) {
						MessageBox mDialog = new MessageBox(getShell(), SWT.OK | SWT.ICON_WARNING);
						mDialog.setText("FESA Instance");
						mDialog.setMessage("The device name and/or the property are not valid with respect to the pattern '" + EVENT_CONFIGURATION_NAME_PATTERN + "'.");
						mDialog.open();
						valid = false;
						break;
					}
				}
				
				if (valid) {
					// The constructor takes the context first, unlike the dialog order of device,
					// context, property.
					return new DefaultOnSubscriptionEventElement(context, device, property);
				}
			}
		} while (open == Dialog.OK);
		return null;
	}

	public CustomEventElement addNewCustomEventElement(CustomEventConfig eventConfig) {
		CustomEventElement ce = createNewCustomEventElement();
		if (ce != null) {
			if (!eventConfig.getElements().contains(ce)) {
				eventConfig.addElement(ce);
				editor.setDirtyFlag();
				return ce;
			} else {
				MessageBox mDialog = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The custom event already exists in the event configuration.");
				mDialog.open();
				return null;
			}
		} else {
			return null;
		}
	}
	
	public CustomEventElement createNewCustomEventElement() {
		return createNewCustomEventElement(null, null);
	}
	
	public CustomEventElement createNewCustomEventElement(String defaultCustomEventSource, String defaultCustomEvent) {
		// Opened once with no validation here; cancelling returns null, so the caller adds
		// nothing.
		CustomEventConfDialog dialog = new CustomEventConfDialog(this, defaultCustomEventSource, defaultCustomEvent);
		int open = dialog.open();
		if (open == Dialog.OK) {
			String customEventSource = dialog.getCustomEventSource();
			String customEvent = dialog.getCustomEvent();
			return new DefaultCustomEventElement(customEventSource, customEvent);
		} else {
			return null;
		}
	}
	
	/**
	 * Like the other add methods: null from the dialog means cancelled, a duplicate only shows a
	 * notice, and only a new element reaches the model and the dirty flag.
	 */
	public TimingEventElement addNewTimingEventElement(TimingEventConfig eventConfig) {
		TimingEventElement te = createNewTimingEventElement();
		if (te != null) {
			if (!eventConfig.getElements().contains(te)) {
				eventConfig.addElement(te);
				editor.setDirtyFlag();
				return te;
			} else {
				MessageBox mDialog = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The timing event already exists in the event configuration.");
				mDialog.open();
				return null;
			}
		} else {
			return null;
		}
	}
	
	public TimingEventElement createNewTimingEventElement() {
		return createNewTimingEventElement(null);
	}
	
	public TimingEventElement createNewTimingEventElement(String defaultTimingEvent) {
		TimingEventConfDialog dialog = new TimingEventConfDialog(this, defaultTimingEvent);
		int open = dialog.open();
		if (open == Dialog.OK) {
			return new DefaultTimingEventElement(dialog.getTimingEvent());
		} else {
			return null;
		}
	}

	public TimerEventElement addNewTimerEventElement(TimerEventConfig eventConfig) {
		TimerEventElement timer = createNewTimerEventElement();
		if (timer != null) {
			if (!eventConfig.getElements().contains(timer)) {
				eventConfig.addElement(timer);
				editor.setDirtyFlag();
				return timer;
			} else {
				MessageBox mDialog = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The introduced period already exists in the event configuration.");
				mDialog.open();
				return null;
			}
		} else {
			return null;
		}
	}

	public TimerEventElement createNewTimerEventElement() {
		return createNewTimerEventElement(null);
	}
	
	public TimerEventElement createNewTimerEventElement(String defaultTimer) {
		// Keeps reopening the dialog until it gets a non-negative integer period or the user
		// cancels. For example "-5" and "abc" both reopen it with no message, "3000000000"
		// overflows int and reopens it, while "0" and "1000" are accepted.
		int open;
		do {
			TimerEventConfDialog dialog = new TimerEventConfDialog(this, defaultTimer);
			open = dialog.open();
			if (open == Dialog.OK) {
				int period;
				try {
					period = Integer.parseInt(dialog.getPeriod());
					// In a do-while, continue jumps to the loop condition; open is still OK, so
					// the dialog reopens.
					if (period < 0) 
						continue;
					return new DefaultTimerEventElement(period);
				} catch (NumberFormatException e) {
					// exception ignored, do nothing
				}
			}
		} while (open == Dialog.OK);
		return null;
	}
	
	public OnDemandEventElement addNewOnDemandEventElement(OnDemandEventConfig eventConfig) {
		OnDemandEventElement eventSource = createNewOnDemandEventElement();
		if (eventSource != null) {
			if (!eventConfig.getElements().contains(eventSource)) {
				eventConfig.addElement(eventSource);
				editor.setDirtyFlag();
				return eventSource;
			} else {
				MessageBox mDialog = new MessageBox(getShell(), SWT.OK | SWT.ICON_INFORMATION);
				mDialog.setText("FESA Instance");
				mDialog.setMessage("The selected on-demand event source already exists in the event configuration.");
				mDialog.open();
				return null;
			}
		} else {
			return null;
		}
	}

	public OnDemandEventElement createNewOnDemandEventElement() {
		return createNewOnDemandEventElement(null);
	}
	
	public OnDemandEventElement createNewOnDemandEventElement(String defaultEventRef) {
		OnDemandEventConfDialog dialog = new OnDemandEventConfDialog(this, defaultEventRef);
		int open = dialog.open();
		if (open == Dialog.OK) {
			return new DefaultOnDemandEventElement(dialog.getOnDemandEventSource());
		} else {
			return null;
		}
	}

	private void createNewEventConfiguration(final String name, final Composite parent) {
		// A configuration of the matching type is created, and the user is immediately asked for
		// its first element.
		EventConfig<?> c = null;
		Object configElement = null;
		switch (event.getEventType()) {
			case TIMING:
				c = new DefaultTimingEventConfig(name, event);
				// The element is added to the still-detached config, so the duplicate check runs
				// against an empty list.
				configElement = addNewTimingEventElement((TimingEventConfig) c);
				break;
			case TIMER:
				c = new DefaultTimerEventConfig(name, event);
				configElement = addNewTimerEventElement((TimerEventConfig) c);
				break;
			case ON_SUBSCRIPTION:
				c = new DefaultOnSubscriptionEventConfig(name, event);
				configElement = addNewOnSubscriptionEventElement((OnSubscriptionEventConfig) c);
				break;
			case ON_DEMAND:
				c = new DefaultOnDemandEventConfig(name, event);
				configElement = addNewOnDemandEventElement((OnDemandEventConfig) c);
				break;
			case CUSTOM:
				c = new DefaultCustomEventConfig(name, event);
				configElement = addNewCustomEventElement((CustomEventConfig) c);
				break;
			default:
				break;
		}
		// If the first element was cancelled, or the event type has no case here, the new config
		// is dropped and never added to the event, so every config created here has at least one
		// element.
		if (configElement != null) {
			event.addEventConfig(c);
			createEventConfigurationSection(c, parent);
			reflow(true);
			editor.setDirtyFlag();
		}
	}
	
	private void createEventConfigurationSection(EventConfig<?> eventConfig, Composite parent) {
		// The section spans both columns of the parent grid and starts expanded, with a twistie so
		// it can be collapsed.
		Section section = toolkit.createSection(parent, Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		section.setLayoutData(gd);
		section.setText(eventConfig.getName());
		
		Composite cConfig = toolkit.createComposite(section);
		GridLayout gl = new GridLayout();
		cConfig.setLayout(gl);
		section.setClient(cConfig);
			
		Table elementTable = new Table(cConfig, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// The element table starts hidden and excluded from layout, so it takes no space until
		// something makes it visible.
		gd.exclude = true;
		elementTable.setVisible(false);
		elementTable.setLayoutData(gd);
		elementTable.setHeaderVisible(true);
		elementTable.setLinesVisible(true);
		
		Section sForwarding = toolkit.createSection(cConfig, Section.TITLE_BAR);
		sForwarding.setText("Forwarding events");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		sForwarding.setLayoutData(gd);
		// exclude is set after setLayoutData, which still takes effect because the section holds
		// this same GridData object.
		gd.exclude = true;
		sForwarding.setVisible(false);
		
		Composite forwardingComp = toolkit.createComposite(sForwarding);
		sForwarding.setClient(forwardingComp);
		forwardingComp.setLayout(new GridLayout());
		
		Table forwardingTable = new Table(forwardingComp, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		forwardingTable.setLayoutData(gd);
		forwardingTable.setHeaderVisible(true);
		forwardingTable.setLinesVisible(true);
		
		// The tables must exist before they are populated, and the toolbar is added afterwards so
		// its actions can capture both tables.
		EventConfigurationTableProvider tableProvider = new EventConfigurationTableProvider(this, editor, elementTable, forwardingTable);
		tableProvider.populateElements(eventConfig, event);
		tableProvider.populateForwardingEvents(eventConfig);
		
		addSectionToolbar(eventConfig, section, elementTable, forwardingTable);
	}		
	
	private void addSectionToolbar(final EventConfig<?> eventConfig, final Section section, final Table elementsTable, final Table forwardingTable) {
		final ToolBar toolbar = new ToolBar(section, SWT.NONE);
		section.setTextClient(toolbar);
		
		final ToolItem cAddButton = new ToolItem(toolbar, SWT.NONE);
		cAddButton.setImage(ADD_ICON);
		
		// add the different 'add' options for the given event config type
		final Menu menu = new Menu(cAddButton.getParent().getShell());
		// The menu is first labelled "Add " and completed once the type-specific noun is known,
		// such as "Add timing event".
		MenuItem iEvent = new MenuItem(menu, SWT.NONE);
		iEvent.setText("Add ");
		
		// A config matching none of these types leaves the label as just "Add ".
		String add = "";
		if (eventConfig instanceof TimingEventConfig) {
			add = "timing event";
		} else if (eventConfig instanceof TimerEventConfig) {
			add = "timer period";
		} else if (eventConfig instanceof OnDemandEventConfig) {
			add = "on-demand event source";
		} else if (eventConfig instanceof OnSubscriptionEventConfig) {
			add = "on-subscription event source";
		} else if (eventConfig instanceof CustomEventConfig) {
			add = "custom event source";
		}
		final EventInstanceForm form = this;
		iEvent.setText(iEvent.getText() + add);
		iEvent.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addNewEventConfigElement(eventConfig, elementsTable, forwardingTable);
			}
		});
		// track the add menu options
		addMenuItems.add(iEvent);
		
		// The section's add tool item only pops up the menu; the menu items do the actual adding.
		cAddButton.addListener(SWT.Selection, e -> menu.setVisible(true));
		
		// Only the type-specific item is recorded in addMenuItems, so this forwarding item is not
		// affected by addEnabled.
		MenuItem iForward = new MenuItem(menu, SWT.NONE);
		iForward.setText("Add forwarding event");
		iForward.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				final ForwardingEvent fe = addNewForwardingEventElement(eventConfig);
				if (fe != null) {
					// Uses the same provider and relayout steps as addNewEventConfigElement, so
					// the new row shows and the form's scroll size updates.
					EventConfigurationTableProvider tableProvider = new EventConfigurationTableProvider(form, editor, elementsTable, forwardingTable);
					tableProvider.addForwardingEventElement(fe, eventConfig);
					elementsTable.getParent().getParent().layout(true, true);
					form.reflow(true);
					editor.setDirtyFlag();
				}
			}
		});
		
		final ToolItem cEditButton = new ToolItem(toolbar, SWT.NONE);
		cEditButton.setImage(EDIT_ICON);
		
		final ToolItem cRemoveButton = new ToolItem(toolbar, SWT.NONE);
		cRemoveButton.setImage(DELETE_ICON);
		
		final ScrolledForm instance = this;
		
		// add selection listeners to the event config section bar
		cEditButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog is prefilled with the current name; getValue returns null on cancel,
				// which leaves everything unchanged.
				InputDialog dialog = new InputDialog(null, "Fesa Instance", "New name for the event configuration", eventConfig.getName(), null);
				dialog.open();
				String newName = dialog.getValue();
				if (newName != null) {
					if (validateEventConfigurationName(newName)) {
						// Keeping the same name is allowed; only a name already used by a
						// different configuration is rejected.
						if (!newName.equals(eventConfig.getName()) && event.getEventConfig(newName) != null) {
							MessageBox mDialog = new MessageBox(instance.getShell(), SWT.OK | SWT.ICON_WARNING);
							mDialog.setText("FESA Instance");
							mDialog.setMessage("There already exists a event configuration with that name.");
							mDialog.open();
						} else {
							eventConfig.setName(newName);
							section.setText(newName);
							editor.setDirtyFlag();
						}
					} else {
						MessageBox mDialog = new MessageBox(instance.getShell(), SWT.OK | SWT.ICON_WARNING);
						mDialog.setText("FESA Instance");
						mDialog.setMessage("The configuration name is not valid with respect to the pattern '" + EVENT_CONFIGURATION_NAME_PATTERN + "'.");
						mDialog.open();
					}
				}
			}
		});
		
		cRemoveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Asks for confirmation first; any answer other than YES leaves both the model and
				// the widgets untouched.
				MessageBox dialog = new MessageBox(section.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				dialog.setText("FESA Instance");
				dialog.setMessage("Do you want to remove the event configuration " + eventConfig.getName() + "?");
				int result = dialog.open();
				if (result == SWT.YES) {
					// The section is disposed before reflow so the scrolled form recomputes its
					// size without it, and the config is then removed from the event model.
					section.dispose();
					instance.reflow(true);
					event.removeEventConfig(eventConfig);
					editor.setDirtyFlag();
				}
			}
		});
	}
	
}
