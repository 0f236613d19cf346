package cern.fesa.plugin.editor;

/**
 * The editor of the subsets of instances (<code>.instancesubset</code>).
 */
public class SubsetInstanceEditor extends FesaEditor {
}
