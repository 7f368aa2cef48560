/*
 * Drives the real MIDlet through its multiplayer lobby with key presses, against a local HTTP game
 * server, and checks the lobby screen's state number and fields after each step. lobby() starts
 * the server and the MIDlet and walks the menu to the lobby's help screen (state 0). login() then
 * takes that screen on to the lobby menu (state 3), and ask() sends queries straight to the server
 * to play other players beside the MIDlet's one. The server, port and midlet fields are shared by
 * these helpers and by stop(), which runs after each test; LobbyRulesTest and MatchTest reuse them
 * through an instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.GameServer;

/** The multiplayer lobby, from 新游戏 → 多人对战 → 登陆, against the stand-in game server. */
public class LobbyJobsTest {

	/**
	 * Label of the confirming command that type() and login() choose on a text box or on the
	 * notice form.
	 */
	static final String OK = "\u786e\u5b9a";

	/**
	 * Null until lobby() runs, so stop() checks it; some tests stop the server early to see the
	 * MIDlet's network errors.
	 */
	HttpServer server;
	/**
	 * The port the system picked for start(0); both the MIDlet's Gateway-Host attribute and the
	 * URLs built by ask() use it.
	 */
	int port;
	MahjonggDrop midlet;

	@After
	public void stop() throws Exception {
		// midlet is still null when lobby() failed before starting it; running is cleared before
		// destroyApp so the game state's loop is told to end first.
		if (midlet != null && midlet.gameState != null) {
			midlet.gameState.running = false;
			midlet.destroyApp(true);
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** Starts the server and the MIDlet (paid) and walks the menu to the lobby's help screen. */
	GameScreen lobby() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back.
		server = GameServer.start(0);
		port = server.getAddress().getPort();
		midlet = Phone.start("Gateway-Host: localhost:" + port);
		Phone.waitFor(GameMenuCanvas.class, 8000);
		// Marks the game as paid, so the walk below opens the lobby without the free-try notice
		// that an unpaid game shows first, as MenuJobsTest's multiplayer test sees.
		LicenseManager.isHandInfoPriceOn();
		LicenseManager.setHandInfoPriceOn();
		return toLobby();
	}

	static GameScreen toLobby() throws Exception {
		GameMenuCanvas menu = Phone.waitFor(GameMenuCanvas.class, 3000);
		// Screen 0 is the main menu, where one FIRE opens the mode menu; on any other screen the
		// mode menu is taken as already open.
		if (menu.screen == 0) {
			Phone.press(Phone.FIRE);
		}
		// modeMenuIndex is static and keeps the selection from an earlier walk, so this loop may
		// press nothing; index 2 is the multiplayer entry.
		while (GameMenuCanvas.modeMenuIndex != 2) {
			Phone.press(Phone.RIGHT);
		}
		// The first FIRE picks multiplayer, the second the login entry, which shows the GameScreen
		// on its help page.
		Phone.press(Phone.FIRE, Phone.FIRE);
		GameScreen g = Phone.waitFor(GameScreen.class, 3000);
		assertEquals(0, g.state);
		return g;
	}

	/** From the help screen: name entry and login, confirming the notice if one comes. */
	static void login(GameScreen g, String name) throws Exception {
		// From help, LEFT_SOFT opens name entry; cursor 0 means no name is known yet, so another
		// LEFT_SOFT opens the text box, while a saved name puts the cursor straight on the login
		// row (1).
		Phone.press(Phone.LEFT_SOFT);
		if (g.cursor == 0) {
			Phone.press(Phone.LEFT_SOFT);
			type(name);
		}
		Phone.press(Phone.LEFT_SOFT);
		// State 3 is the lobby menu, 13 the server's notice form and -1 the error screen; only the
		// notice needs a confirming step.
		Phone.until(() -> g.state == 3 || g.state == 13 || g.state == -1, 3000);
		if (g.state == 13) {
			Phone.choose(OK);
		}
		// After the notice the screen must also be back on display, not just in state 3, before
		// keys reach it.
		Phone.until(() -> g.state == 3 && Phone.current() == g, 3000);
	}

	/**
	 * Waits up to 2 s for the text box the last key opened, fills it and confirms.
	 */
	static void type(String text) throws Exception {
		Phone.waitFor(TextBox.class, 2000).setString(text);
		Phone.choose(OK);
	}

	/** Presses a main-menu key once the menu has been painted (it takes one key per paint). */
	static void menuKey(int key) throws Exception {
		// A key pressed before the menu's next paint would be lost, so the 200 ms pause lets one
		// paint happen first.
		Thread.sleep(200);
		Phone.press(key);
	}

	/** A second player, played by the test through the same protocol. */
	String[] ask(String query) throws Exception {
		// Sends the query as a plain GET, the way another player's client would, and returns the
		// reply fields: the whole body is read, decoded as UTF-8, trimmed and split on '`'. For
		// example, new?name=Bob yields the new player's id at index 1, while joinroom and
		// startroom answer a status at index 0.
		try (InputStream in = new URL("http://localhost:" + port + "/" + query).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;) {
				out.write(b);
			}
			return LicenseManager.split(new String(out.toByteArray(), "UTF-8").trim(), '`');
		}
	}

