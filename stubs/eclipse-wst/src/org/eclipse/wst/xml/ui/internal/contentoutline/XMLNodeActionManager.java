// Stand-in for Eclipse WST: the node action manager of XML models.
package org.eclipse.wst.xml.ui.internal.contentoutline;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;

/**
 * The node actions of an XML model, answered by the model's own model query.
 */
public class XMLNodeActionManager extends AbstractNodeActionManager {

	/**
	 * @param model the model of the nodes
	 * @param viewer the viewer showing the nodes
	 */
	public XMLNodeActionManager(IStructuredModel model, Viewer viewer) {
		super(model, ModelQueryUtil.getModelQuery(model), viewer);
	}
}
