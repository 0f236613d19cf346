// Stand-in for Eclipse WST: the content model loader used when models are reloaded.
package org.eclipse.wst.xml.core.internal.contentmodel.modelqueryimpl;

import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.w3c.dom.Document;

/**
 * Loads the content model of a document. A document that names no schema gets no content model here (no grammar
 * is inferred from its elements), so that its node actions offer nothing.
 */
public class InferredGrammarBuildingCMDocumentLoader extends CMDocumentLoader {

	/**
	 * @param document a document
	 * @param modelQuery the model query whose cache receives the content model
	 */
	public InferredGrammarBuildingCMDocumentLoader(Document document, ModelQuery modelQuery) {
		// Unlike WST, this stub infers no grammar.
		super(document, modelQuery);
	}
}
