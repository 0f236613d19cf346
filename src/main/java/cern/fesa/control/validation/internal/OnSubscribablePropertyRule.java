/*
 * Checks logical events of a design class that carry a subscribed-property-ref attribute. Execute
 * builds the class's associated property names once and then hands each logical event to
 * checkSubscribedPropertyRefValidity. That method reports an error when the event's type is not
 * on-subscription, and another when the referenced name is not among those properties. Both checks
 * are independent, so one event can produce two errors.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * This rule checks the validity of the subscribed-property-ref attribute. <br>
 * This attribute is only used with on-subscription event and it must reference an existing (and subscribable) property
 */
public class OnSubscribablePropertyRule implements ValidationRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnSubscribablePropertyRule.class);

    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();

        try {
            if (entity instanceof DesignClass) {
                DesignClass design = (DesignClass) entity;
                // The property set is looked up from the parent directory of projectPath and
                // reused for every logical event, so it is computed once per rule run.
                SortedSet<String> associatedClassProps = ClassViewsFinder
                        .getAssociatedClassProps(design, projectPath.getParentFile());
                List<Element> logicalEvents = design.getLogicalEventElements();
                for (Element logicalEvent : logicalEvents) {
                    errors.addAll(checkSubscribedPropertyRefValidity(logicalEvent, associatedClassProps));
                }

            }
        } catch (Exception e) {
            // Any exception ends the run; the errors gathered for earlier events are still
            // returned, and later events are not checked.
            LOGGER.error("Could not execute rule", e);
        }
        return errors;

    }

    /**
     * Returns an empty list when the event has no subscribed-property-ref, whatever its type. A
     * wrong type does not stop the existence check.
     */
    public List<FesaDocumentError> checkSubscribedPropertyRefValidity(final Element logicalEvent,
            final SortedSet<String> associatedClassProps) {
        List<FesaDocumentError> errors = new LinkedList<>();
        if (logicalEvent.hasAttribute("subscribed-property-ref")) {
            if (!logicalEvent.getAttribute("type").equals("on-subscription")) {
                errors.add(buildErrorNotAnOnSubscriptionEvent(logicalEvent));
            }
            String subscribedProperty = logicalEvent.getAttribute("subscribed-property-ref");
            // The match is an exact, case-sensitive string comparison, so this amounts to a
            // membership test on the set.
            if (!associatedClassProps.parallelStream().anyMatch(propertyName ->
                    subscribedProperty.equals(propertyName))) {
                errors.add(buildErrorInvalidProp(logicalEvent));
            }
        }
        return errors;
    }

    private FesaDocumentError buildErrorNotAnOnSubscriptionEvent(final Element event) {
        String message = "The attribute subscribed-property-ref is only applicable in 'on-subscription' type events";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(event));
    }

    private FesaDocumentError buildErrorInvalidProp(final Element event) {
        String message = "The property " + event.getAttribute("subscribed-property-ref") + " does not exist " +
                "or is not subscribable";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(event));
    }

    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        return false;
    }
}
