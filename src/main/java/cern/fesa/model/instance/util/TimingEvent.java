package cern.fesa.model.instance.util;

/**
 * Interface for a timing event.
 */
public interface TimingEvent extends TimingEventAPI {
	
	/**
	 * Sets/Stores the event name.
	 * 
	 * @param value
	 *            the event name
	 */
	public void setEventName(String value);
}
