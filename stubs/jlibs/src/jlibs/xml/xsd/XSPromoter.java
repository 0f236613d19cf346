// Stand-in for the FESA fork of jlibs (jlibs.xml.xsd): XSInstance, configured by an XSConfiguration, which also
// promotes an existing instance document to a newer version of its schema.
package jlibs.xml.xsd;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import jlibs.core.lang.ImpossibleException;
import jlibs.xml.Namespaces;
import jlibs.xml.sax.XMLDocument;

import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSFacet;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XSPromoter extends XSInstance {

    /** The same plain value for a field on every run: first enumerated value, lower bound of a number, field name. */
    private static final SampleValueGenerator PLAIN_VALUES = new SampleValueGenerator() {
        @Override
        public String generateSampleValue(final XSElementDeclaration element, final XSSimpleTypeDefinition type) {
            return plainValue(type, element.getName());
        }

        @Override
        public String generateSampleValue(final XSAttributeDeclaration attribute, final XSSimpleTypeDefinition type) {
            return plainValue(type, attribute.getName());
        }

        @Override
        public XSTypeDefinition selectSubType(final XSElementDeclaration element) {
            return null;
        }
    };

    public XSPromoter(final XSConfiguration configuration) {
        showContentModel = configuration.showContentModel;
        generateFixedAttributes = configuration.generateFixedAttributes;
        generateOptionalAttributes = configuration.generateOptionalAttributes;
        generateOptionalElements = configuration.generateOptionalElements;
        minimumElementsGenerated = configuration.minimumElementsGenerated;
        maximumElementsGenerated = configuration.maximumElementsGenerated;
        minimumListItemsGenerated = configuration.minimumListItemsGenerated;
        maximumListItemsGenerated = configuration.maximumListItemsGenerated;
        if (!configuration.randomizeValues) {
            sampleValueGenerator = PLAIN_VALUES;
        }
    }

    /**
     * Writes the document oldInstance again, as an instance of the schema xsModel. Every element and attribute that
     * the schema still has keeps its value and its occurrences; content of wildcards is copied as it is. What the
     * schema has and oldInstance lacks is generated as by generate, with plain values unless a sample value generator
     * is set, and no more occurrences of it than the schema requires; what the schema no longer has is left out.
     */
    public void promote(final XSModel xsModel, final Document oldInstance, final XMLDocument doc) {
        Element oldRoot = oldInstance.getDocumentElement();
        XSElementDeclaration root = xsModel.getElementDeclaration(localName(oldRoot), oldRoot.getNamespaceURI());
        if (root == null) {
            throw new IllegalArgumentException("Element " + oldRoot.getNodeName() + " is not found");
        }
        try {
            doc.startDocument();
            doc.declarePrefix(Namespaces.URI_XSI);
            new Promotion(doc).element(root, oldRoot);
            doc.endDocument();
        } catch (SAXException e) {
            throw new ImpossibleException(e);
        }
    }

    /** One run of promote: walks the schema and the old document together. */
    private final class Promotion {

        private final XMLDocument doc;
        private final Deque<XSElementDeclaration> path = new ArrayDeque<>();

        private Promotion(final XMLDocument doc) {
            this.doc = doc;
        }

        /** Writes an element of the declaration, from its old version (null: a new element). */
        private void element(final XSElementDeclaration decl, final Element old) throws SAXException {
            doc.startElement(decl.getNamespace(), decl.getName());
            path.push(decl);
            XSSimpleTypeDefinition simpleType = null;
            if (decl.getTypeDefinition().getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
                simpleType = (XSSimpleTypeDefinition) decl.getTypeDefinition();
            } else {
                XSComplexTypeDefinition complexType = (XSComplexTypeDefinition) decl.getTypeDefinition();
                attributes(complexType, old);
                if (complexType.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_SIMPLE) {
                    simpleType = complexType.getSimpleType();
                } else if (complexType.getParticle() != null) {
                    XSParticle content = complexType.getParticle();
                    particle(content, old == null ? null : new Children(old, content.getTerm()));
                }
            }
            if (simpleType != null) {
                if (old != null) {
                    doc.addText(old.getTextContent());
                } else if (decl.getConstraintType() != XSConstants.VC_NONE) {
                    doc.addText(decl.getValueConstraintValue().getNormalizedValue());
                } else {
                    doc.addText(sampleValue(decl, simpleType));
                }
            }
            path.pop();
            doc.endElement();
        }

        private void attributes(final XSComplexTypeDefinition complexType, final Element old) throws SAXException {
            XSObjectList uses = complexType.getAttributeUses();
            List<String> declared = new ArrayList<>();
            for (int i = 0; i < uses.getLength(); i++) {
                XSAttributeUse use = (XSAttributeUse) uses.item(i);
                XSAttributeDeclaration decl = use.getAttrDeclaration();
                declared.add(decl.getNamespace() + ":" + decl.getName());
                Attr oldAttr = old == null ? null : decl.getNamespace() == null ? old.getAttributeNode(decl.getName())
                        : old.getAttributeNodeNS(decl.getNamespace(), decl.getName());
                String value = null;
                if (oldAttr != null) {
                    value = oldAttr.getValue();
                } else if (use.getConstraintType() == XSConstants.VC_FIXED) {
                    value = Boolean.TRUE.equals(generateFixedAttributes) ? constraintValue(use) : null;
                } else if (use.getConstraintType() == XSConstants.VC_DEFAULT) {
                    value = Boolean.TRUE.equals(generateDefaultAttributes) ? constraintValue(use) : null;
                } else if (use.getRequired() || Boolean.TRUE.equals(generateOptionalAttributes)) {
                    value = sampleValue(decl);
                }
                if (value != null) {
                    doc.addAttribute(decl.getNamespace(), decl.getName(), value);
                }
            }
            XSWildcard wildcard = complexType.getAttributeWildcard();
            if (old != null && wildcard != null) {
                NamedNodeMap oldAttrs = old.getAttributes();
                for (int i = 0; i < oldAttrs.getLength(); i++) {
                    Attr attr = (Attr) oldAttrs.item(i);
                    if (!attr.getName().startsWith("xmlns") && allows(wildcard, attr.getNamespaceURI())
                            && !declared.contains(attr.getNamespaceURI() + ":" + localName(attr))) {
                        doc.addAttribute(attr.getNamespaceURI(), localName(attr), attr.getValue());
                    }
                }
            }
        }

        /**
         * Writes the occurrences of a particle: those the old children give, then new ones up to its minimum (all of
         * them new, as many as generate makes, if there are no old children).
         */
        private void particle(final XSParticle particle, final Children old) throws SAXException {
            XSTerm term = particle.getTerm();
            int max = particle.getMaxOccursUnbounded() ? Integer.MAX_VALUE : particle.getMaxOccurs();
            int count = 0;
            while (old != null && count < max && old.peek() != null && contains(term, old.peek())) {
                int before = old.next;
                term(term, old);
                count++;
                if (old.next == before) {
                    break;
                }
            }
            int wanted = old != null ? particle.getMinOccurs() : repeatCount(particle);
            for (; count < wanted; count++) {
                term(term, term instanceof XSModelGroup ? old : null);
            }
        }

        private void term(final XSTerm term, final Children old) throws SAXException {
            if (term instanceof XSElementDeclaration) {
                element((XSElementDeclaration) term, old == null ? null : old.take());
            } else if (term instanceof XSWildcard) {
                if (old != null) {
                    copy(old.take());
                }
            } else {
                XSModelGroup group = (XSModelGroup) term;
                XSObjectList particles = group.getParticles();
                if (group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE) {
                    // the branch the old children take, else the first one
                    XSParticle chosen = (XSParticle) particles.item(0);
                    for (int i = 0; i < particles.getLength() && old != null && old.peek() != null; i++) {
                        if (contains(((XSParticle) particles.item(i)).getTerm(), old.peek())) {
                            chosen = (XSParticle) particles.item(i);
                            break;
                        }
                    }
                    particle(chosen, old);
                } else {
                    for (int i = 0; i < particles.getLength(); i++) {
                        particle((XSParticle) particles.item(i), old);
                    }
                }
            }
        }

        /** How many occurrences of a particle generate makes, without randomness. */
        private int repeatCount(final XSParticle particle) {
            int max = particle.getMaxOccursUnbounded() ? Integer.MAX_VALUE : particle.getMaxOccurs();
            if (particle.getMinOccurs() == 0 && (particle.getTerm() instanceof XSElementDeclaration)
                    && Collections.frequency(path, particle.getTerm()) > maximumRecursionDepth) {
                return 0;
            }
            if (particle.getMinOccurs() == 0 && max == 1) {
                return Boolean.TRUE.equals(generateOptionalElements) ? 1 : 0;
            }
            return Math.max(particle.getMinOccurs(), Math.min(max, minimumElementsGenerated));
        }

        /** Copies an element of wildcard content. */
        private void copy(final Element element) throws SAXException {
            doc.startElement(element.getNamespaceURI(), localName(element));
            NamedNodeMap attrs = element.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr) attrs.item(i);
                if (!attr.getName().startsWith("xmlns")) {
                    doc.addAttribute(attr.getNamespaceURI(), localName(attr), attr.getValue());
                }
            }
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    copy((Element) child);
                } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    doc.addText(child.getNodeValue());
                } else if (child.getNodeType() == Node.COMMENT_NODE) {
                    doc.addComment(child.getNodeValue());
                }
            }
            doc.endElement();
        }
    }

    /** The child elements of an old element that a content model has, and the next one to be written. */
    private static final class Children {

        private final List<Element> elements = new ArrayList<>();
        private int next;

        private Children(final Element parent, final XSTerm content) {
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && contains(content, (Element) child)) {
                    elements.add((Element) child);
                }
            }
        }

        private Element peek() {
            return next < elements.size() ? elements.get(next) : null;
        }

        private Element take() {
            return elements.get(next++);
        }
    }

    private String sampleValue(final XSElementDeclaration decl, final XSSimpleTypeDefinition type) {
        String value = sampleValueGenerator == null ? null : sampleValueGenerator.generateSampleValue(decl, type);
        return value != null ? value : plainValue(type, decl.getName());
    }

    private String sampleValue(final XSAttributeDeclaration decl) {
        XSSimpleTypeDefinition type = decl.getTypeDefinition();
        String value = sampleValueGenerator == null ? null : sampleValueGenerator.generateSampleValue(decl, type);
        return value != null ? value : plainValue(type, decl.getName());
    }

    private static String constraintValue(final XSAttributeUse use) {
        return use.getValueConstraintValue().getNormalizedValue();
    }

    /** Whether a term can hold an element of this name. */
    private static boolean contains(final XSTerm term, final Element element) {
        if (term instanceof XSElementDeclaration) {
            XSElementDeclaration decl = (XSElementDeclaration) term;
            return decl.getName().equals(localName(element))
                    && Objects.equals(decl.getNamespace(), element.getNamespaceURI());
        }
        if (term instanceof XSWildcard) {
            return allows((XSWildcard) term, element.getNamespaceURI());
        }
        XSObjectList particles = ((XSModelGroup) term).getParticles();
        for (int i = 0; i < particles.getLength(); i++) {
            if (contains(((XSParticle) particles.item(i)).getTerm(), element)) {
                return true;
            }
        }
        return false;
    }

    private static boolean allows(final XSWildcard wildcard, final String namespace) {
        StringList namespaces = wildcard.getNsConstraintList();
        switch (wildcard.getConstraintType()) {
            case XSWildcard.NSCONSTRAINT_LIST:
                return namespaces.contains(namespace);
            case XSWildcard.NSCONSTRAINT_NOT:
                return namespace != null && !namespaces.contains(namespace);
            default:
                return true;
        }
    }

    private static String localName(final Node node) {
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static String plainValue(final XSSimpleTypeDefinition type, final String name) {
        if (type.getVariety() == XSSimpleTypeDefinition.VARIETY_LIST) {
            return plainValue(type.getItemType(), name);
        }
        if (type.getVariety() == XSSimpleTypeDefinition.VARIETY_UNION) {
            return plainValue((XSSimpleTypeDefinition) type.getMemberTypes().item(0), name);
        }
        List<String> enums = XSUtil.getEnumeratedValues(type);
        if (!enums.isEmpty()) {
            return enums.get(0);
        }
        XSSimpleTypeDefinition builtIn = type;
        while (!Namespaces.URI_XSD.equals(builtIn.getNamespace())) {
            builtIn = (XSSimpleTypeDefinition) builtIn.getBaseType();
        }
        String builtInName = builtIn.getName().toLowerCase();
        if ("boolean".equals(builtInName)) {
            return "false";
        }
        if (type.getNumeric()) {
            XSFacet minimum = facet(type, XSSimpleTypeDefinition.FACET_MININCLUSIVE);
            if (minimum != null) {
                return minimum.getLexicalFacetValue();
            }
            return builtInName.startsWith("positive") ? "1" : builtInName.startsWith("negative") ? "-1" : "0";
        }
        return name;
    }

    private static XSFacet facet(final XSSimpleTypeDefinition type, final int kind) {
        XSObjectList facets = type.getFacets();
        for (int i = 0; i < facets.getLength(); i++) {
            if (((XSFacet) facets.item(i)).getFacetKind() == kind) {
                return (XSFacet) facets.item(i);
            }
        }
        return null;
    }
}
