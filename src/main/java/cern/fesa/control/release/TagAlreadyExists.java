/*
 * Warning-level release problem for a document whose version tag already exists; since it is only
 * a warning, it does not block isReleasePossible.
 */
package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

public class TagAlreadyExists extends DefaultReleaseProblem {

    public TagAlreadyExists(FesaDocument document, String version) {
        super(ReleaseProblem.Level.WARNING, document, "Tag for product version "+ version + " already exists so local modifications or uncommitted required files will not be taken into account.", null);
    }
}
