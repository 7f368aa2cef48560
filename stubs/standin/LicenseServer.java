// Stand-in for the licence server that handinfo.auth.client.AuthClient.login talks to. It reads the
// POST body as AuthClient writes it (DataOutputStream.writeUTF of "uid=..&pwd=..&aid=..&iss=..") and
// answers as AuthClient reads it (HTTP 200, body: writeInt(status) then writeUTF(message)). It never
// accepts a code: every well-formed request is answered with status -1 (code refused).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LicenseServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", LicenseServer::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		try {
			String body = new DataInputStream(exchange.getRequestBody()).readUTF();
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		} catch (IOException e) {
			// not a writeUTF body: fields stay empty
		}
		if (!"POST".equals(exchange.getRequestMethod()) || !fields.containsKey("pwd")) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(-1);
		out.writeUTF("code " + fields.get("pwd") + " refused for " + fields.get("aid"));
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream body = exchange.getResponseBody()) {
			bytes.writeTo(body);
		}
	}
}
