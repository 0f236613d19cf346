/*
 * Shows a status-bar icon for the highest marker severity on the file of the most recently visible
 * FesaEditor. createControl builds the label, takes the active editor's file, registers this
 * object as a workspace resource listener and registers a part listener, then calls update;
 * dispose removes both listeners. Marker changes and a FesaEditor becoming visible both lead to
 * update. update recomputes the maximum severity and swaps the image on the display thread only
 * when it changed. The file and severity fields are the state shared between these callbacks.
 */
package cern.fesa.plugin.editor.internal;

import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.editor.FesaEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A GUI element showing a symbol representing a given {@link FesaEditor}'s validation status in the status bar.
 */
public class ValidationStatus extends WorkbenchWindowControlContribution implements IResourceChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(FesaEditor.class);

    public static final String ID = "cern.fesa.plugin.statusline.validation";
    /**
     * Starts at INFO to match the valid-document image set in createControl, so a file without
     * markers schedules no image change.
     */
    private int severity = IMarker.SEVERITY_INFO;
    private Label image = null;
    private IFile file;

    /**
     * A listener that will fire each time an editor becomes visible making the displayed status represent it.
     */
    private IPartListener2 partListener = new CustomPartListener();

    public ValidationStatus() {
        super(ID);
    }

    @Override
    protected Control createControl(Composite parent) {
        image = new Label(parent, SWT.NONE);
        image.setImage(UIPreferences.VALID_DOC.createImage());

        // Set up window status listener
        final IWorkbenchPage page = getWorkbenchWindow().getActivePage();
        // Yields null when the active editor is not a FesaEditor with a file input; update then
        // does nothing until such an editor becomes visible.
        file = getActiveFile(page.getActiveEditor());
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
        page.addPartListener(partListener);
        // Check current status on contributed file
        update();

        return image;
    }

    @Override
    public void dispose() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        getWorkbenchWindow().getActivePage().removePartListener(partListener);
        super.dispose();
    }

    /** This function looks for errors in the marker of the current file and updates the severity. */
    public void update() {
        // Skips the whole check once the label is disposed, before any FesaEditor file is known,
        // or when the file no longer exists, so the previous icon stays.
        if (!image.isDisposed() && file != null && file.exists()) {
            int newSeverity = IMarker.SEVERITY_INFO;
            try {
                // A null type returns markers of every type; DEPTH_ZERO keeps only markers on the
                // file itself, not on other resources.
                final IMarker[] markers = file.findMarkers(null, false, IFile.DEPTH_ZERO);
                for (final IMarker m : markers) {
                    // Markers without a severity count as INFO. With one WARNING (1) and one ERROR
                    // (2) marker, newSeverity rises from 0 to 2, which relies on the severity
                    // constants increasing in seriousness.
                    final int markerSeverity = m.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
                    if (newSeverity < markerSeverity) {
                        newSeverity = markerSeverity;
                    }
                }
            } catch (CoreException e) {
                LOGGER.error("Could not get markers for file {}", file.getName());
            }
            // Resource notifications need not come on the UI thread, so the image change is posted
            // to the display thread, and only when the severity differs.
            if (severity != newSeverity) {
                severity = newSeverity;
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field when the runnable executes, so the newest severity is
                        // shown; a value other than the three handled leaves the image as it is.
                        if (ValidationStatus.this.severity == IMarker.SEVERITY_INFO) {
                            ValidationStatus.this.image.setImage(UIPreferences.VALID_DOC.createImage());
                        } else if (ValidationStatus.this.severity == IMarker.SEVERITY_WARNING) {
                            ValidationStatus.this.image.setImage(UIPreferences.WARNING_DOC.createImage());
                        } else if (ValidationStatus.this.severity == IMarker.SEVERITY_ERROR) {
                            ValidationStatus.this.image.setImage(UIPreferences.INVALID_DOC.createImage());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void resourceChanged(final IResourceChangeEvent event) {
        // Any marker change in the workspace, even on an unrelated file, triggers update, which
        // then looks only at the current file.
        final IMarkerDelta[] infos = event.findMarkerDeltas(null, true);
        if (infos.length != 0) {
            update();
        }
    }

    /**
     * Returns the file edited by the given part.
     * @param part the workbench part
     * @return the file if the part is a {@link FesaEditor} editing a file, otherwise null
     */
    private IFile getActiveFile(IWorkbenchPart part) {
        if (part instanceof FesaEditor) {
            // Get editor and input
            final FesaEditor editor = (FesaEditor) part;
            final IEditorInput input = editor.getEditorInput();

            // Get file
            if (input instanceof IFileEditorInput) {
                return ((IFileEditorInput) input).getFile();
            }
        }
        return null;
    }

    /**
     * Only partVisible reacts; the other callbacks are required by the interface and do nothing.
     */
    private class CustomPartListener implements IPartListener2 {
        @Override
        public void partVisible(IWorkbenchPartReference partRef) {
            IFile newFile;
            // Get new file
            newFile = getActiveFile(partRef.getPart(false));

            // Parts that are not FesaEditors keep the previous file, so the icon continues to show
            // the last visible FesaEditor's status.
            if (newFile != null) {
                // Update file and status
                file = newFile;
                update();
            }
        }

        @Override
        public void partOpened(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partInputChanged(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partHidden(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partDeactivated(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partClosed(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partBroughtToTop(IWorkbenchPartReference partRef) {
        }

        @Override
        public void partActivated(IWorkbenchPartReference partRef) {
        }
    }
}
