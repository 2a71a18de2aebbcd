/*
 * Drives CliUtils.runCommandMenu over the shared test menu with typed answers. It checks the
 * printed list of choices, the output file each command leaves, and the property a prerequisite
 * choice sets.
 */
package oracle.sysman.da.cli.utils;

import static oracle.sysman.da.utils.TestIO.capture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import oracle.sysman.da.model.PropertiesManager;

class CliUtilsTest {
	/**
	 * A one-element array lets the lambda passed to capture store the method's return value for
	 * the asserts.
	 */
	private final boolean[] ret = new boolean[1];

	private String runCommand(String stdin, String command) throws Exception {
		return capture(stdin, () -> ret[0] = new CliUtils().runCommandMenu(command, RunCommandTest.MENU));
	}

	private static String saved(String command) throws Exception {
		// Each run command is expected to leave its output in the output directory, in a file
		// named after the command plus ".txt".
		return Files.readString(Path.of(PropertiesManager.getInstance().getOutputDirectory(), command + ".txt"));
	}

	@Test
	void lovPromptChoiceReachesTheCommand() throws Exception {
		String out = runCommand("2\n", "t_pick");
		assertTrue(ret[0], out);
		assertTrue(out.contains("    2) green=2") && out.contains("colour=green"), out);
		assertEquals("colour=green\n", saved("t_pick"));
	}

	@Test
	void prereqPromptRunsTheHelperAndItsChoiceReachesTheCommand() throws Exception {
		String out = runCommand("2\n", "t_fruit");
		assertTrue(ret[0], out);
		assertTrue(out.contains("    1) apple") && out.contains("    2) banana"), out);
		// The PREREQ prompt runs the helper command t_fruits first; its output lines become the
		// numbered choices.
		assertEquals("apple\nbanana\n", saved("t_fruits"));
		assertEquals("fruit=banana\n", saved("t_fruit"));
		// The picked value is also kept as the FRUIT property.
		assertEquals("banana", PropertiesManager.getInstance().getProperty("FRUIT"));
	}
}
