// Stand-in for Eclipse WST: the declaration of an element in a content model.
package org.eclipse.wst.xml.core.internal.contentmodel;

/**
 * The declaration of an element: its attributes and its content.
 */
public interface CMElementDeclaration extends CMContent {

	/**
	 * @return the attribute declarations
	 */
	CMNamedNodeMap getAttributes();

	/**
	 * @return the content (a group or a single element declaration), or null if the element has no child elements
	 */
	CMContent getContent();
}
