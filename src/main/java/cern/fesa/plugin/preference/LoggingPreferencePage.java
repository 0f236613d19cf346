/*
 * Builds the logging preference page, which sets the log4j root level, the log file directory and
 * whether the console is brought to front. The level is stored as an index into LOG_LEVELS, and
 * getlLevel maps that index to a log4j Level, so the two must keep the same order. performOk
 * refuses a path that is not an existing directory. Otherwise it saves the three keys, applies the
 * level to the root logger and points the appender named by APPENDER_ID at a file in that
 * directory. performDefaults only resets the widgets.
 */
package cern.fesa.plugin.preference;

import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page to configure the logging.
 */
public class LoggingPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/** The log levels supported by the plugin */
	public static final String[] LOG_LEVELS = { "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "OFF" };

	/** The default log level index **/
	public static final int DEFAULT_LOG_LEVEL_INDEX = 3; // INFO

	/** The default directory of the log file */
	public static final String DEFAULT_LOG_DIRECTORY = System.getProperty("user.home") + "/.logs/fesa-plugin";

	/** See {@link IPreferenceStore} */
	public static final String LOG_LEVEL = "fesaLog.level"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String LOG_DIRECTORY = "fesaLog.directory"; //$NON-NLS-1$

	/** See {@link IPreferenceStore} */
	public static final String BRING_CONSOLE_TO_FRONT = "CONSOLE_TO_FRONT"; //$NON-NLS-1$

	/**
	 * Serves both as the appender name looked up on the logger and as the log file's base name,
	 * giving FesaPlugin.log.
	 */
	private static final String APPENDER_ID = "FesaPlugin";
	private static final String LOG_EXTENSION = ".log";

	private Combo logLevel;
	private Text logDirectory;
	private Button consoleToFront;

	/**
	 * Ctor
	 */
	public LoggingPreferencePage() {
		// nothing to do here
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Messages.get(Message.LOGGING_PREFERENCE_PAGE_DESCRIPTION));
	}

	@Override
	protected Control createContents(Composite parent) {
		IPreferenceStore prefs = getPreferenceStore();
		Composite container = new Composite(parent, SWT.NONE);
		GridData dataLayout;
		// Three columns hold a label, a field and a Browse button. The combo spans two columns
		// because it has no button.
		GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);
		//
		Label level = new Label(container, SWT.NONE);
		level.setText(Messages.get(Message.LOG_LEVEL));
		//
		logLevel = new Combo(container, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
		logLevel.setItems(LOG_LEVELS);
		// The stored integer is used directly as the combo index. An unset key without a default
		// reads as 0 and selects FATAL, and SWT ignores out-of-range indices, leaving nothing
		// selected.
		logLevel.select(prefs.getInt(LOG_LEVEL));
		dataLayout = new GridData();
		dataLayout.horizontalSpan = 2;
		logLevel.setLayoutData(dataLayout);
		//
		Label directory = new Label(container, SWT.NONE);
		directory.setText(Messages.get(Message.LOG_DIRECTORY));
		//
		logDirectory = new Text(container, SWT.BORDER);
		// Unlike the framework page, the directory is not checked while typing. It is checked only
		// in performOk.
		logDirectory.setText(prefs.getString(LOG_DIRECTORY));
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		logDirectory.setLayoutData(dataLayout);
		//
		Button browse = new Button(container, SWT.PUSH);
		browse.setText(Messages.get(Message.BROWSE));
		browse.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				DirectoryDialog dirDialog = new DirectoryDialog(getShell());
				String path = dirDialog.open();
				// The dialog returns null when cancelled
				if (path != null) {
					logDirectory.setText(path);
				}
			}
		});
		//
		consoleToFront = new Button(container, SWT.CHECK);
		consoleToFront.setText(Messages.get(Message.BRING_CONSOLE_TO_FRONT));
		dataLayout = new GridData(SWT.FILL, SWT.TOP, true, false);
		dataLayout.horizontalSpan = 3;
		consoleToFront.setLayoutData(dataLayout);
		// The checkbox spans all three columns so that it sits on its own row.
		consoleToFront.setSelection(prefs.getBoolean(BRING_CONSOLE_TO_FRONT));

		return container;
	}

	@Override
	public boolean performOk() {
		IPreferenceStore prefs = getPreferenceStore();
		// With nothing selected this is -1, which getlLevel maps to OFF through its final else
		// branch.
		int levelIndex = logLevel.getSelectionIndex();
		File logDir = new File(logDirectory.getText());

		if (!logDir.isDirectory()) {
			setErrorMessage(Messages.getError(ErrorMessage.INVALID_PATH, logDir.getAbsolutePath()));
			// Returning false keeps the page open and saves nothing, including the level and
			// checkbox.
			return false;
		} else {
			prefs.setValue(LOG_LEVEL, levelIndex);
			// The absolute path is stored, so a relative entry is saved resolved against the
			// working directory.
			prefs.setValue(LOG_DIRECTORY, logDir.getAbsolutePath());
			prefs.setValue(BRING_CONSOLE_TO_FRONT, consoleToFront.getSelection());

			Logger root = LogManager.getRootLogger();
			// The level takes effect immediately on the root logger as well as being stored.
			root.setLevel(getlLevel(levelIndex));
			configureLogDirectory(root, logDir);
			return true;
		}
	}

	@Override
	protected void performDefaults() {
		// Index 3 is INFO in LOG_LEVELS. These values reach the store only when OK succeeds.
		logLevel.select(DEFAULT_LOG_LEVEL_INDEX);
		logDirectory.setText(DEFAULT_LOG_DIRECTORY);
		consoleToFront.setSelection(true);
	}

	/**
	 * Retrieve the {@link Level} matching with the selection of the combobox.
	 * 
	 * @param levelIndex
	 *            - The index of the selected item.
	 * @return The corresponding {@link Level}
	 */
	public static Level getlLevel(int levelIndex) {
		// The branches follow LOG_LEVELS order, so index 6 and any unmatched value, such as -1,
		// fall through to OFF.
		if (levelIndex == 0) {
			return Level.FATAL;
		} else if (levelIndex == 1) {
			return Level.ERROR;
		} else if (levelIndex == 2) {
			return Level.WARN;
		} else if (levelIndex == 3) {
			return Level.INFO;
		} else if (levelIndex == 4) {
			return Level.DEBUG;
		} else if (levelIndex == 5) {
			return Level.TRACE;
		} else {
			return Level.OFF;
		}
	}

	/**
	 * Update the absolute filename of the log appender used by the plugin.
	 * 
	 * @param logger
	 *            - The {@link Logger}
	 * @param logDir
	 *            - The root directory of the log directory
	 */
	public static void configureLogDirectory(Logger logger, File logDir) {
		// The directory is checked again because this public method can be called without going
		// through performOk's check.
		if (logDir.isDirectory()) {
			// Know which Appender to update
			File logFile = new File(logDir, APPENDER_ID + LOG_EXTENSION);
			// The logger must carry an appender registered under APPENDER_ID that is a
			// FileAppender. Any other appenders on it are left unchanged.
			FileAppender logAppender = (FileAppender) logger.getAppender(APPENDER_ID);
			logAppender.setFile(logFile.getAbsolutePath());
			// In log4j, setFile only records the name; activateOptions closes the old file and
			// opens the new one.
			logAppender.activateOptions();
		} else {
			// The failure is reported through the same logger, so it goes to whichever file its
			// appender still uses.
			logger.error("Could not configure logger appender with path: " + logDir);
		}
	}
}
