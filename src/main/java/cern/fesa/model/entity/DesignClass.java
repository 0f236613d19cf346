package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The DesignClass represents a FESA class design, backed by its XML model document:
 * <ul>
 *  <li> It contains the different concepts (properties, fields, etc.) declared inside the class.
 * </ul>
 */
public class DesignClass extends FesaEntity {
    public static final String ROOT_TAG = "equipment-model"; //$NON-NLS-1$
    public static final String PRIO_ORDER_ATTR = "prio-order"; //$NON-NLS-1$
    public static final String VALUE_ITEM_TAG = "value-item"; //$NON-NLS-1$
    public static final String MIN_VALUE_ITEM_TAG = "min-value-item"; //$NON-NLS-1$
    public static final String MAX_VALUE_ITEM_TAG = "max-value-item"; //$NON-NLS-1$
    public static final String UNITS_VALUE_ITEM_TAG = "units-value-item"; //$NON-NLS-1$
    public static final String FILTER_ITEM_TAG = "filter-item"; //$NON-NLS-1$
    public static final String SCALAR_TAG = "scalar"; //$NON-NLS-1$
    public static final String ARRAY_TAG = "array"; //$NON-NLS-1$
    public static final String ARRAY2D_TAG = "array2D"; //$NON-NLS-1$
    public static final String BUILTIN_TYPE_ARRAY_TAG = "builtin-type-array"; //$NON-NLS-1$
    public static final String BUILTIN_TYPE_SCALAR_TAG = "builtin-type-scalar"; //$NON-NLS-1$
    public static final String CUSTOM_TYPE_SCALAR_TAG = "custom-type-scalar"; //$NON-NLS-1$
    public static final String CUSTOM_TYPE_ARRAY_TAG = "custom-type-array"; //$NON-NLS-1$
    public static final String CUSTOM_TYPE_ARRAY2D_TAG = "custom-type-array2D"; //$NON-NLS-1$
    public static final String CONSTANT_NAME_REF_ATTR = "constant-name-ref"; //$NON-NLS-1$
    public static final String DATA_TYPE_NAME_REF_ATTR = "data-type-name-ref"; //$NON-NLS-1$
    public static final String ITEM_TAG = "item"; //$NON-NLS-1$
    public static final String SYMBOL_ATTR = "symbol"; //$NON-NLS-1$
    public static final String UNKNOWN_TAG = "UNKNOWN"; //$NON-NLS-1$
    public static final String ON_TAG = "ON"; //$NON-NLS-1$
    public static final String OFF_TAG = "OFF"; //$NON-NLS-1$
    public static final String STANDBY_TAG = "STANDBY"; //$NON-NLS-1$
    public static final String LOCAL_TAG = "LOCAL"; //$NON-NLS-1$
    public static final String CUSTOM_STATE_TAG = "custom-state"; //$NON-NLS-1$
    public static final String FAULT_SEVERITY_BUILTIN_TYPE = "FaultSeverity"; //$NON-NLS-1$
    public static final String INFO_TAG = "INFO"; //$NON-NLS-1$
    public static final String WARNING_TAG = "WARNING"; //$NON-NLS-1$
    public static final String ERROR_TAG = "ERROR"; //$NON-NLS-1$
    public static final String CRITICAL_TAG = "CRITICAL"; //$NON-NLS-1$
    public static final String ENUM_TAG = "enum"; //$NON-NLS-1$
    public static final String STATE_ENUM_TAG = "state-enum"; //$NON-NLS-1$
    public static final String BIT_ENUM_16BITS_TAG = "bit-enum-16bits"; //$NON-NLS-1$
    public static final String BIT_ENUM_32BITS_TAG = "bit-enum-32bits"; //$NON-NLS-1$
    public static final String STRUCT_TAG = "struct"; //$NON-NLS-1$
    public static final String STRUCT_ITEM_TAG = "struct-item"; //$NON-NLS-1$
    public static final String FUNCTION_TAG = "function"; //$NON-NLS-1$
    public static final String FUNCTION_LIST_TAG = "function-list"; //$NON-NLS-1$
    public static final String MIN_TAG = "min"; //$NON-NLS-1$
    public static final String MAX_TAG = "max"; //$NON-NLS-1$
    public static final String DEFAULT_TAG = "default"; //$NON-NLS-1$
    public static final String VARIABLE_NUMBER_OF_POINTS_TAG = "variable-number-of-points"; //$NON-NLS-1$
    public static final String VARIABLE_NUMBER_OF_FUNCTIONS_TAG = "variable-number-of-functions"; //$NON-NLS-1$
    public static final String VARIABLE_DIM_TAG = "variable-dim"; //$NON-NLS-1$
    public static final String VARIABLE_DIM1_TAG = "variable-dim1"; //$NON-NLS-1$
    public static final String VARIABLE_DIM2_TAG = "variable-dim2"; //$NON-NLS-1$
    public static final String DIM_TAG = "dim"; //$NON-NLS-1$
    public static final String DIM1_TAG = "dim1"; //$NON-NLS-1$
    public static final String DIM2_TAG = "dim2"; //$NON-NLS-1$
    public static final String NUMBER_OF_POINTS_TAG = "number-of-points"; //$NON-NLS-1$
    public static final String CUSTOM_CONSTANT_NUMBER_OF_POINTS_TAG = "custom-constant-number-of-points"; //$NON-NLS-1$
    public static final String CUSTOM_CONSTANT_NUMBER_OF_FUNCTIONS_TAG = "custom-constant-number-of-functions"; //$NON-NLS-1$
    public static final String NUMBER_OF_FUNCTIONS_TAG = "number-of-functions"; //$NON-NLS-1$
    public static final String MEANING_TAG = "meaning"; //$NON-NLS-1$
    public static final String ASSOCIATION_TAG = "association"; //$NON-NLS-1$
    public static final String COMPOSITION_TAG = "composition"; //$NON-NLS-1$
    public static final String INHERITANCE_TAG = "inheritance"; //$NON-NLS-1$
    public static final String INFORMATION_TAG = "information"; //$NON-NLS-1$
    public static final String IMPLEMENTATION_TAG = "implementation"; //$NON-NLS-1$
    public static final String MULTITHREADED_TAG = "multi-threading"; //$NON-NLS-1$
    public static final String CLASS_TAG = "class"; //$NON-NLS-1$
    public static final String CONFIGURATION_TAG = "configuration"; //$NON-NLS-1$
    public static final String SETTING_TAG = "setting"; //$NON-NLS-1$
    public static final String ACQUISITION_TAG = "acquisition"; //$NON-NLS-1$
    public static final String INTERFACE_TAG = "interface"; //$NON-NLS-1$
    public static final String DEVICE_INTERFACE_TAG = "device-interface"; //$NON-NLS-1$
    public static final String GLOBAL_DEVICE_INTERFACE_TAG = "global-interface"; //$NON-NLS-1$
    public static final String ACQUISITION_PROPERTY_TAG = "acquisition-property"; //$NON-NLS-1$
    public static final String COMMAND_PROPERTY_TAG = "command-property"; //$NON-NLS-1$
    public static final String SETTING_PROPERTY_TAG = "setting-property"; //$NON-NLS-1$
    public static final String STATUS_PROPERTY_TAG = "GSI-Status-Property"; //$NON-NLS-1$
    public static final String STATUS_PROPERTY_NAME = "Status"; //$NON-NLS-1$
    public static final String ALARM_DETAILS_PROPERTY_TAG = "alarm-details-property"; //$NON-NLS-1$
    public static final String ALARM_DETAILS_PROPERTY_NAME = "AlarmDetails"; //$NON-NLS-1$
    public static final String ALARM_EVENT_PROPERTY_TAG = "alarm-event-property"; //$NON-NLS-1$
    public static final String ALARM_EVENT_PROPERTY_NAME = "Alarm"; //$NON-NLS-1$
    public static final String GSI_ACQUISITION_PROPERTY_TAG = "GSI-Acquisition-Property"; //$NON-NLS-1$
    public static final String GSI_SETTING_PROPERTY_TAG = "GSI-Setting-Property"; //$NON-NLS-1$
    public static final String GET_ACTION_TAG = "get-action"; //$NON-NLS-1$
    public static final String SET_ACTION_TAG = "set-action"; //$NON-NLS-1$
    public static final String ON_DEMAND_TAG = "on-demand"; //$NON-NLS-1$
    public static final String ON_DEMAND_EVENT_TAG = "on-demand-event"; //$NON-NLS-1$
    public static final String ON_DEMAND_EVENT_SOURCE_TAG = "on-demand-event-source"; //$NON-NLS-1$
    public static final String ON_DEMAND_EVENT_SOURCE_REF_TAG = "on-demand-event-source-ref"; //$NON-NLS-1$
    public static final String SUBSCRIBABLE_TAG = "subscribable"; //$NON-NLS-1$
    public static final String ON_SUBSCRIPTION_TAG = "on-subscription"; //$NON-NLS-1$
    public static final String SUBSCRIBED_PROPERTY_REF_TAG = "subscribed-property-ref"; //$NON-NLS-1$
    public static final String NOTIFIED_PROPERTY_TAG = "notified-property"; //$NON-NLS-1$
    public static final String PROPERTY_NAME_REF_TAG = "property-name-ref"; //$NON-NLS-1$
    public static final String ON_SUBSCRIPTION_EVENT_TAG = "on-subscription-event"; //$NON-NLS-1$
    public static final String ON_SUBSCRIPTION_EVENT_SOURCE_TAG = "on-subscription-event-source"; //$NON-NLS-1$
    public static final String ON_SUBSCRIPTION_EVENT_SOURCE_NAME = "OnSubscription"; //$NON-NLS-1$
    public static final String SCHEDULING_UNIT_TAG = "scheduling-unit"; //$NON-NLS-1$
    public static final String EVENTS_TAG = "events"; //$NON-NLS-1$
    public static final String LOGICAL_EVENTS_TAG = "logical-events"; //$NON-NLS-1$
    public static final String LOGICAL_EVENT_TAG = "logical-event"; //$NON-NLS-1$
    public static final String SOURCES_TAG = "sources"; //$NON-NLS-1$
    public static final String TIMING_EVENT_SOURCE_TAG = "timing-event-source"; //$NON-NLS-1$
    public static final String TIMING_EVENT_SOURCE_NAME = "Timing"; //$NON-NLS-1$
    public static final String TIMER_EVENT_SOURCE_TAG = "timer-event-source"; //$NON-NLS-1$
    public static final String TIMER_EVENT_SOURCE_NAME = "Timer"; //$NON-NLS-1$
    public static final String CUSTOM_TAG = "custom"; //$NON-NLS-1$
    public static final String CUSTOM_EVENT_SOURCE_TAG = "custom-event-source"; //$NON-NLS-1$
    public static final String CUSTOM_EVENT_SOURCE_NAME = "Custom"; //$NON-NLS-1$
    public static final String ACTIONS_TAG = "actions"; //$NON-NLS-1$
    public static final String RT_ACTION_TAG = "rt-action"; //$NON-NLS-1$
    public static final String ABSTRACT_RT_ACTION_TAG = "abstract-rt-action"; //$NON-NLS-1$
    public static final String GET_SERVER_ACTION_TAG = "get-server-action"; //$NON-NLS-1$
    public static final String SET_SERVER_ACTION_TAG = "set-server-action"; //$NON-NLS-1$
    public static final String DATA_FIELD_REF_TAG = "data-field-ref"; //$NON-NLS-1$
    public static final String DATA_FIELD_BIT_REF_TAG = "data-field-bit-ref"; //$NON-NLS-1$
    public static final String VALUE_ITEM_REF_TAG = "value-item-ref"; //$NON-NLS-1$
    public static final String RT_ACTION_REF_TAG = "rt-action-ref"; //$NON-NLS-1$
    public static final String SERVER_ACTION_REF_TAG = "server-action-ref"; //$NON-NLS-1$
    public static final String LOGICAL_EVENT_REF_TAG = "logical-event-ref"; //$NON-NLS-1$
    public static final String CUSTOM_CONSTANT_DIM_TAG = "custom-constant-dim"; //$NON-NLS-1$
    public static final String CUSTOM_CONSTANT_DIM1_TAG = "custom-constant-dim1"; //$NON-NLS-1$
    public static final String CUSTOM_CONSTANT_DIM2_TAG = "custom-constant-dim2"; //$NON-NLS-1$
    public static final String STATE_FIELD_TAG = "state-field"; //$NON-NLS-1$
    public static final String STATE_ITEM_TAG = "state-item"; //$NON-NLS-1$
    public static final String STATE_FIELD_REF_TAG = "state-field-ref"; //$NON-NLS-1$
    public static final String FIELD_TAG = "field"; //$NON-NLS-1$
    public static final String TRIGGERED_EVENT_SOURCE_TAG = "triggered-event-source"; //$NON-NLS-1$
    public static final String AUTOMATIC_TAG = "automatic"; //$NON-NLS-1$
    public static final String VISIBILITY_ATTR = "visibility"; //$NON-NLS-1$
    public static final String DIRECTION_ATTR = "direction"; //$NON-NLS-1$
    public static final String FIELD_REF_ATTR = "field-name-ref"; //$NON-NLS-1$
    public static final String VALUE_ITEM_REF_ATTR = "value-item-name-ref"; //$NON-NLS-1$
    public static final String SERVER_ACTION_REF_ATTR = "server-action-name-ref"; //$NON-NLS-1$
    public static final String RT_ACTION_REF_ATTR = "rt-action-name-ref"; //$NON-NLS-1$
    public static final String LOGICAL_EVENT_REF_ATTR = "logical-event-name-ref"; //$NON-NLS-1$
    public static final String TYPE_ATTR = "type"; //$NON-NLS-1$
    public static final String VALUES_CHECK_ATTR = "values-check"; //$NON-NLS-1$
    public static final String STATUS_PROPERTY_GET_ACTION_NAME = "GetStatus"; //$NON-NLS-1$
    /**
     * Name suffixes kept as plain strings, e.g. "_min", "_max" and "_units".
     */
    public static final String MIN_VALUE_ITEM_NAME_SUFFIX = "_min"; //$NON-NLS-1$
    public static final String MAX_VALUE_ITEM_NAME_SUFFIX = "_max"; //$NON-NLS-1$
    public static final String UNITS_VALUE_ITEM_NAME_SUFFIX = "_units"; //$NON-NLS-1$

