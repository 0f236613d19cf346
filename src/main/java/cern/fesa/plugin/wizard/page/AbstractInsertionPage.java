package cern.fesa.plugin.wizard.page;

import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

/**
 * Parent class for all insertion pages. It provides a common implementation for the checking
 * of the fields needed for most of the wizards. For each <code>Text</code> widget (see 
 * {@link AbstractInsertionPage#getTexts()}, five <i>Data fields</i> need to be allocated:
 * <ul>
 *   <li>{@link AbstractInsertionPage#NAME_ERROR}: content of the error to display, or <code>null</code>
 *       if there is no error (this entry will be checked out in order to make <code>PageComplete()</code>
 *       return <code>true</code></li>
 *   <li>{@link AbstractInsertionPage#NAME_LABEL}: human-readable name of the field (e.g. Class Name)</li>
 *   <li>{@link AbstractInsertionPage#NAME_MAX_LENGTH}: maximum allowed length for the field</li>
 *   <li>{@link AbstractInsertionPage#NAME_EXISTING}: <code>Set&lt;String&gt;</code> containing a list
 *                                                    of the already existing names</li>
 *   <li>{@link AbstractInsertionPage#NAME_REGEX}: Regular Expression to be be matched by the input
 *                                                 </li>
 * </ul>
 *
 */
public abstract class AbstractInsertionPage extends WizardPage implements Listener {

    // Data that need to be allocated for the <code>Text</code> widget
    /** Human readable-label of the field */
    protected final static String NAME_LABEL = "NAME_LABEL";
    /** Maximum length of the field */
    protected final static String NAME_MAX_LENGTH = "NAME_MAX_LENGTH";
    /** Regular Expression giving the pattern of a valid input */
    protected final static String NAME_REGEX = "NAME_REGEX";
    /** Error to display if any, <code>null</code> if no error */
    protected final static String NAME_ERROR = "NAME_ERROR";
    /** Existing names of the field */
    protected final static String NAME_EXISTING = "NAME_EXISTING";

    /** Pattern of a valid name */
    protected final static String NAME_PATTERN = "[A-Za-z][A-Za-z0-9_]*";
    /** Pattern of a valid action name */
    protected final static String ACTION_NAME_PATTERN = "[A-Z]([A-Za-z0-9_]|:{2})*";

    /**
     * Constructor.
     * 
     * @param pageName name of the wizard page to be displayed
     */
    public AbstractInsertionPage(String pageName) {
        // Subclasses must attach the five Data fields to every Text returned by getTexts, or the
        // casts in handleEvent and checkPageComplete fail.
        super(pageName);
    }

    // Method that needs to be overridden by the children classes

    /**
     * List of the <code>Text</code> widgets to be validated from this page.
     * 
     * @return list of <code>Text</code> widgets
     */
    protected abstract Text[] getTexts();

