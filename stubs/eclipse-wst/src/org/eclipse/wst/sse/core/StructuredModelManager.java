// Stand-in for Eclipse WST: the entry point to the shared structured models.
package org.eclipse.wst.sse.core;

import org.eclipse.wst.sse.core.internal.model.ModelManagerImpl;
import org.eclipse.wst.sse.core.internal.provisional.IModelManager;

/**
 * Gives access to the one model manager of the workbench.
 */
public final class StructuredModelManager {

	private static final IModelManager MODEL_MANAGER = new ModelManagerImpl();

	private StructuredModelManager() {
	}

	/**
	 * @return the model manager that shares the structured models of the open files
	 */
	public static IModelManager getModelManager() {
		return MODEL_MANAGER;
	}
}
