/*
 * Runs as a workspace job that copies the device instance file of each instantiation-class design
 * onto its front-end computer's export folder. Each file is parsed and checked for validity, then
 * read into an entity. For an InstantiationClass, the deploy-unit and FEC names build a source
 * path inside the project and a target path under the export root. The copy happens only when the
 * project folder and the target file already exist, the FESA version is at least 4.2.0, and the
 * deploy-unit state allows it. Exceptions are stored per file in the inherited failures map, and
 * the inherited status computation builds the result.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.editor.internal.DeviceInstanceUtil;
import cern.fesa.plugin.job.BaseJob;

import gsi.fesa.plugin.message.MessageGSI;
import gsi.fesa.plugin.message.MessagesGSI;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a Job to update the FEC configuration.
 */
public class UpdateFECConfigurationJob extends BaseJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateFECConfigurationJob.class);

	private static final String JOB_NAME = "FESA Update FEC Configuration Job";

	/**
	 * Constructor.
	 * 
	 * @param fesaFiles
	 *        the files to process
	 */
	public UpdateFECConfigurationJob(final List<IFile> fesaFiles) {
		this(JOB_NAME, fesaFiles);
	}

	/**
	 * Constructor.
	 * 
	 * @param jobName
	 *        the name of the job, appears in Progress view
	 * @param fesaFiles
	 *        the files to process
	 */
	public UpdateFECConfigurationJob(final String jobName, final List<IFile> fesaFiles) {
		super(jobName, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
		// Set only when a document fails the validity check. Parse or copy exceptions go to
		// failures instead. The finally block reads it to bring the Problems view forward.
		boolean hasErros = false;
		try {
			monitor.beginTask(MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION) + " ...", fesaFiles.size());

			for (final IFile file : fesaFiles) {
				try {
					// Each file has its own try block, so an exception on one file is recorded
					// against that file and the loop moves on to the next.
					final FesaDocument document = new FesaDocument(file.getLocationURI());
					// check the validity of the design document
					final boolean isValid = DeviceInstanceUtil.checkDocumentValidity(document);
					if (isValid) {
						LOGGER.info("{} is valid", file.getName());
						final FesaEntity entity = document.read();

						// only process instantiation class design files
						if (entity instanceof InstantiationClass) {
							final InstantiationClass instance = (InstantiationClass) entity;
							final String deployUnitName = instance.getDeployUnitName();
							final String fecName = instance.getFecName();
							LOGGER.info("Release {} of {} to FEC {}.", file.getName(), deployUnitName, fecName);

							// Example: project path /p, FEC "fecA", deploy unit "du" gives the
							// folder /p/src/test/fecA. Then from is
							// /p/src/test/fecA/DeviceData_du.instance and to is
							// /common/export/fesa/local/fecA/du/du.instance. If this folder is
							// missing, the file is skipped with no log entry.
							final File fecFolder = new File(document.getProjectPath()
									+ File.separator
									+ "src"
									+ File.separator
									+ "test"
									+ File.separator
									+ fecName);
							if (fecFolder.exists()) {

								String from = fecFolder.getAbsolutePath() + File.separator
										+ "DeviceData_" + deployUnitName + ".instance";

								final String installationFolderOnNFS = "/common/export/fesa/local";
								// fecFolder.getName() is the last path segment, which is fecName
								// itself.
								String to = installationFolderOnNFS + File.separator + fecFolder.getName();

								to += File.separator + deployUnitName;

								to += File.separator + deployUnitName + ".instance";

								final File toFile = new File(to);
								// An existing target is only overwritten, never created. When it
								// is absent, the user is told to release the deploy unit to that
								// FEC first.
								if (toFile.exists()) {

									LOGGER.trace("Copy {} to {}.", from, to);

									final String state = LabUtils.determineFESADUState(document);

									// Documents older than 4.2.0, and states other than
									// operational, inUse or development, pass through without any
									// copy or message.
									if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
										if ("operational".equals(state) || "inUse".equals(state)) {
											LOGGER.info("Updating operational FESA software on FEC {}.", fecName);
											// A copy exception here is not caught locally. It
											// reaches the outer catch and is stored in failures,
											// unlike the development branch, which only logs it.
											LabUtils.copyFile(from, to);
											LOGGER.info("Please restart FEC {} or deploy-unit {} to benefit from the configuration changes.", fecName, deployUnitName);
										} else if ("development".equals(state)) {
											LOGGER.info("Updating development FESA software on FEC {}.", fecName);
											try {
												LabUtils.copyFile(from, to);
												LOGGER.info("Please restart FEC {} or deploy-unit {} to benefit from the configuration changes.", fecName, deployUnitName);
											} catch (final Exception ex) {
												LOGGER.error("Copying the instance {} to the initialization directory of FEC {} not possible.\nPlease make sure it exists and is writeable.",
														"DeviceData_" + deployUnitName + ".instance", fecName);
											}
										}
									}
								} else {
									LOGGER.error("{} does not exist yet. Please perform a release of the deploy-unit to the FEC {}.", to, fecName);
								}
							}
						}
					} else {
						LOGGER.error("{} is not valid", file.getName());
						hasErros = true;
					}

					// Depth 0 refreshes just this resource, so the workspace picks up its current
					// state on disk.
					file.refreshLocal(0, null);
				} catch (final Exception ex) {
					failures.put(file, ex);
				}
			}
			return computeReturnStatus();
		} finally {
			if (hasErros) {
				// The job runs off the UI thread, so workbench calls are posted to the display
				// thread. The Problems view is activated and then the active editor is activated
				// again, so the view comes to the front while the editor keeps focus.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {

						final IWorkbenchPage activepage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
						final IViewPart pbv = activepage.findView("org.eclipse.ui.views.ProblemView");
						if (pbv != null) {
							activepage.activate(pbv);
							activepage.activate(activepage.getActiveEditor());
						}
					}
				});
			}
			// Inside finally, so the progress monitor is closed whether the loop returns normally
			// or throws.
			monitor.done();
		}
	}
}
