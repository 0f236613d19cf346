package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * A lab specific warning about a document to be released.
 */
public class LabWarning extends DefaultReleaseProblem {

    public LabWarning(final FesaDocument document, final String message) {
        // Always at WARNING level, with null as the last constructor argument.
        super(Level.WARNING, document, message, null);
    }

}
