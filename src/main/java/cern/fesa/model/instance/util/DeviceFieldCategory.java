package cern.fesa.model.instance.util;

/**
 * Enumeration of the categories of device fields, after the element that holds them in a device instance.
 */
public enum DeviceFieldCategory {
	/**
	 * Default category of a base configuration field unless setCategory changes it.
	 */
	CONFIGURATION,
	ACQUISITION,
	SETTING
}
