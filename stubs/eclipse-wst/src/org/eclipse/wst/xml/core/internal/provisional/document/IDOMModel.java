// Stand-in for Eclipse WST: a structured model whose content is an XML DOM.
package org.eclipse.wst.xml.core.internal.provisional.document;

import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/**
 * A structured model of an XML text, with the DOM document kept in step with the text.
 */
public interface IDOMModel extends IStructuredModel {

	/**
	 * @return the DOM document of the text
	 */
	IDOMDocument getDocument();
}
