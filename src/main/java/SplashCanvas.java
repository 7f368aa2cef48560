/*
 * Shows the splash images on a timer and then hands control to the menu. At 1200 ms nothing
 * changes, at 2700 ms the second image loads, and at 4200 ms the timer is cancelled and showMenu
 * is called.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class SplashCanvas extends Canvas {

	private final MahjonggDrop app;

	private Timer timer = new Timer();

	private int tick = 0;

	SplashCanvas(MahjonggDrop mahjonggDrop) {
		super();
		this.setFullScreenMode(true);
		this.app = mahjonggDrop;
	}

	final void startTimer() {
		// Cancelling any earlier timer keeps a second call from running two tick sequences.
		if (this.timer != null) {
			this.timer.cancel();
		}
		this.timer = new Timer();
		TimerTask task = new TimerTask() {
			public final void run() {
				if (SplashCanvas.this.timer != null) {
					if (SplashCanvas.this.tick == 1) {
						SplashCanvas.this.switchImage(4);
					} else if (SplashCanvas.this.tick > 1) {
						// The timer is cancelled here, so tick reaches 3 and no later run happens.
						SplashCanvas.this.stopTimerAndShowMenu();
					}
					SplashCanvas.this.tick++;
				}
			}
		};
		this.timer.schedule(task, 1200L, 1500L);
	}

	private void switchImage(int imageIndex) {
		switch (imageIndex) {
		case 0:
			this.app.loadImage(0);
			break;
		case 4:
			this.app.loadImage(4);
			break;
		default:
			break;
		}
		this.repaint();
	}

	private void stopTimerAndShowMenu() {
		this.timer.cancel();
		this.app.showMenu(false);
	}

	public final void paint(Graphics graphics) {
		// Anchor 6 is Graphics.LEFT | VCENTER, so the image's left edge sits at x 0, with its
		// vertical centre at y 110.
		graphics.drawImage(this.app.backgroundImage, 0, 110, 6);
	}
}
