/*
 * Stand-in for the jacars archive server, which no registry serves: a tiny HTTP server that takes
 * what the client stand-in de.ei.jacars.client posts and stores it in a folder.
 */
package de.ei.jacars.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers POST /documents: checks the basic authentication, stores the body as &lt;id&gt;.dat and
 * the query parameters as &lt;id&gt;.properties in the folder, and answers 201 with the new id.
 * <p>
 * Start: {@code ArchiveServer [port [folder [user [password]]]]}, by default 8290, ./archive,
 * eas2, eas2 (the jacars.* defaults of EAS2.properties).
 */
public class ArchiveServer {

	private final HttpServer server;
	private final Path folder;
	private final String expectedAuth;
	private long lastId;

	public ArchiveServer(int port, Path folder, String user, String password) throws IOException {
		this.folder = Files.createDirectories(folder);
		this.expectedAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.dat")) {
			for (Path f : files) {
				lastId = Math.max(lastId, Long.parseLong(f.getFileName().toString().replace(".dat", "")));
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/documents", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		final ArchiveServer s = new ArchiveServer(args.length > 0 ? Integer.parseInt(args[0]) : 8290,
				Paths.get(args.length > 1 ? args[1] : "archive"), args.length > 2 ? args[2] : "eas2", args.length > 3 ? args[3] : "eas2");
		System.out.println("archive stand-in on " + s.server.getAddress() + ", folder " + s.folder.toAbsolutePath());
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			if (!"POST".equals(ex.getRequestMethod())) {
				answer(ex, 405, "POST only");
			} else if (!expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				answer(ex, 401, "unauthorized");
			} else {
				final long id;
				synchronized (this) {
					id = ++lastId;
				}
				try (InputStream in = ex.getRequestBody()) {
					Files.copy(in, folder.resolve(id + ".dat"));
				}
				final Properties meta = new Properties();
				final String query = ex.getRequestURI().getRawQuery();
				for (String param : query == null ? new String[0] : query.split("&")) {
					final int eq = param.indexOf('=');
					if (eq > 0) {
						meta.setProperty(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
					}
				}
				try (Writer w = Files.newBufferedWriter(folder.resolve(id + ".properties"))) {
					meta.store(w, "document " + id);
				}
				answer(ex, 201, String.valueOf(id));
			}
		}
	}

	private static void answer(HttpExchange ex, int status, String text) throws IOException {
		final byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
