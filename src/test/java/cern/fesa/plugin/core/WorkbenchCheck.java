/*
 * Runs as a workbench start-up hook that drives the live plug-in through a chain of checks, each
 * recorded through check as an "OK" or "FAIL" line while failures are counted. earlyStartup
 * chooses a path from the system property fesa.check.restart: a restart runs only the
 * instance-editor restart check, and a first start runs the bundle, class, nature, project,
 * sharing, editor, preference, console and error-reporting checks in a fixed order. The separate
 * checker classes receive this instance and report through check; they share the static UI helpers
 * ui, widgets, popupMenu, mainMenu, browserUrl, console and validates. Widget work is moved onto
 * the display thread with ui or syncExec. At the end the lines are written to a file and the
 * workbench is closed.
 */
package cern.fesa.plugin.core;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.job.BaseJob;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.preference.EditorPreferencePage;
import cern.fesa.plugin.preference.LoggingPreferencePage;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;
import cern.fesa.utils.service.ServiceLocator;
import gsi.fesa.plugin.extensions.LabOpenInShellHandlerExtension;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.wiring.BundleWiring;

/**
 * The check of the plug-in in a running workbench ("./run --check" adds it as the start-up of a fragment): the bundle
 * starts, every class named in plugin.xml loads, projects are created with their natures, and the preference defaults
 * are those the pages read. Writes the results to the file named by the system property fesa.check, then closes the
 * workbench.
 */
public class WorkbenchCheck implements IStartup {

    /**
     * Attributes of plugin.xml configuration elements whose values name classes; checkClasses
     * loads the value of each one present on an element.
     */
    private static final String[] CLASS_ATTRIBUTES = { "class", "defaultHandler", "contentProvider", "labelProvider" };

    /**
     * Result lines in the order the checks ran; earlyStartup writes them out only after every path
     * has finished.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Number of FAIL lines recorded; zero turns the final line into "RESULT OK".
     */
    private int failures;

