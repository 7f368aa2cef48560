
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.After;

/** Test helpers for the single-player tests: play the real MIDlet from the main menu. */
public abstract class SingleGame {

	MahjonggDrop midlet;

	@After
	public void tearDown() throws Exception {
		if (midlet != null) {
			midlet.destroyApp(true);
		}
	}

	/** A fresh phone: menu statics as a new VM has them, MIDlet started, main menu shown. */
	static MahjonggDrop boot(String... attributes) throws Exception {
		GameMenuCanvas.mainMenuIndex = GameMenuCanvas.modeMenuIndex = GameMenuCanvas.returnScreen = 0;
		MahjonggDrop m = Phone.start(attributes);
		Phone.waitFor(GameMenuCanvas.class, 8000);
		return m;
	}

	/** 新游戏 → mode (0 单人模式, 1 时间模式) → the unpaid prompt's 取消 (trial): the game's help page. */
	static GameAudio newGame(int mode) throws Exception {
		Phone.press(Phone.FIRE);
		for (int i = 0; i < mode; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor(Form.class, 2000);
		Phone.choose("取消");
		return Phone.waitFor(GameAudio.class, 3000);
	}

	/** Left soft key on the help page, then waits for the first falling pair. */
	static void begin(GameAudio g) throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 1 && g.game.state == 0, 4000);
	}

	/** The falling pair's tile ("pieceA" or "pieceB"), which has no accessor. */
	static Tile piece(GameBoard b, String name) throws Exception {
		Field f = GameBoard.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Tile) f.get(b);
	}

	/** The occupied cells in the save format (column, row, kind, two-digit image, step). */
	static Vector<Object> board(GameBoard b) {
		b.snapshotBoard();
		return new Vector<Object>(b.boardSnapshot);
	}

	/** Puts tiles on the board through the save format, as continue does. */
	static void put(GameBoard b, String... cells) {
		b.savedBoard = new Vector<Object>();
		for (String c : cells) {
			b.savedBoard.addElement(c);
		}
		b.restoreBoard();
	}

	/** Empties the board (its cells have no setter). */
	static void clear(GameBoard b) throws Exception {
		Field f = GameBoard.class.getDeclaredField("occupied");
		f.setAccessible(true);
		for (boolean[] column : (boolean[][]) f.get(b)) {
			java.util.Arrays.fill(column, false);
		}
	}

	/** Blocks the spawn cells: columns 2 and 3 full of unripe timers, so the next spawn ends the game. */
	static void blockTop(GameAudio g) throws Exception {
		piece(g.game, "pieceA").kind = 0;
		piece(g.game, "pieceB").kind = 1;
		for (int r = 0; r < 8; r++) {
			put(g.game, "2" + r + "5001", "3" + r + "6001");
		}
		Phone.until(() -> g.state == 3 && g.game.state == 7, 4000);
	}
}
