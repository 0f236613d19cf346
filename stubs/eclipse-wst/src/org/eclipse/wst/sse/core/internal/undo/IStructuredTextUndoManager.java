// Stand-in for Eclipse WST: the undo manager of a structured model.
package org.eclipse.wst.sse.core.internal.undo;

/**
 * Undoes the changes of the text of a structured model, one recording at a time.
 */
public interface IStructuredTextUndoManager {

	/**
	 * Reverts the last change, or all changes of the last recording.
	 */
	void undo();
}
