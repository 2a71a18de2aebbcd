package oracle.sysman.da.cli.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.StringUtils;

/**
 * Builds numbered pick lists for prompts and turns the user's numeric choices back into the listed
 * values. Extends Constants for Debug, LS and propertiesManager.
 */
public class PrereqPrompt extends Constants {

	/**
	 * propertiesManager is inherited and is not otherwise set, so every method here relies on this
	 * constructor having run.
	 */
	public PrereqPrompt() {
		propertiesManager = PropertiesManager.getInstance();
	}

	private String promptName = "";
	private String promptText = "";
	private String listToShow = "";

	public void setListToShow(String listToShow) {
		this.listToShow = listToShow;
	}

	public String getListToShow() {
		return listToShow;
	}

	public void setPromptName(String promptName) {
		this.promptName = promptName;
	}

	public String getPromptName() {
		return promptName;
	}

	public void setPromptText(String promptText) {
		this.promptText = promptText;
	}

	public String getPromptText() {
		return promptText;
	}

	/**
	 * Stores the prompt name and text and builds the numbered list to display
	 * for the given prompt value. A prompt value starting with LOV is built
	 * from the static list, one starting with PREREQ runs the named command
	 * and builds the list from its output.
	 * 
	 * prompt_val: PREREQ:getInteractiveCollection.cmd:all
	 * 
	 * @param promptName
	 * @param promptText
	 * @param promptVal
	 * @param daCliMenu
	 * @return
	 */
	public String buildListToDisplay(String promptName, String promptText, String promptVal, DaCliMenuObj daCliMenu) {
		this.Debug("---BEGIN buildListToDisplay promptName=" + promptName + " promptVal=" + promptVal);
		StringBuilder sLov = new StringBuilder();

		if (StringUtils.notEmpty(promptName))
			setPromptName(promptName);
		if (StringUtils.notEmpty(promptText))
			setPromptText(promptText);
		// A null or empty promptVal, or a PREREQ value with no menu object, returns an empty
		// string and leaves listToShow unchanged.
		if (StringUtils.notEmpty(promptVal)) {
			if (promptVal.startsWith("LOV")) {
				sLov = buildLovList(promptVal);
			} else if (promptVal.startsWith("PREREQ") && daCliMenu != null) {
				sLov = buildPrereqList(promptVal, daCliMenu);
			}
		}
		this.Debug("buildListToDisplay ret sLov=" + sLov);
		return sLov.toString();
	}
	
    /**
     * This method takes a string and splits on commas or semicolons. Returns a List in the original order.
     * @param lovList
     * @return
     */
    public static List<String> makeStaticLovList(String lovList)
    {           
        // IMPORTANT. The split has a [,;]+  to allow comma or semicolon as list item separators   
        String[] lovs = lovList.split("[,;]+");
        // create a list of the values
        List<String> lovStringList = new ArrayList<String>(Arrays.asList(lovs));
        return lovStringList;
    }

	/**
	 * This method prints a numbered list of prompt_val values for use in
	 * obtaining variables needed for prereq's
	 * 
	 * @param promptVal
	 * @return sLov
	 */
	public StringBuilder buildLovList(String promptVal) {
		this.Debug("---BEGIN buildLovList promptVal=" + promptVal);
		int lovCnt = 0;
		StringBuilder sLov = new StringBuilder();

		boolean showNames = false;
		boolean showValues = false;
		boolean showBoth = false;

		// Only the first matching prefix is stripped. A value that starts with LOV but has none of
		// these three prefixes sets no flag, so nothing is appended to sLov and only showList is
		// filled.
		if (promptVal.startsWith("LOV:name:")) {
			showNames = true;
			promptVal = promptVal.replace("LOV:name:", "");
		} else if (promptVal.startsWith("LOV:all:")) {
			showBoth = true;
			promptVal = promptVal.replace("LOV:all:", "");
		} else if (promptVal.startsWith("LOV:value:")) {
			showValues = true;
			promptVal = promptVal.replace("LOV:value:", "");
		}
		String showList = "";
		if (StringUtils.notEmpty(promptVal)) {
            List<String> lovsList = makeStaticLovList(promptVal);

            
			String menuName = "";
			String menuValue = "";
			for (int i = 0; i < lovsList.size(); i++) {
				String lovs = lovsList.get(i);
				this.Debug("entry=" + lovs);
				lovCnt++;
				// In "all" mode the entries are shown whole, so the name=value split is skipped.
				if (StringUtils.notEmpty(lovs) && !showBoth) {
					// Split at the first "=" only, so "a=b=c" has the name a and the value b=c.
					String[] values = lovs.split("=", 2);
					this.Debug("parts.length=" + values.length);
					if (values.length == 2) {
						menuName = values[0];
						menuValue = values[1];
					} else if (values.length == 1) {
						menuName = values[0];
						menuValue = menuName;
					}
				}
				if (showValues)
					sLov.append("    " + lovCnt + ") " + menuValue + LS);
				else if (showBoth)
					sLov.append("    " + lovCnt + ") " + lovs + LS);
				else if (showNames)
					sLov.append("    " + lovCnt + ") " + menuName + LS);

				this.Debug("LOVS ENTRY:" + lovs + "|" + sLov.toString());
				// showList always holds the raw entries whatever the mode; it is what
				// processLovPrompt prints later.
				showList += "    " + lovCnt + ") " + lovs + LS;
			}
		}
		this.Debug(" showList=" + showList);
		this.Debug(" sLov=" + sLov.toString());
		// A single static entry is never saved as listToShow, so a previous prompt's list stays in
		// place.
		if (lovCnt > 1) {
			// save off showList for later display to the user
			setListToShow(showList);
		}
		return sLov;
	}

