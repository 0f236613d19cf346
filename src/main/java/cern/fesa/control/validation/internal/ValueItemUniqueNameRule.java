package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/** 
 * Validate that value item name within the same property are unique.
 */

public class ValueItemUniqueNameRule implements ValidationRule{

   private static final Logger LOGGER = LoggerFactory.getLogger(ValueItemUniqueNameRule.class);

   @Override
   public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
      List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

      try {
         if (!(entity instanceof DesignClass))
            return errors;
         
         // Casting to DesignClass
         DesignClass design = (DesignClass) entity;
         
         List<Element> properties = design.getPropertyElements();
         
         for (Element property : properties) {
            List<Element> valueItems = design.getElements(property, "value-item");
            // Map that stores lowercaseFirstName as the key and value-item as value
            // Checking for unique names with lower case first name so items like toto and Toto can be captured
            Map<String, Element> names = new HashMap<String, Element>();                    

            for (Element valueItem : valueItems) {
               String name = valueItem.getAttribute("name");
               if (name.length() > 0) {
                  // Only the first character is lowercased: "Toto" and "toto" both map to "toto",
                  // while "toTo" and "toto" stay distinct.
                  String nameLowercaseFirst = name.substring(0, 1).toLowerCase();
                  if (name.length() > 1) {
                     nameLowercaseFirst += name.substring(1);
                  }
                  // put returns the replaced item, so for a, A, a the second and third each report
                  // themselves and their predecessor, and the middle item is reported twice.
                  Element existingValueItem = names.put(nameLowercaseFirst, valueItem);
                  if (existingValueItem != null) {
                     errors.add(buildDuplicateNameError(valueItem));
                     errors.add(buildDuplicateNameError(existingValueItem));
                  }
                  continue;
               }

               // Empty names are never stored, so several empty names each get only an empty-name
               // error.
               errors.add(buildEmptyNameError(valueItem));
            }
         }
      } catch (Exception ex) {
         // Failures are logged and the errors found so far are returned.
         LOGGER.error("Could not execute value-item unique name rule: {}", ex.getMessage());
      }
      
      return errors;
   }

   @Override
   public boolean fix(File projectPath, FesaEntity entity) {
      return false;
   }
   
   /**
    * Build error for duplicated name
    * @param valueItem Value item element
    * @return Element error
    */
   private FesaDocumentError buildDuplicateNameError(Element valueItem) {
      String name = valueItem.getAttribute("name");
      String message = "Duplicate value-item name: '" + name + "'.";
      return new FesaDocumentError(
               FesaDocumentError.ErrorLevel.ERROR,
               message, -1, -1, XmlUtils.xPathFromNode(valueItem));
   }
   
   /**
    * Build error for empty name
    * @param valueItem Value item element
    * @return Element error
    */
   private FesaDocumentError buildEmptyNameError(Element valueItem) {
      String message = "Empty value-item name.";
      return new FesaDocumentError(
               FesaDocumentError.ErrorLevel.ERROR,
               message, -1, -1, XmlUtils.xPathFromNode(valueItem));
   }
}
