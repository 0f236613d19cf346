package cern.fesa.plugin.core;

import java.util.Collections;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.document.CMNodeUtil;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDIdentityConstraintDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.w3c.dom.Element;

/**
 * All members are static helpers that map a DOM element to the XSD declaration behind its content
 * model.
 */
public abstract class SchemaHelper {

	/**
	 * Returns the XSD definition of a DOM Element. This method retrieves the
	 * element declaration which in turn has a type definition, and returns it.
	 * 
	 * @param element
	 * @return
	 */
	public static XSDTypeDefinition getElementTypeDefinition(Element element) {
		CMElementDeclaration elemDecl = CMNodeUtil.getElementDeclaration(element);
		// Only declarations backed by an XSD schema are adapted this way; any other declaration,
		// or none at all, gives null.
		if (elemDecl instanceof XSDImpl.XSDElementDeclarationAdapter) {
			XSDImpl.XSDElementDeclarationAdapter xsdElemAdapt = (XSDImpl.XSDElementDeclarationAdapter) elemDecl;
			// The adapter's key holds the underlying XSD element declaration.
			XSDElementDeclaration xsdElementDecl = (XSDElementDeclaration) xsdElemAdapt.getKey();
			return xsdElementDecl.getTypeDefinition();
		}
		return null;
	}

	public static boolean isElementOfXSDType(Element element, String xsdTypeName) {
		XSDTypeDefinition typeDef = getElementTypeDefinition(element);
		// Anonymous types have no name, so they never match.
		if (typeDef != null && typeDef.getName() != null && typeDef.getName().equals(xsdTypeName)) { // XXX: what about the namespace? 
			return true;
		}
		return false;
	}
	
	/**
	 * Retrieves element declaration, from which it reads the
	 * IdentityConstraintDefinitions
	 * 
	 * @param element
	 * @return
	 */
	public static List<XSDIdentityConstraintDefinition> findIdentityConstraints(
			Element element) {
		CMElementDeclaration elemDecl = CMNodeUtil.getElementDeclaration(element);
		if (elemDecl instanceof XSDImpl.XSDElementDeclarationAdapter) {
			XSDImpl.XSDElementDeclarationAdapter xsdElemAdapt = (XSDImpl.XSDElementDeclarationAdapter) elemDecl;
			XSDElementDeclaration xsdElementDecl = (XSDElementDeclaration) xsdElemAdapt.getKey();
			// Resolving follows an element reference to the declaration it points to.
			List<XSDIdentityConstraintDefinition> constraints = xsdElementDecl.getResolvedElementDeclaration().getIdentityConstraintDefinitions();
			constraints.addAll(xsdElementDecl.getResolvedElementDeclaration()
					.getIdentityConstraintDefinitions());
			return constraints;
		}
		// An empty, immutable list rather than null, so callers can iterate without checking.
		return Collections.emptyList();
	}

	/**
	 * Finds the constraint by name by stepping the element's identity
	 * constraints. Returns null if not found.
	 * 
	 * @param element
	 * @param constraintName
	 * @return
	 */
	public static XSDIdentityConstraintDefinition findIdentityConstraint(
			Element element, String constraintName) {
		List<XSDIdentityConstraintDefinition> constraints = findIdentityConstraints(element);
		for (XSDIdentityConstraintDefinition c : constraints) {
			if (c.getName().equals(constraintName)) {
				return c;
			}
		}
		// Also reached when the element has no XSD declaration.
		return null;
	}
}
