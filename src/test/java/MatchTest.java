import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import standin.GameServer;

/**
 * The match and the single-play score sending against the stand-in game server. Ann is
 * the MIDlet's player; the others are played by the test through the same HTTP protocol.
 */
public class MatchTest {

	final LobbyJobsTest kit = new LobbyJobsTest();
	String room;
	String[] ids;

	@After
	public void stop() throws Exception {
		kit.stop();
	}

	/** Ann logs in and creates the room, the others join it, Ann starts the match. */
	GameAudio match(String title, String... others) throws Exception {
		GameScreen g = kit.lobby();
		LobbyJobsTest.login(g, "Ann");
		Phone.press(Phone.LEFT_SOFT);
		LobbyJobsTest.type(title);
		Phone.until(() -> g.state == 7, 5000);
		room = URLEncoder.encode(title, "UTF-8");
		ids = new String[others.length];
		for (int i = 0; i < others.length; i++) {
			ids[i] = kit.ask("new?name=" + others[i] + "&g=mdb")[1];
			kit.ask("joinroom?rID=" + room + "&pID=" + ids[i] + "&g=mdb");
		}
		Phone.press(Phone.LEFT_SOFT);
		GameAudio m = Phone.waitFor(GameAudio.class, 3000);
		Phone.until(() -> kit.midlet.gameState.session == m.game.session, 2000);
		return m;
	}

	/** A qgame request of the other player who. */
	String[] play(int who, String query) throws Exception {
		return kit.ask("qgame?pID=" + ids[who] + "&rID=" + room + "&" + query + "&g=mdb");
	}

	/** Timers (kinds 5..8) on Ann's board. */
	static int timers(GameAudio m) {
		int n = 0;
		for (Object cell : SingleGame.board(m.game)) {
			n += cell.toString().charAt(2) >= '5' ? 1 : 0;
		}
		return n;
	}

	@Test
	public void matchAttacksBothWaysToFinalPlaces() throws Exception {
		GameAudio m = match("R", "Bob");
		PlayerState s = m.game.session;
		assertEquals(2, s.count);
		assertEquals("Bob", s.labels[1]);
		assertEquals(40, s.statuses[0]);
		// three alike clear (with the sound on) and the match goes on
		SingleGame.put(m.game, "260011", "270011");
		Tile a = SingleGame.piece(m.game, "pieceA"), b = SingleGame.piece(m.game, "pieceB");
		a.kind = 0;
		a.value = 1;
		b.kind = 1;
		b.value = 10;
		Phone.press(Phone.UP);
		Phone.until(() -> SingleGame.board(m.game).size() == 1, 5000);
		play(0, "mystatus=30&aID=0&aSize=2&aType=1");
		// Ann holds a collected bomb of size 3: # points at Bob, 0 sends it
		s.hand[++s.handTop] = new TileSlot(0, 3, 1);
		Phone.press('#');
		assertEquals(1, s.cursor);
		Phone.press('0');
		assertEquals(-1, s.handTop);
		// the send's reply brings Bob's health bar and his bomb: two timers drop on Ann's next turn
		Phone.until(() -> s.discardCount == -1 && s.statuses[1] == 30, 5000);
		String[] r = play(0, "mystatus=30");
		assertEquals("1 0 3 1", r[7] + " " + r[8] + " " + r[9] + " " + r[10]);
		Phone.press(Phone.UP);
		Phone.until(() -> s.stackTop == -1 && timers(m) == 2, 8000);
		// a bomb sent to herself (* back to Ann) drops on her own board
		s.hand[++s.handTop] = new TileSlot(0, 1, 1);
		Phone.press('*', '0');
		Phone.press(Phone.UP);
		Phone.until(() -> s.stackTop == -1 && timers(m) == 3, 8000);
		// Bob finishes, then Ann's board fills: her report ends the match with the places
		play(0, "mystatus=100");
		SingleGame.blockTop(m);
		Phone.until(() -> s.ended, 5000);
		assertEquals(7, m.game.state);
		assertEquals("Ann", s.rankNames[1]); // drawn "1: Ann"
		assertEquals("Bob", s.rankNames[0]); // drawn "2: Bob"
		Phone.press(Phone.RIGHT_SOFT);
		GameScreen g = Phone.waitFor(GameScreen.class, 3000);
		assertEquals(3, g.state);
	}

	@Test
	public void pauseAndQuitTheMatch() throws Exception {
		GameAudio m = match("R", "Bob");
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(m.game.paused);
		assertEquals("the match runs on under the pause", 1, m.state);
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(m.game.paused);
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		GameScreen g = Phone.waitFor(GameScreen.class, 3000);
		Phone.until(() -> g.state == 3 && kit.midlet.gameState.state == 27, 5000);
	}

	/** Server up, MIDlet started from the main menu, a single game played to a new top score and named. */
	GameAudio newTopScore(GameAudio g, int score) throws Exception {
		if (g == null) {
			kit.server = GameServer.start(0);
			kit.port = kit.server.getAddress().getPort();
			kit.midlet = SingleGame.boot("Gateway-Host: localhost:" + kit.port);
			SingleGame.begin(g = SingleGame.newGame(0));
		}
		GameAudio a = g;
		Phone.until(() -> a.state == 1 && a.game.state == 0, 4000);
		g.game.score = score;
		SingleGame.blockTop(g);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(TextBox.class, 2000).setString("AB");
		Phone.choose("确认");
		assertEquals(12, g.game.state);
		return g;
	}

	@Test
	public void highScoreSentToRankFormThenRankScreen() throws Exception {
		GameAudio g = newTopScore(null, 150);
		// the first send registers the player and brings the notice: the rank form
		Phone.press(Phone.LEFT_SOFT);
		Form f = Phone.waitFor(Form.class, 3000);
		assertEquals("你的排名为第 1 名", ((StringItem) f.get(0)).getText());
		assertEquals(3, f.size());
		Phone.choose("确定");
		Phone.until(() -> g.state == 5, 5000);
		String id = Phone.record("MDB_RSTORE_MULTI", 1);
		assertEquals("AB", Phone.record("MDB_RSTORE_MULTI", 2));
		// the notice was confirmed (adc): the next send of this player shows the rank screen
		kit.ask("score?name=Top&score=500&g=mdb");
		Phone.press(Phone.LEFT_SOFT);
		newTopScore(g, 200);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 20, 5000);
		assertEquals(2, g.game.rank);
		assertEquals(id, Phone.record("MDB_RSTORE_MULTI", 1));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(GameMenuCanvas.class, 3000);
	}
}
