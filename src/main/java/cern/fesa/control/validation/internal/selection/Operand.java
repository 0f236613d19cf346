package cern.fesa.control.validation.internal.selection;

/**
 * An operand of a selection criterion: a field selection or an operation over other operands.
 */
public interface Operand {
}
