/*
 * Error-level release problem listing required files that are still uncommitted; fileNames arrives
 * preformatted, each name prefixed by a newline and tab.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

public class UncommittedFiles extends DefaultReleaseProblem {

    public UncommittedFiles(FesaDocument document, String fileNames) {
        super(ReleaseProblem.Level.ERROR, document, "Following files are not committed on the repository: " + fileNames, null);
    }
}
