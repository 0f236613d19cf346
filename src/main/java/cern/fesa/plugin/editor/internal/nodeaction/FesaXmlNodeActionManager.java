package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.control.validation.internal.MinMaxValueItemRule;
import cern.fesa.model.xml.XmlUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.eclipse.wst.xml.ui.internal.contentoutline.XMLNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * To manage all the actions required on the traversing nodes
 * 
 */
@SuppressWarnings("restriction")
public class FesaXmlNodeActionManager extends XMLNodeActionManager {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(FesaXmlNodeActionManager.class);

	/**
	 * Constructor of the class
	 * 
	 * @param structuredModel structured model to be applied
	 * @param viewer          viewer used
	 */
	public FesaXmlNodeActionManager(IStructuredModel structuredModel, Viewer viewer) {
		super(structuredModel, viewer);
	}

	/**
	 * Adds all available actions to the node.
	 * 
	 * @param menu
	 *            menu manager to use for this selection.
	 * @param selection
	 *            selection object object from which to gather the list of nodes
	 *            (Node objects) to run the action against
	 */
	@Override
	public void contributeActions(IMenuManager menu, List selection) {
		// The default actions are added first so the custom ones below are placed after them.
		super.contributeActions(menu, selection);

		// Add or remove actions based on selected nodes
		IContributionItem remove = null;

		// Remove the default "Remove" menu item; it is added again at the end of the menu
		try {
			// The default delete item is taken out so it can be re-added as the last entry. If the
			// lookup fails, the menu is still built and the item stays where it was.
			IContributionItem[] tmpMenu = menu.getItems();
			for (IContributionItem contributionItem: tmpMenu) {
				if (contributionItem instanceof ActionContributionItem
						&& ((ActionContributionItem) contributionItem).getAction() instanceof AbstractNodeActionManager.DeleteAction) {
					remove = menu.remove(contributionItem);
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.debug("Error trying to find \"Remove\" menu item", e);
		}

		// Hints are shown based on the nodes selected
		List implicitlySelectedNodeList = null;
		int ic = 2;
		// Same mapping as BaseAction.getValidityChecking: edit mode 2 gives 2, anything else gives
		// 0.
		int vc = modelQuery.getEditMode() == 2 ? 2 : 0;

		// Actions
		if (selection.size() > 0) {
			implicitlySelectedNodeList = getSelectedNodes(selection, true);

			// Comment Action
			contributeCommentAction(menu, implicitlySelectedNodeList, ic, vc);

			// Min-Max-Units Value-item Insertion Action
			contributeMinMaxValueItemInsertionAction(menu, implicitlySelectedNodeList, ic, vc);

			// These actions read only the first node, so they are offered only when exactly one
			// node is selected.
			if (selection.size() == 1) {

				// Duplicate NODE Action
				contributeDuplicateAction(menu, implicitlySelectedNodeList, ic, vc);
				// Reference Insertion Action
				contributeReferenceInsertionAction(menu, implicitlySelectedNodeList, ic, vc);
				// Action Rename
				contributeActionRenameAction(menu, implicitlySelectedNodeList, ic, vc);

			}
		}

		try {
			// Re-adding after the custom actions puts the removed item at the end of the menu.
			if (remove != null) {
				menu.add(remove);
			}
		} catch (Exception e) {
			LOGGER.debug("Error trying to add \"Remove\" menu item", e);
		}
	}

	/**
	 * Contribute action to support comment and uncommented XML files
	 * 
	 * @param menu menu where the action will be added as an option
	 * @param selectedNodeList selected node list
	 * @param ic the content type of the contents to generate. See 
	 * 	 {@link org.eclipse.wst.xml.core.internal.contentgenerator.ContentGenerator#CONTENT_TYPE_XXX}
	 * @param vc the validity constraint on the contents to generate. See 
	 * 	 {@link org.eclipse.wst.xml.core.internal.contentgenerator.ContentGenerator#VALIDITY_XXX}
	 */
	protected void contributeCommentAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		// Both flags start from whether the nodes may be removed; if removal is not allowed,
		// neither comment nor uncomment is possible.
		boolean canComment = modelQuery.canRemove(selectedNodeList, vc);
		boolean canUnComment = canComment;
		// Commenting needs every selected node to be an element, and uncommenting needs every one
		// to be a comment. For example, an element mixed with a comment clears both flags.
		if (canComment) {
			for (Iterator i = selectedNodeList.iterator(); i.hasNext();) {
				Node node = (Node) i.next();
				switch (node.getNodeType()) {
				case Node.ELEMENT_NODE:
					canUnComment = false;
					break;
				case Node.COMMENT_NODE:
					canComment = false;
					break;
				default:
					canComment = false;
					canUnComment = false;
					break;
				}
			}
		}
		// An empty list disables the action in createCommentAction, but it is still shown in the
		// menu.
		List resultList = (!canComment && !canUnComment) ? Collections.EMPTY_LIST : selectedNodeList;
		contributeAction(menu, createCommentAction(resultList, canComment));
	}

	/**
	 * This will be able to decide based on the selected node to create a copy of it
	 * 
	 * @param menu
	 *            menu used to filter the selectedNodeList and decide whether to do
	 *            or not the duplication.
	 * @param selectedNodeList
	 *            list with all the nodes selected, which can be a duplicated one
	 * @param ic
	 *            the content type of the contents to generate. See
	 *            {@link org.eclipse.wst.xml.core.internal.contentgenerator.ContentGenerator#CONTENT_TYPE_XXX}
	 * @param vc
	 *            the validity constraint on the contents to generate. See
	 *            {@link org.eclipse.wst.xml.core.internal.contentgenerator.ContentGenerator#VALIDITY_XXX}
	 */
	protected void contributeDuplicateAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		Node selectedNode = (Node) selectedNodeList.get(0);
		Node parent = selectedNode.getParentNode();
		boolean canDuplicate = false;
		// Duplication not valid at top level
		if ((selectedNode instanceof Element) && (parent instanceof Element)) {
			CMNode declaration = modelQuery.getCMNode(selectedNode);
			if (declaration != null) {
				// The check uses the index just after the selected node, which is where
				// DuplicateAction inserts the clone.
				canDuplicate = modelQuery.canInsert((Element) parent, declaration, XmlUtils.getNodeIndex(selectedNode) + 1, vc);
			}
		}

		// The action is disabled when the node cannot be duplicated
		contributeAction(menu, createDuplicateAction(canDuplicate ? selectedNode : null));
	}

