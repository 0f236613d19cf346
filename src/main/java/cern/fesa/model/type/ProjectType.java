package cern.fesa.model.type;

/**
 * The kinds of FESA projects.
 */
public enum ProjectType {
    /**
     * Constant order defines ordinal() and compareTo, so reordering the constants changes both.
     */
    CLASS_PROJECT,
    DEPLOY_UNIT_PROJECT
}
