package de.ei.eas2.tcpip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frames the traffic on one socket, both the AS2 HTTP exchange and the config commands.
 * <ul>
 * <li>a string is one line in UTF-8, ended by CR LF (a bare LF is accepted when reading);</li>
 * <li>an integer is a string holding its decimal digits;</li>
 * <li>a byte block is sent as is; the reader knows its length from a string sent before it;</li>
 * <li>a serialized object is its length as a string, followed by the bytes of Java serialization.</li>
 * </ul>
 */
public class IOHandler implements Closeable {
	private static final Logger logger = LoggerFactory.getLogger(IOHandler.class);

	/**
	 * Input that is longer than the reader allows. It carries what was read until then, so the IO
	 * trace can show it: the first buffer holds the header part, the second one the body part (or
	 * null).
	 */
	public static class ReadOverflowException extends IOException {
		private static final long serialVersionUID = 1L;
		/**
		 * transient: the buffers are dropped if the exception is serialized.
		 */
		private final transient byte[] buffer1;
		private final transient byte[] buffer2;

		public ReadOverflowException(String message, byte[] buffer1, byte[] buffer2) {
			super(message);
			this.buffer1 = buffer1;
			this.buffer2 = buffer2;
		}

		public byte[] getBuffer1() {
			return buffer1;
		}

		public byte[] getBuffer2() {
			return buffer2;
		}
	}

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	public IOHandler(Socket socket) throws IOException {
		this.socket = socket;
		// All reads have to go through this buffered stream; reading the socket's stream directly
		// would miss bytes already buffered.
		this.in = new BufferedInputStream(socket.getInputStream());
		this.out = new BufferedOutputStream(socket.getOutputStream());
	}

	/** writes a block of bytes as is */
	public void writeFile(byte[] data) throws IOException {
		out.write(data);
		// Flushed after every block, so the data reaches the peer before this side waits for an
		// answer.
		out.flush();
	}

	/** reads exactly len bytes */
	public byte[] readFile(int len) throws IOException {
		byte[] data = in.readNBytes(len);
		// readNBytes returns fewer bytes only at the end of the stream; a short block is never
		// returned.
		if (data.length < len) {
			throw new EOFException("connection closed after " + data.length + " of " + len + " bytes");
		}
		return data;
	}

	/** writes one line */
	public void writeString(String s) throws IOException {
		writeFile((s + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	/** reads one line, without its line end */
	public String readString() throws IOException {
		byte[] line = readLine(Integer.MAX_VALUE);
		// An empty result means the input ended before any byte; a last line without LF is still
		// returned.
		if (line.length == 0) {
			throw new EOFException("connection closed");
		}
		int len = line.length;
		// Strips LF or CR LF; a lone CR at the end stays part of the string.
		if (line[len - 1] == '\n') {
			len--;
			if (len > 0 && line[len - 1] == '\r') {
				len--;
			}
		}
		return new String(line, 0, len, StandardCharsets.UTF_8);
	}

	/** reads a line holding a decimal number */
	public int readInteger() throws IOException {
		// Blanks around the digits are ignored; a leading + or - is accepted, as Integer.parseInt
		// allows it.
		String s = readString().trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IOException("number expected, got '" + s + "'", e);
		}
	}

	/** writes the object's length as a line, then its serialized bytes */
	public void writeSerializedObject(Object o) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// The object stream is closed before the size is taken, so its last buffered bytes are
		// counted.
		try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
			oo.writeObject(o);
		}
		// Length line first, then exactly that many bytes; readSerializedObject relies on this
		// order.
		writeString(String.valueOf(bo.size()));
		writeFile(bo.toByteArray());
	}

	/** reads an object written by writeSerializedObject */
	public Object readSerializedObject() throws IOException {
		return readSerializedObject(null);
	}

	/**
	 * Reads an object written by writeSerializedObject, e.g. with the filter pattern
	 * "de.ei.eas2.db.MailSrv;java.lang.*;!*" only a mail server.
	 *
	 * @param filterPattern the classes allowed (see ObjectInputFilter.Config.createFilter), null for any
	 */
	public Object readSerializedObject(String filterPattern) throws IOException {
		// The whole object is read into memory first, so the socket is past it even when
		// deserialization fails.
		try (ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(readFile(readInteger())))) {
			if (filterPattern != null) {
				// Set before readObject, as the filter requires; a class outside the pattern makes
				// readObject throw InvalidClassException.
				oi.setObjectInputFilter(ObjectInputFilter.Config.createFilter(filterPattern));
			}
			return oi.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("unknown class in serialized object", e);
		}
	}

	/**
	 * Reads the raw bytes of one line, including its line end. At the end of the input the line is
	 * shorter or empty.
	 *
	 * @throws ReadOverflowException when the line is longer than maxLength; it carries the bytes read
	 */
	public byte[] readLine(int maxLength) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			// Checked before the write, so a line may hold maxLength bytes including its LF; the
			// byte that would exceed the limit is consumed but not kept.
			if (line.size() >= maxLength) {
				throw new ReadOverflowException("line longer than " + maxLength + " bytes", line.toByteArray(), null);
			}
			line.write(c);
			if (c == '\n') {
				break;
			}
		}
		return line.toByteArray();
	}

	/**
	 * Reads until the peer ends its output.
	 *
	 * @throws ReadOverflowException when there are more than maxLength bytes; it carries the bytes read
	 */
	public byte[] readToEnd(int maxLength) throws IOException {
		// Reads up to maxLength, then probes one more byte: with maxLength 100 and exactly 100
		// bytes sent, the probe finds the end and the data is returned.
		byte[] data = in.readNBytes(maxLength);
		if (data.length == maxLength && in.read() >= 0) {
			throw new ReadOverflowException("more than " + maxLength + " bytes", null, data);
		}
		return data;
	}

	public boolean isSsl() {
		// True only when the socket object itself is an SSLSocket.
		return socket instanceof SSLSocket;
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	/** the peer's IP address, or null when the socket is not connected */
	public String getRemoteAddress() {
		InetAddress a = socket.getInetAddress();
		return a == null ? null : a.getHostAddress();
	}

	/**
	 * Closes the socket; a failure is only logged. The output stream is closed first, which also
	 * closes the socket behind a wrapping socket.
	 */
	@Override
	public void close() {
		try {
			// Closing the buffered output flushes pending bytes first; a flush failure lands in
			// the catch.
			out.close();
		} catch (IOException e) {
			logger.debug("closing the output failed: {}", e.getMessage());
		}
		try {
			// Closed on its own, so the socket is released even when closing the output failed.
			socket.close();
		} catch (IOException e) {
			logger.debug("close failed: {}", e.getMessage());
		}
	}
}
