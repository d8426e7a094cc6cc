/*
 * Serves configuration values by key. Each lookup tries the custom properties loaded by a
 * constructor first, then the class-wide default bundle, and each getter keeps the found string in
 * its own field so later calls skip the lookup. A field left null means it has not been read yet,
 * so a key missing from both sources is looked up again on every call. Most flag getters treat
 * only the exact text "1" as true, and many first ask isConnectVersion and return a fixed answer
 * in that mode without reading the key. A few getters build richer values: Integers, AWT colors
 * from an "r,g,b" list, a set of admin client names, and BooleanProperty results that carry their
 * key. Nothing here resets the cached fields, so a value read once stays fixed for the life of the
 * instance.
 */
package de.ei.eas2.common;

import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.prog.eas2s;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.lang3.BooleanUtils;

/** 
 * Reads configuration values from properties and caches them after the first access 
 */
public class PropertyStore {
	
	/** ResourceBundle for default values */
	private static ResourceBundle resBundle = ResourceBundle.getBundle("de.ei.eas2.EAS2");
	
	/** ResourceBundle for custom values */
	private PropertyResourceBundle propResBundle = null;
	
	/** Hold all properties for fast memory access, null means not initialized */
	private String as2EncryptionCipher = null;
	/**
	 * Most String fields here cache the raw property text as getValue returned it, and the getters
	 * turn it into a flag on each call. A few fields hold a converted value instead: the language
	 * code, the Boolean, the Colors, the name set and the Integers.
	 */
	private String as2SignatureAlgorithm = null;
	private String dbMySqlDriverOptions = null; 
	private String dbUrl = null;
	private String dbUser = null;
	private String dbPwd = null;
	private String debugConnectionPool = null;
	private String pooledConnectionIdleTimeout = null;
	private String databaseLogging = null;
	private String connHttpHost = null;
	private String connHttpPort = null;
	private String connHttpUri = null;
	private String connHttpBindIp = null;
	private String healthcheckPort = null;
	private String connConfigHost = null;
	private String connConfigPort = null;
	private String connConfifPwd = null;
	private String connHttpsPort = null;
	private String connHttpsCert = null;
	private String connHttpsClientAuth = null;
	private String connHttpsBindIp = null;
	private String connHttpsServerName = null;
	private String connHttpsPort2 = null;
	private String connHttpsCert2 = null;
	private String connHttpsClientAuth2 = null;
	private String connHttpsBindIp2 = null;
	private String connHttpsServerName2 = null;
	private String connHttpsPort3 = null;
	private String connHttpsCert3 = null;
	private String connHttpsClientAuth3 = null;
	private String connHttpsBindIp3 = null;
	private String connHttpsServerName3 = null;
	private String connHttpsPort4 = null;
	private String connHttpsCert4 = null;
	private String connHttpsClientAuth4 = null;
	private String connHttpsBindIp4 = null;
	private String connHttpsServerName4 = null;
	private String restServicePort = null;
	private String restServicePath = null;
	private String restServiceUsername = null;
	private String restServicePassword = null;
	private String ttServiceHost = null;
	private String ttServicePort = null;
	private String ttServiceUser = null;
	private String ttServicePassword = null;
	private String ttContext = null;
	private String ttHandlerPause = null;
	private String httpUploadAllow = null;
	private String httpUploadSslOnly = null;
	private String httpUploadUriBase = null;
	private String httpProxyHost = null;
	private String httpProxyPort = null;
	private String httpProxyUser = null;
	private String httpProxyPwd = null;
	private String httpsClientProtocols = null;
	private String httpsClientCiphers = null;
	private String httpsServerProtocols = null;
	private String httpsServerCiphers = null;
	private String connSmtpPort = null;
	private String msgIdHostName = null;
	private String msgIdHostAddress = null;
	private String tcpipConnectTimeout = null;
	private String tcpipConnectTimeoutAlivetest = null;
	private String tcpipReadTimeout = null;
	private String tcpipReadTimeoutAlivetest = null;
	private String smtpConnectTimeout = null;
	private String smtpReadTimeout = null;
	private String smtpSendEnableWorldWildcard = null;
	private String smtpRecvEnableWorldWildcard = null;
	private String pop3ConnectTimeout = null;
	private String pop3ReadTimeout = null;
	private String asyncMdnMaxRetryCount = null;
	private String asyncMdnUrlHttp = null;
	private String asyncMdnUrlHttps = null;
	private String asyncMdnWaitTimeout = null;
	private String asyncMdnCreateMessageId = null;
	private String syncMdnCreateMessageId = null;
	private String mailHost = null;
	private String mailPort = null;
	private String mailUser = null;
	private String mailPasswd = null;
	private String mailSsl = null;
	private String mailSslMethod = null;
	private String mailFrom = null;
	private String mailTo = null;
	private String mailToInfo = null;
	private String mailToDryRun = null;
	private String mailNonDeliveryBounce = null;
	private String threadLimitOperatorMailEnabled = null;
	private String ioTraceDirectory = null;
	private String ioTraceTrigger = null;
	private String ioTraceIntelligent = null;
	private String primaryInterfaceRoot = null;
	private String secondaryInterfaceRoot = null;
	private String tertiaryInterfaceRoot = null;
	private String quaternaryInterfaceRoot = null;
	private String primaryInterfaceName = null;
	private String secondaryInterfaceName = null;
	private String primaryRestInterfaceName = null;
	private String secondaryRestInterfaceName = null;
	private String tertiaryRestInterfaceName = null;
	private String quaternaryRestInterfaceName = null;
	private String interfaceInResFile = null;
	private String resFileEncoding = null;
	private String interfaceInFilenamePattern = null;
	private String interfaceOutDirectory = null;
	private String interfaceOutInfFile = null;
	private String interfaceOutForceAscii = null;
	private String infFileEncoding = null;
	private String interfaceMdnWriteRes = null;
	private String interfaceOutLogicVersion = null;
	private String interfaceInLogicVersion = null;
	private String dirWatcherPause = null;
	private String dirWatcherScanInterval = null;
	private String dirWatcherDeleteInterval = null;
	private String dirWatcherOldFilesInterval = null;
	private String dirWatcherModifiedWait = null;
	private String dbWatcherPause = null;
	private String dbWatcherScanInterval = null;
	private String dbWatcherDeleteInterval = null;
	private String dbWatcherFetchInterval = null;
	private String dbWatcherAutoFetch = null;
	private String cmdExecutorScanInterval = null;
	private String maxDbLogAge = null;
	private String maxQueueAge = null;
	private String maxQueueCount = null;
	private String maxRetryAge = null;
	private String maxOpenAge = null;
	private String maxFileAge = null;
	private String maxOverDueAge = null;
	private String eas2Language = null;
	private String eas2InstanceName = null;
	/**
	 * Stores the decided boolean, not the text. After the first call it is never null again, so
	 * the key is read only once.
	 */
	private Boolean eas2InstanceCreatePartner = null;
	private String eas2GuiClientName = null;
	/**
	 * Caches the converted Color. It stays null while the key is absent or has the wrong number of
	 * parts, so those cases are parsed again on every call.
	 */
	private Color alternateRowsColor = null;
	private Color highlightRowsColor = null;
	private String highlightRowsOff = null;
	private String toolTipDelay = null;
	private String toolTipDuration = null;
	private String guiMainWinWidth = null;
	private String guiMainWinHeight = null;
	private String launcherMainWinWidth = null;
	private String launcherMainWinHeight = null;
	private String statLogInterval = null;
	private String idleGuiClientCheck = null;
	private String guiClientMaxIdle = null;
	private String certValidCheck = null;
	private String certValidThresholdDays = null;
	private String certValidThresholdDays2 = null;
	private String dbExportTime = null;
	private String dbExportDirectory = null;
	private String oldFilesCheckOutgoing = null;
	private String oldFilesCheckIncoming = null;
	private String oldFilesThresholdMinutes = null;
	private String oldFilesWarningRepeatHours = null;
	private String lowMemoryWarningThresholdPercent = null;
	private String lowMemoryShutdownThresholdPercent = null;
	private String commandOnReceive = null;
	private String commandPostponeAsyncMdn = null;
	private String commandWaitTimeout = null;
	private String partnerDisableThreshold = null;
	/**
	 * Built once by readAdminClientNames. Null means the set has not been built yet; an empty set
	 * means no admin names were configured.
	 */
	private HashSet<String> adminClientNames = null;
	private String errHandlingConnectRetryImplicit = null;
	private String errHandlingConnectRefusedRetry = null;
	private String errHandlingConnectTimeoutRetry = null;
	private String errHandlingConnectHostRetry = null;
	private String errHandlingConnectSslRetry = null;
	private String errHandlingConnectOtherRetry = null;
	private String errHandlingTransferBrokenRetry = null;
	private String errHandlingReplyHttpRetry = null;
	private String errHandlingReplyMdnRetry = null;
	private String errHandlingDuplicateMessageIsError = null;
	private String operatorMailsTransactionCentric = null;
	private String operatorMailsPartnerCentric = null;
	private String incidentHandlingEnabled = null;
	private String guiMdnAsyncWait = null;
	private String networkaddressCacheTtl = null;
	private String networkaddressCacheNegativeTtl = null;
	private String limitIncomingAs2 = null;
	private String limitIncomingSmtp = null;
	private String limitOutgoingRunning = null;
	private String limitOutgoingTransferring = null;
	private String limitOutgoingPerPartner = null;
	private String limitReachedMailRepeat = null;
	private String guiPolicyOperatorMailMandatory = null;
	private String guiPolicyCommandOnReceiveChecked = null;
	private String guiPolicyCommandOnReceiveLocked = null;
	private String guiPolicyCustomerNumberMandatory = null;
	private String ceNode = null;
	private String docIdPrefix = null;
	private String docIdSysId = null;

	private String jacarsUsername = null;
	private String jacarsPassword = null;
	private String jacarsScheme = null;
	private String jacarsHost = null;
	/**
	 * Holds the parsed number from getInteger rather than text. It stays null while jacars.port is
	 * absent.
	 */
	private Integer jacarsPort = null;
	private String jacarsArchive = null;
	private Integer jacarsTimeout = null;

