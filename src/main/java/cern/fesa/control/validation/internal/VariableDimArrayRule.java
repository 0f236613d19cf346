/*
 * Checks the variable dimensions declared in a design class's XML, such as variable-dim,
 * variable-dim1/2, variable-number-of-points and variable-number-of-functions. For each value-item
 * and field, execute finds the variable dimension elements and requires min ≤ default ≤ max,
 * comparing each pair of bounds that is present. Value-items carrying a data-field-ref are then
 * matched by name to fields, and each of their bounds must exist in the field's matching dimension
 * and stay within the field's range. All problems are gathered into one list of document errors,
 * and any exception is logged rather than thrown.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * This rule checks that dimensions are valid when variable-dim and fields are of array type.
 *
 */
public class VariableDimArrayRule implements ValidationRule {
	
	/**
	 * Used only to report an exception caught in execute.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(VariableDimArrayRule.class);

	/**
	 * Only a DesignClass is inspected; any other entity gives an empty list. An exception from the
	 * XML lookups, or a NumberFormatException from a non-integer bound, stops the scan and is
	 * logged, and the errors found before it are still returned.
	 */
	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;
				
				// Collecting the value-items that carry a data-field-ref here means the field loop
				// below only compares against those value-items.
				List<Element> valueItemsDataRef = new ArrayList<Element>();
				List<Element> valueItems = design.getValueItemElements();
				for(Element valueItem : valueItems) {
					/*
					 * Checks value-items own dim range
					 */
					errors.addAll(addNodeDimErrors(entity, valueItem));
					
					if (getDataFieldRef(entity, valueItem) != null) {
						valueItemsDataRef.add(valueItem);
					}
				}
				
