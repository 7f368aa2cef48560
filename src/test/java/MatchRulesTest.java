import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Rules the match and the score sending rest on: qgame replies, queues, places, errors. */
public class MatchRulesTest {

	final MatchTest match = new MatchTest();

	@After
	public void stop() throws Exception {
		match.stop();
	}

	@Test
	public void threePlayersQueuedBombsFinishesAndPlaces() throws Exception {
		// the room title goes into every qgame as escapes
		GameAudio m = match.match("\u9ebb\u5c06 1", "Bob", "Cy");
		PlayerState s = m.game.session;
		assertEquals(3, s.count);
		match.play(0, "mystatus=40&aID=0&aSize=1&aType=1");
		match.play(1, "mystatus=100&aID=0&aSize=2&aType=1");
		// * wraps from Ann to Cy; the send's reply brings both queued bombs and Cy's finish
		s.hand[++s.handTop] = new TileSlot(0, 3, 1);
		Phone.press('*');
		assertEquals(2, s.cursor);
		Phone.press('0');
		Phone.until(() -> "Cy".equals(s.rankNames[0]), 5000);
		Phone.press(Phone.UP);
		Phone.until(() -> s.stackTop == -1 && MatchTest.timers(m) == 3, 8000);
		// Bob finishes, then Ann: the last one out takes the first place
		match.play(0, "mystatus=100");
		SingleGame.blockTop(m);
		Phone.until(() -> s.ended, 5000);
		assertEquals("[Cy, Bob, Ann]", Arrays.toString(Arrays.copyOf(s.rankNames, 3)));
		assertEquals("[100, 100, 100]", Arrays.toString(Arrays.copyOf(s.statuses, 3)));
	}

	@Test
	public void failedMatchRepliesEndInSignalLost() throws Exception {
		GameAudio m = match.match("R", "Bob");
		PlayerState s = m.game.session;
		match.kit.server.stop(0);
		for (int i = 0; i < 4; i++) {
			s.hand[++s.handTop] = new TileSlot(0, 1, 1);
		}
		Phone.press('#', '0');
		Phone.until(() -> match.kit.midlet.gameState.failCount >= 1, 5000);
		assertEquals("one failed reply leaves the match running", 1, m.state);
		Phone.press('0', '0', '0');
		Phone.until(() -> m.state == 6, 5000);
		assertEquals("GPRS\u4fe1\u53f7\u4e22\u5931\u3002", m.game.message);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(GameMenuCanvas.class, 3000);
	}

	@Test
	public void scoreNoticeBrowsedThenServerDown() throws Exception {
		// the player had looked at the multiplayer help: its worker must not send beside the new one
		match.kit.lobby();
		Phone.press(Phone.RIGHT_SOFT);
		LobbyJobsTest.menuKey(Phone.LEFT);
		Phone.press(Phone.LEFT, Phone.FIRE);
		GameAudio g = Phone.waitFor(GameAudio.class, 3000);
		SingleGame.begin(g);
		match.newTopScore(g, 150);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(Form.class, 3000);
		Phone.choose("\u6d4f\u89c8");
		assertEquals(13, g.state);
		// back from browsing confirms the notice (adc): the next login brings none
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> g.state == 5, 5000);
		assertEquals("one send, no failed second one", null, g.game.message);
		String id = Phone.record("MDB_RSTORE_MULTI", 1);
		assertEquals("[1, 0]", Arrays.toString(match.kit.ask("login?name=AB&pID=" + id + "&g=mdb")));
		// with the server down the send ends in the signal-lost message, then the menu
		match.kit.server.stop(0);
		Phone.press(Phone.LEFT_SOFT);
		match.newTopScore(g, 200);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 6, 5000);
		assertEquals("GPRS\u4fe1\u53f7\u4e22\u5931\u3002", g.game.message);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(GameMenuCanvas.class, 3000);
	}
}
