// Stand-in for Eclipse WST: a part of a structured model that covers a range of its text.
package org.eclipse.wst.sse.core.internal.provisional;

/**
 * A range of the text of a structured document.
 */
public interface IndexedRegion {

	/**
	 * @return the offset of the first character
	 */
	int getStartOffset();

	/**
	 * @return the offset after the last character
	 */
	int getEndOffset();
}
