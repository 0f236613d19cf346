package cern.fesa.model.instance.util;

import cern.fesa.model.instance.core.DeviceFieldInstance;

import java.util.List;

/**
 * This interface groups all low level configuration fields that have no values and were only simple nodes with just attributes.<br/>
 * These fields extend {@link DeviceFieldInstance}.<br/>
 * 
 * 
 */
public interface DeviceBaseConfigurationField extends DeviceFieldInstance {

	/**
	 * Returns every attribute name for this field.
	 * 
	 * @return attribute names as a {@link String} list
	 */
	public List<String> getAttributes();

	/**
	 * Retrieves value of an attribute.
	 * 
	 * @param name
	 *            attribute name
	 * @return value of the attribute as a {@link String}
	 */
	public String getValue(String name);

	/**
	 * Adds a new attribute or modifies an existing one, depending on whether it
	 * already exists for this field.
	 * 
	 * @param name
	 *            name of the attribute
	 * @param value
	 *            value of the attribute
	 */
	public void setAttribute(String name, String value);

	/**
	 * Removes an attribute from this field, if it already existed.
	 * 
	 * @param name
	 *            name of the attribute to remove
	 */
	public void removeAttribute(String name);
}
