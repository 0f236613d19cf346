package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.util.Accelerator;

/**
 * The accelerator of a device: a base configuration field whose value is its attribute <code>value</code>.
 */
public class DefaultAccelerator extends DefaultDeviceBaseConfigurationField implements Accelerator {

	public DefaultAccelerator(String name, DeviceInstance device) {
		super(name, device);
	}

	@Override
	public String getValue() {
		// Read as it is stored; a field without the attribute gives an empty string, not null.
		return getValue("value");
	}
}
