package cern.fesa.model.instance.util;

/**
 * Interface for the timing domain configuration element API.
 */
public interface TimingDomainAPI extends DeviceBaseConfigurationFieldAPI {

	/**
	 * Returns the timing domain name.
	 * 
	 * @return timing domain name
	 */
	public String getValue();
}
