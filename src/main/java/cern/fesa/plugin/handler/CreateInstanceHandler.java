/*
 * Opens the Create Instance wizard when the selection or active editor yields exactly one FESA
 * file, with its editor saved first.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.CreateInstanceWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler will show the Create Instance wizard for a single selected file.
 * 
 */
public class CreateInstanceHandler extends BaseHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateInstanceHandler.class);

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        List<IFile> fesaFiles = retrieveFesaFiles(event);

        // Both an empty list, which includes a declined save, and a multi-file selection are only
        // logged, and no dialog tells the user.
        if (fesaFiles.size() != 1) {
            LOGGER.error("Selection must contain only one file");
        } else {

            // The wizard still receives a list, here holding the single file.
            CreateInstanceWizard createFecWizard = new CreateInstanceWizard(fesaFiles);
            WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), createFecWizard);
            wizard.open();
        }
        return null;
    }
}
