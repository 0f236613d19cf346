package cern.fesa.control.deploymentSystem.helpers;

/**
 * A FESA version a FEC can run.
 */
public class FESAversions {

    private final String fesaVersion;

    /**
     * @param fesaVersion the FESA version
     * @param details further values of the catalogue entry, not used by the plug-in
     */
    public FESAversions(String fesaVersion, String... details) {
        this.fesaVersion = fesaVersion;
    }

    public String getFESAversion() {
        return fesaVersion;
    }

}