    public static final int CLASS_NAME_MAX_LENGTH = 20;
    public static final int ACTION_NAME_LENGTH = 64;
    public static final int PROPERTY_NAME_LENGTH = 30;
    public static final int EVENT_NAME_LENGTH = 100;

    static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/" + INFORMATION_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    /**
     * Matches every child of relationship, so associations, compositions and the inheritance are
     * all returned together.
     */
    static final String XPATH_RELATIONSHIP = "/" + ROOT_TAG + "/relationship/*"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    static final String XPATH_ASSOCIATION = "/" + ROOT_TAG + "/relationship/" + ASSOCIATION_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    static final String XPATH_COMPOSITION = "/" + ROOT_TAG + "/relationship/" + COMPOSITION_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    static final String XPATH_INHERITANCE = "/" + ROOT_TAG + "/relationship/" + INHERITANCE_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    /**
     * Every child of actions, whatever its kind: rt, abstract rt, get and set server actions.
     */
    static final String XPATH_ACTION = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/*"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    static final String XPATH_RT_ACTION = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/" + RT_ACTION_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    static final String XPATH_SET_SERVER_ACTION = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/" + SET_SERVER_ACTION_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    static final String XPATH_GET_SERVER_ACTION = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/" + GET_SERVER_ACTION_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    /**
     * Any child of sources whose element name contains "event-source", e.g. timing-event-source,
     * timer-event-source or custom-event-source.
     */
    static final String XPATH_EVENT_SOURCE = "/" + ROOT_TAG + "/" + EVENTS_TAG + "/" + SOURCES_TAG + "/*[contains(name(), 'event-source')]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    static final String XPATH_CUSTOM_EVENT_SOURCE = "/" + ROOT_TAG + "/" + EVENTS_TAG + "/" + SOURCES_TAG + "/" + CUSTOM_EVENT_SOURCE_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    /**
     * Resolves to .../sources/custom-event-source/custom-event.
     */
    static final String XPATH_CUSTOM_EVENT = "/" + ROOT_TAG + "/" + EVENTS_TAG + "/" + SOURCES_TAG + "/" + CUSTOM_EVENT_SOURCE_TAG + "/" + CUSTOM_TAG + "-event"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    /**
     * Any element three levels below interface, e.g.
     * interface/device-interface/setting/setting-property. Element names are not checked.
     */
    static final String XPATH_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    static final String XPATH_SETTING_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/" + SETTING_TAG + "/" + SETTING_PROPERTY_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    static final String XPATH_COMMAND_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/" + SETTING_TAG + "/" + COMMAND_PROPERTY_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    static final String XPATH_ACQUISITION_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/" + ACQUISITION_TAG + "/" + ACQUISITION_PROPERTY_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    /**
     * XPath union of the three paths. Its names feed a sorted set, so document order is lost.
     */
    static final String XPATH_USER_PROPERTY = XPATH_SETTING_PROPERTY +	" | " + XPATH_COMMAND_PROPERTY + " | " + XPATH_ACQUISITION_PROPERTY; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Any element four levels below interface whose name contains "item", e.g. value-item,
     * filter-item or min-value-item.
     */
    static final String XPATH_ITEM = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/*[contains(name(), 'item')]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    static final String XPATH_VALUE_ITEM = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/*/*/*/value-item"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    static final String XPATH_CUSTOM_TYPE = "/" + ROOT_TAG + "/custom-types/*"; //$NON-NLS-1$ //$NON-NLS-2$
    static final String XPATH_CUSTOM_CONSTANTS = "/" + ROOT_TAG + "/custom-types/constant"; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Any element three levels below data whose name contains "field".
     */
    static final String XPATH_FIELD = "/" + ROOT_TAG	+ "/data/*/*/*[contains(name(), 'field')]"; //$NON-NLS-1$ //$NON-NLS-2$
    static final String XPATH_HWD_ADDRESS_FIELD = "/" + ROOT_TAG + "/data/device-data/" + CONFIGURATION_TAG + "/" + "hw-address/*"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    static final String XPATH_LOGICAL_EVENT = "/" + ROOT_TAG + "/" + EVENTS_TAG	+ "/" + LOGICAL_EVENTS_TAG + "/" + LOGICAL_EVENT_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    /**
     * Resolves to .../sources/on-demand-event-source.
     */
    static final String XPATH_ON_DEMAND_EVENT = "/" + ROOT_TAG + "/" + EVENTS_TAG + "/" + SOURCES_TAG + "/" + ON_DEMAND_TAG + "-event" + "-source"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    static final String XPATH_SCHEDULING_UNIT = "/" + ROOT_TAG + "/scheduling-units/" + SCHEDULING_UNIT_TAG; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Union of enum and state-enum. Bit enums have their own path below.
     */
    static final String XPATH_ENUM = "/" + ROOT_TAG + "/custom-types/" + ENUM_TAG + " | " + "/" + ROOT_TAG + "/custom-types/" + STATE_ENUM_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    /**
     * Items of plain enums only. The custom states of a state-enum use the next path.
     */
    static final String XPATH_ENUM_ITEM = "/" + ROOT_TAG + "/custom-types/" + ENUM_TAG	+ "/" + ITEM_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    static final String XPATH_STATE_ENUM_CUSTOM_STATE = "/" + ROOT_TAG	+ "/custom-types/" + STATE_ENUM_TAG + "/" + CUSTOM_STATE_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    static final String XPATH_STRUCT_ITEM = "/" + ROOT_TAG + "/custom-types/" + STRUCT_TAG + "/" + STRUCT_ITEM_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    static final String XPATH_BIT_ENUM = "/" + ROOT_TAG + "/custom-types/" + BIT_ENUM_16BITS_TAG + " | " + "/" + ROOT_TAG + "/custom-types/" + BIT_ENUM_32BITS_TAG; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    /**
     * ${serverActionName} is filled in by StringUtils.replaceParameters. Matches elements anywhere
     * in the document whose attribute equals the name exactly.
     */
    static final String XPATH_REFERENCED_SERVER_ACTION = "//*[@" + DesignClass.SERVER_ACTION_REF_ATTR + "='${serverActionName}']"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    /**
     * ${rtActionName} is filled in the same way, matching the rt-action-name-ref attribute
     * exactly.
     */
    static final String XPATH_REFERENCED_RT_ACTION = "//*[@" + DesignClass.RT_ACTION_REF_ATTR + "='${rtActionName}']"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    public static final String XPATH_SUBSETS = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/subset-interfaces/subset";
    public static final String SUBSET_TAG = "subset";
    /**
     * Properties of the device interface only, two levels below it. Global interface properties
     * are not included.
     */
    static final String XPATH_DEVICEINTERFACE_PROPERTY = "/" + ROOT_TAG + "/" + INTERFACE_TAG + "/" + DEVICE_INTERFACE_TAG + "/*/*";
    /**
     * notified-property elements directly under any kind of action.
     */
    static final String XPATH_NOTIFIED_PROPERTIES = "/" + ROOT_TAG + "/" + ACTIONS_TAG + "/" + "*/" + NOTIFIED_PROPERTY_TAG;

