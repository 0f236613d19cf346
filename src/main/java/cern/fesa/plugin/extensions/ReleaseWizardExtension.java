/*
 * Declares a hook returning extra lab-specific critical warnings for a document in the release
 * wizard.
 */
package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

public interface ReleaseWizardExtension
{
    public String[] getLabSpecificCriticalWarnings(FesaDocument doc) throws FesaException;
}
