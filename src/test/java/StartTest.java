/*
 * Checks that a fresh MIDlet shows its splash screen, then the main menu at screen 0, and that
 * RIGHT moves the main menu index to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashThenMenuAnsweringKeys() throws Exception {
		MahjonggDrop midlet = Phone.start();
		assertSame(midlet.splashScreen, Phone.waitFor(SplashCanvas.class, 2000));
		GameMenuCanvas menu = Phone.waitFor(GameMenuCanvas.class, 8000);
		assertSame(midlet.menuScreen, menu);
		assertEquals(0, menu.screen);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameMenuCanvas.mainMenuIndex);
	}
}
