package cern.fesa.plugin.editor.instance;

/**
 * A node of the tree of the FESA instance editor: the object of the instance model it shows (the instance, a class, a
 * device, an event or a collection of them), its text and its type.
 */
public class InstanceEditorTreeData {

  private final Object object;
  private final String text;
  private final InstanceEditorTreeDataType type;

  public InstanceEditorTreeData(Object object, String text, InstanceEditorTreeDataType type) {
    this.object = object;
    this.text = text;
    this.type = type;
  }

  public Object getObject() {
    return object;
  }

  public String getText() {
    return text;
  }

  public InstanceEditorTreeDataType getType() {
    return type;
  }

  /**
   * Two nodes are the same when they show the same object as the same type, so that the tree keeps its items and its
   * selection when it is refreshed.
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof InstanceEditorTreeData)) {
      return false;
    }
    InstanceEditorTreeData d = (InstanceEditorTreeData) other;
    // The object is compared by identity, not by equals, so two distinct model objects that are
    // equal in value still make two nodes.
    return object == d.object && type == d.type;
  }

  @Override
  public int hashCode() {
    // This matches equals: it uses the identity hash of the object and the type's hash, or 0 for a
    // null type.
    return System.identityHashCode(object) * 31 + (type == null ? 0 : type.hashCode());
  }
}
