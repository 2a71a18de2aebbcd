/*
 * Tests RunCommand.runMatchingCommand, which searches a menu file for commands matching a text and
 * runs one. A single match runs at once, and several matches make it ask for a number. The menu
 * may come from a URL, and errors print coded messages and go to the class logger. RunCommand.main
 * is also run in child JVMs so that DA_HOME, DA_OUTPUT and the working folder can be set.
 */
package oracle.sysman.da.cli.utils;

import static oracle.sysman.da.utils.TestIO.capture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class RunCommandTest {
	/**
	 * Shared with CliUtilsTest, which uses the same menu.
	 */
	static final String MENU = "src/test/resources/test_menu.xml";

	@TempDir
	Path tmp;

	private final boolean[] ret = new boolean[1];

	private String run(String stdin, String file, String search, boolean category) throws Exception {
		return capture(stdin, () -> ret[0] = new RunCommand().runMatchingCommand(file, search, category));
	}

	@Test
	void oneMatchRunsAtOnce() throws Exception {
		String out = run("", MENU, "echo one", false);
		assertTrue(ret[0], out);
		assertTrue(out.contains("(1) t_echo_one - Echo one") && out.contains("first\n"), out);
		// With one match there must be no question asked.
		assertFalse(out.contains("Which collection"), out);
	}

	@Test
	void severalMatchesRunTheTypedChoice() throws Exception {
		// "Echo" matches two commands; typing 2 runs only the second.
		String out = run("2\n", MENU, "Echo", false);
		assertTrue(ret[0], out);
		assertTrue(out.contains("(2) t_echo_two") && out.contains("second\n") && !out.contains("first\n"), out);
	}

	@Test
	void menuFileServedByUrl() throws Exception {
		// Port 0 lets the system choose a free port, read back below for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/menus/test.xml", exchange -> {
			byte[] body = Files.readAllBytes(Path.of(MENU));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/menus/test.xml";
			String out = run("", url, "Echo two", false);
			assertTrue(ret[0], out);
			assertTrue(out.contains("search in menu file: " + url) && out.contains("second\n"), out);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void errorsAreTranslatedAndLogged() throws Exception {
		List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// Collects the messages RunCommand logs so that the asserts can look for the file name.
		Logger.getLogger(RunCommand.class.getName()).addHandler(handler);
		try {
			String out = run("", "no_such_menu.xml", "x", false);
			assertFalse(ret[0]);
			assertTrue(out.contains("ERROR : DA_RUN-00001: Menu file no_such_menu.xml not found."), out);
			assertTrue(logged.contains("[no_such_menu.xml]"), logged.toString());

			out = run("", MENU, "nothing like it", false);
			assertFalse(ret[0]);
			assertTrue(out.contains("DA_RUN-00002: No command matching \"nothing like it\" in " + MENU), out);

			// Only two commands match "Echo", so 3 is out of range.
			out = run("3\n", MENU, "Echo", false);
			assertFalse(ret[0]);
			assertTrue(out.contains("DA_RUN-00004: Invalid choice 3."), out);
		} finally {
			// Removed in finally so the handler cannot collect messages from other tests.
			Logger.getLogger(RunCommand.class.getName()).removeHandler(handler);
		}
	}

	private Process start(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				new File("target/classes").getAbsolutePath(), "oracle.sysman.da.cli.utils.RunCommand"));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.environment().put("DA_HOME", tmp.toString());
		pb.environment().put("DA_OUTPUT", tmp.resolve("output").toString());
		return pb.start();
	}

	@Test
	void mainRunsEachMatchedCategoryInItsMenuAndFindsABareFileName() throws Exception {
		Path menus = Files.createDirectories(tmp.resolve("menus"));
		for (String n : new String[] { "a", "b", "c" }) {
			// Three menus, each with one command in category grp, or grp2 for c, and one in
			// category other.
			Files.writeString(menus.resolve(n + ".xml"), "<da_menu><menu_title>" + n + "</menu_title>"
					+ "<command><command_menu>" + n + "_x</command_menu><command_title>X</command_title>"
					+ "<category_id>" + (n.equals("c") ? "grp2" : "grp") + "</category_id><unix_cmd>echo ran-" + n + "</unix_cmd></command>"
					+ "<command><command_menu>" + n + "_y</command_menu><command_title>Y</command_title>"
					+ "<category_id>other</category_id><unix_cmd>echo not-" + n + "</unix_cmd></command></da_menu>");
		}
		// The search "grp" is expected to match grp2 as well, giving three matches plus a fourth
		// "all" choice, which 4 picks.
		Process p = start(tmp.toFile(), "search=grp", "-category");
		p.getOutputStream().write("4\n".getBytes());
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("(4) Collect all of the above matching category: grp"), out);
		assertTrue(out.contains("ran-a") && out.contains("ran-b") && out.contains("ran-c") && !out.contains("not-"), out);

		// Run from the menus folder, the bare name b.xml must be found there.
		p = start(menus.toFile(), "file=b.xml", "search=Y");
		out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("not-b"), out);

		// Run from tmp with only file= given, the process must end with status 1.
		p = start(tmp.toFile(), "file=b.xml");
		assertEquals(1, p.waitFor());
	}
}
