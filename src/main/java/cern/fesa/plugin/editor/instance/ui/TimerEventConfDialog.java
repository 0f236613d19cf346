/*
 * Modal dialog asking for a timer period as free text, prefilled with a default when one is given.
 * The raw text, untrimmed and unchecked, is copied out on OK and returned by getPeriod. After
 * Cancel getPeriod returns null. The event form serves only as the source of the parent shell.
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

public class TimerEventConfDialog extends TitleAreaDialog {

   private String period;
   private Text fPeriod;
   private String defaultPeriod;

   public TimerEventConfDialog (EventInstanceForm eventForm) {
      // No default is given, so the period box starts empty.
      this(eventForm,null);
   }

   public TimerEventConfDialog (EventInstanceForm eventForm, String defaultPeriod) {
      super(eventForm.getShell());
      this.defaultPeriod = defaultPeriod;
   }

   @Override
   public void create() {
      super.create();
      this.setTitle("FESA Instance");
      this.setMessage("Introduce a timer period for the event configuration", IMessageProvider.INFORMATION);
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite area = (Composite) super.createDialogArea(parent);
      Composite container = new Composite(area, SWT.NONE);
      container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      GridLayout layout = new GridLayout(2, false);
      container.setLayout(layout);

      Label label = new Label(container, SWT.NONE);
      label.setText("Period");

      fPeriod = new Text(container, SWT.BORDER | SWT.SINGLE);
      fPeriod.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // A null default leaves the box empty rather than passing null to setText.
      if (this.defaultPeriod != null) {
         fPeriod.setText(this.defaultPeriod);
      }

      return area;
   }

   @Override
   protected boolean isResizable() {
      return true;
   }

   private void saveInput() {
      // Kept exactly as typed, so an empty box yields an empty string, not null.
      period = fPeriod.getText();
   }

   @Override
   protected void okPressed() {
      // Must precede super.okPressed, which closes the dialog and disposes fPeriod.
      saveInput();
      super.okPressed();
   }

   public String getPeriod() {
      return period;
   }

}
