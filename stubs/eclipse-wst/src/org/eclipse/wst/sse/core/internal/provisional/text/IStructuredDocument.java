// Stand-in for Eclipse WST: the text of a structured model.
package org.eclipse.wst.sse.core.internal.provisional.text;

import org.eclipse.jface.text.IDocument;

/**
 * A text document that knows the regions (tags, content, comments) of its XML text.
 */
public interface IStructuredDocument extends IDocument {

	/**
	 * @return the whole text
	 */
	String getText();

	/**
	 * @return the regions of the text in their order
	 */
	IStructuredDocumentRegion[] getStructuredDocumentRegions();
}
