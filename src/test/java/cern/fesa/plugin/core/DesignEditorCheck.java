/*
 * The design-side editors are driven through their real widgets. run() builds a class project from
 * the generation test design, opens its design, documentation and subset editors through the jobs,
 * and then runs the tree steps in order on one open design. A second class made from the template
 * then checks that new insertions stay valid. Widget work goes to the display thread through ui
 * and run. Modal wizards are opened asynchronously by openWizard and completed by finish, and
 * waitFor polls for states that arrive later. The page field is set in run() before any helper
 * uses it. Helpers throw IllegalStateException when a widget or node is missing, and outcomes go
 * to check.check.
 */
package cern.fesa.plugin.core;

import static cern.fesa.plugin.core.WorkbenchCheck.ui;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.type.FileType;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.editor.internal.toolbar.RtInsertionAction;
import cern.fesa.plugin.editor.internal.toolbar.SubsetDefinitionInsertionAction;
import cern.fesa.plugin.job.BaseJob;
import cern.fesa.plugin.job.DocumentationSynchronizationJob;
import cern.fesa.plugin.job.HTMLDocumentationSynchronizationJob;
import cern.fesa.plugin.job.SubsetCreationJob;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Part of the workbench check (see WorkbenchCheck): the editors of the design side, the node actions and toolbar
 * insertions of the design tree, the searches, the validation status and the context documentation.
 */
@SuppressWarnings("restriction")
class DesignEditorCheck {

    /**
     * This one name is used for the project, its design file and the entity; it replaces TestClass
     * in the copied design.
     */
    private static final String CLASS = "EdClass";

    private final WorkbenchCheck check;
    /**
     * The active workbench page is set once in run() and used by every later step that opens,
     * closes or activates editors.
     */
    private IWorkbenchPage page;

    DesignEditorCheck(final WorkbenchCheck check) {
        this.check = check;
    }

    void run() throws Exception {
        IProject project = createProject();
        IFile design = project.getFile("src/" + CLASS + ".design");
        // runJob throws instead of reporting, since every later step needs the synchronized files.
        runJob(new SynchronizationJob(List.of(design)));
        page = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());

