package cern.fesa.model.instance.util;

/**
 * Enumeration of the kinds of multi-dimensional fields: an array (one or two dimensions) or a function (list).
 */
public enum MultiDimensionalFieldType {
	/**
	 * Kind stored through setFieldType of a multi-dimensional field instance.
	 */
	ARRAY,
	FUNCTION
}
