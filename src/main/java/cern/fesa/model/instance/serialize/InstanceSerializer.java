/*
 * Builds an in-memory instantiation-unit model from the DOM of an instantiation XML file, reading
 * its information, prio-management and classes sections. Class instances are created first from
 * the element children of prio-management/classes, each with its thread lists. Each class is then
 * filled from the same-named element under the top-level classes section. For each class, a design
 * XSD is located by following xsd:include references from the schema path recorded on the root
 * element. That schema supplies the event types and decides which timing-domain-data fields are
 * timing fields. Every method is static and the only shared state is the logger; schema-lookup
 * failures are logged and turn into null, empty or false results rather than exceptions.
 */
package cern.fesa.model.instance.serialize;

import cern.fesa.model.instance.core.CustomEventConfig;
import cern.fesa.model.instance.core.DeviceFieldInstance;
import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.EventConfig;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.GlobalDeviceInstance;
import cern.fesa.model.instance.core.InstantiationUnit;
import cern.fesa.model.instance.core.MultiDimensionalFieldInstance;
import cern.fesa.model.instance.core.OnDemandEventConfig;
import cern.fesa.model.instance.core.OnSubscriptionEventConfig;
import cern.fesa.model.instance.core.PrioManagement;
import cern.fesa.model.instance.core.TimerEventConfig;
import cern.fesa.model.instance.core.TimingDomainDataInstance;
import cern.fesa.model.instance.core.TimingEventConfig;
import cern.fesa.model.instance.core.TimingFieldInstance;
import cern.fesa.model.instance.core.impl.DefaultCustomEventConfig;
import cern.fesa.model.instance.core.impl.DefaultDeviceFieldInstance;
import cern.fesa.model.instance.core.impl.DefaultDeviceInstance;
import cern.fesa.model.instance.core.impl.DefaultEventInstance;
import cern.fesa.model.instance.core.impl.DefaultFesaClassInstance;
import cern.fesa.model.instance.core.impl.DefaultGlobalDeviceInstance;
import cern.fesa.model.instance.core.impl.DefaultInstantiationUnit;
import cern.fesa.model.instance.core.impl.DefaultMultiDimensionalFieldInstance;
import cern.fesa.model.instance.core.impl.DefaultOnDemandEventConfig;
import cern.fesa.model.instance.core.impl.DefaultOnSubscriptionEventConfig;
import cern.fesa.model.instance.core.impl.DefaultPrioManagement;
import cern.fesa.model.instance.core.impl.DefaultTimerEventConfig;
import cern.fesa.model.instance.core.impl.DefaultTimingDomainDataInstance;
import cern.fesa.model.instance.core.impl.DefaultTimingEventConfig;
import cern.fesa.model.instance.core.impl.DefaultTimingFieldInstance;
import cern.fesa.model.instance.util.Accelerator;
import cern.fesa.model.instance.util.AcceleratorZone;
import cern.fesa.model.instance.util.DeviceBaseConfigurationField;
import cern.fesa.model.instance.util.DeviceFieldCategory;
import cern.fesa.model.instance.util.DeviceState;
import cern.fesa.model.instance.util.Dimension;
import cern.fesa.model.instance.util.EventInstanceType;
import cern.fesa.model.instance.util.ForwardingEvent;
import cern.fesa.model.instance.util.Information;
import cern.fesa.model.instance.util.MultiDimensionalFieldType;
import cern.fesa.model.instance.util.MuxCriterion;
import cern.fesa.model.instance.util.OnSubscriptionEventElement;
import cern.fesa.model.instance.util.Thread;
import cern.fesa.model.instance.util.TimingDomain;
import cern.fesa.model.instance.util.impl.DefaultAccelerator;
import cern.fesa.model.instance.util.impl.DefaultAcceleratorZone;
import cern.fesa.model.instance.util.impl.DefaultCustomEventElement;
import cern.fesa.model.instance.util.impl.DefaultDeviceBaseConfigurationField;
import cern.fesa.model.instance.util.impl.DefaultDeviceId;
import cern.fesa.model.instance.util.impl.DefaultDimension;
import cern.fesa.model.instance.util.impl.DefaultForwardingEvent;
import cern.fesa.model.instance.util.impl.DefaultInformation;
import cern.fesa.model.instance.util.impl.DefaultMuxCriterion;
import cern.fesa.model.instance.util.impl.DefaultOnDemandEventElement;
import cern.fesa.model.instance.util.impl.DefaultOnSubscriptionEventElement;
import cern.fesa.model.instance.util.impl.DefaultRollingBuffer;
import cern.fesa.model.instance.util.impl.DefaultThread;
import cern.fesa.model.instance.util.impl.DefaultTimerEventElement;
import cern.fesa.model.instance.util.impl.DefaultTimingDomain;
import cern.fesa.model.instance.util.impl.DefaultTimingEventElement;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The two deserialize overloads are the entry points; getDesignInstantiationSchema and
 * parseEventTypes are public but are also called internally for every class and, in the case of
 * the schema lookup, for every timing-domain field.
 */
