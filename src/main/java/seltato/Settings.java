package seltato;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The program's settings: the priority properties (e.g. from the command line) win over the
 * properties source.
 */
public class Settings {

	private final PropertySource defaults;
	private final Properties priority;

	public Settings(PropertySource defaults, Properties priority) {
		this.defaults = defaults;
		this.priority = priority;
	}

	/** @return the value of the key, or def when neither layer sets it */
	private String get(String key, String def) {
		String v = priority == null ? null : priority.getProperty(key);
		return v != null ? v.trim() : defaults.getProperty(key, def);
	}

	/** Loads a properties file (UTF-8) into the lower layer; the priority properties still win. */
	public void load(byte[] propertiesFile) throws IOException {
		defaults.props.load(new InputStreamReader(new ByteArrayInputStream(propertiesFile), StandardCharsets.UTF_8));
	}

	public String getLanguage() {
		return get("language", "de");
	}

	public String getCountry() {
		return get("country", "DE");
	}

	/** The SecRouter port, or -1 when none is configured. */
	public int getPort() {
		return getInt("port", -1);
	}

	/** @return the host, or the configured SecRouter host when it is null */
	public String resolveHost(String host) {
		return host != null ? host : get("host", "localhost");
	}

	/** The resource or file name of trusted SecRouter certificate i, or null after the last. */
	public String getTrustedCertificate(int i) {
		return get("trustedCertificate." + i, null);
	}

	/** The AES key length in bits for encryption: 128, 192 or 256. */
	public int getKeyLength() {
		return getInt("keyLength", 256);
	}

	/** The data folder; by default .secauthenticator in the user's home. */
	public String getDataDir() {
		return get("dataDir", System.getProperty("user.home") + java.io.File.separator + ".secauthenticator");
	}

	private int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key, Integer.toString(def)).trim());
		} catch (NumberFormatException e) {
			Logger.warn("Setting " + key + " is no number: " + e.getMessage());
			return def;
		}
	}

	/** Milliseconds between two OCSP requests to the BNetzA. */
	public long getMinBnetzaInterval() {
		return getInt("ocsp.minBnetzaInterval", 0);
	}

	/** Milliseconds an OCSP URL is skipped after its connection failed. */
	public long getRetryDelay() {
		return getInt("ocsp.retryDelay", 60000);
	}

	public int getMaxResponseSize() {
		return getInt("ocsp.maxResponseSize", 65536);
	}

	/** True: OCSP by HTTP GET, else POST. */
	public boolean isUseGet() {
		return getBoolean("ocsp.useGet", false);
	}

	/** Seconds an OCSP response may be older than the check date; 0 or less: not checked. */
	public int getTimeTolerance() {
		return getInt("ocsp.timeTolerance", 30);
	}

	private Color getColor(String key, String def) {
		try {
			return Color.decode(get(key, def).trim());
		} catch (NumberFormatException e) {
			Logger.warn("Setting " + key + " is no colour: " + e.getMessage());
			return Color.decode(def);
		}
	}

	private boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(get(key, Boolean.toString(def)).trim());
	}

	/** The font named by the key (e.g. "Dialog-BOLD-12"), or def. */
	public Font getFont(String key, Font def) {
		String name = get(key, null);
		return name == null ? def : Font.decode(name);
	}

	public Color getBackgroundColor() {
		return getColor("ui.background", "#FFFFFF");
	}

	public Color getForegroundColor() {
		return getColor("ui.foreground", "#000000");
	}

	public Color getBorderColor() {
		return getColor("ui.border", "#808080");
	}

	public int getHeaderHeight() {
		return getInt("ui.headerHeight", 60);
	}

	public boolean hasHeaderBar() {
		return getBoolean("ui.headerBar", false);
	}

	public Color getHeaderBarColor() {
		return getColor("ui.headerBarColor", "#003366");
	}

	public boolean hasBottomBar() {
		return getBoolean("ui.bottomBar", false);
	}

	public Color getBottomBarColor() {
		return getColor("ui.bottomBarColor", "#003366");
	}

	public boolean hasMessageLabel() {
		return getBoolean("ui.messageLabel", false);
	}

	public Color getMessageBackground() {
		return getColor("ui.messageBackground", "#FFFFFF");
	}

	public Color getMessageForeground() {
		return getColor("ui.messageForeground", "#000000");
	}

	public int getMessageHeight() {
		return getInt("ui.messageHeight", 24);
	}
}
