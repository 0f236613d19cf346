// Stand-in for Eclipse WST: reads the text of a structured model into its DOM.
package org.eclipse.wst.xml.core.internal.document;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;

import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegionList;
import org.eclipse.wst.sse.core.internal.text.StructuredDocumentRegion;
import org.eclipse.wst.xml.core.internal.parser.XMLSourceParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Brings the DOM of a model in line with its text. Nodes that still stand at the same place with the same name are
 * kept (their attributes, data and offsets updated), the others are replaced, so that a change of the text keeps the
 * identity of the nodes it does not touch.
 */
final class XMLModelParser {

	/** A node as read from the text. */
	private static final class Parsed {
		final short type;
		final Parsed parent;
		final List<Parsed> children = new ArrayList<Parsed>();
		final List<String[]> attributes = new ArrayList<String[]>();
		final List<int[]> attributeRanges = new ArrayList<int[]>();
		String name;
		String data;
		int start;
		int end;
		int tagEnd;

		Parsed(short type, Parsed parent, int start) {
			this.type = type;
			this.parent = parent;
			this.start = start;
			if (parent != null) {
				parent.children.add(this);
			}
		}
	}

	private XMLModelParser() {
	}

	/**
	 * Reads the text into the document.
	 *
	 * @param document the DOM document of the model
	 * @param text the text of the model
	 * @return the offset where the nodes begin (after the XML declaration and the document type)
	 */
	static int read(DocumentImpl document, String text) {
		// Each call parses the whole text again and matches the new nodes to the old ones only by
		// their position among siblings, their node type and their tag name, unlike WST, whose
		// parser updates just the nodes of the structured document regions that a change replaced.
		Parsed root = new Parsed(Node.DOCUMENT_NODE, null, 0);
		int prologEnd = build(root, text);
		boolean checking = document.getErrorChecking();
		document.setErrorChecking(false);
		try {
			update(document, root);
		} finally {
			document.setErrorChecking(checking);
		}
		return prologEnd;
	}

	private static int build(Parsed root, String text) {
		int prologEnd = 0;
		Parsed top = root;
		for (StructuredDocumentRegion region : XMLSourceParser.parse(text)) {
			String type = region.getType();
			String piece = region.getText();
			if (type == XMLSourceParser.XML_TAG_OPEN) {
				Parsed element = element(top, region);
				if (element.end < 0) {
					top = element;
				}
			} else if (type == XMLSourceParser.XML_END_TAG_OPEN) {
				String name = region.getText(region.getRegions().get(1));
				Parsed open = top;
				while (open != root && !open.name.equals(name)) {
					open = open.parent;
				}
				if (open != root) {
					for (Parsed p = top; p != open; p = p.parent) {
						p.end = region.getStart();
					}
					open.end = region.getEnd();
					top = open.parent;
				}
			} else if (type == XMLSourceParser.XML_CONTENT || type == XMLSourceParser.XML_CDATA_TEXT) {
				if (top != root) {
					Parsed t = new Parsed(Node.TEXT_NODE, top, region.getStart());
					t.data = type == XMLSourceParser.XML_CONTENT ? decode(piece) : strip(piece, "<![CDATA[", "]]>");
					t.end = region.getEnd();
				}
			} else if (type == XMLSourceParser.XML_COMMENT_TEXT) {
				Parsed c = new Parsed(Node.COMMENT_NODE, top, region.getStart());
				c.data = strip(piece, "<!--", "-->");
				c.end = region.getEnd();
			} else if (root.children.isEmpty()) {
				prologEnd = region.getEnd();
			}
		}
		for (Parsed p = top; p != root; p = p.parent) {
			p.end = text.length();
		}
		return prologEnd;
	}

	private static Parsed element(Parsed parent, StructuredDocumentRegion region) {
		Parsed e = new Parsed(Node.ELEMENT_NODE, parent, region.getStart());
		e.end = -1;
		e.tagEnd = region.getEnd();
		ITextRegionList parts = region.getRegions();
		for (int i = 1; i < parts.size(); i++) {
			ITextRegion part = parts.get(i);
			String type = part.getType();
			if (type == XMLSourceParser.XML_TAG_NAME) {
				e.name = region.getText(part);
			} else if (type == XMLSourceParser.XML_TAG_ATTRIBUTE_NAME) {
				e.attributes.add(new String[] { region.getText(part), "" });
				e.attributeRanges.add(new int[] { region.getStartOffset(part), region.getTextEndOffset(part) });
			} else if (type == XMLSourceParser.XML_TAG_ATTRIBUTE_VALUE && !e.attributes.isEmpty()) {
				e.attributes.get(e.attributes.size() - 1)[1] = decode(unquote(region.getText(part)));
				e.attributeRanges.get(e.attributeRanges.size() - 1)[1] = region.getTextEndOffset(part);
			} else if (type == XMLSourceParser.XML_EMPTY_TAG_CLOSE) {
				e.end = region.getEnd();
			}
		}
		return e;
	}

