package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.wizard.page.PropertyInsertionPage;
import cern.fesa.plugin.wizard.page.ReferenceSelectionPage;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

/**
 * Wizard class containing pages to insert into the FESA3 Editor a new property in DesignClass element, either an Action or a DataBuffer, and a new
 * reference.
 */
public class PropertyInsertionWizard extends Wizard {

    /**
     * Reference to the ROOT model element of the editor instance
     */
    private final DesignClass design;

    /**
     * Reference to instance of the custom action
     */
    private final PropertyInsertionAction action;

    /**
     * Page where the user can create an Action or Data Buffer
     */
    private PropertyInsertionPage propertyInsertionPage;

    /**
     * Page where the user can create variable references to an Action or Data Buffer
     */
    private ReferenceSelectionPage referenceSelectionPage;

    /**
     * Constructor
     * 
     * @param action the current instantiation of the Custom Property Insertion Action class
     * @param design the current instantiation of the root model element of the editor
     */
    public PropertyInsertionWizard(final PropertyInsertionAction action, final DesignClass design) {
        super();
        this.design = design;
        this.action = action;
    }

    /**
     * Add the pages to the wizard
     */
    @Override
    public void addPages() {
        // Pages are created here rather than in the constructor because JFace calls addPages when
        // the dialog is built. The addPage order sets the page order: property first, references
        // second.
        propertyInsertionPage = new PropertyInsertionPage(design);
        referenceSelectionPage = new ReferenceSelectionPage(design);

        addPage(propertyInsertionPage);
        addPage(referenceSelectionPage);
    }

    /**
     * @return the Property Insertion Action class instance of this Wizard instance
     */
    public PropertyInsertionAction getAction() {
        return action;
    }

    /**
     * Always returns true, so the dialog closes once the insertion calls return.
     */
    @Override
    public boolean performFinish() {
        // Step 1: Create a new Action, Data Buffer or AlarmDetails
        String propertyName = propertyInsertionPage.getPropertyName();
        String propertyType = propertyInsertionPage.getPropertyType();
        boolean isGlobalDevice = propertyInsertionPage.isGlobalDevice();
        String getActionName = propertyInsertionPage.getGetActionName();
        String setActionName = propertyInsertionPage.getSetActionName();
        // The property must be inserted first, because the returned element is the target that the
        // references are attached to below.
        Element property = action.insertProperty(design, propertyName, isGlobalDevice, propertyType, getActionName, setActionName);

        // Step 2: Create corresponding reference to the new Action/ Data Buffer

        if (propertyName.equals("AlarmDetails") || propertyName.equals("Alarm")) {
            // No need to create references
            return true;
        }

        List<Element> fieldsToReference = referenceSelectionPage.getFieldsToReference();
        action.insertReferences(property, fieldsToReference);

        return true;
    }
}
