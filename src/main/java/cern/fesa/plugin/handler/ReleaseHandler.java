/*
 * Opens the release wizard on the selected FESA files in a dialog parented to the active shell,
 * unless the selection is empty or contains a DEV version.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.core.PluginUtils;

import gsi.fesa.plugin.wizard.ReleaseWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ReleaseHandler shows ReleaseWizard
 */
public class ReleaseHandler extends BaseHandler {

    /** Default Logger **/
    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseHandler.class);

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        List<IFile> fesaFiles = retrieveFesaFiles(event);

        if (!fesaFiles.isEmpty()) {
            // Any DEV version in the selection blocks the whole release, so the wizard never opens
            // for part of the set.
            if (!PluginUtils.containsDEVversion(fesaFiles)) {

                ReleaseWizard releaseWizard = new ReleaseWizard(fesaFiles);
                WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), releaseWizard);
                wizard.open();

            } else {
                // The refusal is only logged, not shown to the user in a dialog.
                LOGGER.error("DEV versions may not be released.");
            }
        }

        return null;
    }

}
