package cern.fesa.control.configuration;

/**
 * Settings of the plug-in given by its configuration.
 */
public class ConfigurationManager {

    /**
     * Starts empty, not null, so an unset command reads as empty.
     */
    private String instanceTerminalCommand = "";

    /**
     * @return the command run in the terminal opened on an instance folder, e.g. an ssh to the FEC (may be empty)
     */
    public String getInstanceTerminalCommand() {
        return instanceTerminalCommand;
    }

    public void setInstanceTerminalCommand(String instanceTerminalCommand) {
        this.instanceTerminalCommand = instanceTerminalCommand;
    }

}
