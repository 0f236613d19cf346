package cern.fesa.plugin.editor;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.editor.internal.toolbar.BaseToolBarAction;
import cern.fesa.plugin.editor.internal.toolbar.DesignSearch;
import cern.fesa.plugin.editor.internal.toolbar.WikiSearch;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.marker.FesaMarker;
import cern.fesa.plugin.preference.EditorPreferencePage;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of the editors of the FESA XML documents. The first page ("Design") shows the document as a tree-table,
 * under a toolbar with the insertion actions of the editor and the design and wiki search boxes; the second page
 * ("Source") shows its text. Both pages edit the same structured model of the file.
 * <p>
 * The document is validated when it is opened and when it is saved, as the editor preferences say, and the markers
 * of the validation are shown on the nodes of the tree. While the design page is shown, the context
 * {@link FesaXMLTableTreeViewer#CONTEXT_ID} is active.
 */
@SuppressWarnings("restriction")
public abstract class FesaEditor extends MultiPageEditorPart implements IResourceChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(FesaEditor.class);

    /** Constants representing the pages of the editor. */
    private static final int DESIGN_PAGE_INDEX = 0;

    /** The source page. */
    private StructuredTextEditor source;

    /** The tree-table of the design page. */
    private FesaXMLTableTreeViewer viewer;

    /** The search box of the design page. */
    private final DesignSearch designSearch = new DesignSearch();

    /** The activation of the design view context, while the design page is shown. */
    private IContextActivation designViewContext;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        setPartName(input.getName());
        // Only POST_CHANGE events are received. The listener is removed again in dispose.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
    }

    @Override
    protected void createPages() {
        source = new StructuredTextEditor();
        try {
            // The source page is created first because the design page takes its input from the
            // source model. If it fails to start, no design page is created either.
            setPageText(addPage(source, getEditorInput()), "Source");
        } catch (PartInitException e) {
            LOGGER.error("Error initializing the source editor of " + getEditorInput().getName(), e);
            return;
        }
        // Inserting at index 0 moves the source page to index 1, so the design page is first even
        // though it is created second.
        addPage(DESIGN_PAGE_INDEX, createDesignPage(getContainer()));
        setPageText(DESIGN_PAGE_INDEX, "Design");
        setActivePage(DESIGN_PAGE_INDEX);

        // Validation runs as a background job. Its markers reach the tree through resourceChanged.
        if (Activator.getDefault().getPreferenceStore().getBoolean(EditorPreferencePage.VALIDATE_AT_OPENING)) {
            validate();
        }
    }

    /**
     * Creates the design page: the toolbar and the tree-table of the document.
     */
    private Composite createDesignPage(Composite parent) {
        final Composite page = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        page.setLayout(layout);

        final ToolBarManager toolBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        toolBar.createControl(page).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // The viewer must exist before the actions below receive it.
        viewer = new FesaXMLTableTreeViewer(page, this);
        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        for (BaseToolBarAction action : createToolBarActions()) {
            action.setViewer(viewer);
            toolBar.add(action);
        }
        designSearch.setViewer(viewer);
        toolBar.add(designSearch);
        toolBar.add(new WikiSearch());
        toolBar.update(true);

        // If the model is not a DOM model, the tree gets no input and stays empty.
        final IStructuredModel model = source.getModel();
        if (model instanceof IDOMModel) {
            viewer.setInput(((IDOMModel) model).getDocument());
        }
        // the nodes selected in the tree are the selection of the editor (context documentation, help)
        getSite().setSelectionProvider(viewer);
        return page;
    }

    /**
     * @return the insertion actions of the toolbar of the design page; none by default
     */
    protected List<BaseToolBarAction> createToolBarActions() {
        return Collections.emptyList();
    }

    /**
     * @return the FESA entity of the edited document
     * @throws FesaException if the document is not a FESA document
     */
    public FesaEntity getFesaEntity() throws FesaException {
        final IStructuredModel model = source.getModel();
        if (!(model instanceof IDOMModel)) {
            throw new FesaException("No document is edited in " + getPartName());
        }
        return FesaEntityFactory.newFesaEntity(((IDOMModel) model).getDocument());
    }

    /**
     * Shows the design page and sets the focus on its search box.
     */
    public void setSearchFocus() {
        setActivePage(DESIGN_PAGE_INDEX);
        designSearch.setFocus();
    }

    @Override
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);
        final IContextService contextService = getSite().getService(IContextService.class);
        // The context is activated on entering the design page and deactivated on leaving it. The
        // null checks stop activations from stacking when pages of the same kind follow each
        // other.
        if (newPageIndex == DESIGN_PAGE_INDEX && designViewContext == null) {
            designViewContext = contextService.activateContext(FesaXMLTableTreeViewer.CONTEXT_ID);
        } else if (newPageIndex != DESIGN_PAGE_INDEX && designViewContext != null) {
            contextService.deactivateContext(designViewContext);
            designViewContext = null;
        }
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Only the source editor saves. Both pages edit its model, so changes made in the design
        // page are saved too. Validation is scheduled after the save.
        source.doSave(monitor);
        if (Activator.getDefault().getPreferenceStore().getBoolean(EditorPreferencePage.VALIDATE_ON_SAVE)) {
            validate();
        }
    }

    @Override
    public void doSaveAs() {
        // Save As acts as a plain save. isSaveAsAllowed returns false, so the workbench does not
        // offer it.
        doSave(null);
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Shows the new validation markers of the edited file on the nodes of the tree.
     */
    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        final IFile file = getFile();
        // Events can arrive before the design page exists or for an input that is not a workspace
        // file; both cases are ignored.
        if (file == null || viewer == null) {
            return;
        }
        // false: only markers of exactly the FESA type, not of its subtypes.
        for (IMarkerDelta delta : event.findMarkerDeltas(FesaMarker.TYPE, false)) {
            if (file.equals(delta.getResource())) {
                // Resource events are not delivered on the UI thread, so the tree is updated
                // through the display. The disposal check covers an editor closed before the
                // runnable runs.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        if (!viewer.getControl().isDisposed()) {
                            viewer.new MarkerUpdater(file).run();
                        }
                    }
                });
                // One update per event, even when several markers of this file changed.
                return;
            }
        }
    }

    @Override
    public void dispose() {
        // Removed before the parts are disposed, so no later event reaches this editor.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
        super.dispose();
    }

    /**
     * Schedules the validation of the edited file.
     */
    private void validate() {
        final IFile file = getFile();
        if (file != null) {
            // Each call schedules a new job for this file only.
            new ValidationJob(Collections.singletonList(file)).schedule();
        }
    }

    /**
     * @return the edited file, or null if the input is not a file of the workspace
     */
    private IFile getFile() {
        final IEditorInput input = getEditorInput();
        // Any other kind of input gives null, and then neither validation nor marker updates
        // happen.
        return input instanceof IFileEditorInput ? ((IFileEditorInput) input).getFile() : null;
    }
}
