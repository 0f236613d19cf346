package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClass.ConstantType;
import cern.fesa.model.entity.DesignClass.FaultSeverityValue;
import cern.fesa.model.entity.DesignClass.FieldType;
import cern.fesa.model.entity.DesignClass.ScalarType;
import cern.fesa.model.entity.DesignClass.StateEnumTag;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.ConstantsView;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Rule to check if default-values are consistent with their respective type in elements and constants. Tests will go
 * through all elements with a default value field, and take the type of its field, e.g. scalar, array, etc. It will
 * then try to match the text value in <code>default</code> tag to this type. If they don't match, an error will be
 * issued. <br>
 * <br>
 * Firstly, this rule matches all constants in the design, trying to validate them just like in default values. If a
 * constant fails, an error is reported and the default values of the elements are not checked, since they might
 * validate wrongly.
 */
public class DefaultValueRule implements ValidationRule {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultValueRule.class);
	/**
	 * Worked values: INT8 -128..127, UINT8 0..255, INT16 -32768..32767, UINT16 0..65535.
	 */
	private static final int INT8_T_LOWER_LIMIT = -(1 << 8) / 2;
	private static final int INT8_T_HIGHER_LIMIT = (1 << 8) / 2 - 1;
	private static final int UINT8_T_HIGHER_LIMIT = (1 << 8) - 1;
	private static final int INT16_T_LOWER_LIMIT = -(1 << 16) / 2;
	private static final int INT16_T_HIGHER_LIMIT = (1 << 16) / 2 - 1;
	private static final int UINT16_T_HIGHER_LIMIT = (1 << 16) - 1;
	/**
	 * The value is computed in long because 1 << 32 overflows an int. The result is 4294967295.
	 */
	private static final long UINT32_T_HIGHER_LIMIT = (1L << 32) - 1L;
	/**
	 * This is 2^64 - 1, which is above Long.MAX_VALUE, so it needs a BigInteger.
	 */
	private static final BigInteger UINT64_T_HIGHER_LIMIT = new BigInteger("18446744073709551615");
	// Kinds of array items
	private static final int SCALAR = 0;
	private static final int BUILTIN = 1;
	private static final int CUSTOM = 2;

	public DefaultValueRule() {
	}

	/**
	 * Entities that are not a DesignClass yield an empty list. Struct items are checked before
	 * fields, and errors keep that order.
	 */
	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		// There are no errors to begin with
		List<FesaDocumentError> errors = new LinkedList<>();

		try {
			// Base element for analysis, the design class
			if (!(entity instanceof DesignClass))
				return errors;
			DesignClass design = (DesignClass) entity;

			// Get all the constants, see if they have the correct type,
			// and fill a map of the constant names linked to their values
			Map<String, String> constantValues = new HashMap<String, String>();
			// Constants are checked first because dimensions in elements may name constants, and
			// getDimension reads them from constantValues. If any constant fails, no element is
			// checked.
			if (!parseAndValidateConstants(design, projectPath, constantValues, errors))
				return errors;

			// Get all the struct items, and process them as elements
			processElements(design.getStructItemElements(), design, constantValues, errors);

			// Get all the fields, and process them as elements
			processElements(design.getFieldElements(), design, constantValues, errors);

		} catch (Exception e) {
			// Any exception, including a FesaException from a bad dimension or an unknown element
			// type, ends the rule. Errors gathered so far are still returned, and this failure is
			// only logged.
			String message = "Could not execute default value rule: " + e.getMessage();
			LOGGER.error(message, e);
		}

		return errors;
	}

	/**
	 * Process all the elements of a list. This allows for code reusability for both fields and struct items, since they
	 * work the same.
	 *
	 * @param elements
	 *            - list of all the elements to process
	 * @param design
	 *            - the design class
	 * @param constantValues
	 *            - map with all the constant values and their values
	 * @param errors
	 *            - array of errors to return
	 */
	private void processElements(List<Element> elements, DesignClass design, Map<String, String> constantValues,
			List<FesaDocumentError> errors) throws FesaException {
		// Test every element, 1 by 1
		for (Element element : elements) {
			// Check for default value, if it is empty, continue the loop
			Element defaultNode = XmlUtils.getFirstChildElement(element, "default");
			if (defaultNode == null)
				continue;
			String text = defaultNode.getTextContent();
			// Whitespace-only text is not skipped: it is trimmed to "" and passed on to the type
			// checks.
			if (text == null || text.isEmpty())
				continue;
			text = text.trim();

			// Get the field type, and process accordingly
			String fieldType = getElementType(element);
			boolean valid = processFieldType(design, element, text, fieldType, constantValues);

			// If it is consistent, go to the next element,
			// otherwise, add this error to the errors array
			if (!valid)
				errors.add(buildElementError(element, text));
		}
	}

	/**
	 * Sets up the set of constants, checks their values and returns on success a map containing values for all the
	 * constants
	 *
	 * @param design
	 *            - the design class
	 * @param projectPath
	 *            - root of the FESA project's directory
	 * @param constantValues
	 *            - map that will contain the constant values
	 * @param errors
	 *            - array of errors to return
	 * @return On success, true will be returned, otherwise false will be returned
	 */
	private boolean parseAndValidateConstants(DesignClass design, File projectPath, Map<String, String> constantValues,
			List<FesaDocumentError> errors) throws FesaException {
		// The view is built at most once, and only when some constant fails the plain literal
		// check. It is then reused for every later constant.
		ConstantsView constantsView = null;
		// Will have the values of all custom constants to check
		// If they fail to build the constantsView, show a warning
		for (Element constant : design.getCustomConstants()) {
			String constantName = constant.getAttribute("name");
			String constantType = constant.getAttribute("type");
			// Remove surrounding spaces for checks
			String constantValue = constant.getAttribute("value").trim();

			// Do the scalar check and if it fails, and is not a string or bool,
			// try to do a constantsView, to get evaluated values
			if (!scalarCheck(constantType, constantValue)) {
				if (constantType.equals(ConstantType.STRING.toString())
						|| constantType.equals(ConstantType.BOOL.toString())) {
					// Strings and bools cannot be evaluated, so they fail
					errors.add(buildConstantError(constant, constantType, constantValue));
					// Checking stops at the first bad constant. Later constants are not checked,
					// and no element defaults are validated.
					return false;
				}

				// Process constant view
				try {
					if (constantsView == null)
						constantsView = new ConstantsView(design, projectPath);
				} catch (FesaException e) {
					errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, "Error parsing constant "
							+ constantName + ". Try to fix the value or "
							+ "synchronize the code if there are expressions in it in order "
							+ "to validate values from default fields."));
					// Report the warning and stop validating
					return false;
				}

				// At this point, the constant should have a value, but it might be wrong
				constantValue = constantsView.getEvaluatedValue(constantName);

				// Do a final check of the values
				if (!scalarCheck(constantType, constantValue)) {
					errors.add(buildConstantError(constant, constantType, constantValue));
					return false;
				}
			}

			// At this point, all checks are done correctly
			constantValues.put(constantName, constantValue);
		}

		return true;
	}

	/**
	 * Sorts out which function of type to call
	 *
	 * @param design
	 *            - the design class
	 * @param field
	 *            - current field to check
	 * @param value
	 *            - the text value for the default tag, should not be null
	 * @param fieldType
	 *            - the type name, should not be null
	 * @param constantValues
	 *            - map with all the constant values and their values, should not be null
	 * @return True if it matches and false if it doesn't
	 * @throws FesaException
	 */
	private boolean processFieldType(DesignClass design, Element field, String value, String fieldType,
			Map<String, String> constantValues) throws FesaException {
		// A missing argument counts as an invalid default, so the caller reports it as an error.
		if (field == null || value == null || fieldType == null || constantValues == null)
			return false;

		Element checkNode;
		boolean valid = false;
		// A field type without a case here leaves valid false, so it is reported as a mismatch.
		switch (fieldType) {
		// Builtin scalars are not checked
		case "builtin-type-scalar":
			valid = true;
			break;

		// Can have 3 cases in same structure: with constant dim, with const dim (array less than) or with
		// variable dim
		case "builtin-type-array":
			checkNode = XmlUtils.getFirstChildElement(field, "builtin-type-array");
			valid = arrayCheck(design, checkNode, value, BUILTIN, constantValues);
			break;

		// In this case, the "data-type-name-ref" should link to a custom type. That type could be
		// a struct, an enum, a state enum or a bit enum
		case "custom-type-scalar":
			checkNode = XmlUtils.getFirstChildElement(field, "custom-type-scalar");
			valid = customCheck(design, checkNode.getAttribute("data-type-name-ref"), value, constantValues);
			break;

		case "custom-type-array":
			checkNode = XmlUtils.getFirstChildElement(field, "custom-type-array");
			valid = arrayCheck(design, checkNode, value, CUSTOM, constantValues);
			break;

		case "custom-type-array2D":
			checkNode = XmlUtils.getFirstChildElement(field, "custom-type-array2D");
			valid = array2DCheck(design, checkNode, value, CUSTOM, constantValues);
			break;

		case "scalar":
			checkNode = XmlUtils.getFirstChildElement(field, "scalar");
			valid = scalarCheck(checkNode, value);
			break;

		// Can have 3 cases: with constant dim, with variable dim (with max value) or with
		// const dim (array less than) and start at 0. Also a special case for char byte array
		case "array":
			checkNode = XmlUtils.getFirstChildElement(field, "array");
			valid = arrayCheck(design, checkNode, value, SCALAR, constantValues);
			break;

		// Can have 3 cases: with 2 constant dims, with 2 variable dims (with max values) or with
		// 2 const dims (array less than) and start at 0. Also a special case for char byte array
		case "array2D":
			checkNode = XmlUtils.getFirstChildElement(field, "array2D");
			valid = array2DCheck(design, checkNode, value, SCALAR, constantValues);
			break;

		// All spaces are removed to facilitate the checks
		case "function":
			checkNode = XmlUtils.getFirstChildElement(field, "function");
			// Only space characters are removed. Tabs and newlines stay and make number parsing
			// fail.
			valid = functionCheck(design, checkNode, value.replaceAll(" ", ""), constantValues);
			break;

		case "function-list":
			checkNode = XmlUtils.getFirstChildElement(field, "function-list");
			valid = functionListCheck(design, checkNode, value.replaceAll(" ", ""), constantValues);
			break;
		}

		return valid;
	}

	/**
	 * Checks if a value is consistent with the scalar type. It returns <code>false</code> if the type is invalid or
	 * the value is unparseable or out of range, else <code>true</code>. Strings are always valid.
	 * Warning: in this case, "0" and "1" are also valid for boolean values
	 *
	 * @param element
	 *            - the element to get the type
	 * @param v
	 *            - the value passed in a string
	 * @return True if the value matches the type, false if not
	 */
	private boolean scalarCheck(Element element, String v) {
		String type = element.getAttribute("type");
		return scalarCheck(type, v);
	}

	/**
	 *
	 * Same as other scalar check, but with type directly as a String
	 *
	 * @param type
	 *            - type in string
	 * @param v
	 *            - the value passed in a string
	 * @return True if the value matches the type and false if it doesn't
	 */
	private boolean scalarCheck(String type, String v) {
		String tt = type;
		String value = v.trim();
		// size_t is checked as an unsigned 64-bit integer
		if (type.equals("size_t"))
			tt = ConstantType.UINT64_T.toString();

		// Check if the value fits its limits, else return false
		// Finally, after checks, return true
		try {
			// valueOf throws IllegalArgumentException for a type name with no ConstantType. That
			// exception is not caught here, so it ends the rule in execute.
			switch (ConstantType.valueOf(tt.toUpperCase())) {
				case BOOL:
					// When checking boolean value, it can be 0 or 1 too
					if (value.equals("true") || value.equals("false") || value.equals("0") || value.equals("1"))
						return true;
					return false;
				case STRING:
					return true;
				case INT8_T:
					// A check for the lower barrier is also needed
					int i8 = Integer.parseInt(value);
					if (INT8_T_LOWER_LIMIT <= i8 && i8 <= INT8_T_HIGHER_LIMIT)
						return true;
					return false;

				case INT16_T:
					// A check for the lower barrier is also needed
					int i16 = Integer.parseInt(value);
					if (INT16_T_LOWER_LIMIT <= i16 && i16 <= INT16_T_HIGHER_LIMIT)
						return true;
					return false;

				case INT32_T:
					// The int32 range equals Java int's range, so a successful parse is the whole
					// range check. The same holds for int64 with long.
					Integer.parseInt(value);
					return true;
				case INT64_T:
					Long.parseLong(value);
					return true;
				case UINT8_T:
					int ui8 = Integer.parseInt(value);
					if (ui8 >= 0 && ui8 <= UINT8_T_HIGHER_LIMIT)
						return true;
					return false;

				case UINT16_T:
					int ui16 = Integer.parseInt(value);
					if (ui16 >= 0 && ui16 <= UINT16_T_HIGHER_LIMIT)
						return true;
					return false;

				case UINT32_T:
					// Parsing as long lets values from 2147483648 up to 4294967295 be compared.
					long ui32 = Long.parseLong(value);
					if (0L <= ui32 && ui32 <= UINT32_T_HIGHER_LIMIT)
						return true;
					return false;

				case UINT64_T:
					// BigInteger has no bounds, so both ends are compared explicitly.
					// "18446744073709551616" fails.
					BigInteger bi = new BigInteger(value);
					if ((BigInteger.ZERO.compareTo(bi) <= 0) && bi.compareTo(UINT64_T_HIGHER_LIMIT) <= 0)
						return true;
					return false;

				case FLOAT:
					// Float.parseFloat and Double.parseDouble also accept forms such as "1e3",
					// "NaN", "Infinity" and a trailing "f" or "d". Out-of-range magnitudes become
					// infinity rather than failing.
					Float.parseFloat(value);
					return true;
				case DOUBLE:
					Double.parseDouble(value);
					return true;
			}
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Check all custom types possible: structs, bit enums, state enums and enums. If no custom type with the given
	 * name exists in the design class, the value is not valid.
	 *
	 * @param design
	 *            - the design class
	 * @param typeName
	 *            - the name of the type
	 * @param v
	 *            - the value passed in a string
	 * @param constantValues
	 *            - map with all the constant values and their values
	 * @return True if the input value matches the defined custom type, else false
	 */
	private boolean customCheck(DesignClass design, String typeName, String v, Map<String, String> constantValues)
			throws FesaException {
		// Type with name attribute should exist, otherwise return false
		List<Element> customTypes = design.getCustomTypeElements();

		String value = v.trim();

		// Checks selected through switch on the node name of the custom type
		for (Element t : customTypes) {
			// When a case uses continue, the search goes on to the next custom type with the same
			// name. If no later type accepts the value, false is returned.
			if (t.getAttribute("name").equals(typeName)) {
				switch (t.getNodeName()) {

				// The value is either a bool array or an int value (decimal, hex or octal),
				// which should not have more than 32 bits in use
				case "bit-enum-32bits":
					// The brace form drops the first and last characters and checks the rest as a
					// bool array of at most 32 items, e.g. "{true,false}".
					if (value.charAt(0) == '{')
						return arrayCheck(design, ScalarType.BOOL.toString(),
								value.substring(1, value.length() - 1), 32, SCALAR, constantValues);
					try {
						// Long.decode accepts decimal, "0x" or "#" hex and leading-zero octal,
						// with a sign. Both "-1" and "0xFFFFFFFF" fall inside the accepted range.
						Long val32 = Long.decode(value);
						if (val32 < Integer.MIN_VALUE || val32 > UINT32_T_HIGHER_LIMIT)
							continue;
					} catch (NumberFormatException e) {
						return false;
					}
					return true;

				// The value is either a bool array or an int value (decimal, hex or octal),
				// which should not have more than 16 bits in use
				case "bit-enum-16bits":
					if (value.charAt(0) == '{')
						return arrayCheck(design, ScalarType.BOOL.toString(),
								value.substring(1, value.length() - 1), 16, SCALAR, constantValues);
					try {
						// A 16-bit value has at most 16 binary digits: 0xFFFF passes and 65536 (17
						// digits) does not. toBinaryString of a negative int is 32 digits long, so
						// negatives never pass.
						Integer val16 = Integer.decode(value);
						if (Integer.toBinaryString(val16).length() > 16)
							continue;
					} catch (NumberFormatException e) {
						return false;
					}
					return true;

				// In the case of an state enum, we should get elements of all the tags in
				// the possible types and check them
				case "state-enum":
					// Every StateEnumTag tag is searched among all descendants. Symbols are
					// compared exactly, including case.
					for (StateEnumTag s : StateEnumTag.values()) {
						String tag = s.toString();
						NodeList stateEnumItems = t.getElementsByTagName(tag);
						for (int i = 0; i < stateEnumItems.getLength(); i++) {
							// So far, only symbol is accepted as a comparison field
							if (((Element) stateEnumItems.item(i)).getAttribute("symbol").equals(value))
								return true;
						}
					}
					continue;

				// In the case of an enum, we should get all the items and check them
				case "enum":
					NodeList enumItems = t.getElementsByTagName("item");
					for (int i = 0; i < enumItems.getLength(); i++) {
						// Same as state enum, only symbol is accepted as a comparison field
						if (((Element) enumItems.item(i)).getAttribute("symbol").equals(value))
							return true;
					}
					continue;

				// In the case of a struct, we use a structCheck
				case "struct":
					// The first and last characters are taken as the struct braces.
					if (value.length() < 2)
						return false;
					return structCheck(value.substring(1, value.length() - 1), typeName, design, constantValues);

				default:
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Do a struct check as explained in <code>customCheck()</code> In this case substitute one by one each element's
	 * name in the list, and check them as fields
	 *
	 * @param value
	 *            - text value for the input value, has already the braces removed, should not be null
	 * @param structName
	 *            - the name of the custom type (not ref), should not be null
	 * @param design
	 *            - the design class
	 * @param constantValues
	 *            - map with all the constant values and their values
	 * @return True if the input value matches the defined struct custom type, else false
	 */
	private boolean structCheck(String value, String structName, DesignClass design,
			Map<String, String> constantValues) throws FesaException {
		// Values match struct items by position, and the counts must be equal. For items a and b,
		// "{1,2}" checks "1" against a and "2" against b, while "{1}" or "{1,2,3}" fails.
		List<String> values = splitValues(value);
		if (values == null)
			return false;
		int actual = 0;
		// Since there can be only one similar name only, return only the first time
		for (Element type : design.getCustomTypeElements()) {
			if (type.getAttribute("name").equals(structName)) {
				for (Element item : XmlUtils.getChildElements(type, "struct-item")) {
					String fieldType = getElementType(item);
					if (actual >= values.size())
						return false;
					// Each item is checked with its own field type, so nested structs and arrays
					// recurse through processFieldType.
					if (!processFieldType(design, item, values.get(actual++), fieldType, constantValues))
						return false;
				}
				return actual == values.size();
			}
		}
		return false;
	}

	/**
	 * Do a builtin check. In this case, just check for the names of the enums.
	 *
	 * @param type
	 *            - the type, should not be null
	 * @param v
	 *            - the value passed in a string
	 * @return True if the input value matches the defined builtin type, else false
	 */
	private boolean builtinCheck(String type, String v) {
		String value = v.trim();
		switch (type) {
			// FaultSeverity is the only builtin type name recognised. Any other name makes every
			// item fail.
			case "FaultSeverity":
				for (FaultSeverityValue faultValue : FaultSeverityValue.values()) {
					String faultVal = faultValue.toString();
					if (value.equals(faultVal))
						return true;
				}
				return false;

			default:
				return false;
		}
	}

	/**
	 * Do a array check. This method is exclusive for arrays, and arrays of arrays, so avoid use for scalars. First we
	 * get the type and if it is not a char, we substring the value to remove starting and ending curly braces. We do
	 * this because it is impossible to know how many curly braces are in nested arrays, and if the format is
	 * incorrect, the split method will take care of that. Also if it is a char, we will make sure that the size is not
	 * bigger than the max size
	 *
	 * @param element
	 *            - the element to get the node info
	 * @param v
	 *            - the value passed in a string
	 * @param itemType
	 *            - number indicating the what type the array items are
	 * @param constantValues
	 *            - map with all the constant values and their values
	 * @return True if it the array complies with the given array in element, else False
	 * @throws FesaException
	 *             if the item type is not recognized or a dimension is invalid
	 */
	private boolean arrayCheck(DesignClass design, Element element, String v, int itemType,
			Map<String, String> constantValues) throws FesaException {
		String type, value;
		// Switch to get the right type name
		switch (itemType) {
			case SCALAR:
				type = element.getAttribute("type");
				break;
			case CUSTOM:
			case BUILTIN:
				type = element.getAttribute("data-type-name-ref");
				break;

			default:
				throw new FesaException("Field type not recognized");
		}

		value = v;

		// Char arrays are taken as raw, untrimmed text without braces, and only their length is
		// checked against the dimension. "abc" fits a dimension of 3.
		if (!type.equals("char")) {
			value = v.trim();
			if (value.length() < 2)
				return false;
			if (value.charAt(0) != '{' || value.charAt(value.length() - 1) != '}')
				return false;
			value = value.substring(1, value.length() - 1);
		}

		// Array to get the global dimension, even on nested arrays, since we're only removing braces
		int maxDimension = getDimension(element, "custom-constant-dim", "dim", "variable-dim", constantValues);

		return arrayCheck(design, type, value, maxDimension, itemType, constantValues);
	}

	/**
	 * Same as previous array check, but with a maxValue dim, and the type directly as a String
	 *
	 * @param type
	 *            - array type in string
	 * @param v
	 *            - the value passed in a string
	 * @param dim
	 *            - maximum allowed array length
	 * @param itemType
	 *            - number indicating the what type the array items are
	 * @param constantValues
	 *            - map with all the constant values and their values
	 * @return True if every element inside the array is correct, else false
	 */
	private boolean arrayCheck(DesignClass design, String type, String v, int dim, int itemType,
			Map<String, String> constantValues) throws FesaException {
		// An empty or blank body is valid for any type and any dimension, so "{}" always passes.
		if (v.trim().equals(""))
			return true;
		if (type.equals("char")) {
			if (v.length() > dim)
				return false;
			return true;
		}

		List<String> values = splitValues(v);
		if (values == null)
			return false;

		// The dimension is an upper bound, not an exact length: "{1,2}" fits a dimension of 3.
		if (values.size() > dim)
			return false;

		// Check every item according to the kind of the array items
		switch (itemType) {
			case SCALAR:
				for (int i = 0; i < values.size(); i++) {
					if (!scalarCheck(type, values.get(i)))
						return false;
				}
				break;

			case BUILTIN:
				for (int i = 0; i < values.size(); i++) {
					if (!builtinCheck(type, values.get(i)))
						return false;
				}
				break;

			case CUSTOM:
				for (int i = 0; i < values.size(); i++) {
					if (!customCheck(design, type, values.get(i), constantValues))
						return false;
				}
				break;
		}

		return true;
	}

	/**
	 * Checks if the array of arrays is correctly formed. Assume general format of {{x,y},{x,y}} where x and y are
	 * scalar values, and there might be many curly braces inside the x and y values. Removes first and last curlys,
	 * gets the dimensions, and splits and does checks
	 *
	 * @param element
	 *            - the element to get the node info
	 * @param v
	 *            - the value passed in a string
	 * @param itemType
	 *            - number indicating the what type the array items are
	 * @param constantValues
	 *            - map with all the constant values and their values
	 * @return True if the input values matches with the 2d array definded by type and dims, else false
	 */
	private boolean array2DCheck(DesignClass design, Element element, String v, int itemType,
			Map<String, String> constantValues) throws FesaException {

		String type;
		// Switch to get the right type name
		switch (itemType) {
			case SCALAR:
				type = element.getAttribute("type");
				break;
			case CUSTOM:
				type = element.getAttribute("data-type-name-ref");
				break;
			default:
				// Builtin item types have no 2D form here, so they always fail.
				return false;
		}

		String value = v.trim();
		if (value.length() < 2)
			return false;
		if (value.charAt(0) != '{' || value.charAt(value.length() - 1) != '}')
			return false;

		// Remove outer braces
		value = value.substring(1, value.length() - 1);
		// "{}" is accepted before the dimensions are read, so a malformed dimension is not noticed
		// for an empty value.
		if (value.isEmpty())
			return true;

		int maxDimension1 = getDimension(element, "custom-constant-dim1", "dim1", "variable-dim1", constantValues);
		int maxDimension2 = getDimension(element, "custom-constant-dim2", "dim2", "variable-dim2", constantValues);

		List<String> arrays = splitValues(value);
		if (arrays == null)
			return false;

		// Rows are bounded by the first dimension and row items by the second. With dims 2 and 3,
		// "{{1,2,3},{4}}" passes, but three rows fail.
		if (arrays.size() > maxDimension1)
			return false;

		// Remove the braces of every interior array
		String arr;
		// Char rows keep their full text, including any braces, and that length is compared with
		// the second dimension.
		if (!type.equals("char")) {
			for (int i = 0; i < arrays.size(); i++) {
				arr = arrays.get(i).trim();
				if (arr.length() < 2)
					return false;
				// The first and last characters of each row are dropped as its braces.
				arrays.set(i, arr.substring(1, arr.length() - 1));
			}
		}

		// Calls arrayCheck for every interior array
		for (String s : arrays) {
			if (!arrayCheck(design, type, s, maxDimension2, itemType, constantValues))
				return false;
		}

		return true;
	}

	/**
	 * Checks points of one function. Initially checks if it has proper formatting and the points have different x
	 * coordinates. Expects that the string is already without spaces.
	 *
	 * @param design
	 *            - the design class
	 * @param element
	 *            - the element to get the node info
	 * @param v
	 *            - the value passed in a string
	 * @param constantValues
	 *            - map with all the constant values and their values
	 * @return True if the input points matches with the function defined by element, else false
	 */
	private boolean functionCheck(DesignClass design, Element element, String v, Map<String, String> constantValues)
			throws FesaException {
		// Check general types for function
		if (!v.startsWith("{") || !v.endsWith("}"))
			return false;

		// Check for empty values
		String value = v.substring(1, v.length() - 1);
		// "{}" is an empty function and is valid.
		if (value.equals(""))
			return true;

		// Check for pairs and if they all have different x points
		String[] points = value.split(",");
		// Points are split at every comma, with no brace nesting. "{1:2,3:4}" gives x points "1,3"
		// and y points "2,4". A point without ':' contributes an x but no y, so the counts differ
		// and the function fails.
		String[] xPoints = Stream.of(points).map((s) -> s.split(":")[0]).toArray(String[]::new);

		Set<Double> distinct;
		try {
			// X points are compared as doubles, so "1" and "1.0" count as the same x and make the
			// function invalid.
			distinct = Stream.of(xPoints).map(Double::parseDouble).collect(Collectors.toSet());
		} catch (NumberFormatException e) {
			return false;
		}
		if (distinct.size() != xPoints.length)
			return false;

		// String array of y points
		String[] yPoints = Stream.of(points).filter((s) -> s.split(":").length > 1).map((s) -> s.split(":")[1])
				.toArray(String[]::new);

		// There must be as many y points as x points
		if (xPoints.length != yPoints.length)
			return false;

		// Call array check for each array, this should always be doubles, and with the
		// same dimensions. so we just use the same maxDimension
		int dim = getDimension(element, "custom-constant-number-of-points", "number-of-points",
				"variable-number-of-points", constantValues);

		// Can pass double.
		String xArr = String.join(",", xPoints);
		String yArr = String.join(",", yPoints);
		if (arrayCheck(design, ConstantType.DOUBLE.toString(), xArr, dim, SCALAR, constantValues)
				&& arrayCheck(design, ConstantType.DOUBLE.toString(), yArr, dim, SCALAR, constantValues))
			return true;
		return false;
	}

	/**
	 * Checks a list of functions. Assuming format of {{x:x,x:x},{x:x,x:x},{x:x,x:x}} etc, we just remove the first and
	 * last braces, and from that measure max dimension and split into functions to call functionCheck() to match them.
	 *
	 * @param design
	 *            - the design class
	 * @param element
	 *            - the element to get the node info
	 * @param v
	 *            - the value passed in a string
	 * @param constantValues
	 *            - map with all the constant values and their values
	 * @return True if all the functions in the value are valid and their number does not exceed the maximum, else
	 *         false
	 */
	private boolean functionListCheck(DesignClass design, Element element, String v, Map<String, String> constantValues)
			throws FesaException {
		// Check general types for function
		if (!v.startsWith("{") || !v.endsWith("}"))
			return false;

		// Top-level splitting keeps each "{x:y,...}" function whole. Every function is bounded by
		// the same element's number of points.
		String value = v.substring(1, v.length() - 1);

		List<String> functions = splitValues(value);
		if (functions == null)
			return false;

		// Get the maximum number of functions in the list
		int dim = getDimension(element, "custom-constant-number-of-functions", "number-of-functions",
				"variable-number-of-functions", constantValues);

		if (functions.size() > dim)
			return false;

		// Call functionCheck on each of the functions
		for (String function : functions) {
			if (!functionCheck(design, element, function, constantValues))
				return false;
		}

		return true;
	}

	/**
	 * Retrieves and searches for the correct FieldType of a given field to continue analyzing. Will loop through
	 * possible FieldType enums and will return the first one that appears exactly once inside the field element. If
	 * none matches, the type could not be chosen.
	 *
	 * @param element
	 *            - the element to get info
	 * @return the field element's type in string format
	 */
	private String getElementType(Element element) throws FesaException {
		// getElementsByTagName searches all descendants, not just direct children. The first
		// FieldType, in enum order, whose tag occurs exactly once wins. Zero or several matches
		// for every type throws, which ends the whole rule in execute.
		for (FieldType fieldType : FieldType.values()) {
			String type = fieldType.toString();
			if (element.getElementsByTagName(type).getLength() == 1)
				return type;
		}
		throw new FesaException("Type not recognized in element " + element.getAttribute("name"));
	}

	/**
	 * Gets the maximum possible allowed value for the different kinds of array dimensions. It will throw a
	 * <code>FesaException</code> when the dim value is invalid or the value of the constant is not numeric. If the
	 * dimension is variable or not specified, it returns <code>Integer.MAX_VALUE</code>; a variable dimension's max
	 * value is only validated.
	 *
	 * @param element
	 *            - the element to get dimension info
	 * @param dimConstantName
	 *            - tag name of the constant dimension
	 * @param dimName
	 *            - tag name of the fixed dimension
	 * @param varDimName
	 *            - tag name of the variable dimension
	 * @param constantValues
	 *            - map with all the constant values and their values
	 * @return Maximum possible value for the desired kind of array dimension
	 * @throws FesaException
	 */
	private int getDimension(Element element, String dimConstantName, String dimName, String varDimName,
			Map<String, String> constantValues) throws FesaException {
		Element checkDimConstant = XmlUtils.getFirstChildElement(element, dimConstantName);
		Element checkDim = XmlUtils.getFirstChildElement(element, dimName);
		Element varDim = XmlUtils.getFirstChildElement(element, varDimName);

		Integer value = null;

		// Parse dimension depending on available attributes
		if (checkDimConstant != null) {
			String dim1Constant = checkDimConstant.getAttribute("constant-name-ref");
			try {
				// The map holds the trimmed or evaluated constant text. A name missing from the
				// map gives null, and Integer.parseInt(null) throws NumberFormatException, so it
				// is reported the same way as a non-numeric constant.
				value = Integer.parseInt(constantValues.get(dim1Constant));
			} catch (NumberFormatException e) {
				throw new FesaException(
						"Invalid constant type for dimension in element " + element.getAttribute("name"));
			}
		} else if (checkDim != null) {
			try {
				value = Integer.parseInt(checkDim.getTextContent().trim());
			} catch (NumberFormatException e) {
				throw new FesaException("Wrong dimension value in element " + element.getAttribute("name"));
			}
		} else if (varDim != null && varDim.hasChildNodes()) {
			Integer maxVarDim = null;
			Element max = XmlUtils.getFirstChildElement(varDim, "max");
			try {
				if (max != null) {
					maxVarDim = Integer.parseInt(max.getTextContent().trim());
				} else {
					maxVarDim = Integer.MAX_VALUE;
				}
			} catch (NumberFormatException e) {
				throw new FesaException(
						"Invalid max variable dimension in element " + varDim.getAttribute("name"));
			}

			// The max value is only validated, the dimension stays unbounded
			value = Integer.MAX_VALUE;
		} else {
			// With no dimension the bound is Integer.MAX_VALUE, so only the item contents limit
			// the value.
			value = Integer.MAX_VALUE;
		}

		return value;
	}

	/**
	 * Splits values from a string by searching for commas outside of curly braces. Commas inside braces do not split.
	 * If an opening brace is not closed, null will be returned
	 *
	 * @param value
	 *            - the value passed in a string
	 * @return List with the splitted elements, or null if any error occurs
	 */
	private List<String> splitValues(String value) {
		List<String> result = new ArrayList<String>();
		// Null or empty input gives an empty list rather than null, so callers see zero items, not
		// a parse failure.
		if (value == null || value.isEmpty())
			return result;

		String cleanValue = value;
		int start = 0, end = 0, count = 0;

		// Formats should always be {x,x,x,x,x} or {{x,x},{x,x},{x,x}} for arrays
		// Cases are handled depending on format
		while (end < cleanValue.length()) {
			switch (cleanValue.charAt(end)) {

				// On '{' the scan jumps to the matching '}' by counting nesting, so commas inside
				// braces never split. "{1,2},{3}" gives ["{1,2}", "{3}"], and "{1,2" with no
				// closing brace gives null.
				case '{':
					count = 1;
					while (true) {
						end += 1;
						if (end >= cleanValue.length()) {
							return null;
						}
						if (cleanValue.charAt(end) == '{') {
							count += 1;
						} else if (cleanValue.charAt(end) == '}') {
							count -= 1;
						}

						if (count == 0 || end >= cleanValue.length()) {
							break;
						}
					}
					break;

				case ',':
					// Items are not trimmed here. Empty items are kept, so "1,,2" gives ["1", "",
					// "2"] and "1,2," gives ["1", "2", ""].
					result.add(cleanValue.substring(start, end));
					start = end + 1;
					break;
			}
			// increase always in case something opens or a comma, so we get the value
			// before for sure, or the final one, or for sure it returns null
			end += 1;
		}

		// The last segment is added after the loop, so a value with no top-level comma becomes a
		// single item.
		result.add(cleanValue.substring(start, end));

		return result;
	}

	/**
	 * Display an element error having the element node name.
	 *
	 * @param field
	 *            - The element that will be marked in the error
	 * @param value
	 *            - The text value for the default tag of the element
	 * @return The corresponding FesaDocumentError
	 */
	private FesaDocumentError buildElementError(Element field, String value) {
		String name = field.getAttribute("name");

		String message = "FesaRule: Default value '" + value + "' incompatible with the specified type "
				+ "in element '" + name + "'.";
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(field));
	}

	/**
	 * Display a constant error having the constant name and type.
	 *
	 * @param constant
	 *            - The element that will be marked in the error
	 * @param type
	 *            - type in string
	 * @param value
	 *            - The value of the constant
	 * @return The corresponding FesaDocumentError
	 */
	private FesaDocumentError buildConstantError(Element constant, String type, String value) {
		String name = constant.getAttribute("name");

		String message = "FesaRule: Value '" + value + "' incompatible with the specified type "
				+ type + " in constant '" + name + "'.";
		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1,
				XmlUtils.xPathFromNode(constant));
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// Mismatches are only reported, and this rule never changes the design.
		return false;
	}
}
