package cern.fesa.model.instance.util;

/**
 * An API interface for a custom event.
 */
public interface CustomEventAPI {
	/**
	 * Gets the custom event source name.
	 * 
	 * @return the event source name
	 */
	public String getCustomEventSourceName();

	/**
	 * Gets the custom event name.
	 * 
	 * @return the event name
	 */
	public String getCustomEventName();
}
