package cern.fesa.plugin.perspective;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Definition of a Fesa perspective.
 * 
 */
public class FesaPerspective implements IPerspectiveFactory {
    /** id display in the list of perspectives */
    public final static String ID = "cern.fesa.plugin.perspective";

    /**
     * Leaves the initial layout unchanged.
     */
    @Override
    public void createInitialLayout(final IPageLayout layout) {
    }

}
