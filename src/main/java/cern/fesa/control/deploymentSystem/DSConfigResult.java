package cern.fesa.control.deploymentSystem;

import org.w3c.dom.Document;

/**
 * The result of an update of the deployment system's info file: the changed document, and whether the binary of the
 * deploy-unit is to be copied to the binary repository.
 */
public class DSConfigResult {

    private final Document document;
    private final boolean copyBinary;

    public DSConfigResult(Document document, boolean copyBinary) {
        this.document = document;
        this.copyBinary = copyBinary;
    }

    public Document getDocument() {
        return document;
    }

    public boolean isCopyBinary() {
        return copyBinary;
    }

}
