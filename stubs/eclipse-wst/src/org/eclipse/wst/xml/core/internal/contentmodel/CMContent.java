// Stand-in for Eclipse WST: a part of the content of an element declaration, with its number of occurrences.
package org.eclipse.wst.xml.core.internal.contentmodel;

/**
 * An element declaration or group as a part of a content, with its number of occurrences.
 */
public interface CMContent extends CMNode {

	/**
	 * @return the least number of occurrences
	 */
	int getMinOccur();

	/**
	 * @return the greatest number of occurrences, -1 for unbounded
	 */
	int getMaxOccur();
}
