/*
 * Gives each tree node its label text and an icon chosen by its InstanceEditorTreeDataType. The
 * icons are created once in the constructor from the fesa.plugin.ui bundle and are released in
 * dispose.
 */
package cern.fesa.plugin.editor.instance;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Provides small icons for the FESA editors nodes in the instance editor.
 */
public class InstanceEditorLabelProvider implements ILabelProvider {

  private Map<InstanceEditorTreeDataType, Image> icons;

  public InstanceEditorLabelProvider() {
    icons = new HashMap<>();
    icons.put(InstanceEditorTreeDataType.INSTANCE, AbstractUIPlugin
        .imageDescriptorFromPlugin("fesa.plugin.ui", "icons/instance.png").createImage());
    icons.put(InstanceEditorTreeDataType.CLASS, AbstractUIPlugin
        .imageDescriptorFromPlugin("fesa.plugin.ui", "icons/fesa.png").createImage());
    icons.put(InstanceEditorTreeDataType.EVENTS, AbstractUIPlugin
        .imageDescriptorFromPlugin("fesa.plugin.ui", "icons/createsubsets.png").createImage());
    // DEVICES and GLOBAL_DEVICE share one Image instance, and the isDisposed check in dispose
    // keeps that shared image from being disposed twice.
    Image device = AbstractUIPlugin
        .imageDescriptorFromPlugin("fesa.plugin.ui", "icons/device.png").createImage();
    icons.put(InstanceEditorTreeDataType.DEVICES, device);
    icons.put(InstanceEditorTreeDataType.GLOBAL_DEVICE, device);
  }

  @Override
  public void addListener(ILabelProviderListener listener) {
    /* Do nothing. */
  }

  @Override
  public void dispose() {
    for (Image image : icons.values()) {
      if (!image.isDisposed()) {
        image.dispose();
      }
    }
  }

  @Override
  public boolean isLabelProperty(Object element, String property) {
    // Labels never depend on element properties, so a property change never makes the viewer
    // refresh a label.
    return false;
  }

  @Override
  public void removeListener(ILabelProviderListener listener) {
    /* Do nothing. */
  }

  @Override
  public Image getImage(Object element) {
    InstanceEditorTreeData d = (InstanceEditorTreeData) element;
    // DEVICE and EVENT have no entry in the map, so those nodes, and nodes with a null type, get
    // no icon.
    return icons.getOrDefault(d.getType(), null);
  }

  @Override
  public String getText(Object element) {
    return ((InstanceEditorTreeData) element).getText();
  }

}
