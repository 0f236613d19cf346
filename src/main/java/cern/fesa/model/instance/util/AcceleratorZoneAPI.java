package cern.fesa.model.instance.util;

/**
 * Adds a no-argument getValue overload beside the inherited attribute lookup getValue(String).
 */
public interface AcceleratorZoneAPI extends DeviceBaseConfigurationFieldAPI {
	/**
	 * Returns the accelerator zone name.
	 * 
	 * @return accelerator zone name
	 */
	public String getValue();
}
