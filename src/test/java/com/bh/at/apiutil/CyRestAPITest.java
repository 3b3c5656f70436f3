/*
 * Drives the REST executor directly with JSON requests holding requestType, request (urlParams,
 * headers, body) and cyborg (download). Each test checks what went over the wire through
 * TestServer's record of the last request. send() appends /path to every url, so the server sees
 * /path after whatever base the test gives. Requests run one at a time against a shared server,
 * and each check reads the server's fields right after its request.
 */
package com.bh.at.apiutil;

import static com.bh.at.apiutil.CyAPIUtilFactory.apif;
import static com.bh.jsonutil.CyJsonUtilFactory.juf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bh.at.iapiutil.IRestAPI;
import com.bh.commonutil.CyBaseRuntimeException;
import com.bh.icommonallutil.IJSONO;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sending requests: methods, query, headers, bodies, downloads, default headers, proxy and TLS.
 */
class CyRestAPITest {
	/**
	 * Plain HTTP server shared by the tests, started in start.
	 */
	private static TestServer server;
	/**
	 * Executor with no proxy (null host, port -1) and certificate checks on, shared by most tests.
	 */
	private static final IRestAPI api = apif.getRestApi(null, -1, false);

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer(null);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Parses the JSON text, sets url to the base plus /path and sends. The response is returned as
	 * is, which is null when the send fails, as the TLS test shows.
	 */
	private static HttpResponse<?> send(IRestAPI restApi, String url, String jsono) {
		IJSONO request = juf.getJSONOFromString(jsono);
		request.put("url", url + "/path");
		return restApi.httpMethodInvoke(request);
	}

	/**
	 * Posts the body with the Content-Type and returns what the server received.
	 */
	private static String post(String contentType, String body) {
		// The content type is the header's only value, and the body text is inserted as JSON, so
		// it may be an object, an array or a string.
		send(api, server.url(), "{'requestType': 'post', 'request': {'headers': {'Content-Type': ['" + contentType + "']}, 'body': " + body + "}}");
		// Reads the body the server stored for this request.
		return server.bodyText();
	}

	@Test
	void requestsReachTheServerAsSent() {
		for (String method : List.of("GET", "POST", "PUT", "PATCH", "DELETE")) {
			// Method names are sent in lower case; the server must still see the HTTP verb.
			HttpResponse<?> response = send(api, server.url(), "{'requestType': '" + method.toLowerCase()
					+ "', 'request': {'urlParams': {'q': 'a b&c'}, 'headers': {'X-Test': ['one', 'two']}}}");
			assertEquals(200, response.statusCode());
			assertEquals(method, server.method);
		}
		// Checked once after the loop because every request had the same query: the space is sent
		// as + and & as %26.
		assertEquals("/path?q=a+b%26c", server.uri);
		// Both values of the repeated header arrive, in order.
		assertEquals(List.of("one", "two"), server.headers.get("X-Test"));
	}

	@Test
	void bodiesAreSentByContentType(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("note.txt"), "file bytes");
		// JSON bodies are written compactly, whether objects, arrays or bare strings.
		assertEquals("{\"a\":[1]}", post("application/json", "{'a': [1]}"));
		assertEquals("[1,2]", post("application/json", "[1, 2]"));
		assertEquals("\"plain\"", post("application/json", "'plain'"));
		// Form bodies are URL-encoded key=value pairs.
		assertEquals("k=v+w", post("application/x-www-form-urlencoded", "{'k': 'v w'}"));
		// A text/plain string body goes without JSON quotes.
		assertEquals("as is", post("text/plain", "'as is'"));
		// An octet-stream body of type file sends the file's bytes.
		assertEquals("file bytes", post("application/octet-stream", "{'type': 'file', 'value': '" + file + "'}"));
		String multipart = post("multipart/form-data", "[{'type': 'file', 'name': 'f', 'value': '" + file + "'},"
				+ " {'type': 'text', 'name': 't', 'value': 'hello'}]");
		// The executor sets its own boundary on the Content-Type.
		assertTrue(server.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
		// A file part carries its file name and a content type guessed from the file.
		assertTrue(multipart.contains("name=\"f\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nfile bytes\r\n"), multipart);
		assertTrue(multipart.contains("name=\"t\"\r\n\r\nhello\r\n"), multipart);
	}

