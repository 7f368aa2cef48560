/*
 * Runs a falling-tile game on a full-screen canvas. startGame, startTimedGame or startMatch starts
 * a thread whose run loop switches on the integer state about every 30 ms: it consumes the last
 * key stored by keyPressed, advances the board on level-based ticks, and repaints. keyPressed acts
 * directly only in states 1, 8 and 10; in other states it leaves keyCode for the loop, and every
 * handler clears it. State 9 with a subState carries out a deferred action while paint shows a
 * waiting banner. showResultForm switches to an LCDUI form whose commands come back through
 * commandAction.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable,
		CommandListener {

	private final MahjonggDrop midlet;

	/**
	 * Tick interval in ms per level, indexed by game.level. Level never exceeds 16 (see run), so
	 * this table and the one in startMatch both need 17 entries.
	 */
	private int[] delays = new int[] { 500, 500, 300, 475, 275, 450, 250, 425,
			225, 400, 200, 375, 175, 350, 150, 100, 75 };
	/**
	 * Set by stopGame; run checks it at the top of each iteration and exits the loop once it is
	 * true.
	 */
	public boolean stopRequested = false;
	/**
	 * False while the run thread is looping, and set back to true after the loop exits.
	 */
	public boolean idle;
	/**
	 * Milliseconds added up in play state since the last board tick, compared against
	 * delays[game.level].
	 */
	private int elapsedTime = 0;
	/**
	 * Grows only while game.scoreChanged is set; once it passes 500 ms the flag and this counter
	 * are both cleared.
	 */
	private int blinkTime = 0;
	public GameBoard game;
	public int state;
	/**
	 * Set to 2 on resume so that the first play frame afterwards skips the timed-mode deduction,
	 * then reset to 1.
	 */
	public int prevState;
	public int keyCode;
	public int gameAction;
	public long stateTime;
	public int subState = 0;
	/**
	 * When true, paint draws only the waiting banner; every path that sets state 9 also sets this.
	 */
	public boolean waiting = false;
	public boolean menuActive = false;
	public boolean gameSaved = false;

	private Form form;
	private Command okCommand;
	private Command backCommand;
	private Command browseCommand;

	public static boolean debugFlag = false;

	public GameCanvas(MahjonggDrop midlet) {
		super();
		idle = true;
		this.midlet = midlet;

		game = new GameBoard();
	}

	/**
	 * Commands are ignored unless menuActive. Each of OK and back clears the form and its commands
	 * and makes the canvas current again. OK schedules subState 10, back returns to result state 5
	 * without the rank image, and browse calls platformRequest on linkUrl while the form stays
	 * current.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (menuActive) {
			if (command == okCommand) {
				this.waiting = true;
				this.subState = 10;
				this.state = 9;
				menuActive = false;
				form = null;
				backCommand = null;
				browseCommand = null;
				Display.getDisplay(midlet).setCurrent(this);
			} else if (command == backCommand) {

				if (game.rankImage != null) {
					game.rankImage = null;
				}
				this.state = 5;
				menuActive = false;
				form = null;
				backCommand = null;
				browseCommand = null;
				Display.getDisplay(midlet).setCurrent(this);
			} else if (command == browseCommand) {
				try {
					midlet.platformRequest(game.linkUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final void keyPressed(int key) {
		keyCode = key;
		gameAction = getGameAction(key);
		switch (state) {
		case 0:
			break;
		case 1:
			handleGameKey();
			break;
		case 2:
			break;
		case 3:
			break;
		case 5:
			break;
		case 6:
			break;
		case 8:
			handleConfirmKey();
			break;
		case 9:
			break;
		case 10:
			handleScoreKey();
			break;
		}
	}

	/**
	 * Key -6 schedules subState 9, which hands over to gameState, and key -7 returns to result
	 * state 5.
	 */
	private final void handleScoreKey() {
		switch (keyCode) {
		case -6:
			waiting = true;
			state = 9;
			subState = 9;
			break;
		case -7:
			state = 5;
			break;
		}
		keyCode = 0;
		repaint();
	}

	public final void keyReleased(int key) {
		gameAction = 0;
	}

	/**
	 * State 0 makes run poll handleMenuKey until the board reports state -1, which switches to
	 * play.
	 */
	public final void startGame() {
		this.state = 0;
		this.idle = false;
		if (LicenseManager.isSoundOn()) {
			game.initSound();
			game.soundEnabled = true;
		} else {
			game.soundEnabled = false;
		}
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * timedMode makes each play frame subtract its elapsed milliseconds from game.timeLeft.
	 */
	public final void startTimedGame() {
		if (LicenseManager.isSoundOn()) {
			game.initSound();
			game.soundEnabled = true;
		} else {
			game.soundEnabled = false;
		}
		this.state = 0;
		this.idle = false;
		game.timedMode = true;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Replaces delays with a table that shrinks steadily, enters play state 1 directly with
	 * game.state -1, and hands the same session object to midlet.gameState.
	 */
	public final void startMatch(String playerName, String[] playerNames, int playerCount,
			int myIndex, String playerId, String roomId) {
		if (LicenseManager.isSoundOn()) {
			game.initSound();
			game.soundEnabled = true;
		} else {
			game.soundEnabled = false;
		}
		delays = new int[] { 500, 500, 475, 450, 425, 400, 375, 350, 325, 300,
				275, 250, 225, 200, 175, 150, 125 };
		this.state = 1;
		this.idle = false;
		game.isChallenge = true;
		game.session.labels = playerNames;
		game.session.count = playerCount;
		game.session.myIndex = myIndex;
		game.session.playerId = playerId;
		game.session.roomId = roomId;
		game.state = -1;
		midlet.gameState.session = game.session;
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Outside a challenge, saves the board and canvas states and switches to 8 and 2. In a
	 * challenge it only sets paused, so ticks continue.
	 */
	public final void pauseGame() {
		if (!game.isChallenge) {
			// A second pause (hideNotify after the pause key) keeps the saved state.
			if (game.state == 8) {
				return;
			}
			game.prevState = game.state;
			game.state = 8;
			prevState = this.state;
			this.state = 2;
		} else {
			game.paused = true;
		}
	}

	public final void stopGame() {
		stopRequested = true;
	}

	/**
	 * Frame pacing: a frame that takes 12 ms sleeps the remaining 18 ms, which keeps each
	 * iteration at about 30 ms at the least.
	 */
	public final void run() {

		long lastTime = stateTime = System.currentTimeMillis();
		while (!stopRequested) {
			switch (this.state) {
			case 0:
				handleMenuKey();
				if (game.state == -1) {
					state = 1;
					stateTime = System.currentTimeMillis();
				}
				break;
			case 2:
				handlePauseKey();
				break;
			case 3:
				handleGameOverKey();
				break;
			// States 5, 20 and 6 force game.state so that the board draws the matching screen
			// while the loop waits for a key.
			case 5:
				game.state = 9;
				handleResultKey();
				break;
			case 20:
				game.state = 20;
				handleResultKey();
				break;
			case 6:
				game.state = 10;
				handleMessageKey();
				break;
			case 7:
				// The combo animation holds state 7 until comboAnim passes 7, then resets the
				// combo and resumes play.
				if (game.comboAnim > 7) {
					game.showCombo = false;
					game.comboHits = 0;
					game.comboAnim = 0;
					state = 1;
				}
				break;
			case 8:
				break;
			case 9:
				switch (subState) {
				case 1:
					// Writes "0" to the setting record, snapshots and saves the board, and marks
					// gameSaved so that the exit path passes it to showMenu.
					saveSetting(true);
					game.snapshotBoard();
					game.saveGame();
					gameSaved = true;
					stopGame();
					break;
				case 2:
					stopGame();
					break;
				case 3:
					// Resumes play as a return from pause would, so the next frame skips the timed
					// deduction.
					game.state = 0;
					game.prevState = 8;
					prevState = 2;
					state = 1;
					break;
				case 4:
					stopGame();
					midlet.reshowTitle();
					break;
				case 5:
					stopGame();
					midlet.showMenu(false);
					break;
				case 6:
					game.session.ended = true;
					stopGame();
					midlet.reshowTitle();
					break;
				case 8:
					game.session.ended = true;
					game.state = -4;
					stopGame();
					midlet.reshowTitle();
					break;
				case 9:
					// Hands control to gameState and parks this canvas in state 11, where the loop
					// only repaints.
					midlet.gameState.state = 28;
					midlet.gameState.start();
					state = 11;
					break;
				case 10:
					midlet.gameState.state = 29;
					midlet.gameState.start();
					state = 11;
					break;
				}
				break;
			case 10:
				break;
			case 1:
				// Both counters measure from stateTime, which is refreshed below once per frame.
				elapsedTime += (int) (System.currentTimeMillis() - stateTime);
				if (game.scoreChanged) {
					blinkTime += (int) (System.currentTimeMillis() - stateTime);
				}
				if (game.showCombo) {
					state = 7;
				}
				// For example, with timeLeft 5000 and a 40 ms frame, timeLeft becomes 4960. It is
				// clamped at 0, and the first frame after a pause is not charged.
				if (!game.timedMode || prevState == 2 || prevState == 8) {
					if (prevState == 2 || prevState == 8) {
						prevState = 1;
					}
				} else {
					game.timeLeft = game.timeLeft
							- (int) (System.currentTimeMillis() - stateTime);
					if (game.timeLeft < 0L) {
						game.timeLeft = 0L;
					}
				}
				stateTime = System.currentTimeMillis();
				if (blinkTime > 500) {
					game.scoreChanged = false;
					blinkTime = 0;
				}

				// A tick fires once elapsedTime exceeds the level's delay; at level 2 the default
				// table needs more than 300 ms.
				if (elapsedTime > delays[game.level]) {
					elapsedTime = 0;
					// The level-up threshold uses integer division: levels 0, 1 and 2 need 50
					// moves, levels 3 and 4 need 55, and so on. The level is capped at 16 to stay
					// inside both 17-entry tables.
					if (game.level < 16
							&& game.moves >= 50 + (game.level - 1) / 2 * 5) {
						game.level++;
						game.moves = 0;
						game.running = true;
						// Reaching level 1 or 2 outside a challenge without the license flag
						// pauses, stops the loop and shows purchase info.
						if (!game.isChallenge && game.level >= 1
								&& game.level <= 2 && !LicenseManager.isHandInfoPriceOn()) {
							game.running = false;
							pauseGame();
							stopGame();
							midlet.showPurchaseInfo();
						}
					}
					// On a tick, board state 0 moves the piece down and board state 7 switches to
					// the game-over screen (state 3).
					switch (game.state) {
					case 0:
						game.moveDown();
						break;
					case 7:
						state = 3;
						break;
					}
				}
				game.update();
				break;
			case 11:
				break;
			}
			repaint();
			int elapsed = (int) (System.currentTimeMillis() - lastTime);
			if (elapsed < 30) {
				try {
					Thread.sleep(30 - elapsed);
				} catch (InterruptedException e) {
				}
			}
			lastTime = System.currentTimeMillis();
		}
		// After the loop, a running game outside a challenge releases its images, requests garbage
		// collection and returns to the menu.
		idle = true;
		if (!game.isChallenge && game.running) {
			game.releaseImages();
			Runtime.getRuntime().gc();
			midlet.showMenu(gameSaved);
		}
	}

	/**
	 * Acts only while game.firstRun is set. Start loads the high score and sets board state -2,
	 * quit schedules subState 2, and keys -1 and -2 move menuPage within 0 to 2.
	 */
	private final void handleMenuKey() {
		if (game.firstRun) {
			switch (keyCode) {
			case -6:
			case 21:
				game.highScore = game.loadHighScore();
				game.state = -2;
				game.firstRun = false;
				break;
			case -7:
			case 22:
				waiting = true;
				state = 9;
				subState = 2;
				break;
			case -1:
				if (game.menuPage > 0)
					game.menuPage--;
				break;
			case -2:
				if (game.menuPage < 2)
					game.menuPage++;
				break;
			}
		}
		keyCode = 0;
	}

	/**
	 * Confirm saves and stops the game (subState 1) in normal mode, and resumes play (subState 3)
	 * in timed or challenge games. Cancel quits (subState 2).
	 */
	private final void handleConfirmKey() {
		switch (keyCode) {
		case -6:
		case 21:
			if (!game.timedMode && !game.isChallenge) {
				waiting = true;
				state = 9;
				subState = 1;
			} else {
				waiting = true;
				state = 9;
				subState = 3;
			}
			break;
		case -7:
		case 22:
			waiting = true;
			state = 9;
			subState = 2;
			break;
		}
		keyCode = 0;
	}

	/**
	 * Replay resets the board, reloads the high score and re-enters play. Quit stops the loop and
	 * schedules subState 2, or subState 4 in a challenge.
	 */
	private final void handleResultKey() {
		switch (keyCode) {
		case -6:
		case 21:
			stateTime = System.currentTimeMillis();
			game.reset();
			game.state = -2;
			game.highScore = game.loadHighScore();
			state = 1;
			break;
		case -7:
		case 22:
			stopGame();
			if (!game.isChallenge) {
				waiting = true;
				state = 9;
				subState = 2;
			} else {
				waiting = true;
				state = 9;
				subState = 4;
			}
			break;
		}
		keyCode = 0;
	}

	private final void handleMessageKey() {
		switch (keyCode) {
		case -7:
		case 22:
			waiting = true;
			state = 9;
			subState = 5;
			break;
		}
		keyCode = 0;
	}

	/**
	 * Outside a challenge, either soft key opens name input for a high score and otherwise goes to
	 * results. In a challenge only the right key ends the session (subState 6).
	 */
	private final void handleGameOverKey() {
		switch (keyCode) {
		case -6:
		case 21:
			if (!game.isChallenge) {
				if (game.isHighScore()) {
					midlet.showNameInput();
				} else {
					state = 5;
				}
			}
			break;
		case -7:
		case 22:
			if (!game.isChallenge) {
				if (game.isHighScore()) {
					midlet.showNameInput();
				} else {
					state = 5;
				}
			} else {
				waiting = true;
				state = 9;
				subState = 6;
			}
			break;
		}
		keyCode = 0;
	}

	/**
	 * Resume restores the saved board state. In normal mode the right key goes to confirm state 8
	 * with board state 11, while timed and challenge games quit directly.
	 */
	private final void handlePauseKey() {
		switch (keyCode) {
		case -6:
		case 21:
			game.state = game.prevState;
			game.prevState = 8;
			prevState = 2;
			state = 1;
			break;
		case -7:
		case 22:
			if (game.isChallenge || game.timedMode) {
				waiting = true;
				state = 9;
				subState = 2;
			} else {
				game.state = 11;
				game.prevState = 8;
				prevState = 2;
				state = 8;
			}
			break;
		}
		keyCode = 0;
	}

	/**
	 * Directional game actions move or drop tiles. The soft keys either unpause a paused challenge
	 * or call pauseGame.
	 */
	private final void handleGameKey() {
		switch (gameAction) {
		case LEFT:
			game.moveLeft();
			break;
		case RIGHT:
			game.moveRight();
			break;
		case FIRE:
			game.swapTiles();
			break;
		case DOWN:
			if (game.state == 0) {
				game.moveDown();
			}
			break;
		case UP:
			game.dropBottom();
		case 3:
		case 4:
		case 7:
		}
		switch (keyCode) {
		case -6:
		case 21:
			if (game.isChallenge && game.paused) {
				game.paused = false;
				game.session.selected = -1;
				game.fullRedraw = true;

			} else {
				pauseGame();
			}
			break;
		case -7:
		case 22:
			if (game.isChallenge && game.paused) {
				waiting = true;
				state = 9;
				subState = 8;
			} else {
				pauseGame();
			}
			break;
		// # and * move the cursor over 0 to count-1 and wrap around; with count 4, # from cursor 3
		// gives 0.
		case KEY_POUND:
			if (game.isChallenge) {
				if (game.session.cursor == game.session.count - 1) {
					game.session.cursor = 0;
				} else {
					game.session.cursor++;
				}
			}
			break;
		case KEY_STAR:
			if (game.isChallenge) {
				if (game.session.cursor == 0) {
					game.session.cursor = game.session.count - 1;
				} else {
					game.session.cursor--;
				}
			}
			break;
		case KEY_NUM0:
			if (game.isChallenge) {
				game.session.selected = -1;
				// Key 0 takes the top hand tile. When the cursor is on the player's own index, a
				// copy goes onto the stack; otherwise the tile goes to the discards and its owner
				// becomes the cursor player.
				if (game.session.handTop > -1) {
					if (game.session.myIndex == game.session.cursor) {
						game.session.stack[++game.session.stackTop] = new TileSlot(
								game.session.hand[game.session.handTop].owner,
								game.session.hand[game.session.handTop].kind,
								game.session.hand[game.session.handTop].value);
						game.session.handTop--;
					} else {
						TileSlot tile = game.session.hand[game.session.handTop];
						// discardCount runs from -1 (empty) to 4, so at most five tiles are placed.
						// When the slots are full, the top tile is left where it is.
						if (game.session.discardCount >= -1
								&& game.session.discardCount < 4) {
							tile.owner = game.session.cursor;
							game.session.discards[++game.session.discardCount] = tile;
							game.session.handTop--;
						}
					}
				}
			}
			break;
		}
		keyCode = 0;
		gameAction = 0;
	}

	/**
	 * The waiting banner is drawn at fixed coordinates, with anchors 20 (TOP|LEFT) and 17
	 * (TOP|HCENTER).
	 */
	public final void paint(Graphics graphics) {
		if (waiting) {
			graphics.drawImage(midlet.backgroundImage, 0, 0, 20);
			game.drawBackdrop(graphics);
			graphics.setColor(0);
			graphics.drawRect(0, 124, 176, 21);
			graphics.setColor(0xffffff);
			graphics.fillRect(1, 125, 175, 20);
			graphics.setColor(0);
			graphics.drawString("\u8bf7\u7a0d\u7b49...", 88, 127, 17);
			return;
		}
		// The background is redrawn when fullRedraw is set or on the first frame after a pause;
		// game.prevState then becomes -4 so that this happens once.
		if (game.fullRedraw || (game.prevState == 8 && game.state != 8)) {
			graphics.drawImage(midlet.backgroundImage, 0, 0, 20);
			if (game.isChallenge && !game.paused) {
				game.session.shownHandTop = -1;
				game.drawBombBox(graphics);
			}
			game.fullRedraw = false;
			if (game.prevState == 8 && game.state != 8) {
				game.prevState = -4;
			}
		}
		game.draw(graphics);
	}

	/**
	 * Hiding the canvas pauses the game and flags a full redraw for when it is shown again.
	 */
	protected final void hideNotify() {
		game.fullRedraw = true;
		pauseGame();
	}

	protected final void showNotify() {
		repaint();
	}

	/**
	 * Writes "0" to record 1 of store "hRs" when b is true and "1" otherwise; any exception is
	 * swallowed.
	 */
	public final static void saveSetting(boolean b) {
		RecordStore setting = null;
		try {
			setting = RecordStore.openRecordStore("hRs", true);
			if (setting != null) {
				if (b) {
					setting.setRecord(1, LicenseManager.toUtfBytes("0"), 0,
							LicenseManager.toUtfBytes("0").length);
				} else if (!b) {
					setting.setRecord(1, LicenseManager.toUtfBytes("1"), 0,
							LicenseManager.toUtfBytes("1").length);
				}
			}
			setting.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * The form shows the rank text, then an optional image and name. A browse command is added
	 * only when linkUrl is non-empty, and a back command otherwise.
	 */
	public final void showResultForm() {
		this.form = new Form(null);
		okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
		backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
		browseCommand = new Command("\u6d4f\u89c8", Command.BACK, 1);
		form.append("\u4f60\u7684\u6392\u540d\u4e3a\u7b2c " + game.rank + " \u540d");
		if (game.rankImage != null) {
			form.append(new ImageItem(null, game.rankImage,
					ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE
							| ImageItem.LAYOUT_NEWLINE_AFTER, null));
		}
		if (game.rankName != null && game.rankName.length() > 0) {
			form.append(game.rankName);
		}
		if (game.linkUrl != null && game.linkUrl.length() > 0) {
			form.addCommand(browseCommand);
		} else {
			form.addCommand(backCommand);
		}
		form.addCommand(okCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}
}
