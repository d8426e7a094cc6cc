package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;

import java.util.Arrays;

/**
 * The TLS protocols and cipher suites to enable: a partner's own lists, or those of the settings
 * (https.client.protocols/ciphers, https.server.protocols/ciphers); comma-separated names, none
 * for the JDK's defaults.
 */
public class SslCipherManager {

	private final String[] protocols;
	private final String[] ciphers;
	private final boolean partnerOverride;

	/** the partner's lists */
	public SslCipherManager(Partner partner) {
		// The partner's lists replace both setting lists, even when only one of them is set.
		this(partner.getSslProtocols(), partner.getSslCiphers(), true);
	}

	private SslCipherManager(String protocols, String ciphers, boolean partner) {
		this.protocols = split(protocols);
		this.ciphers = split(ciphers);
		// Only a partner instance with at least one list counts as an override; the default
		// instance never does.
		this.partnerOverride = partner && (this.protocols != null || this.ciphers != null);
	}

	/** the client lists of the settings */
	public static SslCipherManager getDefaultInstance() {
		return new SslCipherManager(PropertyReader.getHttpsClientProtocols(), PropertyReader.getHttpsClientCiphers(), false);
	}

	/** true when the partner has lists of its own */
	public boolean isPartnerOverride() {
		return partnerOverride;
	}

	public boolean isClientProtocolsOverridden() {
		// For the default instance this means the settings give a list.
		return protocols != null;
	}

	public String[] getEnabledClientProtocols() {
		return protocols;
	}

	public boolean isClientCiphersOverridden() {
		return ciphers != null;
	}

	public String[] getEnabledClientCiphers() {
		return ciphers;
	}

	/** the protocols of the HTTPS listeners, or null for the defaults */
	public static String[] getEnabledServerProtocols() {
		return split(PropertyReader.getHttpsServerProtocols());
	}

	/** the cipher suites of the HTTPS listeners, or null for the defaults */
	public static String[] getEnabledServerCiphers() {
		return split(PropertyReader.getHttpsServerCiphers());
	}

	private static String[] split(String list) {
		if (list == null) {
			return null;
		}
		// E.g. " TLSv1.2, ,TLSv1.3 " gives [TLSv1.2, TLSv1.3]; a value of only commas or blanks
		// gives null, the same as no setting.
		String[] names = Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
		return names.length == 0 ? null : names;
	}
}
