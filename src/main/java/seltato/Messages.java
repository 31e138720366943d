package seltato;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The message catalog: texts by numeric id, read from messages.properties (UTF-8) beside this class.
 */
public class Messages {

	private static final Properties texts = new Properties();

	private static String language = "de";

	static {
		try (InputStream in = Messages.class.getResourceAsStream("messages.properties")) {
			texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			Logger.exception(e);
		}
	}

	/** Selects the catalog language; the program has one catalog, so the texts stay the same. */
	public static void setLanguage(String lang) {
		language = lang;
	}

	/** The text for an id, or "[id]" when the catalog has none. */
	public static String get(int id) {
		return texts.getProperty(Integer.toString(id), "[" + id + "]");
	}

	/** The text for an id with {0} replaced by arg. */
	public static String format(int id, String arg) {
		return MessageFormat.format(get(id), arg);
	}
}
