package cern.fesa.model.type;

/**
 * The kinds of FESA documents that have their own editor.
 */
public enum FileType {
    /**
     * Constant order defines ordinal() and compareTo, so reordering the constants changes both.
     */
    CLASS_FILE,
    DEPLOY_UNIT_FILE,
    INSTANCE_FILE
}
