/*
 * Error-level release problem reporting that a document is invalid. No CPU is attached.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

public class InvalidDocument extends DefaultReleaseProblem {

    public InvalidDocument(final FesaDocument project) {
        super(Level.ERROR, project, "Document is invalid: " + project.getName(), null);
    }

}
