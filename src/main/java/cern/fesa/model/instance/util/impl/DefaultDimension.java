package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.util.Dimension;

/**
 * A table dimension is either a fixed value or a field name. referencesField decides which, so
 * once a field name is set it takes precedence over any fixed value.
 */
public class DefaultDimension implements Dimension {

	private Integer dimension;
	private String fieldName;
	private boolean globalField;

	/**
	 * Creates a dimension with a fixed value.
	 * 
	 * @param value
	 *            the table dimension
	 */
	public DefaultDimension(int value) {
		setDimension(value);
	}

	/**
	 * Creates a dimension given by a configuration field of the device.
	 * 
	 * @param configFieldRef
	 *            name of the configuration field
	 */
	public DefaultDimension(String configFieldRef) {
		this(configFieldRef, false);
	}

	/**
	 * Creates a dimension given by a configuration field of the device or of the global instance.
	 * 
	 * @param fieldRef
	 *            name of the field
	 * @param global
	 *            true if the field belongs to the global instance
	 */
	public DefaultDimension(String fieldRef, boolean global) {
		setFieldName(fieldRef);
		setGlobalField(global);
	}

	@Override
	public Integer getDimension() {
		return dimension;
	}

	@Override
	public boolean referencesField() {
		// A null field name means a fixed dimension, and the global flag is then ignored.
		return fieldName != null;
	}

	@Override
	public boolean isGlobalField() {
		return globalField;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public void setDimension(Integer value) {
		this.dimension = value;
	}

	@Override
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public void setGlobalField(boolean isGlobal) {
		this.globalField = isGlobal;
	}

	/**
	 * Returns the attribute of the dimension element, as it is written in the instance file.
	 */
	@Override
	public String toString() {
		if (!referencesField()) {
			// A fixed dimension with no value prints value="null", because %d formats a null
			// argument as the text null.
			return String.format("value=\"%d\"", getDimension());
		}
		// A global field uses its own attribute name, e.g. global-config-field-name-ref="n"
		// instead of config-field-name-ref="n".
		return String.format("%s=\"%s\"", isGlobalField() ? "global-config-field-name-ref" : "config-field-name-ref",
				getFieldName());
	}
}
