/*
 * Builds the scrolled editor page for one device instance. The left column holds the information
 * section and, for non-global devices, an event-mapping section; the right column holds the
 * device's configuration, setting and acquisition fields. Each event gets a read-only combo whose
 * first entry is the event's unused-config name and whose other entries are its event
 * configurations. Choosing an entry updates the device's event mapping and marks the editor dirty.
 * The event-to-combo map lets updateEventMappingItems refresh one event's choices later.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.EventConfig;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.FieldInstance;
import cern.fesa.model.instance.core.GlobalDeviceInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * <p>
 * DeviceInstanceForm class.
 * </p>
 */
public class DeviceInstanceForm extends ScrolledForm {
	
	private DeviceInstance device;
	private FormToolkit toolkit;
	private Composite leftComposite;
	private Composite rightComposite;
	private DeviceInformationSection informationSection;
	/**
	 * Filled only by createEventMappingsSection, so it stays empty for global devices.
	 * updateEventMappingItems expects the event to have an entry.
	 */
	private Map<EventInstance, Combo> eventMappingsControls;
	private InstanceGraphicalEditor editor;

	/**
	 * <p>
	 * Constructor for DeviceInstanceForm.
	 * </p>
	 * 
	 * @param device
	 *            a {@link cern.fesa.model.instance.core.DeviceInstance} object.
	 * @param parent
	 *            a {@link org.eclipse.swt.widgets.Composite} object.
	 * @param toolkit
	 *            a {@link org.eclipse.ui.forms.widgets.FormToolkit} object.
	 * @param editor
	 *            a {@link cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor} object.
	 */
	public DeviceInstanceForm(DeviceInstance device, Composite parent, FormToolkit toolkit, InstanceGraphicalEditor editor) {
		super(parent, SWT.V_SCROLL);

		// Form styling is applied before any content is created in createForm.
		InstanceGraphicalEditor.initializeForm(this, toolkit);

		eventMappingsControls = new HashMap<>();
		
		this.editor = editor;
		this.device = device;
		this.toolkit = toolkit;

		createForm();
		// Called after createForm because it needs both column composites; 0.5 gives each column
		// half of the body.
		InstanceGraphicalEditor.setGridDataSplitPanels(getBody(), leftComposite, rightComposite, 0.5);

	}
	
	/**
	 * <p>
	 * Getter for the field <code>informationSection</code>.
	 * </p>
	 *
	 * @return a {@link cern.fesa.plugin.editor.instance.ui.DeviceInformationSection} object.
	 */
	public DeviceInformationSection getInformationSection() {
		return informationSection;
	}

	private void createForm() {
		String title = new StringBuilder("Device information - ").append(device.getName()).toString(); //$NON-NLS-1$
		// For example, a global device named "X" gets the title "Global Device information - X".
		if (device instanceof GlobalDeviceInstance) {
			title = new StringBuilder("Global ").append(title).toString();  //$NON-NLS-1$
		}
		
		setText(title);
		toolkit.decorateFormHeading(getForm());

		getBody().setLayout(new GridLayout(2, false));

		leftComposite = toolkit.createComposite(getBody());
		leftComposite.setLayout(new GridLayout());
		informationSection = new DeviceInformationSection(device, toolkit, leftComposite, editor);

		// Global devices show no event mappings, so eventMappingsControls stays empty for them.
		if (!(device instanceof GlobalDeviceInstance)) {
			createEventMappingsSection(leftComposite);
		}

		rightComposite = toolkit.createComposite(getBody());
		rightComposite.setLayout(new GridLayout());
		
		Section section = toolkit.createSection(rightComposite, Section.TITLE_BAR);
		section.setText("Fields");
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite comp = toolkit.createComposite(section);
		section.setClient(comp);
		comp.setLayout(new GridLayout());
		
		FieldSectionFactory fs = new FieldSectionFactory(toolkit, editor);
		
		// Each field category gets a subsection only when it has fields. Its elements are cast to
		// FieldInstance so the factory can take one collection type.
		if (!device.getConfigurationFields().isEmpty()) {
			Collection<FieldInstance> fields = device.getConfigurationFields().stream()
					.map((x) -> (FieldInstance) x)
					.collect(Collectors.toList());
			fs.createDeviceFieldsSection(fields, "Configuration", comp);
		}
		
		if (!device.getSettingFields().isEmpty()) {
			Collection<FieldInstance> fields = device.getSettingFields().stream()
					.map((x) -> (FieldInstance) x)
					.collect(Collectors.toList());
			fs.createDeviceFieldsSection(fields, "Setting", comp);
		}
		
		if (!device.getAcquisitionFields().isEmpty()) {
			Collection<FieldInstance> fields = device.getAcquisitionFields().stream()
					.map((x) -> (FieldInstance) x)
					.collect(Collectors.toList());
			fs.createDeviceFieldsSection(fields, "Acquisition", comp);
		}

	}

