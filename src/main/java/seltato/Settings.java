package seltato;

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
		return Boolean.parseBoolean(get("ocsp.useGet", "false").trim());
	}

	/** Seconds an OCSP response may be older than the check date; 0 or less: not checked. */
	public int getTimeTolerance() {
		return getInt("ocsp.timeTolerance", 30);
	}
}
