/*
 * Reports an ERROR for each meaning element on a DesignClass field or value item that is not typed
 * bool. A value item that is typed bool but references a data field, or a bit of one, is also an
 * error. Each error points at the meaning element through its XPath. Other entity types give an
 * empty list, and an exception ends the scan with only the errors found so far. There is no
 * automatic fix.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Checks constraints for meaning elements
 */
public class DataMeaningRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataMeaningRule.class);

    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> errors = new LinkedList<>();
        try {
            if (entity instanceof DesignClass) {
                final DesignClass design = (DesignClass) entity;
                // fields
                final List<Element> fields = design.getFieldElements();
                for (final Element field : fields) {
                    final Element mean = getMeaningElement(entity, field);
                    if (mean != null) {
                        // A field may carry a meaning only if one of its child elements has type
                        // 'bool'.
                        if (!isBoolean(entity, field)) {
                            errors.add(buildError(mean, false));
                        }
                    }
                }
                // value-items
                final List<Element> valueItems = design.getValueItemElements();
                for (final Element valueItem : valueItems) {
                    final Element mean = getMeaningElement(entity, valueItem);
                    if (mean != null) {
                        // Value items are stricter than fields: a bool value item that holds a
                        // data-field-ref still fails, because of the second condition.
                        if (!isBoolean(entity, valueItem) || hasFieldReference(entity, valueItem)) {
                            errors.add(buildError(mean, true));
                        }
                    }
                }
            }
        } catch (final Exception e) {
            LOGGER.error("Could not execute value-item range rule: " + e.getMessage());
        }
        return errors;
    }

    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        // no fix applicable
        return false;
    }

    private Element getMeaningElement(final FesaEntity entity, final Element element) throws FesaException {
        return entity.getSingleElement(element, "meaning");
    }

    private boolean isBoolean(final FesaEntity entity, final Element element) throws FesaException {
        // Matches any direct child element whose type attribute is 'bool'; the element's own type
        // attribute is not checked.
        if (entity.getSingleNode(element, "./*[@type='bool']") != null) {
            return true;
        }
        return false;
    }

    private boolean hasFieldReference(final FesaEntity entity, final Element valueItem) throws FesaException {
        // The XPath union matches either a data-field-ref or a data-field-bit-ref child.
        if (entity.getSingleElement(valueItem, "data-field-ref|data-field-bit-ref") != null) {
            return true;
        }
        return false;
    }

    /**
     * The message suffix tells the two cases apart: value items also mention the field-reference
     * condition, and fields just end the sentence.
     */
    private FesaDocumentError buildError(final Element meaningElement, final boolean isValueItem) {
        String message = "Meaning element can only be defined for data of type 'bool'";
        if (isValueItem) {
            message += " with no field reference.";
        } else {
            message += ".";
        }
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(meaningElement));
    }
}
