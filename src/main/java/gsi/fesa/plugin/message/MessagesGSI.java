/*
 * Looks up localized text from three resource bundles, one each for general messages, error
 * messages and free-form custom keys. Keys are enum names or raw strings, and a missing key is
 * logged and returned as an empty string.
 */
package gsi.fesa.plugin.message;

import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains helper methods to accessing messages in a resource bundle(s) belonging to the GSI-specific customization.
 */
public class MessagesGSI extends Messages {
	private static final Logger LOGGER = LoggerFactory.getLogger(MessagesGSI.class);

	private static final String MESSAGE_BUNDLE = "messagesGSI";
	private static final String ERROR_MESSAGE_BUNDLE = "errorMessages";
	private static final String CUSTOM_MESSAGE_BUNDLE = "customMessages";

	/**
	 * These stay null until setLocale runs. getError and getCustomMessage rely on that call having
	 * happened first, while get loads its own bundle.
	 */
	private static ResourceBundle messages;
	private static ResourceBundle errorMessages;
	private static ResourceBundle customMessages;

	public static void setLocale(final Locale locale) {

		LOGGER.debug("Setting {} locale", locale.getDisplayLanguage());
		messages = ResourceBundle.getBundle(MESSAGE_BUNDLE, locale);
		errorMessages = ResourceBundle.getBundle(ERROR_MESSAGE_BUNDLE, locale);
		customMessages = ResourceBundle.getBundle(CUSTOM_MESSAGE_BUNDLE, locale);
	}

	/**
	 * Retrieve a resource for the given MessageGSI.
	 */
	public static String get(final MessageGSI message) {

		LOGGER.debug("Setting {} locale", Locale.ENGLISH.getDisplayLanguage());
		// On every call, the message bundle is reloaded for English, replacing whatever setLocale
		// loaded. So get always answers from the English bundle.
		messages = ResourceBundle.getBundle(MESSAGE_BUNDLE, Locale.ENGLISH);
		try {
			return messages.getString(message.name());
		} catch (final MissingResourceException ex) {
			LOGGER.error(ex.getMessage());
			// A missing key never throws to the caller. For example, an unmapped constant shows as
			// an empty label in the UI.
			return "";
		}
	}

	/**
	 * Retrieve a resource for the given ErrorMessage.
	 */
	public static String getError(final ErrorMessage errorMessage) {
		try {
			return errorMessages.getString(errorMessage.name());
		} catch (final MissingResourceException ex) {
			LOGGER.error(ex.getMessage());
			return "";
		}
	}

	/**
	 * Retrieve a custom message.
	 */
	public static String getCustomMessage(final String customMessageKey) {
		try {
			return customMessages.getString(customMessageKey);
		} catch (final MissingResourceException ex) {
			LOGGER.error(ex.getMessage());
			return "";
		}
	}
}