public class InstanceSerializer {

    /**
     * Schema lookup failures are logged as warnings, while failures to read event types or field
     * types from a found schema are logged as errors.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceSerializer.class);

    /**
     * Expects the document's first child node to be the root element, since it is cast to Element
     * directly. The schema path is stored on the unit before any class is deserialized because
     * deserializeClass resolves the design schema through it.
     */
    public static InstantiationUnit deserialize(Document instantiationDocument) {

        Element instantiationUnit = (Element) instantiationDocument.getFirstChild();

        DefaultInstantiationUnit iu = new DefaultInstantiationUnit();

        // Every occurrence of "file:" is removed, not only a prefix; for example
        // "file:/opt/du/fec.xsd" becomes "/opt/du/fec.xsd", which later serves as a plain file
        // path.
        String schemaLocation = instantiationUnit.getAttribute("xsi:noNamespaceSchemaLocation");
        iu.setSchemaLocation(schemaLocation.replace("file:", ""));

        iu.setInformation(deserializeInformation(XmlUtils.getFirstChildElement(instantiationUnit, "information")));

        // The prio-management element is used twice: its deploy-unit child gives the unit-wide
        // threads and its classes child defines which classes exist.
        Element prioElement = XmlUtils.getFirstChildElement(instantiationUnit, "prio-management");
        iu.setPrioManagement(deserializePrioManagementDU(
                XmlUtils.getFirstChildElement(prioElement,
                        "deploy-unit")));

        // Only classes listed under prio-management/classes are created, in document order; a
        // class that appears only in the top-level classes section is never read.
        List<FesaClassInstance> classInstances = createClassesAndParsePrio(iu,
                XmlUtils.getFirstChildElement(prioElement,
                        "classes"));

        Element classesElement = XmlUtils.getFirstChildElement(instantiationUnit, "classes");

        // Each class is attached to the unit before its body is parsed, so the unit already lists
        // it while its devices and events are built.
        for (FesaClassInstance c : classInstances) {
            iu.addFesaClassInstance(c);
            deserializeClass(classesElement, c);
        }

        return iu;
    }

    /**
     * Resolves a chain of three schema files: the FEC schema at the unit's schema path, the
     * deploy-unit schema named by its first xsd:include, and then the class design schema among
     * the deploy-unit schema's includes. Nothing is cached, so each call re-reads and re-parses
     * these files. Returns null after logging a warning when no matching design schema is found or
     * parsing fails.
     */
    public static File getDesignInstantiationSchema(FesaClassInstance classInstance) {
        //Get the specific xsd instantiation schema
        File fecInstantiationSchema = new File(
                ((DefaultInstantiationUnit) classInstance.getInstantiationUnit()).getSchemaLocation());

        //Get the deployunit xsd schema
        NodeList nd;

        try {
            // Only the first xsd:include of the FEC schema is taken as the deploy-unit schema.
            nd = XmlUtils.buildDocument(fecInstantiationSchema).getElementsByTagName("xsd:include");
            Element schemaDU = (Element) nd.item(0);
            String schemaDUName = schemaDU.getAttribute("schemaLocation");

            String fecSchemaLocation = ((DefaultInstantiationUnit) classInstance.getInstantiationUnit()).getSchemaLocation();
            // The folder is the schema path up to its last path segment; for "/opt/du/fec.xsd" the
            // split gives fileName "fec.xsd" and the folder becomes "/opt/du/".
            String[] spl = fecSchemaLocation.split("/");

            String fileName = spl[spl.length - 1];
            String folder = fecSchemaLocation.substring(0, fecSchemaLocation.lastIndexOf(fileName));

            // The deploy-unit include is resolved relative to the FEC schema's folder.
            File deployUnitSchema = new File(folder + schemaDUName);

            //Get the class xsd schemas
            nd = XmlUtils.buildDocument(deployUnitSchema).getElementsByTagName("xsd:include");
            File designSchema = null;
            for (int i = 0; i < nd.getLength(); i++) {
                String loc = ((Element) nd.item(i)).getAttribute("schemaLocation");
                String schemaLocation;
                // Absolute includes are used as written, while relative ones are joined to the FEC
                // schema's folder rather than to the deploy-unit schema's location.
                if (loc.startsWith("/")) {
                    schemaLocation = loc;
                } else {
                    schemaLocation = folder + loc;
                }
                File schemaFile = new File(schemaLocation);
                // Includes whose file does not exist are skipped without logging.
                if (schemaFile.exists()) {
                    Document dClassSchema = XmlUtils.buildDocument(schemaFile);
                    NodeList nd2 = dClassSchema.getElementsByTagName("xsd:complexType");
                    Element eEvtMappings = null;

                    // Only the first complexType in a schema whose name ends in EventsMappingType
                    // is examined, so a schema defining several such types is judged by its first
                    // one.
                    for (int j = 0; j < nd2.getLength(); j++) {
                        Element e = (Element) nd2.item(j);
                        if (e.getAttribute("name").endsWith("EventsMappingType")) {
                            eEvtMappings = e;
                            break;
                        }
                    }
                    if (eEvtMappings != null) {
                        String nodeName = eEvtMappings.getAttribute("name");
                        // The class name is the prefix before the suffix; for
                        // "MyClassEventsMappingType" the suffix starts at index 7, giving
                        // "MyClass", which must equal the class instance name exactly.
                        int subIndex = nodeName.lastIndexOf("EventsMappingType");
                        if (nodeName.substring(0, subIndex).equals(classInstance.getName())) {
                            designSchema = schemaFile;
                            break;
                        }
                    }
                }
            }
            // Throwing here routes the no-match case into the same catch block as parse failures,
            // so both log the warning and end with a null return.
            if (designSchema == null) {
                throw new IOException();
            }
            return designSchema;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            LOGGER.warn(String.format("Unable to locate xsd class schema (design class of %s), try to re-synchronize the code",
                    classInstance.getName()));
        }
        return null;
    }

