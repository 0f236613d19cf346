/*
 * Builds the instance editor's tree on demand from the viewer input. getElements wraps the raw
 * input in a single INSTANCE node, and getChildren expands each InstanceEditorTreeData node by its
 * type into class, group, device and event nodes. The EVENTS and DEVICES group nodes carry the
 * model collection itself as their object, and the next getChildren call casts it back. No state
 * is kept between calls, so every node is created anew on each expansion.
 */
package cern.fesa.plugin.editor.instance;

import cern.fesa.model.instance.core.DeviceInstance;
import cern.fesa.model.instance.core.EventInstance;
import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.InstantiationUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides the input for the tree viewer of the FESA instance editor. This is
 * basically the tree of the instance.
 */
public class InstanceEditorContentProvider implements ITreeContentProvider {

  @Override
  public void dispose() {
    /* Do nothing. */
  }

  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    /* Do nothing. */
  }

  @Override
  public Object[] getElements(Object elem) {
    // The input is wrapped without a check, but getChildren later casts it to InstantiationUnit,
    // so the viewer input must be one.
    return new Object[] {new InstanceEditorTreeData(elem, "Instance", InstanceEditorTreeDataType.INSTANCE)};
  }

  @Override
  public Object[] getChildren(Object elem) {
    InstanceEditorTreeData d = (InstanceEditorTreeData) elem;
    List<InstanceEditorTreeData> children = new ArrayList<>();

    if (d.getType() == null) {
      return new Object[0];
    } else {
      // DEVICE, GLOBAL_DEVICE and EVENT reach the default branch, so those nodes are always
      // leaves.
      switch (d.getType()) {
        case INSTANCE:
          InstantiationUnit instance = (InstantiationUnit) d.getObject();
          for (FesaClassInstance c : instance.getFesaClassInstances()) {
            children.add(new InstanceEditorTreeData(c, c.getName(), InstanceEditorTreeDataType.CLASS));
          }
          break;
        case CLASS:
          // Each class node gets exactly three children in this order: Events, the global device
          // labelled with a "[Global] " prefix, and Device instances, even when the collections
          // are empty.
          FesaClassInstance c = (FesaClassInstance) d.getObject();

          /* Events. */
          children.add(new InstanceEditorTreeData(c.getEventInstances(), "Events",
              InstanceEditorTreeDataType.EVENTS));

          /* Global device. */
          children.add(new InstanceEditorTreeData(c.getGlobalDeviceInstance(),
              "[Global] " + c.getGlobalDeviceInstance().getName(), InstanceEditorTreeDataType.GLOBAL_DEVICE));

          /* Devices. */
          children.add(new InstanceEditorTreeData(c.getDeviceInstances(), "Device instances",
              InstanceEditorTreeDataType.DEVICES));
          break;
        case DEVICES:
          @SuppressWarnings("unchecked")
          Collection<DeviceInstance> devices = (Collection<DeviceInstance>) d.getObject();
          for (DeviceInstance dev : devices) {
            String text = dev.getName();
            children.add(new InstanceEditorTreeData(dev, text, InstanceEditorTreeDataType.DEVICE));
          }
          break;
        case EVENTS:
          @SuppressWarnings("unchecked")
          Collection<EventInstance> events = (Collection<EventInstance>) d.getObject();
          for (EventInstance event : events) {
            String text = event.getName();
            children.add(new InstanceEditorTreeData(event, text, InstanceEditorTreeDataType.EVENT));
          }
          break;
        default:
          break;
      }
    }

    return children.toArray();
  }

  @Override
  public Object getParent(Object element) {
    // No parent links are kept, so null is returned for every node.
    return null;
  }

  @Override
  public boolean hasChildren(Object element) {
    // The full child array is built just to check its size, so a CLASS node always reports
    // children because it always has its three group nodes.
    if (getChildren(element).length > 0)
      return true;
    else
      return false;
  }

}
