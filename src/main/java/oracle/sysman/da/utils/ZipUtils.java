/*
 * Zips every regular file below a folder into one zip file. It first walks the whole tree and
 * collects the files, then writes one entry per file in sorted path order. Folders get no entries
 * of their own, so an empty folder leaves no trace in the zip.
 */
package oracle.sysman.da.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips folders.
 */
public class ZipUtils {

	/**
	 * Puts every file below dir into the zip file.
	 * 
	 * @param addBase
	 *            begin the entries with the folder's own name
	 */
	public void ZipDirectory(String dir, String zipName, boolean addBase) throws IOException {
		// Normalizing the absolute path lets relativize below give clean entry names such as
		// "sub/t.txt".
		Path base = Paths.get(dir).toAbsolutePath().normalize();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(base)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipName))) {
			for (Path file : files) {
				// Backslashes become / so that entries look the same on Windows; for base /x/debug
				// and file /x/debug/sub/t.txt the entry is "sub/t.txt", or "debug/sub/t.txt" with
				// addBase.
				String entry = base.relativize(file).toString().replace('\\', '/');
				zip.putNextEntry(new ZipEntry(addBase ? base.getFileName() + "/" + entry : entry));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}
}
