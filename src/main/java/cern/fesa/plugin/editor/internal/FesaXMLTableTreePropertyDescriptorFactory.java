package cern.fesa.plugin.editor.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocumentRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegion;
import org.eclipse.wst.sse.core.internal.provisional.text.ITextRegionList;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNamedNodeMap;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.document.AttrImpl;
import org.eclipse.wst.xml.core.internal.document.CMNodeUtil;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.eclipse.wst.xml.ui.internal.properties.EnumeratedStringPropertyDescriptor;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreePropertyDescriptorFactory;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDConstraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class adapts the {@link XMLTableTreePropertyDescriptorFactory} provided by eclipse for the needs of the FESA
 * editor.<br>
 * As result of this the property view in the editor will complete the properties as follows:<br>
 * <ul>
 * <li>the keys that can be referenced are provided as possible values for the <i>ref</i> property.</li>
 * <li>class references and device configurations get their possible values offered.</li>
 * <li>for an attribute with <i>fixedLiteral</i> set, the value fixed in the schema will be provided.</li>
 * </ul>
 */
@SuppressWarnings("restriction")
public class FesaXMLTableTreePropertyDescriptorFactory extends XMLTableTreePropertyDescriptorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(FesaXMLTableTreePropertyDescriptorFactory.class);

    /**
     * The FEC name selects the test subdirectory in matchObjectToContent.
     */
    private final String FEC_NAME_TAG = "fec-name";

    /**
     * The directory in which a test resource can be found when a test is run. This is not used outside tests.
     */
    private String testDirectory;

    /**
     * Sets the directory of a test in order to find test resources. This method should only be used for tests!
     * @param testDirectory The path to the test resources.
     */
    public void setTestDirectory(String testDirectory) {
        this.testDirectory = testDirectory;
    }

    @Override
    protected IPropertyDescriptor createPropertyDescriptorHelper(String name, Element element, CMNode cmNode) {
        Collection<String> values = null;
        try {
            String elementTag = element.getTagName();
            if (FesaAutocompleteHelper.isKeyReference(elementTag, name)) {
                values = FesaAutocompleteHelper.getPossibleRefValues(element);
            } else if (FesaAutocompleteHelper.isClassReference(element)) {
                values = FesaAutocompleteHelper.getPossibleDesignClassHeaderValues(element);
            } else if (FesaAutocompleteHelper.isDeviceConfiguration(element)) {
                values = FesaAutocompleteHelper.getPossibleDeviceConfigurationValues(element);
            } else if (cmNode instanceof XSDImpl.XSDAttributeUseAdapter) {
                // an attribute with a fixed value has no enumeration type in the schema, so the fixed value is
                // offered as the only possible value
                final XSDImpl.XSDAttributeUseAdapter adapter = (XSDImpl.XSDAttributeUseAdapter) cmNode;
                Notifier target = adapter.getTarget();
                if (target instanceof XSDAttributeUse) {
                    XSDAttributeUse attrUse = (XSDAttributeUse) target;
                    if (attrUse.getConstraint() == XSDConstraint.FIXED_LITERAL) {
                        values = Collections.singletonList(attrUse.getLexicalValue());
                    }
                }
            }
        } catch (FesaException e) {
            // A lookup failure is only logged, and the default descriptor is then used.
            LOGGER.error(e.getMessage());
        }

        // An empty list also falls back to the default descriptor, so an empty drop-down is never
        // offered.
        if (values != null && !values.isEmpty()) {
            return new EnumeratedStringPropertyDescriptor(name, name, values.toArray(new String[values.size()]));
        }
        return super.createPropertyDescriptorHelper(name, element, cmNode);
    }

    /**
     * Here the passed object is analysed and correct context information is passed to the methods that are able to
     * determine the possible values to display for that property.
     *
     */
    @Override
    public IPropertyDescriptor createPropertyDescriptor(Object object) {

        // Structured-model nodes go straight to the default factory.
        if ((object instanceof AttrImpl) || (object instanceof ElementImpl)) {
            return super.createPropertyDescriptor(object);
        }
        // if an element is selected in the design view
        else if (object instanceof ElementImpl) {
            // get the name of the node
            final Element element = (ElementImpl) object;
            final String elementTag = element.getNodeName();
            final Node node = element;
            return matchObjectToContent(element.getOwnerDocument(), node.getParentNode(), elementTag, "");
        }
        // if an attribute is selected in the design view
        else if (object instanceof org.apache.xerces.dom.AttrImpl) {
            // A plain Xerces attribute is resolved against the matching element of a structured
            // model of the instance file.
            final Attr attr = (org.apache.xerces.dom.AttrImpl) object;
            final String elementTag = attr.getOwnerElement().getNodeName();
            final String attributeName = attr.getNodeName();

            return matchObjectToContent(attr.getOwnerDocument(), attr.getOwnerElement(), elementTag, attributeName);
        }
        return super.createPropertyDescriptor(object);
    }

    /**
     * Looks up the matching element in the first instance document of the FEC and creates the property descriptor
     * for it or for the given attribute.
     * @param doc the document containing the selected object
     * @param node the node whose xpath determines the device instance
     * @param elementTag the tag name of the element to find
     * @param attributeName the attribute name, or an empty string for the element itself
     * @return the property descriptor, or null if none could be determined
     */
    protected IPropertyDescriptor matchObjectToContent(Document doc, Node node, String elementTag,
            String attributeName) {
        // These are kept outside the try so that finally releases exactly what was acquired.
        IDocumentProvider connectedProvider = null;
        Object connectedElement = null;
        IStructuredModel model = null;
        try {
            final FesaEntity entity = FesaEntityFactory.newFesaEntity(doc);
            final Document document = entity.getXmlDocument();

            // the xpath of the node
            String xpath = XmlUtils.xPathFromNode(node);

            // determine the fec's name while in tests in order to find the test data files
            String fecDirectory = testDirectory + File.separator;
            // The FEC subdirectory is appended only when the document holds exactly one fec-name.
            // Otherwise the test directory itself is searched.
            NodeList nl = document.getElementsByTagName(FEC_NAME_TAG);
            if (nl.getLength() == 1) {
                fecDirectory += nl.item(0).getTextContent();
            }

            List<File> instances = PluginUtils.findInstanceFiles(new File(fecDirectory));
            // Without instance files there is no descriptor.
            if (instances == null || instances.size() <= 0) {
                LOGGER.trace("No instance documents could be found in " + fecDirectory);
                return null;
            }
            // Only the first instance file found is used.
            File instance = instances.get(0);

            final FesaDocument fd = new FesaDocument(instance);

            // Create a new instance document
            IDocument iDocument = null;
            IDocumentProvider provider = new TextFileDocumentProvider();

            provider.connect(PluginUtils.convertFesaDocumentToIFile(fd));
            // This is recorded only after connect succeeds, so finally disconnects only a
            // connected provider.
            connectedProvider = provider;
            connectedElement = PluginUtils.convertFesaDocumentToIFile(fd);
            iDocument = provider.getDocument(PluginUtils.convertFesaDocumentToIFile(fd));

            if (iDocument instanceof IStructuredDocument) {
                // getModelForEdit is paired with releaseFromEdit in finally, and beginRecording
                // with endRecording below.
                model = StructuredModelManager.getModelManager().getModelForEdit((IStructuredDocument) iDocument);
                model.beginRecording(this);
            }

            // determine the index of the device instance we need
            int deviceInstanceIndex = 0;
            // The number comes from the first step containing "device-instance", so
            // "device-instance[2]" gives 2. Without such a step the index stays 0.
            final String[] x = xpath.split("/");
            for (int k = 0; k < x.length; k++) {
                String sub = x[k];

                if (sub.contains("device-instance")) {
                    deviceInstanceIndex = Integer.valueOf(sub.substring(sub.indexOf("[") + 1, sub.indexOf("]")));
                    break;
                }
            }

            int offset = 0;
            int deviceInstanceIndexCounter = 0;
            final IStructuredDocumentRegion[] sdRegions = model.getStructuredDocument().getStructuredDocumentRegions();

            // get the deviceinstance index as it is present in the instance doc
            for (int i = 0; i < sdRegions.length; i++) {
                IStructuredDocumentRegion region = sdRegions[i];

                if (getRegionName(model, region).equals(elementTag)) {
                    // at the index of the deviceinstance we selected the node
                    if (deviceInstanceIndexCounter == deviceInstanceIndex) {
                        offset = region.getStart();
                        break;
                    }
                } else {
                    // count the device instances opened so far
                    if (region.getText().contains("device-instance") && !region.getText().contains("/device-instance")) {
                        deviceInstanceIndexCounter++;
                    }
                }
            }

            if (model != null) {
                model.endRecording(this);
            }

            // An offset of 0 stands for "not found".
            if (offset > 0) {
                // we found the offset of the object in the text representation of the document (or at least something
                // near it, so let's try to find out which object exactly was selected
                final IDOMNode idomnode = (IDOMNode) model.getIndexedRegion(offset);
                if (idomnode.getNodeName().equals(elementTag)) {
                    final CMElementDeclaration elemDecl = CMNodeUtil.getElementDeclaration((Element) idomnode);

                    // it is a simple attribute
                    if (!attributeName.isEmpty()) {
                        // The attribute is looked up by name in the element declaration. An
                        // undeclared attribute gives null.
                        final CMNamedNodeMap attrs = elemDecl.getAttributes();
                        for (int j = 0; j < attrs.getLength(); j++) {
                            final CMNode attr = attrs.item(j);
                            if (attr.getNodeName().equals(attributeName)) {
                                return createPropertyDescriptorHelper(attr.getNodeName(), (Element) idomnode, attr);
                            }
                        }
                        return null;
                    } else {
                        // in this case we have an ElementImpl instance
                        final CMNode content = elemDecl.getContent();
                        return createPropertyDescriptorHelper(elemDecl.getNodeName(), (Element) idomnode, content);
                    }
                }
            } else {
                // we could not find the location
                LOGGER.trace("Offset for element location could not be determined.");
            }
            return null;
        } catch (final Exception e) {
            // Any failure is logged and null is returned. finally still releases the model and
            // disconnects the provider.
            LOGGER.error(e.getMessage());
        } finally {
            if (model != null) {
                model.releaseFromEdit();
            }
            if (connectedProvider != null) {
                connectedProvider.disconnect(connectedElement);
            }
        }
        return null;
    }

    /**
     * Returns the tag name of the given region.
     * @param model the model the region belongs to
     * @param sdRegion the region to inspect
     * @return the tag name, or an empty string if the region has none
     */
    protected String getRegionName(IStructuredModel model, IStructuredDocumentRegion sdRegion) {
        // Regions without a tag name, such as text, give the empty string.
        String nameStr = "";
        final ITextRegionList regions = sdRegion.getRegions();

        for (int i = 0; i < regions.size(); i++) {
            final ITextRegion r = regions.get(i);

            // The first tag-name region gives the name. Its offsets are turned into absolute
            // positions in the document text.
            if (r.getType() == "XML_TAG_NAME") {
                nameStr = model.getStructuredDocument().getText()
                        .substring(sdRegion.getStartOffset(r), sdRegion.getTextEndOffset(r));
                break;
            }
        }
        // else: element which is not supported (text area etc)
        return nameStr.trim();
    }
}
