// Stand-in for Eclipse WST: one markup piece (tag, content, comment) of a structured document.
package org.eclipse.wst.sse.core.internal.provisional.text;

/**
 * One markup piece of the text: a tag, a text content, a comment, a declaration.
 */
public interface IStructuredDocumentRegion {

	/**
	 * @return the offset of the first character in the document
	 */
	int getStart();

	/**
	 * @return the text of the piece
	 */
	String getText();

	/**
	 * @return the parts of the piece (tag open, name, attribute name, value, ...)
	 */
	ITextRegionList getRegions();

	/**
	 * @param region a part of this piece
	 * @return the offset of the part in the document
	 */
	int getStartOffset(ITextRegion region);

	/**
	 * @param region a part of this piece
	 * @return the offset after the part's text in the document (white space after it excluded)
	 */
	int getTextEndOffset(ITextRegion region);
}
