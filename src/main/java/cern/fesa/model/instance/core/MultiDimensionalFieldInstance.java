package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.Dimension;
import cern.fesa.model.instance.util.MultiDimensionalFieldType;

import java.util.List;

/**
 * <p>
 * Multi-dimensional field instance interface.
 * <p>
 * A device field which is an array (one or two dimensions) or a function (list).
 * <p>
 */

public interface MultiDimensionalFieldInstance extends DeviceFieldInstance {

	/**
	 * @return The list with the descriptor of all the dimensions of the field
	 */
	public List<Dimension> getDimensions();

	/**
	 * @return The field type (array or function) of this field
	 */
	public MultiDimensionalFieldType getFieldType();

	/**
	 * Adds a dimension after the existing ones.
	 * 
	 * @param dimension
	 *            the dimension descriptor
	 */
	public void addDimension(Dimension dimension);

	/**
	 * Removes a dimension.
	 * 
	 * @param dimensionIndex
	 *            index of the dimension, starting at 0
	 */
	public void removeDimension(int dimensionIndex);

	/**
	 * Sets the field type.
	 * 
	 * @param fieldType
	 *            the field type
	 */
	public void setFieldType(MultiDimensionalFieldType fieldType);
}
