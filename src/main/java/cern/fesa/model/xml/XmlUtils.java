package cern.fesa.model.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers to build, write and walk the DOM documents of FESA files.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    private static DocumentBuilder newDocumentBuilder(boolean xinclude) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // These three features stop the parser from fetching external entities and the external
        // DTD, so parsing reads only the given file or text.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
        if (xinclude) {
            // XInclude is recognised by namespace, so it only works on a namespace-aware parser.
            factory.setNamespaceAware(true);
            factory.setXIncludeAware(true);
            // Without these two features, included elements would get xml:base and xml:lang
            // attributes and would no longer look as if they were written inline.
            factory.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false); //$NON-NLS-1$
            factory.setFeature("http://apache.org/xml/features/xinclude/fixup-language", false); //$NON-NLS-1$
        }
        return factory.newDocumentBuilder();
    }

    /**
     * Parses an XML file, without validation.
     */
    public static Document buildDocument(File file) throws ParserConfigurationException, SAXException, IOException {
        return newDocumentBuilder(false).parse(file);
    }

    /**
     * Parses an XML text, without validation.
     */
    public static Document buildDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        return newDocumentBuilder(false).parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Creates a new document whose root is a deep copy of the given node.
     */
    public static Document buildDocument(Node node) throws ParserConfigurationException {
        Document document = newDocumentBuilder(false).newDocument();
        // A Document node cannot be imported, so its root element is copied instead.
        Node root = node instanceof Document ? ((Document) node).getDocumentElement() : node;
        // Nodes from another document must be imported before they are appended; the deep import
        // leaves the source untouched.
        document.appendChild(document.importNode(root, true));
        return document;
    }

    /**
     * Parses an XML file and resolves its XInclude elements.
     */
    public static Document buildXIncludeDocument(File file) throws ParserConfigurationException, SAXException, IOException {
        return newDocumentBuilder(true).parse(file);
    }

    /**
     * Writes a document to a file, indented, in UTF-8.
     */
    public static void writeDocument(File file, Document document) throws TransformerException {
        Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
        // INDENT alone does not fix the width, so this sets 4 spaces per level.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4"); //$NON-NLS-1$ //$NON-NLS-2$
        // Normalising first merges adjacent text nodes, so each whitespace run between elements is
        // one node for removeWhitespace.
        document.getDocumentElement().normalize();
        removeWhitespace(document.getDocumentElement());
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }

    /** Drops the indentation text between elements, so that the writer can indent the document anew. */
    private static void removeWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is read before any removal, because a removed child no longer links
            // to its siblings.
            Node next = child.getNextSibling();
            // Whitespace that is the only child is kept, so an element like <a> </a> keeps its
            // text; only runs beside another node are dropped.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()
                    && (child.getPreviousSibling() != null || next != null)) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeWhitespace(child);
            }
            child = next;
        }
    }

    /**
     * Serialises a node without the XML declaration.
     */
    public static String nodeToString(Node node) throws TransformerException {
        Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * @return the first direct child element of <code>parent</code> named <code>tag</code>, or null (also when
     *         <code>parent</code> is null)
     */
    public static Element getFirstChildElement(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // This compares the qualified name, so a prefixed element (e.g. xi:include) only
            // matches a tag with the same prefix.
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * @return the first child element of <code>parent</code>, or null
     */
    public static Element getFirstChildElement(Element parent) {
        return getChildElement(parent, 0);
    }

    /**
     * @return the last direct child element of <code>parent</code> named <code>tag</code>, or null
     */
    public static Element getLastChildElement(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getLastChild(); n != null; n = n.getPreviousSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * @return the direct child elements of <code>parent</code> named <code>tag</code>, never null
     */
    public static List<Element> getChildElements(Element parent, String tag) {
        List<Element> children = new ArrayList<Element>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                    children.add((Element) n);
                }
            }
        }
        return children;
    }

    /**
     * @return the child element of <code>parent</code> at <code>index</code> (0-based, counting elements only), or null
     */
    public static Element getChildElement(Element parent, int index) {
        if (parent == null) {
            return null;
        }
        int i = 0;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // The && short-circuits, so i counts element children only; a negative or too large
            // index gives null.
            if (n.getNodeType() == Node.ELEMENT_NODE && i++ == index) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * @return the first element of the list whose attribute <code>attr</code> equals <code>value</code>, or null
     */
    public static Element findElementWithAttribute(List<Element> elements, String attr, String value) {
        for (Element element : elements) {
            // getAttribute returns "" for a missing attribute, so hasAttribute keeps the value ""
            // from matching elements without it.
            if (element.hasAttribute(attr) && element.getAttribute(attr).equals(value)) {
                return element;
            }
        }
        return null;
    }

    /**
     * @return the index of the node in the child nodes of its parent
     */
    public static int getNodeIndex(Node node) {
        // This counts every kind of sibling, including whitespace text and comments, unlike
        // position(), which counts same-kind siblings.
        int index = 0;
        for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            index++;
        }
        return index;
    }

    /**
     * Removes the node from its parent.
     */
    public static void removeNode(Node node) {
        // A node without a parent (a root already detached, or an attribute) makes this throw a
        // NullPointerException.
        node.getParentNode().removeChild(node);
    }

    /**
     * Sets the text of an element, or the value of an attribute.
     */
    public static void setNodeValue(Node node, String value) {
        // On an element this replaces all its children with a single text node.
        node.setTextContent(value);
    }

    /**
     * Builds the absolute XPath of a node, with a position on every step, e.g.
     * <code>/equipment-model[1]/interface[1]/device-interface[1]/setting[1]/setting-property[2]/@name</code>.
     * 
     * @return the XPath, or null for a null node
     */
    public static String xPathFromNode(Node node) {
        if (node == null) {
            return null;
        }
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                return "/"; //$NON-NLS-1$
            case Node.ATTRIBUTE_NODE:
                // An attribute has no parent node, so its path is built from its owner element;
                // attributes get no position.
                return xPathFromNode(((Attr) node).getOwnerElement()) + "/@" + node.getNodeName(); //$NON-NLS-1$
            case Node.ELEMENT_NODE:
                return parentPath(node) + "/" + node.getNodeName() + "[" + position(node) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                return parentPath(node) + "/text()[" + position(node) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
            case Node.COMMENT_NODE:
                return parentPath(node) + "/comment()[" + position(node) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
            default:
                // Other kinds of node, such as processing instructions, add no step and give the
                // path of their parent.
                return parentPath(node);
        }
    }

    private static String parentPath(Node node) {
        Node parent = node.getParentNode();
        // The path starts below the document, e.g. "/equipment-model[1]"; a detached node starts
        // its path with its own step.
        return parent == null || parent.getNodeType() == Node.DOCUMENT_NODE ? "" : xPathFromNode(parent); //$NON-NLS-1$
    }

    /** 1-based position of the node among its siblings of the same kind (and the same name for elements) */
    private static int position(Node node) {
        int position = 1;
        for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
            // Elements count only same-name elements before them. Text and CDATA count together,
            // as XPath text() matches both: a text after a CDATA section is text()[2].
            boolean sameKind = node.getNodeType() == Node.ELEMENT_NODE
                    ? n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(node.getNodeName())
                    : n.getNodeType() == node.getNodeType()
                            || (isText(n) && isText(node));
            if (sameKind) {
                position++;
            }
        }
        return position;
    }

    private static boolean isText(Node node) {
        return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
    }

    /**
     * Gives the anchor of a node in the HTML documentation of its document: the path of the element from the root,
     * without positions, e.g. <code>/equipment-model/interface/device-interface/setting/setting-property</code>.
     * An attribute gives the anchor of its element followed by <code>/@name</code>; a text gives its element's.
     * 
     * @throws IllegalStateException when the node has no anchor (a document, or a node outside an element)
     */
    public static String xPathMatcher(Node node) {
        // An attribute whose owner is null falls through to the IllegalStateException below.
        if (node != null && node.getNodeType() == Node.ATTRIBUTE_NODE) {
            return xPathMatcher(((Attr) node).getOwnerElement()) + "/@" + node.getNodeName(); //$NON-NLS-1$
        }
        Node element = node;
        // A text or comment climbs to its enclosing element, so it shares that element's anchor.
        while (element != null && element.getNodeType() != Node.ELEMENT_NODE) {
            element = element.getParentNode();
        }
        if (element == null) {
            throw new IllegalStateException("No documentation anchor for node " + node); //$NON-NLS-1$
        }
        StringBuilder anchor = new StringBuilder();
        // The walk stops at the document node, so the anchor begins at the root element.
        for (Node n = element; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            anchor.insert(0, "/" + n.getNodeName()); //$NON-NLS-1$
        }
        return anchor.toString();
    }
}