	@Test
	void badBodiesAreRefused() {
		// Each is refused before sending: a missing file, a multipart part of type json, and an
		// octet-stream body that is not a file.
		assertThrows(CyBaseRuntimeException.class, () -> post("multipart/form-data", "[{'type': 'file', 'value': 'no/such/file'}]"));
		assertThrows(CyBaseRuntimeException.class, () -> post("multipart/form-data", "[{'type': 'json', 'value': '{}'}]"));
		assertThrows(CyBaseRuntimeException.class, () -> post("application/octet-stream", "{'type': 'text', 'value': 'x'}"));
	}

	@Test
	void downloadWritesTheBodyToTheFile(@TempDir Path dir) throws Exception {
		// Both downloads below write this one file.
		Path target = dir.resolve("got.json");
		String download = "{'requestType': 'get', 'request': {}, 'cyborg': {'download': '" + target + "'}}";
		// /a/longer/path makes the echoed path, and so this body, longer than the next one.
		send(api, server.url() + "/a/longer/path", download);
		// Written again with a shorter body, the file holds that body alone.
		HttpResponse<?> response = send(api, server.url(), download);
		// The file size equals the second answer's Content-Length, so no bytes of the first
		// remain.
		assertEquals(response.headers().firstValueAsLong("Content-Length").orElseThrow(), Files.size(target));
		assertTrue(Files.readString(target).contains("\"method\":\"GET\""));
		// A folder takes the file under the name the server gives.
		send(api, server.url() + "/download", "{'requestType': 'get', 'request': {}, 'cyborg': {'download': '" + dir + "'}}");
		// The server names the attachment echo.json in Content-Disposition, and the file is saved
		// under that name in the folder.
		assertTrue(Files.readString(dir.resolve("echo.json")).contains("\"path\":\"/download/path\""));
	}

	@Test
	void defaultHeadersGoWithEveryRequest() {
		// A fresh executor keeps these default headers off the shared one; setDefaultHeaders needs
		// the cast to the implementation.
		CyRestAPI restApi = (CyRestAPI) apif.getRestApi(null, -1, false);
		restApi.setDefaultHeaders(juf.getJSONOFromString("{'X-One': ['1']}"));
		// Adds a second default header; both must reach the server.
		restApi.addDefaultHeaders(juf.getJSONOFromString("{'X-Two': ['2']}"));
		send(restApi, server.url(), "{'requestType': 'get', 'request': {}}");
		assertEquals("1", server.headers.getFirst("X-One"));
		assertEquals("2", server.headers.getFirst("X-Two"));
	}

	@Test
	void proxyCarriesTheRequest() throws Exception {
		// A second TestServer acts as the proxy and records the request it is handed.
		try (TestServer proxy = new TestServer(null)) {
			send(apif.getRestApi("localhost", proxy.port(), false), server.url(), "{'requestType': 'get', 'request': {}}");
			// Through a proxy, the plain-HTTP request line carries the full url, which the proxy
			// records as uri.
			assertEquals(server.url() + "/path", proxy.uri);
		}
	}

	@Test
	void selfSignedCertificateNeedsIgnoreSSL(@TempDir Path dir) throws Exception {
		Path store = dir.resolve("tls.p12");
		// keytool from the running JDK writes a self-signed RSA key for localhost, valid two days,
		// into a PKCS12 store.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keyalg", "RSA", "-alias", "tls", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// Exit code 0 means the store was written.
		assertEquals(0, keytool.waitFor());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(store.toFile(), "secret".toCharArray()), "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and random source leave the JDK defaults.
		tls.init(keys.getKeyManagers(), null, null);
		try (TestServer https = new TestServer(tls)) {
			String get = "{'requestType': 'get', 'request': {}}";
			// With ignoreSSL true the self-signed certificate is accepted.
			assertEquals(200, send(apif.getRestApi(null, -1, true), https.url(), get).statusCode());
			// Other clients of the process keep their host name check.
			assertNull(System.getProperty("jdk.internal.httpclient.disableHostnameVerification"));
			// Without ignoreSSL the untrusted certificate makes the send fail, and
			// httpMethodInvoke returns null instead of throwing.
			assertNull(send(apif.getRestApi(null, -1, false), https.url(), get));
		}
	}
}