    /**
     * Maps each event declared in the design schema's EventsMappingType to its event type. An
     * event's type is the name of the first xsd:element inside its first xsd:choice, passed to
     * EventInstanceType.getEnum. A null schema or a parse failure gives an empty map. A schema
     * without the mapping type or without a sequence in it returns null.
     */
    public static Map<String, EventInstanceType> parseEventTypes(File designSchema, FesaClassInstance classInstance) {
        Map<String, EventInstanceType> eventTypes = new HashMap<>();

        if (designSchema != null) {
            try {
                Document dClassSchema = XmlUtils.buildDocument(designSchema);
                NodeList nd = dClassSchema.getElementsByTagName("xsd:complexType");
                Element eEvtMappings = null;

                // As in the schema lookup, the first complexType ending in EventsMappingType is
                // taken; the name prefix is not compared with the class name here.
                for (int i = 0; i < nd.getLength(); i++) {
                    Element e = (Element) nd.item(i);
                    if (e.getAttribute("name").endsWith("EventsMappingType")) {
                        eEvtMappings = e;
                        break;
                    }
                }

                if (eEvtMappings == null) {
                    return null;
                }

                // getElementsByTagName searches all descendants, so the first xsd:sequence in
                // document order inside the mapping type is used.
                nd = eEvtMappings.getElementsByTagName("xsd:sequence");

                if (nd.getLength() == 0) {
                    return null;
                }

                // Child nodes include whitespace text nodes, which the node-type check below
                // skips; only element children are treated as event declarations.
                nd = nd.item(0).getChildNodes();

                for (int i = 0; i < nd.getLength(); i++) {

                    if (nd.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element eEvent = (Element) nd.item(i);
                        String eventName = eEvent.getAttribute("name");
                        Element eChoice = (Element) eEvent.getElementsByTagName("xsd:choice").item(0);
                        Element eType = (Element) eChoice.getElementsByTagName("xsd:element").item(0);
                        String type = eType.getAttribute("name");

                        // Event names are keys, so a name declared twice keeps the type of its
                        // last declaration.
                        eventTypes.put(eventName, EventInstanceType.getEnum(type));
                    }
                }

                return eventTypes;
            } catch (ParserConfigurationException | SAXException | IOException e1) {
                LOGGER.error(String.format("Unable to parse events type information from xsd design schema (design class of %s)",
                        classInstance.getName()));
                return eventTypes;
            }
        }
        return eventTypes;
    }

    /**
     * Unlike schema lookups, a failure to read or parse the instance file itself propagates to the
     * caller.
     */
    public static InstantiationUnit deserialize(File xmlFile) throws ParserConfigurationException, SAXException,
            IOException {
        return deserialize(XmlUtils.buildDocument(xmlFile));
    }

    /**
     * Parses one class body, found as the child of the top-level classes element named after the
     * class. Steps run in a fixed order: rolling buffer, class events, devices, global device,
     * then timing-domain data. Class events are registered on the class instance before any device
     * is built.
     */
    private static void deserializeClass(Element classElem, FesaClassInstance classInstance) {

        // The design schema is resolved once here for event types; if it cannot be found, the
        // event-type map is empty and every event gets a null type.
        File designSchema = getDesignInstantiationSchema(classInstance);
        Map<String, EventInstanceType> eventTypes = parseEventTypes(designSchema, classInstance);

        Element elem =
                XmlUtils.getFirstChildElement(
                        classElem,
                        classInstance.getName());

        // Rolling-buffer depth is parsed as an int; for example depth="16" gives a buffer of 16,
        // while a missing element gives null. A missing or non-numeric depth attribute makes
        // parseInt throw and also yields null.
        Element rollingBuffer = XmlUtils.getFirstChildElement(elem, "rolling-buffer");

        try {
            classInstance.setRollingBuffer(rollingBuffer == null ? null : new DefaultRollingBuffer(Integer.parseInt(rollingBuffer
                    .getAttribute("depth"))));
        } catch (NumberFormatException e) {
            classInstance.setRollingBuffer(null);
        }

        Element evtMappingElement = XmlUtils.getFirstChildElement(elem, "events-mapping");

        // events-mapping is optional; without it the class has no events.
        if (evtMappingElement != null) {
            deserializeEvents(evtMappingElement, classInstance, eventTypes);
        }

        for (Element deviceInstance : XmlUtils.getChildElements(elem, "device-instance")) {
            classInstance.addDeviceInstance(deserializeDevice(deviceInstance, classInstance));
        }

        // Unlike events-mapping, global-instance is read without a presence check and is always
        // passed to deserializeGlobalDevice.
        Element globalDevice = XmlUtils.getFirstChildElement(elem, "global-instance");
        classInstance.setGlobalDeviceInstance(deserializeGlobalDevice(globalDevice, classInstance));

        for (Element timingDomainData : XmlUtils.getChildElements(elem, "timing-domain-data")) {
            classInstance.addTimingDomainData(deserializeTimingDomainData(timingDomainData, classInstance));
        }
    }

