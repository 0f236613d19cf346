/*
 * Opens the version update wizard on the selected FESA files, adding to them the instance
 * documents found for each selected deploy unit. Each selected file is converted to a document;
 * for deploy units, instance files are collected from the directories directly under the project's
 * src/test folder. If that search throws, the error is logged and the wizard still opens on the
 * selection alone.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.wizard.UpdateVersionWizard;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles popup dialog operation for updating of deploy-units and instance classes versions
 */
public class UpdateVersionHandler extends BaseHandler {

	/** Default logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateVersionHandler.class);
	private List<IFile> instanceFiles = new ArrayList<IFile>();

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// retrieve input
		List<IFile> fesaFiles = retrieveFesaFiles(event);

		if (!fesaFiles.isEmpty()) {
			instanceFiles.clear();
			// locate instance documents for deploy unit
			try {
				List<IFile> instanceFiles = new ArrayList<IFile>();
				for (IFile f : fesaFiles) {
					FesaDocument d = PluginUtils.toFesaDocument(f);
					if (d != null) {
						List<IFile> lf = locateInstanceDocumentsForDeployUnit(d);
						instanceFiles.addAll(lf);
					}
				}
				// Added only after the loop finishes, so an exception partway through leaves the
				// selection unchanged.
				fesaFiles.addAll(instanceFiles);

			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}

			// start wizard
			UpdateVersionWizard updateVersionWizard = new UpdateVersionWizard(fesaFiles);
			// Even when no instance files were found, the wizard opens as long as the selection
			// was not empty.
			WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), updateVersionWizard);
			wizard.open();

		}
		return null;
	}

	/**
	 * Returns the FESA instance documents which belong to this deploy unit
	 * @param fesaDocument the document
	 * @return The list of located FESA instance files
	 */
	public List<IFile> locateInstanceDocumentsForDeployUnit(final FesaDocument fesaDocument) {
		// Filled as a side effect of the filters below; the arrays that listFiles returns are
		// discarded.
		final List<IFile> located = new ArrayList<IFile>();
		try {
			FesaEntity entity = fesaDocument.read();
			if (entity instanceof DeployUnit) {

				// Only one level below src/test is searched. For example, src/test/a/x.instance is
				// found, but src/test/x.instance and src/test/a/b/x.instance are not.
				File testFolder = new File(fesaDocument.getProjectPath() + File.separator + "src"
						+ File.separator + "test");
				testFolder.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						if (pathname.isDirectory()) {
							pathname.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									// Matched by file-name suffix only; the file's content is not
									// read here.
									if (name.endsWith(".instance")) {
										FesaDocument fesaDocument = new FesaDocument(new File(dir
												.getAbsolutePath()
												+ File.separator + name));
										IFile instanceFile = PluginUtils
												.convertFesaDocumentToIFile(fesaDocument);
										located.add(instanceFile);
										return true;
									}
									return false;
								}
							});
						}
						// Returning false keeps the outer listing empty; the real work happens
						// inside the filter.
						return false;
					}
				});

			} else {
				// A document that is not a deploy unit yields an empty list.
				LOGGER.trace("FesaDocument is not a FESA deploy-unit.");
			}

		} catch (Exception e) {
			// A read or conversion error is logged and whatever files were collected before it are
			// still returned.
			LOGGER.error(e.getMessage());
		}
		return located;

	}

}
