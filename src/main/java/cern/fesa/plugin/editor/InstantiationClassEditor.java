package cern.fesa.plugin.editor;

/**
 * The editor of the instance documents (<code>.instance</code>).
 */
public class InstantiationClassEditor extends FesaEditor {
}
