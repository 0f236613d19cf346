/*
 * Abstract base for event configurations with element type T. It keeps a name, the owning event
 * instance and an ordered list of forwarding events, and leaves the element list and XML rendering
 * to subclasses.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.EventConfig;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.util.EventConfigElement;
import cern.fesa.model.instance.util.ForwardingEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DefaultEventConfig<T extends EventConfigElement> implements EventConfig<T> {

	/* attributes */
	private String name;

	/* aggregation */
	private EventInstance eventInstance;	
	/**
	 * getForwardingEvents returns this list itself; duplicates are allowed, and
	 * removeForwardingEvent drops only the first equal entry. DefaultCustomEventConfig writes
	 * these after its own elements.
	 */
	private List<ForwardingEvent> forwardingEvents;
	
	public DefaultEventConfig(String name, EventInstance eventInstance) {
		this.name = name;
		this.eventInstance = eventInstance;
		
		this.forwardingEvents = new ArrayList<>();
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public EventInstance getEventInstance() {
		return eventInstance;
	}


	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setEventInstance(EventInstance eventInstance) {
		this.eventInstance = eventInstance;
	}
	
	@Override
	public Collection<ForwardingEvent> getForwardingEvents() {
		return forwardingEvents;
	}
	
	@Override
	public void addForwardingEvent(ForwardingEvent event) {
		this.forwardingEvents.add(event);
	}
	
	@Override
	public void removeForwardingEvent(ForwardingEvent event) {
		this.forwardingEvents.remove(event);
	}
	
}