	@Test
	public void helpNameNewAndReturningLoginNoticeLogout() throws Exception {
		GameScreen g = lobby();
		// DOWN turns the help to page 1, UP returns, and LEFT_SOFT opens name entry (state 1).
		Phone.press(Phone.DOWN);
		assertEquals(1, g.helpPage);
		Phone.press(Phone.UP, Phone.LEFT_SOFT);
		assertEquals(1, g.state);
		Phone.press(Phone.DOWN);
		assertEquals("an empty name cannot reach the login line", 0, g.cursor);
		Phone.press(Phone.LEFT_SOFT);
		// An empty name is refused and the cursor stays on the name row; a real name moves it to
		// the login row.
		type("");
		assertEquals(0, g.cursor);
		Phone.press(Phone.LEFT_SOFT);
		type("\u5f20\u4e09");
		assertEquals(1, g.cursor);
		Phone.press(Phone.LEFT_SOFT);
		// a new player gets an id and the server's notice (image, text, link) before the menu
		Form notice = Phone.waitFor(Form.class, 3000);
		assertEquals(13, g.state);
		// The notice form holds two items, and its link (wapUrl) is built on this server's
		// address.
		assertEquals(2, notice.size());
		assertTrue(g.noticeText.length() > 0);
		assertTrue(g.wapUrl.startsWith("http://localhost:" + port + "/"));
		Phone.choose(OK);
		Phone.until(() -> g.state == 3 && Phone.current() == g, 3000);
		// Record 1 of MDB_RSTORE_MULTI holds the id the server assigned, the same value kept in
		// playerNameOnServer.
		RecordStore rs = RecordStore.openRecordStore("MDB_RSTORE_MULTI", false);
		assertEquals(g.playerNameOnServer, new String(rs.getRecord(1)));
		rs.closeRecordStore();

		// logout from cell 4 back to the game menu
		menuKey(Phone.LEFT);
		// One LEFT from the first cell of the lobby menu reaches cell 4, logout, whose LEFT_SOFT
		// returns to the very menu canvas the MIDlet keeps.
		assertEquals(4, g.cursor);
		Phone.press(Phone.LEFT_SOFT);
		GameMenuCanvas menu = Phone.waitFor(GameMenuCanvas.class, 3000);
		assertSame(midlet.menuScreen, menu);

		// the returning player finds the saved name and logs in with the saved id, notice seen
		GameScreen again = toLobby();
		// Name entry opens with the stored name filled in, so the cursor is already on the login
		// row.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("\u5f20\u4e09", again.playerName);
		assertEquals(1, again.cursor);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> again.state == 3, 3000);
		assertSame("no notice again once confirmed", again, Phone.current());
	}

	@Test
	public void noticeBrowseConfirmation() throws Exception {
		GameScreen g = lobby();
		// Two LEFT_SOFTs reach the name box directly, since this player has no stored name.
		Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		type("Ann");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(Form.class, 3000);
		// Browsing does not leave for the link: state 14 is a confirmation drawn on the GameScreen
		// itself.
		Phone.choose("\u6d4f\u89c8");
		assertEquals(14, g.state);
		assertSame(g, Phone.current());
		// back from the confirmation: the notice counts as seen and the menu opens
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> g.state == 3, 3000);
		// Leaving the notice also drops the notice image the game state held.
		assertEquals(null, midlet.gameState.image);
	}

	@Test
	public void createRoomStartMatchAndLeave() throws Exception {
		GameScreen g = lobby();
		login(g, "Ann");
		// LEFT_SOFT on cell 0 of the lobby menu opens the room name box.
		Phone.press(Phone.LEFT_SOFT);
		type("");
		assertSame("an empty room name keeps the entry open", TextBox.class, Phone.current().getClass());
		type("R1");
		Phone.until(() -> g.state == 7, 3000);
		assertEquals("R1", g.roomTitle);
		assertEquals(1, g.roomCapacity);
		assertEquals("Ann", g.roomPlayers[0]);
		assertTrue("the creator may start", g.enableJoinButton);
		// leaving the room goes back to the menu and closes the empty room
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(() -> g.state == 3, 3000);
		// Index 0 of the listrooms reply is the room count: 0 shows the room closed when its only
		// player left.
		assertEquals("0", ask("listrooms?pID=x&set=0&g=mdb")[0]);

		// the centre key creates as well, also after a room was left
		menuKey(Phone.FIRE);
		// FIRE on the same cell opens the room box too.
		type("R2");
		Phone.until(() -> g.state == 7, 3000);
		// Bob is created and joined through ask(); joinroom answers 0 on success.
		String bob = ask("new?name=Bob&g=mdb")[1];
		assertEquals("0", ask("joinroom?rID=R2&pID=" + bob + "&g=mdb")[0]);
		Phone.press(Phone.LEFT_SOFT);
		// Starting opens the match canvas; the test waits until the game state and the match share
		// one PlayerState before reading state 23.
		GameAudio match = Phone.waitFor(GameAudio.class, 3000);
		Phone.until(() -> midlet.gameState.session == match.game.session, 2000);
		assertEquals(23, midlet.gameState.state);
		assertEquals(2, match.game.session.count);
		assertEquals(0, match.game.session.myIndex);
		// Seats follow join order: the creator is seat 0 and Bob seat 1.
		assertEquals("Bob", match.game.session.labels[1]);
		assertEquals("R2", match.game.session.roomId);
		// Once the match has begun, qroom answers 1 for Bob.
		assertEquals("1", ask("qroom?rID=R2&pID=" + bob + "&g=mdb")[0]);
	}

	@Test
	public void roomListPagingJoinAndRunningRoom() throws Exception {
		GameScreen g = lobby();
		login(g, "Ann");
		// Twenty-three rooms give four full pages of five and a fifth page of three.
		String[] owners = new String[23];
		for (int i = 0; i < 23; i++) {
			owners[i] = ask("new?name=o" + i + "&g=mdb")[1];
			ask("create?rID=room" + i + "&pID=" + owners[i] + "&g=mdb");
		}
		// room0 is started, so joining it later meets the running-room screen.
		assertEquals("1", ask("startroom?rID=room0&pID=" + owners[0] + "&g=mdb")[0]);
		// RIGHT moves to cell 1, the room list (state 6).
		menuKey(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 6, 3000);
		assertEquals(23, g.numRooms);
		// Entries read "[players/capacity] - title"; row 0 of the cursor is the previous-page row,
		// so the first room is row 1.
		assertEquals("[1/6] - room0", g.roomList[0]);
		assertEquals(1, g.cursor);
		// a room already running: "游戏已经运行！", then back to the list
		Phone.press(Phone.LEFT_SOFT);
		// State 12 is the running-room message; LEFT_SOFT goes back and reloads the list.
		Phone.until(() -> g.state == 12, 3000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 6, 3000);
		// pages 1..4 come from the first batch of 20; page 5 fetches set 1, going back set 0
		for (int page = 2; page <= 5; page++) {
			// Five DOWNs from row 1 reach row 6, the next-page row.
			Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
			Phone.until(() -> g.state == 6, 3000);
		}
		// With five rooms a page and twenty a batch, page 5 needs rooms 20..22, which sit at
		// indices 0..2 of set 1; hence room22 at roomList[2]. Going back to page 4 reloads set 0,
		// where room15 is index 15.
		assertEquals(5, g.roomPage);
		assertEquals(1, g.roomPageNumber);
		assertEquals("[1/6] - room22", g.roomList[2]);
		Phone.press(Phone.UP);
		assertEquals(0, g.cursor);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 6, 3000);
		assertEquals(4, g.roomPage);
		assertEquals("[1/6] - room15", g.roomList[15]);
		// join room 16 (page 4, row 2): the info shows both players, only the owner may start
		Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 7, 3000);
		assertEquals("room16", g.roomTitle);
		assertEquals(2, g.roomCapacity);
		assertEquals("Ann", g.roomPlayers[1]);
		// Ann joined second, so she is not the owner and may not start.
		assertFalse(g.enableJoinButton);
		// the owner starts: the room poll (every 6 s) takes this player into the match as seat 1
		assertEquals("1", ask("startroom?rID=room16&pID=" + owners[16] + "&g=mdb")[0]);
		// Up to 9 s, since the room is polled only every 6 s.
		GameAudio match = Phone.waitFor(GameAudio.class, 9000);
		Phone.until(() -> midlet.gameState.session == match.game.session, 2000);
		assertEquals(1, match.game.session.myIndex);
		assertEquals("o16", match.game.session.labels[0]);
	}

	@Test
	public void rankingsFourLists() throws Exception {
		GameScreen g = lobby();
		login(g, "Ann");
		String id = g.playerNameOnServer;
		// Seven players score 100..700 and Ann 350, so Ann is fifth: 700, 600, 500, 400, 350.
		for (int i = 1; i <= 7; i++) {
			ask("score?name=s" + i + "&score=" + i * 100 + "&dAd=1&g=mdb");
		}
		ask("score?name=Ann&pID=" + id + "&score=350&dAd=1&g=mdb");
		// DOWN moves to the rankings cell, and LEFT_SOFT opens the list menu (state 9).
		menuKey(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(9, g.state);
		// The first two lists show the rows around Ann (places 3 to 5), the last two the top
		// three; each reply has 15 fields, five rows of place, name and score, and only the first
		// three rows are checked.
		String[][] expected = {
				{ "3", "s5", "500", "4", "s4", "400", "5", "Ann", "350" },
				{ "3", "s5", "500", "4", "s4", "400", "5", "Ann", "350" },
				{ "1", "s7", "700", "2", "s6", "600", "3", "s5", "500" },
				{ "1", "s7", "700", "2", "s6", "600", "3", "s5", "500" } };
		for (int list = 0; list < 4; list++) {
			Phone.press(Phone.LEFT_SOFT);
			final int page = list + 1;
			// roomPage doubles as the number of the list shown, 1..4.
			Phone.until(() -> g.state == 9 && g.roomPage == page, 3000);
			assertEquals(15, g.rankData.length);
			for (int i = 0; i < 9; i++) {
				assertEquals(expected[list][i], g.rankData[i]);
			}
			// Back on the list menu the cursor starts on the first list again, so list+1 DOWNs
			// select the next one.
			Phone.press(Phone.RIGHT_SOFT);
			for (int k = 0; k <= list; k++) {
				Phone.press(Phone.DOWN);
			}
		}
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, g.state);
	}

	@Test
	public void tournamentsCurrentUpcomingRegisterAndUpdate() throws Exception {
		GameScreen g = lobby();
		login(g, "Ann");
		// DOWN then RIGHT selects the tournament cell; two LEFT_SOFTs open its menu and then the
		// current tournament (roomPage 1).
		menuKey(Phone.DOWN);
		menuKey(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 10 && g.roomPage == 1, 3000);
		assertTrue(g.rankData[0].endsWith("\u5468\u8054\u8d5b"));
		// upcoming list: the pointer starts on the first entry; the second one's details
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 10 && g.roomPage == 2, 3000);
		assertEquals(2, g.numRooms);
		assertEquals(0, g.tournamentCursor);
		Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 10 && g.roomPage == 3, 3000);
		assertEquals(g.tournamentList[1], g.rankData[0]);
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		assertEquals(0, g.roomPage);

		// registration: mismatched email and password are refused; up moves back to a field
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		// Registration uses roomPage 5 for email, 6 for password and 7 for the result; each page
		// has two entries and a confirm row, so a mismatch stays put and UP returns to the second
		// entry (cursor 1).
		assertEquals(5, g.roomPage);
		Phone.press(Phone.LEFT_SOFT);
		type("a@b.cn");
		Phone.press(Phone.LEFT_SOFT);
		type("a@b.c");
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(5, g.roomPage);
		Phone.press(Phone.UP);
		assertEquals(1, g.cursor);
		Phone.press(Phone.LEFT_SOFT);
		type("a@b.cn");
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(6, g.roomPage);
		Phone.press(Phone.LEFT_SOFT);
		type("pw1");
		Phone.press(Phone.LEFT_SOFT);
		type("pw2");
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(6, g.roomPage);
		Phone.press(Phone.UP, Phone.LEFT_SOFT);
		type("pw1");
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 10 && g.roomPage == 7, 3000);
		assertFalse(g.registrationStatusError);
		// Record 1 of MDB_RSTORE_TOURN keeps the registered email.
		RecordStore rs = RecordStore.openRecordStore("MDB_RSTORE_TOURN", false);
		assertEquals("a@b.cn", new String(rs.getRecord(1)));
		rs.closeRecordStore();

		// update to an email another player holds: "Email地址已存在", back to the email page
		String bob = ask("new?name=Bob&g=mdb")[1];
		// Bob registers with the email in the wire's escaped form, so the server holds the same
		// address Ann types next and refuses her update.
		assertEquals("1", ask("tourn?s=r&pID=" + bob + "&e=b%5Cu0040c&p=x&g=mdb")[0]);
		Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		assertTrue(g.registered);
		Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		type("b@c");
		Phone.press(Phone.LEFT_SOFT);
		type("b@c");
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 10 && g.roomPage == 7, 3000);
		assertTrue(g.registrationStatusError);
		// From the error result, RIGHT_SOFT goes back to the email page for another try.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(5, g.roomPage);
		Phone.press(Phone.LEFT_SOFT);
		type("new@x.cn");
		Phone.press(Phone.LEFT_SOFT);
		type("new@x.cn");
		Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.LEFT_SOFT);
		Phone.until(() -> g.state == 10 && g.roomPage == 7, 3000);
		assertFalse(g.registrationStatusError);
		rs = RecordStore.openRecordStore("MDB_RSTORE_TOURN", false);
		assertEquals("new@x.cn", new String(rs.getRecord(1)));
		rs.closeRecordStore();
	}

	@Test
	public void serverDownShowsErrorScreen() throws Exception {
		GameScreen g = lobby();
		login(g, "Ann");
		// With the server stopped, opening the room list ends on the error screen (state -1).
		server.stop(0);
		menuKey(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.until(() -> g.state == -1, 3000);
		assertEquals("\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25", g.statusMessage);
		// RIGHT_SOFT leaves the error for the menu; a new login then fails with a different
		// message, and the GameScreen stays on display.
		Phone.press(Phone.RIGHT_SOFT);
		GameScreen again = toLobby();
		Phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
		Phone.until(() -> again.state == -1, 3000);
		assertEquals("\u767b\u9646\u9519\u8bef", again.statusMessage);
		assertNotNull(Phone.waitFor(GameScreen.class, 100));
	}
}
