package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.EventConfigElement;
import cern.fesa.model.instance.util.ForwardingEvent;

import java.util.Collection;

/**
 * <p>
 * Generic event configuration interface.
 * <p>
 * Every event specifies the event generation parameters and has a name
 * <p>
 */

public interface EventConfig<T extends EventConfigElement> {

	/**
	 * @return The name of the event configuration
	 */
	public String getName();

	/**
	 * @return The event this configuration belongs to
	 */
	public EventInstance getEventInstance();

	/**
	 * @return The events forwarded to other classes
	 */
	public Collection<ForwardingEvent> getForwardingEvents();

	/**
	 * @return The elements (event sources) of the configuration
	 */
	public Collection<T> getElements();

	/**
	 * Sets the name of the event configuration.
	 * 
	 * @param name
	 *            the name
	 */
	public void setName(String name);

	/**
	 * Sets the event this configuration belongs to.
	 * 
	 * @param eventInstance
	 *            the event
	 */
	public void setEventInstance(EventInstance eventInstance);

	/**
	 * Adds a forwarding event.
	 * 
	 * @param event
	 *            the forwarding event
	 */
	public void addForwardingEvent(ForwardingEvent event);

	/**
	 * Removes a forwarding event.
	 * 
	 * @param event
	 *            the forwarding event
	 */
	public void removeForwardingEvent(ForwardingEvent event);

	/**
	 * Adds an element.
	 * 
	 * @param element
	 *            the element
	 */
	public void addElement(T element);

	/**
	 * Removes an element.
	 * 
	 * @param element
	 *            the element
	 */
	public void removeElement(T element);

	/**
	 * @return The XML String representation of the object according to specified schema
	 */
	public String toXMLString();
}
