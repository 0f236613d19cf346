/*
 * Registers the default value of every plugin preference in the plugin's preference store, so that
 * a key with no user-set value reads back this default. Boolean flags, editor colors, resource and
 * framework settings, the build thread count, and logging and console settings are covered. The
 * colors and the log directory come from constants on other preference pages, and the thread count
 * comes from the build manager service.
 */
package cern.fesa.plugin.preference;

import cern.fesa.control.build.BuildManager;
import cern.fesa.plugin.core.Activator;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.RGB;

/**
 * <code>PreferenceInitializer</code> initializes all preferences.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

    /**
     * Initializes default preferences.
     */
    @Override
    public void initializeDefaultPreferences() {
        // Defaults are set on the plugin's own store, and setDefault leaves any value the user has
        // already stored untouched.
        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();

        RGB dflt;

        // Default value saving and opening.
        prefs.setDefault("VALIDATE_ON_SAVE", true);
        prefs.setDefault("VALIDATE_ON_OPEN", false);

        // Default colors.
        dflt = EditorPreferencePage.DEFAULT_EDITABLE;
        // Each color is stored as three integer keys, one per RGB component, so code reading a
        // color must combine its _R, _G and _B keys again.
        prefs.setDefault("XML_EDITOR_COLOR_EDITABLE_R", dflt.red);
        prefs.setDefault("XML_EDITOR_COLOR_EDITABLE_G", dflt.green);
        prefs.setDefault("XML_EDITOR_COLOR_EDITABLE_B", dflt.blue);

        dflt = EditorPreferencePage.DEFAULT_CONTENT;
        prefs.setDefault("XML_EDITOR_COLOR_CONTENT_R", dflt.red);
        prefs.setDefault("XML_EDITOR_COLOR_CONTENT_G", dflt.green);
        prefs.setDefault("XML_EDITOR_COLOR_CONTENT_B", dflt.blue);

        // Default documentation.
        prefs.setDefault("DISPLAY_DOCUMENTATION", Boolean.TRUE);
        prefs.setDefault("DOCUMENTATION_TO_FRONT", Boolean.FALSE);

        // Default generation path.
        prefs.setDefault("SHOW_GENERATED", Boolean.FALSE);

        // Default local framework settings.
        prefs.setDefault("IS_LOCAL_FRAMEWORK", Boolean.FALSE);

        // Default local resources settings.
        prefs.setDefault("fesaResources", "");
        prefs.setDefault("IS_LOCAL_RESOURCES", Boolean.FALSE);
        prefs.setDefault("fesaReloadResources", Boolean.FALSE);

        // Default number of build threads.
        BuildManager buildManager = ServiceLocator.getService(BuildManager.class);
        // The thread count default is taken from the build manager when defaults are initialized,
        // so that service must already be registered with the locator.
        prefs.setDefault("NB_BUILD_THREADS", buildManager.getDefaultNumberOfThreads());

        // Default log level and directory.
        prefs.setDefault("fesaLog.level", 3);
        prefs.setDefault("fesaLog.directory", LoggingPreferencePage.DEFAULT_LOG_DIRECTORY);

        // Default console settings.
        prefs.setDefault("CONSOLE_TO_FRONT", true);
    }
}
