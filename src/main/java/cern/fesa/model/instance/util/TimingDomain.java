package cern.fesa.model.instance.util;

/**
 * Interface for the timing domain configuration element.
 */
public interface TimingDomain extends DeviceBaseConfigurationField {
	/**
	 * Returns the timing domain name.
	 * 
	 * @return timing domain name
	 */
	public String getValue();
}
