// Stand-in for Eclipse WST: writes the changed DOM nodes of a structured model back into its text.
package org.eclipse.wst.xml.core.internal.document;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegionList;
import org.eclipse.wst.sse.core.internal.text.StructuredDocumentRegion;
import org.eclipse.wst.xml.core.internal.parser.XMLSourceParser;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes the text of a changed node. What did not change is copied from the current text (the start tag with its
 * layout, the unchanged children), new nodes are written out, new elements with element content indented.
 */
public final class XMLGeneratorImpl {

	private XMLGeneratorImpl() {
	}

	/**
	 * @param node a node that changed (its children or its attributes)
	 * @param text the current text, in which the node's offsets are valid
	 * @return the new text of the node
	 */
	static String generate(Node node, String text) {
		int[] o = DOMModelImpl.getOffsets(node);
		return generate(node, text, getIndentation(text, o[0]), getIndentUnit(text), true);
	}

	/**
	 * @param document the document whose children changed
	 * @param text the current text
	 * @param prologEnd the offset after the XML declaration and the document type
	 * @return the new text of the document
	 */
	static String generateDocument(Node document, String text, int prologEnd) {
		StringBuilder sb = new StringBuilder(text.substring(0, prologEnd));
		int pos = prologEnd;
		for (Node c = document.getFirstChild(); c != null; c = c.getNextSibling()) {
			int[] o = DOMModelImpl.getOffsets(c);
			if (o[0] >= pos && o[1] <= text.length()) {
				sb.append(text, pos, o[1]);
				pos = o[1];
			} else {
				sb.append('\n').append(generate(c, text, "", getIndentUnit(text), false));
			}
		}
		return sb.append(text.substring(pos)).toString();
	}

	private static String generate(Node node, String text, String indent, String unit, boolean changed) {
		int[] o = DOMModelImpl.getOffsets(node);
		boolean known = o[0] >= 0 && o[1] <= text.length();
		if (known && !changed) {
			return text.substring(o[0], o[1]);
		}
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			Element element = (Element) node;
			StringBuilder sb = new StringBuilder();
			boolean content = element.hasChildNodes();
			if (known) {
				sb.append(startTag(element, text.substring(o[0], o[2]), content));
			} else {
				sb.append('<').append(element.getTagName());
				NamedNodeMap attributes = element.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					Node a = attributes.item(i);
					sb.append(' ').append(attribute(a.getNodeName(), a.getNodeValue()));
				}
				sb.append(content ? ">" : "/>");
			}
			if (!content) {
				return sb.append(sb.charAt(sb.length() - 2) == '/' ? "" : "</" + element.getTagName() + ">").toString();
			}
			boolean indented = !known;
			for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
				indented &= c.getNodeType() != Node.TEXT_NODE;
			}
			for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (indented) {
					sb.append('\n').append(indent).append(unit);
				}
				sb.append(generate(c, text, indent + unit, unit, false));
			}
			if (indented) {
				sb.append('\n').append(indent);
			}
			return sb.append("</").append(element.getTagName()).append('>').toString();
		case Node.TEXT_NODE:
			return escape(node.getNodeValue(), false);
		case Node.COMMENT_NODE:
			return "<!--" + node.getNodeValue() + "-->";
		case Node.CDATA_SECTION_NODE:
			return "<![CDATA[" + node.getNodeValue() + "]]>";
		default:
			return "";
		}
	}

	/**
	 * Rewrites a start tag: changed values replaced, removed attributes dropped, new ones appended, the rest of the
	 * tag kept as written.
	 */
	private static String startTag(Element element, String tag, boolean content) {
		StructuredDocumentRegion region = XMLSourceParser.parse(tag).get(0);
		ITextRegionList parts = region.getRegions();
		StringBuilder sb = new StringBuilder();
		Set<String> written = new HashSet<String>();
		int pos = 0;
		int close = tag.length();
		List<ITextRegion> attribute = new ArrayList<ITextRegion>();
		for (int i = 1; i <= parts.size(); i++) {
			ITextRegion part = i < parts.size() ? parts.get(i) : null;
			String type = part == null ? null : part.getType();
			if (!attribute.isEmpty() && type != XMLSourceParser.XML_TAG_ATTRIBUTE_EQUALS
					&& type != XMLSourceParser.XML_TAG_ATTRIBUTE_VALUE) {
				ITextRegion name = attribute.get(0);
				ITextRegion last = attribute.get(attribute.size() - 1);
				String attrName = region.getText(name);
				sb.append(tag, pos, name.getStart());
				if (!element.hasAttribute(attrName) || !written.add(attrName)) {
					while (sb.length() > 0 && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
						sb.setLength(sb.length() - 1);
					}
				} else if (last.getType() == XMLSourceParser.XML_TAG_ATTRIBUTE_VALUE && element.getAttribute(attrName)
						.equals(XMLModelParser.decode(region.getText(last).replaceAll("^[\"']|[\"']$", "")))) {
					sb.append(tag, name.getStart(), last.getTextEnd());
				} else {
					sb.append(attribute(attrName, element.getAttribute(attrName)));
				}
				pos = last.getTextEnd();
				attribute.clear();
			}
			if (type == XMLSourceParser.XML_TAG_ATTRIBUTE_NAME || !attribute.isEmpty()) {
				attribute.add(part);
			} else if (type == XMLSourceParser.XML_TAG_CLOSE || type == XMLSourceParser.XML_EMPTY_TAG_CLOSE) {
				close = part.getStart();
			}
		}
		sb.append(tag, pos, close);
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			if (!written.contains(a.getNodeName())) {
				sb.append(' ').append(attribute(a.getNodeName(), a.getNodeValue()));
			}
		}
		String end = tag.substring(close);
		if (content || !end.startsWith("/")) {
			return sb.append('>').toString();
		}
		return sb.append(end.isEmpty() ? "/>" : end).toString();
	}

	private static String attribute(String name, String value) {
		return name + "=\"" + escape(value, true) + "\"";
	}

	private static String escape(String value, boolean attribute) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append(attribute ? ">" : "&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append(attribute ? "&quot;" : "\"");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @param text a text
	 * @param offset an offset in it
	 * @return the white space at the beginning of the line of the offset
	 */
	public static String getIndentation(String text, int offset) {
		int start = Math.max(0, offset);
		while (start > 0 && text.charAt(start - 1) != '\n' && text.charAt(start - 1) != '\r') {
			start--;
		}
		int end = start;
		while (end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) {
			end++;
		}
		return text.substring(start, end);
	}

	/**
	 * @param text a text
	 * @return the white space by which the text indents one level: a tab or four spaces
	 */
	public static String getIndentUnit(String text) {
		return text.contains("\n\t") ? "\t" : "    ";
	}
}
