package cern.fesa.plugin.ui;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.editor.instance.InstanceMultipageEditor;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.handler.OpenBaseHandler;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IServiceLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class implementing a contribution to the open deploy-unit from instance menu.
 * Items are only contributed when the active editor is the instance
 * editor : <code>InstanceMultipageEditor</code> or <code>InstantiationClassEditor</code>.
 */
public class OpenDeployUnitFromInstanceContribution  extends CompoundContributionItem implements
		IWorkbenchContribution {

	private static final Logger LOGGER = LoggerFactory.getLogger(OpenDeployUnitFromInstanceContribution.class);
	public static final String PARAM_ID = "cern.fesa.plugin.commands.open.deployUnitFromInstance";
	public static final String PARAM_KEY = PARAM_ID + ".launch";
	private IServiceLocator serviceLocator;

	/**
	 * Looked up once per contribution instance.
	 */
	DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
	
    /**
     * Public constructor
     */
	public OpenDeployUnitFromInstanceContribution() {
	}

    /**
     * Public constructor that calls the super class
     * CompoundContributionItem.
     */
	public OpenDeployUnitFromInstanceContribution(String id) {
		super(id);
	}

	/**
	 * Returns an empty array unless the active editor is an instance editor backed by a workspace
	 * file.
	 */
	@Override
    /**
     * @return IContributionItem[] array containing all the deploy-units that
     * need to appear in the menu.
     * @see org.eclipse.ui.actions.CompoundContributionItem#getContributionItems()
     */
	protected IContributionItem[] getContributionItems() {
		List<IContributionItem> items = null;		
 
		IWorkbench workbench = PlatformUI.getWorkbench();
		IEditorPart editor = workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor();

		// retrieve the instance file first
		if (editor != null && (editor instanceof InstantiationClassEditor 
			|| editor instanceof InstanceMultipageEditor)) {

			IFile instanceFile = null;
			IEditorInput input = editor.getEditorInput();
			if (input != null && input instanceof IFileEditorInput) {
				instanceFile = ((IFileEditorInput) input).getFile();
			}


			if (instanceFile != null) {
				IProject project = instanceFile.getProject();
                FesaDocument du = PluginUtils.getFesaDocumentFromProject(project);
                IFile iFile = PluginUtils.getIFile(du.getAbsolutePath());

				// find the deploy-unit of the instance's project
				List<IFile> deployUnits = new ArrayList<IFile>();
				try {
					deployUnits = new ArrayList<IFile>();
					deployUnits.add(iFile);
				} catch (Exception e) {
					LOGGER.warn("Unable to locate deploy-unit for instance "
							+ instanceFile.getFullPath().toOSString(), e);
				}

				// The list holds only the project's own FESA document, so the menu has at most one
				// entry.
				items = new ArrayList<IContributionItem>(deployUnits.size());
				// create a menu item for each deploy unit
				for (IFile file : deployUnits) {
					// serviceLocator comes from initialize. A null id lets the framework generate
					// one.
					CommandContributionItemParameter param = new CommandContributionItemParameter(
							this.serviceLocator, null, PARAM_ID,
							CommandContributionItem.STYLE_PUSH);
					// The label is the name of the project that holds the deploy-unit file.
					param.label = file.getProject().getName();
					param.visibleEnabled = true;
					// the argument is a combination of both project and deploy-unit.
					// The argument is passed to the command down the line.
					OpenBaseHandler.OpenParam launchParam = new OpenBaseHandler.OpenParam(file.getProject().getName(),
						project.getName(), file.getParent().getName());
					/*
					 * Parameters are passed in a HashMap
					 */
					param.parameters = new HashMap<String, String>();
					// The handler for PARAM_ID reads the OpenParam string under PARAM_KEY. The
					// OpenParam holds the deploy-unit's project, the instance's project and the
					// folder containing the deploy-unit file.
					param.parameters.put(PARAM_KEY, launchParam.toString());
					CommandContributionItem item = new CommandContributionItem(param);
					items.add(item);
				}
			}
		}

		if (items == null) {
			return new IContributionItem[]{};
		}
		
		// Every element is a CommandContributionItem, so storing into that array type cannot fail.
		return items
				.toArray(new CommandContributionItem[items.size()]);
	}
		
	@Override
	/**
	 * @see org.eclipse.ui.menus.IWorkbenchContribution#isDirty()
	 */
	public boolean isDirty() {
		// Always dirty, so the menu is rebuilt each time it is shown and follows the current
		// active editor.
		return true;
	}

	@Override
	/**
	 * @see org.eclipse.ui.menus.IWorkbenchContribution#initialize(org.eclipse.ui.services.IServiceLocator)
	 */
	public void initialize(IServiceLocator aServiceLocator) {
		// The workbench calls this before requesting items. The locator is passed into every
		// command parameter.
		this.serviceLocator = aServiceLocator;
	}

}
