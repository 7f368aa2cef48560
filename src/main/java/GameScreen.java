/*
 * Runs the full-screen lobby of a MIDP game as a state machine, where the int state picks what
 * paint draws and how keyPressed and commandAction react. Actions that need data store a numeric
 * code in midlet.gameState.state, switch to STATE_CONNECTING and start a worker thread whose run
 * loop repaints about every 30 ms to animate a progress row. Results return through the public
 * onLoginResult, onRoomResponse, onRoomListResponse, onRankResponse and onTournamentResponse
 * methods, which stop that thread, store the data and pick the next state. Fields such as
 * roomPage, cursor, numRooms and rankData are shared by the room, ranking and tournament screens,
 * so their meaning depends on state. The main menu repaints only the cells that changed, guided by
 * mainRedraw, menuRedraw, prevCursor and inputReady.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Canvas implements CommandListener, Runnable {

    // --- menu states ---
    private static final int STATE_ERROR_TOUCH = -1;
    /**
     * Values of state; the constructor starts at STATE_HELP (0), and nothing in this class assigns
     * STATE_NOTICE, so it must be set from outside before the notice form's commands are acted on.
     */
    private static final int STATE_HELP = 0;
    private static final int STATE_PLAYER_NAME = 1;
    private static final int STATE_NAME_INPUT = 2;
    private static final int STATE_MAIN_MENU = 3;
    private static final int STATE_ROOM_NAME_INPUT = 4;
    private static final int STATE_ROOM_LIST = 6;
    private static final int STATE_ROOM_INFO = 7;
    private static final int STATE_CONNECTING = 8;
    private static final int STATE_RANKING_MENU = 9;
    private static final int STATE_TOURNAMENT_MENU = 10;
    /**
     * Shares the value 11 with REQUEST_TOURNAMENT, but the two are separate: this one is a screen
     * state, REQUEST_TOURNAMENT is a request code written to gameState.state.
     */
    private static final int STATE_TIMEOUT = 11;
    private static final int STATE_JOIN_REFUSED = 12;
    private static final int STATE_NOTICE = 13;
    private static final int STATE_BROWSE_CONFIRM = 14;

    /**
     * The owning midlet; it supplies the shared gameState, the background image, showMenu,
     * startMatch and platformRequest that the handlers call.
     */
    private final MahjonggDrop midlet;
    /**
     * Rebuilt each time a text entry is opened, so commandAction always reads whichever entry is
     * currently on the display.
     */
    private TextBox inputBox;

    // sub-menu state
    public int state;
    /**
     * Row selected on the ranking menu, kept in 0..3 by wrap-around in keyPressed; paint places
     * the pointer at y = 72 + rankingPage * 20.
     */
    public int rankingPage;
    /**
     * Tells onTournamentResponse what the pending reply is: activateMenuItem sets 0 for current, 1
     * for the upcoming list, 2 for details, 3 for a new registration and 4 for an update.
     */
    public int tournamentRequest;
    /**
     * Selected row on tournament pages 0 and 4 (wraps within 0..2) and on page 2 (wraps within
     * 0..numRooms-1); pages 5 and 6 use cursor.
     */
    public int tournamentCursor;
    /**
     * Main-menu cell that held the highlight before the last move; paint uses it to clip and
     * repaint that cell so its old frame disappears.
     */
    public int prevCursor = 0;
    /**
     * When true, the next main-menu paint draws all five lobby cells and then clears the flag;
     * when false, only the prevCursor and cursor cells are redrawn.
     */
    public boolean menuRedraw = true;
    /**
     * When true, the next paint of the main menu or connecting screen draws the whole background
     * first; paint clears it afterwards and sets it again whenever another state is painted.
     */
    public boolean mainRedraw = true;
    /**
     * Set alongside the other redraw flags on most transitions; paint only clears it while
     * connecting and nothing else reads it.
     */
    public boolean infoRedraw = true;
    /**
     * Help page index, limited to 0 and 1 by the key handler.
     */
    public int helpPage = 0;
    /**
     * Form built by showBrowseForm; commandAction drops the reference once one of its commands has
     * been handled.
     */
    public Form noticeForm = null;
    /**
     * Only added to the notice form when wapUrl is non-empty, so commandAction can tell its
     * browse choice apart from the normal back command.
     */
    private Command wapBrowseCmd = null;

    // notices
    public String playerName = "";
    /**
     * Checked for being non-empty before showBrowseForm appends text, although the appended text
     * is read from midlet.titleScreen.
     */
    public String noticeText = null;
    /**
     * Passed to midlet.platformRequest when the left soft key is pressed in STATE_BROWSE_CONFIRM, and
     * decides whether the notice form gets the browse command.
     */
    public String wapUrl = null;

    // UI
    public int cursor;
    /**
     * Stays -1 until the first connecting frame is painted; after that it counts 1..6 to step the
     * connecting animation.
     */
    private int frameCounter = -1;
    /**
     * Text drawn by paint in STATE_ERROR_TOUCH, written by every failure branch before it switches
     * to that state.
     */
    public String statusMessage = "";
    /**
     * MIDP constants: system face, plain style, small size; also measures the email text so it can
     * be cut to fit.
     */
    private final Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * System face, bold style, medium size; used for the headline on the registration result page.
     */
    private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Starts on the help screen in full-screen mode and loads the five lobby images plus the
     * pointer image; a missing pointer image is only printed, leaving pointerImage null.
     */
    public GameScreen(MahjonggDrop mjg) {
        midlet = mjg;
        // STATE_HELP is the first screen shown.
        state = STATE_HELP;
        setFullScreenMode(true);
        try {
            loadLobbyImages();
            // The lobby images load first and handle their own IOException, so only a failure here
            // reaches the catch below.
            pointerImage = Image.createImage("/pointer.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Each image is loaded in turn; an IOException stops the remaining loads and leaves those
     * slots null, which the lobby drawing later meets inside its try blocks.
     */
    public final void loadLobbyImages() {
        try {
            lobbyImages[0] = Image.createImage("/lobby01.png");
            lobbyImages[1] = Image.createImage("/lobby02.png");
            lobbyImages[2] = Image.createImage("/lobby03.png");
            lobbyImages[3] = Image.createImage("/lobby04.png");
            lobbyImages[4] = Image.createImage("/lobby05.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a key on the canvas according to state; soft keys arrive as -6/-7 or 21/22 and the
     * other pairs (-1/50, -2/56, -3/52, -4/54, -5/53) are treated as equivalents. Every path ends
     * with repaint so the new state shows at once.
     */
    public final void keyPressed(int keyCode) {
        getGameAction(keyCode);
        switch (state) {
            // Only the right soft key leaves the error screen: all redraw flags and both cursors
            // are reset so the next main-menu paint is complete, and control passes to
            // midlet.showMenu(false).
            case STATE_ERROR_TOUCH:
                switch (keyCode) {
                    case -7:    // right soft key
                    case 22:
                        mainRedraw = true;
                        infoRedraw = true;
                        menuRedraw = true;
                        cursor = 0;
                        prevCursor = 0;
                        // Leaves this canvas; the reset above ensures a later return starts from a
                        // full redraw with the first cell selected.
                        midlet.showMenu(false);
                        break;
                }
                break;

            // Help screen: the right soft key leaves, the left soft key moves on to the player
            // name screen, and -2/-1 page between help pages 0 and 1.
            case STATE_HELP:
                switch (keyCode) {
                    case -7:    // right soft key
                    case 22:
                        midlet.gameState.running = false;
                        mainRedraw = true;
                        infoRedraw = true;
                        menuRedraw = true;
                        cursor = 0;
                        prevCursor = 0;
                        midlet.showMenu(false);
                        break;

                    case -6:    // left soft key
                    // Before showing the name screen the saved names are loaded so the field is
                    // pre-filled; cursor ends at 1 only when a stored display name exists, placing
                    // the pointer on the line that connects.
                    case 21:
                        // show player name
                        cursor = 0;
                        state = STATE_PLAYER_NAME;

                        // Opening with create=true makes a fresh empty store on first run, which
                        // the record count check below treats as no saved player.
                        RecordStore rs = null;
                        try {
                            rs = RecordStore.openRecordStore("MDB_RSTORE_MULTI", true);

                            // An empty store leaves playerName as it was and the pointer on the
                            // name field.
                            if (rs.getNumRecords() == 0) {
                                cursor = 0;
                            } else {
                                // Read first record
                                byte[] input = rs.getRecord(1);
                                // Record 1 holds the name as known on the server, turned into a
                                // String with the platform's default encoding.
                                playerNameOnServer = new String(input);
                                input = rs.getRecord(2);
                                if (input.length > 0) {
                                    // Record 2 holds the display name, decoded by
                                    // LicenseManager.decodeUtf; an empty record means no name and
                                    // leaves the pointer on the field.
                                    playerName = LicenseManager.decodeUtf(input, 0, input.length);
                                    cursor = 1;
                                } else {
                                    playerName = "";
                                    cursor = 0;
                                }
                            }
                            rs.closeRecordStore();
                        } catch (RecordStoreException rse) {
                            try {
                                rs.closeRecordStore();
                            } catch (Exception e) {
                            }
                        }
                        break;

                    // Raises the help page but never above 1; -1 below lowers it but never below
                    // 0.
                    case -2:
                        if (helpPage < 1) {
                            helpPage++;
                        }
                        break;

                    case -1:
                        if (helpPage > 0) {
                            helpPage--;
                        }
                        break;
                }
                break;

            // Player name screen: cursor 0 is the name field and cursor 1 the line below it that
            // starts the login request.
            case STATE_PLAYER_NAME:
                switch (keyCode) {
                    case -7:    // right soft key
                    case 22:
                        mainRedraw = true;
                        infoRedraw = true;
                        menuRedraw = true;
                        cursor = 0;
                        prevCursor = 0;
                        state = STATE_HELP;
                        break;

                    case -6:    // left soft key
                    case 21:
                        // On the field, opens a text box limited to 4 characters; on the second
                        // line, starts the connecting animation and posts request code 2, whose
                        // result comes back through onLoginResult.
                        if (cursor == 0) {
                            state = STATE_NAME_INPUT;
                            // Built with TextField.ANY here, as the -5/53 path below builds it.
                            inputBox = new TextBox("\u8bf7\u8f93\u5165\u59d3\u540d:", playerName, 4, TextField.ANY);
                            inputBox.addCommand(okCommand);
                            inputBox.addCommand(backCommand);
                            inputBox.setCommandListener(this);
                            Display.getDisplay(midlet).setCurrent(inputBox);
                        } else {
                            // The thread is started before state changes so connecting frames
                            // begin on the next repaint.
                            startRedrawThread();
                            state = STATE_CONNECTING;
                            midlet.gameState.state = 2;
                        }
                        break;
                }
                // A second switch on the same key; its cases do not overlap the soft-key cases
                // above, so no key is handled twice.
                switch (keyCode) {
                    case -5:
                    case 53:
                        if (cursor == 0) {
                            state = STATE_NAME_INPUT;
                            // Same action as the left soft key above.
                            inputBox = new TextBox("\u8bf7\u8f93\u5165\u59d3\u540d:", playerName, 4, TextField.ANY);
                            inputBox.addCommand(okCommand);
                            inputBox.addCommand(backCommand);
                            inputBox.setCommandListener(this);
                            Display.getDisplay(midlet).setCurrent(inputBox);
                        } else {
                            startRedrawThread();
                            state = STATE_CONNECTING;
                            midlet.gameState.state = 2;
                        }
                        break;

                    // Moving down or up toggles between the two lines, but cursor can only reach 1
                    // when playerName is non-empty, so login cannot start without a name.
                    case -2:
                    case 56:
                        if (cursor == 0 && playerName.compareTo("") != 0) {
                            cursor = 1;
                        } else if (cursor == 1) {
                            cursor = 0;
                        }
                        break;

                    case -1:
                    case 50:
                        if (cursor == 1) {
                            cursor = 0;
                        } else if (cursor == 0 && playerName.compareTo("") != 0) {
                            cursor = 1;
                        }
                        break;
                }
                break;

            // Main menu: five cells in two columns, cursor 0 at (0,0), 1 at (88,0), 2 at (0,68), 3
            // at (88,68) and 4 at (88,136), each 88 by 68, as set by the clip rectangles in paint.
            case STATE_MAIN_MENU:
                switch (keyCode) {
                    case -7:
                    case 22:
                    case -6:
                    case 21:
                        // Both soft keys enter this block but only the left one acts on the
                        // selected cell; the right one only reaches the full-redraw reset below.
                        if (keyCode == -6 || keyCode == 21) {
                            // Clearing roomInfoShown makes the next onRoomResponse switch to the room
                            // info screen and stop the connecting thread.
                            roomInfoShown = false;
                            switch (cursor) {
                                case 0:
                                    mainRedraw = true;
                                    openRoomNameInput();
                                    break;

                                case 1:
                                    mainRedraw = true;
                                    startRedrawThread();
                                    state = STATE_CONNECTING;
                                    midlet.gameState.state = 6;
                                    roomPage = 1;
                                    break;

                                case 2:
                                    // The ranking and tournament menus reuse roomPage as their
                                    // page number, so it is set to 0 to open them on their
                                    // top-level list.
                                    state = STATE_RANKING_MENU;
                                    rankingPage = 0;
                                    cursor = 2;
                                    roomPage = 0;
                                    break;

                                case 3:
                                    state = STATE_TOURNAMENT_MENU;
                                    tournamentCursor = 0;
                                    cursor = 3;
                                    roomPage = 0;
                                    break;

                                case 4:
                                    mainRedraw = true;
                                    startRedrawThread();
                                    state = STATE_CONNECTING;
                                    midlet.gameState.state = 25;
                                    break;
                            }
                        }
                        // the menu has not been fully repainted yet: force a full redraw
                        if (state == STATE_MAIN_MENU && !menuRedraw && !mainRedraw) {
                            mainRedraw = true;
                            infoRedraw = true;
                            menuRedraw = true;
                            cursor = 0;
                            prevCursor = 0;
                        }
                        break;
                }
                // Navigation is accepted only once per painted main-menu frame; paint sets
                // inputReady after drawing and this block clears it. If a second key arrived
                // before the repaint, prevCursor would be overwritten and the old highlight would
                // never be erased.
                if (inputReady) {
                    switch (keyCode) {
                        case -5:
                        case 53:
                            roomInfoShown = false;
                            switch (cursor) {
                                case 0:
                                    openRoomNameInput();
                                    break;
                                case 1:
                                    mainRedraw = true;
                                    startRedrawThread();
                                    state = STATE_CONNECTING;
                                    midlet.gameState.state = 6;
                                    roomPage = 1;
                                    break;
                                case 2:
                                    state = STATE_RANKING_MENU;
                                    rankingPage = 0;
                                    cursor = 2;
                                    roomPage = 0;
                                    break;
                                case 3:
                                    state = STATE_TOURNAMENT_MENU;
                                    tournamentCursor = 0;
                                    cursor = 3;
                                    roomPage = 0;
                                    break;
                                case 4:
                                    mainRedraw = true;
                                    startRedrawThread();
                                    state = STATE_CONNECTING;
                                    midlet.gameState.state = 25;
                                    break;
                            }
                            break;

                        // Steps forward through the cells in the cycle 0, 1, 2, 3, 4, 0,
                        // remembering the old cell so paint can clear it.
                        case -4:
                        case 54:
                            prevCursor = cursor;
                            if (cursor == 0) {
                                cursor = 1;
                            } else if (cursor == 1) {
                                cursor = 2;
                            } else if (cursor == 2) {
                                cursor = 3;
                            } else if (cursor == 3) {
                                cursor = 4;
                            } else if (cursor == 4) {
                                cursor = 0;
                            }
                            break;

                        // Steps backward through the same cycle, e.g. 0 goes to 4 and 1 goes to 0.
                        case -3:
                        case 52:
                            prevCursor = cursor;
                            if (cursor == 0) {
                                cursor = 4;
                            } else if (cursor == 1) {
                                cursor = 0;
                            } else if (cursor == 2) {
                                cursor = 1;
                            } else if (cursor == 3) {
                                cursor = 2;
                            } else if (cursor == 4) {
                                cursor = 3;
                            }
                            break;

                        // Moves within the grid: 0 to 2, 1 to 3, 2 to 0, 3 to 4 and 4 to 1, so the
                        // lone cell 4 sits in the loop of the right column.
                        case -2:
                        case 56:
                            prevCursor = cursor;
                            if (cursor == 0 || cursor == 1) {
                                cursor = cursor + 2;
                            } else if (cursor == 2) {
                                cursor -= 2;
                            } else if (cursor == 4) {
                                cursor -= 3;
                            } else if (cursor == 3) {
                                cursor += 1;
                            }
                            break;

                        // The opposite grid moves: 2 to 0, 3 to 1, 1 to 4, 0 to 2 and 4 to 3.
                        case -1:
                        case 50:
                            prevCursor = cursor;
                            if (cursor == 2 || cursor == 3) {
                                cursor = cursor - 2;
                            } else if (cursor == 1) {
                                cursor = cursor + 3;
                            } else if (cursor == 0) {
                                cursor = cursor + 2;
                            } else if (cursor == 4) {
                                cursor -= 1;
                            }
                            break;

                        // Any other key, when the menu is already fully drawn with the first cell
                        // selected on both cursors, forces a full redraw on the next paint.
                        default:
                            if (state == STATE_MAIN_MENU && !menuRedraw && !mainRedraw && cursor == 0 && prevCursor == 0) {
                                mainRedraw = true;
                                menuRedraw = true;
                                cursor = 0;
                                prevCursor = 0;
                            }
                            break;
                    }
                    // Cleared after any handled key, so further keys are ignored until paint draws
                    // the main menu again.
                    inputReady = false;
                }
                break;

            // Room list, shown five rooms per page: cursor 0 is the row above the rooms (drawn
            // only after page 1), 1..5 are rooms and 6 is the row below them, drawn when more
            // rooms exist.
            case STATE_ROOM_LIST:
                switch (keyCode) {
                    case -7:    // right soft key
                    case 22:
                        mainRedraw = true;
                        infoRedraw = true;
                        menuRedraw = true;
                        cursor = 0;
                        prevCursor = 0;
                        // Leaving the list posts request code 24 and shows the connecting
                        // animation instead of switching screens directly.
                        midlet.gameState.state = 24;
                        startRedrawThread();
                        state = STATE_CONNECTING;
                        break;

                    case -6:    // left soft key
                    case 21:
                        mainRedraw = true;
                        infoRedraw = true;
                        // With no rooms the left soft key only marks the screen for redraw.
                        if (numRooms > 0) {
                            if (cursor == 0) {
                                // The client holds 20 rooms at a time, i.e. four pages of five,
                                // and only moving back from a page where roomPage % 4 == 1
                                // refetches. For roomPage 5 the batch index becomes (5 - 2) / 4 =
                                // 0, roomPage becomes 4, and rooms are read from index (4 - 1) * 5
                                // - 0 = 15.
                                if (roomPage % 4 == 1) {
                                    roomPageNumber = (roomPage - 2) / 4;
                                    startRedrawThread();
                                    state = STATE_CONNECTING;
                                    midlet.gameState.state = 6;
                                    roomPage--;
                                    cursor = 1;
                                } else {
                                    roomPage--;
                                    cursor = 1;
                                }
                            } else {
                                // Moving forward from a page where roomPage % 4 == 0 refetches:
                                // for roomPage 4 roomPageNumber becomes 1 and roomPage 5, so that
                                // page reads from index (5 - 1) * 5 - 1 * 20 = 0 of the new batch.
                                if (cursor == 6) {
                                    if (roomPage % 4 == 0) {
                                        roomPageNumber = roomPage / 4;
                                        startRedrawThread();
                                        state = STATE_CONNECTING;
                                        midlet.gameState.state = 6;
                                        roomPage++;
                                        cursor = 1;
                                    } else {
                                        roomPage++;
                                        cursor = 1;
                                    }
                                } else {
                                    startRedrawThread();
                                    state = STATE_CONNECTING;
                                    // Converts the page and row into an index in the current batch
                                    // of 20: roomPage 2, roomPageNumber 0, cursor 3 gives 5 + 2 =
                                    // 7. Request code 7 is then posted with that entry as
                                    // roomTitle.
                                    roomTitle = roomIds[(roomPage - 1) * 5 - roomPageNumber * 20 + (cursor - 1)];
                                    midlet.gameState.state = 7;
                                }
                            }
                        }
                        break;
                }
                switch (keyCode) {
                    case -1:
                    case 50:
                        // && binds tighter than ||, so this wraps from the top row, or from the
                        // first room on page 1 where no row 0 is drawn. It lands on the last room
                        // when this is the last page (e.g. numRooms 12 on page 3 gives cursor 2),
                        // otherwise on row 6.
                        if (cursor == 0 || cursor == 1 && roomPage == 1) {
                            if (roomPage * 5 >= numRooms) {
                                cursor = numRooms - (roomPage - 1) * 5;
                            } else {
                                cursor = 6;
                            }
                        } else {
                            cursor--;
                        }
                        break;

                    case -2:
                    case 56:
                        // When more rooms follow, downward movement runs to row 6 and then wraps
                        // to 1 on page 1 or to 0 on later pages; on the last page it wraps after
                        // the last room shown.
                        if (roomPage * 5 < numRooms) {
                            if (cursor == 6) {
                                if (roomPage == 1) {
                                    cursor = 1;
                                } else {
                                    cursor = 0;
                                }
                            } else {
                                cursor++;
                            }
                        } else if (cursor == numRooms - (roomPage - 1) * 5) {
                            if (roomPage == 1) {
                                cursor = 1;
                            } else {
                                cursor = 0;
                            }
                        } else {
                            cursor++;
                        }
                        break;
                }
                break;

            // Room info: the right soft key posts request code 24; the left soft key posts request
            // code 26 only when enableJoinButton was set by onRoomResponse.
            case STATE_ROOM_INFO:
                switch (keyCode) {
                    case -7:    // right soft key
                    case 22:
                        mainRedraw = true;
                        infoRedraw = true;
                        menuRedraw = true;
                        cursor = 0;
                        prevCursor = 0;
                        midlet.gameState.state = 24;
                        startRedrawThread();
                        state = STATE_CONNECTING;
                        break;

                    case -6:    // left soft key
                    case 21:
                        mainRedraw = true;
                        infoRedraw = true;
                        if (enableJoinButton) {
                            startRedrawThread();
                            state = STATE_CONNECTING;
                            midlet.gameState.state = 26;
                        }
                        break;
                }
                break;

            // Ranking screen: roomPage 0 is the list of four choices, 1..4 show ranking data as
            // set by onRankResponse.
            case STATE_RANKING_MENU:
                switch (keyCode) {
                    case -7:    // right soft key
                    case 22:
                        mainRedraw = true;
                        infoRedraw = true;
                        menuRedraw = true;
                        rankingPage = 0;
                        cursor = 0;
                        prevCursor = 0;
                        // From the choice list the right soft key goes back to the main menu; from
                        // a data page it returns to the list.
                        if (roomPage == 0) {
                            state = STATE_MAIN_MENU;
                            rankingPage = 0;
                            cursor = 0;
                        } else {
                            roomPage = 0;
                        }
                        break;

                    case -6:    // left soft key
                    case 21:
                        // The request uses request code 9; the chosen row is left in rankingPage
                        // and is not read back in this class.
                        if (roomPage == 0) {
                            startRedrawThread();
                            state = STATE_CONNECTING;
                            midlet.gameState.state = 9;
                        }
                        break;
                }
                switch (keyCode) {
                    case -1:
                    case 50:
                        switch (roomPage) {
                            case 0: // first menu
                                // Up and down wrap rankingPage within 0..3 and act only on the
                                // choice list.
                                if (rankingPage == 0) {
                                    rankingPage = 3;
                                } else {
                                    rankingPage--;
                                }
                                break;
                        }
                        break;

                    case -2:
                    case 56:
                        switch (roomPage) {
                            case 0: // first menu
                                if (rankingPage == 3) {
                                    rankingPage = 0;
                                } else {
                                    rankingPage++;
                                }
                                break;
                        }
                        break;
                }
                break;

            // Tournament screen; roomPage selects its page, following the labels in paint: 0 menu,
            // 1 current, 2 upcoming list, 3 details, 4 register, 5 email, 6 password, 7 result.
            case STATE_TOURNAMENT_MENU:
                switch (keyCode) {
                    case -7:    // right soft key
                    case 22:
                        mainRedraw = true;
                        infoRedraw = true;
                        menuRedraw = true;
                        tournamentCursor = 0;
                        cursor = 0;
                        prevCursor = 0;
                        // Back goes to the main menu from page 0 and to page 0 from pages 1, 2 and
                        // 4. Pages 3, 5 and 6 step back one page (3 to 2, 5 to 4, 6 to 5). Page 7
                        // returns to the email page only after a registration error.
                        if (roomPage == 0) { // tournament menu
                            state = STATE_MAIN_MENU;
                            tournamentCursor = 0;
                            cursor = 0;
                        } else if (roomPage == 1 || roomPage == 2 || roomPage == 4) {
                            roomPage = 0;
                        } else if (roomPage == 7) {
                            if (registrationStatusError) {
                                roomPage = 5;
                                cursor = 0;
                                registrationStatusError = false;
                            }
                        } else {
                            roomPage--;
                        }
                        break;

                    case -6:    // left soft key
                    case 21:
                        infoRedraw = true;
                        // Pages 1 and 3 only display data, so the left soft key does nothing
                        // there; every other page hands off to activateMenuItem.
                        if (roomPage != 1 && roomPage != 3) {
                            activateMenuItem();
                        }
                        break;
                }
                switch (keyCode) {
                    case -1:
                    case 50:
                        // The registration pages 5 and 6 wrap cursor, the rows their paint and
                        // activation read, and pages 0 and 4 wrap tournamentCursor within 0..2; the
                        // upcoming list wraps within its numRooms entries and ignores the key when
                        // the list is empty.
                        if (roomPage == 5 || roomPage == 6) {
                            cursor = (cursor + 2) % 3;
                        } else if (roomPage == 0 || roomPage == 4) {
                            if (tournamentCursor == 0) {
                                tournamentCursor = 2;
                            } else {
                                tournamentCursor--;
                            }
                        } else if (roomPage == 2) {
                            if (numRooms > 0) {
                                if (tournamentCursor == 0) {
                                    tournamentCursor = numRooms - 1;
                                } else {
                                    tournamentCursor--;
                                }
                            }
                        }
                        break;

                    case -2:
                    case 56:
                        if (roomPage == 5 || roomPage == 6) {
                            cursor = (cursor + 1) % 3;
                        } else if (roomPage == 0 || roomPage == 4) {
                            if (tournamentCursor == 2) {
                                tournamentCursor = 0;
                            } else {
                                tournamentCursor++;
                            }
                        } else if (roomPage == 2) {
                            if (numRooms > 0) {
                                if (tournamentCursor == numRooms - 1) {
                                    tournamentCursor = 0;
                                } else {
                                    tournamentCursor++;
                                }
                            }
                        }
                        break;
                }
                break;

            // The left soft key clears gameState.running and leaves to midlet.showMenu with
            // redraw flags and cursors reset.
            case STATE_TIMEOUT:
                switch (keyCode) {
                    case -6:    // left soft key
                    case 21:
                        midlet.gameState.running = false;

                        mainRedraw = true;
                        infoRedraw = true;
                        menuRedraw = true;
                        cursor = 0;
                        prevCursor = 0;
                        midlet.showMenu(false);
                        break;
                }
                break;

            // The right soft key posts request code 24 and the left one request code 6, the same
            // code that loads the room list, both via the connecting screen.
            case STATE_JOIN_REFUSED:
                switch (keyCode) {
                    case -7:    // right soft key
                    case 22:
                        mainRedraw = true;
                        infoRedraw = true;
                        menuRedraw = true;
                        cursor = 0;
                        prevCursor = 0;
                        midlet.gameState.state = 24;
                        startRedrawThread();
                        state = STATE_CONNECTING;
                        break;

                    case -6:    // left soft key
                    case 21:
                        mainRedraw = true;
                        infoRedraw = true;
                        menuRedraw = true;
                        cursor = 0;
                        prevCursor = 0;
                        midlet.gameState.state = 6;
                        startRedrawThread();
                        state = STATE_CONNECTING;
                        break;
                }
                break;

            // Only the raw soft key codes -7 and -6 work here; 22 and 21 are not handled in this
            // state.
            case STATE_BROWSE_CONFIRM:
                switch (keyCode) {
                    case -7:    // right soft key
                        // The right soft key posts request code 29 and marks gameState as
                        // connected again.
                        startRedrawThread();
                        state = STATE_CONNECTING;
                        infoRedraw = true;
                        midlet.gameState.state = 29;
                        midlet.gameState.running = true;
                        break;

                    case -6:    // left soft key
                        try {
                            System.out.println("GO TO wml = " + wapUrl);
                            // Passes wapUrl to the platform, then ends the midlet; any
                            // exception from either call is only printed.
                            midlet.platformRequest(wapUrl);
                            midlet.destroyApp(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
        }
        repaint();
    }

    /**
     * Handles commands from the text boxes and the notice form by state; after each handled
     * command it puts this canvas back on the display and repaints.
     */
    public final void commandAction(Command command, Displayable d) {
        switch (state) {
            // OK keeps the new name and back keeps the old one; either way cursor goes to 1 when a
            // name exists, so the next left soft key connects instead of reopening the box.
            case STATE_NAME_INPUT:
                if (command == okCommand) {
                    playerName = inputBox.getString();
                    state = STATE_PLAYER_NAME;
                    if (playerName.length() > 0) {
                        cursor = 1;
                    } else {
                        cursor = 0;
                    }
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (command == backCommand) {
                    state = STATE_PLAYER_NAME;
                    if (playerName.length() > 0) {
                        cursor = 1;
                    } else {
                        cursor = 0;
                    }
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;

            // Room name entry opened by openRoomNameInput.
            case STATE_ROOM_NAME_INPUT:
                if (command == okCommand) {
                    roomTitle = inputBox.getString();
                    // An empty name leaves the text box on screen and the state unchanged, so OK
                    // does nothing until something is typed.
                    if (roomTitle.length() > 0) {
                        mainRedraw = true;
                        cursor = 0;
                        startRedrawThread();
                        state = STATE_CONNECTING;
                        midlet.gameState.state = 4;
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                } else if (command == backCommand) {
                    // Back returns to the main menu with every redraw flag set so the menu is
                    // drawn in full.
                    mainRedraw = true;
                    infoRedraw = true;
                    menuRedraw = true;
                    cursor = 0;
                    prevCursor = 0;
                    state = STATE_MAIN_MENU;
                    cursor = 0;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;

            // Notice form commands from showBrowseForm: OK and back both post request code 29 and
            // mark gameState running, while the browse command moves to the STATE_BROWSE_CONFIRM
            // confirmation page.
            case STATE_NOTICE:
                if (command == okCommand) {
                    startRedrawThread();
                    state = STATE_CONNECTING;
                    infoRedraw = true;
                    mainRedraw = true;
                    midlet.gameState.state = 29;
                    midlet.gameState.running = true;
                    noticeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (command == backCommand) {
                    startRedrawThread();
                    state = STATE_CONNECTING;
                    infoRedraw = true;
                    mainRedraw = true;
                    midlet.gameState.state = 29;
                    midlet.gameState.running = true;
                    noticeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (command == wapBrowseCmd) {
                    // BROWSE command on WAP splash
                    state = STATE_BROWSE_CONFIRM;
                    midlet.gameState.image = null;
                    noticeForm = null;
                    wapBrowseCmd = null;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;

            // Tournament text entries opened by activateMenuItem on pages 5 and 6; each OK stores
            // the text and advances cursor, so the next left soft key opens the following field or
            // validates.
            case STATE_TOURNAMENT_MENU:
                if (command == okCommand) {
                    switch (roomPage) {
                        case 5: // register
                            // cursor 0 stores the email and moves to the confirmation field,
                            // cursor 1 stores the confirmation and moves to the check row at
                            // cursor 2.
                            if (cursor == 0) { // get email
                                email = inputBox.getString();
                                cursor = 1;
                                Display.getDisplay(midlet).setCurrent(this);
                            } else if (cursor == 1) { // re-enter email
                                confirmEmail = inputBox.getString();
                                cursor = 2;
                                Display.getDisplay(midlet).setCurrent(this);
                            }
                            break;
                        case 6: // register
                            if (cursor == 0) { // get password
                                password = inputBox.getString();
                                cursor = 1;
                                Display.getDisplay(midlet).setCurrent(this);
                            } else if (cursor == 1) { // re-enter password
                                confirmPassword = inputBox.getString();
                                cursor = 2;
                                Display.getDisplay(midlet).setCurrent(this);
                            }
                            break;
                    }
                } else if (command == backCommand) {
                    // Back discards the typed text and leaves cursor where it was.
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
        }
        repaint();
    }

    /**
     * Draws the screen for the current state on an assumed 176 by 220 display; the main menu is
     * drawn incrementally, everything else redraws the background and its contents each time. Some
     * branches also check for errors and change state.
     */
    public final void paint(Graphics g) {
        // The main menu repaints only what changed: the background is drawn once in full, then
        // only the old and new cursor cells are repainted inside clip rectangles.
        if (state == STATE_MAIN_MENU) {
            if (mainRedraw) {
                g.drawImage(midlet.backgroundImage, 0, 0, 20);
                mainRedraw = false;
            } else {

                // Restores the background over the cell that lost the highlight so its frame
                // rectangle disappears.
                switch (prevCursor) {
                    case 0:
                        g.setClip(0, 0, 88, 68);
                        break;
                    case 1:
                        g.setClip(88, 0, 88, 68);
                        break;
                    case 2:
                        g.setClip(0, 68, 88, 68);
                        break;
                    case 3:
                        g.setClip(88, 68, 88, 68);
                        break;
                    case 4:
                        g.setClip(88, 136, 88, 68);
                        break;
                    default:
                        g.setClip(0, 0, 88, 68);
                        break;
                }
                // Together with the clip set just above, this repaints only that cell.
                g.drawImage(midlet.backgroundImage, 0, 0, 20);

                // Then clears the newly selected cell the same way before its frame is drawn in
                // the menu section below.
                switch (cursor) {
                    case 0:
                        g.setClip(0, 0, 88, 68);
                        break;
                    case 1:
                        g.setClip(88, 0, 88, 68);
                        break;
                    case 2:
                        g.setClip(0, 68, 88, 68);
                        break;
                    case 3:
                        g.setClip(88, 68, 88, 68);
                        break;
                    case 4:
                        g.setClip(88, 136, 88, 68);
                        break;
                }
                g.drawImage(midlet.backgroundImage, 0, 0, 20);
            }
            // Allows keyPressed to act on the next navigation key now that the highlight matches
            // cursor.
            inputReady = true;
        } else if (state == STATE_CONNECTING) {

            // While connecting, the background is drawn only on the first frame so the animation
            // draws over the last frame.
            if (mainRedraw) {
                g.drawImage(midlet.backgroundImage, 0, 0, 20);
                mainRedraw = false;
            }
        } else {
            // Any other state gets a full background each paint, and mainRedraw is set so a later
            // switch to the main menu or connecting screen starts from a full draw.
            mainRedraw = true;
            g.drawImage(midlet.backgroundImage, 0, 0, 20);
        }

        // undo any prior clipping to allow for connecting progression
        g.setClip(0, 0, 176, 220);

        // Only clears infoRedraw while connecting; no drawing depends on it.
        if (state != STATE_MAIN_MENU) {
            if (state == STATE_CONNECTING) {
                if (infoRedraw) {
                    infoRedraw = false;
                }
            }
        }

        switch (state) {
            case STATE_ERROR_TOUCH:
                g.setColor(0x0000FF);
                // Blue message with a single right-side button.
                g.drawString(statusMessage, 4, 14, Graphics.TOP | Graphics.LEFT);
                drawButton(g, 135, 196, 3);
                break;

            case STATE_TIMEOUT:
                g.setColor(0x0000FF);
                g.drawString("\u8fde\u63a5\u8d85\u65f6\u9519\u8bef\uff01", 20, 52, Graphics.TOP | Graphics.LEFT);
                drawButton(g, 135, 196, 3);
                break;

            case STATE_HELP:
                // The two arrow images are loaded again on every help paint; a failure is ignored
                // and leaves them null.
                Image downArrow = null;
                Image upArrow = null;
                try {
                    downArrow = Image.createImage("/pointerDown.png");
                    upArrow = Image.createImage("/pointerUp.png");
                } catch (Exception e) {
                }
                // title
                g.setColor(0xFFFFFF);
                // Page 0 shows the down arrow under its text and page 1 shows the up arrow above
                // it.
                switch (helpPage) {
                    case 0:
                        g.drawString("\u53cb\u60c5\u63d0\u793a", 88, 20, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u4e3a\u4e86\u8282\u7701\u60a8\u5728\u591a\u4eba", 88, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u6e38\u620f\u8fc7\u7a0b\u4e2d\u7684\u6d41\u91cf", 88, 80, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u8d39\u7528\uff0c\u5efa\u8bae\u60a8\u4f7f\u7528", 88, 110, Graphics.TOP | Graphics.HCENTER);
                        g.drawImage(downArrow, 88, 140, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        g.drawImage(upArrow, 88, 5, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("GPRS\u5305\u6708\u5957\u9910\u4e1a\u52a1", 88, 20, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u6536\u8d39\u8be6\u60c5\u8bf7\u54a8\u8be2\u4e2d", 88, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("\u56fd\u79fb\u52a81860\u70ed\u7ebf", 88, 80, Graphics.TOP | Graphics.HCENTER);
                        break;
                }

                drawButton(g, 0, 196, 4);
                drawButton(g, 135, 196, 3);
                break;

            case STATE_PLAYER_NAME:
                g.setColor(0);
                g.fillRect(40, 50, 90, 20);
                g.setColor(0xFFFFFF);
                g.drawString("\u8bf7\u8f93\u5165\u59d3\u540d:", 40, 30, Graphics.TOP | Graphics.LEFT);
                g.drawRect(40, 50, 91, 21);
                g.drawString(playerName, 42, 52, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u767b\u9646", 40, 73, Graphics.TOP | Graphics.LEFT);

                pointerX = 30;
                // Pointer sits beside the field for cursor 0 (y 31) and beside the second line for
                // cursor 1 (y 71).
                pointerY = 31 + cursor * 40;
                g.drawImage(pointerImage, pointerX, pointerY, Graphics.TOP | Graphics.LEFT);

                drawButton(g, 0, 196, 4);
                drawButton(g, 135, 196, 3);
                break;

            case STATE_MAIN_MENU:
                // draw menu backgrounds
                try {
                    g.setColor(0xFF0000);
                    // draw every item on a full redraw
                    if (menuRedraw) {
                        // Full pass over all five cells; only the selected cell also gets its red
                        // frame.
                        for (int i = 0; i < 5; i++) {
                            switch (i) {
                                case 0:
                                    if (cursor != 0) {
                                        g.setClip(0, 0, 88, 68);
                                        g.drawImage(lobbyImages[0], 5, 3, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.setClip(0, 0, 88, 68);
                                        g.drawRect(0, 0, 87, 67);
                                        g.drawImage(lobbyImages[0], 5, 3, Graphics.TOP | Graphics.LEFT);
                                    }
                                    break;

                                case 1:
                                    if (cursor != 1) {
                                        g.setClip(88, 0, 88, 68);
                                        g.drawImage(lobbyImages[1], 93, 3, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.setClip(88, 0, 88, 68);
                                        g.drawRect(88, 0, 87, 67);
                                        g.drawImage(lobbyImages[1], 93, 3, Graphics.TOP | Graphics.LEFT);
                                    }
                                    break;

                                case 2:
                                    if (cursor != 2) {
                                        g.setClip(0, 68, 88, 68);
                                        g.drawImage(lobbyImages[2], 5, 71, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.setClip(0, 68, 88, 68);
                                        g.drawRect(0, 68, 87, 67);
                                        g.drawImage(lobbyImages[2], 5, 71, Graphics.TOP | Graphics.LEFT);
                                    }
                                    break;

                                case 3:
                                    if (cursor != 3) {
                                        g.setClip(88, 68, 88, 68);
                                        g.drawImage(lobbyImages[3], 93, 71, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.setClip(88, 68, 88, 68);
                                        g.drawRect(88, 68, 87, 67);
                                        g.drawImage(lobbyImages[3], 93, 71, Graphics.TOP | Graphics.LEFT);
                                    }
                                    break;

                                case 4:
                                    if (cursor != 4) {
                                        g.setClip(88, 136, 88, 68);
                                        g.drawImage(lobbyImages[4], 93, 139, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        g.setClip(88, 136, 88, 68);
                                        g.drawRect(88, 136, 87, 67);
                                        g.drawImage(lobbyImages[4], 93, 139, Graphics.TOP | Graphics.LEFT);
                                    }
                                    break;
                            }
                        }
                        // Later paints fall through to the partial branch until something sets
                        // menuRedraw again.
                        menuRedraw = false;
                    } else {
                        // Always true at this point, since this is the else branch of menuRedraw.
                        if (!menuRedraw) {
                            // redraw the previous and the current pointer location
                            for (int j = 0; j < 5; j++) {
                                // Per cell, the one in prevCursor is redrawn without a frame and
                                // the one in cursor with a frame; the others are left as already
                                // painted.
                                switch (j) {
                                    case 0:
                                        if (prevCursor == 0) {
                                            g.setClip(0, 0, 88, 68);
                                            g.drawImage(lobbyImages[0], 5, 3, Graphics.TOP | Graphics.LEFT);
                                        } else if (cursor == 0) {
                                            g.setClip(0, 0, 88, 68);
                                            g.drawRect(0, 0, 87, 67);
                                            g.drawImage(lobbyImages[0], 5, 3, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;

                                    case 1:
                                        if (prevCursor == 1) {
                                            g.setClip(88, 0, 88, 68);
                                            g.drawImage(lobbyImages[1], 93, 3, Graphics.TOP | Graphics.LEFT);
                                        } else if (cursor == 1) {
                                            g.setClip(88, 0, 88, 68);
                                            g.drawRect(88, 0, 87, 67);
                                            g.drawImage(lobbyImages[1], 93, 3, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;
                                    case 2:
                                        if (prevCursor == 2) {
                                            g.setClip(0, 68, 88, 68);
                                            g.drawImage(lobbyImages[2], 5, 71, Graphics.TOP | Graphics.LEFT);
                                        } else if (cursor == 2) {
                                            g.setClip(0, 68, 88, 68);
                                            g.drawRect(0, 68, 87, 67);
                                            g.drawImage(lobbyImages[2], 5, 71, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;

                                    case 3:
                                        if (prevCursor == 3) {
                                            g.setClip(88, 68, 88, 68);
                                            g.drawImage(lobbyImages[3], 93, 71, Graphics.TOP | Graphics.LEFT);

                                        } else if (cursor == 3) {
                                            g.setClip(88, 68, 88, 68);
                                            g.drawRect(88, 68, 87, 67);
                                            g.drawImage(lobbyImages[3], 93, 71, Graphics.TOP | Graphics.LEFT);

                                        }
                                        break;

                                    case 4:
                                        if (prevCursor == 4) {
                                            g.setClip(88, 136, 88, 68);
                                            g.drawImage(lobbyImages[4], 93, 139, Graphics.TOP | Graphics.LEFT);
                                        } else if (cursor == 4) {
                                            g.setClip(88, 136, 88, 68);
                                            g.drawRect(88, 136, 87, 67);
                                            g.drawImage(lobbyImages[4], 93, 139, Graphics.TOP | Graphics.LEFT);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Removes the last cell's clip so the button at the bottom can be drawn.
                g.setClip(0, 0, 176, 220);
                drawButton(g, 0, 196, 4);
                break;

            // Confirmation page before opening wapUrl on the platform; the left button leads
            // to the left soft key handler in keyPressed.
            case STATE_BROWSE_CONFIRM:
                g.setColor(255, 255, 255);
                g.drawString("\u60a8\u786e\u5b9a\u8981\u6d4f\u89c8\u4fe1\u606f\u5417\uff1f", 10, 10, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u9009\u62e9\u786e\u5b9a\u6309\u94ae\u5c06\u4f1a\u5173\u95ed", 10, 30, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u6e38\u620f\u8fdb\u5165\u624b\u673a\u6d4f\u89c8\u5668", 10, 50, Graphics.TOP | Graphics.LEFT);
                drawButton(g, 0, 196, 4);
                drawButton(g, 135, 196, 3);
                break;

            // The heading row changes after page 1, which is also the row cursor 0 selects.
            case STATE_ROOM_LIST:
                g.setColor(0xFFFFFF);
                if (numRooms == 0) {
                    g.drawString("\u76ee\u524d\u6ca1\u6709\u623f\u95f4.", 40, 52, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (roomPage == 1) {
                        g.drawString("\u6240\u6709\u7684\u623f\u95f4: " + numRooms, 5, 6, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString("\u8fd4\u56de", 11, 6, Graphics.TOP | Graphics.LEFT);
                    }

                    // A page shows five rooms, or on the last page only what remains: numRooms 12
                    // on page 3 gives 12 - 10 = 2 rows.
                    int roomsToShow = 5;
                    if (roomPage * 5 >= numRooms) {
                        roomsToShow = numRooms - (roomPage - 1) * 5;
                    }
                    for (int i = 0; i < roomsToShow; i++) {
                        // Labels are numbered over all rooms, while roomList holds only the
                        // current batch of 20, hence the modulo: room 23 is at index 22 % 20 = 2.
                        g.drawString((i + (roomPage - 1) * 5 + 1) + ":" + " " + roomList[((i + (roomPage - 1) * 5) % 20)], 11, i * 20 + 26, Graphics.TOP | Graphics.LEFT);
                    }
                    // The row below the rooms is drawn only when more rooms follow, matching where
                    // the key handler allows cursor 6.
                    if (roomsToShow == 5 && numRooms > roomPage * 5) {
                        g.drawString("\u4e0b\u4e00\u6b65", 11, 130, Graphics.TOP | Graphics.LEFT);
                    }

                    // softkey
                    drawButton(g, 0, 196, 4);
                    // draw pointer
                    g.drawImage(pointerImage, 0, 7 + cursor * 20, Graphics.TOP | Graphics.LEFT);
                }
                // The right button is drawn even for an empty list so the screen can always be
                // left.
                drawButton(g, 135, 196, 3);

                // error detection
                if (midlet.gameState.rooms != null && midlet.gameState.rooms.length >= 1) {
                    // While the list is shown, gameState.rooms is checked on every paint: "ioe"
                    // and an "xml" marker at index 1..3 each add to failCount, a first element
                    // shorter than 4 characters is ignored, and any other text switches to the
                    // error screen.
                    if (midlet.gameState.rooms[0].compareTo("ioe") == 0) { // ioexception
                        midlet.gameState.failCount++;
                    } else if (midlet.gameState.rooms[0].length() < 4) {
                    } else if (midlet.gameState.rooms[0].substring(1, 4).compareTo("xml") == 0) { // xml parsing error
                        midlet.gameState.failCount++;
                    } else {
                        midlet.gameState.running = false;
                        statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
                        state = STATE_ERROR_TOUCH;
                    }
                }
                // Three counted errors reset the counter, disconnect and show the error screen;
                // the early return skips the rest of paint as the repaint draws the new state.
                if (midlet.gameState.failCount >= 3) {
                    midlet.gameState.failCount = 0;
                    statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
                    state = STATE_ERROR_TOUCH;
                    midlet.gameState.running = false;
                    repaint();
                    return;
                }
                break;

            // Room details from onRoomResponse: the title, then one line per player.
            case STATE_ROOM_INFO:
                g.setColor(0xFFFFFF);
                // Draw room name
                g.drawString(roomTitle, 12, 6, Graphics.TOP | Graphics.LEFT);
                // draw players
                for (int i = 0; i < roomCapacity; i++) {
                    // roomCapacity filled slots are listed with names; it must not exceed 6, the
                    // size of roomPlayers.
                    g.drawString((i + 1) + ":" + " " + roomPlayers[i], 11, i * 20 + 24, Graphics.TOP | Graphics.LEFT);
                }
                // draw empty slots
                for (int i = roomCapacity; i < 6; i++) {
                    // Remaining slots up to six are drawn with just their number.
                    g.drawString((i + 1) + ":" + " ", 11, i * 20 + 24, Graphics.TOP | Graphics.LEFT);
                }
                drawButton(g, 135, 196, 3);
                // The left button is drawn only when the room accepted joins, matching the left
                // soft key check.
                if (enableJoinButton) {
                    drawButton(g, 0, 196, 0);
                }
                break;

            // Connecting screen: two fixed text lines, then a six-node row animated by
            // frameCounter and drawConnecting.
            case STATE_CONNECTING:
                g.setColor(255, 255, 255);
                g.drawString("\u6d4f\u89c8\u5168\u56fd\u6392\u884c\u699c\u8bf7\u8bbf\u95ee", 88, 66, Graphics.TOP | Graphics.HCENTER);
                g.drawString("rank.mahjong.example", 88, 82, Graphics.TOP | Graphics.HCENTER);

                // frameCounter below 0 means this is the first connecting frame since the field
                // was created; that frame sets it to 0 and draws node pattern 0.
                if (frameCounter >= 0) {
                    // On the first counting frame the background and info flags are set and
                    // another repaint is queued, so the previous screen is fully covered; nothing
                    // in this class sets firstDraw back to true.
                    if (firstDraw) {
                        mainRedraw = true;
                        infoRedraw = true;
                        firstDraw = false;
                        repaint();
                    }

                    // Each frame adds one step of colour history: at frameCounter 3,
                    // colorHistory[0..2] holds 1, 2, 3 and drawConnecting(2) paints nodes 3, 2, 1
                    // from the left.
                    if (frameCounter < 6) {
                        frameCounter++;
                        colorHistory[frameCounter - 1] = frameCounter;
                        drawConnecting(frameCounter - 1, g);
                    } else {
                        // After frame 6 the counter restarts at 1 and no nodes are drawn on that
                        // frame; colorNodeIndex[5] is set to 4.
                        frameCounter = 1;
                        colorNodeIndex[5] = 4;
                    }
                } else {
                    frameCounter = 0;
                    drawConnecting(frameCounter, g);
                }
                break;

            case STATE_JOIN_REFUSED:
                g.setColor(0xFFFFFF);
                g.drawString("\u6e38\u620f\u5df2\u7ecf\u8fd0\u884c\uff01", 20, 52, Graphics.TOP | Graphics.LEFT);
                drawButton(g, 0, 196, 4);
                drawButton(g, 135, 196, 3);
                break;

            case STATE_RANKING_MENU:
                g.setColor(0xFFFFFF);
                // roomPage 0 is the four-item list; 1..4 are the result pages, whose number comes
                // from the rankingType given to onRankResponse.
                switch (roomPage) {
                    case 0: // ranking menu
                        try {
                            g.drawImage(lobbyImages[2], 5, 3, Graphics.TOP | Graphics.LEFT);
                        } catch (Exception e) {
                        }
                        // Asks for a collection right after drawing the large lobby image.
                        System.gc();

                        g.drawString("1. \u6211\u7684\u603b\u6392\u540d", 11, 72, Graphics.TOP | Graphics.LEFT);
                        g.drawString("2. \u6211\u7684\u5468\u6392\u540d", 11, 92, Graphics.TOP | Graphics.LEFT);
                        g.drawString("3. \u73a9\u5bb6\u524d5\u540d", 11, 112, Graphics.TOP | Graphics.LEFT);
                        g.drawString("4. \u672c\u5468\u524d5\u540d", 11, 132, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(pointerImage, 2, 72 + rankingPage * 20, Graphics.TOP | Graphics.LEFT);

                        drawButton(g, 0, 196, 4);

                        drawButton(g, 135, 196, 3);
                        break;

                    default: // data
                        // The page heading repeats the label of the chosen list item.
                        switch (roomPage) {
                            case 1:
                                g.drawString("\u6211\u7684\u603b\u6392\u540d", 10, 8, Graphics.TOP | Graphics.LEFT);
                                break;

                            case 2:
                                g.drawString("\u6211\u7684\u5468\u6392\u540d", 10, 8, Graphics.TOP | Graphics.LEFT);
                                break;

                            case 3:
                                g.drawString("\u73a9\u5bb6\u524d5\u540d", 10, 8, Graphics.TOP | Graphics.LEFT);
                                break;

                            case 4:
                                g.drawString("\u672c\u5468\u524d5\u540d", 10, 8, Graphics.TOP | Graphics.LEFT);
                                break;
                        }

                        // rankData is read as five triples, position, name and score, and a triple
                        // with an empty first field is skipped; it needs at least 15 entries.
                        for (int i = 0; i < 15; i = i + 3) {
                            if (rankData[i].compareTo("") != 0) {
                                g.drawString(rankData[i] + ". " + rankData[i + 1] + " - " + rankData[i + 2], 10, i / 3 * 20 + 30, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        drawButton(g, 0, 196, 4);
                        drawButton(g, 135, 196, 3);
                        break;
                }
                break;

            case STATE_TOURNAMENT_MENU:
                g.setColor(0xFFFFFF);
                // Tournament pages by roomPage; the data pages read rankData and tournamentList
                // filled by onTournamentResponse.
                switch (roomPage) {
                    case 0: // tournament menu
                        try {
                            g.drawImage(lobbyImages[3], 5, 3, Graphics.TOP | Graphics.LEFT);
                        } catch (Exception e) {
                        }
                        System.gc();

                        g.drawString("1. \u5f53\u524d\u7ade\u8d5b", 11, 72, Graphics.TOP | Graphics.LEFT);
                        g.drawString("2. \u5373\u5c06\u6765\u4e34\u7684\u7ade\u8d5b", 11, 92, Graphics.TOP | Graphics.LEFT);
                        g.drawString("3. \u6ce8\u518c", 11, 112, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(pointerImage, 2, 72 + 2 + tournamentCursor * 20, Graphics.TOP | Graphics.LEFT);

                        drawButton(g, 0, 196, 4);

                        drawButton(g, 135, 196, 3);
                        break;

                    case 1: // current tournament

                        // rankData's first four entries are shown as two title lines and the two
                        // labelled values.
                        g.drawString(rankData[0], 1, 13, Graphics.TOP | Graphics.LEFT);
                        g.drawString(rankData[1], 1, 29, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u5f00\u59cb:" + rankData[2], 1, 50, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u7ed3\u675f:" + rankData[3], 1, 70, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u66f4\u591a\u7684\u8be6\u7ec6\u8d44\u6599:", 88, 90, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("rank.mahjong.example", 88, 110, Graphics.TOP | Graphics.HCENTER);

                        drawButton(g, 135, 196, 3);
                        break;

                    case 2: // upcoming tournament

                        g.drawString("\u5373\u5c06\u6765\u4e34\u7684", 10, 8, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u7ade\u8d5b", 10, 28, Graphics.TOP | Graphics.LEFT);

                        // A first entry of "none" means no upcoming tournaments; otherwise
                        // numRooms entries of tournamentList are listed with the pointer on
                        // tournamentCursor.
                        if (rankData[0].compareTo("none") == 0) { // no upcoming tournaments
                            g.drawString("\u7ade\u8d5b\u5c1a\u672a\u5f00\u59cb", 88, 52, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u5177\u4f53\u5f00\u8d5b\u65f6\u95f4", 88, 72, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u656c\u8bf7\u5173\u6ce8\uff1a", 88, 92, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("rank.mahjong.example", 88, 112, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            // numRooms was set from this same reply, so the loop stays within
                            // tournamentList.
                            for (int i = 0; i < numRooms; i++) {
                                g.drawString((i + 1) + ":" + tournamentList[i], 10, i * 20 + 52, Graphics.TOP | Graphics.LEFT);
                            }

                            g.drawImage(pointerImage, 2, 54 + tournamentCursor * 20, Graphics.TOP | Graphics.LEFT);
                            drawButton(g, 0, 196, 4);
                            drawButton(g, 135, 196, 3);
                        }
                        drawButton(g, 0, 196, 4);
                        drawButton(g, 135, 196, 3);

                        break;

                    case 3: // details of the selected upcoming tournament

                        g.drawString(rankData[0], 1, 13, Graphics.TOP | Graphics.LEFT);
                        g.drawString(rankData[1], 1, 29, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u5f00\u59cb:" + rankData[2], 1, 50, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u7ed3\u675f:" + rankData[3], 1, 70, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u66f4\u591a\u7684\u8be6\u7ec6\u8d44\u6599:", 88, 90, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("rank.mahjong.example", 88, 110, Graphics.TOP | Graphics.HCENTER);

                        drawButton(g, 135, 196, 3);
                        break;

                    case 4: // register

                        // registered was loaded from the tournament record store by
                        // activateMenuItem; it only changes the first lines of text.
                        if (registered) {
                            g.drawString("\u5df2\u6ce8\u518c", 10, 12, Graphics.TOP | Graphics.LEFT);
                            g.drawString("\u6539\u53d8\u4fe1\u606f ", 10, 32, Graphics.TOP | Graphics.LEFT);
                            g.drawString("\u5982\u679c\u8981\u53c2\u52a0\u7ade\u8d5b\u548c", 88, 52, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u83b7\u5f97\u5956\u54c1\uff0c\u8bf7\u5148\u6ce8", 88, 72, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u518c\uff0c\u8be6\u60c5\u8bf7\u8bbf\u95ee\uff1a", 88, 92, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("rank.mahjong.example", 88, 112, Graphics.TOP | Graphics.HCENTER);

                        } else {
                            g.drawString("\u6ce8\u518c\u4fe1\u606f", 10, 32, Graphics.TOP | Graphics.LEFT);
                            g.drawString("\u5982\u679c\u8981\u53c2\u52a0\u7ade\u8d5b\u548c", 88, 52, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u83b7\u5f97\u5956\u54c1\uff0c\u8bf7\u5148\u6ce8", 88, 72, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("\u518c\uff0c\u8be6\u60c5\u8bf7\u8bbf\u95ee\uff1a", 88, 92, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("rank.mahjong.example", 88, 112, Graphics.TOP | Graphics.HCENTER);

                        }

                        // cursor
                        g.drawImage(pointerImage, 0, 34, Graphics.TOP | Graphics.LEFT);

                        // The left button leads to page 5, the email entry.
                        drawButton(g, 0, 196, 4);

                        drawButton(g, 135, 196, 3);
                        break;

                    case 5: // email: get email address
                        // The mismatch message is shown once: drawing it clears
                        // registrationStatusError, so the next paint omits it.
                        if (registrationStatusError) {
                            g.setColor(0xFF0000);
                            g.drawString("Email\u5730\u5740\u4e0d\u5339\u914d", 10, 8, Graphics.TOP | Graphics.LEFT);
                            registrationStatusError = false;
                        }
                        // Black boxes behind the two entry fields so the white text stays readable
                        // over the background.
                        g.setColor(0);
                        g.fillRect(10, 44, 110, 20);
                        g.fillRect(10, 88, 110, 20);
                        g.setColor(0xFFFFFF);
                        g.drawString("\u8bf7\u8f93\u5165Email\u5730\u5740:", 10, 24, Graphics.TOP | Graphics.LEFT);
                        g.drawRect(10, 44, 111, 21);
                        g.drawString("\u6548\u9a8cEmail\u5730\u5740:", 10, 68, Graphics.TOP | Graphics.LEFT);
                        g.drawRect(10, 88, 111, 21);

                        // Builds a display copy of email that fits the field: characters are added
                        // until the text is wider than 90 pixels, then at most three dots, and
                        // later characters are dropped.
                        int dotCount = 0;
                        StringBuffer thisString = new StringBuffer();
                        char[] chars = email.toCharArray();
                        // Draw string, cut off with up to three dots when too wide
                        for (int i = 0; i < email.length(); ++i) {
                            int stringWidth = normalFont.stringWidth(thisString.toString());
                            // Width is measured before each append, so the kept text can pass 90
                            // pixels by one character before the dots begin.
                            if (stringWidth > 90) {
                                if (dotCount++ < 3) {
                                    thisString.append('.');
                                }
                            } else {
                                thisString.append(chars[i]);
                            }
                        }
                        g.drawString(thisString.toString(), 14, 46, Graphics.TOP | Graphics.LEFT);

                        dotCount = 0;
                        thisString = new StringBuffer();
                        chars = confirmEmail.toCharArray();
                        // Draw string, cut off with up to three dots when too wide
                        for (int i = 0; i < confirmEmail.length(); ++i) {
                            int stringWidth = normalFont.stringWidth(thisString.toString());
                            if (stringWidth > 90) {
                                if (dotCount++ < 3) {
                                    thisString.append('.');
                                }
                            } else {
                                thisString.append(chars[i]);
                            }
                        }
                        g.drawString(thisString.toString(), 14, 90, Graphics.TOP | Graphics.LEFT);
                        g.drawString("\u4e0b\u4e00\u6b65", 10, 110, Graphics.TOP | Graphics.LEFT);

                        // Pointer rows: 0 email field, 1 confirmation field, 2 the check row below
                        // them.
                        switch (cursor) {
                            case 0:
                                pointerY = 26;
                                break;
                            case 1:
                                pointerY = 70;
                                break;
                            case 2:
                                pointerY = 112;
                                break;
                        }
                        g.drawImage(pointerImage, 2, pointerY, Graphics.TOP | Graphics.LEFT);

                        drawButton(g, 0, 196, 4);
                        drawButton(g, 135, 196, 3);
                        break;


                    case 6: // password: get password
                        // Shown once, like the email error; the handler that validates sets it
                        // again on a new mismatch.
                        if (passwordError) {
                            g.setColor(0xFF0000);
                            g.drawString("\u5bc6\u7801\u4e0d\u5339\u914d", 10, 8, Graphics.TOP | Graphics.LEFT);
                            passwordError = false;
                        }
                        g.setColor(0);
                        g.fillRect(10, 44, 110, 20);
                        g.fillRect(10, 88, 110, 20);
                        g.setColor(0xFFFFFF);
                        g.drawString("\u8bf7\u8f93\u5165\u5bc6\u7801:", 10, 24, Graphics.TOP | Graphics.LEFT);
                        g.drawRect(10, 44, 111, 21);
                        g.drawString("\u6548\u9a8c\u5bc6\u7801:", 10, 68, Graphics.TOP | Graphics.LEFT);
                        g.drawRect(10, 88, 111, 21);


                        // A fixed row of asterisks is drawn for any non-empty password, so the
                        // display does not reveal its length.
                        if (password.length() > 0) {
                            g.drawString("*********", 14, 46, Graphics.TOP | Graphics.LEFT);
                        }
                        if (confirmPassword.length() > 0) {
                            g.drawString("*********", 14, 90, Graphics.TOP | Graphics.LEFT);
                        }

                        g.drawString("\u4e0b\u4e00\u6b65", 10, 110, Graphics.TOP | Graphics.LEFT);

                        switch (cursor) {
                            case 0:
                                pointerY = 26;
                                break;
                            case 1:
                                pointerY = 70;
                                break;
                            case 2:
                                pointerY = 112;
                                break;
                        }
                        g.drawImage(pointerImage, 4, pointerY, Graphics.TOP | Graphics.LEFT);

                        drawButton(g, 0, 196, 4);

                        drawButton(g, 135, 196, 3);
                        break;

                    case 7: // repeated email error
                        // Page 7 shows the registration result: registrationStatusError was set by
                        // onTournamentResponse when the reply's first entry was "ie".
                        if (registrationStatusError) {
                            // draw error
                            g.setFont(boldFont);
                            g.drawString("Email\u5730\u5740\u5df2\u5b58\u5728", 88, 28, Graphics.TOP | Graphics.HCENTER);
                            g.setFont(normalFont);
                            g.drawString("\u6ce8\u518c\u4fe1\u606f\u8be6\u60c5\u8bf7\u67e5\u8be2", 88, 58, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("rank.mahjong.example", 88, 73, Graphics.TOP | Graphics.HCENTER);
                            drawButton(g, 0, 196, 4);

                            drawButton(g, 135, 196, 3);
                        } else {
                            // no error
                            g.setFont(boldFont);
                            g.drawString("\u6ce8\u518c\u6210\u529f", 88, 26, Graphics.TOP | Graphics.HCENTER);
                            g.setFont(normalFont);
                            g.drawString("\u6ce8\u518c\u4fe1\u606f\u8be6\u60c5\u8bf7\u67e5\u8be2", 88, 58, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("rank.mahjong.example", 88, 73, Graphics.TOP | Graphics.HCENTER);

                            drawButton(g, 0, 196, 4);

                        }
                        break;
                }
                break;
        }
    }

    /**
     * Repaint loop for the worker thread started by startRedrawThread: one repaint per iteration,
     * then a sleep so iterations start about 30 ms apart. It ends at the first loop check after
     * stopRedrawThread clears running.
     */
    public final void run() {
        long lastFrame = System.currentTimeMillis();
        while (running) {
            repaint();
            // Elapsed time since the previous iteration started; if repaint took 10 ms the thread
            // sleeps 20, if it took 30 ms or more it does not sleep.
            int elapsed = (int) (System.currentTimeMillis() - lastFrame);
            if (elapsed < 30) {
                try {
                    Thread.sleep(30 - elapsed);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // Taken after the sleep, so the next measurement covers only the next repaint.
            lastFrame = System.currentTimeMillis();
        }
    }

    /**
     * Draws a 40 by 24 button with a lighter outline at (x, y); type picks the label, and an
     * unknown type draws an empty button.
     */
    private void drawButton(Graphics g, int x, int y, int type) {
        // draw button
        g.setColor(0x529079);
        // The outline is one pixel outside the fill on each side.
        g.drawRect(x - 1, y - 1, 41, 24);
        g.setColor(0x2C5146);
        g.fillRect(x, y, 40, 24);
        g.setColor(0xFFFFFF);
        switch (type) {
            case 0: // start
                g.drawString("\u5f00\u59cb", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 1: // continue
                g.drawString("\u7ee7\u7eed", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 2: // quit
                g.drawString("\u9000\u51fa", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 3: // back
                g.drawString("\u8fd4\u56de", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 4: // ok
                g.drawString("\u786e\u5b9a", x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Opens the room name entry, limited to 8 characters; its OK is handled in commandAction under
     * STATE_ROOM_NAME_INPUT.
     */
    private void openRoomNameInput() {
        state = STATE_ROOM_NAME_INPUT;
        // Replaces the shared backCommand with a CANCEL-type command, and other text boxes and the
        // notice form reuse that instance afterwards.
        backCommand = new Command("\u8fd4\u56de", Command.CANCEL, 0);
        inputBox = new TextBox("\u8bf7\u8f93\u5165\u623f\u95f4\u540d\u79f0:", "", 8, TextField.ANY);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(backCommand);
        inputBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(inputBox);
    }

    /**
     * Paints the six connecting nodes: entries i down to 0 of colorHistory are copied into
     * colorNodeIndex[0..i], so the newest colour is leftmost, and each node is filled in the
     * colour its index selects.
     */
    private void drawConnecting(int i, Graphics g) {
        int j = 0;
        // Entries of colorNodeIndex after i keep values from earlier frames, so nodes not
        // refreshed keep their previous colours.
        for (int k = i; k >= 0; k--) {
            colorNodeIndex[j++] = colorHistory[k];
        }

        for (int l = 0; l < 6; l++) {
            switch (colorNodeIndex[l]) {
                case 0:
                    g.setColor(255, 255, 255);
                    break;

                case 1:
                    g.setColor(225, 0, 225);
                    break;

                case 2:
                    g.setColor(255, 255, 0);
                    break;

                case 3:
                    g.setColor(0, 255, 0);
                    break;

                case 4:
                    g.setColor(255, 0, 0);
                    break;

                case 5:
                    g.setColor(0, 0, 255);
                    break;

                case 6:
                    g.setColor(125, 125, 125);
                    break;

                default:
                    break;
            }
            // Nodes are 10 pixels wide, 12 apart, starting at x 15 on row y 50.
            g.fillRoundRect(15 + l * 12, 50, 10, 10, 5, 5);
            g.setColor(0xFFFFFF);
            g.drawString("\u8fde\u63a5\u4e2d...", 5, 30, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Called with the login result: stops the connecting animation, then shows the error screen or
     * a fully redrawn main menu with the first cell selected.
     */
    public final void onLoginResult(boolean successfulQuery, String response) {
        stopRedrawThread();
        if (!successfulQuery) {
            state = STATE_ERROR_TOUCH;
            statusMessage = "\u767b\u9646\u9519\u8bef";
            midlet.gameState.running = false;
        } else {
            mainRedraw = true;
            infoRedraw = true;
            state = STATE_MAIN_MENU;
            prevCursor = 0;
            cursor = 0;
        }
        repaint();
    }

    /**
     * Stops the connecting animation and leaves this canvas for midlet.showMenu.
     */
    public final void onCancel() {
        stopRedrawThread();
        midlet.showMenu(false);
    }

    // variables for room information
    public String roomTitle = "";
    /**
     * Number of player lines drawn on the room info screen, parsed from the room reply; the
     * remainder up to 6 are drawn as empty.
     */
    public int roomCapacity;
    /**
     * Player names from the room reply, passed with the other room fields to midlet.startMatch.
     */
    public String[] roomPlayers = new String[6];
    /**
     * True only when the room reply's status field is 0; controls both the left button and the
     * join request.
     */
    public boolean enableJoinButton;

    // variables for room list
    public int roomPage = 1;
    /**
     * Room list entries for the current batch, or tournament ids on the upcoming page, indexed the
     * same way as the list they belong to.
     */
    public String[] roomIds;
    /**
     * Display strings for the current batch of up to 20 rooms, built by onRoomListResponse.
     */
    public String[] roomList;
    /**
     * Total rooms reported by the last list reply; also reused as the number of upcoming
     * tournaments.
     */
    public int numRooms = 0;

    /**
     * Set by the first room reply after a request from the main menu, so later replies update the
     * data without stopping the thread or switching state again.
     */
    private boolean roomInfoShown = false;
    /**
     * Id of the upcoming tournament chosen on page 2.
     */
    public String selectedId;

    // rank variables
    public String[] rankData;

    /**
     * Email and its confirmation typed on page 5; email is also loaded from and saved to the
     * tournament record store.
     */
    public String email = "";
    public String confirmEmail = "";

    /**
     * Password and its confirmation typed on page 6; activateMenuItem compares them before the
     * registration request is posted.
     */
    public String password = "";
    public String confirmPassword = "";

    /**
     * Pointer position written by paint; only pointerY is read back, on the registration pages.
     */
    private int pointerX;
    private int pointerY;

    /**
     * True when the tournament record store already holds an email; it chooses between
     * registration status 3 and 4.
     */
    public boolean registered = false;
    /**
     * Set by an email mismatch or an "ie" reply; drawing the page 5 message clears it, and it
     * decides where back leads from page 7.
     */
    public boolean registrationStatusError = false;
    /**
     * Set when password and confirmation differ; cleared after the message is drawn once.
     */
    public boolean passwordError = false;
    /**
     * Request code written to gameState.state by every tournament action in activateMenuItem.
     */
    private final static int REQUEST_TOURNAMENT = 11;
    /**
     * Status field from the room reply; 0 enables joining.
     */
    public int roomStatus;
    /**
     * Which batch of 20 rooms the client holds: batch 1 covers rooms 21..40.
     */
    public int roomPageNumber = 0;
    /**
     * Name stored in record 1 of the player store, passed to midlet.startMatch.
     */
    public String playerNameOnServer = "";

    /**
     * Names of upcoming tournaments from the reply's odd positions.
     */
    public String[] tournamentList;

    /**
     * Handles a room reply laid out as code, title, status, capacity and six player names, so at
     * least 10 entries. Code "0" fills the info screen; code "1" fills the same fields and enters
     * the match; anything else, or a null reply, counts toward the three-error limit.
     */
    public final void onRoomResponse(String[] data) {
        if (data != null) {
            // Only the first reply after the request stops the thread and switches to the info
            // screen.
            if (!roomInfoShown) {
                stopRedrawThread();
                state = STATE_ROOM_INFO;
                roomInfoShown = true;
            }

            // A code with too few entries falls through to the error branch rather than reading
            // past the array.
            if (data[0].compareTo("0") == 0 && data.length > 9) {
                roomTitle = data[1];
                for (int i = 0; i < 6; i++) {
                    roomPlayers[i] = data[i + 4];
                }

                // Integer.parseInt throws NumberFormatException on a non-numeric status or
                // capacity; nothing here catches it.
                roomStatus = Integer.parseInt(data[2]);
                if (roomStatus == 0) {
                    enableJoinButton = true;
                } else {
                    enableJoinButton = false;
                }
                roomCapacity = Integer.parseInt(data[3]);
                repaint();

            } else if (data[0].compareTo("1") == 0 && data.length > 9) {

                // Calls into LicenseManager before entering the room; the result of the check
                // decides whether setPlayMutilOn is called.
                if (!LicenseManager.isHandInfoPriceOn()) {
                    LicenseManager.setPlayMutilOn();
                }

                roomTitle = data[1];
                for (int i = 0; i < 6; i++) {
                    roomPlayers[i] = data[i + 4];
                }

                roomStatus = Integer.parseInt(data[2]);
                roomCapacity = Integer.parseInt(data[3]);

                // Request code 23 is posted before handing control to the match.
                midlet.gameState.state = 23;
                enterRoom();
            } else {

                // A failing reply adds one error; three reset the counter and show the error
                // screen.
                if (data.length >= 1) {
                    // error connecting
                    midlet.gameState.failCount++;
                }

                if (midlet.gameState.failCount >= 3) {
                    midlet.gameState.failCount = 0;
                    midlet.gameState.running = false;

                    statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
                    state = STATE_ERROR_TOUCH;

                }
            }

        } else {
            // A null reply adds one error; three in a row reset the counter and show the error
            // screen.
            midlet.gameState.failCount++;

            if (midlet.gameState.failCount >= 3) {
                midlet.gameState.failCount = 0;
                midlet.gameState.running = false;

                statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
                state = STATE_ERROR_TOUCH;
            }
        }

        repaint();
    }

    /**
     * Handles a room list reply. The first entry is either an error marker ("ioe", "timeout"), "0"
     * for no rooms, or the room count followed by pairs of player count and room name for the
     * current batch.
     */
    public final void onRoomListResponse(String[] data) {
        if (data != null) {
            stopRedrawThread();
            state = STATE_ROOM_LIST;
            int numberShown = 0;

            // Connection errors disconnect and show the error screen with a matching message.
            if (data[0].compareTo("ioe") == 0) {
                midlet.gameState.running = false;

                statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
                state = STATE_ERROR_TOUCH;

            } else if (data[0].compareTo("0") == 0) { // no room
                numRooms = 0;
            } else if (data[0].compareTo("timeout") == 0) {
                midlet.gameState.running = false;

                statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u8d85\u65f6";
                state = STATE_ERROR_TOUCH;

            } else {
                // A count that is not a number and not one of the markers makes parseInt throw.
                numRooms = Integer.parseInt(data[0]);
                // Rooms in this batch: numRooms 45 with roomPageNumber 2 gives 45 - 40 = 5; any
                // higher value is capped at 20.
                numberShown = numRooms - roomPageNumber * 20;
                if (numberShown > 20) {
                    numberShown = 20;
                }
                // A batch that starts past the rooms left holds none.
                if (numberShown < 0) {
                    numberShown = 0;
                }

                roomList = new String[numberShown];
                roomIds = new String[numberShown];
                for (int i = 0; i < numberShown; i++) {
                    // Room i reads data[2i+1] and data[2i+2]: a reply {"2","3","A","1","B"} gives
                    // roomList {"[3/6] - A", "[1/6] - B"} and roomIds {"A", "B"}; the reply needs
                    // 2 * numberShown + 1 entries.
                    roomIds[i] = data[(i + 1) * 2]; // needed later for entering room
                    roomList[i] = "[" + data[i * 2 + 1] + "/6] - " + data[(i + 1) * 2];
                }

                // The pointer starts on the first room of the page.
                cursor = 1;
            }
        } else {
            midlet.gameState.running = false;

            statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
            state = STATE_ERROR_TOUCH;

        }
        repaint();
    }

    /**
     * Drops the lobby images before passing the room data to midlet.startMatch, then stops the
     * redraw thread.
     */
    public final void enterRoom() {
        lobbyImages = null;
        midlet.startMatch(playerName, roomPlayers, roomCapacity, roomStatus, playerNameOnServer, roomTitle);
        stopRedrawThread();
    }

    /**
     * Loads both names from the player record store; on an empty store getRecord throws
     * InvalidRecordIDException, a RecordStoreException, and both names keep their previous values.
     */
    public final void loadSavedPlayer() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("MDB_RSTORE_MULTI", true);
            // Read first record
            byte[] input = rs.getRecord(1);
            // Decoded with the platform's default encoding, while record 2 goes through
            // LicenseManager.decodeUtf.
            playerNameOnServer = new String(input);
            input = rs.getRecord(2);
            if (input.length > 0) {
                playerName = LicenseManager.decodeUtf(input, 0, input.length);
            } else {
                playerName = "";
            }
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles a ranking reply: rankingType becomes the ranking page number, and a reply with a
     * single entry or a null reply is treated as a failed connection.
     */
    public final void onRankResponse(String[] data, int rankingType) {
        stopRedrawThread();
        if (data != null) {
            // Set before the length check, so roomPage changes even when the reply turns out to be
            // an error.
            roomPage = rankingType;
            // A one-entry reply is taken as an error marker; anything longer is kept whole in
            // rankData for paint.
            if (data.length == 1) {
                midlet.gameState.running = false;
                statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
                state = STATE_ERROR_TOUCH;

            } else {
                rankData = data;
                state = STATE_RANKING_MENU;
            }
        } else {
            midlet.gameState.running = false;
            statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
            state = STATE_ERROR_TOUCH;

        }
        repaint();
    }

    /**
     * Lobby images for the five main-menu cells; the ranking and tournament menus reuse images 2
     * and 3 as headers.
     */
    private Image[] lobbyImages = new Image[5];
    /**
     * Pointer drawn beside the selected row on most screens.
     */
    private Image pointerImage;

    /**
     * Handles a tournament reply: roomPage and tournamentRequest, both set by activateMenuItem
     * before the request, decide how the reply is read. Any non-null reply other than an error
     * ends on the tournament screen, which shows the page already chosen.
     */
    public final void onTournamentResponse(String[] data) {
        stopRedrawThread();
        if (data != null) {
            // On the current tournament page a one-entry reply is an error; longer replies are
            // shown as rankData.
            if (roomPage == 1) {
                if (data.length == 1) {

                    midlet.gameState.running = false;
                    statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
                    state = STATE_ERROR_TOUCH;

                } else {
                    rankData = data;
                    state = STATE_TOURNAMENT_MENU;
                }
            } else if (roomPage != 1) {
                if (data[0].compareTo("ioe") == 0) {
                    midlet.gameState.running = false;
                    statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
                    state = STATE_ERROR_TOUCH;

                } else {
                    rankData = data;
                    // Status 1 is the upcoming list, read as id and name pairs unless its first
                    // entry is "none".
                    if (tournamentRequest == 1) {
                        if (rankData[0].compareTo("none") != 0) {
                            // A reply {"7","Spring","9","Summer"} gives numRooms 2, roomIds
                            // {"7","9"} and tournamentList {"Spring","Summer"}; an odd trailing
                            // entry is ignored.
                            numRooms = data.length / 2;
                            roomIds = new String[numRooms];
                            tournamentList = new String[numRooms];
                            for (int i = 0; i < numRooms; i++) {
                                roomIds[i] = data[i * 2];
                                tournamentList[i] = data[i * 2 + 1];
                            }
                        } else {
                            numRooms = 0;
                        }
                    } else {

                        // Statuses 3 and 4 are registration replies; status 2, the details page,
                        // only keeps the data in rankData.
                        if (tournamentRequest == 3 || tournamentRequest == 4) {
                            // "ie" as first entry marks a registration error for page 7; any other
                            // reply saves the email in the tournament store.
                            if (rankData[0].compareTo("ie") == 0) {
                                registrationStatusError = true;
                            } else {
                                RecordStore rs;
                                try {
                                    rs = RecordStore.openRecordStore("MDB_RSTORE_TOURN", true);
                                    // A new registration adds the email as a record; an existing
                                    // one overwrites record 1, the record activateMenuItem reads
                                    // back.
                                    if (!registered) {
                                        rs.addRecord(email.getBytes(), 0, email.getBytes().length);
                                    } else {
                                        rs.setRecord(1, email.getBytes(), 0, email.getBytes().length);
                                    }
                                    rs.closeRecordStore();
                                } catch (RecordStoreException rse) {
                                }
                            }
                        }
                    }
                    state = STATE_TOURNAMENT_MENU;
                }
            }
        } else {
            midlet.gameState.running = false;

            statusMessage = "\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25";
            state = STATE_ERROR_TOUCH;

        }
        repaint();
    }

    /**
     * Performs the left soft key action for the current tournament page: either starts a request
     * through the connecting screen, or moves to another page. The roomPage it sets is the page
     * onTournamentResponse reads and paint shows once the reply arrives.
     */
    private void activateMenuItem() {
        switch (roomPage) {
            case 0: // tournament menu
                switch (tournamentCursor) {

                    // The three rows of the tournament menu: current, upcoming and register, each
                    // setting the status onTournamentResponse will read.
                    case 0: // current tournament
                        startRedrawThread();
                        state = STATE_CONNECTING;
                        tournamentRequest = 0;
                        // roomPage is set before the reply arrives because onTournamentResponse
                        // uses it to decide how to read the data.
                        midlet.gameState.state = REQUEST_TOURNAMENT;
                        roomPage = 1;
                        break;

                    case 1: // upcoming tournament
                        startRedrawThread();
                        state = STATE_CONNECTING;
                        tournamentRequest = 1;
                        midlet.gameState.state = REQUEST_TOURNAMENT;
                        roomPage = 2;
                        tournamentCursor = 0;

                        break;

                    // Registration needs no request at first; it only checks the tournament store
                    // for a saved email.
                    case 2: // register
                        RecordStore rs;
                        try {
                            rs = RecordStore.openRecordStore("MDB_RSTORE_TOURN", true);

                            // A stored email fills both fields and marks the player as registered,
                            // so the confirmation matches without retyping.
                            if (rs.getNumRecords() == 0) {
                                registered = false;
                            } else {
                                // Read first record
                                byte[] input = rs.getRecord(1);
                                email = new String(input);
                                confirmEmail = email;
                                registered = true;
                            }

                            rs.closeRecordStore();
                        } catch (RecordStoreException rse) {
                        }

                        // Page 4 is shown even when reading the store fails, with the fields
                        // unchanged.
                        roomPage = 4;

                        break;
                }
                break;

            case 2: // upcoming tournament
                // With an empty list there is nothing to choose, so no request is made.
                if (numRooms > 0) {
                    selectedId = roomIds[tournamentCursor]; // used later to register
                    tournamentRequest = 2;
                    startRedrawThread();
                    state = STATE_CONNECTING;
                    midlet.gameState.state = REQUEST_TOURNAMENT;
                    roomPage = 3; // details of the selected upcoming tournament
                }
                break;

            // The register information page leads straight to the email entry with the pointer on
            // the first field.
            case 4: // register
                roomPage = 5;
                cursor = 0;
                break;

            case 5: // email
                // cursor here is advanced by commandAction after each OK, so left soft presses
                // walk through email, confirmation and check.
                switch (cursor) {
                    case 0:
                        inputBox = new TextBox("\u8bf7\u8f93\u5165Email\u5730\u5740:", email, 100, TextField.EMAILADDR);
                        inputBox.addCommand(okCommand);
                        inputBox.addCommand(backCommand);
                        inputBox.setCommandListener(this);
                        Display.getDisplay(midlet).setCurrent(inputBox);
                        break;
                    case 1:
                        inputBox = new TextBox("\u6548\u9a8cEmail\u5730\u5740:", confirmEmail, 100, TextField.EMAILADDR);
                        inputBox.addCommand(okCommand);
                        inputBox.addCommand(backCommand);
                        inputBox.setCommandListener(this);
                        Display.getDisplay(midlet).setCurrent(inputBox);
                        break;
                    case 2:
                        // With both fields empty nothing happens; otherwise different values set
                        // the error flag and equal ones move to the password page.
                        if (email.length() > 0 || confirmEmail.length() > 0) {
                            if (email.compareTo(confirmEmail) != 0) {
                                // invalid email
                                registrationStatusError = true;
                            } else {
                                roomPage = 6;
                                cursor = 0;
                            }
                        }
                        break;
                }
                break;

            case 6: // password
                switch (cursor) {
                    case 0:
                        inputBox = new TextBox("\u8bf7\u8f93\u5165\u5bc6\u7801:", password, 100, TextField.PASSWORD);
                        inputBox.addCommand(okCommand);
                        inputBox.addCommand(backCommand);
                        inputBox.setCommandListener(this);
                        Display.getDisplay(midlet).setCurrent(inputBox);
                        break;
                    case 1:
                        inputBox = new TextBox("\u6548\u9a8c\u5bc6\u7801:", confirmPassword, 100, TextField.PASSWORD);
                        inputBox.addCommand(okCommand);
                        inputBox.addCommand(backCommand);
                        inputBox.setCommandListener(this);
                        Display.getDisplay(midlet).setCurrent(inputBox);
                        break;
                    case 2:
                        // Same check for passwords; when they match, the request is posted and the
                        // result page 7 is prepared.
                        if (password.length() > 0 || confirmPassword.length() > 0) {
                            if (password.compareTo(confirmPassword) != 0) {
                                // invalid password
                                passwordError = true;
                            } else {
                                // An existing registration is sent as status 4, a new one as
                                // status 3; onTournamentResponse treats both the same way.
                                if (registered) {
                                    tournamentRequest = 4;
                                } else { // new registration
                                    tournamentRequest = 3;
                                }
                                startRedrawThread();
                                state = STATE_CONNECTING;
                                midlet.gameState.state = REQUEST_TOURNAMENT;
                                roomPage = 7;
                                cursor = 0;
                                registrationStatusError = false;
                            }
                        }
                        break;
                }
                break;

            // Leaving the result page returns to the tournament menu and clears any error so the
            // next attempt starts clean.
            case 7: // registration confirmation

                roomPage = 0;
                cursor = 0;
                registrationStatusError = false;
                break;
        }
    }

    /**
     * Each call starts a new thread running run(); threads started earlier share the running flag,
     * so one stopRedrawThread ends them all.
     */
    public final void startRedrawThread() {
        worker = new Thread(this);
        running = true;
        worker.start();
    }

    /**
     * Only clears the flag; the thread finishes its current repaint and sleep before it exits.
     */
    public final void stopRedrawThread() {
        running = false;
    }

    /**
     * Builds and shows the notice form: the optional image from gameState and text from
     * midlet.titleScreen, then a browse command when wapUrl is set or the back command
     * otherwise, plus OK.
     */
    public final void showBrowseForm() {
        noticeForm = new Form(null);

        // A BACK-type command, so the device places it as a back action even though commandAction
        // handles it as browse.
        wapBrowseCmd = new Command("\u6d4f\u89c8", Command.BACK, 1);

        if (midlet.gameState.image != null) {
            ImageItem imageItem = new ImageItem(null, midlet.gameState.image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
            noticeForm.append(imageItem);
        }

        // The guard reads this screen's noticeText while the appended text is read from
        // midlet.titleScreen.
        if (noticeText != null && noticeText.length() > 0) {
            noticeForm.append(midlet.titleScreen.noticeText);
        }

        if (wapUrl != null && wapUrl.length() > 0) {
            noticeForm.addCommand(wapBrowseCmd);
        } else {
            noticeForm.addCommand(backCommand);
        }

        // OK is always added, so the form can be left even without a browse or back command; its
        // handling needs state to be STATE_NOTICE.
        noticeForm.addCommand(okCommand);
        noticeForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(noticeForm);
    }

    /**
     * Most recent redraw thread; only its creation uses this reference.
     */
    private Thread worker;

    /**
     * Loop condition for run(); set by startRedrawThread and cleared by stopRedrawThread and the
     * response handlers.
     */
    private boolean running = false;

    /**
     * Shared commands added to every text box and the notice form; commandAction compares by
     * identity, so these exact instances must be the ones added.
     */
    private Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    private Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);

    /**
     * When the canvas is hidden during the main menu, the partial redraw cannot rely on what was
     * last drawn, so a full redraw with the first cell selected is arranged for the next paint.
     */
    protected final void hideNotify() {
        if (state == STATE_MAIN_MENU) {
            mainRedraw = true;
            infoRedraw = true;
            menuRedraw = true;
            cursor = 0;
            prevCursor = 0;
        }
    }

    /**
     * Repaints as soon as the canvas is shown again, using the flags set in hideNotify.
     */
    protected final void showNotify() {
        repaint();
    }

    /**
     * Starts true so the first key on the main menu is accepted; afterwards it alternates between
     * keyPressed clearing it and paint setting it.
     */
    private boolean inputReady = true;

    // connecting: graphical nodes
    public boolean firstDraw = true;
    /**
     * Colour index recorded for each animation step; frame n stores n at index n - 1.
     */
    private int[] colorHistory = {0, 0, 0, 0, 0, 0};
    /**
     * Colour index for each of the six nodes, rebuilt from colorHistory by drawConnecting with the
     * newest step first.
     */
    private int[] colorNodeIndex = {0, 0, 0, 0, 0, 0};
}
