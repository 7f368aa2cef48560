/*
 * Starts the real MIDlet afresh for each test and drives its main menu with key presses, checking
 * the menu's screen number, the forms it opens, the texts it paints and the record stores it reads
 * and writes. start() resets the menu's static selections before each launch, and waitScreen()
 * polls for a screen change. shown() captures drawn text by painting into a recording Graphics,
 * and store() seeds ranking stores. end() destroys the MIDlet unless a test already ended it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** The main menu's screens, each driven from the main menu of the real MIDlet. */
public class MenuJobsTest {

	/**
	 * BACK, the right soft key, also leaves the main menu and ends the MIDlet, as
	 * exitEndsTheMidlet shows.
	 */
	static final int L = Phone.LEFT, R = Phone.RIGHT, OK = Phone.FIRE, BACK = Phone.RIGHT_SOFT;
	/**
	 * Static so the static helpers can reach them; each start() replaces both.
	 */
	static MahjonggDrop midlet;
	static GameMenuCanvas menu;

	/** A fresh MIDlet at its main menu; the menu's remembered selections start as on a new phone. */
	static void start(String... attributes) throws Exception {
		// These selections are static fields, so without the reset a test would begin wherever the
		// previous MIDlet in the same JVM left them.
		GameMenuCanvas.mainMenuIndex = GameMenuCanvas.modeMenuIndex = GameMenuCanvas.rankMenuIndex = 0;
		GameMenuCanvas.settingsMenuIndex = GameMenuCanvas.returnScreen = 0;
		midlet = Phone.start(attributes);
		menu = Phone.waitFor(GameMenuCanvas.class, 8000);
	}

	@After
	public void end() throws Exception {
		// The context is null once the MIDlet has exited, so destroyApp is skipped after the exit
		// test.
		if (MIDletBridge.getMIDletContext(midlet) != null) {
			midlet.destroyApp(true);
		}
	}

