package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.ForwardingEventAPI;

import java.util.Collection;

/**
 * <p>
 * Generic event configuration API interface.
 * <p>
 * Every event specifies the event generation parameters and has a name
 * <p>
 */

public interface EventConfigAPI {

	/**
	 * @return The name of the event configuration
	 */
	public String getName();

	/**
	 * @return The events forwarded to other classes
	 */
	public Collection<? extends ForwardingEventAPI> getForwardingEvents();

	/**
	 * @return The XML String representation of the object according to specified schema
	 */
	public String toXMLString();
}
