/*
 * Models one device of a FESA class: its categorised fields, its base configuration fields, its
 * descriptive attributes, and a map from each class event to the configuration this device uses
 * for it. The constructor seeds that map with every event the class holds at that moment, each
 * mapped to null. setEventMapping checks that a configuration belongs to its event. toXMLString
 * always writes the configuration section; it writes the setting and acquisition sections only
 * when their category is tagged in fieldTags, and the events mapping only when the map is
 * non-empty.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.DeviceFieldInstance;
import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.EventConfig;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.util.Accelerator;
import cern.fesa.model.instance.util.AcceleratorZone;
import cern.fesa.model.instance.util.DeviceBaseConfigurationField;
import cern.fesa.model.instance.util.DeviceFieldCategory;
import cern.fesa.model.instance.util.DeviceId;
import cern.fesa.model.instance.util.DeviceState;
import cern.fesa.model.instance.util.MuxCriterion;
import cern.fesa.model.instance.util.TimingDomain;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultDeviceInstance implements DeviceInstance{
	
	/**
	 * Holds every non-base field whatever its category; the category getters filter this list on
	 * each call and return new lists.
	 */
	private List<DeviceFieldInstance> fields;
	/**
	 * A null value means no configuration is chosen, and the XML then writes the event's
	 * unused-configuration name instead. With DefaultEventInstance, which declares no equals or
	 * hashCode, keys match by identity.
	 */
	private Map<EventInstance, EventConfig<?>> eventMappings;
	/**
	 * Lists the categories whose XML section is written. getFieldTags returns the set itself and
	 * nothing in this class adds to it, so callers must fill it for the setting or acquisition
	 * sections to appear.
	 */
	private Set<DeviceFieldCategory> fieldTags;
	
	private FesaClassInstance classInstance;
	
	/* attributes */
	
	private String name;
	private DeviceState state;
	private DeviceId id;
	private TimingDomain timingDomain;
	private Accelerator accelerator;
	private AcceleratorZone acceleratorZone;
	private MuxCriterion mainMuxCriterion;

	/**
	 * Kept apart from fields: these are written first inside the configuration section, and
	 * getField searches them too; the concat there means this element type is a subtype of
	 * DeviceFieldInstance.
	 */
	private  List<DeviceBaseConfigurationField> baseFields;

	
	/**
	 * The class instance must not be null, because its event instances are read here. Events added
	 * to the class later have no key until setEventMapping is called for them.
	 */
	public DefaultDeviceInstance(String name, FesaClassInstance fesaClassInstance) {
		setName(name);
		setFesaClassInstance(fesaClassInstance);
		
		fields = new ArrayList<>();
		eventMappings = new HashMap<>();
		baseFields = new ArrayList<>();
		fieldTags = new HashSet<>();
		
		for(EventInstance event : fesaClassInstance.getEventInstances()) {
			eventMappings.put(event, null);
		}
	}

	@Override
	public Collection<DeviceFieldInstance> getFields() {
		return fields;
	}

	public Set<DeviceFieldCategory> getFieldTags() {
		return fieldTags;
	}
	
	@Override
	public Collection<DeviceFieldInstance> getConfigurationFields() {
		// Each category getter calls getCategory on every field, so a field whose category is null
		// makes the getter throw NullPointerException.
		return fields.stream().filter(f -> f.getCategory().equals(DeviceFieldCategory.CONFIGURATION)).collect(Collectors.toList());
	}
	
	@Override
	public Collection<DeviceFieldInstance> getAcquisitionFields() {
		return fields.stream().filter(f -> f.getCategory().equals(DeviceFieldCategory.ACQUISITION)).collect(Collectors.toList());
	}

	@Override
	public Collection<DeviceFieldInstance> getSettingFields() {
		return fields.stream().filter(f -> f.getCategory().equals(DeviceFieldCategory.SETTING)).collect(Collectors.toList());
	}

	@Override
	public DeviceFieldInstance getField(String name) {
		// Searches regular and base fields together, and names must be unique across both. For
		// example, two fields named "gain" throw RuntimeException, no match returns null, and
		// exactly one match returns that field.
		Stream<DeviceFieldInstance> allFields = Stream.concat(fields.stream(), baseFields.stream());
		
		List<DeviceFieldInstance> xs = allFields.filter(f -> f.getName().equals(name)).collect(Collectors.toList());
		if (xs.size() > 1) throw new RuntimeException("Found two fields in device with same name (" + xs.get(0).getName() + ")");
		if (xs.isEmpty()) return null;
		return xs.get(0);
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public DeviceId getId() {
		return id;
	}

	@Override
	public DeviceState getState() {
		return state;
	}

	@Override
	public Map<EventInstance, EventConfig<?>> getEventMappings() {
		return eventMappings;
	}
	
	@Override
	public FesaClassInstance getFesaClassInstance() {
		return classInstance;
	}
	
	@Override
	public TimingDomain getTimingDomain() {
		return timingDomain;
	}

	@Override
	public Accelerator getAccelerator() {
		return accelerator;
	}

	@Override
	public AcceleratorZone getAcceleratorZone() {
		return acceleratorZone;
	}
	
	@Override
	public MuxCriterion getMainMuxCriterion() {
		return mainMuxCriterion;
	}

	@Override
	public void addField(DeviceFieldInstance field) {
		fields.add(field);
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setId(DeviceId id) {
		this.id = id;
	}

	@Override
	public void setState(DeviceState state) {
		this.state = state;
	}

	@Override
	public void setEventMapping(EventInstance event, EventConfig<?> eventConfig) {
		// A null config clears the mapping. Otherwise the config's own event must equal this
		// event, or a RuntimeException is thrown. A key that is not in the class is still
		// accepted.
		if (eventConfig != null && !(event.equals(eventConfig.getEventInstance())))
			throw new RuntimeException("Event and event config doesn't match (" + event.getName() + " - " + eventConfig.getEventInstance().getName());

		eventMappings.put(event, eventConfig);
	}

	@Override
	public void setFesaClassInstance(FesaClassInstance classInstance) {
		this.classInstance = classInstance;
	}

	/**
	 * Gives the root element's tag name; a subclass can override it to reuse toXMLString under
	 * another element name.
	 */
	protected String getType() {
		return "device-instance";
	}

	@Override
	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		
		// The ID and state attributes appear only when set. For example, name "d1" with no id and
		// a null state opens the element as device-instance name="d1".
		sb.append(StringUtils.nbsp(12) + String.format("<%s%s name=\"%s\"%s>\n", 
				getType(),
				getId() == null ? "" : " ID=\"" + getId().getId() + "\"", 
				getName(),
				getState() == null ? "" :" state=\"" + getState().toString() + "\""
				));
		sb.append(StringUtils.nbsp(16) + "<configuration>\n");

		for (DeviceBaseConfigurationField baseField : baseFields) {
			sb.append(StringUtils.nbsp(20) + baseField.toXMLString());
		}

		for (DeviceFieldInstance field : getConfigurationFields()) {
			sb.append(field.toXMLString());
		}
		sb.append(StringUtils.nbsp(16) + "</configuration>\n");
		
		
		// A field whose category is not tagged is left out of the XML entirely, while the
		// configuration section is always written.
		if (fieldTags.contains(DeviceFieldCategory.SETTING)) {
			sb.append(StringUtils.nbsp(16) + "<setting>\n");
			for (DeviceFieldInstance field : getSettingFields()) {
				sb.append(field.toXMLString());
			}
			sb.append(StringUtils.nbsp(16) + "</setting>\n");
		}
		
		if (fieldTags.contains(DeviceFieldCategory.ACQUISITION)) {
			sb.append(StringUtils.nbsp(16) + "<acquisition>\n");
			for (DeviceFieldInstance field : getAcquisitionFields()) {
				sb.append(field.toXMLString());
			}
			sb.append(StringUtils.nbsp(16) + "</acquisition>\n");
		}

		// The constructor adds one key per class event, so this map is empty only when the class
		// had no events at construction and nothing has been mapped since.
		if (!getEventMappings().isEmpty()) {
			sb.append(eventMappingsToXMLString());
		}
		sb.append(StringUtils.nbsp(12) + String.format("</%s>\n", getType()));
		
		return sb.toString();
	}
	
	protected String eventMappingsToXMLString() {
		StringBuilder sb = new StringBuilder();

		sb.append(StringUtils.nbsp(16) + "<events-mapping>\n");
		
		// Loops over the class's current event list, not over the map keys, so output follows the
		// class's order and skips mapped events no longer in the class. An event missing from the
		// map reads as null and writes its unused-configuration name.
		for (EventInstance event : classInstance.getEventInstances()) {
			
			EventConfig<?> config = getEventMappings().get(event);
			
			sb.append(StringUtils.nbsp(20) + String.format(
					"<%s%s>\n" + StringUtils.nbsp(24) +
					"<event-configuration-ref name=\"%s\"/>\n" + StringUtils.nbsp(20) +
					"</%s>\n",
					
					event.getName(),
					event.getIdRef() == null ? "" : " idref=\"" + event.getIdRef() + "\"",
					config == null ? event.getUnusedEventConfigName() : config.getName(),
					event.getName()
					));
		}
		
		sb.append(StringUtils.nbsp(16) + "</events-mapping>\n");
		
		return sb.toString();
	}

	@Override
	public Collection<DeviceBaseConfigurationField> getBaseConfFields() {
		return baseFields;
	}

	@Override
	public void addBaseConfField(DeviceBaseConfigurationField field) {
		this.baseFields.add(field);
	}

	@Override
	public void setTimingDomain(TimingDomain timingDomain) {
		this.timingDomain = timingDomain;
	}

	@Override
	public void setAccelerator(Accelerator accelerator) {
		this.accelerator = accelerator;
	}

	@Override
	public void setAcceleratorZone(AcceleratorZone acceleratorZone) {
		this.acceleratorZone = acceleratorZone;
	}

	@Override
	public void setMainMuxCriterion(MuxCriterion mainMuxCriterion) {
		this.mainMuxCriterion = mainMuxCriterion;
	}
}
