/*
 * No-op implementation of the export hooks: both the per-file callback and the end-of-export
 * callback do nothing.
 */
package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;

import java.util.List;

import org.eclipse.core.resources.IFile;

public class DefaultExportJobExtension implements ExportJobExtension
{
    @Override
    public void afterSingleExport(IFile instanceFile, FesaDocument fesaDocument)
    {
    }

    @Override
    public void afterExport(List<IFile> fesaFiles)
    {
    }
}
