/*
 * Describes one operand of a selection: a field kind, a field name, and either an explicit
 * selection value or an implicit one with no value. Equality and hashing cover all four fields, so
 * two operands match only with the same kind, name, selection type and value.
 */
package cern.fesa.control.validation.internal.selection;

public class FieldSelectionOperand implements Operand {

  private final FieldType fieldType;

  private final String fieldName;

  private final SelectionType selectionType;

  private final String selectionValue;

  public enum FieldType {
    NORMAL,
    BASE,
    HW
  }

  public enum SelectionType {
    IMPLICIT,
    EXPLICIT
  }

  public FieldSelectionOperand(FieldType fieldType, String fieldName, String selectionValue) {
    this.fieldType = fieldType;
    this.fieldName = fieldName;
    this.selectionType = SelectionType.EXPLICIT;
    this.selectionValue = selectionValue;
  }

  public FieldSelectionOperand(FieldType fieldType, String fieldName) {
    this.fieldType = fieldType;
    this.fieldName = fieldName;
    this.selectionType = SelectionType.IMPLICIT;
    // Implicit operands store an empty value so equals and hashCode can call methods on it; a null
    // name or value would make both throw.
    this.selectionValue = "";
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof FieldSelectionOperand) {
      FieldSelectionOperand other = (FieldSelectionOperand) obj;
      if (fieldType.equals(other.fieldType)
          && fieldName.equals(other.fieldName)
          && selectionType.equals(other.selectionType)
          && selectionValue.equals(other.selectionValue)) {
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return fieldType.hashCode() ^ fieldName.hashCode() ^ selectionType.hashCode() ^ selectionValue.hashCode();
  }
}