    /**
     * Eclipse calls earlyStartup off the UI thread, so the checks may sleep and poll, and every
     * widget access goes through the Display. Whatever escapes the checks becomes one failure, so
     * the result file is still written.
     */
    @Override
    public void earlyStartup() {
        Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
        try {
            // Boolean.getBoolean is true only when the property is set to "true"; an unset
            // property selects the first-start path.
            if (Boolean.getBoolean("fesa.check.restart")) {
                // the workbench started again on the workspace of the check
                checkPart("restart", () -> new InstanceEditorCheck(this).checkRestart());
            } else {
                checkFirstStart(bundle);
            }
        } catch (Throwable e) {
            // Throwable, not only Exception, is caught so that linkage errors such as a missing
            // class still end in a FAIL line and a result file.
            check(false, "check ended by " + e);
        }
        // The summary comes last; for example, two failed checks give "RESULT FAILED: 2".
        lines.add(failures == 0 ? "RESULT OK" : "RESULT FAILED: " + failures);
        try {
            // An unset fesa.check makes new File(null) throw NullPointerException, which is only
            // printed below, so no result file is written in that case.
            Files.write(new File(System.getProperty("fesa.check")).toPath(), lines);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // asyncExec queues the close on the UI thread and returns, so earlyStartup finishes before
        // the workbench shuts down.
        Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
    }

    /**
     * Steps wrapped in checkPart record their failure and let the sequence go on; the bare calls
     * throw out to earlyStartup, which ends the rest of the first start.
     */
    private void checkFirstStart(final Bundle bundle) throws Exception {
        check(bundle.getState() == Bundle.ACTIVE, "bundle " + Activator.PLUGIN_ID + " is active");
        for (ManifestElement e : ManifestElement.parseHeader(Constants.BUNDLE_CLASSPATH,
                bundle.getHeaders().get(Constants.BUNDLE_CLASSPATH))) {
            // "." stands for the bundle root, which needs no entry; any other class-path entry
            // must exist as a resource inside the bundle.
            check(".".equals(e.getValue()) || bundle.getEntry(e.getValue()) != null, "bundle holds " + e.getValue());
        }
        checkClasses(bundle);
        checkNatures();
        checkPart("before the restart", () -> new InstanceEditorCheck(this).prepareRestart());
        checkProjectCreation();
        checkSharing();
        checkPart("deploy-unit", () -> new DeployUnitCheck(this).run());
        checkPart("design editor", () -> new DesignEditorCheck(this).run());
        checkPart("instance editor", () -> new InstanceEditorCheck(this).run());
        checkPreferenceDefaults();
        checkEditorColors();
        checkConsole();
        checkPreferencesStored();
        checkErrorReporting();
        // the class of the restart stays open in its editor, which the workbench restores when it starts again
        IFile restored = ResourcesPlugin.getWorkspace().getRoot().getProject("BgPulser").getFile("src/BgPulser.design");
        Display.getDefault().syncExec(() -> PluginUtils.openInEditor(restored, FileType.CLASS_FILE));
    }

    private void checkClasses(final Bundle bundle) {
        // Classes are resolved through the bundle's own loader, so names resolve as they do for
        // the plug-in at run time.
        ClassLoader loader = bundle.adapt(BundleWiring.class).getClassLoader();
        // Only the extensions this bundle contributes are examined; each of their top-level
        // elements is walked recursively below.
        for (IExtension extension : Platform.getExtensionRegistry()
                .getExtensions(ContributorFactoryOSGi.createContributor(bundle))) {
            for (IConfigurationElement element : extension.getConfigurationElements()) {
                checkClasses(loader, element);
            }
        }
    }

    /**
     * Checks the class attributes of one element, then recurses into its children, so nested
     * elements such as handlers inside commands are covered too.
     */
    private void checkClasses(final ClassLoader loader, final IConfigurationElement element) {
        for (String attribute : CLASS_ATTRIBUTES) {
            String name = element.getAttribute(attribute);
            if (name != null) {
                // An executable-extension value may carry data after a colon, so only the part
                // before it is loaded; for example "a.b.C:arg" gives "a.b.C".
                String className = name.split(":")[0];
                // A one-element array carries the exception out of the lambda, whose captured
                // variables must be effectively final.
                Throwable[] error = new Throwable[1];
                // classes of the workbench are initialised on its thread
                Display.getDefault().syncExec(() -> {
                    try {
                        // Passing true runs the static initialisers as well, so a class that loads
                        // but fails to initialise is also reported.
                        Class.forName(className, true, loader);
                    } catch (Throwable e) {
                        error[0] = e;
                    }
                });
                // A failure names the class and the root cause; for example "FAIL class a.b.C:
                // java.lang.ExceptionInInitializerError caused by ...".
                check(error[0] == null, "class " + className + (error[0] == null ? "" : ": " + describe(error[0])));
            }
        }
        for (IConfigurationElement child : element.getChildren()) {
            checkClasses(loader, child);
        }
    }

    private void checkNatures() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("NatureCheck");
        project.create(null);
        project.open(null);
        // isNotFesaProject is true only when getProjectType throws FesaException, which is what a
        // project without FESA nature should do.
        check(isNotFesaProject(project), "a new project has no FESA type");
        ClassProjectNature.addClassNature(project, null);
        check(project.getNature(ClassProjectNature.NATURE_ID) instanceof ClassProjectNature
                && FesaProjectNature.getProjectType(project) == ProjectType.CLASS_PROJECT, "class nature added");
        // After conversion the next check requires the deploy-unit nature present and the class
        // nature gone, not both.
        DeployUnitProjectNature.convertToDeployUnitNature(project, null);
        check(project.getNature(DeployUnitProjectNature.NATURE_ID) instanceof DeployUnitProjectNature
                && !project.hasNature(ClassProjectNature.NATURE_ID)
                && FesaProjectNature.getProjectType(project) == ProjectType.DEPLOY_UNIT_PROJECT,
                "converted to a deploy-unit project");
        // Both flags true: the removal is forced and deletes the content on disk as well.
        project.delete(true, true, null);
    }

