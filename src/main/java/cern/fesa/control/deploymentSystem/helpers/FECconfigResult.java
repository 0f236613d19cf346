package cern.fesa.control.deploymentSystem.helpers;

import cern.fesa.control.deploymentSystem.DSDeployUnit;

import java.util.Set;

/**
 * The configuration of a FEC chosen in the FEC configuration dialog.
 */
public class FECconfigResult {

    private final String fecName;
    private final OSImage osImage;
    private final FESAversions fesaVersion;
    private final String state;
    private final TimingVersions timingVersion;
    private final Misc misc;
    private final Set<DSDeployUnit> deployUnits;

    /**
     * @param state "production" or "development"
     * @param deployUnits the deploy-units of the binary repository selected for the FEC
     */
    public FECconfigResult(String fecName, OSImage osImage, FESAversions fesaVersion, String state,
            TimingVersions timingVersion, Misc misc, Set<DSDeployUnit> deployUnits) {
        this.fecName = fecName;
        this.osImage = osImage;
        this.fesaVersion = fesaVersion;
        this.state = state;
        this.timingVersion = timingVersion;
        this.misc = misc;
        this.deployUnits = deployUnits;
    }

}
