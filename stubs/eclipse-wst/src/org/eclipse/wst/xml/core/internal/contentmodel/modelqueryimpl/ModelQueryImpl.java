// Stand-in for Eclipse WST: the model query of a structured model, answering from the document's schema.
package org.eclipse.wst.xml.core.internal.contentmodel.modelqueryimpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMContent;
import org.eclipse.wst.xml.core.internal.contentmodel.CMDocument;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMGroup;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNamedNodeMap;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.CMDocumentManager;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.contentmodel.util.CMDocumentCache;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers from the content model of the schema that the document of a model names, in strict edit mode.
 */
public class ModelQueryImpl implements ModelQuery {

	/** The content models, shared by all models. */
	private static final CMDocumentCache CACHE = new CMDocumentCache();
	private static final CMDocumentManager MANAGER = () -> CACHE;

	private final DOMModelImpl model;

	/**
	 * @param model the model whose document is queried
	 */
	public ModelQueryImpl(DOMModelImpl model) {
		this.model = model;
	}

	@Override
	public int getEditMode() {
		// Always strict in this stub, whereas WST's class keeps an edit mode that can be changed.
		return EDIT_MODE_CONSTRAINED_STRICT;
	}

	@Override
	public CMDocumentManager getCMDocumentManager() {
		return MANAGER;
	}

	@Override
	public CMElementDeclaration getCMElementDeclaration(Element element) {
		// Elements are looked up by local name alone in the one schema that the root names,
		// ignoring namespaces, unlike WST, which resolves declarations by namespace.
		Node parent = element.getParentNode();
		if (parent instanceof Element) {
			CMElementDeclaration parentDeclaration = getCMElementDeclaration((Element) parent);
			return parentDeclaration == null ? null : childDeclarations(parentDeclaration).get(localName(element));
		}
		Document document = model.getDocument();
		String uri = CMDocumentLoader.getGrammarURI(document);
		if (uri == null) {
			return null;
		}
		CMDocument cmDocument = CACHE.getCMDocument(uri);
		if (cmDocument == null) {
			new CMDocumentLoader(document, this).loadCMDocuments();
			cmDocument = CACHE.getCMDocument(uri);
		}
		return cmDocument == null ? null : (CMElementDeclaration) cmDocument.getElements().getNamedItem(localName(element));
	}

	@Override
	public CMNode getCMNode(Node node) {
		if (node instanceof Element) {
			return getCMElementDeclaration((Element) node);
		}
		if (node instanceof Attr && ((Attr) node).getOwnerElement() != null) {
			CMElementDeclaration declaration = getCMElementDeclaration(((Attr) node).getOwnerElement());
			return declaration == null ? null : declaration.getAttributes().getNamedItem(node.getNodeName());
		}
		return null;
	}

