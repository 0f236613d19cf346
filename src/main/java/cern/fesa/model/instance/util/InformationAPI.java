package cern.fesa.model.instance.util;

/**
 * This interfaces provides getters for every information field.
 * 
 * 
 */
public interface InformationAPI {
	/**
	 * Gets the deploy Unit name.
	 * 
	 * @return the deploy Unit name
	 */
	public String getDeployUnitName();

	/**
	 * Gets the deploy Unit version.
	 * 
	 * @return the deploy Unit version
	 */
	public String getDeployUnitVersion();

	/**
	 * Gets frontend computer name.
	 * 
	 * @return the frontend computer name
	 */
	public String getFecName();

	/**
	 * Gets server name.
	 * 
	 * @return the server name
	 */
	public String getServerName();

	/**
	 * Gets timestamp.
	 * 
	 * @return the timestamp
	 */
	public String getTimestamp();

	/**
	 * Gets the FESA version.
	 * 
	 * @return the FESA version
	 */
	public String getFesaVersion();

	/**
	 * Gets all child information elements as xml representation.
	 * 
	 * @return xml representation od all child elements
	 */
	public String toXMLString();
}
