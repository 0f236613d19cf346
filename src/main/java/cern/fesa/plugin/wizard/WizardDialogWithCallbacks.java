package cern.fesa.plugin.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * The WizardDialog used by PLUGIN Wizards that controls when to navigate to the next or the previous page.
 * 
 */
public class WizardDialogWithCallbacks extends WizardDialog {

    /**
     * Implements the onNextPressed callback.
     */
    private final WizardWithCallbacks callbackObject;

    /**
     * Constructor
     * 
     * @param parentShell
     * @param newWizard
     * @param callbackObject
     */
    public WizardDialogWithCallbacks(final Shell parentShell, final IWizard newWizard, final WizardWithCallbacks callbackObject) {
        super(parentShell, newWizard);
        this.callbackObject = callbackObject;
    }

    @Override
    protected void nextPressed() {
        // The callback can veto navigation. On false the dialog stays on the current page.
        boolean goNextPage = callbackObject.onNextPressed(getCurrentPage());
        if (goNextPage) {
            super.nextPressed();
        }
    }

    @Override
    protected void backPressed() {
        // Going back cannot be vetoed. The callback runs while the current page is still shown.
        callbackObject.onBackPressed(getCurrentPage());
        super.backPressed();
    }

    /**
     * Exposes the Next button, whose getButton accessor is protected in the dialog, to callers in
     * this package and subclasses.
     */
    protected Button getNextButton() {
        return super.getButton(IDialogConstants.NEXT_ID);
    }
}
