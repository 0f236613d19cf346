/*
 * Wraps one event reference as a mutable value whose equality and hash depend only on that
 * reference.
 */
package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.util.OnDemandEventElement;

import java.util.Objects;

public class DefaultOnDemandEventElement implements OnDemandEventElement {

	private String eventRef;

	public DefaultOnDemandEventElement(String eventRef) {
		setEventRef(eventRef);
	}

	@Override
	public String getEventRef() {
		return eventRef;
	}

	@Override
	public void setEventRef(String value) {
		this.eventRef = value;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares through the interface getter, so an element of another OnDemandEventElement
		// implementation with the same reference is equal; two null references also match.
		return obj instanceof OnDemandEventElement
				&& Objects.equals(eventRef, ((OnDemandEventElement) obj).getEventRef());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(eventRef);
	}
}
