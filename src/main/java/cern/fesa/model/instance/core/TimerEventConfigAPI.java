package cern.fesa.model.instance.core;

import java.util.Collection;

/**
 * <p>
 * Generic event configuration interface.
 * <p>
 * Every event specifies the event generation parameters and has a name
 * <p>
 */

public interface TimerEventConfigAPI extends EventConfigAPI {
	
	/**
	 * Gets list of the timer periods specified
	 * @return Timer periods.
	 */
	public Collection<Integer> getPeriods();
	
}
