/*
 * Turns a throwable and its chain of causes into a MultiStatus with one ERROR child per message
 * line and per stack frame. It then shows that status in a JFace error dialog on the UI thread.
 */
package cern.fesa.plugin.popup;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Used for all exception messages sent to the plugin interface.
 * 
 */
public class ExceptionDialog extends ErrorDialog {
    private ExceptionDialog(final Shell parentShell, final String dialogTitle, final String message, final IStatus status, final int displayMask) {
        super(parentShell, dialogTitle, message, status, displayMask);
    }

    /**
     * This can be called from any thread; the dialog is opened later by the display's event loop.
     */
    public static void openException(final Throwable e) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                final MultiStatus status = createStatusForPopUp(e);
                ExceptionDialog dialog = new ExceptionDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                        "Error", "An error has occured", status, IStatus.ERROR);
                dialog.open();

            }
        });
    }

    /**
     * For example, an exception with two frames whose cause has one frame gives five children:
     * "Caused by" for each message plus one "at" line per frame.
     */
    public static MultiStatus createStatusForPopUp(Throwable e) {
        final MultiStatus status = new MultiStatus("fesa.plugin.ui", IStatus.ERROR, e.getMessage(), null);
        insertCause(status, e);
        return status;
    }

    private static void insertCause(MultiStatus status, Throwable e) {
        status.add(new Status(IStatus.ERROR, "fesa.plugin.ui", "Caused by: " + e.getMessage(), null));

        for (StackTraceElement ste : e.getStackTrace()) {
            status.add(new Status(IStatus.ERROR, "fesa.plugin.ui", "\tat " + ste.toString(), null));
        }

        final Throwable cause = e.getCause();
        if (cause != null) {
            // The recursion follows getCause() until it returns null, appending each cause's lines
            // after those of the exception that wraps it.
            insertCause(status, cause);
        }
    }
}
