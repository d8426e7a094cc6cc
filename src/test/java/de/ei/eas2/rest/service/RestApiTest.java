/*
 * Calls the server's REST API version 2 over HTTP with basic authentication, as an outside client
 * would, after starting the server before each test. One test creates AS2, email and HTTP
 * partners, then pages, sorts, filters, updates and deletes them and checks the 400, 404 and 401
 * answers. Another checks that an error no handler names is logged with its cause. The last
 * generates, exports, uploads and deletes certificates and links one to a partner.
 * TestRestTemplate returns error responses as entities instead of throwing, so their status codes
 * can be asserted.
 */
package de.ei.eas2.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.KeyStore;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import de.ei.eas2.TestServer;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.X509CertPlus;

/**
 * The REST API of the running server, called as a client would call it.
 */
class RestApiTest {

	/**
	 * Rebuilt for each test after the server starts, rooted at the REST path plus /v2 with the
	 * configured user and password.
	 */
	private TestRestTemplate rest;

	@BeforeEach
	void startServer() throws Exception {
		TestServer.start();
		rest = new TestRestTemplate(new RestTemplateBuilder().rootUri("http://127.0.0.1:" + PropertyReader.getRestServicePort()
				+ PropertyReader.getRestServicePath() + "/v2"), PropertyReader.getRestServiceUsername(), PropertyReader.getRestServicePassword());
	}

