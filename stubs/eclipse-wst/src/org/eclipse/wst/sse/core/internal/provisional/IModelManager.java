// Stand-in for Eclipse WST: the manager of the shared structured models.
package org.eclipse.wst.sse.core.internal.provisional;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;

/**
 * Shares one structured model per file or document among its users. A model obtained "for edit" must be released
 * with {@link IStructuredModel#releaseFromEdit()}, one obtained "for read" with
 * {@link IStructuredModel#releaseFromRead()}; the model is dropped when its last user released it.
 */
public interface IModelManager {

	/**
	 * @param file an XML file
	 * @return the model of the file, read from the file if nobody holds it yet
	 */
	IStructuredModel getModelForEdit(IFile file) throws IOException, CoreException;

	/**
	 * @param document a structured document
	 * @return the model whose text is the document
	 */
	IStructuredModel getModelForEdit(IStructuredDocument document);

	/**
	 * @param file an XML file
	 * @return the model of the file if somebody holds it, otherwise null
	 */
	IStructuredModel getExistingModelForRead(IFile file);

	/**
	 * @param document a document
	 * @return the model whose text is the document if somebody holds it, otherwise null
	 */
	IStructuredModel getExistingModelForRead(IDocument document);
}
