// Stand-in for the licence server (skeleton, filled by the licence issue).
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class LicenseServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.start();
		return server;
	}
}