    public static final String UINT_PREFIX = "uint";

    public static final String UINT8_TAG = "uint8_t";
    public static final String UINT16_TAG = "uint16_t";
    public static final String UINT32_TAG = "uint32_t";
    public static final String UINT64_TAG = "uint64_t";
    public static final String INT16_TAG = "int16_t";
    public static final String INT32_TAG = "int32_t";
    public static final String INT64_TAG = "int64_t";

    /**
     * Property visibility tags
     */
    public enum Visibility implements AttributeValue {
        /**
         * toString gives the attribute text in lower case, e.g. OPERATIONAL gives "operational".
         */
        DEPRECATED("deprecated"), DEVELOPMENT("development"), EXPERT("expert"), OPERATIONAL("operational"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        private final String visibility;

        Visibility(String visibilityName) {
            this.visibility = visibilityName;
        }

        public boolean equalsValue(String otherVisibility) {
            // Exact, case-sensitive match. Null never matches, so a missing attribute read as null
            // is no visibility.
            return otherVisibility == null ? false : visibility.equals(otherVisibility);
        }

        public String toString() {
            return visibility;
        }
    }

    /**
     * toString gives the element tag of the field type, e.g. CUSTOM_ARRAY2D gives
     * "custom-type-array2D". The tag is case sensitive.
     */
    public enum FieldType {
        SCALAR(SCALAR_TAG),
        ARRAY(ARRAY_TAG),
        ARRAY2D(ARRAY2D_TAG),
        BUILTIN_ARRAY(BUILTIN_TYPE_ARRAY_TAG),
        BUILTIN_SCALAR(BUILTIN_TYPE_SCALAR_TAG),
        CUSTOM_ARRAY(CUSTOM_TYPE_ARRAY_TAG),
        CUSTOM_ARRAY2D(CUSTOM_TYPE_ARRAY2D_TAG),
        CUSTOM_SCALAR(CUSTOM_TYPE_SCALAR_TAG),
        FUNCTION(FUNCTION_TAG),
        FUNCTION_LIST(FUNCTION_LIST_TAG);

