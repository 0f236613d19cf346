/*
 * Opens a wizard for the build-all operation, seeded with the FESA files from the selection or
 * active editor once their editors are saved.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.BuildAllWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This handler opens a dialog to select the deploy units for the build all operation.
 * 
 */
public class BuildAllHandler extends BaseHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        List<IFile> fesaFiles = retrieveFesaFiles(event);
        // An empty list, including when the user declines saving, skips the wizard, and the
        // dialog's return code is ignored.
        if (!fesaFiles.isEmpty()) {
            BuildAllWizard buildAllWizard = new BuildAllWizard(fesaFiles);
            WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), buildAllWizard);
            wizard.open();
        }
        return null;
    }
}
