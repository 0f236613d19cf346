// Stand-in for Eclipse WST: the common type of the DOM nodes of a structured model. The nodes extend the Xerces DOM
// classes (org.apache.xerces.dom), so that this common type is an interface here.
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;

/**
 * A DOM node (element, attribute, text, comment) of a structured model; its offsets are those of its text.
 */
public interface NodeImpl extends IDOMNode {

	@Override
	default int getStartOffset() {
		return DOMModelImpl.getOffsets(this)[0];
	}

	@Override
	default int getEndOffset() {
		return DOMModelImpl.getOffsets(this)[1];
	}

	@Override
	default IStructuredDocument getStructuredDocument() {
		return ((DocumentImpl) getOwnerDocument()).getModel().getStructuredDocument();
	}
}