	private void createEventMappingsSection(Composite parent) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText("Event mappings");
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite comp = toolkit.createComposite(section);
		comp.setLayout(new GridLayout());
		section.setClient(comp);

		for (final EventInstance event : device.getFesaClassInstance().getEventInstances()) {
			// Each event label gets its own 11-point bold font, built from the name of the
			// parent's first font.
			Font font = new Font(parent.getDisplay(),
					new FontData(parent.getFont().getFontData()[0].getName(), 11, SWT.BOLD));
			Label lFieldName = toolkit.createLabel(comp, event.getName());
			lFieldName.setForeground(toolkit.getColors().getColor(IFormColors.TB_TOGGLE));
			lFieldName.setFont(font);
			// SWT fonts hold native resources, so each one is disposed together with the label
			// that uses it.
			lFieldName.addListener(SWT.Dispose, e -> font.dispose());
			
			final Combo fEventConf = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
			fEventConf.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Keep the mouse wheel from changing the selection
			fEventConf.addListener(SWT.MouseWheel, new Listener() {
				@Override
				public void handleEvent(Event e) {
					e.doit = false;	
				}
			});
			// Registered before updateEventMappingItems, which looks the combo up in this map.
			eventMappingsControls.put(event, fEventConf);
			// Items and the initial selection are set before the listener is attached, so filling
			// the combo does not write the mapping.
			updateEventMappingItems(event);
			fEventConf.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent evt) {
					EventConfig<?> put = null;
					// The unused-config entry maps to a null configuration, which means no mapping
					// for this event.
					if (!fEventConf.getText().equals(event.getUnusedEventConfigName())) {
						put = event.getEventConfig(fEventConf.getText());
					}
					// References are compared, so re-selecting the current configuration does not
					// dirty the editor.
					if (device.getEventMappings().get(event) != put) {
						device.setEventMapping(event, put);
						editor.setDirtyFlag();
					}
				}
			});
		}
	}
	
	/**
	 * <p>
	 * updateEventMappingItems.
	 * </p>
	 * 
	 * @param event
	 *            a {@link cern.fesa.model.instance.core.EventInstance} object.
	 */
	public void updateEventMappingItems(EventInstance event) {
		List<String> eventConfigurations = new ArrayList<>();
		// The unused-config name is always item 0, followed by the configuration names in the
		// order getEventConfigs returns them.
		eventConfigurations.add(event.getUnusedEventConfigName());
		eventConfigurations.addAll(event.getEventConfigs().stream()
				.map(EventConfig::getName)
				.collect(Collectors.toList()));
		Combo combo = eventMappingsControls.get(event);
		EventConfig<?> selected = device.getEventMappings().get(event);
		combo.setItems(eventConfigurations.toArray(new String[eventConfigurations.size()]));
		// A missing mapping shows the unused-config entry; otherwise the mapped configuration's
		// name is selected.
		combo.setText(selected == null ? event.getUnusedEventConfigName() : selected.getName());
	}
}
