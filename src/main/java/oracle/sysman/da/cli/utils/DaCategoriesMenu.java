package oracle.sysman.da.cli.utils;

import java.util.Hashtable;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.DaCliMenuObj;

/**
 * Runs every command of a category in a menu file.
 */
public class DaCategoriesMenu extends Constants {

	/**
	 * Runs, in file order, the commands of the menu file whose category_id is
	 * categoryId.
	 * 
	 * @param menuFile
	 * @param categoryId
	 * @param stopOnError
	 *            end the run at the first command that fails
	 * @return false when the file cannot be read, no command matches or one
	 *         fails
	 */
	public boolean runCategoryCommand(String menuFile, String categoryId, boolean stopOnError) {
		this.Debug("--BEGIN runCategoryCommand menuFile=" + menuFile + " categoryId=" + categoryId);
		DaCliMenuObj daCliMenu = new DaCliMenuObj();
		if (!daCliMenu.setupMenuFile(menuFile))
			return false;
		CliUtils cliUtils = new CliUtils();
		boolean found = false;
		boolean ok = true;
		// Each command rereads and reparses the menu file in runCommandMenu.
		for (Object command : daCliMenu.getCommands()) {
			Hashtable<String, String> hCmd = (Hashtable<String, String>) command;
			// categoryId must not be null.
			if (!categoryId.equals(hCmd.get("category_id")))
				continue;
			found = true;
			System.out.println("\nRunning: " + hCmd.get("command_menu") + " - " + hCmd.get("command_title"));
			if (!cliUtils.runCommandMenu(hCmd.get("command_menu"), menuFile)) {
				ok = false;
				// Without stopOnError the remaining commands still run, and the result stays
				// false.
				if (stopOnError)
					break;
			}
		}
		// No matching command also gives false.
		return found && ok;
	}
}
