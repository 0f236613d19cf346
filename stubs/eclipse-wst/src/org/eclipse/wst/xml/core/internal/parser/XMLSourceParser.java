// Stand-in for Eclipse WST: the tolerant scanner that cuts an XML text into markup pieces.
package org.eclipse.wst.xml.core.internal.parser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.wst.sse.core.internal.text.StructuredDocumentRegion;

/**
 * Cuts an XML text into its markup pieces (start and end tags, contents, comments, CDATA sections, processing
 * instructions and declarations). Broken markup (a tag without its end, a stray '&lt;') is cut as far as it goes,
 * so that a text being typed always yields pieces.
 */
public final class XMLSourceParser {

	public static final String XML_TAG_OPEN = "XML_TAG_OPEN";
	public static final String XML_END_TAG_OPEN = "XML_END_TAG_OPEN";
	public static final String XML_TAG_NAME = "XML_TAG_NAME";
	public static final String XML_TAG_ATTRIBUTE_NAME = "XML_TAG_ATTRIBUTE_NAME";
	public static final String XML_TAG_ATTRIBUTE_EQUALS = "XML_TAG_ATTRIBUTE_EQUALS";
	public static final String XML_TAG_ATTRIBUTE_VALUE = "XML_TAG_ATTRIBUTE_VALUE";
	public static final String XML_TAG_CLOSE = "XML_TAG_CLOSE";
	public static final String XML_EMPTY_TAG_CLOSE = "XML_EMPTY_TAG_CLOSE";
	public static final String XML_CONTENT = "XML_CONTENT";
	public static final String XML_COMMENT_TEXT = "XML_COMMENT_TEXT";
	public static final String XML_CDATA_TEXT = "XML_CDATA_TEXT";
	public static final String XML_PI_OPEN = "XML_PI_OPEN";
	public static final String XML_DECLARATION_OPEN = "XML_DECLARATION_OPEN";

	private XMLSourceParser() {
	}

	/**
	 * @param text an XML text
	 * @return its markup pieces in their order, covering the whole text
	 */
	public static List<StructuredDocumentRegion> parse(String text) {
		List<StructuredDocumentRegion> result = new ArrayList<StructuredDocumentRegion>();
		int n = text.length();
		int i = 0;
		while (i < n) {
			int end;
			String type;
			// The whole comment, from "<!--" through "-->", becomes one XML_COMMENT_TEXT region in
			// this stub, while WST splits it into open, text and close regions; CDATA sections
			// below are likewise one region here.
			if (text.startsWith("<!--", i)) {
				end = until(text, "-->", i + 4);
				type = XML_COMMENT_TEXT;
			} else if (text.startsWith("<![CDATA[", i)) {
				end = until(text, "]]>", i + 9);
				type = XML_CDATA_TEXT;
			} else if (text.startsWith("<?", i)) {
				// The whole processing instruction, from "<?" through "?>", is one XML_PI_OPEN
				// region here, where WST gives it separate open, name, content and close regions.
				end = until(text, "?>", i + 2);
				type = XML_PI_OPEN;
			} else if (text.startsWith("<!", i)) {
				int bracket = text.indexOf('[', i);
				int close = text.indexOf('>', i);
				end = bracket >= 0 && (close < 0 || bracket < close) ? until(text, "]>", bracket) : until(text, ">", i);
				type = XML_DECLARATION_OPEN;
			} else if (text.startsWith("</", i) && i + 2 < n && isNameStart(text.charAt(i + 2))) {
				result.add(endTag(text, i));
				i = result.get(result.size() - 1).getEnd();
				continue;
			} else if (text.charAt(i) == '<' && i + 1 < n && isNameStart(text.charAt(i + 1))) {
				result.add(startTag(text, i));
				i = result.get(result.size() - 1).getEnd();
				continue;
			} else {
				// Text up to the next '<' is one XML_CONTENT region here, entity and character
				// references included, which WST cuts out as regions of their own.
				end = text.indexOf('<', i + 1);
				end = end < 0 ? n : end;
				type = XML_CONTENT;
			}
			StructuredDocumentRegion region = new StructuredDocumentRegion(i, text.substring(i, end));
			region.addRegion(type, i, end, end);
			result.add(region);
			i = end;
		}
		return result;
	}

	private static StructuredDocumentRegion startTag(String text, int from) {
		int n = text.length();
		List<int[]> parts = new ArrayList<int[]>();
		List<String> types = new ArrayList<String>();
		add(types, parts, XML_TAG_OPEN, from, from + 1, from + 1);
		int i = name(text, from + 1);
		int j = spaces(text, i);
		add(types, parts, XML_TAG_NAME, from + 1, i, j);
		i = j;
		while (i < n) {
			char c = text.charAt(i);
			if (c == '>') {
				add(types, parts, XML_TAG_CLOSE, i, i + 1, i + 1);
				i++;
				break;
			} else if (text.startsWith("/>", i)) {
				add(types, parts, XML_EMPTY_TAG_CLOSE, i, i + 2, i + 2);
				i += 2;
				break;
			} else if (c == '<') {
				break;
			} else if (c == '=') {
				j = spaces(text, i + 1);
				add(types, parts, XML_TAG_ATTRIBUTE_EQUALS, i, i + 1, j);
				i = j;
			} else if (c == '"' || c == '\'') {
				int close = text.indexOf(c, i + 1);
				int valueEnd = close < 0 ? n : close + 1;
				j = spaces(text, valueEnd);
				add(types, parts, XML_TAG_ATTRIBUTE_VALUE, i, valueEnd, j);
				i = j;
			} else if (isNameStart(c)) {
				int nameEnd = name(text, i);
				j = spaces(text, nameEnd);
				boolean value = !types.isEmpty() && types.get(types.size() - 1) == XML_TAG_ATTRIBUTE_EQUALS;
				add(types, parts, value ? XML_TAG_ATTRIBUTE_VALUE : XML_TAG_ATTRIBUTE_NAME, i, nameEnd, j);
				i = j;
			} else {
				i++;
			}
		}
		return region(text, from, i, types, parts);
	}

	private static StructuredDocumentRegion endTag(String text, int from) {
		List<int[]> parts = new ArrayList<int[]>();
		List<String> types = new ArrayList<String>();
		add(types, parts, XML_END_TAG_OPEN, from, from + 2, from + 2);
		int i = name(text, from + 2);
		int j = spaces(text, i);
		add(types, parts, XML_TAG_NAME, from + 2, i, j);
		i = j;
		if (i < text.length() && text.charAt(i) == '>') {
			add(types, parts, XML_TAG_CLOSE, i, i + 1, i + 1);
			i++;
		}
		return region(text, from, i, types, parts);
	}

	private static StructuredDocumentRegion region(String text, int from, int to, List<String> types, List<int[]> parts) {
		StructuredDocumentRegion region = new StructuredDocumentRegion(from, text.substring(from, to));
		for (int k = 0; k < types.size(); k++) {
			int[] p = parts.get(k);
			region.addRegion(types.get(k), p[0], p[1], p[2]);
		}
		return region;
	}

	private static void add(List<String> types, List<int[]> parts, String type, int from, int textEnd, int end) {
		types.add(type);
		parts.add(new int[] { from, textEnd, end });
	}

	private static int until(String text, String close, int from) {
		int i = text.indexOf(close, from);
		return i < 0 ? text.length() : i + close.length();
	}

	private static int name(String text, int from) {
		int i = from;
		while (i < text.length() && isNameChar(text.charAt(i))) {
			i++;
		}
		return i;
	}

	private static int spaces(String text, int from) {
		int i = from;
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i;
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c == ':';
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.';
	}
}
