package cern.fesa.control.deploymentSystem.helpers;

/**
 * A further yes/no option of a FEC configuration, e.g. "userComfort".
 */
public class Misc {

    private final String name;
    private final boolean value;

    /**
     * @param name the name of the option
     * @param value whether it is on
     * @param details further values of the option, not used by the plug-in
     */
    public Misc(String name, boolean value, String... details) {
        this.name = name;
        this.value = value;
    }

}
