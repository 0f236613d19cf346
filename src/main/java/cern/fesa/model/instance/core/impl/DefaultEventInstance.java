/*
 * Represents one event of a FESA class, holding its configurations and the name to use when a
 * device maps none. removeEventConfig also walks the class's devices and clears any mapping that
 * points at the removed configuration, so no device keeps a configuration the event no longer
 * holds. toXMLString writes an element named after the event, containing each configuration's XML
 * followed by the mandatory unused-event-configuration entry.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.EventConfig;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultEventInstance implements EventInstance {

	/* attributes */
	private String name;
	private String idRef;
	private String unusedEventConfigName;
	private EventInstanceType type;

	/* aggregation */
	private FesaClassInstance classInstance;
	private List<EventConfig<?>> eventConfigs; 

	/**
	 * unusedEventConfigName starts as "NONE", so a device with no mapping for this event writes
	 * that name; type, idRef and the class stay null until set.
	 */
	public DefaultEventInstance(String name) {
		eventConfigs = new ArrayList<>();
		unusedEventConfigName = "NONE";
		setName(name);
	}

	public DefaultEventInstance(String name, FesaClassInstance classInstance) {
		this(name);
		setFesaClassInstance(classInstance);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override	
	public EventInstanceType getEventType() {
		return type;
	}
	
	@Override
	public FesaClassInstance getFesaClassInstance() {
		return classInstance;
	}

	@Override
	public Collection<EventConfig<?>> getEventConfigs() {
		return eventConfigs;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setFesaClassInstance(FesaClassInstance classInstance) {
		this.classInstance = classInstance;
	}

	@Override
	public void addEventConfig(EventConfig<?> eventConfig) {
		eventConfigs.add(eventConfig);
	}


	/**
	 * A class instance must be set, or the device loop throws NullPointerException. Mappings are
	 * compared by identity, and clearing goes through setEventMapping with null, which skips its
	 * matching check.
	 */
	@Override
	public void removeEventConfig(EventConfig<?> eventConfig) {
		this.eventConfigs.remove(eventConfig);
		
		/* remove the event config from the devices as well */
		for (DeviceInstance dev : getFesaClassInstance().getDeviceInstances()) {
			if (dev.getEventMappings().get(this) == eventConfig) {
				dev.setEventMapping(this, null);
			}
		}
	}
	
	@Override
	public String getIdRef() {
		return idRef;
	}
	
	@Override
	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}
	
	@Override
	public String getUnusedEventConfigName() {
		return unusedEventConfigName;
	}

	@Override
	public void setUnusedEventConfigName(String unusedEventName) {
		this.unusedEventConfigName = unusedEventName;
	}
	
	@Override
	public void setEventType(EventInstanceType type) {
		this.type = type;
	}
	
	/**
	 * Linear search that returns the first configuration with the given name, or null; a duplicate
	 * name hides any later configuration. A configuration whose name is null makes this throw
	 * NullPointerException.
	 */
	@Override
	public EventConfig<?> getEventConfig(String eventConfigName) {
		for (EventConfig<?> config : getEventConfigs()) {
			if (config.getName().equals(eventConfigName)) return config;
		}
		
		return null;
	}
	
	@Override
	public String toXMLString() {
		// The event name becomes the element tag, and idref is added only when set; for example,
		// name "timing" with a null idRef opens as <timing>.
		StringBuilder sb = new StringBuilder(
				StringUtils.nbsp(16) +
				String.format("<%s%s>\n",
						getName(),
						getIdRef() == null ? "" : " idref=\"" + getIdRef() + "\"")
				);
		
		for (EventConfig<?> conf : getEventConfigs()) {
			sb.append(conf.toXMLString());
		}
		
		/* mandatory unused event configuration */
		sb.append(StringUtils.nbsp(20) + String.format("<unused-event-configuration name=\"%s\"/>\n", getUnusedEventConfigName()));
		
		sb.append(StringUtils.nbsp(16) + String.format("</%s>\n", getName()));
		
		return sb.toString();
	}
}
