/*
 * The whole scenario runs from run() in a fixed order, and each step works on files that an
 * earlier step produced. The scenario first copies the release test data into two workspace
 * projects under new names, then synchronizes and exports them. It then drives the timing update,
 * the extraction, the conditions, the documentation upload, the commit, the release and the FEC
 * configuration. Jobs are scheduled and joined through run(BaseJob). UI steps go to the display
 * thread through syncExec or WorkbenchCheck.ui. Each outcome goes to check.check as a condition
 * with a label. The two project fields are set at the start of run() and used by every later step.
 */
package cern.fesa.plugin.core;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.control.release.AlreadyReleased;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.type.FileType;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.job.BaseJob;
import cern.fesa.plugin.job.DocumentationSynchronizationJob;
import cern.fesa.plugin.job.ExportJob;
import cern.fesa.plugin.job.HTMLDocumentationSynchronizationJob;
import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.job.ReleaseJob;
import cern.fesa.plugin.job.SubsetCreationJob;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.popup.CredentialDialog;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;
import cern.fesa.plugin.wizard.ExtractWizard;
import cern.fesa.plugin.wizard.page.ReleasePreCheckPage;
import cern.fesa.utils.service.ServiceLocator;
import gsi.fesa.plugin.job.ConditionJob;
import gsi.fesa.plugin.job.ExportAllJob;
import gsi.fesa.plugin.job.ExportDocumentJob;
import gsi.fesa.plugin.job.ExportSubsetJob;
import gsi.fesa.plugin.job.UpateTimingInformationJob;
import gsi.fesa.plugin.job.UpdateFECConfigurationJob;
import gsi.fesa.plugin.wizard.ReleaseWizard;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;

/**
 * Part of the workbench check (see WorkbenchCheck): a class and an operational deploy-unit with a FEC and its instance
 * are exported to the database, the instance's timing information is updated from it, the conditions of the class
 * are stored, both are released and the FEC configuration is updated; then both are updated to another FESA version.
 */
class DeployUnitCheck {

    /**
     * rename substitutes this FEC name for "fec01" in the copied data. It is also used in the
     * instance path, in the export and release job arguments and in the delivery directory.
     */
    private static final String FEC = "fecwb01";

    /**
     * Receives every step's outcome as a condition plus a label, so a failed step is reported and
     * the scenario goes on.
     */
    private final WorkbenchCheck check;
    private IProject classProject;
    private IProject deployUnitProject;

    DeployUnitCheck(final WorkbenchCheck check) {
        this.check = check;
    }

