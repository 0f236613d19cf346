/*
 * Holds a timing event name as a mutable value whose equality and hash depend only on that name.
 */
package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.util.TimingEventElement;

import java.util.Objects;

public class DefaultTimingEventElement implements TimingEventElement {

	private String eventName;

	public DefaultTimingEventElement(String eventName) {
		setEventName(eventName);
	}

	@Override
	public String getEventName() {
		return eventName;
	}

	@Override
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	@Override
	public boolean equals(Object obj) {
		// Matches any TimingEventElement implementation with an equal name, two null names
		// included, which keeps equals consistent with hashCode.
		return obj instanceof TimingEventElement
				&& Objects.equals(eventName, ((TimingEventElement) obj).getEventName());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(eventName);
	}
}
