/*
 * Drives the running workbench through a scenario with a FESA class and its deploy-unit, and
 * records each outcome through WorkbenchCheck.check. run copies two test projects into the
 * workspace under new names, configures and synchronizes them, then works through FEC creation,
 * the deploy-unit, subset and instance editors, the open-related menus and the version update, and
 * deletes both projects at the end. prepareRestart and checkRestart form a separate pair: the
 * first leaves a class, its deploy-unit, a FEC and an open documentation view for a later start,
 * and the second checks what that start shows. Widget work runs on the display thread through
 * WorkbenchCheck.ui, while the waits sleep on the calling thread so the UI can progress meanwhile.
 * The shared page field is set by each of the three entry methods before any helper reads it.
 */
package cern.fesa.plugin.core;

import static cern.fesa.plugin.core.WorkbenchCheck.ui;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.editor.DeployUnitEditor;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.editor.SubsetDeployUnitEditor;
import cern.fesa.plugin.editor.SubsetInstanceEditor;
import cern.fesa.plugin.editor.instance.InstanceMultipageEditor;
import cern.fesa.plugin.editor.instance.ui.ClassInstanceForm;
import cern.fesa.plugin.editor.instance.ui.DeviceInstanceForm;
import cern.fesa.plugin.editor.instance.ui.DeviceInstancesTable;
import cern.fesa.plugin.editor.instance.ui.EventInstanceForm;
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;
import cern.fesa.plugin.editor.instance.ui.InstantiationUnitForm;
import cern.fesa.plugin.editor.instance.ui.RenameDuplicateDeviceDialog;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.finder.InstanceFinder;
import cern.fesa.plugin.handler.UpdateVersionHandler;
import cern.fesa.plugin.job.BaseJob;
import cern.fesa.plugin.job.SubsetCreationJob;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;
import cern.fesa.plugin.ui.LaunchNavigatorFromClassContribution;
import cern.fesa.plugin.ui.LaunchNavigatorFromDeployUnitContribution;
import cern.fesa.plugin.ui.OpenClassFromDeployUnitContribution;
import cern.fesa.plugin.ui.OpenClassFromInstanceContribution;
import cern.fesa.plugin.ui.OpenDeployUnitFromClassContribution;
import cern.fesa.plugin.ui.OpenDeployUnitFromInstanceContribution;
import cern.fesa.plugin.ui.OpenInstanceFromDeployUnitContribution;
import cern.fesa.plugin.wizard.CreateFecWizard;
import cern.fesa.plugin.wizard.NewClassProjectWizard;
import cern.fesa.plugin.wizard.UpdateVersionWizard;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.w3c.dom.Document;

/**
 * Part of the workbench check (see WorkbenchCheck): a class and a deploy-unit using it, a FEC made with the Create FEC
 * wizard, the deploy-unit, instance and subset editors, the graphical instance editor, the menus opening the
 * related documents and the update to another FESA version with the design's editor open.
 */
class InstanceEditorCheck {

    /**
     * Resolved against the working directory (user.dir); copy reads the source projects RelClass
     * and RelDU from under it.
     */
    private static final String DATA = "src/test/resources/control/release";

    /**
     * The owning check, which records each result under its message.
     */
    private final WorkbenchCheck check;

    /**
     * Active workbench page. It is set at the start of run, prepareRestart and checkRestart and
     * then read by the instance helpers.
     */
    private IWorkbenchPage page;

    InstanceEditorCheck(final WorkbenchCheck check) {
        this.check = check;
    }

    /**
     * The class is copied first because the deploy-unit copy takes the absolute path of the copied
     * class as its class path. createFec comes before checkOpenRelated because that check needs
     * the FEC instance it returns.
     */
    void run() throws Exception {
        File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
        // With a null class path the class project's text is only renamed.
        copy("RelClass", "InClass", workspace, null);
        copy("RelDU", "InDU", workspace, new File(workspace, "InClass").getAbsolutePath());
        IProject classProject = configure("InClass", ProjectType.CLASS_PROJECT);
        IProject du = configure("InDU", ProjectType.DEPLOY_UNIT_PROJECT);
        IFile design = classProject.getFile("src/InClass.design");
        IFile deploy = du.getFile("src/InDU.deploy");
        IFile instance = du.getFile("src/test/fec01/DeviceData_InDU.instance");
        // The synchronization job is scheduled and joined, so the editors below open on
        // synchronized files.
        check.check(run(new SynchronizationJob(List.of(design))), "class InClass synchronized for its deploy-unit InDU");
        // The workbench window is read on the UI thread; the page is kept for all later steps.
        page = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
        try {
            IFile fecInstance = createFec(deploy);
            checkDeployUnitEditor(deploy);
            checkSubsets(deploy, instance);
            checkInstanceEditor(instance);
            checkOpenRelated(design, deploy, instance, fecInstance);
            checkUpdateVersion(check, design, deploy, "with the design's editor open");
        } finally {
            // The finally block runs even when a step throws. Editors are closed without saving,
            // and both projects are deleted with their contents, so a later check starts without
            // them.
            ui(() -> page.closeAllEditors(false));
            classProject.delete(true, true, null);
            du.delete(true, true, null);
        }
    }

