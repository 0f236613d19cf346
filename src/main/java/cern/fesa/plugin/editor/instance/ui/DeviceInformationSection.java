/*
 * Builds the "Information" form section for one device instance, showing its id, its state and its
 * base configuration fields, and writes each edit back into the device model while marking the
 * editor dirty. The constructor reads the timing-domain names from the instantiation unit's XML
 * schema before building the widgets, because createSection fills the timing-domain combo from
 * them. Timing domain, accelerator and accelerator zone form a cascade. updateTimingDomains fills
 * the domain combo and calls updateAccelerators, which picks an accelerator the configuration
 * manager allows and then calls updateAcceleratorZones. The modify listeners on those combos
 * re-run the same chain from the level the user changed.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.InstantiationUnit;
import cern.fesa.model.instance.core.impl.DefaultInstantiationUnit;
import cern.fesa.model.instance.util.Accelerator;
import cern.fesa.model.instance.util.AcceleratorZone;
import cern.fesa.model.instance.util.DeviceBaseConfigurationField;
import cern.fesa.model.instance.util.DeviceState;
import cern.fesa.model.instance.util.Information;
import cern.fesa.model.instance.util.MuxCriterion;
import cern.fesa.model.instance.util.TimingDomain;
import cern.fesa.model.instance.util.impl.DefaultAccelerator;
import cern.fesa.model.instance.util.impl.DefaultAcceleratorZone;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * DeviceInformationSection class.
 * </p>
 */
