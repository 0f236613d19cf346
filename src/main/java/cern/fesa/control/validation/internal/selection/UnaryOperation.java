/*
 * An operation over one operand, compared by that operand alone.
 */
package cern.fesa.control.validation.internal.selection;

public class UnaryOperation implements Operation {

  private final Operand operand;

  public UnaryOperation(Operand operand) {
    this.operand = operand;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof UnaryOperation) {
      // Nested operands compare through their own equals, so equality recurses down the criterion.
      return operand.equals(((UnaryOperation) obj).operand);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return operand.hashCode();
  }
}
