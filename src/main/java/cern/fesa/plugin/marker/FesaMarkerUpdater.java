/*
 * Keeps the character range of FESA markers in step with editing: the editor passes the position
 * it tracked for the marker, and this writes its offset and offset plus length back as CHAR_START
 * and CHAR_END. A null position changes nothing.
 */
package cern.fesa.plugin.marker;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.texteditor.IMarkerUpdater;

public class FesaMarkerUpdater implements IMarkerUpdater {

	@Override
	public String getMarkerType() {
		return FesaMarker.TYPE;
	}

	@Override
	public String[] getAttribute() {
		return null;
	}

	@Override
	public boolean updateMarker(IMarker marker, IDocument document, Position position) {
		try {
			if (position != null) {
				int start = position.getOffset();
				// End is exclusive, so offset 10 and length 4 give the range 10 to 14.
				int end= position.getOffset() + position.getLength();
				marker.setAttribute(IMarker.CHAR_START, start);
				marker.setAttribute(IMarker.CHAR_END, end);
			}
			return true;
		}
		catch (CoreException e) {
			// False reports that the marker's attributes could not be written.
			return false;
		}

	}
}
