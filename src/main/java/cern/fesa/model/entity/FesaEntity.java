package cern.fesa.model.entity;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;

/**
 * A FESA entity (class design, deploy unit, instance, documentation), backed by the DOM document of its file.
 * <p>
 * Its name and version come from its header; the FESA version and the creator are the <code>fesa-version</code> and
 * <code>creator</code> children of the header, and the schema is the <code>xsi:noNamespaceSchemaLocation</code> of
 * the root. XPaths without a leading '/' are evaluated from the document node.
 */
public abstract class FesaEntity {

    public static final String FESA_VERSION_TAG = "fesa-version"; //$NON-NLS-1$
    public static final String CREATOR_TAG = "creator"; //$NON-NLS-1$
    public static final String SCHEMA_LOCATION_ATTR = "xsi:noNamespaceSchemaLocation"; //$NON-NLS-1$
    private static final String XSI_NAMESPACE_ATTR = "xmlns:xsi"; //$NON-NLS-1$
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$
    private static final String FILE_SCHEME = "file:"; //$NON-NLS-1$

    protected Document xmlDocument;

    protected FesaEntity(Document xmlDocument) {
        this.xmlDocument = xmlDocument;
    }

    public abstract Header getHeader() throws FesaException;

    public Document getXmlDocument() {
        return xmlDocument;
    }

    public String getName() throws FesaException {
        return getHeader().getName();
    }

    public void setName(String name) throws FesaException {
        getHeader().setName(name);
    }

    /**
     * @return the version of the class or deploy unit
     */
    public Version getVersion() throws FesaException {
        return getHeader().getVersion();
    }

    public Version getFesaVersion() throws FesaException {
        // Throws FesaXmlException when the header has no fesa-version child.
        return new Version(getHeader().getText(FESA_VERSION_TAG));
    }

    public void setFesaVersion(Version fesaVersion) throws FesaException {
        getHeader().setText(FESA_VERSION_TAG, fesaVersion.toString());
    }

    /**
     * @return the creator, or null if the document names none
     */
    public String getCreator() throws FesaException {
        return getHeader().getOptionalText(CREATOR_TAG);
    }

    public void setCreator(String creator) throws FesaException {
        getHeader().setText(CREATOR_TAG, creator);
    }

    /**
     * @return the schema of the document; a relative location is resolved against the document's folder
     */
    public File getSchema() throws FesaException {
        Element root = xmlDocument.getDocumentElement();
        String location = root.getAttribute(SCHEMA_LOCATION_ATTR);
        // DOM getAttribute returns "" rather than null for an absent attribute, so emptiness is
        // the test for "no schema".
        if (location.isEmpty()) {
            throw new FesaXmlException("The document names no schema", root);
        }
        File schema;
        if (location.startsWith(FILE_SCHEME + "//")) { //$NON-NLS-1$
            schema = new File(URI.create(location));
        } else if (location.startsWith(FILE_SCHEME)) {
            schema = new File(location.substring(FILE_SCHEME.length()));
        } else {
            schema = new File(location);
        }
        String documentUri = xmlDocument.getDocumentURI();
        // Only a document loaded from a file URI gives a folder to resolve against. Otherwise a
        // relative location is returned as it is, relative to the working directory. Example:
        // document file:/p/src/A.design with "../xsd/d.xsd" gives /p/src/../xsd/d.xsd.
        if (!schema.isAbsolute() && documentUri != null && documentUri.startsWith(FILE_SCHEME)) {
            schema = new File(new File(URI.create(documentUri)).getParentFile(), schema.getPath());
        }
        return schema;
    }

    /**
     * Sets the schema, as <code>file:</code> and its absolute path.
     */
    public void setSchema(File schema) throws FesaException {
        Element root = xmlDocument.getDocumentElement();
        // The xsi prefix must be declared on the root for the schema attribute to be valid; an
        // existing declaration is left as it is.
        if (!root.hasAttribute(XSI_NAMESPACE_ATTR)) {
            root.setAttribute(XSI_NAMESPACE_ATTR, XSI_NAMESPACE);
        }
        // Written as "file:" plus the absolute path, not as an encoded URI; getSchema reads this
        // form back through its second branch.
        root.setAttribute(SCHEMA_LOCATION_ATTR, FILE_SCHEME + schema.getAbsolutePath());
    }

    public List<Element> getElements(String xpath) throws FesaException {
        return getElements(xmlDocument, xpath);
    }

    public List<Element> getElements(Element context, String xpath) throws FesaException {
        return getElements((Node) context, xpath);
    }

    private List<Element> getElements(Node context, String xpath) throws FesaException {
        List<Element> elements = new ArrayList<Element>();
        for (Node node : getNodes(context, xpath)) {
            // An XPath may select attributes or text nodes; these are dropped, so only elements
            // are returned.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /**
     * @return the first element the XPath selects, or null
     */
    public Element getSingleElement(String xpath) throws FesaException {
        return getSingleElement((Node) xmlDocument, xpath);
    }

    public Element getSingleElement(Element context, String xpath) throws FesaException {
        return getSingleElement((Node) context, xpath);
    }

    private Element getSingleElement(Node context, String xpath) throws FesaException {
        List<Element> elements = getElements(context, xpath);
        // Nodes come in document order, so this is the first matching element; non-element matches
        // before it are skipped.
        return elements.isEmpty() ? null : elements.get(0);
    }

    public List<Node> getNodes(String xpath) throws FesaException {
        return getNodes(xmlDocument, xpath);
    }

    public List<Node> getNodes(Node context, String xpath) throws FesaException {
        try {
            NodeList list = XPathAPI.selectNodeList(context, xpath);
            List<Node> nodes = new ArrayList<Node>(list.getLength());
            for (int i = 0; i < list.getLength(); i++) {
                nodes.add(list.item(i));
            }
            return nodes;
        } catch (TransformerException e) {
            throw new FesaException("Invalid XPath '" + xpath + "': " + e.getMessage(), e);
        }
    }

    /**
     * @return the first node the XPath selects, or null
     */
    public Node getSingleNode(String xpath) throws FesaException {
        return getSingleNode(xmlDocument, xpath);
    }

    public Node getSingleNode(Element context, String xpath) throws FesaException {
        return getSingleNode((Node) context, xpath);
    }

    private Node getSingleNode(Node context, String xpath) throws FesaException {
        try {
            // Unlike getSingleElement, this may return an attribute or text node. It returns null
            // when nothing matches.
            return XPathAPI.selectSingleNode(context, xpath);
        } catch (TransformerException e) {
            throw new FesaException("Invalid XPath '" + xpath + "': " + e.getMessage(), e);
        }
    }

    /**
     * @return the sorted <code>name</code> attributes of the elements the XPath selects
     */
    public SortedSet<String> getNameAttributes(String xpath) throws FesaException {
        SortedSet<String> names = new TreeSet<String>();
        for (Element element : getElements(xpath)) {
            // An element without a name attribute contributes "". Equal names collapse into one
            // entry of the set.
            names.add(element.getAttribute("name")); //$NON-NLS-1$
        }
        return names;
    }
}