    private void checkProjectCreation() throws Exception {
        File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
        // Creates the files of the project in the workspace folder; the ConfigureProjectRunnable
        // call below then brings the project into the workspace.
        FesaProjectCreator.createClassProject("CheckClass", new Version(4, 4, 0), workspace);
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("CheckClass");
        // The third argument is true here, and the next checks expect a repository provider and a
        // .svn folder; checkSharing passes false and shares through the context menu instead.
        new ConfigureProjectRunnable(project, ProjectType.CLASS_PROJECT, true).run(new NullProgressMonitor());
        check(project.isOpen() && project.hasNature(ClassProjectNature.NATURE_ID)
                && project.getFile("src/CheckClass.design").exists(), "class project created");
        check(RepositoryProvider.getProvider(project) != null && new File(project.getLocation().toFile(), ".svn").isDirectory(),
                "class project shared on the repository");
        // The make arguments for the x86_64 target must end with "CPU=x86_64", and a .cproject
        // file must exist.
        String arguments = CDTProjectManager.getMakeTargetArguments(project, "x86_64");
        check(arguments != null && arguments.endsWith("CPU=x86_64") && project.getFile(".cproject").exists(),
                "make target of the class project: " + arguments);
        IFile design = project.getFile("src/CheckClass.design");
        // The handler is expected to start an xterm as a child of this JVM; one second later every
        // child whose command ends in "xterm" is destroyed.
        new LabOpenInShellHandlerExtension().getOpenInShellCommand("localhost", design);
        Thread.sleep(1000);
        // reduce(false, logicalOr) passes when at least one destroy call returned true; with no
        // matching child the stream is empty and the result is false.
        check(ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("xterm"))
                .map(ProcessHandle::destroy).reduce(false, Boolean::logicalOr), "folder opened in a shell");
        IEditorPart[] editor = new IEditorPart[1];
        // Opening the editor and reading the active editor run in one UI call, so the editor read
        // back is the one that was just opened.
        Display.getDefault().syncExec(() -> {
            PluginUtils.openInEditor(design, FileType.CLASS_FILE);
            editor[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        });
        check(editor[0] instanceof DesignClassEditor && "CheckClass".equals(((FesaEditor) editor[0]).getFesaEntity().getName()),
                "class design opened in its editor");
        // Each job is scheduled and then joined before its result is read; validation runs before
        // synchronisation, and the check for the generated folder follows both.
        for (BaseJob job : new BaseJob[] { new ValidationJob(List.of(design)), new SynchronizationJob(List.of(design)) }) {
            job.schedule();
            job.join();
            check(job.getResult().isOK(), job.getName() + " of the open design");
        }
        check(new File(project.getLocation().toFile(), "generated").isDirectory(), "code of the class generated");
        // Refreshes the workspace so that the files the jobs wrote on disk are known before the
        // explorer lists them.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        List<String> layout = explorer(project);
        // The class project must show the design and the RealTime, cpp and xml folders directly
        // under the project, with neither "src" nor "generated" among the children, and the FESA
        // filter must be offered.
        check(layout.containsAll(List.of("CheckClass.design", "RealTime", "cpp", "xml")) && !layout.contains("src")
                && !layout.contains("generated") && layout.contains("filter offered"), "FESA Explorer shows the class: " + layout);
        // Closes the editor without saving, then deletes the project together with its content.
        Display.getDefault().syncExec(() -> editor[0].getSite().getPage().closeEditor(editor[0], false));
        project.delete(true, true, null);
    }

