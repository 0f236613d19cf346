package cern.fesa.model.instance.util;

/**
 * An API interface for a client notification thread forwarding event.
 * 
 * 
 */
public interface ForwardingEventAPI {
	/**
	 * Gets the class name.
	 * 
	 * @return the class name used for finding target event
	 */
	public String getClassName();

	/**
	 * Gets the event configuration name.
	 * 
	 * @return event configuration name
	 */
	public String getEventConfigurationName();
}