    /**
     * Runs a wizard as a user does: the name in the first text of its first page, Next pressed the times given, the
     * last page set, Finish.
     *
     * @return null if a Next could not be pressed, else what {@link #waitForDialogs()} left
     */
    private String runWizard(final IWizard iWizard, final String name, final int next, final Part lastPage)
            throws Exception {
        // The dialog is non-blocking, so open returns at once inside the same UI call. The name
        // goes into the first Text widget found on the first page.
        Wizard wizard = ui(() -> {
            Wizard w = new Wizard(iWizard);
            w.open();
            WorkbenchCheck.widgets(w.getCurrentPage().getControl(), Text.class).get(0).setText(name);
            return w;
        });
        // Each Next is pressed in its own UI call. A disabled Next closes the wizard and returns
        // null, which callers can tell apart from a finished run whose result is a string,
        // possibly empty.
        for (int i = 0; i < next; i++) {
            if (!ui(() -> wizard.press(IDialogConstants.NEXT_ID))) {
                ui(() -> wizard.close());
                return null;
            }
        }
        // The last-page step runs on the UI thread against whatever page the Next presses reached.
        if (lastPage != null) {
            ui(() -> {
                lastPage.run(wizard);
                return null;
            });
        }
        // The shell is captured before Finish, because closing the dialog disposes it; the loop
        // below polls at most 600 times 100 ms, 60 s, before the dialogs are inspected anyway.
        Shell shell = wizard.getShell();
        Display.getDefault().asyncExec(() -> wizard.press(IDialogConstants.FINISH_ID));
        // the wizards synchronize and configure the projects on the UI thread: their end is awaited without it
        for (int i = 0; i < 600 && !shell.isDisposed(); i++) {
            Thread.sleep(100);
        }
        // Any dialog the wizard's finish left open is reported and closed here.
        return waitForDialogs();
    }

    /**
     * A step on the wizard's current page, run on the UI thread and allowed to throw.
     */
    private interface Part {
        void run(Wizard wizard) throws Exception;
    }

    /**
     * Before the workbench is started again: a class with the deploy-unit that the class wizard makes, a FEC of it,
     * the navigator launched for the FEC from the context menu of the class, the documentation view left open.
     */
    void prepareRestart() throws Exception {
        // Each entry method reads the page afresh, since it may be called after a restart.
        page = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
        NewClassProjectWizard classWizard = new NewClassProjectWizard();
        classWizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        // The class wizard goes two pages on and then ticks every check box of its current page.
        // The lookups below expect its deploy-unit to be the project BgPulser_DU.
        String left = runWizard(classWizard, "BgPulser", 2, w -> WorkbenchCheck.widgets(w.getCurrentPage().getControl(),
                Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).forEach(b -> b.setSelection(true)));
        IProject du = ResourcesPlugin.getWorkspace().getRoot().getProject("BgPulser_DU");
        // The results of both wizards are concatenated. A null from either becomes the text null,
        // so the isEmpty test at the end fails.
        left += runWizard(new CreateFecWizard(List.of(du.getFile("src/BgPulser_DU.deploy"))), "bgfec01", 1, null);
        IFile design = ResourcesPlugin.getWorkspace().getRoot().getProject("BgPulser").getFile("src/BgPulser.design");
        // the devices of the new FEC are not bound to the timing
        ui(() -> page.closeAllEditors(false));
        Path instance = du.getFile("src/test/bgfec01/DeviceData_BgPulser_DU.instance").getLocation().toFile().toPath();
        // Every line of an accelerator or acceleratorZone attribute whose value is "value" gets
        // "NONE" instead; group 1 keeps everything up to value= unchanged.
        Files.writeString(instance, Files.readString(instance).replaceAll("(accelerator(Zone)? .*value=)\"value\"", "$1\"NONE\""));
        // The file was written outside the workspace API, so a refresh lets the workspace see the
        // change.
        du.refreshLocal(IResource.DEPTH_INFINITE, null);
        String launched = launchNavigatorForFec(design);
        // showView's result is returned only because ui takes a Callable.
        ui(() -> {
            page.closeAllEditors(false);
            return page.showView("org.eclipse.ui.browser.view");
        });
        // launchNavigatorForFec adds the zip name only when the file exists, so the suffix test
        // needs both the console message and the generated zip.
        check.check(launched.endsWith("bgfec01.zip") && left.isEmpty(), "Launch Navigator for FEC on the class right "
                + "after the class wizard made its deploy-unit and a FEC was created: " + launched + left);
    }

    /** After the start with the projects of {@link #prepareRestart()}. */
    void checkRestart() throws Exception {
        page = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
        String welcome = "/model/doc/welcome.html";
        // The shown URL is compared by suffix only, so the host or install prefix before it does
        // not matter.
        String shown = WorkbenchCheck.browserUrl(welcome);
        check.check(shown.endsWith(welcome), "welcome page shown in the documentation view at the start: " + shown);

        IProject du = ResourcesPlugin.getWorkspace().getRoot().getProject("BgPulser_DU");
        IFile design = ResourcesPlugin.getWorkspace().getRoot().getProject("BgPulser").getFile("src/BgPulser.design");
        // syncExec is used here because the open has no result to return.
        Display.getDefault().syncExec(() -> PluginUtils.openInEditor(design, FileType.CLASS_FILE));
        List<String> items = WorkbenchCheck.mainMenu(null);
        // The labels of the main menu must mention the FEC the first time the class editor is
        // open.
        check.check(items.stream().anyMatch(i -> i.contains("bgfec01")), "FESA menu of the class editor lists the FEC "
                + "the first time it opens: " + items);
        String launched = launchNavigatorForFec(design);
        check.check(launched.endsWith("bgfec01.zip"), "Launch Navigator for FEC on the class right after the start: "
                + launched);

        List<String> documentation = new ArrayList<>();
        // pages is indexed by how many URLs were collected so far: the deploy file is read with
        // index 0 (deployment-doc) and the instance file with index 1 (instantiation-doc),
        // matching the file order below.
        String[] pages = { "deployment-doc.html#", "instantiation-doc.html#" };
        for (IFile file : new IFile[] { du.getFile("src/BgPulser_DU.deploy"),
                du.getFile("src/test/bgfec01/DeviceData_BgPulser_DU.instance") }) {
            String expected = pages[documentation.size()];
            FesaEditor editor = ui(() -> (FesaEditor) IDE.openEditor(page, file));
            ui(() -> {
                Viewer viewer = (Viewer) editor.getSite().getSelectionProvider();
                page.activate(editor);
                // getElementsByTagName("*") lists every element in document order, with the root
                // at index 0. item(1) is therefore the first element after the root, which makes
                // the selection a node inside the document.
                viewer.setSelection(new StructuredSelection(((Document) viewer.getInput()).getElementsByTagName("*").item(1)));
                return null;
            });
            String url = WorkbenchCheck.browserUrl(expected);
            // Only the part after html/ is kept, for example …/html/deployment-doc.html#x gives
            // deployment-doc.html#x.
            documentation.add(url.substring(url.indexOf("html/") + 5));
        }
        check.check(documentation.get(0).startsWith(pages[0]) && documentation.get(1).startsWith(pages[1]),
                "documentation view follows the selection in the deploy-unit "
                + "and instance editors: " + documentation);
        ui(() -> page.closeAllEditors(false));
    }

