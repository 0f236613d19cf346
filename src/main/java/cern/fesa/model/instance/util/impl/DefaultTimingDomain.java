package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.util.TimingDomain;

/**
 * The timing domain of a device: a base configuration field whose value is its attribute <code>value</code>.
 */
public class DefaultTimingDomain extends DefaultDeviceBaseConfigurationField implements TimingDomain {

	public DefaultTimingDomain(String name, DeviceInstance device) {
		super(name, device);
	}

	@Override
	public String getValue() {
		// The timing domain value is the field's "value" attribute, not the field name passed to
		// the constructor.
		return getValue("value");
	}
}
