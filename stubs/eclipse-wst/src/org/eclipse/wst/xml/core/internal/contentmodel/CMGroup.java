// Stand-in for Eclipse WST: a sequence, choice or all group of a content model.
package org.eclipse.wst.xml.core.internal.contentmodel;

import java.util.List;

/**
 * A group of contents.
 */
public interface CMGroup extends CMContent {

	int ALL = 1;
	int CHOICE = 2;
	int SEQUENCE = 3;

	/**
	 * @return how the parts combine: {@link #ALL}, {@link #CHOICE} or {@link #SEQUENCE}
	 */
	int getOperator();

	/**
	 * @return the parts in their order
	 */
	List<CMContent> getChildNodes();
}
