/*
 * Default release-wizard extension that reports no lab-specific critical warnings, returning an
 * empty array for any document.
 */
package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

public class DefaultReleaseWizardExtension implements ReleaseWizardExtension
{
    @Override
    public String[] getLabSpecificCriticalWarnings(FesaDocument doc) throws FesaException
    {
        return new String[0];
    }
}
