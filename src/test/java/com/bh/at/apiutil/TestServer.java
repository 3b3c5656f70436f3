package com.bh.at.apiutil;

import com.bh.at.iapiutil.IAPIHelper;
import com.bh.icommonallutil.IJSONO;
import com.bh.jsonutil.CyJsonUtilFactory;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * An HTTP(S) server on the loopback address for the tests. It keeps the last request; /login answers a
 * token for the password "secret", /status/N answers N, /fixed answers {"a":1}, any other path echoes
 * the request as JSON, as the attachment echo.json under /download.
 */
final class TestServer implements AutoCloseable {
	private final HttpServer server;
	volatile String method, uri;
	volatile Headers headers;
	volatile byte[] body;

	TestServer(SSLContext tls) throws IOException {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		if (null == tls) {
			server = HttpServer.create(address, 0);
		} else {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			server = https;
		}
		server.createContext("/", this::handle);
		server.start();
	}

	String url() {
		return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
	}

	int port() {
		return server.getAddress().getPort();
	}

	String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange exchange) throws IOException {
		body = exchange.getRequestBody().readAllBytes();
		method = exchange.getRequestMethod();
		uri = exchange.getRequestURI().toString();
		headers = exchange.getRequestHeaders();
		String path = exchange.getRequestURI().getPath();
		IJSONO answer = CyJsonUtilFactory.juf.getJSONO();
		int status = path.startsWith("/status/") ? Integer.parseInt(path.substring("/status/".length())) : 200;
		if ("/login".equals(path)) {
			status = bodyText().contains("\"secret\"") ? 200 : 401;
			answer.put("token_type", "Bearer");
			answer.put("access_token", "abc");
		} else if ("/fixed".equals(path)) {
			answer.put("a", 1);
		} else {
			if (path.startsWith("/download")) {
				exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"echo.json\"");
			}
			answer.put("method", method);
			answer.put("path", path);
			answer.put("body", bodyText());
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/**
	 * A metaInfo map from key, value pairs.
	 */
	static Map<String, Object> meta(Object... keysAndValues) {
		Map<String, Object> meta = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			meta.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return meta;
	}

	/**
	 * A helper for a definition given as text; single quotes are allowed, as org.json reads them.
	 */
	static IAPIHelper helper(String definition) {
		return CyAPIUtilFactory.apif.getAPIHelper("inline.json",
				new ByteArrayInputStream(definition.getBytes(StandardCharsets.UTF_8)), null, -1, false);
	}
}
