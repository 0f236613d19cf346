package cern.fesa.plugin.message;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class formats various messages to show in the plugin.
 * 
 */
public class Messages {
    private static final Logger LOGGER = LoggerFactory.getLogger(Messages.class);

    /**
     * Regex for a literal "{}". The braces are escaped because replaceFirst reads its first
     * argument as a pattern.
     */
    private static final String PLACE_HOLDER = "\\{\\}";

    private static final String MESSAGE_BUNDLE = "messages";
    private static final String ERROR_MESSAGE_BUNDLE = "errorMessages";
    private static final String CUSTOM_MESSAGE_BUNDLE = "customMessages";

    /**
     * These stay null until setLocale runs, so setLocale must be called before any getter.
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
     * Returns the translation for the given message key.
     * 
     * @param message
     *            The key in messages.properties
     * @param params
     *            Parameters to replace
     * @return translation for the key or an empty string if key is missing
     */
    public static String get(Message message, final String... params) {
        try {
            return replaceParams(messages.getString(message.name()), params);
        } catch (MissingResourceException e) {
            LOGGER.error(e.getMessage());
            return "";
        }
    }

    /**
     * Returns the error message that corresponds to the error code.
     * 
     * @param errorMessage
     *            The key in errorMessages.properties
     * @param params
     *            Parameters to replace
     * @return The message that corresponds to the error code. If the error code is not defined inside the properties file, it will return empty.
     */
    public static String getError(final ErrorMessage errorMessage, final String... params) {
        try {
            return replaceParams(errorMessages.getString(errorMessage.name()), params);
        } catch (MissingResourceException e) {
            LOGGER.error(e.getMessage());
            return "";
        }
    }

    /**
     * Returns the message identified by the key.
     * 
     * The message keys are defined inside the customMessages.properties file.
     *
     * @param customMessageKey The key.
     * @param params Parameters to replace
     * @return The message identified by the key. If the key is not defined inside the properties file, it will return empty.
     */
    public static String getCustomMessage(final String customMessageKey, final String... params) {
        try {
            return replaceParams(customMessages.getString(customMessageKey), params);
        } catch (MissingResourceException e) {
            LOGGER.error(e.getMessage());
            return "";
        }
    }

    /**
     * Fills "{}" placeholders left to right, one per parameter. Extra parameters are ignored, and
     * unmatched placeholders stay as "{}". For example, "Path {} not in {}" with ("a") gives "Path
     * a not in {}".
     */
    private static String replaceParams(final String string, final String... params) {
        String result = string;
        for (final String param : params) {
            // quoteReplacement makes "$" and "\" in a parameter appear literally instead of being
            // read as group references.
            result = result.replaceFirst(PLACE_HOLDER, Matcher.quoteReplacement(param));
        }
        return result;
    }

}
