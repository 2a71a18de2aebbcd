package oracle.sysman.da.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File system helpers.
 */
public class OsUtils {

	/**
	 * Lists the files of a folder.
	 * 
	 * @param dir
	 *            the base folder; full paths start with it as given
	 * @param module
	 *            * for all of dir, else the name of a subfolder
	 * @param recursive
	 *            descend into subfolders
	 * @param filesOnly
	 *            leave the folders out
	 * @param fullPath
	 *            full paths instead of paths below the folder listed
	 * @param sorted
	 * @return the paths
	 */
	public static ArrayList<String> getFileList(String dir, String module, boolean recursive, boolean filesOnly,
			boolean fullPath, boolean sorted) {
		ArrayList<String> list = new ArrayList<String>();
		// Module "*" lists dir itself; any other value is taken as a subfolder, e.g. dir/cli.
		String top = "*".equals(module) ? dir : dir + File.separator + module;
		// An empty shown prefix makes entries relative to top, e.g. sub/a.txt; with fullPath they
		// start with top as given.
		addFiles(list, top, fullPath ? top : "", recursive, filesOnly);
		if (sorted)
			Collections.sort(list);
		return list;
	}

	private static void addFiles(List<String> list, String dir, String shown, boolean recursive, boolean filesOnly) {
		// list() gives null for a missing or unreadable folder, so nothing is added and no error
		// is raised.
		String[] names = new File(dir).list();
		if (names == null)
			return;
		for (String name : names) {
			String path = dir + File.separator + name;
			String shownPath = shown.isEmpty() ? name : shown + File.separator + name;
			boolean isDir = new File(path).isDirectory();
			// A folder's own entry comes before its content, and with filesOnly the walk still
			// goes into the folder.
			if (!isDir || !filesOnly)
				list.add(shownPath);
			if (isDir && recursive)
				addFiles(list, path, shownPath, recursive, filesOnly);
		}
	}

	/**
	 * Writes the text to the file, creating missing parent folders.
	 */
	public static void writeFile(String file, String text) throws IOException {
		// getAbsoluteFile keeps getParentFile non-null for a bare file name. The result of mkdirs
		// is not checked, so a failure surfaces as the IOException of write.
		File f = new File(file).getAbsoluteFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static List<String> readFileLines(String file, boolean skipEmpty) throws IOException {
		List<String> lines = new ArrayList<String>();
		// readAllLines decodes as UTF-8 and throws on bytes that are not valid UTF-8.
		for (String line : Files.readAllLines(new File(file).toPath())) {
			if (!skipEmpty || !line.trim().isEmpty())
				lines.add(line);
		}
		return lines;
	}
}
