package de.ei.eas2.common;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texts of the GUI and of the REST validation messages, read from the bundle de.ei.eas2.messages.
 * A language without its own bundle gets the base bundle, which is English.
 */
public class MessageFactory {
	private static final Logger logger = LoggerFactory.getLogger(MessageFactory.class);
	private static final String BUNDLE_NAME = "de.ei.eas2.messages";

	private final ResourceBundle bundle;

	/**
	 * @param lang ISO 639 language code, e.g. "en"
	 */
	public MessageFactory(String lang) {
		// The code is taken as given; null means English.
		Locale locale = lang == null ? Locale.ENGLISH : new Locale(lang);
		// The no-fallback control stops the lookup from trying the JVM default locale, so an
		// unknown language gets the base bundle and not the server's own language.
		this.bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	/**
	 * The text for key; an unknown key is logged and returned as it is.
	 */
	public String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			logger.warn("Missing message text for key '{}'", key);
			// Returning the key keeps the screen usable and points at the missing entry.
			return key;
		}
	}
}
