package seltato;

import java.util.logging.Level;

/**
 * The program's log: one java.util.logging logger named "seltato". None of these methods throws.
 */
public class Logger {

	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("seltato");

	public static void fatal(String msg) { log.log(Level.SEVERE, "FATAL: " + msg); }

	public static void error(String msg) { log.log(Level.SEVERE, msg); }

	public static void error(Throwable t) { exception(t); }

	public static void warn(String msg) { log.log(Level.WARNING, msg); }

	public static void warning(String msg) { warn(msg); }

	public static void notice(String msg) { log.log(Level.INFO, msg); }

	public static void info(String msg) { log.log(Level.INFO, msg); }

	public static void debug(String msg) { log.log(Level.FINE, msg); }

	public static void trace(String msg) { log.log(Level.FINER, msg); }

	public static void log(String msg) { log.log(Level.INFO, msg); }

	/**
	 * Logs with a numeric level: the lower the number, the more severe
	 * (up to 10 warning, up to 30 info, above that debug).
	 */
	public static void log(String msg, int level) {
		log.log(level <= 10 ? Level.WARNING : level <= 30 ? Level.INFO : Level.FINE, msg);
	}

	/** Logs the throwable's text alone, for failures that are expected. */
	public static void log(Throwable t) { log.log(Level.INFO, String.valueOf(t)); }

	public static void logException(Throwable t) { exception(t); }

	/** Logs a throwable with its stack trace. */
	public static void exception(Throwable t) { log.log(Level.SEVERE, String.valueOf(t), t); }
}