    void run() throws Exception {
        // Both projects are copied and configured before any job touches their files.
        classProject = importProject("RelClass", "WbClass", ProjectType.CLASS_PROJECT);
        deployUnitProject = importProject("RelDU", "WbDU", ProjectType.DEPLOY_UNIT_PROJECT);
        IFile design = classProject.getFile("src/WbClass.design");
        IFile deployUnit = deployUnitProject.getFile("src/WbDU.deploy");
        IFile instance = deployUnitProject.getFile("src/test/" + FEC + "/DeviceData_WbDU.instance");
        // Synchronization comes first; the export jobs below work on its result.
        run(new SynchronizationJob(List.of(design, deployUnit)));

        // ExportAllJob is given the deploy-unit and the list of FECs whose devices it exports.
        run(new ExportAllJob(List.of(deployUnit), List.of(FEC)));
        run(new ExportDocumentJob(List.of(design)));
        // the export of an instance asks for a confirmation
        ExportJob export = new ExportJob(List.of(instance));
        export.schedule();
        // This loop cannot simply join, because it is what answers the dialog. Every 200 ms it
        // presses the default button of any shell titled "Confirmation", until the job has a
        // result.
        while (export.getResult() == null) {
            Display.getDefault().syncExec(() -> {
                for (Shell shell : Display.getDefault().getShells()) {
                    // Shells without a default button are skipped, so the click is only sent where
                    // there is one.
                    if ("Confirmation".equals(shell.getText()) && shell.getDefaultButton() != null) {
                        shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                    }
                }
            });
            Thread.sleep(200);
        }
        // The result is only read here, after the loop has seen it set.
        check.check(export.getResult().isOK(), export.getName() + " of the confirmed instance");
        run(new SubsetCreationJob(List.of(design)));
        // The subset file read here exists only after SubsetCreationJob has run.
        run(new ExportSubsetJob(List.of(classProject.getFile("subset/WbSubset.subset"))));
        Path instancePath = instance.getLocation().toFile().toPath();
        // The exported text is kept so that it can be edited below. The file then has to be
        // corrected by the timing update.
        String exported = Files.readString(instancePath);
        // the devices moved to another accelerator in the file
        Files.writeString(instancePath, exported.replace("\"SIS18\"", "\"UNILAC\"").replace("\"RING\"", "\"HSI\""));
        // The file now says UNILAC and HSI. The job must write back SIS18 and RING, the values of
        // the exported devices, for the check to pass.
        run(new UpateTimingInformationJob(List.of(instance)));
        // The updated text is reused at the end as the base for the FEC configuration change.
        String updated = Files.readString(instancePath);
        check.check(updated.contains("<timingDomain value=\"SIS18\"/>") && updated.contains("<accelerator value=\"SIS18\"/>")
                && updated.contains("<acceleratorZone value=\"RING\"/>"),
                "timing information of the instance updated from the exported devices");

        // the instance extracted from the production database, where the release environment "Production" keeps it
        Files.delete(instancePath);
        // The wizard is opened without blocking, so that its widgets can be set from code on the
        // UI thread and it can then be finished directly.
        Display.getDefault().syncExec(() -> {
            ExtractWizard wizard = new ExtractWizard(List.of(deployUnit));
            WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
            dialog.setBlockOnOpen(false);
            dialog.open();
            // The first Combo of the dialog is taken to be the environment list.
            Combo environments = WorkbenchCheck.widgets(dialog.getShell(), Combo.class).get(0);
            environments.select(environments.indexOf("Production"));
            // select() sends no event in SWT, so Selection is fired by hand for the wizard to take
            // up the choice.
            environments.notifyListeners(SWT.Selection, new Event());
            dialog.showPage(wizard.getNextPage(wizard.getStartingPage()));
            // the page shows the instances of the environment last selected
            WorkbenchCheck.widgets(dialog.getShell(), Button.class).stream().filter(b -> "Select all".equals(b.getText()))
                    .reduce((first, last) -> last).get().notifyListeners(SWT.Selection, new Event());
            // performFinish is called directly instead of pressing a Finish button; the dialog is
            // closed after it.
            wizard.performFinish();
            dialog.close();
        });
        // The extracted instance must be a regular file again and carry "first device", text of
        // the release test data.
        check.check(Files.isRegularFile(instancePath) && Files.readString(instancePath).contains("first device"),
                "instance extracted from the database");

        run(new ConditionJob(List.of(design)));
        File header = classProject.getFile("src/WbClass/Common/Conditions.h").getLocation().toFile();
        check.check(header.isFile(), "conditions of the class stored and their header generated");
        // the same from the design's editor
        header.delete();
        // The database timestamp is read before the editor's commands run, so the upload shows up
        // as a later update.
        Timestamp stored = conditionsUpdated(design);
        // The labels of the design's popup menu are read now. They must offer Generate Conditions
        // but neither of the two commands that the editor's main menu gives below.
        List<String> popup = WorkbenchCheck.popupMenu(design, null);
        Display.getDefault().syncExec(() -> PluginUtils.openInEditor(design, FileType.CLASS_FILE));
        // These menu commands need the design's editor, which the previous call opened on the UI
        // thread.
        WorkbenchCheck.mainMenu("Upload Conditions");
        WorkbenchCheck.mainMenu("Generate Conditions Header");
        check.check(header.isFile() && conditionsUpdated(design).after(stored) && popup.contains("Generate Conditions")
                && !popup.contains("Upload Conditions") && !popup.contains("Generate Conditions Header"),
                "conditions uploaded and their header generated from the FESA menu of the design's editor");

        // the release of the operational deploy-unit uploads the HTML documentation of its class
        run(new DocumentationSynchronizationJob(List.of(design)));
        // This job opens the HTML page in the browser editor; upload() sends it from there.
        run(new HTMLDocumentationSynchronizationJob(List.of(classProject.getFile("docs/WbClass.xmldoc"))));
        // the page, which the job opened in the browser editor, uploaded from there: the first upload asks once for the
        // credentials, which are stored encrypted, and the second sends them without asking
        File servers = new File(System.getProperty("fesa.check")).getParentFile();
        File uploaded = new File(servers, "documentation-server/dav/fesa/classes/WbClass.html");
        // upload() returns how many credential dialogs it answered. The result must be 1 here, as
        // no credentials are stored yet.
        check.check(upload() == 1 && uploaded.isFile(),
                "HTML documentation uploaded from its editor, the credentials asked once");
        // This is the plugin's node in the default secure storage, where the credentials end up.
        ISecurePreferences credentials = SecurePreferencesFactory.getDefault().node(Activator.PLUGIN_ID);
        check.check(credentials.isEncrypted("password") && "secret".equals(credentials.get("password", null)),
                "credentials stored encrypted");
        // typed then on the Credentials page, they are stored encrypted, and the next upload sends them without asking
        WorkbenchCheck.ui(() -> {
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
                    "cern.fesa.plugin.preferences.credentials", null, null);
            dialog.setBlockOnOpen(false);
            dialog.open();
            // The first two Text fields of the selected page are filled as login and password, in
            // that order.
            List<Text> fields = WorkbenchCheck.widgets(((DialogPage) dialog.getSelectedPage()).getControl(), Text.class);
            fields.get(0).setText("operator");
            fields.get(1).setText("secret2");
            // The OK button is found by its button ID in the widget data, not by its label.
            WorkbenchCheck.widgets(dialog.getShell(), Button.class).stream()
                    .filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()))
                    .forEach(b -> b.notifyListeners(SWT.Selection, new Event()));
            return null;
        });
        check.check(credentials.isEncrypted("password") && "secret2".equals(credentials.get("password", null))
                && "operator".equals(credentials.get("login", null)), "credentials typed on their preference page "
                + "stored encrypted");
        // The uploaded file is removed so that the next upload can be seen to write it again.
        uploaded.delete();
        Path log = new File(servers, "webdav.log").toPath();
        // The log's size is taken now. Only the text after this offset, written by the coming
        // upload, is searched for the login.
        long logged = Files.size(log);
        // Zero dialogs means the stored credentials were sent. The log must show "operator", the
        // login typed on the page.
        check.check(upload() == 0 && uploaded.isFile() && Files.readString(log).substring((int) logged)
                .contains("Authorization user operator"), "documentation uploaded again with the stored credentials");
        // everything is committed before a release
        RepositoryManager repository = ServiceLocator.getService(RepositoryManager.class);
        // Every file that the repository reports in a project's status is added, then the project
        // is committed.
        for (IProject project : new IProject[] { classProject, deployUnitProject }) {
            File root = project.getLocation().toFile();
            // The reported paths are resolved against the project root before they are added.
            for (File f : repository.projectStatus(root)) {
                repository.add(new File(root, f.getPath()));
            }
            repository.commit(root, "Before the release", true);
        }
        // The release covers the deploy-unit and the design for x86_64 on the one FEC. The check
        // expects the binary and instance in the FEC's delivery directory, the design under
        // version 1.0.0 and the 1.0.0 tag of the deploy-unit.
        run(new ReleaseJob(List.of(deployUnit, design), List.of("x86_64"), List.of(FEC), false));
        File delivery = new File("/common/export/fesa/local/" + FEC + "/WbDU");
        check.check(new File(delivery, "WbDU").canExecute() && new File(delivery, "WbDU.instance").isFile()
                && new File("/common/export/fesa/fesa-equipment/WbClass/1.0.0/WbClass.design").isFile()
                && repository.doesTagExist("WbDU",
                        ProjectType.DEPLOY_UNIT_PROJECT, new Version("1.0.0"))
                && uploaded.isFile(),
                "class and operational deploy-unit released to the FEC, documentation uploaded");

        // The navigator zip of the instance is looked for under the directory named by the
        // fesa.releaseLocation property.
        run(new NavigatorJob(List.of(instance), false, true));
        check.check(new File(System.getProperty("fesa.releaseLocation"),
                "fesa-deploy-unit/fecs/WbDU/" + FEC + "DeviceData_WbDU.instance.zip").isFile(), "navigator zip released");

        // a second release: the wizard's pre-check refuses the released class, and the operational version of the
        // deploy-unit in the database is a warning
        boolean[] refused = new boolean[1];
        // A one-element array carries the verdict out of the lambda that runs on the UI thread.
        Display.getDefault().syncExec(() -> {
            ReleaseWizard wizard = new ReleaseWizard(List.of(deployUnit, design));
            WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
            dialog.setBlockOnOpen(false);
            dialog.open();
            ReleasePreCheckPage page = (ReleasePreCheckPage) wizard.getStartingPage();
            // The release counts as refused only if all three hold: the pre-check page cannot
            // complete, one of its problems is AlreadyReleased, and the confirmation message
            // carries the database warning.
            refused[0] = !page.isPageComplete() && page.getProblems().stream().anyMatch(p -> p instanceof AlreadyReleased)
                    && wizard.getConfirmationMessage().contains("already released as operational");
            // The wizard is closed without finishing, so nothing is released a second time.
            dialog.close();
        });
        check.check(refused[0], "second release refused by the release wizard, with the warning of the database");

        // The change starts from the text after the timing update, not from the extracted file.
        Files.writeString(instancePath, updated.replace("first device", "first device, new configuration"));
        run(new UpdateFECConfigurationJob(List.of(instance)));
        // The update must reach the instance copy in the FEC's delivery directory.
        check.check(Files.readString(new File(delivery, "WbDU.instance").toPath()).contains("new configuration"),
                "FEC configuration updated with the instance");
        // All editors are closed so that the version update runs without an editor open, as its
        // label says.
        Display.getDefault().syncExec(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .closeAllEditors(false));
        InstanceEditorCheck.checkUpdateVersion(check, design, deployUnit, "without an editor open");
    }

    /** When the conditions of the class were last stored in the database. */
    private static Timestamp conditionsUpdated(final IFile design) throws Exception {
        // The connection comes from the service cast to LabDataBaseManager, for this document.
        // Only the first row is read. With no row, next() leaves no current row and getTimestamp
        // throws.
        FesaDocument document = new FesaDocument(design.getLocation().toFile());
        try (Connection connection = ((LabDataBaseManager) ServiceLocator.getService(DataBaseManager.class))
                .getConnection(document); ResultSet updated = connection.createStatement()
                .executeQuery("SELECT updated FROM condition_set WHERE class_name = 'WbClass'")) {
            updated.next();
            return updated.getTimestamp(1);
        }
    }

    /** Runs a command as from the toolbar of the active editor. */
    private static void command(final String id) throws Exception {
        // The command runs through WorkbenchCheck.ui; upload() calls it from a pool thread.
        WorkbenchCheck.ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, new Event()));
    }

    /** Uploads the documentation from its editor; types the credentials into each dialog that asks, and counts them. */
    private static int upload() throws Exception {
        // the page in the browser editor, which the job opens later, and the workbench window active again after a
        // dialog, as the window manager makes it (the check runs without one)
        for (int i = 0; i < 300 && WorkbenchCheck.ui(() -> {
            // The first workbench window is forced active on each pass, since nothing else
            // reactivates it after a dialog.
            IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
            window.getShell().forceActive();
            IEditorPart editor = window.getActivePage().getActiveEditor();
            // Waiting goes on while no shell is active or the active editor is not the browser
            // editor. It gives up after 300 passes of 100 ms, about 30 seconds.
            return Display.getDefault().getActiveShell() == null || editor == null
                    || !(editor.getEditorInput() instanceof WebBrowserEditorInput);
        }); i++) {
            Thread.sleep(100);
        }
        // The command runs on a pool thread because it can wait in the modal credential dialog.
        // This thread must stay free to answer that dialog.
        Future<?> upload = ForkJoinPool.commonPool().submit(() -> {
            command("cern.fesa.plugin.commands.uploadDocumentation");
            return null;
        });
        int asked = 0;
        // Every 200 ms, at most one visible CredentialDialog, found through its shell's data, is
        // filled and confirmed; each one adds 1 to the count.
        while (!upload.isDone()) {
            asked += WorkbenchCheck.ui(() -> {
                for (Shell shell : Display.getDefault().getShells()) {
                    if (shell.getData() instanceof CredentialDialog && shell.isVisible()) {
                        // Only editable texts are kept, so that read-only fields are not taken for
                        // the login and password.
                        List<Text> fields = WorkbenchCheck.widgets(shell, Text.class).stream().filter(Text::getEditable)
                                .toList();
                        fields.get(0).setText("fesa");
                        fields.get(1).setText("secret");
                        shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                        return 1;
                    }
                }
                return 0;
            });
            Thread.sleep(200);
        }
        // get() rethrows any failure of the command, wrapped in an ExecutionException.
        upload.get();
        return asked;
    }

    /**
     * The job is joined on the calling thread. A failure is reported to the check with the job's
     * failures and not thrown, so later steps still run.
     */
    private void run(final BaseJob job) throws InterruptedException {
        job.schedule();
        job.join();
        check.check(job.getResult().isOK(), job.getName() + (job.getResult().isOK() ? "" : ": " + job.getFailures()));
    }


    /** The project of the release tests' data under another name, shared on the repository. */
    private static IProject importProject(final String name, final String newName, final ProjectType type)
            throws Exception {
        // The test data lives under the working directory's release resources; name is the
        // directory of the project to copy.
        Path data = Path.of(System.getProperty("user.dir"), "src/test/resources/control/release", name);
        Path workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath();
        try (Stream<Path> files = Files.walk(data)) {
            // The cast to Iterable lets a plain loop run over the walk, so that readString and
            // writeString can throw IOException. The try block closes the stream.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The path is relativized against the data's parent, so it keeps the project
                // directory. For example, RelDU/src/RelDU.deploy becomes WbDU/src/WbDU.deploy
                // after rename.
                Path target = workspace.resolve(rename(workspace, data.getParent().relativize(f).toString()));
                Files.createDirectories(target.getParent());
                String text = rename(workspace, Files.readString(f));
                // an operational deploy-unit of a class in development, which has a subset
                Files.writeString(target, type == ProjectType.DEPLOY_UNIT_PROJECT
                        ? text.replace("<state>development</state>", "<state>operational</state>").replace(
                                "</address>\n", "</address>\n                    <subset><value>WbSubset</value></subset>\n")
                        : text.replace("<state>operational</state>", "<state>development</state>").replace(
                                "    </device-interface>\n", "    </device-interface>\n    <subset-interfaces>\n"
                                        + "      <subset name=\"WbSubset\">\n        <property property-name-ref=\"Acquisition\"/>\n"
                                        + "      </subset>\n    </subset-interfaces>\n").replace("int32_t\"/></field>\n", "int32_t\"/></field>\n"
                                        + "        <subset-configuration-field name=\"subset\"><array type=\"char\"><dim>32</dim>"
                                        + "</array></subset-configuration-field>\n"));
            }
        }
        // The files are already in the workspace folder. Configuring the named project turns them
        // into a project of the given type.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(newName);
        new ConfigureProjectRunnable(project, type, true).run(new NullProgressMonitor());
        return project;
    }

    private static String rename(final Path workspace, final String text) {
        // "../RelClass" must be replaced before plain "RelClass", or it would become "../WbClass".
        // For example, "../RelClass/src" becomes the workspace's WbClass folder plus "/src".
        return text.replace("../RelClass", new File(workspace.toFile(), "WbClass").getPath()).replace("RelClass", "WbClass")
                .replace("RelDU", "WbDU").replace("fec01", FEC);
    }
}
