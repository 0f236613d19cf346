/*
 * Wraps a core event instance and passes each getter straight to it. It exposes the name, the
 * unused-configuration name, the event type and the idref, but none of the core's setters or its
 * configuration list.
 */
package cern.fesa.model.instance.core.api;

import cern.fesa.model.instance.util.EventInstanceType;

public class EventInstance {
	private cern.fesa.model.instance.core.EventInstance eventInstance;

	public EventInstance(cern.fesa.model.instance.core.EventInstance eventInstance) {
		this.eventInstance = eventInstance;
	}
	
	public String getName() {
		return eventInstance.getName();
	}

	public String getUnusedEventConfigName() {
		return eventInstance.getUnusedEventConfigName();
	}

	public EventInstanceType getEventType() {
		return eventInstance.getEventType();
	}

	public String getIdRef() {
		return eventInstance.getIdRef();
	}
	
}
