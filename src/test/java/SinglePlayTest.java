/*
 * Plays the real MIDlet by key codes through SingleGame's helpers, in both single and time modes.
 * It covers the unpaid stop at level two, the high-score name prompt and table, saving and
 * continuing, and the save made when the app is paused and destroyed. GameAudio and GameBoard
 * fields are set directly to jump ahead, and the state numbers are checked as the game sets them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Single play and time play, played from the main menu by key codes. */
public class SinglePlayTest extends SingleGame {

	@Test
	public void singlePlayFromHelpToGameOver() throws Exception {
		midlet = boot();
		GameAudio g = newGame(0);
		assertEquals(-3, g.game.state);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals(1, g.game.menuPage);
		begin(g);
		Tile a = piece(g.game, "pieceA"), b = piece(g.game, "pieceB");
		Phone.press(Phone.LEFT);
		assertEquals(16, a.posX);
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(64, b.posX);
		int y = a.posY, kindA = a.kind, kindB = b.kind;
		Phone.press(Phone.DOWN);
		// DOWN speeds the fall: within one key press and its 150 ms wait the tile must drop at
		// least 12 pixels.
		assertTrue(a.posY >= y + 12);
		Phone.press(Phone.FIRE);
		// FIRE exchanges the kinds of the pair's two tiles.
		assertEquals(kindB, a.kind);
		assertEquals(kindA, b.kind);
		Phone.press(Phone.RIGHT_SOFT);
		// RIGHT_SOFT pauses, giving state 2 and board state 8; the 700 ms wait below shows the
		// pair no longer falls.
		assertEquals(2, g.state);
		assertEquals(8, g.game.state);
		y = a.posY;
		Thread.sleep(700);
		assertEquals(y, a.posY);
		// A second pause while already paused must not keep LEFT_SOFT from resuming to state 1.
		midlet.pauseApp(); // the phone pauses the paused game once more
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(1, g.state);
		Phone.press(Phone.UP);
		Phone.until(() -> g.game.moves == 2, 3000); // falling alone would take 8 s
		// blockTop leads to game over; LEFT_SOFT then moves to states 5 and 9, where RIGHT_SOFT
		// returns to the same menu screen object.
		blockTop(g);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, g.state);
		assertEquals(9, g.game.state);
		Phone.press(Phone.RIGHT_SOFT);
		GameMenuCanvas menu = Phone.waitFor(GameMenuCanvas.class, 3000);
		assertSame(midlet.menuScreen, menu);
	}

	@Test
	public void unpaidPlayerStopsAtLevelTwo() throws Exception {
		midlet = boot();
		GameAudio g = newGame(0);
		begin(g);
		// Forcing moves to 50 reaches the level-two threshold; an unpaid player gets the purchase
		// form, and the menu is set to screen 6 while the level stays 2.
		g.game.moves = 50;
		Form f = Phone.waitFor(Form.class, 3000);
		assertEquals("购买说明", f.getTitle());
		assertEquals(6, midlet.menuScreen.screen);
		Phone.until(() -> g.finished, 2000);
		assertEquals(2, g.game.level);
		Phone.choose("确定");
		assertEquals(4, Phone.waitFor(GameMenuCanvas.class, 2000).screen);
	}

	@Test
	public void timePlayClockStopsInPauseAndEndsAtZero() throws Exception {
		midlet = boot();
		GameAudio g = newGame(1);
		assertTrue(g.game.timedMode);
		begin(g);
		Thread.sleep(400);
		// After 400 ms of play timeLeft must already be below 300000 ms, so the clock counts down.
		assertTrue(g.game.timeLeft < 300000);
		Phone.press(Phone.RIGHT_SOFT);
		long t = g.game.timeLeft;
		Thread.sleep(1000);
		assertEquals(t, g.game.timeLeft);
		Phone.press(Phone.LEFT_SOFT);
		Thread.sleep(300);
		assertTrue(t - g.game.timeLeft < 1000); // the 1 s pause is not charged
		// With 600 ms left the clock runs out within the wait; it must stop at 0 and end the game
		// in states 3 and 7.
		g.game.timeLeft = 600;
		Phone.until(() -> g.state == 3 && g.game.state == 7, 3000);
		assertEquals(0, g.game.timeLeft);
	}

	@Test
	public void highScoreAsksNameAndShowsInTable() throws Exception {
		midlet = boot();
		GameAudio g = newGame(0);
		begin(g);
		g.game.score = 150;
		blockTop(g);
		Phone.press(Phone.LEFT_SOFT);
		TextBox name = Phone.waitFor(TextBox.class, 2000);
		// Confirming an empty name leaves the TextBox showing, so a name is required.
		Phone.choose("确认");
		assertSame(name, Phone.current());
		name.setString("AB");
		Phone.choose("确认");
		assertEquals(10, g.state);
		assertEquals(12, g.game.state);
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		GameMenuCanvas menu = Phone.waitFor(GameMenuCanvas.class, 3000);
		// From the menu, RIGHT_SOFT, RIGHT, FIRE, FIRE opens the score table, screen 17.
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		Phone.until(() -> menu.screen == 17, 2000);
		// Records 1 to 3 hold scores and 4 to 6 the matching names. The new 150 goes first and
		// pushes 100 and 30 down, and the slots without a name read 无.
		String[] table = { "150", "100", "30", "AB", "无", "无" };
		for (int i = 0; i < 6; i++) {
			assertEquals(table[i], Phone.record("ScoreRecode", i + 1));
		}
	}

	@Test
	public void savedGameContinuesUntilItEnds() throws Exception {
		midlet = boot();
		GameAudio g = newGame(0);
		begin(g);
		// Save-form cells: "071101" is column 0, row 7, kind 1, image 10, step 1; "172201" is
		// column 1, row 7, kind 2, image 20.
		put(g.game, "071101", "172201");
		g.game.level = 3;
		g.game.score = 7;
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		// Pause and then save give state 11; LEFT_SOFT from there returns to the menu with the
		// save kept.
		assertEquals(11, g.game.state);
		Vector<Object> saved = board(g.game);
		Phone.press(Phone.LEFT_SOFT);
		GameMenuCanvas menu = Phone.waitFor(GameMenuCanvas.class, 3000);
		assertTrue(menu.hasSavedGame());
		Phone.press(Phone.FIRE);
		GameAudio c = Phone.waitFor(GameAudio.class, 3000);
		Phone.until(() -> c.game.level == 3, 2000);
		assertEquals(7, c.game.score);
		assertEquals(saved.toString(), board(c.game).toString());
		begin(c);
		blockTop(c);
		// Ending the continued game deletes the save.
		assertFalse(menu.hasSavedGame());
	}

	@Test
	public void leavingThePhoneAppPausesAndSaves() throws Exception {
		midlet = boot();
		GameAudio g = newGame(0);
		begin(g);
		g.game.score = 9;
		midlet.pauseApp();
		assertEquals(2, g.state);
		assertEquals(8, g.game.state);
		// The board is changed after the pause, so the saved record shows that destroyApp stores
		// the board as it stands then.
		put(g.game, "071121");
		MahjonggDrop m = midlet;
		// Clearing midlet keeps tearDown from destroying the MIDlet a second time.
		midlet = null;
		m.destroyApp(true);
		// SaveRecode holds 1, then the score 9, then the one cell.
		assertEquals("0", Phone.record("hRs", 1));
		assertEquals("1", Phone.record("SaveRecode", 1));
		assertEquals("9", Phone.record("SaveRecode", 2));
		assertEquals("071121", Phone.record("SaveRecode", 3));
	}
}