        private final String fieldType;

        FieldType(String f) {
            fieldType = f;
        }

        public String toString() {
            return fieldType;
        }
    }

    /**
     * <code>Constant</code> enumeration containing <code>String</code> type
     * constants
     */
    public enum ConstantType implements AttributeValue {
        /**
         * Constants allow string but not char. ScalarType below is the opposite.
         */
        BOOL("bool"), //$NON-NLS-1$
        STRING("string"), //$NON-NLS-1$
        INT8_T("int8_t"), //$NON-NLS-1$
        INT16_T("int16_t"), //$NON-NLS-1$
        INT32_T("int32_t"), //$NON-NLS-1$
        INT64_T("int64_t"), //$NON-NLS-1$
        UINT8_T("uint8_t"), //$NON-NLS-1$
        UINT16_T("uint16_t"), //$NON-NLS-1$
        UINT32_T("uint32_t"), //$NON-NLS-1$
        UINT64_T("uint64_t"), //$NON-NLS-1$
        FLOAT("float"), //$NON-NLS-1$
        DOUBLE("double"); //$NON-NLS-1$

        private final String type;

        ConstantType(String typeName) {
            this.type = typeName;
        }

        public boolean equalsValue(String otherType) {
            return otherType == null ? false : type.equals(otherType);
        }

