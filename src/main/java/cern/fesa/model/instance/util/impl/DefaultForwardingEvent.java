/*
 * Value object that identifies an event configuration of another class by its class name and its
 * configuration name. Equality and hash code use both names.
 */
package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.util.ForwardingEvent;

import java.util.Objects;

public class DefaultForwardingEvent implements ForwardingEvent {

	private String className;
	private String eventConfigurationName;

	public DefaultForwardingEvent(String className, String eventConfigurationName) {
		setClassName(className);
		setEventConfigurationName(eventConfigurationName);
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public String getEventConfigurationName() {
		return eventConfigurationName;
	}

	@Override
	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public void setEventConfigurationName(String name) {
		this.eventConfigurationName = name;
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails the instanceof check and gives false. Any ForwardingEvent
		// implementation can compare equal through its getters, and null names are allowed, with
		// two nulls matching.
		if (!(obj instanceof ForwardingEvent)) return false;
		ForwardingEvent other = (ForwardingEvent) obj;
		return Objects.equals(className, other.getClassName())
				&& Objects.equals(eventConfigurationName, other.getEventConfigurationName());
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal forwarding events of this class hash alike.
		return Objects.hash(className, eventConfigurationName);
	}
}
