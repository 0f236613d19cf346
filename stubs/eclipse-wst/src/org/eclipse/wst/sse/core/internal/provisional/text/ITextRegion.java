// Stand-in for Eclipse WST: a part of a markup piece of a structured document.
package org.eclipse.wst.sse.core.internal.provisional.text;

/**
 * A part of a markup piece, with offsets relative to the piece.
 */
public interface ITextRegion {

	/**
	 * @return the kind of the part, one of the interned XML region names (e.g. "XML_TAG_NAME")
	 */
	String getType();

	/**
	 * @return the offset of the part in its piece
	 */
	int getStart();

	/**
	 * @return the offset after the part's text in its piece
	 */
	int getTextEnd();
}
