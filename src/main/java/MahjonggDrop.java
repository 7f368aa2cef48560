/*
 * Runs the MIDlet's screen flow: each show or start method drops every screen reference, builds
 * one new screen, loads the shared backgroundImage that screen draws, and makes it current. The
 * splash canvas calls showMenu when it finishes. The lifecycle methods save a game that is neither
 * timed nor a challenge on exit, and tell the network worker to stop. verifyCode reports its login
 * result on the menu screen, and commandAction takes the name typed into the box built by
 * showNameInput.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import handinfo.auth.AuthInfo;
import handinfo.auth.client.AuthClient;
import handinfo.auth.client.AuthResult;

public class MahjonggDrop extends MIDlet implements CommandListener {

	public SplashCanvas splashScreen;

	public GameAudio gameScreen; // Game screen

	public GameMenuCanvas menuScreen; // Menu screen

	public GameScreen titleScreen; // Title screen

	public NetworkWorker gameState = new NetworkWorker(this);

	public Image backgroundImage; // 当前背景图片

	private TextBox nameBox = null;
	private Command confirmCommand;
	public String playerName = null;
	
	/**
	 * Display.getCurrent is null only before any screen has been shown, so a resume after pauseApp
	 * keeps the current screen.
	 */
	public final void startApp() throws MIDletStateChangeException {
		// Show the splash screen on first start only
		if (Display.getDisplay(this).getCurrent() == null) {
			showSplash();
		}
	}

	public final void pauseApp() {
		// The game screen is forced to the front so that resuming lands on the paused game.
		if (this.gameScreen != null && this.gameScreen.game != null) {
			Display.getDisplay(this).setCurrent(gameScreen);
			this.gameScreen.game.paused = true;
			this.gameScreen.pauseGame();
		}
	}

	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		if (this.gameScreen != null) {
			// Only a game that is neither timed nor a challenge is saved; startMatch sets
			// isChallenge, so matches are never saved here.
			if (!this.gameScreen.game.timedMode && !this.gameScreen.game.isChallenge) {
				GameAudio.saveHFlag(true);
				this.gameScreen.game.snapshotBoard();
				this.gameScreen.game.saveGame();
			}
		}
		// The worker is told to stop before gameState is nulled; after that, gameState must not be
		// used.
		this.gameState.session.ended = true;
		this.gameState.running = false;
		if (this.gameScreen != null) {
			this.gameScreen.stopGame();
		}
		this.gameState = null;
		this.releaseScreens();
		this.notifyDestroyed();
	}

	public final void commandAction(Command c, Displayable d) {
		// An empty name is ignored, and the box stays on screen until a name is entered.
		if (c == this.confirmCommand
				&& this.nameBox.getString().length() > 0) {
			this.gameScreen.game.recordScore(this.nameBox.getString());
			if (this.gameScreen.game.newTopScore) {
				this.gameScreen.state = 10;
				this.gameScreen.game.state = 12;
				Display.getDisplay(this).setCurrent(this.gameScreen);
				this.gameScreen.repaint();
			} else {
				this.gameScreen.state = 5;
				Display.getDisplay(this).setCurrent(this.gameScreen);
				this.gameScreen.repaint();
			}
		}
	}

	public final void showSplash() {
		this.releaseScreens();
		this.splashScreen = new SplashCanvas(this);
		this.loadImage(0);
		Display.getDisplay(this).setCurrent(this.splashScreen);
		this.splashScreen.startTimer();
	}

	public final void showMenu(boolean gameSaved) {
		// Every screen is released first, so only the screen built here stays referenced.
		this.releaseScreens();
		this.menuScreen = new GameMenuCanvas(this, gameSaved);
		this.loadImage(1);
		Display.getDisplay(this).setCurrent(this.menuScreen);
	}

	public final void showTitle() {
		// The menu's worker loop is stopped before its screen is dropped.
		this.menuScreen.running = false;
		this.menuScreen.worker = null;

		this.releaseScreens();
		this.titleScreen = new GameScreen(this);
		try {
			this.backgroundImage = Image.createImage("/title01.png");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		Display.getDisplay(this).setCurrent(this.titleScreen);

		this.gameState.state = 27;
		this.gameState.start();
	}

	public final void reshowTitle() {
		this.releaseScreens();
		this.titleScreen = new GameScreen(this);
		// The old image is released before the new one is created, so both are never held at once.
		if (this.backgroundImage != null) {
			this.backgroundImage = null;
		}
		try {
			this.backgroundImage = Image.createImage("/title01.png");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		this.titleScreen.loadSavedPlayer();
		this.titleScreen.onLoginResult(true, "");
		Display.getDisplay(this).setCurrent(this.titleScreen);
	}

	public final void continueSavedGame() {
		this.menuScreen.running = false;
		this.menuScreen.worker = null;

		this.releaseScreens();
		this.gameScreen = new GameAudio(this);
		// The flag is set before loadGame, and the board is restored only after the game data has
		// loaded.
		GameAudio.pendingSave = true;
		this.gameScreen.game.loadGame();
		this.gameScreen.game.restoreBoard();
		this.loadImage(2);
		Display.getDisplay(this).setCurrent(this.gameScreen);
		this.gameScreen.startGame();
	}

	public final void startSingleGame() {
		this.menuScreen.running = false;
		this.menuScreen.worker = null;

		this.releaseScreens();
		this.gameScreen = new GameAudio(this);
		this.loadImage(2);
		Display.getDisplay(this).setCurrent(this.gameScreen);
		this.gameScreen.startGame();
	}

	public final void startTimedGame() {
		this.menuScreen.running = false;
		this.menuScreen.worker = null;

		this.releaseScreens();
		this.gameScreen = new GameAudio(this);
		this.loadImage(2);
		Display.getDisplay(this).setCurrent(this.gameScreen);
		this.gameScreen.startTimedGame();
	}

	public final void startMatch(String playerName,
			String[] playerList, int playerCount, int myIndex,
			String playerId, String roomId) {
		// Tear down previous screen
		this.releaseScreens();
		this.gameScreen = new GameAudio(this);
		this.loadImage(3);
		// Marking the game as a challenge keeps destroyApp from saving it.
		this.gameScreen.game.isChallenge = true;
		Display.getDisplay(this).setCurrent(this.gameScreen);
		System.gc();
		this.gameScreen.startMatch(playerName, playerList, playerCount,
				myIndex, playerId, roomId);
	}

	public final void showNameInput() {
		// The title is "Please enter your name:". Max size 4 with constraint 0 (TextField.ANY)
		// allows any four characters. Command type 4 is Command.OK.
		this.nameBox = new TextBox(
				"请输入您的姓名:", "", 4, 0);
		this.confirmCommand = new Command("确认", 4, 1);
		this.nameBox.addCommand(this.confirmCommand);
		this.nameBox.setCommandListener(this);
		Display.getDisplay(this).setCurrent(this.nameBox);
	}

	/**
	 * Index 0 is the splash image, 1 the title, 2 the game background, 3 the match background and
	 * 4 the second splash image. An unknown index or a failed load leaves the previous image in
	 * place.
	 */
	public final void loadImage(int imageType) {
		try {
			switch (imageType) {
			case 0:
				this.backgroundImage = Image.createImage("/splash.png");
				break;
			case 1:
				this.backgroundImage = Image.createImage("/title.png");
				break;
			case 2:
				this.backgroundImage = Image.createImage("/bg.png");
				break;
			case 3:
				this.backgroundImage = Image.createImage("/bgmp.png");
				break;
			case 4:
				this.backgroundImage = Image.createImage("/gamezero.png");
				break;
			default:
				break;
			}
		} catch (IOException ioe) {
		}
		System.gc();
	}

	/**
	 * backgroundImage is kept; each caller replaces it afterwards.
	 */
	private void releaseScreens() {
		this.gameScreen = null;
		this.menuScreen = null;
		this.splashScreen = null;
		this.titleScreen = null;
		System.gc();
	}

	public final void verifyCode() {
		// The code is sent as the password, taken from playerName.
		AuthInfo au = new AuthInfo() {
			public final String getIss() {
				return "Handinfo";
			}  

			public final String getAid() {
				return "YOUR_PRODUCT_ID";
			}

			public final String getUid() {
				return "YOUR_CHANNEL_ID";
			}

			public final String getPwd() {
				return MahjonggDrop.this.playerName;
			}

		};
		AuthClient ac = (AuthClient) AuthClient.getInstance();
		ac.setServerPath("wap.example/spi/auth/auth1.jsp");
		// This second call overrides the path set above with the Auth-Server application property.
		ac.setServerPath(this.getAppProperty("Auth-Server"));
		ac.setMidpVersion(1);
		AuthResult result = null;
		try {
			// A failed login leaves result null, which falls through to the generic failure
			// message.
			result = ac.login(au);
		} catch (Exception e) {

		}
		// Status 0 shows "Verification succeeded, enjoy the game!", sets the license flag and is
		// the only case that sets returnToTitle.
		if (result != null && result.getStatusCode() == 0) {
			this.menuScreen.stop();
			LicenseManager.setHandInfoPriceOn();
			this.menuScreen.message = "验证成功,游戏愉快!";
			this.menuScreen.returnToTitle = true;
			this.menuScreen.screen = 11;
			this.menuScreen.repaint();
		} else {
			// Status -1 shows "Verification code is wrong, please re-enter". Any other status, or
			// no result, shows "Billing verification failed!".
			if (result != null && result.getStatusCode() == -1) {
				this.menuScreen.stop();
				this.menuScreen.message = "验证码有误请重新输入";
				this.menuScreen.returnToTitle = false;
				this.menuScreen.screen = 11;
				this.menuScreen.repaint();
			} else {
				this.menuScreen.stop();
				this.menuScreen.message = "计费验证失败!";
				this.menuScreen.returnToTitle = false;
				this.menuScreen.screen = 11;
				this.menuScreen.repaint();
			}
		}
	}
	public final void showPurchaseInfo(){
		this.releaseScreens();
		this.menuScreen = new GameMenuCanvas(this, false);
		// The alert tells the player to buy a verification code and then enter it under the
		// game-verification entry of the main menu.
		this.menuScreen.screen = 6;
		this.loadImage(1);
		this.menuScreen.showAlert(
				"购买说明", "介绍", "请购买验证码，购买本游戏您将有机会获得索尼PS2一台。详情请进入“新游戏”中“多人对战”中“竞赛”板块中的当前联赛中查询。本游戏资费为8元终身畅玩。请手机登陆wap.example,进入本游戏的“支付系统”中购买验证码,然后在游戏主菜单的“游戏验证”里进行验证。");
	}

	/**
	 * Returns true only if the message was sent. Any exception from opening, building or sending
	 * gives false, and the connection is closed in every case.
	 */
	public final boolean sendSms(String text, String number) {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + number);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(text);
			conn.send(msg);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
