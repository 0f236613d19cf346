// Stand-in for Eclipse WST: makes the property descriptors (value editors) of the nodes of the XML tree-table.
package org.eclipse.wst.xml.ui.internal.tabletree;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.properties.EnumeratedStringPropertyDescriptor;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;

/**
 * Makes the descriptor of the value of a node: a choice among the values the content model allows, or free text.
 */
public class XMLTableTreePropertyDescriptorFactory {

	/**
	 * @param object a node of the tree
	 * @return the descriptor of its value, or null if it has no value to edit
	 */
	public IPropertyDescriptor createPropertyDescriptor(Object object) {
		if (object instanceof Attr) {
			Attr attr = (Attr) object;
			ModelQuery modelQuery = getModelQuery(attr.getOwnerElement());
			return createPropertyDescriptorHelper(attr.getName(), attr.getOwnerElement(),
					modelQuery == null ? null : modelQuery.getCMNode(attr));
		}
		if (object instanceof Element) {
			Element element = (Element) object;
			ModelQuery modelQuery = getModelQuery(element);
			return createPropertyDescriptorHelper(element.getNodeName(), element,
					modelQuery == null ? null : modelQuery.getCMElementDeclaration(element));
		}
		if (object instanceof CharacterData) {
			return new TextPropertyDescriptor(object, ((CharacterData) object).getNodeName());
		}
		return null;
	}

	/**
	 * @param name the name of the attribute or element
	 * @param element the element (that has the attribute)
	 * @param cmNode the declaration of the attribute or element, or null
	 * @return a choice among the allowed values if the content model restricts them, otherwise a text
	 */
	protected IPropertyDescriptor createPropertyDescriptorHelper(String name, Element element, CMNode cmNode) {
		ModelQuery modelQuery = getModelQuery(element);
		String[] values = modelQuery == null || cmNode == null ? new String[0]
				: modelQuery.getPossibleDataTypeValues(element, cmNode);
		if (values.length > 0) {
			return new EnumeratedStringPropertyDescriptor(name, name, values);
		}
		return new TextPropertyDescriptor(name, name);
	}

	private static ModelQuery getModelQuery(Element element) {
		if (element != null && element.getOwnerDocument() instanceof IDOMDocument) {
			return ModelQueryUtil.getModelQuery(((IDOMDocument) element.getOwnerDocument()).getModel());
		}
		return null;
	}
}
