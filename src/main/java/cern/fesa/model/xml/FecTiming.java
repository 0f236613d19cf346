package cern.fesa.model.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The timing configuration of a FEC (<code>src/test/&lt;FEC&gt;/&lt;FEC&gt;Timing.xml</code> of a deploy unit), whose
 * root holds the <code>fec-name</code> and <code>timing-network</code> elements.
 */
public class FecTiming {

    static final String FEC_NAME_TAG = "fec-name"; //$NON-NLS-1$
    static final String TIMING_NETWORK_TAG = "timing-network"; //$NON-NLS-1$

    private final Document xmlDocument;

    public FecTiming(Document xmlDocument) {
        this.xmlDocument = xmlDocument;
    }

    public Document getXmlDocument() {
        return xmlDocument;
    }

    public void setFECName(String fecName) {
        setText(FEC_NAME_TAG, fecName);
    }

    public void setTimingNetwork(String timingNetwork) {
        setText(TIMING_NETWORK_TAG, timingNetwork);
    }

    /** Sets the text of the child of the root, adding the child if there is none */
    private void setText(String tag, String text) {
        // A document without a root element gives null here, and the insertBefore below then
        // throws a NullPointerException.
        Element root = xmlDocument.getDocumentElement();
        Element child = XmlUtils.getFirstChildElement(root, tag);
        if (child == null) {
            child = xmlDocument.createElement(tag);
            // New children go before the first node, so they open the root; on an empty root the
            // reference is null and insertBefore appends.
            root.insertBefore(child, root.getFirstChild());
        }
        child.setTextContent(text);
    }
}