	/**
	 * Derives the customer number as C- plus the ID and the remote ID as the ID in lower case; for
	 * example as2Partner("P") gives C-P, which the referencedPartners check expects.
	 */
	private static Map<String, Object> as2Partner(String id) {
		return Map.of("id", id, "customerNumber", "C-" + id, "from", "me", "to", id.toLowerCase(), "status", "BOTH", "interfaces",
				List.of("primary"), "server", "127.0.0.1", "port", 8280, "uri", "/as2", "ackMode", "SYNC");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> json(String url) {
		// With the raw Map target, the JSON object comes back as nested maps and lists.
		return rest.getForObject(url, Map.class);
	}

	@Test
	void partners() throws Exception {
		assertEquals(201, rest.postForEntity("/partners/as2", as2Partner("B"), Map.class).getStatusCodeValue());
		assertEquals(201, rest.postForEntity("/partners/as2", as2Partner("A"), Map.class).getStatusCodeValue());
		assertEquals(201, rest.postForEntity("/partners/email", Map.of("id", "M", "from", "me@x.de", "to", "m@y.de", "status", "SEND",
				"interfaces", List.of("primary"), "ackMode", "NONE", "emailReceiptMode", "NEVER"), Map.class).getStatusCodeValue());
		assertEquals(201, rest.postForEntity("/partners/http", Map.of("id", "H", "from", "me", "to", "h", "status", "RECEIVE",
				"interfaces", List.of("primary"), "server", "h.example", "port", 80), Map.class).getStatusCodeValue());

		// Sorted by ID descending with page size 1, the result is M, the highest of A, B, H and M;
		// replaceAll cuts everything from customerNumber to the closing brace, so only the ID is
		// compared.
		assertEquals("[{id=M}]", rest.getForObject("/partners?sort=id,desc&size=1", List.class).toString().replaceAll(", customerNumber.*?}", "}"));
		assertEquals(1, rest.getForObject("/partners?customerNumber=C-A", List.class).size());
		assertEquals("AS2", ((Map<?, ?>) rest.getForObject("/partners?id=B", List.class).get(0)).get("type"));
		// Sorted by ID, pages of two are A,B then H,M with pages counted from 0, so element 1 of
		// page 1 is M, the email partner.
		assertEquals("EMAIL", ((Map<?, ?>) rest.getForObject("/partners?page=1&size=2&sort=id", List.class).get(1)).get("type"));

		// Map.of is immutable, so the AS2 body is copied into a HashMap before the description is
		// added.
		final Map<String, Object> changed = new java.util.HashMap<>(as2Partner("A"));
		changed.put("description", "changed");
		rest.put("/partners/as2/A", changed);
		assertEquals("changed", json("/partners/as2/A").get("description"));
		assertEquals("m@y.de", json("/partners/email/M").get("to"));
		assertEquals("h.example", json("/partners/http/H").get("server"));

		// Posting the existing ID B again is answered with 400.
		assertEquals(400, rest.postForEntity("/partners/as2", as2Partner("B"), Map.class).getStatusCodeValue());
		// Deleting goes through /partners/A without the type segment; the typed read afterwards
		// gives 404.
		assertEquals(200, rest.exchange("/partners/A", HttpMethod.DELETE, null, Map.class).getStatusCodeValue());
		assertEquals(404, rest.getForEntity("/partners/as2/A", Map.class).getStatusCodeValue());
		// A body with only an ID fails validation, and the 400 body lists the errors keyed by
		// field, server among them.
		final ResponseEntity<Map> invalid = rest.postForEntity("/partners/as2", Map.of("id", "X"), Map.class);
		assertEquals(400, invalid.getStatusCodeValue());
		assertTrue(((Map<?, ?>) invalid.getBody().get("validationErrors")).containsKey("server"));

		assertEquals(401, rest.withBasicAuth("rest", "wrong").getForEntity("/partners", String.class).getStatusCodeValue());
		// The plain HttpClient sends no credentials, so unauthenticated POST and PATCH must also
		// give 401.
		assertEquals(401, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/partners/as2"))
				.header("Content-Type", "application/json").POST(BodyPublishers.ofString("{}")).build(), BodyHandlers.discarding()).statusCode());
		assertEquals(401, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/partners/as2/B"))
				.header("Content-Type", "application/json").method("PATCH", BodyPublishers.ofString("{}")).build(), BodyHandlers.discarding())
				.statusCode());
	}

	/** an error that no handler names, here an unknown sort property, is answered with its message and logged with its cause */
	@Test
	void unexpectedErrorIsLogged() {
		final ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		((Logger) LoggerFactory.getLogger(GlobalRestExceptionHandler.class)).addAppender(log);
		try {
			final ResponseEntity<Map> failed = rest.getForEntity("/partners?sort=unknown", Map.class);
			assertEquals(500, failed.getStatusCodeValue());
			assertEquals("Unknown sort property: unknown", failed.getBody().get("error"));
			assertTrue(log.list.stream().anyMatch(e -> e.getThrowableProxy() != null));
		} finally {
			((Logger) LoggerFactory.getLogger(GlobalRestExceptionHandler.class)).detachAppender(log);
		}
	}

	/**
	 * Builds a multipart form of alias, flag, optional password and data, and posts it to
	 * /certificates.
	 */
	private ResponseEntity<Map> upload(String alias, byte[] data, boolean privateKey, String password) {
		final LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("alias", alias);
		form.add("privateFlag", privateKey);
		// The password is sent only when given, as for the PKCS#12 upload.
		if (password != null) {
			form.add("password", password);
		}
		// Overriding getFilename gives the data part a file name, the alias, so it is sent as a
		// file part.
		form.add("data", new ByteArrayResource(data) {
			@Override
			public String getFilename() {
				return alias;
			}
		});
		final HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		return rest.postForEntity("/certificates", new HttpEntity<>(form, headers), Map.class);
	}

	@Test
	void certificatesAndPartnerCertificates() throws Exception {
		// Generates the key pair own; the subject fields appear again later as C=DE,O=Test,CN=Own
		// in its certification request.
		assertEquals(200, rest.postForEntity("/certificates/actions/generatePrivateKey", Map.of("alias", "own", "commonName", "Own",
				"organization", "Test", "countryCode", "DE", "algorithm", "SHA256WITHRSA", "keyLength", 2048, "validFrom", "2024-01-01T00:00Z",
				"validTo", "2040-01-01T00:00Z"), Map.class).getStatusCodeValue());
		// The public key comes back as PEM by default and as DER with format=DER; both are
		// uploaded as public entries below.
		final byte[] pem = rest.getForObject("/certificates/own/exportPublicKey", byte[].class);
		final byte[] der = rest.getForObject("/certificates/own/exportPublicKey?format=DER", byte[].class);
		assertTrue(new String(pem).startsWith("-----BEGIN CERTIFICATE-----"));
		assertEquals(201, upload("pem", pem, false, null).getStatusCodeValue());
		assertEquals(201, upload("der", der, false, null).getStatusCodeValue());
		// A key and chain built locally are packed into a PKCS#12 store under pw and uploaded with
		// the private flag set.
		final X509CertPlus key = new X509CertPlus("p12", "SHA256WITHRSA", "CN=P12", 2048, new Date(), new Date(System.currentTimeMillis() + 86400000L));
		final KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("p12", key.getKey(), "pw".toCharArray(), key.getChain());
		final ByteArrayOutputStream p12Bytes = new ByteArrayOutputStream();
		p12.store(p12Bytes, "pw".toCharArray());
		assertEquals(true, upload("p12", p12Bytes.toByteArray(), true, "pw").getBody().get("privateFlag"));
		// own, pem, der and p12 make four entries.
		assertEquals(4, rest.getForObject("/certificates", List.class).size());

		rest.put("/certificates/pem", Map.of("description", "partner key", "operatorEmail", "op@x.de"));
		assertEquals("partner key", json("/certificates/pem").get("description"));
		// Setting own as default succeeds; the same call for pem, a public entry, is answered with
		// 500 below.
		assertEquals(true, rest.exchange("/certificates/own/actions/setDefault", HttpMethod.PUT, null, Map.class).getBody().get("defaultFlag"));
		assertEquals("C=DE,O=Test,CN=Own", new PKCS10CertificationRequest(rest.getForObject("/certificates/own/certificationRequest", byte[].class))
				.getSubject().toString());
		final KeyStore exported = KeyStore.getInstance("JKS");
		// The posted body is the password of the exported JKS store, so the same word opens it.
		exported.load(new java.io.ByteArrayInputStream(rest.postForObject("/certificates/own/exportPrivateKey", "secret", byte[].class)),
				"secret".toCharArray());
		assertTrue(exported.isKeyEntry("own"));
		// The fulltext filter leaves only the algorithm name containing 512.
		assertEquals("[SHA512WITHRSA]", json("/certificates/signatureAlgorithms?fulltext=512").get("signatureAlgorithms").toString());
		assertEquals(2, ((List<?>) json("/certificates/ciphers?size=2").get("ciphers")).size());
		assertTrue(json("/certificates/digestAlgorithms").toString().contains("sha-256"));
		assertTrue(json("/certificates/supportedAlgorithms").toString().contains("SHA256WITHRSA"));

		// The server answers 500 for setDefault and private key export on public-only entries, and
		// for data that is no certificate.
		assertEquals(500, rest.exchange("/certificates/pem/actions/setDefault", HttpMethod.PUT, null, Map.class).getStatusCodeValue());
		assertEquals(500, rest.postForEntity("/certificates/der/exportPrivateKey", "secret", Map.class).getStatusCodeValue());
		assertEquals(500, upload("junk", "no certificate".getBytes(), false, null).getStatusCodeValue());

		rest.postForEntity("/partners/as2", as2Partner("P"), Map.class);
		// Links pem to partner P from the given date; the PUT then moves the date, and the
		// read-back shows it with seconds.
		assertEquals(201, rest.postForEntity("/partners/P/certificates", Map.of("alias", "pem", "toUseFrom", "2024-01-01T00:00Z"), Map.class)
				.getStatusCodeValue());
		rest.put("/partners/P/certificates/pem", Map.of("toUseFrom", "2025-01-01T00:00Z"));
		assertEquals("2025-01-01T00:00:00Z", json("/partners/P/certificates/pem").get("toUseFrom"));
		assertEquals(1, rest.getForObject("/partners/P/certificates", List.class).size());
		// pem cannot be deleted while P uses it; the answer names P by ID and customer number.
		final ResponseEntity<Map> referenced = rest.exchange("/certificates/pem", HttpMethod.DELETE, null, Map.class);
		assertEquals(500, referenced.getStatusCodeValue());
		assertEquals("[{id=P, customerNumber=C-P}]", referenced.getBody().get("referencedPartners").toString());
		// Once unlinked, the link read gives 404; der, which was never linked, deletes with 200.
		rest.delete("/partners/P/certificates/pem");
		assertEquals(404, rest.getForEntity("/partners/P/certificates/pem", Map.class).getStatusCodeValue());
		assertEquals(200, rest.exchange("/certificates/der", HttpMethod.DELETE, null, Map.class).getStatusCodeValue());
		assertEquals(404, rest.getForEntity("/certificates/der", Map.class).getStatusCodeValue());
	}
}
