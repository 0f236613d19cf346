package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;
import cern.fesa.plugin.wizard.PropertyInsertionWizard;

import java.io.File;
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
 * Create and apply the action for the property insertion. 
 */
public class PropertyInsertionAction extends BaseToolBarAction {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyInsertionAction.class);

	/** Name of the property insertion. */
	private static final String INSERT_PROPERTY = "Insert property";

	/** Constructor */
	public PropertyInsertionAction() {
		super(INSERT_PROPERTY);
		setImageDescriptor(UIPreferences.INSERT_PROPERTY);
	}

	/** {@inheritDoc} */
	public String getUndoDescription() {
		return INSERT_PROPERTY;
	}

	@Override
	public void run() {

		// Creates the manager from the viewer. This must happen before validateEdit and
		// beginNodeAction use it.
		super.run();

		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			manager.beginNodeAction(this);

			DesignClass design = new DesignClass((IDOMDocument) viewer.getInput());

			// Stays empty when the name cannot be read, which skips the wizard below.
			String projectName = "";
			try {
				projectName = design.getName();
			} catch (FesaException e) {
				LOGGER.error(e.getMessage());
			}
			if (!projectName.isEmpty()) {
				File fproject = PluginUtils.getWorkspaceProject(projectName);
				// Validation reads the design file at <project>/src/<name>.design, not the
				// document open in the viewer.
				File classDesign = new File(fproject.getAbsolutePath() + File.separator + "src" + File.separator
						+ projectName + ".design");

				FesaDocument d = new FesaDocument(classDesign);

				Validator VALIDATOR = new Validator();
				// Only ERROR-level entries block the wizard. Lower levels are ignored.
				List<FesaDocumentError> errors = VALIDATOR.validate(d, false);

				boolean bFreeOfErrors = true;
				for (FesaDocumentError error : errors) {
					if (error.level.equals(FesaDocumentError.ErrorLevel.ERROR)) {
						bFreeOfErrors = false;
						break;
					}
				}
				if (bFreeOfErrors) {
					// display wizard
					PropertyInsertionWizard propertyInsertionWizard = new PropertyInsertionWizard(this, design);
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					WizardDialog wizard = new WizardDialog(shell, propertyInsertionWizard);

					// open() blocks while the dialog is shown, so endNodeAction runs after
					// whatever the wizard does.
					wizard.open();
				} else {
					LOGGER.error("Property insertion wizard can only be used on valid FESA class designs.");
				}
			} else {
				LOGGER.error("Project name could not be determined.");
			}

			manager.endNodeAction(this);
		}
	}

	/**
	 * Insertion of property to the xml file. Only structures are inserted,
	 * without link
	 * 
	 * @param design
	 * @param propertyName
	 * @param isGlobalDevice
	 * @param propertyType
	 * @param getActionName
	 * @param setActionName
	 * @return Property element
	 */
	public Element insertProperty(DesignClass design, String propertyName, boolean isGlobalDevice,
			String propertyType, String getActionName, String setActionName) {

		Element property = null;
		Element getServerAction = null;
		Element setServerAction = null;
		try {
			Document document = design.getXmlDocument();

			// property
			property = createProperty(document, isGlobalDevice, propertyType);
			property.setAttribute("name", propertyName);

			// These property types need no server actions
			if (propertyType.equals("GSI-Status-Property") || propertyType.equals("alarm-details-property")
					|| propertyType.equals("alarm-event-property")) {
				return property;
			} else if (propertyType.equals("command-property")) {
				// No getaction required for command-property
			}

			else {
				// server action get
				Element serverAction = createServerActions(document, "get-server-action");
				serverAction.setAttribute("name", getActionName);
				Element serverActionRef = design.getSingleElement(property, "get-action/server-action-ref");

				if (serverActionRef != null) {
					serverActionRef.setAttribute("server-action-name-ref", getActionName);
				}
			}

			// server action set
			if (propertyType.equals("acquisition-property") || propertyType.equals("GSI-Acquisition-Property")) {
				// No setaction required for acquisition-property
			} else {
				Element serverAction = createServerActions(document, "set-server-action");
				serverAction.setAttribute("name", setActionName);
				Element serverActionRef = design.getSingleElement(property, "set-action/server-action-ref");

				if (serverActionRef != null) {
					serverActionRef.setAttribute("server-action-name-ref", setActionName);
				}
			}

		} catch (Exception e) {
			LOGGER.error("Could not insert property: {}", e.getMessage());
			removeElement(property);
			removeElement(getServerAction);
			removeElement(setServerAction);
			property = null;
		}
		return property;
	}
	
	/**
	 * Calling of referenceInsertionAction for the insertion of values
	 * 
	 * @param property - created property
	 * @param fieldsToReference - array list of fields that have to be set as references
	 */
	public void insertReferences(Element property, List<Element> fieldsToReference){
		// A null property, as returned by a failed insertProperty, inserts nothing.
		if(property != null){
			ReferenceInsertionAction referencesAction = new ReferenceInsertionAction(manager, property);
			referencesAction.insertReferences(fieldsToReference);
		}
	}

	/**
	 * Create property element. All needed sub-element are created as well
	 * 
	 * @param document - XML file we are inserting the property in.
	 * @param isGlobalDevice - Creation of property in the global-device or in a all devices
	 * @param propertyType - Type of property to create
	 * @return The property element that has just been created
	 * @throws TransformerException 
	 */
	public Element createProperty(Document document, boolean isGlobalDevice, String propertyType) 
			throws TransformerException{
	    // Builds interface/<global-interface|device-interface>/<acquisition|setting>, creating
	    // only the levels that are missing, so repeated insertions share the same containers.
	    final Element intrf = getOrCreateChildElement(document.getDocumentElement(), "interface");
	    final String device = isGlobalDevice ? "global-interface" : "device-interface";
	    final Element deviceInterface = getOrCreateChildElement(intrf, device);
	    final Element category = getOrCreateChildElement(deviceInterface, getCategory(propertyType));
	    return createCompleteElement(category, propertyType);
	}

	/**
	 * Create action element. All needed sub-element are created as well
	 * 
	 * @param document - XML file we are inserting the property in.
	 * @param actionType - The type of action must be get-server-action/set-server-action
	 * @return The Stucture that has just been created
	 * @throws TransformerException
	 */
	public Element createServerActions(Document document, String actionType) 
			throws TransformerException{
	    // All server actions share a single actions element under the document root.
	    final Element actions = getOrCreateChildElement(document.getDocumentElement(), "actions");
	    return createCompleteElement(actions, actionType);
	}

	/**
	 * Helper function that returns the category according to the type of element (acquisition or setting)
	 * @param propertyType - The type of property to add to the design
	 * @return acquisition for acquisition-parameters and setting for setting-parameters
	 */
	private String getCategory(final String propertyType) {
		// Any type not listed here, such as command-property, is placed under setting.
		switch (propertyType) {
		case "acquisition-property":
		case "GSI-Status-Property":
		case "GSI-Acquisition-Property":
		case "alarm-details-property":
		case "alarm-event-property":
			return "acquisition";
		default:
			return "setting";
		}
	}

}
