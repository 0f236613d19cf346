package cern.fesa.plugin.editor;

/**
 * The editor of the class documentation documents (<code>.xmldoc</code>).
 */
public class DocumentationClassEditor extends FesaEditor {
}