    /**
     * Decides whether a timing-domain-data field holds a timing-field name by finding the first
     * xsd:element in the design schema with the field's name and checking that its first nested
     * xsd:element has type TimingFieldNameType. The design schema is resolved and parsed anew on
     * every call. Any caught exception is logged and answers false, so the field is then treated
     * as an ordinary configuration field.
     */
    private static boolean isTimingField(String timingDomainDataFieldName, FesaClassInstance classInstance) {
        File fDesignSchema = getDesignInstantiationSchema(classInstance);

        try {
            Document schema = XmlUtils.buildDocument(fDesignSchema);
            NodeList nl = schema.getElementsByTagName("xsd:element");
            Element eField = null;
            int i = 0;
            // The scan stops at the first declaration whose name matches; later declarations with
            // the same name are ignored.
            do {
                Element e = (Element) nl.item(i);
                if (e.getAttribute("name").equals(timingDomainDataFieldName)) {
                    eField = e;
                }
                i++;
            } while (i < nl.getLength() && eField == null);
            if (eField != null) {
                Element eValue = (Element) eField.getElementsByTagName("xsd:element").item(0);
                if (eValue.getAttribute("type").equals("TimingFieldNameType")) {
                    return true;
                }
            }
            return false;
        } catch (IllegalArgumentException | ParserConfigurationException | SAXException | IOException e) {
            LOGGER.error(String.format("Unable to determine type of timing domain data field (design class of %s)",
                    classInstance.getName()));
            return false;
        }
    }

    /**
     * Each element child of the configuration section becomes either a timing field or an ordinary
     * field of this timing-domain data; whitespace and other non-element nodes are skipped.
     */
    private static TimingDomainDataInstance deserializeTimingDomainData(Element element, FesaClassInstance classInstance) {
        String name = element.getAttribute("name");

        TimingDomainDataInstance timing = new DefaultTimingDomainDataInstance(name, classInstance);

        Element configurationEl = XmlUtils.getFirstChildElement(element, "configuration");
        NodeList nl = configurationEl.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            deserializeAndAddTimingField((Element) nl.item(i), timing, classInstance);
        }

