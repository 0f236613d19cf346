/*
 * Holds the top operation of a selection criterion, compared by that operation alone.
 */
package cern.fesa.control.validation.internal.selection;

public class SelectionRule {

  private final Operation operation;

  public SelectionRule(Operation operation) {
    this.operation = operation;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof SelectionRule) {
      // The operation must be non-null, else this and hashCode throw.
      return operation.equals(((SelectionRule) obj).operation);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return operation.hashCode();
  }
}
