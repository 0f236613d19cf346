package cern.fesa.plugin.editor.internal;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the values that the FESA editor proposes for a node of a document:
 * <ul>
 * <li>for a reference of the class design, the names of the elements it may refer to (the keys of the schema),</li>
 * <li>for the header of a referenced class, the names and versions of the classes of the workspace,</li>
 * <li>for the device configuration of an instance, the timing domains, accelerators, zones and FECs known to the
 * device configuration.</li>
 * </ul>
 */
public final class FesaAutocompleteHelper {

    private static final String NAME_ATTR = "name";
    private static final String VALUE_ATTR = "value";
    private static final String TIMING_DOMAIN_TAG = "timingDomain";
    private static final String ACCELERATOR_TAG = "accelerator";
    private static final String ACCELERATOR_ZONE_TAG = "acceleratorZone";
    private static final String FEC_NAME_TAG = "fec-name";
    private static final String CLASS_TAG = "class";

    /** The elements that are declared by a key, as XPaths from the root of the design (the key selectors) */
    private static final String FIELDS = "data/*/*/*[@name] | data/device-data/configuration/hw-address/*[@name]";
    /**
     * Like FIELDS, these XPaths are evaluated from the root element of the design.
     */
    private static final String SERVER_ACTIONS = "actions/get-server-action | actions/set-server-action";
    private static final String RT_ACTIONS = "actions/rt-action | actions/abstract-rt-action";
    private static final String LOGICAL_EVENTS = "events/logical-events/logical-event";
    private static final String CUSTOM_TYPES = "custom-types/*[@name]";
    private static final String PROPERTIES = "interface/device-interface/*/*[@name] | interface/global-interface/*/*[@name]";

    /** The referring elements: their reference attribute and the keys it refers to (the key references) */
    private static final Map<String, String[]> KEY_REFERENCES = new HashMap<String, String[]>();

    static {
        // Each entry maps an element tag to {reference attribute, key XPath}. Index 0 is read by
        // isKeyReference and index 1 by getPossibleRefValues. A tag put twice keeps only its last
        // entry.
        for (String tag : new String[] { DesignClass.DATA_FIELD_REF_TAG, DesignClass.DATA_FIELD_BIT_REF_TAG,
                "field-ref", "hw-field-ref" }) {
            KEY_REFERENCES.put(tag, new String[] { DesignClass.FIELD_REF_ATTR, FIELDS });
        }
        KEY_REFERENCES.put(DesignClass.SERVER_ACTION_REF_TAG,
                new String[] { DesignClass.SERVER_ACTION_REF_ATTR, SERVER_ACTIONS });
        KEY_REFERENCES.put(DesignClass.RT_ACTION_REF_TAG, new String[] { DesignClass.RT_ACTION_REF_ATTR, RT_ACTIONS });
        KEY_REFERENCES.put(DesignClass.LOGICAL_EVENT_REF_TAG,
                new String[] { DesignClass.LOGICAL_EVENT_REF_ATTR, LOGICAL_EVENTS });
        for (String tag : new String[] { DesignClass.CUSTOM_TYPE_SCALAR_TAG, DesignClass.CUSTOM_TYPE_ARRAY_TAG,
                DesignClass.CUSTOM_TYPE_ARRAY2D_TAG }) {
            KEY_REFERENCES.put(tag, new String[] { DesignClass.DATA_TYPE_NAME_REF_ATTR, CUSTOM_TYPES });
        }
        KEY_REFERENCES.put(DesignClass.NOTIFIED_PROPERTY_TAG,
                new String[] { DesignClass.PROPERTY_NAME_REF_TAG, PROPERTIES });
    }

    private FesaAutocompleteHelper() {
    }

    /**
     * @param elementTag the tag of an element
     * @param attributeName the name of one of its attributes
     * @return true if the attribute refers to a key of the document
     */
    public static boolean isKeyReference(final String elementTag, final String attributeName) {
        // Both the tag and the attribute must match. An unknown tag gives false.
        final String[] reference = KEY_REFERENCES.get(elementTag);
        return reference != null && reference[0].equals(attributeName);
    }

    /**
     * @param element an element whose attribute is a key reference
     * @return the sorted names of the elements the reference may refer to
     * @throws FesaException if the keys cannot be looked up
     */
    public static Collection<String> getPossibleRefValues(final Element element) throws FesaException {
        final SortedSet<String> values = new TreeSet<String>();
        final String[] reference = KEY_REFERENCES.get(element.getTagName());
        if (reference != null) {
            try {
                // The XPath is evaluated from the document element, so the keys come from the same
                // document as the referring element, wherever that element sits. The TreeSet sorts
                // the names and drops duplicates, so two fields named "a" give one entry.
                final NodeList keys = XPathAPI.selectNodeList(element.getOwnerDocument().getDocumentElement(),
                        reference[1]);
                for (int i = 0; i < keys.getLength(); i++) {
                    // The selectors only match elements, so the cast holds. A matched element
                    // without a name attribute adds the empty string.
                    values.add(((Element) keys.item(i)).getAttribute(NAME_ATTR));
                }
            } catch (TransformerException e) {
                throw new FesaException("Could not look up the keys of " + element.getTagName(), e);
            }
        }
        return values;
    }

