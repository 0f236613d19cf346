/*
 * Schedules a background SynchronizationJob over the selected FESA files, with an error report
 * dialog attached for failures.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Synchronization of instance documents
 */
public class SynchronizationHandler extends BaseHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // retrieve eclipse resources
        List<IFile> fesaFiles = retrieveFesaFiles(event);
        // An empty selection schedules nothing and returns at once.
        if (!fesaFiles.isEmpty()) {
            SynchronizationJob job = new SynchronizationJob(fesaFiles);
            // Attached before schedule() so the report hook is in place when the job starts
            // running.
            ErrorReportDialog.openErrorReportOnFailure(job);
            job.schedule();
        }
        return null;
    }

}