    /**
     * Creates a labelled <code>Text</code> widget with its <i>Data fields</i>, checked by this page.
     * 
     * @return the <code>Text</code> widget
     */
    protected Text createText(final Composite container, final Message label, final int maxLength, final String regex,
            final Set<String> existingNames) {
        final Label textLabel = new Label(container, SWT.NULL);
        textLabel.setText(Messages.get(label));

        final Text text = new Text(container, SWT.BORDER);
        text.setData(NAME_LABEL, textLabel.getText());
        text.setData(NAME_MAX_LENGTH, maxLength);
        text.setData(NAME_REGEX, regex);
        text.setData(NAME_EXISTING, existingNames);
        // Starts with the empty-name error, so the page is incomplete until the user types a valid
        // value.
        text.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_EMPTY, textLabel.getText()));
        text.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        // Validation runs on every modification of the text.
        text.addListener(SWT.Modify, this);
        return text;
    }

    /**
     * Check <code>Text</code> widgets according to the <i>Data fields</i> to be allocated to the respective
     * event that triggered the code.
     * 
     * @param event event that triggered the call of the method
     */
    @SuppressWarnings("unchecked")
    public void handleEvent(Event event) {
        // Only check <code>Text</code> widgets
        if (event.widget instanceof Text) {
            // Get text from the event, according to its label (e.g. User Name)
            Text text = (Text) event.widget;
            String label = (String) text.getData(NAME_LABEL);
            String name = text.getText();

            // Unboxing requires NAME_MAX_LENGTH to have been set, and existingNames must not be
            // null.
            int maxLength = (Integer) text.getData(NAME_MAX_LENGTH);
            String regex = (String) text.getData(NAME_REGEX);
            Set<String> existingNames = (Set<String>) text.getData(NAME_EXISTING);

            // Set the error to display if the value does not exists
            if (name.isEmpty()) {
                // The checks run in order and the first failure wins. For example, an over-long
                // name with invalid characters reports "too long".
                text.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_EMPTY, label));

                // Verify that the name is short enough to be accepted
            } else if (name.length() > maxLength) {
                text.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_TOO_LONG, label));

                // Verify that the name is correct according to the regex
            } else if (!name.matches(regex)) {
                text.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_INCORRECT, label, regex));

                // Verify that the name does not already exists
            } else if (existingNames.contains(name)) {
                text.setData(NAME_ERROR, Messages.getError(ErrorMessage.NAME_EXISTS, label));

                // Reset the error
            } else {
                // This only stores the error. Subclasses call checkPageComplete to show it.
                text.setData(NAME_ERROR, null);
            }
        }
    }

    // Methods that should not be overridden

    /**
     * Check the completness of the page.
     */
    protected void checkPageComplete() {
        // Only the first enabled text with an error is shown. Disabled texts never block
        // completion.
        for (Text text : getTexts()) {
            // If an error is found on the text widget, register it in the error
            // message (only if the text widget is enabled!)
            String error = (String) text.getData(NAME_ERROR);
            if (text.isEnabled() && error != null) {
                setErrorMessage(error);
                setPageComplete(false);
                return;
            }
        }

        // If no error found, allow the page to be complete
        setErrorMessage(null);
        setPageComplete(true);
    }

    // Internal classes

    /**
     * Default <code>Comparator</code> class that just compares two <code>String</code> to each-other.
     */
    protected final class DefaultComparator implements Comparator<Object> {
        public int compare(Object arg0, Object arg1) {
            // A non-String first argument compares as equal to anything. The second argument is
            // cast to String.
            if (arg0 instanceof String) return ((String) arg0).compareTo((String) arg1); else return 0;
        }
    }

    /**
     * Default Label provider for the classes we manipulate in this plugin.
     */
    protected class FieldLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            // DOM elements are shown by their name attribute; anything else falls back to the
            // default label.
            if (element instanceof Element) return ((Element) element).getAttribute("name"); else
                return super.getText(element);
        }
    }

    /**
     * Comparator implementation that preserve the ordering of the elements such as it is returned by
     * <code>FESADocument</code>s.
     */
    protected final class KeepOriginalOrderComparator implements Comparator<Object> {

        protected final List<Object> originalOrder;

        /**
         * Constructor for an <code>Array</code> parameter.
         * 
         * @param originalOrder original order of the list
         */
        public KeepOriginalOrderComparator(Object[] originalOrder) {
            // Arrays.asList is a view, so later changes to the array change the order used here.
            this.originalOrder = Arrays.asList(originalOrder);
        }

        /**
         * Constructor for a <code>List</code> parameter.
         * 
         * @param originalOrder original order of the list
         */
        public KeepOriginalOrderComparator(List<Object> originalOrder) {
            this.originalOrder = originalOrder;
        }

        /**
         * Always keep the natural order of the elements.
         */
        public int compare(Object arg0, Object arg1) {
            // Elements not in the list get -1 and sort before all known ones. The subtraction
            // cannot overflow because indices are list positions or -1.
            int index1 = originalOrder.indexOf(arg0);
            int index2 = originalOrder.indexOf(arg1);
            return index1 - index2;
        }
    }
}
