// Stand-in for Eclipse WST: the element node of a structured model, a Xerces DOM element that knows its text range.
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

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

	@Override
	public int getStartOffset() {
		return DOMModelImpl.getOffsets(this)[0];
	}

	@Override
	public int getEndOffset() {
		return DOMModelImpl.getOffsets(this)[1];
	}

	@Override
	public IStructuredDocument getStructuredDocument() {
		return ((DocumentImpl) getOwnerDocument()).getModel().getStructuredDocument();
	}
}
