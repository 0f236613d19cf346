/*
 * Checks the subset section of a design class document and reports problems as ERROR-level entries
 * with no source position. For a DesignClass that declares at least one subset, it picks the
 * configuration path by FESA version and requires a configuration element to exist. When a default
 * subset is configured, it also checks that the default names a declared subset. It then checks
 * that each subset entry points at an existing setting or acquisition property of the matching
 * type, whose children include a referenced value item. Every lookup is an XPath query through
 * DesignClass.getElements, built by joining the constants below.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/** 
 * Validate Subset rules
 */

public class SubsetRules implements ValidationRule{

   private static final Logger LOGGER = LoggerFactory.getLogger(SubsetRules.class);
      
   // Constant attribute names used
   private final String NAME_ATTR = "name";
   private final String TYPE_ATTR = "type";
   private final String NAME_ATTR_ = "[@" + NAME_ATTR + "='";
   private final String PROPERTY_NAME_REF_ATTR = "property-name-ref";
   private final String VALUE_ITEM_NAME_REF_ATTR = "value-item-name-ref";
   
   
   // Subset Design project configuration
   private static final String XPATH_SETTING_PROPERTY = "/equipment-model/interface/*/setting/*";
   private static final String XPATH_ACQUISITION_PROPERTY = "/equipment-model/interface/*/acquisition/*";
   private static final String XPATH_SUBSET_INTERFACE = "/equipment-model/interface/subset-interfaces/subset";
   /**
    * Used for designs whose version is 3.1.0 or lower; XPATH_SUBSET_CONFIGURATION_400 is used for
    * all others.
    */
   private static final String XPATH_SUBSET_CONFIGURATION_310 = "/equipment-model/data/device-data/configuration/subset";
   private static final String XPATH_SUBSET_CONFIGURATION_400 = "/equipment-model/data/device-data/configuration/subset-configuration-field";
   /**
    * Expected values of a subset entry's type attribute; each is compared by exact, case-sensitive
    * string equality.
    */
   private final String TYPE_SETTING = "setting";
   private final String TYPE_ACQUISITION = "acquisition";

   
   /**
    * Validate correct Subset configured properties
    * */
   @Override
   public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
      // Errors gather here, and the same list is returned from every exit, including after a
      // caught exception.
      List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
      // Shared by the setting and acquisition loops; each loop resets it before it scans a
      // matching property.
      boolean itemFound;

