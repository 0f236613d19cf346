// Stand-in for Eclipse WST: a DOM node of a structured model, which knows where it stands in the text.
package org.eclipse.wst.xml.core.internal.provisional.document;

import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.w3c.dom.Node;

/**
 * A DOM node that covers a range of the text of its model.
 */
public interface IDOMNode extends Node, IndexedRegion {

	/**
	 * @return the text of the model the node belongs to
	 */
	IStructuredDocument getStructuredDocument();
}
