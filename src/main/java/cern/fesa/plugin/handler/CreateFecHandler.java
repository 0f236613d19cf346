/*
 * Opens the Create FEC wizard for the FESA files from the selection or active editor, after their
 * open editors are saved.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.CreateFecWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This handler will show the Create FEC wizard.
 * 
 */
public class CreateFecHandler extends BaseHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        List<IFile> fesaFiles = retrieveFesaFiles(event);

        // No wizard opens if there are no files or the user declines saving; otherwise any number
        // of files is accepted.
        if (!fesaFiles.isEmpty()) {
            CreateFecWizard createFecWizard = new CreateFecWizard(fesaFiles);
            WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), createFecWizard);
            wizard.open();
        }

        return null;
    }
}
