package cern.fesa.model.instance.util;

/**
 * Interface for device id in server.
 */
public interface DeviceId {
	/**
	 * Gets the device id in server.
	 * 
	 * @return the id of the device in server
	 */
	public int getId();

	/**
	 * Sets the device id in server.
	 * 
	 * @param id
	 *            the device id
	 */
	public void setId(int id);
}
