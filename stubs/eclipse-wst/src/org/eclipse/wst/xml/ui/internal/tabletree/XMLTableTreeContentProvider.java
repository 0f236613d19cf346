// Stand-in for Eclipse WST: content and labels of the XML tree-table (nodes and their values).
package org.eclipse.wst.xml.ui.internal.tabletree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * The tree of a DOM document: an element's children are its attributes, then its child elements and comments; the
 * first column shows the name of a node, the second its value (the value of an attribute, the text of an element
 * without child elements, the text of a comment). The viewer is refreshed when the DOM changes.
 */
public class XMLTableTreeContentProvider extends LabelProvider
		implements ITreeContentProvider, ITableLabelProvider, ITableColorProvider {

	private Viewer viewer;
	private boolean refreshPending;
	/**
	 * This stub refreshes the whole viewer on any DOMSubtreeModified event of the input, and drops
	 * further events while a refresh is queued, whereas WST follows changes through node adapters
	 * of the structured model.
	 */
	private final EventListener refresher = new EventListener() {
		@Override
		public void handleEvent(Event event) {
			final Viewer v = viewer;
			if (v != null && !refreshPending) {
				refreshPending = true;
				v.getControl().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						refreshPending = false;
						if (!v.getControl().isDisposed()) {
							v.refresh();
						}
					}
				});
			}
		}
	};

	@Override
	public void inputChanged(Viewer newViewer, Object oldInput, Object newInput) {
		if (oldInput instanceof EventTarget) {
			((EventTarget) oldInput).removeEventListener("DOMSubtreeModified", refresher, false);
		}
		viewer = newViewer;
		if (newInput instanceof EventTarget && Display.getCurrent() != null) {
			((EventTarget) newInput).addEventListener("DOMSubtreeModified", refresher, false);
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		List<Node> children = new ArrayList<Node>();
		if (parentElement instanceof Node) {
			Node node = (Node) parentElement;
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
				children.add(attributes.item(i));
			}
			boolean elementContent = node instanceof Document || hasElementChildren(node);
			for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE || c.getNodeType() == Node.COMMENT_NODE
						|| (elementContent && c.getNodeType() == Node.TEXT_NODE && !c.getNodeValue().trim().isEmpty())) {
					children.add(c);
				}
			}
		}
		return children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof Attr) {
			return ((Attr) element).getOwnerElement();
		}
		return element instanceof Node ? ((Node) element).getParentNode() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	@Override
	public String getColumnText(Object element, int column) {
		if (!(element instanceof Node)) {
			return "";
		}
		Node node = (Node) element;
		if (column == 0) {
			return node.getNodeName();
		}
		if (node instanceof Element) {
			return hasElementChildren(node) ? "" : node.getTextContent().trim();
		}
		return node.getNodeValue() == null ? "" : node.getNodeValue().trim();
	}

	@Override
	public Image getColumnImage(Object element, int column) {
		// This stub shows no icons, unlike WST, which shows the node's image in the first column.
		return null;
	}

	@Override
	public Color getForeground(Object element, int column) {
		return null;
	}

	@Override
	public Color getBackground(Object element, int column) {
		return null;
	}

	private static boolean hasElementChildren(Node node) {
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}
}
