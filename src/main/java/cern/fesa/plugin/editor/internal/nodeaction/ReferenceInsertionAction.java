package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.wizard.ReferenceInsertionWizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Insertion action for property. Linking field with an existing property -> Reference insertion
 */
public class ReferenceInsertionAction extends AbstractItemAction {

	/** Name of the insertion. */
	private static final String INSERT_REFERENCES = "Insert References";

	private final Element propertyElement;

	/**
	 * Create an instance on the indicated manager.
	 * 
	 * @param manager
	 *            The manager.
	 * @param elem
	 *            The property element.
	 */
	public ReferenceInsertionAction(final AbstractNodeActionManager manager, final Element elem) {
		super(manager, "Insert References...");
		propertyElement = elem;
	}

	/** {@inheritDoc} */
	public String getUndoDescription() {
		return INSERT_REFERENCES;
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			manager.beginNodeAction(this);

			// The wizard calls back insertReferences on this action, and the begin and end calls
			// around it group those edits.
			ReferenceInsertionWizard referenceInsertionWizard = new ReferenceInsertionWizard(this, propertyElement);
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			WizardDialog wizard = new WizardDialog(shell, referenceInsertionWizard);

			wizard.open();

			manager.endNodeAction(this);
		}
	}

	/**
	 * @param fieldsToReference field elements that will be referenced
	 */
	public void insertReferences(List<Element> fieldsToReference) {
	    Document document = propertyElement.getOwnerDocument();
	    ModelQuery modelQuery = getModelQuery();
	    int vc = getValidityChecking(modelQuery);
	    CMElementDeclaration declValueItem = getElementDeclaration(modelQuery, propertyElement, "value-item");
	    CMElementDeclaration declStateItem = getElementDeclaration(modelQuery, propertyElement, "state-item");
	    List<Element> valueItems = new ArrayList<Element>();
	    List<Element> stateItems = new ArrayList<Element>();

	    for (Element field : fieldsToReference) {
	        String refName = field.getAttribute("name");
	        Node type = copyType(field);
	        DesignClass.Direction direction = computeDirection(field);

	        // Only state-field elements under a GSI-Status-Property become state-items; every
	        // other field becomes a value-item. Each item is named after its field.
	        if (propertyElement.getNodeName().equals("GSI-Status-Property") && field.getLocalName().equals("state-field")) {
	            stateItems.add(createItem(document, "state-item", refName, type, direction, refName));
	        } else {
	            valueItems.add(createItem(document, "value-item", refName, type, direction, refName));
	        }
	    }
	  //If there are any state fields to insert, remove the old state-item element(there can only be one) and create the new item
	    if (!stateItems.isEmpty()) {
	        Node node = propertyElement.getElementsByTagName("state-item").item(0);
	        propertyElement.removeChild(node);
	    }

	    // State items are inserted before value items, and each group goes at its own first
	    // allowed index.
	    insertItems(modelQuery, stateItems, declStateItem, vc);
	    insertItems(modelQuery, valueItems, declValueItem, vc);

	}
	
	/**
	 * Helper method which insert the specified list of value or state items into the property element
	 * @param modelQuery The modelQuery associated with the property
	 * @param items The list of value/state items to insert into the property
	 * @param decl The Element declaration
	 * @param vc The validity checking
	 */
	public void insertItems(ModelQuery modelQuery, List<Element> items, CMElementDeclaration decl, int vc){
		//Insert the items at the first index where the content model allows them
	    if (!items.isEmpty()) {
	        // The index runs up to and including the child count, where an index equal to the
	        // count means append. If no index is allowed, the items are not inserted.
	        for (int i = 0; i <= propertyElement.getChildNodes().getLength(); i++) {
	            if (modelQuery.canInsert(propertyElement, decl, i, vc)) {
	                manager.insertNodesAtIndex(propertyElement, items, i, true);
	                break;
	            }
	        }
	    }
	}

	/**
	 * The OUT rules are checked first, so a configuration field under a command-property becomes
	 * OUT. Only command-property with other categories gives IN, and everything else stays INOUT.
	 */
	private DesignClass.Direction computeDirection(Element fieldToReference) {
		DesignClass.Direction dir = DesignClass.Direction.INOUT;
		String propertyTag = propertyElement.getTagName();
		String categoryTag = fieldToReference.getParentNode().getNodeName();
		if (propertyTag.equals("acquisition-property") || categoryTag.equals("acquisition") || categoryTag.equals("configuration") || propertyTag.equals("GSI-Status-Property"))
			dir = DesignClass.Direction.OUT;
		else if (propertyTag.equals("command-property"))
			dir = DesignClass.Direction.IN;
		return dir;
	}
}
