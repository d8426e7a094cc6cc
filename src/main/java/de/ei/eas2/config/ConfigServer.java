package de.ei.eas2.config;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.direct.DryRunReceiver;
import de.ei.eas2.config.partners.ConnectionTester;
import de.ei.eas2.config.partners.PartnerUpdater;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Serves one admin client connection: the client sends the config password, then one command
 * line, which the runner named by its command word answers.
 */
public class ConfigServer {

	private static final Logger logger = LoggerFactory.getLogger(ConfigServer.class);

	/** the runners by their command words */
	private static final Map<String, BiFunction<IOHandler, String, ConfigCommandRunner>> RUNNERS = Map.of(
			"SSL-GET_CIPHERS_AND_PROTOCOLS", SslCiphersAndProtocols::new,
			"PARTNER-UPDATE", PartnerUpdater::new,
			"PARTNER-TEST_CONNECTION", ConnectionTester::new,
			"PARTNER-DRY_RUN", DryRunReceiver::new);

	private ConfigServer() {
	}

	public static void serve(Socket socket) {
		try (IOHandler h = new IOHandler(socket)) {
			if (!String.valueOf(PropertyReader.getConnConfigPwd()).equals(h.readString())) {
				logger.warn("config client {} refused: wrong password", h.getRemoteAddress());
				h.writeString("ERROR wrong password");
				return;
			}
			h.writeString("OK");
			final String command = h.readString();
			final BiFunction<IOHandler, String, ConfigCommandRunner> runner = RUNNERS.get(command.split("\t", 2)[0]);
			if (runner == null) {
				h.writeString("ERROR unknown command");
				return;
			}
			runner.apply(h, command).run();
		} catch (IOException | RuntimeException e) {
			logger.warn("config command failed", e);
		}
	}
}
