package cern.fesa.plugin.editor;

/**
 * The editor of the subsets of deploy units (<code>.deploysubset</code>).
 */
public class SubsetDeployUnitEditor extends FesaEditor {
}
