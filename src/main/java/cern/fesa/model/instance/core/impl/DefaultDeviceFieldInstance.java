/*
 * A device field that adds two plain settable references on top of the name and initial value kept
 * by its parent class: a category and the owning device.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.DeviceFieldInstance;
import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.util.DeviceFieldCategory;

public class DefaultDeviceFieldInstance extends DefaultFieldInstance implements DeviceFieldInstance{

	private DeviceInstance deviceInstance;
	
	private DeviceFieldCategory category;
	
	/**
	 * Category and device pass through the overridable setters, so a subclass that overrides them
	 * also sees the values given here.
	 */
	public DefaultDeviceFieldInstance(String name, String initialValue, DeviceFieldCategory category, DeviceInstance device) {
		super(name, initialValue);
		setCategory(category);
		setDeviceInstance(device);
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
	public void setDeviceInstance(DeviceInstance device) {
		deviceInstance = device;
	}

	@Override
	public void setCategory(DeviceFieldCategory category) {
		this.category = category;
		
	}

	
}
