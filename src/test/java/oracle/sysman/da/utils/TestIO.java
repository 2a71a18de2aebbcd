package oracle.sysman.da.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Test helper: runs a body with the given standard input and returns what it
 * printed on standard output and error.
 */
public final class TestIO {
	public interface Body {
		void run() throws Exception;
	}

	/**
	 * Output and error share one buffer, so the result interleaves them in print order.
	 */
	public static String capture(String stdin, Body body) throws Exception {
		PrintStream out = System.out, err = System.err;
		InputStream in = System.in;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream printed = new PrintStream(buffer, true);
		System.setOut(printed);
		System.setErr(printed);
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		// The original streams are restored even when the body throws.
		try {
			body.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
			System.setIn(in);
		}
		return buffer.toString();
	}
}
