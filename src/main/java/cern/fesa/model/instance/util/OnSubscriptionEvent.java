package cern.fesa.model.instance.util;

/**
 * Writable form of OnSubscriptionEventAPI; holders of the API type can only read these names.
 */
public interface OnSubscriptionEvent extends OnSubscriptionEventAPI {
	/**
	 * Sets/Stores the event context.
	 * 
	 * @param context
	 *            the event context
	 */
	public void setContext(String context);

	/**
	 * Sets/Stores the device name.
	 * 
	 * @param deviceName
	 *            the device name
	 */
	public void setDeviceName(String deviceName);

	/**
	 * Sets/Stores the property name.
	 * 
	 * @param property
	 *            the property name
	 */
	public void setProperty(String property);
}