    /**
     * @param element an element
     * @return true if the element is the name or a version of a class referenced by a deploy unit or a relationship
     */
    public static boolean isClassReference(final Element element) {
        final Node parent = element.getParentNode();
        // A detached element is never a class reference.
        if (parent == null) {
            return false;
        }
        final String parentTag = parent.getNodeName();
        // && binds tighter than ||. The tag is therefore either the class name tag, or a tag that
        // starts with "class-" and ends with "-version", such as "class-major-version".
        return (parentTag.equals(CLASS_TAG) || parentTag.equals(DesignClass.ASSOCIATION_TAG)
                || parentTag.equals(DesignClass.COMPOSITION_TAG) || parentTag.equals(DesignClass.INHERITANCE_TAG))
                && (element.getTagName().equals(DesignClassHeader.CLASS_NAME_TAG) || element.getTagName().startsWith(
                        CLASS_TAG + "-") && element.getTagName().endsWith("-version"));
    }

    /**
     * @param element the name or a version of a referenced class
     * @return the names of the classes of the workspace, or the versions of the referenced one
     * @throws FesaException if a class header cannot be read
     */
    public static Collection<String> getPossibleDesignClassHeaderValues(final Element element) throws FesaException {
        final SortedSet<String> values = new TreeSet<String>();
        final String tag = element.getTagName();
        // The class name is the sibling of the version element under the same parent, and it may
        // be absent.
        final Element className = XmlUtils.getFirstChildElement((Element) element.getParentNode(),
                DesignClassHeader.CLASS_NAME_TAG);
        for (final DesignClass design : ServiceLocator.getService(ClassFinder.class).findLocalClasses()) {
            final DesignClassHeader header = design.getHeader();
            // For the name tag, every local class name is offered. For a version tag, only the
            // versions of classes whose name equals the trimmed sibling name are offered, and none
            // if that sibling is missing.
            if (tag.equals(DesignClassHeader.CLASS_NAME_TAG)) {
                values.add(header.getName());
            } else if (className != null && header.getName().equals(className.getTextContent().trim())) {
                if (tag.endsWith("major-version")) {
                    values.add(Integer.toString(header.getMajorVersion()));
                } else if (tag.endsWith("minor-version")) {
                    values.add(Integer.toString(header.getMinorVersion()));
                } else {
                    values.add(Integer.toString(header.getTinyVersion()));
                }
            }
        }
        return values;
    }

    /**
     * @param element an element
     * @return true if the element is a timing domain, accelerator, accelerator zone or FEC name of an instance
     */
    public static boolean isDeviceConfiguration(final Element element) {
        final String tag = element.getTagName();
        return tag.equals(TIMING_DOMAIN_TAG) || tag.equals(ACCELERATOR_TAG) || tag.equals(ACCELERATOR_ZONE_TAG)
                || tag.equals(FEC_NAME_TAG);
    }

    /**
     * @param element a timing domain, accelerator, accelerator zone or FEC name of an instance
     * @return the values the device configuration allows, given the timing domain or accelerator beside the element
     */
    public static Collection<String> getPossibleDeviceConfigurationValues(final Element element) {
        final DeviceConfigurationManager devConf = ServiceLocator.getService(DeviceConfigurationManager.class);
        final SortedSet<String> values = new TreeSet<String>();
        // Each value depends on a sibling: the timing domain on the accelerator, the accelerators
        // on the timing domain, and the zones on the accelerator. A missing sibling passes the
        // empty string.
        switch (element.getTagName()) {
            case TIMING_DOMAIN_TAG:
                final String timingDomain = devConf.getTimingDomain(siblingValue(element, ACCELERATOR_TAG));
                // When no timing domain is found, nothing is offered.
                if (timingDomain != null) {
                    values.add(timingDomain);
                }
                break;
            case ACCELERATOR_TAG:
                values.addAll(devConf.getAccelerators(siblingValue(element, TIMING_DOMAIN_TAG)));
                break;
            case ACCELERATOR_ZONE_TAG:
                values.addAll(devConf.getAcceleratorZones(siblingValue(element, ACCELERATOR_TAG)));
                break;
            // Of the tags accepted by isDeviceConfiguration, only fec-name reaches this case. FEC
            // names do not depend on any sibling.
            default:
                values.addAll(devConf.getFecNames());
                break;
        }
        return values;
    }

    /**
     * @return the value attribute of the sibling element with the given tag, empty if there is none
     */
    private static String siblingValue(final Element element, final String tag) {
        // Reads the value attribute, unlike class names, which are read from the text content.
        final Element sibling = XmlUtils.getFirstChildElement((Element) element.getParentNode(), tag);
        return sibling == null ? "" : sibling.getAttribute(VALUE_ATTR);
    }
}
