package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.util.DeviceBaseConfigurationField;
import cern.fesa.model.instance.util.DeviceFieldCategory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A base configuration field: an element of the device configuration that has only attributes. Its value is the
 * attribute <code>value</code>, its reference id the attribute <code>idref</code>.
 */
public class DefaultDeviceBaseConfigurationField implements DeviceBaseConfigurationField {

	private static final String VALUE_ATTR = "value";
	private static final String IDREF_ATTR = "idref";

	private String name;
	private DeviceInstance deviceInstance;
	/**
	 * A base field starts in the configuration category until setCategory changes it.
	 */
	private DeviceFieldCategory category = DeviceFieldCategory.CONFIGURATION;

	/* attributes in the order of the instance file */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	public DefaultDeviceBaseConfigurationField(String name, DeviceInstance device) {
		setName(name);
		setDeviceInstance(device);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValueAsString() {
		// Null when the attribute is absent, unlike getValue("value"), which gives an empty
		// string.
		return attributes.get(VALUE_ATTR);
	}

	@Override
	public String getIdRef() {
		return attributes.get(IDREF_ATTR);
	}

	@Override
	public DeviceInstance getDeviceInstance() {
		return deviceInstance;
	}

	@Override
	public DeviceFieldCategory getCategory() {
		return category;
	}

	@Override
	public List<String> getAttributes() {
		// A copy of the attribute names in file order; changing the list does not change the
		// field.
		return new ArrayList<String>(attributes.keySet());
	}

	/**
	 * @return the value of the attribute, or an empty string when the field does not have it
	 */
	@Override
	public String getValue(String name) {
		return attributes.getOrDefault(name, "");
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setValue(String value) {
		setOrRemoveAttribute(VALUE_ATTR, value);
	}

	@Override
	public void setIdRef(String idRef) {
		setOrRemoveAttribute(IDREF_ATTR, idRef);
	}

	@Override
	public void setDeviceInstance(DeviceInstance device) {
		this.deviceInstance = device;
	}

	@Override
	public void setCategory(DeviceFieldCategory category) {
		this.category = category;
	}

	@Override
	public void setAttribute(String name, String value) {
		// Putting an existing name keeps its place in the element; a new name goes last.
		attributes.put(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/**
	 * A null value removes the attribute, so toXMLString leaves it out instead of writing "null".
	 */
	private void setOrRemoveAttribute(String name, String value) {
		if (value == null) {
			removeAttribute(name);
		} else {
			setAttribute(name, value);
		}
	}

	/**
	 * Returns the field element without indentation; the device instance indents it.
	 */
	@Override
	public String toXMLString() {
		StringBuilder sb = new StringBuilder("<" + getName());
		for (Map.Entry<String, String> attr : attributes.entrySet()) {
			// Values are written as stored, without escaping, e.g. name "f" with value "1" gives
			// <f value="1"/>.
			sb.append(String.format(" %s=\"%s\"", attr.getKey(), attr.getValue()));
		}
		return sb.append("/>\n").toString();
	}
}
