package cern.fesa.plugin.ui;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.DeployUnitEditor;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.finder.InstanceFinder;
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
 * Class implementing a contribution to the open instance from deploy-unit menu.
 * Items are only contributed when the active editor is the 
 * deploy-unit editor : <code>DeployUnitEditor</code>.
 */
public class OpenInstanceFromDeployUnitContribution  extends CompoundContributionItem implements
		IWorkbenchContribution {

	private static final Logger LOGGER = LoggerFactory.getLogger(OpenInstanceFromDeployUnitContribution.class);
	public static final String PARAM_KEY = "cern.fesa.plugin.commands.open.instanceFromDeployUnit.launch";
	private IServiceLocator serviceLocator;

	ClassFinder designClassFinder = ServiceLocator.getService(ClassFinder.class);
	/**
	 * Looked up once per contribution instance.
	 */
	InstanceFinder instanceFileFinder = ServiceLocator.getService(InstanceFinder.class);
	
    /**
     * Public constructor
     */
	public OpenInstanceFromDeployUnitContribution() {
	}
	
    /**
     * Public constructor that calls the super class
     * CompoundContributionItem.
     */
	public OpenInstanceFromDeployUnitContribution(String id) {
		super(id);
	}

	/**
	 * Returns an empty array unless the active editor is the deploy-unit editor backed by a
	 * workspace file.
	 */
	@Override
    /**
     * @return IContributionItem[] array containing all the instances that
     * need to appear in the menu.
     * @see org.eclipse.ui.actions.CompoundContributionItem#getContributionItems()
     */
	protected IContributionItem[] getContributionItems() {
		List<IContributionItem> items = null;		
 
		IWorkbench workbench = PlatformUI.getWorkbench();
		IEditorPart editor = workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor();

		// retrieve the deploy-unit file first
		if (editor != null && editor instanceof DeployUnitEditor) {

			IFile duFile = null;
			IEditorInput input = editor.getEditorInput();
			if (input != null && input instanceof IFileEditorInput) {
				duFile = ((IFileEditorInput) input).getFile();
			}

			if (duFile != null) {
				// Built from the file on disk rather than the editor buffer.
				FesaDocument xdoc = new FesaDocument(duFile.getLocation().toFile());
												
				List<IFile> instances = new ArrayList<IFile>();
				try {
					// The document root is cast to DeployUnit. If the lookup fails, a warning is
					// logged and the list stays empty, so the menu gets no items rather than null.
					instances = new ArrayList<IFile>(instanceFileFinder.findInstanceFilesForDeployUnit((DeployUnit) xdoc.read()));
				} catch (FesaException e) {
					LOGGER.warn("Unable to locate instances for deploy-unit "
							+ xdoc.getAbsolutePath(), e);
				}

				items = new ArrayList<IContributionItem>(instances.size());
				for (IFile file : instances) {					
				  // The command id is PARAM_KEY without its ".launch" suffix.
				  CommandContributionItemParameter param = new CommandContributionItemParameter(
							this.serviceLocator, null,
							"cern.fesa.plugin.commands.open.instanceFromDeployUnit",
							CommandContributionItem.STYLE_PUSH);
					
					// label includes the project and instance name
					param.label = file.getProject().getName()
							+ " "
							+ file.getParent().getName();
					// The label combines the project name with the name of the folder that holds
					// the instance file.
					param.visibleEnabled = true;
				// the argument is a combination of both project and
				// instance. The argument is passed to the command down the line.
					
				    OpenBaseHandler.OpenParam launchParam = new OpenBaseHandler.OpenParam(file.getProject().getName(),
							duFile.getProject().getName(), file.getParent().getName());
					/*
					 * Parameters are passed in a HashMap
					 */
					param.parameters = new HashMap<String, String>();
					// The OpenParam holds the instance's project, the deploy-unit's project and
					// the folder containing the instance file.
					param.parameters.put(PARAM_KEY,
							launchParam.toString());
					CommandContributionItem item = new CommandContributionItem(
							param);
					items.add(item);
				}
			}
		}

		if (items == null) {
			return new IContributionItem[] {};
		}

		return items
				.toArray(new CommandContributionItem[items.size()]);
	}
	
	@Override
	/**
	 * @see org.eclipse.ui.menus.IWorkbenchContribution#isDirty()
	 */
	public boolean isDirty() {
		// Always dirty, so the instance list is recomputed each time the menu is shown.
		return true;
	}

	@Override
	/**
	 * @see org.eclipse.ui.menus.IWorkbenchContribution#initialize(org.eclipse.ui.services.IServiceLocator)
	 */
	public void initialize(final IServiceLocator aServiceLocator) {
		this.serviceLocator = aServiceLocator;
	}

}
