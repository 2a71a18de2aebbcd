package oracle.sysman.da.cli.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.UrlUtils;

/**
 * Finds menu commands by text or category, lets the user pick one and runs it.
 */
public class RunCommand extends Constants {
	private CliUtils cliUtils = null;

	private Logger logger = Logger.getLogger(this.getClass().getName());

	private String translatedError = "";
	private String errorReason = "";
	private int errorId = 0;
	private ArrayList errList = new ArrayList();

	public RunCommand() {
		propertiesManager = PropertiesManager.getInstance();
		cliUtils = new CliUtils();

	}

	/**
	 * Records the error, logs its additional information and prints it.
	 */
	private void addError(String sErrCode, Object... additionalInfo) {
		this.Debug("--BEGIN addError code=" + sErrCode);

		addErrorEvent(sErrCode, additionalInfo);

		// Log all the stuff for the logger
		logger.severe(Arrays.toString(additionalInfo));

		// display last error
		System.out.println(getErrorReason());

	}

	private void addErrorEvent(String sErrCode, Object... additionalInfo) {
		this.Debug("--BEGIN addErrorEvent code=" + sErrCode);

		ErrorObj errObj = new ErrorObj();
		// Error ids count up from 0 per RunCommand instance.
		errObj.setId(errorId++);
		errObj.setErrorCode(sErrCode);

		translatedError = propertiesManager.getTranslatedError(errObj.getErrorCode(), additionalInfo);
		this.Debug(" getTranslatedError returns=" + translatedError);

		errObj.setErrorMessage(translatedError);

		setErrorReason(translatedError);

		errList.add(errObj);

	}

	public void setErrList(ArrayList errList) {
		this.errList = errList;
	}

