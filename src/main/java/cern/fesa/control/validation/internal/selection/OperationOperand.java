/*
 * Wraps a binary operation as an operand, so operations can nest.
 */
package cern.fesa.control.validation.internal.selection;

public class OperationOperand implements Operand {

  private final BinaryOperation operation;

  public OperationOperand(BinaryOperation operation) {
    this.operation = operation;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof OperationOperand) {
      // Equal exactly when the wrapped operations are equal; hashCode delegates alike to stay
      // consistent.
      return operation.equals(((OperationOperand) obj).operation);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return operation.hashCode();
  }
}
