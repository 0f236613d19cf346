/*
 * Holds one instantiation record: the server name, the FEC name, the deploy-unit name, the
 * deploy-unit version and the FEC configuration map, all set once by the constructor and only read
 * back through getters.
 */
package cern.fesa.control.instantiation;

import java.util.Map;

/**
 * The definition of one instantiation of a deploy-unit: its server on a FEC.
 */
public class InstantiationDefinition {

    private final String serverName;
    private final String fecName;
    private final String deployUnitName;
    private final String version;
    /**
     * The constructor stores this map reference without copying it, and getFecConfig returns that
     * same reference, so later changes to the map show through this object.
     */
    private final Map<String, String> fecConfig;

    public InstantiationDefinition(String serverName, String fecName, String deployUnitName, String version, Map<String, String> fecConfig) {
        this.serverName = serverName;
        this.fecName = fecName;
        this.deployUnitName = deployUnitName;
        this.version = version;
        this.fecConfig = fecConfig;
    }

    public String getServerName() {
        return serverName;
    }

    public String getFecName() {
        return fecName;
    }

    public String getDeployUnitName() {
        return deployUnitName;
    }

    /**
     * @return the version of the deploy-unit
     */
    public String getVersion() {
        return version;
    }

    public Map<String, String> getFecConfig() {
        return fecConfig;
    }

}
