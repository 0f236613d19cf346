package cern.fesa.plugin.editor.instance;

/**
 * The various data types of the tree diagram in the FESA Instance Editor.
 */
public enum InstanceEditorTreeDataType {
  INSTANCE,
  CLASS,
  DEVICES,
  /**
   * DEVICE, GLOBAL_DEVICE and EVENT nodes never get children.
   */
  DEVICE,
  GLOBAL_DEVICE,
  EVENTS,
  EVENT;
}
