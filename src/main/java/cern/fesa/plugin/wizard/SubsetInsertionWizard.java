package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.editor.internal.toolbar.SubsetDefinitionInsertionAction;
import gsi.fesa.plugin.wizard.page.PropertySelectionPage;

import java.util.List;
import java.util.Random;

import org.eclipse.jface.wizard.Wizard;

/**
 * Single-page wizard that lets the user pick properties and passes them to the given action for
 * insertion into the design.
 */
public class SubsetInsertionWizard extends Wizard {

    /**
     * Reference to the ROOT model element of the editor instance
     */
    private final DesignClass design;
    
    /**
     * Reference to instance of the custom action
     */
    private final SubsetDefinitionInsertionAction action;
    
    /**
     * Page where the user can create a new Buffer Subset Definition
     */
    private final PropertySelectionPage propertySelectionPage;
    
    public SubsetInsertionWizard(final SubsetDefinitionInsertionAction action,
            final DesignClass design) {
        super();
        this.design = design;
        this.action = action;
        this.propertySelectionPage = new PropertySelectionPage(design);
    }
    
    /**
     * @return the Subset Definition Insertion Action class instance of this Wizard instance
     */
    public SubsetDefinitionInsertionAction getAction() {
        return action;
    }

    /**
     * Add the pages to the wizard
     */
    @Override
    public void addPages() {
        addPage(propertySelectionPage);
    }
    
    @Override
    public boolean performFinish() {
        List<String> selectedProperties = propertySelectionPage.getSelectedProperties();
        action.insertProperties(design, selectedProperties, "TODO_" + randInt(0, 1000));
        
        return true;
    }
    
    /**
     * Returns a value in [min, max], both ends included. For example, (0, 1000) has 1001 possible
     * results. nextInt throws IllegalArgumentException if max - min + 1 is not positive.
     */
    public static int randInt(int min, int max) {  
        // Usually this can be a field rather than a method variable
        Random rand = new Random();
        
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;
        
        return randomNum;
    }
}
