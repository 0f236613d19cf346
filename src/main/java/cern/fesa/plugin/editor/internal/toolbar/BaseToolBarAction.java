package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.editor.internal.nodeaction.BaseAction;
import cern.fesa.plugin.editor.internal.nodeaction.FesaXmlNodeActionManager;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;

/**
 * Base class for insertion actions in the toolbar
 */
public abstract class BaseToolBarAction extends BaseAction {
	/** Tree viewer */
	protected AbstractTreeViewer viewer;

	BaseToolBarAction(String text) {
		// No manager exists at construction. run() builds one from the viewer, so setViewer must
		// be called before run().
		super(null, text);
	}

	/** Set the treeViewer */
	public void setViewer(AbstractTreeViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Subclasses must call super.run() first, because they use manager afterwards.
	 */
	@Override
	public void run() {
		// set the manager
		setManager(new FesaXmlNodeActionManager(
				((IDOMDocument) viewer.getInput()).getModel(), viewer));
	}
}