    /** Share on Repository and Configure Repository from the context menu of projects made without sharing. */
    private void checkSharing() throws Exception {
        File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
        // The class project is created first, because its DesignClass goes into the deploy unit
        // created next.
        DesignClass designClass = FesaProjectCreator.createClassProject("ShareClass", new Version(4, 4, 0), workspace).read();
        FesaProjectCreator.createDeployUnitProject("ShareDU", new Version(4, 4, 0), workspace, new DesignClass[] { designClass });
        for (String name : new String[] { "ShareClass", "ShareDU" }) {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
            // false leaves the project unshared, so the menu item must do the sharing that the
            // checks below look for.
            new ConfigureProjectRunnable(project, name.endsWith("DU") ? ProjectType.DEPLOY_UNIT_PROJECT
                    : ProjectType.CLASS_PROJECT, false).run(new NullProgressMonitor());
            // Class projects are shared through "Share on Repository" and deploy units through
            // "Configure Repository".
            String menuItem = name.endsWith("DU") ? "Configure Repository" : "Share on Repository";
            popupMenu(project, menuItem);
            // The document path follows the project kind; for example "ShareDU" gives
            // "src/ShareDU.deploy".
            String document = "src/" + name + (name.endsWith("DU") ? ".deploy" : ".design");
            String status = svn(project, "status");
            // In svn status output, "A" followed by seven spaces marks an added path. The check
            // wants the document, .project and .cproject added, the document typed text/xml, and
            // "generated" in the svn:ignore list of the project root.
            check(status.contains("A       " + document) && status.contains("A       .project")
                    && status.contains("A       .cproject") && svn(project, "propget", "svn:mime-type", document).equals("text/xml")
                    && svn(project, "propget", "svn:ignore", ".").contains("generated")
                    && RepositoryProvider.getProvider(project) != null, menuItem + " of " + name + ": " + status);
            // Running the same item on the now-shared project must leave the svn status text
            // unchanged.
            popupMenu(project, menuItem);
            check(svn(project, "status").equals(status), menuItem + " of the shared " + name + " changes nothing");
        }
        List<String> layout = explorer(ResourcesPlugin.getWorkspace().getRoot().getProject("ShareDU"));
        // The deploy document must come first among the project's children, and "src" must not be
        // shown.
        check(layout.get(0).equals("ShareDU.deploy") && !layout.contains("src"),
                "FESA Explorer shows the deploy-unit: " + layout);
    }

    /** Opens the FESA Explorer, expands the project and gives its children; "filter offered" if the FESA filter is. */
    private static List<String> explorer(final IProject project) throws Exception {
        // The whole lookup runs in one UI call, so the tree does not change between the refresh
        // and the read.
        return ui(() -> {
            CommonNavigator explorer = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                    .getActivePage().showView("cern.fesa.plugin.view.explorer");
            explorer.getCommonViewer().refresh();
            // Expanding one level creates the child items of the project, so getItems below
            // returns them.
            explorer.getCommonViewer().expandToLevel(project, 1);
            List<String> children = new ArrayList<>();
            for (TreeItem item : explorer.getCommonViewer().getTree().getItems()) {
                // Only the top-level item whose data is the project contributes children.
                if (project.equals(item.getData())) {
                    Arrays.stream(item.getItems()).map(TreeItem::getText).forEach(children::add);
                }
            }
            if (Arrays.stream(explorer.getNavigatorContentService().getFilterService().getVisibleFilterDescriptors())
                    .anyMatch(f -> "cern.fesa.plugin.navigatorFilter".equals(f.getId()))) {
                // The marker string is appended after the children, so callers test it with
                // contains and not by position.
                children.add("filter offered");
            }
            return children;
        });
    }

    /**
     * Runs svn in the project folder with stderr merged into the same output; the exit code is
     * ignored and callers compare the text.
     */
    private static String svn(final IProject project, final String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("svn"));
        command.addAll(List.of(arguments));
        Process svn = new ProcessBuilder(command).directory(project.getLocation().toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the process cannot stall on a full pipe; the bytes
        // are decoded with the default charset.
        String output = new String(svn.getInputStream().readAllBytes()).trim();
        svn.waitFor();
        return output;
    }

