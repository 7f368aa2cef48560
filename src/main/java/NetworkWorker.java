/*
 * Runs a background loop that talks to a game server over HTTP through a WAP gateway, doing one
 * unit of work per pass according to the integer state field that the UI code sets. The handled
 * states cover registration or login with the local record store, creating, joining, listing and
 * polling rooms, rankings, tournaments, in-game status exchange, score upload and ad-click
 * reporting. Most branches finish by moving to state 27, which no case handles, so the loop just
 * idles at 50 ms ticks until outside code sets a new state. Every server call goes through
 * request, which returns the reply split on backquotes, and results reach the screens through
 * callbacks and public fields. Ad images named in replies are fetched by downloadImage and
 * readBytes, then turned into an Image by loadImage or loadCachedImage.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Public fields are shared with the UI code, which writes state to ask for work and reads results
 * such as rooms, image and adId back out of this object.
 */
public final class NetworkWorker implements Runnable {
    /**
     * The owning MIDlet; every branch reaches the title screen, game screen and app properties
     * through it.
     */
    private final MahjonggDrop midlet;

    /**
     * Selects the branch run executes on each pass; values with no matching case, such as 0 or 27,
     * leave the loop idling.
     */
    public int state;
    /**
     * Loop condition for run; cleared on connection errors and after one-shot work such as logout
     * or score upload, and set again by start.
     */
    public boolean running = true;
    /**
     * Count of consecutive bad game replies kept by handleResponse; state 23 stops the loop once
     * it exceeds 3, so four failures in a row end the session.
     */
    public int failCount = 0;
    /**
     * Last room-list reply; it begins as a single empty string so readers see one entry before any
     * list has arrived.
     */
    public String[] rooms = new String[1];
    /**
     * Raw bytes of the last downloaded image, filled by downloadImage and dropped again by the
     * load methods.
     */
    public byte[] imageData;
    /**
     * Content length reported for the image; -1 when the server gave none, in which case no bytes
     * are read.
     */
    public int imageLength;
    /**
     * Sent as the X-Online-Host header of the image request, so the gateway forwards it to this
     * host; an empty value means the reply carried no image.
     */
    public String imageHost;
    /**
     * Appended to the gateway URL to form the image request path.
     */
    public String imagePath;
    /**
     * Image built by loadImage on the login and registration paths.
     */
    public Image image = null;
    /**
     * Id parsed from login or score replies and sent back in the adc request of state 29.
     */
    public int adId = 0;

    /**
     * In-game data read by state 23 to build its queries and updated by handleResponse from each
     * reply.
     */
    public PlayerState session = new PlayerState();
    /**
     * False while run is executing and true once it returns, so other code can tell that the loop
     * has stopped.
     */
    public boolean finished = false;

    /**
     * Time at the start of the current pass, used to pad each pass to at least 50 ms.
     */
    private long lastTick;
    /**
     * Milliseconds gathered since the last timed query in states 5 and 23; reset to 0 after each
     * such query.
     */
    private int elapsed;
    private long lastMark;
    /**
     * Kept in a field so closeStreams can close it from any of the catch blocks in request.
     */
    private InputStream responseStream = null;
    private Thread thread = null;

    /**
     * Connection of the request in flight; closeStreams closes it and sets it back to null.
     */
    HttpConnection connection = null;

    /**
     * Seeds rooms with one empty entry so code reading the list never sees a null element before
     * the first reply.
     */
    public NetworkWorker(MahjonggDrop midlet) {
        this.midlet = midlet;
        rooms[0] = "";
    }

