package cern.fesa.model.instance.util;

/**
 * API for rolling buffer.
 */
public interface RollingBufferAPI {
	/**
	 * Returns the depth value.
	 * 
	 * @return depth value
	 */
	public int getDepth();
}
