package cern.fesa.plugin.ui;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.finder.DeployUnitFinder;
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
 * Should be added to a dynamic menu that appear either when a Design Class editor is the active
 * editor
 * 
 */
public class OpenDeployUnitFromClassContribution extends CompoundContributionItem
        implements IWorkbenchContribution {
    /**
     * Logger for this class
     */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(OpenDeployUnitFromClassContribution.class);

    /**
     * Value for parameter key {#link CommandParameter.PARAMETER_NAME}
     */
    public static final String PARAM_KEY = "cern.fesa.plugin.commands.open.deployUnitFromClass.launch";

    /**
     * Workbench service locator that must be passed to all command called via the contributions
     */
    private IServiceLocator serviceLocator;

    /**
     * Service to find deployUnits
     */
    DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);

    public OpenDeployUnitFromClassContribution() {
        // Nothing to do here
    }

    /**
     * Constructor with id.
     * 
     * @param id identifier to be used, or <code>null</code>
     */
    public OpenDeployUnitFromClassContribution(final String id) {
        super(id);
    }

    /**
     * Rebuilt each time the menu is shown, because isDirty always returns true. It makes one push
     * item for each deploy unit that uses the class open in the active editor. Other editors, or
     * inputs that are not workspace files, give an empty array.
     */
    @Override
    protected IContributionItem[] getContributionItems() {
        List<IContributionItem> items = null;
        IEditorPart editor =
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if (editor != null && editor instanceof DesignClassEditor) {
            // Editor is a DesignClassEditor
            IFile duFile = null;
            IEditorInput input = editor.getEditorInput();
            if (input != null && input instanceof IFileEditorInput) {
                // Despite its name, duFile holds the file of the open design class.
                duFile = ((IFileEditorInput) input).getFile();
            }

            if (duFile != null) {
                FesaDocument fesaDocument = new FesaDocument(duFile.getLocation().toFile());
                // Starts empty so that a failed read gives a menu with no items.
                List<IFile> deployUnits = new ArrayList<IFile>();
                try {
                    // Only FesaException is handled. A document that is not a DesignClass makes
                    // the cast throw ClassCastException out of this method.
                    deployUnits = new ArrayList<IFile>(deployUnitFinder.findDeployUnitsForClass(
                            (DesignClass) fesaDocument.read(), true));

                } catch (FesaException e) {
                    LOGGER.warn(
                            "Unable to locate deploy-units for class " + fesaDocument.getAbsolutePath(),
                            e);

                }
                // For every deploy-unit we create a contribution item that opens it
                items = new ArrayList<IContributionItem>(deployUnits.size());

                CommandContributionItem item;
                CommandContributionItemParameter param;
                for (IFile file : deployUnits) {
                    param = new CommandContributionItemParameter(serviceLocator, null,
                            "cern.fesa.plugin.commands.open.deployUnitFromClass",
                            CommandContributionItem.STYLE_PUSH);
                    // Labels hold only the deploy unit's project name, so deploy units that share
                    // a project get the same label.
                    param.label = file.getProject().getName();
                    param.visibleEnabled = true;
                    // The invocation parameter
                    OpenBaseHandler.OpenParam launchParam = new OpenBaseHandler.OpenParam(file.getProject().getName(),
                            duFile.getProject().getName(), file.getParent().getName());
                    // OpenParam receives the deploy-unit project, the class project and the name
                    // of the folder holding the deploy-unit file. The key must match the parameter
                    // id declared for the command.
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