public class DeviceInformationSection {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceInformationSection.class);
	
	/** Constant <code>MUX_CRITERION_VALUES</code> */
	public static final String[] MUX_CRITERION_VALUES = { "NONE", "USER" };
	
	/** Constant <code>STATE_VALUES</code> */
	private static final String[] STATE_VALUES = { 
		"development", "operational", 
		"expert", "obsolete" };
	/** Constant <code>DEV_CONF_MANAGER</code> */
	private static DeviceConfigurationManager DEV_CONF_MANAGER = ServiceLocator.getService(DeviceConfigurationManager.class);

	/**
	 * Holds null when the schema could not be read; createSection then fills the combo from an
	 * empty array instead.
	 */
	private String[] timingDomainValues;
	private DeviceInstance device;
	private FormToolkit toolkit;
	private Composite parent;
	private Section section;
	private InstanceGraphicalEditor editor;
	/**
	 * These three combos are only assigned when the device has the matching base field.
	 * createSection and the update methods use fTimingDomain and fAccelerator without a null
	 * check, so the device is expected to have both fields; only fAcceleratorZone is treated as
	 * optional.
	 */
	private Combo fTimingDomain;
	private Combo fAccelerator;
	private Combo fAcceleratorZone;

	/**
	 * <p>
	 * Constructor for DeviceInformationSection.
	 * </p>
	 * 
	 * @param device
	 *            a {@link cern.fesa.model.instance.core.DeviceInstance} object.
	 * @param toolkit
	 *            a {@link org.eclipse.ui.forms.widgets.FormToolkit} object.
	 * @param parent
	 *            a {@link org.eclipse.swt.widgets.Composite} object.
	 * @param editor
	 *            a {@link cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor} object.
	 */
	public DeviceInformationSection(DeviceInstance device, FormToolkit toolkit, 
			Composite parent, InstanceGraphicalEditor editor) {
		
		this.editor = editor;
		this.device = device;
		this.toolkit = toolkit;
		this.parent = parent;
		// Must run before createSection, which reads timingDomainValues when it fills the
		// timing-domain combo.
		timingDomainValues = parseTimingDomainValues(device);
		section = createSection();
	}
	
	/**
	 * <p>
	 * Getter for the field <code>section</code>.
	 * </p>
	 * 
	 * @return a {@link org.eclipse.ui.forms.widgets.Section} object.
	 */
	public Section getSection() {
		return section;
	}
	
	/**
	 * Reads the timing domain names from the enumeration of the
	 * <code>TimingDomainNamesListType</code> type in the instance schema.
	 *
	 * @param device a {@link cern.fesa.model.instance.core.DeviceInstance} object.
	 * @return an array of {@link java.lang.String} objects, or null if the schema could not be parsed.
	 */
	public static String[] parseTimingDomainValues(DeviceInstance device) {
		// Fetched outside the try so the warning in the catch can name the FEC and deploy unit.
		Information info = device.getFesaClassInstance().getInstantiationUnit().getInformation();
		String[] timingDomainValues = null;
		try {
			InstantiationUnit instance = device.getFesaClassInstance().getInstantiationUnit();
			// The schema path comes from the concrete DefaultInstantiationUnit, and the whole
			// schema file is parsed into a DOM.
			Document d = XmlUtils.buildDocument(new File(((DefaultInstantiationUnit) instance).getSchemaLocation()));
			
			// getElementsByTagName matches the qualified tag name, so only elements written with
			// the "xsd" prefix are found.
			NodeList nl = d.getElementsByTagName("xsd:simpleType");
			Element e, eTimingNames = null;
			for (int i = 0; i < nl.getLength(); i++) {
				e = (Element) nl.item(i);
				
				// The first simpleType with this name wins; any later ones are ignored.
				if (e.getAttribute("name").equals("TimingDomainNamesListType")) {
					eTimingNames = e;
					break;
				}
			}
			
			// A schema without the type is routed through the same catch as a parse error, so the
			// caller gets null plus a warning.
			if (eTimingNames == null) {
				throw new ParserConfigurationException();
			}
			
			List<String> timingNames = new ArrayList<String>();
			// Values keep document order. A type with no enumeration children yields an empty
			// array, not null.
			nl = eTimingNames.getElementsByTagName("xsd:enumeration");
			for (int i = 0; i < nl.getLength(); i++) {
				e = (Element) nl.item(i);
				timingNames.add(e.getAttribute("value"));
			}
			timingDomainValues = timingNames.toArray(new String[timingNames.size()]);
		} 
		catch (ParserConfigurationException | SAXException | IOException e) {
			LOGGER.warn(String.format("Unable to parse timing domain values from xsd instance schema (%s FEC on %s project), " 
					+ "try to re-synchronize the code", info.getFecName(), info.getDeployUnitName()));
		}
		return timingDomainValues;
	}
	
	/**
	 * Uses a two-column grid with a label on the left and a control on the right; multi-attribute
	 * groups span both columns.
	 */
	private Section createSection() {
		Section s = toolkit.createSection(parent, Section.TITLE_BAR);
		s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		s.setText("Information");

		Composite comp = toolkit.createComposite(s);
		s.setClient(comp);
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 2;
		comp.setLayout(mainLayout);

		// Device id
		if (device.getId() != null) {
			toolkit.createLabel(comp, "Device ID");
			final Text fDeviceId = new Text(comp, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
			// Display only: the id text is read-only, disabled and has no listener.
			fDeviceId.setText(String.valueOf(device.getId().getId()));
			fDeviceId.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fDeviceId.setEnabled(false);
		}

		// State
		if (device.getState() != null) {
			toolkit.createLabel(comp, "State");
			final Combo fState = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
			fState.setItems(STATE_VALUES);
			fState.setText(device.getState().toString());
			fState.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			fState.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent evt) {
					// Enum values are compared by identity, so picking the current state again
					// writes nothing and leaves the editor clean.
					DeviceState newState = DeviceState.getEnum(fState.getText());
					if (device.getState() != newState) {
						device.setState(newState);
						editor.setDirtyFlag();
					}
				}
			});
			
			// Keep the mouse wheel from changing the selection
			fState.addListener(SWT.MouseWheel, new Listener() {
				@Override
				public void handleEvent(Event event) {
					event.doit = false;	
				}
			});
			
		}

		// Base Configuration fields
		for (final DeviceBaseConfigurationField baseField : device.getBaseConfFields()) {
			// The timing, accelerator and zone combos get no items or listeners here. They are
			// filled after the loop by updateTimingDomains, and their listeners are attached after
			// that.
			if (baseField instanceof TimingDomain) {
				toolkit.createLabel(comp, "Timing domain");
				fTimingDomain = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
				fTimingDomain.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				fTimingDomain.addListener(SWT.MouseWheel, new Listener() {
					@Override
					public void handleEvent(Event event) {
						event.doit = false;	
					}
				});
			} 
			else if (baseField instanceof Accelerator) {
				toolkit.createLabel(comp, "Accelerator");
				fAccelerator = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
				fAccelerator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				fAccelerator.addListener(SWT.MouseWheel, new Listener() {
					@Override
					public void handleEvent(Event event) {
						event.doit = false;	
					}
				});
			} 
			else if (baseField instanceof AcceleratorZone) {
				toolkit.createLabel(comp, "Accelerator zone");
				fAcceleratorZone = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
				fAcceleratorZone.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				fAcceleratorZone.addListener(SWT.MouseWheel, new Listener() {
					@Override
					public void handleEvent(Event event) {
						event.doit = false;	
					}
				});
			} 
			else if (baseField instanceof MuxCriterion) {
				toolkit.createLabel(comp, "MainMuxCriterion");
				final Combo fMuxCriterion = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
				fMuxCriterion.setItems(MUX_CRITERION_VALUES);
				// The combo starts at the model's value; the listener below copies later
				// selections back.
				fMuxCriterion.setText(((MuxCriterion) baseField).getValue());
				fMuxCriterion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				fMuxCriterion.addListener(SWT.MouseWheel, new Listener() {
					@Override
					public void handleEvent(Event event) {
						event.doit = false;	
					}
				});
				fMuxCriterion.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent evt) {
						// Compares model and widget first so that setting the same value does not
						// mark the editor dirty.
						if (!((MuxCriterion) baseField).getValue().equals(fMuxCriterion.getText())) {
							((MuxCriterion) baseField).setValue(fMuxCriterion.getText());
							editor.setDirtyFlag();
						}
					}
				});
			} 
			else {
				// The "idref" attribute never gets an editing control.
				final List<String> attributes = baseField.getAttributes().stream()
						.filter((x) -> !x.equals("idref"))
						.collect(Collectors.toList());
				// One attribute gets a label and text on a single grid row. Several get a bordered
				// group spanning both columns, with one label and text per attribute. With zero
				// attributes, nothing is shown for the field.
				if (attributes.size() == 1) {
					toolkit.createLabel(comp, baseField.getName());
					final String attr = attributes.get(0);
					final Text fControl = toolkit.createText(comp, baseField.getValue(attr), SWT.BORDER);
					fControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					fControl.addModifyListener(new ModifyListener() {
						@Override
						public void modifyText(ModifyEvent e) {
							// Unlike the combos, this writes the attribute and dirties the editor
							// on every text change, without comparing against the old value.
							baseField.setAttribute(attr, fControl.getText());
							editor.setDirtyFlag();
						}
					});
				}
				else if (attributes.size() > 1) {
					Group g = new Group(comp, SWT.NONE);
					g.setBackground(toolkit.getColors().getBackground());
					g.setText(baseField.getName());
					g.setLayout(new GridLayout());
					GridData gd = new GridData(GridData.FILL_HORIZONTAL);
					gd.horizontalSpan = 2;
					g.setLayoutData(gd);
					Composite composite = toolkit.createComposite(g);
					composite.setLayout(new GridLayout(2, true));
					composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					for (final String attr : attributes) {
						toolkit.createLabel(composite, attr);
						final Text fControl = toolkit.createText(composite, baseField.getValue(attr), SWT.BORDER);
						fControl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
						fControl.addModifyListener(new ModifyListener() {
							@Override
							public void modifyText(ModifyEvent e) {
								baseField.setAttribute(attr, fControl.getText());
								editor.setDirtyFlag();
							}
						});
					}
				}
			}
		}

		// Runs before any timing listener exists, so the initial setText calls do not trigger
		// writes through the listeners. updateAccelerators can still mark the editor dirty
		// directly if it has to replace an invalid accelerator.
		updateTimingDomains(timingDomainValues == null ? new String[0] : timingDomainValues);
		
		fTimingDomain.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				Combo c = (Combo) evt.getSource();
				// The domain is written only when it changed, but accelerators are always
				// refreshed. A new domain can therefore replace an accelerator that the domain
				// does not allow.
				if (!c.getText().equals(device.getTimingDomain().getValue())) {
					device.getTimingDomain().setValue(c.getText());
					editor.setDirtyFlag();
				}
				updateAccelerators(device.getTimingDomain());
			}
		});
		fAccelerator.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				Combo c = (Combo) evt.getSource();
				// Empty text is skipped so a combo with no selection does not blank the model's
				// accelerator or trigger a zone refresh.
				if (!c.getText().equals("")) {
					if (!c.getText().equals(device.getAccelerator().getValue())) {
						device.getAccelerator().setValue(c.getText());
						editor.setDirtyFlag();
					}
					if (fAcceleratorZone != null) {
						updateAcceleratorZones(device.getAccelerator());
					}
				}
			}
		});
		// The zone combo exists only when the device has an AcceleratorZone base field.
		if (fAcceleratorZone != null) {
			fAcceleratorZone.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent evt) {
					Combo c = (Combo) evt.getSource();
					if (!c.getText().equals("") && !c.getText().equals(device.getAcceleratorZone().getValue())) {
						device.getAcceleratorZone().setValue(c.getText());
						editor.setDirtyFlag();
					}
				}
			});
		}
		
		return s;
	}

	/**
	 * <p>
	 * updateTimingDomains.
	 * </p>
	 * 
	 * @param timingDomains
	 *            an array of {@link java.lang.String} objects.
	 */
	protected void updateTimingDomains(String[] timingDomains) {
		fTimingDomain.setItems(timingDomains);
		fTimingDomain.setText(device.getTimingDomain().getValue());

		// Domain changes cascade down to accelerators and, through them, to zones.
		updateAccelerators(device.getTimingDomain());
	}

	/**
	 * <p>
	 * updateAccelerators.
	 * </p>
	 * 
	 * @param timingDomain
	 *            a {@link cern.fesa.model.instance.util.TimingDomain} object.
	 */
	protected void updateAccelerators(TimingDomain timingDomain) {
		// The manager returns the accelerators allowed for the domain as a sorted set. An empty
		// set is treated as an unknown domain: the method logs it and returns, leaving the
		// accelerator and zone combos and the model untouched.
		SortedSet<String> acceleratorValues = DEV_CONF_MANAGER.getAccelerators(timingDomain.getValue());
		if(acceleratorValues.isEmpty()) {
			LOGGER.error(new StringBuilder("Unknown timing domain ").append(timingDomain).toString()); //$NON-NLS-1$
			return;
		}
		String accelerator = device.getAccelerator().getValue();
		boolean acceleratorChanged = false;
		
		// An accelerator not in the allowed set is replaced by the set's first element. For
		// example, with {A, B} allowed and "C" in the model, the model becomes "A".
		if (!acceleratorValues.contains(accelerator)) {
			accelerator = acceleratorValues.first();
			acceleratorChanged = true;
			((DefaultAccelerator) device.getAccelerator()).setValue(accelerator);
		}
		
		String[] acceleratorValuesArray = acceleratorValues.toArray(new String[acceleratorValues.size()]);
		// Items are replaced only when the list differs, because setItems clears the combo's
		// current text.
		if(!Arrays.equals(fAccelerator.getItems(), acceleratorValuesArray)) {
			fAccelerator.setItems(acceleratorValuesArray);
		}
		// The combo is resynced and the editor marked dirty both when the model value was replaced
		// and when the widget simply shows something else.
		if (acceleratorChanged || !fAccelerator.getText().equals(accelerator)) {
			fAccelerator.setText(accelerator);
			editor.setDirtyFlag();
		}
		
		// Keeps the zone list consistent with the accelerator just settled on.
		if (fAcceleratorZone != null) {
			updateAcceleratorZones(device.getAccelerator());
		}
	}

	/**
	 * <p>
	 * updateAcceleratorZones.
	 * </p>
	 * 
	 * @param accelerator
	 *            a {@link cern.fesa.model.instance.util.Accelerator} object.
	 */
	protected void updateAcceleratorZones(Accelerator accelerator) {
		// Same pattern as updateAccelerators, one level down: an empty zone set means an unknown
		// accelerator, so the method logs and returns without changes.
		SortedSet<String> acceleratorZoneValues = DEV_CONF_MANAGER.getAcceleratorZones(accelerator.getValue());
		if(acceleratorZoneValues.isEmpty()) {
			LOGGER.error(new StringBuilder("Unknown accelerator ").append(accelerator).toString()); //$NON-NLS-1$
			return;
		}
		String acceleratorZone = device.getAcceleratorZone().getValue();
		boolean acceleratorZoneChanged = false;
		
		// For example, with zones {Z1, Z2} and "Z9" in the model, the model becomes "Z1" and the
		// editor is marked dirty below.
		if (!acceleratorZoneValues.contains(acceleratorZone)) {
			acceleratorZone = acceleratorZoneValues.first();
			acceleratorZoneChanged = true;
			((DefaultAcceleratorZone) device.getAcceleratorZone()).setValue(acceleratorZone);
		}
		String[] acceleratorZoneValuesArray = acceleratorZoneValues.toArray(new String[acceleratorZoneValues.size()]);
		// Items are rewritten only when they differ, so an unchanged list keeps its selection.
		if(!Arrays.equals(fAcceleratorZone.getItems(), acceleratorZoneValuesArray)) {
			fAcceleratorZone.setItems(acceleratorZoneValuesArray);
		}
		if (acceleratorZoneChanged || !fAcceleratorZone.getText().equals(acceleratorZone)) {
			fAcceleratorZone.setText(acceleratorZone);
			editor.setDirtyFlag();
		}
	}
}
