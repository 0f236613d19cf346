/*
 * Modal dialog that lets the user pick one on-demand event source from the list supplied by the
 * owning EventInstanceForm, preselecting a given source when there is one. The choice is copied
 * out of the combo when OK is pressed and read back through getOnDemandEventSource afterwards.
 * After Cancel the getter returns null.
 */
package cern.fesa.plugin.editor.instance.ui;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class OnDemandEventConfDialog extends TitleAreaDialog {

   private String onDemandEventSource;
   private Combo combo;
   private EventInstanceForm form;
   private String defaultOnDemandEventSource;

   public OnDemandEventConfDialog (EventInstanceForm eventForm) {
      // No default is given, so the first listed source ends up preselected.
      this(eventForm,null);
   }

   public OnDemandEventConfDialog (EventInstanceForm eventForm, String defaultOnDemandEventSource) {
      super(eventForm.getShell());
      this.form = eventForm;
      this.defaultOnDemandEventSource = defaultOnDemandEventSource;
   }

   @Override
   public void create() {
      super.create();
      this.setTitle("FESA Instance");
      this.setMessage("Select an on-demand event source for the event configuration", IMessageProvider.INFORMATION);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite area = (Composite) super.createDialogArea(parent);
      Composite container = new Composite(area, SWT.NONE);
      container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      GridLayout layout = new GridLayout(2, false);
      container.setLayout(layout);

      //OnDemand event source
      Label label = new Label(container, SWT.NONE);
      label.setText("On-demand event source");

      combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
      combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      combo.setItems(this.form.getOnDemandEventSources());
      // With no default, item 0 is selected, so the form must supply at least one source or
      // getItem throws; a non-null default is set as the combo text as is.
      combo.setText(this.defaultOnDemandEventSource == null ? combo.getItem(0) : this.defaultOnDemandEventSource);
      
      return area;
   }

   @Override
   protected boolean isResizable() {
      return true;
   }

   private void saveInput() {
      onDemandEventSource = combo.getText();
   }

   @Override
   protected void okPressed() {
      // Must run before super.okPressed, which closes the dialog and disposes the combo.
      saveInput();
      super.okPressed();
   }

   public String getOnDemandEventSource() {
      return onDemandEventSource;
   }

}
