// Stand-in for Eclipse WST: the design page of the XML editors, a tree-table of the nodes of a DOM document and
// their values.
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A tree-table whose input is the DOM document of a structured model: column "Node" shows the nodes, column "Content"
 * their values, which are edited in place with the editors of the property descriptor factory. An edit of a value is
 * an undoable change of the model.
 */
public class XMLTableTreeViewer extends TreeViewer {

	/** Makes the value editors of the nodes. */
	protected XMLTableTreePropertyDescriptorFactory propertyDescriptorFactory = new XMLTableTreePropertyDescriptorFactory();

	/**
	 * @param parent the parent of the tree
	 */
	public XMLTableTreeViewer(Composite parent) {
		super(parent, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		getTree().setHeaderVisible(true);
		getTree().setLinesVisible(true);
		TreeViewerColumn nodeColumn = new TreeViewerColumn(this, SWT.LEFT);
		nodeColumn.getColumn().setText("Node");
		nodeColumn.getColumn().setWidth(250);
		TreeViewerColumn contentColumn = new TreeViewerColumn(this, SWT.LEFT);
		contentColumn.getColumn().setText("Content");
		contentColumn.getColumn().setWidth(350);
		contentColumn.setEditingSupport(new ContentEditingSupport());
		XMLTableTreeContentProvider provider = new XMLTableTreeContentProvider();
		setContentProvider(provider);
		setLabelProvider(provider);
		createContextMenu();
	}

	/**
	 * Creates the context menu of the tree (empty here; subclasses fill it).
	 */
	protected void createContextMenu() {
		MenuManager contextMenu = new MenuManager("#PopUp");
		getControl().setMenu(contextMenu.createContextMenu(getControl()));
	}

	/** Edits the value of an attribute, of an element with text content or of a comment. */
	private final class ContentEditingSupport extends EditingSupport {

		ContentEditingSupport() {
			super(XMLTableTreeViewer.this);
		}

		@Override
		protected boolean canEdit(Object element) {
			if (element instanceof Element) {
				for (Node c = ((Element) element).getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c.getNodeType() == Node.ELEMENT_NODE) {
						return false;
					}
				}
				return true;
			}
			return element instanceof Attr || element instanceof CharacterData;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			IPropertyDescriptor descriptor = propertyDescriptorFactory.createPropertyDescriptor(element);
			return descriptor == null ? null : descriptor.createPropertyEditor(getTree());
		}

		@Override
		protected Object getValue(Object element) {
			return element instanceof Element ? ((Element) element).getTextContent() : ((Node) element).getNodeValue();
		}

		@Override
		protected void setValue(Object element, Object value) {
			if (value == null || value.equals(getValue(element))) {
				return;
			}
			IStructuredModel model = ((IDOMDocument) getInput()).getModel();
			model.beginRecording(this, "Edit value");
			try {
				if (element instanceof Element) {
					((Element) element).setTextContent(value.toString());
				} else {
					((Node) element).setNodeValue(value.toString());
				}
			} finally {
				model.endRecording(this);
			}
			update(element, null);
		}
	}
}
