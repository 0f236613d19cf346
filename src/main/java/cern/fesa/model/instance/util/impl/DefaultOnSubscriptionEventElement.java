/*
 * Holds the context, device name and property that identify a subscription event as a mutable
 * value. Two elements are equal when all three strings match, nulls included, and the hash
 * combines the same three fields.
 */
package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.util.OnSubscriptionEventElement;

import java.util.Objects;

public class DefaultOnSubscriptionEventElement implements OnSubscriptionEventElement {

	private String context;
	private String deviceName;
	private String property;

	public DefaultOnSubscriptionEventElement(String context, String deviceName, String property) {
		setContext(context);
		setDeviceName(deviceName);
		setProperty(property);
	}

	@Override
	public String getContext() {
		return context;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public String getProperty() {
		return property;
	}

	@Override
	public void setContext(String value) {
		this.context = value;
	}

	@Override
	public void setDeviceName(String value) {
		this.deviceName = value;
	}

	@Override
	public void setProperty(String value) {
		this.property = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OnSubscriptionEventElement)) return false;
		OnSubscriptionEventElement other = (OnSubscriptionEventElement) obj;
		// Reads the other side through the interface getters, so any OnSubscriptionEventElement
		// implementation can compare equal. This must use the same three fields as hashCode so
		// that equal objects hash alike.
		return Objects.equals(context, other.getContext()) && Objects.equals(deviceName, other.getDeviceName())
				&& Objects.equals(property, other.getProperty());
	}

	@Override
	public int hashCode() {
		return Objects.hash(context, deviceName, property);
	}
}
