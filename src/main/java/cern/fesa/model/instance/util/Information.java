package cern.fesa.model.instance.util;

/**
 * This interfaces provides getters and setters for every information field.
 * 
 * 
 */
public interface Information {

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
	 * Gets the frontend computer name.
	 * 
	 * @return the frontend computer name
	 */
	public String getFecName();

	/**
	 * Gets the server name.
	 * 
	 * @return the server name
	 */
	public String getServerName();

	/**
	 * Gets the timestamp.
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
	 * Returns all child information elements as xml representation.
	 * 
	 * @return xml representation of all child elements
	 */
	public String toXMLString();

	
	/**
	 * Sets deploy unit name.
	 * @param deployUnitName the deploy unit name to be set
	 */
	void setDeployUnitName(String deployUnitName);

	/**
	 * Sets deploy unit version.
	 * @param deployUnitVersion the deploy unit version to be set
	 */
	void setDeployUnitVersion(String deployUnitVersion);
	
	/**
	 * Sets FEC name.
	 * @param fecName the FEC name to be set
	 */
	void setFecName(String fecName);

	/**
	 * Sets server name.
	 * @param serverName the server name to be set
	 */
	void setServerName(String serverName);

	/**
	 * Sets timestamp.
	 * @param timestamp the timestamp to be set
	 */
	void setTimestamp(String timestamp);

	/**
	 * Sets FESA version.
	 * @param fesaVersion the FESA version to be set
	 */
	void setFesaVersion(String fesaVersion);
}
