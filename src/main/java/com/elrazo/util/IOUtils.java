/*
 * Reads every remaining byte of the stream; the stream is not closed.
 */
package com.elrazo.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils
{
	public static byte[] readBytesFromStream(InputStream is) throws IOException {
		return is.readAllBytes();
	}
}
