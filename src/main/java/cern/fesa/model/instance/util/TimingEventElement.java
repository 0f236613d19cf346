package cern.fesa.model.instance.util;

/**
 * An interface for an timing event element.
 * 
 * 
 */
public interface TimingEventElement extends EventConfigElement {
	/**
	 * Gets the event name.
	 * 
	 * @return the event name
	 */
	public String getEventName();

	/**
	 * Sets the event name.
	 * 
	 * @param eventName
	 *            the event name
	 */
	public void setEventName(String eventName);
}
