/*
 * Releases beans for the FESA files from a menu selection or the active editor, but only when each
 * of their classes is already released. Each file is read into a design class and looked up by
 * name and version. Any unreleased classes are listed in a blocking error dialog and nothing runs.
 * Otherwise the user confirms the project list, and one BeanReleaseJob for all files is scheduled
 * with an error report attached.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.job.BeanReleaseJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * This handler will submit the bean release job for released FESA classes.
 * 
 */
public class BeanReleaseHandler extends BaseHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {

        // The list is empty when nothing FESA is selected or the user declines saving dirty
        // editors, and then the command does nothing.
        List<IFile> fesaFiles = retrieveFesaFiles(event);
        if (!fesaFiles.isEmpty()) {
            List<Header> missingClasses = new ArrayList<Header>();
            for (IFile fesaFile : fesaFiles) {
                FesaDocument fesaDocument = new FesaDocument(fesaFile.getLocationURI());

                try {
                    DesignClass cl = fesaDocument.read();
                    // A null lookup marks the class as unreleased. Every file is checked first so
                    // the dialog can list all missing classes at once.
                    if (ClassProjectLocator.getReleasedClass(cl.getName(), cl.getVersion()) == null) {
                        missingClasses.add(cl.getHeader());
                    }
                } catch (FesaException e) {
                    // A file that cannot be read aborts the whole command before any dialog or
                    // job.
                    throw new ExecutionException("Unable to process file " + fesaDocument.getAbsolutePath(), e);
                }
            }

            if (!missingClasses.isEmpty()) {
                StringBuilder message = new StringBuilder(
                        "Beans can only be released for released FESA classes. The following FESA classes are not released:\n");
                for (Header missingClass : missingClasses) {
                    try {
                        message.append(missingClass.getName());
                        message.append(" ");
                        message.append(missingClass.getVersion());
                        message.append("\n");
                    } catch (FesaException e) {
                        throw new ExecutionException("Unable to get class information", e);
                    }
                }

                MessageDialog errorDialog = new MessageDialog(null, "Unable to proceed", null, message.toString(),
                        MessageDialog.ERROR, new String[] { "Ok" }, 0);
                errorDialog.setBlockOnOpen(true);
                errorDialog.open();
                return null;
            } else {
                StringBuilder message = new StringBuilder("Release beans for ");
                for (IFile fesaFile : fesaFiles) {
                    message.append(fesaFile.getProject().getName());
                    message.append(", ");
                }

                // Drops the trailing separator, so for projects A and B the text "Release beans
                // for A, B, " becomes "Release beans for A, B" before '?' is added. The list is
                // never empty here, so there are always two characters to remove.
                message.delete(message.length() - 2, message.length());
                message.append('?');

                MessageDialog confirmDialog = new MessageDialog(null, "Release beans?", null, message.toString(),
                        MessageDialog.QUESTION_WITH_CANCEL, new String[] { "Yes", "No" }, 0);
                confirmDialog.setBlockOnOpen(true);
                int rc = confirmDialog.open();

                // 1 is the index of the "No" button, and -1 comes back when the dialog is closed
                // without pressing a button; both cancel the release.
                if (rc == 1 || rc == -1) {
                    return null;
                }
                BeanReleaseJob job = new BeanReleaseJob(fesaFiles);
                ErrorReportDialog.openErrorReportOnFailure(job);
                job.schedule();
            }
        }
        return null;
    }
}
