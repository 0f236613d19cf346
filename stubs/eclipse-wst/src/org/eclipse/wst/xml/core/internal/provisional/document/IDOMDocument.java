// Stand-in for Eclipse WST: the DOM document of a structured model.
package org.eclipse.wst.xml.core.internal.provisional.document;

import org.w3c.dom.Document;

/**
 * The DOM document of a structured model.
 */
public interface IDOMDocument extends Document, IDOMNode {

	/**
	 * @return the model the document belongs to
	 */
	IDOMModel getModel();
}
