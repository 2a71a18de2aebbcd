/*
 * Writes small menu XML files to a temporary directory and checks the report text returned by
 * DaCliMenuUtil's two validators. validateMenuData checks titles, commands and duplicate
 * command_menu values, and validateCommandData checks each command's prompts and commands. Each
 * validator takes a list of file paths and reports on all of them at once. The report is searched
 * for specific ERROR lines and must end with a line stating whether the data is valid. menu()
 * wraps a body in the da_menu root, and cmd() wraps fields in a command element.
 */
package oracle.sysman.da.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaCliMenuUtilTest {
	/**
	 * The field is not static, so each test gets a fresh directory.
	 */
	@TempDir
	Path tmp;

	private String menu(String name, String body) throws Exception {
		// Returns the written path as a string, since the validators take file paths.
		return Files.writeString(tmp.resolve(name), "<da_menu>" + body + "</da_menu>").toString();
	}

	private static String cmd(String fields) {
		return "<command>" + fields + "</command>";
	}

	@Test
	void menuDataRules() throws Exception {
		// The blank title, the repeated command_menu a and the command with no command_title each
		// break a different rule.
		String bad = menu("bad.xml", "<menu_title> </menu_title>"
				+ cmd("<command_menu>a</command_menu><command_title>A</command_title>")
				+ cmd("<command_menu>a</command_menu><command_title>A again</command_title>")
				+ cmd("<command_menu>b</command_menu>"));
		String empty = menu("empty.xml", "<menu_title>Empty</menu_title>");
		// The root element is never closed, so this file cannot be parsed.
		String broken = Files.writeString(tmp.resolve("broken.xml"), "<da_menu>").toString();
		// All three files go in one call, so one report must hold the errors from each, and any
		// error makes the final line false.
		String rpt = new DaCliMenuUtil().validateMenuData(List.of(bad, empty, broken)).toString();
		assertTrue(rpt.contains("ERROR: no menu_title"), rpt);
		assertTrue(rpt.contains("ERROR: command_menu a is used twice"), rpt);
		assertTrue(rpt.contains("ERROR: a command without command_menu or command_title"), rpt);
		assertTrue(rpt.contains("ERROR: no command"), rpt);
		assertTrue(rpt.contains("ERROR: the menu file does not load"), rpt);
		assertTrue(rpt.endsWith("Menu data is valid: false\n"), rpt);

		// One title and one command with both command_menu and command_title is enough for a true
		// result.
		String good = menu("good.xml", "<menu_title>T</menu_title>" + cmd("<command_menu>a</command_menu><command_title>A</command_title>"));
		assertTrue(new DaCliMenuUtil().validateMenuData(List.of(good)).toString().endsWith("Menu data is valid: true\n"));
	}

	@Test
	void commandDataRules() throws Exception {
		// Each command breaks one rule, and its command_menu value is the label in the error it
		// causes.
		String file = menu("cmds.xml", "<menu_title>T</menu_title>"
				+ cmd("<command_menu>none</command_menu>")
				+ cmd("<command_menu>noname</command_menu><prompt_val>LOV:all:x</prompt_val><unix_cmd>ls</unix_cmd>")
				+ cmd("<command_menu>badval</command_menu><prompt_name>P</prompt_name><prompt_val>LIST:x</prompt_val><unix_cmd>ls %P%</unix_cmd>")
				+ cmd("<command_menu>nohelper</command_menu><prompt_name>P</prompt_name><prompt_val>PREREQ:missing:name</prompt_val><unix_cmd>ls</unix_cmd>")
				+ cmd("<command_menu>badmode</command_menu><prompt_name>P</prompt_name><prompt_val>PREREQ:none:first</prompt_val><unix_cmd>ls</unix_cmd>")
				+ cmd("<command_menu>token</command_menu><prompt_name>P</prompt_name><prompt_val>PREREQ:none:value</prompt_val><windows_cmd>dir %Q%</windows_cmd>"));
		String rpt = new DaCliMenuUtil().validateCommandData(List.of(file)).toString();
		assertTrue(rpt.contains("ERROR: none: neither unix_cmd nor windows_cmd"), rpt);
		assertTrue(rpt.contains("ERROR: noname: prompt_val without prompt_name"), rpt);
		assertTrue(rpt.contains("ERROR: badval: prompt_val LIST:x is neither LOV nor PREREQ"), rpt);
		assertTrue(rpt.contains("ERROR: nohelper: PREREQ:missing:name names no command of this file"), rpt);
		assertTrue(rpt.contains("ERROR: badmode: PREREQ:none:first does not end in name, value or all"), rpt);
		assertTrue(rpt.contains("ERROR: token: %Q% is not the prompt_name of the command"), rpt);
		// %P% in badval is its own prompt_name, so it must not be reported, while %Q% in token is.
		assertTrue(!rpt.contains("badval: %P%") && rpt.endsWith("Command data is valid: false\n"), rpt);
	}
}