        public String toString() {
            return type;
        }
    }

    /**
     * <code>Scalar</code> enumeration containing <code>String</code> type
     * constants
     */
    public enum ScalarType implements AttributeValue {
        BOOL("bool"), //$NON-NLS-1$
        CHAR("char"), //$NON-NLS-1$
        INT8_T("int8_t"), //$NON-NLS-1$
        INT16_T("int16_t"), //$NON-NLS-1$
        INT32_T("int32_t"), //$NON-NLS-1$
        INT64_T("int64_t"), //$NON-NLS-1$
        UINT8_T("uint8_t"), //$NON-NLS-1$
        UINT16_T("uint16_t"), //$NON-NLS-1$
        UINT32_T("uint32_t"), //$NON-NLS-1$
        UINT64_T("uint64_t"), //$NON-NLS-1$
        FLOAT("float"), //$NON-NLS-1$
        DOUBLE("double"); //$NON-NLS-1$

        private final String type;

        ScalarType(String typeName) {
            this.type = typeName;
        }

        public boolean equalsValue(String otherType) {
            return otherType == null ? false : type.equals(otherType);
        }

        public String toString() {
            return type;
        }

        /**
         * Anything other than bool and char counts as numeric, including null and type names
         * missing from this enum.
         */
        public static boolean isNumeric(String value) {
            if (ScalarType.BOOL.equalsValue(value) || ScalarType.CHAR.equalsValue(value)) {
                return false;
            }
            return true;
        }
    }

    /**
     * <code>Direction</code> enumeration containing <code>String</code> type
     * constants
     */
    public enum Direction implements AttributeValue {
        IN("IN"), //$NON-NLS-1$
        OUT("OUT"), //$NON-NLS-1$
        INOUT("INOUT"); //$NON-NLS-1$

        private final String direction;

        Direction(String directionName) {
            this.direction = directionName;
        }

        public boolean equalsValue(String otherDirection) {
            return otherDirection == null ? false : direction.equals(otherDirection);
        }

        public String toString() {
            return direction;
        }
    }

    /**
     * <code>LogicalEventType</code> enumeration containing <code>String</code> type
     * constants
     */
    public enum LogicalEventType implements AttributeValue {
        GENERIC("generic"), //$NON-NLS-1$
        TIMING("timing"), //$NON-NLS-1$
        TIMER("timer"), //$NON-NLS-1$
        ON_DEMAND("on-demand"), //$NON-NLS-1$
        ON_SUBSCRIPTION("on-subscription"), //$NON-NLS-1$
        CUSTOM("custom");	 //$NON-NLS-1$

        private final String type;

        LogicalEventType(String typeName) {
            this.type = typeName;
        }

        public boolean equalsValue(String otherType) {
            return otherType == null ? false : type.equals(otherType);
        }

        public String toString() {
            return type;
        }

        /**
         * Order follows the declaration. A new array is built on each call.
         */
        public static String[] stringList() {
            return new String[] { GENERIC.toString(), TIMING.toString(), TIMER.toString(), ON_DEMAND.toString(),
                    ON_SUBSCRIPTION.toString(), CUSTOM.toString() };
        }
    }

    /**
     * <code>Implementation</code> enumeration containing <code>String</code> type
     * constants
     */
    public enum ImplementationType implements AttributeValue {
        DEFAULT("default"), //$NON-NLS-1$
        CUSTOM("custom");	 //$NON-NLS-1$

        private final String implementation;

        ImplementationType(String implementationName) {
            this.implementation = implementationName;
        }

        public boolean equalsValue(String otherType) {
            return otherType == null ? false : implementation.equals(otherType);
        }

        public String toString() {
            return implementation;
        }

        /**
         * Order follows the declaration. A new array is built on each call.
         */
        public static String[] stringList() {
            return new String[] { DEFAULT.toString(), CUSTOM.toString() };
        }
    }

    /**
     * The <code>StateEnumTag</code> identifies the possible equipment states
     * corresponding to one of the following tags: UNKNOWN, ON, OFF, STANDBY,
     * LOCAL, or CUSTOM_STATE.
     */
    public enum StateEnumTag {
        /**
         * toString gives the XML tag. For CUSTOM_STATE that is "custom-state", not the upper-case
         * form of the others.
         */
        UNKNOWN(UNKNOWN_TAG),
        ON(ON_TAG),
        OFF(OFF_TAG),
        STANDBY(STANDBY_TAG),
        LOCAL(LOCAL_TAG),
        CUSTOM_STATE(CUSTOM_STATE_TAG);

        private final String tag;

        private StateEnumTag(String t) {
            tag = t;
        }

        public String toString() {
            return tag;
        }
    }

    /**
     * The <code>FaultSeverityValue</code> type contains the possible fault severity values: INFO,
     * WARNING, ERROR or CRITICAL.
     */
    public enum FaultSeverityValue {
        INFO(INFO_TAG),
        WARNING(WARNING_TAG),
        ERROR(ERROR_TAG),
        CRITICAL(CRITICAL_TAG);

        private final String value;

        private FaultSeverityValue(String v) {
            value = v;
        }

        public String toString() {
            return value;
        }
    }

    /**
     * Creates a new <code>DesignClass</code> representing an XML model file
     * 
     * @param xmlDocument
     *      An XML model file
     */
    public DesignClass(Document xmlDocument) {
        super(xmlDocument);
    }

