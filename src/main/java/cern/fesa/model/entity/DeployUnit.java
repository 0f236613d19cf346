package cern.fesa.model.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

/**
 * A FESA deploy unit, backed by its <code>.deploy</code> document:
 * <ul>
 * <li><code>/deploy-unit/information</code>: the header;
 * <li><code>/deploy-unit/class</code>: the classes it deploys;
 * <li><code>/deploy-unit/scheduler</code>: the concurrency layers (<code>concurrency-layer@name@prio@threading-policy</code>
 * with <code>scheduling-unit@scheduling-unit-name-ref</code>), the client notifications
 * (<code>client-notification@name@prio</code>) and, included from the scheduling view of each class, the
 * <code>scheduling-view</code> elements with the scheduling units (<code>@name</code> "Class::SU",
 * <code>@prio-order</code>, <code>selection-criterion</code>) and client notifications (<code>@name</code>,
 * <code>@prio-order</code>) of the classes;
 * <li><code>/deploy-unit/executables</code>: one empty element per executable, <code>rt</code>, <code>server</code> or
 * <code>mixed</code>.
 * </ul>
 */
public class DeployUnit extends FesaEntity {

    public static final String ROOT_TAG = "deploy-unit"; //$NON-NLS-1$
    static final String CLASS_TAG = "class"; //$NON-NLS-1$
    static final String SCHEDULER_TAG = "scheduler"; //$NON-NLS-1$
    static final String EXECUTABLES_TAG = "executables"; //$NON-NLS-1$
    static final String CONCURRENCY_LAYER_TAG = "concurrency-layer"; //$NON-NLS-1$
    static final String SCHEDULING_UNIT_TAG = "scheduling-unit"; //$NON-NLS-1$
    static final String SCHEDULING_UNIT_NAME_REF_ATTR = "scheduling-unit-name-ref"; //$NON-NLS-1$
    static final String THREADING_POLICY_ATTR = "threading-policy"; //$NON-NLS-1$
    /**
     * Priority given to every concurrency layer this class creates.
     */
    static final String DEFAULT_PRIO = "1"; //$NON-NLS-1$

    static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/information"; //$NON-NLS-1$ //$NON-NLS-2$
    static final String XPATH_CLASS = "/" + ROOT_TAG + "/" + CLASS_TAG; //$NON-NLS-1$ //$NON-NLS-2$
    static final String XPATH_SCHEDULER = "/" + ROOT_TAG + "/" + SCHEDULER_TAG; //$NON-NLS-1$ //$NON-NLS-2$
    static final String XPATH_CONCURRENCY_LAYER = XPATH_SCHEDULER + "/" + CONCURRENCY_LAYER_TAG; //$NON-NLS-1$
    static final String XPATH_CLIENT_NOTIFICATION = XPATH_SCHEDULER + "/client-notification"; //$NON-NLS-1$
    static final String XPATH_INCLUDED_SCHEDULING_UNIT = XPATH_SCHEDULER + "/scheduling-view/" + SCHEDULING_UNIT_TAG; //$NON-NLS-1$
    static final String XPATH_INCLUDED_CLIENT_NOTIFICATION = XPATH_SCHEDULER + "/scheduling-view/client-notification"; //$NON-NLS-1$
    /**
     * Any child of executables counts, and its element name is the executable.
     */
    static final String XPATH_EXECUTABLE = "/" + ROOT_TAG + "/" + EXECUTABLES_TAG + "/*"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * Threading policies of a concurrency layer
     */
    public enum ThreadingPolicy implements AttributeValue {
        SINGLE("single"), PER_DEVICE_GROUP("per-device-group"); //$NON-NLS-1$ //$NON-NLS-2$

        private final String policy;

        ThreadingPolicy(String policy) {
            this.policy = policy;
        }

        public boolean equalsValue(String otherPolicy) {
            // Exact, case-sensitive match. Null never matches.
            return otherPolicy == null ? false : policy.equals(otherPolicy);
        }

        public String toString() {
            return policy;
        }
    }

    public DeployUnit(Document xmlDocument) {
        super(xmlDocument);
    }

    @Override
    public DeployUnitHeader getHeader() throws FesaException {
        // A missing information element is an error rather than a null header.
        Element headerRoot = getSingleElement(XPATH_INFORMATION);
        if (headerRoot == null) {
            throw new FesaXmlException("Could not extract deploy-unit information", xmlDocument); //$NON-NLS-1$
        }
        return new DeployUnitHeader(headerRoot);
    }

    /**
     * @return the header of every class of the deploy unit
     */
    public List<DesignClassHeader> getClasses() throws FesaException {
        List<DesignClassHeader> classes = new ArrayList<DesignClassHeader>();
        for (Element e : getElements(XPATH_CLASS)) {
            classes.add(new DesignClassHeader(e));
        }
        return classes;
    }

