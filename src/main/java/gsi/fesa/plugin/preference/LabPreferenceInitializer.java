/*
 * Registers default values in the plugin's preference store, which it takes from the shared
 * Activator instance. Four boolean build and export switches start off false, the install command
 * and group get fixed strings, and two flags take their defaults from LabParameters.
 */
package gsi.fesa.plugin.preference;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.plugin.core.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Initialize default preferences.
 * 
 */
public class LabPreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();

		prefs.setDefault("DONT_CHECK_REPOSITORY", false);
		prefs.setDefault("DONT_GENERATE_SOURCES", false);
		prefs.setDefault("DONT_COMPILE_SOURCES", false);
		prefs.setDefault("EXPORT_TO_DATABASE", false);

		// INSTALL_GROUP repeats the group given with -g in INSTALL_COMMAND, and changing one
		// default does not change the other.
		prefs.setDefault("INSTALL_COMMAND",
				"install -m 664 -g fesa");
		prefs.setDefault("INSTALL_GROUP",
				"fesa");

		prefs.setDefault("ALLOW_INVALID_CLASS_TEMPLATES",
				LabParameters.ALLOW_INVALID_CLASS_TEMPLATES);
		prefs.setDefault("FORMAT_DESIGN_DOCUMENTS_ON_SAVE",
				LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE);
	}

}
