/*
 * Extracts FEC instance definitions from a release database into the projects of the given design
 * files. The environment page is added only when `ReleaseManager` lists environments, and the
 * instantiation-unit page is always added. `getNextPage` reloads the unit list whenever the
 * selected environment changed since the last reload. `performFinish` runs in the UI thread: for
 * each file and each chosen definition it creates the FEC directory, confirms before overwriting,
 * extracts, refreshes and opens the instance. A `SynchronizationJob` then runs once if anything
 * was extracted.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.page.EnvironmentSelectionPage;
import cern.fesa.plugin.wizard.page.InstantiationUnitSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>ExtractWizard</code> class defines the wizard that enables to extract instances for a FESA deploy
 * unit.
 */
public class ExtractWizard extends BaseWizard {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractWizard.class);

    private EnvironmentSelectionPage environmentSelectionPage;
    private InstantiationUnitSelectionPage serverNameSelectionPage;

    /**
     * Holds the environment the unit page was last refreshed for. It starts as null, so the first
     * departure from the environment page always triggers a refresh.
     */
    private ReleaseEnvironment lastSelectedReleaseEnvironment;

    /**
     * Create a new extraction wizard from the given List of files.
     * 
     * @param fesaFiles The List of files from which to extract.
     */
    public ExtractWizard(List<IFile> fesaFiles) {
        super(fesaFiles);
    }

    /**
     * Adds wizard pages.
     */
    @Override
    public void addPages() {
        List<ReleaseEnvironment> environments = ServiceLocator.getService(ReleaseManager.class).getReleaseEnvironments();

        // With no environments the page is not created and `environmentSelectionPage` stays null;
        // `getNextPage` then never matches it, and no database is selected here.
        if (!environments.isEmpty()) {
            environmentSelectionPage = new EnvironmentSelectionPage(environments, "extract the instance(s).");
            addPage(environmentSelectionPage);
        }

        serverNameSelectionPage = new InstantiationUnitSelectionPage(fesaFiles);
        addPage(serverNameSelectionPage);
    }

    /**
     * Overrides this method to refresh server name selection each time the release environment changes.
     */
    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        // The reload happens only when leaving the environment page with a different selection, so
        // going back and forth with the same environment keeps the unit page's state.
        if (page == environmentSelectionPage
                && !environmentSelectionPage.getSelectedEnvironment().equals(lastSelectedReleaseEnvironment)) {
            lastSelectedReleaseEnvironment = environmentSelectionPage.getSelectedEnvironment();
            serverNameSelectionPage.refreshInstances();
        }
        return super.getNextPage(page);
    }

    /**
     * Executes the extraction when the Finish button is pressed.
     */
    @Override
    public boolean performFinish() {
        try {
            // The runnable runs in the UI thread without forking, which the overwrite confirmation
            // dialog needs.
            getContainer().run(false, false, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    InstantiationManager instantiationManager = ServiceLocator.getService(InstantiationManager.class);
                    DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
                    try {
                        IWorkbenchPage page = PlatformUI.getWorkbench()
                                .getActiveWorkbenchWindow()
                                .getActivePage();
                        String message = Messages.get(Message.EXTRACT_PROCESS);

                        boolean instanceExtracted = false;

                        for (IFile f : fesaFiles) {
                            IProject project = f.getProject();
                            FesaDocument d = new FesaDocument(f.getLocationURI());
                            List<InstantiationDefinition> defs = serverNameSelectionPage.getInstantiations(f);

                            // `beginTask` is called per design file, so the total is that file's
                            // definition count.
                            monitor.beginTask(message + "...", defs.size());
                            for (InstantiationDefinition def : defs) {

                                try {
                                    monitor.setTaskName(message + " " + def.getServerName());
                                    // Returns the FEC directory as a `File`, in which the instance
                                    // document is then located.
                                    File fec = instantiationManager.createFec(d, def.getFecName(), def.getFecConfig());
                                    // For deploy unit `MyDU` the expected file is
                                    // `DeviceData_MyDU.instance` in that directory.
                                    FesaDocument instance = new FesaDocument(fec, "DeviceData_" + def.getDeployUnitName()
                                            + ".instance");
                                    // Short-circuit: the confirmation is shown only when the file
                                    // already exists. If it is declined, `instance` still refers
                                    // to the existing file, which is opened below without
                                    // extraction.
                                    if (!instance.exists()
                                            || MessageDialog.openConfirm(getShell(),
                                                    Messages.getError(ErrorMessage.FILE_EXISTS), Messages.getError(
                                                            ErrorMessage.FILE_OVERWRITE, instance.getName()))) {

                                        // The extracted document replaces `instance`, and the flag
                                        // makes the synchronization step run after the loops.
                                        instance = dataBaseManager.extractInstantiation(def, fec);
                                        instanceExtracted = true;
                                    }
                                    // The refresh makes the file visible to the workspace before
                                    // it is resolved and opened.
                                    project.refreshLocal(IResource.DEPTH_INFINITE, null);

                                    if (instance != null) {
                                        IFile instanceFile = project.getFolder("src")
                                                .getFolder("test")
                                                .getFolder(def.getFecName())
                                                .getFile(instance.getName());
                                        page.openEditor(new FileEditorInput(instanceFile),
                                                "cern.fesa.plugin.editor.instantiationClassEditor");
                                    }
                                } catch (PartInitException e) {
                                    // A failure to open the editor is only logged and is not
                                    // recorded in `failures`.
                                    LOGGER.error("Could not open instance file in the editor.", e);
                                } catch (Exception e) {
                                    // Other errors are recorded against the design file, and the
                                    // loop goes on with the next definition.
                                    failures.put(f, e);
                                }
                                // This sits after the catch blocks, so every definition advances
                                // the monitor, whether it succeeded or not.
                                monitor.worked(1);
                            }
                        }

                        // Synchronization runs once for all files, on the same monitor, and only
                        // if at least one extraction happened.
                        if (instanceExtracted) {
                            SynchronizationJob synchJob = new SynchronizationJob(fesaFiles);
                            synchJob.runInWorkspace(monitor);
                        }
                    } catch (CoreException e) {
                        // Reached when the workbench page lookup or the synchronization throws
                        // `CoreException`; this is logged and not added to `failures`.
                        LOGGER.error("Could not synchronize DU", e);
                    } finally {
                        monitor.done();
                    }
                }

            });
        } catch (Exception e) {
            // A failure of the container's `run` itself marks every design file as failed.
            for (IFile f : fesaFiles) {
                this.failures.put(f, e);
            }
        }

        return computeReturnCode();
    }
}
