package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.Accelerator;
import cern.fesa.model.instance.util.AcceleratorZone;
import cern.fesa.model.instance.util.DeviceBaseConfigurationField;
import cern.fesa.model.instance.util.DeviceId;
import cern.fesa.model.instance.util.DeviceState;
import cern.fesa.model.instance.util.MuxCriterion;
import cern.fesa.model.instance.util.TimingDomain;

import java.util.Collection;
import java.util.Map;

/**
 * <p>
 * Device instance interface.
 * <p>
 * A device of a FESA class: its attributes, its base configuration fields, its fields and the event configuration
 * it uses for every event of the class.
 * <p>
 */

public interface DeviceInstance extends DataStore<DeviceFieldInstance> {

	/**
	 * @return The configuration fields of the device (base fields excluded)
	 */
	public Collection<DeviceFieldInstance> getConfigurationFields();

	/**
	 * @return The acquisition fields of the device
	 */
	public Collection<DeviceFieldInstance> getAcquisitionFields();

	/**
	 * @return The setting fields of the device
	 */
	public Collection<DeviceFieldInstance> getSettingFields();

	/**
	 * @return The device name
	 */
	public String getName();

	/**
	 * @return The device id in the server, or null
	 */
	public DeviceId getId();

	/**
	 * @return The device state, or null
	 */
	public DeviceState getState();

	/**
	 * @return The event configuration mapped to every event of the class (null when the event is not used)
	 */
	public Map<EventInstance, EventConfig<?>> getEventMappings();

	/**
	 * @return The FESA class instance this device belongs to
	 */
	public FesaClassInstance getFesaClassInstance();

	/**
	 * @return The timing domain base field
	 */
	public TimingDomain getTimingDomain();

	/**
	 * @return The accelerator base field
	 */
	public Accelerator getAccelerator();

	/**
	 * @return The accelerator zone base field, or null
	 */
	public AcceleratorZone getAcceleratorZone();

	/**
	 * @return The main multiplexing criterion base field
	 */
	public MuxCriterion getMainMuxCriterion();

	/**
	 * @return The base configuration fields, in the order of the instance file
	 */
	public Collection<DeviceBaseConfigurationField> getBaseConfFields();

	/**
	 * Adds a base configuration field.
	 * 
	 * @param field
	 *            the base field
	 */
	public void addBaseConfField(DeviceBaseConfigurationField field);

	/**
	 * Sets the device name.
	 * 
	 * @param name
	 *            the device name
	 */
	public void setName(String name);

	/**
	 * Sets the device id in the server.
	 * 
	 * @param id
	 *            the device id, or null
	 */
	public void setId(DeviceId id);

	/**
	 * Sets the device state.
	 * 
	 * @param state
	 *            the device state, or null
	 */
	public void setState(DeviceState state);

	/**
	 * Maps an event of the class to one of its event configurations.
	 * 
	 * @param event
	 *            the event
	 * @param eventConfig
	 *            an event configuration of the event, or null when the device does not use the event
	 */
	public void setEventMapping(EventInstance event, EventConfig<?> eventConfig);

	/**
	 * Sets the FESA class instance this device belongs to.
	 * 
	 * @param classInstance
	 *            the FESA class instance
	 */
	public void setFesaClassInstance(FesaClassInstance classInstance);

	/**
	 * @param timingDomain
	 *            the timing domain base field
	 */
	public void setTimingDomain(TimingDomain timingDomain);

	/**
	 * @param accelerator
	 *            the accelerator base field
	 */
	public void setAccelerator(Accelerator accelerator);

	/**
	 * @param acceleratorZone
	 *            the accelerator zone base field
	 */
	public void setAcceleratorZone(AcceleratorZone acceleratorZone);

	/**
	 * @param mainMuxCriterion
	 *            the main multiplexing criterion base field
	 */
	public void setMainMuxCriterion(MuxCriterion mainMuxCriterion);

	/**
	 * @return The XML String representation of the object according to specified schema
	 */
	public String toXMLString();
}
