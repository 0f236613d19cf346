package cern.fesa.plugin.editor.internal;

import cern.fesa.utils.string.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeContentProvider;
import org.w3c.dom.Node;

/**
 * Label provider which decorates the nodes that have faults
 */
@SuppressWarnings("restriction")
public class FesaTableColumnViewerLabelProvider extends CellLabelProvider {
    private static final int TOOLTIP_DELAY_MS = 500;

    /**
     * Supplies the text, image and colours of every cell; this class only overrides the background
     * of faulty nodes.
     */
    private final XMLTableTreeContentProvider baseLabelProvider;

    /**
     * The markers for each node that have a fault
     */
    private final Map<Node, Set<IMarker>> nodeMarkers = new HashMap<Node, Set<IMarker>>();

    /**
     * Constructor
     * 
     * @param labelProvider
     *            the base label provider
     */
    public FesaTableColumnViewerLabelProvider(XMLTableTreeContentProvider labelProvider) {
        baseLabelProvider = labelProvider;
    }

    /**
     * Add a marker fault which invalidates the given node
     * 
     * @param marker
     *            the faulty marker
     * @param node
     *            the invalidated node
     */
    public void addFault(IMarker marker, Node node) {
        // Markers are kept in a set, so adding an equal marker twice keeps a single entry.
        if (nodeMarkers.containsKey(node)) {
            nodeMarkers.get(node).add(marker);
        } else {
            Set<IMarker> markers = new HashSet<IMarker>();
            markers.add(marker);
            nodeMarkers.put(node, markers);
        }
        // if the node is removed from the dom faults are not cleared!
        fireLabelProviderChanged(new LabelProviderChangedEvent(this, node));
    }

    /**
     * Clear all faults
     */
    public void clearFaults() {
        // Keys are copied before clearing so the change event can still name every node that loses
        // its decoration.
        Object[] clearedNodes = nodeMarkers.keySet().toArray();
        nodeMarkers.clear();
        fireLabelProviderChanged(new LabelProviderChangedEvent(this, clearedNodes));
    }

    @Override
    public String getToolTipText(Object element) {
        // Returning null shows no tooltip for nodes without faults.
        if (nodeMarkers.containsKey(element)) {
            Set<IMarker> markers = nodeMarkers.get(element);

            StringBuilder sb = new StringBuilder();
            for (IMarker marker : markers) {
                try {
                    sb.append(marker.getAttribute(IMarker.MESSAGE) + "\n");
                } catch (CoreException e) {
                    // markers whose message cannot be read are skipped
                }
            }
            return StringUtils.finalize(sb, "\n");
        }
        return null;
    }

    @Override
    public Point getToolTipShift(Object object) {
        // Places the tooltip 5 pixels right of and below the cursor.
        return new Point(5, 5);
    }

    @Override
    public int getToolTipDisplayDelayTime(Object object) {
        return TOOLTIP_DELAY_MS;
    }

    @Override
    public int getToolTipTimeDisplayed(Object object) {
        return -1;
    }

    /**
     * Redraws the model item at the given cell
     * 
     * @param cell
     *            the model item to redraw
     */
    public void update(ViewerCell cell) {
        Object element = cell.getElement();
        int index = cell.getColumnIndex();

        cell.setText(baseLabelProvider.getColumnText(element, index));
        cell.setImage(baseLabelProvider.getColumnImage(element, index));
        cell.setForeground(baseLabelProvider.getForeground(element, index));

        // Only the background reflects faults; text, image and foreground always come from the
        // base provider.
        if (nodeMarkers.containsKey(element)) {
            cell.setBackground(computeCellBackground((Node) element));
        } else {
            cell.setBackground(baseLabelProvider.getBackground(element, index));
        }
    }

    /**
     * Computes the cell background color. This color is dependent on the faults at the element
     * 
     * @param node
     *            the node where the faults happened
     * @return the cell background color
     */
    private Color computeCellBackground(Node node) {
        Set<IMarker> markers = nodeMarkers.get(node);
        // Yellow unless some marker is an error. A marker with no severity attribute counts as an
        // error because of the default value passed below.
        int color = SWT.COLOR_YELLOW;

        for (IMarker marker : markers) {
            if (marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR) == IMarker.SEVERITY_ERROR) {
                color = SWT.COLOR_RED;
                break;
            }
        }
        // System colours belong to the display and must not be disposed. Display.getCurrent() is
        // only non-null on the UI thread.
        return Display.getCurrent().getSystemColor(color);
    }
}
