package cern.fesa.model.instance.util;

/**
 * Interface for the main mux criterion configuration element API.
 */
public interface MuxCriterionAPI extends DeviceBaseConfigurationFieldAPI {
	/**
	 * Returns the name.
	 * 
	 * @return name
	 */
	public String getValue();
}
