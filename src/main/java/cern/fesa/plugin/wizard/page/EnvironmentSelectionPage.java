/*
 * Lets the user pick a release environment from a read-only combo and applies the choice as soon
 * as it is made. The constructor reads the current environment from the release manager.
 * createControl preselects that environment's name among the names the release manager reports.
 * Every combo selection resolves the chosen name against the list passed to the constructor,
 * points the database service at that environment's database, updates the page's selected
 * environment and stores it back as the current release environment. The parent composite is black
 * while the selected environment is named "Production" and otherwise takes the background captured
 * when the controls were built.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class EnvironmentSelectionPage.
 */

public class EnvironmentSelectionPage extends WizardPage implements Listener
{
    
    /** The LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentSelectionPage.class);
    
    /** The Constant releaseManager. */
    private static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);
    
    /** The Constant DEFAULT_ENVIRONMENT_NAME. */
    private static final String DEFAULT_ENVIRONMENT_NAME = "Production";

    /** The release environment. */
    private List<ReleaseEnvironment> releaseEnvironment;

    /** The selected environment. */
    private ReleaseEnvironment selectedEnvironment;
    
    /** The db combo. */
    private Combo dbCombo;

    /**
     * Background captured from the page container in createControl, put back on the parent
     * whenever the selected environment is not the default one.
     */
    private Color defaultColor;

    /**
     * Constructor.
     * 
     * @param releaseEnvironments the release environments
     * @param job the job
     */
    public EnvironmentSelectionPage(final List<ReleaseEnvironment> releaseEnvironments, final String job)
    {
        super(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
        // Read here, before createControl runs, because the combo preselection and setColor both
        // dereference it, so it must not be null by then.
        selectedEnvironment = RELEASE_MANAGER.getCurrentReleaseEnvironment();
        setTitle(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
        setDescription(Messages.get(Message.SELECT_ENVIRONMENT_DESCRIPTION, job));
        setReleaseEnvironments(releaseEnvironments);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(final Composite parent)
    {
        Composite container = new Composite(parent, SWT.NULL);
        // Starts black; setColor below then keeps or replaces this colour depending on the
        // preselected environment.
        parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK)); 
        setControl(container);
        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);
        // Create the environment group.
        Group dbGroup = new Group(container, SWT.NULL);
        dbGroup.setText(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
        layout = new GridLayout(1, false);
        dbGroup.setLayout(layout);
        GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        dbGroup.setLayoutData(dataLayout);

        // Create the DB combo.
        dbCombo = new Combo(dbGroup, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
        // Items come from the release manager's environment list, while getSelectedEnvironment
        // matches a chosen name against the list given to the constructor.
        dbCombo.setItems(getReleaseEnvironmentNames().toArray(new String[0]));
        dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        dbCombo.setLayoutData(dataLayout);

        // Set combo default value to current environment
        dbCombo.select(dbCombo.indexOf(selectedEnvironment.getName()));
        
        // Captured before any selection so that a later non-default choice can restore it.
        setDefaultColor(container.getBackground());
        
        setColor(parent);
        // Add the listener for selection
        Listener listener = new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                try
                {
                    // Set the database environment
                    ReleaseEnvironment environment = getSelectedEnvironment();
                    // The database is switched first, so if this throws, the catch leaves
                    // selectedEnvironment and the stored current environment unchanged. A name
                    // with no match yields a null environment, which fails here and lands in the
                    // same catch.
                    ServiceLocator.getService(DataBaseManager.class).setReleaseDatabase(environment.getDatabaseEnvironment());
                    selectedEnvironment = environment;

                    // Recolour only after selectedEnvironment has changed, because setColor reads
                    // that field.
                    setColor(parent);
                    // Save the current release environment
                    RELEASE_MANAGER.setCurrentReleaseEnvironment(selectedEnvironment);
                    setPageComplete(true);

                } catch (Exception ex)
                {
                    LOGGER.error(ex.getMessage(), ex);
                    // Keeps the wizard from advancing until a later selection succeeds.
                    setPageComplete(false);
                }
            }
        };

        dbCombo.addListener(SWT.Selection, listener);
        // The page starts complete because the current environment is already preselected.
        setPageComplete(true);
    }

    /**
     * Combo selections are handled by the anonymous listener added in createControl; this method
     * does nothing.
     */
    @Override
    public void handleEvent(Event event)
    {
        // No operation
    }

    public ReleaseEnvironment getSelectedEnvironment()
    {
        // Needs a selected item; the match below compares names exactly.
        String item = dbCombo.getItem(dbCombo.getSelectionIndex());
        ReleaseEnvironment environment = null;
        // Scans the whole list, so if names repeat the last match wins, and if none match the
        // result is null.
        for (ReleaseEnvironment r : releaseEnvironment)
        {
            if (r.getName().equals(item))
            {
                environment = r;
            }
        }
        return environment;
    }

    public List<ReleaseEnvironment> getReleaseEnvironment()
    {
        return releaseEnvironment;
    }

    public void setReleaseEnvironments(final List<ReleaseEnvironment> releaseEnvironments)
    {
        this.releaseEnvironment = releaseEnvironments;
    }

    public Color getDefaultColor()
    {
        return defaultColor;
    }

    public void setDefaultColor(Color defaultColor)
    {
        this.defaultColor = defaultColor;
    }

    /**
     * Returns the name of the release environments.
     * 
     * @return the name of the release environments.
     */
    private List<String> getReleaseEnvironmentNames()
    {
        List<ReleaseEnvironment> envs = ServiceLocator.getService(ReleaseManager.class).getReleaseEnvironments();
        List<String> envNames = new ArrayList<String>();
        for (ReleaseEnvironment env : envs)
        {
            envNames.add(env.getName());
        }
        return envNames;
    }

    private void setColor(final Composite parent)
    {
        // Example: selecting "Production" paints the parent black, and any other name restores
        // defaultColor.
        if (selectedEnvironment.getName().equals(DEFAULT_ENVIRONMENT_NAME))
        {
            parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        } else
        {
            parent.setBackground(defaultColor);
        }
    }
}
