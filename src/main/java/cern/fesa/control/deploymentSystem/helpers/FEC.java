package cern.fesa.control.deploymentSystem.helpers;

import java.util.Map;

/**
 * The current configuration of a FEC in the deployment system.
 */
public class FEC {

    private final String os;
    private final String fesaVersion;
    private final String timing;
    private final String state;
    private final String userComfort;
    private final Map<String, String> deployUnits;

    /**
     * @param os the boot script of its OS image
     * @param fesaVersion its FESA version
     * @param timing its timing library version
     * @param state its environment, e.g. "production" or "development"
     * @param userComfort "true" if the user comfort option is on
     * @param deployUnits the deploy-units configured on it: id in the info file to name
     */
    public FEC(String os, String fesaVersion, String timing, String state, String userComfort,
            Map<String, String> deployUnits) {
        this.os = os;
        this.fesaVersion = fesaVersion;
        this.timing = timing;
        this.state = state;
        this.userComfort = userComfort;
        this.deployUnits = deployUnits;
    }

    public String getOs() {
        return os;
    }

    public String getFesaVersion() {
        return fesaVersion;
    }

    public String getTiming() {
        return timing;
    }

    public String getState() {
        return state;
    }

    public String getUserComfort() {
        return userComfort;
    }

    public Map<String, String> getDeployUnits() {
        return deployUnits;
    }

}