	/**
	 * Parsed by getInteger. It stays null when shutdown.timeout is set in neither source.
	 */
	private Integer shutdownTimeout = null;
	
	
	/**
	 * Constructor
	 */
	public PropertyStore () {
		// Opens EAS2.properties relative to the process working directory. Try-with-resources
		// closes the stream once the bundle has read it.
		try (FileInputStream in = new FileInputStream("EAS2.properties")) {
			// PropertyResourceBundle loads all entries while it is constructed, so later edits to
			// the file are not seen by this instance.
			propResBundle = new PropertyResourceBundle(in);
		} catch (Exception e) {
			// A missing or unreadable file is only printed. propResBundle stays null, and getValue
			// then answers from the default bundle alone.
			e.printStackTrace();
		}
	}
	
	/**
	 * Constructor reading the custom values from a string
	 */
	public PropertyStore (String properties) {
		try{
			// Turns the text into bytes with the platform default charset, then parses them as
			// properties content.
			propResBundle = new PropertyResourceBundle(new ByteArrayInputStream(properties.getBytes()));
		} catch (Exception e) {
			// A null argument or malformed properties text ends up here. propResBundle stays null,
			// so this instance serves only the defaults.
			e.printStackTrace();
		}
	}
	
	/**
	 * Safe reading of values
	 */
	private String getValue (String key) {
		// Looks a key up in the custom bundle first and then in the shared defaults. It returns
		// null only when neither source has the key, and every getter treats that null as unset.
		String val = null;
		// propResBundle is null when the constructor could not build it; the custom step is then
		// skipped.
		if (propResBundle != null) {
			try {
				// getString throws MissingResourceException for an absent key instead of returning
				// null. The empty catch turns that into null so the fallback below runs.
				val = propResBundle.getString(key);
			} catch (MissingResourceException m) {}
		}
		if (val == null) {	// fallback to defaults if not set
			try {
				// The default bundle is static and loaded when the class initialises, so every
				// instance shares the same defaults.
				val = resBundle.getString(key);
			} catch (MissingResourceException m) {}
		}
		return val;
	}

	/**
	 * Parse integer value
	 */
	private Integer getInteger(final String key) {
		final String value = getValue(key);
		if (value == null) {
			return null;
		}
		// Returns null for an absent key, so callers can tell "unset" apart from zero. Example:
		// "45" gives 45, while text such as "45s" makes Integer.parseInt throw
		// NumberFormatException, which is not caught here and reaches the caller.
		return Integer.parseInt(value);
	}

	
	/*******************************************************************************
	 *  Implementation of properties
	 */
	
	/* as2.encryption.cipher */
	protected String getAs2EncryptionCipher () {
		// Shows the pattern the plain getters share. The field is filled on the first call and
		// returned after that; if getValue gives null the field stays null, and the next call
		// repeats the lookup.
		if (as2EncryptionCipher == null) {
			as2EncryptionCipher = getValue("as2.encryption.cipher");
		}
		return as2EncryptionCipher;
	}
	
	/* as2.signature.algorithm */	
	protected String getAs2SignatureAlgorithm () {
		if (as2SignatureAlgorithm == null) {
			as2SignatureAlgorithm = getValue("as2.signature.algorithm");
		}
		return as2SignatureAlgorithm;
	}
	
	/* database.mysql.driver.options */
	protected String getMySqlDriverOptions () {
		if (dbMySqlDriverOptions == null) {
			dbMySqlDriverOptions = getValue("database.mysql.driver.options");
		}
		return dbMySqlDriverOptions;
	}	

	/* database.url */
	protected String getDbUrl () {
		if (dbUrl == null) {
			// The URL is returned exactly as written in the custom file or the defaults; nothing
			// here checks or rewrites it.
			dbUrl = getValue("database.url");
		}
		return dbUrl;
	}

	/* database.user */
	protected String getDbUser () {
		if (dbUser == null) {
			dbUser = getValue("database.user");
		}
		return dbUser;
	}

	/* database.password */	
	protected String getDbPwd () {
		if (dbPwd == null) {
			dbPwd = getValue("database.password");		
		}
		return dbPwd;				
	}
	
	/* database.connection.pool.debug */
	protected boolean isDebugConnectionPool () {
		if (debugConnectionPool == null) {
			debugConnectionPool = getValue("database.connection.pool.debug");
		}
		// Only the exact string "1" turns this flag on. "true", "yes", " 1" and an absent key all
		// read as false.
		return (debugConnectionPool != null && debugConnectionPool.equals("1"));
	}
	
	/* database.connection.idle.timeout */
	protected String getPooledConnectionIdleTimeout () {
		if (pooledConnectionIdleTimeout == null) {
			pooledConnectionIdleTimeout = getValue("database.connection.idle.timeout");		
		}
		return pooledConnectionIdleTimeout;				
	}
	
	/* connection.http.host */
	protected String getConnHttpHost () {
		if (connHttpHost == null) {
			connHttpHost = getValue("connection.http.host");
		}
		return connHttpHost;
	}
	
	/* connection.http.port */
	protected String getConnHttpPort () {
		// The port is returned as text without parsing, so a non-numeric value passes through
		// unchecked.
		if (connHttpPort == null) {
			connHttpPort = getValue("connection.http.port");
		}
		return connHttpPort;
	}
	
	/* connection.http.bindip */
	protected String getConnHttpBindIp () {
		if (connHttpBindIp == null) {
			connHttpBindIp = getValue("connection.http.bindip");
		}
		return connHttpBindIp;
	}
	
	/* connection.healthcheck.port */
	protected String getHealthcheckPort () {
		// The healthcheck port has its own key and does not fall back to connection.http.port.
		if (healthcheckPort == null) {
			healthcheckPort = getValue("connection.healthcheck.port");
		}
		return healthcheckPort;
	}
	
	/* connection.http.uri */
	protected String getConnHttpUri () {
		if (connHttpUri == null) {
			connHttpUri = getValue("connection.http.uri");
		}
		return connHttpUri;
	}
	
	/* connection.config.host */
	protected String getConnConfigHost () {
		if (connConfigHost == null) {
			connConfigHost = getValue("connection.config.host");
		}
		return connConfigHost;
	}
	
	/* connection.config.port */
	protected String getConnConfigPort () {
		if (connConfigPort == null) {
			connConfigPort = getValue("connection.config.port");
		}
		return connConfigPort;
	}
	
	/* connection.config.password */
	protected String getConnConfigPwd () {
		// connConfifPwd caches connection.config.password; the getter name and the field name
		// differ only in spelling.
		if (connConfifPwd == null) {
			connConfifPwd = getValue("connection.config.password");
		}
		return connConfifPwd;
	}
	
	/* connection.https.port */
	protected String getConnHttpsPort () {
		if (connHttpsPort == null) {
			connHttpsPort = getValue("connection.https.port");
		}
		return connHttpsPort;
	}

	/* connection.https.bindip */
	protected String getConnHttpsBindIp () {
		if (connHttpsBindIp == null) {
			connHttpsBindIp = getValue("connection.https.bindip");
		}
		return connHttpsBindIp;
	}

	/* connection.https.cert */
	protected String getConnHttpsCert () {
		if (connHttpsCert == null) {
			connHttpsCert = getValue("connection.https.cert");
		}
		return connHttpsCert;
	}

	/* connection.https.sni.server.name */
	protected String getConnHttpsServerName () {
		if (connHttpsServerName == null) {
			connHttpsServerName = getValue("connection.https.sni.server.name");
		}
		return connHttpsServerName;
	}
	
	/* check if HTTPS is configured, without optional clientauth */
	protected boolean isHttpsConfigured () {
		// In connect version mode HTTPS is reported off without reading the port or cert keys, so
		// those cached fields stay null in that mode.
		if (isConnectVersion()) {
			return false;
		}
		// Both port and cert must resolve from either source. Bind IP and SNI server name are
		// optional and not checked. Example: port set to 4443 with no cert gives false.
		return (getConnHttpsPort() != null && getConnHttpsCert() != null);
	}
	
	/* connection.https.clientauth */
	protected boolean isHttpsClientAuthNeeded() {
		if (connHttpsClientAuth == null) {
			connHttpsClientAuth = getValue("connection.https.clientauth");
		}
		// This check does not consult isConnectVersion, so it can return true even while
		// isHttpsConfigured returns false.
		return (connHttpsClientAuth != null && connHttpsClientAuth.equals("1"));
	}

	/* connection.https.port.2 */
	protected String getConnHttpsPort2 () {
		if (connHttpsPort2 == null) {
			connHttpsPort2 = getValue("connection.https.port.2");
		}
		return connHttpsPort2;
	}

	/* connection.https.cert.2 */
	protected String getConnHttpsCert2 () {
		if (connHttpsCert2 == null) {
			connHttpsCert2 = getValue("connection.https.cert.2");
		}
		return connHttpsCert2;
	}

	/* connection.https.bindip.2 */
	protected String getConnHttpsBindIp2 () {
		if (connHttpsBindIp2 == null) {
			connHttpsBindIp2 = getValue("connection.https.bindip.2");
		}
		return connHttpsBindIp2;
	}

	/* connection.https.sni.server.name.2 */
	protected String getConnHttpsServerName2 () {
		if (connHttpsServerName2 == null) {
			connHttpsServerName2 = getValue("connection.https.sni.server.name.2");
		}
		return connHttpsServerName2;
	}

	/* check if secondary HTTPS connector is configured, without optional clientauth */
	protected boolean isHttpsConfigured2 () {
		if (isConnectVersion()) {
			return false;
		}
		// Applies the isHttpsConfigured rule to the .2 keys. Each connector slot is judged on its
		// own keys, so slot 2 can be on while slot 1 is off.
		return (getConnHttpsPort2() != null && getConnHttpsCert2() != null);
	}
	
	/* connection.https.clientauth.2 */
	protected boolean isHttpsClientAuthNeeded2() {
		if (connHttpsClientAuth2 == null) {
			connHttpsClientAuth2 = getValue("connection.https.clientauth.2");
		}
		// The second slot's client-auth flag is read from its own key and does not inherit from
		// connection.https.clientauth.
		return (connHttpsClientAuth2 != null && connHttpsClientAuth2.equals("1"));
	}
	
