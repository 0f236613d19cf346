package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.xml.XmlUtils;

import java.util.Collections;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Duplicate node action
 * 
 */
@SuppressWarnings("restriction")
public class DuplicateAction extends BaseAction {

	/** Message shown in the plugin */
	private static final String DUPLICATE = "Duplicate";

	/** Node that will be duplicated */
	private final Node node;

	/**
	 * Constructor of the class
	 * 
	 * @param manager 
	 *            node action manager
	 * @param node
	 *            node to be duplicated
	 */
	public DuplicateAction(AbstractNodeActionManager manager, Node node) {
		super(manager, DUPLICATE);
		this.node = node;
	}

	/**
	 * Gets the message text to be shown
	 * 
	 * @return the text to be shown, which in this case will be "Duplicate"
	 */
	@Override
	public String getUndoDescription() {
		return DUPLICATE;
	}

	/**
	 * To get the clone node and create a new node.
	 */
	@Override
	public void run() {
		// Nothing is changed when the model cannot be edited.
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			// The begin and end calls group the clone and insert into a single node action,
			// labelled with getUndoDescription.
			manager.beginNodeAction(this);

			Node clone = node.cloneNode(true);
			// Id attributes are removed throughout the cloned subtree so the duplicate does not
			// repeat an id from the original.
			removeIdAttributes(clone);
			Node parent = node.getParentNode();
			// The +1 places the duplicate right after the original, which is the same index
			// contributeDuplicateAction checks with canInsert.
			int index = XmlUtils.getNodeIndex(node) + 1;
			manager.insertNodesAtIndex(parent, Collections.singletonList(clone), index);
			
			manager.endNodeAction(this);
		}
	}

	/**
	 * Removes the attributes of the nodes given. This will be useful when the
	 * clone of the node is created so the ID elements need to be removed to allow
	 * the creation of a new (different) node.
	 * 
	 * @param n node to be modified 
	 */
	private void removeIdAttributes(Node n) {
		// Only attributes and element subtrees are visited; other node types need no change.
		if (n instanceof Attr) {
			Attr attr = (Attr) n;
			if (attr.getName().equals("id")) {
				attr.getOwnerElement().removeAttributeNode(attr);
			}
		} else if (n instanceof Element) {
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				removeIdAttributes(attr);
			}
			NodeList children = n.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				removeIdAttributes(child);
			}
		}
	}
}
