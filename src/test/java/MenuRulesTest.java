/*
 * Drives the real menu by key codes to check two licence rules. An unpaid player whose free trial
 * is already used gets a notice and stays in the mode menu. A failed game check falls back to the
 * auth client's built-in server address and leaves the paid flag off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import handinfo.auth.client.AuthClient;
import handinfo.auth.client.HttpAuthBase;

/** Rules the menu rests on: the used free try and the licence server address. */
public class MenuRulesTest {

	@After
	public void end() throws Exception {
		// Reuses MenuJobsTest's cleanup, because these tests start the MIDlet through its static
		// start().
		new MenuJobsTest().end();
	}

	@Test
	public void usedFreeTryIsToldAndStaysInTheMenu() throws Exception {
		MenuJobsTest.start();
		Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE, Phone.FIRE); // 新游戏 → 多人对战 → 登陆
		Phone.choose("取消");
		assertEquals(1, MenuJobsTest.menu.screen);
		LicenseManager.setPlayMutilOn(); // what entering a lobby room does for an unpaid player
		Phone.press(Phone.FIRE, Phone.FIRE);
		String text = ((StringItem) MenuJobsTest.form("提示信息").get(0)).getText();
		assertTrue(text, text.startsWith("您没有付费，您已经试玩过一次"));
		Phone.choose("确定");
		// Gives the dismissed notice time to hand the display back before the current screen is
		// checked.
		Thread.sleep(300);
		assertSame(MenuJobsTest.menu, Phone.current());
		assertEquals(1, MenuJobsTest.menu.screen);
		assertNull(MenuJobsTest.midlet.titleScreen);
	}

	@Test
	public void withoutAuthServerTheCodesOwnAddressIsUsed() throws Exception {
		MenuJobsTest.start();
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.FIRE); // 游戏验证
		((TextField) MenuJobsTest.form("游戏验证").get(0)).setString("42");
		Phone.choose("确定");
		MenuJobsTest.waitScreen(11, 20000);
		assertEquals("计费验证失败!", MenuJobsTest.menu.message);
		// serverPath has no accessor, so reflection reads it from the AuthClient singleton.
		Field path = HttpAuthBase.class.getDeclaredField("serverPath");
		path.setAccessible(true);
		assertEquals("wap.example/spi/auth/auth1.jsp", path.get(AuthClient.getInstance()));
		assertFalse(LicenseManager.isHandInfoPriceOn());
	}
}
