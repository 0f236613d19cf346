package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.plugin.editor.internal.toolbar.RtInsertionAction;
import cern.fesa.plugin.wizard.page.ActionSelectionPage;
import cern.fesa.plugin.wizard.page.RtInsertionPage;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard class containing pages to insert into the FESA3 Editor a new Real Time Logical Event in DesignClass element, either a new RtAction or an
 * existing one, and the corresponding triggered event sources.
 */
public class RtInsertionWizard extends Wizard {

    /**
     * Reference to the ROOT model element of the editor instance
     */
    private final DesignClass design;

    /**
     * Reference to instance of the custom action
     */
    private final RtInsertionAction action;

    /**
     * Page where the user can create a Real Time Logical Event
     */
    private RtInsertionPage rtInsertionPage;

    /**
     * Page where the user can select the actions triggered by the event
     */
    private ActionSelectionPage actionSelectionPage;

    /**
     * Constructor
     * 
     * @param action the current instantiation of the RT Insertion Action class
     * @param design the current instantiation of the root model element of the editor
     */
    public RtInsertionWizard(final RtInsertionAction action, final DesignClass design) {
        super();
        this.design = design;
        this.action = action;
    }

    /**
     * Add the pages to the wizard
     */
    @Override
    public void addPages() {
        rtInsertionPage = new RtInsertionPage(design);
        actionSelectionPage = new ActionSelectionPage(design);

        addPage(rtInsertionPage);
        addPage(actionSelectionPage);
    }

    /**
     * Always returns true, so the dialog closes after insertion.
     */
    @Override
    public boolean performFinish() {
        // Step 1: set the real time
        String logicalEventName = rtInsertionPage.getLogicalEventName();
        String logicalEventType = rtInsertionPage.getLogicalEventType();
        boolean isAbstractRtAction = rtInsertionPage.isAbstract();
        String rtActionName = rtInsertionPage.getRtActionName();
        String schedulingUnitName = rtInsertionPage.getSchedulingUnitName();
        // The on-demand source name is read and passed to insertRT whatever the event type. It is
        // only used further below for ON_DEMAND events.
        String oDESourceName = actionSelectionPage.getOnDemandEventSourceName();

        // Step 2: Add selected Actions
        List<String> actions = actionSelectionPage.getSelectedActions();

        // The RT element is inserted before its action name is appended to the selected list. The
        // list then names both the user's choices and the new RT action.
        action.insertRT(design, logicalEventName, logicalEventType, isAbstractRtAction, rtActionName, schedulingUnitName, oDESourceName);

        // Step 3: add rtAction to the list of actions
        actions.add(rtActionName);

        // add triggered event source
        if (logicalEventType.equals(DesignClass.LogicalEventType.ON_DEMAND.toString())) {
            // Only ON_DEMAND logical events get triggered event sources. The list includes the RT
            // action name appended above, so the new RT action is wired to the source too.
            action.addTriggeredEventSources(actions, oDESourceName, design);
        }

        return true;
    }
}
