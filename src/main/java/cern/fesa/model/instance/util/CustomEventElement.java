package cern.fesa.model.instance.util;

/**
 * An interface for an custom event element.
 * 
 * 
 */
public interface CustomEventElement extends EventConfigElement {
	/**
	 * Gets the custom event source name.
	 * 
	 * @return the custom event source name
	 */
	public String getCustomEventSourceName();

	/**
	 * Gets the custom event name.
	 * 
	 * @return the custom event name
	 */
	public String getCustomEventName();

	/**
	 * Sets the custom event source name.
	 * 
	 * @param customEventSourceName
	 *            the custom event source name
	 */
	public void setCustomEventSourceName(String customEventSourceName);

	/**
	 * Sets the custom event name.
	 * 
	 * @param customEventName
	 *            the custom event name
	 */
	public void setCustomEventName(String customEventName);
}
