/*
 * Generates a condition header for the project of the file open in the active editor. execute
 * resolves that file, looks up the project's FESA entity and goes on only for a design class. It
 * then checks the project's FESA document with LabConditionUtils and generates the header only if
 * that check passes, logging an error otherwise. Exceptions from the check or the generation are
 * logged by their message and not rethrown, so the command always returns null.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.handler.BaseHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateConditionsHeaderHandler extends BaseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(GenerateConditionsHeaderHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IFile xmlfile = getIFileFromEditor(event);
		String fileName = xmlfile.getFullPath().toOSString();

		IProject project = xmlfile.getProject();
		FesaEntity entity = PluginUtils.getFesaEntityFromProject(project);
		// Any other entity kind, including null, skips everything without a log entry.
		if (entity instanceof DesignClass) {
			FesaDocument d = PluginUtils.getFesaDocumentFromProject(project);

			try {
				// Check if the condition xml is valid
				if (LabConditionUtils.checkConditionXML(d)) {
					LOGGER.info("Generating condition header for {}.", fileName);
					LabConditionUtils.generateConditionHeader(d);
				} else {
					LOGGER.error("{} is not a valid condition file or not in the condition database.", fileName);
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}

		return null;
	}

	/**
	 * Get IFile for current editor window.
	 * 
	 * @param event
	 * @return IFile
	 */
	private IFile getIFileFromEditor(ExecutionEvent event) {
		// The editor input is cast to IFileEditorInput without a check, so the command needs a
		// file-based editor to be active.
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();
		IFile file = input.getFile();
		return file;
	}
}
