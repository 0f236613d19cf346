/*
 * Holds the lab options of the plug-in in mutable static fields that other code reads directly,
 * and load copies all twelve of them from an Eclipse preference store. Until load runs, each field
 * keeps the initial value written here.
 */
package cern.fesa.control.configuration;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Lab options of the plug-in, set from the preferences.
 */
public class LabParameters {

	public static boolean DONT_CHECK_REPOSITORY = false;
	public static boolean DONT_GENERATE_SOURCES = false;
	public static boolean DONT_COMPILE_SOURCES = false;
	public static boolean EXPORT_TO_DATABASE = false;
	public static boolean USE_RT_FUNCTIONALITY_ON_FEC = false;
	public static boolean ALLOW_INVALID_CLASS_TEMPLATES = false;
	public static boolean FORMAT_DESIGN_DOCUMENTS_ON_SAVE = false;
	public static boolean VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = false;
	public static boolean VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS = false;
	public static boolean VALIDATION_RESULTS_ON_FESA_CONSOLE = false;

	/** the command that delivers files; null until set */
	public static String INSTALL_COMMAND = null;
	/**
	 * The "fesa" group is used only until load, which replaces it with the stored string; an
	 * Eclipse preference store returns "" for a key with no stored or default value.
	 */
	public static String INSTALL_GROUP = "fesa";

	/**
	 * Sets the parameters from the stored preferences of the plug-in.
	 */
	public static void load(IPreferenceStore prefs) {
		DONT_CHECK_REPOSITORY = prefs.getBoolean("DONT_CHECK_REPOSITORY");
		DONT_GENERATE_SOURCES = prefs.getBoolean("DONT_GENERATE_SOURCES");
		DONT_COMPILE_SOURCES = prefs.getBoolean("DONT_COMPILE_SOURCES");
		EXPORT_TO_DATABASE = prefs.getBoolean("EXPORT_TO_DATABASE");
		// The preference key has a "PREF_" prefix that the field name lacks, so renaming either
		// one must keep this mapping.
		USE_RT_FUNCTIONALITY_ON_FEC = prefs.getBoolean("PREF_USE_RT_FUNCTIONALITY_ON_FEC");
		ALLOW_INVALID_CLASS_TEMPLATES = prefs.getBoolean("ALLOW_INVALID_CLASS_TEMPLATES");
		FORMAT_DESIGN_DOCUMENTS_ON_SAVE = prefs.getBoolean("FORMAT_DESIGN_DOCUMENTS_ON_SAVE");
		VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = prefs.getBoolean("VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL");
		VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS = prefs.getBoolean("VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS");
		VALIDATION_RESULTS_ON_FESA_CONSOLE = prefs.getBoolean("VALIDATION_RESULTS_ON_FESA_CONSOLE");
		// After load this is no longer null, since getString returns "" rather than null for an
		// unset key.
		INSTALL_COMMAND = prefs.getString("INSTALL_COMMAND");
		INSTALL_GROUP = prefs.getString("INSTALL_GROUP");
	}

}
