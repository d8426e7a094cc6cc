/*
 * Authenticates one admin connection and hands its single command to a runner. serve compares the
 * first string read with the configured config password and replies "OK" or an error, then reads
 * one command line and looks up its first TAB-separated token in RUNNERS. The runner gets the
 * whole line and splits its own tokens. I/O and runtime failures, including a runner's
 * CommandRunnerException, are logged, and try-with-resources closes the IOHandler on every path.
 */
package de.ei.eas2.config;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.admin.OperatorMailSender;
import de.ei.eas2.config.audit.AuditLogGetter;
import de.ei.eas2.config.certs.CertAliasLister;
import de.ei.eas2.config.direct.DryRunReceiver;
import de.ei.eas2.config.mailsrv.MailSrvLister;
import de.ei.eas2.config.mailsrv.MailSrvSaver;
import de.ei.eas2.config.partners.ConnectionTester;
import de.ei.eas2.config.partners.PartnerAdder;
import de.ei.eas2.config.partners.PartnerLister;
import de.ei.eas2.config.partners.PartnerStatusGetter;
import de.ei.eas2.config.partners.PartnerUpdater;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Serves one admin client connection: the client sends the config password, then one command
 * line, which the runner named by its command word answers.
 */
public class ConfigServer {

	private static final Logger logger = LoggerFactory.getLogger(ConfigServer.class);

	/** the runners by their command words */
	private static final Map<String, BiFunction<IOHandler, String, ConfigCommandRunner>> RUNNERS = Map.ofEntries(
			Map.entry("SSL-GET_CIPHERS_AND_PROTOCOLS", SslCiphersAndProtocols::new),
			Map.entry("PARTNER-UPDATE", PartnerUpdater::new),
			Map.entry("PARTNER-TEST_CONNECTION", ConnectionTester::new),
			Map.entry("PARTNER-DRY_RUN", DryRunReceiver::new),
			Map.entry("PARTNER-LIST", PartnerLister::new),
			Map.entry("PARTNER-ADD", PartnerAdder::new),
			Map.entry("PARTNER-GET_STATUS", PartnerStatusGetter::new),
			Map.entry("MAILSRV-LIST", MailSrvLister::new),
			Map.entry(MailSrvSaver.ADD, MailSrvSaver::new),
			Map.entry("MAILSRV-UPDATE", MailSrvSaver::new),
			Map.entry("AUDIT-GET_LOG", AuditLogGetter::new),
			Map.entry("ADMIN-SEND_OPERATOR_MAIL", OperatorMailSender::new),
			Map.entry("CERT-GET_ALIASES", CertAliasLister::new),
			Map.entry("SERVER-GET_SETTINGS", ServerSettingsSender::new));

	private ConfigServer() {
	}

	public static void serve(Socket socket) {
		try (IOHandler h = new IOHandler(socket)) {
			// A wrong password ends the connection before any command is read.
			if (!String.valueOf(PropertyReader.getConnConfigPwd()).equals(h.readString())) {
				logger.warn("config client {} refused: wrong password", h.getRemoteAddress());
				h.writeString("ERROR wrong password");
				return;
			}
			h.writeString("OK");
			final String command = h.readString();
			// Limit 2 keeps the word free of arguments, e.g. "PARTNER-GET_STATUS\tP1" gives
			// "PARTNER-GET_STATUS"; a line without TAB is used whole.
			final BiFunction<IOHandler, String, ConfigCommandRunner> runner = RUNNERS.get(command.split("\t", 2)[0]);
			if (runner == null) {
				h.writeString("ERROR unknown command");
				return;
			}
			// The runner writes its own reply through h.
			runner.apply(h, command).run();
		} catch (IOException | RuntimeException e) {
			logger.warn("config command failed", e);
		}
	}
}