	/**
	 * This method takes a prompt_val of the form:
	 * 
	 * prompt_val: PREREQ:listAvailableCollections.cmd:name
	 * prompt_val: PREREQ:listDiscoverableCollections.cmd:value
	 * prompt_val: PREREQ:getProbableDiscoveryNumber.cmd:all
	 * 
	 * Then it loads the command from the menu object, executes the command, parses
	 * the output and builds a numbered list of the names, values or whole lines
	 * @param promptVal
	 * @param daCliMenu
	 * @return sLov
	 */
	public StringBuilder buildPrereqList(String promptVal, DaCliMenuObj daCliMenu) {
		this.Debug("---BEGIN buildPrereqList promptVal=" + promptVal);
		int lovCnt = 0;
		StringBuilder sLov = new StringBuilder();

		String cmd = "";
		String cmd_ret = "";
		// PREREQ:<command>:<name|value|all>; any other form leaves cmd and cmd_ret empty, then no
		// command runs and the method returns an empty list.
		String[] values = promptVal.split(":");
		if (values.length == 3) {
			cmd = values[1];
			cmd_ret = values[2];
		}

		this.Debug("cmd=" + cmd + " ret=" + cmd_ret);

		boolean showNames = false;
		boolean showValues = false;
		boolean showBoth = false;

		if ("name".equals(cmd_ret))
			showNames = true;
		else if ("all".equals(cmd_ret))
			showBoth = true;
		else if ("value".equals(cmd_ret))
			showValues = true;

		this.Debug("---Execute the command");
		String result = "";
		if (StringUtils.notEmpty(cmd)) {
			Hashtable<String, String> hRuntimeCommand = daCliMenu.getCommand(cmd);
			ExecutionEngine executionEngine = new ExecutionEngine();
			String platform_cmd = executionEngine.getPlatFormCommand(hRuntimeCommand);
			if (StringUtils.notEmpty(platform_cmd)) {
				String platform_cmd_tokenized = propertiesManager.updateWithPropertiesManagerValues(platform_cmd);
				this.Debug("Tokenized platform_cmd=" + platform_cmd_tokenized);
				if (StringUtils.notEmpty(platform_cmd_tokenized)) {
					this.Debug("Tokenized platform_cmd put back in command=" + platform_cmd_tokenized);
					hRuntimeCommand.put("platform_cmd", platform_cmd_tokenized);
				}
			}
			// run interactive UI types as batch while the command executes
			boolean isUI = false;
			String UI_TYPE = propertiesManager.getUI_TYPE();
			// UI_TYPE is switched to batch only for the duration of runCommand and restored
			// afterwards. An exception thrown by runCommand skips the restore.
			if (UI_TYPE.equals("command_menus") || UI_TYPE.equals("command_cli")) {
				propertiesManager.setUI_TYPE("batch");
				isUI = true;
			}

			result = executionEngine.runCommand(hRuntimeCommand, cmd, daCliMenu);

			if (isUI)
				propertiesManager.setUI_TYPE(UI_TYPE);
			this.Debug("cmdOutput=" + result);

			// An empty-output warning ends the method before listToShow is updated, so the caller
			// sees an empty list.
			if (result.indexOf("WARNING: Command returned no output") > -1) {
				return sLov;
			}
		}

		this.Debug("---Build the list");
		String showList = "";
		boolean isSelectAll = false;
		if (StringUtils.notEmpty(result) && StringUtils.notEmpty(cmd_ret)) {
			String menuName = "";
			String menuValue = "";
			List<String> lovsList = StringUtils.getLines(result, false);
			this.Debug("### LOV: " + lovsList.toString());
			this.Debug("### LOV SIZE OR NULL: " + lovsList.size());
			this.Debug("sLovs=" + lovsList.toString());
			for (int i = 0; i < lovsList.size(); i++) {
				try {
					String lovs = lovsList.get(i);
					this.Debug("entry=" + lovs);
					// skip blank lines
					if(StringUtils.isEmpty(lovs))
						continue;
					// lovCnt counts only non-blank lines, so the displayed numbers have no gaps.
					lovCnt++;

					if (lovs.toLowerCase().indexOf("all of the above") > -1) {
						this.Debug(" matching all of the above ENTRY: " + lovs);
						// Once an "all of the above" line is seen, isSelectAll stays true, so
						// every later line is also shown whole rather than as a name or value.
						isSelectAll = true;
					} else {
						// lines are of the form name=value
						if (StringUtils.notEmpty(lovs) && !showBoth) {
							String[] parts = lovs.split("=", 2);

							if (parts.length == 1) {
								menuName = parts[0];
								menuValue = menuName;
							} else if (parts.length == 2) {
								menuName = parts[0];
								menuValue = parts[1];
							}
						}
					}

					

					if (!showBoth && !isSelectAll) {
						if (showValues)
							sLov.append("    " + lovCnt + ") " + menuValue.trim() + LS);
						else if (showNames)
							sLov.append("    " + lovCnt + ") " + menuName.trim() + LS);
					} else
						sLov.append("    " + lovCnt + ") " + lovs.trim() + LS);

					this.Debug("LOVS ENTRY:" + lovs + "|" + sLov.toString());
					showList += "    " + lovCnt + ") " + lovs.trim() + LS;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		this.Debug("\n##  buildPrereqList.showList:\n" + showList);
		this.Debug("##  buildPrereqList.sLov:\n" + sLov.toString());



		// Unlike buildLovList, a single prereq entry is also saved for display.
		if (lovCnt >= 1) {
			// save off showList so the user can continue to see the output

			setListToShow(showList);
		}
		return sLov;
	}

	/** Takes a prereq list and returns {selectAll, lineCount}: selectAll is 1 when only
	 * one value is available, 2 when the list contains an "all of the above" option, else 0
	 * @param input
	 * @return
	 */
	public int[] getOutput(String input)
	{
		this.Debug("---BEGIN getOutput input=" + input);
		// a single line is auto-selected and its value stored in the session wallet
		int[] cntAndOnlyOne = new int[2];
		int cntLines = 0;
		// An empty input still splits into one element, so it is treated as a single choice with
		// no value.
		String inputLines[] = input.split("\\n");
			
		if (inputLines.length == 1)
		{		     
			String value = "";
			String pNamTmp = getPromptName();
			String pTxtTmp = getPromptText();
			
			// A line such as "    1) db01" splits at its first ")" and yields "db01"; a ")" in the
			// value stays in it.
			String entry[] = inputLines[0].split("\\)", 2);
			if (entry.length == 2) {
				value = entry[1].trim();
			}
			if (StringUtils.notEmpty(pNamTmp) && StringUtils.notEmpty(value)) {
				this.Debug("Storing into PM : promptName=" + pNamTmp + " value=" + value);
				// Important: store the prereq name/promptName for later use
				propertiesManager.addToSessionWallet(pNamTmp, value);
			}
	
			System.out.println("\n  " + pTxtTmp + "... " + value + "\n  ==>    Note: Only one choice available, auto-selected: " + value);
			cntLines++;
			cntAndOnlyOne[0] = 1;
		}
		else
		{
			for (int i = 0; i < inputLines.length; i++) {
				cntLines++;
			}
		}
	
		cntAndOnlyOne[1] = cntLines;
		// looking for an "All of the above" option, with or without spaces
		String compressInput = "all of the above".replaceAll(" ", "").toLowerCase();
		// The second test matches "alloftheabove" written without spaces; both tests are
		// lower-cased, so case is ignored.
		if ((input.toLowerCase().indexOf("all of the above")  > -1) || (input.toLowerCase().indexOf(compressInput)  > -1))
		{
			cntAndOnlyOne[0] = 2;
		}
		this.Debug("result=" + Arrays.toString(cntAndOnlyOne));
		return cntAndOnlyOne;
	}
	
	/** Strips numbers like 1) 10) and 100) 
	 * @param input
	 * @return
	 */
	public List<String> cleanNumbersFromList(String input)
	{
		this.Debug("---BEGIN cleanNumbersFromList input=" + input);
		// split based on a newline then clean the enumerated values to a comma separated string, then create a list
        String [] linesArr = input.split("[\\n\\r]");
        String linesCleaned = "";
        for(int i = 0; i < linesArr.length; i++)
        {
            String nextLine = linesArr[i].trim();
            // Only one to three digit numbers followed by ") " are stripped; the substring length
            // is the digit count plus two.
            if(nextLine.matches("[0-9]\\) .*"))
                nextLine = nextLine.substring(3);
            else if(nextLine.matches("[0-9][0-9]\\) .*"))
                nextLine = nextLine.substring(4);
            else if(nextLine.matches("[0-9][0-9][0-9]\\) .*"))
                nextLine = nextLine.substring(5);
            linesCleaned += nextLine + ",";
        }    

        this.Debug(" linesCleaned=" + linesCleaned);
        // IMPORTANT. The split has a [,;]+  to allow comma or semicolon as list item separators  
        String []vals = linesCleaned.split("[,;]+");
        List<String> cleanedList = new ArrayList<String>(Arrays.asList(vals));
        // putting a blank at zero offset so the user's numbers index the list directly
        cleanedList.add(0, "");
        this.Debug(" cleanedList=" + cleanedList.toString());
        return cleanedList;
	}
	
	/**
	 * This method does the prereq type input prompting on the CLI interface.
	 * It shows the list of values and the user picks from it.
	 * 
	 * @param pNam
	 * @param pTxt
	 * @param pVal
	 * @return
	 */
	public String processLovPrompt(String pNam, String pTxt, String pVal) {		
		this.Debug("---BEGIN processLovPrompt pNam=" + pNam + " pTxt=" + pTxt + " pVal=" + pVal);
		String[] userEntered = new String[2];
		System.out.println(getListToShow());
		List<String> cleanedList = cleanNumbersFromList(pVal);
		
	        		
		String selected = "";
		int cntLines = 0;
		int selectAll = 0;

		// getOutput is given pVal, the numbered list, not the raw prompt value.
		int[] ret = getOutput(pVal);
		
		if (ret.length == 2)
		{
			selectAll = ret[0];
			cntLines = ret[1];
		}
	
		this.Debug("allOption=" + selectAll + " cntLines=" + cntLines);
		List<String> userChoicesList = new ArrayList<String>();
	
		// selectAll is 1 only for a single-line list, so the loop builds "1," and no prompt is
		// shown.
		if (selectAll == 1)
		{
			// SELECT ALL AND GET OUT - DON'T PROMPT FOR USER VALUE
			String values = "";
			for (int i = 1; i <= cntLines; i++) {
				values = values + i + ",";
			}

			userChoicesList.add(values);
	
		} else if(cntLines == 1) {
			// When getOutput has already stored the value in the session wallet, it is read back
			// by prompt name here.
			userChoicesList.add(propertiesManager.getProperty(pNam));	
		} else
		{	
			// initialize the userSelection		
			List<String> optionsList = new ArrayList<String>();	
			for (int i = 1; i <= cntLines; i++) {
				optionsList.add(Integer.toString(i));
			}	
			// auto repeat prompt until valid response is gotten
			
			this.Debug("optionsList=" + optionsList.toString());
		
			CliUtils cliUtils = new CliUtils();
			boolean isValid = false;
			int count = 0;
			int maxRepeats = 10;
		
			// Up to 10 attempts. An invalid choice clears the list and the user is asked again;
			// under command_menus it is also reported.
			while (!isValid  && count < maxRepeats) { 
				count++;				
				this.Debug("About to call userPrompt with pTxt: " + pTxt);
				userEntered = cliUtils.getUserPromptInput(pNam + "|" + pTxt + "|");
				userChoicesList.add(userEntered[1]);
	
				this.Debug("userEntered=" + userChoicesList.toString());
				for (String userChoice : userChoicesList) {				
					isValid = isValidOption(StringUtils.makeStringToList(userChoice), optionsList);
				
					if (!isValid) {
						if ("command_menus".equals(propertiesManager.getUI_TYPE())) {
							System.out.println("Not a valid option:" + userChoice);
							System.out.println("Please make a valid selection!");
						}
						userChoicesList.clear();
						break;
					}			
				} 
			}  // while not valid choice - and not overrun maxRepeats
		}
	
		String objValues = "";

		// The list is empty when all attempts were invalid; then nothing is selected.
		if (selectAll == 2 && !userChoicesList.isEmpty() && StringUtils.isInteger(userChoicesList.get(0)))
		{						
			// Pick all the options above the select all user selected 		
			int usePickedIdx = Integer.parseInt(userChoicesList.get(0));			
			String checkAllValue = cleanedList.get(usePickedIdx);			
			this.Debug("selectAllindex=" + usePickedIdx + " checkAllValue=" + checkAllValue);
			// The check ignores case, like getOutput. Picking it joins the entries above it; the
			// blank at index 0 adds nothing.
			if (checkAllValue.toLowerCase().contains("all of the above")) {
				// Pick all the options above the select all user picked
				this.Debug("User picked the Select all option: " + checkAllValue);
				for (int i = 0; i < usePickedIdx; i++) {					
					objValues = StringUtils.isEmpty(objValues) ? cleanedList.get(i) : objValues + "," + cleanedList.get(i);
				}						
				if (StringUtils.notEmpty(objValues) && !objValues.equals(",")) {
					selected = objValues;					
				} 				
			}
		}			
		
		if (StringUtils.isEmpty(selected)) {
			for (String userChoice : userChoicesList) {
				String[] userEntries = userChoice.split(",");
				this.Debug("values=" + Arrays.toString(userEntries));
				if (userEntries.length == 1) {
					// Choices that failed validation were cleared from the list above.
					int index = Integer.parseInt(userEntries[0]);						
					selected = cleanedList.get(index);					
				} else {
					for(int i = 0; i < userEntries.length; i++) {							
						int index = Integer.parseInt(userEntries[i]);
						selected = StringUtils.isEmpty(selected) ? cleanedList.get(index) : selected + "," + cleanedList.get(index);
					}					
				}
			}		
		}		
		this.Debug("value=" + selected);
		return selected;
	}



	
	/**
	 * Converts the user input values and the supported option values into
	 * integer lists and checks that every input value is one of the options.
	 * This handles
	 * "input (pick a single choice)"
	 * "input,input2,input3"   etc.
	 * @param inputList user values 
	 * @param optionsList
	 * @return whether this is a valid options list
	 */
    public boolean isValidOption(List<String> inputList, List<String> optionsList)
    {
    	this.Debug("--Begin isValidOption input=" + inputList.toString() +  " options=" + optionsList.toString());
    	boolean notValidNumberInInput = false;
    	List<Integer> inputListInt = new ArrayList<Integer>();
    	try {				
    		for (String s : inputList) {
    			inputListInt.add(Integer.parseInt(s));
    		}	

    	} catch (Exception e) {
    		notValidNumberInInput = true;
    	}

    	boolean notValidNumberInOption = false;
    	List<Integer> optionsListInt = new ArrayList<Integer>();
    	try {				
    		for (String s : optionsList) {
    			optionsListInt.add(Integer.parseInt(s));
    		}	

    	} catch (Exception e) {
    		notValidNumberInOption = true;
    	}

    	if (!notValidNumberInInput && !notValidNumberInOption) {						
    		Set<Integer> similar = new HashSet<Integer>(optionsListInt);
    		similar.retainAll(inputListInt);

    		// Every distinct input value must be an option; a count mismatch means at least one
    		// input is not an option.
    		if (similar.size() != inputListInt.size()) {
    			this.Debug("similar= " + similar + "inputList= " + inputListInt.toString());
    			return false;
    		}
    	} else {
    		this.Debug("notValidNumberInInput=" + notValidNumberInInput + " notValidNumberInOption=" + notValidNumberInOption);
    		return false;
    	}
    	return true;
    }    
}
