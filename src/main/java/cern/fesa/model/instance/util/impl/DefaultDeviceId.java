/*
 * Mutable holder of a device's integer id, set at construction and changeable through setId.
 */
package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.util.DeviceId;

public class DefaultDeviceId implements DeviceId {

	private int id;

	public DefaultDeviceId(int id) {
		setId(id);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}
}
