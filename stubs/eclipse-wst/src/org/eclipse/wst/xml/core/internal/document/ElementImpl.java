// Stand-in for Eclipse WST: the element node of a structured model, a Xerces DOM element that knows its text range.
package org.eclipse.wst.xml.core.internal.document;

/**
 * An element of a structured model; its text range goes from its start tag to its end tag.
 */
public class ElementImpl extends org.apache.xerces.dom.ElementNSImpl implements NodeImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * @param document the owner document
	 * @param namespaceURI the namespace, or null
	 * @param qualifiedName the tag name
	 */
	protected ElementImpl(DocumentImpl document, String namespaceURI, String qualifiedName) {
		super(document, namespaceURI, qualifiedName);
	}
}
