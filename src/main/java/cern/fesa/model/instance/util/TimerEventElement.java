package cern.fesa.model.instance.util;

/**
 * An interface for a timer event element.
 * 
 * 
 */
public interface TimerEventElement extends EventConfigElement {
	/**
	 * Gets the period.
	 * 
	 * @return event period
	 */
	public Integer getPeriod();

	/**
	 * Sets the period.
	 * 
	 * @param value
	 *            period
	 */
	public void setPeriod(Integer value);
}
