package cern.fesa.plugin.editor.instance.ui;

import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Simple dialog for adding a new event configuration to the set of events on a
 * FESA instance. Allows to select the custom event source.
 */
public class CustomEventConfDialog extends TitleAreaDialog {

  /** The result user selection for the custom event source. */
  private String customEventSource;

  /** The result user selection for the custom event. */
  private String customEvent;

  /** The default value for the custom event source. */
  private String defaultCustomEventSource;

  /** The default value for the custom event. */
  private String defaultCustomEvent;

  /** The object representing the form with the new configured event. */
  private EventInstanceForm form;

  /** Combo-boxes with the custom event source and custom event. */
  private Combo fCustomEventSource, fCustomEvent;


  public CustomEventConfDialog(EventInstanceForm eventForm) {
    // Without defaults, the first source in the map's key order is preselected, together with its
    // first event.
    this(eventForm, null, null);
  }

  public CustomEventConfDialog(EventInstanceForm eventForm, String customEventSourceDefault,
      String customEventDefault) {
    super(eventForm.getShell());

    form = eventForm;
    defaultCustomEventSource = customEventSourceDefault;
    defaultCustomEvent = customEventDefault;
  }

  /**
   * Create the dialog.
   */
  @Override
  public void create() {
    super.create();
    setTitle("FESA Instance");
    setMessage("Select a new custom source and event for the event configuration",
        IMessageProvider.INFORMATION);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);

    /* Create the UI. */
    Composite container = new Composite(area, SWT.NONE);
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    GridLayout layout = new GridLayout(2, false);
    container.setLayout(layout);

    Label l = new Label(container, SWT.NONE);
    l.setText("Custom event source");
    fCustomEventSource = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    fCustomEventSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    l = new Label(container, SWT.NONE);
    l.setText("Custom event");
    fCustomEvent = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
    fCustomEvent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    /* Listener for the combo with the instance's custom events. */
    fCustomEventSource.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent e) {
        // The selected source must be a key of getCustomEventSources(). A missing key gives a null
        // array, which setItems rejects.
        fCustomEvent
            .setItems(form.getCustomEventSources().get(fCustomEventSource.getText()));
        // This requires every source to have at least one event, otherwise getItem(0) throws.
        fCustomEvent.setText(fCustomEvent.getItem(0));
      }
    });

    /* Initialize the custom event source and event combos with the
     * default values.  */
    Set<String> keySet = form.getCustomEventSources().keySet();
    // With no default source, keyArr[0] requires at least one custom event source. An empty map
    // throws ArrayIndexOutOfBoundsException.
    String[] keyArr = keySet.toArray(new String[keySet.size()]);
    fCustomEventSource.setItems(keyArr);
    // Setting the source fires the modify listener above, which refills the event combo and
    // selects its first event.
    fCustomEventSource
        .setText(defaultCustomEventSource == null ? keyArr[0] : defaultCustomEventSource);

    if (defaultCustomEvent != null) {
      // This must follow the source selection, since that selection replaces the event items and
      // resets the choice to the first one.
      fCustomEvent.setText(defaultCustomEvent);
    }

    return area;
  }

  @Override
  protected boolean isResizable() {
    return true;
  }

  /**
   * Save the contents inserted by the user. We need to save the data typed by
   * the user before the widgets get disposed.
   */
  private void saveInput() {
    customEventSource = fCustomEventSource.getText();
    customEvent = fCustomEvent.getText();
  }

  @Override
  protected void okPressed() {
    // The values are copied before super.okPressed closes the dialog and disposes the combos. If
    // the dialog is cancelled, both getters return null.
    saveInput();
    super.okPressed();
  }

  /**
   * @return The custom event source to add to the custom event configuration.
   */
  public String getCustomEventSource() {
    return customEventSource;
  }

  /**
   * @return The custom event to use together with the custom event source.
   */
  public String getCustomEvent() {
    return customEvent;
  }

}
