package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.OnSubscriptionEventAPI;

import java.util.Collection;

/**
 * <p>
 * Generic event configuration interface.
 * <p>
 * Every event specifies the event generation parameters and has a name
 * <p>
 */

public interface OnSubscriptionEventConfigAPI extends EventConfigAPI {

	/**
	 * Gets list of the OnSubscription events specified
	 * @return OnSubscription events.
	 */
	public Collection<? extends OnSubscriptionEventAPI> getEvents();
	
}
