// Stand-in for the DAE host: messages from the ResourceBundles, in the request's locale.
package COM.cymelia.dae.Utilities;

import COM.cymelia.dae.System.JobParameters;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class I18N {
	public static String getMessage(String key, String bundleName) {
		return getMessage(key, bundleName, getLocale());
	}

	public static String getMessage(String key, String bundleName, Locale locale) {
		return ResourceBundle.getBundle(bundleName, locale == null ? getLocale() : locale).getString(key);
	}

	public static String formatMessage(String pattern, Locale locale, Object... args) {
		return new MessageFormat(pattern, locale == null ? getLocale() : locale).format(args);
	}

	/** The locale of the running request, or the default one. */
	public static Locale getLocale() {
		Locale locale = (Locale) JobParameters.current().getParameter("Locale");
		return locale == null ? Locale.getDefault() : locale;
	}

	public static String getLocalizedResourceAsString(String path) {
		try (InputStream in = I18N.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IOException("No resource " + path);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			ExceptionWrapper.hurl(e);
			return null;
		}
	}

	public static Collator getCollator(Locale locale) {
		return Collator.getInstance(locale == null ? getLocale() : locale);
	}
}
