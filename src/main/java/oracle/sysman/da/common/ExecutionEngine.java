package oracle.sysman.da.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;

/**
 * Runs menu commands through the platform's shell.
 */
public class ExecutionEngine extends Constants {

	public ExecutionEngine() {
		propertiesManager = PropertiesManager.getInstance();
	}

	/**
	 * @return the command's windows_cmd on Windows, else its unix_cmd; null
	 *         when absent
	 */
	public String getPlatFormCommand(Hashtable<String, String> cmd) {
		if (cmd == null)
			return null;
		return cmd.get(isWindows ? "windows_cmd" : "unix_cmd");
	}

	/**
	 * Runs the command's platform_cmd, else its platform command filled from
	 * the session wallet. The output is saved to the output directory as
	 * name.txt, shown unless the UI type is batch, and returned.
	 * 
	 * @param cmd
	 *            the command, or null to look it up by name in menu
	 * @param name
	 *            the command_menu of the command
	 * @param menu
	 * @return the output, a WARNING when there is none, or an ERROR
	 */
	public String runCommand(Hashtable<String, String> cmd, String name, DaCliMenuObj menu) {
		Debug("--BEGIN runCommand name=" + name);
		if (cmd == null && menu != null)
			cmd = menu.getCommand(name);
		// A platform_cmd already filled by the caller is used as is.
		String command = cmd == null ? null : cmd.get("platform_cmd");
		if (StringUtils.isEmpty(command))
			command = propertiesManager.updateWithPropertiesManagerValues(getPlatFormCommand(cmd));
		if (StringUtils.isEmpty(command))
			return "ERROR: No command to run for " + name;
		Debug("Running: " + command);

		boolean show = !"batch".equals(propertiesManager.getUI_TYPE());
		StringBuilder output = new StringBuilder();
		try {
			// Run through the shell so pipes and redirections work; the whole command is one
			// argument.
			ProcessBuilder pb = isWindows ? new ProcessBuilder("cmd", "/c", command)
					: new ProcessBuilder("sh", "-c", command);
			// The error output is merged so one reader drains both; a full, unread error pipe
			// could block the child.
			Process process = pb.redirectErrorStream(true).start();
			// Closed so a command reading its input sees the end instead of waiting.
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line + LS);
				if (show)
					System.out.println(line);
			}
			// The exit status is only traced; a nonzero status is not an ERROR.
			Debug("Exit status=" + process.waitFor());
		} catch (IOException | InterruptedException e) {
			return "ERROR: Cannot run " + name + ": " + e.getMessage();
		}
		// Output of whitespace only counts as empty.
		boolean empty = output.toString().trim().isEmpty();
		String result = empty ? "WARNING: Command returned no output" : output.toString();
		try {
			// A save failure is reported, but the result is still returned.
			OsUtils.writeFile(propertiesManager.getOutputDirectory() + FS + name + ".txt", result);
		} catch (IOException e) {
			System.err.println("ERROR: Cannot save the output of " + name + ": " + e.getMessage());
		}
		// Real output was already shown line by line; only the warning is shown here.
		if (show && empty)
			System.out.println(result);
		return result;
	}
}
