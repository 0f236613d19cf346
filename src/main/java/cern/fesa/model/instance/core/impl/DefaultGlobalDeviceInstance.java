/*
 * A device instance whose type string is "global-instance" and whose event-mapping XML is always
 * empty, set by overriding the parent's two protected hooks.
 */
package cern.fesa.model.instance.core.impl;

import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.GlobalDeviceInstance;

public class DefaultGlobalDeviceInstance extends DefaultDeviceInstance implements
		GlobalDeviceInstance {

	public DefaultGlobalDeviceInstance(String name,
			FesaClassInstance classInstance) {
		super(name, classInstance);
	}

	@Override
	protected String getType() {
		return "global-instance";
	}

	@Override
	protected String eventMappingsToXMLString() {
		return "";
	}
}
