// Stand-in for Eclipse WST: the content model read from an XML schema with org.eclipse.xsd.
package org.eclipse.wst.xsd.contentmodel.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.wst.xml.core.internal.contentmodel.CMAttributeDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMContent;
import org.eclipse.wst.xml.core.internal.contentmodel.CMDocument;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMGroup;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNamedNodeMap;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDConstraint;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDEnumerationFacet;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds content models from XML schemas: the nodes are adapters of the schema components (element declarations
 * with the occurrences of their particle, attribute uses, model groups).
 */
public class XSDImpl {

	private static final Logger LOGGER = LoggerFactory.getLogger(XSDImpl.class);

	/**
	 * @param uri the URI of a schema
	 * @return the content model of the schema, or null if the schema cannot be read
	 */
	public static CMDocument buildCMDocument(String uri) {
		try {
			ResourceSet resourceSet = new ResourceSetImpl();
			resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XSDResourceFactoryImpl());
			XSDResourceImpl resource = (XSDResourceImpl) resourceSet.getResource(URI.createURI(uri), true);
			return resource.getSchema() == null ? null : new XSDSchemaAdapter(resource.getSchema());
		} catch (RuntimeException e) {
			LOGGER.warn("Could not read the schema {}: {}", uri, e.getMessage());
			return null;
		}
	}

	/**
	 * @param node the declaration of an element or attribute
	 * @return the values its simple type allows (enumeration or boolean), empty if the type does not restrict them
	 */
	public static String[] getEnumeratedValues(CMNode node) {
		XSDTypeDefinition type = null;
		if (node instanceof XSDElementDeclarationAdapter) {
			type = ((XSDElementDeclarationAdapter) node).declaration.getTypeDefinition();
		} else if (node instanceof XSDAttributeUseAdapter) {
			type = ((XSDAttributeUse) ((XSDAttributeUseAdapter) node).getTarget()).getAttributeDeclaration()
					.getResolvedAttributeDeclaration().getTypeDefinition();
		}
		if (!(type instanceof XSDSimpleTypeDefinition)) {
			return new String[0];
		}
		XSDSimpleTypeDefinition simpleType = (XSDSimpleTypeDefinition) type;
		XSDEnumerationFacet facet = simpleType.getEffectiveEnumerationFacet();
		if (facet != null) {
			List<String> values = new ArrayList<String>();
			for (Object value : facet.getValue()) {
				values.add(String.valueOf(value));
			}
			return values.toArray(new String[values.size()]);
		}
		XSDSimpleTypeDefinition primitive = simpleType.getPrimitiveTypeDefinition();
		if (primitive != null && "boolean".equals(primitive.getName())) {
			return new String[] { "true", "false" };
		}
		return new String[0];
	}

	/** A named map of content model nodes. */
	private static final class NamedNodeMap implements CMNamedNodeMap {
		private final Map<String, CMNode> nodes = new LinkedHashMap<String, CMNode>();

		@Override
		public int getLength() {
			return nodes.size();
		}

		@Override
		public CMNode item(int index) {
			return new ArrayList<CMNode>(nodes.values()).get(index);
		}

		@Override
		public CMNode getNamedItem(String name) {
			return nodes.get(name);
		}
	}

	/**
	 * The content model of a schema.
	 */
	public static class XSDSchemaAdapter extends AdapterImpl implements CMDocument {
		private final Map<Object, CMNode> adapters = new HashMap<Object, CMNode>();

		XSDSchemaAdapter(XSDSchema schema) {
			setTarget(schema);
		}

		@Override
		public String getNodeName() {
			return ((XSDSchema) getTarget()).getSchemaLocation();
		}

		@Override
		public int getNodeType() {
			return DOCUMENT;
		}

		@Override
		public CMNamedNodeMap getElements() {
			NamedNodeMap map = new NamedNodeMap();
			for (XSDElementDeclaration e : ((XSDSchema) getTarget()).getElementDeclarations()) {
				map.nodes.put(e.getName(), adapt(e, e));
			}
			return map;
		}

		/**
		 * @return the one adapter of an element particle (or global element declaration), model group particle or
		 *         attribute use
		 */
		synchronized CMNode adapt(Object key, Object component) {
			CMNode adapter = adapters.get(key);
			if (adapter == null) {
				XSDParticle particle = key instanceof XSDParticle ? (XSDParticle) key : null;
				if (component instanceof XSDElementDeclaration) {
					adapter = new XSDElementDeclarationAdapter(this, particle, (XSDElementDeclaration) component);
				} else if (component instanceof XSDModelGroup) {
					adapter = new XSDModelGroupAdapter(this, particle, (XSDModelGroup) component);
				} else if (component instanceof XSDAttributeUse) {
					adapter = new XSDAttributeUseAdapter((XSDAttributeUse) component);
				}
				adapters.put(key, adapter);
			}
			return adapter;
		}

		CMContent adapt(XSDParticle particle) {
			return (CMContent) adapt(particle, particle.getTerm());
		}
	}

	/**
	 * A part of a content: the particle of an element declaration or model group.
	 */
	abstract static class XSDParticleAdapter extends AdapterImpl implements CMContent {
		protected final XSDSchemaAdapter schema;
		private final XSDParticle particle;

		XSDParticleAdapter(XSDSchemaAdapter schema, XSDParticle particle, Object component) {
			this.schema = schema;
			this.particle = particle;
			setTarget((org.eclipse.emf.common.notify.Notifier) component);
		}

		@Override
		public int getMinOccur() {
			return particle == null ? 1 : particle.getMinOccurs();
		}

		@Override
		public int getMaxOccur() {
			return particle == null ? 1 : particle.getMaxOccurs();
		}
	}

	/**
	 * The declaration of an element; its key is the schema's element declaration (references resolved).
	 */
	public static class XSDElementDeclarationAdapter extends XSDParticleAdapter implements CMElementDeclaration {
		private final XSDElementDeclaration declaration;

		XSDElementDeclarationAdapter(XSDSchemaAdapter schema, XSDParticle particle, XSDElementDeclaration declaration) {
			super(schema, particle, declaration);
			this.declaration = declaration.getResolvedElementDeclaration();
		}

		/**
		 * @return the schema's element declaration
		 */
		public Object getKey() {
			return declaration;
		}

		@Override
		public String getNodeName() {
			return declaration.getName();
		}

		@Override
		public int getNodeType() {
			return ELEMENT_DECLARATION;
		}

		@Override
		public CMNamedNodeMap getAttributes() {
			NamedNodeMap map = new NamedNodeMap();
			if (declaration.getTypeDefinition() instanceof XSDComplexTypeDefinition) {
				for (XSDAttributeUse use : ((XSDComplexTypeDefinition) declaration.getTypeDefinition()).getAttributeUses()) {
					CMNode adapter = schema.adapt(use, use);
					map.nodes.put(adapter.getNodeName(), adapter);
				}
			}
			return map;
		}

		@Override
		public CMContent getContent() {
			if (declaration.getTypeDefinition() instanceof XSDComplexTypeDefinition) {
				Object content = ((XSDComplexTypeDefinition) declaration.getTypeDefinition()).getContentType();
				if (content instanceof XSDParticle) {
					return schema.adapt((XSDParticle) content);
				}
			}
			return null;
		}
	}

	/**
	 * A sequence, choice or all group.
	 */
	public static class XSDModelGroupAdapter extends XSDParticleAdapter implements CMGroup {

		XSDModelGroupAdapter(XSDSchemaAdapter schema, XSDParticle particle, XSDModelGroup group) {
			super(schema, particle, group);
		}

		@Override
		public String getNodeName() {
			return ((XSDModelGroup) getTarget()).getCompositor().getName();
		}

		@Override
		public int getNodeType() {
			return GROUP;
		}

		@Override
		public int getOperator() {
			XSDCompositor compositor = ((XSDModelGroup) getTarget()).getCompositor();
			if (compositor == XSDCompositor.CHOICE_LITERAL) {
				return CHOICE;
			}
			return compositor == XSDCompositor.ALL_LITERAL ? ALL : SEQUENCE;
		}

		@Override
		public List<CMContent> getChildNodes() {
			List<CMContent> result = new ArrayList<CMContent>();
			for (XSDParticle particle : ((XSDModelGroup) getTarget()).getParticles()) {
				CMContent content = schema.adapt(particle);
				if (content != null) {
					result.add(content);
				}
			}
			return Collections.unmodifiableList(result);
		}
	}

	/**
	 * The use of an attribute in a complex type; its target is the schema's attribute use.
	 */
	public static class XSDAttributeUseAdapter extends AdapterImpl implements CMAttributeDeclaration {

		XSDAttributeUseAdapter(XSDAttributeUse use) {
			setTarget(use);
		}

		@Override
		public String getNodeName() {
			return ((XSDAttributeUse) getTarget()).getAttributeDeclaration().getResolvedAttributeDeclaration().getName();
		}

		@Override
		public int getNodeType() {
			return ATTRIBUTE_DECLARATION;
		}

		@Override
		public boolean isRequired() {
			return ((XSDAttributeUse) getTarget()).isRequired();
		}

		@Override
		public String getDefaultValue() {
			XSDAttributeUse use = (XSDAttributeUse) getTarget();
			if (use.getConstraint() == XSDConstraint.FIXED_LITERAL || use.getConstraint() == XSDConstraint.DEFAULT_LITERAL) {
				return use.getLexicalValue();
			}
			return null;
		}
	}
}
