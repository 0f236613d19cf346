/*
 * Checks that fields declared with an unsigned integer type are exposed only through OUT value
 * items whose type is the next wider signed integer. execute walks every field, takes its first
 * scalar, array or array2D child that has attributes, and passes it to processField. processField
 * scans each value item of each property for a data-field-ref that names the field. OUT items are
 * checked by processItem, which requires the same scalarity tag and uses getSignedType for the
 * type mapping; items with any other direction get a setting error. An unexpected exception is
 * logged, and the errors found so far are returned.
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
import org.w3c.dom.NodeList;

/** 
 * Validate Unsigned Integers rules
 */

public class UnsignedIntegersRule implements ValidationRule{

   private static final Logger LOGGER = LoggerFactory.getLogger(UnsignedIntegersRule.class);

   @Override
   public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
      List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

      try {
         // Only DesignClass entities are checked; anything else yields an empty list.
         if (!(entity instanceof DesignClass))
            return errors;
         
         // Casting to DesignClass
         DesignClass design = (DesignClass) entity;
         
         List<Element> fields = design.getFieldElements();
         
         for (Element field : fields){
                  
            // field should only have one scalar or array child
            Element typeElement = getTypeElement(field);
            // Fields without a suitable type child are skipped without an error.
            if (typeElement != null)
               processField(typeElement, field.getAttribute("name"), design, errors);
         }

      } catch (Exception ex) {
         LOGGER.error("Could not execute unsigned integer rule: {}", ex.getMessage());
      }
      
      return errors;
   }

   private void processField(Element typeElement, String fieldName, DesignClass design,
            List<FesaDocumentError> errors) throws FesaException {

      // getAttribute yields an empty string when type is absent, which fails the uint prefix test
      // below.
      String dataType = typeElement.getAttribute("type");
      
      // check if dataType is an Unsigned Integer
      if (dataType.startsWith("uint")){
         // get all properties
         List<Element> properties = design.getPropertyElements();
         // Every property is scanned again for each unsigned field.
         for (Element property : properties){
            //get all value-items from property
            List<Element> valueItems = design.getElements(property, "value-item");
            for (Element valueItem : valueItems){
               //get field-ref  
               Element dataFieldRef = (Element) valueItem.getElementsByTagName("data-field-ref").item(0);
               if (dataFieldRef!=null && dataFieldRef.getAttribute("field-name-ref").equals(fieldName)){
                  // The direction must equal the OUT constant's string form exactly; any other
                  // value, including a missing attribute, gives the setting error.
                  if (valueItem.getAttribute("direction").equals(DesignClass.Direction.OUT.toString())){
                     try {
                        // A false result and a FesaException, such as a missing scalarity child or
                        // a uint64_t field, both produce the same type error for this item.
                        if(!processItem(valueItem, typeElement))
                           errors.add(buildError(valueItem, fieldName));
                     } catch (FesaException ex) {
                        errors.add(buildError(valueItem, fieldName));
                     }
                  } else {
                     errors.add(buildSettingError(valueItem, fieldName));
                  }
               }               
            }
         }
      }
   }

   private boolean processItem(Element valueItem, Element typeElement) throws FesaException{
      
      // Get scalar or array
      String scalarity = typeElement.getNodeName();
      
      // Get type          
      String fieldType = typeElement.getAttribute("type");           
      
      // Check type of value-item
      Element valueItemTypeElement = XmlUtils.getFirstChildElement(valueItem, scalarity);
      // The value item must have a child with the same tag as the field's type element, such as
      // array for an array field; otherwise it is rejected.
      if (valueItemTypeElement == null)
         throw new FesaException("Expected value-item " + valueItem.getAttribute("name") + " to be a " + scalarity);
      String valueItemType = valueItemTypeElement.getAttribute("type");
      
      try{
         // Exceptions from the type mapping are wrapped again with the value item's name.
         return checkNextSignedIntPromotion(fieldType, valueItemType);
      } catch(FesaException ex){
         throw new FesaException("Error checking signed type for value-item " + valueItem.getAttribute("name"), ex);
      }
   }

   /**
    * Returns the first scalar, array or array2D child of the field that has attributes, or null.
    */
   private Element getTypeElement(Element field) {
      NodeList childNodes = field.getChildNodes();

      // hasAttributes is false for text and comment nodes, so whitespace between children is
      // skipped.
      for (int i = 0; i < childNodes.getLength() ; i++){
         if (childNodes.item(i).hasAttributes() &&
            (childNodes.item(i).getNodeName().equals("scalar") || 
             childNodes.item(i).getNodeName().equals("array") ||
             childNodes.item(i).getNodeName().equals("array2D"))){
            return (Element)childNodes.item(i);    
         }
      }
      return null;
   }
   

   /**
    * True only when the value item's type string equals the mapped signed type exactly: a uint16_t
    * field needs int32_t, and int64_t fails.
    */
   private boolean checkNextSignedIntPromotion(final String fieldType, final String valueItemType) throws FesaException{
      
      String signedType = getSignedType(fieldType);
      
      if (!valueItemType.equals(signedType))
         return false;

      return true;
   }
   
   /**
    * Maps uint8_t, uint16_t and uint32_t to int16_t, int32_t and int64_t by storing the bit width
    * and formatting it. uint64_t has no wider signed type and throws. Any other string is returned
    * unchanged, so an unlisted uint-prefixed type needs a value item of exactly the same type.
    */
   public static String getSignedType(String type) throws FesaException{

      short /*16, 32, 64*/signedType;
      
      switch (type) {
      case "uint8_t":
         signedType = 16;
         break;
      case "uint16_t":
         signedType = 32;
         break;
      case "uint32_t":
         signedType = 64;
         break;
      case "uint64_t":
         // Not supported
         throw new FesaException("Cannot provide signed type that can contain uint64_t");
      default:
         signedType = 0;
         break;
      }
      // Zero marks the default case, where no width was chosen.
      if (signedType != 0){
         return "int" + signedType + "_t";
      } else {
         // if not an uint_t will return the same type
         return type;
      }
      

   }

   @Override
   public boolean fix(File projectPath, FesaEntity entity) {
      // No automatic correction is offered; the rule only reports.
      return false;
   }
   
   /**
    * Build error for type not being signed
    * @param valueItem Value item element
    * @return Element error
    */
   private FesaDocumentError buildError(Element valueItem, final String fieldName) {
      // The message names the value item and the field; the error's location is the value item's
      // XPath.
      String name = valueItem.getAttribute("name");
      String message = "The type in " + name + " should be the type of the following larger signed integer in " + fieldName + 
               " " + "\nExample: field type = uint8_t -> value-item type = int16_t (uint64_t and arrays are not currently supported)";
      return new FesaDocumentError(
               FesaDocumentError.ErrorLevel.ERROR,
               message, -1, -1, XmlUtils.xPathFromNode(valueItem));
   }
   
   /**
    * Used for value items that reference the field with a direction other than OUT.
    */
   private FesaDocumentError buildSettingError(Element valueItem, final String fieldName) {
      String message = "The type in " + fieldName + " is only supported for OUT value-items.";
      return new FesaDocumentError(
               FesaDocumentError.ErrorLevel.ERROR,
               message, -1, -1, XmlUtils.xPathFromNode(valueItem));
   }
}
