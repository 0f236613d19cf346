package cern.fesa.plugin.view;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.editor.DeployUnitEditor;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.InstantiationClassEditor;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.browser.WebBrowserView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * This class implements the browser view and its functionalities.
 */
public class BrowserView implements ISelectionListener {

	/**
	 * View id string; it must match the id this view is registered under elsewhere in the plug-in.
	 */
	public static String ID = "cern.fesa.plugin.view.browser";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BrowserView.class);

	/**
	 * Paths are relative; ResourceLocator resolves them against the model resources of the
	 * entity's FESA version.
	 */
	private static final String DESIGN_CLASS_DOC = "design/docgen/html/design-doc.html";
	private static final String DEPLOY_UNIT_DOC = "deployment/docgen/html/deployment-doc.html";
	private static final String INSTANTIATION_CLASS_DOC = "instantiation/docgen/html/instantiation-doc.html";
	
	private boolean editorLinked;
	private boolean bringToTop;
	private String welcomePageUrl;
	private Node currentSelection;
	
	private IPropertyChangeListener propListener;
	
	
	private class CustomPropertyChangeListener implements IPropertyChangeListener {
		
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			final String prop = event.getProperty();
			
			if(prop.equals("DISPLAY_DOCUMENTATION")) {
				// The new value is unboxed, so this preference must always be posted as a Boolean,
				// or a ClassCastException is thrown.
				editorLinked = (boolean)event.getNewValue();
			}
			else if(prop.equals("DOCUMENTATION_TO_FRONT")) {
				bringToTop = (boolean)event.getNewValue();
			}
		}
	};

	
	/**
	 * Public constructor that reads the documentation preferences and
	 * listens to their changes.
	 */
	public BrowserView() {
		final IPreferenceStore prefs = Activator.getDefault()
				.getPreferenceStore();
		editorLinked = prefs.getBoolean("DISPLAY_DOCUMENTATION");
		bringToTop = prefs.getBoolean("DOCUMENTATION_TO_FRONT");
		propListener = new CustomPropertyChangeListener();
		prefs.addPropertyChangeListener(propListener);
	}
	
	
    /**
	 * This method is called when there is a change in the editor selection.
	 * @param sourcepart indicates which editor is currently the source
	 * @param selection is the new selection made in the editor
	 */
	public void selectionChanged(final IWorkbenchPart sourcepart, final ISelection selection) {

		if (sourcepart == null || selection == null) {
			return;
		}
		
		// Get the active editor to display the HTML documentation
		if (sourcepart instanceof FesaEditor) {
			// Both checks run on every selection, so preference changes made through the listener
			// apply without a restart.
			if(editorLinked && PlatformUI.getWorkbench().getBrowserSupport()
					.isInternalWebBrowserAvailable()) {
				showDocumentation((FesaEditor) sourcepart, selection);
			}
		}
	}
	
	/**
	 * Setter for Property url
	 * @param welcomePageUrl
	 */
	public void setWelcomePageUrl(String welcomePageUrl) {
		this.welcomePageUrl = welcomePageUrl;
	}
	
	/**
	 * Getter for Property url
	 * @return the string
	 */
	public String getWelcomePageUrl() {
		return welcomePageUrl;
	}
	
	
	/**
	 * Starts listening to selection changes in the active workbench window and
	 * opens the welcome document in the browser view.
	 */
	public void init() {
		
		// This runs later on the UI thread. If no workbench window is active at that moment,
		// neither the selection listener nor the welcome page is set up, and there is no retry.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				final IWorkbench workbench = PlatformUI.getWorkbench();
				final IWorkbenchWindow iww = workbench
						.getActiveWorkbenchWindow();

				if (iww != null) {
					iww.getSelectionService().addSelectionListener(BrowserView.this);

					// Display the welcome HTML page
					if (workbench.getBrowserSupport().isInternalWebBrowserAvailable()) {
						// welcomePageUrl is read when the task runs, so it must be set before
						// then, not before init is called.
						openUrl(welcomePageUrl, "FESA Welcome");
					}
				}
			}
		});

	}

	/**
	 * Show the online documentation of the active editor when a selection is made in the property table
	 * 
	 * @param editor
	 *            the active FESA editor
	 * @param selection
	 *            the currently selected item in the table viewer
	 */
	private void showDocumentation(final FesaEditor editor,
			final ISelection selection) {
		if (editor == null || selection == null) {
			return;
		}

		File htmlDoc = null;

		// retrieve version
		Version fesaVersion = null;
		try {
			fesaVersion = editor.getFesaEntity().getFesaVersion();
		
			// Retrieve the proper HTML file depending on the editor type
			if (editor instanceof DesignClassEditor) {
				htmlDoc = ResourceLocator.getInstance().getModelResource(
						DESIGN_CLASS_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
			} else if (editor instanceof DeployUnitEditor) {
				htmlDoc = ResourceLocator.getInstance().getModelResource(
						DEPLOY_UNIT_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
			} else if (editor instanceof InstantiationClassEditor) {
				htmlDoc = ResourceLocator.getInstance().getModelResource(
						INSTANTIATION_CLASS_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
			} 
		} catch (final FesaException e) {
			// Missing documentation is only logged. htmlDoc stays null, and the selection is then
			// ignored.
			LOGGER.info("HTML documentation not found", e);
		}
		
		// Only the first element of a structured selection is used. Unknown editor types also
		// leave htmlDoc null.
		if (htmlDoc != null && !selection.isEmpty() && (selection instanceof IStructuredSelection)) {
			IStructuredSelection ts = ((IStructuredSelection) selection);
			Object o = ts.getFirstElement();
			
			if(o instanceof Node) {
				final Node newSelection = (Node) o;
				
				// This is an identity check. Reselecting the same Node instance does not reload
				// the page, but an equal yet distinct Node does.
				if(currentSelection != newSelection) {
					currentSelection = newSelection;
					
					try {
						// currentSelection is already updated here. A node without a matcher is
						// therefore not retried until a different node is selected.
						openUrl(htmlDoc, XmlUtils.xPathMatcher(newSelection));
					} catch(IllegalStateException e) {
						LOGGER.debug("No matcher for node", e);
					}
				}
			}
		}
	}
	
	/**
	 * Open the file f in the browser view
	 * 
	 * @param f
	 *            the file to be opened in the browser view
	 * @param tag
	 * 			  the html tag identifying an html element in the file
	 */
	private void openUrl(final File f, final String tag) {
		try {			
			// The tag becomes the URL fragment, so the browser jumps to that anchor. For example,
			// tag "x" gives ".../design-doc.html#x".
			openUrl(f.toURI().toURL() + "#" + tag, "FESA Documentation");
		} catch (final MalformedURLException e) {
			LOGGER.error("Could not get url for file {}", f);
		}
	}
	
	/**
	 * Open the url in the browser view and change the name of the view to
	 * <b>title</b>
	 * 
	 * @param url
	 *            the url
	 * @param title
	 *            the name of the browser view
	 */
	private void openUrl(final String url, final String title) {
		IWorkbenchPage activePage = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		// This is null when the browser view is not open in the page, and nothing is opened then.
		// A view with this id that is not a WebBrowserView fails the cast.
		WebBrowserView webBrowser = (WebBrowserView) activePage
				.findView("org.eclipse.ui.browser.view");
		if (webBrowser != null) {
			// A null or empty title leaves the current view name unchanged.
			if (title != null && !title.isEmpty()) {
				webBrowser.setBrowserViewName(title);
			}
			webBrowser.setURL(url);
			
			if (bringToTop) {
				activePage.bringToTop(webBrowser);
			}
		}
	}
}
