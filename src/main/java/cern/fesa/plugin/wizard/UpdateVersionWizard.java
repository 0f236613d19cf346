/*
 * Updates a batch of FESA documents to a FESA version chosen by the user. addPages reads the
 * version of the first file to seed a single version selection page. performFinish asks for
 * confirmation in a warning dialog, then runs the update on each file in a forked, non-cancelable
 * progress operation. For each file the document is updated, fixed, read back for logging and its
 * project refreshed. Errors are recorded against their file in the inherited failures map, and
 * computeReturnCode gives the final result.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.update.Updater;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.UpdateWarningDialog;
import cern.fesa.plugin.wizard.page.VersionSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateVersionWizard extends BaseWizard {

    /**
     * Class' logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateVersionWizard.class);

    /**
     * Fesa document fixer
     */
    private static final DocumentFixer DOCUMENT_FIXER = ServiceLocator.getService(DocumentFixer.class);

    /**
     * The pages of the wizard.
     */
    private VersionSelectionPage fesaVersionSelectionPage;

    /**
     * Constructor
     * 
     * @param fesaFiles the FESA file.
     */
    public UpdateVersionWizard(final List<IFile> fesaFiles) {
        super(fesaFiles);
    }

    /**
     * adds the wizard pages.
     */
    @Override
    public void addPages() {
        // Stays null when the list is empty or the first file cannot be read; the page is still
        // built with that null version.
        Version fesaVersion = null;
        if (!fesaFiles.isEmpty()) {
            try {
                // Only the first file is read, so its version stands for the whole batch.
                fesaVersion = PluginUtils.toFesaDocument(fesaFiles.get(0)).read().getFesaVersion();
            } catch (FesaException e) {
                LOGGER.error("Unable to get FESA version of file " + fesaFiles.get(0), e);
            }
        }
        fesaVersionSelectionPage = new VersionSelectionPage(fesaVersion, false, fesaFiles);
        addPage(fesaVersionSelectionPage);
    }

    @Override
    public boolean performFinish() {

        try {
            final Version fesaVersion = fesaVersionSelectionPage.getFesaVersion();

            Version lowestFesaVersion = fesaVersionSelectionPage.getLowestFesaVersion();

            UpdateWarningDialog updateWarningDialog = ServiceLocator.getService(UpdateWarningDialog.class);
            // The dialog gets both the lowest version found among the files and the target
            // version.
            boolean positiveResponse = updateWarningDialog.openUpdateWarningDialog(getShell(), lowestFesaVersion, fesaVersion);

            if (!positiveResponse) {
                // Declining the warning ends the wizard without updating anything and without
                // consulting failures or computeReturnCode.
                return true;
            }

            // The page values are read into finals before the run, so the runnable uses these
            // captured values rather than the page.
            final Map<String, Version> productVersions = fesaVersionSelectionPage.getProductVersions();

            // run version update on all the files submitted for update
            getContainer().run(true, false, new IRunnableWithProgress() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                    final String message = Messages.get(Message.UPDATE_VERSION_PROCESS);
                    final Updater updater = ServiceLocator.getService(Updater.class);

                    try {
                        // Total work equals the file count; each file adds one unit at the worked
                        // call, whether it succeeded or failed.
                        monitor.beginTask(message, fesaFiles.size());

                        for (final IFile f : fesaFiles) {

                            final IProject p = f.getProject();

                            monitor.setTaskName(message + " " + f.getName());

                            // version update
                            FesaDocument d = new FesaDocument(f.getLocationURI());
                            try {
                                updater.update(d, fesaVersion, productVersions);
                                // The fixer runs on the same document after the update.
                                DOCUMENT_FIXER.fix(d);

                                // Stays empty for any entity that is not an InstantiationClass and
                                // is only logged in that branch.
                                String FECname = "";
                                final FesaEntity entity = d.read();
                                if (entity instanceof InstantiationClass) {
                                    InstantiationClass instantiation = (InstantiationClass) entity;
                                    FECname = instantiation.getFecName();
                                    LOGGER.info("{}: {} is updated to FESA version {}", new Object[] { FECname, f.getName(), fesaVersion });
                                } else {
                                    LOGGER.info("{} is updated to FESA version {}", f.getName(), fesaVersion);
                                }

                                // Refreshes the whole project tree of the file; null means no
                                // progress is reported for the refresh.
                                p.refreshLocal(IProject.DEPTH_INFINITE, null);

                            } catch (Exception e) {
                                // A failure on one file is recorded under that file, and the loop
                                // goes on to the next one.
                                failures.put(f, e);
                            }
                            monitor.worked(1);
                        }
                        SynchronizationJob synchJob = new SynchronizationJob(fesaFiles);
                        // Synchronization runs once over all files after the loop, including those
                        // that failed, on the same monitor.
                        synchJob.runInWorkspace(monitor);
                    } catch (Exception e) {
                        // So unexpected error that the whole process is compromised
                        // add error to all files
                        for (IFile f : fesaFiles) {
                            // Any exception escaping the loop or the synchronization marks every
                            // file as failed, replacing earlier entries for the same key.
                            failures.put(f, e);
                        }
                    } finally {
                        // In finally so the monitor is closed even after an error.
                        monitor.done();
                    }
                }
            });
        } catch (Exception e) {
            // So unexpected error that the whole process is compromised
            // add error to all files
            for (IFile f : fesaFiles) {
                // Catches errors from the page, the dialog or the container run itself, such as an
                // InvocationTargetException from the runnable.
                failures.put(f, e);
            }

        }
        return computeReturnCode();
    }
}
