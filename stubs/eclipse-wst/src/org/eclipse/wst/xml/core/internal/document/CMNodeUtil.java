// Stand-in for Eclipse WST: finds the content model declaration of a DOM element.
package org.eclipse.wst.xml.core.internal.document;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.w3c.dom.Element;

/**
 * Finds declarations of nodes of structured models.
 */
public final class CMNodeUtil {

	private CMNodeUtil() {
	}

	/**
	 * @param element an element
	 * @return its declaration, or null if the element belongs to no structured model or its schema does not declare it
	 */
	public static CMElementDeclaration getElementDeclaration(Element element) {
		if (!(element.getOwnerDocument() instanceof DocumentImpl)) {
			return null;
		}
		ModelQuery modelQuery = ModelQueryUtil.getModelQuery(((DocumentImpl) element.getOwnerDocument()).getModel());
		return modelQuery == null ? null : modelQuery.getCMElementDeclaration(element);
	}
}
