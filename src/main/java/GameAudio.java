/*
 * A full-screen canvas that runs the game loop on its own thread and drives a state machine over
 * the shared GameBoard. keyPressed records lastKey and handles the play, confirm, rank and exit
 * keys at once. The loop in run reads the remaining keys about every 30 ms, advances the timers
 * and the drop clock in state 1, and in state 9 performs a deferred action while paint shows a
 * wait box. Handlers and loop both clear lastKey after use, so each press acts once. Setting
 * stopped ends the loop; run then sets finished and, for a single-player game whose level changed,
 * releases the game and shows the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

public final class GameAudio extends Canvas implements Runnable, CommandListener {
  /**
   * Milliseconds between automatic drops, indexed by game.level. The level never goes past 16, the
   * last index.
   */
  private int[] levelIntervals = new int[] { 500, 500, 300, 475, 275, 450, 250, 425, 225, 400, 200, 375, 
      175, 350, 150, 100, 75 };
  
  /**
   * Accumulates time toward the next drop and is reset to 0 once it passes the current level's
   * interval.
   */
  private int elapsedMs = 0;
  
  /**
   * Accumulates time while game.scoreChanged is set; after more than 500 ms the flash is turned off.
   */
  private int blinkTime = 0;
  
  private final MahjonggDrop midlet;
  
  public GameBoard game;
  
  public int lastKey;
  
  public boolean stopped = false;
  
  public boolean finished = true;
  
  /**
   * Selects the switch case in run. States that have no case there (such as 11) only repaint.
   */
  public int state;
  
  /**
   * The state before a pause. A value of 2 or 8 makes state 1 skip charging the timed clock for
   * one frame, after which it becomes 1.
   */
  public int returnState;
  
  public long startTime;
  
  private Command okCommand = null;
  
  private Command backCommand = null;
  
  private Command browseCommand = null;
  
  private Form rankForm = null;
  
  public boolean gameSaved = false;
  
  /**
   * The action that the loop performs while in state 9. It is always set together with state 9,
   * mostly with showingWait as well.
   */
  public int nextState = 0;
  
  /**
   * commandAction ignores every command while this is false.
   */
  public boolean commandsActive = false;
  
  public static boolean pendingSave = false;
  
  /**
   * When true, paint draws only the background and a wait box.
   */
  public boolean showingWait = false;
  
  public GameAudio(MahjonggDrop midlet) {
    this.midlet = midlet;
    this.game = new GameBoard();
    setFullScreenMode(true);
  }
  
  /**
   * Each command discards the form and its commands and makes this canvas current again. OK defers
   * nextState 10, back goes to result state 5, and browse goes to state 13 with game mode 14.
   */
  public final void commandAction(Command c, Displayable d) {
    if (!this.commandsActive)
      return; 
    if (c == this.okCommand) {
      this.showingWait = true;
      this.nextState = 10;
      this.state = 9;
      this.commandsActive = false;
      this.rankForm = null;
      this.backCommand = null;
      this.browseCommand = null;
      Display.getDisplay(this.midlet).setCurrent(this);
    } else if (c == this.backCommand) {
      if (this.game.rankImage != null)
        this.game.rankImage = null; 
      this.state = 5;
      this.commandsActive = false;
      this.rankForm = null;
      this.backCommand = null;
      this.browseCommand = null;
      Display.getDisplay(this.midlet).setCurrent(this);
    } else if (c == this.browseCommand) {
      this.game.state = 14;
      this.state = 13;
      this.commandsActive = false;
      this.rankForm = null;
      this.backCommand = null;
      this.browseCommand = null;
      Display.getDisplay(this.midlet).setCurrent(this);
    } 
  }
  
  public final void keyPressed(int key) {
    this.lastKey = key;
    getGameAction(key);
    // Only these states react to keys at once; the others are handled by the game loop.
    switch (this.state) {
      case 1:
        handleGameKeys();
        break;
      case 8:
        handleConfirmKeys();
        break;
      case 10:
        handleRankKeys();
        break;
      case 13:
        handleExitKeys();
        break;
    } 
  }
  
  public final void keyReleased(int key) {}
  
  /**
   * Starts at the start options (state 0) with sound taken from the stored flag. Each call starts
   * another thread running run.
   */
  public final void startGame() {
    this.state = 0;
    this.finished = false;
    if (LicenseManager.isSoundOn()) {
      this.game.initSound();
      this.game.soundEnabled = true;
    } else {
      this.game.soundEnabled = false;
    } 
    Thread thread = new Thread(this);
    thread.start();
  }
  
  /**
   * Like startGame but with timedMode on, so state 1 counts down game.timeLeft.
   */
  public final void startTimedGame() {
    if (LicenseManager.isSoundOn()) {
      this.game.initSound();
      this.game.soundEnabled = true;
    } else {
      this.game.soundEnabled = false;
    } 
    this.state = 0;
    this.finished = false;
    this.game.timedMode = true;
    Thread thread = new Thread(this);
    thread.start();
  }
  
  /**
   * Starts a multiplayer round directly in play state 1 with mode -1, skipping the start options.
   * The same session object is handed to midlet.gameState, so both see the same labels, count and
   * own index.
   */
  public final void startMatch(String playerName, String[] playerNames, int playerCount, int myIndex, String playerId, String roomId) {
    if (LicenseManager.isSoundOn()) {
      this.game.initSound();
      this.game.soundEnabled = true;
    } else {
      this.game.soundEnabled = false;
    } 
    // Multiplayer table: after the first two entries, the intervals fall by 25 ms per level, down
    // to 125.
    this.levelIntervals = new int[] { 500, 500, 475, 450, 425, 400, 375, 350, 325, 
        300, 275, 250, 225, 200, 175, 150, 125 };
    this.state = 1;
    this.finished = false;
    this.game.isChallenge = true;
    this.game.session.labels = playerNames;
    this.game.session.count = playerCount;
    this.game.session.myIndex = myIndex;
    this.game.session.playerId = playerId;
    this.game.session.roomId = roomId;
    this.game.state = -1;
    this.midlet.gameState.session = this.game.session;
    Thread thread = new Thread(this);
    thread.start();
  }
  
  /**
   * In single play, saves the mode and the state, sets mode 8 and enters state 2, which waits for
   * a resume or quit key. In multiplayer, only game.paused is raised; the loop stays in state 1
   * and handleGameKeys handles the next soft key.
   */
  public final void pauseGame() {
    if (!this.game.isChallenge) {
      // A second pause (hideNotify or pauseApp after the pause key) keeps the saved mode.
      if (this.game.state == 8)
        return; 
      this.game.prevState = this.game.state;
      this.game.state = 8;
      this.returnState = this.state;
      this.state = 2;
    } else {
      this.game.paused = true;
    } 
  }
  
  public final void stopGame() {
    this.stopped = true;
  }
  
  public final void run() {
    int elapsed;
    this.startTime = System.currentTimeMillis();
    long lastTime = this.startTime;
    while (true) {
      if (!this.stopped) {
        switch (this.state) {
          case 0:
            // Start options: key -7 or 22 quits through the wait state, key -6 or 21 loads the
            // high score and leaves with mode -2, and keys -2 and -1 keep menuPage within
            // 0..2.
            if (this.game.firstRun) {
              if (this.lastKey == -7 || this.lastKey == 22) {
                this.showingWait = true;
                this.state = 9;
                this.nextState = 2;
              } else if (this.lastKey == -6 || this.lastKey == 21) {
                this.game.highScore = this.game.loadHighScore();
                this.game.state = -2;
                this.game.firstRun = false;
              } else if (this.lastKey == -2) {
                if (this.game.menuPage < 2)
                  this.game.menuPage++; 
              } else if (this.lastKey == -1 && 
                this.game.menuPage > 0) {
                this.game.menuPage--;
              } 
            } 
            // Cleared every frame, so a key pressed here never carries into play.
            this.lastKey = 0;
            // Play begins once the game reaches mode -1. startTime is reset so that the time spent
            // in the options is not charged to the first frame.
            if (this.game.state == -1) {
              this.state = 1;
              this.startTime = System.currentTimeMillis();
            } 
            break;
          case 1:
            // Each counter below receives the real time since the previous frame, which is about
            // 30 ms.
            this.elapsedMs += (int)(System.currentTimeMillis() - this.startTime);
            if (this.game.scoreChanged)
              this.blinkTime += (int)(System.currentTimeMillis() - this.startTime); 
            // The switch to state 7 takes effect on the next frame; the rest of this frame still
            // runs.
            if (this.game.showCombo)
              this.state = 7; 
            // Right after a resume from state 2 or 8, the elapsed time includes the whole pause,
            // so it is not taken from timeLeft. returnState then becomes 1 so that later frames
            // are charged.
            if (this.game.timedMode && 
              this.returnState != 2 && this.returnState != 8) {
              this.game.timeLeft -= (int)(System.currentTimeMillis() - this.startTime);
              if (this.game.timeLeft < 0L)
                this.game.timeLeft = 0L; 
            } else if (this.returnState == 2 || this.returnState == 8) {
              this.returnState = 1;
            } 
            this.startTime = System.currentTimeMillis();
            if (this.blinkTime > 500) {
              this.game.scoreChanged = false;
              this.blinkTime = 0;
            } 
            // The level check runs only at drop time. The progress needed is 50 + (level - 1) / 2
            // * 5 with integer division: level 1 needs 50, level 4 needs 55 and level 5 needs 60.
            if (this.elapsedMs > this.levelIntervals[this.game.level]) {
              this.elapsedMs = 0;
              if (this.game.level < 16 && 
                this.game.moves >= 50 + (this.game.level - 1) / 2 * 5) {
                this.game.level++;
                this.game.moves = 0;
                this.game.running = true;
                // In single play, reaching level 1 or 2 without the handinfoPrice flag pauses and
                // stops the loop and shows the purchase screen. running is cleared first so
                // that run's exit path does not also show the menu.
                if (!this.game.isChallenge && this.game.level >= 1 && 
                  this.game.level <= 2 && 
                  !LicenseManager.isHandInfoPriceOn()) {
                  this.game.running = false;
                  pauseGame();
                  stopGame();
                  this.midlet.showPurchaseInfo();
                } 
              } 
              // Mode 0 gets one automatic drop per interval, and mode 7 moves the loop to state 3.
              switch (this.game.state) {
                case 0:
                  this.game.moveDown();
                  break;
                case 7:
                  this.state = 3;
                  break;
              } 
            } 
            this.game.update();
            break;
          case 2:
            handlePauseKeys();
            break;
          case 3:
            handleGameOverKeys();
            break;
          case 5:
            // The result states set the game mode before reading keys: state 5 uses mode 9 and
            // state 20 uses mode 20.
            this.game.state = 9;
            handleResultKeys();
            break;
          case 20:
            this.game.state = 20;
            handleResultKeys();
            break;
          case 6:
            this.game.state = 10;
            handleMessageKeys();
            break;
          case 7:
            // Waits until comboAnim passes 7, then clears the animation fields and returns to
            // play.
            if (this.game.comboAnim > 7) {
              this.game.showCombo = false;
              this.game.comboHits = 0;
              this.game.comboAnim = 0;
              this.state = 1;
            } 
            break;
          case 9:
            // Performs the deferred action that a handler chose. Actions 9 and 10 hand the screen
            // to midlet.gameState and park the loop in state 11, which has no case and only
            // repaints.
            switch (this.nextState) {
              case 1:
                // saveHFlag(true) stores "0". gameSaved is what the exit path passes to showMenu.
                saveHFlag(true);
                this.game.snapshotBoard();
                this.game.saveGame();
                this.gameSaved = true;
                stopGame();
                break;
              case 2:
                stopGame();
                break;
              case 3:
                // Resumes play: prevState 8 triggers one full redraw, and returnState 2 keeps the
                // paused time off the clock.
                this.game.state = 0;
                this.game.prevState = 8;
                this.returnState = 2;
                this.state = 1;
                break;
              case 4:
                stopGame();
                this.midlet.reshowTitle();
                break;
              case 5:
                stopGame();
                this.midlet.showMenu(false);
                break;
              case 6:
                this.game.session.ended = true;
                stopGame();
                this.midlet.reshowTitle();
                break;
              case 8:
                this.game.session.ended = true;
                this.game.state = -4;
                stopGame();
                this.midlet.reshowTitle();
                break;
              case 9:
                this.midlet.gameState.state = 28;
                this.midlet.gameState.start();
                this.state = 11;
                break;
              case 10:
                this.midlet.gameState.state = 29;
                this.midlet.gameState.start();
                this.state = 11;
                break;
            } 
            break;
        } 
      } else {
        break;
      } 
      repaint();
      // Sleeps for the rest of a 30 ms frame; for example, a 12 ms frame sleeps 18 ms, and slower
      // frames do not sleep.
      if ((elapsed = (int)(System.currentTimeMillis() - lastTime)) < 30)
        try {
          Thread.sleep((30 - elapsed));
        } catch (InterruptedException interruptedException) {} 
      lastTime = System.currentTimeMillis();
    } 
    this.finished = true;
    // Only a single-player game with running set reaches showMenu here. Multiplayer rounds
    // and the purchase path, which clears running, skip it.
    if (!this.game.isChallenge && this.game.running) {
      this.game.releaseImages();
      System.gc();
      this.midlet.showMenu(this.gameSaved);
    } 
  }
  
  /**
   * Key -6 or 21 asks the platform to open game.linkUrl and destroys the MIDlet. isChallenge is set
   * first, so run's exit path never calls showMenu. Key -7 or 22 goes through the wait state to
   * nextState 10.
   */
  private void handleExitKeys() {
    switch (this.lastKey) {
      case -6:
      case 21:
        try {
          this.midlet.platformRequest(this.game.linkUrl);
          this.game.isChallenge = true;
          this.midlet.destroyApp(true);
        } catch (Exception ce) {
          ce.printStackTrace();
        } 
        break;
      case -7:
      case 22:
        this.showingWait = true;
        this.state = 9;
        this.nextState = 10;
        break;
    } 
    this.lastKey = 0;
    repaint();
  }
  
  private final void handleRankKeys() {
    switch (this.lastKey) {
      case -6:
      case 21:
        this.showingWait = true;
        this.state = 9;
        this.nextState = 9;
        break;
      case -7:
      case 22:
        this.state = 5;
        break;
    } 
    this.lastKey = 0;
    repaint();
  }
  
  /**
   * Accepting (-6 or 21) ends and saves a single untimed game through nextState 1, and resumes
   * timed or multiplayer games through nextState 3. Key -7 or 22 quits through nextState 2.
   */
  private final void handleConfirmKeys() {
    switch (this.lastKey) {
      case -6:
      case 21:
        if (!this.game.timedMode && !this.game.isChallenge) {
          this.showingWait = true;
          this.state = 9;
          this.nextState = 1;
        } else {
          this.showingWait = true;
          this.state = 9;
          this.nextState = 3;
        } 
        break;
      case -7:
      case 22:
        this.showingWait = true;
        this.state = 9;
        this.nextState = 2;
        break;
    } 
    this.lastKey = 0;
  }
  
  /**
   * Key -6 or 21 restarts at once in state 1 with a new piece, and resets startTime so the time on
   * this screen is not counted. Key -7 or 22 chooses nextState 2 for single play or 4 for
   * multiplayer, which stop the loop when the wait state performs them.
   */
  private final void handleResultKeys() {
    switch (this.lastKey) {
      case -6:
      case 21:
        this.startTime = System.currentTimeMillis();
        this.game.reset();
        this.game.state = -2;
        this.game.highScore = this.game.loadHighScore();
        this.state = 1;
        break;
      case -7:
      case 22:
        if (!this.game.isChallenge) {
          this.showingWait = true;
          this.state = 9;
          this.nextState = 2;
        } else {
          this.showingWait = true;
          this.state = 9;
          this.nextState = 4;
        } 
        break;
    } 
    this.lastKey = 0;
  }
  
  private final void handleMessageKeys() {
    int k = this.lastKey;
    if (k == -7 || k == 22) {
      this.showingWait = true;
      this.state = 9;
      this.nextState = 5;
    } 
    this.lastKey = 0;
  }
  
  /**
   * In single play, both key pairs open name input when isHighScore holds and otherwise go to
   * result state 5. In multiplayer only -7 or 22 acts, deferring nextState 6, which marks the
   * players ready.
   */
  private final void handleGameOverKeys() {
    switch (this.lastKey) {
      case -7:
      case 22:
        if (!this.game.isChallenge) {
          if (this.game.isHighScore()) {
            this.midlet.showNameInput();
          } else {
            this.state = 5;
          } 
        } else {
          this.showingWait = true;
          this.state = 9;
          this.nextState = 6;
        } 
        break;
      case -6:
      case 21:
        if (!this.game.isChallenge) {
          if (this.game.isHighScore()) {
            this.midlet.showNameInput();
          } else {
            this.state = 5;
          } 
        } 
        break;
    } 
    this.lastKey = 0;
  }
  
  /**
   * Keys 21 and -6 resume: the saved mode returns, prevState 8 makes paint redraw the background
   * once, and returnState 2 keeps the pause off the timed clock. Key -7 or 22 asks for
   * confirmation (state 8, mode 11) in a single untimed game and otherwise quits through nextState
   * 2.
   */
  private final void handlePauseKeys() {
    switch (this.lastKey) {
      case 21:
        this.game.state = this.game.prevState;
        this.game.prevState = 8;
        this.returnState = 2;
        this.state = 1;
        break;
      case -6:
        this.game.state = this.game.prevState;
        this.game.prevState = 8;
        this.returnState = 2;
        this.state = 1;
        break;
      case -7:
      case 22:
        if (!this.game.isChallenge && 
          !this.game.timedMode) {
          this.game.state = 11;
          this.game.prevState = 8;
          this.returnState = 2;
          this.state = 8;
        } else {
          this.showingWait = true;
          this.state = 9;
          this.nextState = 2;
        } 
        break;
    } 
    this.lastKey = 0;
  }
  
  /**
   * Each move has two codes: a negative one and a number key (MIDP KEY_NUM4, 6, 8, 5 and 2 are 52,
   * 54, 56, 53 and 50). Down only acts in mode 0.
   */
  private final void handleGameKeys() {
    if (this.lastKey == -3 || this.lastKey == KEY_NUM4) {
      this.game.moveLeft();
    } else if (this.lastKey == -4 || this.lastKey == KEY_NUM6) {
      this.game.moveRight();
    } else if (this.lastKey == -2 || this.lastKey == KEY_NUM8) {
      if (this.game.state == 0)
        this.game.moveDown(); 
    } else if (this.lastKey == -5 || this.lastKey == KEY_NUM5) {
      this.game.swapTiles();
    } else if (this.lastKey == -1 || this.lastKey == KEY_NUM2) {
      this.game.dropBottom();
    } 
    switch (this.lastKey) {
      case -6:
        if (this.game.isChallenge && this.game.paused) {
          this.game.paused = false;
          this.game.session.selected = -1;
          this.game.fullRedraw = true;
        } else {
          pauseGame();
        } 
        break;
      case -7:
        if (this.game.isChallenge && this.game.paused) {
          this.showingWait = true;
          this.state = 9;
          this.nextState = 8;
        } else {
          pauseGame();
        } 
        break;
      // Star and pound (42 and 35) move session.cursor with wraparound. With count 4, star at
      // cursor 0 moves to 3, and pound at 3 moves to 0.
      case KEY_STAR:
        if (this.game.isChallenge)
          if (this.game.session.cursor == 0) {
            this.game.session.cursor = this.game.session.count - 1;
          } else {
            this.game.session.cursor--;
          }  
        break;
      case KEY_POUND:
        if (this.game.isChallenge)
          if (this.game.session.cursor == this.game.session.count - 1) {
            this.game.session.cursor = 0;
          } else {
            this.game.session.cursor++;
          }  
        break;
      // Key 0 plays the top hand tile. When the cursor is on myIndex, a copy is pushed onto
      // the stack. Otherwise the tile goes to the cursor's player and is appended to discards
      // while discardCount is -1..3, which stays within the five slots; when discards are full,
      // the tile stays in hand.
      case KEY_NUM0:
        if (this.game.isChallenge) {
          this.game.session.selected = -1;
          if (this.game.session.handTop > -1)
            if (this.game.session.myIndex == this.game.session.cursor) {
              this.game.session.stack[++this.game.session.stackTop] = new TileSlot(this.game.session.hand[this.game.session.handTop].owner, this.game.session.hand[this.game.session.handTop].kind, this.game.session.hand[this.game.session.handTop].value);
              this.game.session.handTop--;
            } else {
              TileSlot m = this.game.session.hand[this.game.session.handTop];
              if (this.game.session.discardCount >= -1 && this.game.session.discardCount < 4) {
                m.owner = this.game.session.cursor;
                this.game.session.discards[++this.game.session.discardCount] = m;
                this.game.session.handTop--;
              } 
            }  
        } 
        break;
    } 
    this.lastKey = 0;
  }
  
  /**
   * Besides fullRedraw, a background redraw happens once after a resume (prevState 8 with mode no
   * longer 8). prevState is then set to -4 so the redraw is not repeated.
   */
  public final void paint(Graphics g) {
    if (this.showingWait) {
      g.drawImage(this.midlet.backgroundImage, 0, 0, 20);
      g.setColor(0);
      g.drawRect(0, 124, 176, 25);
      g.setColor(16777215);
      g.fillRect(0, 125, 175, 24);
      g.setColor(0);
      g.drawString("请稍等...", 64, 127, 20);
    } else {
      if (this.game.fullRedraw || (this.game.prevState == 8 && 
        this.game.state != 8)) {
        g.drawImage(this.midlet.backgroundImage, 0, 0, 20);
        if (this.game.isChallenge && !this.game.paused) {
          this.game.session.shownHandTop = -1;
          this.game.drawBombBox(g);
        } 
        this.game.fullRedraw = false;
        if (this.game.prevState == 8 && this.game.state != 8)
          this.game.prevState = -4; 
      } 
      this.game.draw(g);
    } 
  }
  
  /**
   * Losing the screen pauses the game and forces a full redraw when the screen returns.
   */
  protected final void hideNotify() {
    this.game.fullRedraw = true;
    pauseGame();
  }
  
  protected final void showNotify() {
    repaint();
  }
  
  /**
   * Stores the inverse of its argument in record 1 of "hRs": true writes "0" and false writes "1".
   * If record 1 does not exist, setRecord throws and the swallowed exception leaves the store
   * unchanged.
   */
  public static final void saveHFlag(boolean saved) {
    String value = "1";
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("hRs", true);
      if (store != null)
        if (saved) {
          value = "0";
          store.setRecord(1, LicenseManager.toUtfBytes(value), 0, LicenseManager.toUtfBytes(value).length);
        } else if (!saved) {
          value = "1";
          store.setRecord(1, LicenseManager.toUtfBytes(value), 0, LicenseManager.toUtfBytes(value).length);
        }  
      store.closeRecordStore();
    } catch (Exception e) {}
  }
  
  /**
   * Builds a native form with the rank text, the optional rank image and text, OK, and either
   * browse (when linkUrl is non-empty) or back. Command types 4 and 2 are the MIDP OK and BACK
   * types. The form stays on screen until commandAction switches back to this canvas.
   */
  public final void showRankForm() {
    this.rankForm = new Form(null);
    this.okCommand = new Command("确定", Command.OK, 1);
    this.backCommand = new Command("返回", Command.BACK, 1);
    this.browseCommand = new Command("浏览", Command.BACK, 1);
    this
      .rankForm
      .append(new StringBuffer().append("你的排名为第 ").append(this.game.rank).append(" 名").toString());
    if (this.game.rankImage != null)
      this.rankForm.append(new ImageItem(null, this.game.rankImage, 771, null)); 
    if (this.game.rankName != null && this.game.rankName.length() > 0)
      this.rankForm.append(this.game.rankName); 
    if (this.game.linkUrl != null && this.game.linkUrl.length() > 0) {
      this.rankForm.addCommand(this.browseCommand);
    } else {
      this.rankForm.addCommand(this.backCommand);
    } 
    this.rankForm.addCommand(this.okCommand);
    this.rankForm.setCommandListener(this);
    Display.getDisplay(this.midlet).setCurrent(this.rankForm);
  }
}
