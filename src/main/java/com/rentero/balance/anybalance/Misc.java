/*
 * Two stream and text helpers: one formats a seconds count as minutes and seconds, the other
 * drains an InputStream into a String. It decodes either through a Reader chunk by chunk, or by
 * buffering all bytes and then decoding them or Base64-encoding them.
 */
package com.rentero.balance.anybalance;

import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

public class Misc
{
	// "m:ss", e.g. 75 gives "1:15"; negative counts show as "0:00".
	public static String formatElapsedTime(int seconds) {
		seconds = Math.max(seconds, 0);
		// Minutes are never folded into hours, so 3600 gives "60:00" and 3725 gives "62:05".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	// Reads the whole stream as text in charset; the charset "base64" gives the bytes Base64-encoded (images).
	public static String inputStreamToString(InputStream is, String charset, boolean useReader) throws IOException {
		// The check ignores case, so "BASE64" also takes the byte path, and the Reader path is
		// skipped for it even when useReader is true.
		boolean base64 = "base64".equalsIgnoreCase(charset);
		if (useReader && !base64) {
			Reader reader = new InputStreamReader(is, charset);
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			for (int n; (n = reader.read(buf)) != -1; )
				sb.append(buf, 0, n);
			return sb.toString();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) != -1; )
			out.write(buf, 0, n);
		// Decoding the whole byte buffer at once keeps a multi-byte character from being cut at a
		// read boundary.
		return base64 ? Base64.encodeBytes(out.toByteArray()) : out.toString(charset);
	}
}
