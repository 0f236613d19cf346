/*
 * Turns every warning, error and fatal error the Xerces DOM parser reports while validating one
 * FESA document into a FesaDocumentError instead of throwing, so the caller reads them all from
 * getErrors afterwards. Each error is tied to the element the parser was building at that moment,
 * unless it comes from another file such as an included schema.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;

import java.util.LinkedList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * Custom error handler used during validation of FESA documents.
 *
 */
public class FesaHandler implements ErrorHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(FesaHandler.class);

   /**
    * Xerces DOM parser property that yields the element currently under construction.
    */
   private static final String CURRENT_NODE = "http://apache.org/xml/properties/dom/current-element-node";

   private final DOMParser parser;
   private final String fileName;
   private List<FesaDocumentError> errors;

   /**
    * Default constructor.
    *
    * @param fesaDocument the FESA document to validate
    * @param parser the parser for this document
    */
   public FesaHandler(final FesaDocument fesaDocument, final DOMParser parser) {
      this.parser = parser;
      this.fileName = fesaDocument.getName();
      this.errors = new LinkedList<FesaDocumentError>();
   }

   @Override
   public void warning(final SAXParseException e) throws SAXException {
      addError(ErrorLevel.WARNING, e);

   }

   @Override
   public void error(final SAXParseException e) throws SAXException {
      addError(ErrorLevel.ERROR, e);
   }

   @Override
   public void fatalError(final SAXParseException e) throws SAXException {
      addError(ErrorLevel.FATAL, e);

   }

   /**
    * @return the errors created by this handler
    */
   public final List<FesaDocumentError> getErrors() {
      return this.errors;
   }

   private void addError(final ErrorLevel level, final SAXParseException e) {
      Element element = null;
      try {
         // If the parser does not support the property, the element stays null and the error is
         // still recorded.
         element = (Element) this.parser.getProperty(CURRENT_NODE);
      }
      catch (SAXNotRecognizedException | SAXNotSupportedException propertyException) {
         LOGGER.error("Could not get current parsed element: {}", propertyException.getMessage());
      }

      FesaDocumentError error = null;
      String file = e.getSystemId();
      // Comparing the end of the system id with the document name separates this document from
      // included files. Example: name a.design and system id file:/p/b.xsd give "Error in included
      // file: file:/p/b.xsd at 3:7 => ...", with the location given only inside the message.
      if (!file.endsWith(this.fileName)) {
         error = new FesaDocumentError(level, "Error in included file: " + file + " at " + e.getLineNumber() + ":"
               + e.getColumnNumber() + " => " + e.getMessage(), -1, -1, null);
      } else {
         error = new FesaDocumentError(level, e, element);
      }

      this.errors.add(error);

   }
}
