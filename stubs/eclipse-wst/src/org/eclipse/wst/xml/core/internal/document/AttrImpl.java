// Stand-in for Eclipse WST: the attribute node of a structured model, a Xerces DOM attribute that knows its text range.
package org.eclipse.wst.xml.core.internal.document;

/**
 * An attribute of a structured model; its text range goes from its name to the end of its value.
 */
public class AttrImpl extends org.apache.xerces.dom.AttrNSImpl implements NodeImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * @param document the owner document
	 * @param namespaceURI the namespace, or null
	 * @param qualifiedName the attribute name
	 */
	protected AttrImpl(DocumentImpl document, String namespaceURI, String qualifiedName) {
		super(document, namespaceURI, qualifiedName);
	}
}
