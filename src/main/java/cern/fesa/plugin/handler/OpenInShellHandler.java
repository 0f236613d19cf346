/*
 * Launches an external shell command for each selected file whose document is an instantiation
 * class. The command comes from an extension that is fetched once from the service locator when
 * the class loads. The extension receives the FEC name read from the file and the file itself. A
 * null command from the extension ends the whole loop with an informational log.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.extensions.OpenInShellHandlerExtension;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shell opener
 */
public class OpenInShellHandler extends BaseHandler {

    /** Default logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenInShellHandler.class);

    /**
     * Shell opener extension
     */
    private static final OpenInShellHandlerExtension EXTENSION = ServiceLocator.getService(
            OpenInShellHandlerExtension.class);

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        List<IFile> fesaFiles = retrieveFesaFiles(event);
        String[] command = null;
        for (IFile f : fesaFiles) {

            FesaDocument fesaDocument = new FesaDocument(f.getLocationURI());
            // Files whose document is not an instantiation class are skipped silently.
            if (fesaDocument.isInstantiationClass()) {
                try {

                    String fec = PluginUtils.getFecName(f);
                    command = EXTENSION.getOpenInShellCommand(fec, f);
                    if (command != null) {
                        Runtime.getRuntime().exec(command);
                    } else {
                        LOGGER.info("Open directory in shell is not implemented");
                        // Returning here skips every remaining file, not just this one.
                        return null;
                    }

                } catch (Exception e) {
                    // Catching Exception means an error for one file, including one thrown by
                    // exec, does not stop the other files.
                    LOGGER.error("Unable to open directory in shell", e);
                }
            }

        }
        return null;
    }

}