				List<Element> fields = design.getFieldElements();
				for(Element field : fields) {
					/*
					 * Checks field dim range
					 */
					errors.addAll(addNodeDimErrors(entity, field));
					
					/*
					 * Checks field range set matches value-item range used by the value-item referenced
					 */
					for(Element valueItemDataRef : valueItemsDataRef) {
						// Every collected value-item had a non-null data-field-ref when it was
						// added, so the result is used without a null check.
						Element dataFieldRef = getDataFieldRef(entity, valueItemDataRef);
						// An exact, case-sensitive name match. A reference naming no field yields
						// no error, and several fields with the same name are each checked against
						// the value-item.
						if (dataFieldRef.getAttribute("field-name-ref").equals(field.getAttribute("name"))) {
							errors.addAll(addDataFieldRefErrors(entity, valueItemDataRef, field));
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not execute value-item range rule: " + e.getMessage());
		}
		return errors;
	}
	
	/**
	 * Looks for the container kinds in a fixed order: array, array2D, function, function-list. An
	 * array without variable-dim, or a function without variable-number-of-points, falls through
	 * to the next kind. A present array2D or function-list always ends the search, even when
	 * neither of its variable children exists.
	 */
	private List<FesaDocumentError> addNodeDimErrors(FesaEntity entity, Element element) throws FesaException, TransformerException {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		Element array = getArray(entity, element);
		if (array != null) {
			Element variableDim = getVariableDim(entity, array); 
			if (variableDim != null) {
				errors.addAll(addDimErrors(entity, variableDim));
				return errors;
			}
		}
		Element array2D = getArray2D(entity, element);
		if (array2D != null) {
			Element variableDim1 = getVariableDim1(entity, array2D);
			if (variableDim1 != null) {
				errors.addAll(addDimErrors(entity, variableDim1));
			}
			Element variableDim2 = getVariableDim2(entity, array2D);
			if (variableDim2 != null) {
				errors.addAll(addDimErrors(entity, variableDim2));
			}
			return errors;
		}
		Element function = getFunction(entity, element);
		if (function != null) {
			Element variableNumberOfPoints = getVariableNumberOfPoints(entity, function);
			if (variableNumberOfPoints != null) {
				errors.addAll(addDimErrors(entity, variableNumberOfPoints));
				return errors;
			}
		}
		Element functionList = getFunctionList(entity, element);
		if (functionList != null) {
			Element variableNumberOfPoints = getVariableNumberOfPoints(entity, functionList);
			if (variableNumberOfPoints != null) {
				errors.addAll(addDimErrors(entity, variableNumberOfPoints));
			}
			Element variableNumberOfFunctions = getVariableNumberOfFunctions(entity, functionList);
			if (variableNumberOfFunctions != null) {
				errors.addAll(addDimErrors(entity, variableNumberOfFunctions));
			}
			return errors;
		}
		return errors;
	}
	
	/**
	 * Runs three independent pairwise checks, so one element can produce several errors, and equal
	 * bounds pass. For example, min 5, default 3, max 4 gives two errors (min > default, min >
	 * max), while default 3 ≤ max 4 passes. A missing bound skips every comparison that involves
	 * it.
	 */
	private List<FesaDocumentError> addDimErrors(FesaEntity entity, Element element) throws FesaException {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		Element minValue = getMinValue(entity, element);
		Element defaultValue = getDefaultValue(entity, element);
		Element maxValue = getMaxValue(entity, element);
		if (minValue != null && defaultValue != null && greaterThan(minValue, defaultValue)) {
			errors.add(buildError(element, minValue, defaultValue));
		}
		if (minValue != null && maxValue != null && greaterThan(minValue, maxValue)) {
			errors.add(buildError(element, minValue, maxValue));
		}
		if (defaultValue != null && maxValue != null && greaterThan(defaultValue, maxValue)) {
			errors.add(buildError(element, defaultValue, maxValue));
		}
		return errors;
	}

	/**
	 * Returns true only when dim1's integer text is strictly greater than dim2's. The text is
	 * parsed as it stands, so surrounding whitespace or a non-integer value throws
	 * NumberFormatException, which execute catches.
	 */
	public boolean greaterThan(Element dim1, Element dim2){	
		int min = Integer.parseInt(dim1.getTextContent());
		int max = Integer.parseInt(dim2.getTextContent());
		if(min > max){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * The value-item and the field are compared only when both use the same container kind, and
	 * the kinds are tried in the same order and with the same fall-through as the single-element
	 * check. If their kinds differ, nothing is reported.
	 */
	private List<FesaDocumentError> addDataFieldRefErrors(FesaEntity entity, Element valueItem, Element field) throws FesaException {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		String fieldName = field.getAttribute("name");
		
		Element arrayValueItem = getArray(entity, valueItem);
		Element arrayField = getArray(entity, field);
		if (arrayValueItem != null && arrayField != null) {
			Element varDimValueItem = getVariableDim(entity, arrayValueItem); 
			Element varDimField = getVariableDim(entity, arrayField);
			if (varDimValueItem != null && varDimField != null) {
				errors.addAll(addDimRefErrors(entity, varDimValueItem, varDimField, fieldName));
				return errors;
			}
		}
		
		Element array2DValueItem = getArray2D(entity, valueItem);
		Element array2DField = getArray2D(entity, field);
		if (array2DValueItem != null && array2DField != null) {
			Element varDim1ValueItem = getVariableDim1(entity, array2DValueItem);
			Element varDim1Field = getVariableDim1(entity, array2DField);
			if (varDim1ValueItem != null && varDim1Field != null) {
				errors.addAll(addDimRefErrors(entity, varDim1ValueItem, varDim1Field, fieldName));
			}
			Element varDim2ValueItem = getVariableDim2(entity, array2DValueItem);
			Element varDim2Field = getVariableDim2(entity, array2DField);
			if (varDim2ValueItem != null && varDim2Field != null) {
				errors.addAll(addDimRefErrors(entity, varDim2ValueItem, varDim2Field, fieldName));
			}
			return errors;
		}
		
		Element functionValueItem = getFunction(entity, valueItem);
		Element functionField = getFunction(entity, field);
		if (functionValueItem != null && functionField != null) {
			Element varNumberOfPointsValueItem = getVariableNumberOfPoints(entity, functionValueItem);
			Element varNumberOfPointsField = getVariableNumberOfPoints(entity, functionField);
			if (varNumberOfPointsValueItem != null && varNumberOfPointsField != null) {
				errors.addAll(addDimRefErrors(entity, varNumberOfPointsValueItem, varNumberOfPointsField, fieldName));
				return errors;
			}
		}
		
		Element functionListValueItem = getFunctionList(entity, valueItem);
		Element functionListField = getFunctionList(entity, field);
		if (functionListValueItem != null && functionListField != null) {
			Element varNumberOfPointsValueItem = getVariableNumberOfPoints(entity, functionListValueItem);
			Element varNumberOfPointsField = getVariableNumberOfPoints(entity, functionListField);
			if (varNumberOfPointsValueItem != null && varNumberOfPointsField != null) {
				errors.addAll(addDimRefErrors(entity, varNumberOfPointsValueItem, varNumberOfPointsField, fieldName));
			}
			Element varNumberOfFunctionsValueItem = getVariableNumberOfFunctions(entity, functionListValueItem);
			Element varNumberOfFunctionsField = getVariableNumberOfFunctions(entity, functionListField);
			if (varNumberOfFunctionsValueItem != null && varNumberOfFunctionsField != null) {
				errors.addAll(addDimRefErrors(entity, varNumberOfFunctionsValueItem, varNumberOfFunctionsField, fieldName));
			}
			return errors;
		}
		
		return errors;
	}

	/**
	 * For each of min, default and max present in the value-item's dimension, the field's
	 * dimension must have the same bound, otherwise a missing-bound error is added. A bound the
	 * value-item lacks is never checked. For example, with field min 2 and max 10 and value-item
	 * min 1 and max 8, only min is reported, because 1 is below 2.
	 */
	private List<FesaDocumentError> addDimRefErrors(FesaEntity entity, Element varDimValueItem, Element varDimField, String fieldName) throws FesaException {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		Element minVarDimValueItem = getMinValue(entity, varDimValueItem);
		Element defaultVarDimValueItem = getDefaultValue(entity, varDimValueItem);
		Element maxVarDimValueItem = getMaxValue(entity, varDimValueItem);
		Element minVarDimField = getMinValue(entity, varDimField);
		Element defaultVarDimField = getDefaultValue(entity, varDimField);
		Element maxVarDimField = getMaxValue(entity, varDimField);
		
		if (minVarDimValueItem != null && minVarDimField == null) {
			errors.add(buildErrorFieldRefNull(varDimValueItem, minVarDimValueItem, fieldName));
		}
		if (defaultVarDimValueItem != null && defaultVarDimField == null) {
			errors.add(buildErrorFieldRefNull(varDimValueItem, defaultVarDimValueItem, fieldName));
		}
		if (maxVarDimValueItem != null && maxVarDimField == null) {
			errors.add(buildErrorFieldRefNull(varDimValueItem, maxVarDimValueItem, fieldName));
		}
		// The arguments are reversed here because the value-item's min must not fall below the
		// field's min, while default and max must not exceed the field's.
		if (minVarDimValueItem != null && minVarDimField != null && 
				greaterThan(minVarDimField, minVarDimValueItem)) {
			errors.add(buildErrorFieldRef(varDimValueItem, minVarDimValueItem, fieldName));
		}
		if (defaultVarDimValueItem != null && defaultVarDimField != null && 
				greaterThan(defaultVarDimValueItem, defaultVarDimField)) {
			errors.add(buildErrorFieldRef(varDimValueItem, defaultVarDimValueItem, fieldName));
		}
		if (maxVarDimValueItem != null && maxVarDimField != null && 
				greaterThan(maxVarDimValueItem, maxVarDimField)) {
			errors.add(buildErrorFieldRef(varDimValueItem, maxVarDimValueItem, fieldName));
		}
		return errors;
	}

	/**
	 * The message names the compared child elements rather than their values. Line and column are
	 * given as -1, and the XPath of the dimension element locates the error.
	 */
	private FesaDocumentError buildError(Element element, Element minDim, Element maxDim) {
		String message = "Invalid dimensions found in " + element.getNodeName() + ", " + minDim.getNodeName() + " must be smaller or equal to " + maxDim.getNodeName();
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
	}
	
	/**
	 * Used when a value-item bound lies outside the referenced field's range. The XPath points at
	 * the value-item's dimension element, not at the field.
	 */
	private FesaDocumentError buildErrorFieldRef(Element element, Element dim, String fieldName) {
		String message = "Invalid dimensions found in " + element.getNodeName() + ", value of " + dim.getNodeName() + " must belong to the range set in " + fieldName + " of the data field referenced";
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
	}
	
	/**
	 * Used when the referenced field's dimension lacks a bound that the value-item declares.
	 */
	private FesaDocumentError buildErrorFieldRefNull(Element element, Element dim, String fieldName) {
		String message = "Invalid dimensions found in " + element.getNodeName() + " no " + dim.getNodeName() + " dimension exists in " + fieldName + " of the data field referenced";
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(element));
	}
	
	/**
	 * Each lookup helper asks the entity for one child element by its tag name. The checks above
	 * treat a null result as the child being absent.
	 */
	private Element getFunction(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "function");
	}
	
	private Element getFunctionList(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "function-list");
	}
	
	private Element getArray(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "array");
	}
	
	private Element getArray2D(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "array2D");
	}
	
	private Element getVariableNumberOfPoints(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "variable-number-of-points");
	}
	
	private Element getVariableNumberOfFunctions(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "variable-number-of-functions");
	}

	private Element getVariableDim(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "variable-dim");
	}
	
	private Element getVariableDim1(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "variable-dim1");
	}
	
	private Element getVariableDim2(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "variable-dim2");
	}
	
	/**
	 * The min, max and default children hold the integer text that greaterThan parses.
	 */
	private Element getMinValue(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "min");
	}
	
	private Element getMaxValue(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "max");
	}
	
	private Element getDefaultValue(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "default");
	}
	
	/**
	 * Decides whether a value-item takes part in the comparison against fields.
	 */
	private Element getDataFieldRef(FesaEntity entity, Element element) throws FesaException {
		return entity.getSingleElement(element, "data-field-ref");
	}
	
	/**
	 * Always returns false and changes nothing, so any errors reported by this rule must be
	 * corrected by hand.
	 */
	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		return false;
	}

}
