package cern.fesa.model.instance.util;

/**
 * Adds a no-argument getValue overload beside the inherited attribute lookup getValue(String).
 */
public interface AcceleratorAPI extends DeviceBaseConfigurationFieldAPI {
	/**
	 * Returns the accelerator name.
	 * 
	 * @return accelerator name
	 */
	public String getValue();
}
