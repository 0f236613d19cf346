package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.DeviceFieldCategory;

/**
 * <p>
 * Device field instance API interface.
 * <p>
 * Read-only view of a field of a device instance.
 * <p>
 */

public interface DeviceFieldInstanceAPI extends FieldInstanceAPI {

	/**
	 * @return The category (configuration, setting, acquisition) of the field
	 */
	public DeviceFieldCategory getCategory();
}
