/*
 * Creates instance files for a deploy unit or class design in the chosen FEC folders of the first
 * design file's project. The constructor scans `src/test` for FEC folders and keeps them in
 * `fecs`. `addPages` offers those folder names, plus a template page rooted at `src/test`.
 * `performFinish` walks the selected FECs in the UI thread. For each one it asks for an instance
 * name, confirms before overwriting, calls `InstantiationManager.createInstance` with the chosen
 * template and opens the new file. Per-FEC exceptions go into `failures`, from which
 * `computeReturnCode` derives the result.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.InstanceNameDialog;
import cern.fesa.plugin.wizard.page.CreateInstancePage;
import cern.fesa.plugin.wizard.page.InstantiationTemplatePage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>CreateInstanceWizard</code> enables creation of instance files from DU/class design files.
 * 
 */
public class CreateInstanceWizard extends BaseWizard {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateInstanceWizard.class);

    private CreateInstancePage createInstancePage;
    private InstantiationTemplatePage instantiationTemplatePage;

    /**
     * Maps a folder name to its folder under `src/test`. It is filled only by the constructor and
     * holds only folders that contain `<name>Timing.xml`; for example, folder `abc` qualifies when
     * it holds `abcTiming.xml`.
     */
    private final Map<String, IFolder> fecs = new HashMap<>();

    /**
     * Creates a new instance of create instance wizard
     * 
     * @param fesaFiles list of EPC XML design files (classes or DU) to process.
     */
    public CreateInstanceWizard(List<IFile> fesaFiles) {
        super(fesaFiles);

        // Only the first file's project is scanned, so the list must not be empty, or `get(0)`
        // throws.
        IProject project = fesaFiles.get(0).getProject();

        IFolder testFolder = project.getFolder("src").getFolder("test");

        // `members()` throws `CoreException` when `src/test` is missing; that exception is
        // swallowed, leaving `fecs` empty, so the page then offers no FEC.
        try {
            for (IResource resource : testFolder.members()) {
                if (resource instanceof IFolder) {
                    if (((IFolder) resource).getFile(resource.getName() + "Timing.xml").exists()) {
                        fecs.put(resource.getName(), (IFolder) resource);
                    }
                }
            }
        } catch (CoreException e) {
            // ignore if the folder does not exist
        }

    }

    /**
     * Adds wizard pages.
     */
    @Override
    public void addPages() {
        String projectName = fesaFiles.get(0).getProject().getName();
        // Names come from a `HashMap` key set, so the order shown on the page is not guaranteed.
        String[] fecnames = fecs.keySet().toArray(new String[fecs.size()]);

        createInstancePage = new CreateInstancePage(projectName, fecnames);
        String projectPath = fesaFiles.get(0).getProject().getLocation().toOSString();
        String testFolder = "src" + File.separator + "test";
        // The template page gets a file-system path to the project's `src/test` directory, not a
        // workspace resource.
        instantiationTemplatePage = new InstantiationTemplatePage(new File(projectPath, testFolder).toString());
        addPage(createInstancePage);
        addPage(instantiationTemplatePage);
    }

    /**
     * Executes the instance creation when the Finish button is pressed.
     */
    @Override
    public boolean performFinish() {

        try {
            // With fork set to false the runnable executes in the UI thread, which lets the loop
            // open dialogs directly; cancel is disabled.
            getContainer().run(false, false, new IRunnableWithProgress() {

                // These anonymous-class fields are initialised when the runnable is built at
                // Finish, so the page values are captured once. `instanceName` is later
                // overwritten by each dialog, so the next FEC's dialog starts with the previously
                // chosen name.
                InstantiationManager manager = ServiceLocator.getService(InstantiationManager.class);
                String instanceName = createInstancePage.getInstanceName();
                String[] fecNames = createInstancePage.getSelectedFecs();
                // The first design file is read as the deploy unit for every FEC.
                FesaDocument deployUnit = new FesaDocument(fesaFiles.get(0).getLocationURI());
                
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

                    try {
                        // Total work equals the number of selected FECs; each iteration that
                        // completes without an exception adds one unit.
                        monitor.beginTask(Messages.get(Message.CREATE_INSTANCE_PROCESS), fecNames.length);

                        IWorkbenchPage page = PlatformUI.getWorkbench()
                                .getActiveWorkbenchWindow()
                                .getActivePage();

                        // retrieve base instance...
                        FesaDocument baseInstance = instantiationTemplatePage.getInstanceToClone();

                        for (String fecName : fecNames) {

                            // Selected names come from the keys of `fecs`, so the lookup maps each
                            // back to its folder.
                            IFolder fec = fecs.get(fecName);

                            try {
                                // dialog for the selection of instance name and location
                                InstanceNameDialog nameDialog = new InstanceNameDialog(instanceName, fec.getLocation()
                                        .toOSString() + File.separator, fecName);

                                // If the name dialog is cancelled, nothing is created for this
                                // FEC, but its work unit is still counted.
                                if (nameDialog.open() == Window.OK) {
                                    //set the chosen name from dialog
                                    instanceName = nameDialog.getName();

                                    // For folder location `/w/p/src/test/abc` and name `X`, this
                                    // gives `/w/p/src/test/abc/X.instance`.
                                    String instanceFilePath = fec.getLocation().toOSString() + File.separator + instanceName + ".instance";
                                    File instanceFileOnDisk = new File(instanceFilePath);

                                    // Without an existing file the flags stay false/true and a new
                                    // file is created. With an existing file and "Yes",
                                    // `overwrite` becomes true and `createNew` keeps its true
                                    // value. With "No", both are false and the FEC is skipped.
                                    boolean overwrite = false;
                                    boolean createNew = true;

                                    //check if instance file already exists
                                    if (instanceFileOnDisk.exists()) {
                                        // show question dialog 
                                        StringBuilder message = new StringBuilder("Overwrite existing instance ");
                                        message.append(instanceFilePath);
                                        message.append("?");
                                        MessageDialog confirmDialog = new MessageDialog(null, "Overwrite existing instance?", null,
                                                message.toString(), MessageDialog.CONFIRM, new String[]{"Yes", "No"}, 0);
                                        confirmDialog.setBlockOnOpen(true);
                                        int returnCode = confirmDialog.open();
                                        // Index 0 is "Yes" in the button array; any other return
                                        // code, including a dismissed dialog, counts as "No".
                                        if (returnCode == 0) {
                                            overwrite = true;
                                        } else {
                                            createNew = false;
                                        }
                                    }
                                    if (overwrite || createNew) { // create file?
                                        if (overwrite) {
                                            LOGGER.info("Overwriting existing instance file {} for FEC {}.", instanceFilePath, fec.getName());
                                        }
                                        if (createNew) {
                                            LOGGER.info("Create new instance file {} for FEC {}.", instanceFilePath, fec.getName());
                                        }
                                        // The instance is written into the folder's file-system
                                        // location, so the workspace does not yet know about it.
                                        FesaDocument createdInstance = manager.createInstance(deployUnit,
                                                fec.getLocation().toFile(), instanceName, baseInstance);
                                        //refresh folder tree
                                        fec.refreshLocal(IResource.DEPTH_ONE, null);
                                        // open newly created instance file
                                        IFile instance = fec.getFile(createdInstance.getName());
                                        page.openEditor(new FileEditorInput(instance), "cern.fesa.plugin.editor.instantiationClassEditor");
                                    }
                                }
                                // This is skipped when an exception occurs, so failed FECs do not
                                // advance the monitor.
                                monitor.worked(1);
                            } catch (Exception e) {
                                // The failure is keyed by the FEC folder, and the loop continues
                                // with the next FEC.
                                failures.put(fec, e);
                            }
                        }

                        // The whole project is refreshed after the loop; a `CoreException` from
                        // this or from the page lookup is ignored.
                        fesaFiles.get(0).getProject().refreshLocal(IResource.DEPTH_INFINITE, null);

                    } catch (CoreException e) {
                        // ignored
                    } finally {
                        monitor.done();
                    }
                }

            });
        } catch (Exception e) {

            // If the container's `run` itself fails, every FEC found by the constructor is marked
            // failed, not only the selected ones.
            for (IResource fec : fecs.values()) {
                this.failures.put(fec, e);
            }

        }

        // The outcome is derived from the `failures` recorded above.
        return computeReturnCode();
    }

}
