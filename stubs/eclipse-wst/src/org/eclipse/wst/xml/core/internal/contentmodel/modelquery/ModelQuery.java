// Stand-in for Eclipse WST: answers what the content model of a document allows at a node.
package org.eclipse.wst.xml.core.internal.contentmodel.modelquery;

import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers from the content model (the schema) of a document which children, attributes and values a node allows.
 */
public interface ModelQuery {

	int EDIT_MODE_UNCONSTRAINED = 0;
	int EDIT_MODE_CONSTRAINED_LENIENT = 1;
	int EDIT_MODE_CONSTRAINED_STRICT = 2;

	int INCLUDE_ATTRIBUTES = 1;
	int INCLUDE_CHILD_NODES = 2;

	int VALIDITY_NONE = 0;
	int VALIDITY_PARTIAL = 1;
	int VALIDITY_STRICT = 2;

	/**
	 * @return how strictly edits follow the content model, one of the EDIT_MODE constants
	 */
	int getEditMode();

	/**
	 * @param element an element
	 * @return its declaration, or null if the content model does not declare it
	 */
	CMElementDeclaration getCMElementDeclaration(Element element);

	/**
	 * @param node an element or attribute
	 * @return its declaration, or null
	 */
	CMNode getCMNode(Node node);

	/**
	 * @param element an element
	 * @param declaration its declaration
	 * @param includeOptions {@link #INCLUDE_ATTRIBUTES} and/or {@link #INCLUDE_CHILD_NODES}
	 * @return the declarations of the attributes and/or children the element may have
	 */
	List<CMNode> getAvailableContent(Element element, CMElementDeclaration declaration, int includeOptions);

	/**
	 * @param parent an element
	 * @param declaration the declaration of an element or attribute
	 * @param index the index among the parent's child nodes where an element would go
	 * @param validityChecking one of the VALIDITY constants; with {@link #VALIDITY_STRICT} the children must keep an
	 *            order and number the content model allows (missing required children left aside)
	 * @return whether the content model allows the insertion
	 */
	boolean canInsert(Element parent, CMNode declaration, int index, int validityChecking);

	/**
	 * @param nodes nodes
	 * @param validityChecking one of the VALIDITY constants; with {@link #VALIDITY_STRICT} required attributes and
	 *            the last required occurrences of an element may not go
	 * @return whether the content model allows removing all of them
	 */
	boolean canRemove(List<?> nodes, int validityChecking);

	/**
	 * @param element an element
	 * @param declaration the declaration of the element or of one of its attributes
	 * @return the values the content model allows (enumeration, boolean), empty if it does not restrict them
	 */
	String[] getPossibleDataTypeValues(Element element, CMNode declaration);

	/**
	 * @return the manager of the content models
	 */
	CMDocumentManager getCMDocumentManager();
}
