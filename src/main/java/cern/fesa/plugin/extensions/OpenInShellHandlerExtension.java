package cern.fesa.plugin.extensions;

import org.eclipse.core.resources.IFile;

/**
 * DefaultOpenInShellHandlerExtension returns null here, so code using this interface can receive
 * null instead of a command line.
 */
public interface OpenInShellHandlerExtension
{
    /**
     * Returns the commandline to use to open a shell in the given fec, depending on the given (instance) fesa file.
     *           
     * @param fecName the fec name
     * @param instanceFile the instance file
     * @return the commandline to use to open a shell in the given fecName
     * @throws Exception
     */
    String[] getOpenInShellCommand(String fecName, IFile instanceFile) throws Exception;
}
