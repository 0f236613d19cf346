package cern.fesa.model.entity;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;

/**
 * The instantiation of a deploy unit on one FEC, backed by its <code>.instance</code> document (root
 * <code>instantiation-unit</code>). Its header is <code>information</code> (<code>deploy-unit-name</code>,
 * <code>deploy-unit-version</code>, <code>fec-name</code>, <code>server-name</code>, <code>timestamp</code>,
 * <code>fesa-version</code>); <code>classes/&lt;Class&gt;</code> holds the <code>device-instance</code> and
 * <code>global-instance</code> elements of each class, <code>prio-management</code> the threads.
 */
public class InstantiationClass extends FesaEntity {

    public static final String ROOT_TAG = "instantiation-unit"; //$NON-NLS-1$
    static final String DEPLOY_UNIT_NAME_TAG = "deploy-unit-name"; //$NON-NLS-1$
    static final String DEPLOY_UNIT_VERSION_TAG = "deploy-unit-version"; //$NON-NLS-1$
    static final String FEC_NAME_TAG = "fec-name"; //$NON-NLS-1$
    static final String SERVER_NAME_TAG = "server-name"; //$NON-NLS-1$
    static final String TIMESTAMP_TAG = "timestamp"; //$NON-NLS-1$

    static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/information"; //$NON-NLS-1$ //$NON-NLS-2$
    static final String XPATH_CLASSES = "/" + ROOT_TAG + "/classes/*"; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * The XPath union returns device and global instances together, in document order.
     */
    static final String XPATH_DEVICES = XPATH_CLASSES + "/device-instance | " + XPATH_CLASSES + "/global-instance"; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Only device instances are searched; global instances are not.
     */
    static final String XPATH_TIMING_DOMAIN = XPATH_CLASSES + "/device-instance/configuration/timingDomain"; //$NON-NLS-1$

    public InstantiationClass(Document xmlDocument) {
        super(xmlDocument);
    }

    /**
     * @return the header, named after the deploy unit and of its version
     */
    @Override
    public Header getHeader() throws FesaException {
        Element headerRoot = getSingleElement(XPATH_INFORMATION);
        if (headerRoot == null) {
            throw new FesaXmlException("Could not extract instance information", xmlDocument); //$NON-NLS-1$
        }
        // The instance header takes its name from the deploy unit. It is rebuilt on every call,
        // and every getter and setter below throws if information is missing.
        return new Header(headerRoot, DEPLOY_UNIT_NAME_TAG) {
            @Override
            public Version getVersion() throws FesaException {
                // The version is one text child parsed by Version, not the major/minor/tiny
                // children that Header.getVersion(prefix) reads.
                return new Version(getText(DEPLOY_UNIT_VERSION_TAG));
            }
        };
    }

    /**
     * @return the names of the instantiated classes
     */
    public List<String> getClassNames() throws FesaException {
        List<String> names = new ArrayList<String>();
        for (Element e : getElements(XPATH_CLASSES)) {
            // The class name is the tag of each child of classes, not an attribute.
            names.add(e.getNodeName());
        }
        return names;
    }

    /**
     * @return the device and global instances of every class
     */
    public List<Element> getAllDeviceElements() throws FesaException {
        return getElements(XPATH_DEVICES);
    }

    /**
     * @param className the class, or null for all classes
     * @return the device instances (global instances excluded)
     */
    public List<Element> getDeviceInstanceElements(String className) throws FesaException {
        // The class name is inserted into the XPath as is, so it must be a valid element name.
        // Null selects every class.
        return getElements("/" + ROOT_TAG + "/classes/" + (className == null ? "*" : className) + "/device-instance"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * @return the client notification threads of the class; the tag of each is the thread name
     */
    public List<Element> getClientNotificationThreadsElements(String className) throws FesaException {
        return getElements("/" + ROOT_TAG + "/prio-management/classes/" + className + "/client-notification-threads/*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * @return the <code>timingDomain</code> base fields of all device instances
     */
    public List<Element> getTimingDomainElements() throws FesaException {
        return getElements(XPATH_TIMING_DOMAIN);
    }

    public Element getFECNameElement() throws FesaException {
        // Returns the element itself, or null when it is absent, whereas getFecName throws in that
        // case.
        return getSingleElement(XPATH_INFORMATION + "/" + FEC_NAME_TAG); //$NON-NLS-1$
    }

    public String getFecName() throws FesaException {
        return getHeader().getText(FEC_NAME_TAG);
    }

    public void setFecName(String fecName) throws FesaException {
        getHeader().setText(FEC_NAME_TAG, fecName);
    }

    public String getDeployUnitName() throws FesaException {
        return getHeader().getText(DEPLOY_UNIT_NAME_TAG);
    }

    public void setDeployUnitName(String deployUnitName) throws FesaException {
        getHeader().setText(DEPLOY_UNIT_NAME_TAG, deployUnitName);
    }

    public void setServerName(String serverName) throws FesaException {
        getHeader().setText(SERVER_NAME_TAG, serverName);
    }

    public void setTimestamp(String timestamp) throws FesaException {
        getHeader().setText(TIMESTAMP_TAG, timestamp);
    }

    /**
     * Sets the name of the global instance of the class.
     */
    public void setClassGlobalDeviceName(String className, String name) throws FesaException {
        // Only the first global instance is renamed. None is created when it is missing.
        Element global = getSingleElement("/" + ROOT_TAG + "/classes/" + className + "/global-instance"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (global == null) {
            throw new FesaXmlException("No global instance for class " + className, xmlDocument.getDocumentElement());
        }
        global.setAttribute("name", name); //$NON-NLS-1$
    }
}
