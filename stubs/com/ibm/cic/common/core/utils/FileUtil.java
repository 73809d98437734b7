// Stand-in for the installer toolkit's file utilities, which no registry serves: only the quiet
// close this library calls.
package com.ibm.cic.common.core.utils;

import java.io.Closeable;
import java.io.IOException;

public class FileUtil {

	/**
	 * Closes the stream, reader or writer, ignoring a failure; does nothing on null.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// quiet by design: callers close in finally blocks
		}
	}
}
