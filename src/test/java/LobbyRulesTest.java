import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Rules the lobby rests on: escapes both ways on the wire, and the room reply error count. */
public class LobbyRulesTest {

	final LobbyJobsTest kit = new LobbyJobsTest();

	@After
	public void stop() throws Exception {
		kit.stop();
	}

	@Test
	public void namesAndRoomTitlesSurviveTheEscapes() throws Exception {
		GameScreen g = kit.lobby();
		String name = "A&`\u9ebb";
		LobbyJobsTest.login(g, name);
		Phone.press(Phone.LEFT_SOFT);
		LobbyJobsTest.type("x y%`\\u1");
		Phone.until(() -> g.state == 7, 3000);
		assertEquals("x y%`\\u1", g.roomTitle);
		assertEquals(name, g.roomPlayers[0]);
		assertEquals("x y%`\\u1", kit.ask("listrooms?pID=x&set=0&g=mdb")[2]);
	}

	@Test
	public void aNextBatchPastTheShrunkRoomCountStillShowsTheList() throws Exception {
		GameScreen g = kit.lobby();
		LobbyJobsTest.login(g, "Ann");
		String[] owners = new String[41];
		for (int i = 0; i < 41; i++) {
			owners[i] = kit.ask("new?name=o" + i + "&g=mdb")[1];
			kit.ask("create?rID=room" + i + "&pID=" + owners[i] + "&g=mdb");
		}
		LobbyJobsTest.menuKey(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		for (int page = 1; page <= 8; page++) {
			Phone.until(() -> g.state == 6, 3000);
			if (page == 8) { // six rooms close while page 8 is shown: 35 are left for batch 2
				for (int i = 35; i < 41; i++) {
					kit.ask("leaveroom?rID=room" + i + "&pID=" + owners[i] + "&g=mdb");
				}
			}
			Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
		}
		Phone.until(() -> g.state == 6 && g.roomPage == 9 || g.state == -1, 3000);
		assertEquals(6, g.state);
		assertEquals(35, g.numRooms);
	}

	@Test
	public void refusedRoomRepliesCountUpToTheErrorScreen() throws Exception {
		GameScreen g = kit.lobby();
		LobbyJobsTest.login(g, "Ann");
		String bob = kit.ask("new?name=Bob&g=mdb")[1];
		kit.ask("create?rID=R1&pID=" + bob + "&g=mdb");
		// a taken name is refused; each refused room poll (every 6 s) counts one error, and the
		// third reaches three: the error screen
		Phone.press(Phone.LEFT_SOFT);
		LobbyJobsTest.type("R1");
		Phone.until(() -> g.state == 7, 3000);
		Phone.until(() -> kit.midlet.gameState.failCount == 2, 14000);
		assertEquals(7, g.state);
		Phone.until(() -> g.state == -1, 8000);
		assertEquals("\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25", g.statusMessage);
	}
}
