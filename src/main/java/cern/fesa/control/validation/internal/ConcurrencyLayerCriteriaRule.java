package cern.fesa.control.validation.internal;

import cern.fesa.control.finder.SchedulingUnitFinder;
import cern.fesa.control.validation.internal.selection.BinaryOperation;
import cern.fesa.control.validation.internal.selection.FieldSelectionOperand;
import cern.fesa.control.validation.internal.selection.Operand;
import cern.fesa.control.validation.internal.selection.Operation;
import cern.fesa.control.validation.internal.selection.OperationOperand;
import cern.fesa.control.validation.internal.selection.SelectionRule;
import cern.fesa.control.validation.internal.selection.UnaryOperation;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validation rule for deploy units. In a concurrency layer with the per-device-group threading
 * policy, all scheduling units the layer includes must have equivalent selection criteria. No
 * automatic fix exists.
 */
public class ConcurrencyLayerCriteriaRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrencyLayerCriteriaRule.class);

    private SchedulingUnitFinder schedulingUnitFinder;

    public ConcurrencyLayerCriteriaRule(SchedulingUnitFinder schedulingUnitFinder) {
        this.schedulingUnitFinder = schedulingUnitFinder;
    }

    /**
     * Leaves the finder unset, so setSchedulingUnitFinder must be called before execute. Without
     * it, checking a per-device-group layer throws, and execute only logs the failure.
     */
    public ConcurrencyLayerCriteriaRule() {

    }

    @Override
    public boolean fix(File projectPath, final FesaEntity entity) {
        // No fix applicable
        return false;
    }

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        final List<FesaDocumentError> errors = new LinkedList<>();
        // Any exception aborts the remaining checks, including a FesaException from a malformed
        // criterion. Errors collected before the failure are still returned.
        try {
            if (entity instanceof DeployUnit) {
                final DeployUnit du = (DeployUnit) entity;
                for (Element cl : du.getConcurrencyLayerElements()) {
                    // Only per-device-group layers are checked. Layers with the single policy may
                    // mix scheduling units with different criteria, as the error message suggests.
                    if (DeployUnit.ThreadingPolicy.PER_DEVICE_GROUP.equalsValue(cl.getAttribute("threading-policy"))) {
                        List<Element> sus = schedulingUnitFinder.getIncludedSchedulingUnitElements(du, cl.getAttribute("name"));
                        // Each unit is compared only with the next one. Zero or one unit yields no
                        // error, and n units yield at most n-1 errors, each naming the mismatching
                        // pair.
                        for (int i=0; i< sus.size()-1; i++) {
                            Element su1 = sus.get(i);
                            Element su2 = sus.get(i+1);
                            Element sc1 = XmlUtils.getFirstChildElement(su1, "selection-criterion");
                            Element sc2 = XmlUtils.getFirstChildElement(su2, "selection-criterion");
                            if (!selectionCriteriaEquivalent(sc1, sc2)) {
                                String message = "Concurrency layer " + cl.getAttribute("name");
                                message += " cannot host incompatible scheduling units " + su1.getAttribute("name");
                                message += " and " + su2.getAttribute("name") + ". They must have the same selection-criterion,";
                                message += " or the threading-policy must be changed to single.";

                                // No line or column is given. The error is located by the XPath of
                                // the concurrency layer element.
                                errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(cl)));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not execute selection-criteria rule", e);
        }

        return errors;
    }

    /**
     * Checks if two selection criterion are compatible
     * @param sc1 selection criterion 1
     * @param sc2 selection criterion 2
     * @return true if they are compatible
     */
    private boolean selectionCriteriaEquivalent(Element sc1, Element sc2) throws FesaException {
        // transform selection-criteria into normal lists of objects
        if (sc1==null && sc2==null) return true;
        // Exactly one of the two has a criterion, so they are incompatible. Past this line both
        // are non-null.
        if (sc1==null ^ sc2==null) return false;

        // Each criterion gets its own operand map, because operand names are local to a criterion.
        // The built operands do not carry their names, so equivalence comes from
        // SelectionRule.equals on the built objects, not from the names.
        Map<String, Operand> operands1 = buildOperands(sc1.getElementsByTagName("operand"));
        Map<String, Operand> operands2 = buildOperands(sc2.getElementsByTagName("operand"));

        SelectionRule rule1 = buildSelectionRule(XmlUtils.getFirstChildElement(sc1, "selection-rule"), operands1);
        SelectionRule rule2 = buildSelectionRule(XmlUtils.getFirstChildElement(sc2, "selection-rule"), operands2);

        return rule1.equals(rule2);
    }

    /**
     * Builds the operands, keyed by operand name: first the field selections, then the binary operations over them.
     * @param operands the nodes to be considered as operands
     * @return a map containing the operands
     */
    private Map<String,Operand> buildOperands(final NodeList operands) throws FesaException {
        // Two passes, so a binary operation can refer to a field selection declared after it in
        // the document. A binary operation that refers to another binary operation resolves only
        // if that one comes earlier in document order. Operand elements with neither child are
        // skipped.
        final Map<String,Operand> result = new HashMap<>();
        // Build all <field-selection> operands
        for (int i = 0; i < operands.getLength(); i++) {
            final Element operand = (Element) operands.item(i);
            final Element operandContent = XmlUtils.getFirstChildElement(operand, "field-selection");
            if (operandContent != null) {
                // there is a field-selection element
                final Element fieldRef = XmlUtils.getFirstChildElement(operandContent);
                final Element fieldValue = XmlUtils.getFirstChildElement(XmlUtils.getChildElement(operandContent, 1));
                FieldSelectionOperand.FieldType fieldType;
                switch (fieldRef.getNodeName()) {
                    case "hw-field-ref":
                        fieldType = FieldSelectionOperand.FieldType.HW;
                        break;
                    case "base-field-ref":
                        fieldType = FieldSelectionOperand.FieldType.BASE;
                        break;
                    case "field-ref":
                        fieldType = FieldSelectionOperand.FieldType.NORMAL;
                        break;
                    // Any other reference tag is rejected. This ends the whole check through the
                    // catch in execute.
                    default:
                        throw new FesaException("Selection criterion: a field-ref has no field-name-ref");
                }
                final String fieldName = fieldRef.getAttribute("field-name-ref");
                final FieldSelectionOperand op;
                // An implicit value builds an operand without a selection value. Any other element
                // supplies its value attribute, which DOM returns as "" when the attribute is
                // absent.
                if (fieldValue.getNodeName().equals("implicit")) {
                    op = new FieldSelectionOperand(fieldType, fieldName);
                } else {
                    final String selectionValue = fieldValue.getAttribute("value");
                    op = new FieldSelectionOperand(fieldType, fieldName, selectionValue);
                }

                // add the operand to the set
                result.put(operand.getAttribute("operand-name"), op);
            }
        }
        // Build all <binary-operation> operands
        for (int i = 0; i < operands.getLength(); i++) {
            final Element operand = (Element) operands.item(i);
            final Element operation = XmlUtils.getFirstChildElement(operand, "binary-operation");
            if (operation != null) {
                // there is a binary-operation element
                BinaryOperation binaryOperation = buildBinaryOperationFromElement(operation, result);
                OperationOperand op = new OperationOperand(binaryOperation);
                // add the operation operand to the set
                result.put(operand.getAttribute("operand-name"), op);
            }
        }
        return result;
    }

    /**
     * Builds the selection rule
     * @param ruleElement the root <selection-rule> element
     * @param operands the list of operands
     * @return a SelectionRule object
     */
    private SelectionRule buildSelectionRule(final Element ruleElement, final Map<String,Operand> operands) throws FesaException {
        // A unary operation takes precedence: the binary operation is looked up only when the rule
        // has no unary-operation child.
        final Operation operation;
        final Element unaryElement = XmlUtils.getFirstChildElement(ruleElement, "unary-operation");
        if (unaryElement != null) {
            // the rule is a unary operation
            final String operandName = unaryElement.getAttribute("operand-name-ref");
            operation = buildUnaryOperation(operandName, operands);
        } else {
            // the rule is a binary operation
            final Element binaryElement = XmlUtils.getFirstChildElement(ruleElement, "binary-operation");
            operation = buildBinaryOperationFromElement(binaryElement, operands);
        }
        return new SelectionRule(operation);
    }

    /**
     * Builds a binary operation from operands
     * @param type the type of operation (AND or OR)
     * @param operandNames a string array containing the names of the operands
     * @param operands the available list of operands
     * @return a BinaryOperation object
     */
    private BinaryOperation buildBinaryOperation(final BinaryOperation.Type type, final String[] operandNames, final Map<String, Operand> operands)
            throws FesaException {
        // checks the input
        if (operandNames.length != 2) {
            throw new FesaException("Cannot build binary operation with " + operandNames.length + " operands (expected 2).");
        }
        // All names are checked before anything is built. A missing or absent reference attribute
        // reads as "", which matches no operand unless one is named "".
        for (String operandName : operandNames) {
            if (!operands.containsKey(operandName)) {
                throw new FesaException(String.format("No operand named %s was found", operandName));
            }
        }
        return new BinaryOperation(type, operands.get(operandNames[0]), operands.get(operandNames[1]));
    }

    /**
     * Same as {@link #buildBinaryOperation(BinaryOperation.Type, String[], Map)} but takes in a parameter a reference
     * to an Element.
     * @param operation the element describing the operation
     * @param operands the available list of operands
     * @return a BinaryOperation object
     */
    private BinaryOperation buildBinaryOperationFromElement(final Element operation, final Map<String, Operand> operands)
            throws FesaException {
        String operationString = operation.getAttribute("operation");
        // Matching is case-sensitive. Only the exact values "and" and "or" are accepted.
        switch(operationString) {
            case "and":
                String[] operandNames = new String[]{operation.getAttribute("operand1-name-ref"),
                        operation.getAttribute("operand2-name-ref")};
                return buildBinaryOperation(BinaryOperation.Type.AND, operandNames, operands);
            case "or":
                operandNames = new String[]{operation.getAttribute("operand1-name-ref"),
                        operation.getAttribute("operand2-name-ref")};
                return buildBinaryOperation(BinaryOperation.Type.OR, operandNames, operands);
        }
        throw new FesaException("Selection criterion: allowed operations are \"and\", \"or\", " +
                "found:" + operationString);
    }

     /**
     * Builds an unary operation from the operand
     * @param operandName the operand name
     * @param operands the available list of operands
     * @return an UnaryOperation instance
     */
    private UnaryOperation buildUnaryOperation(final String operandName, final Map<String, Operand> operands)
            throws FesaException {
        // An unknown name fails the whole criterion rather than building an operation with no
        // operand.
        if (!operands.containsKey(operandName)) {
            throw new FesaException(String.format("No operand named %s was found", operandName));
        }
        return new UnaryOperation(operands.get(operandName));
    }

    /**
     * @return the schedulingUnitFinder
     */
    public SchedulingUnitFinder getSchedulingUnitFinder() {
        return schedulingUnitFinder;
    }

    /**
     * @param schedulingUnitFinder the schedulingUnitFinder to set
     */
    public void setSchedulingUnitFinder(SchedulingUnitFinder schedulingUnitFinder) {
        this.schedulingUnitFinder = schedulingUnitFinder;
    }

}