    /**
     * Selects the resource in the Project Explorer, shows its context menu and gives the items of its FESA menu;
     * selects the item of that label, if any.
     */
    static List<String> popupMenu(final IResource resource, final String label) throws Exception {
        // showView opens the Project Explorer, or brings it forward if it is already open.
        CommonNavigator explorer = ui(() -> (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER));
        // the explorer shows a new resource a moment later
        for (int i = 0; i < 50 && !ui(() -> {
            // Up to 50 tries 100 ms apart, about 5 s; if the resource is never selected, the menu
            // is still shown for whatever selection the viewer has.
            explorer.selectReveal(new StructuredSelection(resource));
            return resource.equals(explorer.getCommonViewer().getStructuredSelection().getFirstElement());
        }); i++) {
            Thread.sleep(100);
        }
        return ui(() -> {
            // Sending SWT.Show makes the menu fill its contributed items without drawing it on
            // screen, and SWT.Hide afterwards lets it clean them up.
            Menu menu = explorer.getCommonViewer().getControl().getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            List<String> labels = fesaItems(menu, label);
            menu.notifyListeners(SWT.Hide, new Event());
            return labels;
        });
    }

    /** Shows the FESA menu of the workbench window's menu bar and gives its items; selects the one of the label, if any. */
    static List<String> mainMenu(final String label) throws Exception {
        // If no FESA menu ever appears, the empty list is returned after about 5 s.
        List<String> labels = List.of();
        // the menu bar follows the active editor a moment later
        for (int i = 0; i < 50 && labels.isEmpty(); i++) {
            Thread.sleep(100);
            // Sleeps before each poll, so even a menu that is already there is read only after 100
            // ms.
            labels = ui(() -> fesaItems(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar(), label));
        }
        return labels;
    }

    /** Shows the FESA menu of a menu and gives its items; selects the one of the label, if any. */
    private static List<String> fesaItems(final Menu menu, final String label) {
        // Every top-level item labelled exactly "FESA" that has a submenu is read; a null label
        // matches nothing, so no item is selected.
        List<String> labels = new ArrayList<>();
        for (MenuItem fesa : menu.getItems()) {
            if ("FESA".equals(fesa.getText()) && fesa.getMenu() != null) {
                fesa.getMenu().notifyListeners(SWT.Show, new Event());
                for (MenuItem item : fesa.getMenu().getItems()) {
                    labels.add(item.getText());
                    if (item.getText().equals(label)) {
                        // The item is selected while the loop goes on, so the items after it are
                        // still listed; every item with that label is selected.
                        item.notifyListeners(SWT.Selection, new Event());
                    }
                }
                fesa.getMenu().notifyListeners(SWT.Hide, new Event());
            }
        }
        return labels;
    }

    /**
     * Waits at most 20 s for a browser of the workbench window to show a URL containing the part: that URL, or the
     * first browser's.
     */
    static String browserUrl(final String part) throws Exception {
        // Up to 100 polls, the first without waiting and the rest 200 ms apart, about 19.8 s in
        // all; with no browser the result stays "".
        String url = "";
        for (int i = 0; i < 100 && !url.contains(part); i++) {
            Thread.sleep(i == 0 ? 0 : 200);
            url = ui(() -> {
                List<String> urls = widgets(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Browser.class)
                        .stream().map(Browser::getUrl).toList();
                // A URL containing the part is preferred, then the first browser's URL, then ""
                // when there is no browser.
                return urls.stream().filter(u -> u.contains(part)).findFirst().orElse(urls.isEmpty() ? "" : urls.get(0));
            });
        }
        return url;
    }

