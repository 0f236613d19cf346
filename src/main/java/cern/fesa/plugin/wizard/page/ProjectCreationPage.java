package cern.fesa.plugin.wizard.page;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * The wizard page to get the project name and the repository sharing option when creating a new FESA project.
 */

public class ProjectCreationPage extends WizardPage implements Listener
{
    /** The repository manager. */
    private static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator.getService(RepositoryManager.class);

    /** The new project name text box. */
    private Text textBox;

    /** The share in repository checkbox. */
    private Button shareInRepository;

    /** Set to true if the repository check should be skipped. */
    private boolean skipRepositoryCheck;

    /** The type of the project. */
    private final ProjectType type;

    /**
     * Constructor.
     * 
     * @param type the project type
     */
    public ProjectCreationPage(final ProjectType type)
    {
        // The title string is also used as the page name.
        super(Messages.get(Message.NEW_PROJECT_TITLE));
        setTitle(Messages.get(Message.NEW_PROJECT_TITLE));
        skipRepositoryCheck = false;
        // The repository is connected once per page. If that fails, repository lookups are skipped
        // for the rest of the page's life, and the page stays usable.
        try
        {
            REPOSITORY_MANAGER.connect();
        } catch (FesaException e)
        {
            skipRepositoryCheck = true;
        }
        this.type = type;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(final Composite parent)
    {
        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);
        GridLayout layout = new GridLayout(2, false);
        container.setLayout(layout);

        // The project name label.
        Label label = new Label(container, SWT.NULL);
        label.setText(Messages.get(Message.PROJECT_NAME));

        // The project name text box.
        textBox = new Text(container, SWT.BORDER);
        // The label text is kept as the box's data so that error messages can name the field.
        textBox.setData(label.getText());
        textBox.setFocus();
        GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        textBox.setLayoutData(dataLayout);
        textBox.addListener(SWT.Modify, this);

        // The repository checkbox
        shareInRepository = new Button(container, SWT.CHECK);
        shareInRepository.setText(Messages.get(Message.SHARE_IN_REPOSITORY));
        shareInRepository.setSelection(false);
        dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        dataLayout.horizontalSpan = 2;
        shareInRepository.setLayoutData(dataLayout);
        shareInRepository.addListener(SWT.Selection, this);

        // No Modify event has fired yet for the empty box, so the page starts incomplete with the
        // empty-name error.
        setErrorMessage(Messages.getError(ErrorMessage.NAME_EMPTY, label.getText()));
        setPageComplete(false);
    }

    /**
     * Returns the project name.
     * 
     * @return the project name
     */
    public String getProjectName()
    {
        return textBox.getText();
    }

    /**
     * Returns true if the project is to be checked-in in the repository when created.
     * 
     * @return true if the project is to be checked-in in the repository when created
     */
    public boolean isProjectShared()
    {
        return shareInRepository.getSelection();
    }

    /**
     * Returns true if the repository contains the given project; on a repository error the repository check is
     * skipped from then on.
     * 
     * @param name the name of the project
     * @return true, if repository contains project
     */
    private boolean repositoryContainsProject(final String name)
    {
        try
        {
            // A repository error here also turns the check off. Returning false lets the following
            // branch show the "unchecked repository" warning in the same pass when sharing is
            // selected.
            return REPOSITORY_MANAGER.doesProjectExist(name, type);
        } catch (FesaException e)
        {
            skipRepositoryCheck = true;
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    public void handleEvent(final Event event)
    {
        if (event.widget == textBox)
        {
            // Check name validity
            String label = (String) textBox.getData();
            String name = textBox.getText();
            // Earlier messages are cleared and the page is marked complete. Each failing check
            // below then sets its own error and marks the page incomplete.
            setErrorMessage(null);
            setMessage(null, DialogPage.WARNING);
            setPageComplete(true);
            // Check project name syntax
            FesaProjectCreator.ProjectNameError error = FesaProjectCreator.validateProjectName(name, type);
            // The order is: name syntax, then workspace, then repository. The repository is only
            // queried for names that are well-formed and not already in the workspace.
            if (error == FesaProjectCreator.ProjectNameError.NAME_EMPTY)
            {
                setErrorMessage(Messages.getError(ErrorMessage.NAME_EMPTY, label));
                setPageComplete(false);
            } else if (error == FesaProjectCreator.ProjectNameError.NAME_TOO_LONG)
            {
                setErrorMessage(Messages.getError(ErrorMessage.NAME_TOO_LONG, label));
                setPageComplete(false);
            } else if (error == FesaProjectCreator.ProjectNameError.NAME_FORMAT_ERROR)
            {
                setErrorMessage(Messages.getError(ErrorMessage.NAME_INCORRECT, label, "[A-Z][A-Za-z0-9_]*"));
                setPageComplete(false);
            } else if (PluginUtils.workspaceContainsProject(name))
            {
                setErrorMessage(Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_WORKSPACE, name));
                setPageComplete(false);
            } else
            // Check repository validity and project name existence
            
            // If the repository check is not skipped and the project exists in the repository
            if (!skipRepositoryCheck && repositoryContainsProject(name))
            {
                // If the project is shared
                if (shareInRepository.getSelection())
                {
                    setErrorMessage(Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_REPO, name));
                    setPageComplete(false);
                }
                // If the project is not shared
                else
                {
                    setMessage(Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_REPO, name), DialogPage.WARNING);
                }

            }
            // If the repository check cannot be performed but the project should be shared
            else if (skipRepositoryCheck && shareInRepository.getSelection())
            {
                setMessage(Messages.getError(ErrorMessage.PROJECT_NAME_UNCHECKED_REPO), DialogPage.WARNING);
            }

        }
        // Project repository shared
        else if (event.widget == shareInRepository)
        {
            // The text is set to its current value so the name checks run again with the new
            // checkbox state.
            textBox.setText(textBox.getText());
        }
    }

}
