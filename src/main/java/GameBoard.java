/*
 * Runs a falling-pair tile matching game on a grid of 6 columns and 8 rows. It holds the state
 * machine, the moves of the pair, the match search, the drawing, and saving scores and games to
 * record stores. A pair drops from columns 2 and 3 in state 0 while moveDown, moveLeft, moveRight,
 * swapTiles and dropBottom move it; once both halves land, moveDown ticks the timer tiles through
 * advanceAndClear and runs checkTiles on the two new cells. checkTiles finds groups of three or
 * more same-kind tiles, marks them with step 2 and sets state 4, and draw then plays two explosion
 * frames, frees each cell and counts it in clearedCount. update waits out state 4, lets tiles fall
 * with checkForGaps in state 5 and rechecks the cells that came to rest in state 6, repeating for
 * chains until state -1 spawns timers, a bomb or the next pair; occupied and tiles are indexed
 * [column][row], while position lists pack a cell as row * 6 + column.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Cells are 16 pixels wide and 24 tall, so a tile's posX and posY are column * 16 and row * 24
 * inside the playfield. draw adds 4 to x because the black playfield starts at x 4, and its 96 ×
 * 192 size is exactly 6 × 16 by 8 × 24.
 */
public final class GameBoard {

    /**
     * Set true by the menu slide, help, upload, rank, message and score table screens of draw;
     * nothing in this class sets it back to false.
     */
    public boolean fullRedraw = true;
    private Image[] tileImages = new Image[50]; // 0-8绿色；9-17红色；18-26蓝色；27-37黄色；38颜色；39-40爆炸；41-46炸弹；47-48星；49连击
    /**
     * Six 14×20 frames, picked by a timer tile's value, which advanceAndClear raises once per
     * landed drop.
     */
    private Image[] timerImages = new Image[6];
    private Image pointerBoxImage, bombBoxImage, pointerImage;
    /**
     * Y of the two bottom buttons: 184 at rest, growing by 2 every second frame of state -2 until
     * it reaches 208.
     */
    private int menuY = 184;
    /**
     * Indexed [column][row], 6 by 8. A Tile keeps its data after its cell is freed, so occupied,
     * not the Tile, tells whether a cell holds a tile.
     */
    private Tile[][] tiles = new Tile[6][8];
    private boolean[][] occupied = new boolean[6][8];
    /**
     * The falling pair. pieceA starts at x 32 (column 2) and pieceB at x 48 (column 3), and
     * moveLeft and moveRight treat pieceA as the left half.
     */
    private Tile pieceA = new Tile();
    private Tile pieceB = new Tile();
    /**
     * Preview of the next pair, drawn beside the playfield; spawnPiece copies it into pieceA and
     * pieceB and then rerolls it.
     */
    private Tile spawnLeft = new Tile();
    private Tile spawnRight = new Tile();
    /**
     * Flips between 1 and 0 on each draw call in play and in the menu slide, so explosion frames
     * and the slide advance on every second frame.
     */
    private int animTick = 0;
    /**
     * Top indexes of the three position stacks below; -1 means empty.
     */
    private int pendingTop = -1;
    private int clusterTop = -1;
    private int gapTop = -1;
    /**
     * 48 slots, one per cell, each holding a position packed as row * 6 + column, or -1.
     * pendingList and clusterList serve the search in checkTiles; gapList holds cells that just
     * came to rest or timers that ran out.
     */
    private int[] pendingList = new int[48];
    private int[] clusterList = new int[48];
    private int[] gapList = new int[48];
    /**
     * Second last seen by drawTimer, so the timer box is drawn again only when the second changes.
     */
    private int lastSeconds;
    /**
     * In challenge mode, this player's tiles on the board: up by 2 per landed pair, by the number
     * of timers dropped and by 1 per bomb, down by 1 per cleared tile. It feeds the health value
     * 40 - tileCount / 6 * 5.
     */
    private int tileCount = 0;
    /**
     * Tiles freed by draw since the last spawn. spawnPiece scores the part above 3 and, in
     * challenge mode, turns a count above 3 into a bomb.
     */
    private int clearedCount = 0;
    /**
     * Milliseconds left in timed mode; 300000 is five minutes, and update ends the game once it is
     * 0 or less.
     */
    public long timeLeft = 300000;
    public boolean isChallenge = false;
    public boolean paused = false;
    public boolean timedMode = false;
    public int level = 1;
    /**
     * -3 help, -2 button slide, -1 spawn next, 0 pair falling, 2 timers settling, 3 bomb settling,
     * 4 exploding, 5 falling after a clear, 6 recheck, 7 game over, 8 pause, 9 score table, 10
     * message, 11 save or quit prompt, 12 upload prompt, 20 rank result.
     */
    public int state;
    public int prevState;
    public Sound sound = null;
    public boolean soundEnabled = true;
    public PlayerState session = new PlayerState();
    public String message;
    public boolean firstRun = true;
    /**
     * Matches counted since the last pair was spawned; reset whenever a new pair spawns and copied
     * into comboHits.
     */
    private int comboCount = 0;
    /**
     * Copy of clearedCount taken at the start of spawnPiece, used there only to work out the score
     * gain.
     */
    private int pendingScore = 0;
    public int score = 0;
    /**
     * Score at the last check in spawnPiece; a difference sets scoreChanged, which switches the
     * star image in drawScore.
     */
    private int lastScore = 0;
    public boolean scoreChanged = false;
    public int comboHits = 0;
    public boolean showCombo = false;
    /**
     * Set by checkTiles when a group of three or more or a bomb is found, and turned into a combo
     * only while scanning is true.
     */
    private boolean comboFlag = false;
    public int comboAnim = 0;
    public int menuPage = 0;
    /**
     * False while moveDown ticks the timers, so their matches do not add a combo on their own;
     * true for the pair check and every later check.
     */
    private boolean scanning = false;
    /**
     * Number of pairs spawned, counted in both modes.
     */
    public int moves = 0;
    /**
     * Tile strings built by snapshotBoard and written out by saveGame.
     */
    Vector boardSnapshot = null;
    /**
     * Tile strings read by loadGame and put back on the grid by restoreBoard.
     */
    Vector savedBoard = null;
    /**
     * Best score text shown by drawHighScore, which also measures its width.
     */
    public String highScore = null;
    public Image rankImage = null;
    public int rank;
    public String rankName = null;
    public String linkUrl = null;
    public boolean newTopScore = false;
    public String savedName = null;
    /**
     * Result and last group size of the most recent pair check, shown only in the debug overlay of
     * draw.
     */
    public boolean lastMatched = false;
    public int lastChainSize = 0;
    public boolean running = true;