    /** What the FESA console shows. */
    static String console() {
        // The console is found by the exact name "FESA Console"; without one the result is "".
        for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
            if (console instanceof MessageConsole && "FESA Console".equals(console.getName())) {
                return ((MessageConsole) console).getDocument().get();
            }
        }
        return "";
    }

    private void checkPreferenceDefaults() {
        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        // Compares the store's defaults with the constants the Logging and Editor pages declare;
        // the editor colour is compared only through its green component.
        check(prefs.getDefaultInt(LoggingPreferencePage.LOG_LEVEL) == LoggingPreferencePage.DEFAULT_LOG_LEVEL_INDEX
                && prefs.getDefaultString(LoggingPreferencePage.LOG_DIRECTORY)
                        .equals(LoggingPreferencePage.DEFAULT_LOG_DIRECTORY)
                && prefs.getDefaultBoolean(LoggingPreferencePage.BRING_CONSOLE_TO_FRONT), "logging defaults");
        check(prefs.getDefaultBoolean("VALIDATE_ON_SAVE") && !prefs.getDefaultBoolean("VALIDATE_ON_OPEN")
                && prefs.getDefaultInt("XML_EDITOR_COLOR_CONTENT_G") == EditorPreferencePage.DEFAULT_CONTENT.green
                && prefs.getDefaultBoolean("DISPLAY_DOCUMENTATION"), "editor defaults");
        // The default thread count must equal what the BuildManager service reports at run time.
        check(prefs.getDefaultInt("NB_BUILD_THREADS") == ServiceLocator.getService(BuildManager.class)
                .getDefaultNumberOfThreads(), "build defaults");
        check(!prefs.getDefaultBoolean("IS_LOCAL_RESOURCES") && prefs.getDefaultString("fesaResources").isEmpty(),
                "framework defaults");
        check("install -m 664 -g fesa".equals(prefs.getDefaultString("INSTALL_COMMAND"))
                && "fesa".equals(prefs.getDefaultString("INSTALL_GROUP"))
                && !prefs.getDefaultBoolean("DONT_CHECK_REPOSITORY"), "expert defaults");
    }

    /** The colour that the Editors page shows beside "Editable text color" is the one of the editable values. */
    private void checkEditorColors() throws Exception {
        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        // Red 255 is stored for the editable colour; the swatch on the page must show it together
        // with the default blue.
        prefs.setValue(EditorPreferencePage.EDITABLE_COLOR_R, 255);
        RGB shown = ui(() -> {
            PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
                    "cern.fesa.plugin.preferences.editor", null, null);
            // Without this, open would block inside the UI call until the dialog closed.
            dialog.setBlockOnOpen(false);
            dialog.open();
            Label label = widgets(dialog.getShell(), Label.class).stream()
                    .filter(l -> "Editable text color".equals(l.getText())).findFirst().get();
            List<Control> row = Arrays.asList(label.getParent().getChildren());
            // The widget that follows the label in the same parent is taken as the colour button,
            // and its image as the swatch.
            ImageData swatch = ((Button) row.get(row.indexOf(label) + 1)).getImage().getImageData();
            dialog.close();
            // Reads the centre pixel and maps it through the palette, which works for both direct
            // and indexed image data.
            return swatch.palette.getRGB(swatch.getPixel(swatch.width / 2, swatch.height / 2));
        });
        // The stored red is put back to its default before the result is checked.
        prefs.setToDefault(EditorPreferencePage.EDITABLE_COLOR_R);
        check(shown.red == 255 && shown.blue == EditorPreferencePage.DEFAULT_EDITABLE.blue,
                "the editable text color shown beside its label");
    }

    private void checkPreferencesStored() throws Exception {
        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        // save writes the store through; reading the instance-scope node with fallback 0 tells a
        // stored 3 apart from a missing value.
        prefs.setValue("NB_BUILD_THREADS", 3);
        ((IPersistentPreferenceStore) prefs).save();
        check(InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).getInt("NB_BUILD_THREADS", 0) == 3,
                "preferences stored and read back");
        prefs.setToDefault("NB_BUILD_THREADS");
    }

    private void checkConsole() {
        // Passes only if the console text contains "FESA plug-in".
        check(console().contains("FESA plug-in"), "the FESA console shows the log of the plug-in");
    }

    private void checkErrorReporting() throws Exception {
        // The issue-tracker folder lies beside the result file; its entries are counted before and
        // after each error.
        File tickets = new File(new File(System.getProperty("fesa.check")).getParentFile(), "issue-tracker");
        // list() is null when the folder does not exist, which counts as zero entries.
        int before = tickets.list() == null ? 0 : tickets.list().length;
        Platform.getLog(Platform.getBundle(Activator.PLUGIN_ID)).log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                "Workbench check", new FesaException("error of the workbench check")));
        // Polls up to 20 times 500 ms apart, about 10 s, until a new entry appears in the folder.
        for (int i = 0; i < 20 && (tickets.list() == null || tickets.list().length == before); i++) {
            Thread.sleep(500);
        }
        check(tickets.list() != null && tickets.list().length > before, "an error of the plug-in became a ticket");

        // an install that may not change the group of what it creates
        File install = File.createTempFile("install", "");
        // The script writes to stderr an install error naming its sixth argument and exits with
        // status 1.
        Files.writeString(install.toPath(),
                "#!/bin/sh\necho \"install: cannot change owner and permissions of '$6'\" >&2\nexit 1\n");
        install.setExecutable(true);
        // The static command is saved here and restored after the single call that must use the
        // script.
        String installCommand = LabParameters.INSTALL_COMMAND;
        // Keeps the options of the default command "install -m 664 -g fesa" and replaces only the
        // program with the script.
        LabParameters.INSTALL_COMMAND = install.getPath() + " -m 664 -g fesa";
        // Creating a delivery folder beside the script runs the install command, whose failure
        // must produce a second entry.
        LabUtils.createDirectoryRecursively2(new File(install.getParentFile(), "delivery").getPath());
        LabParameters.INSTALL_COMMAND = installCommand;
        // Waits while exactly one new entry, the one from the logged error, is present, up to
        // about 10 s.
        for (int i = 0; i < 20 && tickets.list().length == before + 1; i++) {
            Thread.sleep(500);
        }
        check(tickets.list().length > before + 1, "missing rights reported as a ticket");
    }

    /**
     * Only FesaException means "no FESA type"; any other exception propagates to the caller.
     */
    private static boolean isNotFesaProject(final IProject project) throws Exception {
        try {
            FesaProjectNature.getProjectType(project);
            return false;
        } catch (FesaException e) {
            return true;
        }
    }

    /**
     * Like Runnable, but may throw checked exceptions, so checker classes can be passed as
     * lambdas.
     */
    private interface Part {
        void run() throws Exception;
    }

    /**
     * A part that throws adds one FAIL line with its name and root cause; the checks it recorded
     * before throwing are kept.
     */
    private void checkPart(final String name, final Part part) {
        try {
            part.run();
        } catch (Throwable e) {
            check(false, name + " check ended by " + describe(e));
        }
    }

    /**
     * Package-private so the checker classes can report; both prefixes are five characters wide,
     * so the descriptions line up.
     */
    void check(final boolean ok, final String what) {
        lines.add((ok ? "OK   " : "FAIL ") + what);
        if (!ok) {
            failures++;
        }
    }

    /** Validates the document as FESA > Validate does: true if it has no error marker then. */
    static boolean validates(final IFile file) throws Exception {
        // The job is scheduled and joined, so its result and markers are final when read.
        ValidationJob validation = new ValidationJob(List.of(file));
        validation.schedule();
        validation.join();
        // Both the job status and the file's own markers count; findMaxProblemSeverity gives -1
        // with no markers, which is below SEVERITY_ERROR.
        return validation.getResult().isOK() && file.findMaxProblemSeverity(null, true, IResource.DEPTH_ZERO) < IMarker.SEVERITY_ERROR;
    }

    /** Runs on the UI thread and gives back the result or the exception. */
    static <T> T ui(final Callable<T> call) throws Exception {
        // syncCall runs the callable on the UI thread and rethrows its exception here; called from
        // the UI thread itself, it runs at once.
        return Display.getDefault().<T, Exception>syncCall(call::call);
    }

    /** The widgets of a type in a control and its children. */
    static <T> List<T> widgets(final Control control, final Class<T> type) {
        // Depth-first search that includes the control itself, with each parent listed before its
        // children.
        List<T> found = new ArrayList<>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                found.addAll(widgets(child, type));
            }
        }
        return found;
    }

    private static String describe(final Throwable e) {
        // Walks to the root cause; for example a RuntimeException wrapping an IOException gives
        // "java.lang.RuntimeException: ... caused by java.io.IOException: ...".
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause == e ? e.toString() : e + " caused by " + cause;
    }
}
