/*
 * Modal dialog collecting the three free-text fields of an on-subscription event source: device,
 * context and property. Each field is prefilled from its default when that default is non-null and
 * left empty otherwise. Pressing OK copies the trimmed texts into fields read through the getters.
 * After Cancel the getters return null. The event form passed in supplies only the parent shell.
 */
package cern.fesa.plugin.editor.instance.ui;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class OnSubscriptionEventConfDialog extends TitleAreaDialog {

   private String device;
   private Text fDevice;
   private String context;
   private Text fContext;
   private String property;
   private Text fProperty;
   private String defaultDevice;
   private String defaultContext;
   private String defaultProperty;

   public OnSubscriptionEventConfDialog (EventInstanceForm eventForm) {
      // All three defaults are null, so every text field starts empty.
      this(eventForm,null,null,null);
   }

   public OnSubscriptionEventConfDialog (EventInstanceForm eventForm, String defaultDevice, String defaultContext, String defaultProperty) {
      super(eventForm.getShell());
      this.defaultContext = defaultContext;
      this.defaultDevice = defaultDevice;
      this.defaultProperty = defaultProperty;
   }

   @Override
   public void create() {
      super.create();
      this.setTitle("FESA Instance");
      this.setMessage("Fill the information of the on-subscription event source", IMessageProvider.INFORMATION);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite area = (Composite) super.createDialogArea(parent);
      Composite container = new Composite(area, SWT.NONE);
      container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      GridLayout layout = new GridLayout(2, false);
      container.setLayout(layout);

      //Device
      Label label = new Label(container, SWT.NONE);
      label.setText("Device");

      fDevice = new Text(container, SWT.BORDER | SWT.SINGLE);
      fDevice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // The null check keeps setText from receiving null; the same guard is repeated for context
      // and property.
      if (this.defaultDevice != null) {
         fDevice.setText(this.defaultDevice);
      }

      //Context
      label = new Label(container, SWT.NONE);
      label.setText("Context");

      fContext = new Text(container, SWT.BORDER | SWT.SINGLE);
      fContext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      if (this.defaultContext != null) {
         fContext.setText(this.defaultContext);
      }

      //Property
      label = new Label(container, SWT.NONE);
      label.setText("Property");

      fProperty = new Text(container, SWT.BORDER | SWT.SINGLE);
      fProperty.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      if (this.defaultProperty != null) {
         fProperty.setText(this.defaultProperty);
      }

      return area;
   }

   @Override
   protected boolean isResizable() {
      return true;
   }

   /**
    * Trims surrounding whitespace, so an entry of "  dev1 " is returned as "dev1", and a blank
    * field yields an empty string rather than null.
    */
   private void saveInput() {
      this.device = fDevice.getText().trim();
      this.context = fContext.getText().trim();
      this.property = fProperty.getText().trim();
   }

   @Override
   protected void okPressed() {
      // Reads the widgets before super.okPressed closes the dialog and disposes them.
      saveInput();
      super.okPressed();
   }

   /**
    * Null until OK has been pressed; the same holds for getContext and getProperty.
    */
   public String getDevice() {
      return device;
   }

   public String getContext() {
      return context;
   }

   public String getProperty() {
      return property;
   }

}
