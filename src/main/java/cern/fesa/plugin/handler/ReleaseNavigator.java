/*
 * Schedules a background NavigatorJob for the selected FESA files, passing false and true as its
 * two flags.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Release navigator
 */
public class ReleaseNavigator extends BaseHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // retrieve eclipse resources
        List<IFile> fesaFiles = retrieveFesaFiles(event);
        // start a job for navigator operation
        NavigatorJob job = new NavigatorJob(fesaFiles, false, true);
        // The failure report is attached before scheduling so it is in place when the job starts
        // running.
        ErrorReportDialog.openErrorReportOnFailure(job);
        job.schedule();
        // The job is scheduled even for an empty selection, since no emptiness check is made.
        return null;
    }

}
