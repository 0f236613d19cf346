/*
 * A device field whose size is given by an ordered list of dimensions and a field type. It is
 * serialized with dimension tags chosen by that type, followed by an optional value.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.MultiDimensionalFieldInstance;
import cern.fesa.model.instance.util.DeviceFieldCategory;
import cern.fesa.model.instance.util.Dimension;
import cern.fesa.model.instance.util.MultiDimensionalFieldType;
import cern.fesa.model.instance.util.impl.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DefaultMultiDimensionalFieldInstance extends
		DefaultDeviceFieldInstance implements MultiDimensionalFieldInstance {
	/**
	 * Order matters: an array dimension's position sets its dimN suffix, and a function
	 * dimension's position sets which tag it becomes.
	 */
	private List<Dimension> dimensions = new ArrayList<Dimension>();
	private MultiDimensionalFieldType fieldType;

	public DefaultMultiDimensionalFieldInstance(String name, String value,
			DeviceFieldCategory category, DeviceInstance deviceInstance,
			MultiDimensionalFieldType fieldType) {
		super(name, value, category, deviceInstance);
		setFieldType(fieldType);
	}

	@Override
	public List<Dimension> getDimensions() {
		return dimensions;
	}

	@Override
	public MultiDimensionalFieldType getFieldType() {
		return fieldType;
	}

	@Override
	public void addDimension(Dimension dimension) {
		this.dimensions.add(dimension);
	}

	@Override
	public void removeDimension(int dimensionIndex) {
		// Removes by index and shifts later dimensions down, which renumbers their dimN tags; an
		// index outside the list throws IndexOutOfBoundsException.
		this.dimensions.remove(dimensionIndex);
	}

	@Override
	public void setFieldType(MultiDimensionalFieldType fieldType) {
		this.fieldType = fieldType;
	}

	@Override
	public String toXMLString() {
		StringBuilder sb = new StringBuilder(String.format("%s<%s%s>\n",
				StringUtils.nbsp(20), getName(), idRef == null ? ""
						: new StringBuilder(" idref=\"").append(getIdRef())
								.append("\"").toString()));

		switch (getFieldType()) {
		case ARRAY:
			// One array dimension yields a plain <dim .../>; two or more yield <dim1 .../>, <dim2
			// .../> and so on, with each Dimension's string form placed after the tag name. Zero
			// dimensions write nothing.
			if (dimensions.size() == 1) {
				sb.append(String.format("%s<dim %s/>\n", StringUtils.nbsp(24),
						dimensions.get(0)));
			} else {
				for (int i = 0; i < dimensions.size(); i++) {
					sb.append(String.format("%s<dim%d %s/>\n",
							StringUtils.nbsp(24), (i + 1), dimensions.get(i)));
				}
			}
			break;
		case FUNCTION:
			// A function with one dimension has only a point count; with two, the first is the
			// function count and the second the point count. Any other size writes no dimension
			// tag.
			if (dimensions.size() == 1) {
				sb.append(String.format("%s<number-of-points %s/>\n",
						StringUtils.nbsp(24), dimensions.get(0)));
			} else if (dimensions.size() == 2) {
				sb.append(String.format("%s<number-of-functions %s/>\n",
						StringUtils.nbsp(24), dimensions.get(0)));
				sb.append(String.format("%s<number-of-points %s/>\n",
						StringUtils.nbsp(24), dimensions.get(1)));
			}
			break;
		}

		// Unlike DefaultFieldInstance, a null value leaves the value element out entirely.
		if (value != null) {
			sb.append(String.format("%s<value>%s</value>\n",
					StringUtils.nbsp(24), getValueAsString()));
		}

		sb.append(String.format("%s</%s>\n", StringUtils.nbsp(20), getName()));
		return sb.toString();
	}
}
