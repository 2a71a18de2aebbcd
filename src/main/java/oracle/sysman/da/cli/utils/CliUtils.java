package oracle.sysman.da.cli.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.StringUtils;

/**
 * Runs one command of a menu file, asking first for the value of its prompt.
 */
public class CliUtils extends Constants {

	public CliUtils() {
		propertiesManager = PropertiesManager.getInstance();
	}

	/**
	 * Runs a command of a menu file. A command with a prompt_name first gets
	 * the prompt's value, from its pick list when it has a prompt_val, else
	 * typed in; the value goes into the session wallet and fills the command.
	 * 
	 * @param commandMenu
	 *            the command_menu of the command
	 * @param menuFile
	 *            the menu file or URL
	 * @return true when the command ran
	 */
	public boolean runCommandMenu(String commandMenu, String menuFile) {
		this.Debug("--BEGIN runCommandMenu commandMenu=" + commandMenu + " menuFile=" + menuFile);
		DaCliMenuObj daCliMenu = new DaCliMenuObj();
		if (!daCliMenu.setupMenuFile(menuFile))
			return false;
		Hashtable<String, String> hCmd = daCliMenu.getCommand(commandMenu);
		if (hCmd == null) {
			System.out.println("ERROR: No command " + commandMenu + " in " + menuFile);
			return false;
		}

		String promptName = hCmd.get("prompt_name");
		if (StringUtils.notEmpty(promptName)) {
			String promptText = hCmd.get("prompt_text");
			String promptVal = hCmd.get("prompt_val");
			String value;
			if (StringUtils.notEmpty(promptVal)) {
				PrereqPrompt prereqPrompt = new PrereqPrompt();
				String list = prereqPrompt.buildListToDisplay(promptName, promptText, promptVal, daCliMenu);
				// An empty pick list ends the run rather than prompting with nothing to choose.
				if (StringUtils.isEmpty(list)) {
					System.out.println("ERROR: No values to choose from for " + promptName);
					return false;
				}
				value = prereqPrompt.processLovPrompt(promptName, promptText, list);
			} else {
				// The value is the second element, the line read; a prompt_text of null would show
				// as the text "null".
				value = getUserPromptInput(promptName + "|" + promptText + "|")[1];
			}
			this.Debug("Prompt " + promptName + "=" + value);
			// Stored before the command is filled, so a %promptName% token in it gets this value.
			propertiesManager.addToSessionWallet(promptName, value);
		}

		ExecutionEngine executionEngine = new ExecutionEngine();
		String platform_cmd = executionEngine.getPlatFormCommand(hCmd);
		if (StringUtils.isEmpty(platform_cmd)) {
			System.out.println("ERROR: No command for this platform in " + commandMenu);
			return false;
		}
		// Filled here so runCommand uses this text as is instead of filling it again.
		hCmd.put("platform_cmd", propertiesManager.updateWithPropertiesManagerValues(platform_cmd));
		// Any output not starting with "ERROR:" counts as run, including the empty-output WARNING.
		return !executionEngine.runCommand(hCmd, commandMenu, daCliMenu).startsWith("ERROR:");
	}

	/**
	 * Shows a prompt and reads one line of standard input, and no more.
	 * 
	 * @param prompt
	 *            name|text|
	 * @return {name, the line read}; the line is "" at the end of input
	 */
	public String[] getUserPromptInput(String prompt) {
		// Example: "db|Database name|" splits to {db, Database name}, since the trailing empty
		// part is dropped; with no text the name is shown.
		String[] parts = prompt.split("\\|");
		System.out.print((parts.length > 1 ? parts[1] : parts[0]) + ": ");
		System.out.flush();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			int c;
			// One byte at a time, so no buffer takes later input lines meant for the next prompt;
			// a CR is dropped for CRLF input.
			while ((c = System.in.read()) != -1 && c != '\n') {
				if (c != '\r')
					line.write(c);
			}
		} catch (IOException e) {
			// On a read error the value is what was read so far.
			this.Debug("Cannot read the input: " + e.getMessage());
		}
		return new String[] { parts[0], line.toString().trim() };
	}
}
