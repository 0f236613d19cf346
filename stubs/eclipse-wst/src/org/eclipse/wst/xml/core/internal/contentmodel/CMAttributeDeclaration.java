// Stand-in for Eclipse WST: the declaration of an attribute in a content model.
package org.eclipse.wst.xml.core.internal.contentmodel;

/**
 * The declaration of an attribute.
 */
public interface CMAttributeDeclaration extends CMNode {

	/**
	 * @return whether the attribute must be present
	 */
	boolean isRequired();

	/**
	 * @return the default or fixed value, or null
	 */
	String getDefaultValue();
}
