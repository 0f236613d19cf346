package cern.fesa.model.instance.util;

/**
 * An interface for an on demand event configuration element.
 * 
 * 
 */
public interface OnDemandEventElement extends EventConfigElement {
	/**
	 * Gets the on demand event source reference.
	 * 
	 * @return on demand event source reference
	 */
	public String getEventRef();

	/**
	 * Sets the on demand event source reference.
	 * 
	 * @param value
	 *            on demand event source reference
	 */
	public void setEventRef(String value);
}