    public GameBoard() {
        System.out.println("GameBoard.GameBoard()");
        // Play starts on the help screen (state -3), and prevState starts equal to it.
        state = -3;
        prevState = state;
        // The pair sits at columns 2 and 3 of row 0; the preview sits at x 123 and 139, y 12,
        // right of the playfield.
        pieceA.randomize(32, 0);
        pieceB.randomize(48, 0);
        spawnLeft.randomize(123, 12);
        spawnRight.randomize(139, 12);
        // Each cell gets its own Tile object, since landing and falling copy data into
        // tiles[col][row] with copyFrom.
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 8; row++) {
                occupied[col][row] = false;
                tiles[col][row] = new Tile();
            }
        }
        // Loads and cuts every sprite; a failing load is swallowed and leaves that image and the
        // later ones null.
        loadImages();
    }

    public final void releaseImages() {
        // Drops only the tile image array; timer, pointer and box images stay loaded.
        tileImages = null;
    }

    /**
     * Restores a new-game board but leaves state, tileCount and clearedCount as they are.
     */
    public final void reset() {
        System.out.println("GameBoard.reset()");
        newTopScore = false;
        pendingScore = 0;
        score = 0;
        moves = 0;
        lastScore = 0;
        comboCount = 0;
        comboHits = 0;
        showCombo = false;
        comboFlag = false;
        firstRun = true;
        menuY = 184;
        level = 1;
        animTick = 0;
        timeLeft = 300000;
        paused = false;
        pieceA.randomize(32, 0);
        pieceB.randomize(48, 0);
        spawnLeft.randomize(123, 12);
        spawnRight.randomize(139, 12);
        // Fresh Tile objects replace the old ones, so data left in freed cells does not reach the
        // new game.
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 8; row++) {
                occupied[col][row] = false;
                tiles[col][row] = new Tile();
            }
        }
    }

    public final void update() {
        System.out.println("GameBoard.checkBoard()");
        // It drops to 0 when any occupied tile is still
        // falling (state 0), and the step then waits for the next call.
        int allSettled = 1;
        // These end checks run before the switch on every call, so a timeout or an ended session
        // moves any state, pause included, to game over (7).
        if (timedMode && timeLeft <= 0) {
            state = 7;
        }
        if (isChallenge && session.ended) {
            state = 7;
        }
        System.out.println(state);
        switch (state) {
            case -1:
                // A false result means a top cell of column 2 or 3 is taken, which ends the game.
                if (!spawnPiece()) {
                    state = 7;
                    if (GameAudio.pendingSave) {
                        GameAudio.saveHFlag(false);
                    }
                    if (isChallenge) {
                        // rankCount is pre-incremented, so it must point at the last used slot
                        // before this line. A value of 100 lies above the 40 top of the bar
                        // ranges, so drawPlayers draws no bar for this player.
                        session.rankNames[++session.rankCount] = session.labels[session.myIndex];
                        session.rankPlayers[session.rankCount] = session.myIndex;
                        session.statuses[session.myIndex] = 100;
                        return;
                    }
                    return;
                }
                return;
            // State 2 follows a timer drop: checkForGaps lets the timers fall one row per call
            // without queuing them, and once nothing is falling advanceAndClear ticks every timer
            // and picks the next state.
            case 2:
                checkForGaps();
                for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < 8; row++) {
                        if (occupied[col][row] && tiles[col][row].step == 0) {
                            allSettled = 0;
                        }
                    }
                }
                if (allSettled != 0) {
                    advanceAndClear();
                    // Empties the list that advanceAndClear filled with timer positions.
                    gapTop = -1;
                }
                return;
            // State 3 follows a bomb drop: the bomb falls like the timers, but here checkForGaps
            // queues each cell that comes to rest.
            case 3:
                checkForGaps();
                for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < 8; row++) {
                        if (occupied[col][row] && tiles[col][row].step == 0) {
                            allSettled = 0;
                        }
                    }
                }
                if (allSettled != 0) {
                    try {
                        // advanceAndClear wipes gapList and refills it with timers that ran out,
                        // so the cells queued while the bomb fell are copied out first and put
                        // back after it. If nothing was queued, gapTop is -1 and the copy has
                        // length 0.
                        int[] snapshot = new int[gapTop + 1];
                        int top = gapTop;
                        for (int i = 0; i <= top; i++) {
                            snapshot[i] = gapList[i];
                        }

                        boolean cleared = advanceAndClear();
                        gapTop = top;
                        for (int i = 0; i <= top; i++) {
                            gapList[i] = snapshot[i];
                        }
                        if (gapTop > -1) {
                            // Only the restored cells are checked here; the timers that ran out
                            // were already checked inside advanceAndClear.
                            checkTiles(gapList, gapTop + 1);
                        }
                        // The last checkTiles call set state; this keeps state 4 when the timers
                        // alone cleared something.
                        if (cleared) {
                            state = 4;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            // State 4 waits while any tile is at step 2 or 3. Those steps advance only in draw, so
            // this state lasts as long as the explosion frames take.
            case 4:
                for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < 8; row++) {
                        if (tiles[col][row].step == 2 || tiles[col][row].step == 3) {
                            allSettled = 0;
                        }
                    }
                }
                if (allSettled != 0) {
                    state = 5;
                    initGapList();
                    return;
                }
                return;
            // State 5 lets tiles above freed cells fall, queuing each one as it comes to rest, and
            // moves to state 6 once none is falling.
            case 5:
                checkForGaps();
                for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < 8; row++) {
                        if (occupied[col][row] && tiles[col][row].step == 0) {
                            allSettled = 0;
                        }
                    }
                }
                if (allSettled != 0) {
                    state = 6;
                    return;
                }
                return;
            // State 6 checks the queued cells, so a fall that lines up a new group sets state 4
            // again and the chain goes on; otherwise state becomes -1.
            case 6:
                checkShift();
                return;
            default:
                return;
        }
    }

    /**
     * Returns false only when column 2 or 3 of row 0 is taken. Outside challenge mode it drops
     * timers from pickSpecial or the preview pair; in challenge mode it takes a queued stack entry
     * first, then a bomb for more than 3 cleared tiles, then the pair, and each branch sets the
     * state that handles it.
     */
    public final boolean spawnPiece() {
        System.out.println("GameBoard.addNew()");
        boolean added = false;
        pendingScore = clearedCount;
        // The check comes before scoring, so tiles cleared just before the board fills add no
        // points.
        if (occupied[2][0] || occupied[3][0]) {
            return added;
        }
        // Only clears above 3 score: 5 cleared tiles give 5 - 3 = 2 points, while 3 give none.
        if (pendingScore > 3) {
            score += (pendingScore - 3);
            pendingScore = 0;
        }
        if (lastScore != score) {
            scoreChanged = true;
            lastScore = score;
        }
        if (!isChallenge) {
            int timerCount;
            // pickSpecial returns a timer count. A non-zero result drops that many timers this
            // turn instead of a new pair, and clearedCount carries over unless it scored above.
            if ((timerCount = pickSpecial()) > 0) {
                if (clearedCount > 3) {
                    clearedCount = 0;
                }
                spawnTimers(timerCount);
                state = 2;
                added = true;
            } else {
                moves++;
                clearedCount = 0;
                comboCount = 0;
                // The preview becomes the pair at columns 2 and 3; step 0 marks both halves as
                // falling, which moveDown and the move methods require.
                pieceA.copyAt(spawnLeft, 32, 0);
                pieceB.copyAt(spawnRight, 48, 0);
                pieceB.step = 0;
                pieceA.step = 0;
                spawnLeft.randomize(123, 12);
                spawnRight.randomize(139, 12);
                added = true;
                state = 0;
            }
        } else if (session.stackTop > -1) {
            // Queued entries are taken from the top (stackTop counts down), before any bomb or
            // pair.
            spawnTimers(session.stack[session.stackTop].kind);
            // selected holds the owner of the entry, which drawPlayers frames in red.
            session.selected = session.stack[session.stackTop].owner;
            added = true;
            state = 2;
            session.stackTop--;
        } else if (clearedCount > 3) {
            // The count is at least 4 here and is clamped to 9. spawnBomb needs a free cell in row
            // 0, which the check on columns 2 and 3 above guarantees.
            if (clearedCount > 9) {
                clearedCount = 9;
            }
            spawnBomb(clearedCount);
            state = 3;
            // The list is emptied so state 3 queues only cells that settle after the bomb.
            initGapList();
            added = true;
            // Reset so the next spawn does not build another bomb from the same clears.
            clearedCount = 0;
        } else {
            moves++;
            comboCount = 0;
            clearedCount = 0;
            // No player is framed while a normal pair falls.
            session.selected = -1;
            pieceA.copyAt(spawnLeft, 32, 0);
            pieceB.copyAt(spawnRight, 48, 0);
            pieceB.step = 0;
            pieceA.step = 0;
            spawnLeft.randomize(123, 12);
            spawnRight.randomize(139, 12);
            added = true;
            state = 0;
        }
        return added;
    }

    /**
     * Swaps the two halves of the pair while both are still falling. A fresh Tile keeps pieceA's
     * data through copyFrom, then copyState moves pieceB into pieceA and the saved copy into
     * pieceB.
     */
    public final void swapTiles() {
        System.out.println("GameBoard.swapTiles()");
        if (pieceA.step != 0 || pieceB.step != 0) {
            return;
        }
        Tile temp;
        (temp = new Tile()).copyFrom(pieceA);
        pieceA.copyState(pieceB);
        pieceB.copyState(temp);
    }

    /**
     * Moves the falling pair down 12 pixels, half a cell, per call. When one half lands,
     * dropBottom slides the other straight down; on the call after both have landed, the timers
     * tick and the two cells are checked for matches.
     */
    public final void moveDown() {
        System.out.println("GameBoard.moveDown()");
        int ax = pieceA.posX / 16;
        int ay = pieceA.posY / 24;
        int bx = pieceB.posX / 16;
        int by = pieceB.posY / 24;
        int aDone = 0, bDone = 0;
        if (pieceA.step == 1 && pieceB.step == 1) {
            if (isChallenge) {
                // Each landed pair adds two to tileCount. Health is 40 minus 5 for every full 6
                // counted, and the division runs first: tileCount 13 gives 13 / 6 = 2, so 40 - 10
                // = 30.
                tileCount += 2;
                session.statuses[session.myIndex] = 40 - (tileCount / 6 * 5);
            }
            // scanning is off while the timers tick, so a match among them leaves comboFlag set
            // for the pair check to count, instead of adding a combo by itself.
            scanning = false;
            boolean cleared = advanceAndClear();
            // Positions are packed as row * 6 + column; a pair landing at columns 2 and 3 of row 7
            // gives 44 and 45.
            int[] coords = new int[]{ay * 6 + ax, by * 6 + bx};
            scanning = true;
            lastMatched = checkTiles(coords, coords.length);
            // The pair check set state last; this brings back state 4 when only the timers cleared
            // something.
            if (cleared) {
                state = 4;
            }
            return;
        }

        if (pieceA.step == 0) {
            // Only an aligned half can land: with posY a multiple of 24 it stops on row 7 or on a
            // taken cell below. Otherwise it keeps falling, as when posY is 36, halfway between
            // rows 1 and 2, and becomes 48.
            if (pieceA.posY % 24 == 0) {
                if (ay == 7) {
                    aDone = 1;
                } else if (occupied[ax][ay + 1]) {
                    aDone = 1;
                } else {
                    pieceA.posY += 12;
                }
            } else {
                pieceA.posY += 12;
            }
        }
        if (pieceB.step == 0) {
            if (pieceB.posY % 24 == 0) {
                if (by == 7) {
                    bDone = 1;
                } else if (occupied[bx][by + 1]) {
                    bDone = 1;
                } else {
                    pieceB.posY += 12;
                }
            } else {
                pieceB.posY += 12;
            }
        }
        // A half that lands is copied into its grid cell with step 1 and its cell is marked taken.
        if (aDone != 0 || bDone != 0) {
            if (aDone != 0) {
                pieceA.step = 1;
                occupied[ax][ay] = true;
                tiles[ax][ay].copyFrom(pieceA);
            }
            if (bDone != 0) {
                pieceB.step = 1;
                occupied[bx][by] = true;
                tiles[bx][by].copyFrom(pieceB);
            }
            // dropBottom slides the half that is still falling, so it does not keep dropping 12
            // pixels a call on its own.
            dropBottom();
        }
    }

    /**
     * Slides any still-falling piece directly down. The loop variable below walks rows from 7
     * up to just below the piece and keeps the first free cell it meets, which is the lowest. If
     * no cell below is free, the piece stays in state 0.
     */
    public final void dropBottom() {
        System.out.println("GameBoard.dropBottom()");
        int x, below = 0, foundRow = 0;
        int row, aslide = 0, bslide = 0;
        if (pieceA.step == 0) {
            x = pieceA.posX / 16;
            row = pieceA.posY / 24;
            // Example: a piece on row 1 in a column whose rows 5 to 7 are taken; rows 7, 6 and 5
            // are passed over and row 4 is the first free one, so the piece lands on row 4.
            for (below = 7; below > row; below--) {
                if (!occupied[x][below] && aslide == 0) {
                    aslide = 1;
                    foundRow = below;
                }
            }
            if (aslide != 0) {
                pieceA.posY = foundRow * 24;
                pieceA.step = 1;
                occupied[x][foundRow] = true;
                tiles[x][foundRow].copyFrom(pieceA);
            }
        }
        // Cleared so pieceB does not start from pieceA's row; bslide decides whether pieceB moves.
        foundRow = 0;
        if (pieceB.step == 0) {
            x = pieceB.posX / 16;
            row = pieceB.posY / 24;
            for (below = 7; below > row; below--) {
                if (!occupied[x][below] && bslide == 0) {
                    bslide = 1;
                    foundRow = below;
                }
            }
            if (bslide != 0) {
                pieceB.posY = foundRow * 24;
                pieceB.step = 1;
                occupied[x][foundRow] = true;
                tiles[x][foundRow].copyFrom(pieceB);
            }
        }
    }

    /**
     * Moves the pair one column left while both halves are falling. Only pieceA's path is tested,
     * since pieceB moves into the column pieceA leaves.
     */
    public final void moveLeft() {
        System.out.println("GameBoard.moveLeft()");
        int aLeft = 0, shiftCol;
        int col, row;
        if (pieceA.step != 0 || pieceB.step != 0) {
            return;
        }
        // posX is a multiple of 16, so posX > 2 means column 1 or more.
        if (pieceA.posX > 2) {
            col = pieceA.posX / 16;
            row = pieceA.posY / 24;
            shiftCol = col - 1;
            if (pieceA.posY % 24 == 0) {
                if (!occupied[shiftCol][row]) {
                    pieceA.posX -= 16;
                    aLeft = 1;
                }
            } else if (!occupied[shiftCol][(pieceA.posY - 12) / 24] && !occupied[shiftCol][(pieceA.posY + 12) / 24]) {
                pieceA.posX -= 16;
                aLeft = 1;
            }
        }
        if (aLeft != 0) {
            pieceB.posX -= 16;
        }
    }

    /**
     * Mirror of moveLeft, led by pieceB. posX < 80 keeps pieceB within column 4 before the move,
     * since 80 / 16 = 5 is the last column.
     */
    public final void moveRight() {
        System.out.println("GameBoard.moveRight()");
        int aRight = 0;
        if (pieceA.step == 0 && pieceB.step == 0) {
            if (pieceB.posX < 80) {
                int col = pieceB.posX / 16;
                int row = pieceB.posY / 24;
                int shiftCol = col + 1;
                if (pieceB.posY % 24 == 0) {
                    if (!occupied[shiftCol][row]) {
                        pieceB.posX += 16;
                        aRight = 1;
                    }
                } else if (!occupied[shiftCol][(pieceB.posY - 12) / 24] && !occupied[shiftCol][(pieceB.posY + 12) / 24]) {
                    pieceB.posX += 16;
                    aRight = 1;
                }
            }
            if (aRight != 0) {
                pieceA.posX += 16;
            }
        }
    }

    /**
     * Places up to count timer tiles in free cells of row 0, picking columns with
     * LicenseManager.randomInt(0, 6). Example: with 3 free cells and count 6, count becomes 3, so
     * each retry loop below still has a free cell to find.
     */
    public final void spawnTimers(int count) {
        System.out.println("GameBoard.generateTimers(int number)");
        int available = 0, col = 0;
        Tile timer = new Tile();
        for (int i = 0; i < 6; i++) {
            if (!occupied[i][0]) {
                available++;
            }
        }
        if (count > available) {
            count = available;
        }
        for (int t = 0; t < count; t++) {
            do {
                col = LicenseManager.randomInt(0, 6);
            } while (occupied[col][0]);
            occupied[col][0] = true;
            timer.initTimer(col * 16, 0);
            tiles[col][0].copyFrom(timer);
        }
        // In challenge mode each timer counts against this player's tiles.
        if (isChallenge) {
            tileCount += count;
        }
    }

    /**
     * Puts one tile built by initHidden with the clear count into a free cell of row 0; the retry
     * loop needs at least one free cell there.
     */
    public final void spawnBomb(int cleared) {
        System.out.println("GameBoard.generateMyBomb(int totalCleared)");
        int col = 0;
        Tile bomb = new Tile();
        do {
            col = LicenseManager.randomInt(0, 6);
        } while (occupied[col][0]);
        occupied[col][0] = true;
        bomb.initHidden(col * 16, 0, cleared);
        tiles[col][0].copyFrom(bomb);
        tileCount++;
    }

    /**
     * Returns six strings: the scores for places 1 to 3, then their names. A new store is filled
     * with the defaults, which become records 1 to 6 in add order; on any failure the defaults are
     * returned as they stand. Timed and normal modes keep separate stores.
     */
    public final String[] loadScores() {
        String[] defaultScores = new String[]{"100", "30", "5", "无", "无", "无"};
        RecordStore rs = null;
        try {
            if (timedMode) {
                rs = RecordStore.openRecordStore("TimeRecode", true);
            } else {
                rs = RecordStore.openRecordStore("ScoreRecode", true);
            }
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(LicenseManager.toUtfBytes(defaultScores[0]), 0, defaultScores[0].getBytes().length);
                rs.addRecord(LicenseManager.toUtfBytes(defaultScores[1]), 0, defaultScores[1].getBytes().length);
                rs.addRecord(LicenseManager.toUtfBytes(defaultScores[2]), 0, defaultScores[2].getBytes().length);
                rs.addRecord(LicenseManager.toUtfBytes(defaultScores[3]), 0,
                        LicenseManager.toUtfBytes(defaultScores[3]).length);
                rs.addRecord(LicenseManager.toUtfBytes(defaultScores[4]), 0,
                        LicenseManager.toUtfBytes(defaultScores[4]).length);
                rs.addRecord(LicenseManager.toUtfBytes(defaultScores[5]), 0,
                        LicenseManager.toUtfBytes(defaultScores[5]).length);
            } else {
                // Record ids start at 1, so index i reads record i + 1.
                for (int i = 0; i < 6; i++) {
                    defaultScores[i] = LicenseManager.decodeUtf(rs.getRecord(i + 1), 0, rs.getRecord(i + 1).length);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return defaultScores;
    }

    /**
     * Inserts score with newName into the three stored places, shifting lower entries down and
     * dropping the old third.
     */
    public final void recordScore(String newName) {
        String scoreStr = String.valueOf(score);
        // loadScores also creates the six records on first use, which setRecord in writeRecord
        // needs.
        String[] existing = loadScores();
        try {
            // Score and name move together: record k and record k + 3 belong to the same place.
            if (score > Integer.parseInt(existing[0])) {
                writeRecord(3, LicenseManager.toUtfBytes(existing[1]));
                writeRecord(2, LicenseManager.toUtfBytes(existing[0]));
                writeRecord(1, scoreStr.getBytes());
                writeRecord(6, LicenseManager.toUtfBytes(existing[4]));
                writeRecord(5, LicenseManager.toUtfBytes(existing[3]));
                writeRecord(4, LicenseManager.toUtfBytes(newName));
                // savedName and newTopScore are set only for a new top score.
                savedName = newName;
                newTopScore = true;
            } else if (score > Integer.parseInt(existing[1])) {
                writeRecord(3, LicenseManager.toUtfBytes(existing[1]));
                writeRecord(2, LicenseManager.toUtfBytes(scoreStr));
                writeRecord(6, LicenseManager.toUtfBytes(existing[4]));
                writeRecord(5, LicenseManager.toUtfBytes(newName));
            } else if (score > Integer.parseInt(existing[2])) {
                writeRecord(3, LicenseManager.toUtfBytes(scoreStr));
                writeRecord(6, LicenseManager.toUtfBytes(newName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces record rec in the store for the current mode. setRecord fails for a record that
     * does not exist, and any failure is dropped without notice.
     */
    public final void writeRecord(int rec, byte[] bytes) {
        RecordStore rs = null;
        try {
            if (timedMode) {
                rs = RecordStore.openRecordStore("TimeRecode", true);
            } else {
                rs = RecordStore.openRecordStore("ScoreRecode", true);
            }
            if (rs != null) {
                rs.setRecord(rec, bytes, 0, bytes.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * True when score beats any of the three stored scores; a score equal to the third is not
     * enough.
     */
    public final boolean isHighScore() {
        String[] scores = loadScores();
        boolean isHigh = false;
        if (score > Integer.parseInt(scores[0])) {
            isHigh = true;
        } else if (score > Integer.parseInt(scores[1])) {
            isHigh = true;
        } else if (score > Integer.parseInt(scores[2])) {
            isHigh = true;
        }
        return isHigh;
    }

    /**
     * Draws the screen for the current state, and in play also finishes explosions: every second
     * frame each marked tile moves from step 2 to 3 and then to 4, which frees its cell. Only the
     * playfield is cleared here; the side panel is not.
     */
    public final void draw(Graphics g) {

        System.out.println("GameBoard.draw(Graphics g)");
        g.setColor(0);
        g.fillRect(4, 0, 96, 192);
        switch (state) {
            // -2 slides both buttons down: menuY grows by 2 every second frame, so 184 to 208
            // takes 12 moves or 24 frames; then play starts in state -1 and menuY goes back to
            // 184.
            case -2:
                drawButton(g, 135, menuY, 3);
                drawButton(g, 0, menuY, 0);
                fullRedraw = true;
                if (menuY >= 208) {
                    state = -1;
                    animTick = 0;
                    menuY = 184;
                    return;
                } else {
                    if (++animTick % 2 == 0) {
                        menuY += 2;
                        animTick = 0;
                    }
                    return;
                }
            // -3 shows help page menuPage with back and start buttons; in challenge mode the break
            // leaves only the cleared playfield.
            case -3:
                if (isChallenge) {
                    break;
                }
                drawHelp(g, menuPage);
                drawButton(g, 135, menuY, 3);
                drawButton(g, 0, menuY, 0);
                fullRedraw = true;
                return;
            // 11 asks to quit in challenge or timed mode, with continue and quit buttons, and to
            // save otherwise, with save and quit buttons.
            case 11:
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(255, 255, 255);
                if (isChallenge || timedMode) {
                    g.drawString("退出游戏", 48, 96, Graphics.HCENTER | Graphics.TOP);
                    drawButton(g, 0, menuY, 1);
                    drawButton(g, 135, menuY, 2);
                } else {
                    g.drawString("保存游戏", 48, 96, Graphics.HCENTER | Graphics.TOP);
                    drawButton(g, 0, menuY, 5);
                    drawButton(g, 135, menuY, 6);
                }
                return;
            // 12 shows the upload question over the dimmed screen with back and confirm buttons.
            case 12:
                fullRedraw = true;
                drawBackdrop(g);
                drawButton(g, 135, menuY, 3);
                drawButton(g, 0, menuY, 7);
                drawGprsPrompt(g);
                return;
            // 20 shows the rank over the dimmed screen with two buttons at y 112.
            case 20:
                try {
                    fullRedraw = true;
                    drawBackdrop(g);
                    g.setColor(255, 255, 255);
                    g.drawString("您的全国排名是:", 64, 20, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xFFCC8809);
                    g.drawString(rank + " 位", 64, 42, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(255, 255, 255);
                    g.drawString("浏览全国排行榜请访问", 64, 65, Graphics.HCENTER | Graphics.TOP);
                    g.drawString("ranking.example", 64, 85, Graphics.HCENTER | Graphics.TOP);
                    drawButton(g, 0, 112, 1);
                    drawButton(g, 98, 112, 3);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            // 7 is game over; challenge mode draws the bars and the finishing order instead of the
            // text, with only a quit button at menuY.
            case 7:
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(255, 255, 255);
                if (!isChallenge) {
                    drawButton(g, 0, 184, 1);
                    drawButton(g, 135, 184, 2);
                }
                if (timedMode) {
                    g.drawString("游戏结束", 48, 96, Graphics.HCENTER | Graphics.TOP);
                    drawTimer(g);
                } else if (isChallenge) {
                    drawPlayers(g);
                    g.setColor(0xffffff);
                    int y = 10;
                    int place = 1;
                    // update adds to rankNames with a pre-incremented rankCount, so the latest
                    // entry has the highest index and is listed first: with count 3, rankNames[2]
                    // is place 1 and rankNames[0] place 3.
                    for (int i = session.count - 1; i >= 0; i--) {
                        g.drawString(place + ": " + session.rankNames[i], 10, y, Graphics.TOP | Graphics.LEFT);
                        y += 16;
                        place++;
                    }
                    drawButton(g, 135, menuY, 2);
                } else {
                    g.drawString("游戏结束", 48, 96, Graphics.HCENTER | Graphics.TOP);
                }
                return;
            // 8 is the pause screen with continue and quit buttons.
            case 8:
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(255, 255, 255);
                g.drawString("暂停", 48, 96, Graphics.HCENTER | Graphics.TOP);
                drawButton(g, 0, 184, 1);
                drawButton(g, 135, 184, 2);
                return;
            case 9:
                drawRankTable(g);
                return;
            case 10:
                drawMessage(g);
                return;
            // Every state not handled above, including -1 and 0 to 6, draws the grid by step:
            // steps 2 and 3 show the two explosion frames, step 4 is skipped and other steps draw
            // the tile.
            default:
                // animTick goes 1, 0, 1, 0, so the step changes below happen on every second
                // frame.
                if (++animTick % 2 == 0) {
                    animTick = 0;
                }
                for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < 8; row++) {
                        if (occupied[col][row]) {
                            // A marked tile shows the first explosion frame and moves to step 3 on
                            // the next frame where animTick is 0.
                            if (tiles[col][row].step == 2) {
                                if (animTick == 0) {
                                    tiles[col][row].step = 3;
                                }
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), used for
                                // every image in this loop.
                                g.drawImage(tileImages[39], tiles[col][row].posX + 4, tiles[col][row].posY, 20);
                            } else if (tiles[col][row].step == 3) {
                                // The cell is freed here in draw, not in the game logic.
                                // clearedCount and, in challenge mode, tileCount and the health
                                // value only change while draw keeps running.
                                if (animTick == 0) {
                                    tiles[col][row].step = 4;
                                    occupied[col][row] = false;
                                    clearedCount++;
                                    if (isChallenge) {
                                        tileCount--;
                                        session.statuses[session.myIndex] = 40 - (tileCount / 6 * 5);
                                        // At most five hand tiles are kept (indices 0..4). The
                                        // value is stored as value - 40 because drawBombBox draws
                                        // tileImages[40 + kind], which brings back the tile's own
                                        // image.
                                        if (tiles[col][row].flipped && session.handTop < 4) {
                                            session.hand[++session.handTop] = new TileSlot(
                                                    session.myIndex, tiles[col][row].value - 40, 1);
                                        }
                                    }
                                }
                                g.drawImage(tileImages[40], tiles[col][row].posX + 4, tiles[col][row].posY, 20);
                            } else if (tiles[col][row].step != 3 && tiles[col][row].step != 2 && tiles[col][row].step != 4) {
                                // Flipped tiles get a white card with a frame in their kind's
                                // colour and the image inset by one pixel; kinds 0 to 3 get green,
                                // red, blue and yellow, as the image sets do.
                                if (tiles[col][row].flipped) {
                                    g.setColor(0xffffff);
                                    g.fillRect(tiles[col][row].posX + 4, tiles[col][row].posY, 16, 24);
                                    switch (tiles[col][row].kind) {
                                        case 0:
                                            g.setColor(0xCC00);
                                            break;
                                        case 1:
                                            g.setColor(0xff0000);
                                            break;
                                        case 2:
                                            g.setColor(0x66ff);
                                            break;
                                        case 3:
                                            g.setColor(0xffcc00);
                                            break;
                                    }
                                    g.drawRect(tiles[col][row].posX + 4, tiles[col][row].posY, 15, 23);
                                    g.drawImage(tileImages[tiles[col][row].value],
                                            tiles[col][row].posX + 5, tiles[col][row].posY + 2, 20);
                                } else {
                                    // Kinds 0 to 4 are drawn from tileImages by value.
                                    if (tiles[col][row].kind == 2
                                            || tiles[col][row].kind == 1
                                            || tiles[col][row].kind == 0
                                            || tiles[col][row].kind == 3
                                            || tiles[col][row].kind == 4) {
                                        g.drawImage(tileImages[tiles[col][row].value], tiles[col][row].posX + 4,
                                                tiles[col][row].posY, 20);
                                    } else if (tiles[col][row].kind == 7
                                            || tiles[col][row].kind == 6
                                            || tiles[col][row].kind == 5
                                            || tiles[col][row].kind == 8) {
                                        // Kinds 5 to 8 are timers: a frame in the colours of kinds
                                        // 0 to 3 and the timerImages frame chosen by value.
                                        switch (tiles[col][row].kind) {
                                            case 5:
                                                g.setColor(0xCC00);
                                                break;
                                            case 6:
                                                g.setColor(0xff0000);
                                                break;
                                            case 7:
                                                g.setColor(0x66ff);
                                                break;
                                            case 8:
                                                g.setColor(0xffcc00);
                                                break;
                                        }
                                        g.drawRect(tiles[col][row].posX + 4, tiles[col][row].posY, 15, 23);
                                        g.drawImage(timerImages[tiles[col][row].value], tiles[col][row].posX + 5,
                                                tiles[col][row].posY + 2, 20);
                                    }
                                }
                            }
                        }
                    }
                }
                // Outside challenge mode the side panel shows the score and the preview; challenge
                // mode draws the preview 12 pixels left and 1 up, plus the player bars, hand box
                // and pointer.
                if (!isChallenge) {
                    drawScore(g);
                    g.drawImage(tileImages[spawnLeft.value], spawnLeft.posX, spawnLeft.posY, 20);
                    g.drawImage(tileImages[spawnRight.value], spawnRight.posX, spawnRight.posY, 20);
                } else {
                    g.drawImage(tileImages[spawnLeft.value], spawnLeft.posX - 12, spawnLeft.posY - 1, 20);
                    g.drawImage(tileImages[spawnRight.value], spawnRight.posX - 12, spawnRight.posY - 1, 20);
                    drawPlayers(g);
                    drawBombBox(g);
                    drawPointer(g);
                    if (paused) {
                        drawButton(g, 0, menuY, 1);
                        drawButton(g, 135, menuY, 2);
                    }
                }

                // The timer takes the place of the best score in timed mode; challenge mode shows
                // neither.
                if (timedMode) {
                    drawTimer(g);
                } else if (!isChallenge) {
                    drawHighScore(g);
                }
                drawLevel(g);
                // The pair is kept outside the grid until it lands, so it is drawn here only while
                // falling (state 0).
                if (state == 0) {
                    g.drawImage(tileImages[pieceA.value], pieceA.posX + 4, pieceA.posY, 20);
                    g.drawImage(tileImages[pieceB.value], pieceB.posX + 4, pieceB.posY, 20);
                }
                // The number shown is one less than the match count, so two matches in a row show
                // 1.
                if (comboHits > 1) {
                    // The game loop clears showCombo once the count has been shown.
                    showCombo = true;
                    if (showCombo) {
                        drawComboCount(g, comboHits - 1);
                        comboAnim++;
                    }
                }
                // 调试信息：最近一次检测结果和每格的类型
                g.setColor(0x000000);
                g.fillRect(300, 0, 40, 15);
                g.setColor(0XFFFF00);
                // setClip is not restored, so any later drawing on g uses this clip.
                g.setClip(200, 0, 176, 208);
                g.drawString(String.valueOf(lastMatched) + " " + lastChainSize, 300, 0, Graphics.TOP | Graphics.LEFT);
                for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < 8; row++) {
                        // Each cell's kind number at its grid place, 16 pixels per column and 24
                        // per row.
                        g.drawString(String.valueOf(tiles[col][row].kind), 200 + 10 + 16 * col, 5 + 24 * row, Graphics.TOP | Graphics.LEFT);
                    }
                }


        }
    }

    /**
     * Draws only when handTop has changed since the last call: the box image, then one image per
     * hand slot, 14 pixels apart.
     */
    public final void drawBombBox(Graphics g) {
        if (session.shownHandTop == session.handTop) {
            return;
        }
        session.shownHandTop = session.handTop;
        g.drawImage(bombBoxImage, 105, 45, Graphics.TOP | Graphics.LEFT);
        if (session.handTop > -1) {
            for (int i = 0; i <= session.handTop; i++) {
                g.drawImage(tileImages[40 + session.hand[i].kind], 105 + i * 14, 47, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Clears its own strip first, so it can be drawn every frame; star 48 shows once scoreChanged
     * is set, and 47 before.
     */
    private void drawScore(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.fillRect(108, 170, 62, 20);
        g.setColor(0xffff00);
        g.drawString("" + score, 132, 177, Graphics.TOP | Graphics.LEFT);
        if (!scoreChanged) {
            g.drawImage(tileImages[47], 109, 170, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(tileImages[48], 109, 170, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Level is shown with two digits, right-aligned at x 169: level 7 prints 07 and level 12
     * prints 12. Challenge and normal layouts place it differently.
     */
    private void drawLevel(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (isChallenge) {
            g.setColor(0, 0, 0);
            g.fillRect(153, 17, 16, 18);
            g.setColor(0xffff00);
            if (level < 10) {
                g.drawString("0" + level, 169, 19, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString("" + level, 169, 19, Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(154, 141, 18, 20);
            g.setColor(0xffff00);
            if (level < 10) {
                g.drawString("0" + level, 169, 144, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString("" + level, 169, 144, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    private void drawTimer(Graphics g) {
        StringBuffer time = new StringBuffer();
        // The cast applies to timeLeft before the divisions: 65000 ms gives 65 s, so min is 65 /
        // 60 = 1 and sec is 65 - 60 = 5, drawn as 01:05.
        int min = (int) timeLeft / 1000 / 60;
        int sec = (int) timeLeft / 1000 - min * 60;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (lastSeconds != sec) {
            if (min < 10) {
                time.append("0");
            }
            time.append(min + ":");
            if (sec < 10) {
                time.append("0");
            }
            time.append(sec);
            int strWidth = Font.getDefaultFont().stringWidth(time.toString());
            int strHeight = Font.getDefaultFont().getHeight();
            // Centres the framed box in a 52-pixel strip from x 110; three nested frames and a
            // black fill sit under the text.
            int x = 110 + (52 - (strWidth + 8)) / 2;
            g.setColor(0x122000);
            g.drawRect(x, 67, strWidth + 10, strHeight + 10);
            g.setColor(0x76ba89);
            g.drawRect(x + 1, 68, strWidth + 8, strHeight + 8);
            g.setColor(0x9BCFAD);
            g.drawRect(x + 2, 69, strWidth + 6, strHeight + 6);
            g.setColor(0x0);
            g.fillRect(x + 3, 70, strWidth + 5, strHeight + 5);
            g.setColor(0xffff00);
            g.drawString(time.toString(), x + 6, 73, Graphics.TOP | Graphics.LEFT);
        }
        // Stored even when nothing was drawn, so the box waits for the next change of second.
        lastSeconds = sec;
    }

    /**
     * Drawn at the top left over the playfield; hits is comboHits - 1 as passed by draw.
     */
    private void drawComboCount(Graphics g, int hits) {
        g.drawImage(tileImages[49], 4, 5, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("连     击", 30, 20, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("" + hits, 51, 31, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a 40×24 box with a one-pixel frame and the label for type. Types 2 and 6 share the
     * same text, and type 4 or any value without a case draws an empty box.
     */
    private void drawButton(Graphics g, int x, int y, int type) {
        g.setColor(0x3B6B00);
        g.drawRect(x - 1, y - 1, 41, 24);
        g.setColor(0x1D3302);
        g.fillRect(x, y, 40, 24);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (type) {
            case 0:
                g.drawString("开始", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawString("继续", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawString("退出", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.drawString("返回", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                g.drawString("保存", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                g.drawString("退出", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 7:
                g.drawString("确定", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 8:
                g.drawString("跳转", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Only players whose status differs from the starting one, or whose index equals selected,
     * are drawn. The selected player gets a red frame.
     */
    private void drawPlayers(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < session.count; i++) {
            if (session.statuses[i] != session.counters[i] || session.selected == i) {
                if (session.selected == i) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0, 0, 0);
                }
                // Each player row sits 20 pixels below the one before, starting at y 80.
                g.drawRoundRect(116, 80 + i * 20, 58, 22, 5, 16);
                g.setColor(255, 255, 255);
                g.fillRoundRect(117, 81 + i * 20, 56, 20, 4, 16);
                // Bar width is status / 5 * 7 with integer division: 40 fills the 56-pixel inside,
                // 30 gives 42 in green, 22 gives 28 in yellow, 12 gives 14 in red, and 0 or less
                // draws no bar.
                if (session.statuses[i] > 25 && session.statuses[i] <= 40) {
                    g.setColor(0, 255, 0);
                    g.fillRoundRect(117, 81 + i * 20, session.statuses[i] / 5 * 7, 20, 4, 16);
                } else if (session.statuses[i] > 20 && session.statuses[i] <= 25) {
                    g.setColor(255, 255, 0);
                    g.fillRoundRect(117, 81 + i * 20, session.statuses[i] / 5 * 7, 20, 4, 16);
                } else if (session.statuses[i] > 0 && session.statuses[i] <= 20) {
                    g.setColor(255, 0, 0);
                    g.fillRoundRect(117, 81 + i * 20, session.statuses[i] / 5 * 7, 20, 4, 16);
                }
                g.setColor(0, 0, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString(session.labels[i], 145, 98 + i * 20, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws only when cursor has changed; y 84 + cursor * 20 puts the pointer 4 pixels into the
     * frame of player row cursor in drawPlayers.
     */
    private void drawPointer(Graphics g) {
        if (session.shownCursor == session.cursor) {
            return;
        }
        session.shownCursor = session.cursor;
        g.drawImage(pointerBoxImage, 106, 76, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pointerImage, 106, 84 + session.cursor * 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Ticks every timer tile once and checks those that ran out, returning whether that cleared
     * anything. It always leaves a new state: -1 when no timer ran out, otherwise whatever
     * checkTiles sets.
     */
    private boolean advanceAndClear() {
        boolean cleared = false;
        for (int i = 0; i < 48; i++) {
            gapList[i] = -1;
        }
        gapTop = -1;
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 8; row++) {
                // Kinds 5 to 8 are timers; each landed drop (pair, timers or bomb) adds one to
                // every timer's value, which is also its frame in timerImages.
                if (occupied[col][row] && tiles[col][row].kind > 4 && tiles[col][row].kind < 9) {
                    tiles[col][row].value++;
                    // Once value passes 5, for example going from 5 to 6, advance is called and
                    // the cell is queued for a match check.
                    if (tiles[col][row].value > 5) {
                        tiles[col][row].advance();
                        gapList[++gapTop] = row * 6 + col;
                    }
                }
            }
        }
        if (gapTop > -1) {
            cleared = checkTiles(gapList, gapTop + 1);
        } else {
            // No timer ran out, so the turn ends and the next call of update spawns.
            state = -1;
        }
        return cleared;
    }

    /**
     * Runs the match check on the cells queued by checkForGaps in state 5; with none queued the
     * turn ends in state -1.
     */
    private void checkShift() {
        System.out.println("GameBoard.checkShift()");
        if (gapTop > -1) {
            checkTiles(gapList, gapTop + 1);
        } else {
            state = -1;
        }
    }

    // 从给定位置出发查找相连的同类麻将，三个以上则标记消除
    private boolean checkTiles(int[] positions, int count) {
        System.out.println("GameBoard.checkTiles(2)");
        int col, row, opCount = 0;
        boolean matched = false;
        int i, k, pos;
        boolean dupInPending, dupInCluster;

        boolean hitBomb = false;
        int activeKind;
        int targetKind = -1;

        // Each entry of positions is searched on its own, so a group reached from two starts is
        // found and marked twice; matched stays true once any group reaches three.
        for (i = 0; i < count; i++) {
            pendingTop = -1;
            clusterTop = -1;
            opCount++;
            // Both stacks are wiped before each start, so no cell from an earlier search counts as
            // already seen.
            for (int p = 0; p < 48; p++) {
                pendingList[p] = -1;
                clusterList[p] = -1;
                opCount++;
            }
            // Depth-first search: pendingList is the stack of cells still to visit and clusterList
            // the cells already taken. A cell is pushed only if it is in neither, so together they
            // never hold more than 48 positions.
            pendingList[++pendingTop] = positions[i];
            while (pendingTop > -1) {
                opCount++;
                clusterList[++clusterTop] = pendingList[pendingTop--];

                // Here col receives pos / 6, the grid row, and row receives pos % 6, the grid
                // column, so tiles[row][col] is the cell at pos and the four tests below look at
                // the cells above, below, right and left.
                col = clusterList[clusterTop] / 6;
                row = clusterList[clusterTop] % 6;
                // Only neighbours of the same kind are pushed, so the start cell's kind holds for
                // the whole group.
                if ((activeKind = tiles[row][col].kind) == 4) {
                    hitBomb = true;
                }

                dupInCluster = false;
                dupInPending = false;

                // A taken neighbour of the same kind is pushed only if it is in neither
                // clusterList nor pendingList; the same pattern repeats for each of the four
                // sides, here the cell above at pos - 6.
                if (col > 0) {
                    if (occupied[row][col - 1] && tiles[row][col - 1].kind == activeKind) {
                        pos = (col) * 6 + row - 6;
                        if (clusterTop > -1) {
                            for (k = 0; k <= clusterTop; k++) {
                                opCount++;
                                if (clusterList[k] == pos) {
                                    dupInCluster = true;
                                }
                            }
                        }

                        if (!dupInCluster) {
                            if (pendingTop > -1) {
                                for (k = 0; k <= pendingTop; k++) {
                                    opCount++;
                                    if (pendingList[k] == pos) {
                                        dupInPending = true;
                                    }
                                }
                            }
                            if (!dupInCluster && !dupInPending) {
                                pendingList[++pendingTop] = pos;
                            }
                        }
                    }
                }

                dupInCluster = false;
                dupInPending = false;

                if (col < 7) {
                    if (occupied[row][col + 1] && tiles[row][col + 1].kind == activeKind) {
                        pos = (col) * 6 + row + 6;
                        if (clusterTop > -1) {
                            for (k = 0; k <= clusterTop; k++) {
                                opCount++;
                                if (clusterList[k] == pos) {
                                    dupInCluster = true;
                                }
                            }
                        }

                        if (!dupInCluster) {
                            if (pendingTop > -1) {
                                for (k = 0; k <= pendingTop; k++) {
                                    opCount++;
                                    if (pendingList[k] == pos) {
                                        dupInPending = true;
                                    }
                                }
                            }
                            if (!dupInCluster && !dupInPending) {
                                pendingList[++pendingTop] = pos;
                            }
                        }
                    }
                }

                dupInCluster = false;
                dupInPending = false;

                if (row < 5) {
                    if (occupied[row + 1][col] && tiles[row + 1][col].kind == activeKind) {
                        pos = (col) * 6 + row + 1;
                        if (clusterTop > -1) {
                            for (k = 0; k <= clusterTop; k++) {
                                opCount++;
                                if (clusterList[k] == pos) {
                                    dupInCluster = true;
                                }
                            }
                        }
                        if (!dupInCluster) {
                            if (pendingTop > -1) {
                                for (k = 0; k <= pendingTop; k++) {
                                    opCount++;
                                    if (pendingList[k] == pos) {
                                        dupInPending = true;
                                    }
                                }
                            }
                            if (!dupInCluster && !dupInPending) {
                                pendingList[++pendingTop] = pos;
                            }
                        }
                    }
                }

                dupInCluster = false;
                dupInPending = false;

                if (row > 0) {
                    if (occupied[row - 1][col] && tiles[row - 1][col].kind == activeKind) {
                        pos = (col) * 6 + row - 1;
                        if (clusterTop > -1) {
                            for (k = 0; k <= clusterTop; k++) {
                                opCount++;
                                if (clusterList[k] == pos) {
                                    dupInCluster = true;
                                }
                            }
                        }
                        if (!dupInCluster) {
                            if (pendingTop > -1) {
                                for (k = 0; k <= pendingTop; k++) {
                                    opCount++;
                                    if (pendingList[k] == pos) {
                                        dupInPending = true;
                                    }
                                }
                            }
                            if (!dupInCluster && !dupInPending) {
                                pendingList[++pendingTop] = pos;
                            }
                        }
                    }
                }
            }

            // clusterTop is the last index, one less than the group size.
            lastChainSize = clusterTop;
            // Three touching tiles give clusterTop 2, the smallest group that clears; each of its
            // cells is set to step 2, and the position unpacks as column pos % 6 and row pos / 6.
            if (clusterTop > 1) {
                for (k = 0; k <= clusterTop; k++) {
                    opCount++;
                    tiles[clusterList[k] % 6][clusterList[k] / 6].step = 2;
                }
                matched = true;
                comboFlag = true;
            }
        }

        // A bomb (kind 4) goes off only if it is one of the start positions: it is marked, and if
        // the cell right below it is taken, every tile on the board of that cell's kind is marked
        // too. A bomb resting on a kind 2 tile marks all kind 2 tiles.
        if (hitBomb) {
            for (int b = 0; b < count; b++) {
                opCount++;
                targetKind = -1;
                col = positions[b] / 6;
                row = positions[b] % 6;
                if (tiles[row][col].kind == 4) {
                    tiles[row][col].step = 2;
                    // col holds the grid row, so a bomb on row 7 has nothing below and marks only
                    // itself, leaving matched false unless another group was found.
                    if (col < 7) {
                        if (occupied[row][col + 1]) {
                            targetKind = tiles[row][col + 1].kind;
                        }

                        if (targetKind != -1) {
                            matched = true;
                            for (int x = 0; x < 6; x++) {
                                opCount++;
                                for (int y = 0; y < 8; y++) {
                                    opCount++;
                                    if (occupied[x][y]) {
                                        if (tiles[x][y].kind == targetKind) {
                                            tiles[x][y].step = 2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            comboFlag = true;
        }

        // Combos count only while scanning is true; with scanning false comboFlag is kept, so a
        // match found then is counted by the next call made with scanning true.
        if (comboFlag & scanning) {
            comboCount++;
            comboFlag = false;
            comboHits = comboCount;
        }

        // The next step is chosen here also while draw shows the combo count.
        if (matched) {
            state = 4;
            // stop comes first so a sound still playing starts again for this match.
            if (soundEnabled) {
                sound.stop();
                playSound();
            }
        } else {
            state = -1;
        }
        // opCount only tallies loop passes of this search and is printed for debugging.
        System.out.println(opCount);
        return matched;
    }

    /**
     * Called on entering states 3 and 5, so only cells that come to rest afterwards are queued.
     */
    private void initGapList() {
        System.out.println("GameBoard.initGapList()");
        for (int i = 0; i < 48; i++) {
            gapList[i] = -1;
        }
        gapTop = -1;
    }

    /**
     * One step of falling for the whole grid, which also settles tiles that have stopped and
     * queues them outside state 2.
     */
    private void checkForGaps() {
        System.out.println("GameBoard.checkForGaps()");
        // Rows go from the bottom up, so a tile moved into row + 1 is not visited again in this
        // call; each call drops a floating stack one row, and update keeps calling until no taken
        // cell has step 0.
        for (int row = 7; row >= 0; row--) {
            for (int col = 0; col < 6; col++) {
                if (row < 7) {
                    // The flag moves down, posY is set to the lower row, the data is copied down
                    // and the lower copy gets step 0 so update waits for it; the upper Tile keeps
                    // its data but its cell is now free.
                    if (occupied[col][row] && !occupied[col][row + 1]) {
                        occupied[col][row] = false;
                        occupied[col][row + 1] = true;
                        tiles[col][row].posY = (row + 1) * 24;
                        tiles[col][row + 1].copyFrom(tiles[col][row]);
                        tiles[col][row + 1].step = 0;
                    } else {
                        // A tile resting on another that still had step 0 has just stopped
                        // falling; it gets step 1 and its position is queued, except in state 2,
                        // where advanceAndClear builds its own list.
                        if (occupied[col][row] && occupied[col][row + 1] && tiles[col][row].step == 0) {
                            tiles[col][row].step = 1;
                            if (state != 2) {
                                gapList[++gapTop] = row * 6 + col;
                            }
                        }
                    }
                } else if (tiles[col][row].step == 0) {
                    tiles[col][row].step = 1;
                    if (state != 2) {
                        gapList[++gapTop] = row * 6 + col;
                    }
                }
            }
        }
    }

    /**
     * Returns how many timer tiles to drop instead of the next pair: a roll of
     * LicenseManager.randomInt(0, 100) must exceed the level's threshold, and the count is fixed
     * or rolled again. Any level outside 1 to 16 returns 0, and spawnTimers cuts the count to the
     * free top cells.
     */
    private int pickSpecial() {
        int piece = 0;
        switch (level) {
            case 1:
                // Example: on level 1 a roll above 85 drops one timer; on level 5 a roll above 75
                // drops LicenseManager.randomInt(1, 3) timers.
                if (LicenseManager.randomInt(0, 100) > 85) {
                    piece = 1;
                }
                break;
            case 2:
                if (LicenseManager.randomInt(0, 100) > 94) {
                    piece = 6;
                }
                break;
            case 3:
                if (LicenseManager.randomInt(0, 100) > 75) {
                    piece = 1;
                }
                break;
            case 4:
                if (LicenseManager.randomInt(0, 100) > 93) {
                    piece = 6;
                }
                break;
            case 5:
                if (LicenseManager.randomInt(0, 100) > 75) {
                    piece = LicenseManager.randomInt(1, 3);
                }
                break;
            case 6:
                if (LicenseManager.randomInt(0, 100) > 93) {
                    piece = 5;
                }
                break;
            case 7:
                if (LicenseManager.randomInt(0, 100) > 70) {
                    piece = LicenseManager.randomInt(1, 3);
                }
                break;
            case 8:
                if (LicenseManager.randomInt(0, 100) > 91) {
                    piece = 4;
                }
                break;
            case 9:
                if (LicenseManager.randomInt(0, 100) > 70) {
                    piece = LicenseManager.randomInt(1, 4);
                }
                break;
            case 10:
                if (LicenseManager.randomInt(0, 100) > 89) {
                    piece = LicenseManager.randomInt(3, 5);
                }
                break;
            case 11:
                if (LicenseManager.randomInt(0, 100) > 70) {
                    piece = LicenseManager.randomInt(1, 4);
                }
                break;
            case 12:
                if (LicenseManager.randomInt(0, 100) > 89) {
                    piece = 6;
                }
                break;
            case 13:
                if (LicenseManager.randomInt(0, 100) > 65) {
                    piece = LicenseManager.randomInt(1, 6);
                }
                break;
            case 14:
                if (LicenseManager.randomInt(0, 100) > 65) {
                    piece = 6;
                }
                break;
            case 15:
                if (LicenseManager.randomInt(0, 100) > 60) {
                    piece = LicenseManager.randomInt(1, 7);
                }
                break;
            case 16:
                if (LicenseManager.randomInt(0, 100) > 50) {
                    piece = 6;
                }
                break;
        }
        return piece;
    }

    private void loadImages() {
        Image srcImg = null;
        int numImages = 0;
        // Any failing load ends the whole try, leaving that image and every later one null.
        try {
            for (int c = 0; c < 4; c++) {
                switch (c) {
                    case 0:
                        srcImg = Image.createImage("/green.png");
                        numImages = 9;
                        break;
                    case 1:
                        srcImg = Image.createImage("/red.png");
                        numImages = 9;
                        break;
                    case 2:
                        srcImg = Image.createImage("/blue.png");
                        numImages = 9;
                        break;
                    case 3:
                        srcImg = Image.createImage("/yellow.png");
                        numImages = 11;
                        break;
                }
                for (int i = 0; i < numImages; i++) {
                    // Frame i of a strip is cut by drawing the whole strip at x -16 * i into a
                    // blank 16×24 image; green frame 3 lands at index 3 and yellow frame 10 at 10
                    // + 9 * 3 = 37.
                    tileImages[i + 9 * c] = Image.createImage(16, 24);
                    tileImages[i + 9 * c].getGraphics().drawImage(srcImg, i * -16, 0, Graphics.TOP | Graphics.LEFT);
                }
            }

            tileImages[38] = Image.createImage("/color.png");

            // The two 16-pixel halves of one strip become explosion frames 39 and 40, which draw
            // shows for steps 2 and 3.
            srcImg = Image.createImage("/explode.png");
            tileImages[39] = Image.createImage(16, 24);
            tileImages[39].getGraphics().drawImage(srcImg, 0, 0, Graphics.TOP | Graphics.LEFT);
            tileImages[40] = Image.createImage(16, 24);
            tileImages[40].getGraphics().drawImage(srcImg, -16, 0, Graphics.TOP | Graphics.LEFT);

            int s = 1;
            // mybombs01 to mybombs06 fill indices 41 to 46, which drawBombBox reaches as 40 +
            // kind.
            for (int i = 41; i < 47; i++) {
                tileImages[i] = Image.createImage("/mybombs0" + s + ".png");
                s++;
            }
            srcImg = Image.createImage("/timernumbers.png");
            timerImages[0] = Image.createImage(14, 20);
            timerImages[0].getGraphics().drawImage(srcImg, 0, 0, Graphics.TOP | Graphics.LEFT);
            // timerImages[1] uses offset (1 - 1) * -14 = 0, so it holds the same first frame as
            // timerImages[0], and timerImages[5] takes the fifth frame at x -56.
            for (int i = 1; i < 6; i++) {
                timerImages[i] = Image.createImage(14, 20);
                timerImages[i].getGraphics().drawImage(srcImg, (i - 1) * -14, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Stars 47 and 48 serve drawScore and 49 the combo banner.
            tileImages[47] = Image.createImage("/star3.png");
            tileImages[48] = Image.createImage("/star2.png");
            tileImages[49] = Image.createImage("/combo.png");
            pointerImage = Image.createImage("/pointer.png");
            pointerBoxImage = Image.createImage("/pointerBox.png");
            bombBoxImage = Image.createImage("/bombBox.png");
        } catch (Exception e) {
        }
    }

    /**
     * message is drawn on a single line with no wrapping, under a back button at the bottom right.
     */
    private void drawMessage(Graphics g) {
        try {
            fullRedraw = true;
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 255, 255);
            g.drawString(message, 4, 14, Graphics.TOP | Graphics.LEFT);
            drawButton(g, 135, 184, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the scores again on every frame this screen is drawn.
     */
    private void drawRankTable(Graphics g) {
        try {
            String[] scores = loadScores();
            fullRedraw = true;
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 255, 255);
            g.drawString("排 行 榜", 42, 10, Graphics.TOP | Graphics.LEFT);
            g.drawString(" 1. ", 8, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString(" 2. ", 8, 60, Graphics.TOP | Graphics.LEFT);
            g.drawString(" 3. ", 8, 80, Graphics.TOP | Graphics.LEFT);
            // Scores (records 1 to 3) go at x 125 and names (records 4 to 6) at x 30, next to each
            // place number.
            g.drawString(scores[0], 125, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString(scores[1], 125, 60, Graphics.TOP | Graphics.LEFT);
            g.drawString(scores[2], 125, 80, Graphics.TOP | Graphics.LEFT);
            g.drawString(scores[3], 30, 40, Graphics.TOP | Graphics.LEFT);
            g.drawString(scores[4], 30, 60, Graphics.TOP | Graphics.LEFT);
            g.drawString(scores[5], 30, 80, Graphics.TOP | Graphics.LEFT);
            drawButton(g, 0, 184, 1);
            drawButton(g, 135, 184, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Covers the whole 176×208 screen with black at alpha 0xB2, about 70 percent opaque, so
     * earlier drawing shows through dimmed.
     */
    public final void drawBackdrop(Graphics g) {
        DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{0, 0, 176, 176}, 0, new int[]{0, 208, 208, 0}, 0, 4, 0xB2000000);
    }

    /**
     * page selects one of three help pages. The last argument of DirectGraphics.drawImage rotates
     * the pointer image by 0, 90, 180 or 270 degrees so it points in different directions.
     */
    public final void drawHelp(Graphics g, int page) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(new int[]{0, 0, 176, 176}, 0, new int[]{0, 208, 208, 0}, 0, 4, 0xB2000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        // Page 0 draws no top pointer and page 2 no bottom pointer, while page 1 draws both; any
        // other page draws only the dimmed screen.
        switch (page) {
            case 0:
                g.drawString("           游戏规则", 10, 15, Graphics.TOP | Graphics.LEFT);
                g.drawString("    三个或三个以", 20, 35, Graphics.TOP | Graphics.LEFT);
                g.drawString("上同类型的麻将", 20, 55, Graphics.TOP | Graphics.LEFT);
                g.drawString("落在一起就会消", 20, 75, Graphics.TOP | Graphics.LEFT);
                g.drawString("去.", 20, 95, Graphics.TOP | Graphics.LEFT);
                dg.drawImage(pointerImage, 48, 115, Graphics.TOP | Graphics.LEFT, 270);
                break;
            case 1:
                dg.drawImage(pointerImage, 48, 5, Graphics.TOP | Graphics.LEFT, 90);
                g.drawString("           得分规则", 10, 15, Graphics.TOP | Graphics.LEFT);
                g.drawString("    得到一个五角", 20, 35, Graphics.TOP | Graphics.LEFT);
                g.drawString("星必须一次性消", 20, 55, Graphics.TOP | Graphics.LEFT);
                g.drawString("去三个以上的麻", 20, 75, Graphics.TOP | Graphics.LEFT);
                g.drawString("将.", 20, 95, Graphics.TOP | Graphics.LEFT);
                dg.drawImage(pointerImage, 48, 115, Graphics.TOP | Graphics.LEFT, 270);
                break;
            case 2:
                dg.drawImage(pointerImage, 48, 5, Graphics.TOP | Graphics.LEFT, 90);
                g.drawString("           按键设定", 10, 15, Graphics.TOP | Graphics.LEFT);
                dg.drawImage(pointerImage, 16, 37, Graphics.TOP | Graphics.LEFT, 90);
                g.drawString("/2键--快速下落.", 26, 35, Graphics.TOP | Graphics.LEFT);
                dg.drawImage(pointerImage, 16, 57, Graphics.TOP | Graphics.LEFT, 180);
                g.drawString("/4键--向左移动.", 26, 55, Graphics.TOP | Graphics.LEFT);
                dg.drawImage(pointerImage, 18, 76, Graphics.TOP | Graphics.LEFT, 0);
                g.drawString("/6键--向右移动.", 26, 75, Graphics.TOP | Graphics.LEFT);
                dg.drawImage(pointerImage, 16, 97, Graphics.TOP | Graphics.LEFT, 270);
                g.drawString("/8键--向下移动.", 26, 95, Graphics.TOP | Graphics.LEFT);
                g.drawString("  5键--交换麻将.", 25, 115, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Plays the sound once at gain 255, the top of the Sound gain range.
     */
    public final void playSound() {
        sound.setGain(255);
        sound.play(1);
    }

    /**
     * Record layout: 1 is level, 2 is score, 3..50 hold one tile string per occupied cell from
     * snapshotBoard, and the rest are padded with "1" so there are always 50 records.
     * snapshotBoard must have filled boardSnapshot first; otherwise the exception is swallowed and
     * nothing after that point is written.
     */
    public final void saveGame() {
        RecordStore rs = null;
        int i;
        try {
            rs = RecordStore.openRecordStore("SaveRecode", true);
            // loadGame keeps only strings longer than two characters, so the "1" padding is
            // skipped when the game is read back.
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(LicenseManager.toUtfBytes(String.valueOf(level)), 0, LicenseManager.toUtfBytes(String.valueOf(level)).length);
                rs.addRecord(LicenseManager.toUtfBytes(String.valueOf(score)), 0, LicenseManager.toUtfBytes(String.valueOf(score)).length);
                for (i = 0; i < boardSnapshot.size(); i++) {
                    rs.addRecord(LicenseManager.toUtfBytes(boardSnapshot.elementAt(i).toString()), 0, LicenseManager.toUtfBytes(boardSnapshot.elementAt(i).toString()).length);
                }
                for (i = 0; i < 48 - boardSnapshot.size(); i++) {
                    rs.addRecord(LicenseManager.toUtfBytes("1"), 0, LicenseManager.toUtfBytes("1").length);
                }
            } else {
                rs.setRecord(1, LicenseManager.toUtfBytes(String.valueOf(level)), 0, LicenseManager.toUtfBytes(String.valueOf(level)).length);
                rs.setRecord(2, LicenseManager.toUtfBytes(String.valueOf(score)), 0, LicenseManager.toUtfBytes(String.valueOf(score)).length);
                for (i = 0; i < boardSnapshot.size(); i++) {
                    rs.setRecord(3 + i, LicenseManager.toUtfBytes(boardSnapshot.elementAt(i).toString()), 0, LicenseManager.toUtfBytes(boardSnapshot.elementAt(i).toString()).length);
                }
                // Padding runs from the first record after the tile strings up to 50; with 10
                // tiles that is records 13 to 50.
                for (i = boardSnapshot.size() + 3; i < 51; i++) {
                    rs.setRecord(i, LicenseManager.toUtfBytes("1"), 0, LicenseManager.toUtfBytes("1").length);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the layout saveGame writes into level, score and savedBoard; restoreBoard then puts
     * savedBoard on the grid.
     */
    public final void loadGame() {
        RecordStore rs = null;
        String temp = null;
        savedBoard = new Vector<>();
        try {
            rs = RecordStore.openRecordStore("SaveRecode", true);
            // level and score are set as soon as each parses, so a later failure leaves them
            // changed.
            level = Integer.parseInt(LicenseManager.decodeUtf(rs.getRecord(1), 0, rs.getRecord(1).length));
            score = Integer.parseInt(LicenseManager.decodeUtf(rs.getRecord(2), 0, rs.getRecord(2).length));
            for (int i = 3; i < 51; i++) {
                temp = LicenseManager.decodeUtf(rs.getRecord(i), 0, rs.getRecord(i).length);
                // Tile strings are six characters and the padding one, so this keeps only tiles.
                if (temp.length() > 2) {
                    savedBoard.addElement(temp);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // If openRecordStore itself failed, rs is null and the inner catch absorbs that too.
            try {
                rs.closeRecordStore();
            } catch (Exception ce) {
            }
        }
    }

    /**
     * Parses each six-character string by fixed places: "271121" gives column 2, row 7, kind 1,
     * value 12 and step 1, with posX 32 and posY 168. Only listed cells are touched, and a parse
     * error stops the loop with the earlier cells already set.
     */
    public final void restoreBoard() {
        int tx, ty;
        String temp = null;
        try {
            for (int i = 0; i < savedBoard.size(); i++) {
                temp = savedBoard.elementAt(i).toString();
                tx = Integer.parseInt(temp.substring(0, 1));
                ty = Integer.parseInt(temp.substring(1, 2));
                occupied[tx][ty] = true;
                tiles[tx][ty].posX = tx * 16;
                tiles[tx][ty].posY = ty * 24;
                tiles[tx][ty].kind = Integer.parseInt(temp.substring(2, 3));
                tiles[tx][ty].value = Integer.parseInt(temp.substring(3, 5));
                tiles[tx][ty].step = Integer.parseInt(temp.substring(5, 6));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds one string per taken cell, walking columns then rows, for saveGame.
     */
    public final void snapshotBoard() {
        try {
            boardSnapshot = new Vector<>();
            StringBuffer sb = null;
            for (int c = 0; c < 6; c++) {
                for (int r = 0; r < 8; r++) {
                    if (occupied[c][r]) {
                        // 每格记为：列、行、类型、两位图片号、状态
                        sb = new StringBuffer();
                        sb.append(c).append(r).append(tiles[c][r].kind);
                        // value is padded to two digits so every string has six characters and
                        // restoreBoard can cut at fixed places: value 7 is written as 07.
                        if (tiles[c][r].value < 10) {
                            sb.append(0).append(tiles[c][r].value);
                        } else {
                            sb.append(tiles[c][r].value);
                        }
                        sb.append(tiles[c][r].step);
                        boardSnapshot.addElement(sb);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Always reads the normal-mode store, whatever timedMode is, and returns "100" when the store
     * is empty or fails.
     */
    public final String loadHighScore() {
        String temp = "100";
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("ScoreRecode", true);
            // Only the empty-store case writes the highScore field; otherwise the field is left as
            // it was and the value is only returned.
            if (rs.getNumRecords() <= 0) {
                highScore = "100";
            } else {
                temp = LicenseManager.decodeUtf(rs.getRecord(1), 0, rs.getRecord(1).length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return temp;
    }

    /**
     * Same framed box as drawTimer, centred in a 52-pixel strip from x 114, with its label 14
     * pixels left of the box at y 60.
     */
    public final void drawHighScore(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int strWidth = Font.getDefaultFont().stringWidth(highScore);
        int strHeight = Font.getDefaultFont().getHeight();
        int x = 114 + (52 - (strWidth + 8)) / 2;
        g.setColor(255, 255, 255);
        g.drawString("最高分：", x - 14, 60, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x122000);
        g.drawRect(x, 77, strWidth + 10, strHeight + 10);
        g.setColor(0x76ba89);
        g.drawRect(x + 1, 78, strWidth + 8, strHeight + 8);
        g.setColor(0x9BCFAD);
        g.drawRect(x + 2, 79, strWidth + 6, strHeight + 6);
        g.setColor(0x0);
        g.fillRect(x + 3, 80, strWidth + 5, strHeight + 5);
        g.setColor(0xffff00);
        g.drawString(highScore, x + 6, 83, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds the single Sound that checkTiles stops and plays again on each match, from a fixed
     * byte array in the format given by the second argument.
     */
    public final void initSound() {
        byte[] data = {0x02, 0x4A, 0x3A, 0x69, (byte) 0x8C, (byte) 0xE9, 0x71, (byte) 0x99, (byte) 0xBD,
                (byte) 0xC9, (byte) 0xD5, (byte) 0xB5, (byte) 0xB9, (byte) 0xBC, 0x04, 0x00,
                0x10, (byte) 0xD9, 0x65, 0x13, (byte) 0x82, 0x4C, 0x40, (byte) 0x8C, 0x09,
                (byte) 0xC4, 0x00};
        sound = new Sound(data, 0x0001);
    }

    /**
     * Text only; case 12 of draw adds the dimmed backdrop and the two buttons.
     */
    private void drawGprsPrompt(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.drawString("发送最高分到服务器", 10, 10, Graphics.TOP | Graphics.LEFT);
        g.drawString("需要手机开通GPRS服", 10, 30, Graphics.TOP | Graphics.LEFT);
        g.drawString("务才能使用这项功能。", 10, 50, Graphics.TOP | Graphics.LEFT);
        g.drawString("是否进行发送。", 10, 70, Graphics.TOP | Graphics.LEFT);
    }
}
