/*
 * Declares export-job hooks: one receives each exported instance file with its document, and the
 * other receives the whole file list.
 */
package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;

import java.util.List;

import org.eclipse.core.resources.IFile;

public interface ExportJobExtension
{
    void afterSingleExport(IFile instanceFile, FesaDocument fesaDocument);

    void afterExport(List<IFile> fesaFiles);
}
