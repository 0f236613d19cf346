/*
 * Schedules a DocumentationSynchronizationJob over the FESA files from the selection or active
 * editor, once their editors are saved, with an error report attached before scheduling.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.DocumentationSynchronizationJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Synchronizes the HTML documentation from the FESA file.
 * 
 */
public class DocumentationSynchronizationHandler extends BaseHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        List<IFile> fesaFiles = retrieveFesaFiles(event);
        // Without files, including after a declined save, no job is created.
        if (!fesaFiles.isEmpty()) {
            DocumentationSynchronizationJob job = new DocumentationSynchronizationJob(fesaFiles);
            ErrorReportDialog.openErrorReportOnFailure(job);
            job.schedule();
        }
        return null;
    }
}
