package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.wizard.ActionRenameWizard;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Rename Action in the model and refactor all its references
 * 
 * In charge to refactor 'rt-action', 'abstract-rt-action', 'get-server-action' and 'set-server-action'.
 * The references in the model and the source files of the action are updated.
 * 
 */
public class ActionRenameAction extends BaseAction {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(ActionRenameAction.class);

	/** Values to verify file extensions (in order to refactor actions) */
	private static final String[] CPP_EXTENSION = new String[] {".cpp", ".h"};

	/** Label for this action */
	private static final String RENAME_ACTION = "Rename Action";

	/** Action element found. */
	private final Element actionElem;

	/** Design model of the class. */
	private DesignClass design;

	/**
	 * Constructor of the class. Takes the name of the action in order to apply refactor and the
	 * manager of the node
	 * 
	 * @param manager 
	 *            node action manager
	 * @param actionElement 
	 *            element to be refactored
	 */
	public ActionRenameAction(AbstractNodeActionManager manager, Element actionElement) {
		// If building the design entity fails, design stays null, and run() then opens no wizard.
		super(manager, RENAME_ACTION + "...");
		this.actionElem = actionElement;
		try {
			design = (DesignClass) FesaEntityFactory.newFesaEntity(actionElement.getOwnerDocument());
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Gets the message text to be shown
	 * 
	 * @return message as a string
	 */
	@Override
	public String getUndoDescription() {
		return RENAME_ACTION;
	}

	/**
	 * Check references and update all files.
	 * 
	 * @param newName
	 *            name that will be changed for it
	 */
	public void renameAction(String newName) {
		// The old name is read before the attribute is overwritten, because it is needed for the
		// reference and file renames.
		final String oldName = actionElem.getAttribute("name");

		try {
			// The attribute is set before any reference or file work, so it stays changed if a
			// later step throws. Such failures are only logged.
			actionElem.setAttribute("name", newName);

			String designName = design.getName();
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			// The project and the source folder are both looked up by the design name. For
			// example, design "Foo" with rt-action "Acq" gives project Foo, folder
			// src/Foo/RealTime, and files Acq.cpp and Acq.h.
			IProject fp = root.getProject(designName);
			IFolder srcFolder = fp.getFolder("src");
			IFolder srcDesignClassFolder = srcFolder.getFolder(designName);
			// Now open the folder to apply the correct update
			String type = actionElem.getTagName();
			if (type.equals("rt-action") || type.equals("abstract-rt-action")) {
				design.renameRtActionRefs(oldName, newName);
				srcDesignClassFolder = srcDesignClassFolder.getFolder("RealTime");
			} else if (type.equals("get-server-action") || type.equals("set-server-action")) {
				design.renameServerActionRefs(oldName, newName);
				srcDesignClassFolder = srcDesignClassFolder.getFolder("Server");
			}
			// For any other tag, src/<design> itself is searched and no model references are
			// renamed.
			refactor(srcDesignClassFolder, oldName, newName);

		} catch (Exception e) {
			LOGGER.error("Could not rename action: {}", e.getMessage());
		}
	}

	/**
	 * Opens the wizard used to rename the selected action
	 */
	@Override
	public void run() {
		// If design is null, no wizard opens, but begin and end are still paired.
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			manager.beginNodeAction(this);
			if (design != null) {
				ActionRenameWizard ctrlWiz = new ActionRenameWizard(this, design, actionElem);
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				WizardDialog dialog = new WizardDialog(shell, ctrlWiz);
				dialog.open();
			}
			manager.endNodeAction(this);
		}
	}

	/**
	 * Updates the source files of the action (.cpp and .h) located in the folder:
	 * replaces the old name by the new one in their content and renames the files
	 * 
	 * @param srcFolder
	 *            folder where the file to be modified is located
	 * @param oldName
	 *            name that will be changed
	 * @param newName
	 *            new name to refactor (change)
	 * @throws IOException
	 *             file access not valid
	 * @throws CoreException
	 *             Eclipse core error
	 */
	private void refactor(IFolder srcFolder, String oldName, String newName) throws IOException, CoreException {
		for (String ext: CPP_EXTENSION) {
			IFile origFile = srcFolder.getFile(oldName + ext);
			IFile newFile = srcFolder.getFile(newName + ext);
			// A missing .cpp or .h file is skipped, so each extension is handled on its own.
			if (origFile.exists()) {
				File srcFile = origFile.getLocation().toFile();
				String content = FileUtils.readFile(srcFile);
				// The old name is matched only where no ASCII letter or digit touches it. With
				// "Acq", the text "AcqTimer" is kept, while "Acq::run" and "my_Acq" are replaced.
				// Both names are quoted, so regex characters and "$" are taken literally.
				content = content.replaceAll("(?<![A-Za-z0-9])" + Pattern.quote(oldName) + "(?![A-Za-z0-9])", Matcher.quoteReplacement(newName));
				FileUtils.writeFile(srcFile, content);
				// Update it in Eclipse resources
				origFile.refreshLocal(IResource.DEPTH_ZERO, null);
				// The move uses force and keeps local history. If it fails, the CoreException
				// reaches renameAction and is only logged.
				origFile.move(newFile.getFullPath(), true, true, null);
			}
		}
	}
}
