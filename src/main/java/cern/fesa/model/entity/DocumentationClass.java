package cern.fesa.model.entity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

/**
 * The documentation of a FESA class (<code>&lt;project&gt;/docs/&lt;class&gt;.xmldoc</code>), root
 * <code>class-documentation</code>, with the class header in its <code>information</code>.
 */
public class DocumentationClass extends FesaEntity {

    public static final String ROOT_TAG = "class-documentation"; //$NON-NLS-1$
    private static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/information"; //$NON-NLS-1$ //$NON-NLS-2$

    public DocumentationClass(Document xmlDocument) {
        super(xmlDocument);
    }

    @Override
    public DesignClassHeader getHeader() throws FesaException {
        // If several information elements match, the first in document order is used.
        Element headerRoot = getSingleElement(XPATH_INFORMATION);
        if (headerRoot == null) {
            throw new FesaXmlException("Could not extract documentation information", xmlDocument);
        }
        return new DesignClassHeader(headerRoot);
    }

    /**
     * @return the class name of the information, or where it has none (the documentation written from the
     *         template), the class the document is named after (<code>&lt;class&gt;.xmldoc</code>)
     */
    @Override
    public String getName() throws FesaException {
        String name = getHeader().getOptionalText(DesignClassHeader.CLASS_NAME_TAG);
        String uri = xmlDocument.getDocumentURI();
        if (name == null && uri != null) {
            // Keeps only the text after the last '/' and strips a trailing ".xmldoc", so
            // "file:/p/docs/Foo.xmldoc" gives "Foo". With no '/', lastIndexOf returns -1 and the
            // whole URI is used.
            name = uri.substring(uri.lastIndexOf('/') + 1).replaceFirst("\\.xmldoc$", ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // When neither the information nor the URI gives a name, the header's getName throws for
        // the missing class-name.
        return name != null ? name : getHeader().getName();
    }
}
