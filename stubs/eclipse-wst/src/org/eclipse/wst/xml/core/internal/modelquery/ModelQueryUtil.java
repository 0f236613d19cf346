// Stand-in for Eclipse WST: finds the model query of a structured model.
package org.eclipse.wst.xml.core.internal.modelquery;

import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;

/**
 * Gives the model query of a model.
 */
public final class ModelQueryUtil {

	private ModelQueryUtil() {
	}

	/**
	 * @param model a structured model
	 * @return its model query, or null if it is no XML model
	 */
	public static ModelQuery getModelQuery(IStructuredModel model) {
		return model instanceof DOMModelImpl ? ((DOMModelImpl) model).getModelQuery() : null;
	}
}
