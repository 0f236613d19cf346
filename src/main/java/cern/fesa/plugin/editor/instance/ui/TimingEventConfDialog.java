/*
 * Modal dialog that lets the user pick one hardware timing event from the names supplied by the
 * owning EventInstanceForm, preselecting a default when one is given. The selection is copied on
 * OK and read through getTimingEvent afterwards. After Cancel it stays null.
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

public class TimingEventConfDialog extends TitleAreaDialog {

   private String timingEvent;
   private Combo combo;
   private EventInstanceForm form;
   private String defaultTimingEvent;

   public TimingEventConfDialog (EventInstanceForm eventForm) {
      // Without a default, the first hardware event becomes the initial choice.
      this(eventForm,null);
   }

   public TimingEventConfDialog (EventInstanceForm eventForm, String defaultTimingEvent) {
      super(eventForm.getShell());
      this.form = eventForm;
      this.defaultTimingEvent = defaultTimingEvent;
   }

   @Override
   public void create() {
      super.create();
      this.setTitle("FESA Instance");
      this.setMessage("Select a timing event for the event configuration", IMessageProvider.INFORMATION);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite area = (Composite) super.createDialogArea(parent);
      Composite container = new Composite(area, SWT.NONE);
      container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      GridLayout layout = new GridLayout(2, false);
      container.setLayout(layout);

      //Timing event
      Label label = new Label(container, SWT.NONE);
      label.setText("HW Event");

      combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
      combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      combo.setItems(this.form.getHwEvents());
      // With no default, item 0 is chosen, which needs getHwEvents to return at least one name or
      // getItem throws; a given default is set as the combo text.
      combo.setText(this.defaultTimingEvent == null ? combo.getItem(0) : this.defaultTimingEvent);

      return area;
   }

   @Override
   protected boolean isResizable() {
      return true;
   }

   private void saveInput() {
      timingEvent = combo.getText();
   }

   @Override
   protected void okPressed() {
      // Copies the selection before super.okPressed disposes the combo.
      saveInput();
      super.okPressed();
   }

   public String getTimingEvent() {
      return timingEvent;
   }

}
