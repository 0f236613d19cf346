package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.control.validation.internal.UnsignedIntegersRule;
import cern.fesa.model.entity.DesignClass;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class used to add functionality for all the infrastructure items generated
 * 
 */
@SuppressWarnings("restriction")
public abstract class AbstractItemAction extends BaseAction {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractItemAction.class);

	/**
	 * Constructor of the class
	 * 
	 * @param manager
	 *            node action manager
	 * @param text
	 *            text which will be applied
	 */
	public AbstractItemAction(AbstractNodeActionManager manager, String text) {
		super(manager, text);
	}

	/**
	 * The name of the element will be different depending on the situation: {'action-item', 'value-item', 'state-item'}
	 * 
	 * @param document
	 *            the document where the update will be applied
	 * @param element
	 *            the name of the element to be updated 
	 * @param name
	 *            the name of the item (data item)
	 * @param type
	 *            the type of item (children of is the value generated)
	 * @param direction
	 *            direction of the item
	 * 
	 * @return the resulting configured element
	 */
	protected Element createItem(Document document, String element, String name, Node type, DesignClass.Direction direction) {
		return createItem(document, element, name, type, direction, null);
	}

	/**
	 * The name of the element will be different depending on the situation: {'action-item', 'value-item', 'state-item'}
	 * 
	 * @param document
	 *            the XML document to be updated 
	 * @param element
	 *            type of element to be modified 
	 * @param name 
	 *            name of the element 
	 * @param type
	 *            element type to be used 
	 * @param direction 
	 *            direction of the item
	 * @param dataFieldRef 
	 *            name of the referenced field, or null for no reference
	 * 
	 * @return the resulting configured element
	 */
	public Element createItem(Document document, String element, String name, Node type, DesignClass.Direction direction, String dataFieldRef) {
		// The type node is appended as the first child, so it always comes before any field
		// reference added below.
		Element el = document.createElement(element);
		el.setAttribute("name", name);
		el.setAttribute("direction", direction.toString());
		// Under DOM rules, appendChild detaches the type node from any current parent, so callers
		// should pass a fresh or cloned node that belongs to this document.
		el.appendChild(type);
		
		// Adds the data link " { setting-item or action-item } -- data-field-ref -- setting-field -- array/scalar " 
		if (dataFieldRef != null) {
			Element dataFieldRefElem;
			// A "state-item" gets a "state-field-ref" child; every other element name gets
			// "data-field-ref".
			if (element.equals("state-item")) {
				dataFieldRefElem = document.createElement("state-field-ref");
			} else {
				dataFieldRefElem = document.createElement("data-field-ref");
			}
			dataFieldRefElem.setAttribute("field-name-ref", dataFieldRef);
			el.appendChild(dataFieldRefElem);
		}
		return el;
	}

	/**
	 * Copies the type child (scalar, array or function) of the element, converting
	 * unsigned types to their signed equivalent
	 * 
	 * @param element element whose type is copied
	 * 
	 * @return cloned node or null
	 */
	public Node copyType(Element element) {
		NodeList children = element.getChildNodes();
		// Only the first child element whose tag ends in "scalar" or contains "array" or
		// "function" is copied; text and comment children are skipped.
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			if (item instanceof Element) {
				String tagName = ((Element) item).getTagName();
				if (tagName.endsWith("scalar") || tagName.contains("array") || tagName.contains("function")) {
					String type = ((Element) item).getAttribute("type");
					// A deep clone is taken so that changing the type attribute below leaves the
					// source element untouched.
					Node n = item.cloneNode(true);
					if (type.startsWith("uint")) { // Replace the unsigned type by the signed one
						String signedType = type;
						try {
							signedType = UnsignedIntegersRule.getSignedType(type);
						} catch (Exception e) {
							// If the conversion fails, the unsigned type is kept and only a
							// warning is logged.
							LOGGER.warn("Error getting signed type for " + type, e);
						}
						((Element) n).setAttribute("type", signedType);
					}
					return n;
				}
			}
		}
		// Returned when the element has no matching type child.
		return null;
	}

	/**
	 * Create an array of elements with the specific type.
	 * 
	 * @param document XML document to modify 
	 * @param type type of the element 
	 * @param size dimension of the array 
	 * 
	 * @return the array element configured or created
	 */
	public Element createArrayType(Document document, DesignClass.ScalarType type, int size) {
		Element arrayType = document.createElement("array");
		arrayType.setAttribute("type", type.toString());
		Element elemDim = document.createElement("dim");
		// For example, a size of 8 gives a "dim" child with the text "8".
		elemDim.appendChild(document.createTextNode(Integer.toString(size)));
		arrayType.appendChild(elemDim);
		return arrayType;
	}
}
