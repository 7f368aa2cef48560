// Stand-in for the game server (skeleton, filled by the multiplayer issue).
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public final class GameServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.start();
		return server;
	}
}
