package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.EventInstanceType;

import java.util.Collection;

/**
 * <p>
 * Event instance interface.
 * <p>
 * A logical event of a FESA class with its event configurations; every device maps the event to one of them.
 * <p>
 */

public interface EventInstance {

	/**
	 * @return The event name
	 */
	public String getName();

	/**
	 * @return The instance type (timing, timer...) of the event
	 */
	public EventInstanceType getEventType();

	/**
	 * @return The FESA class instance this event belongs to
	 */
	public FesaClassInstance getFesaClassInstance();

	/**
	 * @return The event configurations of the event
	 */
	public Collection<EventConfig<?>> getEventConfigs();

	/**
	 * @param eventConfigName
	 *            name of the event configuration
	 * @return The event configuration with the given name, or null
	 */
	public EventConfig<?> getEventConfig(String eventConfigName);

	/**
	 * @return The reference id of the event, or null
	 */
	public String getIdRef();

	/**
	 * @return The name devices refer to when they do not use the event
	 */
	public String getUnusedEventConfigName();

	/**
	 * @param name
	 *            the event name
	 */
	public void setName(String name);

	/**
	 * @param type
	 *            the instance type of the event
	 */
	public void setEventType(EventInstanceType type);

	/**
	 * @param classInstance
	 *            the FESA class instance this event belongs to
	 */
	public void setFesaClassInstance(FesaClassInstance classInstance);

	/**
	 * Adds an event configuration.
	 * 
	 * @param eventConfig
	 *            the event configuration
	 */
	public void addEventConfig(EventConfig<?> eventConfig);

	/**
	 * Removes an event configuration, and its mapping from the devices.
	 * 
	 * @param eventConfig
	 *            the event configuration
	 */
	public void removeEventConfig(EventConfig<?> eventConfig);

	/**
	 * @param idRef
	 *            the reference id, or null
	 */
	public void setIdRef(String idRef);

	/**
	 * @param unusedEventName
	 *            the name devices refer to when they do not use the event
	 */
	public void setUnusedEventConfigName(String unusedEventName);

	/**
	 * @return The XML String representation of the object according to specified schema
	 */
	public String toXMLString();
}
