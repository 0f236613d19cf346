/*
 * Handles the toolbar action that inserts a subset definition into a FESA class design. run checks
 * the edit, validates the design file on disk and opens SubsetInsertionWizard only when no
 * ERROR-level entry is reported. insertProperties writes a property element under
 * interface/subset-interfaces for each chosen property, copying its type and value items from the
 * device interface through getPropertyType and getValueItems. It then adds a dim1 entry to the
 * subset configuration data.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.wizard.SubsetInsertionWizard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Action defined for the subset definition insertion.
 */
public class SubsetDefinitionInsertionAction extends BaseToolBarAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubsetDefinitionInsertionAction.class);

    private static final String INSERT_SUBSETDEFINITION = "Insert Subset Definition";

    private static final String NAME = "name";

    private static final String TYPE = "type";

    /**
     * Used as the value-item tag when reading the device interface and when writing items under a
     * property.
     */
    private static final String VALUE_ITEM = "value-item";

    private static final String PROPERTY_NAME_REF = "property-name-ref";

    private static final String VALUE_ITEM_NAME_REF = "value-item-name-ref";

    public SubsetDefinitionInsertionAction() {
        super(INSERT_SUBSETDEFINITION);
        setImageDescriptor(UIPreferences.INSERT_SUBSETDEFINITION);
    }

    public String getUndoDescription() {
        return INSERT_SUBSETDEFINITION;
    }

    @Override
    public void run() {
        super.run();

        // validate edit operation
        if (this.validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            // Groups the edits made while the modal wizard is open into one node action, closed by
            // endNodeAction below.
            manager.beginNodeAction(this);

            DesignClass design = new DesignClass((IDOMDocument) viewer.getInput());

            String projectName = "";

            try {
                projectName = design.getName();
            } catch (FesaException e) {
                LOGGER.error(e.getMessage());
            }

            if (!projectName.isEmpty()) {
                File fproject = PluginUtils.getWorkspaceProject(projectName);
                // Validation reads src/<projectName>.design from the workspace project on disk,
                // not the viewer's DOM document.
                File classDesign =
                        new File(fproject.getAbsolutePath() + File.separator + "src" + File.separator + projectName + ".design");
                FesaDocument classDocument = new FesaDocument(classDesign);

                FesaDocumentError error;
                final Validator VALIDATOR = new Validator();
                List<FesaDocumentError> errors = VALIDATOR.validate(classDocument, false);
                boolean bFreeOfErrors = true;

                // Any ERROR-level entry blocks the wizard; other levels do not.
                for (Iterator<FesaDocumentError> iterator = errors.iterator(); iterator.hasNext();) {
                    error = iterator.next();
                    if (error.level.equals(FesaDocumentError.ErrorLevel.ERROR)) {
                        bFreeOfErrors = false;
                    }
                }

                if (bFreeOfErrors) {
                    SubsetInsertionWizard propertyInsertionWizard = new SubsetInsertionWizard(this, design);
                    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                    WizardDialog wizard = new WizardDialog(shell, propertyInsertionWizard);
                    wizard.open();
                } else {
                    LOGGER.error("Subset definition insertion wizard can only be used on valid FESA class designs.");
                }
            } else {
                LOGGER.error("Project name could not be determined.");
            }

            // Reached on every path inside the validateEdit branch, so the node action is always
            // closed.
            manager.endNodeAction(this);
        }
    }

    /**
     * Inserts the given properties into a subset interface and adds the subset definition data.
     * @param design design
     * @param properties names of the properties to insert
     * @param subset subset name
     */
    public void insertProperties(DesignClass design, List<String> properties, String subset) {

        Element property = null;

        try {
            Document document = design.getXmlDocument();

            // Reverses the caller's list in place, so properties are processed from last to first
            // and the caller sees the reversed order afterwards.
            Collections.reverse(properties);
            for (String propertyName : properties) {
                // Looks up or creates interface/subset-interfaces and the subset element, then
                // creates a new property element inside it.
                property = createPropertyDefinition(document, propertyName, subset);

                property.setAttribute(PROPERTY_NAME_REF, propertyName);
                // The type is the tag name of the element that encloses the matching
                // device-interface property, or an empty string when none is found.
                property.setAttribute(TYPE, getPropertyType(design, propertyName));

                ((Element) property.getParentNode()).setAttribute(NAME, subset);

                List<String> valueItems = getValueItems(design, propertyName);
                Element itemsElement = null;
                // An items element is created only when there is at least one value item, so the
                // loop below never runs with itemsElement null. Each item becomes a value-item
                // whose value-item-name-ref holds the item name.
                if (valueItems != null) {
                    if (!valueItems.isEmpty()) {
                        itemsElement = document.createElement("items");
                        property.appendChild(itemsElement);
                    }
                    for (String valueItem : valueItems) {
                        Element viElement = document.createElement(VALUE_ITEM);
                        viElement.setAttribute(VALUE_ITEM_NAME_REF, valueItem);
                        itemsElement.appendChild(viElement);
                    }
                }
            }
            
            // Runs once after all properties. It creates
            // data/device-data/configuration/subset/array/dim1, gives the array the type char and
            // names the configuration subset node "subset".
            Element definition = createSubsetDefinition(document);
            ((Element) definition.getParentNode()).setAttribute(TYPE, "char");
            Element subsetNode = (Element) definition.getParentNode().getParentNode();
            subsetNode.setAttribute(NAME, "subset");
            Element subsetConfigNode = getOrCreateChildElement(subsetNode, "default");
            Element defaultElement = subsetConfigNode;
            // The default element is already a child of subsetNode; appending it again moves it to
            // the end, after the array.
            subsetNode.appendChild(defaultElement);
        } catch (Exception e) {
            // Failures are only logged; elements added before the failure stay in the document.
            LOGGER.error("Could not insert property definition: {}", e.getMessage());
        }
    }
    
    /**
     * Collects the name attributes of value-item elements under the device-interface property with
     * this name. For example, property P with value items a and b gives [a, b]. Returns an empty
     * list, never null, when nothing matches or the lookup throws.
     */
    public List<String> getValueItems(DesignClass design, String property) {
        List<String> vi = new ArrayList<String>();
        try {
            List<Node> vis = design.getNodes("/equipment-model/interface/device-interface/*/*[@name='" + property
                    + "']/" + VALUE_ITEM);
            if (vis == null || vis.isEmpty()) {
                return vi;
            } else {
                for (Node n : vis) {
                    if (n instanceof Element && ((Element) n).hasAttribute("name")) {
                        Node name = ((Element) n).getAttributeNode("name");
                        vi.add(name.getNodeValue());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return vi;
    }
    
    /**
     * Finds the same property in the device interface and returns the tag name of its parent
     * element. The name check repeats the XPath predicate. An empty string comes back when nothing
     * matches or an exception occurs.
     */
    public String getPropertyType(DesignClass design, String property) {
        try {
            List<Node> vis = design.getNodes("/equipment-model/interface/device-interface/*/*[@name='" + property
                    + "']");
            if (vis == null || vis.isEmpty()) {
                return "";
            } else {
                for (Node n : vis) {
                    if (n instanceof Element && ((Element) n).hasAttribute("name")) {
                        Node name = ((Element) n).getAttributeNode("name");
                        if (name.getNodeValue().equals(property)) {
                            Node parent = n.getParentNode();
                            return parent.getNodeName();
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return "";
        }
        return "";
    }

    /**
     * The interface and subset-interfaces containers come from getOrCreateChildElement, so
     * repeated calls share them. Each call creates a new property element under the subset
     * element.
     */
    public Element createPropertyDefinition(Document document, String name,
            String subset) throws TransformerException {
        Element intrf = getOrCreateChildElement(document.getDocumentElement(),
                "interface");
        String device = "subset-interfaces";
        Element subsetInterface = getOrCreateChildElement(intrf, device);
        Element subsetE = getOrCreateChildElement(subsetInterface, "subset", subset);

        return createCompleteElement(subsetE, "property");
    }
    
    /**
     * Each call creates another dim1 under the array element, which is shared across calls;
     * insertProperties calls it once per run.
     */
    public Element createSubsetDefinition(Document document) throws TransformerException {
        Element data = getOrCreateChildElement(document.getDocumentElement(),
                "data");
        Element deviceData = getOrCreateChildElement(data, "device-data");
        Element config = getOrCreateChildElement(deviceData, "configuration");
        Element subset = getOrCreateChildElement(config, "subset");
        Element array = getOrCreateChildElement(subset, "array");

        return createCompleteElement(array, "dim1");
    }

    /**
     * Maps acquisition-property to acquisition, and any other type, including an empty string, to
     * setting.
     */
    private String getCategory(String propertyType) {
        switch (propertyType) {
        case "acquisition-property":
            return "acquisition";
        default:
            return "setting";
        }
    }

}
