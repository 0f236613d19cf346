// Stand-in for Eclipse WST: the cache of the content models read from schemas.
package org.eclipse.wst.xml.core.internal.contentmodel.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.wst.xml.core.internal.contentmodel.CMDocument;

/**
 * The content models read so far, by the URI of their schema.
 */
public class CMDocumentCache {

	private final Map<String, CMDocument> documents = new HashMap<String, CMDocument>();

	/**
	 * @param uri the URI of a schema
	 * @return the content model read from it, or null
	 */
	public synchronized CMDocument getCMDocument(String uri) {
		return documents.get(uri);
	}

	/**
	 * @param uri the URI of a schema
	 * @param document the content model read from it
	 */
	public synchronized void putCMDocument(String uri, CMDocument document) {
		documents.put(uri, document);
	}

	/**
	 * Forgets all content models, so that the schemas are read again.
	 */
	public synchronized void clear() {
		documents.clear();
	}
}
