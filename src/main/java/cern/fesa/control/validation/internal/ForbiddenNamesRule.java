package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Check that the model does not use reserved names.
 *
 */
public class ForbiddenNamesRule implements ValidationRule {

   private static final Logger LOGGER = LoggerFactory.getLogger(ForbiddenNamesRule.class);

   /**
    * The reserved name for an on-demand event source. It is matched exactly against the "name"
    * attribute.
    */
   public static final String ON_DEMAND_EVENT_SOURCE_NAME_RESERVED = "OnDemandEventSource";

   @Override
   public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
      List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

      try {
         if (entity instanceof DesignClass) {
            DesignClass design = (DesignClass) entity;
            // Look for the reserved action and property names
            String[] forbiddenActionNames = { "GetAlarmProperty", "GetGlobalAlarmProperty", "GetAlarmDetailsProperty" };
            String[] forbiddenPropertyNames = { "Alarm", "GlobalAlarm", "AlarmDetails" };
            Set<String> actionNames = design.getActionNames();
            Set<String> propertyNames = design.getUserPropertyNames();
            for (String name : forbiddenActionNames) {
               if (actionNames.contains(name)) {
                  errors.add(generateError("action", design.getActionByName(name), name));
               }
            }
            for (String name : forbiddenPropertyNames) {
               if (propertyNames.contains(name)) {
                  errors.add(generateError("property", design.getPropertyByName(name), name));
               }
            }
            List<Element> eventSources = design.getEventSourceElements();
            for (Element eventSource : eventSources) {
               // Only on-demand-event-source elements are checked. Other event source kinds may
               // use this name.
               if (eventSource.getNodeName().equals("on-demand-event-source") && eventSource.getAttribute("name").equals(ON_DEMAND_EVENT_SOURCE_NAME_RESERVED)) {
                  errors.add(generateError("on-demand-event-source", design.getEventSourceByName(ON_DEMAND_EVENT_SOURCE_NAME_RESERVED), ON_DEMAND_EVENT_SOURCE_NAME_RESERVED));
               }
            }

            // Runs after the built-in checks and appends to the same list. If it throws, the
            // exception is logged and the errors found so far are still returned.
            performLabSpecificChecks(design, errors);
         }
      }
      catch (Exception e) {
         // Only the message is logged. The caller receives whatever errors were collected before
         // the failure.
         LOGGER.error("Could not execute forbidden names rule: " + e.getMessage());
      }
      return errors;
   }

   @Override
   public boolean fix(final File projectPath, final FesaEntity entity) {
      // No automatic modification is generated for this rule
      return false;
   }

   /**
    * Sub-classes can override this method to provide their own rules.
    *
    * @param design the class to check for forbidden names
    * @param errors the errors list that will be added to
    * @throws FesaException if any error occurs during checks
    */
   protected void performLabSpecificChecks(final DesignClass design, final List<FesaDocumentError> errors)
         throws FesaException {
      // Intended to be implemented by sub-classes
   }

   /**
    * Build an error message.
    *
    * @param nodeKind the kind of the node that contains the error.
    * @param element the wrong node
    * @param name the wrong name
    * @return the constructed error
    */
   protected FesaDocumentError generateError(final String nodeKind, final Element element, final String name) {
      // For example, name "Alarm" and kind "property" give "\"Alarm\" is a reserved property
      // name." followed by a line break and "Please rename this property."
      String message = "\"" + name + "\" is a reserved " + nodeKind + " name.\n";
      message += "Please rename this " + nodeKind + ".";
      return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
   }

}
