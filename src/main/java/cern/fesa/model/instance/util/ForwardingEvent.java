package cern.fesa.model.instance.util;

/**
 * An interface for a forwarding event.
 * 
 * 
 */
public interface ForwardingEvent {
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
	
	/**
	 * Sets the class name used for resolving the target event.
	 * 
	 * @param className
	 *            the class name for resolving the target event
	 */
	public void setClassName(String className);
	
	/**
	 * Sets the event configuration name used for resolving the target event.
	 * 
	 * @param name
	 *            the event configuration name for resolving the target event
	 */
	public void setEventConfigurationName(String name);
}