        // The editor is opened and read back in the same UI call, so the active editor is the one
        // just opened.
        FesaEditor editor = ui(() -> {
            PluginUtils.openInEditor(design, FileType.CLASS_FILE);
            return (FesaEditor) page.getActiveEditor();
        });
        // The expected entity text is the entity's simple class name followed by its FESA version.
        checkEditor(editor, "designClassEditor", "DesignClass 4.4.0");
        runJob(new DocumentationSynchronizationJob(List.of(design)));
        // The documentation job leaves its editor active, and that editor is read here.
        FesaEditor documentation = ui(() -> (FesaEditor) page.getActiveEditor());
        checkEditor(documentation, "documentationClassEditor", "DocumentationClass 4.4.0");
        IFile xmldoc = project.getFile("docs/" + CLASS + ".xmldoc");
        // The entity name is read before the HTML job, whose page then takes over as the active
        // editor.
        String documented = ui(() -> documentation.getFesaEntity().getName());
        runJob(new HTMLDocumentationSynchronizationJob(List.of(xmldoc)));
        // the job showed the page in an editor
        run(() -> page.closeEditor(page.getActiveEditor(), false));
        // The refresh lets exists() see the files that the jobs wrote on disk.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        check.check(CLASS.equals(documented) && WorkbenchCheck.validates(xmldoc) && project.getFile("docs/" + CLASS
                + ".html").exists(), "documentation written from the template: its entity read in its editor, valid, "
                + "its HTML generated: " + documented);
        runJob(new SubsetCreationJob(List.of(design)));
        IFile subset = project.getFile("subset/TestSubset.subset");
        // IDE.openEditor picks the subset file's default editor, which must be the subset editor.
        FesaEditor subsetEditor = ui(() -> (FesaEditor) IDE.openEditor(page, subset));
        checkEditor(subsetEditor, "subsetClassEditor", "DesignClass 4.4.0");
        // Only the design editor stays open for the tree steps.
        run(() -> {
            page.closeEditor(documentation, false);
            page.closeEditor(subsetEditor, false);
        });

        // The editor's selection provider is its tree-table viewer, which all tree steps use.
        FesaXMLTableTreeViewer viewer = ui(() -> (FesaXMLTableTreeViewer) editor.getSite().getSelectionProvider());
        // The steps run in this order on the same document, and each one reads or edits what the
        // previous one left.
        checkValidationStatus(editor, viewer, design);
        checkToolbarInsertions(viewer);
        checkNodeActions(viewer, project);
        checkSearches(editor, viewer);
        checkDocumentation(viewer);
        ui(() -> page.closeAllEditors(false));
        // The project is deleted with its content. checkInsertionsValid still relies on the page
        // field set above.
        project.delete(true, true, null);
        checkInsertionsValid();
    }

    /** A class made from the template gets real-time actions of type generic and on-demand and min/max/units. */
    private void checkInsertionsValid() throws Exception {
        File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
        // This class keeps the template's design as created, unlike the test design copied by
        // createProject.
        FesaProjectCreator.createClassProject("BeamMon", new Version(4, 4, 0), workspace);
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("BeamMon");
        new ConfigureProjectRunnable(project, ProjectType.CLASS_PROJECT, false).run(new NullProgressMonitor());
        IFile design = project.getFile("src/BeamMon.design");
        FesaEditor editor = ui(() -> {
            PluginUtils.openInEditor(design, FileType.CLASS_FILE);
            return (FesaEditor) page.getActiveEditor();
        });
        FesaXMLTableTreeViewer viewer = ui(() -> (FesaXMLTableTreeViewer) editor.getSite().getSelectionProvider());
        List<String> results = new ArrayList<>();
        // The real-time wizard is finished on its first page with event, action and unit names,
        // leaving the default type.
        finish(openWizard(() -> pressToolItem(viewer, RtInsertionAction.class)), "BeamEvent", "ReadBeam", "BeamUnit");
        results.add("generic " + saveAndValidate(editor, design));
        // This wizard stays open so that its type can be set and the next page shown before
        // finishing.
        WizardDialog onDemand = openWizard(() -> pressToolItem(viewer, RtInsertionAction.class));
        run(() -> {
            fill(onDemand, "BeamRequest", "ServeBeam", "RequestUnit");
            // The first Combo of the current page is taken as the type selector.
            Combo type = find((Composite) onDemand.getCurrentPage().getControl(), Combo.class, c -> true).get(0);
            type.select(type.indexOf("on-demand"));
            onDemand.showPage(onDemand.getCurrentPage().getNextPage());
        });
        // The on-demand event source is named on the second page.
        finish(onDemand, "BeamSource");
        results.add("on-demand " + saveAndValidate(editor, design));
        // The template's value-item named "value" gets its min/max/units.
        runNodeAction(viewer, element(viewer, "value-item", "value"), "Insert Min/Max/Units");
        results.add("min/max/units " + saveAndValidate(editor, design));
        String text = source(viewer);
        // The job is joined here instead of through runJob, so that a failure goes to the check
        // rather than being thrown.
        SynchronizationJob synchronization = new SynchronizationJob(List.of(design));
        synchronization.schedule();
        synchronization.join();
        // All three saves must validate. The joined results read "generic true,on-demand
        // true,min/max/units true".
        check.check(String.join(",", results).equals("generic true,on-demand true,min/max/units true")
                && text.contains("<on-demand-event-source name=\"BeamSource\"")
                && text.contains("<triggered-event-source on-demand-event-source-ref=\"BeamSource\"") && text.contains("name=\"value_units\"")
                && synchronization.getResult().isOK(), "insertions of a new class saved valid and synchronized: " + results);
        ui(() -> page.closeAllEditors(false));
        project.delete(true, true, null);
    }

    private static boolean saveAndValidate(final FesaEditor editor, final IFile design) throws Exception {
        // Validation reads the saved file, so the save comes first.
        run(() -> editor.doSave(null));
        return WorkbenchCheck.validates(design);
    }

    private IProject createProject() throws Exception {
        File workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
        FesaProjectCreator.createClassProject(CLASS, new Version(4, 4, 0), workspace);
        String text = Files.readString(Path.of(System.getProperty("user.dir"),
                "src/test/resources/control/generation/TestClass/src/TestClass.design"));
        // with the configuration of its subset, which the validation asks for
        Files.writeString(workspace.toPath().resolve(CLASS + "/src/" + CLASS + ".design"), text
                .replace("TestClass", CLASS).replace("<configuration>", "<configuration>\n        "
                        + "<subset-configuration-field name=\"subset\"><array type=\"char\"><dim>32</dim></array>"
                        + "</subset-configuration-field>"));
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(CLASS);
        // The project is configured after the design is overwritten, then refreshed so that the
        // workspace sees the written file.
        new ConfigureProjectRunnable(project, ProjectType.CLASS_PROJECT, false).run(new NullProgressMonitor());
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        return project;
    }

    /** An editor shows its tree-table page and its source page, and knows the FESA entity of its file. */
    private void checkEditor(final FesaEditor editor, final String id, final String expected) throws Exception {
        // The tab texts come from the CTabFolder two levels above the viewer's control. With
        // Design and Source tabs, a non-empty tree and a StructuredTextEditor first, the text
        // reads "[Design, Source] true true".
        String pages = ui(() -> {
            FesaXMLTableTreeViewer viewer = (FesaXMLTableTreeViewer) editor.getSite().getSelectionProvider();
            List<String> texts = new ArrayList<>();
            for (CTabItem item : ((CTabFolder) viewer.getControl().getParent().getParent()).getItems()) {
                texts.add(item.getText());
            }
            return texts + " " + (viewer.getTree().getItemCount() > 0) + " "
                    + (editor.findEditors(editor.getEditorInput())[0] instanceof StructuredTextEditor);
        });
        // For example, "DesignClass 4.4.0".
        String entity = ui(() -> editor.getFesaEntity().getClass().getSimpleName() + " "
                + editor.getFesaEntity().getFesaVersion());
        check.check(("cern.fesa.plugin.editor." + id).equals(editor.getSite().getId())
                && "[Design, Source] true true".equals(pages) && entity.equals(expected), editor.getClass()
                .getSimpleName() + " (" + id + ") shows its design and source pages and its " + entity);
    }

    /** The status line shows the markers of the design after it is saved invalid, then valid. */
    private void checkValidationStatus(final FesaEditor editor, final FesaXMLTableTreeViewer viewer,
            final IFile design) throws Exception {
        // Commenting out the Mode enum makes the design invalid on save.
        runNodeAction(viewer, element(viewer, "enum", "Mode"), "Toggle Comment");
        run(() -> editor.doSave(null));
        // Each wait polls up to 100 times, 200 ms apart. Thanks to &&, the status image is only
        // awaited once the error marker has appeared.
        boolean invalid = waitFor(() -> design.findMaxProblemSeverity(null, false, 0) == IMarker.SEVERITY_ERROR)
                && waitFor(() -> ui(() -> statusImage(UIPreferences.INVALID_DOC)));
        Node comment = ui(() -> {
            // The loop walks the first custom-types element's children until it reaches the
            // comment that the toggle just made.
            Node n = ((Document) viewer.getInput()).getElementsByTagName("custom-types").item(0).getFirstChild();
            while (n.getNodeType() != Node.COMMENT_NODE) {
                n = n.getNextSibling();
            }
            return n;
        });
        // Toggling the comment back restores the enum, which the source must show again.
        runNodeAction(viewer, comment, "Toggle Comment");
        run(() -> editor.doSave(null));
        // the design keeps warnings of the validation
        boolean valid = waitFor(() -> design.findMaxProblemSeverity(null, false, 0) == IMarker.SEVERITY_WARNING)
                && waitFor(() -> ui(() -> statusImage(UIPreferences.WARNING_DOC)));
        // The design keeps warnings after the restore, so the valid state is checked as warning
        // severity.
        check.check(invalid && valid && source(viewer).contains("<enum name=\"Mode\">"),
                "toggle comment, validation on save and validation status: invalid " + invalid + ", valid " + valid);
    }

    private void checkToolbarInsertions(final FesaXMLTableTreeViewer viewer) throws Exception {
        // The fields are filled in order: property name, get action and set action.
        WizardDialog dialog = openWizard(() -> pressToolItem(viewer, PropertyInsertionAction.class));
        finish(dialog, "Power", "GetPower", "SetPower");
        String text = source(viewer);
        check.check(text.contains("<setting-property name=\"Power\"") && text.contains("\"GetPower\"")
                && text.contains("<set-server-action name=\"SetPower\"")
                && text.contains("server-action-name-ref=\"SetPower\""), "property inserted through its wizard");

        dialog = openWizard(() -> pressToolItem(viewer, RtInsertionAction.class));
        finish(dialog, "PulseEvent", "Pulse", "PulseUnit");
        text = source(viewer);
        check.check(text.contains("<logical-event name=\"PulseEvent\"") && text.contains("<rt-action name=\"Pulse\"")
                && text.contains("<scheduling-unit name=\"PulseUnit\""), "real-time action inserted through its wizard");

        dialog = openWizard(() -> pressToolItem(viewer, SubsetDefinitionInsertionAction.class));
        finish(dialog);
        text = source(viewer);
        check.check(text.contains("<subset name=\"TODO_") && text.contains("<property property-name-ref=\"Setting\""),
                "subset definition inserted through its wizard");
    }

    private void checkNodeActions(final FesaXMLTableTreeViewer viewer, final IProject project) throws Exception {
        // The value-item "current" of the test design gains _min, _max and _units siblings.
        runNodeAction(viewer, element(viewer, "value-item", "current"), "Insert Min/Max/Units");
        String text = source(viewer);
        check.check(text.contains("name=\"current_min\"") && text.contains("name=\"current_max\"")
                && text.contains("name=\"current_units\""), "min/max/units value-items inserted");

        runNodeAction(viewer, element(viewer, "field", "address"), "Duplicate");
        // Three parts from split mean two occurrences of the field's opening tag. For example,
        // "a<x>b<x>c".split("<x>") gives a, b and c.
        check.check(source(viewer).split("<field name=\"address\">").length == 3, "node duplicated");

        WizardDialog references = openWizard(() -> runNodeAction(viewer, element(viewer, "acquisition-property",
                "Acquisition"), "Insert References..."));
        // The table may fill after the dialog shows, so it is polled, and origin is selected when
        // it is listed.
        boolean offered = waitFor(() -> ui(() -> {
            Table table = find(references.getShell(), Table.class, t -> true).get(0);
            List<String> fields = Arrays.stream(table.getItems()).map(TableItem::getText).toList();
            table.setSelection(fields.indexOf("origin"));
            return fields.contains("origin");
        }));
        finish(references);
        check.check(offered && source(viewer).contains("<data-field-ref field-name-ref=\"origin\"/>"),
                "references inserted through their wizard: offered " + offered);

        // The Acquire header exists after synchronization and must be gone once the action is
        // renamed.
        IFile header = project.getFile("src/" + CLASS + "/RealTime/Acquire.h");
        boolean generated = header.exists();
        // the user's code of the action names another identifier that begins with the action's name
        Path code = project.getFile("src/" + CLASS + "/RealTime/Acquire.cpp").getLocation().toFile().toPath();
        // The inserted user code names AcquireCount, which the rename of Acquire must leave as it
        // is.
        Files.writeString(code, Files.readString(code).replace("// code of the action", "device.AcquireCount++;"));
        WizardDialog dialog = openWizard(() -> runNodeAction(viewer, element(viewer, "rt-action", "Acquire"),
                "Rename Action..."));
        finish(dialog, "Collect");
        text = source(viewer);
        // Both renamed files are read; if either is missing, readString throws.
        String renamed = Files.readString(code.resolveSibling("Collect.cpp")) + Files.readString(code.resolveSibling("Collect.h"));
        // The action's own identifiers and include guard must be renamed and its references in the
        // design updated. No "Acquire\"" may remain, yet AcquireCount stays.
        check.check(generated && !header.exists() && renamed.contains("Collect::execute") && renamed.contains("AcquireCount")
                && renamed.contains("_Collect_H_") && text.contains("<rt-action name=\"Collect\"")
                && text.contains("rt-action-name-ref=\"Collect\"") && !text.contains("Acquire\""),
                "action renamed with its references and source files: " + renamed);
    }

    private void checkSearches(final FesaEditor editor, final FesaXMLTableTreeViewer viewer) throws Exception {
        // The search box is found by its hint text.
        Text search = ui(() -> searchBox(viewer, Message.SEARCH_ELEMENT));
        Object found = ui(() -> {
            // Setting the text selects the first match within the same UI call, so the selection
            // is read right after.
            search.setText("GetAcquisition");
            return ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        });
        check.check(found instanceof Attr && "GetAcquisition".equals(((Attr) found).getValue()),
                "design search selects the matching node: " + found);

        String selected = ui(() -> {
            // The caret is moved to 0 so that the command has to select the search text again.
            search.setSelection(0);
            // the source page is shown
            CTabFolder folder = (CTabFolder) viewer.getControl().getParent().getParent();
            // setSelection sends no event, so Selection is fired with the item for the editor to
            // switch to its source page.
            folder.setSelection(1);
            Event event = new Event();
            event.item = folder.getItem(1);
            folder.notifyListeners(SWT.Selection, event);
            boolean source = editor.getSelectedPage() instanceof StructuredTextEditor;
            page.activate(editor);
            PlatformUI.getWorkbench().getService(IHandlerService.class)
                    .executeCommand("cern.fesa.plugin.commands.activateDesignSearch", null);
            // The expected "true false GetAcquisition" means the source page was shown, then the
            // command brought back the design page and selected the search text.
            return source + " " + (editor.getSelectedPage() instanceof StructuredTextEditor) + " "
                    + search.getSelectionText();
        });
        check.check("true false GetAcquisition".equals(selected), "design search activated by its command: " + selected);

        // Without an internal browser, the failure is reported and the browser steps are skipped.
        boolean browser = ui(() -> PlatformUI.getWorkbench().getBrowserSupport().isInternalWebBrowserAvailable());
        check.check(browser, "internal browser of the wiki search and the context documentation (WebKit)");
        if (!browser) {
            return;
        }
        run(() -> {
            Text wiki = searchBox(viewer, Message.SEARCH_FESAWIKI);
            wiki.setText("timing");
            Event enter = new Event();
            // Key code 13 is carriage return, sent as KeyUp to the wiki search box.
            enter.keyCode = 13;
            wiki.notifyListeners(SWT.KeyUp, enter);
        });
        String url = WorkbenchCheck.browserUrl("search=timing");
        check.check(url.contains("FESA/WebSearch?search=timing"), "wiki search opened in the browser view: " + url);
    }

    /** Selecting a node shows its documentation page; so does the "Show Documentation" command. */
    private void checkDocumentation(final FesaXMLTableTreeViewer viewer) throws Exception {
        // The test design's Setting property is used as the node whose documentation is shown.
        Element property = element(viewer, "setting-property", "Setting");
        // the browser view emptied first: the page of the wiki search may still be loading
        Callable<Browser> browser = () -> find(page.getWorkbenchWindow().getShell(), Browser.class, b -> true).get(0);
        run(() -> browser.call().setUrl("about:blank"));
        waitFor(() -> ui(() -> "about:blank".equals(browser.call().getUrl())));
        run(() -> {
            page.activate(page.getActiveEditor());
            viewer.setSelection(new StructuredSelection(property), true);
        });
        // The anchor is the element's position-free XPath pattern after design-doc.html#.
        String anchor = "design-doc.html#" + XmlUtils.xPathMatcher(property);
        String url = WorkbenchCheck.browserUrl(anchor);
        check.check(url.endsWith(anchor), "context documentation of the selected node: " + url);

        // The browser is emptied again, so the URL read next can only come from the command.
        run(() -> {
            browser.call().setUrl("about:blank");
            PlatformUI.getWorkbench().getService(IHandlerService.class)
                    .executeCommand("cern.fesa.plugin.commands.showHelp", null);
        });
        url = WorkbenchCheck.browserUrl(anchor);
        check.check(url.endsWith(anchor), "documentation shown by its command: " + url);
    }

    /** Selects the node in the tree, shows the context menu and selects its item. */
    private void runNodeAction(final FesaXMLTableTreeViewer viewer, final Node node, final String label)
            throws Exception {
        run(() -> {
            // The node is selected first so that the menu is built for it. The Show event fills
            // the menu's items, and Hide afterwards ends it as a real menu would.
            viewer.setSelection(new StructuredSelection(node), true);
            Menu menu = viewer.getControl().getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            MenuItem item = Arrays.stream(menu.getItems()).filter(i -> label.equals(i.getText())).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no node action " + label));
            item.notifyListeners(SWT.Selection, new Event());
            menu.notifyListeners(SWT.Hide, new Event());
        });
    }

    private void pressToolItem(final FesaXMLTableTreeViewer viewer, final Class<?> action) throws Exception {
        // The first toolbar under the viewer's parent is used. The item pressed is the one whose
        // data is an ActionContributionItem holding an action of the given class.
        run(() -> Arrays.stream(find(viewer.getControl().getParent(), ToolBar.class, b -> true).get(0).getItems())
                .filter(i -> i.getData() instanceof ActionContributionItem
                        && action.isInstance(((ActionContributionItem) i.getData()).getAction()))
                .findFirst().orElseThrow().notifyListeners(SWT.Selection, new Event()));
    }

    /** Runs what opens a modal wizard later on the UI thread, and waits for its dialog. */
    private WizardDialog openWizard(final Part opener) throws Exception {
        // The opener runs later through asyncExec because the modal wizard would hold a
        // synchronous UI call until it closes. An exception from the opener cannot reach the
        // caller, so it is reported as a failed check.
        Display.getDefault().asyncExec(() -> {
            try {
                opener.run();
            } catch (Exception e) {
                check.check(false, "opening a wizard: " + e);
            }
        });
        WizardDialog[] dialog = new WizardDialog[1];
        // A JFace dialog's shell holds the dialog as its data; the first WizardDialog found is
        // returned within about 20 seconds.
        waitFor(() -> (dialog[0] = ui(() -> (WizardDialog) Arrays.stream(Display.getDefault().getShells())
                .map(Shell::getData).filter(d -> d instanceof WizardDialog).findFirst().orElse(null))) != null);
        // If no wizard appears, this throws with "no wizard opened".
        return Objects.requireNonNull(dialog[0], "no wizard opened");
    }

    /** Fills the texts of the current page of the wizard in their order. */
    private static void fill(final WizardDialog dialog, final String... texts) {
        // Search-style fields are skipped, so the texts go to the page's form fields in widget
        // tree order.
        List<Text> fields = find((Composite) dialog.getCurrentPage().getControl(), Text.class,
                t -> (t.getStyle() & SWT.SEARCH) == 0);
        // More texts than fields makes get throw.
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
    }

    /** Fills the texts of the current page of the wizard in their order, and presses Finish. */
    private void finish(final WizardDialog dialog, final String... texts) throws Exception {
        run(() -> {
            fill(dialog, texts);
            Button button = find(dialog.getShell(), Button.class,
                    b -> Integer.valueOf(IDialogConstants.FINISH_ID).equals(b.getData())).get(0);
            // A disabled Finish closes the dialog before throwing, so no modal wizard is left for
            // later steps; the page's error message goes into the exception.
            if (!button.isEnabled()) {
                String error = dialog.getCurrentPage().getErrorMessage();
                dialog.close();
                throw new IllegalStateException("wizard cannot finish: " + error);
            }
            button.notifyListeners(SWT.Selection, new Event());
        });
    }

    /** Whether a label of the status line shows the image. */
    private boolean statusImage(final ImageDescriptor descriptor) {
        // An image is made from the descriptor only to read its pixel bytes, then disposed.
        Image shown = descriptor.createImage();
        byte[] expected = shown.getImageData().data;
        shown.dispose();
        // The result is true when any label in the window has an image with the same pixel bytes.
        return !find(page.getWorkbenchWindow().getShell(), Label.class, l -> {
            Image image = l.getImage();
            return image != null && !image.isDisposed() && Arrays.equals(expected, image.getImageData().data);
        }).isEmpty();
    }

    private static Text searchBox(final FesaXMLTableTreeViewer viewer, final Message hint) {
        // The box is matched by its hint message, taken from Messages.
        return find(viewer.getControl().getParent(), Text.class, t -> Messages.get(hint).equals(t.getMessage())).get(0);
    }

    /**
     * The search is depth-first with each parent before its children, and the control itself is
     * included when it matches.
     */
    private static <T> List<T> find(final Control control, final Class<T> type, final Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(control) && filter.test(type.cast(control))) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                found.addAll(find(child, type, filter));
            }
        }
        return found;
    }

    private static String source(final FesaXMLTableTreeViewer viewer) throws Exception {
        // The text is that of the editor's structured document, unsaved edits included.
        return ui(() -> ((IDOMDocument) viewer.getInput()).getModel().getStructuredDocument().get());
    }

    private static Element element(final FesaXMLTableTreeViewer viewer, final String tag, final String name)
            throws Exception {
        return ui(() -> {
            // The first element with this tag and name attribute is returned; if there is none,
            // this throws.
            NodeList list = ((Document) viewer.getInput()).getElementsByTagName(tag);
            for (int i = 0; i < list.getLength(); i++) {
                if (name.equals(((Element) list.item(i)).getAttribute("name"))) {
                    return (Element) list.item(i);
                }
            }
            throw new IllegalStateException("no " + tag + " " + name);
        });
    }

    private static void runJob(final BaseJob job) throws Exception {
        job.schedule();
        job.join();
        if (!job.getResult().isOK()) {
            throw new IllegalStateException(job.getName() + ": " + job.getFailures());
        }
    }

    /**
     * The condition is tried up to 100 times, 200 ms apart, about 20 seconds. The result is false
     * on timeout, and the condition's exceptions pass through.
     */
    private static boolean waitFor(final Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    /**
     * Unlike Runnable, this interface lets UI steps throw checked exceptions.
     */
    private interface Part {
        void run() throws Exception;
    }

    /**
     * The part runs on the UI thread through ui; null is returned because ui expects a value.
     */
    private static void run(final Part part) throws Exception {
        ui(() -> {
            part.run();
            return null;
        });
    }
}
