package cern.fesa.model.instance.util;

/**
 * Defines a table dimension.
 */
public interface Dimension {
	/**
	 * Returns the table dimension.
	 * 
	 * @return table dimension
	 */
	public Integer getDimension();

	/**
	 * Returns true only if the dimension is defined wit reference to field.
	 * 
	 * @return true if references field
	 */
	public boolean referencesField();

	/**
	 * Returns true only if reference is set to global field.
	 * 
	 * @return true if global field
	 */
	public boolean isGlobalField();

	/**
	 * Returns the name of the field which is used to dynamically define the
	 * dimension.
	 * 
	 * @return name of the field used for dimension definition
	 */
	public String getFieldName();

	/**
	 * Sets/stores the table dimension.
	 * 
	 * @param value
	 *            the table dimension
	 */
	public void setDimension(Integer value);

	/**
	 * Sets/stores the name of the field which is used to dynamically define the
	 * dimension.
	 * 
	 * @param fieldName
	 *            the name of the field which is used to dynamically define the
	 *            dimension
	 */
	public void setFieldName(String fieldName);

	/**
	 * Sets/stores the global field flag.
	 * 
	 * @param isGlobal
	 *            the global field flag
	 */
	public void setGlobalField(boolean isGlobal);
}
