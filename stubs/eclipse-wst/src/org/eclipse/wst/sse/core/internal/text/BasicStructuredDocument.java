// Stand-in for Eclipse WST: the text of a structured model.
package org.eclipse.wst.sse.core.internal.text;

import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.xml.core.internal.parser.XMLSourceParser;

/**
 * A text document whose markup pieces are found by the XML source parser when asked for.
 */
public class BasicStructuredDocument extends Document implements IStructuredDocument {

	/**
	 * @param text the initial text
	 */
	public BasicStructuredDocument(String text) {
		super(text);
	}

	@Override
	public String getText() {
		return get();
	}

	@Override
	public IStructuredDocumentRegion[] getStructuredDocumentRegions() {
		List<StructuredDocumentRegion> regions = XMLSourceParser.parse(get());
		return regions.toArray(new IStructuredDocumentRegion[regions.size()]);
	}
}
