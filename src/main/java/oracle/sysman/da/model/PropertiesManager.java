package oracle.sysman.da.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.utils.FileUtils;

/**
 * Holds the settings of a run: the error messages, the UI type, the output
 * directory and the session wallet of prompt values.
 */
public class PropertiesManager extends Constants {
	/**
	 * A %name% token of a command, filled from the session wallet.
	 */
	public static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");

	/**
	 * One shared instance, created on first use; getInstance is synchronized so two threads cannot
	 * create two.
	 */
	private static PropertiesManager instance = null;

	private final Properties errorMessages = new Properties();
	private final Hashtable<String, String> sessionWallet = new Hashtable<String, String>();
	private String UI_TYPE = "command_cli";

	private PropertiesManager() {
		try (InputStream in = PropertiesManager.class.getResourceAsStream("/da_errors.properties")) {
			errorMessages.load(in);
		} catch (IOException e) {
			Debug("Cannot load the error messages: " + e.getMessage());
		}
	}

	public static synchronized PropertiesManager getInstance() {
		if (instance == null)
			instance = new PropertiesManager();
		return instance;
	}

	/**
	 * Returns the message of an error code, filled with the additional
	 * information and starting with the code.
	 * 
	 * @param code
	 *            such as DA_RUN-00001
	 * @param info
	 *            values for the {0}, {1}... of the message
	 * @return the translated message
	 */
	public String getTranslatedError(String code, Object... info) {
		Debug("--BEGIN getTranslatedError code=" + code);
		// An unknown code gives an empty message, such as "DA_RUN-00001: ". MessageFormat treats
		// single quotes in a message as quoting.
		return code + ": " + MessageFormat.format(errorMessages.getProperty(code, ""), info);
	}

	/**
	 * Lists the menu files of DA_HOME/menus.
	 * 
	 * @return the canonical path of each *.xml file, mapped to its file name
	 */
	public Map<String, String> getActiveMenuList() {
		// Sorted by path; canonical keys make two paths to the same file count once.
		Map<String, String> menus = new TreeMap<String, String>();
		for (String file : FileUtils.listFilesWithinFolderByExt(new File(DA_HOME + FS + "menus"), true, ".xml")) {
			try {
				File f = new File(file);
				menus.put(f.getCanonicalPath(), f.getName());
			} catch (IOException e) {
				Debug("Skipping menu file " + file + ": " + e.getMessage());
			}
		}
		Debug("Active menus=" + menus.keySet());
		return menus;
	}

	public String getUI_TYPE() {
		return UI_TYPE;
	}

	public void setUI_TYPE(String UI_TYPE) {
		this.UI_TYPE = UI_TYPE;
	}

	/**
	 * DA_OUTPUT, else the output folder of DA_HOME.
	 */
	public String getOutputDirectory() {
		String output = getSetting("DA_OUTPUT");
		// An empty DA_OUTPUT is taken as unset.
		return output == null || output.isEmpty() ? DA_HOME + FS + "output" : output;
	}

	public void addToSessionWallet(String name, String value) {
		Debug("Wallet " + name + "=" + value);
		// A new value for the same name replaces the earlier one.
		sessionWallet.put(name, value);
	}

	/**
	 * @return the wallet value of the name, or null
	 */
	public String getProperty(String name) {
		return sessionWallet.get(name);
	}

	/**
	 * Replaces each %name% whose name has a wallet value by that value.
	 * 
	 * @param text
	 * @return the filled text
	 */
	public String updateWithPropertiesManagerValues(String text) {
		if (text == null)
			return null;
		// Names hold no % or whitespace, so "%db name%" is left as written.
		Matcher m = TOKEN.matcher(text);
		StringBuffer filled = new StringBuffer();
		while (m.find()) {
			String value = sessionWallet.get(m.group(1));
			// quoteReplacement keeps $ and \ of a value literal. Example: with db=ORCL, "echo %db%
			// %x%" becomes "echo ORCL %x%".
			m.appendReplacement(filled, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(filled);
		return filled.toString();
	}
}