	/* connection.https.port.3 */
	protected String getConnHttpsPort3 () {
		if (connHttpsPort3 == null) {
			connHttpsPort3 = getValue("connection.https.port.3");
		}
		return connHttpsPort3;
	}

	/* connection.https.cert.3 */
	protected String getConnHttpsCert3 () {
		if (connHttpsCert3 == null) {
			connHttpsCert3 = getValue("connection.https.cert.3");
		}
		return connHttpsCert3;
	}

	/* connection.https.bindip.3 */
	protected String getConnHttpsBindIp3 () {
		if (connHttpsBindIp3 == null) {
			connHttpsBindIp3 = getValue("connection.https.bindip.3");
		}
		return connHttpsBindIp3;
	}

	/* connection.https.sni.server.name.3 */
	protected String getConnHttpsServerName3 () {
		if (connHttpsServerName3 == null) {
			connHttpsServerName3 = getValue("connection.https.sni.server.name.3");
		}
		return connHttpsServerName3;
	}

	/* check if tertiary HTTPS connector is configured, without optional clientauth */
	protected boolean isHttpsConfigured3 () {
		if (isConnectVersion()) {
			return false;
		}
		// Same port-and-cert rule for the .3 keys, with the same connect version gate.
		return (getConnHttpsPort3() != null && getConnHttpsCert3() != null);
	}
	
	/* connection.https.clientauth.3 */
	protected boolean isHttpsClientAuthNeeded3() {
		if (connHttpsClientAuth3 == null) {
			connHttpsClientAuth3 = getValue("connection.https.clientauth.3");
		}
		return (connHttpsClientAuth3 != null && connHttpsClientAuth3.equals("1"));
	}

	/* connection.https.port.4 */
	protected String getConnHttpsPort4 () {
		if (connHttpsPort4 == null) {
			connHttpsPort4 = getValue("connection.https.port.4");
		}
		return connHttpsPort4;
	}

	/* connection.https.cert.4 */
	protected String getConnHttpsCert4 () {
		if (connHttpsCert4 == null) {
			connHttpsCert4 = getValue("connection.https.cert.4");
		}
		return connHttpsCert4;
	}

	/* connection.https.sni.server.name.4 */
	protected String getConnHttpsServerName4 () {
		if (connHttpsServerName4 == null) {
			connHttpsServerName4 = getValue("connection.https.sni.server.name.4");
		}
		return connHttpsServerName4;
	}

	/* check if quaternary HTTPS connector is configured, without optional clientauth */
	protected boolean isHttpsConfigured4 () {
		if (isConnectVersion()) {
			return false;
		}
		// Same port-and-cert rule for the .4 keys; the slot-4 bind IP getter further down is not
		// part of this check.
		return (getConnHttpsPort4() != null && getConnHttpsCert4() != null);
	}
	         
    /* connection.https.clientauth.4 */
	protected boolean isHttpsClientAuthNeeded4() {
		if (connHttpsClientAuth4 == null) {
			connHttpsClientAuth4 = getValue("connection.https.clientauth.4");
		}
		// The exact text "1" is required; the slot-4 flag has no fallback to the other slots'
		// settings.
		return (connHttpsClientAuth4 != null && connHttpsClientAuth4.equals("1"));
	}

    /* connection.https.bindip.4 */
    protected String getConnHttpsBindIp4 () {
        // Follows the same cache-on-first-read pattern as the other bind IP getters, although it
        // is placed after the clientauth check.
        if (connHttpsBindIp4 == null) {
            connHttpsBindIp4 = getValue("connection.https.bindip.4");
        }
        return connHttpsBindIp4;
    }
	
	/* rest.service.port */
	protected String getRestServicePort () {
		// The REST service settings are not gated by connect version mode, unlike the HTTPS
		// connector checks above.
		if (restServicePort == null) {
			restServicePort = getValue("rest.service.port");
		}
		return restServicePort;
	}
	
	/* rest.service.path */
	protected String getRestServicePath () {
		if (restServicePath == null) {
			restServicePath = getValue("rest.service.path");
		}
		return restServicePath;
	}
	
	/* rest.service.username */
	protected String getRestServiceUsername () {
		if (restServiceUsername == null) {
			restServiceUsername = getValue("rest.service.username");
		}
		return restServiceUsername;
	}
	
	/* rest.service.password */
	protected String getRestServicePassword () {
		if (restServicePassword == null) {
			restServicePassword = getValue("rest.service.password");
		}
		return restServicePassword;
	}
	
	/* tt.service.host */
	protected String getTtServiceHost () {
		if (ttServiceHost == null) {
			ttServiceHost = getValue("tt.service.host");
		}
		return ttServiceHost;
	}
	
	/* tt.service.port */
	protected String getTtServicePort () {
		if (ttServicePort == null) {
			ttServicePort = getValue("tt.service.port");
		}
		return ttServicePort;
	}
	
	/* tt.service.user */
	protected String getTtServiceUser () {
		if (ttServiceUser == null) {
			ttServiceUser = getValue("tt.service.user");
		}
		return ttServiceUser;
	}

	/* tt.service.password */
	protected String getTtServicePassword () {
		if (ttServicePassword == null) {
			ttServicePassword = getValue("tt.service.password");
		}
		return ttServicePassword;
	}

	/* tt.context */
	protected String getTtContext () {
		if (ttContext == null) {
			ttContext = getValue("tt.context");
		}
		return ttContext;
	}
	
	/* tt.handler.pause */
	protected String getTtHandlerPause () {
		// Returned as text; this getter checks no unit or range.
		if (ttHandlerPause == null) {
			ttHandlerPause = getValue("tt.handler.pause");
		}
		return ttHandlerPause;
	}
	
	/* http.upload.allow */
	protected boolean isHttpUploadAllowed () {
		if (httpUploadAllow == null) {
			httpUploadAllow = getValue("http.upload.allow");
		}
		// An absent key means uploads are off; only "1" turns them on.
		return (httpUploadAllow != null && httpUploadAllow.equals("1"));
	}
	
	/* http.upload.sslonly */
	protected boolean isHttpUploadSslOnly () {
		if (httpUploadSslOnly == null) {
			httpUploadSslOnly = getValue("http.upload.sslonly");
		}
		// Read independently of isHttpUploadAllowed, so this flag can be true while uploads
		// themselves are off.
		return (httpUploadSslOnly != null && httpUploadSslOnly.equals("1"));
	}

	/* http.upload.uribase */
	protected String getHttpUploadUriBase () {
		if (httpUploadUriBase == null) {
			httpUploadUriBase = getValue("http.upload.uribase");
		}
		return httpUploadUriBase;
	}
	
	/* http.proxy.host */
	protected String getHttpProxyHost () {
		if (httpProxyHost == null) {
			httpProxyHost = getValue("http.proxy.host");
		}
		return httpProxyHost;
	}

	/* http.proxy.port */
	protected String getHttpProxyPort () {
		if (httpProxyPort == null) {
			httpProxyPort = getValue("http.proxy.port");
		}
		return httpProxyPort;
	}

	/* http.proxy.user */
	protected String getHttpProxyUser () {
		if (httpProxyUser == null) {
			httpProxyUser = getValue("http.proxy.user");
		}
		return httpProxyUser;
	}

	/* http.proxy.password */
	protected String getHttpProxyPwd () {
		if (httpProxyPwd == null) {
			httpProxyPwd = getValue("http.proxy.password");
		}
		return httpProxyPwd;
	}

	/* https.client.protocols */
	protected String getHttpsClientProtocols () {
		// The protocol list is returned as one raw string; no splitting or validation happens
		// here.
		if (httpsClientProtocols == null) {
			httpsClientProtocols = getValue("https.client.protocols");
		}
		return httpsClientProtocols;
	}

	/* https.client.ciphers */
	protected String getHttpsClientCiphers () {
		if (httpsClientCiphers == null) {
			httpsClientCiphers = getValue("https.client.ciphers");
		}
		return httpsClientCiphers;
	}

	/* https.server.protocols */
	protected String getHttpsServerProtocols () {
		if (httpsServerProtocols == null) {
			httpsServerProtocols = getValue("https.server.protocols");
		}
		return httpsServerProtocols;
	}

	/* https.server.ciphers */
	protected String getHttpsServerCiphers () {
		// The server cipher setting is kept apart from the client one, and neither falls back to
		// the other.
		if (httpsServerCiphers == null) {
			httpsServerCiphers = getValue("https.server.ciphers");
		}
		return httpsServerCiphers;
	}

	/* connection.smtp.port */
	protected String getConnSmtpPort () {
		if (connSmtpPort == null) {
			connSmtpPort = getValue("connection.smtp.port");
		}
		return connSmtpPort;
	}

	/* check if SMTP receive is configured */
	protected boolean isSmtpConfigured () {
		if (isConnectVersion()) {
			return false;
		}
		// In connect version mode SMTP receive counts as off. Otherwise any resolved port string,
		// whatever it contains, counts as configured.
		return (getConnSmtpPort() != null);
	}
	
	/* check if database is configured as Logging */
	protected boolean isDatabaseLogging () {
		// Connect version mode never logs to the database, whatever logging.db says.
		if (isConnectVersion()) {
			return false;
		}
		
		if (databaseLogging == null) {
			databaseLogging = getValue("logging.db");
		}
		
		// When logging.db is set in neither source, the result depends on the database: HSQLDB
		// gives false and any other gives true. This branch is not cached, so
		// ConnectionManager.isHSQLDB is asked again on each such call.
		if (databaseLogging == null) {
			return !ConnectionManager.isHSQLDB();	// default for local is no 
		}
		
		// A set value decides on its own: "1" gives true and any other text gives false, whatever
		// the database.
		return (databaseLogging.equals("1"));
	}
	
	/* message.id.hostname */
	protected String getMsgIdHostName () {
		if (msgIdHostName == null) {
			msgIdHostName = getValue("message.id.hostname");
		}
		return msgIdHostName;
	}

