package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.util.MuxCriterion;

/**
 * The main multiplexing criterion of a device: a base configuration field whose value is its attribute <code>value</code>.
 */
public class DefaultMuxCriterion extends DefaultDeviceBaseConfigurationField implements MuxCriterion {

	public DefaultMuxCriterion(String name, DeviceInstance device) {
		super(name, device);
	}

	@Override
	public String getValue() {
		// The criterion value is the field's "value" attribute, which is distinct from the field
		// name passed to the constructor.
		return getValue("value");
	}
}
