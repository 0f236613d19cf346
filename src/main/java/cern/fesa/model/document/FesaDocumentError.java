package cern.fesa.model.document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.xml.XmlUtils;

/**
 * An error found in a FESA document: its level, message, location (line and column, -1 when unknown, and the XPath
 * of the node in error) and, for a violated identity constraint, the constraint and the value in error.
 */
public class FesaDocumentError {

    public enum ErrorLevel {
        INFO, WARNING, ERROR, FATAL
    }

    private static final String IDENTITY_CONSTRAINT_PREFIX = "cvc-identity-constraint"; //$NON-NLS-1$
    /** "Duplicate unique value [V] declared for identity constraint "K" of element..." (also "key value") */
    private static final Pattern DUPLICATE_VALUE = Pattern
            .compile("Duplicate (?:unique|key) value \\[(.*)\\] declared for identity constraint \"([^\"]*)\""); //$NON-NLS-1$
    /** "Key 'K' with value 'V' not found for identity constraint of element..." */
    private static final Pattern KEY_NOT_FOUND = Pattern.compile("Key '([^']*)' with value '(.*)' not found"); //$NON-NLS-1$

    /**
     * Public and mutable. The identity constraint fields stay null unless the parsing constructor
     * fills them.
     */
    public ErrorLevel level;
    public String message;
    public int lineNumber;
    public int columnNumber;
    public String xPath;
    public String incorrectValue;
    public String violatedKey;

    public FesaDocumentError(ErrorLevel level, String message, int lineNumber, int columnNumber, String xPath) {
        this.level = level;
        this.message = message;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.xPath = xPath;
    }

    public FesaDocumentError(ErrorLevel level, String message) {
        // -1 marks an unknown line or column, and the XPath stays null.
        this(level, message, -1, -1, null);
    }

    public FesaDocumentError(FesaXmlException e) {
        this(ErrorLevel.ERROR, e.getMessage(), e.getLineNumber(), e.getColumnNumber(),
                XmlUtils.xPathFromNode(e.getErrorNode()));
    }

    /**
     * An error reported by the validating parser while it was in the element <code>current</code> (may be null).
     */
    public FesaDocumentError(ErrorLevel level, SAXParseException e, Element current) {
        this(level, e.getMessage(), e.getLineNumber(), e.getColumnNumber(), XmlUtils.xPathFromNode(current));
        // Only identity constraint messages are parsed. For every other error, incorrectValue and
        // violatedKey stay null.
        if (isIdentityConstraintError()) {
            // The two message forms give their groups in opposite order: value then key for a
            // duplicate, key then value for a missing key.
            Matcher duplicate = DUPLICATE_VALUE.matcher(message);
            Matcher notFound = KEY_NOT_FOUND.matcher(message);
            if (duplicate.find()) {
                // The value group is greedy, so a value that itself contains brackets is kept
                // whole up to the last "] declared".
                incorrectValue = duplicate.group(1);
                violatedKey = duplicate.group(2);
            } else if (notFound.find()) {
                violatedKey = notFound.group(1);
                incorrectValue = notFound.group(2);
            }
        }
    }

    /**
     * @return true if the error is a violated unique, key or keyref constraint of the schema
     */
    public boolean isIdentityConstraintError() {
        // A parser message may be null, and such an error is never an identity constraint error.
        return message != null && message.startsWith(IDENTITY_CONSTRAINT_PREFIX);
    }

    @Override
    public String toString() {
        return level + " [" + lineNumber + ":" + columnNumber + "] " + message; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
