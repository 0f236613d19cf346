/*
 * Schedules a BeanSynchronizationJob for the FESA files from the selection or active editor, after
 * their editors are saved, with an error report attached before the job runs.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.BeanSynchronizationJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Synchronizes the beans between a FESA class and the release bean project.
 * 
 */
public class BeanSynchronizationHandler extends BaseHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        List<IFile> fesaFiles = retrieveFesaFiles(event);
        // Nothing is scheduled if no files were found or saving was declined.
        if (!fesaFiles.isEmpty()) {
            BeanSynchronizationJob job = new BeanSynchronizationJob(fesaFiles);
            ErrorReportDialog.openErrorReportOnFailure(job);
            job.schedule();
        }
        return null;
    }
}
