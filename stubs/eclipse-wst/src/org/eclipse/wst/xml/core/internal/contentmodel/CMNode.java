// Stand-in for Eclipse WST: a node of a content model (the grammar of a document, read from its schema).
package org.eclipse.wst.xml.core.internal.contentmodel;

/**
 * A declaration or group of a content model.
 */
public interface CMNode {

	int ATTRIBUTE_DECLARATION = 2;
	int DOCUMENT = 4;
	int ELEMENT_DECLARATION = 5;
	int GROUP = 7;

	/**
	 * @return the name of the declared element or attribute
	 */
	String getNodeName();

	/**
	 * @return the kind of node, one of the constants above
	 */
	int getNodeType();
}
