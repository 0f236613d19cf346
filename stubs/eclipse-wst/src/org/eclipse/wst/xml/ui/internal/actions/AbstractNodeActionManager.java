// Stand-in for Eclipse WST: the node actions (context menu) of the XML tree-table.
package org.eclipse.wst.xml.ui.internal.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMContent;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMGroup;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNamedNodeMap;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.document.XMLGeneratorImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fills the context menu of the selected nodes with the actions the content model allows: "Add Child" (the elements
 * that may go into the selected element), "Add Attribute" (its missing attributes) and "Remove". Each action is one
 * recording of the model, undone as a whole.
 */
public abstract class AbstractNodeActionManager {

	/** Levels of required children that a new element gets at most. */
	private static final int MAX_DEPTH = 10;

	protected IStructuredModel model;
	protected ModelQuery modelQuery;
	protected Viewer fViewer;

	/**
	 * @param model the model of the nodes
	 * @param modelQuery the model query of the model
	 * @param viewer the viewer showing the nodes
	 */
	public AbstractNodeActionManager(IStructuredModel model, ModelQuery modelQuery, Viewer viewer) {
		this.model = model;
		this.modelQuery = modelQuery;
		this.fViewer = viewer;
	}

	/**
	 * @return the model of the nodes
	 */
	public IStructuredModel getModel() {
		return model;
	}

	/**
	 * @return the shell of the viewer
	 */
	public Shell getWorkbenchWindowShell() {
		return fViewer.getControl().getShell();
	}

	/**
	 * Starts the recording of an action.
	 *
	 * @param action the action
	 */
	public void beginNodeAction(NodeAction action) {
		model.beginRecording(action, action.getUndoDescription());
	}

	/**
	 * Ends the recording of an action.
	 *
	 * @param action the action
	 */
	public void endNodeAction(NodeAction action) {
		model.endRecording(action);
	}

