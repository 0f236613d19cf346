// Stand-in for Eclipse WST: one markup piece (tag, content, comment) of a structured document.
package org.eclipse.wst.sse.core.internal.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegionList;

/**
 * A markup piece of a text with its parts, as found by the XML source parser.
 */
public class StructuredDocumentRegion implements IStructuredDocumentRegion {

	private final int start;
	private final String text;
	private final TextRegionList regions = new TextRegionList();

	/**
	 * @param start the offset of the piece in the document
	 * @param text the text of the piece
	 */
	public StructuredDocumentRegion(int start, String text) {
		this.start = start;
		this.text = text;
	}

	/**
	 * Adds a part.
	 *
	 * @param type the kind of the part
	 * @param from the offset of the part in the document
	 * @param textEnd the offset after the part's text in the document
	 * @param end the offset after the part and the white space that follows it
	 */
	public void addRegion(String type, int from, int textEnd, int end) {
		regions.list.add(new TextRegion(type, from - start, textEnd - start, end - start));
	}

	/**
	 * @return the offset after the piece in the document
	 */
	public int getEnd() {
		return start + text.length();
	}

	/**
	 * @return the kind of the first part, which is the kind of the piece
	 */
	public String getType() {
		return regions.list.isEmpty() ? null : regions.list.get(0).getType();
	}

	/**
	 * @param region a part of this piece
	 * @return the text of the part, without the white space after it
	 */
	public String getText(ITextRegion region) {
		return text.substring(region.getStart(), region.getTextEnd());
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public ITextRegionList getRegions() {
		return regions;
	}

	@Override
	public int getStartOffset(ITextRegion region) {
		return start + region.getStart();
	}

	@Override
	public int getTextEndOffset(ITextRegion region) {
		return start + region.getTextEnd();
	}

	private static final class TextRegion implements ITextRegion {
		private final String type;
		private final int from;
		private final int textEnd;
		private final int end;

		TextRegion(String type, int from, int textEnd, int end) {
			this.type = type;
			this.from = from;
			this.textEnd = textEnd;
			this.end = end;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public int getStart() {
			return from;
		}

		@Override
		public int getTextEnd() {
			return textEnd;
		}

		@Override
		public String toString() {
			return type + "[" + from + "," + end + ")";
		}
	}

	private static final class TextRegionList implements ITextRegionList {
		private final List<ITextRegion> list = new ArrayList<ITextRegion>();

		@Override
		public int size() {
			return list.size();
		}

		@Override
		public ITextRegion get(int index) {
			return list.get(index);
		}
	}
}
