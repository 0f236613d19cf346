package cern.fesa.plugin.wizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Button;

/**
 * This interface allows to have pre-processing before moving in and out from a wizard page.
 * 
 */
public interface WizardWithCallbacks {

    /**
     * This method is called when the next page is about to show. The pre-processing can be done before the page shows up.
     * 
     * @param preCurrentPage
     * @return True if performed pre-processing went successfully ad the next page could be displayed, false if there was some problem and remain on
     *         the current page.
     */
    public boolean onNextPressed(IWizardPage preCurrentPage);

    /**
     * This method is called when the previous page is about to show. The post-processing can be done before the page shows up.
     * 
     * @param postCurrentPage
     */
    public void onBackPressed(IWizardPage postCurrentPage);

    /**
     * Returns the next button.
     * 
     * @return next button.
     */
    public Button getNextButton();
}