        return timing;
    }

    private static void deserializeAndAddTimingField(Element element, TimingDomainDataInstance timing,
                                                     FesaClassInstance classInstance) {
        // The field name is the element's tag name; getAttribute returns an empty string for a
        // missing idref, so hasAttribute is checked below to tell an absent idref from an empty
        // one.
        String name = element.getNodeName();
        String idRef = element.getAttribute("idref");

        if (isTimingField(name, classInstance)) {
            Element valueEl = XmlUtils.getFirstChildElement(element, "value");

            // The timing field's value is the text of its value child, which is read without a
            // presence check.
            TimingFieldInstance f = new DefaultTimingFieldInstance(name, valueEl.getTextContent());

            if (element.hasAttribute("idref")) {
                f.setIdRef(idRef);
            }

            f.setTimingDomainData(timing);

            timing.addTimingField(f);
        } else {
            // Non-timing fields go through the same parsing as device fields but with no owning
            // device and always in the CONFIGURATION category.
            timing.addField(parseField(element, DeviceFieldCategory.CONFIGURATION, null));
        }
    }

    /**
     * Reads a global device like a regular device, with an empty state giving a null state and an
     * empty ID a null ID. For example ID="42" becomes device id 42, while a non-numeric ID
     * propagates NumberFormatException. Unlike regular devices, no event mappings are read.
     */
    private static GlobalDeviceInstance deserializeGlobalDevice(Element element, FesaClassInstance classInstance) {
        String name = element.getAttribute("name");
        String state = element.getAttribute("state");
        String id = element.getAttribute("ID");

        GlobalDeviceInstance dev = new DefaultGlobalDeviceInstance(name, classInstance);
        dev.setState(state.equals("") ? null : DeviceState.getEnum(state));
        dev.setId(id.equals("") ? null : new DefaultDeviceId(Integer.parseInt(id)));

        Element deviceConfiguration = XmlUtils.getFirstChildElement(element, "configuration");

        deserializeBaseFields(deviceConfiguration, dev);
        deserializeDeviceFields(element, dev);
        return dev;
    }

    /**
     * Order matters within the configuration section: base fields are read first, then parseFields
     * reads the same section again together with acquisition and setting.
     */
    private static DeviceInstance deserializeDevice(Element element, FesaClassInstance classInstance) {
        String name = element.getAttribute("name");
        String state = element.getAttribute("state");
        String id = element.getAttribute("ID");

        DeviceInstance dev = new DefaultDeviceInstance(name, classInstance);
        dev.setState(state.equals("") ? null : DeviceState.getEnum(state));
        dev.setId(id.equals("") ? null : new DefaultDeviceId(Integer.parseInt(id)));

        Element deviceConfiguration = XmlUtils.getFirstChildElement(element, "configuration");

        //Base fields
        deserializeBaseFields(deviceConfiguration, dev);

        //fields
        deserializeDeviceFields(element, dev);

        //Event mappings
        Element eEventMappings = XmlUtils.getFirstChildElement(element, "events-mapping");
        deserializeEventMappings(eEventMappings, dev);

        return dev;
    }

    /**
     * Resolves device event mappings by name. For each event already in the device's mapping, it
     * reads the child element named after the event, takes the name on its event-configuration-ref
     * child, and looks up that configuration on the event. A missing events-mapping element leaves
     * the mappings unchanged.
     */
    private static void deserializeEventMappings(Element element, DeviceInstance dev) {
        if (element == null) {
            return;
        }

        // Only events already present as keys in the device's mapping are resolved; XML children
        // with other names are ignored.
        for (EventInstance event : dev.getEventMappings().keySet()) {
            String eventName = event.getName();
            Element evt = XmlUtils.getFirstChildElement(element, eventName);
            Element evtConfig = XmlUtils.getFirstChildElement(evt, "event-configuration-ref");

            EventConfig<?> eventConfObj = event.getEventConfig(evtConfig.getAttribute("name"));

            dev.setEventMapping(event, eventConfObj);
        }
    }

    /**
     * Treats the leading childless elements of a configuration section as base fields and stops at
     * the first element that has any child node. Whitespace-only content also counts as a child
     * node and ends the scan. Four names are bound to typed fields that are also set on the
     * device, and any other name becomes a generic base field. Every XML attribute is copied onto
     * the field. These childless elements have no value or dimension child, so when parseFields
     * reads the same section later, parseField returns null for them and they are not added twice.
     */
    private static void deserializeBaseFields(Element element, DeviceInstance dev) {
        NodeList nd = element.getChildNodes();
        for (int i = 0; i < nd.getLength(); i++) {
            if (nd.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element e = (Element) nd.item(i);

            // Base fields come first and have no content; stop at the first regular field
            if (e.getChildNodes().getLength() != 0) {
                return;
            }

            DeviceBaseConfigurationField field;

            switch (e.getNodeName()) {
                case "timingDomain":
                    field = new DefaultTimingDomain(e.getNodeName(), dev);
                    dev.setTimingDomain((TimingDomain) field);
                    break;
                case "accelerator":
                    field = new DefaultAccelerator(e.getNodeName(), dev);
                    dev.setAccelerator((Accelerator) field);
                    break;
                case "acceleratorZone":
                    field = new DefaultAcceleratorZone(e.getNodeName(), dev);
                    dev.setAcceleratorZone((AcceleratorZone) field);
                    break;
                case "mainMuxCriterion":
                    field = new DefaultMuxCriterion(e.getNodeName(), dev);
                    dev.setMainMuxCriterion((MuxCriterion) field);
                    break;
                default:
                    field = new DefaultDeviceBaseConfigurationField(e.getNodeName(), dev);
                    break;
            }

            NamedNodeMap map = e.getAttributes();

            for (int j = 0; j < map.getLength(); j++) {
                // The attribute value is re-read by name from the element, which gives the same
                // string as the node's own value.
                field.setAttribute(map.item(j).getNodeName(), e.getAttribute(map.item(j).getNodeName()));
            }

            dev.addBaseConfField(field);
        }

    }

    /**
     * Fields are collected in section order, configuration then acquisition then setting, and
     * added to the device in that order.
     */
    private static void deserializeDeviceFields(Element element, DeviceInstance dev) {
        List<DeviceFieldInstance> fields = parseFields(XmlUtils.getFirstChildElement(element, "configuration"),
                DeviceFieldCategory.CONFIGURATION, dev);
        fields.addAll(parseFields(XmlUtils.getFirstChildElement(element, "acquisition"),
                DeviceFieldCategory.ACQUISITION, dev));
        fields.addAll(parseFields(XmlUtils.getFirstChildElement(element, "setting"),
                DeviceFieldCategory.SETTING, dev));

        for (DeviceFieldInstance field : fields) {
            dev.addField(field);
        }
    }

    /**
     * A missing section returns an empty list without recording the category in the device's field
     * tags. A present section records it, even when the section has no fields. The device instance
     * is cast to the default implementation to reach its field tags.
     */
    private static List<DeviceFieldInstance> parseFields(Element element, DeviceFieldCategory category,
                                                         DeviceInstance deviceInstance) {
        List<DeviceFieldInstance> result = new ArrayList<>();

        if (element == null) {
            return result;
        }
        ((DefaultDeviceInstance) deviceInstance).getFieldTags().add(category);
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element e = (Element) nl.item(i);

            // parseField returns null for elements with none of the recognised children, and such
            // elements are dropped from the list.
            DeviceFieldInstance field = parseField(e, category, deviceInstance);

            if (field != null) {
                result.add(field);
            }
        }

        return result;
    }

    /**
     * Chooses the field shape from the child elements, checking in order: dim1 with dim2 gives a
     * two-dimensional array; dim gives a one-dimensional array; number-of-functions with
     * number-of-points gives a function list; number-of-points alone gives a function; and value
     * alone gives a scalar field. With none of these it returns null. For example, an element with
     * dim1 but no dim2 and no dim is a scalar if it has a value, and null otherwise.
     */
    private static DeviceFieldInstance parseField(Element element, DeviceFieldCategory category, DeviceInstance deviceInstance) {
        Element valueElem = XmlUtils.getFirstChildElement(element, "value");
        Element dim = XmlUtils.getFirstChildElement(element, "dim");
        Element dim1 = XmlUtils.getFirstChildElement(element, "dim1");
        Element dim2 = XmlUtils.getFirstChildElement(element, "dim2");
        Element numberPoints = XmlUtils.getFirstChildElement(element, "number-of-points");
        Element numberFunctions = XmlUtils.getFirstChildElement(element, "number-of-functions");

        String idRef;

        if (element.hasAttribute("idref")) {
            idRef = element.getAttribute("idref");
        } else {
            idRef = null;
        }

        // Array and function fields may have no value element, in which case they are built with a
        // null value.
        String value = valueElem == null ? null : valueElem.getTextContent();

        DeviceFieldInstance result = null;

        if (dim1 != null && dim2 != null) {
            MultiDimensionalFieldInstance array2D =
                    new DefaultMultiDimensionalFieldInstance(element.getNodeName(), value, category,
                            deviceInstance, MultiDimensionalFieldType.ARRAY);

            array2D.addDimension(parseDimension(dim1));
            array2D.addDimension(parseDimension(dim2));
            array2D.setIdRef(idRef);

            result = array2D;
        } else if (dim != null) {
            MultiDimensionalFieldInstance array = new DefaultMultiDimensionalFieldInstance(element.getNodeName(), value,
                    category, deviceInstance, MultiDimensionalFieldType.ARRAY);

            array.addDimension(parseDimension(dim));
            array.setIdRef(idRef);

            result = array;
        } else if (numberPoints != null && numberFunctions != null) {
            MultiDimensionalFieldInstance functionList = new DefaultMultiDimensionalFieldInstance(element.getNodeName(),
                    value, category, deviceInstance, MultiDimensionalFieldType.FUNCTION);

            // For a function list the function count is added as the first dimension and the point
            // count as the second.
            functionList.addDimension(parseDimension(numberFunctions));
            functionList.addDimension(parseDimension(numberPoints));

            functionList.setIdRef(idRef);

            result = functionList;
        } else if (numberPoints != null) {
            MultiDimensionalFieldInstance function =
                    new DefaultMultiDimensionalFieldInstance(element.getNodeName(), value, category,
                            deviceInstance, MultiDimensionalFieldType.FUNCTION);

            function.addDimension(parseDimension(numberPoints));
            function.setIdRef(idRef);

            result = function;
        } else if (valueElem != null) {
            DeviceFieldInstance field = new DefaultDeviceFieldInstance(element.getNodeName(), value, category, deviceInstance);
            field.setIdRef(idRef);

            result = field;
        }
        return result;
    }

    /**
     * A dimension is a fixed size, a reference to a device configuration field, or a reference to
     * a global configuration field, checked in that order; value="8" gives a fixed size of 8 even
     * if reference attributes are also set. A non-numeric value throws NumberFormatException.
     */
    private static Dimension parseDimension(Element element) {
        String val = element.getAttribute("value");
        String ref = element.getAttribute("config-field-name-ref");
        String globalRef = element.getAttribute("global-config-field-name-ref");

        Dimension d;

        if (!val.equals("")) {
            d = new DefaultDimension(Integer.parseInt(val));
        } else if (!ref.equals("")) {
            d = new DefaultDimension(ref);
        } else {
            d = new DefaultDimension(globalRef, true);
        }

        return d;
    }

    /**
     * Each element child of events-mapping becomes a class event named by its tag, with its type
     * taken from the schema map. Each event-configuration child becomes one configuration whose
     * kind is the first present of Timing, Timer, OnDemand, Custom and OnSubscription. A
     * configuration with none of these throws RuntimeException, which aborts the whole
     * deserialization. Forwarding events are then read from the chosen source element.
     */
    private static void deserializeEvents(Element element, FesaClassInstance classInstance,
                                          Map<String, EventInstanceType> eventTypes) {
        NodeList nl = element.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) {

                continue;
            }

            Element e = (Element) nl.item(i);
            EventInstance event = new DefaultEventInstance(e.getNodeName(), classInstance);

            // An event not declared in the design schema gets a null type, since the map has no
            // entry for it.
            event.setEventType(eventTypes.get(event.getName()));
            classInstance.addEventInstance(event);

            String idRef = e.getAttribute("idref");
            event.setIdRef(e.hasAttribute("idref") ? idRef : null);

            for (Element eventConfigElem : XmlUtils.getChildElements(e, "event-configuration")) {
                String eventConfigName = eventConfigElem.getAttribute("name");

                Element timing = XmlUtils.getFirstChildElement(eventConfigElem, "Timing");
                Element timer = XmlUtils.getFirstChildElement(eventConfigElem, "Timer");
                Element onDemand = XmlUtils.getFirstChildElement(eventConfigElem, "OnDemand");
                Element custom = XmlUtils.getFirstChildElement(eventConfigElem, "Custom");
                Element onSubscription = XmlUtils.getFirstChildElement(eventConfigElem, "OnSubscription");

                Element eEvent;
                EventConfig<?> newEventConfig;

                // If one configuration contains several source elements, only the first in this
                // check order is used and the others are ignored.
                if (timing != null) {
                    eEvent = timing;
                    TimingEventConfig eventConf = new DefaultTimingEventConfig(eventConfigName,
                            event);
                    event.addEventConfig(eventConf);
                    for (Element hwEvt : XmlUtils.getChildElements(timing, "hardware-event")) {
                        String hwEvtName = hwEvt.getAttribute("name");
                        eventConf.addElement(
                                new DefaultTimingEventElement(hwEvtName));
                    }
                    newEventConfig = eventConf;
                } else if (timer != null) {
                    eEvent = timer;
                    TimerEventConfig eventConf = new DefaultTimerEventConfig(eventConfigName, event);
                    event.addEventConfig(eventConf);
                    for (Element timerEvent : XmlUtils.getChildElements(timer, "timer-event")) {
                        String period = timerEvent.getAttribute("period");
                        // The timer period must be an integer; a missing or non-numeric period
                        // throws NumberFormatException.
                        eventConf.addElement(new DefaultTimerEventElement(Integer.parseInt(period)));
                    }
                    newEventConfig = eventConf;
                } else if (onDemand != null) {
                    eEvent = onDemand;
                    OnDemandEventConfig eventConf = new DefaultOnDemandEventConfig(eventConfigName,
                            event);
                    event.addEventConfig(eventConf);
                    for (Element eventSource : XmlUtils.getChildElements(onDemand,
                            "on-demand-event-source-ref")) {
                        String eventRef = eventSource.getAttribute("name");
                        eventConf.addElement(new DefaultOnDemandEventElement(eventRef));
                    }
                    newEventConfig = eventConf;
                } else if (custom != null) {
                    eEvent = custom;
                    CustomEventConfig eventConf = new DefaultCustomEventConfig(eventConfigName, event);
                    event.addEventConfig(eventConf);

                    NodeList events = custom.getChildNodes();
                    for (int j = 0; j < events.getLength(); j++) {
                        if (events.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            Element evt = (Element) events.item(j);

                            String customSourceName = evt.getNodeName();
                            String customEventName = evt.getAttribute("custom-event");

                            // Custom children named forward-event are kept as custom elements only
                            // when they carry a non-empty custom-event attribute. Any other child
                            // is always kept, with an empty event name when the attribute is
                            // absent. All forward-event children are still read as forwarding
                            // events below.
                            if (!customSourceName.equals("forward-event") || !customEventName.equals("")) {
                                eventConf
                                        .addElement(new DefaultCustomEventElement(customSourceName, customEventName));
                            }
                        }
                    }
                    newEventConfig = eventConf;
                } else if (onSubscription != null) {
                    eEvent = onSubscription;
                    OnSubscriptionEventConfig eventConf = new DefaultOnSubscriptionEventConfig(eventConfigName,
                            event);
                    event.addEventConfig(eventConf);
                    for (Element onSubscriptionEvent : XmlUtils.getChildElements(onSubscription,
                            "on-subscription-event")) {
                        String context = onSubscriptionEvent.getAttribute("context");
                        String device = onSubscriptionEvent.getAttribute("device");
                        String property = onSubscriptionEvent.getAttribute("property");
                        OnSubscriptionEventElement evt = new DefaultOnSubscriptionEventElement(context, device, property);
                        eventConf.addElement(evt);
                    }
                    newEventConfig = eventConf;
                } else {
                    throw new RuntimeException("Event configuration type not recognized");
                }

                // This applies to every source kind, so forward-event children of Timing, Timer,
                // OnDemand, Custom and OnSubscription all become forwarding events of the new
                // configuration.
                for (Element forward : XmlUtils.getChildElements(eEvent, "forward-event")) {
                    String className = forward.getAttribute("event-class-name");
                    String eventConfName = forward.getAttribute("event-configuration");
                    ForwardingEvent fEvent = new DefaultForwardingEvent(className, eventConfName);
                    newEventConfig.addForwardingEvent(fEvent);
                }

            }

            // The unused-event-configuration child is read without a presence check; its name
            // attribute is stored on the event, or an empty string if the attribute is absent.
            Element unused = XmlUtils.getFirstChildElement(e, "unused-event-configuration");
            event.setUnusedEventConfigName(unused.getAttribute("name"));
        }
    }

    /**
     * Creates one class instance per element child of prio-management/classes, named by the
     * child's tag. It fills three thread lists from that child; any missing list is left empty
     * because parseThreads returns an empty list for null.
     */
    private static List<FesaClassInstance> createClassesAndParsePrio(InstantiationUnit iu,
                                                                     Element prio) {

        List<FesaClassInstance> classInstances = new ArrayList<>();

        NodeList nodes = prio.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) nodes.item(i);

                String className = e.getNodeName();
                FesaClassInstance c = new DefaultFesaClassInstance(className, iu);
                classInstances.add(c);

                for (Thread t : parseThreads(XmlUtils.getFirstChildElement(e, "client-notification-threads"))) {
                    c.addClientNotificationThread(t);
                }

                for (Thread t : parseThreads(XmlUtils.getFirstChildElement(e, "custom-event-sources"))) {
                    c.addCustomEventSourcesThread(t);
                }

                for (Thread t : parseThreads(XmlUtils.getFirstChildElement(e, "on-demand-event-sources"))) {
                    c.addOnDemandEventSourcesThread(t);
                }
            }
        }
        return classInstances;
    }

    /**
     * Each element child becomes a thread named by its tag. An empty or absent prio or affinity
     * gives null. Affinity goes through Long.decode, so "0x3" gives 3 and "010" is read as octal
     * 8. idref is set only when the attribute exists, so an empty idref stays distinct from a
     * missing one.
     */
    private static List<Thread> parseThreads(Element element) {
        List<Thread> result = new ArrayList<>();

        if (element == null) {
            return result;
        }

        NodeList threadList = element.getChildNodes();

        for (int j = 0; j < threadList.getLength(); j++) {
            if (threadList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                Element te = (Element) threadList.item(j);
                String tName = te.getNodeName();
                String priority = te.getAttribute("prio");
                String affinity = te.getAttribute("affinity");
                String idRef = te.getAttribute("idref");

                Thread t = new DefaultThread(tName);
                t.setPriority(priority.equals("") ? null : Integer.parseInt(priority));
                t.setAffinity(affinity.equals("") ? null : Long.decode(affinity));
                t.setIdRef(te.hasAttribute("idref") ? idRef : null);
                result.add(t);
            }
        }

        return result;
    }

    /**
     * A missing deploy-unit element yields an empty PrioManagement rather than null, so callers
     * always get an object.
     */
    private static PrioManagement deserializePrioManagementDU(Element prio) {

        PrioManagement p = new DefaultPrioManagement();

        if (prio == null) {
            return p;
        }

        for (Thread t : parseThreads(XmlUtils.getFirstChildElement(prio, "concurrency-layers"))) {
            p.addConcurrencyLayerThread(t);
        }

        for (Thread t : parseThreads(XmlUtils.getFirstChildElement(prio, "common-event-sources"))) {
            p.addCommonEventSourceThread(t);
        }

        for (Thread t : parseThreads(XmlUtils.getFirstChildElement(prio, "common-management-threads"))) {
            p.addCommonManagementThread(t);
        }

        return p;
    }

    /**
     * Each information child is optional, and a missing child leaves the matching property null
     * instead of an empty string.
     */
    private static Information deserializeInformation(Element information) {

        Information info = new DefaultInformation();
        Element deployUnitName = XmlUtils.getFirstChildElement(information, "deploy-unit-name");
        Element deployUnitVersion = XmlUtils.getFirstChildElement(information, "deploy-unit-version");
        Element fecName = XmlUtils.getFirstChildElement(information, "fec-name");
        Element serverName = XmlUtils.getFirstChildElement(information, "server-name");
        Element timestamp = XmlUtils.getFirstChildElement(information, "timestamp");
        Element fesaVersion = XmlUtils.getFirstChildElement(information, "fesa-version");

        info.setDeployUnitName(deployUnitName == null ? null : deployUnitName.getTextContent());
        info.setDeployUnitVersion(deployUnitVersion == null ? null : deployUnitVersion.getTextContent());
        info.setFecName(fecName == null ? null : fecName.getTextContent());
        info.setServerName(serverName == null ? null : serverName.getTextContent());
        info.setTimestamp(timestamp == null ? null : timestamp.getTextContent());
        info.setFesaVersion(fesaVersion == null ? null : fesaVersion.getTextContent());

        return info;
    }

}
