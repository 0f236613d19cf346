package cern.fesa.plugin.editor.internal;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Checks and saves the instance documents that hold the device instances.
 */
public final class DeviceInstanceUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceInstanceUtil.class);

    /**
     * The class only holds static helpers and is never instantiated.
     */
    private DeviceInstanceUtil() {
    }

    /**
     * Validates an instance document against its schema and the rules, without fixing it.
     * 
     * @param document the instance document
     * @return true if the document has no error; the errors found are logged
     */
    public static boolean checkDocumentValidity(final FesaDocument document) {
        final List<FesaDocumentError> errors = new Validator().validate(document, false);
        // Validity is decided by containsError, not by whether the list is empty. Errors are
        // printed only when the document is invalid.
        if (Validator.containsError(errors)) {
            LOGGER.info("{} is not valid", document.getName());
            Validator.printErrors(errors);
            return false;
        }
        return true;
    }

    /**
     * Writes an instance document to its file.
     * 
     * @param document the DOM document of the instance
     * @param file the instance file
     * @throws FesaException if the file cannot be written
     */
    public static void persist(final Document document, final File file) throws FesaException {
        try {
            XmlUtils.writeDocument(file, document);
            LOGGER.debug("Instance document saved to {}", file);
        } catch (TransformerException e) {
            // Only transformer failures are wrapped. The cause is kept and the file is named in
            // the message.
            throw new FesaException("Could not save the instance document " + file + ": " + e.getMessage(), e);
        }
    }
}