	private static void update(Node node, Parsed parsed) {
		DocumentImpl document = (DocumentImpl) (node instanceof DocumentImpl ? node : node.getOwnerDocument());
		if (parsed.type == Node.ELEMENT_NODE) {
			DOMModelImpl.setOffsets(node, parsed.start, parsed.end, parsed.tagEnd);
			Element element = (Element) node;
			Set<String> names = new HashSet<String>();
			for (int i = 0; i < parsed.attributes.size(); i++) {
				String[] a = parsed.attributes.get(i);
				names.add(a[0]);
				Attr attr = element.getAttributeNode(a[0]);
				if (attr == null) {
					element.setAttributeNS(namespace(parsed, a[0], true), a[0], a[1]);
					attr = element.getAttributeNode(a[0]);
				} else if (!attr.getValue().equals(a[1])) {
					attr.setValue(a[1]);
				}
				int[] range = parsed.attributeRanges.get(i);
				DOMModelImpl.setOffsets(attr, range[0], range[1], range[1]);
			}
			NamedNodeMap attributes = element.getAttributes();
			for (int i = attributes.getLength() - 1; i >= 0; i--) {
				if (!names.contains(attributes.item(i).getNodeName())) {
					element.removeAttributeNode((Attr) attributes.item(i));
				}
			}
		} else if (parsed.type != Node.DOCUMENT_NODE) {
			DOMModelImpl.setOffsets(node, parsed.start, parsed.end, parsed.end);
			if (!parsed.data.equals(node.getNodeValue())) {
				node.setNodeValue(parsed.data);
			}
			return;
		}
		List<Node> current = new ArrayList<Node>();
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			current.add(c);
		}
		for (int i = 0; i < parsed.children.size(); i++) {
			Parsed p = parsed.children.get(i);
			Node n = i < current.size() ? current.get(i) : null;
			if (n != null && n.getNodeType() == p.type && (p.type != Node.ELEMENT_NODE || n.getNodeName().equals(p.name))) {
				update(n, p);
			} else {
				Node created = create(document, p);
				if (n != null) {
					node.replaceChild(created, n);
				} else {
					node.appendChild(created);
				}
				update(created, p);
			}
		}
		for (int i = parsed.children.size(); i < current.size(); i++) {
			node.removeChild(current.get(i));
		}
	}

	private static Node create(DocumentImpl document, Parsed p) {
		switch (p.type) {
		case Node.ELEMENT_NODE:
			return document.createElementNS(namespace(p, p.name, false), p.name);
		case Node.COMMENT_NODE:
			return document.createComment(p.data);
		default:
			return document.createTextNode(p.data);
		}
	}

	/**
	 * @return the namespace that the declarations in scope give to the name
	 */
	private static String namespace(Parsed element, String name, boolean attribute) {
		int colon = name.indexOf(':');
		String prefix = colon < 0 ? null : name.substring(0, colon);
		if (XMLConstants.XMLNS_ATTRIBUTE.equals(name) || XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
			return XMLConstants.XML_NS_URI;
		}
		if (prefix == null && attribute) {
			return null;
		}
		String declaration = prefix == null ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix;
		for (Parsed e = element; e != null && e.type == Node.ELEMENT_NODE; e = e.parent) {
			for (String[] a : e.attributes) {
				if (a[0].equals(declaration)) {
					return a[1].isEmpty() ? null : a[1];
				}
			}
		}
		return null;
	}

	private static String strip(String text, String open, String close) {
		int end = text.endsWith(close) ? text.length() - close.length() : text.length();
		return text.substring(Math.min(open.length(), end), end);
	}

	private static String unquote(String value) {
		if (!value.isEmpty() && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
			return strip(value, value.substring(0, 1), value.substring(0, 1));
		}
		return value;
	}

	/**
	 * @param text a text content or attribute value as written
	 * @return the text with its character and entity references replaced
	 */
	static String decode(String text) {
		if (text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int amp = text.indexOf('&', i);
			int semi = amp < 0 ? -1 : text.indexOf(';', amp);
			if (semi < 0) {
				sb.append(text, i, text.length());
				break;
			}
			sb.append(text, i, amp);
			String ref = text.substring(amp + 1, semi);
			String value = null;
			if (ref.startsWith("#x")) {
				value = codePoint(ref.substring(2), 16);
			} else if (ref.startsWith("#")) {
				value = codePoint(ref.substring(1), 10);
			} else if (ref.equals("lt")) {
				value = "<";
			} else if (ref.equals("gt")) {
				value = ">";
			} else if (ref.equals("amp")) {
				value = "&";
			} else if (ref.equals("quot")) {
				value = "\"";
			} else if (ref.equals("apos")) {
				value = "'";
			}
			sb.append(value != null ? value : text.substring(amp, semi + 1));
			i = semi + 1;
		}
		return sb.toString();
	}

	private static String codePoint(String digits, int radix) {
		try {
			return new String(Character.toChars(Integer.parseInt(digits, radix)));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
