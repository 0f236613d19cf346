package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.core.FesaClassInstance;
import cern.fesa.model.instance.core.TimingDomainDataInstance;
import cern.fesa.model.instance.util.RollingBuffer;
import cern.fesa.model.instance.util.impl.DefaultRollingBuffer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * UI section describing a FESA class instance.
 */
public class ClassInstanceForm extends ScrolledForm {

  /** The object represented by this form. */
  private FesaClassInstance classInstance;

  /** The toolkit used to draw its contents. */
  private FormToolkit toolkit;

  /** The parent editor. */
  private InstanceGraphicalEditor editor;

  /* SECTIONS */

  /** The "Information" section. */
  private Section infoSection;

  /** The "Prio Management" section. */
  private Section prioSection;

  /** The "Timing domain data" section. */
  private Section timingSection;

  /**
   * Constructor.
   * @param parent The parent SWT composite.
   * @param toolkit The toolkit used to render the contents of this section.
   * @param classInstance The FESA class represented by this section.
   * @param editor The parent editor.
   */
  public ClassInstanceForm(FesaClassInstance classInstance, Composite parent, FormToolkit toolkit,
      InstanceGraphicalEditor editor) {
    super(parent, SWT.V_SCROLL);

    // This runs before the fields below are assigned, so it must not rely on this form's editor,
    // classInstance or toolkit.
    InstanceGraphicalEditor.initializeForm(this, toolkit);

    this.editor = editor;
    this.classInstance = classInstance;
    this.toolkit = toolkit;

    // This must come last, because createForm reads all three fields.
    createForm();
  }

  /** @return The "Information" section. */
  public Section getInfoSection() {
    return infoSection;
  }

  /** @return The "Timing Domain" section. */
  public Section getTimingSection() {
    return timingSection;
  }

  /** @return The "Prio Management" section. */
  public Section getPrioSection() {
    return prioSection;
  }

  /**
   * Create all the subsections for the class instance section.
   */
  private void createForm() {
    setText("Class Instance - " + classInstance.getName());
    toolkit.decorateFormHeading(getForm());

    // The left column holds the information and timing sections; the right column holds prio
    // management.
    getBody().setLayout(new GridLayout(2, false));

    /* Left side. */
    Composite leftComposite = toolkit.createComposite(getBody());
    leftComposite.setLayout(new GridLayout());

    infoSection = createInfoSection(leftComposite);
    // Without timing domain data no section is built, and getTimingSection returns null.
    if (!classInstance.getTimingDomainData().isEmpty()) {
      timingSection = createTimingSection(leftComposite);
    }

    /* Right side. */
    Composite rightComposite = toolkit.createComposite(getBody());
    rightComposite.setLayout(new GridLayout());

    prioSection = createPrioSection(rightComposite);

    // Each column gets half of the body width.
    InstanceGraphicalEditor.setGridDataSplitPanels(getBody(), leftComposite, rightComposite, 0.5);
  }

  /**
   * Create the "Information" section of this class instance.
   * @param parent Parent composite.
   * @return The created section.
   */
  private Section createInfoSection(Composite parent) {
    Section s = toolkit.createSection(parent, Section.TITLE_BAR);
    s.setText("Information");
    s.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Composite c = toolkit.createComposite(s);
    c.setLayout(new GridLayout(2, true));
    s.setClient(c);

    /* Name. */
    toolkit.createLabel(c, "Name");
    Text fName = toolkit.createText(c, classInstance.getName(), SWT.SINGLE | SWT.BORDER);
    fName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    fName.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent evt) {
        // Every keystroke writes to the model and marks the editor dirty, even when the name is
        // empty.
        classInstance.setName(fName.getText());
        editor.setDirtyFlag();
      }
    });

    /* Rolling buffer. */
    toolkit.createLabel(c, "Rolling buffer");
    Text fRollingBuffer = toolkit.createText(c, "", SWT.SINGLE | SWT.BORDER);
    // With no rolling buffer the field stays empty.
    if (classInstance.getRollingBuffer() != null)
      fRollingBuffer.setText(String.valueOf(classInstance.getRollingBuffer().getDepth()));

    fRollingBuffer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    fRollingBuffer.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent evt) {
        try {
          // Integer.decode accepts a sign, hex and octal: "0x10" gives 16 and "010" gives 8. A
          // negative value such as "-5" is passed on unchanged as the depth.
          int depth = Integer.decode(fRollingBuffer.getText());

          // The buffer is created on the first valid number; later edits only change its depth.
          if (classInstance.getRollingBuffer() == null) {
            RollingBuffer roll = new DefaultRollingBuffer(depth);
            classInstance.setRollingBuffer(roll);
          } else {
            classInstance.getRollingBuffer().setDepth(depth);
          }
        } catch (NumberFormatException e) {
          // Any text that does not parse, including an empty field, removes the rolling buffer
          // from the model.
          classInstance.setRollingBuffer(null);
        }

        // This is reached even on a parse failure, because removing the buffer is also a change.
        editor.setDirtyFlag();
      }
    });

    fRollingBuffer.addFocusListener(new FocusListener() {

      @Override
      public void focusGained(FocusEvent e) {
        /* Do nothing. */
      }

      @Override
      public void focusLost(FocusEvent e) {
        try {
          // This only checks validity, since the modify listener has already applied the value.
          // Clearing the text fires that listener again, which keeps the buffer removed.
          Integer.decode(fRollingBuffer.getText());
        } catch (NumberFormatException e1) {
          /* Make the textedit empty if not a valid number is
           * entered. */
          fRollingBuffer.setText("");
        }
      }
    });

    return s;
  }

  /**
   * Create the "Timing Domain" section for this class instance.
   */
  private Section createTimingSection(Composite parent) {
    Section s = toolkit.createSection(parent, Section.TITLE_BAR);
    s.setText("Timing domain data");
    s.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Composite c = toolkit.createComposite(s);
    c.setLayout(new GridLayout());
    s.setClient(c);

    FieldSectionFactory fs = new FieldSectionFactory(toolkit, editor);
    for (TimingDomainDataInstance timing : classInstance.getTimingDomainData()) {
      fs.createTimingDomainFieldsSection(timing, timing.getName(), c);
    }

    return s;
  }

  /**
   * Create the "Prio management" section for this class instance.
   */
  private Section createPrioSection(Composite parent) {
    Section s = toolkit.createSection(parent, Section.TITLE_BAR);
    s.setText("Prio management");
    s.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Composite c = toolkit.createComposite(s);
    c.setLayout(new GridLayout());
    s.setClient(c);

    ThreadSection ts = new ThreadSection(toolkit, editor);

    // Each group appears only when it has threads, so the section can be empty.
    if (!classInstance.getClientNotificationThreads().isEmpty())
      ts.threadGroup("Client notifications", classInstance.getClientNotificationThreads(), c);

    if (!classInstance.getCustomEventSourceThreads().isEmpty())
      ts.threadGroup("Custom event sources", classInstance.getCustomEventSourceThreads(), c);

    if (!classInstance.getOnDemandEventSourceThreads().isEmpty())
      ts.threadGroup("On-demand event sources", classInstance.getOnDemandEventSourceThreads(),
          c);

    return s;
  }

}
