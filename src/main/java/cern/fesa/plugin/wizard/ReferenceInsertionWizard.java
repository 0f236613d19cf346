package cern.fesa.plugin.wizard;

import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;
import cern.fesa.plugin.wizard.page.ReferenceSelectionPage;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

/**
 * Wizard class containing pages to insert into the FESA3 Editor new references.
 */
public class ReferenceInsertionWizard extends Wizard {
    
    /**
     * Reference to instance of the custom action
     */
    private final ReferenceInsertionAction action;

    /**
     * Page where the user can create variable references to an Action or Data Buffer
     */
    private ReferenceSelectionPage referenceSelectionPage;
    
    /**
     * Reference to the node model element 
     */
    private final Element propertyElement;

    /**
     * Constructor
     * 
     * @param action the current instantiation of the ReferenceInsertionAction class
     * @param propertyElement the element to which the references are to be added
     */
    public ReferenceInsertionWizard(final ReferenceInsertionAction action, final Element propertyElement) {
        super();
        this.action = action;
        this.propertyElement = propertyElement;
    }

    /**
     * Add the pages to the wizard
     */
    @Override
    public void addPages() {
        // The only page is built from the element that will receive the references, not from the
        // design root.
        referenceSelectionPage = new ReferenceSelectionPage(propertyElement);
        addPage(referenceSelectionPage);
    }

    /**
     * Always returns true. The selected fields are handed on as returned by the page, with no
     * target element passed; the action already holds what it needs.
     */
    @Override
    public boolean performFinish() {
        List<Element> fieldsToReference = referenceSelectionPage.getFieldsToReference();
        action.insertReferences(fieldsToReference);
        return true;
    }

}
