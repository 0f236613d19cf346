package cern.fesa.control.deploymentSystem.helpers;

/**
 * An OS image a FEC can boot, named by the boot script that selects it.
 */
public class OSImage {

    private final String name;
    private final String script;

    /**
     * @param name the name of the image
     * @param script the boot script of the image
     * @param details further values of the catalogue entry, not used by the plug-in
     */
    public OSImage(String name, String script, String... details) {
        this.name = name;
        this.script = script;
    }

    public String getName() {
        return name;
    }

    public String getScript() {
        return script;
    }

}
