package cern.fesa.plugin.editor;

/**
 * The editor of the deploy-unit documents (<code>.deploy</code>).
 */
public class DeployUnitEditor extends FesaEditor {
}
