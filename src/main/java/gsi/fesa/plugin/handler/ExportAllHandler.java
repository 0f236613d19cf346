/*
 * Command handler that collects the FESA files of the event and, if any exist, opens an
 * ExportWizard for them in a dialog parented to the active shell; nothing happens for an empty
 * selection.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;

import gsi.fesa.plugin.wizard.ExportWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class ExportAllHandler extends BaseHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = retrieveFesaFiles(event);
		if (!fesaFiles.isEmpty()) {
			ExportWizard exportWizard = new ExportWizard(fesaFiles);
			WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), exportWizard);
			// As a JFace dialog, open blocks until the wizard is closed.
			wizard.open();
		}
		return null;
	}

}