    /**
     * Presses Show Documentation of the main toolbar, once it is offered as expected: the page then shown, or "not
     * offered". The documentation view may still follow the selection of the editor active before, so the browsers
     * are searched for the expected page.
     */
    private String showDocumentation(final String expected) throws Exception {
        // The expected text "not offered" means the toolbar item must be absent, not present.
        boolean offered = !"not offered".equals(expected);
        // Finds the Show Documentation tool item by its tooltip across every toolbar of the
        // window's shell, or null. It reads widgets, so it must run on the UI thread, as waitFor
        // and ui do.
        Callable<ToolItem> item = () -> WorkbenchCheck.widgets(page.getWorkbenchWindow().getShell(), ToolBar.class).stream()
                .flatMap(t -> Stream.of(t.getItems())).filter(i -> "Show Documentation".equals(i.getToolTipText()))
                .findFirst().orElse(null);
        // the toolbar follows the active editor a moment later
        waitFor(() -> (item.call() != null) == offered);
        // waitFor returns silently after 30 s, so presence is read once more here and decides the
        // result.
        if (ui(item) == null) {
            return "not offered";
        }
        List<Browser> browsers = ui(() -> WorkbenchCheck.widgets(page.getWorkbenchWindow().getShell(), Browser.class));
        // Every browser is blanked first, so a page left by the previously active editor cannot be
        // taken for the answer. toList only forces the lazy map to run setUrl.
        ui(() -> browsers.stream().map(b -> b.setUrl("about:blank")).toList());
        // Pressing happens only after every browser reports the blank page.
        waitFor(() -> browsers.stream().allMatch(b -> "about:blank".equals(b.getUrl())));
        ui(() -> {
            item.call().notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // The regex removes everything up to html/ and from # on, for example
        // …/html/design-doc.html#top gives design-doc.html.
        return WorkbenchCheck.browserUrl(expected).replaceAll(".*html/|#.*", "");
    }

    /**
     * Launch Navigator for FEC from the context menu of the class: what the FESA console says then, and the zip of
     * the FEC that the navigator loads (or the items of the menu if it was not launched).
     */
    private static String launchNavigatorForFec(final IFile design) throws Exception {
        // The zip path is fixed to the BgPulser_DU project and the bgfec01 FEC, so this helper
        // only fits the projects of prepareRestart.
        File zip = ResourcesPlugin.getWorkspace().getRoot().getLocation().append("BgPulser_DU/src/test/bgfec01/bgfec01.zip")
                .toFile();
        // The zip is deleted first, so its presence afterwards shows that this launch produced it.
        zip.delete();
        // Only console text written after this length is examined.
        int before = WorkbenchCheck.console().length();
        List<String> items = WorkbenchCheck.popupMenu(design, "Launch Navigator for FEC");
        String said = "";
        // Polls the new console text at most 100 times 100 ms, 10 s.
        for (int i = 0; i < 100 && !said.contains("Navigator launched"); i++) {
            Thread.sleep(100);
            said = WorkbenchCheck.console().substring(before);
        }
        // With (?s) the greedy leading .* spans newlines and backtracks to the last "Navigator
        // launched for" line, which is kept up to its end. The zip name is appended if the file
        // exists; without the message, the menu labels are returned for the failure report.
        return said.contains("Navigator launched") ? said.replaceAll("(?s).*(Navigator launched for [^\\n]*).*", "$1")
                + (zip.isFile() ? " " + zip.getName() : "") : items.toString();
    }

    /** J17: the Create FEC wizard on the deploy-unit, as a user fills it. */
    private IFile createFec(final IFile deploy) throws Exception {
        // One Next leads to the page where Finish is pressed.
        String left = runWizard(new CreateFecWizard(List.of(deploy)), "infec", 1, null);
        // When Next could not be pressed, left is null. The && below short-circuits on pressed
        // before left.isEmpty() is called.
        boolean pressed = left != null;
        IFile instance = deploy.getProject().getFile("src/test/infec/DeviceData_InDU.instance");
        IEditorPart editor = ui(() -> page.getActiveEditor());
        check.check(pressed && left.isEmpty() && deploy.getProject().getFile("src/test/infec/infecTiming.xml").exists()
                && editor instanceof InstantiationClassEditor && instance.equals(fileOf(editor))
                && read(instance).contains("<server-name>InDU.infec</server-name>"),
                "Create FEC wizard: FEC infec with its timing file and its instance, opened in the instance editor" + left);
        String tree = ui(() -> {
            // The graphical editor is opened by id with MATCH_ID and MATCH_INPUT, so the instance
            // editor the wizard already opened on the same file is not reused.
            IEditorPart graphical = page.openEditor(new FileEditorInput(instance),
                    "cern.fesa.plugin.editor.instanceMultipageEditor", true, IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT);
            // Tree texts are flattened in preorder and joined with commas. Any other editor shows
            // up through its string form in the failure message.
            String texts = graphical instanceof InstanceMultipageEditor ? String.join(",", treeTexts(((InstanceGraphicalEditor)
                    ((InstanceMultipageEditor) graphical).findEditors(graphical.getEditorInput())[0]).getTreeViewer()
                    .getTree().getItems())) : String.valueOf(graphical);
            page.closeEditor(graphical, false);
            return texts;
        });
        check.check(tree.contains("Device instances"), "instance of the new FEC in the graphical editor: " + tree);
        // The last comma-separated entry is the last tree item in preorder, which is used as the
        // device to edit.
        checkGraphicalSave(instance, tree.substring(tree.lastIndexOf(',') + 1));
        return instance;
    }

    /** The instance made by the wizard, edited and saved from the graphical editor, still validates. */
    private void checkGraphicalSave(final IFile instance, final String device) throws Exception {
        InstanceMultipageEditor editor = ui(() -> (InstanceMultipageEditor) page.openEditor(new FileEditorInput(instance),
                "cern.fesa.plugin.editor.instanceMultipageEditor", true, IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT));
        Tree tree = ui(() -> ((InstanceGraphicalEditor) editor.findEditors(editor.getEditorInput())[0]).getTreeViewer()
                .getTree());
        // The rename gives FECDEV1, two duplicates give FECDEV2 and FECDEV3, and FECDEV2 is then
        // removed, leaving the tail Device instances,FECDEV1,FECDEV3. Each deviceMenu result is
        // empty when no dialog was left, so the concatenation is empty only if all four were.
        String edited = deviceMenu(tree, device, "Rename", "FECDEV1") + deviceMenu(tree, "FECDEV1", "Duplicate", "FECDEV2")
                + deviceMenu(tree, "FECDEV1", "Duplicate", "FECDEV3") + deviceMenu(tree, "FECDEV2", "Remove", null);
        String texts = ui(() -> String.join(",", treeTexts(tree.getItems())));
        ui(() -> {
            editor.doSave(new NullProgressMonitor());
            // The editor is saved first and then closed with save set to false.
            return page.closeEditor(editor, false);
        });
        String saved = read(instance);
        // The file read from disk must validate, must hold both kept names and must contain no
        // trace of the removed one.
        check.check(edited.isEmpty() && texts.endsWith("Device instances,FECDEV1,FECDEV3") && WorkbenchCheck.validates(instance)
                && saved.contains("name=\"FECDEV1\"") && saved.contains("name=\"FECDEV3\"") && !saved.contains("FECDEV2"),
                "instance edited in the graphical editor saved valid: " + texts + edited);
    }

    /** J31: the deploy-unit in its editor (the wizard opened the instance in its own). */
    private void checkDeployUnitEditor(final IFile deploy) throws Exception {
        // The editor is opened and the active editor is read in the same UI call, so no other
        // activation comes between them.
        IEditorPart editor = ui(() -> {
            PluginUtils.openInEditor(deploy, FileType.DEPLOY_UNIT_FILE);
            return page.getActiveEditor();
        });
        check.check(editor instanceof DeployUnitEditor && "InDU".equals(((FesaEditor) editor).getFesaEntity().getName()),
                "deploy-unit opened in its editor");
    }

    /** J11, J31: the subsets of the deploy-unit and of an instance, opened as from the explorer. */
    private void checkSubsets(final IFile deploy, final IFile instance) throws Exception {
        // One job makes the subsets of the deploy-unit and of the fec01 instance; the joined job's
        // OK status decides made.
        boolean made = run(new SubsetCreationJob(List.of(deploy, instance)));
        IFile deploySubset = deploy.getProject().getFile("subset/InDU.deploysubset");
        IFile instanceSubset = deploy.getProject().getFile("src/test/fec01/subset/DeviceData_InDU.instancesubset");
        // The instance subset is opened only if it exists; otherwise null is kept and fails the
        // instanceof test.
        IEditorPart[] editors = ui(() -> new IEditorPart[] { IDE.openEditor(page, deploySubset),
                instanceSubset.exists() ? IDE.openEditor(page, instanceSubset) : null });
        check.check(made && editors[0] instanceof SubsetDeployUnitEditor && editors[1] instanceof SubsetInstanceEditor
                && read(deploySubset).contains("<deploy-unit-name>InDU</deploy-unit-name>"),
                "subsets of the deploy-unit and of the instance opened in their editors");
    }

    /** J32: the graphical instance editor, its tree, forms and device menu. */
    private void checkInstanceEditor(final IFile file) throws Exception {
        InstanceMultipageEditor editor = ui(() -> (InstanceMultipageEditor) IDE.openEditor(page, file,
                "cern.fesa.plugin.editor.instanceMultipageEditor"));
        // The pages are taken by position: index 0 is the graphical page and index 1 the source
        // text editor.
        IEditorPart[] pages = ui(() -> editor.findEditors(editor.getEditorInput()));
        InstanceGraphicalEditor graphic = (InstanceGraphicalEditor) pages[0];
        ITextEditor source = (ITextEditor) pages[1];
        Tree tree = graphic.getTreeViewer().getTree();
        String texts = ui(() -> String.join(",", treeTexts(tree.getItems())));
        // The whole tree in preorder, from the instance root through the class, its events and
        // global device down to DEV1.
        check.check(texts.equals("Instance,InClass,Events,CycleEvent,[Global] GD_TEST,Device instances,DEV1"),
                "instance editor tree: " + texts);

        String forms = ui(() -> {
            List<String> shown = new ArrayList<>();
            // The nodes are selected in turn within one UI call, and each form is read right after
            // its selection.
            for (String node : new String[] { "Instance", "InClass", "CycleEvent", "DEV1", "[Global] GD_TEST" }) {
                ScrolledForm form = select(tree, node);
                shown.add(form.getClass().getSimpleName() + ":" + form.getText());
            }
            return String.join(",", shown);
        });
        check.check(forms.equals(InstantiationUnitForm.class.getSimpleName() + ":Instance,"
                + ClassInstanceForm.class.getSimpleName() + ":Class Instance - InClass,"
                + EventInstanceForm.class.getSimpleName() + ":Event - CycleEvent,"
                + DeviceInstanceForm.class.getSimpleName() + ":Device information - DEV1,"
                + DeviceInstanceForm.class.getSimpleName() + ":Global Device information - GD_TEST"),
                "instance editor forms of the nodes: " + forms);
        String table = ui(() -> {
            ScrolledForm form = select(tree, "Device instances");
            // The form's class name comes first, then the first-column text of every row of every
            // table in the form.
            List<String> cells = new ArrayList<>(List.of(form.getClass().getSimpleName()));
            for (Table t : WorkbenchCheck.widgets(form, Table.class)) {
                for (TableItem item : t.getItems()) {
                    cells.add(item.getText(0));
                }
            }
            return String.join(",", cells);
        });
        check.check(table.startsWith(DeviceInstancesTable.class.getSimpleName() + ",DEV1,,SIS18,,first device"),
                "device table of the class: " + table);

        // rename, shown in the source page and saved from it
        String renamed = deviceMenu(tree, "DEV1", "Rename", "DEV9");
        // The source page is made active before its document is read.
        Display.getDefault().syncExec(() -> editor.setActiveEditor(source));
        String document = ui(() -> source.getDocumentProvider().getDocument(editor.getEditorInput()).get());
        Display.getDefault().syncExec(() -> editor.doSave(new NullProgressMonitor()));
        // The rename must appear in the source document and in the saved file, and the editor must
        // not be dirty after the save.
        check.check(renamed.isEmpty() && document.contains("name=\"DEV9\"") && !document.contains("\"DEV1\"")
                && read(file).contains("name=\"DEV9\"") && !editor.isDirty(),
                "device renamed from the tree menu, in the source page and the saved file" + renamed);

        // duplicate, saved from the graphical page
        Display.getDefault().syncExec(() -> editor.setActiveEditor(graphic));
        // Duplicating DEV9 as DEV10 must leave the two as the last tree entries.
        String duplicated = deviceMenu(tree, "DEV9", "Duplicate", "DEV10");
        texts = ui(() -> String.join(",", treeTexts(tree.getItems())));
        Display.getDefault().syncExec(() -> editor.doSave(new NullProgressMonitor()));
        // The source document is read after saving from the graphical page, to see that the
        // duplicate reached the text.
        document = ui(() -> source.getDocumentProvider().getDocument(editor.getEditorInput()).get());
        check.check(duplicated.isEmpty() && texts.endsWith("Device instances,DEV9,DEV10") && document.contains("name=\"DEV10\"")
                && read(file).contains("name=\"DEV10\""), "device duplicated from the tree menu and saved" + duplicated);

        // remove, confirmed in the message box
        String removed = deviceMenu(tree, "DEV10", "Remove", null);
        // With a null name, deviceMenu confirms the removal through the message box.
        Display.getDefault().syncExec(() -> editor.doSave(new NullProgressMonitor()));
        check.check(removed.isEmpty() && !read(file).contains("DEV10") && read(file).contains("name=\"DEV9\""),
                "device removed from the tree menu and saved" + removed);
    }

    /** J29, J28: the items of the FESA menu of the active editor, and the related documents they open. */
    private void checkOpenRelated(final IFile design, final IFile deploy, final IFile instance, final IFile fecInstance)
            throws Exception {
        // Each document is opened in its default editor, and the multipage editor is opened on the
        // fec01 instance by its id.
        IEditorPart classEditor = ui(() -> IDE.openEditor(page, design));
        IEditorPart deployEditor = ui(() -> IDE.openEditor(page, deploy));
        IEditorPart instanceEditor = ui(() -> IDE.openEditor(page, fecInstance));
        IEditorPart multipage = ui(() -> IDE.openEditor(page, instance, "cern.fesa.plugin.editor.instanceMultipageEditor"));
        // Each row holds the editor to activate, the contribution, the label of the item to run,
        // the editor class expected afterwards and the file it must show.
        Object[][] menus = {
            { deployEditor, new OpenClassFromDeployUnitContribution(), "InClass", DesignClassEditor.class, design },
            { classEditor, new OpenDeployUnitFromClassContribution(), "InDU", DeployUnitEditor.class, deploy },
            { deployEditor, new OpenInstanceFromDeployUnitContribution(), "InDU infec", InstantiationClassEditor.class,
                fecInstance },
            { multipage, new OpenClassFromInstanceContribution(), "InClass", DesignClassEditor.class, design },
            { instanceEditor, new OpenDeployUnitFromInstanceContribution(), "InDU", DeployUnitEditor.class, deploy } };
        List<String> failed = new ArrayList<>();
        for (Object[] menu : menus) {
            CompoundContributionItem contribution = (CompoundContributionItem) menu[1];
            // Activation, filling, running the item and reading the active editor happen in one UI
            // call, so the editor the item opened is still active when it is read.
            ui(() -> {
                page.activate((IEditorPart) menu[0]);
                List<String> labels = fill(contribution, menu[2]);
                IEditorPart active = page.getActiveEditor();
                if (!((Class<?>) menu[3]).isInstance(active) || !menu[4].equals(fileOf(active))) {
                    // The contribution name and its labels are recorded to show which menu failed
                    // and what it offered.
                    failed.add(contribution.getClass().getSimpleName() + labels);
                }
                return null;
            });
        }
        check.check(failed.isEmpty(), "open-related menus of the deploy-unit, class and instance editors opened their "
                + "documents in their editors" + (failed.isEmpty() ? "" : ", not " + failed));
        List<String> shown = new ArrayList<>();
        // The graphical multipage editor, last in the list, is expected not to offer the tool
        // item.
        List<String> expected = List.of("design-doc.html", "deployment-doc.html", "instantiation-doc.html", "not offered");
        IEditorPart[] editors = { classEditor, deployEditor, instanceEditor, multipage };
        for (int i = 0; i < editors.length; i++) {
            IEditorPart editor = editors[i];
            ui(() -> {
                page.activate(editor);
                return null;
            });
            // showDocumentation is called off the UI thread because it waits between its UI calls.
            shown.add(showDocumentation(expected.get(i)));
        }
        check.check(shown.equals(expected),
                "Show Documentation of the main toolbar in the design, deploy-unit, instance and graphical editors: " + shown);
        String navigators = ui(() -> {
            page.activate(classEditor);
            List<String> labels = fill(new LaunchNavigatorFromClassContribution(), null);
            page.activate(deployEditor);
            labels.addAll(fill(new LaunchNavigatorFromDeployUnitContribution(), null));
            return String.join(",", labels);
        });
        // Four labels in total across the class and deploy-unit menus, one of them naming the
        // infec instance.
        check.check(navigators.contains("InDU infec: DeviceData_InDU.instance") && navigators.split(",").length == 4,
                "navigator items of the class and of the deploy-unit: " + navigators);
        // the classes and instances of a deploy-unit that no open project holds are refused with a FESA error
        List<String> refused = new ArrayList<>();
        // Both finders are asked about a deploy-unit name that no project holds. Only a
        // FesaException is caught and its message kept, so two messages mean both refused; their
        // return values are ignored.
        for (Callable<?> find : List.<Callable<?>>of(
                () -> ServiceLocator.getService(ClassFinder.class).findDesignClassesByDeployUnitName("NoDU", true),
                () -> ServiceLocator.getService(InstanceFinder.class).findInstanceFilesByDeployUnitName("NoDU"))) {
            try {
                find.call();
            } catch (FesaException e) {
                refused.add(e.getMessage());
            }
        }
        check.check(refused.size() == 2, "classes and instances of a deploy-unit of no open project: " + refused);
    }

    /**
     * J9: FESA > Update FESA Version on a design and its deploy-unit, with the instances of the deploy-unit as the
     * handler adds them, from 4.4.0 to 4.5.0 with the warning answered OK: the design and the deploy-unit name the
     * schemas of 4.5.0 and are valid, the instances keep the schema generated for their FEC.
     */
    static void checkUpdateVersion(final WorkbenchCheck check, final IFile design, final IFile deploy,
            final String when) throws Exception {
        // The design and the deploy-unit come first and the located instances after them; the
        // instance loop below relies on that order through subList(2).
        List<IFile> files = new ArrayList<>(List.of(design, deploy));
        files.addAll(new UpdateVersionHandler().locateInstanceDocumentsForDeployUnit(PluginUtils.toFesaDocument(deploy)));
        Wizard wizard = ui(() -> {
            Wizard w = new Wizard(new UpdateVersionWizard(files));
            w.open();
            Combo versions = WorkbenchCheck.widgets(w.getShell(), Combo.class).get(0);
            // The first Combo of the shell is set to 4.5.0, and Modify is sent by hand so the
            // wizard's listeners see the new choice.
            versions.select(versions.indexOf("4.5.0"));
            versions.notifyListeners(SWT.Modify, new Event());
            return w;
        });
        Shell shell = wizard.getShell();
        // Finish is pressed on the UI thread by answerMessageBox, which also clicks OK on the
        // warning it raises.
        answerMessageBox(shell, () -> wizard.press(IDialogConstants.FINISH_ID));
        // Waits at most 1200 times 100 ms, 120 s, for the wizard's shell to close.
        for (int i = 0; i < 1200 && !shell.isDisposed(); i++) {
            Thread.sleep(100);
        }
        String left = waitForDialogs();
        // the text of the design's editor, when it is open, follows the file
        String shown = ui(() -> {
            IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                    .findEditor(new FileEditorInput(design));
            // With no editor open on the design, the file is compared with itself. Otherwise the
            // text of the editor's first page must match the file.
            return editor == null ? read(design) : ((ITextEditor) ((FesaEditor) editor).findEditors(
                    editor.getEditorInput())[0]).getDocumentProvider().getDocument(editor.getEditorInput()).get();
        });
        // instances starts true only if at least one instance was located. Each instance must
        // still name the schema of its FEC folder, for example folder fec01 gives
        // /generated/xml/fec01-InstantiationSchemaFEC.xsd.
        boolean instances = files.size() > 2;
        for (IFile instance : files.subList(2, files.size())) {
            instances &= read(instance).contains(
                    "/generated/xml/" + instance.getParent().getName() + "-InstantiationSchemaFEC.xsd\"");
        }
        // A null marker type with depth zero takes every marker on the file itself, and the
        // highest severity must stay below error.
        check.check(left.isEmpty() && read(design).contains("fesa-fwk/4.5.0/model/xml/design-gsi.xsd\"")
                && shown.equals(read(design)) && read(deploy).contains("fesa-fwk/4.5.0/model/xml/deployment-gsi.xsd\"")
                && instances && design.findMaxProblemSeverity(null, false, 0) < IMarker.SEVERITY_ERROR
                && deploy.findMaxProblemSeverity(null, false, 0) < IMarker.SEVERITY_ERROR,
                "FESA version updated to 4.5.0 " + when + ": design and deploy-unit name its schemas and are valid, "
                        + (files.size() - 2) + " instances keep the schema of their FEC" + left);
    }

    /**
     * Runs an item of the context menu of a device in the tree of the instance editor and answers its dialog.
     *
     * @return empty if the dialog was answered, else what was left
     */
    private String deviceMenu(final Tree tree, final String device, final String item, final String name)
            throws Exception {
        Display display = Display.getDefault();
        // Selects the device, then sends Selection to each item of the tree's context menu whose
        // text equals the given item.
        Runnable opening = () -> {
            select(tree, device);
            for (MenuItem menuItem : tree.getMenu().getItems()) {
                if (menuItem.getText().equals(item)) {
                    menuItem.notifyListeners(SWT.Selection, new Event());
                }
            }
        };
        // A name means the Rename or Duplicate dialog. It is opened with asyncExec, so this thread
        // can wait while the dialog's loop holds the UI thread.
        if (name != null) {
            display.asyncExec(opening);
            // The dialog is recognized by its shell's data being a RenameDuplicateDeviceDialog.
            waitFor(() -> display.getActiveShell() != null
                    && display.getActiveShell().getData() instanceof RenameDuplicateDeviceDialog);
            ui(() -> {
                Shell shell = display.getActiveShell();
                // Checked again because waitFor returns silently after its 30 s.
                if (shell != null && shell.getData() instanceof RenameDuplicateDeviceDialog) {
                    WorkbenchCheck.widgets(shell, Text.class).get(0).setText(name);
                    for (Button button : WorkbenchCheck.widgets(shell, Button.class)) {
                        // OK is found through the button data, which a JFace dialog sets to the
                        // button's id.
                        if (Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData())) {
                            button.notifyListeners(SWT.Selection, new Event());
                        }
                    }
                }
                return null;
            });
        } else {
            // Without a name the item is taken to be Remove, whose confirmation box is answered by
            // clicks.
            answerMessageBox(page.getWorkbenchWindow().getShell(), opening);
        }
        // Empty when no dialog remained, else the titles of those that were closed.
        return waitForDialogs();
    }

    /**
     * Answers OK to the message box of the platform that the UI thread opens in what runs then. It takes no posted
     * key without a window manager: it is centred on its shell, its OK button right of its centre at its bottom, so
     * clicks go down from the centre while the UI thread waits in the box, as its stack shows. The box's loop runs
     * what is sent to the UI thread from an idle handler that a sending may miss, so each click is sent until it ran.
     *
     * @param shell the shell of the box
     * @param opening what opens the box, run on the UI thread
     */
    private static void answerMessageBox(final Shell shell, final Runnable opening) throws Exception {
        Display display = Display.getDefault();
        Rectangle window = ui(() -> shell.getBounds());
        int bottom = ui(() -> display.getBounds().height);
        // The box counts as open while a gtk_dialog_run frame is on the UI thread's stack.
        Callable<Boolean> open = () -> Stream.of(display.getThread().getStackTrace())
                .anyMatch(frame -> "gtk_dialog_run".equals(frame.getMethodName()));
        display.asyncExec(opening);
        // The box gets at most 300 polls of 100 ms, 30 s, to appear.
        for (int i = 0; i < 300 && !open.call(); i++) {
            Thread.sleep(100);
        }
        // Rows run from the shell's vertical centre down in 8-pixel steps until the display's
        // bottom or until the box is gone. For example, a shell at y 100 with height 600 is
        // clicked at rows 400, 408, 416 and so on, always 20 pixels right of its horizontal
        // centre.
        for (int y = window.y + window.height / 2; y < bottom && open.call(); y += 8) {
            int row = y;
            CountDownLatch clicked = new CountDownLatch(1);
            display.asyncExec(() -> {
                // Each row gets a move, a press and a release of button 1, posted as native events
                // at the same point.
                for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
                    Event event = new Event();
                    event.type = type;
                    event.x = window.x + window.width / 2 + 20;
                    event.y = row;
                    event.button = 1;
                    display.post(event);
                }
                clicked.countDown();
            });
            // While the posting runnable has not run, an empty runnable is queued every 200 ms to
            // wake the box's loop.
            while (!clicked.await(200, TimeUnit.MILLISECONDS)) {
                display.asyncExec(() -> { });
            }
            // The pause lets a click take effect before the open test decides whether to go on.
            Thread.sleep(100);
        }
    }

