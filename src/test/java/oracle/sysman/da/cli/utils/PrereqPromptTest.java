/*
 * Checks PrereqPrompt.processLovPrompt against a three-line numbered list whose last line is "All
 * of the above".
 */
package oracle.sysman.da.cli.utils;

import static oracle.sysman.da.utils.TestIO.capture;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import oracle.sysman.da.model.PropertiesManager;

class PrereqPromptTest {
	private String pick(String stdin, String uiType) throws Exception {
		PropertiesManager.getInstance().setUI_TYPE(uiType);
		String[] picked = new String[1];
		capture(stdin, () -> picked[0] = new PrereqPrompt().processLovPrompt("HOST", "Host",
				"    1) db1\n    2) db2\n    3) All of the above\n"));
		return picked[0];
	}

	@Test
	void invalidChoiceIsAskedAgainAndAllOfTheAbovePicksTheEntriesAbove() throws Exception {
		// "x" is rejected and asked again; 2 then picks db2.
		assertEquals("db2", pick("x\n2\n", "command_cli"));
		// Option 3 joins every entry above it with commas.
		assertEquals("db1,db2", pick("3\n", "command_menus"));
	}
}
