package cern.fesa.model.instance.util;

/**
 * API interface for the device id.
 */
public interface DeviceIdAPI {
	/**
	 * Returns device id.
	 * 
	 * @return device id
	 */
	public int getId();
}