    /**
     * Adds a <code>class</code> element, after the last one, for the class of the header.
     */
    public void addClass(DesignClassHeader header) throws FesaException {
        // Children are written in this order: name, major, minor and tiny version as decimal
        // integers, device-instance fixed to "required", then path.
        Element classElement = xmlDocument.createElement(CLASS_TAG);
        appendText(classElement, DesignClassHeader.CLASS_NAME_TAG, header.getName());
        appendText(classElement, "class-major-version", Integer.toString(header.getMajorVersion())); //$NON-NLS-1$
        appendText(classElement, "class-minor-version", Integer.toString(header.getMinorVersion())); //$NON-NLS-1$
        appendText(classElement, "class-tiny-version", Integer.toString(header.getTinyVersion())); //$NON-NLS-1$
        appendText(classElement, "device-instance", "required"); //$NON-NLS-1$ //$NON-NLS-2$
        appendText(classElement, DesignClassHeader.PATH_TAG, header.getPath());

        List<Element> classes = getElements(XPATH_CLASS);
        // The new class goes after the last class, or right after the information element when
        // there is none. One of the two must exist.
        Element previous = classes.isEmpty() ? getSingleElement(XPATH_INFORMATION) : classes.get(classes.size() - 1);
        // A null next sibling makes insertBefore append at the end of the parent.
        previous.getParentNode().insertBefore(classElement, previous.getNextSibling());
    }

    private void appendText(Element parent, String tag, String text) {
        Element child = xmlDocument.createElement(tag);
        child.setTextContent(text);
        parent.appendChild(child);
    }

    /**
     * Removes the placeholder class of the deploy-unit template.
     */
    public void removeDefaultClass() throws FesaException {
        // Removes at most one class element. Nothing happens when there is none.
        Element defaultClass = getSingleElement(XPATH_CLASS);
        if (defaultClass != null) {
            XmlUtils.removeNode(defaultClass);
        }
    }

    /**
     * Adds a concurrency layer with a single thread for the given scheduling units of the class added last. The layer
     * is named after the class.
     * 
     * @param schedulingUnitNames the names of the scheduling units, plain or qualified "Class::SU"
     */
    public void addConcurrencyLayer(SortedSet<String> schedulingUnitNames) throws FesaException {
        List<Element> classes = getElements(XPATH_CLASS);
        // The layer takes its name from the last class, so addClass must come first for the class
        // meant.
        if (classes.isEmpty()) {
            throw new FesaXmlException("The deploy unit has no class for the scheduling units", xmlDocument); //$NON-NLS-1$
        }
        String className = new DesignClassHeader(classes.get(classes.size() - 1)).getName();

        Element scheduler = getSingleElement(XPATH_SCHEDULER);
        // A missing scheduler is created in front of executables. When that lookup gives null, the
        // DOM appends it at the end of the root.
        if (scheduler == null) {
            scheduler = xmlDocument.createElement(SCHEDULER_TAG);
            Element root = xmlDocument.getDocumentElement();
            root.insertBefore(scheduler, XmlUtils.getFirstChildElement(root, EXECUTABLES_TAG));
        }
        Element layer = xmlDocument.createElement(CONCURRENCY_LAYER_TAG);
        layer.setAttribute("name", className); //$NON-NLS-1$
        layer.setAttribute("prio", DEFAULT_PRIO); //$NON-NLS-1$
        layer.setAttribute(THREADING_POLICY_ATTR, ThreadingPolicy.SINGLE.toString());
        // A sorted set, so scheduling-unit children are written in sorted name order.
        for (String suName : schedulingUnitNames) {
            Element su = xmlDocument.createElement(SCHEDULING_UNIT_TAG);
            // Unqualified names get the class prefix, e.g. "Acq" in class "Pow" becomes
            // "Pow::Acq". "Other::Acq" is kept as is.
            su.setAttribute(SCHEDULING_UNIT_NAME_REF_ATTR, suName.contains("::") ? suName : className + "::" + suName); //$NON-NLS-1$ //$NON-NLS-2$
            layer.appendChild(su);
        }
        Element lastLayer = XmlUtils.getLastChildElement(scheduler, CONCURRENCY_LAYER_TAG);
        // New layers go after the last existing layer, or first in the scheduler when none exists,
        // so layers stay ahead of the other scheduler children.
        scheduler.insertBefore(layer, lastLayer == null ? scheduler.getFirstChild() : lastLayer.getNextSibling());
    }

    /**
     * @return the executables to build: "rt", "server" or "mixed"
     */
    public List<String> getExecutables() throws FesaException {
        List<String> executables = new ArrayList<String>();
        for (Element e : getElements(XPATH_EXECUTABLE)) {
            // The executable is named by the element itself, not by any text or attribute.
            executables.add(e.getNodeName());
        }
        return executables;
    }

    public List<Element> getConcurrencyLayerElements() throws FesaException {
        return getElements(XPATH_CONCURRENCY_LAYER);
    }

    /**
     * @return the concurrency layer of that name, or null
     */
    public Element getConcurrencyLayerByName(String name) throws FesaException {
        return XmlUtils.findElementWithAttribute(getConcurrencyLayerElements(), "name", name); //$NON-NLS-1$
    }

    public List<Element> getIncludedSchedulingUnitElements() throws FesaException {
        return getElements(XPATH_INCLUDED_SCHEDULING_UNIT);
    }

    public List<Element> getClientNotificationElements() throws FesaException {
        return getElements(XPATH_CLIENT_NOTIFICATION);
    }

    public List<Element> getIncludedClientNotificationElements() throws FesaException {
        return getElements(XPATH_INCLUDED_CLIENT_NOTIFICATION);
    }
}
