package cern.fesa.model.instance.util;

/**
 * Interface for the main mux criterion configuration element.
 */
public interface MuxCriterion extends DeviceBaseConfigurationField {
	/**
	 * Gets the criterion name.
	 * 
	 * @return the criterion name
	 */
	public String getValue();
}
