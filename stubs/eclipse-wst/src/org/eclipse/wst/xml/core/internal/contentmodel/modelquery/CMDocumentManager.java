// Stand-in for Eclipse WST: the manager of the content models of a model query.
package org.eclipse.wst.xml.core.internal.contentmodel.modelquery;

import org.eclipse.wst.xml.core.internal.contentmodel.util.CMDocumentCache;

/**
 * Holds the content models read from the schemas.
 */
public interface CMDocumentManager {

	/**
	 * @return the cache of the content models
	 */
	CMDocumentCache getCMDocumentCache();
}