	/**
	 * @param menu the context menu
	 * @param selection the selected nodes
	 */
	public void fillContextMenu(IMenuManager menu, ISelection selection) {
		List<?> nodes = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).toList()
				: Collections.emptyList();
		contributeActions(menu, nodes);
	}

	/**
	 * Adds the actions for the selected nodes to the menu.
	 *
	 * @param menu the context menu
	 * @param selection the selected nodes
	 */
	public void contributeActions(IMenuManager menu, List selection) {
		List<Node> nodes = getSelectedNodes(selection, true);
		if (nodes.size() == 1 && nodes.get(0) instanceof Element && modelQuery != null) {
			Element element = (Element) nodes.get(0);
			CMElementDeclaration declaration = modelQuery.getCMElementDeclaration(element);
			MenuManager children = new MenuManager("Add Child");
			MenuManager attributes = new MenuManager("Add Attribute");
			for (CMNode child : modelQuery.getAvailableContent(element, declaration, ModelQuery.INCLUDE_ATTRIBUTES
					| ModelQuery.INCLUDE_CHILD_NODES)) {
				int index = insertionIndex(element, child);
				if (index >= 0) {
					(child instanceof CMElementDeclaration ? children : attributes)
							.add(new AddNodeAction(element, child, index));
				}
			}
			menu.add(children);
			menu.add(attributes);
		}
		if (!nodes.isEmpty()) {
			DeleteAction delete = new DeleteAction(nodes);
			delete.setEnabled(modelQuery == null || modelQuery.canRemove(nodes, ModelQuery.VALIDITY_STRICT));
			contributeAction(menu, delete);
		}
	}

	/**
	 * @param menu the context menu
	 * @param action an action to add, or null
	 */
	protected void contributeAction(IMenuManager menu, Action action) {
		if (action != null) {
			menu.add(action);
		}
	}

	/**
	 * @param selection the selected objects
	 * @param includeTextNodes whether text nodes count
	 * @return the selected DOM nodes
	 */
	public List<Node> getSelectedNodes(List selection, boolean includeTextNodes) {
		List<Node> nodes = new ArrayList<Node>();
		for (Object o : selection) {
			if (o instanceof Node && (includeTextNodes || ((Node) o).getNodeType() != Node.TEXT_NODE)) {
				nodes.add((Node) o);
			}
		}
		return nodes;
	}

	/**
	 * Inserts a new element with its required attributes and children, or a new attribute.
	 *
	 * @param parent the parent element
	 * @param declaration the declaration of the new element or attribute
	 * @param index the index among the parent's child nodes where a new element goes
	 */
	public void insert(Node parent, CMNode declaration, int index) {
		Document document = parent.getOwnerDocument();
		if (declaration instanceof CMAttributeDeclaration) {
			String value = ((CMAttributeDeclaration) declaration).getDefaultValue();
			((Element) parent).setAttribute(declaration.getNodeName(), value == null ? "" : value);
		} else if (declaration instanceof CMElementDeclaration) {
			insertNodesAtIndex(parent, Collections.singletonList(createElement(document,
					(CMElementDeclaration) declaration, 0)), index, true);
		}
	}

	/**
	 * Inserts nodes, indented as the parent's children.
	 *
	 * @param parent the parent
	 * @param list the new nodes
	 * @param index the index among the parent's child nodes where they go
	 */
	public void insertNodesAtIndex(Node parent, List list, int index) {
		insertNodesAtIndex(parent, list, index, true);
	}

	/**
	 * Inserts nodes.
	 *
	 * @param parent the parent
	 * @param list the new nodes
	 * @param index the index among the parent's child nodes where they go
	 * @param format whether each new node goes on a line of its own, indented as the parent's children
	 */
	public void insertNodesAtIndex(Node parent, List list, int index, boolean format) {
		Node next = index < parent.getChildNodes().getLength() ? parent.getChildNodes().item(index) : null;
		Document document = parent.getOwnerDocument();
		for (Object o : list) {
			Node node = (Node) o;
			if (!format || node.getNodeType() == Node.TEXT_NODE || !(parent instanceof IDOMNode)) {
				parent.insertBefore(node, next);
				continue;
			}
			String text = ((IDOMNode) parent).getStructuredDocument().get();
			String indentation = "\n" + XMLGeneratorImpl.getIndentation(text, ((IDOMNode) parent).getStartOffset());
			String childIndentation = parent instanceof Document ? "\n" : indentation + XMLGeneratorImpl.getIndentUnit(text);
			Node previous = next == null ? parent.getLastChild() : next.getPreviousSibling();
			// the new node goes before the white space that ends the line of the previous node
			Node before = previous != null && isWhiteSpace(previous) ? previous : next;
			parent.insertBefore(node, before);
			parent.insertBefore(document.createTextNode(childIndentation), node);
			if (before == null && !(parent instanceof Document)) {
				parent.appendChild(document.createTextNode(indentation));
			}
		}
	}

	private static boolean isWhiteSpace(Node node) {
		return node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().isEmpty();
	}

	/**
	 * @return the last index where the content model allows a new element of the declaration, or -1; 0 for an
	 *         attribute the element does not have yet
	 */
	private int insertionIndex(Element element, CMNode declaration) {
		int index = -1;
		int count = element.getChildNodes().getLength();
		for (int i = 0; i <= count; i++) {
			if (modelQuery.canInsert(element, declaration, i, ModelQuery.VALIDITY_STRICT)) {
				index = i;
				if (declaration instanceof CMAttributeDeclaration) {
					break;
				}
			}
		}
		return index;
	}

	private Element createElement(Document document, CMElementDeclaration declaration, int depth) {
		Element element = document.createElement(declaration.getNodeName());
		CMNamedNodeMap attributes = declaration.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			CMAttributeDeclaration attribute = (CMAttributeDeclaration) attributes.item(i);
			if (attribute.isRequired()) {
				String value = attribute.getDefaultValue();
				element.setAttribute(attribute.getNodeName(), value == null ? "" : value);
			}
		}
		if (depth < MAX_DEPTH) {
			addRequiredContent(element, declaration.getContent(), depth);
		}
		return element;
	}

	private void addRequiredContent(Element element, CMContent content, int depth) {
		if (content == null || content.getMinOccur() == 0) {
			return;
		}
		for (int i = 0; i < content.getMinOccur(); i++) {
			if (content instanceof CMElementDeclaration) {
				element.appendChild(createElement(element.getOwnerDocument(), (CMElementDeclaration) content, depth + 1));
			} else if (content instanceof CMGroup) {
				List<CMContent> parts = ((CMGroup) content).getChildNodes();
				if (((CMGroup) content).getOperator() == CMGroup.CHOICE) {
					parts = parts.isEmpty() ? parts : parts.subList(0, 1);
				}
				for (CMContent part : parts) {
					addRequiredContent(element, part, depth);
				}
			}
		}
	}

	/**
	 * Adds a new child element or attribute.
	 */
	private class AddNodeAction extends NodeAction {
		private final Element parent;
		private final CMNode declaration;
		private final int index;

		AddNodeAction(Element parent, CMNode declaration, int index) {
			this.parent = parent;
			this.declaration = declaration;
			this.index = index;
			setText(declaration.getNodeName());
		}

		@Override
		public String getUndoDescription() {
			return "Add " + declaration.getNodeName();
		}

		@Override
		public void run() {
			if (validateEdit(model, getWorkbenchWindowShell())) {
				beginNodeAction(this);
				insert(parent, declaration, index);
				endNodeAction(this);
			}
		}
	}

	/**
	 * Removes the selected nodes (with the line of white space before them).
	 */
	public class DeleteAction extends NodeAction {
		private final List<Node> nodes;

		/**
		 * @param nodes the nodes to remove
		 */
		public DeleteAction(List<Node> nodes) {
			this.nodes = nodes;
			setText("Remove");
		}

		@Override
		public String getUndoDescription() {
			return "Remove";
		}

		@Override
		public void run() {
			if (validateEdit(model, getWorkbenchWindowShell())) {
				beginNodeAction(this);
				for (Node node : nodes) {
					if (node instanceof Attr) {
						((Attr) node).getOwnerElement().removeAttributeNode((Attr) node);
					} else if (node.getParentNode() != null) {
						Node previous = node.getPreviousSibling();
						if (previous != null && isWhiteSpace(previous)) {
							node.getParentNode().removeChild(previous);
						}
						node.getParentNode().removeChild(node);
					}
				}
				endNodeAction(this);
			}
		}
	}
}
