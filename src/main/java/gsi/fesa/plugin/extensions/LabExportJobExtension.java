/*
 * Hooks into the single-instance export step of the FESA plugin for the lab. The override runs
 * only the superclass's post-export step for the exported instance file and adds no lab-specific
 * action.
 */
package gsi.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.extensions.DefaultExportJobExtension;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lab specific implementation of {@link DefaultExportJobExtension}.
 */
public class LabExportJobExtension extends DefaultExportJobExtension {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabExportJobExtension.class);
	
	@Override
	public void afterSingleExport(IFile instanceFile, FesaDocument fesaDocument) {
		
		super.afterSingleExport(instanceFile, fesaDocument);

	}

}
