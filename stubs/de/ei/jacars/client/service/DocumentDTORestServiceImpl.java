/*
 * Stand-in for the client library of the jacars archive server (de.ei.jacars.client), which no
 * registry serves: only the members this project calls, written from its callers. It talks to the
 * archive-server stand-in de.ei.jacars.server.ArchiveServer.
 */
package de.ei.jacars.client.service;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.springframework.core.io.Resource;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;

/**
 * Posts documents to {scheme}://{host}:{port}/documents: the content as the body, the metadata as
 * query parameters; the answer is the new document's id.
 */
public class DocumentDTORestServiceImpl implements DocumentDTORestService {

	private final URI documents;
	private Duration timeout = Duration.ofSeconds(30);

	public DocumentDTORestServiceImpl(String scheme, String host, Integer port) {
		this.documents = URI.create(scheme + "://" + host + ":" + port + "/documents");
	}

	@Override
	public void setArchiveTimeout(long timeoutMillis) {
		this.timeout = Duration.ofMillis(timeoutMillis);
	}

	@Override
	public DocumentDTO createNewStreamedDocument(Resource content, ArchiveTransfer archiveTransfer, UsernamePasswordAuthentication auth)
			throws JacarsRestCallException {
		final String query = "?orgDocId=" + enc(archiveTransfer.getOrgDocId()) + "&fileName=" + enc(archiveTransfer.getFileName())
				+ "&partnerId=" + enc(archiveTransfer.getPartnerId()) + "&messageId=" + enc(archiveTransfer.getMessageId());
		final String basic = Base64.getEncoder()
				.encodeToString((auth.getUsername() + ":" + auth.getPassword()).getBytes(StandardCharsets.UTF_8));
		try {
			final HttpRequest request = HttpRequest.newBuilder(documents.resolve(documents.getPath() + query)).timeout(timeout)
					.header("Authorization", "Basic " + basic).header("Content-Type", "application/octet-stream")
					.POST(HttpRequest.BodyPublishers.ofInputStream(() -> {
						try {
							return content.getInputStream();
						} catch (IOException e) {
							throw new IllegalStateException(e);
						}
					})).build();
			final HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(timeout).build().send(request,
					HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 201 && response.statusCode() != 200) {
				throw new JacarsRestCallException("archive answered " + response.statusCode() + ": " + response.body(), null);
			}
			return new DocumentDTO(Long.valueOf(response.body().trim()));
		} catch (IOException | NumberFormatException | IllegalStateException e) {
			throw new JacarsRestCallException("archive call failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new JacarsRestCallException("archive call interrupted", e);
		}
	}

	private static String enc(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
