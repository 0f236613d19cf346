/*
 * Shows, in a resizable dialog with a single Close button, every exception a job recorded per
 * resource. Each failure becomes one expandable entry whose header shows the resource name, the
 * exception message and an error icon, and whose body shows the full stack trace.
 * openErrorReportOnFailure connects this to a BaseJob: when the job finishes with a non-OK result,
 * it opens the dialog on the UI thread using that job's failure map.
 */
package cern.fesa.plugin.popup;

import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.job.BaseJob;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ErrorReportDialog extends Dialog {

    /**
     * Failures keyed by the resource they occurred on. The map's iteration order sets the order of
     * the entries, and an empty map gives an empty report.
     */
    private final Map<IResource, Exception> errors;

    public ErrorReportDialog(final Shell parentShell, final Map<IResource, Exception> errors) {
        super(parentShell);
        this.errors = errors;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite container = (Composite) super.createDialogArea(parent);
        final FillLayout layout = new FillLayout(SWT.VERTICAL);
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        container.setLayout(layout);

        // Create the report
        final ExpandBar report = new ExpandBar(container, SWT.VERTICAL);
        // A single image is created per dialog area and shared by every entry.
        final Image errorImage = UIPreferences.ERROR.createImage();

        for (Map.Entry<IResource, Exception> failure : errors.entrySet()) {
            // The content of the item (stack trace)
            final Text trace = new Text(report, SWT.MULTI | SWT.READ_ONLY);
            // The read-only trace takes the expand bar's background so it does not stand out as an
            // editable box.
            trace.setBackground(report.getBackground());

            // Print the stack trace in the text field
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            failure.getValue().printStackTrace(pw);
            trace.setText(sw.toString());

            // The item
            final ExpandItem item = new ExpandItem(report, SWT.NONE);
            item.setText(failure.getKey().getName() + ": " + failure.getValue().getMessage());
            item.setImage(errorImage);
            // The entry height is the trace's preferred height, so an expanded entry shows the
            // whole stack trace without clipping.
            item.setHeight(trace.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
            item.setControl(trace);
        }

        return container;
    }

    @Override
    protected Point getInitialSize() {
        // The size is 20 pixels smaller than the parent shell in each direction, capped at 640 by
        // 400. For example, a 1000x300 parent gives 980 capped to 640 and 280, so the result is
        // 640x280.
        final Point parentSize = this.getParentShell().getSize();

        int x = parentSize.x - 20;
        if (x > 640) {
            x = 640;
        }

        int y = parentSize.y - 20;
        if (y > 400) {
            y = 400;
        }

        return new Point(x, y);
    }

    /**
     * Any button closes the dialog
     */
    @Override
    protected void buttonPressed(final int buttonId) {
        // The button id is ignored, so any button press just closes the dialog.
        close();
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Error report");
    }

    /**
     * Override to add just a close button
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    /**
     * Allows to automatically open the error report if the job contained some errors
     */
    public static void openErrorReportOnFailure(final BaseJob job) {
        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(final IJobChangeEvent event) {
                // Only a non-OK result opens the report. Job listeners can be notified off the UI
                // thread, so the dialog is built later through asyncExec on the display thread.
                if (!event.getResult().isOK()) {
                    // The listener is registered on a BaseJob, so the finished job can be cast
                    // back to read its failure map.
                    final BaseJob jobDone = (BaseJob) event.getJob();
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                            final ErrorReportDialog report = new ErrorReportDialog(shell, jobDone.getFailures());
                            report.open();
                        }
                    });
                }
            }
        });
    }
}
