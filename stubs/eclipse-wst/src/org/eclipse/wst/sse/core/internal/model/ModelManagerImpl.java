// Stand-in for Eclipse WST: the manager that shares one structured model per file or document.
package org.eclipse.wst.sse.core.internal.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.wst.sse.core.internal.provisional.IModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.text.BasicStructuredDocument;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;

/**
 * Shares the models among their users, counting the users for edit and for read of each model; a model is dropped
 * when its last user released it.
 */
public class ModelManagerImpl implements IModelManager {

	/** The models by file and by document. */
	private final Map<Object, DOMModelImpl> models = new HashMap<Object, DOMModelImpl>();
	/** The number of users for edit and for read of each model. */
	private final Map<DOMModelImpl, int[]> users = new HashMap<DOMModelImpl, int[]>();

	@Override
	public synchronized IStructuredModel getModelForEdit(IFile file) throws IOException, CoreException {
		DOMModelImpl model = models.get(file);
		if (model == null) {
			String text;
			try (InputStream in = file.getContents(true)) {
				text = new String(in.readAllBytes(), file.getCharset());
			}
			IPath location = file.getLocation();
			model = add(file, new BasicStructuredDocument(text), location == null ? null : location.toOSString());
		}
		return use(model, 0);
	}

	@Override
	public synchronized IStructuredModel getModelForEdit(IStructuredDocument document) {
		DOMModelImpl model = models.get(document);
		if (model == null) {
			model = add(null, document, null);
		}
		return use(model, 0);
	}

	@Override
	public synchronized IStructuredModel getExistingModelForRead(IFile file) {
		DOMModelImpl model = models.get(file);
		return model == null ? null : use(model, 1);
	}

	@Override
	public synchronized IStructuredModel getExistingModelForRead(IDocument document) {
		DOMModelImpl model = models.get(document);
		return model == null ? null : use(model, 1);
	}

	/**
	 * Counts off a user of a model.
	 *
	 * @param model the model
	 * @param forEdit whether the user had it for edit (or for read)
	 */
	public synchronized void release(DOMModelImpl model, boolean forEdit) {
		int[] count = users.get(model);
		if (count != null) {
			count[forEdit ? 0 : 1]--;
			if (count[0] <= 0 && count[1] <= 0) {
				users.remove(model);
				models.values().removeIf(m -> m == model);
				model.dispose();
			}
		}
	}

	private DOMModelImpl add(IFile file, IStructuredDocument document, String baseLocation) {
		// This stub always builds an XML DOM model, whatever the content type of the file; WST
		// picks the kind of model by the content type.
		DOMModelImpl model = new DOMModelImpl(this, document, baseLocation);
		if (file != null) {
			models.put(file, model);
		}
		models.put(document, model);
		users.put(model, new int[2]);
		return model;
	}

	private DOMModelImpl use(DOMModelImpl model, int kind) {
		users.get(model)[kind]++;
		return model;
	}
}