	@Override
	public List<CMNode> getAvailableContent(Element element, CMElementDeclaration declaration, int includeOptions) {
		List<CMNode> result = new ArrayList<CMNode>();
		if (declaration != null) {
			// Only the attribute and child-node flags are read here; WST's other include options
			// and the element argument are ignored.
			if ((includeOptions & INCLUDE_ATTRIBUTES) != 0) {
				CMNamedNodeMap attributes = declaration.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					result.add(attributes.item(i));
				}
			}
			if ((includeOptions & INCLUDE_CHILD_NODES) != 0) {
				result.addAll(childDeclarations(declaration).values());
			}
		}
		return result;
	}

	@Override
	public boolean canInsert(Element parent, CMNode declaration, int index, int validityChecking) {
		CMElementDeclaration parentDeclaration = getCMElementDeclaration(parent);
		if (declaration == null || parentDeclaration == null) {
			return false;
		}
		if (declaration.getNodeType() == CMNode.ATTRIBUTE_DECLARATION) {
			return !parent.hasAttribute(declaration.getNodeName());
		}
		if (!childDeclarations(parentDeclaration).containsKey(declaration.getNodeName())) {
			return false;
		}
		if (validityChecking != VALIDITY_STRICT) {
			return true;
		}
		List<String> names = new ArrayList<String>();
		int position = 0;
		int i = 0;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling(), i++) {
			if (c instanceof Element) {
				names.add(localName(c));
				if (i < index) {
					position++;
				}
			}
		}
		names.add(position, declaration.getNodeName());
		return match(parentDeclaration.getContent(), names, 0).contains(names.size());
	}

	@Override
	public boolean canRemove(List<?> nodes, int validityChecking) {
		if (validityChecking != VALIDITY_STRICT) {
			return true;
		}
		for (Object o : nodes) {
			CMNode declaration = o instanceof Node ? getCMNode((Node) o) : null;
			if (declaration instanceof CMAttributeDeclaration && ((CMAttributeDeclaration) declaration).isRequired()) {
				return false;
			}
			if (declaration instanceof CMElementDeclaration && ((Node) o).getParentNode() instanceof Element) {
				int left = 0;
				for (Node c = ((Node) o).getParentNode().getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c instanceof Element && localName(c).equals(declaration.getNodeName()) && !nodes.contains(c)) {
						left++;
					}
				}
				CMElementDeclaration parent = getCMElementDeclaration((Element) ((Node) o).getParentNode());
				if (parent != null && left < required(parent.getContent(), declaration.getNodeName())) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String[] getPossibleDataTypeValues(Element element, CMNode declaration) {
		return XSDImpl.getEnumeratedValues(declaration);
	}

	/**
	 * @return the declarations of the elements that the content of the declaration contains, by name
	 */
	private static Map<String, CMElementDeclaration> childDeclarations(CMElementDeclaration declaration) {
		Map<String, CMElementDeclaration> result = new LinkedHashMap<String, CMElementDeclaration>();
		collect(declaration.getContent(), result);
		return result;
	}

	private static void collect(CMContent content, Map<String, CMElementDeclaration> result) {
		if (content instanceof CMElementDeclaration) {
			result.putIfAbsent(content.getNodeName(), (CMElementDeclaration) content);
		} else if (content instanceof CMGroup) {
			for (CMContent c : ((CMGroup) content).getChildNodes()) {
				collect(c, result);
			}
		}
	}

	/**
	 * Matches the names against the content, each part occurring at most as often as allowed and the least number of
	 * occurrences left aside (a content may be incomplete while it is edited).
	 *
	 * @return the positions in the names up to which the content can match from the start position
	 */
	private static Set<Integer> match(CMContent content, List<String> names, int start) {
		Set<Integer> result = new TreeSet<Integer>(Collections.singleton(start));
		if (content == null) {
			return result;
		}
		Set<Integer> frontier = result;
		for (int count = 0; !frontier.isEmpty() && (content.getMaxOccur() < 0 || count < content.getMaxOccur()); count++) {
			Set<Integer> next = new TreeSet<Integer>();
			for (int position : frontier) {
				for (int p : matchOnce(content, names, position)) {
					if (p > position && result.add(p)) {
						next.add(p);
					}
				}
			}
			frontier = next;
		}
		return result;
	}

	private static Set<Integer> matchOnce(CMContent content, List<String> names, int start) {
		Set<Integer> result = new TreeSet<Integer>();
		if (content instanceof CMElementDeclaration) {
			if (start < names.size() && names.get(start).equals(content.getNodeName())) {
				result.add(start + 1);
			}
			return result;
		}
		CMGroup group = (CMGroup) content;
		result.add(start);
		if (group.getOperator() == CMGroup.SEQUENCE) {
			for (CMContent part : group.getChildNodes()) {
				Set<Integer> next = new TreeSet<Integer>();
				for (int position : result) {
					next.addAll(match(part, names, position));
				}
				result = next;
			}
		} else {
			int rounds = group.getOperator() == CMGroup.ALL ? group.getChildNodes().size() : 1;
			for (int round = 0; round < rounds; round++) {
				for (int position : new ArrayList<Integer>(result)) {
					for (CMContent part : group.getChildNodes()) {
						result.addAll(match(part, names, position));
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the least number of elements of the name that the content requires
	 */
	private static int required(CMContent content, String name) {
		if (content instanceof CMElementDeclaration) {
			return content.getNodeName().equals(name) ? content.getMinOccur() : 0;
		}
		if (!(content instanceof CMGroup)) {
			return 0;
		}
		int result = ((CMGroup) content).getOperator() == CMGroup.CHOICE ? Integer.MAX_VALUE : 0;
		for (CMContent part : ((CMGroup) content).getChildNodes()) {
			int n = required(part, name);
			result = ((CMGroup) content).getOperator() == CMGroup.CHOICE ? Math.min(result, n) : result + n;
		}
		return result == Integer.MAX_VALUE ? 0 : result * content.getMinOccur();
	}

	private static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}
}
