package de.ei.eas2.tcpip;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * The addresses under which this machine is seen.
 */
public class TcpMisc {

	/**
	 * Returned whenever no address can be found.
	 */
	private static final String UNKNOWN = "?.?.?.?";

	private TcpMisc() {
	}

	/** the address of a host */
	public static class IpNameAndAddress {
		private final String realAddress;

		IpNameAndAddress(String realAddress) {
			this.realAddress = realAddress;
		}

		public String getRealAddress() {
			return realAddress;
		}
	}

	/** this host's address */
	public static IpNameAndAddress getLocalIpAddress() {
		try {
			// The address the host name resolves to, which may be a loopback address.
			return new IpNameAndAddress(InetAddress.getLocalHost().getHostAddress());
		} catch (UnknownHostException e) {
			return new IpNameAndAddress(UNKNOWN);
		}
	}

	/**
	 * The address under which partners outside see this machine: the first public address of a
	 * network interface, or "?.?.?.?" when every address is private (behind NAT).
	 */
	public static String detectExternallyVisibleLocalIpAddress() {
		try {
			// Interfaces and addresses are taken in the order the JDK lists them; the first public
			// one wins.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					// fc00::/7 are the private addresses of IPv6
					if (!a.isLoopbackAddress() && !a.isLinkLocalAddress() && !a.isSiteLocalAddress() && (a.getAddress()[0] & 0xfe) != 0xfc) {
						return a.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// no interfaces to look at
		}
		return UNKNOWN;
	}
}
