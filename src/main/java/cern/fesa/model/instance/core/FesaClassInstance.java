package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.RollingBuffer;
import cern.fesa.model.instance.util.Thread;

import java.util.Collection;

/**
 * <p>
 * FESA class instance interface.
 * <p>
 * The instantiation of one FESA class in a deploy unit: its devices, global instance, events, timing domain data
 * and threads.
 * <p>
 */

public interface FesaClassInstance {

	/**
	 * @return The name of the FESA class
	 */
	public String getName();

	/**
	 * @return The rolling buffer configuration, or null
	 */
	public RollingBuffer getRollingBuffer();

	/**
	 * @return The device instances of the class
	 */
	public Collection<DeviceInstance> getDeviceInstances();

	/**
	 * @return The global instance of the class
	 */
	public GlobalDeviceInstance getGlobalDeviceInstance();

	/**
	 * @return The events of the class
	 */
	public Collection<EventInstance> getEventInstances();

	/**
	 * @return The timing domain data of the class
	 */
	public Collection<TimingDomainDataInstance> getTimingDomainData();

	/**
	 * @return The client notification threads of the class
	 */
	public Collection<Thread> getClientNotificationThreads();

	/**
	 * @return The custom event source threads of the class
	 */
	public Collection<Thread> getCustomEventSourceThreads();

	/**
	 * @return The on demand event source threads of the class
	 */
	public Collection<Thread> getOnDemandEventSourceThreads();

	/**
	 * @return The instantiation unit this class belongs to
	 */
	public InstantiationUnit getInstantiationUnit();

	/**
	 * Sets the name of the FESA class.
	 */
	public void setName(String name);

	/**
	 * Sets the rolling buffer configuration; null stands for none, since getRollingBuffer may
	 * return null.
	 */
	public void setRollingBuffer(RollingBuffer rollingBuffer);

	/**
	 * Adds a device instance to the class; removeEventConfig of an event walks these devices to
	 * clear their mappings.
	 */
	public void addDeviceInstance(DeviceInstance deviceInstance);

	public void removeDeviceInstance(DeviceInstance deviceInstance);

	/**
	 * Sets the one global instance, which holds the class-wide fields.
	 */
	public void setGlobalDeviceInstance(GlobalDeviceInstance globalDeviceInstance);

	/**
	 * Adds an event of the class with its event configurations.
	 */
	public void addEventInstance(EventInstance eventInstance);

	public void removeEventInstance(EventInstance eventInstance);

	public void addTimingDomainData(TimingDomainDataInstance data);

	public void removeTimingDomainData(TimingDomainDataInstance data);

	/**
	 * Adds a client notification thread; prioManagementToXMLString writes these threads.
	 */
	public void addClientNotificationThread(Thread clientNotificationThread);

	public void removeClientNotificationThread(Thread clientNotificationThread);

	/**
	 * Adds a custom event source thread.
	 */
	public void addCustomEventSourcesThread(Thread customEventSourceThread);

	public void removeCustomEventSourcesThread(Thread customEventSourceThread);

	/**
	 * Adds an on demand event source thread.
	 */
	public void addOnDemandEventSourcesThread(Thread onDemandEventSourceThread);

	public void removeOnDemandEventSourcesThread(Thread onDemandEventSourceThread);

	/**
	 * Sets the instantiation unit this class belongs to.
	 */
	public void setInstantiationUnit(InstantiationUnit instantiationUnit);

	/**
	 * @return The XML String representation of the class element according to specified schema
	 */
	public String toXMLString();

	/**
	 * @return The XML String representation of the threads of the class in the prio-management element
	 */
	public String prioManagementToXMLString();
}
