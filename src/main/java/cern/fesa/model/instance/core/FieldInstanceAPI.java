package cern.fesa.model.instance.core;

/**
 * <p>
 * Field instance API interface.
 * <p>
 * Read-only view of a field with its name, value and priority reference id.
 * <p>
 */

public interface FieldInstanceAPI {

	/**
	 * @return The name of the field
	 */
	public String getName();

	/**
	 * @return The value of the field as it is written in the instance file
	 */
	public String getValueAsString();

	/**
	 * @return The reference id of the field, or null
	 */
	public String getIdRef();

	/**
	 * @return The XML String representation of the object according to specified schema
	 */
	public String toXMLString();
}
