/*
 * Holds a timer event's period as a value object whose equality and hash follow the period alone.
 */
package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.util.TimerEventElement;

import java.util.Objects;

public class DefaultTimerEventElement implements TimerEventElement {

	private Integer period;

	/**
	 * Takes a primitive int, so a new element always starts with a non-null period; only the
	 * setter can make it null.
	 */
	public DefaultTimerEventElement(int period) {
		setPeriod(period);
	}

	@Override
	public Integer getPeriod() {
		return period;
	}

	@Override
	public void setPeriod(Integer value) {
		this.period = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TimerEventElement && Objects.equals(period, ((TimerEventElement) obj).getPeriod());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(period);
	}
}
