/*
 * Shows the generated HTML documentation that matches the active FESA editor and jumps to the
 * entry for the selected XML node. execute takes the active editor and its current selection.
 * showDocumentation picks the design, deployment or instantiation document by editor type and the
 * entity's FESA version, then builds an anchor from the selected node. openUrl turns the file into
 * a URL and opens it in a browser titled by WEB_BROWSER_TITLE. The handler keeps the last opened
 * node across calls.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.DeployUnitEditor;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.editor.SubsetClassEditor;
import cern.fesa.plugin.editor.SubsetDeployUnitEditor;
import cern.fesa.plugin.editor.SubsetInstanceEditor;
import cern.fesa.plugin.handler.BaseHandler;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * The goal of this class is to display the documentation related to the
 * selected row in an editor or in a dedicated web browser.
 */
public class ShowHelpHandler extends BaseHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(ShowHelpHandler.class);
	private static final String DESIGN_CLASS_DOC = "design/docgen/html/design-doc.html";
	private static final String DEPLOY_UNIT_DOC = "deployment/docgen/html/deployment-doc.html";
	private static final String INSTANTIATION_CLASS_DOC = "instantiation/docgen/html/instantiation-doc.html";

	/**
	 * Last node whose documentation was opened; selecting the same node again opens nothing, while
	 * an empty selection opens the page top without resetting this field.
	 */
	private Node currentSelection;
	private final String WEB_BROWSER_TITLE = "FESA Documentation";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart currentEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

		if (currentEditor != null) {
			// The active editor is cast to FesaEditor, so this command expects a FESA editor to be
			// in front.
			showDocumentation((FesaEditor) currentEditor, currentEditor.getEditorSite().getSelectionProvider().getSelection());
		}

		return null;
	}

	private void showDocumentation(final FesaEditor editor, final ISelection selection) {
		if (editor == null || selection == null) {
			return;
		}

		File htmlDoc = null;
		try {
			Version fesaVersion = editor.getFesaEntity().getFesaVersion();
			// Subset editors share the document of their base kind; any other FesaEditor leaves
			// htmlDoc null.
			if (editor instanceof DesignClassEditor || editor instanceof SubsetClassEditor) {
				htmlDoc = ResourceLocator.getInstance().getModelResource(DESIGN_CLASS_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
			} else if (editor instanceof DeployUnitEditor || editor instanceof SubsetDeployUnitEditor) {
				htmlDoc = ResourceLocator.getInstance().getModelResource(DEPLOY_UNIT_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
			} else if (editor instanceof InstantiationClassEditor || editor instanceof SubsetInstanceEditor) {
				htmlDoc = ResourceLocator.getInstance().getModelResource(INSTANTIATION_CLASS_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
			}
		} catch (FesaException e) {
			LOGGER.info("HTML documentation not found", e);
		}

		if (htmlDoc == null) {
			return;
		}

		if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
			IStructuredSelection ts = (IStructuredSelection) selection;
			Object o = ts.getFirstElement();
			if (o instanceof Node) {
				Node newSelection = ((Node) o);
				// Identity comparison: only a different node object triggers a new page load.
				if (currentSelection != newSelection) {
					currentSelection = newSelection;
					try {
						openUrl(htmlDoc, XmlUtils.xPathMatcher(newSelection));
					} catch (IllegalStateException e) {
						LOGGER.debug("No matcher for node", e);
					}
				}
			}
		} else if (selection.isEmpty()) {
			openUrl(htmlDoc, "");
		}
	}

	private void openUrl(File file, String tag) {
		try {
			// An empty tag means no anchor; otherwise, for file /d/x.html and tag t, the URL
			// becomes file:/d/x.html#t.
			if (tag.isEmpty()) {
				PluginUtils.openUrl(file.toURI().toURL().toExternalForm(), WEB_BROWSER_TITLE);
			} else {
				PluginUtils.openUrl(file.toURI().toURL() + "#" + tag, WEB_BROWSER_TITLE);
			}
		} catch (MalformedURLException e) {
			LOGGER.error("Could not build URL for file {}", file);
		}
	}

}
