// Stand-in for Eclipse WST: a content model (the grammar of a kind of document).
package org.eclipse.wst.xml.core.internal.contentmodel;

/**
 * A content model, read from a schema.
 */
public interface CMDocument extends CMNode {

	/**
	 * @return the declarations of the elements that may be the root of a document
	 */
	CMNamedNodeMap getElements();
}