	public ArrayList getErrList() {
		return errList;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

	public String getErrorReason() {
		// The "ERROR : " prefix is added on every read.
		return "ERROR : " + errorReason;
	}

	/**
	 * Lists the commands in the active or passed menu files that match the
	 * search string and executes the selected command
	 * 
	 * @param sMenuFile
	 *            the name of the commands menu file - default active
	 * @param sSearchString
	 *            text to match or "all"
	 * @param searchCategory
	 *            match against the category id instead of the command text
	 * @return
	 */
	public boolean runMatchingCommand(String sMenuFile, String sSearchString, Boolean searchCategory) {
		this.Debug("--BEGIN RunCommand.runCommandMenu , menuFile=" + sMenuFile + " commandMenu=" + sSearchString);
		// each matching menu file with a category id of its matches
		Set<Map.Entry<String, String>> runMenuFiles = new HashSet<Map.Entry<String, String>>();
		
		
		
		boolean bAll = sSearchString.equals("all");
		this.Debug("allCommands=" + bAll);

		// listFiles contains active search path command files, or the passed in
		ArrayList listFiles = new ArrayList();
		boolean foundMenuFile = false;

		// Passed in a menu file name for searching
		String listForSearch = "all discovered";
		if (StringUtils.notEmpty(sMenuFile)) {
			// find menu file
			UrlUtils urlHelper = new UrlUtils();
			// A URL is used only if it starts with "http" and is reachable; otherwise the name is
			// tried as a path, then under menus.
			if ((sMenuFile.startsWith("http")) && (urlHelper.doesUrlExists(sMenuFile, ""))) {
				foundMenuFile = true;
				listFiles.add(sMenuFile);
				listForSearch = listForSearch.replace("all discovered", sMenuFile);
			} else {
				String[] check_files = { sMenuFile, "menus" + FS + sMenuFile };
				for (String file : check_files) {
					File f = new File(file);
					if (f.canRead()) {
						foundMenuFile = true;

						listFiles.add(f.getPath());
						listForSearch = listForSearch.replace("all discovered", f.getPath());
						break;
					}
				}
			}

			if (!foundMenuFile) {
				addError("DA_RUN-00001", sMenuFile);
				return false;
			}

		} else {
			// get active menu files - they are already resolved
			listFiles = new ArrayList<String>(propertiesManager.getActiveMenuList().keySet());
		}
		if (!bAll)
			System.out.println("Search matching: \"" + sSearchString + "\"" + "\n - search in menu file: "
					+ listForSearch);
		this.Debug("Active targets : " + "[" + listFiles.size() + "]" + listFiles.toString());

		// Set UI_TYPE to command_menus so messages go to console and
		// files
		propertiesManager.setUI_TYPE("command_menus");
		ArrayList lMenuCmd = new ArrayList();
		ArrayList lMenuCmdFileItem = new ArrayList();

		// output for user to select
		int counter = 0;
		
		for (int cmdFileIdx = 0; cmdFileIdx < listFiles.size(); cmdFileIdx++) {
			String cmdFile = (String) listFiles.get(cmdFileIdx);

			this.Debug("### Processing target  : " + cmdFile);

			DaCliMenuObj daCliMenu = new DaCliMenuObj();

			if (daCliMenu.setupMenuFile(cmdFile) && daCliMenu.getCommands() != null) {
				ArrayList hCommands = daCliMenu.getCommands();

				
				for (int i = 0; i < hCommands.size(); i++) {
					Hashtable<String, String> hCmd = (Hashtable<String, String>) hCommands.get(i);

					String command_title = hCmd.get("command_title");
					String command_menu = hCmd.get("command_menu");
					String command_descr = hCmd.get("command_descr");
					String category_id = hCmd.get("category_id");

					command_title = command_title == null ? "" : command_title;
					command_menu = command_menu == null ? "" : command_menu;
					command_descr = command_descr == null ? "" : command_descr;
					category_id = category_id == null ? "" : category_id;
					
					// if searching and not all, match on category or the 3 fields, else show all
					String commandData = "";					
					
					if(!bAll) {
						if(searchCategory) {
							commandData = category_id;
						} else {
							commandData = command_title + " " + command_menu + " " + command_descr;
						}	
					}
					
					if (bAll || commandData.toUpperCase().contains(sSearchString.toUpperCase())) {
						counter++;
						// Counters with two digits drop the leading space so the numbers line up;
						// three or more digits keep the space.
						int intval = (counter + "").length();

						this.Debug(i + "-commandData:" + commandData);
						if (intval == 2)
							System.out.println("(" + counter + ") " + command_menu + " - " + command_title + " ("
									+ cmdFile + ")");
						else
							System.out.println(" (" + counter + ") " + command_menu + " - " + command_title + " ("
									+ cmdFile + ")");
						if(searchCategory)
							System.out.println("     [" + category_id + "]");

						lMenuCmdFileItem.add(cmdFile);
						runMenuFiles.add(Map.entry(cmdFile, category_id));
						lMenuCmd.add(hCmd);
					}
				}
			}
		}

		Hashtable<String, String> hCmdToRun = new Hashtable<String, String>();
		String command_menu = "";
		String command_title = "";
		String command_descr = "";
		String category_id = "";
		int cliCmd = 0;
		int commandslistedCount = 0;

		if (lMenuCmd.size() == 0) {
			addError("DA_RUN-00002", sSearchString, listForSearch);
			return false;
		} else if (lMenuCmd.size() == 1) {
			// Only one match - run it without asking
			hCmdToRun = (Hashtable<String, String>) lMenuCmd.get(0);
			sMenuFile = (String) lMenuCmdFileItem.get(0);

			command_menu = hCmdToRun.get("command_menu");
			category_id = hCmdToRun.get("category_id");
		} else {
			// more than one match - let the user pick
			commandslistedCount = lMenuCmd.size();
			
			if (searchCategory) {
				// The extra "all" entry is numbered one past the last match, and the count of
				// valid choices grows to include it.
				++counter;

				System.out.println("(" + counter + ") Collect all of the above matching category: " + sSearchString);
				++commandslistedCount;
			}

			BufferedReader inputs = new BufferedReader(new InputStreamReader(System.in));

			System.out.print("\nWhich collection would you like to perform: ");
			String nextLine = "";
			try {
				nextLine = inputs.readLine();
				cliCmd = Integer.parseInt(nextLine);
			} catch (NumberFormatException nfe) {
				cliCmd = 0;
			} catch (IOException e) {
				addError("DA_RUN-00003", e.getMessage());
				
				return false;
			}

			if (cliCmd < 1 || cliCmd > commandslistedCount) {
				addError("DA_RUN-00004",String.valueOf(cliCmd));
				return false;
			}
			
			// a single item was selected - so change file and command_menu
			if((cliCmd < counter))
				searchCategory = false;
			
			
			if (searchCategory) {
				
				// Only reached when the all entry was chosen; cliCmd-2 is the last listed command.
				hCmdToRun = (Hashtable<String, String>) lMenuCmd.get(cliCmd-2);				
				sMenuFile = (String) lMenuCmdFileItem.get(cliCmd-2);
				category_id = hCmdToRun.get("category_id");
				
			} else {
				hCmdToRun = (Hashtable<String, String>) lMenuCmd.get(cliCmd-1);				
				sMenuFile = (String) lMenuCmdFileItem.get(cliCmd-1);
				command_menu = hCmdToRun.get("command_menu");
				category_id = hCmdToRun.get("category_id");
				
			}

			
		}

		// The result is false when any menu file's category failed.
		if (searchCategory && cliCmd == counter) {
			// "all of the above" was selected in a list of categories:
			// run each matched category in its menu file
			DaCategoriesMenu daCat = new DaCategoriesMenu();
			boolean ret = true;
			
			for (Map.Entry<String, String> fileCategory : runMenuFiles) {
				String fileName = fileCategory.getKey();
				category_id = fileCategory.getValue();
				System.out.println("\nRunning menu: " + fileName + " category: " + category_id);					
				ret = (daCat.runCategoryCommand(fileName, category_id, false)) && ret;					
				
			}
			
			return ret;
			
		} else {
			// a single command was matched or selected
			this.Debug("Executing runCommand, selectedCommand=" + command_menu + ", selectedFile=" + sMenuFile);
			return cliUtils.runCommandMenu(command_menu, sMenuFile);
		}

		
		
	}

	/**
	 * Starts the search from the command line:
	 * [file=&lt;menu file&gt;] search=&lt;text or all&gt; [-category]
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		Map<String, String> m = StringUtils.makeArgsHashmap(args);
		if (StringUtils.isEmpty(m.get("search"))) {
			System.err.println("Usage: java oracle.sysman.da.cli.utils.RunCommand [file=<menu file>] search=<text|all> [-category]");
			System.exit(1);
		}
		boolean ret = new RunCommand().runMatchingCommand(m.get("file"), m.get("search"), m.containsKey("category"));
		System.exit(ret ? 0 : 1);
	}

}
