package cern.fesa.model.exception;

import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * A FesaException located in an XML document: it keeps the node in error, or the line and column of a parse error.
 * Line and column are -1 when unknown.
 */
public class FesaXmlException extends FesaException {

    private static final long serialVersionUID = 1L;

    /**
     * DOM nodes are not serializable. After deserialization this field is null, whatever the error
     * was.
     */
    private final transient Node errorNode;
    private final int lineNumber;
    private final int columnNumber;

    public FesaXmlException(String message, Node errorNode) {
        super(message);
        this.errorNode = errorNode;
        // -1 marks an unknown position; the node locates the error instead.
        this.lineNumber = -1;
        this.columnNumber = -1;
    }

    public FesaXmlException(String message, SAXParseException cause) {
        // The parser message is appended to the text. The line and column are copied and may
        // themselves be -1 when the parser does not know them.
        super(message + ": " + cause.getMessage(), cause); //$NON-NLS-1$
        this.errorNode = null;
        this.lineNumber = cause.getLineNumber();
        this.columnNumber = cause.getColumnNumber();
    }

    /** @return the node in error, or null when the error comes from the parser */
    public Node getErrorNode() {
        return errorNode;
    }

    /** @return the line of the error, -1 when unknown */
    public int getLineNumber() {
        return lineNumber;
    }

    /** @return the column of the error, -1 when unknown */
    public int getColumnNumber() {
        return columnNumber;
    }
}
