// Stand-in for Eclipse WST: declarations of a content model by name.
package org.eclipse.wst.xml.core.internal.contentmodel;

/**
 * Declarations in their order, also found by name.
 */
public interface CMNamedNodeMap {

	/**
	 * @return the number of declarations
	 */
	int getLength();

	/**
	 * @param index an index
	 * @return the declaration at the index
	 */
	CMNode item(int index);

	/**
	 * @param name a name
	 * @return the declaration of the name, or null
	 */
	CMNode getNamedItem(String name);
}