    @Override
    public DesignClassHeader getHeader() throws FesaException {

        Element headerRoot = getSingleElement(XPATH_INFORMATION);

        // Without an information element there is no header, and the class is reported as
        // unreadable.
        if (headerRoot != null) {
            return new DesignClassHeader(headerRoot);
        } else {
            throw new FesaXmlException("Could not extract class information", xmlDocument); //$NON-NLS-1$
        }

    }

    /**
     * Returns a List of relationships described in this class
     * 
     * @return The List of DesignClassHeader relationships in this class
     */
    public List<DesignClassHeader> getRelationships() throws FesaException {
        List<Element> relationshipNodes = getElements(XPATH_RELATIONSHIP);
        List<DesignClassHeader> relations = new ArrayList<DesignClassHeader>(relationshipNodes.size());

        for (Element e : relationshipNodes) {
            // Each relationship element, whatever its kind, is read as a class header.
            relations.add(new DesignClassHeader(e));
        }

        return relations;
    }

    /**
     * Returns the inheritance of this class. A class can inherit from only one class (single inheritance).
     * 
     * @return A DesignClassHeader of the inheritance parent class, or {@code null} if there is none
     */
    public DesignClassHeader getInheritance() throws FesaException {
        // Null when the class has no inheritance element.
        Element inheritance = getSingleElement(XPATH_INHERITANCE);

        if (inheritance != null) {
            return new DesignClassHeader(inheritance);
        } else {
            return null;
        }
    }

    /**
     * Returns a List of associations described in this class
     * 
     * @return The List of DesignClassHeader associations in this class
     */
    public List<DesignClassHeader> getAssociations() throws FesaException {
        List<Element> associationNodes = getElements(XPATH_ASSOCIATION);
        List<DesignClassHeader> associations = new ArrayList<DesignClassHeader>(associationNodes.size());

        for (Element e : associationNodes) {
            associations.add(new DesignClassHeader(e));
        }

        return associations;
    }

    /**
     * Returns a List of compositions described in this class
     * 
     * @return The List of DesignClassHeader compositions in this class
     */
    public List<DesignClassHeader> getCompositions() throws FesaException {
        List<Element> compositionNodes = getElements(XPATH_COMPOSITION);
        List<DesignClassHeader> compositions = new ArrayList<DesignClassHeader>(compositionNodes.size());

        for (Element e : compositionNodes) {
            compositions.add(new DesignClassHeader(e));
        }

        return compositions;
    }

    /**
     * Retrieves a sorted collection of strings containing the names of all the actions used in the current class.
     * 
     * @return a collection of strings containing actions names used in this class
     * @throws FesaException 
     */
    public SortedSet<String> getActionNames() throws FesaException {
        // A sorted set of names, so duplicates across action kinds collapse into one entry.
        return getNameAttributes(XPATH_ACTION);
    }

    /**
     * Retrieves all the actions used in the current class as a list of elements.
     * 
     * @return a collection of elements containing actions used in this class
     * @throws FesaException 
     */
    public List<Element> getActionElements() throws FesaException {
        return getElements(XPATH_ACTION);
    }

    /**
     * Retrieves a sorted collection of strings containing the names of all the setting actions used in the current class.
     * 
     * @return a collection of strings containing setting actions used in this class
     * @throws FesaException 
     */
    public SortedSet<String> getSetActionNames() throws FesaException {
        return getNameAttributes(XPATH_SET_SERVER_ACTION);
    }

    /**
     * Filters all actions of this class whose implementation is custom.
     * @return All actions with a custom implementation contained within this class.
     * @throws FesaException 
     */
    public List<Element> getCustomServerActionElements() throws FesaException {
        List<Element> customServerActions = new ArrayList<Element>();
        for(Element action : getActionElements()) {
            // getAttribute gives "" when the attribute is absent, so actions without it are not
            // custom. Every action kind is checked here, rt actions included.
            if (action.getAttribute(IMPLEMENTATION_TAG).equals(ImplementationType.CUSTOM.toString())) {
                customServerActions.add(action);
            }
        }
        return customServerActions;
    }

