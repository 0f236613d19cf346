/*
 * Builds the expert preferences page, whose check boxes and text fields are backed by the
 * plug-in's preference store. createContents reads each literal key to set a widget's initial
 * state. performOk writes the same keys back and copies every value into the static LabParameters
 * fields. performDefaults resets the widgets and those fields without touching the store. The
 * installation-command group appears only for admin users, so its two text fields exist only then,
 * and every later use checks isAdmin again.
 */
package gsi.fesa.plugin.preference;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.plugin.core.Activator;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.message.MessageGSI;
import gsi.fesa.plugin.message.MessagesGSI;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the expert preferences page of FESA.
 * Note that these preferences often do not reflect recommended practices.
 * They're intended for special cases.
 * 
 */
public class ExpertPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExpertPreferencesPage.class);

	/**
	 * Obtained once from the service locator when the class loads. Its isAdmin answer decides
	 * whether the installation group is built, saved and reset.
	 */
	private static final LabUtils LAB_UTILS = ServiceLocator.getService(LabUtils.class);

	/** To tell that the repository should not be checked. */
	private Button dontCheckRepository;

	/** To tell that source files should not be generated. */
	private Button dontGenerateSources;

	/** To tell that source files should not be compiled. */
	private Button dontCompileSources;

	/** To configure the usage of the RT functionality on the FEC. */
	private Button useRTFunctionality;

	/** To tell that the released files should be exported to the database. */
	private Button exportToDatabase;

	/** To define the installation command. */
	private Text installationCommand;

	/** To define the Linux user group used for the installation. */
	private Text installationGroup;

	/** To allow the usage of invalid class templates. */
	private Button allowInvalidClassTemplates;

	/** To format the designs during the save. */
	private Button formatDesignDocumentsOnSave;

	/** To configure the behavior of the XML design validation: in development, apply the same rules as in operational. */
	private Button validationDevelopmentLikeOperational;

	/** To configure the behavior of the Eclipse Problems list: switch the problem list to empty for each validation. */
	private Button validationEmptyEclipseProblemsLists;

	/** To configure the behavior of the XML design validation: display the results in the FESA Console. */
	private Button validationResultsOnFESAConsole;

	@Override
	public void init(final IWorkbench workbench) {
		// Uses the core plug-in's store, so values saved here are the same entries other parts of
		// the plug-in read through the Activator.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());

		// set description
		setDescription(MessagesGSI.get(MessageGSI.EXPERT_PREFERENCE_PAGE_DESCRIPTION));
	}

	@Override
	protected Control createContents(final Composite parent) {
		// getBoolean yields false for a key with no stored or default value, so an unset option
		// starts unchecked.
		final IPreferenceStore prefs = getPreferenceStore();

		final Composite container = new Composite(parent, SWT.NONE);
		// A single column stacks the groups vertically. The layout variable is reused for each
		// group because an SWT layout must not be shared between composites.
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		// Options during delivery.
		final Group deliveryGroup = new Group(container, SWT.NONE);
		deliveryGroup.setText(MessagesGSI.get(MessageGSI.EXPERT_PREFERENCES_DELIVERY_OPTIONS));
		// Fills the available width and grabs extra horizontal space, but keeps its natural height
		// at the top of the cell.
		deliveryGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		layout = new GridLayout(1, false);
		deliveryGroup.setLayout(layout);

		dontCheckRepository = new Button(deliveryGroup, SWT.CHECK);
		dontCheckRepository.setText(MessagesGSI.get(MessageGSI.DONT_CHECK_REPOSITORY));
		// Key strings here are literals that must match exactly the ones written in performOk and
		// read elsewhere. A typo in either place would silently give a separate setting.
		dontCheckRepository.setSelection(prefs.getBoolean("DONT_CHECK_REPOSITORY"));

		dontGenerateSources = new Button(deliveryGroup, SWT.CHECK);
		dontGenerateSources.setText(MessagesGSI.get(MessageGSI.DONT_GENERATE_SOURCE_CODE));
		dontGenerateSources.setSelection(prefs.getBoolean("DONT_GENERATE_SOURCES"));

		dontCompileSources = new Button(deliveryGroup, SWT.CHECK);
		dontCompileSources.setText(MessagesGSI.get(MessageGSI.DONT_COMPILE_SOURCE_CODE));
		dontCompileSources.setSelection(prefs.getBoolean("DONT_COMPILE_SOURCES"));

		useRTFunctionality = new Button(deliveryGroup, SWT.CHECK);
		useRTFunctionality.setText(MessagesGSI.get(MessageGSI.USE_RT_FUNCTIONALITY_ON_FEC));
		// The RT option is loaded and saved like the others, but it is not among the options that
		// trigger the warning in performOk.
		useRTFunctionality.setSelection(prefs.getBoolean("PREF_USE_RT_FUNCTIONALITY_ON_FEC"));

		exportToDatabase = new Button(deliveryGroup, SWT.CHECK);
		exportToDatabase.setText(MessagesGSI.get(MessageGSI.EXPORT_TO_DATABASE));
		exportToDatabase.setSelection(prefs.getBoolean("EXPORT_TO_DATABASE"));

		// Options during post-delivery installation. To only be displayed for users with admin rights.
		if (LAB_UTILS.isAdmin()) {
			// Created only for admins. For other users installationCommand and installationGroup
			// remain null.
			final Group installGroup = new Group(container, SWT.NONE);
			installGroup.setText(MessagesGSI.get(MessageGSI.EXPERT_PREFERENCES_DELIVERY_INSTALL_OPTIONS));
			installGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

			layout = new GridLayout(1, false);
			installGroup.setLayout(layout);

			// getString returns an empty string for an unset key. In that case the field shows the
			// built-in command, which is the same value performOk and performDefaults fall back
			// to.
			String text = prefs.getString("INSTALL_COMMAND");
			if (text.isEmpty()) {
				// fall back to the default installation command
				text = "install -m 664 -g fesa";
			}
			final Label installationCommandLabel = new Label(installGroup, SWT.NONE);
			installationCommandLabel.setText(MessagesGSI.get(MessageGSI.FESA_INSTALL_CMD));
			// A one-line bordered field. Its text is saved as-is, with no check on its content.
			installationCommand = new Text(installGroup, SWT.SINGLE | SWT.BORDER);
			installationCommand.setText(text);

			// The same empty-value fallback applies to the group name, defaulting to the value
			// also used in the installation command.
			text = prefs.getString("INSTALL_GROUP");
			if (text.isEmpty()) {
				// fall back to the default FESA group
				text = "fesa";
			}
			final Label installationGroupLabel = new Label(installGroup, SWT.NONE);
			installationGroupLabel.setText(MessagesGSI.get(MessageGSI.FESA_INSTALL_GROUP));
			installationGroup = new Text(installGroup, SWT.SINGLE | SWT.BORDER);
			installationGroup.setText(text);
		}

		// Options during the class-template-based class creation.
		final Group newClassesGroup = new Group(container, SWT.NONE);
		// Holds options that affect class-template-based class creation and formatting of design
		// documents on save.
		newClassesGroup.setText(MessagesGSI.get(MessageGSI.EXPERT_PREFERENCES_CLASS_CREATION_OPTIONS));
		newClassesGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		layout = new GridLayout(1, false);
		newClassesGroup.setLayout(layout);

		allowInvalidClassTemplates = new Button(newClassesGroup, SWT.CHECK);
		allowInvalidClassTemplates.setText(MessagesGSI.get(MessageGSI.ALLOW_INVALID_CLASS_TEMPLATES));
		allowInvalidClassTemplates.setSelection(prefs.getBoolean("ALLOW_INVALID_CLASS_TEMPLATES"));

		formatDesignDocumentsOnSave = new Button(newClassesGroup, SWT.CHECK);
		formatDesignDocumentsOnSave.setText(MessagesGSI.get(MessageGSI.FORMAT_DESIGN_DOCUMENTS_ON_SAVE));
		formatDesignDocumentsOnSave.setSelection(prefs.getBoolean("FORMAT_DESIGN_DOCUMENTS_ON_SAVE"));

		// Validation options
		final Group validationGroup = new Group(container, SWT.NONE);
		// This title is a literal rather than a bundle lookup, so it stays in English whatever the
		// message bundle holds.
		validationGroup.setText("Validation");
		validationGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		layout = new GridLayout(1, false);
		validationGroup.setLayout(layout);

		// The three validation options below are independent booleans stored under their own keys.
		validationDevelopmentLikeOperational = new Button(validationGroup, SWT.CHECK);
		validationDevelopmentLikeOperational.setText(MessagesGSI.get(MessageGSI.EXPERT_PREFERENCES_VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL));
		validationDevelopmentLikeOperational.setSelection(prefs.getBoolean("VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL"));

		validationEmptyEclipseProblemsLists = new Button(validationGroup, SWT.CHECK);
		validationEmptyEclipseProblemsLists.setText(MessagesGSI.get(MessageGSI.EXPERT_PREFERENCES_VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS));
		validationEmptyEclipseProblemsLists.setSelection(prefs.getBoolean("VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS"));

		validationResultsOnFESAConsole = new Button(validationGroup, SWT.CHECK);
		validationResultsOnFESAConsole.setText(MessagesGSI.get(MessageGSI.EXPERT_PREFERENCES_VALIDATION_RESULTS_ON_FESA_CONSOLE));
		validationResultsOnFESAConsole.setSelection(prefs.getBoolean("VALIDATION_RESULTS_ON_FESA_CONSOLE"));

		return null;
	}

	@Override
	public boolean performOk() {
		final IPreferenceStore prefs = getPreferenceStore();

		// Only these four options raise the warning. The dialog is informational: after it is
		// dismissed, every value is still saved.
		if (dontCheckRepository.getSelection()
				||
				dontGenerateSources.getSelection()
				||
				dontCompileSources.getSelection()
				||
				exportToDatabase.getSelection()) {
			MessageDialog
					.openWarning(
							getShell(),
							"Warning",
							"Please note that using those settings may severely affect the behavior of the FESA plug-in.\n"
									+ "This may not be wise.\n"
									+ "The proper functionality is not guaranteed.\n"
									+ "You have been warned.");
		}
		// Writes all ten boolean options to the store under the same keys createContents read.
		prefs.setValue("DONT_CHECK_REPOSITORY", dontCheckRepository.getSelection());
		prefs.setValue("DONT_GENERATE_SOURCES", dontGenerateSources.getSelection());
		prefs.setValue("DONT_COMPILE_SOURCES", dontCompileSources.getSelection());
		prefs.setValue("PREF_USE_RT_FUNCTIONALITY_ON_FEC", useRTFunctionality.getSelection());
		prefs.setValue("EXPORT_TO_DATABASE", exportToDatabase.getSelection());
		prefs.setValue("ALLOW_INVALID_CLASS_TEMPLATES", allowInvalidClassTemplates.getSelection());
		prefs.setValue("FORMAT_DESIGN_DOCUMENTS_ON_SAVE", formatDesignDocumentsOnSave.getSelection());
		prefs.setValue("VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL", validationDevelopmentLikeOperational.getSelection());
		prefs.setValue("VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS", validationEmptyEclipseProblemsLists.getSelection());
		prefs.setValue("VALIDATION_RESULTS_ON_FESA_CONSOLE", validationResultsOnFESAConsole.getSelection());

		// update LabParameters settings too and log them
		LabParameters.DONT_CHECK_REPOSITORY = dontCheckRepository.getSelection();
		// Copies each saved value into the static LabParameters fields, so code reading those
		// fields sees the new settings.
		LabParameters.DONT_GENERATE_SOURCES = dontGenerateSources.getSelection();
		LabParameters.DONT_COMPILE_SOURCES = dontCompileSources.getSelection();
		LabParameters.USE_RT_FUNCTIONALITY_ON_FEC = useRTFunctionality.getSelection();
		LabParameters.EXPORT_TO_DATABASE = exportToDatabase.getSelection();
		LabParameters.ALLOW_INVALID_CLASS_TEMPLATES = allowInvalidClassTemplates.getSelection();
		LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE = formatDesignDocumentsOnSave.getSelection();
		LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = validationDevelopmentLikeOperational.getSelection();
		LabParameters.VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS = validationEmptyEclipseProblemsLists.getSelection();
		LabParameters.VALIDATION_RESULTS_ON_FESA_CONSOLE = validationResultsOnFESAConsole.getSelection();

		// Each value is logged at debug level from LabParameters after assignment, so the log
		// shows what was actually set.
		LOGGER.debug("Don't check repository during delivery: " + LabParameters.DONT_CHECK_REPOSITORY);
		LOGGER.debug("Don't generate sources during delivery: " + LabParameters.DONT_GENERATE_SOURCES);
		LOGGER.debug("Don't compile sources during delivery: " + LabParameters.DONT_COMPILE_SOURCES);
		LOGGER.debug("Configure usage of RT functionality on FEC during delivery: " + LabParameters.USE_RT_FUNCTIONALITY_ON_FEC);
		LOGGER.debug("Export to database during delivery: " + LabParameters.EXPORT_TO_DATABASE);
		LOGGER.debug("Allow invalid class templates: " + LabParameters.ALLOW_INVALID_CLASS_TEMPLATES);
		LOGGER.debug("Format XML documents during save: " + LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE);
		LOGGER.debug("Validation: development = operational: " + LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL);
		LOGGER.debug("Validation: empty Eclipse Problems View: " + LabParameters.VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS);
		LOGGER.debug("Validation: display results on FESA Console: " + LabParameters.VALIDATION_RESULTS_ON_FESA_CONSOLE);

		// The text fields exist only for admins, so their values are saved only here. A
		// non-admin's LabParameters get the built-in defaults, while any stored values are left
		// unchanged.
		if (LAB_UTILS.isAdmin()) {
			prefs.setValue("INSTALL_COMMAND", installationCommand.getText());
			prefs.setValue("INSTALL_GROUP", installationGroup.getText());
			LabParameters.INSTALL_COMMAND = installationCommand.getText();
			LabParameters.INSTALL_GROUP = installationGroup.getText();
			LOGGER.debug("FESA installation command: " + LabParameters.INSTALL_COMMAND);
			LOGGER.debug("FESA Linux user group: " + LabParameters.INSTALL_GROUP);
		} else {
			LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
			LabParameters.INSTALL_GROUP = "fesa";
		}

		// Always true, so the page never blocks the preference dialog from closing.
		return true;
	}

	@Override
	protected void performDefaults() {
		// Every check box defaults to unchecked, matching what getBoolean yields for an unset key.
		dontCheckRepository.setSelection(false);
		dontGenerateSources.setSelection(false);
		dontCompileSources.setSelection(false);
		useRTFunctionality.setSelection(false);
		exportToDatabase.setSelection(false);
		allowInvalidClassTemplates.setSelection(false);
		formatDesignDocumentsOnSave.setSelection(false);
		validationDevelopmentLikeOperational.setSelection(false);
		validationEmptyEclipseProblemsLists.setSelection(false);
		validationResultsOnFESAConsole.setSelection(false);

		// LabParameters take the defaults immediately. The preference store changes only if
		// performOk runs afterwards.
		LabParameters.DONT_CHECK_REPOSITORY = false;
		LabParameters.DONT_GENERATE_SOURCES = false;
		LabParameters.DONT_COMPILE_SOURCES = false;
		LabParameters.USE_RT_FUNCTIONALITY_ON_FEC = false;
		LabParameters.EXPORT_TO_DATABASE = false;
		LabParameters.ALLOW_INVALID_CLASS_TEMPLATES = false;
		LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE = false;
		LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = false;
		LabParameters.VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS = false;
		LabParameters.VALIDATION_RESULTS_ON_FESA_CONSOLE = false;

		// Guarded because the text fields were created only for admins.
		if (LAB_UTILS.isAdmin()) {
			installationCommand.setText("install -m 664 -g fesa");
			installationGroup.setText("fesa");
		}
		// Installation defaults go into LabParameters for every user, admin or not.
		LabParameters.INSTALL_COMMAND = "install -m 664 -g fesa";
		LabParameters.INSTALL_GROUP = "fesa";
	}
}