    /** Selects the node of the tree as by a click, and returns the form then shown. */
    private static ScrolledForm select(final Tree tree, final String text) {
        // find may return null when no node has the text.
        TreeItem item = find(tree.getItems(), text);
        tree.setSelection(item);
        Event event = new Event();
        event.item = item;
        // setSelection alone sends no Selection event, so one is sent with the item set.
        tree.notifyListeners(SWT.Selection, event);
        // The form is the top control of the first sibling composite laid out with a StackLayout,
        // or null if there is none.
        for (Control c : tree.getParent().getChildren()) {
            if (c instanceof Composite && ((Composite) c).getLayout() instanceof StackLayout) {
                return (ScrolledForm) ((StackLayout) ((Composite) c).getLayout()).topControl;
            }
        }
        return null;
    }

    /**
     * Depth-first in preorder: the first item with exactly the text wins, and null comes back when
     * none has it.
     */
    private static TreeItem find(final TreeItem[] items, final String text) {
        for (TreeItem item : items) {
            TreeItem found = item.getText().equals(text) ? item : find(item.getItems(), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Flattens the tree in preorder, each item followed by all its descendants.
     */
    private static List<String> treeTexts(final TreeItem[] items) {
        List<String> texts = new ArrayList<>();
        for (TreeItem item : items) {
            texts.add(item.getText());
            texts.addAll(treeTexts(item.getItems()));
        }
        return texts;
    }

    /** Fills a dynamic menu of the FESA menu for the active editor and runs its item of the label run, if any. */
    private List<String> fill(final CompoundContributionItem contribution, final Object run) {
        ((IWorkbenchContribution) contribution).initialize(page.getWorkbenchWindow());
        // A temporary menu on the window shell is filled by appending (index -1) and disposed
        // after its labels are read. A null run matches no label, so nothing is run.
        Menu menu = new Menu(page.getWorkbenchWindow().getShell());
        contribution.fill(menu, -1);
        List<String> labels = new ArrayList<>();
        for (MenuItem item : menu.getItems()) {
            labels.add(item.getText());
            if (item.getText().equals(run)) {
                item.notifyListeners(SWT.Selection, new Event());
            }
        }
        menu.dispose();
        return labels;
    }

    /**
     * Waits until the UI is free and closes the dialogs left open.
     *
     * @return empty, or the titles of the dialogs that were left open
     */
    private static String waitForDialogs() throws Exception {
        // The half-second pause lets pending UI work settle before the shells are examined.
        Thread.sleep(500);
        return ui(() -> {
            StringBuilder left = new StringBuilder();
            for (Shell shell : Display.getDefault().getShells()) {
                // Any visible JFace window shell other than the workbench window counts as left
                // open; its title is recorded, for example " (dialog left open: Title)", and the
                // window is closed.
                if (shell.getData() instanceof Window && shell.isVisible()
                        && shell != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()) {
                    left.append(" (dialog left open: ").append(shell.getText()).append(')');
                    ((Window) shell.getData()).close();
                }
            }
            return left.toString();
        });
    }

    /** Copies a project of the test data under a new name: names and contents, the class path of a deploy-unit. */
    private static void copy(final String from, final String to, final File workspace, final String classPath)
            throws Exception {
        Path source = new File(System.getProperty("user.dir"), DATA + "/" + from).toPath();
        try (Stream<Path> files = Files.walk(source)) {
            // Only regular files are copied. The old project names in their relative paths are
            // replaced as in the contents.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = workspace.toPath().resolve(to).resolve(
                        source.relativize(file).toString().replace("RelClass", "InClass").replace("RelDU", "InDU"));
                // Each occurrence of the DEV1 device-instance element gets an events-mapping
                // element inserted before it.
                String text = Files.readString(file).replace("RelClass", "InClass").replace("RelDU", "InDU")
                        // an event of the class with its configuration
                        .replace("<device-instance name=\"DEV1\"", "<events-mapping><CycleEvent><event-configuration "
                                + "name=\"OnCycle\"><Timing><hardware-event name=\"CMD_SEQ_START\"/></Timing>"
                                + "</event-configuration><unused-event-configuration name=\"Unused\"/></CycleEvent>"
                                + "</events-mapping><device-instance name=\"DEV1\"");
                Files.createDirectories(target.getParent());
                // For a deploy-unit, the relative path ../InClass becomes the absolute path of the
                // copied class.
                Files.writeString(target, classPath == null ? text : text.replace("../InClass", classPath));
            }
        }
    }

    private static IProject configure(final String name, final ProjectType type) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // The configuration runs synchronously on this thread, and the refresh makes the workspace
        // see the files configuration wrote.
        new ConfigureProjectRunnable(project, type, false).run(new NullProgressMonitor());
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return project;
    }