    /**
     * Retrieves the action that is assigned to the given name of the action.
     *  
     * @param name of the action to retrieve.
     * @return the action with the given name, or {@code null} if not found
     * @throws FesaException
     */
    public Element getActionByName(String name) throws FesaException {
        for (Element e : getActionElements()) {
            // First match in document order. Actions without a name attribute compare as "".
            if (e.getAttribute("name").equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Retrieves a sorted collection of strings containing the names of all the real time actions used in the current class.
     * 
     * @return a collection of strings containing real time actions used in this class
     * @throws FesaException 
     */
    public SortedSet<String> getRTActionNames() throws FesaException {
        return getNameAttributes(XPATH_RT_ACTION);
    }

    /**
     * Retrieves all real time actions used in a class as a list of elements.
     * 
     * @return a list containing all the real time actions used in the design documents of the current class
     * @throws FesaException 
     */
    public List<Element> getRTActionElements() throws FesaException {
        return getElements(XPATH_RT_ACTION);
    }

    /**
     * Retrieves a list of elements containing all the event sources used in a class.
     * 
     * @return a list of sources containing the event sources used in the design documents of the current class
     * @throws FesaException 
     */
    public List<Element> getEventSourceElements() throws FesaException {
        return getElements(XPATH_EVENT_SOURCE);
    }

    /**
     * Retrieves the event source with the given name as an Element.
     * 
     * @param name the name of the event source to search for
     * @return an Element corresponding to the requested event source, or {@code null} if not found
     * @throws FesaException 
     */
    public Element getEventSourceByName(String name) throws FesaException {
        // Only elements matched by XPATH_EVENT_SOURCE are searched, and the first with that name
        // wins.
        for (Element e : getEventSourceElements()) {
            if (e.getAttribute("name").equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Retrieves all the custom event source objects as a list of elements.
     * 
     * @return a list of custom event sources object
     * @throws FesaException
     */
    public List<Element> getCustomEventSourceElements() throws FesaException {
        return getElements(XPATH_CUSTOM_EVENT_SOURCE);
    }

    /**
     * Retrieves all the custom event source names of the current class.
     * 
     * @return a sorted collection of custom event source names
     * @throws FesaException
     */
    public SortedSet<String> getCustomEventSourceNames() throws FesaException {
        return getNameAttributes(XPATH_CUSTOM_EVENT_SOURCE);
    }

    /**
     * If the given event source has a <code>multi-threading</code> child element then returns true else
     * returns false.
     * 
     * @param event the event source to check
     * @return <code>true</code> if the event source is multi threaded, <code>false</code> otherwise
     * @throws FesaException
     */
    public boolean isMultiThreadedEventSource(Element event) throws FesaException {
        // Only a direct child counts. A multi-threading element deeper down is ignored.
        if(XmlUtils.getFirstChildElement(event, MULTITHREADED_TAG) != null){
            return true;
        }

        return false;
    }

    /**
     * Retrieves a list of objects containing all the custom events used in a class.
     * 
     * @return a list of elements containing the custom events
     * @throws FesaException
     */
    public List<Element> getCustomEventElements() throws FesaException {
        return getElements(XPATH_CUSTOM_EVENT);
    }

    /**
     * Retrieves all the custom type names of the current class.
     * 
     * @return a sorted collection of custom type names
     * @throws FesaException
     */
    public SortedSet<String> getCustomTypeNames() throws FesaException {
        return getNameAttributes(XPATH_CUSTOM_TYPE);
    }

    /**
     * Retrieves all the custom server action names of the current class.
     * 
     * @return a sorted collection of custom server action names
     * @throws FesaException
     */
    public SortedSet<String> getCustomServerActionNames() throws FesaException {
    	// Unlike getCustomServerActionElements, only get and set server actions are considered,
    	// and rt actions never appear.
    	String customFilter = "[@" + IMPLEMENTATION_TAG + "='" + ImplementationType.CUSTOM.toString() + "']";
        SortedSet<String> actions = getNameAttributes(XPATH_SET_SERVER_ACTION + customFilter);
        // Names from both queries merge into one sorted set, so a name used by a get and a set
        // action appears once.
        actions.addAll(getNameAttributes(XPATH_GET_SERVER_ACTION + customFilter));
        return actions;
    }

    /**
     * Retrieves all fields as a list of elements.
     * 
     * @return a list containing all the fields used in the current class
     * @throws FesaException
     */
    public List<Element> getFieldElements() throws FesaException {
        return getElements(XPATH_FIELD);
    }

    /**
     * Retrieves a list of Hwd-address field elements used in the current class.
     * 
     * @return a list containing hwd-address field elements
     * @throws FesaException
     */
    public List<Element> getHwdAddressFieldElements() throws FesaException {
        // Only the direct children of hw-address in the device configuration.
        return getElements(XPATH_HWD_ADDRESS_FIELD);
    }

    /**
     * Retrieves all the custom type objects as a list of elements.
     * 
     * @return a list of custom types object
     * @throws FesaException
     */
    public List<Element> getCustomTypeElements() throws FesaException {
        return getElements(XPATH_CUSTOM_TYPE);
    }

    /**
     * Retrieves all custom constants as a list of elements.
     * 
     * @return a list of constants
     * @throws FesaException
     */
    public List<Element> getCustomConstants() throws FesaException {

        // Only constant elements. Other custom types are not returned.
        return getElements(XPATH_CUSTOM_CONSTANTS);
    }

    /**
     * Retrieves all the logical events as a list of elements.
     * 
     * @return a list of logical events
     * @throws FesaException
     */
    public List<Element> getLogicalEventElements() throws FesaException {
        return getElements(XPATH_LOGICAL_EVENT);
    }

    /**
     * Retrieves all the logical event names of the current class.
     * 
     * @return a sorted collection of logical event names
     * @throws FesaException
     */
    public SortedSet<String> getLogicalEventNames() throws FesaException {
        return getNameAttributes(XPATH_LOGICAL_EVENT);
    }

    /**
     * Retrieves a sorted collection of strings containing the names of all the on demand event sources in a class.
     * 
     * @return a sorted set containing the on demand event sources in a class, empty if they could not be read
     */
    public SortedSet<String> getOnDemandEventNames() {
        try {
            return getNameAttributes(XPATH_ON_DEMAND_EVENT);
        } catch (FesaException e) {
            // A read error and a class without on-demand sources both give this empty set, and it
            // cannot be modified.
            return Collections.emptySortedSet();
        }
    }

    /**
     * 
     * @return a Sorted Collection Containing Scheduling Units names in a class
     * @throws FesaException
     */
    public SortedSet<String> getSchedulingUnitNames() throws FesaException {
        return getNameAttributes(XPATH_SCHEDULING_UNIT);
    }

    /**
     * Retrieves all the enum item objects as a list of elements.
     * 
     * @return a list of enum items
     * @throws FesaException
     */
    public List<Element> getEnumItemElements() throws FesaException {
        return getElements(XPATH_ENUM_ITEM);
    }

    /**
     * Retrieves all the state-enum custom state objects as a list of elements.
     * 
     * @return a list of enum custom states
     * @throws FesaException
     */
    public List<Element> getStateEnumCustomStateElements() throws FesaException {
        // Custom states of state enums. Items of plain enums come from getEnumItemElements.
        return getElements(XPATH_STATE_ENUM_CUSTOM_STATE);
    }

    /**
     * Retrieves all the struct item objects as a list of elements.
     * 
     * @return a list of struct items
     * @throws FesaException
     */
    public List<Element> getStructItemElements() throws FesaException {
        return getElements(XPATH_STRUCT_ITEM);
    }

    /**
     * Retrieves all properties in a class.
     * 
     * @throws FesaException
     */
    public List<Element> getPropertyElements() throws FesaException {
        // Uses the broad XPATH_PROPERTY, so every element three levels below interface is
        // included.
        return getElements(XPATH_PROPERTY);
    }

    /**
     * Retrieves all property names in a class.
     * 
     * @throws FesaException
     */
    public SortedSet<String> getPropertyNames() throws FesaException {
        return getNameAttributes(XPATH_PROPERTY);
    }

    /**
     * Retrieves the property with the given name.
     * 
     * @param name of the property to retrieve.
     * @throws FesaException
     */
    public Element getPropertyByName(String name) throws FesaException {
        // First match in document order, or null.
        for (Element e : getPropertyElements()) {
            if (e.getAttribute("name").equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Retrieves the names of all setting, command and acquisition properties in the class.
     * 
     * @throws FesaException
     */
    public SortedSet<String> getUserPropertyNames() throws FesaException {
        // Only setting, command and acquisition properties. Other property kinds of the interface
        // are left out.
        return getNameAttributes(XPATH_USER_PROPERTY);
    }

    /**
     * Retrieves all setting properties as a list of elements.
     * 
     * @throws FesaException
     */
    public List<Element> getSettingPropertyElements() throws FesaException {
        return getElements(XPATH_SETTING_PROPERTY);
    }

    /**
     * Retrieves all command properties as a list of elements.
     * 
     * @throws FesaException
     */
    public List<Element> getCommandPropertyElements() throws FesaException {
        return getElements(XPATH_COMMAND_PROPERTY);
    }

    /**
     * Retrieves all acquisition properties as a list of elements.
     * 
     * @throws FesaException
     */
    public List<Element> getAcquisitionPropertyElements() throws FesaException {
        return getElements(XPATH_ACQUISITION_PROPERTY);
    }

    /**
     * Retrieves all Subscribable properties, as "className::propertyName": the subscribable acquisition
     * properties and all setting properties.
     * 
     * @throws FesaException
     */
    public List<String> getSubscribableProperties() throws FesaException{
        List<String> properties = new ArrayList<String>();
        // Acquisition properties count only when the subscribable attribute is exactly "true".
        // Setting properties always count. Acquisitions come first.
        for (Element e : getAcquisitionPropertyElements())
            if (e.getAttribute(SUBSCRIBABLE_TAG).equals("true"))
                properties.add(getName()+"::"+e.getAttribute("name"));
        for (Element e : getSettingPropertyElements())
            properties.add(getName()+"::"+e.getAttribute("name"));
        return properties;

    }

    /**
     * Retrieves all property item object as a list of elements.
     * 
     * @throws FesaException
     */
    public List<Element> getItemElements() throws FesaException {
        return getElements(XPATH_ITEM);
    }

    /**
     * Retrieves all property value-item object as a list of elements.
     * 
     * @throws FesaException
     */
    public List<Element> getValueItemElements() throws FesaException {
        return getElements(XPATH_VALUE_ITEM);
    }

    /**
     * Retrieves all Enum Names in a class.
     * 
     * @throws FesaException
     */
    public SortedSet<String> getEnumNames() throws FesaException {
        // Includes state-enum names as well as plain enum names.
        return getNameAttributes(XPATH_ENUM);
    }

    /**
     * Retrieves all BitEnum Names in a class.
     * 
     * @throws FesaException
     */
    public SortedSet<String> getBitEnumNames() throws FesaException {
        // Includes both 16-bit and 32-bit bit enums.
        return getNameAttributes(XPATH_BIT_ENUM);
    }

    /**
     * Returns the property that declares a filter item that has that action in its server-action-name-ref attribute.
     * Null is returned if no filtered property references the action.
     * 
     * @param serverActionName
     * @return the filtered property name or null
     * @throws FesaException
     */
    public String getFilteredPropertyNameReferencingServerAction (String serverActionName) throws FesaException {
        Map<String, String> serverAction = Collections.singletonMap("serverActionName", serverActionName); //$NON-NLS-1$
        // Builds the XPath for the given action name. The name must match the attribute exactly.
        String xPath = StringUtils.replaceParameters(XPATH_REFERENCED_SERVER_ACTION, serverAction);

        // Only one referencing node is examined, even when several elements reference the action.
        Node ref = getSingleNode(xPath);

        if (ref != null) {
            // Get the parent property by getting the grand parent of the filter item
            Node n = ref.getParentNode().getParentNode();
            if (n instanceof Element) {
                Element property = (Element) n;
                // If the parent is a property and the ref is a filter item, we assume we found a filtered property
                if (property.getElementsByTagName(FILTER_ITEM_TAG).getLength() > 0) {
                    return property.getAttribute("name");
                }
            }
        }
        return null;
    }

    /** 
     * Renames every reference to a server action (elements with a server-action-name-ref attribute).
     * 
     * @param oldActionName the old server action name  
     * @param newActionName the new server action name
     * @throws FesaException
     */
    public void renameServerActionRefs(String oldActionName, String newActionName) throws FesaException{
        Map<String, String> serverAction = Collections.singletonMap("serverActionName", oldActionName); //$NON-NLS-1$
        String xPath = StringUtils.replaceParameters(XPATH_REFERENCED_SERVER_ACTION, serverAction);

        // Every referencing element in the document is renamed, whatever its tag.
        List<Element> refs = getElements(xPath);

        for(Element ref : refs) {
            ref.setAttribute(SERVER_ACTION_REF_ATTR, newActionName);
        }
    }

    /** 
     * Renames every reference to a real time action (elements with an rt-action-name-ref attribute).
     * 
     * @param oldActionName the old real time action name  
     * @param newActionName the new real time action name
     * @throws FesaException
     */
    public void renameRtActionRefs(String oldActionName, String newActionName) throws FesaException{
        Map<String, String> rtAction = Collections.singletonMap("rtActionName", oldActionName); //$NON-NLS-1$
        String xPath = StringUtils.replaceParameters(XPATH_REFERENCED_RT_ACTION, rtAction);

        // Every element whose rt-action-name-ref equals the old name is renamed, wherever it sits.
        List<Element> refs = getElements(xPath);

        for(Element ref : refs) {
            ref.setAttribute(RT_ACTION_REF_ATTR, newActionName);
        }
    }

    public SortedSet<String> getSubsetNames() throws FesaException {
        return getNameAttributes(XPATH_SUBSETS);
    }

    public List<Element> getDeviceInterfacePropertyElements() throws FesaException {
        // Only properties under device-interface, excluding global-interface.
        return getElements(XPATH_DEVICEINTERFACE_PROPERTY);
    }

    public List<Element> getNotifiedPropertyElements() throws FesaException {
        return getElements(XPATH_NOTIFIED_PROPERTIES);
    }
}
