/*
 * Default repository-check extension that reports no lab warnings, returning an empty array rather
 * than null for any document.
 */
package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

public class DefaultRepositoryCheckPageExtension implements RepositoryCheckPageExtension
{
    @Override
    public String[] getLabWarnings(FesaDocument doc) throws FesaException
    {
        return new String[0];
    }
}
