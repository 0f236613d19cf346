package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every Fesa setting property use a set action to notify other property (usually acquisition property) When two property
 * field intersect (they refer a common value item), one has to notify the other, so add: <set-action> <server-action-ref
 * server-action-name-ref="settingActionNotify"/> </set-action> And add: <server-action name="settingActionNotify">
 * <access-property-list> <notified-property property-name-ref="outputAcqProp"> ... ... <value-item-replication
 * to-value="in_val1" from-value="in_val1"/> <value-item-replication to-value="in_val2" from-value="in_val2"/>
 * </notified-property> </access-property-list> </server-action>
 */
public class MissingNotificationRule implements ValidationRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(MissingNotificationRule.class);

    /**
     * Executes the rule. For each setting property, retrieves the field names referred by its value items (recursively),
     * looks for acquisition and setting properties which have at least one field in common with them, and adds a
     * warning for each such property which is not notified by the set action of the setting property.
     *
     */
    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();
        try {
            if (entity instanceof DesignClass) {

                DesignClass design = (DesignClass) entity;
                for (Element settingProperty : design.getSettingPropertyElements()) {
                    // Value-items are collected from the whole subtree of the property, and only
                    // the first data-field-ref of each value-item is read.
                    Set<String> refNames = getFieldRefNames(settingProperty);

                    Set<String> propertiesToNotify = getPropertiesToNotify(design, refNames);

                    // A property with any field reference always shares fields with itself, so it
                    // would otherwise warn about notifying itself.
                    propertiesToNotify.remove(settingProperty.getAttribute("name"));

                    // Properties already notified by the set action are dropped; whatever remains
                    // produces one warning each.
                    updatePropertiesRemaining(design, settingProperty, propertiesToNotify);

                    for (String property : propertiesToNotify) {
                        errors.add(buildWarning(settingProperty, property));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the remaining properties from being checked; warnings already
            // collected are still returned.
            LOGGER.error("Could not execute missing notification rule: " + e.getMessage());
        }
        return errors;
    }

    private void updatePropertiesRemaining(final DesignClass design, final Element settingProperty,
            final Set<String> propertiesToNotify) throws FesaException {
        // Only the first set-action and its first server-action-ref are considered, so
        // notifications declared through further references are not seen.
        Element setAction = XmlUtils.getFirstChildElement(settingProperty, "set-action");
        Element actionRef = XmlUtils.getFirstChildElement(setAction, "server-action-ref");
        String setActionName = actionRef.getAttribute("server-action-name-ref");

        // Every notified-property anywhere inside the action counts, not only those directly under
        // it.
        NodeList notifiedProperties = design.getActionByName(setActionName).getElementsByTagName("notified-property");
        for (int i = 0; i < notifiedProperties.getLength(); i++) {
            Element e = (Element) notifiedProperties.item(i);
            propertiesToNotify.remove(e.getAttribute("property-name-ref"));
        }
    }

    private Set<String> getFieldRefNames(final Element settingProperty) {
        NodeList valueItems = settingProperty.getElementsByTagName("value-item");

        Set<String> fieldRefs = new HashSet<>();
        for (int i = 0; i < valueItems.getLength(); i++) {
            Element vi = (Element) valueItems.item(i);
            Element dataFieldRef = XmlUtils.getFirstChildElement(vi, "data-field-ref");
            if (dataFieldRef != null) {
                String fieldRef = dataFieldRef.getAttribute("field-name-ref");
                fieldRefs.add(fieldRef);
            }
        }
        return fieldRefs;
    }

    private Set<String> getPropertiesToNotify(final DesignClass design, final Set<String> refNames) throws FesaException {
        Set<String> properties = new HashSet<>();
        for (Element e : design.getPropertyElements()) {
            // Properties of any other tag are never reported, even when they share fields.
            if (e.getTagName().equals("acquisition-property") || e.getTagName().equals("setting-property")) {
                Set<String> propertyRefNames = getFieldRefNames(e);
                // retainAll changes the set it is called on, so a copy keeps refNames intact for
                // the following properties.
                Set<String> intersection = new HashSet<>(refNames);
                intersection.retainAll(propertyRefNames);
                if (!intersection.isEmpty()) {
                    properties.add(e.getAttribute("name"));
                }
            }
        }
        return properties;
    }

    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        return false;
    }

    /**
     * Builds a warning of a failed rule.
     */
    private FesaDocumentError buildWarning(final Element settingProperty, final String otherProperty) {
        String name = settingProperty.getAttribute("name");
        String message = "FesaRule: Setting property '" + name + "' should notify property '" + otherProperty
                + "' because they share some fields.";
        return new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, message, -1, -1,
                XmlUtils.xPathFromNode(settingProperty));
    }
}
