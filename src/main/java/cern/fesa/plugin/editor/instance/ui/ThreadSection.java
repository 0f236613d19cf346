/*
 * Builds form widgets that edit thread settings in place. threadGroup makes a titled section and
 * adds one block per thread. thread lays out a bold name header, a separator and a two-column grid
 * with priority and affinity text boxes. Each keystroke parses the box and writes the number, or
 * null when it does not parse, straight into the thread model, then marks the editor dirty. On
 * focus loss, a box whose text does not parse is cleared.
 */
package cern.fesa.plugin.editor.instance.ui;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ThreadSection {

   private FormToolkit toolkit;
   private InstanceGraphicalEditor editor;

   public ThreadSection(FormToolkit toolkit, InstanceGraphicalEditor editor) {
      this.toolkit = toolkit;
      this.editor = editor;
   }

   /**
    * Threads appear in the iteration order of the collection; an empty collection gives a section
    * with an empty body.
    */
   public Section threadGroup(String name, Collection<cern.fesa.model.instance.util.Thread> threads, Composite parent) {
      Section section = toolkit.createSection(parent, Section.TITLE_BAR);
      section.setText(name);
      section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      Composite composite = toolkit.createComposite(section);
      composite.setLayout(new GridLayout());
      section.setClient(composite);

      for(cern.fesa.model.instance.util.Thread thread : threads){
         thread(thread, composite);
      }      

      return section;
   }

   public void thread(final cern.fesa.model.instance.util.Thread thread, Composite parent) {
      // A new font is made per thread from the parent's current face at 11 points bold, and it is
      // released by the dispose listener when the name label goes away.
      Font font = new Font(parent.getDisplay(), new FontData(parent.getFont().getFontData()[0].getName(), 11, SWT.BOLD));

      Label lThreadName = toolkit.createLabel(parent, thread.getName());
      lThreadName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      lThreadName.setFont(font);
      lThreadName.addListener(SWT.Dispose, e -> font.dispose());
      lThreadName.setForeground(toolkit.getColors().getColor(FormColors.TB_TOGGLE));

      new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      Composite comp = toolkit.createComposite(parent);
      comp.setLayout(new GridLayout(2,true));
      comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      final Label lPriority = new Label(comp, SWT.NONE);
      lPriority.setText("Priority");
      lPriority.setLayoutData(new GridData());

      final Text fPriority  = new Text(comp, SWT.BORDER | SWT.SINGLE);
      // The initial text is set before the listener is attached, so filling the box does not touch
      // the model or mark the editor dirty.
      if (thread.getPriority() != null) {
         fPriority.setText(thread.getPriority().toString());
      }
      fPriority.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      fPriority.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent evt) {
            try {
               // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so "0x10"
               // and "16" both store 16 while "010" stores 8; empty or other text stores null.
               Integer priority = Integer.decode(fPriority.getText());
               thread.setPriority(priority);
            }
            catch(NumberFormatException e) {
               thread.setPriority(null);
            }
            editor.setDirtyFlag();
         }
      });
      fPriority.addFocusListener(new FocusListener() {
         @Override
         public void focusLost(FocusEvent e) {
            try {
               Integer.decode(fPriority.getText());
            }
            catch (NumberFormatException e1) {
               // Clearing the text fires the modify listener again, which stores null and sets the
               // dirty flag.
               fPriority.setText("");
            }
         }
         @Override
         public void focusGained(FocusEvent e) {}
      });

      Label lAffinity = new Label(comp, SWT.NONE);
      lAffinity.setText("Affinity");
      lAffinity.setLayoutData(new GridData());

      final Text fAffinity  = new Text(comp, SWT.BORDER | SWT.SINGLE);
      if (thread.getAffinity() != null) {
         // Shown in hex, so an affinity of 5 appears as 0x5, which Long.decode reads back as 5.
         fAffinity.setText("0x" + Long.toHexString(thread.getAffinity()));
      }
      fAffinity.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      fAffinity.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent evt) {
            try {
               // Same parsing rules as priority but into a Long, so values beyond the int range
               // are kept.
               Long affinity = Long.decode(fAffinity.getText());
               thread.setAffinity(affinity);
            }
            catch(NumberFormatException e) {
               thread.setAffinity(null);
            }
            editor.setDirtyFlag();
         }
      });
      fAffinity.addFocusListener(new FocusListener() {
         @Override
         public void focusLost(FocusEvent e) {
            try {
               Long.decode(fAffinity.getText());
            }
            catch (NumberFormatException e1) {
               fAffinity.setText("");
            }
         }
         @Override
         public void focusGained(FocusEvent e) {}
      });

   }


}
