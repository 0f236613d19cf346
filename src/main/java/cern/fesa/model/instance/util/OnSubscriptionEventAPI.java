package cern.fesa.model.instance.util;

/**
 * An API interface for a on subscription event.
 * 
 * 
 */
public interface OnSubscriptionEventAPI {
	/**
	 * Gets the event context name.
	 * 
	 * @return the on subscription context
	 */
	public String getContext();

	/**
	 * Gets the event device name.
	 * 
	 * @return the device name
	 */
	public String getDeviceName();

	/**
	 * Gets the event property name.
	 * 
	 * @return the property name
	 */
	public String getProperty();
}
