/*
 * Opens an xterm in the folder of a FESA instance file and runs the configured terminal command
 * there; for 'root@' commands it also connects to the given front-end. The whole command is passed
 * as one bash -c string in the terminal's -e argument, with the path and front-end name quoted by
 * quoteForShell.
 */
package gsi.fesa.plugin.extensions;

import cern.fesa.control.configuration.ConfigurationManager;
import cern.fesa.plugin.extensions.DefaultOpenInShellHandlerExtension;
import cern.fesa.utils.service.ServiceLocator;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabOpenInShellHandlerExtension extends DefaultOpenInShellHandlerExtension
{
	private static final Logger LOGGER = LoggerFactory.getLogger(LabOpenInShellHandlerExtension.class);

	private static String TERMINAL = "/usr/bin/xterm";
    
	@Override
	public String[] getOpenInShellCommand(String fec, IFile instanceFile) throws Exception {
    	ConfigurationManager cfgManager = ServiceLocator.getService(ConfigurationManager.class);
 
        String instanceFolderPath = instanceFile.getLocation().toFile().getParent();
        
        try {
        	LOGGER.trace("Default terminal is {}", TERMINAL);  

            String cmd = cfgManager.getInstanceTerminalCommand();
   
            // A configured command is completed only when it contains 'root@'. It then gets the
            // quoted front-end name and 'exec bash', which keeps an interactive shell open
            // afterwards.
            if ( ! cmd.isEmpty() ) {
                // Start the terminal with the preselected user and connect to the front-end
                if (cmd.contains("root@")) {
                	cmd += quoteForShell(fec);
                	cmd += "; exec bash";
                }
            }

        	final String quotedFolderPath = quoteForShell(instanceFolderPath);
        	// Produces, for example, xterm -e with bash -c "echo '<dir>'; cd '<dir>';<cmd>", so
        	// the folder is printed and entered before the configured command runs.
        	final String[] command = new String[] { TERMINAL, "-e", "bash -c \"echo " + quotedFolderPath + "; " + "cd " + quotedFolderPath + ";" + cmd + "\"" };

        	LOGGER.info("Trying to run command {} in terminal in directory {}", cmd, instanceFolderPath);
        	LOGGER.trace("Opening terminal with: "+command[0]+" "+command[1]+" "+command[2]);
        	
            if (!TERMINAL.isEmpty())
            {
            	Runtime rt = Runtime.getRuntime();
            	// The process is started here rather than by the caller, which always receives
            	// null.
            	Process pr = rt.exec(command);
 
            	pr.isAlive();
            }
        }
        catch (IOException e)
        {
            LOGGER.error(e.getMessage());
            e.printStackTrace();
        }
        
        return null;
	}

	/**
	 * Quotes a value so that it is passed literally to the inner bash command,
	 * which itself is embedded in a double-quoted string of the terminal's shell.
	 */
	private static String quoteForShell(String value) {
		// First wraps the value in single quotes, turning each ' into '\''. Then it escapes \, ",
		// $ and ` for the enclosing double quotes, so a'b becomes 'a'\\''b'.
		String quoted = "'" + value.replace("'", "'\\''") + "'";
		return quoted.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}
}