	/* message.id.address */
	protected String getMsgIdHostAddress () {
		if (msgIdHostAddress == null) {
			msgIdHostAddress = getValue("message.id.address");
		}
		return msgIdHostAddress;
	}
	
	/* tcpip.connect.timeout */
	protected String getTcpipConnectTimeout () {
		// Timeouts are returned as text; this class applies no unit, default number or range to
		// them.
		if (tcpipConnectTimeout == null) {
			tcpipConnectTimeout = getValue("tcpip.connect.timeout");
		}
		return tcpipConnectTimeout;
	}
	
	/* tcpip.connect.timeout.alivetest */
	protected String getTcpipConnectTimeoutAliveTest () {
		// A separate key from tcpip.connect.timeout. There is no fallback from one to the other,
		// so the alive-test value must be present in one of the two sources.
		if (tcpipConnectTimeoutAlivetest == null) {
			tcpipConnectTimeoutAlivetest = getValue("tcpip.connect.timeout.alivetest");
		}
		return tcpipConnectTimeoutAlivetest;
	}	
	
	/* tcpip.read.timeout */
	protected String getTcpipReadTimeout () {
		if (tcpipReadTimeout == null) {
			tcpipReadTimeout = getValue("tcpip.read.timeout");
		}
		return tcpipReadTimeout;
	}		
	
	/* tcpip.read.timeout.alivetest */
	protected String getTcpipReadTimeoutAliveTest () {
		if (tcpipReadTimeoutAlivetest == null) {
			tcpipReadTimeoutAlivetest = getValue("tcpip.read.timeout.alivetest");
		}
		return tcpipReadTimeoutAlivetest;
	}
	
	/* smtp.connect.timeout */
	protected String getSmtpConnectTimeout () {
		if (smtpConnectTimeout == null) {
			smtpConnectTimeout = getValue("smtp.connect.timeout");
		}
		return smtpConnectTimeout;
	}		
	
	/* smtp.read.timeout */
	protected String getSmtpReadTimeout () {
		if (smtpReadTimeout == null) {
			smtpReadTimeout = getValue("smtp.read.timeout");
		}
		return smtpReadTimeout;
	}
	
	/* smtp.send.wildcard.world.enable */
	protected boolean isSmtpSendEnableWorldWildcard () {
		// Connect version mode forces this off before the key is read, so the cached field stays
		// null in that mode.
		if (isConnectVersion()) {
			return false;
		}
		
		if (smtpSendEnableWorldWildcard == null) {
			smtpSendEnableWorldWildcard = getValue("smtp.send.wildcard.world.enable");
		}
		return (smtpSendEnableWorldWildcard != null && smtpSendEnableWorldWildcard.equals("1"));
	}
			
	/* smtp.recv.wildcard.world.enable */
	protected boolean isSmtpRecvEnableWorldWildcard () {
		// Each direction has its own key, independent of the send-side wildcard, and both are
		// forced off in connect version mode.
		if (isConnectVersion()) {
			return false;
		}

		if (smtpRecvEnableWorldWildcard == null) {
			smtpRecvEnableWorldWildcard = getValue("smtp.recv.wildcard.world.enable");
		}
		return (smtpRecvEnableWorldWildcard != null && smtpRecvEnableWorldWildcard.equals("1"));
	}

    /* pop3.connect.timeout */
    protected String getPop3ConnectTimeout () {
        // POP3 timeouts have their own keys and do not fall back to the SMTP or TCP/IP timeouts
        // above.
        if (pop3ConnectTimeout == null) {
            pop3ConnectTimeout = getValue("pop3.connect.timeout");
        }
        return pop3ConnectTimeout;
    }       
    
    /* pop3.read.timeout */
    protected String getPop3ReadTimeout () {
        if (pop3ReadTimeout == null) {
            pop3ReadTimeout = getValue("pop3.read.timeout");
        }
        return pop3ReadTimeout;
    }      
	
	/* async.mdn.url.http */
	protected String getAsyncMdnUrlHttp () {
		// HTTP and HTTPS MDN URLs are separate keys; this getter does not choose between them.
		if (asyncMdnUrlHttp == null) {
			asyncMdnUrlHttp = getValue("async.mdn.url.http");
		}
		return asyncMdnUrlHttp;
	}
	
	/* async.mdn.url.https */
	protected String getAsyncMdnUrlHttps () {
		if (asyncMdnUrlHttps == null) {
			asyncMdnUrlHttps = getValue("async.mdn.url.https");
		}
		return asyncMdnUrlHttps;
	}
	
	/* async.mdn.wait.timeout */
	protected String getAsyncMdnWaitTimeout () {
		if (asyncMdnWaitTimeout == null) {
			asyncMdnWaitTimeout = getValue("async.mdn.wait.timeout");
		}
		return asyncMdnWaitTimeout;
	}



	/* async.mdn.max.retry.count */
	protected String getAsyncMdnMaxRetryCount () {
		// The count is returned unparsed, so a non-numeric value is not caught here.
		if (asyncMdnMaxRetryCount == null) {
			asyncMdnMaxRetryCount = getValue("async.mdn.max.retry.count");
		}
		return asyncMdnMaxRetryCount;
	}
	
	/* async.mdn.create.message.id */
	protected boolean isCreateMessageIdForAsyncMdn () {
		// In connect version mode a message ID is always created for async MDNs, whatever the key
		// says; elsewhere the key must be exactly "1".
		if (isConnectVersion()) {
			return true;
		}
		
		if (asyncMdnCreateMessageId == null) {
			asyncMdnCreateMessageId = getValue("async.mdn.create.message.id");
		}
		return (asyncMdnCreateMessageId != null && asyncMdnCreateMessageId.equals("1"));
	}
	
	/* sync.mdn.create.message.id */
	protected boolean isCreateMessageIdForSyncMdn () {
		// Same rule as for async MDNs, read from the sync key.
		if (isConnectVersion()) {
			return true;
		}

		if (syncMdnCreateMessageId == null) {
			syncMdnCreateMessageId = getValue("sync.mdn.create.message.id");
		}
		return (syncMdnCreateMessageId != null && syncMdnCreateMessageId.equals("1"));
	}
	
	/* mail.host */
	protected String getMailHost () {
		if (mailHost == null) {
			mailHost = getValue("mail.host");
		}
		return mailHost;
	}
	
	/* mail.port */
	protected String getMailPort () {
		if (mailPort == null) {
			mailPort = getValue("mail.port");
		}
		return mailPort;
	}
	
	/* mail.user */
	protected String getMailUser () {
		if (mailUser == null) {
			mailUser = getValue("mail.user");
		}
		return mailUser;
	}
	
	/* mail.passwd */
	protected String getMailPasswd () {
		if (mailPasswd == null) {
			mailPasswd = getValue("mail.passwd");
		}
		return mailPasswd;
	}
	
	/* mail.ssl */
	protected boolean isMailSsl () {
		// Connect version mode switches mail SSL off here. getMailSslMethod is not gated, so it
		// may still return a value in that mode.
		if (isConnectVersion()) {
			return false;
		}
		
		if (mailSsl == null) {
			mailSsl = getValue("mail.ssl");
		}
		return (mailSsl != null && mailSsl.equals("1"));
	}
	
	/* mail.ssl.method */
	protected String getMailSslMethod () {
		if (mailSslMethod == null) {
			mailSslMethod = getValue("mail.ssl.method");
		}
		return mailSslMethod;
	}
	
	/* mail.from */
	protected String getMailFrom () {
		if (mailFrom == null) {
			mailFrom = getValue("mail.from");
		}
		return mailFrom;
	}
	
	/* mail.to */
	protected String getMailTo () {
		if (mailTo == null) {
			mailTo = getValue("mail.to");
		}
		return mailTo;
	}
	
	/* mail.to.info */
	protected String getMailToInfo () {
		if (mailToInfo == null) {
			mailToInfo = getValue("mail.to.info");
		}
		return mailToInfo;
	}

	/* mail.info.threadlimit.enabled */
	protected boolean isThreadLimitOperatorMailEnabled() {
		if (threadLimitOperatorMailEnabled == null) {
			threadLimitOperatorMailEnabled = getValue("mail.info.threadlimit.enabled");
		}
		// Unlike most flags here, an absent key means enabled; only a set value other than "1"
		// turns it off. Example: unset gives true and "0" gives false.
		return (threadLimitOperatorMailEnabled == null || threadLimitOperatorMailEnabled.equals("1"));
	}

	/* mail.to.dry-run */
	protected String getMailToDryRun () {
		if (mailToDryRun == null) {
			mailToDryRun = getValue("mail.to.dry-run");
		}
		return mailToDryRun;
	}

	/* mail.non-delivery.bounce */
	protected boolean isMailNonDeliveryBounce() {
		if (mailNonDeliveryBounce == null) {
			mailNonDeliveryBounce = getValue("mail.non-delivery.bounce");
		}
		// An absent key leaves bouncing off; only "1" turns it on.
		return (mailNonDeliveryBounce != null && mailNonDeliveryBounce.equals("1"));
	}
	
	/* iotrace.trigger.file */
	protected String getIoTraceTrigger () {
		if (ioTraceTrigger == null) {
			ioTraceTrigger = getValue("iotrace.trigger.file");
		}
		return ioTraceTrigger;
	}
	
	/* iotrace.directory */
	protected String getIoTraceDirectory () {
		if (ioTraceDirectory == null) {
			ioTraceDirectory = getValue("iotrace.directory");
		}
		return ioTraceDirectory;
	}
	
	/* iotrace.mode.intelligent */
	protected boolean isIoTraceIntelligent () {
		if (ioTraceIntelligent == null) {
			ioTraceIntelligent = getValue("iotrace.mode.intelligent");
		}
		// Only "1" selects the intelligent trace mode; the trace directory and trigger file are
		// read by separate getters.
		return (ioTraceIntelligent != null && ioTraceIntelligent.equals("1"));
	}
	
	/* interface.root.primary */
	protected String getPrimaryInterfaceRoot () {
		// The primary root has no connect version gate and no @UNSET@ handling, so it is returned
		// exactly as resolved.
		if (primaryInterfaceRoot == null) {
			primaryInterfaceRoot = getValue("interface.root.primary");
		}
		return primaryInterfaceRoot;
	}
	
