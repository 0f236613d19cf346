package cern.fesa.plugin.wizard.page;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * The wizard page to set an optional template for instantiation.
 */

public class InstantiationTemplatePage extends WizardPage implements Listener
{
    /** The path where the newly created project will reside. */
    private final String duPath;

    /** The base instance validator. */
    protected static final Validator VALIDATOR = new Validator();

    /** The clone instance selected. */
    private boolean cloneInstanceSelected;

    /** The new instance button. */
    private Button newInstanceButton;

    /** The clone instance button. */
    private Button cloneInstanceButton;

    /** The base instance choice container. */
    private Composite baseInstanceChoiceContainer;

    /** The custom base instance path. */
    private Text customTemplatePath;

    /** The instance browse button. */
    private Button instanceBrowseButton;

    /**
     * Instantiates a new instantiation template page.
     * 
     * @param duPath the path where the newly created project will reside.
     */
    public InstantiationTemplatePage(final String duPath)
    {
        // The same localized string serves as both the page name and the title, and no image is
        // set.
        super(Messages.get(Message.SELECT_BASE_INSTANCE_FILE_TITLE),
                        Messages.get(Message.SELECT_BASE_INSTANCE_FILE_TITLE), null);
        setDescription(Messages.get(Message.SELECT_BASE_INSTANCE_FILE_DESCRIPTION));
        this.duPath = duPath;
    }

    @Override
    public void createControl(final Composite parent)
    {
        // Create the container for the page
        Composite container = new Composite(parent, SWT.NULL);
        // The container becomes the page control before any children are added to it.
        setControl(container);
        GridLayout layout = new GridLayout(2, false);
        container.setLayout(layout);

        // Create the base instance choice container.
        baseInstanceChoiceContainer = new Composite(container, SWT.NULL);
        layout = new GridLayout(1, false);
        baseInstanceChoiceContainer.setLayout(layout);
        GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        gridData.horizontalSpan = 2;
        baseInstanceChoiceContainer.setLayoutData(gridData);

        // The custom path text box.
        customTemplatePath = new Text(container, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        customTemplatePath.setLayoutData(gridData);

        // The browse button.
        instanceBrowseButton = new Button(container, SWT.PUSH);
        instanceBrowseButton.setText(Messages.get(Message.BROWSE));

        // Button and text box.
        customTemplatePath.addListener(SWT.Modify, this);
        instanceBrowseButton.addListener(SWT.Selection, this);
        // The path box and browse button stay disabled while "new instance", the default choice,
        // is selected.
        customTemplatePath.setEnabled(false);
        instanceBrowseButton.setEnabled(false);

        // New instance button
        newInstanceButton = new Button(baseInstanceChoiceContainer, SWT.RADIO);
        newInstanceButton.setText(Messages.get(Message.NEW_INSTANCE));
        newInstanceButton.addListener(SWT.Selection, this);
        // No setPageComplete call is made here, so the page starts complete. Creating a new
        // instance needs no template file.
        newInstanceButton.setSelection(true);

        // Clone from button.
        cloneInstanceButton = new Button(baseInstanceChoiceContainer, SWT.RADIO);
        cloneInstanceButton.setText(Messages.get(Message.CLONE_EXISTING_INSTANCE));
        cloneInstanceButton.addListener(SWT.Selection, this);
        cloneInstanceButton.setSelection(false);

        // The radio container is sized to its buttons, then the parent is laid out so the path row
        // sits below it.
        baseInstanceChoiceContainer.pack();
        baseInstanceChoiceContainer.getParent().layout();
        customTemplatePath.setEnabled(false);
        instanceBrowseButton.setEnabled(false);
    }

    /**
     * Returns the instance to clone.
     * 
     * @return the instance to clone or null if a new instance should be created.
     */
    public FesaDocument getInstanceToClone()
    {
        // The path is not checked here. A clone is returned whenever the clone option is selected,
        // so callers depend on the page having been completed.
        if (cloneInstanceSelected)
        {
            return new FesaDocument(customTemplatePath.getText());
        }
        return null;
    }

    /**
     * Check instance validity for instance cloning.
     * 
     * @param instancePath the instance path
     */
    private void checkInstanceValidity(final String instancePath)
    {
        FesaDocument instance = new FesaDocument(instancePath);
        boolean complete;
        // Existence is checked first, so the validator never runs on a missing file.
        if (!instance.exists())
        {
            setErrorMessage(Messages.getError(ErrorMessage.INVALID_PATH, instance.getAbsolutePath()));
            complete = false;
        } else if (Validator.containsError(VALIDATOR.validate(instance, false)))
        {
            setErrorMessage(Messages.getError(ErrorMessage.INVALID_FILE, instance.getAbsolutePath()));
            complete = false;
        } else
        {
            setErrorMessage(null);
            complete = true;
        }
        // Only a file that exists and validates without errors makes the page complete.
        setPageComplete(complete);
    }

    @Override
    public void handleEvent(final Event event)
    {
        // Browse button
        if (event.widget == instanceBrowseButton)
        {
            FileDialog fileDialog = new FileDialog(getShell());
            // The dialog lists only *.instance files, starting in the project's path.
            fileDialog.setFilterExtensions(new String[] {"*.instance"});
            fileDialog.setFilterPath(duPath);
            String path = fileDialog.open();
            // A cancelled dialog returns null, which leaves the current path unchanged.
            if (path != null)
            {
                // Setting the text fires the Modify listener, so a browsed file is validated the
                // same way as a typed one.
                customTemplatePath.setText(path);
            }
        }
        // Custom template path
        else if (event.widget == customTemplatePath)
        {
            checkInstanceValidity(customTemplatePath.getText());
        }
        // Button selection
        else if (event.widget == cloneInstanceButton || event.widget == newInstanceButton)
        {
            // SWT sends Selection to both the radio button being deselected and the one being
            // selected. The state is therefore read from the clone button, not from the event
            // widget.
            cloneInstanceSelected = cloneInstanceButton.getSelection();
            customTemplatePath.setEnabled(cloneInstanceSelected);
            instanceBrowseButton.setEnabled(cloneInstanceSelected);
            if (cloneInstanceSelected)
            {
                // When clone is chosen again, the path already in the box is revalidated, so a
                // stale path cannot leave the page complete.
                checkInstanceValidity(customTemplatePath.getText());
            } else
            {
                // A new instance needs no file, so the page completes and any earlier path error
                // is cleared.
                setPageComplete(true);
                setErrorMessage(null);
            }
        }
    }
}
