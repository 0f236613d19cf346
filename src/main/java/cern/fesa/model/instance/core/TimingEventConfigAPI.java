package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.TimingEventAPI;

import java.util.Collection;

/**
 * <p>
 * Generic event configuration interface.
 * <p>
 * Every event specifies the event generation parameters and has a name
 * <p>
 */

public interface TimingEventConfigAPI extends EventConfigAPI {
	
	/**
	 * Gets list of the timing events specified
	 * @return Timing events.
	 */
	public Collection<? extends TimingEventAPI> getTimingEvents();
	
}
