package cern.fesa.control.deploymentSystem;

/**
 * A deploy-unit version in the binary repository, as the deployment system's info file lists it.
 */
public class DSDeployUnit {

    private final String name;
    private final String version;
    private final String fesaVersion;
    private final String state;
    private final int id;
    private final String timestamp;

    /**
     * @param name the name of the deploy-unit
     * @param version its version
     * @param fesaVersion the FESA version it is built with
     * @param state its state (development, operational...)
     * @param id its id in the info file, -1 if it has none yet
     * @param timestamp the time of its release, "yyyyMMdd_HHmmss"
     */
    public DSDeployUnit(String name, String version, String fesaVersion, String state, int id, String timestamp) {
        this.name = name;
        this.version = version;
        this.fesaVersion = fesaVersion;
        this.state = state;
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getFesaVersion() {
        return fesaVersion;
    }

    public String getState() {
        return state;
    }

    public int getId() {
        return id;
    }

    public String getTimestamp() {
        return timestamp;
    }

}