	/* interface.root.secondary */
	protected String getSecondaryInterfaceRoot () {
		// Connect version mode has no secondary root, so null is returned before the key is read.
		if (isConnectVersion()) {
			return null;
		}
		
		if (secondaryInterfaceRoot == null) {
			secondaryInterfaceRoot = getValue("interface.root.secondary");
		}
		
		// The @UNSET@ marker lets the custom file switch off a root that the defaults provide,
		// because a key merely left out of the custom file falls back to the default through
		// getValue. The marker itself stays cached, so each call checks it again.
		if (secondaryInterfaceRoot.equals("@UNSET@")) {
		    return null;	// explicit remove from configuraion
		}
		
		return secondaryInterfaceRoot;
	}

	/* check if this interface is active */
	protected boolean isSecondaryInterfaceRootActive () {
		// Active means the root resolved to a non-null value. Connect version mode and the @UNSET@
		// marker both make it inactive.
		return (getSecondaryInterfaceRoot() != null);
	}

	/* interface.root.tertiary */
	protected String getTertiaryInterfaceRoot () {
		if (isConnectVersion()) {
			return null;
		}

		if (tertiaryInterfaceRoot == null) {
			tertiaryInterfaceRoot = getValue("interface.root.tertiary");
		}

		// Same connect version gate and @UNSET@ handling as the secondary root.
		if (tertiaryInterfaceRoot.equals("@UNSET@")) {
			return null;	// explicit remove from configuration
		}

		return tertiaryInterfaceRoot;
	}

	/* check if this interface is active */
	protected boolean isTertiaryInterfaceRootActive () {
		// Activity follows getTertiaryInterfaceRoot, so it is false in connect version mode.
		return (getTertiaryInterfaceRoot() != null);
	}

	/* interface.root.quaternary */
	protected String getQuaternaryInterfaceRoot () {
		if (isConnectVersion()) {
			return null;
		}

		if (quaternaryInterfaceRoot == null) {
			quaternaryInterfaceRoot = getValue("interface.root.quaternary");
		}

		// Same marker rule again for the fourth root, so the custom file can remove a default root
		// here too.
		if (quaternaryInterfaceRoot.equals("@UNSET@")) {
			return null;	// explicit remove from configuration
		}

		return quaternaryInterfaceRoot;
	}

	/* check if this interface is active */
	protected boolean isQuaternaryInterfaceRootActive () {
		// Activity follows getQuaternaryInterfaceRoot and shares its gate and marker rules.
		return (getQuaternaryInterfaceRoot() != null);
	}

	/* interface.root.primary.name */
	protected String getPrimaryInterfaceName () {
		if (primaryInterfaceName == null) {
			primaryInterfaceName = getValue("interface.root.primary.name");
		}
		return primaryInterfaceName;
	}

	/* interface.root.secondary.name */
	protected String getSecondaryInterfaceName () {
		// The name is returned even when the secondary root is inactive; this getter does not
		// consult getSecondaryInterfaceRoot.
		if (secondaryInterfaceName == null) {
			secondaryInterfaceName = getValue("interface.root.secondary.name");
		}
		return secondaryInterfaceName;
	}

	/* interface.root.primary.rest.name */
	protected String getPrimaryRestInterfaceName () {
		if (primaryRestInterfaceName == null) {
			primaryRestInterfaceName = getValue("interface.root.primary.rest.name");
		}
		return primaryRestInterfaceName;
	}

	/* interface.root.secondary.rest.name */
	protected String getSecondaryRestInterfaceName () {
		if (secondaryRestInterfaceName == null) {
			secondaryRestInterfaceName = getValue("interface.root.secondary.rest.name");
		}
		return secondaryRestInterfaceName;
	}

	/* interface.root.tertiary.rest.name */
	protected String getTertiaryRestInterfaceName () {
		if (tertiaryRestInterfaceName == null) {
			tertiaryRestInterfaceName = getValue("interface.root.tertiary.rest.name");
		}
		return tertiaryRestInterfaceName;
	}

	/* interface.root.quaternary.rest.name */
	protected String getQuaternaryRestInterfaceName () {
		// The REST interface names are read without any connect version gate or marker handling.
		if (quaternaryRestInterfaceName == null) {
			quaternaryRestInterfaceName = getValue("interface.root.quaternary.rest.name");
		}
		return quaternaryRestInterfaceName;
	}

	/* interface.in.res-file */
	protected boolean isInterfaceInResFile () {
		if (isConnectVersion()) {
			return false;
		}
		
		if (interfaceInResFile == null) {
			interfaceInResFile = getValue("interface.in.res-file");
		}
		// Forced false in connect version mode, and that result also switches off
		// isCommandPostponeAsyncMdn, which depends on it.
		return (interfaceInResFile != null && interfaceInResFile.equals("1"));		
	}

	/* res-file.encoding */
	protected String getResFileEncoding () {
		if (resFileEncoding == null) {
			resFileEncoding = getValue("res-file.encoding");
		}
		return resFileEncoding;
	}
	
	/* interface.in.filename.pattern */
	protected String getInterfaceInFilenamePattern () {
		if (interfaceInFilenamePattern == null) {
			interfaceInFilenamePattern = getValue("interface.in.filename.pattern");
		}
		return interfaceInFilenamePattern;
	}

	/* interface.out.directory */
	protected boolean isInterfaceOutDirectory () {
		if (interfaceOutDirectory == null) {
			interfaceOutDirectory = getValue("interface.out.directory");
		}
		// The key is treated as a flag, not as a path: only "1" gives true.
		return (interfaceOutDirectory != null && interfaceOutDirectory.equals("1"));		
	}

	/* interface.out.inf-file */
	protected boolean isInterfaceOutInfFile () {
		if (isConnectVersion()) {
			return false;
		}
		
		if (interfaceOutInfFile == null) {
			interfaceOutInfFile = getValue("interface.out.inf-file");
		}
		// In connect version mode no inf-file is reported, and the key is not read.
		return (interfaceOutInfFile != null && interfaceOutInfFile.equals("1"));
	}
	
	/* interface.out.force.ascii */
	protected boolean isInterfaceOutForceAscii () {
		if (interfaceOutForceAscii == null) {
			interfaceOutForceAscii = getValue("interface.out.force.ascii");
		}
		// Not gated by connect version mode; only "1" forces ASCII output.
		return (interfaceOutForceAscii != null && interfaceOutForceAscii.equals("1"));
	}

	/* inf-file.encoding */
	protected String getInfFileEncoding () {
		if (infFileEncoding == null) {
			infFileEncoding = getValue("inf-file.encoding");
		}
		return infFileEncoding;
	}

	/* interface.mdn.write-res */
	protected boolean isInterfaceMdnWriteRes () {
		if (isConnectVersion()) {
			return false;
		}
		
		if (interfaceMdnWriteRes == null) {
			interfaceMdnWriteRes = getValue("interface.mdn.write-res");
		}
		// Connect version mode turns off writing res files for MDNs, whatever the key holds.
		return (interfaceMdnWriteRes != null && interfaceMdnWriteRes.equals("1"));
	}

	/* interface.out.logic.version */
	protected String getInterfaceOutLogicVersion () {
		// The gate is the reverse of most getters: outside connect version mode this returns null
		// without reading the key.
		if (!isConnectVersion()) {
			return null;
		}
		if (interfaceOutLogicVersion == null) {
			interfaceOutLogicVersion = getValue("interface.out.logic.version");
		}
		return interfaceOutLogicVersion;

	}

	/* interface.in.logic.version */
	protected String getInterfaceInLogicVersion () {
		// Same reversed gate as the outgoing logic version, applied to the incoming key.
		if (!isConnectVersion()) {
			return null;
		}
		if (interfaceInLogicVersion == null) {
			interfaceInLogicVersion = getValue("interface.in.logic.version");
		}
		return interfaceInLogicVersion;

	}

	/* interface.dirwatcher.pause */
	protected String getDirWatcherPause () {
		if (dirWatcherPause == null) {
			dirWatcherPause = getValue("interface.dirwatcher.pause");
		}
		return dirWatcherPause;
	}
	
	/* interface.dirwatcher.interval.scan */
	protected String getDirWatcherScanInterval () {
		// Watcher pauses and intervals are returned as unparsed text; this code applies no unit to
		// them.
		if (dirWatcherScanInterval == null) {
			dirWatcherScanInterval = getValue("interface.dirwatcher.interval.scan");
		}
		return dirWatcherScanInterval;
	}
	
	/* interface.dirwatcher.interval.delete */
	protected String getDirWatcherDeleteInterval () {
		if (dirWatcherDeleteInterval == null) {
			dirWatcherDeleteInterval = getValue("interface.dirwatcher.interval.delete");
		}
		return dirWatcherDeleteInterval;
	}
	
	/* interface.dirwatcher.interval.oldfiles */
	protected String getDirWatcherOldFilesInterval () {
		if (dirWatcherOldFilesInterval == null) {
			dirWatcherOldFilesInterval = getValue("interface.dirwatcher.interval.oldfiles");
		}
		return dirWatcherOldFilesInterval;
	}
	
	/* interface.dirwatcher.modified.wait */
	protected String getDirWatcherModifiedWait () {
			if (dirWatcherModifiedWait == null) {
				dirWatcherModifiedWait = getValue("interface.dirwatcher.modified.wait");
			}
			return dirWatcherModifiedWait;
	}
	
	/* interface.dbwatcher.pause */
	protected String getDbWatcherPause () {
		if (dbWatcherPause == null) {
			dbWatcherPause = getValue("interface.dbwatcher.pause");
		}
		return dbWatcherPause;
	}
	
	/* interface.dbwatcher.interval.scan */
	protected String getDbWatcherScanInterval () {
		if (dbWatcherScanInterval == null) {
			dbWatcherScanInterval = getValue("interface.dbwatcher.interval.scan");
		}
		return dbWatcherScanInterval;
	}
	
