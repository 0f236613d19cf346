/*
 * Opens the FEC configuration update wizard in a dialog parented to the active shell, passing it
 * the selected FESA files.
 */
package cern.fesa.plugin.handler;

import gsi.fesa.plugin.wizard.UpdateFECConfigurationWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for UpdateFECConfigurationWizard wizard
 */
public class UpdateFECConfigurationHandler extends BaseHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        List<IFile> fesaFiles = retrieveFesaFiles(event);
        // Nothing opens when no FESA file is selected.
        if (!fesaFiles.isEmpty()) {
            UpdateFECConfigurationWizard updateFecWizard = new UpdateFECConfigurationWizard(fesaFiles);
            WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), updateFecWizard);
            // The dialog's return code is ignored; execute returns null however the wizard ends.
            wizard.open();
        }
        return null;
    }

}
