package cern.fesa.model.instance.util;

/**
 * An API interface for a timing event. Every timing event of a device
 * implements this interface.
 */
public interface TimingEventAPI {

	/**
	 * Gets the event name.
	 * 
	 * @return the event name
	 */
	public String getEventName();
}
