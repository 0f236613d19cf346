package cern.fesa.model.entity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

/**
 * Creates the entity of a FESA document from the name of its root element.
 */
public final class FesaEntityFactory {

    private FesaEntityFactory() {
    }

    /**
     * @return a DesignClass, DeployUnit, InstantiationClass or DocumentationClass
     * @throws FesaXmlException if the document is not a FESA document
     */
    public static FesaEntity newFesaEntity(Document document) throws FesaException {
        Element root = document.getDocumentElement();
        // A document without a root element, such as a newly created one, has a null document
        // element.
        if (root == null) {
            throw new FesaXmlException("Empty document", document);
        }
        // Matching uses the full node name, including any prefix, so a prefixed root falls to the
        // default case.
        switch (root.getNodeName()) {
            case DesignClass.ROOT_TAG:
                return new DesignClass(document);
            case DeployUnit.ROOT_TAG:
                return new DeployUnit(document);
            case InstantiationClass.ROOT_TAG:
                return new InstantiationClass(document);
            case DocumentationClass.ROOT_TAG:
                return new DocumentationClass(document);
            default:
                throw new FesaXmlException("Unknown FESA document root '" + root.getNodeName() + "'", root);
        }
    }
}
