package cern.fesa.plugin.editor;

/**
 * The editor of the subsets of class designs (<code>.subset</code>).
 */
public class SubsetClassEditor extends FesaEditor {
}
