package cern.fesa.model.instance.util;

import cern.fesa.model.instance.serialize.InstanceConstants;

/**
 * Enumeration which stores possible instance types of events. 
 * One event of instance type {@link #TIMING} is an event which is described as an instance of {@link TimingEvent} etc. 
 */
public enum EventInstanceType {
	
	/**
	 * Each constant carries its XML tag from InstanceConstants as its string form.
	 */
	TIMING(InstanceConstants.TIMING_TAG),
	TIMER(InstanceConstants.TIMER_TAG),
	ON_SUBSCRIPTION(InstanceConstants.ON_SUBSCRIPTION_TAG),
	ON_DEMAND(InstanceConstants.ON_DEMAND_TAG),
	CUSTOM(InstanceConstants.CUSTOM_TAG);
	
	private String tag;
	
	private EventInstanceType(String tag){
		this.tag = tag;
	}
	
	/**
	 * Returns the tag, so TIMING prints as "Timing"; valueOf cannot parse this form, so use
	 * getEnum.
	 */
	@Override
	public String toString() {
		return tag;
	}
	
	/**
	 * Gets the enum value for a string name.
	 * 
	 * @param value
	 *            the string name
	 * @return the enum value for the given string name
	 */
	public static EventInstanceType getEnum(String value) {
		// Exact, case-sensitive match on the tag; unknown or null input throws
		// IllegalArgumentException.
		for(EventInstanceType v : values())
			if(v.toString().equals(value)) return v;
		throw new IllegalArgumentException();
	}
}
