/*
 * Reports an ERROR for each notified property that is marked automatic but belongs to a composed
 * class, since such properties must be notified by hand. execute looks up the composed class
 * properties with ClassViewsFinder relative to the parent of the project path and matches them by
 * name; fix changes nothing and returns false.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.finder.ClassViewsFinder;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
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
 * Check that properties from composed classes have to be manually notified.
 *
 */
public class ManualNotificationRule implements ValidationRule {

   private static final Logger LOGGER = LoggerFactory.getLogger(ManualNotificationRule.class);

   @Override
   public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
      List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
      try {
         // Entities other than DesignClass produce no errors; any exception is logged and the
         // errors found before it are returned.
         if (entity instanceof DesignClass) {
            DesignClass design = (DesignClass) entity;

            List<Element> notifiedProps = design.getNotifiedPropertyElements();
            SortedSet<String> composedClassProps = ClassViewsFinder.getComposedClassProps(design, projectPath
                  .getParentFile());

            for (Element notifiedProp : notifiedProps) {
               // Only an automatic attribute exactly equal to "true" counts, and a missing one
               // reads as empty. The composed names form a sorted set, so each element yields at
               // most one error.
               if (notifiedProp.getAttribute("automatic").equals("true")) {
                  for (String composedClassProp : composedClassProps) {
                     if (composedClassProp.equals(notifiedProp.getAttribute("property-name-ref"))) {
                        errors.add(buildError(notifiedProp));
                     }
                  }
               }
            }
         }
      }
      catch (Exception e) {
         LOGGER.error("Could not execute manual notification rule: " + e.getMessage());
      }
      return errors;
   }

   private FesaDocumentError buildError(final Element notifiedProp) {
      // The error is located by the XPath of the notified-property element.
      String name = notifiedProp.getAttribute("property-name-ref");
      String message = "Property '" + name + "' from composed class must be manually notified.";
      return new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(notifiedProp));
   }

   @Override
   public boolean fix(final File projectPath, final FesaEntity entity) {
      // No automatic correction is proposed
      return false;
   }
}
