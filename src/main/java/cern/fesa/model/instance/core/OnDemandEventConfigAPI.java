package cern.fesa.model.instance.core;

import java.util.Collection;

/**
 * <p>
 * Generic event configuration interface.
 * <p>
 * Every event specifies the event generation parameters and has a name
 * <p>
 */

public interface OnDemandEventConfigAPI extends EventConfigAPI {
	
	/**
	 *  Gets list of the OnDemand events names specified
	 * @return OnDemand event names.
	 */
	public Collection<String> getEventNames();

}
