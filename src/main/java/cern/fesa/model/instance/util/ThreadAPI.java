package cern.fesa.model.instance.util;

/**
 * API for thread.
 */
public interface ThreadAPI {	
	/**
	 * Returns the thread name.
	 * 
	 * @return thread name
	 */
	public String getName();
	
	/**
	 * Returns the thread priority.
	 * 
	 * @return thread priority
	 */
	public Integer getPriority();
	
	/**
	 * Returns the thread affinity mask.
	 * 
	 * @return thread affinity
	 */
	public Long getAffinity();
	
	/**
	 * Return the id of thread priority definition.
	 * 
	 * @return thread priority definition
	 */
	public String getIdRef();
	
	/**
	 * Provides an XML-formatted string representation.
	 * 
	 * @param index
	 *            represents a level of child elements in the XML tree.
	 * @return XML string
	 */
	public String toXMLString(int index);
}
