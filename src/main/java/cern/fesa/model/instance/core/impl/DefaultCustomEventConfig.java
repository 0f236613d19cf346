/*
 * Holds the custom-event elements of one event configuration in an insertion-ordered list. It
 * renders them, followed by the inherited forwarding events, as one event-configuration XML block
 * with a fixed Custom inner element.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.CustomEventConfig;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.util.CustomEventElement;
import cern.fesa.model.instance.util.ForwardingEvent;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultCustomEventConfig extends DefaultEventConfig<CustomEventElement> implements CustomEventConfig{

	/**
	 * getElements returns this list itself, so callers that change the returned collection change
	 * this configuration. Duplicates are kept, and removeElement drops only the first equal entry.
	 */
	private List<CustomEventElement> customEvents;
	
	public DefaultCustomEventConfig(String name, EventInstance eventInstance) {
		super(name, eventInstance);
		this.customEvents = new ArrayList<>();
	}

	@Override		
	public Collection<CustomEventElement> getElements() {
		return customEvents;
	}


	
	
	@Override
	public void addElement(CustomEventElement event) {
		customEvents.add(event);
	}

	
	@Override
	public void removeElement(CustomEventElement customEvent) {
		customEvents.remove(customEvent);
	}
	
	@Override
	public String toXMLString() {
		String eventType = "Custom";
		
		// Example: name "cfg1" with one element from source "Src" and event "Ev" gives an
		// event-configuration element wrapping Custom, which holds Src custom-event="Ev" and then
		// one forward-event line per forwarding event. Each element's source name becomes its tag
		// name.
		StringBuilder sb = new StringBuilder(StringUtils.nbsp(20) +
				String.format("<event-configuration name=\"%s\">\n", getName()));
		
		sb.append(StringUtils.nbsp(24) + String.format("<%s>\n", eventType));
		
		for(CustomEventElement customEvent : getElements()) {
			sb.append(StringUtils.nbsp(28)
				+ String.format("<%s custom-event=\"%s\"/>\n", customEvent.getCustomEventSourceName(), customEvent.getCustomEventName()));
		}
		
		for(ForwardingEvent fe : getForwardingEvents()) {
			sb.append(StringUtils.nbsp(28)
				+ String.format("<forward-event event-class-name=\"%s\" event-configuration=\"%s\"/>\n", fe.getClassName(), fe.getEventConfigurationName()));
		}
		sb.append(StringUtils.nbsp(24) + String.format("</%s>\n", eventType));
		
		sb.append(String.format(StringUtils.nbsp(20) + "</event-configuration>\n"));
		
		return sb.toString();
				
	}
}
