package cern.fesa.model.instance.util;

import java.util.List;

/**
 * This interface groups all low level configuration fields that have no values
 * (only simple nodes with just attributes).<br/>
 * 
 * 
 */
public interface DeviceBaseConfigurationFieldAPI {

	/**
	 * Returns the name.
	 * 
	 * @return name
	 */
	public String getName();

	/**
	 * Returns a list of all attributes names that are defined for this
	 * configuration field.
	 * 
	 * @return list list of all attribute names
	 */
	public List<String> getAttributes();

	/**
	 * Returns the value of an attribute.
	 * 
	 * @param attribute
	 *            name of the attribute
	 * @return attribute's value as a {@link String}
	 */
	public String getValue(String attribute);

	/**
	 * Provides an XML-formatted string representation.
	 * 
	 * @return XML string
	 */
	public String toXMLString();
}
