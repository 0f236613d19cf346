package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

/**
 * A problem found while checking whether documents can be released.
 */
public interface ReleaseProblem {

    /**
     * How serious a problem is: an error prevents the release.
     */
    enum Level {
        ERROR, WARNING, INFO
    }

    /**
     * An ERROR level prevents the release, as Level states; callers decide from this value.
     */
    Level getLevel();

    /**
     * @return the document concerned, or null if the problem concerns no single document
     */
    FesaDocument getDocument();

    String getMessage();

}
