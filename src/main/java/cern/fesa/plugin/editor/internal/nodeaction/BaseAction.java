package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.xml.XmlUtils;

import java.util.Collections;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.eclipse.wst.xml.ui.internal.actions.NodeAction;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for the node actions of the editor
 * 
 *
 */
@SuppressWarnings("restriction")
public abstract class BaseAction extends NodeAction {

	/** Manager for the different actions */
	protected AbstractNodeActionManager manager;

	/**
	 * Constructor of the class
	 * 
	 * @param manager node action manager
	 * @param text    text to be shown
	 */
	public BaseAction(AbstractNodeActionManager manager, String text) {
		super();
		this.manager = manager;
		setText(text);
	}

	/**
	 * Setter for the manager of the node used in this action
	 * 
	 * @param manager node manager to be set
	 */
	public void setManager(AbstractNodeActionManager manager) {
		this.manager = manager;
	}

	/**
	 * Gets the model query used in this action
	 * 
	 * @return model query as ModelQuery object
	 */
	protected ModelQuery getModelQuery() {
		return ModelQueryUtil.getModelQuery(manager.getModel());
	}

	/**
	 * Returns the validity checking constant to use, based on the type of model
	 * currently being edited.
	 * 
	 * @param mq the current model query
	 * @return integer with the edit mode in the query
	 */
	protected int getValidityChecking(ModelQuery mq) {
		int editMode = mq.getEditMode();
		// Any edit mode other than 2 maps to 0, so only two validity values ever reach canInsert.
		return editMode == 2 ? 2 : 0;
	}

	/**
	 * Gets the elements configuration for the specified parent
	 * 
	 * @param mq            model query used
	 * @param parentElement element where the query will be done
	 * @param elementName   element name expected
	 * 
	 * @return element declaration configured
	 */
	protected CMElementDeclaration getElementDeclaration(ModelQuery mq, Element parentElement, String elementName) {
		CMElementDeclaration leaf = mq.getCMElementDeclaration(parentElement);
		// The parent's own declaration is passed so the model query can list the content it allows
		// under that parent.
		List list = mq.getAvailableContent(parentElement, leaf, 2);
		for (Object listItem: list) {
			if (listItem instanceof CMElementDeclaration) {
				leaf = (CMElementDeclaration) listItem;
				// The first declaration whose node name matches wins; null is returned when
				// nothing matches.
				if (leaf.getNodeName().equals(elementName)) {
					return leaf;
				}
			}
		}
		return null;
	}

	/**
	 * Inserts the complete element at the last position where it is allowed and
	 * returns the last child element with the specified name.
	 * 
	 * @param parentElement parent element to modify 
	 * @param elementName   name of the element
	 * 
	 * @return the element configured or created
	 */
	protected Element createCompleteElement(Element parentElement, String elementName) {
		ModelQuery mq = getModelQuery();
		int vc = getValidityChecking(mq);
		CMElementDeclaration leaf = getElementDeclaration(mq, parentElement, elementName);
		if (leaf != null) {
			int insertIndex = -1;
			int childrenCount = parentElement.getChildNodes().getLength();
			// The bound is inclusive because index childrenCount means appending after the last
			// child. No break, so the last allowed position is kept.
			for (int i = 0; i <= childrenCount; i++) {
				if (mq.canInsert(parentElement, leaf, i, vc)) {
					insertIndex = i;
				}
			}
			// When no position is allowed, nothing is inserted.
			if (insertIndex != -1) {
				manager.insert(parentElement, leaf, insertIndex);
			}
		}
		// The lookup runs after the insert, so an element that already existed is returned when
		// insertion was not possible.
		return XmlUtils.getLastChildElement(parentElement, elementName);
	}

	/**
	 * Create a child element with the specified name if it doesn't exist
	 * 
	 * @param parentElement element where the XML model is located
	 * @param elementName   name of the element
	 * 
	 * @return the child element
	 */
	protected Element getOrCreateChildElement(Element parentElement, String elementName) {
		Element childElement = null;
		// getElementsByTagName searches descendants at every depth, not only direct children, and
		// the first match in document order is taken.
		NodeList list = parentElement.getElementsByTagName(elementName);
		if (list.getLength() > 0) {
			childElement = (Element) list.item(0);
		} else {
			ModelQuery mq = getModelQuery();
			int vc = getValidityChecking(mq);
			CMElementDeclaration leaf = getElementDeclaration(mq, parentElement, elementName);
			int childrenCount = parentElement.getChildNodes().getLength();
			// Unlike createCompleteElement, this stops at the first allowed index. childElement
			// stays null when no index is allowed.
			for (int i = 0; i <= childrenCount; i++) {
				if (mq.canInsert(parentElement, leaf, i, vc)) {
					childElement = parentElement.getOwnerDocument().createElement(elementName);
					manager.insertNodesAtIndex(parentElement, Collections.singletonList(childElement), i, true);
					break;
				}
			}
		}
		return childElement;
	}

	/**
	 * Remove element from node
	 * 
	 * @param element element to delete
	 */
	protected void removeElement(Element element) {
		if (element != null) {
			XmlUtils.removeNode(element);
		}
	}

	/**
	 * From a parent element, find the child element of the right type and the correct name, or create if needed.
	 * 
	 * @param parentElement   element where to get the configured element
	 * @param elementName     name to find
	 * @param nameAttribute   value of the 'name' attribute to find
	 * 
	 * @return the element configured or created
	 */
	protected Element getOrCreateChildElement(Element parentElement, String elementName, String nameAttribute) {
		Element result = null;
		// This also searches descendants at every depth. Only an element whose "name" attribute
		// equals nameAttribute is reused.
		NodeList list = parentElement.getElementsByTagName(elementName);
		if (list.getLength() > 0) {
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i) instanceof Element) {
					Node n = list.item(i);
					if (n.hasAttributes()) {
						NamedNodeMap attr = n.getAttributes();
						Node an = attr.getNamedItem("name");
						if (an != null && an.getNodeValue().equals(nameAttribute)) {
							result = (Element) list.item(i);
							return result;
						}
					}
				}
			}

		}
		ModelQuery mq = getModelQuery();
		int vc = getValidityChecking(mq);
		CMElementDeclaration leaf = getElementDeclaration(mq, parentElement, elementName);
		int childrenCount = parentElement.getChildNodes().getLength();
		// When no match is found, a bare element is inserted at the first allowed index without
		// setting its "name" attribute.
		for (int i = 0; i <= childrenCount; i++) {
			if (mq.canInsert(parentElement, leaf, i, vc)) {
				result = parentElement.getOwnerDocument().createElement(elementName);
				manager.insertNodesAtIndex(parentElement, Collections.singletonList(result), i, true);
				break;
			}
		}
		return result;
	}
}
