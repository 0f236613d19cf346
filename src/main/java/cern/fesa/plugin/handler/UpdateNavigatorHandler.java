/*
 * Schedules a NavigatorJob for the selected files with both flags false, with an error report
 * dialog attached for failures.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Update navigator
 */
public class UpdateNavigatorHandler extends BaseHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // retrieve resources
        List<IFile> fesaFiles = retrieveFesaFiles(event);
        // start a job for update the navigator
        NavigatorJob job = new NavigatorJob(fesaFiles, false, false);
        // Attached before schedule() so a failure is reported even if the job fails quickly; no
        // check skips an empty selection.
        ErrorReportDialog.openErrorReportOnFailure(job);
        job.schedule();
        return null;
    }

}
