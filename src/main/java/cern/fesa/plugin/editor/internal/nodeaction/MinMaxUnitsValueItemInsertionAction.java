package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Insertion action for min, max and units value items.
 */
public class MinMaxUnitsValueItemInsertionAction extends AbstractItemAction {
	
    /** Name of the insertion. */
    private static final String INSERT_CHECK = "Insert Min/Max/Units";
    
    /**
     * Elements that get min, max and units siblings. run() casts each entry and its parent to
     * Element.
     */
    private final List list;

    /**
     * Create an instance on the indicated manager.
     * 
     * @param manager
     *            The manager.
     * @param valueItemElement
     *            The valueItem element to modify.
     */
    public MinMaxUnitsValueItemInsertionAction(final AbstractNodeActionManager manager, final Element valueItemElement) {
        super(manager, INSERT_CHECK);
        
        // The single-element list is immutable. run() only iterates it, so that is enough.
        list = Collections.singletonList(valueItemElement);
    }
    
    /**
     * @param manager The manager.
     * @param list The list of elements to launch the action on
     */
    public MinMaxUnitsValueItemInsertionAction(final AbstractNodeActionManager manager, final List list) {
    	super(manager, INSERT_CHECK);
    	
    	this.list = list;
    }

    /** {@inheritDoc} */
    public String getUndoDescription() {
        return INSERT_CHECK;
    }
    
	/**
	 * Helper method which determines if a specific element has existing children with a specified name
	 * @param element The element to analyze
	 * @param child_tag The tag of the child
	 * @param name The attribute name of the child 
	 * @return True if an element already exists with the given tag and name
	 */
	private boolean hasChildWithName(Element element, String child_tag, String name)
	{
		// getElementsByTagName matches descendants at any depth, not only direct children, so a
		// match anywhere under the parent counts as existing.
		NodeList child_list = element.getElementsByTagName(child_tag);
		for(int i = 0;i < child_list.getLength();i++)
		{
			Element child = (Element) child_list.item(i);
			
			if(child.getAttribute("name").equals(name))
				return true;
		}
		
		return false;
	}

    /** {@inheritDoc} */
    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            // Bracketing the whole loop makes all insertions for all listed elements one node
            // action, undone as a unit under getUndoDescription.
            manager.beginNodeAction(this);
            
            Iterator i = list.iterator();
            while(i.hasNext())
            {
            	Element valueItemElement = (Element) i.next();
            	
                final Element parent = (Element) valueItemElement.getParentNode();
                final List<Element> toAdd = new ArrayList<Element>();
                final Document document = valueItemElement.getOwnerDocument();

                final String valueItemRef = valueItemElement.getAttribute("name");
                String itemName = valueItemRef + "_min";
                // Each of the three items is created only when no item with the generated name
                // exists, so running the action twice adds nothing new. For example, value item
                // "current" yields "current_min", "current_max" and "current_units".
                if(!hasChildWithName(parent, "min-value-item", itemName))
                {
	                // Min and max each get their own copy of the value item's type, so the bounds
	                // carry the same type.
	                Node type = copyType(valueItemElement);
	                Element min_value_item = createItem(document, "min-value-item", itemName, type, DesignClass.Direction.OUT);
	                addValueItemRef(document, min_value_item, valueItemRef);
	                toAdd.add(min_value_item);
                }
                
                itemName = valueItemRef + "_max";
                if(!hasChildWithName(parent, "max-value-item", itemName))
                {
	                Node type = copyType(valueItemElement);
	                Element max_value_item = createItem(document, "max-value-item", itemName, type, DesignClass.Direction.OUT);
	                addValueItemRef(document, max_value_item, valueItemRef);
	                toAdd.add(max_value_item);
                }
                
                itemName = valueItemRef + "_units";
                if(!hasChildWithName(parent, "units-value-item", itemName))
                {
	                // Units always get a char array type, whatever the value item's type is.
	                Node type = createArrayType(document, DesignClass.ScalarType.CHAR, 1);
	                Element units_value_item = createItem(document, "units-value-item", itemName, type, DesignClass.Direction.OUT);
	                addValueItemRef(document, units_value_item, valueItemRef);
	                toAdd.add(units_value_item);
                }
                
                // New items go directly after the value item, in min, max, units order. toAdd is
                // empty when all three already exist.
                int index = XmlUtils.getNodeIndex(valueItemElement) + 1;
                manager.insertNodesAtIndex(valueItemElement.getParentNode(), toAdd, index, true);
            }
            
            manager.endNodeAction(this);
        }
    }

    private void addValueItemRef(final Document document, final Element checkValueItem, final String valueItemRef) {
        final Element itemRef = document.createElement("value-item-ref");
        itemRef.setAttribute("value-item-name-ref", valueItemRef);
        checkValueItem.appendChild(itemRef);
    }
}
