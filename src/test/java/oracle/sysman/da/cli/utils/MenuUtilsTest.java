/*
 * Runs MenuUtils.main with argument lists and checks its printed report for each mode. The modes
 * covered are XML, menu and command validation, doc generation, security scans, checksum create
 * and verify, memory figures and zipping. file= and dir= choose the inputs; with neither, the core
 * menus are used. One checksum test starts a separate JVM so that DA_HOME and DA_OUTPUT can be
 * set.
 */
package oracle.sysman.da.cli.utils;

import static oracle.sysman.da.utils.TestIO.capture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuUtilsTest {
	@TempDir
	Path tmp;

	private String main(String... args) throws Exception {
		return capture("", () -> MenuUtils.main(args));
	}

	@Test
	void helpWithoutArguments() throws Exception {
		assertTrue(main().contains("Usage: java MenuUtils"));
	}

	@Test
	void validatesFileDirAndCoreMenus() throws Exception {
		// host.xml is the reference menu that must pass all three checks.
		String out = main("-v", "-vm", "-vc", "file=menus/host.xml");
		assertTrue(out.contains("This is a valid DA Menu XML: true"), out);
		assertTrue(out.contains("Menu data is valid: true"), out);
		assertTrue(out.contains("Command data is valid: true"), out);

		Files.copy(Path.of("menus/host.xml"), tmp.resolve("host.xml"));
		// This file has no menu title and its command has no command_menu or command_title, so XML
		// and menu checks fail. Command data still passes because it has a unix_cmd and no prompt.
		Files.writeString(tmp.resolve("broken.xml"), "<da_menu><command><unix_cmd>ls</unix_cmd></command></da_menu>");
		out = main("-v", "-vm", "-vc", "dir=" + tmp);
		assertTrue(out.contains("This is a valid DA Menu XML: false"), out);
		assertTrue(out.contains("ALERT: Following Errors Found"), out);
		assertTrue(out.contains("Menu data is valid: false"), out);
		assertTrue(out.contains("Command data is valid: true"), out);

		// neither file= nor dir=: the core menus
		out = main("-vm");
		assertTrue(out.contains("INFO: Menu file(s) not provided! Defaulting to core menus."), out);
		assertTrue(out.contains("host.xml") && out.contains("Menu data is valid: true"), out);
	}

	@Test
	void generatesDocsNamedAfterTheMenu() throws Exception {
		Path menu = tmp.resolve("xml_checks.xml");
		Files.copy(Path.of("menus/host.xml"), menu);
		// The doc is expected to take the menu file's name, not its title, and to land in docs/.
		File doc = new File("docs/xml_checks.html");
		doc.delete();
		main("-g", "file=" + menu);
		assertTrue(doc.exists());
		assertTrue(Files.readString(doc.toPath()).contains("<h1>Host checks</h1>"));
		doc.delete();

		// Without file=, docs are made for the core menus, host.html among them.
		new File("docs/host.html").delete();
		main("-g");
		assertTrue(new File("docs/host.html").exists());
	}

	@Test
	void securityChecksOfFileDirAndDefault() throws Exception {
		Path bad = tmp.resolve("bad.xml");
		// Three lines, each expected to raise a different alert kind, each reported with its line
		// number.
		Files.writeString(bad, "<a>password welcome1</a>\n<b>mail ops@example.com</b>\n<c>db1.us.corp.example</c>\n");
		String out = main("-s", "file=" + bad);
		assertTrue(out.contains("SECURITY ALERT EMAIL (T3):welcome @line No:1"), out);
		assertTrue(out.contains("SECURITY ALERT INTERNAL EMAIL (T2):ops@example.com @line No:2"), out);
		assertTrue(out.contains("SECURITY ALERT INTERNAL SERVER (T1):us.corp.example @line No:3"), out);

		// the bad file is left out by extension, the one in "skip" by folder; earlier findings are gone
		Path dir = Files.createDirectories(tmp.resolve("scan/skip"));
		Files.writeString(dir.resolve("x.sh"), "welcome\n");
		Files.writeString(dir.getParent().resolve("bad.log"), "welcome\n");
		Files.writeString(dir.getParent().resolve("ok.sh"), "echo fine\n");
		// excldir drops the skip folder and exclext drops .log, so only ok.sh is scanned.
		out = main("-s", "dir=" + dir.getParent(), "excldir=skip", "exclext=.log");
		assertTrue(out.contains("Security Checks of:" + dir.getParent().resolve("ok.sh")), out);
		assertFalse(out.contains("SECURITY ALERT"), out);
		assertTrue(out.contains("SUCCESS: No Security violations discovered."), out);

		out = main("-s");
		assertTrue(out.contains("INFO: Menu file(s) not provided!") && out.contains("host.xml"), out);
		assertTrue(out.contains("SUCCESS: No Security violations discovered."), out);
	}

	@Test
	void checksumCreateThenVerifyReportsAChangedFile() throws Exception {
		// A folder under target is used, and the verify output below is expected to show the path
		// starting at /target/.
		Path dir = Files.createDirectories(Path.of("target/checksum-test"));
		Files.writeString(dir.resolve("a.txt"), "one");
		Files.writeString(dir.resolve("b.txt"), "two");
		String csv = "target/checksum-test.csv";
		assertTrue(main("-create", "-m", "target/checksum-test", "-f", csv).contains("Successfully created"));
		// One CSV line per file, so two lines for a.txt and b.txt.
		assertEquals(2, Files.readAllLines(Path.of(csv)).size());
		String out = main("-verify", "-m", "target/checksum-test", "-f", csv);
		assertTrue(out.contains("OK:Current DA files checksums match original distribution. ( Count: 2 )"), out);

		Files.writeString(dir.resolve("b.txt"), "changed");
		out = main("-verify", "-m", "target/checksum-test", "-f", csv);
		assertTrue(out.contains("WARNING: The following DA files are missing or did not match"), out);
		// Only the changed file may be listed; a.txt still matches.
		assertTrue(out.contains("/target/checksum-test/b.txt") && !out.contains("a.txt"), out);

		// A missing checksum file must give an error and no OK line.
		out = main("-verify", "-f", "target/no-such-checksum.csv");
		assertTrue(out.contains("ERROR: Problem reading checksum file") && !out.contains("OK:"), out);
	}

	@Test
	void checksumPathsAreRelativeToAHomeWithParentheses() throws Exception {
		Path home = Files.createDirectories(tmp.resolve("da (1)/sub"));
		Files.writeString(home.resolve("a.txt"), "one");
		Path csv = tmp.resolve("sums.csv");
		// A child JVM from target/classes is used because environment variables can only be set
		// for a new process.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				new File("target/classes").getAbsolutePath(), "oracle.sysman.da.cli.utils.MenuUtils", "-create", "-m", "sub",
				"-f", csv.toString()).redirectErrorStream(true);
		pb.environment().put("DA_HOME", home.getParent().toString());
		pb.environment().put("DA_OUTPUT", tmp.resolve("output").toString());
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		// -m sub is resolved under DA_HOME, here a folder with a space and parentheses in its
		// name. The stored path is relative to that home and begins with /.
		assertTrue(Files.readString(csv).endsWith(", /sub/a.txt\n"), Files.readString(csv));
	}

	@Test
	void memoryFigures() throws Exception {
		String out = main("-m");
		assertTrue(out.contains("##### Heap utilization statistics [MB] #####") && out.contains("Max Memory:"), out);
	}

	@Test
	void zipsADirectoryUnderItsOwnName() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("debug/sub"));
		Files.writeString(dir.resolve("trace.txt"), "t");
		Files.writeString(dir.getParent().resolve("log.txt"), "l");
		Path zip = tmp.resolve("debug.zip");
		main("-z", "dir=" + dir.getParent(), "zipfile=" + zip);
		List<String> names = new ArrayList<String>();
		try (ZipFile zf = new ZipFile(zip.toFile())) {
			zf.stream().forEach(e -> names.add(e.getName()));
		}
		Collections.sort(names);
		// Entries carry the zipped folder's own name, "debug", in front of their paths.
		assertEquals(List.of("debug/log.txt", "debug/sub/trace.txt"), names);
	}
}
