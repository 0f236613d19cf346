/*
 * Stores a rolling buffer's depth as a plain mutable int, taking any value as given.
 */
package cern.fesa.model.instance.util.impl;

import cern.fesa.model.instance.util.RollingBuffer;

public class DefaultRollingBuffer implements RollingBuffer {

	private int depth;

	public DefaultRollingBuffer(int depth) {
		setDepth(depth);
	}

	@Override
	public int getDepth() {
		return depth;
	}

	@Override
	public void setDepth(int depth) {
		this.depth = depth;
	}
}
