/*
 * Checks game rules by building boards directly. round pauses, lays cells in save form, sets the
 * pair's kinds, drops it and returns the board after exactly one move. finish plays a running game
 * to its end with a chosen score. The tests cover clearing linked tiles, the score table's order
 * and its send offer, the level thresholds for a paid player, and a second save replacing the
 * first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The rules single play rests on. */
public class SingleRulesTest extends SingleGame {

	/** Pauses, empties the board, lays the cells, gives the pair these kinds, drops it and waits for the next pair. */
	static Vector<Object> round(GameAudio g, int kindA, int kindB, String... cells) throws Exception {
		// Pausing first stops the pair from falling while the board is rebuilt.
		Phone.press(Phone.RIGHT_SOFT);
		clear(g.game);
		put(g.game, cells);
		Tile a = piece(g.game, "pieceA"), b = piece(g.game, "pieceB");
		a.kind = kindA;
		a.value = kindA * 9 + 1;
		b.kind = kindB;
		b.value = kindB * 9 + 1;
		int moves = g.game.moves;
		// Resume, then UP drops the pair; the round ends once one more move is counted and a new
		// pair is falling (state 0).
		Phone.press(Phone.LEFT_SOFT, Phone.UP);
		Phone.until(() -> g.game.moves == moves + 1 && g.game.state == 0, 4000);
		return board(g.game);
	}

	@Test
	public void threeLinkedClearAndOnlyTilesBeyondThreeScore() throws Exception {
		midlet = boot();
		GameAudio g = newGame(0);
		begin(g);
		g.game.level = 0; // no timers are dropped outside levels 1..16
		// The kind-0 tile lands on the kind-0 tile at column 2, row 7, and the kind-1 tile lands
		// at column 3, row 7; two linked tiles stay.
		assertEquals("[260011, 270011, 371101]", round(g, 0, 1, "270011").toString());
		// A third linked kind-0 tile clears all three; only the kind-1 tile stays, and the score
		// stays 0.
		assertEquals("[371101]", round(g, 0, 1, "260011", "270011").toString());
		assertEquals(0, g.game.score);
		// Both tiles of kind 0 with two on the board make four linked tiles; all four clear, and
		// the one beyond three scores 1.
		assertEquals("[]", round(g, 0, 0, "260011", "270011").toString());
		assertEquals(1, g.game.score);
	}

	/** Plays a running game to its end with this score and, when asked, enters the name. */
	static void finish(GameAudio g, int score, String name) throws Exception {
		Phone.until(() -> g.state == 1 && g.game.state == 0, 4000);
		g.game.score = score;
		blockTop(g);
		Phone.press(Phone.LEFT_SOFT);
		if (name != null) {
			Phone.waitFor(TextBox.class, 2000).setString(name);
			Phone.choose("确认");
		}
	}

	/**
	 * Records 1 to 3 of ScoreRecode are scores and 4 to 6 the names, best first.
	 */
	static void assertTable(String... expected) throws Exception {
		for (int i = 0; i < 6; i++) {
			assertEquals(expected[i], Phone.record("ScoreRecode", i + 1));
		}
	}

	@Test
	public void scoreTableKeepsOrderAndOnlyATopScoreOffersSending() throws Exception {
		// Binding and then closing a socket leaves a port with no listener, so the score send
		// fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		midlet = boot("Gateway-Host: localhost:" + closed.getLocalPort());
		GameAudio g = newGame(0);
		begin(g);
		finish(g, 50, "B");
		assertEquals(5, g.state);
		// 50 fits between 100 and 30, so B takes the second name slot and the old 30 leaves the
		// table.
		assertTable("100", "50", "30", "无", "B", "无");
		Phone.press(Phone.LEFT_SOFT);
		finish(g, 40, "C");
		assertTable("100", "50", "40", "无", "B", "C");
		Phone.press(Phone.LEFT_SOFT);
		// 20 is below all three kept scores, so no name is asked and the game stays in state 5.
		finish(g, 20, null);
		assertSame(g, Phone.current());
		assertEquals(5, g.state);
		Phone.press(Phone.LEFT_SOFT);
		finish(g, 150, "A");
		// A score of 150 takes first place and gives state 12, where LEFT_SOFT sends it.
		assertEquals(12, g.game.state);
		assertTable("150", "100", "50", "A", "无", "B");
		Phone.press(Phone.LEFT_SOFT); // send: the server cannot be reached
		Phone.until(() -> g.state == 6, 5000);
		assertEquals("GPRS信号丢失。", g.game.message);
		Phone.press(Phone.RIGHT_SOFT); // 返回
		Phone.waitFor(GameMenuCanvas.class, 3000);
	}

	@Test
	public void paidPlayerPassesLevelTwoAndLevelFourNeedsFiftyFiveMoves() throws Exception {
		midlet = boot();
		GameAudio g = newGame(0);
		LicenseManager.setHandInfoPriceOn();
		begin(g);
		// Moves set to 50 lift a paid player to level two, and play goes on.
		g.game.moves = 50;
		Phone.until(() -> g.game.level == 2, 2000);
		g.game.level = 3;
		int moves = g.game.moves;
		Phone.press(Phone.UP);
		Phone.until(() -> g.game.moves == moves + 1 && g.game.state == 0, 3000);
		// At level 3, 54 moves are not enough; 55 reach level 4 while the game keeps running.
		g.game.moves = 54;
		Thread.sleep(1000);
		assertEquals(3, g.game.level);
		g.game.moves = 55;
		Phone.until(() -> g.game.level == 4, 2000);
		assertSame(g, Phone.current());
		assertEquals(1, g.state);
	}

	@Test
	public void secondSaveReplacesTheWholeBoard() throws Exception {
		midlet = boot();
		GameAudio g = newGame(0);
		begin(g);
		put(g.game, "071101", "171101", "271101");
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
		Phone.waitFor(GameMenuCanvas.class, 3000);
		Phone.press(Phone.FIRE);
		GameAudio c = Phone.waitFor(GameAudio.class, 3000);
		// At least the three saved cells come back.
		assertTrue(board(c.game).size() >= 3);
		begin(c);
		Phone.press(Phone.RIGHT_SOFT);
		clear(c.game);
		put(c.game, "571201");
		Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
		Phone.waitFor(GameMenuCanvas.class, 3000);
		Phone.press(Phone.FIRE);
		GameAudio d = Phone.waitFor(GameAudio.class, 3000);
		// The second save holds only the new cell, so none of the first three tiles survives.
		assertEquals("[571201]", board(d.game).toString());
	}
}
