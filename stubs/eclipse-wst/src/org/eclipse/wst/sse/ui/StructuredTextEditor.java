// Stand-in for Eclipse WST: the source page of the XML editors, a text editor whose document is the text of the
// shared structured model of the file.
package org.eclipse.wst.sse.ui;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;

/**
 * A text editor on the structured model of a file: the editor shows and edits the model's text, so that the model's
 * DOM follows the typing and the DOM's changes show in the editor.
 */
public class StructuredTextEditor extends TextEditor {

	/**
	 * Creates the editor with a document provider that gives the models' texts.
	 */
	public StructuredTextEditor() {
		setDocumentProvider(new StructuredDocumentProvider());
	}

	/**
	 * @return the structured model shown by the editor, or null before the editor has its input
	 */
	public IStructuredModel getModel() {
		IDocument document = getDocumentProvider().getDocument(getEditorInput());
		IStructuredModel model = document == null ? null
				: StructuredModelManager.getModelManager().getExistingModelForRead(document);
		if (model != null) {
			model.releaseFromRead();
		}
		return model;
	}

	/**
	 * Gives the editor the text of the file's structured model, holding the model for edit as long as the editor
	 * shows it.
	 */
	private static final class StructuredDocumentProvider extends FileDocumentProvider {

		private final Map<Object, IStructuredModel> models = new HashMap<Object, IStructuredModel>();

		@Override
		protected IDocument createDocument(Object element) throws CoreException {
			if (element instanceof IFileEditorInput) {
				try {
					IStructuredModel model = StructuredModelManager.getModelManager()
							.getModelForEdit(((IFileEditorInput) element).getFile());
					models.put(element, model);
					return model.getStructuredDocument();
				} catch (IOException e) {
					throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.wst.sse.ui", e.getMessage(), e));
				}
			}
			return super.createDocument(element);
		}

		@Override
		protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite)
				throws CoreException {
			super.doSaveDocument(monitor, element, document, overwrite);
			IStructuredModel model = models.get(element);
			if (model != null) {
				model.setDirtyState(false);
			}
		}

		@Override
		protected void disposeElementInfo(Object element, ElementInfo info) {
			IStructuredModel model = models.remove(element);
			if (model != null) {
				model.releaseFromEdit();
			}
			super.disposeElementInfo(element, info);
		}
	}
}
