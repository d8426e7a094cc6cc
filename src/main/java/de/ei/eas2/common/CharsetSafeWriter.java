package de.ei.eas2.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Writes text through a writer of the given charset, replacing every character that the charset
 * cannot encode with '?' instead of failing (a writer from Files.newBufferedWriter throws on such
 * characters).
 */
public class CharsetSafeWriter implements Closeable {

	private final Writer out;
	private final CharsetEncoder encoder;

	public CharsetSafeWriter(Writer out, Charset charset) {
		this.out = out;
		this.encoder = charset.newEncoder();
	}

	public void write(String s) throws IOException {
		// A null string is written as "null".
		if (s == null || encoder.canEncode(s)) {
			out.write(String.valueOf(s));
			return;
		}
		final StringBuilder sb = new StringBuilder(s.length());
		// Text is checked per code point, so a surrogate pair is tested as one character and
		// becomes a single '?'.
		s.codePoints().forEach(cp -> {
			final String c = new String(Character.toChars(cp));
			sb.append(encoder.canEncode(c) ? c : "?");
		});
		out.write(sb.toString());
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
