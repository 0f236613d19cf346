/*
 * Handles the toolbar action that inserts an RT action into a FESA class design, and builds the
 * DOM elements for that insertion. run opens the node action and finds the class's project from
 * the design name. It then validates the design file on disk and opens RtInsertionWizard only when
 * validation reports no ERROR-level entry. insertRT adds a logical event, an RT action and a
 * scheduling unit to the design's XML document, plus event sources for some event types, and links
 * them by name. addTriggeredEventSources attaches on-demand triggers to existing actions.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.wizard.RtInsertionWizard;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Action defined for the RT insertion.
 */
public class RtInsertionAction extends BaseToolBarAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(RtInsertionAction.class);

    /**
     * Serves both as the action's label and as its undo description.
     */
    private static final String INSERT_RT = "Insert RT";

    public RtInsertionAction() {
        super(INSERT_RT);
        setImageDescriptor(UIPreferences.INSERT_RT);
    }

    /**
     * Returns the label text, so the undo entry reads the same as the toolbar action.
     */
    public String getUndoDescription() {
        return INSERT_RT;
    }

    @Override
    public void run() {
        super.run();

        // validate edit operation
        if (this.validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            // WizardDialog.open blocks until the dialog closes, so edits made while the wizard is
            // shown fall between this call and endNodeAction.
            manager.beginNodeAction(this);

            // The viewer input is cast to the DOM document of the class design, and the wizard
            // works on this same DesignClass.
            DesignClass design = new DesignClass((IDOMDocument) viewer.getInput());

            // Stays empty if getName throws, which leads to the "could not be determined" branch
            // below.
            String projectName = "";

            try {
                projectName = design.getName();
            } catch (FesaException e) {
                LOGGER.error(e.getMessage());
            }

            if (!projectName.isEmpty()) {
                File fproject = PluginUtils.getWorkspaceProject(projectName);
                // Validation reads the design file on disk inside the workspace project, for
                // example src/MyClass.design for a project named MyClass.
                File classDesign =
                        new File(fproject.getAbsolutePath() + File.separator + "src" + File.separator + projectName + ".design");
                FesaDocument classDocument = new FesaDocument(classDesign);

                FesaDocumentError error;
                final Validator VALIDATOR = new Validator();
                List<FesaDocumentError> errors = VALIDATOR.validate(classDocument, false);
                boolean bFreeOfErrors = true;

                // Only entries at level ERROR block the wizard; warnings leave bFreeOfErrors true.
                // The loop checks every entry rather than stopping at the first error.
                for (Iterator<FesaDocumentError> iterator = errors.iterator(); iterator.hasNext();) {
                    error = iterator.next();
                    if (error.level.equals(FesaDocumentError.ErrorLevel.ERROR)) {
                        bFreeOfErrors = false;
                    }
                }

                if (bFreeOfErrors) {
                    // The wizard is handed this action and the design it edits.
                    RtInsertionWizard rtInsertionWizard = new RtInsertionWizard(this, design);
                    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                    WizardDialog wizard = new WizardDialog(shell, rtInsertionWizard);
                    wizard.open();
                } else {
                    LOGGER.error("RT action insertion wizard can only be used on valid FESA class designs.");
                }
            } else {
                LOGGER.error("Project name could not be determined.");
            }

            // Reached on every path inside the validateEdit branch, so each beginNodeAction is
            // matched even when the wizard is not shown.
            manager.endNodeAction(this);
        }
    }

    /**
     * Inserts an RT action together with its logical event, event sources and scheduling unit.
     */
    public void insertRT(DesignClass design, String logicalEventName, String logicalEventType, boolean isAbstract,
            String rtActionName, String schedulingUnitName, String oDESourceName) {

        // Declared outside the try so the catch block can remove whichever of these were created
        // before a failure; those still null were never created.
        Element logicalEvent = null;
        Element rtAction = null;
        Element schedulingUnit = null;
        Element source = null;
        Element timingSource = null;
        Element timerSource = null;

        try {
            Document document = design.getXmlDocument();

            // Containers are fetched or created with getOrCreateChildElement:
            // events/logical-events, actions and scheduling-units. A new element is then created
            // under each: logical-event, rt-action or abstract-rt-action, and scheduling-unit.
            logicalEvent = createLogicalEvent(document);
            rtAction = createRTAction(document, isAbstract);
            schedulingUnit = createSchedulingUnit(document);

            logicalEvent.setAttribute("name", logicalEventName);
            logicalEvent.setAttribute("type", logicalEventType);

            // Only CUSTOM, ON_DEMAND and ON_SUBSCRIPTION get event sources; any other type adds
            // none. Each of the three adds a Timing source, a Timer source and one source for its
            // type. For example, ON_DEMAND with oDESourceName "Pulse" adds Timing, Timer and an
            // on-demand source named Pulse.
            if (logicalEventType.equals(DesignClass.LogicalEventType.CUSTOM.toString()) || logicalEventType.equals(DesignClass.LogicalEventType.ON_DEMAND.toString()) || logicalEventType.equals(DesignClass.LogicalEventType.ON_SUBSCRIPTION.toString())) {
                // Makes sure events/sources exists; the returned element is not needed because
                // createSourceElement looks the container up again.
                createSources(document);

                timingSource = createSourceElement(document, "timing-event-source");
                timingSource.setAttribute("name", "Timing");
                
                timerSource = createSourceElement(document, "timer-event-source");
                timerSource.setAttribute("name", "Timer");

                if (logicalEventType.equals(DesignClass.LogicalEventType.ON_DEMAND.toString())) {
                    source = createSourceElement(document, "on-demand-event-source");
                    source.setAttribute("name", oDESourceName);
                } else if (logicalEventType.equals(DesignClass.LogicalEventType.ON_SUBSCRIPTION.toString())) {
                    source = createSourceElement(document, "on-subscription-event-source");
                    source.setAttribute("name", "OnSubscription");
                } else if (logicalEventType.equals(DesignClass.LogicalEventType.CUSTOM.toString())) {
                    source = createSourceElement(document, "custom-event-source");
                    source.setAttribute("name", "Custom");
                }
            }

            rtAction.setAttribute("name", rtActionName);
            schedulingUnit.setAttribute("name", schedulingUnitName);

            // The scheduling unit refers to the action and the logical event only by name, so
            // these references use the same names set on the elements above.
            Element rtActionRef = getOrCreateChildElement(schedulingUnit, "rt-action-ref");
            rtActionRef.setAttribute("rt-action-name-ref", rtActionName);

            Element logicalEventRef =
                    getOrCreateChildElement(schedulingUnit, "logical-event-ref");
            logicalEventRef.setAttribute("logical-event-name-ref", logicalEventName);

        } catch (Exception e) {
            // Rollback removes the logical event, action, scheduling unit and type-specific source
            // created so far.
            LOGGER.error("Could not insert rt: {}", e.getMessage());

            removeElement(logicalEvent);
            removeElement(rtAction);
            removeElement(schedulingUnit);
            removeElement(source);
        }
    }

    /**
     * This method and createSources both resolve the events child of the root through
     * getOrCreateChildElement, so logical events and sources sit under the same events element.
     */
    private Element createLogicalEvent(Document document) throws TransformerException {
        Element events = getOrCreateChildElement(document.getDocumentElement(), "events");
        Element logicalEvents = getOrCreateChildElement(events, "logical-events");

        return createCompleteElement(logicalEvents, "logical-event");
    }

    private Element createRTAction(Document document, boolean isAbstract) throws TransformerException {
        Element actions = getOrCreateChildElement(document.getDocumentElement(), "actions");

        // The isAbstract flag only chooses the tag; both kinds go under the same actions
        // container.
        final String tag = isAbstract ? "abstract-rt-action" : "rt-action";
        return createCompleteElement(actions, tag);
    }

    private Element createSchedulingUnit(Document document) throws TransformerException {
        Element schedulingUnits = getOrCreateChildElement(document.getDocumentElement(), "scheduling-units");

        return createCompleteElement(schedulingUnits, "scheduling-unit");
    }

    private Element createSources(Document document) throws TransformerException {
        Element events = getOrCreateChildElement(document.getDocumentElement(), "events");

        return getOrCreateChildElement(events, "sources");
    }

    /**
     * Each call creates a new source element under events/sources, creating that container first
     * if needed.
     */
    private Element createSourceElement(Document document, String sourceTag) throws TransformerException {
        Element sources = createSources(document);

        return createCompleteElement(sources, sourceTag);
    }
    
    /**
     * For each named action, adds a triggered-event-source that refers to the on-demand source by
     * name and has automatic set to true. A FesaException on one action is logged, that action's
     * partly built element is removed, and the loop moves on to the next name.
     */
    public void addTriggeredEventSources(List<String> actions, String oDESourceName, DesignClass design){

        for(String actionName : actions) {
            // Reset for each action, so a failure removes only that action's element.
            Element triggeredEventSource = null;

            try {
                Element action = design.getActionByName(actionName);

                triggeredEventSource = createCompleteElement(action, "triggered-event-source");
                triggeredEventSource.setAttribute("on-demand-event-source-ref", oDESourceName);
                triggeredEventSource.setAttribute("automatic", "true");

            } catch (FesaException e) {
                LOGGER.error("Could not add triggered On-demand Event Source: {}", e.getMessage());

                removeElement(triggeredEventSource);

            }
        }
    }

}
