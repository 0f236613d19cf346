/*
 * Exports each given FESA document to the database once the user confirms it in a dialog and the
 * inherited isValid check accepts it. Confirmation is asked per file on the UI thread, and the
 * answer comes back through the static confirmation field, which getConfirmation resets before
 * each dialog. After a successful export, the ExportJobExtension service is notified for that
 * file. It is notified once more with the whole list after the loop, whatever the outcome. A
 * refusal or an invalid document is recorded with invalidDocumentException; any other exception is
 * recorded as it is. No scheduling rule is set.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.extensions.ExportJobExtension;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportJob extends ValidationJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportJob.class);
    private static String JOB_NAME = "FESA export job";
    private static final DataBaseManager DATA_BASE_MANAGER = ServiceLocator.getService(DataBaseManager.class);
    private static final ExportJobExtension EXTENSION = ServiceLocator.getService(ExportJobExtension.class);
    /**
     * Written on the UI thread inside getConfirmation and read by runInWorkspace straight after;
     * syncExec makes that read wait for the dialog's answer.
     */
    private static boolean confirmation;

    public ExportJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    protected static void getConfirmation(final String instanceName) {
        // Reset first, so an answer given for an earlier file cannot carry over if the dialog does
        // not set a new one.
        confirmation = false;
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                String message = "Are you sure you want to export the instance file " + instanceName + "?";
                confirmation = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), "Confirmation",
                        message);
            }
        });
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String message = Messages.get(Message.EXPORT_PROCESS);
            monitor.beginTask(message, fesaFiles.size() * 2);
            for (IFile f : fesaFiles) {
                try {
                    getConfirmation(f.getName());
                    FesaDocument d = new FesaDocument(f.getLocationURI());
                    // Because of &&, isValid runs only after a yes; after a no its sub monitor is
                    // never created, so that file advances only one of its two progress units.
                    if (confirmation && isValid(f, d, new SubProgressMonitor(monitor, WORK_UNIT))) {
                        monitor.subTask(message + " " + f.getName());
                        // A false result is only logged, is not counted as a failure, and skips
                        // the per-file extension hook.
                        if (DATA_BASE_MANAGER.export(d)) {
                            LOGGER.info("{} (or its subset) is exported into DB", f.getName());
                            EXTENSION.afterSingleExport(f, d);
                        } else {
                            LOGGER.info("{} (or its subset) was not exported to DB", f.getName());
                        }
                    } else {
                        // A declined confirmation and an invalid document both end here, so a file
                        // the user declined is also recorded as a failure.
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    failures.put(f, e);
                }
                monitor.worked(WORK_UNIT);
            }
            // Runs once for the full list, including files that failed or were declined.
            EXTENSION.afterExport(fesaFiles);
            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }
}
