// Stand-in for Eclipse WST: an action on nodes of a structured model.
package org.eclipse.wst.xml.ui.internal.actions;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;

/**
 * An action that changes nodes of a model, undone as one step.
 */
public abstract class NodeAction extends Action {

	/**
	 * @return what the action does, as named for its undo
	 */
	public abstract String getUndoDescription();

	/**
	 * Asks the workspace whether the model's file may be changed (it checks out or unlocks it if needed).
	 *
	 * @param model the model to change
	 * @param context the shell for questions to the user
	 * @return whether the file may be changed
	 */
	protected boolean validateEdit(IStructuredModel model, Shell context) {
		String location = model instanceof DOMModelImpl ? ((DOMModelImpl) model).getBaseLocation() : null;
		IFile file = location == null ? null
				: ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(location));
		return file == null || ResourcesPlugin.getWorkspace().validateEdit(new IFile[] { file }, context).isOK();
	}
}
