package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A plain HTTP connection to a partner, connected when built.
 */
public class ClientConnectionHttp extends Socket {

	/** connects with the timeouts of the settings (tcpip.connect.timeout, tcpip.read.timeout) */
	public ClientConnectionHttp(String host, int port) throws IOException {
		// The settings are read for each new connection; a non-numeric value throws
		// NumberFormatException.
		this(host, port, Integer.parseInt(PropertyReader.getTcpipConnectTimeout()), Integer.parseInt(PropertyReader.getTcpipReadTimeout()));
	}

	/** @param connTimeoutSec and readTimeoutSec in seconds */
	public ClientConnectionHttp(String host, int port, int connTimeoutSec, int readTimeoutSec) throws IOException {
		// Seconds to milliseconds: 30 gives 30000; 0 means no timeout, for the connect as for each
		// read.
		connect(new InetSocketAddress(host, port), 1000 * connTimeoutSec);
		setSoTimeout(1000 * readTimeoutSec);
	}
}
