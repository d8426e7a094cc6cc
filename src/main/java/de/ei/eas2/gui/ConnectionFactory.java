package de.ei.eas2.gui;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.ei.eas2.object.EAS2Srv;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Opens connections to the config-command listener of the server the GUI administers. Each
 * connection carries one command; it is opened with the config password already accepted.
 */
public final class ConnectionFactory {

	/**
	 * Milliseconds for Socket.connect: 30000 is 30 seconds.
	 */
	private static final int CONNECT_TIMEOUT = 30000;

	/** long enough for a connection test or a dry run on the server */
	private static final int READ_TIMEOUT = 120000;

	/**
	 * Must be set before the first connection; until then connecting throws a
	 * NullPointerException.
	 */
	private static EAS2Srv server;

	private ConnectionFactory() {
	}

	/** the server that later connections go to */
	static void setServer(EAS2Srv s) {
		server = s;
	}

	/**
	 * @return a connection on which the server waits for a command line
	 * @throws IOException when the server cannot be reached or refuses the password
	 */
	public static IOHandler connectToConfigServer() throws IOException {
		final Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), CONNECT_TIMEOUT);
			// This read timeout applies to every later read on this connection: 120000 ms, two
			// minutes.
			socket.setSoTimeout(READ_TIMEOUT);
		} catch (IOException e) {
			// Closed here because the IOHandler that would own the socket does not exist yet.
			socket.close();
			throw e;
		}
		final IOHandler h = new IOHandler(socket);
		// The password is the first line on every connection. Any reply but OK is the server's
		// refusal text, thrown as the message.
		h.writeString(server.getPasswd());
		final String reply = h.readString();
		if (!reply.equals("OK")) {
			h.close();
			throw new IOException(reply);
		}
		return h;
	}

	/** sends one command line and returns the server's one-line reply */
	public static String sendCommand(String command) throws IOException {
		try (IOHandler h = connectToConfigServer()) {
			h.writeString(command);
			return h.readString();
		}
	}

	/** sends one command line and returns the object the server replies with */
	public static Object requestObject(String command) throws IOException {
		try (IOHandler h = connectToConfigServer()) {
			h.writeString(command);
			return h.readSerializedObject();
		}
	}
}
