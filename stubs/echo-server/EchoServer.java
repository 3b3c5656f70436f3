// Stand-in for the REST service under test, for the example: answers every request on 127.0.0.1 with
// status 200 and a JSON object built from that request. Run: java stubs/echo-server/EchoServer.java <port>
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EchoServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			String trimmed = body.trim();
			// A JSON body goes in as JSON, any other body as text.
			boolean json = contentType.startsWith("application/json") && (trimmed.startsWith("{") || trimmed.startsWith("["));
			String query = exchange.getRequestURI().getRawQuery();
			String answer = "{\"method\": " + quote(exchange.getRequestMethod())
					+ ", \"path\": " + quote(exchange.getRequestURI().getPath())
					+ ", \"query\": " + (null == query ? "null" : quote(query))
					+ ", \"body\": " + (json ? trimmed : quote(body)) + "}";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("Echo server on http://127.0.0.1:" + port);
	}

	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c < ' ') {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}
}
