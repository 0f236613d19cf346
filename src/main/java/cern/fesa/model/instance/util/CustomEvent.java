package cern.fesa.model.instance.util;

/**
 * Adds setters to the read-only CustomEventAPI; code holding only the API type cannot change
 * names.
 */
public interface CustomEvent extends CustomEventAPI {
	/**
	 * Sets/Stores event source name.
	 * 
	 * @param eventSourceName
	 *            the event source name
	 */
	public void setCustomEventSourceName(String eventSourceName);

	/**
	 * Sets/Stores the event name.
	 * 
	 * @param eventName
	 *            the event name
	 */
	public void setCustomEventName(String eventName);
}