    /**
     * running is set before the thread starts so the loop condition already holds on its first
     * check; each call creates a new thread.
     */
    public final void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Resets both clocks to now so the first timed checks in states 5 and 23 measure from the
     * start of this run rather than from an earlier one.
     */
    public final void run() {
        lastTick = System.currentTimeMillis();
        lastMark = lastTick;
        finished = false;

        // One pass per iteration: the switch does at most one server exchange, then the pacing
        // code at the bottom sleeps out the rest of the 50 ms tick.
        while (running) {
            switch (state) {
                // Register or log in. The record store decides which: with no records the player
                // has no server id yet and is registered, otherwise the stored id is used to log
                // in.
                case 2: {
                    // an empty record store means this player has no server id yet
                    boolean isNewPlayer = false;
                    boolean success = false;
                    try {
                        RecordStore storeOrig;
                        // The store is opened with create set to true, so a first run gets an
                        // empty store and takes the registration path.
                        if ((storeOrig = RecordStore.openRecordStore("MDB_RSTORE_MULTI", true))
                                .getNumRecords() == 0) {
                            isNewPlayer = true;
                        } else {
                            isNewPlayer = false;
                        }
                        storeOrig.closeRecordStore();
                    } catch (RecordStoreException e0) {}

                    String[] resp;
                    if (isNewPlayer) {
                        // Registration: a reply whose field 0 is "1" means the server accepted the
                        // name, and field 1 carries the new server id.
                        if ((resp = request("new?name="
                                + urlEncode(midlet.titleScreen.playerName)
                                + "&dAd=1&sW=176&sH=208&g=mdb"))[0]
                                .compareTo("1") == 0) {
                            RecordStore store = null;
                            try {
                                store = RecordStore.openRecordStore(
                                        "MDB_RSTORE_MULTI", true);
                                // The server id becomes record 1 and the UTF bytes of the display
                                // name become record 2; states 28 and 29 later read record 1 back
                                // as the id.
                                midlet.titleScreen.playerNameOnServer = resp[1].trim();
                                store.addRecord(midlet.titleScreen.playerNameOnServer
                                        .getBytes(), 0,
                                        midlet.titleScreen.playerNameOnServer.getBytes().length);
                                byte[] nameBytes = LicenseManager.toUtfBytes(midlet.titleScreen.playerName);
                                store.addRecord(nameBytes, 0, nameBytes.length);
                                store.closeRecordStore();
                                success = true;
                            } catch (RecordStoreException e1) {
                                // If openRecordStore itself threw, store is still null; the inner
                                // catch swallows that along with any failure to close.
                                try {
                                    store.closeRecordStore();
                                } catch (Exception e2) {}
                            }
                        }
                        // Registration reply layout: [0] status, [1] server id, [2] ad flag, [3]
                        // ad id, [4] image host, [5] image path, [6] notice text, [7] link URL.
                        // The ad branch runs only when the flag is "1" and the records were saved.
                        if (resp.length > 2 && resp[2].compareTo("1") == 0
                                && success) {
                            adId = Integer.parseInt(resp[3].toString());
                            imageHost = resp[4].toString().trim();
                            imagePath = resp[5].toString().trim();
                            midlet.titleScreen.noticeText = resp[6].toString();
                            midlet.titleScreen.wapUrl = resp[7].toString();
                            // An empty host means no ad image, so no download is started.
                            if (imageHost.length() > 0) {
                                loadImage();
                            }
                            midlet.titleScreen.state = 13;
                            state = 27;
                            // The ad branch sets title state 13 and opens the browse form instead
                            // of reporting the login result.
                            midlet.titleScreen.showBrowseForm();
                        } else {
                            // With no ad, the loop keeps running only if the records were saved;
                            // for example a refused name gives success false and ends the loop.
                            running = success;
                            String errMsg = "";
                            // A one-element reply is one of request's error tags such as "ioe", so
                            // only a transport failure gets a network-error message; a refusal by
                            // the server passes an empty message.
                            if (!running && resp.length == 1) {
                                errMsg = "网络错误";
                            }
                            midlet.titleScreen.onLoginResult(success, errMsg);
                            state = 27;
                        }
                    } else {
                        // Login sends playerNameOnServer as pID; this branch does not read the id
                        // from the store, so the field must already hold it when state 2 is set.
                        if ((resp = request("login?name="
                                + urlEncode(midlet.titleScreen.playerName)
                                + "&pID="
                                + midlet.titleScreen.playerNameOnServer.trim()
                                + "&dAd=1&sW=176&sH=208&g=mdb"))[0]
                                .compareTo("1") == 0) {
                            RecordStore store = null;
                            try {
                                store = RecordStore.openRecordStore(
                                        "MDB_RSTORE_MULTI", true);
                                // RMS record ids start at 1, so record 2 is the display name: it
                                // is overwritten when present and appended when the store holds
                                // only the id.
                                if (store.getNumRecords() > 1) {
                                    byte[] nameBytes = LicenseManager.toUtfBytes(midlet.titleScreen.playerName);
                                    store.setRecord(2, nameBytes, 0, nameBytes.length);
                                } else {
                                    byte[] nameBytes = LicenseManager.toUtfBytes(midlet.titleScreen.playerName);
                                    store.addRecord(nameBytes, 0, nameBytes.length);
                                }
                                success = true;
                                store.closeRecordStore();
                            } catch (RecordStoreException e1) {
                                try {
                                    store.closeRecordStore();
                                } catch (Exception e2) {}
                            }
                        }
                        // Login reply layout lacks the id field, so everything shifts down by one:
                        // [1] ad flag, [2] ad id, [3] host, [4] path, [5] notice, [6] link URL.
                        if (resp.length > 1 && resp[1].compareTo("1") == 0
                                && success) {
                            adId = Integer.parseInt(resp[2].toString());
                            imageHost = resp[3].toString().trim();
                            imagePath = resp[4].toString().trim();
                            midlet.titleScreen.noticeText = resp[5].toString();
                            midlet.titleScreen.wapUrl = resp[6].toString();
                            if (imageHost.length() > 0) {
                                loadImage();
                            }
                            midlet.titleScreen.state = 13;
                            state = 27;
                            midlet.titleScreen.showBrowseForm();
                        } else {
                            // Same outcome rules as the registration branch: the loop keeps
                            // running only on success, and only a one-element error reply yields a
                            // network-error message.
                            running = success;
                            String errMsg = "";
                            if (!running && resp.length == 1) {
                                errMsg = "网络错误";
                            }
                            midlet.titleScreen.onLoginResult(success, errMsg);
                            state = 27;
                        }
                    }
                    break;
                }
                // Create a room named by roomTitle, pass the reply to the title screen and switch
                // to room polling with the failure count cleared.
                case 4: {
                    String[] resp;
                    try {
                        resp = request("create?rID="
                                + urlEncode(midlet.titleScreen.roomTitle)
                                + "&pID="
                                + midlet.titleScreen.playerNameOnServer.trim()
                                + "&g=mdb");
                        midlet.titleScreen.onRoomResponse(resp);
                        failCount = 0;
                        state = 5;
                    } catch (Exception e) {
                        running = false;
                        midlet.titleScreen.statusMessage = "与服务器连接失败";
                        midlet.titleScreen.state = -1;
                    }
                    break;
                }
                // The branch never leaves state 5 by itself; polling continues until code outside
                // this method changes state.
                case 5: {
                    // poll the room state every six seconds
                    elapsed += (int)(System.currentTimeMillis() - lastMark);
                    lastMark = System.currentTimeMillis();
                    if (elapsed > 6000) {
                        try {
                            String[] resp = request("qroom?rID="
                                    + urlEncode(midlet.titleScreen.roomTitle)
                                    + "&pID="
                                    + midlet.titleScreen.playerNameOnServer.trim()
                                    + "&g=mdb");
                            midlet.titleScreen.onRoomResponse(resp);
                        } catch (Exception e) {
                            running = false;
                            midlet.titleScreen.statusMessage = "GPRS信号丢失。";
                            midlet.titleScreen.state = -1;
                        }
                        // Reset only after a query, so time keeps building up across the passes
                        // between polls.
                        elapsed = 0;
                    }
                    break;
                }
                // Fetch one page of rooms selected by roomPageNumber; the reply is stored in rooms
                // before the callback, so the callback can already read it.
                case 6: {
                    String[] resp;
                    try {
                        resp = request("listrooms?pID="
                                + midlet.titleScreen.playerNameOnServer.trim() + "&set="
                                + midlet.titleScreen.roomPageNumber + "&g=mdb");
                        rooms = resp;
                        midlet.titleScreen.onRoomListResponse(resp);
                    } catch (Exception e) {
                        running = false;
                        midlet.titleScreen.statusMessage = "与服务器连接失败";
                        midlet.titleScreen.state = -1;
                    }
                    // Set outside the try, so the loop goes idle after both success and failure.
                    state = 27;
                    break;
                }
                // Join a room: a reply whose field 0 is "0" means joined and starts room polling;
                // any other status sets title state 12 and goes idle.
                case 7: {
                    String[] resp;
                    try {
                        resp = request("joinroom?rID="
                                + urlEncode(midlet.titleScreen.roomTitle)
                                + "&pID="
                                + midlet.titleScreen.playerNameOnServer.trim()
                                + "&g=mdb");
                        if (resp[0].compareTo("0") == 0) {
                            midlet.titleScreen.onRoomResponse(resp);
                            failCount = 0;
                            state = 5;
                        } else {
                            midlet.titleScreen.state = 12;
                            state = 27;
                        }
                    } catch (Exception e) {
                        running = false;
                        midlet.titleScreen.statusMessage = "与服务器连接失败";
                        midlet.titleScreen.state = -1;
                    }
                    break;
                }
                case 9: {
                    try {
                        // rankingPage 0 to 3 picks one of four rank queries and passes codes 1 to
                        // 4 to onRankResponse; any other value sends nothing and still goes idle.
                        switch (midlet.titleScreen.rankingPage) {
                            case 0:
                                midlet.titleScreen.onRankResponse(request("myrank?pID="
                                                + midlet.titleScreen.playerNameOnServer.trim()
                                                + "&t=t" + "&g=mdb"),
                                        1);
                                break;

                            case 1:
                                midlet.titleScreen.onRankResponse(request("myrank?pID="
                                                + midlet.titleScreen.playerNameOnServer.trim()
                                                + "&t=w" + "&g=mdb"),
                                        2);
                                break;

                            case 2:
                                midlet.titleScreen.onRankResponse(request("top5?t=t&g=mdb"),
                                        3);
                                break;

                            case 3:
                                midlet.titleScreen.onRankResponse(request("top5?t=w&g=mdb"),
                                        4);
                                break;
                        }
                        state = 27;
                    } catch (Exception e) {
                        running = false;
                        midlet.titleScreen.statusMessage = "与服务器连接失败";
                        midlet.titleScreen.state = -1;
                    }
                    break;
                }
                case 11: {
                    try {
                        // tournamentRequest 0 to 4 selects the s= sub-command; any other value
                        // sends nothing and goes idle.
                        switch (midlet.titleScreen.tournamentRequest) {
                            case 0:
                                midlet.titleScreen.onTournamentResponse(request("tourn?s=c&pID="
                                        + midlet.titleScreen.playerNameOnServer.trim()
                                        + "&g=mdb"));
                                break;

                            case 1:
                                midlet.titleScreen.onTournamentResponse(request("tourn?s=u&pID="
                                        + midlet.titleScreen.playerNameOnServer.trim()
                                        + "&g=mdb"));
                                break;

                            case 2:
                                midlet.titleScreen.onTournamentResponse(request("tourn?s=ud&pID="
                                                + midlet.titleScreen.playerNameOnServer
                                                .trim()
                                                + "&tID="
                                                + midlet.titleScreen.selectedId
                                                + "&g=mdb"));
                                break;

                            case 3:
                                // Email and password go through urlEncode, so any character other
                                // than an ASCII letter or digit is sent as a backslash-u escape.
                                midlet.titleScreen.onTournamentResponse(request("tourn?s=r&pID="
                                        + midlet.titleScreen.playerNameOnServer.trim()
                                        + "&e="
                                        + urlEncode(midlet.titleScreen.email)
                                        + "&p="
                                        + urlEncode(midlet.titleScreen.password)
                                        + "&g=mdb"));
                                break;

                            case 4:
                                midlet.titleScreen.onTournamentResponse(request("tourn?s=rr&pID="
                                        + midlet.titleScreen.playerNameOnServer.trim()
                                        + "&e="
                                        + urlEncode(midlet.titleScreen.email)
                                        + "&p="
                                        + urlEncode(midlet.titleScreen.password)
                                        + "&g=mdb"));
                                break;
                        }
                        state = 27;
                    } catch (Exception e) {
                        running = false;
                        midlet.titleScreen.statusMessage = "与服务器连接失败";
                        midlet.titleScreen.state = -1;
                    }
                    break;
                }
                // In-game exchange with the server. Each pass sends at most one qgame query and
                // feeds the reply to handleResponse, which updates session and failCount.
                case 23: {
                    elapsed += (int)(System.currentTimeMillis() - lastMark);
                    lastMark = System.currentTimeMillis();
                    // Checked before the query so that four failed replies in a row end the game,
                    // shown on the game screen when a session exists.
                    if (failCount > 3) {
                        running = false;
                        if (session != null) {
                            session.ended = true;
                            midlet.gameScreen.game.message = "GPRS信号丢失。";
                            midlet.gameScreen.state = 6;
                        } else {
                            midlet.titleScreen.statusMessage = "GPRS信号丢失。";
                            midlet.titleScreen.state = -1;
                        }
                    }
                    try {
                        // An ended session sends nothing and moves to idle.
                        if (!session.ended) {
                            elapsed += (int)(System.currentTimeMillis() - lastMark);
                            lastMark = System.currentTimeMillis();
                            // discardCount indexes the top pending entry and -1 means none; one
                            // entry goes out per pass, newest first, so a count of 2 sends indices
                            // 2, 1 and 0 over three passes.
                            if (session.discardCount >= 0) {
                                String[] resp = request("qgame?pID="
                                        + session.playerId + "&rID="
                                        + urlEncode(session.roomId)
                                        + "&mystatus="
                                        + session.statuses[session.myIndex]
                                        + "&aID="
                                        + session.discards[session.discardCount].owner
                                        + "&aSize="
                                        + session.discards[session.discardCount].kind
                                        + "&aType="
                                        + session.discards[session.discardCount].value
                                        + "&g=mdb");
                                handleResponse(resp);
                                session.discardCount--;
                                elapsed = 0;
                            } else if (session.statuses[session.myIndex] >= 100
                                    && !session.sentMark) {
                                String[] resp = request("qgame?pID="
                                        + session.playerId + "&rID="
                                        + urlEncode(session.roomId)
                                        + "&mystatus="
                                        + session.statuses[session.myIndex]
                                        + "&g=mdb");
                                handleResponse(resp);
                                session.sentMark = true;
                            } else {
                                // With nothing to report, a plain status query goes out after more
                                // than 10 seconds have gathered in elapsed.
                                if (elapsed > 10000) {
                                    String[] resp = request("qgame?pID="
                                            + session.playerId + "&rID="
                                            + urlEncode(session.roomId)
                                            + "&mystatus="
                                            + session.statuses[session.myIndex]
                                            + "&g=mdb");
                                    handleResponse(resp);
                                    elapsed = 0;
                                }
                            }
                        } else {
                            state = 27;
                        }
                    } catch (Exception e) {
                        running = false;
                        midlet.titleScreen.statusMessage = "网络错误。";
                        midlet.titleScreen.state = -1;
                    }
                    break;
                }
                // Leave the current room, then report a successful login so the title screen
                // returns to its logged-in flow.
                case 24: {
                    try {
                        request("leaveroom?pID="
                                + midlet.titleScreen.playerNameOnServer.trim() + "&rID="
                                + urlEncode(midlet.titleScreen.roomTitle)
                                + "&g=mdb");
                        midlet.titleScreen.onLoginResult(true, "");
                        state = 27;
                    } catch (Exception e) {
                        running = false;
                        midlet.titleScreen.statusMessage = "与服务器连接失败";
                        midlet.titleScreen.state = -1;
                    }
                    break;
                }
                case 25: {
                    // Cleared before the request, so the loop ends after this pass whether logout
                    // succeeds or fails.
                    running = false;
                    try {
                        request("logout?pID="
                                + midlet.titleScreen.playerNameOnServer.trim() + "&g=mdb");
                        midlet.titleScreen.onCancel();
                    } catch (Exception e) {
                        running = false;
                        midlet.titleScreen.statusMessage = "与服务器连接失败";
                        midlet.titleScreen.state = -1;
                    }
                    break;
                }
                // state is not changed here, so startroom is sent again on every pass until
                // outside code moves the state on.
                case 26: {
                    try {
                        String[] resp = request("startroom?rID="
                                + urlEncode(midlet.titleScreen.roomTitle)
                                + "&pID="
                                + midlet.titleScreen.playerNameOnServer.trim()
                                + "&g=mdb");
                        midlet.titleScreen.onRoomResponse(resp);
                    } catch (Exception e) {
                        running = false;
                        midlet.titleScreen.statusMessage = "与服务器连接失败";
                        midlet.titleScreen.state = -1;
                    }
                    break;
                }
                // Upload the score. As in state 2, an empty store means no server id; otherwise
                // record 1 is decoded as the id and sent as pID.
                case 28: {
                    boolean isNewPlayer = false;
                    String nickname = "";
                    try {
                        RecordStore store = RecordStore.openRecordStore(
                                "MDB_RSTORE_MULTI", true);
                        if (store.getNumRecords() <= 0) {
                            isNewPlayer = true;
                        } else {
                            isNewPlayer = false;
                            nickname = LicenseManager.decodeUtf(store.getRecord(1),
                                            0, store.getRecord(1).length);
                        }
                        store.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String[] resp;
                    if (isNewPlayer) {
                        // Score reply layout: [0] status, [1] server id, [2] rank, [3] ad flag,
                        // [4] ad id, [5] host, [6] path, [7] rank name, [8] link URL; the
                        // returning-player branch reads the same positions but ignores [1].
                        if ((resp = request("score?name="
                                + urlEncode(midlet.gameScreen.game.savedName)
                                + "&score=" + midlet.gameScreen.game.score
                                + "&dAd=1&sW=176&sH=208&g=mdb")) != null
                                && resp[0].compareTo("1") == 0) {
                            RecordStore store = null;
                            try {
                                store = RecordStore.openRecordStore(
                                        "MDB_RSTORE_MULTI", true);
                                String nick = resp[1].trim();
                                // For a new player the id from the reply is stored as record 1 and
                                // the saved name as record 2, the same layout state 2 writes.
                                store.addRecord(nick.getBytes(), 0,
                                        nick.getBytes().length);
                                byte[] nameBytes = LicenseManager.toUtfBytes(midlet.gameScreen.game.savedName);
                                store.addRecord(nameBytes, 0, nameBytes.length);
                                store.closeRecordStore();
                            } catch (Exception e1) {
                                try {
                                    store.closeRecordStore();
                                } catch (Exception e2) {}
                            }

                            // Parsed after the store work, so the rank is still read when saving
                            // the records fails.
                            midlet.gameScreen.game.rank = Integer
                                    .parseInt(resp[2]);
                            if (resp[3].compareTo("1") == 0) {
                                adId = Integer.parseInt(resp[4].toString());
                                imageHost = resp[5].toString().trim();
                                imagePath = resp[6].toString().trim();
                                midlet.gameScreen.game.rankName = resp[7]
                                        .toString();
                                midlet.gameScreen.game.linkUrl = resp[8]
                                        .toString();
                                if (imageHost.length() > 0) {
                                    loadCachedImage();
                                }
                                // With an ad, the rank form is shown with its image; game state
                                // 100 and active commands are set before the form is shown, and
                                // score is zeroed so it is not uploaded twice.
                                midlet.gameScreen.showingWait = false;
                                midlet.gameScreen.game.score = 0;
                                midlet.gameScreen.commandsActive = true;
                                midlet.gameScreen.game.state = 100;
                                state = 27;
                                midlet.gameScreen.showRankForm();
                                running = false;
                            } else {
                                // Without an ad, the game screen moves to state 20 and the loop
                                // ends.
                                midlet.gameScreen.showingWait = false;
                                midlet.gameScreen.game.score = 0;
                                midlet.gameScreen.state = 20;
                                state = 27;
                                running = false;
                            }
                        } else {
                            // A null reply or a non-"1" status is shown on the game screen in
                            // state 6, and repaint is forced because showingWait has just been
                            // cleared.
                            running = false;
                            midlet.gameScreen.game.message = "GPRS信号丢失。";
                            midlet.gameScreen.state = 6;
                            midlet.gameScreen.showingWait = false;
                            midlet.gameScreen.repaint();
                        }
                    } else {
                        if ((resp = request("score?name="
                                + urlEncode(midlet.gameScreen.game.savedName)
                                + "&pID=" + nickname.trim() + "&score="
                                + midlet.gameScreen.game.score
                                + "&dAd=1&sW=176&sH=208&g=mdb")) != null
                                && resp[0].compareTo("1") == 0) {
                            midlet.gameScreen.game.rank = Integer
                                    .parseInt(resp[2]);
                            if (resp[3].compareTo("1") == 0) {
                                adId = Integer.parseInt(resp[4].toString());
                                imageHost = resp[5].toString().trim();
                                imagePath = resp[6].toString().trim();
                                midlet.gameScreen.game.rankName = resp[7]
                                        .toString();
                                midlet.gameScreen.game.linkUrl = resp[8]
                                        .toString();
                                if (imageHost.length() > 0) {
                                    loadCachedImage();
                                }
                                midlet.gameScreen.showingWait = false;
                                midlet.gameScreen.game.score = 0;
                                midlet.gameScreen.commandsActive = true;
                                midlet.gameScreen.game.state = 100;
                                state = 27;
                                midlet.gameScreen.showRankForm();
                                running = false;
                            } else {
                                midlet.gameScreen.showingWait = false;
                                midlet.gameScreen.game.score = 0;
                                midlet.gameScreen.state = 20;
                                state = 27;
                                running = false;
                            }
                        } else {
                            running = false;
                            midlet.gameScreen.game.message = "GPRS信号丢失。";
                            midlet.gameScreen.state = 6;
                            midlet.gameScreen.showingWait = false;
                            midlet.gameScreen.repaint();
                        }
                    }
                    break;
                }
                // Report an ad click using the stored server id, then return to whichever screen
                // exists: the title screen when it is non-null, otherwise the game screen.
                case 29: {
                    String nickname = "";
                    try {
                        RecordStore store = RecordStore.openRecordStore(
                                "MDB_RSTORE_MULTI", true);
                        nickname = LicenseManager.decodeUtf(store.getRecord(1), 0,
                                        store.getRecord(1).length);
                        store.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The reply is ignored, so a failed report still goes on to the screen change
                    // below.
                    request("adc?adID=" + adId + "&pID=" + nickname.trim()
                            + "&g=mdb");
                    if (midlet.titleScreen != null) {
                        // The title path keeps the loop alive and goes idle, while the game path
                        // below stops it.
                        running = true;
                        midlet.titleScreen.onLoginResult(true, "");
                        if (midlet.gameState.image != null) {
                            midlet.gameState.image = null;
                        }
                        state = 27;
                    } else {
                        midlet.gameScreen.showingWait = false;
                        if (midlet.gameScreen.game.rankImage != null) {
                            midlet.gameScreen.game.rankImage = null;
                        }
                        midlet.gameScreen.state = 5;
                        running = false;
                    }
                    break;
                }
            }

            int sleepTime;
            // Pads each pass to at least 50 ms: a pass that took 12 ms sleeps 38 ms, and one that
            // took 50 ms or more does not sleep.
            if ((sleepTime = (int)(System.currentTimeMillis() - lastTick)) < 50) {
                try {
                    Thread.sleep(50 - sleepTime);
                } catch (InterruptedException ie) {}
            }
            lastTick = System.currentTimeMillis();
        }

        finished = true;
    }

    // Sends the query through the WAP gateway and splits the reply on '`'.
    private String[] request(String query) {
        StringBuffer sb = new StringBuffer();
        String[] result = new String[] { "ioe" };
        
        try {
            // The third argument asks the connection to throw InterruptedIOException on timeout,
            // which maps to the "iioe" tag.
            connection = (HttpConnection) Connector.open(
                "http://" + gateway() + "/" + query, Connector.READ, true);

            // The URL names the gateway, and this header tells the gateway which real host to
            // forward the request to.
            connection.setRequestProperty("X-Online-Host",
                "game-server.example:8080");

            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent",
                "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Connection", "close");

            if (connection != null) {
                responseStream = connection.openInputStream();

                InputStreamReader reader = new InputStreamReader(
                    responseStream, "UTF-8");

                int bytesRead = 0;

                // Reads one decoded character at a time until end of stream, so the whole body
                // sits in memory before it is split.
                while ((bytesRead = reader.read()) > -1) {
                    sb.append((char) bytesRead);
                }

                reader.close();
                // Clears the shared connection and stream fields so a later request starts from
                // null.
                closeStreams();
                // Trimming first keeps a trailing newline out of the last field; for example
                // "1`42`0" becomes {"1", "42", "0"}.
                result = LicenseManager.split(sb.toString().trim(), '`');
            }
        } catch (ConnectionNotFoundException cnfe) {
            closeStreams();
            result = new String[] { "cnfe" };
        } catch (InterruptedIOException iioe) {
            closeStreams();
            result = new String[] { "iioe" };
        } catch (IOException ioe) {
            closeStreams();
            result = new String[] { "ioe" };
        } catch (SecurityException se) {
            closeStreams();
            result = new String[] { "se" };
        } catch (Exception e) {
            return null;
        }

        return result;
    }

    /**
     * Closes and nulls the stream, then the connection; an IOException while closing the stream
     * skips the connection close because both share one try.
     */
    private void closeStreams() {
        try {
            if (responseStream != null) {
                responseStream.close();
                responseStream = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (IOException ioe) {}
    }

    /**
     * Applies a qgame reply to session. Null and one-element error replies add to failCount;
     * "fail", "timeout" and replies with 9 or fewer fields are ignored without counting.
     */
    private void handleResponse(String[] response) {
        if (response != null) {
            if (response[0].compareTo("fail") != 0
                    && response[0].compareTo("timeout") != 0
                    && response.length > 9) {
                // Any accepted reply clears the failure count, so only consecutive failures can
                // end the game in state 23.
                failCount = 0;
                // A status of "0" carries the final ranking and goes to applyRanking; any other
                // status carries per-player statuses and attachments.
                if (response[0].compareTo("0") == 0) {
                    session.applyRanking(response);
                } else {
                    try {
                        int i = 0;

                        // Fields 1 to count are the statuses of players by index; this player's
                        // own slot is skipped so the local value is never overwritten.
                        while (i < session.count) {
                            if (i != session.myIndex) {
                                session.statuses[i] = Integer
                                        .parseInt(response[i + 1]);

                                // The first time another player's status reaches 100, they are
                                // appended to the rank lists; rankCount is incremented before use,
                                // so each finisher takes the slot after the previous one.
                                if (session.statuses[i] >= 100
                                        && !session.finishedFlags[i]) {
                                    session.finishedFlags[i] = true;
                                    session.rankCount++;
                                    session.rankNames[session.rankCount] = session.labels[i];
                                    session.rankPlayers[session.rankCount] = i;
                                }
                            }
                            i++;
                        }

                        // attachments follow as id, size, type triples
                        int attachCount;
                        // Field 7 holds the attachment count; for example a count of 2 reads
                        // fields 8 to 10 and then 11 to 13.
                        if ((attachCount = Integer.parseInt(response[7])) > 0) {
                            int wp = 8;

                            for (int k = 0; k < attachCount; k++) {
                                try {
                                    session.stackTop++;
                                    session.stack[session.stackTop] =
                                        new TileSlot(
                                            Integer.parseInt(response[wp]),
                                            Integer.parseInt(response[wp + 1]),
                                            Integer.parseInt(response[wp + 2])
                                        );
                                } catch (Exception e) {}
                                // Advanced outside the inner try, so a triple with a bad number
                                // does not shift the fields read for the triples after it.
                                wp += 3;
                            }
                        }
                    } catch (Exception e) {
                        running = false;
                        midlet.titleScreen.statusMessage = "网络错误";
                        midlet.titleScreen.state = -1;
                    }
                }
            } else if (response.length == 1) {
                failCount++;
            }
        } else {
            failCount++;
        }
    }

    // Keeps ASCII letters and digits, escapes everything else as %5CuXXXX.
    private String urlEncode(String text) {
        try {
            if (text == null) {
                return text;
            }

            StringBuffer sb = new StringBuffer(100);

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if ((c > '@' && c < '[') || (c > '`' && c < '{')
                        || (c > '/' && c < ':')) {
                    sb.append(c);
                } else if (c < 16) {
                    sb.append("%5Cu000" + Integer.toHexString(c));
                } else if (c < 256) {
                    sb.append("%5Cu00" + Integer.toHexString(c));
                } else if (c < 4096) {
                    sb.append("%5Cu0" + Integer.toHexString(c));
                } else {
                    sb.append("%5Cu" + Integer.toHexString(c));
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does the same as loadImage but stores the result in the game's rankImage; it is used by the
     * score upload path.
     */
    public final void loadCachedImage() {
        try {
            clearImageData();
            downloadImage();

            if (imageData != null && imageLength > 0) {
                midlet.gameScreen.game.rankImage = Image.createImage(
                        imageData, 0, imageLength);
            }
        } catch (Exception e) {
            System.out.println("initgetImage error");
        } finally {
            System.out.println("streamImage = null");
            // Host and path are cleared only when bytes were read, so after a download that read
            // nothing they keep their values from the reply.
            if (imageHost != null && imageData != null) {
                imageData = null;
                imageHost = null;
                imagePath = null;
            }
        }
    }

    /**
     * Run before each download so a stale buffer or length cannot be decoded when the new download
     * reads nothing.
     */
    public final void clearImageData() {
        imageData = null;
        imageLength = 0;
    }

    /** The WAP gateway: the MIDlet attribute Gateway-Host, or the operator's own address. */
    private String gateway() {
        // getAppProperty returns null when the descriptor and manifest lack the attribute, in
        // which case the fixed default address is used.
        String host = midlet.getAppProperty("Gateway-Host");
        return host != null ? host : "10.0.0.172:80";
    }

    /**
     * Reads the body only when the server reports a Content-Length; with -1, imageData stays null
     * and the callers' imageLength > 0 check skips decoding.
     */
    public final void downloadImage() throws IOException {
        // Opened without the timeout flag used by request; an IOException from opening the
        // connection propagates to the caller's catch.
        HttpConnection conn = (HttpConnection) Connector.open(
            "http://" + gateway() + "/" + imagePath);
        conn.setRequestProperty("X-Online-Host", imageHost);
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Connection", "close");

        DataInputStream dis = null;

        try {
            dis = conn.openDataInputStream();
            if ((imageLength = (int) conn.getLength()) != -1) {
                imageData = readBytes(dis, imageLength);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                dis.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Reads exactly length bytes in chunks of up to 4096, throwing EOFException if the stream ends
     * early; a length of 0 returns an empty array.
     */
    private static byte[] readBytes(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException();
        }
        // The initial capacity is capped at 4096, so a large declared length does not reserve its
        // full size before any data arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] buf = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Builds the login-path image from the downloaded bytes; a download or decode failure is only
     * printed and leaves image unchanged.
     */
    public final void loadImage() {
        try {
            clearImageData();
            downloadImage();

            if (imageData != null && imageLength > 0) {
                image = Image.createImage(imageData, 0, imageLength);
            }
        } catch (Exception e) {
            System.out.println("initgetImage error");
        } finally {
            System.out.println("streamImage = null");
            if (imageHost != null && imageData != null) {
                imageData = null;
                imageHost = null;
                imagePath = null;
            }
        }
    }
}