      try {
         // Other entity kinds are not checked and yield an empty list.
         if (!(entity instanceof DesignClass))
            return errors;
         
         // Casting to DesignClass
         DesignClass design = (DesignClass) entity;
         
         // Retrieving configured subsets (name)
         List<Element> subsets = design.getElements(XPATH_SUBSET_INTERFACE);
         
         if (subsets.isEmpty())
            // If no subset properties, nothing to check
            return errors;
         
         // Checking configured subset configured property in Interface section
         String subsetName = "";
         String XPATH_SUBSET_CONFIGURATION = XPATH_SUBSET_CONFIGURATION_400;
         // A design at 3.1.0 reads .../configuration/subset, while a higher version reads
         // .../configuration/subset-configuration-field, as decided by lowerOrEqual.
         if(design.getFesaVersion().lowerOrEqual(new Version("3.1.0"))){
            XPATH_SUBSET_CONFIGURATION = XPATH_SUBSET_CONFIGURATION_310;
         }
         
         List<Element> subsetCfg = design.getElements(XPATH_SUBSET_CONFIGURATION);
         
         // If subsets are declared but no configuration element exists, one error is added and the
         // method returns, so none of the checks below run.
         if (subsetCfg.isEmpty()){
            String message = "Subset configuration mandatory if subset interfaces are defined.";
            errors.add(new FesaDocumentError(
                     FesaDocumentError.ErrorLevel.ERROR,
                     message,
                     -1, -1,
                     null));
            return errors;
         }
         // Looks for a default child under the chosen configuration path; the property checks that
         // follow run only when such an element exists.
         List<Element> subsetCfgDefault = design.getElements(XPATH_SUBSET_CONFIGURATION+"/default");
         
         if(!subsetCfgDefault.isEmpty()){
            //validating that default subset was defined
            List<String> subsetsStrings = this.getStringList(subsets, NAME_ATTR);
            // Only the first default element's text is used, compared by exact string equality
            // against the name attributes of the declared subsets.
            String name = subsetCfgDefault.get(0).getTextContent();
            if(!subsetsStrings.contains(name)){
               String message = "Subset "+ name + " not defined";
               errors.add(new FesaDocumentError(
                        FesaDocumentError.ErrorLevel.ERROR,
                        message,
                        -1, -1,
                        null));
            }
            
            // Fetched once and reused for every subset.
            List<Element> properties = design.getPropertyElements();
            
            // Check each subset properties is declared in properties
            for(Element subset:subsets){
               subsetName = subset.getAttribute(NAME_ATTR);
               List<Element> subsetProperties = design.getElements(XPATH_SUBSET_INTERFACE+NAME_ATTR_+subsetName + "']/*");
               if(!subsetProperties.isEmpty()){
                  // Adds at most one error per subset, however many entries fail; containsAll
                  // compares the returned element objects with equals.
                  if(!properties.containsAll(subsetProperties)){
                     errors.add(new FesaDocumentError(
                              FesaDocumentError.ErrorLevel.ERROR, 
                              "Property selected for subset does not exist",
                              -1, -1, null));
                  }
                  
                  // Check each subset configured properties have their items referenced in value item
                  for(Element property:subsetProperties){
                     String pName = property.getAttribute(PROPERTY_NAME_REF_ATTR);
                     String pType = property.getAttribute(TYPE_ATTR);
                     // Items are the children of the items element under this subset's property
                     // entry, matched by property-name-ref; each is read through its
                     // value-item-name-ref attribute.
                     List<Element> items = design.getElements(XPATH_SUBSET_INTERFACE+NAME_ATTR_+subsetName + "']/property[@"+PROPERTY_NAME_REF_ATTR+"='"+pName+"']/items/*");
                     
                     // Queried again for every entry; a setting matches the entry when its name
                     // attribute equals pName.
                     List<Element> settingProperties = design.getElements(XPATH_SETTING_PROPERTY);
                     for(Element settingProperty:settingProperties){
                        String spName = settingProperty.getAttribute(NAME_ATTR);
                        if(spName.equals(pName)){
                           // Children of the setting property with this name; their name
                           // attributes are matched against the entry's item references.
                           List<Element> settingPropertyItems = design.getElements(XPATH_SETTING_PROPERTY+NAME_ATTR_+pName + "']/*");
                           itemFound = false;
                           // When either list is empty the match is skipped, so an entry with no
                           // items never reports a missing value-item.
                           if(!settingPropertyItems.isEmpty() && !items.isEmpty()){
                              for(Element propertyItem:settingPropertyItems){
                                 for(Element item:items){
                                    String oName = propertyItem.getAttribute(NAME_ATTR);
                                    String iName = item.getAttribute(VALUE_ITEM_NAME_REF_ATTR);
                                    if(oName.equals(iName)){
                                       // Found
                                       itemFound = true;
                                    }
                                 }
                              }
                              // One match between any child name and any item reference is enough:
                              // children a,b with references c,a pass, while references c,d fail
                              // with a single error.
                              if(!itemFound){
                                 errors.add(new FesaDocumentError(
                                          FesaDocumentError.ErrorLevel.ERROR, 
                                          "Setting property '" + pName + "' does not contain value-item",
                                          -1, -1, null));
                              }
                           }
                           // A setting property found by name but with no child elements is
                           // reported as not existing.
                           if(settingPropertyItems.isEmpty()){
                              errors.add(new FesaDocumentError(
                                       FesaDocumentError.ErrorLevel.ERROR, 
                                       "Setting property '" + pName + "' does not exist",
                                       -1, -1, null));
                           }
                        }
                        // Runs for every setting property, so an entry whose type is not setting,
                        // for example acquisition, that names an existing setting property gets a
                        // wrong-type error.
                        if(!pType.equals(TYPE_SETTING)){
                           if(pName.equals(spName)){
                              errors.add(new FesaDocumentError(
                                       FesaDocumentError.ErrorLevel.ERROR, 
                                       "Wrong type for setting property '"+ pName + "'. Type must be " + TYPE_SETTING +
                                       " or " + TYPE_ACQUISITION+ ".",
                                       -1, -1, null));
                              
                           }
                           
                        }
                     }
                     
                     // Same steps as the setting loop, run against acquisition properties and the
                     // acquisition type.
                     List<Element> acquisitionProperties = design.getElements(XPATH_ACQUISITION_PROPERTY);
                     for(Element acquisitionProperty:acquisitionProperties){
                        String spName = acquisitionProperty.getAttribute(NAME_ATTR);
                        if(spName.equals(pName)){
                           List<Element> acquisitionPropertyItems = design.getElements(XPATH_ACQUISITION_PROPERTY+NAME_ATTR_+pName + "']/*");
                           itemFound = false;
                           if(!acquisitionPropertyItems.isEmpty() && !items.isEmpty()){
                              for(Element propertyItem:acquisitionPropertyItems){
                                 for(Element item:items){
                                    String oName = propertyItem.getAttribute(NAME_ATTR);
                                    String iName = item.getAttribute(VALUE_ITEM_NAME_REF_ATTR);
                                    if(oName.equals(iName)){
                                       // Found
                                       itemFound = true;
                                    }
                                 }
                              }
                              if(!itemFound){
                                 errors.add(new FesaDocumentError(
                                          FesaDocumentError.ErrorLevel.ERROR, 
                                          "Acquisition property '" + pName + "' does not contain value-item",
                                          -1, -1, null));
                              }
                           }
                           if(acquisitionPropertyItems.isEmpty()){
                              errors.add(new FesaDocumentError(
                                       FesaDocumentError.ErrorLevel.ERROR, 
                                       "Acquisition property '" + pName + "' does not exist",
                                       -1, -1, null));
                           }
                        }
                        // An entry that names an existing acquisition property is flagged unless
                        // its type is exactly acquisition.
                        if(!pType.equals(TYPE_ACQUISITION)){
                           if(pName.equals(spName)){
                              errors.add(new FesaDocumentError(
                                       FesaDocumentError.ErrorLevel.ERROR, 
                                       "Wrong type for acquisition property '"+ pName + "'. Type must be " + TYPE_SETTING +
                                       " or " + TYPE_ACQUISITION+ ".",
                                       -1, -1, null));
                           }
                        }
                     }
                  }
               }
            }
         }  
      } catch (Exception ex) {
         // Only the message is logged; processing stops at the failing step and the partial list
         // is returned.
         LOGGER.error("Could not execute subset rule: {}", ex.getMessage());
      }
      
      return errors;
   }
   
   
   /**
    * Collects one attribute value per element, in list order; under DOM, an element without the
    * attribute adds an empty string.
    */
   private List<String> getStringList(List<Element> elements, String attribute){
      List<String> list = new ArrayList<String>();
      for(Element e:elements){
         list.add(e.getAttribute(attribute));
      }

      return list;
   }
   
   
   /**
    * Build error for item with incorrect name
    * @param valueItem Value item element
    * @return Element error
    */
   private FesaDocumentError buildError(Element valueItem) {
      // This error carries the value item's XPath as its location, unlike the position-less errors
      // built in execute.
      String name = valueItem.getAttribute(NAME_ATTR);
      String message = "Erroneous value-item name: '" + name + "'.";
      return new FesaDocumentError(
               FesaDocumentError.ErrorLevel.ERROR,
               message, -1, -1, XmlUtils.xPathFromNode(valueItem));
   }

   @Override
   public boolean fix(File projectPath, FesaEntity entity) {
      // No automatic correction is offered; the rule only reports.
      return false;
   }
}
