package cern.fesa.model.instance.util;

/**
 * Interface for the thread configuration element.
 */
public interface Thread {
	
	/**
	 * Gets the thread name.
	 * 
	 * @return the thread name
	 */
	public String getName();
	
	/**
	 * Gets the thread priority.
	 * 
	 * @return the thread priority
	 */
	public Integer getPriority();
	
	/**
	 * Gets the thread affinity mask.
	 * 
	 * @return the thread affinity
	 */
	public Long getAffinity();
	
	/**
	 * Gets the thread priority reference id.
	 * 
	 * @return the id of the priority management thread
	 */
	public String getIdRef();
	
	/**
	 * Provides an XML-formatted string representation.
	 * 
	 * @param indent
	 *            the indentation level
	 * @return a xml string
	 */
	public String toXMLString(int indent);
	
	/**
	 * Sets the thread name.
	 * 
	 * @param name
	 *            the thread name
	 */
	public void setName(String name);

	/**
	 * Sets the thread priority.
	 * 
	 * @param priority
	 *            the thread priority
	 */
	public void setPriority(Integer priority);
	
	/**
	 * Sets the thread affinity mask.
	 * 
	 * @param affinity
	 *            the thread affinity
	 */
	public void setAffinity(Long affinity);
	
	/**
	 * Sets the thread priority reference id.
	 * 
	 * @param idRef
	 *            the thread priority reference id
	 */
	public void setIdRef(String idRef);
}
