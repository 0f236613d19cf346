package cern.fesa.plugin.editor.internal;

import cern.fesa.plugin.editor.internal.nodeaction.FesaXmlNodeActionManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.wst.xml.core.internal.document.NodeImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMModel;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeContentProvider;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeViewer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * This class extends the {@link XMLTableTreeViewer} to take into account special requirements of the Fesa editor. Among
 * others it replaces the standard context menu with the {@link FesaXmlNodeActionManager} and enables tooltip support
 * for the tree.
 */
@SuppressWarnings("restriction")
public class FesaXMLTableTreeViewer extends org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeViewer {

    /**
     * Only markers of type "cern.fesa.plugin.marker" are shown in this viewer.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FesaXMLTableTreeViewer.class);
    public static final String CONTEXT_ID = "cern.fesa.plugin.context.fesaeditor.designView";
    private final IEditorPart parentEditor;
    private final FesaTableColumnViewerLabelProvider labelProvider;

    /**
     * Because the context menu is emptied before every display, this listener rebuilds it each
     * time. It creates a new FesaXmlNodeActionManager for the current model and selection. The
     * viewer input must be an IDOMDocument.
     */
    class FesaNodeActionMenuListener implements IMenuListener {
        @Override
        public void menuAboutToShow(IMenuManager manager) {
            // this is where the context menu is created and set
            IDOMModel model = ((IDOMDocument) getInput()).getModel();
            final FesaXmlNodeActionManager nodeActionManager = new FesaXmlNodeActionManager(model,
                    FesaXMLTableTreeViewer.this);
            nodeActionManager.fillContextMenu(manager, getSelection());
        }
    }

    public FesaXMLTableTreeViewer(Composite parent, IEditorPart parentEditor) {
        super(parent);
        this.parentEditor = parentEditor;
        // The factory, content provider and label provider are set here. The label provider is
        // built on the content provider, so the content provider must exist first.
        propertyDescriptorFactory = new FesaXMLTableTreePropertyDescriptorFactory();
        final XMLTableTreeContentProvider provider = new FesaXMLTableTreeContentProvider();
        setContentProvider(provider);
        labelProvider = new FesaTableColumnViewerLabelProvider(provider);
        setLabelProvider(labelProvider);
        ColumnViewerToolTipSupport.enableFor(this);
    }

    @Override
    protected void inputChanged(Object input, Object oldInput) {
        super.inputChanged(input, oldInput);
        // Faults from the previous input are dropped before the new file's markers are read.
        // Without this, highlights from the old input would stay visible.
        labelProvider.clearFaults();

        final IEditorInput editorInput = parentEditor.getEditorInput();
        if (editorInput instanceof IFileEditorInput) {
            try {
                // Only markers of exactly this type on the file itself are read here, without
                // subtypes or child resources. MarkerUpdater also includes subtypes.
                final IFile inputFile = ((IFileEditorInput) editorInput).getFile();
                // display errors
                final IMarker[] markers = inputFile.findMarkers("cern.fesa.plugin.marker", false, IResource.DEPTH_ZERO);
                for (final IMarker m : markers) {
                    displayMarker(m);
                }
            } catch (CoreException e) {
                LOGGER.error(e.getMessage());
            }
        }
        // This refresh runs after the faults have been added, so the labels show them.
        refresh();
    }

    @Override
    public void refresh(Object element, boolean updateLabels) {
        // Refreshes the node and then every ancestor up to the document, whose parent is null and
        // ends the loop. The cost grows with the node's depth.
        if (element instanceof Node) {
            Node node = (Node) element;
            while (node != null) {
                // Must clear cached ContentLabel.
                // Always clear, since the ContentLabels of child nodes are based on parent node
                node.setUserData("ContentLabel", null, null);
                // Also need to refresh parent elements
                super.refresh(node, updateLabels);
                node = node.getParentNode();
            }
        } else {
            super.refresh(element, updateLabels);
        }
    }

    /**
     * With removeAllWhenShown, every item is removed before each display, including the
     * "additions" separator. The listener then refills the menu from the current selection.
     */
    protected void createContextMenu() {
        final MenuManager contextMenu = new MenuManager("#PopUp");
        contextMenu.add(new Separator("additions"));
        contextMenu.setRemoveAllWhenShown(true);
        contextMenu.addMenuListener(new FesaNodeActionMenuListener());

        final Menu menu = contextMenu.createContextMenu(getControl());
        getControl().setMenu(menu);
    }

    /**
     * This touches SWT widgets, so it must run on the UI thread.
     */
    public class MarkerUpdater implements Runnable {

        private final IFile fesaFile;

        public MarkerUpdater(IFile fesaFile) {
            this.fesaFile = fesaFile;
        }

        @Override
        public void run() {
            // All faults are cleared first, so markers deleted since the last run disappear. Only
            // markers that still exist are added back.
            clearMarkers();

            // Remember the top visible item so that the scroll position is restored after the markers have been
            // displayed.
            final Tree tree = FesaXMLTableTreeViewer.this.getTree();
            // displayMarker calls reveal(), which can scroll the tree, so the current top item is
            // saved here and restored afterwards.
            final TreeItem item = tree.getTopItem();

            try {
                final IMarker[] markers = fesaFile.findMarkers("cern.fesa.plugin.marker", true, IResource.DEPTH_ZERO);
                for (final IMarker marker : markers) {
                    displayMarker(marker);
                }
            } catch (CoreException e) {
                LOGGER.error("Could not display error", e);
            }
            // The top item is null when the tree is empty, and then nothing is restored.
            if (item != null) {
                FesaXMLTableTreeViewer.this.getTree().setTopItem(item);
            }
        }
    }

    /**
     * Displays a marker in the details view together with a tooltip showing the error message.
     * @param marker the marker whose node is highlighted
     */
    private void displayMarker(final IMarker marker) {
        // Markers without an Integer CHAR_START are skipped. The offset is mapped to the DOM node
        // covering it, and the cast assumes that region is a NodeImpl.
        NodeImpl node = null;
        try {
            // a marker holds no node (only String, Integer and Boolean values): it is the node at the marker's start
            final Object start = marker.getAttribute(IMarker.CHAR_START);
            node = start instanceof Integer
                    ? (NodeImpl) ((IDOMDocument) getInput()).getModel().getIndexedRegion((Integer) start) : null;
            if (node != null) {
                labelProvider.addFault(marker, node);
                reveal(node);
            }
        } catch (CoreException e) {
            LOGGER.error("Could not highlight node: {}", e.getMessage());
        }
    }

    private void clearMarkers() {
        labelProvider.clearFaults();
    }
}
