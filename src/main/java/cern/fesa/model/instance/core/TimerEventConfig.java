package cern.fesa.model.instance.core;

import cern.fesa.model.instance.util.TimerEventElement;

/**
 * <p>
 * Generic event configuration interface.
 * <p>
 * Every event specifies the event generation parameters and has a name
 * <p>
 */

public interface TimerEventConfig extends EventConfig<TimerEventElement> {

	
}
