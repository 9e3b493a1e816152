/*
 * Holds a static helper that closes a possibly null Closeable and prints, rather than rethrows,
 * any IOException from closing.
 */
package com.prisario.photores;

import java.io.Closeable;
import java.io.IOException;

public class Util {

	/**
	 * Closes a stream that may be null, as a finally block needs; a failure to close is ignored.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
	}
}
