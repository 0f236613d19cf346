/*
 * Opens an extract wizard dialog, parented on the event's active shell, on the FESA files selected
 * when the command runs; an empty selection opens nothing.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.ExtractWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Class ExtractHandler
 */
public class ExtractHandler extends BaseHandler {

	/**
	 * Executes the extract command
	 * 
     * @param event the execution event
     */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = retrieveFesaFiles(event);
        if (!fesaFiles.isEmpty()) {
        	ExtractWizard extractWizard = new ExtractWizard(fesaFiles);
            WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), extractWizard);
            // The dialog's return code is not used, and execute returns null whether the wizard
            // finishes or is cancelled.
            wizard.open();
        }
		return null;
	}

}
