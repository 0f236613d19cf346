package cern.fesa.plugin.ui;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.handler.LaunchNavigatorForFecHandler;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Should be added to a dynamic menu that appear either when a FESA class editor is the active editor
 *
 */
public class LaunchNavigatorFromClassContribution extends CompoundContributionItem implements IWorkbenchContribution {
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LaunchNavigatorFromClassContribution.class);

    /**
     * Value for parameter key {#link CommandParameter.PARAMETER_NAME}
     */
    public static final String PARAM_KEY = "cern.fesa.plugin.commands.navigator.launchFromClass.launch";

    /**
     * Workbench service locator that must be passed to all command called via the contributions
     */
    private IServiceLocator serviceLocator;

    /**
     * Service to find deployUnits
     */
    private DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);

    public LaunchNavigatorFromClassContribution() {
        // Nothing to do here
    }

    /**
     * Constructor with id.
     * 
     * @param id identifier to be used, or <code>null</code>
     */
    public LaunchNavigatorFromClassContribution(final String id) {
        super(id);
    }

    /**
     * Rebuilt each time the menu is shown, because isDirty always returns true. It makes one push
     * item for each FEC instance of each deploy unit that uses the class open in the active
     * editor. Any other editor, or an input that is not a workspace file, gives an empty array.
     */
    @Override
    protected IContributionItem[] getContributionItems() {
        List<IContributionItem> items = null;
        IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if (editor != null && editor instanceof DesignClassEditor) {
            // Editor is a DesignClassEditor
            IFile classFile = null;
            IEditorInput input = editor.getEditorInput();
            if (input != null && input instanceof IFileEditorInput) {
                classFile = ((IFileEditorInput) input).getFile();
            }

            if (classFile != null) {
                FesaDocument fesaDocument = new FesaDocument(classFile.getLocation().toFile());
                // Starts empty so that a failed read gives a menu with no items instead of a null
                // set.
                Set<IFile> dus = new HashSet<IFile>();
                try {
                    // Only FesaException is caught here. A document that is not a DesignClass
                    // makes the cast throw ClassCastException out of this method.
                    dus = deployUnitFinder.findDeployUnitsForClass((DesignClass) fesaDocument.read(), false);
                } catch (FesaException e) {
                    LOGGER.warn("Unable to locate deploy-units for class " + fesaDocument.getAbsolutePath(), e);
                }
                items = new ArrayList<IContributionItem>(dus.size());
                // For every DU we create contribution items
                CommandContributionItem item;
                CommandContributionItemParameter param;
                for (IFile du : dus) {
                    // We look for all the fec projects for this DU
                    Map<String, List<FesaDocument>> instances =
                            DeployUnitProjectLocator.getFecsInstances(du.getProject().getLocation().toFile());
                    for (String fec : instances.keySet()) {
                        // We create a dedicated contribution item for each instance
                        for (FesaDocument instance : instances.get(fec)) {
                            // The null id leaves the item without an id. The locator is the one
                            // passed to initialize, so it is null until initialize has run. For
                            // project "duA", FEC "fec1" and instance "dev1", the label reads "duA
                            // fec1: dev1".
                            param =
                                    new CommandContributionItemParameter(serviceLocator, null,
                                            "cern.fesa.plugin.commands.navigator.launchFromClass",
                                            CommandContributionItem.STYLE_PUSH);
                            // TODO: the name should be adapted to the preference set on launching
                            // navigator
                            param.label = du.getProject().getName() + " " + fec + ": " + instance.getName();
                            param.visibleEnabled = true;
                            // The invocation parameter
                            LaunchNavigatorForFecHandler.LaunchParam launchParam =
                                    new LaunchNavigatorForFecHandler.LaunchParam(classFile.getProject().getName(),
                                            du.getProject().getName(), fec, instance.getName());
                            // The key must match the parameter id declared for the command. The
                            // value is the whole LaunchParam as one string: class project,
                            // deploy-unit project, FEC, then instance.
                            param.parameters = new HashMap<String, String>();
                            param.parameters.put(PARAM_KEY, launchParam.toString());
                            item = new CommandContributionItem(param);
                            items.add(item);
                        }
                    }
                }
            }
        }
        if (items == null) {
            return new IContributionItem[0];
        }
        // Every element added above is a CommandContributionItem. Adding any other item type to
        // the list would make this toArray throw ArrayStoreException.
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
