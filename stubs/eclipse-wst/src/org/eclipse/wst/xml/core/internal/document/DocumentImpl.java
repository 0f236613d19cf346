// Stand-in for Eclipse WST: the DOM document of a structured model, a Xerces DOM document whose nodes know their
// text ranges.
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * The DOM document of a structured model. It creates the node classes of the model and sends the DOM mutation
 * events by which the model rewrites its text.
 */
public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl implements IDOMDocument {

	private static final long serialVersionUID = 1L;

	private final transient DOMModelImpl model;

	/**
	 * @param model the model the document belongs to
	 */
	DocumentImpl(DOMModelImpl model) {
		this.model = model;
		mutationEvents = true;
	}

	@Override
	public IDOMModel getModel() {
		return model;
	}

	@Override
	public Element createElement(String tagName) {
		return new ElementImpl(this, null, tagName);
	}

	@Override
	public Element createElementNS(String namespaceURI, String qualifiedName) {
		return new ElementImpl(this, namespaceURI, qualifiedName);
	}

	@Override
	public Element createElementNS(String namespaceURI, String qualifiedName, String localName) {
		return new ElementImpl(this, namespaceURI, qualifiedName);
	}

	@Override
	public Attr createAttribute(String name) {
		return new AttrImpl(this, null, name);
	}

	@Override
	public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
		return new AttrImpl(this, namespaceURI, qualifiedName);
	}

	@Override
	public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localName) {
		return new AttrImpl(this, namespaceURI, qualifiedName);
	}

	@Override
	public Text createTextNode(String data) {
		return new TextImpl(this, data);
	}

	@Override
	public Comment createComment(String data) {
		return new CommentImpl(this, data);
	}

	@Override
	public int getStartOffset() {
		return 0;
	}

	@Override
	public int getEndOffset() {
		return model.getStructuredDocument().getLength();
	}

	@Override
	public IStructuredDocument getStructuredDocument() {
		return model.getStructuredDocument();
	}
}
