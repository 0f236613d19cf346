/*
 * Holds the fixed XML element and attribute names that the instance model reads and writes, all as
 * public static final strings. The EventInstanceType enum uses five of them as its text form. Each
 * value is matched exactly and is case-sensitive, so editing a string changes which XML nodes are
 * recognised and produced.
 */
package cern.fesa.model.instance.serialize;

/**
 * This Class stores all XML based constants
 * 
 * 
 * 
 */
public class InstanceConstants {
	public static final String INFORMATION_TAG = "information";
	public static final String PRIO_MANAGEMENT_TAG = "prio-management";
	public static final String DEPLOY_UNIT_TAG = "deploy-unit";
	public static final String CLASSES_TAG = "classes";
	public static final String ROLLING_BUFFER_TAG = "rolling-buffer";
	public static final String DEPTH_ATTR = "depth";
	public static final String EVENTS_MAPPING_TAG = "events-mapping";

	/**
	 * Both the tag constants and the attribute constants below are bare local names. The only
	 * prefixed name in this class is the schema-location attribute.
	 */
	public static final String DEVICE_INSTANCE_TAG = "device-instance";
	public static final String NAME_ATTR = "name";
	public static final String STATE_ATTR = "state";
	/**
	 * This value is upper case, while the idref attribute below is lower case. Names must keep
	 * this exact case to match.
	 */
	public static final String ID_ATTR = "ID";
	public static final String IDREF_ATTR = "idref";

	public static final String EVENT_CONFIGURATION_TAG = "event-configuration";
	/**
	 * TIMING_TAG, TIMER_TAG, ON_SUBSCRIPTION_TAG, ON_DEMAND_TAG and CUSTOM_TAG are the values that
	 * EventInstanceType.toString returns. EventInstanceType.getEnum compares input against them
	 * with equals, so "timing" would not match "Timing" and would throw IllegalArgumentException.
	 */
	public static final String TIMING_TAG = "Timing";
	public static final String TIMER_TAG = "Timer";
	public static final String HARDWARE_EVENT_TAG = "hardware-event";
	public static final String TIMER_EVENT_TAG = "timer-event";
	public static final String PERIOD_ATTR = "period";
	public static final String CLIENT_NOTIFICATION_THREADS_TAG = "client-notification-threads";
	public static final String CUSTOM_EVENT_SOURCES_TAG = "custom-event-sources";
	public static final String ON_DEMAND_EVENT_SOURCES = "on-demand-event-sources";

	public static final String PRIO_ATTR = "prio";
	public static final String AFFINITY_ATTR = "affinity";

	public static final String CONCURRENCY_LAYERS_TAG = "concurrency-layers";
	public static final String COMMON_EVENT_SOURCES_TAG = "common-event-sources";
	public static final String COMMON_MANAGEMENT_THREADS_TAG = "common-management-threads";
	public static final String DEPLOY_UNIT_NAME_TAG = "deploy-unit-name";
	public static final String DEPLOY_UNIT_VERSION_TAG = "deploy-unit-version";
	public static final String FEC_NAME_TAG = "fec-name";
	public static final String SERVER_NAME_TAG = "server-name";
	public static final String TIMESTAMP_TAG = "timestamp";
	public static final String FESA_VERSION_TAG = "fesa-version";
	/**
	 * VALUE_TAG and VALUE_ATTR hold the same text, "value". One names an element and the other an
	 * attribute, so changing one does not change the other.
	 */
	public static final String VALUE_TAG = "value";
	public static final String CONFIGURATION_TAG = "configuration";
	public static final String ACQUISTION_TAG = "acquisition";
	public static final String SETTING_TAG = "setting";
	public static final String DESCRIPTION_TAG = "description";
	/**
	 * These camel-case tags differ in spelling from the hyphenated attributes further down. For
	 * example, hostName here and host-name in HOST_NAME_ATTR are distinct strings that are not
	 * interchangeable.
	 */
	public static final String TIMING_DOMAIN_TAG = "timingDomain";
	public static final String ACCELERATOR_TAG = "accelerator";
	public static final String ACCELRATOR_ZONE_TAG = "acceleratorZone";
	public static final String MAIN_MUX_CRITERION_TAG = "mainMuxCriterion";
	public static final String HOST_NAME_TAG = "hostName";
	public static final String LOGICAL_ADDRESS_TAG = "logicalAddress";

	public static final String GLOBAL_INSTANCE_TAG = "global-instance";
	public static final String UNUSED_EVENT_CONFIGURATION_TAG = "unused-event-configuration";
	public static final String EVENT_CONFIGURATION_REF_TAG = "event-configuration-ref";
	/**
	 * This is the tag behind EventInstanceType.ON_DEMAND. ON_DEMAND_EVENT_SOURCE_REF_TAG is a
	 * separate element name.
	 */
	public static final String ON_DEMAND_TAG = "OnDemand";
	public static final String ON_DEMAND_EVENT_SOURCE_REF_TAG = "on-demand-event-source-ref";
	public static final String TIMING_DOMAIN_DATA_TAG = "timing-domain-data";
	public static final String CUSTOM_TAG = "Custom";
	public static final String CUSTOM_EVENT_ATTR = "custom-event";
	public static final String ON_SUBSCRIPTION_TAG = "OnSubscription";

	public static final String FORWARD_EVENT_TAG = "forward-event";
	public static final String EVENT_CLASS_NAME_ATTR = "event-class-name";
	/**
	 * This has the same text as EVENT_CONFIGURATION_TAG. The two differ only in whether they are
	 * used as an element or an attribute name.
	 */
	public static final String EVENT_CONFIGURATION_ATTR = "event-configuration";
	/**
	 * The xsi prefix is part of the string itself, so any lookup or write using this constant
	 * works with the prefixed attribute name as written.
	 */
	public static final String NAMESPACE_SCHEMA_LOCATION_ATTR = "xsi:noNamespaceSchemaLocation";
	public static final String ON_SUBSCRIPTION_EVENT_TAG = "on-subscription-event";
	public static final String CONTEXT_ATTR = "context";
	public static final String DEVICE_ATTR = "device";
	public static final String PROPERTY_ATTR = "property";

	/**
	 * DIM_TAG, DIM1_TAG and DIM2_TAG are separate element names. Code selects one of them by
	 * string, so renaming any of them breaks reading of the dimensions they denote.
	 */
	public static final String DIM_TAG = "dim";
	public static final String DIM1_TAG = "dim1";
	public static final String DIM2_TAG = "dim2";
	public static final String NUMBER_OF_FUNCTIONS_TAG = "number-of-functions";
	public static final String NUMBER_OF_POINTS_TAG = "number-of-points";
	public static final String VALUE_ATTR = "value";
	public static final String CONFIG_FIELD_NAME_REF_ATTR = "config-field-name-ref";
	public static final String GLOBAL_CONFIG_FIELD_NAME_REF_ATTR = "global-config-field-name-ref";

	/**
	 * These attribute names are hyphenated lower case. host-name is distinct from the hostName tag
	 * defined above.
	 */
	public static final String HOST_NAME_ATTR = "host-name";
	public static final String PORT_NUMBER_ATTR = "port-number";
	public static final String CHANNEL_ATTR = "channel";
	public static final String LOGICAL_UNIT_NUMBER_ATTR = "logical-unit-number";
	public static final String MODULE_TYPE_ATTR = "module-type";
}