	static void waitScreen(int screen, long millis) throws Exception {
		// Polls every 50 ms and fails with the screen reached when time runs out; the extra 100 ms
		// lets the new screen paint before the next key.
		for (long end = System.currentTimeMillis() + millis; menu.screen != screen;) {
			assertTrue("screen " + screen + " not reached, at " + menu.screen, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		Thread.sleep(100);
	}

	/** The form on display, checked by its title. */
	static Form form(String title) {
		Form form = (Form) Phone.current();
		assertEquals(title, form.getTitle());
		return form;
	}

	/** The texts the menu draws on the screen now, each followed by '|'. */
	static String shown() {
		final StringBuilder texts = new StringBuilder();
		// Only drawString records anything; the other overridden calls do nothing, so painting
		// needs no real display.
		menu.paint(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				texts.append(s).append('|');
			}

			public void drawImage(Image img, int x, int y, int anchor) {
			}

			public void setColor(int rgb) {
			}

			public void setColor(int r, int g, int b) {
			}

			public void drawRect(int x, int y, int w, int h) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}
		});
		return texts.toString();
	}

	/** Writes records 1..n of a store, as a finished game leaves them. */
	static void store(String name, String... values) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		for (int i = 0; i < values.length; i++) {
			// Record i+1 is overwritten when it exists and appended otherwise, so the records stay
			// numbered from 1 in the order given.
			byte[] b = LicenseManager.toUtfBytes(values[i]);
			if (rs.getNumRecords() > i) {
				rs.setRecord(i + 1, b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}
		}
		rs.closeRecordStore();
	}

	@Test
	public void rankingsShowThreeScoresWithNames() throws Exception {
		start();
		// Time-mode records: three scores, then the three names that go with them.
		store("TimeRecode", "300", "200", "10", "甲", "乙", "丙");
		Phone.press(R, OK, OK); // 排行榜 → 单人模式
		waitScreen(17, 2000);
		// ScoreRecode is not seeded here, so single mode (screen 17) shows default scores and
		// names, while time mode (screen 18) shows the seeded ones.
		assertTrue(shown(), shown().contains("|100|30|5|无|无|无|"));
		Phone.press(BACK);
		waitScreen(16, 2000);
		Phone.press(R, OK); // 时间模式
		waitScreen(18, 2000);
		assertTrue(shown(), shown().contains("|300|200|10|甲|乙|丙|"));
		Phone.press(BACK);
		waitScreen(16, 2000);
	}

	@Test
	public void soundSettingIsReadByNextGameAndClearRankingsResetsBoth() throws Exception {
		start();
		store("ScoreRecode", "900", "800", "700", "甲", "乙", "丙");
		store("TimeRecode", "600", "500", "400", "丁", "戊", "己");
		Phone.press(R, R, OK, OK, R, OK); // 游戏设置 → 声音设置 → 关闭
		assertEquals(3, menu.screen);
		// Turning the sound off stays on the settings screen (3) and is stored where the next game
		// reads it.
		assertFalse(LicenseManager.isSoundOn());
		Phone.press(R, OK, L, OK); // 清空排行 → 取消
		assertEquals(3, menu.screen);
		assertEquals("900", Phone.record("ScoreRecode", 1));
		// Confirming resets both stores to their defaults; record 1 is the first score and record
		// 6 the third name.
		Phone.press(OK, OK); // 清空排行 → 确定
		assertEquals(3, menu.screen);
		for (String name : new String[] { "ScoreRecode", "TimeRecode" }) {
			assertEquals("100", Phone.record(name, 1));
			assertEquals("无", Phone.record(name, 6));
		}
		// Cancelling the free-try offer still starts the single game, whose sound follows the
		// stored setting.
		Phone.press(BACK, L, L, OK, OK); // 新游戏 → 单人模式, then the free try
		Phone.choose("取消");
		GameAudio game = Phone.waitFor(GameAudio.class, 3000);
		assertFalse(game.game.soundEnabled);
	}

	@Test
	public void helpAndPurchaseFormsReturnToTheirMenus() throws Exception {
		start();
		Phone.press(L, OK); // 游戏帮助
		assertTrue(((StringItem) form("游戏帮助").get(0)).getText().startsWith("1.按键操作"));
		Phone.choose("确定");
		assertSame(menu, Phone.current());
		assertEquals(0, menu.screen);
		// Each purchase form returns to the purchase menu, screen 4, whichever command closes it.
		Phone.press(L, OK, OK); // 购买游戏 → 买验证码
		form("购买说明");
		Phone.choose("取消");
		Phone.press(R, R, OK); // 钱包充值
		form("钱包充值");
		Phone.choose("确定");
		Phone.press(R, OK); // 购买帮助
		form("买验证码帮助");
		Phone.choose("取消");
		Phone.press(R, OK); // 验证帮助
		form("游戏验证帮助");
		Phone.choose("确定");
		assertSame(menu, Phone.current());
		assertEquals(4, menu.screen);
	}

	@Test
	public void codeIsRefusedByTheLicenceServerThenNetworkFails() throws Exception {
		HttpServer server = standin.LicenseServer.start(0);
		// Auth-Server points the licence check at the local licence server.
		start("Auth-Server: localhost:" + server.getAddress().getPort() + "/spi/auth/auth1.jsp");
		Phone.press(L, L, OK, R, OK); // 购买游戏 → 游戏验证
		TextField code = (TextField) form("游戏验证").get(0);
		assertEquals(TextField.NUMERIC, code.getConstraints());
		// An empty code is ignored and the same form stays.
		Phone.choose("确定"); // empty: ignored
		assertSame(code, form("游戏验证").get(0));
		code.setString("123456");
		Phone.choose("确定");
		// Screen 11 shows the licence result: first a code the server refuses, then a failed
		// connection, and the game stays unpaid.
		waitScreen(11, 5000);
		assertSame(menu, Phone.current());
		assertTrue(shown().startsWith("验证码有误请重新输入|"));
		server.stop(0);
		Phone.press(OK); // enter another code
		((TextField) form("游戏验证").get(0)).setString("1");
		Phone.choose("确定");
		waitScreen(11, 5000);
		assertEquals("计费验证失败!", menu.message);
		assertFalse(LicenseManager.isHandInfoPriceOn());
	}

	@Test
	public void multiplayerLoginOffersTheFreeTryThenTheLobby() throws Exception {
		HttpServer server = standin.GameServer.start(0);
		try {
			start("Gateway-Host: localhost:" + server.getAddress().getPort());
			Phone.press(OK, L, OK, OK); // 新游戏 → 多人对战 → 登陆
			// Without payment, login shows a notice first; confirming it opens the title
			// GameScreen and clears the menu's pending action.
			assertTrue(((StringItem) form("提示信息").get(0)).getText().startsWith("在您没有付费之前"));
			Phone.choose("确定");
			assertSame(midlet.titleScreen, Phone.waitFor(GameScreen.class, 3000));
			assertEquals(0, menu.pendingAction);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		start();
		Phone.press(BACK); // 退出
		// Exit drops both the MIDlet's context and its menu.
		assertNull(MIDletBridge.getMIDletContext(midlet));
		assertNull(midlet.menuScreen);
	}
}
