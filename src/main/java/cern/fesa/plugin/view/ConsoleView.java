/*
 * Routes log4j events into an Eclipse message console named "FESA Console", coloring each message
 * by its level. initialize reads the bring-to-front preference and listens for changes to it, then
 * queues a UI-thread task that reads the error and warning colors and the font from the current
 * theme and listens for later theme changes. append hands each event to the display thread, which
 * finds or creates the console through findFesaConsole, prints the message and may raise the
 * console view. Until that queued theme task has run, both colors are null, so messages print in
 * the default color.
 */
package cern.fesa.plugin.view;

import cern.fesa.plugin.core.Activator;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

/**
 * This class is responsible of outputting log messages in the FESA console view.
 */
public class ConsoleView extends ConsoleAppender {

	private static final String CONSOLE_FONT_ID = "cern.fesa.plugin.console.font";
	private static final String CONSOLE_ERROR_COLOR_ID = "cern.fesa.plugin.console.error.color";
	private static final String CONSOLE_WARNING_COLOR_ID = "cern.fesa.plugin.console.warning.color";

	private boolean bringToTop;
	
	private Color errorColor;
	private Color warningColor;
	
	
	public ConsoleView() {
		// findFesaConsole matches consoles by this inherited appender name, so changing it makes a
		// separate console.
		name = "FESA Console";
	}

	/**
	 * Until this runs, bringToTop stays false and the colors stay null, so the console view is
	 * never raised and no message is colored.
	 */
	public void initialize() {
		final IPreferenceStore prefs = Activator.getDefault()
				.getPreferenceStore();
		bringToTop = prefs.getBoolean("CONSOLE_TO_FRONT");
		prefs.addPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				final String prop = event.getProperty();
				
				if(prop.equals("CONSOLE_TO_FRONT")) {
					bringToTop = (boolean)event.getNewValue();
				}
			}
		});
		
		/*
		 * PropertyChangeListener to handle color and font changes.
		 */
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IThemeManager themeManager = workbench.getThemeManager();
				ITheme currentTheme = themeManager.getCurrentTheme();
				
				// Console Color and font preference properties
				currentTheme.addPropertyChangeListener(new IPropertyChangeListener() {

					@Override
					public void propertyChange(PropertyChangeEvent event) {
						final String propertyName = event.getProperty();
						
						// set the color in the current registry
						if(propertyName.equals(CONSOLE_ERROR_COLOR_ID)) {
							// The event source is the registry that fired the change, so the new
							// color is read from it.
							ColorRegistry colorRegistry = (ColorRegistry) event.getSource();
							errorColor = colorRegistry.get(CONSOLE_ERROR_COLOR_ID);
						} 
						// modify the fonts in the console view
						else if(propertyName.equals(CONSOLE_FONT_ID)) {
							FontRegistry fontRegistry = (FontRegistry) event.getSource();
							findFesaConsole().setFont(fontRegistry.get(CONSOLE_FONT_ID));
						}
					}					
				});
				
				// Colors used for error and warning messages
				ColorRegistry colorRegistry = currentTheme.getColorRegistry();
				errorColor = colorRegistry.get(CONSOLE_ERROR_COLOR_ID);
				warningColor = colorRegistry.get(CONSOLE_WARNING_COLOR_ID);
				
				// Set the console font
				FontRegistry fontRegistry = currentTheme.getFontRegistry();
				findFesaConsole().setFont(fontRegistry.get(CONSOLE_FONT_ID));
			}
		});
	}

	@Override
	public void append(final LoggingEvent event) {
		// The appender may be called from any thread, so all console work is deferred to the
		// display thread.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				MessageConsole fesaConsole = findFesaConsole();
				// Events with a null message print nothing, though the console is still looked up
				// or created first.
				if (event != null && event.getMessage() != null) {
					// Print the message to the console view
					MessageConsoleStream stream = fesaConsole.newMessageStream();
					Level messageLevel = event.getLevel();

					if (messageLevel == Level.ERROR
							|| messageLevel == Level.FATAL) {
						stream.setColor(errorColor);
					} else if (messageLevel == Level.WARN) {
						stream.setColor(warningColor);
					} else {
						// A null color makes the stream use the console's default foreground.
						stream.setColor(null);
					}

					stream.println(event.getMessage().toString());

					// Bring the console view to front
					IWorkbench workbench = PlatformUI.getWorkbench();
					IWorkbenchWindow window = null;
					IWorkbenchPage activePage = null;
					IConsoleView view = null;

					if (workbench != null) {
						window = workbench.getActiveWorkbenchWindow();
					}

					if (window != null) {
						activePage = window.getActivePage();
					}

					if (activePage != null) {
						view = (IConsoleView) activePage
								.findView(IConsoleConstants.ID_CONSOLE_VIEW);

						// The console view is only raised if it is already part of the page; it is
						// never opened here.
						if (view != null && bringToTop) {
							activePage.bringToTop(view);
							view.display(fesaConsole);
						}
					}
				}
			}
		});
	}


	/**
	 * To get the console associated to the FESA plugin
	 * 
	 * @return the FESA console or create one if this console
	 *         does not exist
	 */
	private MessageConsole findFesaConsole() {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		
		// The first console whose name matches is returned, cast to MessageConsole.
		for (int i = 0; i < existing.length; i++) {
			if (name.equals(existing[i].getName()))
				return (MessageConsole) existing[i];
		}
		
		// no console found, so create a new one
		MessageConsole myConsole = new MessageConsole(name, null);
		// Registering the new console lets later calls find it by name instead of creating
		// another.
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}
}
