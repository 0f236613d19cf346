package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.PromotionJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handles popup dialog operation for promotion
 */
public class PromotionHandler extends BaseHandler {

    /**
     * Schedules the promotion job even when no instances are selected. The error report is
     * attached before schedule() so it is in place before the job runs.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // retrieve eclipse resources
        List<IFile> fesaFiles = retrieveInstances(event);
        // start a job for promotion operation
        PromotionJob job = new PromotionJob(fesaFiles);
        ErrorReportDialog.openErrorReportOnFailure(job);
        job.schedule();
        return null;
    }
}
