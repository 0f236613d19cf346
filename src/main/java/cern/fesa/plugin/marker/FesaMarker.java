/*
 * Turns a FesaDocumentError into a workspace marker of the plugin's own type, carrying the error's
 * message, line number and severity. The INFO and WARNING levels map to the matching marker
 * severities, and any other level becomes an error. When a DOM node is given, its start and end
 * offsets also become the marker's character range.
 */
package cern.fesa.plugin.marker;

import cern.fesa.model.document.FesaDocumentError;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.xml.core.internal.document.NodeImpl;

public abstract class FesaMarker {

	public static final String TYPE = "cern.fesa.plugin.marker";
	public static final String NODE_ATTR = "node";

	public static IMarker create(IFile file, FesaDocumentError error, NodeImpl node) throws CoreException {
		IMarker marker = create(file, error);
		// Without a node only LINE_NUMBER is set, so the marker has no character range.
		if (node != null) {
			marker.setAttribute(IMarker.CHAR_START, node.getStartOffset());
			marker.setAttribute(IMarker.CHAR_END, node.getEndOffset());
		}
		return marker;
	}

	public static IMarker create(IFile file, FesaDocumentError error) throws CoreException {
		IMarker marker = file.createMarker(TYPE);
		marker.setAttribute(IMarker.MESSAGE, error.message);
		marker.setAttribute(IMarker.LINE_NUMBER, error.lineNumber);
		switch (error.level) {
		case INFO:
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
			break;
		case WARNING:
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			break;
		default:
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		}

		return marker;
	}
}