	/**
	 * Manages all reference insertion actions
	 * 
	 * @param menu
	 *            menu used to filter the selectedNodeList and decide whether to do
	 *            or not the reference insertion.
	 * @param selectedNodeList
	 *            list with all the nodes selected
	 * @param ic
	 *            the content type of the contents to generate. See
	 *            {@link org.eclipse.wst.xml.core.internal.contentgenerator.ContentGenerator#CONTENT_TYPE_XXX}
	 * @param vc
	 *            the validity constraint on the contents to generate. See
	 *            {@link org.eclipse.wst.xml.core.internal.contentgenerator.ContentGenerator#VALIDITY_XXX}
	 */
	protected void contributeReferenceInsertionAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		Node selectedNode = (Node) selectedNodeList.get(0);
		if (selectedNode instanceof Element) {
			Element selectedElement = (Element) selectedNode;
			// matches tests the whole tag, so this accepts any tag name ending in "-property".
			if (selectedElement.getTagName().matches(".*-property")) {
				contributeAction(menu, new ReferenceInsertionAction(this, selectedElement));
			}
		}
	}

	/**
	 * Gives the Min-Value-Units attributes to the nodes that are suited for them
	 * 
	 * @param menu
	 *            menu used to filter the selectedNodeList and decide whether to do
	 *            or not the Min-Value-Units attributes.
	 * @param selectedNodeList
	 *            list with all the nodes selected
	 * @param ic
	 *            the content type of the contents to generate. See
	 *            {@link org.eclipse.wst.xml.core.internal.contentgenerator.ContentGenerator#CONTENT_TYPE_XXX}
	 * @param vc
	 *            the validity constraint on the contents to generate. See
	 *            {@link org.eclipse.wst.xml.core.internal.contentgenerator.ContentGenerator#VALIDITY_XXX}
	 */
	protected void contributeMinMaxValueItemInsertionAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		boolean contribute = true;
		// Every selected node must be a numeric scalar "value-item" inside a "setting-property"; a
		// single node that fails hides the action for the whole selection.
		for (Iterator i = selectedNodeList.iterator(); i.hasNext();) {
			Node node = (Node) i.next();
			if (node instanceof Element) {
				Element selectedElement = (Element) node;
				if (selectedElement.getTagName().equals("value-item")) {
					Element propertyElement = (Element) selectedElement.getParentNode();
					if (propertyElement.getTagName().equals("setting-property") && MinMaxValueItemRule.isScalarNumeric(selectedElement)) {
						continue;
					}
				}
			}
			contribute = false;
		}
		if (contribute) {
			contributeAction(menu, new MinMaxUnitsValueItemInsertionAction(this, selectedNodeList));
		}
	}

	/**
	 * Contribute action to rename rt-action, set-server-action and get-server-action fields on the tree. According 
	 * to the type of node, the contribution will be applied 
	 * 
	 * @param menu 
	 *            menu used to filter the selectedNodeList and decide whether to do or not the rename of the actions
	 * @param selectedNodeList 
	 *            node selected (list)
	 * @param ic
	 *            the content type of the contents to generate. See
	 *            {@link org.eclipse.wst.xml.core.internal.contentgenerator.ContentGenerator#CONTENT_TYPE_XXX}
	 * @param vc
	 *            the validity constraint on the contents to generate. See
	 *            {@link org.eclipse.wst.xml.core.internal.contentgenerator.ContentGenerator#VALIDITY_XXX}
	 */
	protected void contributeActionRenameAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		Node selectedNode = (Node) selectedNodeList.get(0);
		Element selectedElement = null;

		// Elements can be Element or Attr
		if (selectedNode instanceof Element) {
			selectedElement = (Element) selectedNode;
		} else if (selectedNode instanceof Attr) {
			// When an attribute is selected, its owner element is the one tested and renamed.
			selectedElement = ((Attr) selectedNode).getOwnerElement();
		}
		// Only action elements can be renamed
		if (selectedElement != null && selectedElement.getTagName().matches("((get|set)-server|(abstract-)?rt)-action")) {
			contributeAction(menu, new ActionRenameAction(this, selectedElement));
		}
	}

	/**
	 * Create the action to add comments to the selected node.
	 * 
	 * @param selection selection of nodes used 
	 * @param enable    enables to add a comment 
	 * 
	 * @return the comment toggle action
	 */
	protected Action createCommentAction(List selection, boolean enable) {
		ToggleCommentAction toggleCommentAction = new ToggleCommentAction(this, selection, enable);
		toggleCommentAction.setEnabled(selection.size() > 0);
		return toggleCommentAction;
	}

	/**
	 * Create the action to duplicate the node selected
	 * 
	 * @param node node to be duplicated
	 * @return the duplicate action, disabled if the node is null
	 */
	protected Action createDuplicateAction(Node node) {
		DuplicateAction duplicateAction = new DuplicateAction(this, node);
		duplicateAction.setEnabled(node != null);
		return duplicateAction;
	}
}
