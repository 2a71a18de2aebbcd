package oracle.sysman.da.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * String helpers of the command-line classes.
 */
public class StringUtils {

	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Same test as isEmpty, so a string of blanks is not empty.
	 */
	public static boolean isEmptyOrNull(String s) {
		return isEmpty(s);
	}

	/**
	 * @return the text after the last / or \
	 */
	public static String getLastPartOfPath(String path) {
		// With no separator both lastIndexOf calls give -1 and the whole path comes back; a
		// trailing separator gives "".
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/**
	 * Turns command-line arguments into a map: -x gives the key x, k=v the key
	 * k with the value v, any other word a key with the value "".
	 */
	public static Map<String, String> makeArgsHashmap(String[] args) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			// A leading - wins even when there is an =, so -x=1 gives the key "x=1". A repeated
			// key keeps its first position but takes the later value.
			if (arg.startsWith("-"))
				map.put(arg.substring(1), "");
			else if (eq > 0)
				map.put(arg.substring(0, eq), arg.substring(eq + 1));
			else
				map.put(arg, "");
		}
		return map;
	}

	/**
	 * @return the trimmed items of a comma-separated text; null gives an empty
	 *         list
	 */
	public static List<String> makeStringToList(String s) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			// split drops trailing empty items but keeps inner ones: "a,,b," gives [a, "", b], and
			// "" gives [""].
			for (String item : s.split(","))
				list.add(item.trim());
		}
		return list;
	}

	/**
	 * @return the lines of the text, without the empty ones when skipEmpty
	 */
	public static List<String> getLines(String text, boolean skipEmpty) {
		List<String> lines = new ArrayList<String>();
		// Handles both \n and \r\n endings. split drops trailing empty lines even when skipEmpty
		// is false.
		for (String line : text.split("\\r?\\n")) {
			if (!skipEmpty || !line.trim().isEmpty())
				lines.add(line);
		}
		return lines;
	}

	public static boolean isInteger(String s) {
		try {
			// Null, blanks, decimals and values beyond the int range all throw
			// NumberFormatException, so they give false; "+5" gives true.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
