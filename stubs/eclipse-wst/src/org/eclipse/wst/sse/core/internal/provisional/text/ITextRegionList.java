// Stand-in for Eclipse WST: the parts of a markup piece of a structured document.
package org.eclipse.wst.sse.core.internal.provisional.text;

/**
 * The parts of a markup piece in their order.
 */
public interface ITextRegionList {

	/**
	 * @return the number of parts
	 */
	int size();

	/**
	 * @param index the index of a part
	 * @return the part
	 */
	ITextRegion get(int index);
}
