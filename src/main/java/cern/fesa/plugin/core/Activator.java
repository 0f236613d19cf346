package cern.fesa.plugin.core;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.plugin.errorreporting.AutomaticErrorReporting;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.preference.BuildPreferencePage;
import cern.fesa.plugin.preference.FrameworkPreferencePage;
import cern.fesa.plugin.preference.LoggingPreferencePage;
import cern.fesa.plugin.view.ConsoleView;
import cern.fesa.utils.service.ServiceLocator;
import gsi.fesa.plugin.message.MessagesGSI;

import java.io.File;
import java.util.Locale;

import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.eclipse.epp.logging.aeri.core.ErrorReporting;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator of the FESA plug-in: it prepares the services, the messages, the logging and the settings stored in
 * the preferences before any job of the plug-in runs.
 */
public class Activator extends AbstractUIPlugin {

    /** The id of the plug-in */
    public static final String PLUGIN_ID = "fesa.plugin.ui";

    private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class);

    /** The appender of the log file, named as {@link LoggingPreferencePage} expects it */
    private static final String FILE_APPENDER = "FesaPlugin";
    private static final String LOG_PATTERN = "%d{ISO8601} %-5p [%t] %c{1} - %m%n";

    private static Activator plugin;

    @Override
    public void start(final BundleContext context) throws Exception {
        // The services are built from the definitions in this plug-in, with its classes
        ServiceLocator.setClassLoader(Activator.class.getClassLoader());
        super.start(context);
        plugin = this;
        Messages.setLocale(Locale.getDefault());
        MessagesGSI.setLocale(Locale.getDefault());
        // Logging is set up before the preferences are applied, so the local-resources message of
        // applyPreferences reaches the log file and console.
        configureLogging();
        applyPreferences();
        registerErrorReporting();
        // the deploy-unit projects of the workspace
        ServiceLocator.getService(DeployUnitFinder.class).findLocalDeployUnitProjects();
        LOGGER.info("FESA plug-in {} started", getBundle().getVersion());
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        // getDefault returns null as soon as stopping begins.
        plugin = null;
        // Shutting log4j down first flushes and closes the log file and the console appender while
        // the services still exist.
        LogManager.shutdown();
        ServiceLocator.clear();
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     * 
     * @return the plug-in, or null before it started
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Sends the log of the plug-in to the file FesaPlugin.log of the log directory and to the FESA console, at the
     * level of the preferences.
     */
    private void configureLogging() {
        IPreferenceStore prefs = getPreferenceStore();
        org.apache.log4j.Logger root = LogManager.getRootLogger();
        // An unset LOG_LEVEL reads as 0 from the preference store.
        root.setLevel(LoggingPreferencePage.getlLevel(prefs.getInt(LoggingPreferencePage.LOG_LEVEL)));

        File logDirectory = new File(prefs.getString(LoggingPreferencePage.LOG_DIRECTORY));
        // The result of mkdirs is ignored; an existing directory or a failure to create it both go
        // unnoticed here.
        logDirectory.mkdirs();
        FileAppender logFile = new FileAppender();
        // The name lets LoggingPreferencePage find this appender on the root logger again.
        logFile.setName(FILE_APPENDER);
        logFile.setLayout(new PatternLayout(LOG_PATTERN));
        root.addAppender(logFile);
        LoggingPreferencePage.configureLogDirectory(root, logDirectory);

        root.addAppender(ServiceLocator.getService(ConsoleView.class));
    }

    /**
     * Applies the settings stored in the preferences to the services: the expert parameters, the local framework and
     * the number of build threads.
     */
    private void applyPreferences() {
        IPreferenceStore prefs = getPreferenceStore();
        // Keys with no stored value or default read as false, and the string keys below read as
        // "".
        LabParameters.DONT_CHECK_REPOSITORY = prefs.getBoolean("DONT_CHECK_REPOSITORY");
        LabParameters.DONT_GENERATE_SOURCES = prefs.getBoolean("DONT_GENERATE_SOURCES");
        LabParameters.DONT_COMPILE_SOURCES = prefs.getBoolean("DONT_COMPILE_SOURCES");
        LabParameters.USE_RT_FUNCTIONALITY_ON_FEC = prefs.getBoolean("PREF_USE_RT_FUNCTIONALITY_ON_FEC");
        LabParameters.EXPORT_TO_DATABASE = prefs.getBoolean("EXPORT_TO_DATABASE");
        LabParameters.ALLOW_INVALID_CLASS_TEMPLATES = prefs.getBoolean("ALLOW_INVALID_CLASS_TEMPLATES");
        LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE = prefs.getBoolean("FORMAT_DESIGN_DOCUMENTS_ON_SAVE");
        LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = prefs.getBoolean("VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL");
        LabParameters.VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS = prefs.getBoolean("VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS");
        LabParameters.VALIDATION_RESULTS_ON_FESA_CONSOLE = prefs.getBoolean("VALIDATION_RESULTS_ON_FESA_CONSOLE");
        LabParameters.INSTALL_COMMAND = prefs.getString("INSTALL_COMMAND");
        LabParameters.INSTALL_GROUP = prefs.getString("INSTALL_GROUP");

        String localResources = prefs.getString(FrameworkPreferencePage.LOCAL_RESPOURCES_PATH);
        // The local framework location changes only when the option is on and a path is given;
        // otherwise the ResourceLocator keeps its default.
        if (prefs.getBoolean(FrameworkPreferencePage.LOCAL_RESOURCES) && !localResources.isEmpty()) {
            ResourceLocator.getInstance().setLocalBaseResourcesLocation(localResources);
            LOGGER.info("Using the local FESA framework resources in {}", localResources);
        }

        // An unset thread count reads as 0 and is passed on as such.
        ServiceLocator.getService(BuildManager.class).setNumberOfThreads(
                prefs.getInt(BuildPreferencePage.NB_BUILD_THREADS));
    }

    /**
     * Hands the errors of the plug-in to the automatic error reporting.
     */
    private void registerErrorReporting() {
        ErrorReporting.register(new AutomaticErrorReporting());
    }
}
