/*
 * Command handler that moves keyboard focus into the search field of the active FESA editor.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.editor.FesaEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Sets the focus on the filter text
 * 
 */
public class ActivateDesignSearchHandler extends AbstractHandler implements IHandler {
	
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// Expects the active editor to be a FesaEditor, because the cast has no fallback for other
		// editors.
		FesaEditor fesaEditor = (FesaEditor) HandlerUtil.getActiveEditor(event);
		fesaEditor.setSearchFocus();
		return null;
	}
	
}
