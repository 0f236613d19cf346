package cern.fesa.model.instance.util;

/**
 * Defines a table dimension used by the dimension interface.
 */
public interface DimensionAPI {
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
}
