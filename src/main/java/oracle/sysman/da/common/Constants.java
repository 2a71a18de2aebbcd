package oracle.sysman.da.common;

import java.io.File;
import java.io.IOException;

import oracle.sysman.da.model.PropertiesManager;

/**
 * Common constants and the debug trace shared by the command-line classes.
 */
public class Constants {
	public static final String FS = File.separator;
	public static final String LS = System.lineSeparator();
	/**
	 * Evaluated once at class load, like DA_HOME below; later setting changes do not move them.
	 */
	public static final boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
	public static final String DA_HOME = homeDirectory();

	protected PropertiesManager propertiesManager;

	/**
	 * Reads a setting from the system properties, else from the environment.
	 * 
	 * @param name
	 *            the setting name, such as DA_OUTPUT
	 * @return the value, or null when it is set in neither
	 */
	public static String getSetting(String name) {
		String value = System.getProperty(name);
		// A system property wins over the environment, and an empty property counts as set.
		return value != null ? value : System.getenv(name);
	}

	/**
	 * DA_HOME setting, else the current folder, as an absolute canonical path.
	 */
	private static String homeDirectory() {
		String home = getSetting("DA_HOME");
		File dir = new File(home == null || home.isEmpty() ? "." : home);
		try {
			return dir.getCanonicalPath();
		} catch (IOException e) {
			// Falls back to the absolute path when resolving links fails.
			return dir.getAbsolutePath();
		}
	}

	/**
	 * Prints the text to standard error when DA_DEBUG is true.
	 * 
	 * @param text
	 */
	public void Debug(String text) {
		// Read on each call, so setting DA_DEBUG as a system property turns tracing on at run
		// time.
		if ("true".equalsIgnoreCase(getSetting("DA_DEBUG")))
			System.err.println("DEBUG: " + text);
	}
}
