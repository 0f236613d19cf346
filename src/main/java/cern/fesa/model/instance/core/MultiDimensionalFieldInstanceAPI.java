package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.DimensionAPI;
import cern.fesa.model.instance.util.MultiDimensionalFieldType;

import java.util.List;

/**
 * Read-only view of a field that has dimensions. getDimensions holds one descriptor per dimension
 * of the field.
 */
public  interface MultiDimensionalFieldInstanceAPI extends FieldInstanceAPI {
	
	/**
	 * @return The list with the descriptor of all the dimensions of the field
	 */
	public List<? extends DimensionAPI> getDimensions();
	
	/**
	 * @return The Field Type (e.g. STATIC, CIRCULAR, DYNAMIC) of this Field
	 */
	public MultiDimensionalFieldType getFieldType();
	
	/**
	 * @return The XML String representation of the object according to specified schema
	 */
	public String toXMLString();


}
