/*
 * Synchronizes HTML documentation for the FESA files selected when the command runs by scheduling
 * one background job over the whole list, with an error report attached on failure; an empty
 * selection schedules nothing.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.HTMLDocumentationSynchronizationJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handles the command for HTML documentation synchronization.
 */
public class HTMLDocumentationSynchronizationHandler extends BaseHandler {

	@Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        List<IFile> fesaFiles = retrieveFesaFiles(event);
        if (!fesaFiles.isEmpty()) {
            HTMLDocumentationSynchronizationJob job = new HTMLDocumentationSynchronizationJob(fesaFiles);
            // Registered before schedule() so that a failure in the job's run is reported.
            ErrorReportDialog.openErrorReportOnFailure(job);
            job.schedule();
        }
        return null;
    }

}
