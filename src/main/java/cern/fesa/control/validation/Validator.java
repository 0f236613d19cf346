/*
 * Validates one FESA document file in three stages and collects every problem found into a single
 * list. First a Xerces DOM parser checks the file against its XML schema, expanding XIncludes and
 * reporting problems to a FesaHandler. Next the parsed DOM becomes a FesaEntity, whose schema file
 * and FESA version select the Clx validators to run over it. Last, the JavaValidator applies its
 * rules, and when it returns true the entity is written back to the document. containsError and
 * printErrors are static helpers that work on the returned list.
 */
package cern.fesa.control.validation;

import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.control.validation.internal.FesaHandler;
import cern.fesa.control.validation.internal.JavaValidator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaXmlException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xdv.clx.base.ClxValidationError;
import org.xdv.clx.base.ClxValidator;

/**
 * Class responsible for validating FESA XML documents
 */
public class Validator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Validator.class);

    /**
     * Looked up once for each Validator instance, so every validate call on the same instance uses
     * the same JavaValidator.
     */
    private final JavaValidator javaValidator = ServiceLocator.getService(JavaValidator.class);

    /**
     * Validates a document against its schema
     * @param fesaDocument The fesa document
     * @return Any errors that occurred
     */
    @SuppressWarnings("all")
    public List<FesaDocumentError> validate(final FesaDocument fesaDocument, final boolean attemptToFix) {
        // Filled stage by stage and returned even when an exception stops the stages part way, so
        // errors from earlier stages stay alongside the single FATAL entry that the catch blocks
        // add.
        final List<FesaDocumentError> errors = new LinkedList<>();
        try {
            LOGGER.debug("Validating {}", fesaDocument.getName());
            final DOMParser parser = new DOMParser();
            // Turns on validation, and the next line makes it use XML Schema rather than only a
            // DTD.
            parser.setFeature("http://xml.org/sax/features/validation", true);
            parser.setFeature("http://apache.org/xml/features/validation/schema", true);
            // Loads every schemaLocation hint, not only the first one given for a namespace.
            parser.setFeature("http://apache.org/xml/features/honour-all-schemaLocations", true);
            // Expands xi:include elements so the included content is validated and appears in the
            // DOM.
            parser.setFeature("http://apache.org/xml/features/xinclude", true);
            // This line and the next stop Xerces adding xml:base and xml:lang attributes to
            // included elements, which the schema would otherwise have to allow.
            parser.setFeature("http://apache.org/xml/features/xinclude/fixup-base-uris", false);
            parser.setFeature("http://apache.org/xml/features/xinclude/fixup-language", false);
            // Builds the whole DOM during parsing instead of expanding nodes lazily, so the DOM is
            // complete when it is handed to the entity factory and to Clx.
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);

            // Set the grammar pool
            parser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", FesaGrammarPool.getInstance());

            // Set the custom error handler
            final FesaHandler handler = new FesaHandler(fesaDocument, parser);
            // Collects validation errors in the handler instead of letting the parser's default
            // handling apply; they are read back after parsing.
            parser.setErrorHandler(handler);

            // Parse a document
            final String uri = fesaDocument.toURI().toString();
            // The FesaDocument itself is the file that is opened.
            final InputStream inputStream = new FileInputStream(fesaDocument);
            // The file URI is both the system id and the base id, so relative schema locations and
            // XInclude hrefs resolve against the document's own folder; the content is always read
            // as UTF-8.
            final XMLInputSource inputSource = new XMLInputSource("", uri, uri, inputStream, "UTF-8");
            parser.parse(inputSource);

            // Schema errors come first in the list, ahead of Clx and Java rule errors.
            errors.addAll(handler.getErrors());

            // Get a DOM document corresponding to the one that was validated
            final Document doc = parser.getDocument();

            // Create a Fesa entity from the document
            final FesaEntity fesaEntity = FesaEntityFactory.newFesaEntity(doc);

            // Get the relevant Clx schema for the document to be validated
            final File xsd = fesaEntity.getSchema();
            // Together with the schema file, this decides which Clx validators apply.
            final Version fesaVersion = fesaEntity.getFesaVersion();

            // Call Clx validation
            final List<ClxValidator> clxValidators = FesaGrammarPool.getInstance().getClxValidators(xsd, fesaVersion);
            for (ClxValidator v : clxValidators) {
                final Collection<ClxValidationError> clxErrors = v.validateDeep(doc);
                for (ClxValidationError err : clxErrors) {
                    // Clx errors have no line or column, hence -1 and -1; they are located by the
                    // XPath of the offending node, and errorLevel maps their level.
                    errors.add(new FesaDocumentError(errorLevel(err.getLevel()), err.getMessage(), -1, -1, XmlUtils.xPathFromNode((Node) err.getNode())));
                }
            }

            // Call custom Java validation rules
            if (javaValidator.validate(fesaDocument.getProjectPath(), fesaEntity, attemptToFix, errors)) {
                // Save the fixed entity back to the document
                fesaDocument.write(fesaEntity);
            }
        } catch (FesaXmlException e) {
            // FesaXmlException carries both a position and the failing node, so this entry gets a
            // line, a column and an XPath.
            errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.FATAL, "Document " + fesaDocument.getName() + " has not been parsed correctly: " + e.getMessage(), e.getLineNumber(), e.getColumnNumber(), XmlUtils.xPathFromNode(e.getErrorNode())));
        } catch (XMLParseException e) {
            // Xerces parse failures give a line and a column but no node, so the XPath is null.
            errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.FATAL, "Document " + fesaDocument.getName() + " has not been parsed correctly: " + e.getMessage(), e.getLineNumber(), e.getColumnNumber(), null));
        } catch (Exception e) {
            // Any other failure, such as an unreadable file, gives no position at all.
            errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.FATAL, "Document " + fesaDocument.getName() + " has not been parsed correctly: " + e.getMessage(), -1, -1, null));
        }
        // The list can mix levels; use containsError to decide whether the document failed.
        return errors;
    }

    /**
     * Returns true as soon as one ERROR or FATAL entry is found; INFO and WARNING entries, or an
     * empty list, give false.
     */
    public static boolean containsError(final List<FesaDocumentError> errors) {
        for (final FesaDocumentError error : errors) {
            switch (error.level) {
                case ERROR:
                case FATAL:
                    return true;
            }
        }
        return false;
    }

    /**
     * Logs each entry at the SLF4J level that matches its own level, with ERROR and FATAL both
     * logged as errors.
     */
    public static void printErrors(List<FesaDocumentError> errors) {
        for (final FesaDocumentError error : errors) {
            switch (error.level) {
                case INFO:
                    LOGGER.info(error.toString());
                    break;
                case WARNING:
                    LOGGER.warn(error.toString());
                    break;
                case ERROR:
                case FATAL:
                    LOGGER.error(error.toString());
                    break;
            }
        }
    }

    private FesaDocumentError.ErrorLevel errorLevel(int clxLevel) {
        // Clx level 2 becomes WARNING, and any other value, such as 1 or 3, becomes ERROR.
        return clxLevel == 2 ? FesaDocumentError.ErrorLevel.WARNING : FesaDocumentError.ErrorLevel.ERROR;
    }
}
