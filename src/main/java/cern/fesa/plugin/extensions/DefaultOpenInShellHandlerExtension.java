/*
 * Default open-in-shell extension that supplies no command: it returns null for any fec and
 * instance file.
 */
package cern.fesa.plugin.extensions;

import org.eclipse.core.resources.IFile;

public class DefaultOpenInShellHandlerExtension implements OpenInShellHandlerExtension
{
    @Override
    public String[] getOpenInShellCommand(String fec, IFile instanceFile) throws Exception
    {
        return null;
    }
}
