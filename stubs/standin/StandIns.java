// Stand-in servers for this machine: starts the licence server and the game server stand-ins.
// Usage: java -cp target/classes standin.StandIns LICENCE_PORT GAME_PORT
package standin;

public final class StandIns {

	public static void main(String[] args) throws Exception {
		LicenseServer.start(Integer.parseInt(args[0]));
		GameServer.start(Integer.parseInt(args[1]));
		System.out.println("stand-in licence server on port " + args[0] + ", game server on port " + args[1]);
	}
}
