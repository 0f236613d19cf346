/*
 * Uploads an HTML file to a documentation server through the lab release manager. retrieveHTMLFile
 * finds the file either from the first IFile in a context-menu selection or from the active
 * editor, whether that editor holds a workspace file or shows a web page. execute then resolves
 * the file's canonical path and calls upload2Server, logging success or failure together with the
 * documentation URL.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.release.LabReleaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadHandler extends BaseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(UploadHandler.class);


	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		File f = retrieveHTMLFile(event);
		if (f == null) {
			LOGGER.error("Could not find HTML file to upload.");
			return null;
		}

		// When getCanonicalPath fails, the error is logged and the upload still runs with this
		// empty path.
		String path = "";
		try {
			path = f.getCanonicalPath();
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}

		LOGGER.trace("HTML file: " + path);
		// The service is cast to LabReleaseManager, so the registered ReleaseManager must be of
		// that type.
		ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
		if (((LabReleaseManager) releaseManager).upload2Server(path, true)) {
			LOGGER.info("Upload of {} to {} successful.", path, ((LabReleaseManager) releaseManager).getDocumentationUrl());
		} else {
			LOGGER.info("Upload of {} to {} NOT successful.", path, ((LabReleaseManager) releaseManager).getDocumentationUrl());
		}

		return null;
	}

	/**
	 * Retrieves the selected HTML file for the upload event.
	 * 
	 * @param event
	 * @return File
	 */
	private File retrieveHTMLFile(ExecutionEvent event) {
		Object trigger = event.getTrigger();
		// Any trigger that is not an SWT Event yields null.
		if (trigger instanceof Event) {
			Event ev = (Event) trigger;
			if (ev.widget instanceof MenuItem) {
				// get selected files instead of opened file
				IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getActiveMenuSelection(event);
				Iterator<?> iterator = selection.toList().iterator();
				// Only the first IFile in the selection is used; other elements are skipped, and a
				// selection without files yields null.
				while (iterator.hasNext()) {
					Object o = iterator.next();
					if (o instanceof IFile) {
						IFile f = (IFile) o;
						// getRawLocation gives the file-system location, which is made absolute
						// and converted to a java.io.File.
						return f.getRawLocation().makeAbsolute().toFile();
					}
				}
			} else {
				IEditorPart editor = HandlerUtil.getActiveEditor(event);
				if (editor.getEditorInput() instanceof IFileEditorInput) {
					IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();
					return input.getFile().getRawLocation().makeAbsolute().toFile();
				} else if (editor.getEditorInput() instanceof WebBrowserEditorInput) {
					WebBrowserEditorInput input = (WebBrowserEditorInput) editor.getEditorInput();
					ResourcesPlugin.getWorkspace();
					try {
						return URIUtil.toFile(URIUtil.toURI(input.getURL()));
					} catch (URISyntaxException e) {
						LOGGER.error(e.getMessage());
					}
				}
			}
		}
		return null;
	}

}
