/*
 * Looks up a device of a class by name, and deep-copies a device. cloneDevice builds a new
 * instance of the same kind and copies the id, state, field tags and event mappings. Two private
 * helpers copy the base configuration fields and the fields, binding each copy to the new device.
 * Event mappings are passed on as the same key and value objects.
 */
package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.core.DeviceFieldInstance;
import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.EventConfig;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.GlobalDeviceInstance;
import cern.fesa.model.instance.core.MultiDimensionalFieldInstance;
import cern.fesa.model.instance.core.impl.DefaultDeviceFieldInstance;
import cern.fesa.model.instance.core.impl.DefaultDeviceInstance;
import cern.fesa.model.instance.core.impl.DefaultGlobalDeviceInstance;
import cern.fesa.model.instance.core.impl.DefaultMultiDimensionalFieldInstance;
import cern.fesa.model.instance.util.Accelerator;
import cern.fesa.model.instance.util.AcceleratorZone;
import cern.fesa.model.instance.util.DeviceBaseConfigurationField;
import cern.fesa.model.instance.util.Dimension;
import cern.fesa.model.instance.util.MuxCriterion;
import cern.fesa.model.instance.util.TimingDomain;

import java.util.Map;

/**
 * Helpers on the instance model.
 */
public class InstanceUtils {

	private InstanceUtils() {
	}

	/**
	 * Returns the device instance (or global instance) of a class with the given name.
	 * 
	 * @param classInstance
	 *            the FESA class instance
	 * @param name
	 *            the device name
	 * @return the device, or null if the class has no device with this name
	 */
	public static DeviceInstance getDeviceFromClass(FesaClassInstance classInstance, String name) {
		// Regular devices are searched before the global one, so a regular device wins when both
		// carry the name; a null name matches nothing.
		for (DeviceInstance dev : classInstance.getDeviceInstances()) {
			if (dev.getName().equals(name)) return dev;
		}
		GlobalDeviceInstance global = classInstance.getGlobalDeviceInstance();
		if (global != null && global.getName().equals(name)) return global;
		return null;
	}

	/**
	 * Copies a device instance with its id, state, base fields, fields and event mappings. The copy belongs to the
	 * same class but is not added to it.
	 * 
	 * @param device
	 *            the device to copy
	 * @return the copy
	 */
	public static DeviceInstance cloneDevice(DeviceInstance device) {
		FesaClassInstance classInstance = device.getFesaClassInstance();
		// Checks the global kind first so that a global device is copied as a global device; a
		// regular device becomes a plain DefaultDeviceInstance.
		DefaultDeviceInstance copy = device instanceof GlobalDeviceInstance
				? new DefaultGlobalDeviceInstance(device.getName(), classInstance)
				: new DefaultDeviceInstance(device.getName(), classInstance);

		copy.setState(device.getState());
		// Rebuilds the id from its value, so the two devices do not hold the same id object; a
		// null id stays null.
		copy.setId(device.getId() == null ? null : new DefaultDeviceId(device.getId().getId()));
		if (device instanceof DefaultDeviceInstance) {
			// Field tags are read only from a DefaultDeviceInstance source; other implementations
			// leave the copy's tags untouched.
			copy.getFieldTags().addAll(((DefaultDeviceInstance) device).getFieldTags());
		}

		for (DeviceBaseConfigurationField baseField : device.getBaseConfFields()) {
			copy.addBaseConfField(cloneBaseField(baseField, copy));
		}
		for (DeviceFieldInstance field : device.getFields()) {
			copy.addField(cloneField(field, copy));
		}
		for (Map.Entry<EventInstance, EventConfig<?>> mapping : device.getEventMappings().entrySet()) {
			copy.setEventMapping(mapping.getKey(), mapping.getValue());
		}
		return copy;
	}

	private static DeviceBaseConfigurationField cloneBaseField(DeviceBaseConfigurationField field, DeviceInstance dev) {
		DeviceBaseConfigurationField copy;
		// The order of these checks picks the kind of the copy. A field matching one of the four
		// special interfaces is also installed in the matching slot of the new device, while any
		// other field becomes a plain base field.
		if (field instanceof TimingDomain) {
			copy = new DefaultTimingDomain(field.getName(), dev);
			dev.setTimingDomain((TimingDomain) copy);
		} else if (field instanceof Accelerator) {
			copy = new DefaultAccelerator(field.getName(), dev);
			dev.setAccelerator((Accelerator) copy);
		} else if (field instanceof AcceleratorZone) {
			copy = new DefaultAcceleratorZone(field.getName(), dev);
			dev.setAcceleratorZone((AcceleratorZone) copy);
		} else if (field instanceof MuxCriterion) {
			copy = new DefaultMuxCriterion(field.getName(), dev);
			dev.setMainMuxCriterion((MuxCriterion) copy);
		} else {
			copy = new DefaultDeviceBaseConfigurationField(field.getName(), dev);
		}
		for (String attr : field.getAttributes()) {
			// Attributes are copied after the typed object exists. For example, a timing domain
			// copy gets its "value" attribute back, so its getValue returns the same text as the
			// source.
			copy.setAttribute(attr, field.getValue(attr));
		}
		return copy;
	}

	private static DeviceFieldInstance cloneField(DeviceFieldInstance field, DeviceInstance dev) {
		DeviceFieldInstance copy;
		if (field instanceof MultiDimensionalFieldInstance) {
			MultiDimensionalFieldInstance multi = (MultiDimensionalFieldInstance) field;
			MultiDimensionalFieldInstance multiCopy = new DefaultMultiDimensionalFieldInstance(field.getName(),
					field.getValueAsString(), field.getCategory(), dev, multi.getFieldType());
			for (Dimension d : multi.getDimensions()) {
				// Each dimension is rebuilt either as a reference to a field, keeping the name and
				// the global flag, or from its direct dimension value.
				multiCopy.addDimension(d.referencesField() ? new DefaultDimension(d.getFieldName(), d.isGlobalField())
						: new DefaultDimension(d.getDimension()));
			}
			copy = multiCopy;
		} else {
			copy = new DefaultDeviceFieldInstance(field.getName(), field.getValueAsString(), field.getCategory(), dev);
		}
		copy.setIdRef(field.getIdRef());
		return copy;
	}
}
