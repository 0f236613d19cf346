/*
 * Supplies the repository check page with lab-specific warnings for a FESA document by asking the
 * lab database manager.
 */
package gsi.fesa.plugin.extensions;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.extensions.DefaultRepositoryCheckPageExtension;
import cern.fesa.utils.service.ServiceLocator;

/**
 * Lab specific implementation of {@link DefaultRepositoryCheckPageExtension}.
 */
public class LabRepositoryCheckPageExtension extends DefaultRepositoryCheckPageExtension {

	@Override
	public String[] getLabWarnings(FesaDocument doc) throws FesaException {
		// Relies on the DataBaseManager service being a LabDataBaseManager; any other
		// implementation makes the cast throw a ClassCastException.
		LabDataBaseManager labDataBaseManager = (LabDataBaseManager) ServiceLocator.getService(DataBaseManager.class);
        
		String[] labSpecificWarnings = labDataBaseManager.getLabSpecificWarnings(doc);
		
		return labSpecificWarnings;
	}
}
