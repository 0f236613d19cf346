package cern.fesa.plugin.wizard.page;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.NewClassProjectWizard;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page listing the design-class templates of the chosen FESA version as radio buttons, plus a
 * "Custom" choice backed by a file path.
 */
public class DesignClassTemplatePage extends WizardPage implements Listener {
	private static final Logger LOGGER = LoggerFactory.getLogger(DesignClassTemplatePage.class);

	private Composite templates;
	private Text customTemplatePath;
	private Button customTemplateBrowse;

	private Button customSelection;
	
	private Button selectedButton;
	
	private Button automaticDUCreation;
	
	public boolean getAutomaticDUCreation(){
		return automaticDUCreation.getSelection();
	}
	
	/**
	 * Constructor
	 */
	public DesignClassTemplatePage() {
		super(Messages.get(Message.SELECT_TEMPLATE_TITLE));
		setTitle(Messages.get(Message.SELECT_TEMPLATE_TITLE));
		setDescription(Messages.get(Message.SELECT_TEMPLATE_DESCRIPTION));
	}

	@Override
	public void setVisible(boolean visible) {
		// Templates are rebuilt each time the page is shown, so a version changed on the version
		// page takes effect, and the previous choice is lost. The cast fails unless the wizard is
		// a NewClassProjectWizard.
		if (visible) {
			NewClassProjectWizard wizard = (NewClassProjectWizard) getWizard();
			VersionSelectionPage versionSelectionPage = (VersionSelectionPage) wizard
					.getPage(Messages.get(Message.SELECT_VERSION_TITLE));
			try {
				Version fesaVersion = versionSelectionPage.getFesaVersion();
				displayTemplates(fesaVersion);
			} catch (FesaException e) {
				LOGGER.error("Could not get templates: {}", e.getMessage());
			}
		}
		super.setVisible(visible);
	}

	/**
	 * 
	 * @param fesaVersion version in which the templates need to be displayed
	 */
	public void displayTemplates(Version fesaVersion) {
		try {
			// dispose of any old templates (buttons) in the templates composite object
			for (Control template : templates.getChildren()) {
				template.dispose();
			}
			// The old buttons were just disposed. If the version has no templates, this stays null
			// and getTemplate falls back to a direct lookup.
			selectedButton = null;
			List<FesaDocument> templateDocuments = ResourceLocator.getInstance()
					.getDesignClassTemplates(fesaVersion);
			for (int i = 0; i < templateDocuments.size(); ++i) {  
				final FesaDocument template = templateDocuments.get(i);
				Button templateButton = new Button(templates, SWT.RADIO); 
				templateButton.setText(FileUtils.getNameWithoutExtension(template));
				templateButton.setData(template);	
				templateButton.addListener(SWT.Selection, this);
				// select one of the templates by default
				if(i == 0){
					// The first template is preselected, so the page is complete without any user
					// action.
					templateButton.setSelection(true);
					selectedButton = templateButton;
				}
			}
			// select this when custom template path is used
			customSelection = new Button(templates, SWT.RADIO);			
			customSelection.setText("Custom");
			customSelection.addListener(SWT.Selection, this);
			templates.pack();
			templates.getParent().layout();
			// Custom is never selected after a rebuild, so its path field and browse button are
			// disabled again.
			customTemplatePath.setEnabled(false);
			customTemplateBrowse.setEnabled(false);
			setErrorMessage(null);
			setPageComplete(true);
		} catch (FesaException e) {
			// When the templates cannot be loaded, the error is shown and Next/Finish stay blocked
			// until a later rebuild succeeds.
			setErrorMessage(e.getMessage());
			setPageComplete(false);
		}
	}

	@Override
	public void createControl(Composite parent) {
		// Initiate the composite that will hold the main display panel
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);	

		// Add a composite panel, inside this panel will add a list of radio 
		// buttons (one button = one type of template file)
		templates = new Composite(container, SWT.NONE);
		layout = new GridLayout(1, false);
		templates.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		gridData.horizontalSpan = 2;
		templates.setLayoutData(gridData);
		
		// Add a text field that can display file path and that will also enable a designer to
		// select a custom template when he wants to create something specific
		try {
			customTemplatePath = new Text(container, SWT.BORDER | SWT.SINGLE);
			gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			customTemplatePath.setLayoutData(gridData);
			customTemplateBrowse = new Button(container, SWT.PUSH);
			customTemplateBrowse.setText(Messages.get(Message.BROWSE));
			customTemplatePath.addListener(SWT.Modify, this);
			customTemplateBrowse.addListener(SWT.Selection, this);
			customTemplatePath.setEnabled(false);
			customTemplateBrowse.setEnabled(false);
			
			// add a checkbox to select if the designer wants to create the DU project 
			// automatically after the wizard or later
			automaticDUCreation = new Button(container, SWT.CHECK);
			automaticDUCreation.setText("Create default deploy-unit project");
		} catch (Exception e) {
			setErrorMessage(e.getMessage());
		}
	}

	/**
	 * @return the chosen template, either inside the plugin or a custom one.
	 * @throws FesaException if the selected template is invalid.
	 */
	public FesaDocument getTemplate(Version fesaVersion) throws FesaException {
		// Reached before displayTemplates has run, or when it listed nothing. get(0) throws
		// IndexOutOfBoundsException if the version has no templates.
		if (selectedButton == null) {
			return ResourceLocator.getInstance()
					.getDesignClassTemplates(fesaVersion).get(0);
		}
		if (selectedButton == customSelection) {
			// The path is used as typed; its existence is checked only by
			// ensureCustomTemplateExists when the field changes.
			return new FesaDocument(customTemplatePath.getText());
		}
		return (FesaDocument) selectedButton.getData();
	}
	
	/**
	 * The page is complete only when the path names an existing regular file; directories and
	 * empty paths are rejected.
	 */
	private void ensureCustomTemplateExists(){
		File customTemplate = new File(customTemplatePath.getText());
		boolean templateExists = customTemplate.isFile();
		setPageComplete(templateExists);
		if (!templateExists) {
			setErrorMessage(Messages.getError(ErrorMessage.INVALID_FILE, customTemplate
					.getAbsolutePath()));
		} 
		else {
			setErrorMessage(null);
		}
	}

	@Override
	public void handleEvent(Event event) {
		// Trigger the custom template selection
		if (event.widget == customTemplateBrowse) {
			FileDialog fileDialog = new FileDialog(getShell());
			fileDialog.setFilterExtensions(new String[] { "*.design", "*.xml" });
			String path = fileDialog.open();
			if (path != null) {
				// setText fires Modify, which comes back through handleEvent and re-runs the
				// existence check.
				customTemplatePath.setText(path);
			}
		}
		else if (event.widget == customTemplatePath) {
			ensureCustomTemplateExists();
		}
		else {
			// Remember the template radio button selected by the user
			if (!((Button) event.widget).getSelection()) {
				return;
			}
			selectedButton = (Button) event.widget;
			boolean isCustom = selectedButton == customSelection;
			customTemplatePath.setEnabled(isCustom); 
			customTemplateBrowse.setEnabled(isCustom); 
			if(isCustom) {
				ensureCustomTemplateExists();
			}
			else {
				setPageComplete(true);
				setErrorMessage(null);
			}
		}
	}
}
