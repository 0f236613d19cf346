/*
 * Value object naming a custom event by its source name and its event name, with equality and hash
 * code based on both names.
 */
package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.util.CustomEventElement;

import java.util.Objects;

public class DefaultCustomEventElement implements CustomEventElement {

	private String customEventSourceName;
	private String customEventName;

	public DefaultCustomEventElement(String customEventSourceName, String customEventName) {
		setCustomEventSourceName(customEventSourceName);
		setCustomEventName(customEventName);
	}

	@Override
	public String getCustomEventSourceName() {
		return customEventSourceName;
	}

	@Override
	public String getCustomEventName() {
		return customEventName;
	}

	@Override
	public void setCustomEventSourceName(String customEventSourceName) {
		this.customEventSourceName = customEventSourceName;
	}

	@Override
	public void setCustomEventName(String customEventName) {
		this.customEventName = customEventName;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares against any CustomEventElement through its getters, so other implementations
		// can be equal to this one. Objects.equals lets either name be null, and two nulls count
		// as equal.
		if (!(obj instanceof CustomEventElement)) return false;
		CustomEventElement other = (CustomEventElement) obj;
		return Objects.equals(customEventSourceName, other.getCustomEventSourceName())
				&& Objects.equals(customEventName, other.getCustomEventName());
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal elements of this class share a
		// hash code in sets and maps.
		return Objects.hash(customEventSourceName, customEventName);
	}
}
