package cern.fesa.model.entity.header;

import org.w3c.dom.Element;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

/**
 * The identity of a FESA entity or of an entity it refers to (name, version, state), read from the child elements of
 * one element, e.g. the <code>information</code> element of a document.
 */
public abstract class Header {

    public static final String STATE_TAG = "state"; //$NON-NLS-1$

    private final Element headerRoot;
    private final String nameTag;

    /**
     * @param headerRoot the element whose children hold the header
     * @param nameTag the child element that holds the name
     */
    protected Header(Element headerRoot, String nameTag) {
        this.headerRoot = headerRoot;
        this.nameTag = nameTag;
    }

    public Element getHeaderRoot() {
        return headerRoot;
    }

    public String getName() throws FesaException {
        return getText(nameTag);
    }

    public void setName(String name) {
        setText(nameTag, name);
    }

    public abstract Version getVersion() throws FesaException;

    /**
     * @return the state, e.g. "development" or "operational"
     */
    public String getState() throws FesaException {
        return getText(STATE_TAG);
    }

    /**
     * @return the trimmed text of the child element <code>tag</code>
     * @throws FesaXmlException if there is no such child
     */
    public String getText(String tag) throws FesaException {
        // Only the first matching child is read; later duplicates are ignored.
        Element child = XmlUtils.getFirstChildElement(headerRoot, tag);
        if (child == null) {
            throw new FesaXmlException("Missing element '" + tag + "' in '" + headerRoot.getNodeName() + "'", headerRoot);
        }
        // Trimmed, so XML indentation does not reach name comparisons or Integer.parseInt. A
        // whitespace-only element gives "".
        return child.getTextContent().trim();
    }

    /**
     * @return the trimmed text of the child element <code>tag</code>, or null if there is none
     */
    public String getOptionalText(String tag) {
        Element child = XmlUtils.getFirstChildElement(headerRoot, tag);
        // Null means absent, while an empty element gives "". Callers such as getName rely on the
        // difference.
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * Sets the text of the child element <code>tag</code>, appending the child if there is none.
     */
    public void setText(String tag, String text) {
        Element child = XmlUtils.getFirstChildElement(headerRoot, tag);
        if (child == null) {
            // A missing child is created and appended as the last child, which is why setText and
            // setName never throw.
            child = headerRoot.getOwnerDocument().createElement(tag);
            headerRoot.appendChild(child);
        }
        // setTextContent replaces all content of the child, including any nested elements.
        child.setTextContent(text);
    }

    /**
     * @return the version held by the children <code>prefix-major-version</code>, <code>prefix-minor-version</code>
     *         and <code>prefix-tiny-version</code>
     */
    protected Version getVersion(String prefix) throws FesaException {
        try {
            // Example: major 2, minor 1, tiny 0 give Version(2, 1, 0). Empty or non-numeric text
            // ends in the catch below. A missing child throws FesaXmlException from getText, which
            // passes through unchanged.
            return new Version(Integer.parseInt(getText(prefix + "-major-version")), //$NON-NLS-1$
                    Integer.parseInt(getText(prefix + "-minor-version")), //$NON-NLS-1$
                    Integer.parseInt(getText(prefix + "-tiny-version"))); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            throw new FesaXmlException("Invalid version in '" + headerRoot.getNodeName() + "': " + e.getMessage(), headerRoot);
        }
    }
}
