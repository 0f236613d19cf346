// Stand-in for Eclipse WST: loads the content model that a document names into the cache.
package org.eclipse.wst.xml.core.internal.contentmodel.modelqueryimpl;

import java.io.File;

import javax.xml.XMLConstants;

import org.eclipse.wst.xml.core.internal.contentmodel.CMDocument;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the schema that the root element of a document names (xsi:noNamespaceSchemaLocation or xsi:schemaLocation,
 * relative to the document's file) into the content model cache of a model query.
 */
public class CMDocumentLoader {

	protected final Document document;
	protected final ModelQuery modelQuery;

	/**
	 * @param document a document
	 * @param modelQuery the model query whose cache receives the content model
	 */
	public CMDocumentLoader(Document document, ModelQuery modelQuery) {
		this.document = document;
		this.modelQuery = modelQuery;
	}

	/**
	 * Reads the content model of the document unless the cache has it.
	 */
	public void loadCMDocuments() {
		String uri = getGrammarURI(document);
		if (uri != null && modelQuery.getCMDocumentManager().getCMDocumentCache().getCMDocument(uri) == null) {
			CMDocument cmDocument = XSDImpl.buildCMDocument(uri);
			if (cmDocument != null) {
				modelQuery.getCMDocumentManager().getCMDocumentCache().putCMDocument(uri, cmDocument);
			}
		}
	}

	/**
	 * @param document a document
	 * @return the URI of the schema its root element names, or null
	 */
	public static String getGrammarURI(Document document) {
		Element root = document.getDocumentElement();
		if (root == null) {
			return null;
		}
		String location = root.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "noNamespaceSchemaLocation");
		if (location.isEmpty()) {
			String[] pairs = root.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "schemaLocation").trim()
					.split("\\s+");
			location = pairs.length > 1 ? pairs[1] : "";
		}
		if (location.isEmpty()) {
			return null;
		}
		if (location.startsWith("file:") && !location.startsWith("file:/")) {
			location = location.substring("file:".length());
		} else if (location.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
			return location;
		}
		File file = new File(location);
		String base = document instanceof IDOMDocument ? ((DOMModelImpl) ((IDOMDocument) document).getModel())
				.getBaseLocation() : null;
		if (!file.isAbsolute() && base != null) {
			file = new File(new File(base).getParentFile(), location);
		}
		return file.toURI().normalize().toString();
	}
}
