/*
 * Declares a hook returning lab warnings for a document on the repository check page.
 */
package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

public interface RepositoryCheckPageExtension
{
    String[] getLabWarnings(FesaDocument doc) throws FesaException;
}
