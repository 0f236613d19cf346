package cern.fesa.model.instance.util;

/**
 * Interface for the rolling buffer configuration element.
 */
public interface RollingBuffer {
	
	/**
	 * Returns the depth.
	 * 
	 * @return the depth value
	 */
	public int getDepth();
	
	/**
	 * Sets the depth value.
	 * 
	 * @param depth
	 *            the depth value
	 */
	public void setDepth(int depth);
}
