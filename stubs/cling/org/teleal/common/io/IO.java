/* Stand-in for the IO helper that comes with Cling 1.x (teleal-common), written for this
 * project's callers. */
package org.teleal.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IO {

	/** The whole stream as UTF-8 text. */
	public static String readLines(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