    private static boolean run(final BaseJob job) throws Exception {
        // join blocks until the job is done, so getResult is not null here; only an OK status
        // counts as success.
        job.schedule();
        job.join();
        return job.getResult().isOK();
    }

    private static String read(final IFile file) throws Exception {
        // Reads the file from disk, not from an open editor's buffer.
        return Files.readString(file.getLocation().toFile().toPath());
    }

    private static IFile fileOf(final IEditorPart editor) {
        // Null for a null editor or for an input that is not a workspace file.
        return editor != null && editor.getEditorInput() instanceof IFileEditorInput
                ? ((IFileEditorInput) editor.getEditorInput()).getFile() : null;
    }

    /** Waits at most 30 s for a condition read on the UI thread. */
    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        // Up to 300 polls of 100 ms, 30 s. A timeout returns silently, so callers test the state
        // again.
        for (int i = 0; i < 300 && !ui(condition); i++) {
            Thread.sleep(100);
        }
    }

    /** The wizard dialog as a user sees it: not blocking, its buttons pressed as by a click. */
    private static final class Wizard extends WizardDialog {

        /**
         * Parented on the active workbench window's shell. Not blocking, so open returns while the
         * dialog stays up.
         */
        Wizard(final IWizard wizard) {
            super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
            setBlockOnOpen(false);
        }

        boolean isEnabled(final int id) {
            return getButton(id).isEnabled();
        }

        /**
         * A disabled button gets no event and yields false, otherwise Selection is sent as by a
         * click.
         */
        boolean press(final int id) {
            Button button = getButton(id);
            if (!button.isEnabled()) {
                return false;
            }
            button.notifyListeners(SWT.Selection, new Event());
            return true;
        }
    }
}
