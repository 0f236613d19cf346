package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.RollingBufferAPI;
import cern.fesa.model.instance.util.ThreadAPI;

import java.util.Collection;

/**
 * <p>
 * FESA class instance API interface.
 * <p>
 * Read-only view of the instantiation of one FESA class in a deploy unit.
 * <p>
 */

public interface FesaClassInstanceAPI {

	/**
	 * @return The name of the FESA class
	 */
	public String getName();

	/**
	 * @return The rolling buffer configuration, or null
	 */
	public RollingBufferAPI getRollingBuffer();

	/**
	 * @return The client notification threads of the class
	 */
	public Collection<? extends ThreadAPI> getClientNotificationThreads();

	/**
	 * @return The custom event source threads of the class
	 */
	public Collection<? extends ThreadAPI> getCustomEventSourceThreads();

	/**
	 * @return The on demand event source threads of the class
	 */
	public Collection<? extends ThreadAPI> getOnDemandEventSourceThreads();

	/**
	 * @return The XML String representation of the object according to specified schema
	 */
	public String toXMLString();
}
