package de.ei.eas2.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.IOHandler;

/**
 * Runs one config command received from an admin client: a line of TAB-separated tokens, token 0
 * the command word. The reply goes back through the client's IOHandler.
 */
public abstract class ConfigCommandRunner {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected final IOHandler h;
	protected final String[] commandTokens;
	/**
	 * Each runner has its own Database object.
	 */
	protected final Database db = new Database();

	/** an I/O error while answering the client */
	public static class CommandRunnerException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public CommandRunnerException(Throwable cause) {
			super(cause);
		}
	}

	protected ConfigCommandRunner(IOHandler h, String command) {
		this(h, command, 0);
	}

	/**
	 * @param maxTokens the number of tokens to split into, the last one keeping the rest of the
	 *                  line (0 for no limit)
	 */
	protected ConfigCommandRunner(IOHandler h, String command, int maxTokens) {
		this.h = h;
		// With maxTokens 0, split drops trailing empty tokens: "X\tuser\t" gives 2 tokens. With
		// maxTokens 3 it gives 3, the last one empty, and the last token keeps any further TABs.
		this.commandTokens = command.split("\t", maxTokens);
	}

	public abstract void run();
}
