/*
 * Warns about properties of a DesignClass whose set or get action refers to a custom action and
 * whose value items also reference a data field, since such a field will be overridden by a
 * default value. For each action whose implementation attribute is "custom", every property is
 * checked twice, once for its set action and once for its get action. Other entity types give an
 * empty list. Any exception is logged and the warnings gathered so far are returned. There is no
 * automatic fix.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomActionRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomActionRule.class);
    private static final String CUSTOM_TAG = "custom";
    private static final String IMPLEMENTATION_TAG = "implementation";

    @Override
    public List<FesaDocumentError> execute(File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> errors = new LinkedList<>();
        try {
            if (entity instanceof DesignClass) {
                final List<Element> actionElements = ((DesignClass) entity).getActionElements();
                final List<Element> propertyElements = ((DesignClass) entity).getPropertyElements();
                // Filter all actions except custom and find those actions that are used in properties
                for (final Element actionElement : actionElements) {
                    // extractAttribute turns a missing element into an empty string, so the equals
                    // checks below never meet a null.
                    final String actionType = extractAttribute(actionElement, IMPLEMENTATION_TAG);
                    final String actionName = extractAttribute(actionElement, "name");
                    // Only custom actions are checked, so properties using other implementations
                    // never get a warning.
                    if (actionType.equals(CUSTOM_TAG)) {
                        for (final Element propertyElement : propertyElements) {
                            // Check if the name of the action element equals the server-action-name-ref of the property's set-action/server-action-ref
                            final Element setActionElem = entity.getSingleElement(propertyElement, "set-action/server-action-ref");
                            final String serverSetActionName = extractAttribute(setActionElem, "server-action-name-ref");
                            if (actionName.equals(serverSetActionName)) {
                                // getElementsByTagName searches the property's whole subtree, so
                                // nested value-item elements are found too.
                                final NodeList valueItems = propertyElement.getElementsByTagName("value-item");
                                for (int i = 0; i < valueItems.getLength(); i++) {
                                    final Node vI = valueItems.item(i);
                                    if (vI.hasChildNodes()) {
                                        final NodeList vIChildNodes = vI.getChildNodes();
                                        for (int j = 0; j < vIChildNodes.getLength(); j++) {
                                            // Only direct children of a value-item are checked.
                                            // Each data-field-ref child adds its own warning, so
                                            // one property can get several warnings.
                                            final Node vIDFR = vIChildNodes.item(j);
                                            if (vIDFR.getNodeName().equals("data-field-ref")) {
                                                String message = "Referenced data field in property with custom set action will be overridden by default value.";
                                                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(propertyElement)));
                                            }
                                        }
                                    }
                                }
                            }
                            // Do the same for get actions
                            final Element getActionElem = entity.getSingleElement(propertyElement, "get-action/server-action-ref");
                            final String serverGetActionName = extractAttribute(getActionElem, "server-action-name-ref");
                            // Checked separately from the set action, so a property whose set and
                            // get actions both name this custom action gets warnings from both
                            // checks.
                            if (actionName.equals(serverGetActionName)) {
                                final NodeList valueItems = propertyElement.getElementsByTagName("value-item");
                                for (int i = 0; i < valueItems.getLength(); i++) {
                                    final Node vI = valueItems.item(i);
                                    if (vI.hasChildNodes()) {
                                        final NodeList vIChildNodes = vI.getChildNodes();
                                        for (int j = 0; j < vIChildNodes.getLength(); j++) {
                                            final Node vIDFR = vIChildNodes.item(j);
                                            if (vIDFR.getNodeName().equals("data-field-ref")) {
                                                String message = "Referenced data field in property with custom get action will be overridden by default value.";
                                                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(propertyElement)));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            LOGGER.error("Could not apply custom action rules: " + e.getMessage());
        }
        return errors;
    }

    /**
     * Returns an empty string for a null element; for an absent attribute, DOM getAttribute also
     * returns an empty string.
     */
    private String extractAttribute(final Element element, final String attribute) {
        String value = "";
        if (element != null) {
            value = element.getAttribute(attribute);
        }
        return value;
    }

    @Override
    public boolean fix(File projectPath, final FesaEntity entity) {
        // No fix applicable
        return false;
    }
}
