/*
 * Checks that the timing domain, accelerator and accelerator zone of an instantiation class fit
 * together according to the DeviceConfigurationManager service, and can fill in or replace those
 * values. execute and fix both run executeRule: execute collects mismatches without editing, while
 * fix edits the value attributes in place and reports only whether anything changed. Other entity
 * types give no errors and no change.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.DeviceConfigurationManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Checks the configuration of devices.
 *
 */
public class DeviceConfigurationRule implements ValidationRule {

   private static final Logger LOGGER = LoggerFactory.getLogger(DeviceConfigurationRule.class);

   @Override
   public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
      List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
      executeRule(entity, false, errors);
      return errors;
   }

   @Override
   public boolean fix(final File projectPath, final FesaEntity entity) {
      List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
      // The errors found after repair are gathered here but dropped; only the modified flag
      // reaches the caller.
      boolean modified = executeRule(entity, true, errors);
      return modified;
   }

   /**
    * Each timingDomain element is handled together with the accelerator and acceleratorZone found
    * relative to it. Any exception stops the walk and is logged, and the flag reached so far is
    * returned.
    */
   private boolean executeRule(final FesaEntity entity, final boolean fix, final List<FesaDocumentError> errors) {
      boolean modified = false;
      try {
         if (entity instanceof InstantiationClass) {
            DeviceConfigurationManager devConf = ServiceLocator.getService(DeviceConfigurationManager.class);
            List<Element> timingDomainElems = ((InstantiationClass) entity).getTimingDomainElements();
            for (Element timingDomainElem : timingDomainElems) {
               Element acceleratorElem = entity.getSingleElement(timingDomainElem, "../accelerator");
               Element acceleratorZoneElem = entity.getSingleElement(acceleratorElem, "../acceleratorZone");
               // Missing elements read as empty strings, so an empty value means unset in every
               // check below.
               String timingDomain = extractValue(timingDomainElem);
               String accelerator = extractValue(acceleratorElem);
               String acceleratorZone = extractValue(acceleratorZoneElem);

               // Repairs run in this order because each feeds the next: a derived timing domain is
               // used by the checks below, and a picked accelerator decides the zone.
               if (fix) {
                  if (timingDomain.isEmpty() && !accelerator.isEmpty()) {
                     // Example: timing domain empty, accelerator "X"; if the service maps "X" to
                     // "T", both the attribute and the local value become "T". A null answer
                     // changes nothing.
                     String newTimingDomain = devConf.getTimingDomain(accelerator);
                     if (newTimingDomain != null) {
                        timingDomainElem.setAttribute("value", newTimingDomain);
                        modified = true;
                        timingDomain = newTimingDomain;
                     }
                  }
                  if (accelerator.isEmpty() && !timingDomain.isEmpty()) {
                     Set<String> accelerators = devConf.getAccelerators(timingDomain);
                     if (!accelerators.isEmpty()) {
                        // The first accelerator the set's iterator yields is taken.
                        accelerator = accelerators.iterator().next();
                        acceleratorElem.setAttribute("value", accelerator);
                        modified = true;
                     }
                  }
                  if (!accelerator.isEmpty()) {
                     Set<String> zones = devConf.getAcceleratorZones(accelerator);
                     // A zone outside a non-empty set, including an empty zone, is replaced by the
                     // first one iterated.
                     if (!zones.isEmpty() && !zones.contains(acceleratorZone)) {
                        acceleratorZone = zones.iterator().next();
                        acceleratorZoneElem.setAttribute("value", acceleratorZone);
                        modified = true;
                     }
                  }
               }
               // These checks run in both modes after any repair, and only when both values are
               // set, so unset values are never reported.
               if (!timingDomain.isEmpty() && !accelerator.isEmpty()) {
                  Set<String> accelerators = devConf.getAccelerators(timingDomain);
                  if (!accelerators.contains(accelerator)) {
                     errors.add(buildError("accelerator", accelerator, "timingDomain", timingDomain, acceleratorElem));
                  }
               }
               if (!accelerator.isEmpty() && !acceleratorZone.isEmpty()) {
                  Set<String> zones = devConf.getAcceleratorZones(accelerator);
                  if (!zones.contains(acceleratorZone)) {
                     errors.add(buildError("acceleratorZone", acceleratorZone, "accelerator", accelerator,
                           acceleratorZoneElem));
                  }
               }

            }
         }
      }
      catch (Exception e) {
         LOGGER.error("Could not execute device configuration rule: " + e.getMessage());
      }
      return modified;
   }

   /**
    * Example message: "acceleratorZone 'Z' is not a valid value for accelerator 'X'"; the error is
    * located by the XPath of the element holding the wrong value.
    */
   private FesaDocumentError buildError(final String tag, final String value, final String predTag,
         final String predValue, final Element confElement) {
      String message = tag + " '" + value + "' is not a valid value for " + predTag + " '" + predValue + "'";
      return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(confElement));
   }

   private String extractValue(final Element element) {
      String value = "";
      if (element != null) {
         value = element.getAttribute("value");
      }
      return value;
   }

}
