package cern.fesa.plugin.preference;

import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * <code>MainPreferencePage</code> main preference page of FESA Studio.
 */
public class MainPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Creates all field editors.
     */
    @Override
    protected void createFieldEditors() {
    }

    /**
     * Initializes workbench.
     *
     * @param workbench {@link IWorkbench}
     */
    @Override
    public void init(IWorkbench workbench) {
        // Set here because the workbench calls init before the page controls are built, so the
        // description is in place when the page is first drawn.
        setDescription(Messages.get(Message.MAIN_PREFERENCE_PAGE_DESCRIPTION));
    }
}
