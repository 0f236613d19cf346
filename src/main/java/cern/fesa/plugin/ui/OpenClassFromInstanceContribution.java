package cern.fesa.plugin.ui;

import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.editor.instance.InstanceMultipageEditor;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.handler.OpenBaseHandler;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Should be added to a dynamic menu that appear either when an instance editor is the active
 * editor
 * 
 */
public class OpenClassFromInstanceContribution extends CompoundContributionItem
        implements IWorkbenchContribution {
    /**
     * Logger for this class
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(OpenClassFromInstanceContribution.class);

    /**
     * Command id given to every item built here; PARAM_KEY names the single parameter passed to
     * it.
     */
    public static final String PARAM_ID = "cern.fesa.plugin.commands.open.classFromInstance";

    /**
     * Value for parameter key {#link CommandParameter.PARAMETER_NAME}
     */
    public static final String PARAM_KEY = "cern.fesa.plugin.commands.open.classFromInstance.launch";

    /**
     * Workbench service locator that must be passed to all command called via the contributions
     */
    private IServiceLocator serviceLocator;

    /**
     * Service to find design classes
     */
    private ClassFinder designClassFinder = ServiceLocator.getService(ClassFinder.class);

    public OpenClassFromInstanceContribution() {
        // Nothing to do here
    }

    /**
     * Constructor with id.
     * 
     * @param id identifier to be used, or <code>null</code>
     */
    public OpenClassFromInstanceContribution(final String id) {
        super(id);
    }

    /**
     * Rebuilt each time the menu is shown, because isDirty always returns true. Both instance
     * editor types are accepted. The items list the design classes of the deploy unit that the
     * open instance file belongs to. Other editors, or non-file inputs, give an empty array.
     */
    @Override
    protected IContributionItem[] getContributionItems() {
        List<IContributionItem> items = null;
        IEditorPart editor =
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if (editor != null
                && (editor instanceof InstantiationClassEditor || editor instanceof InstanceMultipageEditor)) {
            // Editor is an instance editor
            IFile instanceFile = null;
            IEditorInput input = editor.getEditorInput();
            if (input != null && input instanceof IFileEditorInput) {
                instanceFile = ((IFileEditorInput) input).getFile();
            }

            if (instanceFile != null) {
                FesaDocument fesaDocumentInstance = new FesaDocument(instanceFile.getLocation().toFile());
                // Classes are looked up from this deploy-unit document, not from the instance file
                // itself.
                FesaDocument fesaDocumentDU = LabUtils.getDeployUnitForInstance(fesaDocumentInstance);
                // Starts empty so that a failed read gives a menu with no items.
                List<IFile> classes = new ArrayList<IFile>();
                try {
                    // Only FesaException is handled. A document that is not a DeployUnit makes the
                    // cast throw ClassCastException out of this method.
                    classes = new ArrayList<IFile>(designClassFinder.findDesignClassesForDeployUnit(
                            (DeployUnit) fesaDocumentDU.read(), true));
                } catch (FesaException e) {
                    LOGGER.warn("Unable to locate classes for deploy-unit "
                            + fesaDocumentDU.getAbsolutePath(), e);

                }
                // For every class we create a contribution item that opens it
                items = new ArrayList<IContributionItem>(classes.size());

                CommandContributionItem item;
                CommandContributionItemParameter param;
                for (IFile file : classes) {
                    param = new CommandContributionItemParameter(serviceLocator, null,
                            PARAM_ID, CommandContributionItem.STYLE_PUSH);
                    // Labels hold only the class's project name, so classes that share a project
                    // get the same label.
                    param.label = file.getProject().getName();
                    param.visibleEnabled = true;
                    // The invocation parameter
                    OpenBaseHandler.OpenParam launchParam = new OpenBaseHandler.OpenParam(file.getProject().getName(),
                            instanceFile.getProject().getName(), file.getParent().getName());
                    // The second OpenParam slot holds the instance's project, not the deploy
                    // unit's. The key must match the parameter id declared for the command.
                    param.parameters = new HashMap<String, String>();
                    param.parameters.put(PARAM_KEY, launchParam.toString());
                    item = new CommandContributionItem(param);
                    items.add(item);
                }
            }

        }
        if (items == null) {
            return new IContributionItem[0];
        }
        // Every element added above is a CommandContributionItem. Any other item type would make
        // this toArray throw ArrayStoreException.
        return items.toArray(new CommandContributionItem[items.size()]);

    }

    @Override
    public boolean isDirty() {
        // For our purpose, we always want this item to be dirty so that every time Eclipse needs to
        // render the contribution, we
        // call the getContributionItems() method
        return true;
    }

    @Override
    public void initialize(final IServiceLocator aServiceLocator) {
        // Must run before the first menu build, because every item parameter is created with this
        // locator.
        this.serviceLocator = aServiceLocator;

    }

}
