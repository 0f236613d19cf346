package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.util.AcceleratorZone;

/**
 * The accelerator zone of a device: a base configuration field whose value is its attribute <code>value</code>.
 */
public class DefaultAcceleratorZone extends DefaultDeviceBaseConfigurationField implements AcceleratorZone {

	public DefaultAcceleratorZone(String name, DeviceInstance device) {
		super(name, device);
	}

	@Override
	public String getValue() {
		// Read as it is stored; a zone field without the attribute gives an empty string, not
		// null.
		return getValue("value");
	}
}
