package oracle.sysman.da.utils;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;

/**
 * Checks the content of menu files: their menu data and their command data.
 */
public class DaCliMenuUtil extends Constants {

	/**
	 * Checks that each file loads, has a menu title and commands, and that each
	 * command has a unique command_menu and a command_title.
	 * 
	 * @param files
	 *            the menu files
	 * @return the report, ending in "Menu data is valid: true|false"
	 */
	public StringBuilder validateMenuData(List files) {
		// valid only ever turns false; error() returns false so each check can assign it in one
		// step.
		StringBuilder rpt = new StringBuilder();
		boolean valid = true;
		for (Object file : files) {
			rpt.append("\nChecking menu data of: " + file + "\n");
			DaCliMenuObj menu = new DaCliMenuObj();
			// A file that does not load is reported and skipped, and the remaining files are still
			// checked.
			if (!menu.setupMenuFile((String) file)) {
				valid = error(rpt, "the menu file does not load");
				continue;
			}
			if (StringUtils.isEmpty(menu.getMenuTitle()))
				valid = error(rpt, "no menu_title");
			if (menu.getCommands().isEmpty())
				valid = error(rpt, "no command");
			// names is kept per file, so the same command_menu in two different files is not
			// reported.
			Set<String> names = new HashSet<String>();
			for (Object c : menu.getCommands()) {
				Hashtable<String, String> cmd = (Hashtable<String, String>) c;
				String name = cmd.get("command_menu");
				// A command missing either field is never added to names, so it cannot also be
				// reported as a duplicate.
				if (StringUtils.isEmpty(name) || StringUtils.isEmpty(cmd.get("command_title")))
					valid = error(rpt, "a command without command_menu or command_title: " + cmd);
				else if (!names.add(name))
					valid = error(rpt, "command_menu " + name + " is used twice");
			}
		}
		rpt.append("Menu data is valid: " + valid + "\n");
		Debug("validateMenuData=" + valid);
		return rpt;
	}

	/**
	 * Checks that each command has a platform command, that its prompt value
	 * is of a known form and names a command of the same file, and that each
	 * %token% of its commands is its prompt name.
	 * 
	 * @param files
	 *            the menu files
	 * @return the report, ending in "Command data is valid: true|false"
	 */
	public StringBuilder validateCommandData(List files) {
		StringBuilder rpt = new StringBuilder();
		boolean valid = true;
		for (Object file : files) {
			rpt.append("\nChecking command data of: " + file + "\n");
			DaCliMenuObj menu = new DaCliMenuObj();
			if (!menu.setupMenuFile((String) file)) {
				valid = error(rpt, "the menu file does not load");
				continue;
			}
			for (Object c : menu.getCommands()) {
				Hashtable<String, String> cmd = (Hashtable<String, String>) c;
				String name = cmd.get("command_menu");
				String promptName = cmd.get("prompt_name");
				String promptVal = cmd.get("prompt_val");
				// Either platform command is enough; only a command with both empty is an error.
				if (StringUtils.isEmpty(cmd.get("unix_cmd")) && StringUtils.isEmpty(cmd.get("windows_cmd")))
					valid = error(rpt, name + ": neither unix_cmd nor windows_cmd");
				if (StringUtils.notEmpty(promptVal)) {
					if (StringUtils.isEmpty(promptName))
						valid = error(rpt, name + ": prompt_val without prompt_name");
					// Expects PREREQ:command:part. split drops trailing empty strings, so
					// "PREREQ:x:" gives 2 parts and fails, as does a command name holding a colon.
					// The LOV check uses matches(), which needs the whole value to fit, e.g.
					// "LOV:value:" passes.
					if (promptVal.startsWith("PREREQ:")) {
						String[] parts = promptVal.split(":");
						// getCommand runs only when there are exactly 3 parts, so parts[1] and
						// parts[2] always exist here.
						if (parts.length != 3 || menu.getCommand(parts[1]) == null)
							valid = error(rpt, name + ": " + promptVal + " names no command of this file");
						else if (!parts[2].matches("name|value|all"))
							valid = error(rpt, name + ": " + promptVal + " does not end in name, value or all");
					} else if (!promptVal.matches("LOV:(name|value|all):.*"))
						valid = error(rpt, name + ": prompt_val " + promptVal + " is neither LOV nor PREREQ");
				}
				// A null platform command is scanned as empty. A command with a %token% but no
				// prompt_name always fails, since equals(null) is false.
				for (String platformCmd : new String[] { cmd.get("unix_cmd"), cmd.get("windows_cmd") }) {
					Matcher m = PropertiesManager.TOKEN.matcher(platformCmd == null ? "" : platformCmd);
					while (m.find()) {
						if (!m.group(1).equals(promptName))
							valid = error(rpt, name + ": " + m.group() + " is not the prompt_name of the command");
					}
				}
			}
		}
		// The report always ends in this line, even when every file failed to load.
		rpt.append("Command data is valid: " + valid + "\n");
		Debug("validateCommandData=" + valid);
		return rpt;
	}

	/**
	 * Adds an ERROR line to the report.
	 * 
	 * @return false, the validity after an error
	 */
	private boolean error(StringBuilder rpt, String text) {
		// The ERROR prefix and newline keep one finding per report line.
		rpt.append("ERROR: " + text + "\n");
		return false;
	}
}
