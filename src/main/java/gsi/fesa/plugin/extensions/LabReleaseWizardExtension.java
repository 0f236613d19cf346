/*
 * Supplies the release wizard with lab-specific critical warnings for a FESA document by
 * delegating to the lab database manager.
 */
package gsi.fesa.plugin.extensions;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.extensions.DefaultReleaseWizardExtension;
import cern.fesa.utils.service.ServiceLocator;

/**
 * Lab specific implementation of {@link DefaultReleaseWizardExtension}.
 */
public class LabReleaseWizardExtension extends DefaultReleaseWizardExtension {

	@Override
	public String[] getLabSpecificCriticalWarnings(FesaDocument doc) throws FesaException {
		// The registered DataBaseManager service is cast to LabDataBaseManager, so it must be that
		// implementation or a ClassCastException is thrown.
		LabDataBaseManager labDataBaseManager = (LabDataBaseManager) ServiceLocator.getService(DataBaseManager.class);
        
		String[] labSpecificWarnings = labDataBaseManager.getLabSpecificCriticalWarnings(doc);

		return labSpecificWarnings;
	}

}
