// Stand-in for Eclipse WST: a shared model of a structured (XML) text.
package org.eclipse.wst.sse.core.internal.provisional;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.undo.IStructuredTextUndoManager;

/**
 * A model of a structured text, shared by its users and kept in step with its text.
 */
public interface IStructuredModel {

	/**
	 * Announces a series of changes; to be closed by {@link #changedModel()}.
	 */
	void aboutToChangeModel();

	/**
	 * Closes a series of changes announced by {@link #aboutToChangeModel()}.
	 */
	void changedModel();

	/**
	 * Starts a recording: all changes up to {@link #endRecording(Object)} are undone together.
	 *
	 * @param requester who records
	 */
	void beginRecording(Object requester);

	/**
	 * @param requester who records
	 * @param label what the changes do
	 */
	void beginRecording(Object requester, String label);

	/**
	 * @param requester who recorded
	 */
	void endRecording(Object requester);

	/**
	 * @return the undo manager of the model
	 */
	IStructuredTextUndoManager getUndoManager();

	/**
	 * @return whether the text changed since it was read or saved
	 */
	boolean isDirty();

	/**
	 * @param dirty whether the text differs from the saved one
	 */
	void setDirtyState(boolean dirty);

	/**
	 * Writes the text to the file.
	 *
	 * @param file the file
	 */
	void save(IFile file) throws IOException, CoreException;

	/**
	 * Releases a model obtained for edit.
	 */
	void releaseFromEdit();

	/**
	 * Releases a model obtained for read.
	 */
	void releaseFromRead();

	/**
	 * @return the text of the model
	 */
	IStructuredDocument getStructuredDocument();

	/**
	 * @param offset an offset in the text
	 * @return the innermost part of the model covering the offset, or null
	 */
	IndexedRegion getIndexedRegion(int offset);
}
