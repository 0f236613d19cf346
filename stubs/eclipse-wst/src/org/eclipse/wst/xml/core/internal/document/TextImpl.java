// Stand-in for Eclipse WST: the text node of a structured model, a Xerces DOM text that knows its text range.
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

/**
 * A text content of a structured model.
 */
public class TextImpl extends org.apache.xerces.dom.TextImpl implements NodeImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * @param document the owner document
	 * @param data the text
	 */
	protected TextImpl(DocumentImpl document, String data) {
		super(document, data);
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
