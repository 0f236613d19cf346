package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.DeviceFieldCategory;

/**
 * <p>
 * Device field instance interface.
 * <p>
 * A field of a device instance, in its category (configuration, setting or acquisition).
 * <p>
 */

public interface DeviceFieldInstance extends FieldInstance {

	/**
	 * @return The device instance this field belongs to
	 */
	public DeviceInstance getDeviceInstance();

	/**
	 * @return The category of the field
	 */
	public DeviceFieldCategory getCategory();

	/**
	 * Sets the device instance this field belongs to.
	 * 
	 * @param device
	 *            the device instance
	 */
	public void setDeviceInstance(DeviceInstance device);

	/**
	 * Sets the category of the field.
	 * 
	 * @param category
	 *            the field category
	 */
	public void setCategory(DeviceFieldCategory category);
}
