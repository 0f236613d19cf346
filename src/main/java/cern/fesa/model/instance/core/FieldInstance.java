package cern.fesa.model.instance.core;

/**
 * <p>
 * Field instance interface.
 * <p>
 * A field of an instance file: its name, its value and its priority reference id.
 * <p>
 */

public interface FieldInstance {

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
	 * Sets the name of the field.
	 * 
	 * @param name
	 *            the field name
	 */
	public void setName(String name);

	/**
	 * Sets the value of the field.
	 * 
	 * @param value
	 *            the value as it is written in the instance file
	 */
	public void setValue(String value);

	/**
	 * Sets the reference id of the field.
	 * 
	 * @param idRef
	 *            the reference id, or null
	 */
	public void setIdRef(String idRef);

	/**
	 * @return The XML String representation of the object according to specified schema
	 */
	public String toXMLString();
}
