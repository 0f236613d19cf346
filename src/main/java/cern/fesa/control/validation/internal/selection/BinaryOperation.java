/*
 * Holds an AND or OR of two operands in final fields and compares by value: equal only when type
 * and both operands match in the same order. XOR hashing is symmetric, so swapped operands share a
 * hash while equals still separates them.
 */
package cern.fesa.control.validation.internal.selection;

public class BinaryOperation implements Operation {

  private final Type type;

  private final Operand operand1;

  private final Operand operand2;

  public enum Type {
    AND,
    OR
  }

  public BinaryOperation(Type type, Operand operand1, Operand operand2) {
    this.type = type;
    this.operand1 = operand1;
    this.operand2 = operand2;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof BinaryOperation) {
      BinaryOperation other = (BinaryOperation) obj;
      if (type.equals(other.type) && operand1.equals(other.operand1) && operand2.equals(other.operand2)) {
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return type.hashCode() ^ operand1.hashCode() ^ operand2.hashCode();
  }
}