	/* interface.dbwatcher.interval.delete */
	protected String getDbWatcherDeleteInterval () {
		if (dbWatcherDeleteInterval == null) {
			dbWatcherDeleteInterval = getValue("interface.dbwatcher.interval.delete");
		}
		return dbWatcherDeleteInterval;
	}

	/* interface.dbwatcher.interval.fetch */
	protected String getDbWatcherFetchInterval () {
		if (dbWatcherFetchInterval == null) {
			dbWatcherFetchInterval = getValue("interface.dbwatcher.interval.fetch");
		}
		return dbWatcherFetchInterval;
	}
	
	/* interface.dbwatcher.fetch.automatic */
	protected boolean isDbWatcherAutoFetch () {
		// Automatic fetching can be on only in connect version mode; elsewhere false is returned
		// without reading the key.
		if (!isConnectVersion()) {
			return false;
		}
		
		if (dbWatcherAutoFetch == null) {
			dbWatcherAutoFetch = getValue("interface.dbwatcher.fetch.automatic");
		}
		return (dbWatcherAutoFetch != null && dbWatcherAutoFetch.equals("1"));
	}
	
	/* interface.cmdexecutor.interval.scan */
	protected String getCmdExecutorScanInterval () {
		if (cmdExecutorScanInterval == null) {
			cmdExecutorScanInterval = getValue("interface.cmdexecutor.interval.scan");
		}
		return cmdExecutorScanInterval;
	}
	
	/* logging.db.age.max */
	protected String getMaxDbLogAge () {
		if (maxDbLogAge == null) {
			maxDbLogAge = getValue("logging.db.age.max");
		}
		return maxDbLogAge;
	}

	/* dispose.queue.age.max */	
	protected String getMaxQueueAge () {
		if (maxQueueAge == null) {
			maxQueueAge = getValue("dispose.queue.age.max");
		}
		return maxQueueAge;
	}
	
	/* dispose.queue.count.max */	
	protected String getMaxQueueCount () {
		if (maxQueueCount == null) {
			maxQueueCount = getValue("dispose.queue.count.max");
		}
		return maxQueueCount;
	}

	/* queue.retry.age.max */
	public String getMaxRetryAge () {
		// Public, unlike most getters here, so code outside the package that is not a subclass can
		// call it too.
		if (maxRetryAge == null) {
			maxRetryAge = getValue("queue.retry.age.max");
		}
		return maxRetryAge;
	}

	/* queue.open.age.max */
	public String getMaxOpenAge () {
			// Also public, with the same cache-on-first-read pattern.
			if (maxOpenAge == null) {
				maxOpenAge = getValue("queue.open.age.max");
			}
			return maxOpenAge;
		}

	/* queue.overdue.age.max */
	public String getMaxOverDueAge () {
		if (maxOverDueAge == null) {
			maxOverDueAge = getValue("queue.overdue.age.max");
		}
		return maxOverDueAge;
	}

	/* dispose.files.age.max */	
	protected String getMaxFileAge () {
		if (maxFileAge == null) {
			maxFileAge = getValue("dispose.files.age.max");
		}
		return maxFileAge;
	}
	
	/* command.on.receive */
	protected String getCommandOnReceive () {
		if (commandOnReceive == null) {
			commandOnReceive = getValue("command.on.receive");
		}
		return commandOnReceive;
	}	

	/* command.postpone.async.mdn */
	protected boolean isCommandPostponeAsyncMdn () {
		// Postponing async MDNs needs res-file interface input. When isInterfaceInResFile is
		// false, including in connect version mode, the postpone key is not read at all.
		if (!isInterfaceInResFile()) {
			return false;
		}
		if (commandPostponeAsyncMdn == null) {
			commandPostponeAsyncMdn = getValue("command.postpone.async.mdn");
		}
		return (commandPostponeAsyncMdn != null && commandPostponeAsyncMdn.equals("1"));		
	}


	/* command.wait.timeout */
	protected String getCommandWaitTimeout () {
			if (commandWaitTimeout == null) {
				commandWaitTimeout = getValue("command.wait.timeout");
			}
			return commandWaitTimeout;
		}

	/* check if command on receive is set */
	protected boolean isCommandOnReceiveActive () {
		// Any resolved command string counts as active; the command text itself is not checked.
		return (getCommandOnReceive() != null);
	}
	
	/* eas2.language */	
	protected String getEas2Language () {
		if (eas2Language == null) {
			// Keeps the lowercased first two characters, so "EN" and "English" both become "en";
			// the shortened value is what gets cached.
			eas2Language = getValue("eas2.language").toLowerCase().substring(0, 2);
		}
		return eas2Language;
	}
	
	/* eas2.instance.name */
	protected String getEas2InstanceName () {
		if (eas2InstanceName == null) {
			eas2InstanceName = getValue("eas2.instance.name");
		}
		return eas2InstanceName;
	}

	/* eas2.instance.createPartner */
	protected boolean getEas2InstanceCreatePartnerEnabled() {
		if (eas2InstanceCreatePartner == null) {
			final String value = getValue("eas2.instance.createPartner");
			// Only "disable", in any letter case, yields false. "enable", any other text and an
			// absent key all yield true.
			if ((value != null) && value.equalsIgnoreCase("disable")) {
				eas2InstanceCreatePartner = false;
			} else if ((value != null) && value.equalsIgnoreCase("enable")) {
				eas2InstanceCreatePartner = true;
			} else {
				eas2InstanceCreatePartner = true;
			}
		}
		// BooleanUtils.isTrue returns true only for Boolean.TRUE; every branch above has set the
		// field by this point.
		return BooleanUtils.isTrue(eas2InstanceCreatePartner);
	}
	
	/* eas2.guiclient.name */
	protected String getEas2GuiClientName () {
		if (eas2GuiClientName == null) {
			eas2GuiClientName = getValue("eas2.guiclient.name");
			// Combines the configured name with the JVM's user.name. Example: a value "Front" with
			// login "op1" gives "Front (op1)", and with no value the login alone is used. The
			// combined string is cached, so the suffix is added only once.
			String user = System.getProperty("user.name");
			if (eas2GuiClientName == null) {
				eas2GuiClientName = user;
			} else {
				eas2GuiClientName += " (" + user + ")";
			}
		}
		return eas2GuiClientName;
	}

