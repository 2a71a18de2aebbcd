package oracle.sysman.da.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File listing helpers.
 */
public class FileUtils {

	/**
	 * Accepts the folders.
	 */
	public enum TypeFilter implements FileFilter {
		/**
		 * The only constant, so TypeFilter.DIR can be passed wherever a FileFilter is expected.
		 */
		DIR;

		@Override
		public boolean accept(File f) {
			return f.isDirectory();
		}
	}

	/**
	 * @param dir
	 * @param fullPath
	 *            absolute paths instead of names
	 * @param ext
	 *            the end of the names, such as .xml
	 * @return the sorted files directly in dir whose names end in ext; empty
	 *         when dir does not exist
	 */
	public static List<String> listFilesWithinFolderByExt(File dir, boolean fullPath, String ext) {
		List<String> names = new ArrayList<String>();
		// listFiles gives null when dir is missing or not a folder; the result is then an empty
		// list.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Only plain files are kept, and the end is matched case-sensitively, so ext .xml
				// misses A.XML.
				if (f.isFile() && f.getName().endsWith(ext))
					names.add(fullPath ? f.getAbsolutePath() : f.getName());
			}
		}
		Collections.sort(names);
		return names;
	}
}
