// Stand-in for Eclipse WST: the comment node of a structured model, a Xerces DOM comment that knows its text range.
package org.eclipse.wst.xml.core.internal.document;

/**
 * A comment of a structured model; its text range includes the delimiters.
 */
public class CommentImpl extends org.apache.xerces.dom.CommentImpl implements NodeImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * @param document the owner document
	 * @param data the text
	 */
	protected CommentImpl(DocumentImpl document, String data) {
		super(document, data);
	}
}
