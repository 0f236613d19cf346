// Stand-in for Eclipse WST: the text node of a structured model, a Xerces DOM text that knows its text range.
package org.eclipse.wst.xml.core.internal.document;

/**
 * A text content of a structured model.
 */
public class TextImpl extends org.apache.xerces.dom.TextImpl implements NodeImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * @param document the owner document
	 * @param data the text
	 */
	protected TextImpl(DocumentImpl document, String data) {
		super(document, data);
	}
}