	/* gui.alternate.rows.color.rgb */
	protected Color getAlternateRowsColor () {

		if (alternateRowsColor == null) {
			
			// Expects three comma-separated integers such as "240,240,240". Each part must be a
			// plain integer with no spaces, or Integer.parseInt throws NumberFormatException out
			// of this method.
			String rgbstring = getValue("gui.alternate.rows.color.rgb");
			if (rgbstring == null) {
				// An absent key returns null without caching, so the lookup repeats on later
				// calls.
				return null;
			}
			
			String[] rgb = rgbstring.split(",");
			// Any other number of parts, such as "240,240", returns null. split drops trailing
			// empty parts, so "1,2,3," still counts as three.
			if (rgb.length != 3) {
				return null;
			}

			float hsb[] = new float[3];
			// Converts the RGB values to hue, saturation and brightness, then builds the Color
			// from those three floats with Color.getHSBColor.
			Color.RGBtoHSB(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]), hsb);
			alternateRowsColor = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
		}
		
		return alternateRowsColor;
	}
	
	/* gui.highlight.rows.color.rgb */
	protected Color getHighlightRowsColor () {

		if (highlightRowsColor == null) {
			// Same parsing and null rules as getAlternateRowsColor, applied to the highlight key.
			String rgbstring = getValue("gui.highlight.rows.color.rgb");
			if (rgbstring == null) {
				return null;
			}
			
			String[] rgb = rgbstring.split(",");
			if (rgb.length != 3) {
				return null;
			}

			float hsb[] = new float[3];
			Color.RGBtoHSB(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]), hsb);
			highlightRowsColor = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
		}
		
		return highlightRowsColor;
	}

	/* gui.highlight.rows.off */	
	protected boolean isHighlightRowsOff () {
		if (highlightRowsOff == null) {
			highlightRowsOff = getValue("gui.highlight.rows.off");
		}
		// Only "1" turns row highlighting off; an absent key keeps it on.
		return (highlightRowsOff != null && highlightRowsOff.equals("1"));		
	}

	/* gui.tooltip.delay */
	protected String getToolTipDelay () {
		if (toolTipDelay == null) {
			toolTipDelay = getValue("gui.tooltip.delay");
		}
		return toolTipDelay;
	}
	
	/* gui.tooltip.duration */
	protected String getToolTipDuration () {
		if (toolTipDuration == null) {
			toolTipDuration = getValue("gui.tooltip.duration");
		}
		return toolTipDuration;
	}
	
	/* gui.main.win.width */
	protected String getGuiMainWinWidth () {
		// Kept as text; the window size is neither parsed nor bounded here.
		if (guiMainWinWidth == null) {
			guiMainWinWidth = getValue("gui.main.win.width");
		}
		return guiMainWinWidth;
	}

	/* gui.main.win.height */	
	protected String getGuiMainWinHeight () {
		if (guiMainWinHeight == null) {
			guiMainWinHeight = getValue("gui.main.win.height");
		}
		return guiMainWinHeight;
	}

	/* launcher.main.win.width */
	protected String getLauncherMainWinWidth () {
		if (launcherMainWinWidth == null) {
			launcherMainWinWidth = getValue("launcher.main.win.width");
		}
		return launcherMainWinWidth;
	}

	/* launcher.main.win.height */
	protected String getLauncherMainWinHeight () {
		if (launcherMainWinHeight == null) {
			launcherMainWinHeight = getValue("launcher.main.win.height");
		}
		return launcherMainWinHeight;
	}

	/* statistics.logger.interval */
	protected String getStatLogInterval () {
		if (statLogInterval == null) {
			statLogInterval = getValue("statistics.logger.interval");
		}
		return statLogInterval;
	}
	
	/* gui.client.idle.check */
	protected String getIdleGuiClientCheck () {
		if (idleGuiClientCheck == null) {
			idleGuiClientCheck = getValue("gui.client.idle.check");
		}
		return idleGuiClientCheck;
	}
	
	/* gui.client.max.idle */
	protected String getGuiClientMaxIdle () {
		if (guiClientMaxIdle == null) {
			guiClientMaxIdle = getValue("gui.client.max.idle");
		}
		return guiClientMaxIdle;
	}
	
	/* certificate.validity.check */
	protected String getCertValidCheck () {
		// Returned as raw text, not turned into a boolean like the flag getters.
		if (certValidCheck == null) {
			certValidCheck = getValue("certificate.validity.check");
		}
		return certValidCheck;
	}

	/* certificate.validity.threshold */	
	protected String getCertValidThresholdDays () {
		if (certValidThresholdDays == null) {
			certValidThresholdDays = getValue("certificate.validity.threshold");
		}
		return certValidThresholdDays;
	}

	/* certificate.validity.threshold.2 */
	protected String getCertValidThresholdDays2 () {
		// A second threshold with its own key; neither threshold falls back to the other.
		if (certValidThresholdDays2 == null) {
			certValidThresholdDays2 = getValue("certificate.validity.threshold.2");
		}
		return certValidThresholdDays2;
	}

	/* database.export.time */	
	protected String getDbExportTime () {
		// The key is read and cached even when the database is not HSQLDB.
		if (dbExportTime == null) {
			dbExportTime = getValue("database.export.time");
		}
		
		// For any database other than HSQLDB, the fixed text "off" replaces the configured time.
		// isHSQLDB is asked on every call, while the key is read only once.
		if (!ConnectionManager.isHSQLDB()) {
			return "off";
		}
		
		return dbExportTime;
	}
	
	/* database.export.directory */	
	protected String getDbExportDirectory () {
		if (dbExportDirectory == null) {
			dbExportDirectory = getValue("database.export.directory");
		}
		return dbExportDirectory;
	}

	/* old.files.check.outgoing */
	protected boolean isOldFilesCheckOutgoing () {
		if (oldFilesCheckOutgoing == null) {
			oldFilesCheckOutgoing = getValue("old.files.check.outgoing");
		}
		return (oldFilesCheckOutgoing != null && oldFilesCheckOutgoing.equals("1"));
	}
	
	/* old.files.check.incoming */	
	protected boolean isOldFilesCheckIncoming () {
		if (oldFilesCheckIncoming == null) {
			oldFilesCheckIncoming = getValue("old.files.check.incoming");
		}
		return (oldFilesCheckIncoming != null && oldFilesCheckIncoming.equals("1"));
	}

	/* old.files.warning.threshold */
	protected String getOldFilesThresholdMinutes () {
		// The threshold and repeat values are returned as text; no conversion to minutes or hours
		// happens here.
		if (oldFilesThresholdMinutes == null) {
			oldFilesThresholdMinutes = getValue("old.files.warning.threshold");
		}
		return oldFilesThresholdMinutes;
	}

	/* old.files.warning.repeat */
	protected String getOldFilesWarningRepeatHours () {
		if (oldFilesWarningRepeatHours == null) {
			oldFilesWarningRepeatHours = getValue("old.files.warning.repeat");
		}
		return oldFilesWarningRepeatHours;
	}

	/* low.memory.warning.threshold */
	protected String getLowMemoryWarningThresholdPercent () {
		// Both memory thresholds are returned as text, and no order between the warning and
		// shutdown values is checked.
		if (lowMemoryWarningThresholdPercent == null) {
			lowMemoryWarningThresholdPercent = getValue("low.memory.warning.threshold");
		}
		return lowMemoryWarningThresholdPercent;
	}

	/* low.memory.shutdown.threshold */
	protected String getLowMemoryShutdownThresholdPercent () {
		if (lowMemoryShutdownThresholdPercent == null) {
			lowMemoryShutdownThresholdPercent = getValue("low.memory.shutdown.threshold");
		}
		return lowMemoryShutdownThresholdPercent;
	}

	/* partner.disable.threshold */
	protected String getPartnerDisableThreshold () {
		if (partnerDisableThreshold == null) {
			partnerDisableThreshold = getValue("partner.disable.threshold");
		}
		return partnerDisableThreshold;
	}
	
	/* check if partner disabling is set */
	protected boolean isPartnerDisableThresholdConfigured () {
		// Connect version mode always reports partner disabling as off; elsewhere any resolved
		// threshold string counts as configured.
		if (isConnectVersion()) {
			return false;
		}
		return (getPartnerDisableThreshold() != null);
	}
			
	/* eas2.client.admin.n for n=1...inf */
	protected boolean isAdminClient (String name) {

		// The name set is built on first use and kept, so the admin entries are read once per
		// instance.
		readAdminClientNames();
		
		if (adminClientNames.size() == 0) {
			return true;	// no admin clients defined, all are admins
		}
		
		// Once at least one admin entry exists, only exact, case-sensitive matches count as admin.
		return adminClientNames.contains(name);
	}
	
	private void readAdminClientNames () {

		// A non-null set means the entries were already read; the empty set left by a
		// configuration with no entries also counts as read.
		if (adminClientNames != null) {
			return;
		}
				
		adminClientNames = new HashSet<>();
		
		// Reads eas2.client.admin.1, .2 and so on, stopping at the first number with no value in
		// either source. Example: .1 and .2 set, .3 missing and .4 set gives a set of two names,
		// and .4 is never read.
		int num = 1;
		while (true) {
			String clientName = getValue("eas2.client.admin." + num++);
			if (clientName == null) {
				break;
			}
			// HashSet drops duplicates, so the same name under two numbers is stored once.
			adminClientNames.add(clientName);
		}
	}
	
	/* errorhandling.connect.retry.implicit */
	protected BooleanProperty isErrHandlingConnectRetryImplicit () {
		// Returns a new BooleanProperty on every call that carries the key name with the result,
		// so a caller can report which key decided; the value is true only for the exact text "1".
		String prop = "errorhandling.connect.retry.implicit";
		if (errHandlingConnectRetryImplicit == null) {
			errHandlingConnectRetryImplicit = getValue(prop);
		}
		return new BooleanProperty((errHandlingConnectRetryImplicit != null && errHandlingConnectRetryImplicit.equals("1")), prop);
	}

	/* errorhandling.connect.refused.retry */	
	protected BooleanProperty isErrHandlingConnectRefusedRetry () {
		String prop = "errorhandling.connect.refused.retry";
		if (errHandlingConnectRefusedRetry == null) {
			errHandlingConnectRefusedRetry = getValue(prop);
		}
		// Same pattern: the text is cached once, and a fresh result object pairs the flag with its
		// key.
		return new BooleanProperty((errHandlingConnectRefusedRetry != null && errHandlingConnectRefusedRetry.equals("1")), prop);
	}

	/* errorhandling.connect.timeout.retry */
	protected BooleanProperty isErrHandlingConnectTimeoutRetry () {
		String prop = "errorhandling.connect.timeout.retry";
		if (errHandlingConnectTimeoutRetry == null) {
			errHandlingConnectTimeoutRetry = getValue(prop);
		}
		return new BooleanProperty((errHandlingConnectTimeoutRetry != null && errHandlingConnectTimeoutRetry.equals("1")), prop);
	}

	/* errorhandling.connect.host.retry */
	protected BooleanProperty isErrHandlingConnectHostRetry () {
		String prop = "errorhandling.connect.host.retry";
		if (errHandlingConnectHostRetry == null) {
			errHandlingConnectHostRetry = getValue(prop);
		}
		// Only "1" enables retry after host errors; an absent key gives a false result that still
		// names this key.
		return new BooleanProperty((errHandlingConnectHostRetry != null && errHandlingConnectHostRetry.equals("1")), prop);
	}

	/* errorhandling.connect.ssl.retry */
	protected BooleanProperty isErrHandlingConnectSslRetry () {
		String prop = "errorhandling.connect.ssl.retry";
		if (errHandlingConnectSslRetry == null) {
			errHandlingConnectSslRetry = getValue(prop);
		}
		return new BooleanProperty((errHandlingConnectSslRetry != null && errHandlingConnectSslRetry.equals("1")), prop);
	}

	/* errorhandling.connect.other.retry */
	protected BooleanProperty isErrHandlingConnectOtherRetry () {
		String prop = "errorhandling.connect.other.retry";
		if (errHandlingConnectOtherRetry == null) {
			errHandlingConnectOtherRetry = getValue(prop);
		}
		return new BooleanProperty((errHandlingConnectOtherRetry != null && errHandlingConnectOtherRetry.equals("1")), prop);
	}

	/* errorhandling.transfer.broken.retry */
	protected BooleanProperty isErrHandlingTransferBrokenRetry () {
		String prop = "errorhandling.transfer.broken.retry";
		if (errHandlingTransferBrokenRetry == null) {
			errHandlingTransferBrokenRetry = getValue(prop);
		}
		// Same exact-"1" rule, with the broken-transfer key carried in the result.
		return new BooleanProperty((errHandlingTransferBrokenRetry != null && errHandlingTransferBrokenRetry.equals("1")), prop);
	}

	/* errorhandling.reply.http.retry */
	protected BooleanProperty isErrHandlingReplyHttpRetry () {
		String prop = "errorhandling.reply.http.retry";
		if (errHandlingReplyHttpRetry == null) {
			errHandlingReplyHttpRetry = getValue(prop);
		}
		return new BooleanProperty((errHandlingReplyHttpRetry != null && errHandlingReplyHttpRetry.equals("1")), prop);
	}

	/* errorhandling.reply.mdn.retry */
	protected BooleanProperty isErrHandlingReplyMdnRetry () {
		String prop = "errorhandling.reply.mdn.retry";
		if (errHandlingReplyMdnRetry == null) {
			errHandlingReplyMdnRetry = getValue(prop);
		}
		// Same pattern for the MDN reply key; the BooleanProperty is not cached, only the text.
		return new BooleanProperty((errHandlingReplyMdnRetry != null && errHandlingReplyMdnRetry.equals("1")), prop);
	}

	/* mail.operator.transactionCentric */
	protected boolean isOperatorMailsTransactionCentric () {
		if (!isIncidentHandlingEnabled()) {
			// isIncidentHandlingEnabled is false in connect version mode, so there this always
			// returns true without reading its own key.
			return true;	// without incident handling always transaction centric
		}
		String prop = "mail.operator.transactionCentric";
		if (operatorMailsTransactionCentric == null) {
			operatorMailsTransactionCentric = getValue(prop);
		}
		return (operatorMailsTransactionCentric != null && operatorMailsTransactionCentric.equals("1"));
	}

	/* mail.operator.partnerCentric */
	protected boolean isOperatorMailsPartnerCentric () {
		if (!isIncidentHandlingEnabled()) {
			return false;	// without incident handling never partner centric
		}
		// When incident handling is on, the transaction-centric and partner-centric flags are read
		// separately, so both can be true at once; nothing here makes them exclusive.
		String prop = "mail.operator.partnerCentric";
		if (operatorMailsPartnerCentric == null) {
			operatorMailsPartnerCentric = getValue(prop);
		}
		return (operatorMailsPartnerCentric != null && operatorMailsPartnerCentric.equals("1"));
	}

	/* incident.handling */
	protected boolean isIncidentHandlingEnabled () {
		// Incident handling is forced off in connect version mode, which in turn fixes both
		// operator mail modes above.
		if (isConnectVersion()) {
			return false;
		}
		String prop = "incident.handling";
		if (incidentHandlingEnabled == null) {
			incidentHandlingEnabled = getValue(prop);
		}
		return (incidentHandlingEnabled != null && incidentHandlingEnabled.equals("1"));
	}
	
	/* errorhandling.duplicate.is.error */
	protected boolean treatDuplicateMessageAsErrorOnReceive () {
		String prop = "errorhandling.duplicate.is.error";
		if (errHandlingDuplicateMessageIsError == null) {
			errHandlingDuplicateMessageIsError = getValue(prop);
		}
		// Returns a plain boolean, not a BooleanProperty, although its key shares the
		// errorhandling prefix; only "1" counts as true.
		return (errHandlingDuplicateMessageIsError != null && errHandlingDuplicateMessageIsError.equals("1"));
	}
	
	/* gui.mdn.async.wait */
	protected String getGuiMdnAsyncWait () {
		if (guiMdnAsyncWait == null) {
			guiMdnAsyncWait = getValue("gui.mdn.async.wait");
		}
		return guiMdnAsyncWait;
	}
	
	/* networkaddress.cache.ttl */
	protected String getNetworkaddressCacheTtl () {
		// Passed through as text; this class does not apply the value to the JVM's address cache
		// itself.
		if (networkaddressCacheTtl == null) {
			networkaddressCacheTtl = getValue("networkaddress.cache.ttl");
		}
		return networkaddressCacheTtl;
	}

	/* networkaddress.cache.negative.ttl */
	protected String getNetworkaddressCacheNegativeTtl () {
		if (networkaddressCacheNegativeTtl == null) {
			networkaddressCacheNegativeTtl = getValue("networkaddress.cache.negative.ttl");
		}
		return networkaddressCacheNegativeTtl;
	}

	/* limit.incoming.as2 */
	protected String getLimitIncomingAs2 () {
		if (limitIncomingAs2 == null) {
			limitIncomingAs2 = getValue("limit.incoming.as2");
		}
		return limitIncomingAs2;
	}

	/* limit.incoming.smtp */
	protected String getLimitIncomingSmtp () {
		if (limitIncomingSmtp == null) {
			limitIncomingSmtp = getValue("limit.incoming.smtp");
		}
		return limitIncomingSmtp;
	}

	/* limit.outgoing.running */
	protected String getLimitOutgoingRunning () {
		// In connect version mode each outgoing limit is the fixed text "1", and the key is never
		// read.
		if (isConnectVersion()) {
			return "1";															// currently no configuration
		}
		
		if (limitOutgoingRunning == null) {
			limitOutgoingRunning = getValue("limit.outgoing.running");
		}
		return limitOutgoingRunning;
	}

	/* limit.outgoing.transferring */
	protected String getLimitOutgoingTransferring () {
		// Same fixed "1" in connect version mode, for the transferring limit.
		if (isConnectVersion()) {
			return "1";															// currently no configuration
		}

		if (limitOutgoingTransferring == null) {
			limitOutgoingTransferring = getValue("limit.outgoing.transferring");
		}
		return limitOutgoingTransferring;
	}

	/* limit.outgoing.perpartner */
	protected String getLimitOutgoingPerPartner () {
		// Same fixed "1" in connect version mode, for the per-partner limit.
		if (isConnectVersion()) {
			return "1";															// currently no configuration
		}

		if (limitOutgoingPerPartner == null) {
			limitOutgoingPerPartner = getValue("limit.outgoing.perpartner");
		}
		return limitOutgoingPerPartner;
	}

	/* limit.reached.mail.repeat */
	protected String getLimitReachedMailRepeat () {
		if (limitReachedMailRepeat == null) {
			limitReachedMailRepeat = getValue("limit.reached.mail.repeat");
		}
		return limitReachedMailRepeat;
	}

	/* gui.policy.operator.mail.mandatory */	
	protected boolean isGuiPolicyOperatorMailMandatory () {
		// The GUI policy flags require the exact text "1" and have no connect version gate.
		if (guiPolicyOperatorMailMandatory == null) {
			guiPolicyOperatorMailMandatory = getValue("gui.policy.operator.mail.mandatory");
		}
		return (guiPolicyOperatorMailMandatory != null && guiPolicyOperatorMailMandatory.equals("1"));		
	}

	/* gui.policy.command.on.receive.checked */	
	protected boolean isGuiPolicyCommandOnReceiveChecked () {
		if (guiPolicyCommandOnReceiveChecked == null) {
			guiPolicyCommandOnReceiveChecked = getValue("gui.policy.command.on.receive.checked");
		}
		return (guiPolicyCommandOnReceiveChecked != null && guiPolicyCommandOnReceiveChecked.equals("1"));		
	}

	/* gui.policy.command.on.receive.locked */	
	protected boolean isGuiPolicyCommandOnReceiveLocked () {
		if (guiPolicyCommandOnReceiveLocked == null) {
			guiPolicyCommandOnReceiveLocked = getValue("gui.policy.command.on.receive.locked");
		}
		return (guiPolicyCommandOnReceiveLocked != null && guiPolicyCommandOnReceiveLocked.equals("1"));		
	}

	/* gui.policy.customer.number.mandatory */
	protected boolean isGuiPolicyCustomerNumberMandatory () {
		if (guiPolicyCustomerNumberMandatory == null) {
			guiPolicyCustomerNumberMandatory = getValue("gui.policy.customer.number.mandatory");
		}
		return (guiPolicyCustomerNumberMandatory != null && guiPolicyCustomerNumberMandatory.equals("1"));
	}

	/* ce.node.type */
	protected String getCeNode () {
		if (ceNode == null) {
			ceNode = getValue("ce.node.type");
		}
		return ceNode;
	}
	
	/* docid.prefix */
	protected String getDocIdPrefix () {
		if (docIdPrefix == null) {
			docIdPrefix = getValue("docid.prefix");
		}
		return docIdPrefix;
	}

	/* docid.sysid */
	protected String getDocIdSysId () {
		if (docIdSysId == null) {
			docIdSysId = getValue("docid.sysid");
		}
		return docIdSysId;
	}

	/* check if ce.node.type is "config" */
	protected boolean isCeConfigurationNode () {
		// getCeNode is called twice but reads the key at most once when it is set. The comparison
		// trims and ignores case, so " Config " counts as a configuration node.
		if (getCeNode() == null) {
			return false;
		}

		return (getCeNode().trim().equalsIgnoreCase("config"));
	}
	
	/**
	 * An inner, non-static class, so each instance is tied to an enclosing PropertyStore. Its
	 * package-private constructor limits creation to this package, and no setters exist, so a
	 * value cannot change after construction.
	 */
	public class BooleanProperty {
		
		private boolean value;
		private String property;
		
		BooleanProperty(boolean value, String property) {
			this.value = value;
			this.property = property;
		}
		
		public boolean isTrue() {
			return value;
		}
		
		public String getProperty() {
			return property;
		}
	}

	/**
	 * Not cached: every gated getter calls eas2s.isConnectVersion again, so each answer follows
	 * whatever that static call returns at that moment.
	 */
	public boolean isConnectVersion() {
		return eas2s.isConnectVersion();
	}

	/* jacars.username */
	public String getJacarsUsername() {
		// The jacars getters are public and follow the same cache-on-first-read pattern.
		if (jacarsUsername == null) {
			jacarsUsername = getValue("jacars.username");
		}
		return jacarsUsername;
	}
	
	/* jacars.password */
	public String getJacarsPassword() {
		if (jacarsPassword == null) {
			jacarsPassword = getValue("jacars.password");
		}
		return jacarsPassword;
	}
	
	/* jacars.scheme */
	public String getJacarsScheme() {
		if (jacarsScheme == null) {
			jacarsScheme = getValue("jacars.scheme");
		}
		return jacarsScheme;
	}

	/* jacars.host */
	public String getJacarsHost() {
		if (jacarsHost == null) {
			jacarsHost = getValue("jacars.host");
		}
		return jacarsHost;
	}

	/* jacars.port */
	public Integer getJacarsPort() {
		// Parsed through getInteger. Once parsed, the Integer is cached; a non-numeric value
		// throws NumberFormatException on every call, because nothing is stored.
		if (jacarsPort == null) {
			jacarsPort = getInteger("jacars.port");
		}
		return jacarsPort;
	}

	/* jacars.archive */
	public String getJacarsArchive() {
		if (jacarsArchive == null) {
			jacarsArchive = getValue("jacars.archive");
		}
		return jacarsArchive;
	}

	/* jacars.timeout */
	public Integer getJacarsTimeout() {
		if (jacarsTimeout == null) {
			// Same parse-and-cache rule as the port, for the timeout key.
			jacarsTimeout = getInteger("jacars.timeout");
		}
		return jacarsTimeout;
	}

	/* shutdown.timeout */
	public Integer getShutdownTimeout() {
		if (shutdownTimeout == null) {
			// Null when shutdown.timeout is set in neither source; callers must treat that as
			// unset.
			shutdownTimeout = getInteger("shutdown.timeout");
		}
		return shutdownTimeout;
	}

}
