package cern.fesa.plugin.editor.internal;

import org.w3c.dom.Element;

/**
 * A device instance as listed by the multi-instance table: its element, the FEC it runs on and the instance document
 * that declares it, together with the validity of that document.
 */
public class DeviceInstance {

    /**
     * The elements are kept by reference, so they reflect later changes made to their DOM
     * documents.
     */
    private final Element deviceInstanceElement;
    private final Element fecNameElement;
    private final String instanceFilePath;
    /**
     * The flag is false until setValidFlag is called.
     */
    private boolean valid;

    /**
     * @param deviceInstanceElement the device-instance element
     * @param fecNameElement the fec-name element of the instance document
     * @param instanceFilePath the workspace path of the instance document
     */
    public DeviceInstance(Element deviceInstanceElement, Element fecNameElement, String instanceFilePath) {
        this.deviceInstanceElement = deviceInstanceElement;
        this.fecNameElement = fecNameElement;
        this.instanceFilePath = instanceFilePath;
    }

    /**
     * @param valid whether the instance document of the device is valid
     */
    public void setValidFlag(boolean valid) {
        this.valid = valid;
    }
}
