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
import org.w3c.dom.NodeList;

/**
 * Rule which checks that a numeric scalar value-item of a setting property has an associated min and max value-item
 * defined (e.g. value-item_1 -> value-item_1_min and value-item_1_max), and that every min/max value-item refers to an
 * existing value-item.
 */
public class MinMaxValueItemRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinMaxValueItemRule.class);

    /**
     * Executes the rule. Rule is applied on value-item attached on setting-property when the visibility is
     * OPERATIONAL and the values-check attribute is not set to false.
     *
     */
    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();

        try {
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;
                List<Element> settingProperties = design.getSettingPropertyElements();
                for (Element settingProperty : settingProperties) {
                    boolean checkEnabled = true;
                    // check if values-check attribute is present and set to false
                    // -> in this case the rule should not be enforced
                    if (settingProperty.hasAttribute("values-check")) {
                        // Boolean.valueOf yields true only for "true" in any letter case, so any
                        // other value of values-check turns the rule off for this property.
                        checkEnabled = Boolean.valueOf(settingProperty.getAttribute("values-check"));
                    }
                    boolean propertyIsOperational = DesignClass.Visibility.OPERATIONAL
                            .equalsValue(settingProperty.getAttribute("visibility"));
                    if (checkEnabled && propertyIsOperational) {
                        List<Element> valueItems = design.getElements(settingProperty, "value-item");
                        for (Element valueItem : valueItems) {
                            String name = valueItem.getAttribute("name");
                            // Names ending in _min or _max are treated only as boundary checks, so
                            // they are never asked to have their own _min and _max, even when
                            // numeric.
                            if (name.endsWith("_min") || name.endsWith("_max")) {
                                // a boundary check must refer to a value-item of the property
                                String referencedValueItem = name.substring(0, name.lastIndexOf('_'));
                                // The referenced item must be a value-item of this same property;
                                // an item with that name under any other tag does not count.
                                Element referred = design.getSingleElement(settingProperty,
                                        "value-item" + "[@name='" + referencedValueItem + "']");
                                if (referred == null) {
                                    errors.add(buildUnusedCheckWarning(valueItem));
                                }
                            } else if (isScalarNumeric(valueItem)) {
                                {
                                    // The wildcard accepts an element of any tag with the expected
                                    // name, unlike the stricter value-item lookup used for
                                    // boundary checks.
                                    Element min = design.getSingleElement(settingProperty,
                                            "*[@name='" + name + "_min" + "']");
                                    if (min == null) {
                                        errors.add(buildCheckMissingWarning(settingProperty, name, "_min"));
                                    }
                                }
                                {
                                    Element max = design.getSingleElement(settingProperty,
                                            "*[@name='" + name + "_max" + "']");
                                    if (max == null) {
                                        errors.add(buildCheckMissingWarning(settingProperty, name, "_max"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole rule; warnings already collected are still returned.
            LOGGER.error("Could not execute value-item range rule: " + e.getMessage());
        }

        return errors;
    }

    /** Does nothing. */
    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        return false;
    }

    /** Builds a warning for a property having no min or max value-item defined for its value-items */
    private FesaDocumentError buildCheckMissingWarning(final Element propertyElement, final String valueItemName,
            final String extension) {
        String propertyName = propertyElement.getAttribute("name");
        String message = "Property named '" + propertyName + "' should contain '" + valueItemName + extension
                + "' item";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                XmlUtils.xPathFromNode(propertyElement));
    }

    /** Builds a warning of a value-item boundary check with no corresponding value-item in the property */
    private FesaDocumentError buildUnusedCheckWarning(final Element valueItemCheck) {
        String name = valueItemCheck.getAttribute("name");
        String message = "Boundary check '" + name + "' has no referenced value-item in the property.";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                XmlUtils.xPathFromNode(valueItemCheck));
    }

    /**
     * Return true if the value-item contains a single scalar element and if the scalar type is a numeric.
     *
     * @see cern.fesa.model.entity.DesignClass.ScalarType
     * @return true if the scalar is a numerical value.
     */
    public static boolean isScalarNumeric(final Element valueItem) {
        // The search covers all descendants, not only direct children, so a value-item with zero
        // or several scalar elements anywhere beneath it is never treated as numeric.
        NodeList elements = valueItem.getElementsByTagName("scalar");

        if (elements.getLength() == 1) {
            Element scalar = (Element) elements.item(0);
            return DesignClass.ScalarType.isNumeric(scalar.getAttribute("type"));
        }

        return false;
    }
}
