package cern.fesa.model.instance.util;

/**
 * An interface for an on subscription event element.
 * 
 * 
 */
public interface OnSubscriptionEventElement extends EventConfigElement {
	/**
	 * Gets the context.
	 * 
	 * @return the context
	 */
	public String getContext();

	/**
	 * Gets the device name.
	 * 
	 * @return the device name
	 */
	public String getDeviceName();

	/**
	 * Gets the property name.
	 * 
	 * @return the property name
	 */
	public String getProperty();

	/**
	 * Sets the context.
	 * 
	 * @param value
	 *            the context
	 */
	public void setContext(String value);

	/**
	 * Sets the device name.
	 * 
	 * @param value
	 *            the device name
	 */
	public void setDeviceName(String value);

	/**
	 * Sets the property name.
	 * 
	 * @param value
	 *            the property name
	 */
	public void setProperty(String value);
}
