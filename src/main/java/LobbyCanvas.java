/*
 * Runs an online multiplayer lobby on a 176 by 208 full-screen canvas: an info screen, login, a
 * five-tile lobby menu, a paged room list, a room's seat list, rankings, and tournament browsing
 * with email and password registration. The int field screen selects what keyPressed,
 * commandAction and paint do, and subState and cursor track the position inside that view. An
 * action that needs the server stores a request code in midlet.gameState.state, starts a worker
 * thread that keeps repainting, and switches to waiting screen 8. The public on...Result callbacks
 * then store the reply, pick the next screen, and on several error replies show screen -1 with a
 * message. Nickname and player name are read from one RMS record store, and the tournament email
 * is read from and written to another.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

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

/**
 * Implements Runnable only for the repaint loop in run, and CommandListener for the TextBox and
 * Form displayables it attaches itself to.
 */
public final class LobbyCanvas
  extends FullCanvas
  implements CommandListener, Runnable
{
  private final MahjonggDrop midlet;
  /**
   * One image per lobby tile in cursor order 0 to 4; index 2 and index 3 also head the rankings
   * and tournament menus. startGame sets the array to null, and loadImages builds a new one.
   */
  private Image[] lobbyImages = new Image[5];
  private Image pointerImage;
  /**
   * pointerX is only written; pointerY is reused by paint as the pointer's y on screen 1 and on
   * tournament subStates 5 and 6.
   */
  private int pointerX;
  private int pointerY;
  private TextBox textBox;
  private Command okCommand = new Command("确定", Command.OK, 1);
  private Command backCommand = new Command("返回", Command.BACK, 1);
  private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  /**
   * Views by number: -1 error message, 0 info pages, 1 login, 2 name entry, 3 lobby grid, 4
   * room-name entry, 6 room list, 7 room seats, 8 waiting for the server, 9 rankings, 10
   * tournaments, 11 and 12 fixed-message screens, 13 the ad form's commands.
   */
  public int screen;
  /**
   * Set by activateItem before request code 11: 0 from tournament menu row 0, 1 from row 1, 2 for
   * a chosen tournament, 3 or 4 for registration depending on registered. onTournamentResult
   * branches on 1, 3 and 4.
   */
  public int requestType;
  public String playerName = "";
  public String nickname = "";
  public String currentRoom = "";
  /**
   * Six seat names filled from reply entries 4 to 9 by onRoomResponse and passed on to startMatch.
   */
  public String[] roomPlayers = new String[6];
  public int playerCount;
  /**
   * roomList holds the display lines and roomIds the matching room names for the block of at most
   * 20 rooms held now; onTournamentResult reuses roomIds, and roomCount, for upcoming tournament
   * ids.
   */
  public String[] roomList;
  public String[] roomIds;
  /**
   * Tournament id taken from roomIds when a row of the upcoming list is confirmed.
   */
  public String selectedRoomId;
  /**
   * Total rooms the server reported, not only the held block; on screen 10 it is the number of
   * upcoming tournaments instead.
   */
  public int roomCount = 0;
  public String email = "";
  public String emailConfirm = "";
  public String password = "";
  public String passwordConfirm = "";
  /**
   * True when the tournament store already holds an email; decides between requestType 4 and 3.
   */
  public boolean registered = false;
  /**
   * Set by a failed email comparison or an 'ie' reply. paint on subState 5 shows it once and
   * clears it; on subState 7 it selects the already-exists text and lets the back key return to
   * subState 5.
   */
  public boolean emailMismatch = false;
  public boolean passwordMismatch = false;
  /**
   * Meaning depends on screen: the one-based page number on screen 6, and the sub-view on screens
   * 9 and 10.
   */
  public int subState = 1;
  /**
   * Index of the 20-room block held in roomList: block k covers rooms 20k + 1 to 20k + 20, which
   * are pages 4k + 1 to 4k + 4.
   */
  public int pageOffset = 0;
  public boolean canStart;
  public int roomStatus;
  /**
   * The row or tile highlighted on the current screen.
   */
  public int cursor;
  /**
   * Lobby tile highlighted before the last move, so paint can redraw just the tile left and the
   * tile entered.
   */
  public int prevCursor = 0;
  /**
   * paint clears each of these three flags after acting on it: fullRedraw redraws all five lobby
   * tiles, dirtyBackground redraws the whole background image, dirtyOverlay the full-screen
   * overlay on screen 8.
   */
  public boolean fullRedraw = true;
  public boolean dirtyBackground = true;
  public boolean dirtyOverlay = true;
  /**
   * colorHistory and colorBuffer hold values 0 to 6 that pick the colours of the six waiting dots.
   */
  private int[] colorHistory = { 0, 0, 0, 0, 0, 0 };
  private int[] colorBuffer = { 0, 0, 0, 0, 0, 0 };
  /**
   * -1 until screen 8 is first painted; afterwards it counts animation frames from 0 up to 6.
   */
  private int colorIndex = -1;
  private Thread worker;
  /**
   * Loop flag of the worker made by startThread; stopThread clears it.
   */
  private boolean running = false;
  private boolean roomInfoShown = false;
  /**
   * Cleared after each lobby key goes through the navigation block and set again by paint on
   * screen 3.
   */
  private boolean inputReady = true;
  /**
   * Last reply array from onRankingsResult or onTournamentResult. paint reads it by fixed index,
   * so a ranking result needs at least 15 entries and a tournament detail at least 4.
   */
  public String[] rankings;
  public String message = "";
  /**
   * Lets the waiting animation request one extra full background and overlay repaint; nothing here
   * sets it back to true.
   */
  public boolean firstDraw = true;
  public String[] tournaments;
  /**
   * Which of the two info pages, 0 or 1, screen 0 shows.
   */
  public int infoPage = 0;
  /**
   * Inputs to showAdForm: adText only gates appending the title screen's notice text, and url
   * decides whether the browse command is offered and is what it opens.
   */
  public String adText = null;
  public String url = null;
  public Form form = null;
  private Command browseCommand = null;
  
  /**
   * Starts on info screen 0. loadImages handles its own IOException, so the catch here covers only
   * the pointer image, which stays null if it fails to load.
   */
  public LobbyCanvas(MahjonggDrop midlet)
  {
    this.midlet = midlet;
    screen = 0;
    try
    {
      loadImages();
      pointerImage = Image.createImage("/pointer.png");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Replaces the array with a fresh one. An IOException stops at the failing file, leaving that
   * slot and every later one null, and is only printed.
   */
  public final void loadImages()
  {
    try
    {
      lobbyImages = new Image[5];
      lobbyImages[0] = Image.createImage("/lobby01.png");
      lobbyImages[1] = Image.createImage("/lobby02.png");
      lobbyImages[2] = Image.createImage("/lobby03.png");
      lobbyImages[3] = Image.createImage("/lobby04.png");
      lobbyImages[4] = Image.createImage("/lobby05.png");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Dispatches on screen. Most screens first test the raw keyCode, where -6 or 21 confirms and -7
   * or 22 backs out, and then the game action for FIRE and the arrows, so one press can run both
   * switches. Every path ends in repaint.
   */
  public final void keyPressed(int keyCode)
  {
    int action = getGameAction(keyCode);
    switch (screen)
    {
    case -1: 
      switch (keyCode)
      {
      // Either back code on the error screen resets the redraw flags and cursor and returns to the
      // menu.
      case -7: 
      case 22: 
        dirtyOverlay = true;
        dirtyBackground = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        midlet.showMenu(false);
      }
      break;
    case 0: 
      switch (keyCode)
      {
      case -7: 
      case 22: 
        dirtyOverlay = true;
        dirtyBackground = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        midlet.showMenu(false);
        break;
      case -6: 
      case 21: 
        // Confirm leaves the info pages for login screen 1 and reads the stored profile;
        // loadProfile does the same read without touching cursor.
        cursor = 0;
        screen = 1;
        RecordStore recordStore = null;
        try
        {
          // In the profile store, record 1 holds the nickname and record 2 the player name, which
          // may be empty. With a stored name the pointer starts on the login row. A store with
          // fewer than two records makes getRecord throw; that exception closes the store and is
          // dropped, leaving screen 1 with cursor 0.
          recordStore = RecordStore.openRecordStore("MDB_RSTORE_MULTI", true);
          if (recordStore.getNumRecords() == 0)
          {
            cursor = 0;
          }
          else
          {
            nickname = new String(recordStore.getRecord(1)).trim();
            byte[] playerNameBytes = recordStore.getRecord(2);
            if (playerNameBytes.length > 0)
            {
              playerName = LicenseManager.decodeUtf(playerNameBytes, 0, playerNameBytes.length);
              cursor = 1;
            }
            else
            {
              playerName = "";
              cursor = 0;
            }
          }
          recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
          try
          {
            recordStore.closeRecordStore();
          }
          catch (Exception e2) {}
        }
        break;
      case -1: 
        // Codes -1 and -2 step infoPage between its only two pages, 0 and 1.
        if (infoPage > 0) {
          infoPage -= 1;
        }
        break;
      case -2: 
        if (infoPage < 1) {
          infoPage += 1;
        }
        break;
      }
      break;
    case 1: 
      switch (keyCode)
      {
      case -7: 
      case 22: 
        dirtyOverlay = true;
        dirtyBackground = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        screen = 0;
        break;
      case -6: 
      case 21: 
        // Row 0 opens a TextBox limited to four characters for the name, which commandAction
        // handles under screen 2; row 1 logs in with request code 2 and waits on screen 8.
        if (cursor == 0)
        {
          screen = 2;
          textBox = new TextBox("请输入姓名:", playerName, 4, TextField.ANY);
          textBox.addCommand(okCommand);
          textBox.addCommand(backCommand);
          textBox.setCommandListener(this);
          Display.getDisplay(midlet).setCurrent(textBox);
        }
        else
        {
          startThread();
          screen = 8;
          midlet.gameState.state = 2;
        }
        break;
      }
      switch (action)
      {
      case FIRE: 
        if (cursor == 0)
        {
          screen = 2;
          textBox = new TextBox("请输入姓名:", playerName, 4, TextField.ANY);
          textBox.addCommand(okCommand);
          textBox.addCommand(backCommand);
          textBox.setCommandListener(this);
          Display.getDisplay(midlet).setCurrent(textBox);
        }
        else
        {
          startThread();
          screen = 8;
          midlet.gameState.state = 2;
        }
        break;
      case DOWN: 
        // The login row 1 can only be reached with a non-empty name: with no name both arrows
        // leave cursor at 0, and with a name they toggle between 0 and 1.
        if ((cursor == 0) && (playerName.compareTo("") != 0)) {
          cursor = 1;
        } else if (cursor == 1) {
          cursor = 0;
        }
        break;
      case UP: 
        if (cursor == 1) {
          cursor = 0;
        } else if ((cursor == 0) && (playerName.compareTo("") != 0)) {
          cursor = 1;
        }
        break;
      }
      break;
    case 3: 
      switch (keyCode)
      {
      case -7: 
      case 22: 
        // Back on the lobby does not leave screen 3; it only resets the highlight to tile 0 with a
        // full redraw, and does nothing while a full or background redraw is still pending.
        if ((screen == 3) && (!fullRedraw) && (!dirtyBackground))
        {
          dirtyBackground = true;
          dirtyOverlay = true;
          fullRedraw = true;
          cursor = 0;
          prevCursor = 0;
        }
        break;
      case -6: 
      case 21: 
        // Clearing roomInfoShown lets the next room reply switch to screen 7 again.
        roomInfoShown = false;
        // Tile actions: 0 asks for a new room name, 1 requests the room list (code 6) starting at
        // page 1, 2 opens the rankings menu, 3 the tournament menu, and 4 sends request code 25.
        switch (cursor)
        {
        case 0: 
          dirtyBackground = true;
          promptRoomName();
          break;
        case 1: 
          dirtyBackground = true;
          startThread();
          screen = 8;
          midlet.gameState.state = 6;
          subState = 1;
          break;
        case 2: 
          screen = 9;
          cursor = 0;
          subState = 0;
          break;
        case 3: 
          screen = 10;
          cursor = 0;
          subState = 0;
          break;
        case 4: 
          dirtyBackground = true;
          startThread();
          screen = 8;
          midlet.gameState.state = 25;
        }
        // still on the lobby after the selection: force a full redraw
        if ((screen == 3) && (!fullRedraw) && (!dirtyBackground))
        {
          dirtyBackground = true;
          dirtyOverlay = true;
          fullRedraw = true;
          cursor = 0;
          prevCursor = 0;
        }
        break;
      }
      // navigation is accepted only once per painted frame
      if (inputReady)
      {
        switch (action)
        {
        // FIRE repeats the soft-key tile actions, without the lobby reset that follows them there
        // and without dirtyBackground for tile 0.
        case FIRE: 
          switch (cursor)
          {
          case 0: 
            promptRoomName();
            break;
          case 1: 
            dirtyBackground = true;
            startThread();
            screen = 8;
            midlet.gameState.state = 6;
            subState = 1;
            break;
          case 2: 
            screen = 9;
            cursor = 0;
            subState = 0;
            break;
          case 3: 
            screen = 10;
            cursor = 0;
            subState = 0;
            break;
          case 4: 
            dirtyBackground = true;
            startThread();
            screen = 8;
            midlet.gameState.state = 25;
          }
          break;
        // Tiles sit in two columns with tile 4 under tile 3 and no tile under tile 2, so vertical
        // moves follow fixed tables: down takes 0 to 2, 1 to 3, 2 to 0, 3 to 4 and 4 to 1; up
        // takes 0 to 2, 1 to 4, 2 to 0, 3 to 1 and 4 to 3.
        case DOWN: 
          prevCursor = cursor;
          if ((cursor == 0) || (cursor == 1)) {
            cursor += 2;
          } else if (cursor == 2) {
            cursor -= 2;
          } else if (cursor == 4) {
            cursor -= 3;
          } else if (cursor == 3) {
            cursor += 1;
          }
          break;
        case UP: 
          prevCursor = cursor;
          if ((cursor == 2) || (cursor == 3)) {
            cursor -= 2;
          } else if (cursor == 1) {
            cursor += 3;
          } else if (cursor == 0) {
            cursor += 2;
          } else if (cursor == 4) {
            cursor -= 1;
          }
          break;
        // Left and right walk the tiles in index order 0 to 4 and wrap at both ends.
        case RIGHT: 
          prevCursor = cursor;
          if (cursor == 0)
          {
            cursor = 1;
          }
          else if (cursor == 1)
          {
            cursor = 2;
          }
          else if (cursor == 2)
          {
            cursor = 3;
          }
          else if (cursor == 3)
          {
            cursor = 4;
          }
          else if (cursor == 4)
          {
            cursor = 0;
          }
          break;
        case LEFT: 
          prevCursor = cursor;
          if (cursor == 0)
          {
            cursor = 4;
          }
          else if (cursor == 1)
          {
            cursor = 0;
          }
          else if (cursor == 2)
          {
            cursor = 1;
          }
          else if (cursor == 3)
          {
            cursor = 2;
          }
          else if (cursor == 4)
          {
            cursor = 3;
          }
          break;
        // Any other action, while tile 0 is both current and previous and no redraw is pending,
        // asks for a full background and tile redraw; dirtyOverlay is left as it is.
        default: 
          if ((screen == 3) && (!fullRedraw) && (!dirtyBackground) && (cursor == 0) && (prevCursor == 0))
          {
            dirtyBackground = true;
            fullRedraw = true;
            cursor = 0;
            prevCursor = 0;
          }
        }
        inputReady = false;
      }
      break;
    case 10: 
      switch (keyCode)
      {
      case -7: 
      case 22: 
        dirtyBackground = true;
        dirtyOverlay = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        // Back on the tournament screens: from the menu (subState 0) to the lobby, from subStates
        // 1, 2 and 4 to the menu, from 7 to the email form only after an already-exists result,
        // and otherwise one step back, so 3 goes to 2, 5 to 4 and 6 to 5.
        if (subState == 0)
        {
          screen = 3;
          cursor = 0;
        }
        else if ((subState == 1) || (subState == 2) || (subState == 4))
        {
          subState = 0;
        }
        else if (subState == 7)
        {
          if (emailMismatch)
          {
            subState = 5;
            cursor = 0;
            emailMismatch = false;
          }
        }
        else
        {
          subState -= 1;
        }
        break;
      case -6: 
      case 21: 
        dirtyOverlay = true;
        // Confirm does nothing on the detail views 1 and 3; elsewhere activateItem acts on the
        // current row.
        if ((subState == 1) || (subState == 3)) {
          break;
        }
        activateItem();
      }
      switch (action)
      {
      case UP: 
        // Menus and forms (subStates 0, 4, 5, 6) cycle cursor over rows 0 to 2, while subState 4
        // draws its pointer at a fixed place whatever cursor holds. The upcoming list (2) cycles
        // over roomCount rows: with 3 entries, up from 0 goes to 2.
        if ((subState == 0) || (subState == 4) || (subState == 5) || (subState == 6))
        {
          if (cursor == 0) {
            cursor = 2;
          } else {
            cursor -= 1;
          }
        }
        else if ((subState == 2) && (roomCount > 0))
        {
          if (cursor == 0) {
            cursor = roomCount - 1;
          } else {
            cursor -= 1;
          }
        }
        break;
      case DOWN: 
        if ((subState == 0) || (subState == 4) || (subState == 5) || (subState == 6))
        {
          if (cursor == 2) {
            cursor = 0;
          } else {
            cursor += 1;
          }
        }
        else if ((subState == 2) && (roomCount > 0))
        {
          if (cursor == roomCount - 1) {
            cursor = 0;
          } else {
            cursor += 1;
          }
        }
        break;
      }
      break;
    case 6: 
      switch (keyCode)
      {
      case -7: 
      case 22: 
        dirtyBackground = true;
        dirtyOverlay = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        // Back from the room list sends request code 24 and waits on screen 8.
        midlet.gameState.state = 24;
        startThread();
        screen = 8;
        break;
      case -6: 
      case 21: 
        dirtyBackground = true;
        dirtyOverlay = true;
        // Rows on this screen: 0 is the back row on pages after the first, 1 to 5 are rooms, 6 is
        // the next row. Confirm does nothing when there are no rooms.
        if (roomCount > 0) {
          if (cursor == 0)
          {
            if (subState % 4 == 1)
            {
              // Pages 1, 5, 9 and so on are the first page of a block of 20 rooms, so going back
              // from one of them needs the previous block from the server. From page 5 this gives
              // (5 - 2) / 4 = 0, the block that holds pages 1 to 4.
              pageOffset = ((subState - 2) / 4);
              startThread();
              screen = 8;
              midlet.gameState.state = 6;
              // subState moves to the previous page once the request is set, and cursor lands on
              // the first room row.
              subState -= 1;
              cursor = 1;
            }
            else
            {
              subState -= 1;
              cursor = 1;
            }
          }
          else if (cursor == 6)
          {
            // Pages 4, 8, 12 and so on end a block, so the next page needs the following block:
            // from page 4, pageOffset becomes 4 / 4 = 1, which holds rooms 21 to 40 for pages 5 to
            // 8. Other pages are already held and only subState changes.
            if (subState % 4 == 0)
            {
              pageOffset = (subState / 4);
              startThread();
              screen = 8;
              midlet.gameState.state = 6;
              subState += 1;
              cursor = 1;
            }
            else
            {
              subState += 1;
              cursor = 1;
            }
          }
          else
          {
            // A room row joins that room. Its index in the held block is (subState - 1) * 5 -
            // pageOffset * 20 + (cursor - 1): on page 6 with pageOffset 1 and cursor 2 that is 25
            // - 20 + 1 = 6, the 27th room overall. Request code 7 follows.
            startThread();
            screen = 8;
            currentRoom = roomIds[((subState - 1) * 5 - pageOffset * 20 + (cursor - 1))];
            midlet.gameState.state = 7;
          }
        }
        break;
      }
      switch (action)
      {
      case UP: 
        // Up from the top row wraps to the bottom: on the last page to the last room row, whose
        // number is roomCount - (subState - 1) * 5, else to next row 6. With 12 rooms on page 3
        // that gives 12 - 10 = 2. Page 1 has no back row, so its top row is 1.
        if ((cursor == 0) || ((cursor == 1) && (subState == 1)))
        {
          if (subState * 5 >= roomCount) {
            cursor = (roomCount - (subState - 1) * 5);
          } else {
            cursor = 6;
          }
        }
        else {
          cursor -= 1;
        }
        break;
      case DOWN: 
        // Down runs to row 6 while more rooms follow this page and wraps from there to the top
        // row; on the last page it wraps after the last room row.
        if (subState * 5 < roomCount)
        {
          if (cursor == 6)
          {
            if (subState == 1) {
              cursor = 1;
            } else {
              cursor = 0;
            }
          }
          else
          {
            cursor += 1;
          }
        }
        else if (cursor == roomCount - (subState - 1) * 5)
        {
          if (subState == 1) {
            cursor = 1;
          } else {
            cursor = 0;
          }
        }
        else
        {
          cursor += 1;
        }
        break;
      }
      break;
    case 7: 
      switch (keyCode)
      {
      case -7: 
      case 22: 
        dirtyBackground = true;
        dirtyOverlay = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        // Back from the seat list sends request code 24; confirm sends code 26 only while canStart
        // is set.
        midlet.gameState.state = 24;
        startThread();
        screen = 8;
        break;
      case -6: 
      case 21: 
        dirtyBackground = true;
        dirtyOverlay = true;
        if (canStart)
        {
          startThread();
          screen = 8;
          midlet.gameState.state = 26;
        }
        break;
      }
      break;
    case 11: 
      switch (keyCode)
      {
      case -6: 
      case 21: 
        // Confirm on this screen clears gameState.running and returns to the menu.
        midlet.gameState.running = false;
        dirtyBackground = true;
        dirtyOverlay = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        midlet.showMenu(false);
      }
      break;
    case 12: 
      switch (keyCode)
      {
      case -7: 
      case 22: 
        dirtyBackground = true;
        dirtyOverlay = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        // Back sends code 24; confirm requests the room list again with code 6.
        midlet.gameState.state = 24;
        startThread();
        screen = 8;
        break;
      case -6: 
      case 21: 
        dirtyBackground = true;
        dirtyOverlay = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        midlet.gameState.state = 6;
        startThread();
        screen = 8;
      }
      break;
    case 9: 
      switch (keyCode)
      {
      case -7: 
      case 22: 
        dirtyBackground = true;
        dirtyOverlay = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        // Back on rankings: from the menu to the lobby, from any result view to the menu.
        if (subState == 0)
        {
          screen = 3;
          cursor = 0;
        }
        else
        {
          subState = 0;
        }
        break;
      case -6: 
      case 21: 
        // Confirm only acts on the menu, sending request code 9 with cursor (0 to 3) still naming
        // the chosen row; onRankingsResult later sets subState to the query type.
        if (subState == 0)
        {
          startThread();
          screen = 8;
          midlet.gameState.state = 9;
        }
        break;
      }
      switch (action)
      {
      case UP: 
        // Arrows move over the four menu rows only while subState is 0, wrapping between 0 and 3.
        switch (subState)
        {
        case 0: 
          if (cursor == 0) {
            cursor = 3;
          } else {
            cursor -= 1;
          }
          break;
        }
        break;
      case DOWN: 
        switch (subState)
        {
        case 0: 
          if (cursor == 3) {
            cursor = 0;
          } else {
            cursor += 1;
          }
          break;
        }
        break;
      }
      break;
    }
    repaint();
  }
  
  /**
   * Handles the commands of the TextBox or Form this canvas put up, chosen by screen, and on most
   * paths makes this canvas current again. Commands are matched by identity against the current
   * okCommand, backCommand and browseCommand fields.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    switch (screen)
    {
    case 2: 
      // OK keeps the typed name; both commands return to login with the pointer on the login row
      // when a name is set.
      if (command == okCommand)
      {
        playerName = textBox.getString();
        screen = 1;
        if (playerName.length() > 0) {
          cursor = 1;
        } else {
          cursor = 0;
        }
        Display.getDisplay(midlet).setCurrent(this);
      }
      else if (command == backCommand)
      {
        screen = 1;
        if (playerName.length() > 0) {
          cursor = 1;
        } else {
          cursor = 0;
        }
        Display.getDisplay(midlet).setCurrent(this);
      }
      break;
    case 4: 
      if (command == okCommand)
      {
        currentRoom = textBox.getString();
        // An empty room name leaves the TextBox on show; a non-empty one sends request code 4.
        if (currentRoom.length() > 0)
        {
          dirtyBackground = true;
          cursor = 0;
          startThread();
          screen = 8;
          midlet.gameState.state = 4;
          Display.getDisplay(midlet).setCurrent(this);
        }
      }
      else if (command == backCommand)
      {
        dirtyBackground = true;
        dirtyOverlay = true;
        fullRedraw = true;
        cursor = 0;
        prevCursor = 0;
        screen = 3;
        cursor = 0;
        Display.getDisplay(midlet).setCurrent(this);
      }
      break;
    case 10: 
      if (command == okCommand)
      {
        // Each OK stores the edited field and moves the pointer one row on, so the form is filled
        // as field 0, then field 1, then the next row 2. Back only returns to the canvas and keeps
        // the old value.
        switch (subState)
        {
        case 5: 
          if (cursor == 0)
          {
            email = textBox.getString();
            cursor = 1;
            Display.getDisplay(midlet).setCurrent(this);
          }
          else if (cursor == 1)
          {
            emailConfirm = textBox.getString();
            cursor = 2;
            Display.getDisplay(midlet).setCurrent(this);
          }
          break;
        case 6: 
          if (cursor == 0)
          {
            password = textBox.getString();
            cursor = 1;
            Display.getDisplay(midlet).setCurrent(this);
          }
          else if (cursor == 1)
          {
            passwordConfirm = textBox.getString();
            cursor = 2;
            Display.getDisplay(midlet).setCurrent(this);
          }
          break;
        }
      }
      else if (command == backCommand)
      {
        Display.getDisplay(midlet).setCurrent(this);
      }
      break;
    case 13: 
      // OK and back both close the ad form the same way, with request code 29 and
      // gameState.running set; browse passes url to platformRequest and leaves the form on show.
      if (command == okCommand)
      {
        startThread();
        screen = 8;
        dirtyOverlay = true;
        dirtyBackground = true;
        midlet.gameState.state = 29;
        midlet.gameState.running = true;
        form = null;
        Display.getDisplay(midlet).setCurrent(this);
      }
      else if (command == backCommand)
      {
        startThread();
        screen = 8;
        dirtyOverlay = true;
        dirtyBackground = true;
        midlet.gameState.state = 29;
        midlet.gameState.running = true;
        form = null;
        Display.getDisplay(midlet).setCurrent(this);
      }
      else if (command == browseCommand)
      {
        try
        {
          midlet.platformRequest(url);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      break;
    }
    repaint();
  }
  
  /**
   * Draws in layers: background image, a full-screen ARGB overlay through DirectGraphics, then the
   * content for screen. Screens 3 and 8 redraw background and overlay only when flagged; every
   * other screen redraws both on each call. Anchor 20 is top-left and 17 top-centre in MIDP
   * Graphics.
   */
  public final void paint(Graphics g)
  {
    int[] xPoints = new int[4];
    int[] yPoints = new int[4];
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    g.setFont(smallFont);
    if (screen == 3)
    {
      if (dirtyBackground)
      {
        g.drawImage(midlet.backgroundImage, 0, 0, 20);
        dirtyBackground = false;
      }
      else
      {
        // Without a full background repaint, the background is redrawn only in the 88 by 68 tile
        // just left and in the tile now selected; the clip stays on the selected tile for the
        // overlay fill that follows.
        switch (prevCursor)
        {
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
        }
        g.drawImage(midlet.backgroundImage, 0, 0, 20);
        switch (cursor)
        {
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
      // Navigation on the lobby is accepted again now that the last move has been drawn.
      inputReady = true;
    }
    else if (screen == 8)
    {
      if (dirtyBackground)
      {
        g.drawImage(midlet.backgroundImage, 0, 0, 20);
        dirtyBackground = false;
      }
    }
    else
    {
      // Other screens mark the background dirty, so returning to screen 3 or 8 starts with a full
      // background.
      dirtyBackground = true;
      g.drawImage(midlet.backgroundImage, 0, 0, 20);
    }
    // The overlay polygon is the whole 176 by 208 screen; under a clip it only touches the clipped
    // area.
    xPoints[0] = 0;xPoints[1] = 0;xPoints[2] = 176;xPoints[3] = 176;
    yPoints[0] = 0;yPoints[1] = 208;yPoints[2] = 208;yPoints[3] = 0;
    if (screen == 3) {
      directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 1711276032);
    } else if (screen == 8)
    {
      // On screen 8 the overlay is laid once per dirty flag, and the clip is widened to the full
      // screen first.
      if (dirtyOverlay)
      {
        g.setClip(0, 0, 176, 208);
        directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, -1308622848);
        dirtyOverlay = false;
      }
    }
    else {
      directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, -1308622848);
    }
    switch (screen)
    {
    case -1: 
      g.setColor(16777215);
      g.drawString(message, 4, 14, 20);
      drawButton(g, 135, 184, 3);
      break;
    case 0: 
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      g.setColor(16777215);
      switch (infoPage)
      {
      case 0: 
        g.drawString("友情提示", 88, 20, 17);
        g.drawString("为了节省您在多人", 88, 50, 17);
        g.drawString("游戏过程中的流量", 88, 80, 17);
        g.drawString("费用，建议您使用", 88, 110, 17);
        // DirectGraphics draws the pointer with the rotations 270 on page 0 and 90 on page 1, as a
        // cue to scroll.
        dg.drawImage(pointerImage, 88, 140, 17, 270);
        
        break;
      case 1: 
        dg.drawImage(pointerImage, 88, 5, 17, 90);
        
        g.drawString("GPRS包月套餐业务。", 88, 20, 17);
        g.drawString("收费详情请咨询中", 88, 50, 17);
        g.drawString("国移动1860热线", 88, 80, 17);
      }
      drawButton(g, 0, 184, 4);
      drawButton(g, 135, 184, 3);
      break;
    case 1: 
      g.setColor(0);
      g.fillRect(40, 50, 90, 20);
      g.setColor(16777215);
      g.drawString("请输入姓名:", 40, 30, 20);
      g.drawRect(40, 50, 91, 21);
      g.drawString(playerName, 42, 52, 20);
      g.drawString("登陆", 40, 73, 20);
      pointerX = 28;
      // pointerY is 33 beside the name box for row 0 and 73 beside the login text for row 1.
      pointerY = (33 + cursor * 40);
      g.drawImage(pointerImage, pointerX, pointerY, 20);
      drawButton(g, 0, 184, 4);
      drawButton(g, 135, 184, 3);
      break;
    case 3: 
      try
      {
        // A full redraw covers the empty bottom-left cell with the overlay, then draws each tile:
        // an unselected tile gets its image and then the overlay, the selected one gets the
        // overlay first and its image on top, so only the selected image sits above the overlay.
        if (fullRedraw)
        {
          xPoints[0] = 0;xPoints[1] = 0;xPoints[2] = 87;xPoints[3] = 87;
          yPoints[0] = 136;yPoints[1] = 208;yPoints[2] = 208;yPoints[3] = 136;
          directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
          for (int i = 0; i < 5; i++) {
            switch (i)
            {
            case 0: 
              xPoints[0] = 0;xPoints[1] = 0;xPoints[2] = 87;xPoints[3] = 87;
              yPoints[0] = 0;yPoints[1] = 67;yPoints[2] = 67;yPoints[3] = 0;
              if (cursor != 0)
              {
                g.drawImage(lobbyImages[0], 5, 3, 20);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
              }
              else
              {
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
                g.drawImage(lobbyImages[0], 5, 3, 20);
              }
              break;
            case 1: 
              xPoints[0] = 88;xPoints[1] = 88;xPoints[2] = 176;xPoints[3] = 176;
              yPoints[0] = 0;yPoints[1] = 67;yPoints[2] = 67;yPoints[3] = 0;
              if (cursor != 1)
              {
                g.drawImage(lobbyImages[1], 93, 3, 20);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
              }
              else
              {
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
                g.drawImage(lobbyImages[1], 93, 3, 20);
              }
              break;
            case 2: 
              xPoints[0] = 0;xPoints[1] = 0;xPoints[2] = 87;xPoints[3] = 87;
              yPoints[0] = 68;yPoints[1] = 135;yPoints[2] = 135;yPoints[3] = 68;
              if (cursor != 2)
              {
                g.drawImage(lobbyImages[2], 5, 71, 20);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
              }
              else
              {
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
                g.drawImage(lobbyImages[2], 5, 71, 20);
              }
              break;
            case 3: 
              xPoints[0] = 88;xPoints[1] = 88;xPoints[2] = 176;xPoints[3] = 176;
              yPoints[0] = 68;yPoints[1] = 135;yPoints[2] = 135;yPoints[3] = 68;
              if (cursor != 3)
              {
                g.drawImage(lobbyImages[3], 93, 71, 20);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
              }
              else
              {
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
                g.drawImage(lobbyImages[3], 93, 71, 20);
              }
              break;
            case 4: 
              xPoints[0] = 88;xPoints[1] = 88;xPoints[2] = 176;xPoints[3] = 176;
              yPoints[0] = 136;yPoints[1] = 208;yPoints[2] = 208;yPoints[3] = 136;
              if (cursor != 4)
              {
                g.drawImage(lobbyImages[4], 93, 139, 20);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
              }
              else
              {
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
                g.drawImage(lobbyImages[4], 93, 139, 20);
              }
            }
          }
          fullRedraw = false;
        }
        else if (!fullRedraw)
        {
          // A partial redraw touches two tiles: the one just left gets an extra overlay, its image
          // and then another overlay, and the newly selected one gets the overlay and then its
          // image. When cursor equals prevCursor the first form is the one used.
          for (int i = 0; i < 5; i++) {
            switch (i)
            {
            case 0: 
              xPoints[0] = 0;xPoints[1] = 0;xPoints[2] = 87;xPoints[3] = 87;
              yPoints[0] = 0;yPoints[1] = 68;yPoints[2] = 68;yPoints[3] = 0;
              if (prevCursor == 0)
              {
                g.setClip(0, 0, 88, 68);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 1711276032);
                g.drawImage(lobbyImages[0], 5, 3, 20);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
              }
              else if (cursor == 0)
              {
                g.setClip(0, 0, 88, 68);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
                g.drawImage(lobbyImages[0], 5, 3, 20);
              }
              break;
            case 1: 
              xPoints[0] = 88;xPoints[1] = 88;xPoints[2] = 176;xPoints[3] = 176;
              yPoints[0] = 0;yPoints[1] = 68;yPoints[2] = 68;yPoints[3] = 0;
              if (prevCursor == 1)
              {
                g.setClip(88, 0, 88, 68);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 1711276032);
                g.drawImage(lobbyImages[1], 93, 3, 20);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
              }
              else if (cursor == 1)
              {
                g.setClip(88, 0, 88, 68);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
                g.drawImage(lobbyImages[1], 93, 3, 20);
              }
              break;
            case 2: 
              xPoints[0] = 0;xPoints[1] = 0;xPoints[2] = 87;xPoints[3] = 87;
              yPoints[0] = 68;yPoints[1] = 136;yPoints[2] = 136;yPoints[3] = 68;
              if (prevCursor == 2)
              {
                g.setClip(0, 68, 88, 68);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 1711276032);
                g.drawImage(lobbyImages[2], 5, 71, 20);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
              }
              else if (cursor == 2)
              {
                g.setClip(0, 68, 88, 68);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
                g.drawImage(lobbyImages[2], 5, 71, 20);
              }
              break;
            case 3: 
              xPoints[0] = 88;xPoints[1] = 88;xPoints[2] = 176;xPoints[3] = 176;
              yPoints[0] = 68;yPoints[1] = 136;yPoints[2] = 136;yPoints[3] = 68;
              if (prevCursor == 3)
              {
                g.setClip(88, 68, 88, 68);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 1711276032);
                g.drawImage(lobbyImages[3], 93, 71, 20);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
              }
              else if (cursor == 3)
              {
                g.setClip(88, 68, 88, 68);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
                g.drawImage(lobbyImages[3], 93, 71, 20);
              }
              break;
            case 4: 
              xPoints[0] = 88;xPoints[1] = 88;xPoints[2] = 176;xPoints[3] = 176;
              yPoints[0] = 136;yPoints[1] = 208;yPoints[2] = 208;yPoints[3] = 136;
              if (prevCursor == 4)
              {
                g.setClip(88, 136, 88, 68);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 1711276032);
                g.drawImage(lobbyImages[4], 93, 139, 20);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
              }
              else if (cursor == 4)
              {
                g.setClip(88, 136, 88, 68);
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 2130706432);
                g.drawImage(lobbyImages[4], 93, 139, 20);
              }
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // Restores the full clip, which the tile loops leave on a single tile, before drawing the
      // confirm button.
      g.setClip(0, 0, 176, 208);
      drawButton(g, 0, 184, 4);
      break;
    case 6: 
      g.setColor(16777215);
      if (roomCount == 0) {
        g.drawString("目前没有房间.", 40, 52, 20);
      } else {
        if (subState == 1) {
          g.drawString("所有的房间: " + roomCount, 5, 6, 20);
        } else {
          g.drawString("返回", 11, 6, 20);
        }
        // max is the number of rooms on this page: 5, or roomCount - (subState - 1) * 5 on the
        // last page.
        int max = 0;
        if (subState * 5 >= roomCount) {
          max = roomCount - (subState - 1) * 5;
        } else {
          max = 5;
        }
        for (int j = 0; j < max; j++) {
          // Row j shows overall number j + (subState - 1) * 5 + 1 and takes its line from roomList
          // at that index modulo 20, its place in the held block; page 6 row 0 is room 26 at index
          // 25 % 20 = 5.
          g.drawString(j + (subState - 1) * 5 + 1 + ": " + roomList[((j + (subState - 1) * 5) % 20)], 11, j * 20 + 26, 20);
        }
        // The next row is drawn only on a full page with more rooms after it.
        if ((max == 5) && (roomCount > subState * 5)) {
          g.drawString("下一步", 11, 130, 20);
        }
        drawButton(g, 0, 184, 4);
        // Pointer y is 7 + cursor * 20, so row 0 sits by the header or back line and row 6 at 127,
        // by the next label at 130.
        g.drawImage(pointerImage, 0, 7 + cursor * 20, 20);
      }
      drawButton(g, 135, 184, 3);
      // After drawing, a first entry of 'ioe' in gameState.rooms, or one of four or more
      // characters whose characters 1 to 3 read 'xml', adds one to failCount; any other first
      // entry of that length goes straight to the error screen. Each such paint counts again, and
      // at 3 the count is reset and the error shown.
      if ((midlet.gameState.rooms != null) && (midlet.gameState.rooms.length >= 1)) {
        if (midlet.gameState.rooms[0].compareTo("ioe") == 0)
        {
          midlet.gameState.failCount += 1;
        }
        else if (midlet.gameState.rooms[0].length() >= 4)
        {
          if (midlet.gameState.rooms[0].substring(1, 4).compareTo("xml") == 0) {
            midlet.gameState.failCount += 1;
          } else {
            midlet.gameState.running = false;
            message = "与服务器连接失败";
            screen = -1;
          }
        }
      }
      if (midlet.gameState.failCount >= 3)
      {
        midlet.gameState.failCount = 0;
        message = "与服务器连接失败";
        screen = -1;
        midlet.gameState.running = false;
        repaint();
        return;
      }
      break;
    case 7: 
      g.setColor(16777215);
      g.drawString(currentRoom, 18, 6, 20);
      for (int i = 0; i < playerCount; i++) {
        g.drawString(i + 1 + ": " + roomPlayers[i], 11, i * 20 + 24, 20);
      }
      for (int i = playerCount; i < 6; i++) {
        g.drawString(i + 1 + ": ", 11, i * 20 + 24, 20);
      }
      drawButton(g, 135, 184, 3);
      if (canStart) {
        drawButton(g, 0, 184, 0);
      }
      break;
    case 8: 
      g.setColor(255, 255, 255);
      g.drawString("浏览全国排行榜请访问", 88, 70, 17);
      g.drawString("www.portal.example", 88, 90, 17);
      // The dots advance one step per paint. Frame 1 takes colorIndex from -1 to 0 and draws slot
      // 0. Frame 2 sets colorIndex 1 and colorHistory[0] = 1 and draws newest 0; frame 3 sets
      // colorIndex 2 and colorHistory[1] = 2, so colorBuffer starts 2, 1.
      if (colorIndex >= 0)
      {
        // The first frame with colorIndex at 0 or more also asks once for a full background and
        // overlay repaint.
        if (firstDraw)
        {
          dirtyBackground = true;
          dirtyOverlay = true;
          firstDraw = false;
          repaint();
        }
        if (colorIndex < 6)
        {
          colorIndex += 1;
          colorHistory[(colorIndex - 1)] = colorIndex;
          drawConnecting(colorIndex - 1, g);
        }
        else
        {
          // On the frame after colorIndex reaches 6 it falls back to 1 and no dots are drawn for
          // that frame.
          colorIndex = 1;
          colorBuffer[5] = 4;
        }
      }
      else
      {
        colorIndex = 0;
        drawConnecting(colorIndex, g);
      }
      break;
    case 9: 
      g.setColor(16777215);
      switch (subState)
      {
      case 0: 
        try
        {
          // The empty catch lets the menu text draw even when the tile image cannot be drawn.
          g.drawImage(lobbyImages[2], 5, 3, 20);
        }
        catch (Exception e) {}
        System.gc();
        g.drawString("1. 我的总排名", 11, 72, 20);
        g.drawString("2. 我的周排名", 11, 92, 20);
        g.drawString("3. 玩家前5名", 11, 112, 20);
        g.drawString("4. 本周前5名", 11, 132, 20);
        g.drawImage(pointerImage, 0, cursor * 20 + 74, 20);
        drawButton(g, 0, 184, 4);
        drawButton(g, 135, 184, 3);
        break;
      default: 
        g.setFont(boldFont);
        switch (subState)
        {
        case 1: 
          g.drawString("我的总排名", 10, 8, 20);
          break;
        case 2: 
          g.drawString("我的周排名", 10, 8, 20);
          break;
        case 3: 
          g.drawString("玩家前5名", 10, 8, 20);
          break;
        case 4: 
          g.drawString("本周前5名", 10, 8, 20);
        }
        g.setFont(smallFont);
        // Five result rows, each three consecutive entries drawn as 'a. b - c' at y 30, 50 up to
        // 110; a row whose first entry is empty is skipped.
        for (int i = 0; i < 15; i += 3) {
          if (rankings[i].compareTo("") != 0) {
            g.drawString(rankings[i] + ". " + rankings[(i + 1)] + " - " + rankings[(i + 2)], 10, i / 3 * 20 + 30, 20);
          }
        }
        drawButton(g, 135, 184, 3);
      }
      break;
    case 10: 
      g.setColor(16777215);
      switch (subState)
      {
      case 0: 
        try
        {
          g.drawImage(lobbyImages[3], 5, 3, 20);
        }
        catch (Exception e) {}
        System.gc();
        g.drawString("1. 当前竞赛", 11, 72, 20);
        g.drawString("2. 即将来临的竞赛", 11, 92, 20);
        g.drawString("3. 注册", 11, 112, 20);
        g.drawImage(pointerImage, 0, cursor * 20 + 74, 20);
        drawButton(g, 0, 184, 4);
        drawButton(g, 135, 184, 3);
        break;
      case 1: 
        g.setFont(boldFont);
        // Uses entries 0 to 3 of the last tournament reply as title, subtitle, start text and end
        // text.
        g.drawString(rankings[0], 1, 8, 20);
        g.setFont(smallFont);
        g.drawString(rankings[1], 1, 26, 20);
        g.drawString("开始:" + rankings[2], 1, 50, 20);
        g.drawString("结束:" + rankings[3], 1, 70, 20);
        g.drawString("更多的详细资料: ", 88, 90, 17);
        g.drawString("www.portal.example", 88, 110, 17);
        drawButton(g, 135, 184, 3);
        break;
      case 2: 
        g.setFont(boldFont);
        g.drawString("即将来临的", 10, 8, 20);
        g.drawString("竞赛", 10, 28, 20);
        g.setFont(smallFont);
        // A first entry of 'none' shows the no-tournament text; otherwise the roomCount names
        // filled by onTournamentResult are listed with the pointer.
        if (rankings[0].compareTo("none") == 0)
        {
          g.drawString("竞赛尚未开始", 88, 42, 17);
          g.drawString("具体开赛时间", 88, 56, 17);
          g.drawString("敬请关注：", 88, 70, 17);
          g.drawString("www.portal.example", 88, 85, 17);
        }
        else
        {
          for (int i = 0; i < roomCount; i++) {
            g.drawString(i + 1 + ": " + tournaments[i], 10, i * 20 + 52, 20);
          }
          g.drawImage(pointerImage, 2, cursor * 20 + 54, 20);
          drawButton(g, 0, 184, 4);
        }
        drawButton(g, 135, 184, 3);
        break;
      case 3: 
        g.setFont(boldFont);
        g.drawString(rankings[0], 1, 8, 20);
        g.setFont(smallFont);
        g.drawString(rankings[1], 1, 26, 20);
        g.drawString("开始:" + rankings[2], 1, 50, 20);
        g.drawString("结束:" + rankings[3], 1, 70, 20);
        g.drawString("更多的详细资料: ", 88, 90, 17);
        g.drawString("www.portal.example", 88, 110, 17);
        drawButton(g, 135, 184, 3);
        break;
      case 4: 
        g.setFont(smallFont);
        if (registered)
        {
          g.drawString("已注册", 14, 12, 20);
          g.drawString("改变信息 ", 14, 32, 20);
          g.drawString("如果要参加竞赛和", 88, 52, 17);
          g.drawString("获得奖品，请先注", 88, 72, 17);
          g.drawString("册，详情请访问：", 88, 92, 17);
          g.drawString("www.portal.example", 112, 90, 17);
        }
        else
        {
          g.drawString("注册信息", 14, 32, 20);
          g.drawString("如果要参加竞赛和", 88, 52, 17);
          g.drawString("获得奖品，请先注", 88, 72, 17);
          g.drawString("册，详情请访问：", 88, 92, 17);
          g.drawString("www.portal.example", 112, 90, 17);
        }
        // The pointer is fixed at y 34 beside the one row confirm acts on.
        g.drawImage(pointerImage, 0, 34, 20);
        drawButton(g, 0, 184, 4);
        drawButton(g, 135, 184, 3);
        break;
      case 5: 
        g.setFont(smallFont);
        // The red mismatch line shows for a single paint and is cleared here.
        if (emailMismatch)
        {
          g.setColor(16711680);
          g.drawString("Email地址不匹配", 14, 8, 20);
          emailMismatch = false;
        }
        g.setColor(0);
        g.fillRect(14, 44, 110, 20);
        g.fillRect(14, 88, 110, 20);
        g.setColor(16777215);
        g.drawString("请输入Email地址:", 14, 24, 20);
        g.drawRect(14, 44, 111, 21);
        g.drawString("效验Email地址:", 14, 68, 20);
        g.drawRect(14, 88, 111, 21);
        // long addresses are cut off and marked with up to three dots
        int dotCount = 0;
        StringBuffer tmp = new StringBuffer();
        char[] emailChars = email.toCharArray();
        for (int i = 0; i < email.length(); i++) {
          // Characters are copied while the text so far is at most 90 pixels wide; after that each
          // remaining character adds a dot, three at most. If the copy passes 90 pixels after 15
          // characters of 20, five remain and three dots are added.
          if (smallFont.stringWidth(tmp.toString()) > 90)
          {
            if (dotCount++ < 3) {
              tmp.append('.');
            }
          }
          else {
            tmp.append(emailChars[i]);
          }
        }
        g.drawString(tmp.toString(), 18, 46, 20);
        dotCount = 0;
        tmp = new StringBuffer();
        emailChars = emailConfirm.toCharArray();
        for (int i = 0; i < emailConfirm.length(); i++) {
          if (smallFont.stringWidth(tmp.toString()) > 90)
          {
            if (dotCount++ < 3) {
              tmp.append('.');
            }
          }
          else {
            tmp.append(emailChars[i]);
          }
        }
        g.drawString(tmp.toString(), 18, 90, 20);
        g.drawString("下一步", 14, 110, 20);
        switch (cursor)
        {
        case 0: 
          pointerY = 26;
          break;
        case 1: 
          pointerY = 70;
          break;
        case 2: 
          pointerY = 112;
        }
        g.drawImage(pointerImage, 2, pointerY, 20);
        drawButton(g, 0, 184, 4);
        drawButton(g, 135, 184, 3);
        break;
      case 6: 
        g.setFont(boldFont);
        g.setFont(smallFont);
        if (passwordMismatch)
        {
          g.setColor(16711680);
          g.drawString("密码不匹配", 10, 8, 20);
          passwordMismatch = false;
        }
        g.setColor(0);
        g.fillRect(10, 44, 110, 20);
        g.fillRect(10, 88, 110, 20);
        g.setColor(16777215);
        g.drawString("请输入密码:", 10, 24, 20);
        g.drawRect(10, 44, 111, 21);
        g.drawString("效验密码:", 10, 68, 20);
        g.drawRect(10, 88, 111, 21);
        // Passwords are never drawn; a fixed row of asterisks only shows that a field is filled.
        if (password.length() > 0) {
          g.drawString("*********", 14, 46, 20);
        }
        if (passwordConfirm.length() > 0) {
          g.drawString("*********", 14, 90, 20);
        }
        g.drawString("下一步", 10, 110, 20);
        switch (cursor)
        {
        case 0: 
          pointerY = 26;
          break;
        case 1: 
          pointerY = 70;
          break;
        case 2: 
          pointerY = 112;
        }
        g.drawImage(pointerImage, 4, pointerY, 20);
        drawButton(g, 0, 184, 4);
        drawButton(g, 135, 184, 3);
        break;
      case 7: 
        g.setFont(boldFont);
        g.drawString("确认", 10, 8, 20);
        g.setFont(smallFont);
        // The result view: emailMismatch, set by an 'ie' reply, shows the already-exists text with
        // both buttons; otherwise the success text with the confirm button only.
        if (emailMismatch)
        {
          g.setFont(boldFont);
          g.drawString("Email地址已存在", 88, 26, 17);
          g.setFont(smallFont);
          g.drawString("注册信息详情请查询", 88, 58, 17);
          g.drawString("www.portal.example", 88, 73, 17);
          drawButton(g, 0, 184, 4);
          drawButton(g, 135, 184, 3);
        }
        else
        {
          g.setFont(boldFont);
          g.drawString("注册成功", 88, 26, 17);
          g.setFont(smallFont);
          g.drawString("注册信息详情请查询", 88, 58, 17);
          g.drawString("www.portal.example", 88, 73, 17);
          drawButton(g, 0, 184, 4);
        }
        break;
      }
      break;
    case 11: 
      g.setColor(16777215);
      g.drawString("连接超时错误！", 20, 52, 20);
      drawButton(g, 135, 184, 3);
      break;
    case 12: 
      g.setColor(16777215);
      g.drawString("游戏已经运行！", 20, 52, 20);
      drawButton(g, 0, 184, 4);
      drawButton(g, 135, 184, 3);
      break;
    }
  }
  
  /**
   * Worker body: repaints in a loop while running, sleeping so each pass lasts about 30 ms; a pass
   * taking 12 ms sleeps 18. repaint only queues a paint, so this loop paces the screen 8 animation
   * rather than drawing itself.
   */
  public final void run()
  {
    long oldTime = System.currentTimeMillis();
    int time;
    for (; running; oldTime = System.currentTimeMillis())
    {
      repaint();
      time = (int)(System.currentTimeMillis() - oldTime);
      if (time < 30) {
        try
        {
          Thread.sleep(30 - time);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Draws a 40 by 24 soft-key box with a one-pixel outline at (x, y) and a label chosen by type: 0
   * start, 1 continue, 2 exit, 3 back, 4 OK, 8 browse; any other type leaves it blank. Callers put
   * confirm at x 0 and back at x 135, and the font is left as smallFont.
   */
  private void drawButton(Graphics g, int x, int y, int type)
  {
    g.setColor(5410937);
    g.drawRect(x - 1, y - 1, 41, 24);
    g.setColor(2904390);
    g.fillRect(x, y, 40, 24);
    g.setColor(16777215);
    g.setFont(smallFont);
    switch (type)
    {
    case 0: 
      g.drawString("开始", x + 4, y + 2, 20);
      break;
    case 1: 
      g.drawString("继续", x + 4, y + 2, 20);
      break;
    case 2: 
      g.drawString("退出", x + 4, y + 2, 20);
      break;
    case 3: 
      g.drawString("返回", x + 4, y + 2, 20);
      break;
    case 4: 
      g.drawString("确定", x + 4, y + 2, 20);
      break;
    case 8: 
      g.drawString("浏览", x + 4, y + 2, 20);
    }
  }
  
  /**
   * Switches to screen 4 and shows a TextBox limited to eight characters for a new room name. The
   * backCommand field is replaced by a new CANCEL command at priority 0, which later text boxes
   * and showAdForm attach and commandAction compares against.
   */
  private void promptRoomName()
  {
    screen = 4;
    backCommand = new Command("返回", Command.CANCEL, 0);
    textBox = new TextBox("请输入房间名称:", "", 8, TextField.ANY);
    textBox.addCommand(okCommand);
    textBox.addCommand(backCommand);
    textBox.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(textBox);
  }
  
  /**
   * Acts on the confirm key on tournament screen 10 by subState and cursor. Steps that need the
   * server set requestType and request code 11 and go to screen 8, with subState already set to
   * the view that shows the answer.
   */
  private void activateItem()
  {
    switch (subState)
    {
    case 0: 
      switch (cursor)
      {
      case 0: 
        startThread();
        screen = 8;
        requestType = 0;
        midlet.gameState.state = 11;
        subState = 1;
        break;
      case 1: 
        startThread();
        screen = 8;
        requestType = 1;
        midlet.gameState.state = 11;
        subState = 2;
        cursor = 0;
        break;
      case 2: 
        try
        {
          // Record 1 of the tournament store holds the registered email; it fills both email
          // fields and marks the player registered. A RecordStoreException leaves registered as it
          // was and still moves on to subState 4.
          RecordStore recordStore = RecordStore.openRecordStore("MDB_RSTORE_TOURN", true);
          if (recordStore.getNumRecords() == 0)
          {
            registered = false;
          }
          else
          {
            email = (emailConfirm = new String(recordStore.getRecord(1)));
            registered = true;
          }
          recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) {}
        subState = 4;
      }
      break;
    case 2: 
      if (roomCount > 0)
      {
        // cursor indexes roomIds, which onTournamentResult filled with tournament ids for the
        // upcoming list.
        selectedRoomId = roomIds[cursor];
        requestType = 2;
        startThread();
        screen = 8;
        requestType = 2;
        midlet.gameState.state = 11;
        subState = 3;
      }
      break;
    case 4: 
      subState = 5;
      cursor = 0;
      break;
    case 5: 
      switch (cursor)
      {
      case 0: 
        textBox = new TextBox("请输入Email地址:", email, 100, TextField.EMAILADDR);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(textBox);
        break;
      case 1: 
        textBox = new TextBox("效验Email地址:", emailConfirm, 100, TextField.EMAILADDR);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(textBox);
        break;
      case 2: 
        // Next does nothing while both fields are empty; a single empty field counts as a
        // mismatch.
        if ((email.length() <= 0) && (emailConfirm.length() <= 0)) {
          break;
        }
        if (email.compareTo(emailConfirm) == 0)
        {
          subState = 6;
          cursor = 0;
        }
        else
        {
          emailMismatch = true;
        }
        break;
      }
      break;
    case 6: 
      switch (cursor)
      {
      case 0: 
        textBox = new TextBox("请输入密码:", password, 100, TextField.PASSWORD);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(textBox);
        break;
      case 1: 
        textBox = new TextBox("效验密码:", passwordConfirm, 100, TextField.PASSWORD);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(textBox);
        break;
      case 2: 
        if ((password.length() <= 0) && (passwordConfirm.length() <= 0)) {
          break;
        }
        if (password.compareTo(passwordConfirm) == 0)
        {
          // A stored email makes this an update (4), otherwise a new registration (3); subState 7
          // is set now so the reply lands on the result view.
          if (registered) {
            requestType = 4;
          } else {
            requestType = 3;
          }
          startThread();
          screen = 8;
          
          midlet.gameState.state = 11;
          subState = 7;
          cursor = 0;
          emailMismatch = false;
        }
        else
        {
          passwordMismatch = true;
        }
        break;
      }
      break;
    case 7: 
      subState = 0;
      cursor = 0;
      emailMismatch = false;
      break;
    }
  }
  
  // row of coloured dots shown while waiting for the server
  private void drawConnecting(int newest, Graphics g)
  {
    System.gc();
    // Copies colorHistory[newest] down to colorHistory[0] into colorBuffer[0..newest], so the latest colour
    // is drawn leftmost. Slots after newest keep the values from earlier frames. newest must be in the range
    // 0 to 5.
    int j = 0;
    for (int i = newest; i >= 0; i--)
    {
      colorBuffer[j] = colorHistory[i];
      j++;
    }
    // Each slot's value, 0 to 6, picks the dot colour; the six dots sit 12 pixels apart from x 15
    // at y 50.
    for (int i = 0; i < 6; i++)
    {
      switch (colorBuffer[i])
      {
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
      }
      g.fillRoundRect(15 + i * 12, 50, 10, 10, 5, 5);
      g.setColor(16777215);
      g.setFont(smallFont);
      g.drawString("连接中...", 5, 30, 20);
    }
  }
  
  /**
   * Ends the wait after a login request: failure shows the error screen and clears
   * gameState.running, success opens the lobby grid on tile 0 with background and overlay marked
   * for repaint.
   */
  public final void onLoginResult(boolean success, String code)
  {
    stopThread();
    if (!success)
    {
      screen = -1;
      message = "登陆错误";
      midlet.gameState.running = false;
    }
    else
    {
      dirtyBackground = true;
      dirtyOverlay = true;
      screen = 3;
      prevCursor = 0;
      cursor = 0;
    }
    repaint();
  }
  
  /**
   * Stops the worker and returns to the menu.
   */
  public final void goBack()
  {
    stopThread();
    midlet.showMenu(false);
  }
  
  /**
   * Handles a reply about the current room: '0' refreshes name, status, count and seats; '1' does
   * the same and starts the match. A null payload counts toward failCount like an unrecognised
   * reply, without stopping the worker.
   */
  public final void onRoomResponse(String[] payload)
  {
    if (payload != null)
    {
      // Only the first reply after a lobby soft-key press stops the worker and switches to the
      // room screen. Later replies only refresh the fields until the lobby soft key clears roomInfoShown
      // again.
      if (!roomInfoShown)
      {
        stopThread();
        screen = 7;
        roomInfoShown = true;
      }
      // Both known replies need indices up to 9: [1] is the room name, [2] the status, [3] the
      // player count, and [4] to [9] the six seats.
      if ((payload[0].compareTo("0") == 0) && (payload.length > 9))
      {
        currentRoom = payload[1];
        for (int i = 0; i < 6; i++) {
          roomPlayers[i] = payload[(i + 4)];
        }
        roomStatus = Integer.parseInt(payload[2]);
        // A status of 0 shows the start button and enables the soft-key start request (code 26) on
        // screen 7.
        if (roomStatus == 0) {
          canStart = true;
        } else {
          canStart = false;
        }
        playerCount = Integer.parseInt(payload[3]);
        repaint();
      }
      else if ((payload[0].compareTo("1") == 0) && (payload.length > 9))
      {
        // setPlayMutilOn is called unless isHandInfoPriceOn returns true.
        if (!LicenseManager.isHandInfoPriceOn()) {
          LicenseManager.setPlayMutilOn();
        }
        currentRoom = payload[1];
        for (int i = 0; i < 6; i++) {
          roomPlayers[i] = payload[(i + 4)];
        }
        roomStatus = Integer.parseInt(payload[2]);
        playerCount = Integer.parseInt(payload[3]);
        // Request code 23 is stored before startGame hands the room data to the midlet.
        midlet.gameState.state = 23;
        startGame();
      }
      else
      {
        // An unrecognised non-empty reply adds one to failCount. The third such reply in a row
        // reaches 3, shows the error screen, and resets the count.
        if (payload.length >= 1) {
          midlet.gameState.failCount += 1;
        }
        if (midlet.gameState.failCount >= 3)
        {
          midlet.gameState.failCount = 0;
          midlet.gameState.running = false;
          
          message = "与服务器连接失败";
          screen = -1;
        }
      }
    }
    else
    {
      midlet.gameState.failCount += 1;
      if (midlet.gameState.failCount >= 3)
      {
        midlet.gameState.failCount = 0;
        midlet.gameState.running = false;
        message = "与服务器连接失败";
        screen = -1;
      }
    }
    repaint();
  }
  
  /**
   * Reply layout: entry 0 is the total room count or one of 'ioe', 'timeout' or '0'; each room
   * then takes two entries, its player count and its name, for the current block only. The worker
   * is stopped and screen 6 chosen before the error cases can override it.
   */
  public final void onRoomListResult(String[] roomDetailsArray)
  {
    if (roomDetailsArray != null)
    {
      stopThread();
      screen = 6;
      int max = 0;
      if (roomDetailsArray[0].compareTo("ioe") == 0)
      {
        midlet.gameState.running = false;
        message = "与服务器连接失败";
        screen = -1;
      }
      else if (roomDetailsArray[0].compareTo("0") == 0)
      {
        // A count of 0 leaves roomList and roomIds as they were; screen 6 then shows the no-rooms
        // text.
        roomCount = 0;
      }
      else if (roomDetailsArray[0].compareTo("timeout") == 0)
      {
        midlet.gameState.running = false;
        message = "与服务器连接超时";
        screen = -1;
      }
      else
      {
        roomCount = Integer.parseInt(roomDetailsArray[0]);
        // Rooms in block pageOffset: with roomCount 27 and pageOffset 1 this is 27 - 20 = 7; block
        // 0 is capped at 20.
        max = roomCount - pageOffset * 20;
        if (max > 20) {
          max = 20;
        }
        // A block that starts past the rooms left holds none.
        if (max < 0) {
          max = 0;
        }
        roomList = new String[max];
        roomIds = new String[max];
        for (int i = 0; i < max; i++)
        {
          // Room i reads entry 2i + 1 as its player count, shown as [n/6], and entry 2i + 2 as its
          // name, which is also what a join copies into currentRoom.
          roomIds[i] = roomDetailsArray[((i + 1) * 2)];
          roomList[i] = ("[" + roomDetailsArray[(i * 2 + 1)] + "/6] - " + roomDetailsArray[((i + 1) * 2)]);
        }
        // The pointer starts on the first room row.
        cursor = 1;
      }
    }
    else
    {
      midlet.gameState.running = false;
      message = "与服务器连接失败";
      screen = -1;
    }
    repaint();
  }
  
  /**
   * Drops the lobby images, passes name, seats, count, status, nickname and room to
   * midlet.startMatch, then stops the worker.
   */
  public final void startGame()
  {
    lobbyImages = null;
    
    midlet.startMatch(playerName, roomPlayers, playerCount, roomStatus, nickname, currentRoom);
    stopThread();
  }
  
  /**
   * Reads nickname from record 1 and player name from record 2 of the profile store, as the info
   * screen's confirm key does but without moving cursor. If opening fails, recordStore is null and
   * the inner catch takes whatever closing it throws.
   */
  public final void loadProfile()
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("MDB_RSTORE_MULTI", true);
      nickname = new String(recordStore.getRecord(1)).trim();
      byte[] playerNameBytes = recordStore.getRecord(2);
      if (playerNameBytes.length > 0) {
        playerName = LicenseManager.decodeUtf(playerNameBytes, 0, playerNameBytes.length);
      } else {
        playerName = "";
      }
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
      try
      {
        recordStore.closeRecordStore();
      }
      catch (Exception e2) {}
    }
  }
  
  /**
   * Ends a rankings wait: queryType becomes the subState that picks the result title, a one-entry
   * reply counts as a server failure, and anything longer is shown on screen 9.
   */
  public final void onRankingsResult(String[] data, int queryType)
  {
    stopThread();
    if (data != null)
    {
      subState = queryType;
      if (data.length == 1)
      {
        midlet.gameState.running = false;
        message = "与服务器连接失败";
        screen = -1;
      }
      else
      {
        rankings = data;
        screen = 9;
      }
    }
    else
    {
      midlet.gameState.running = false;
      message = "与服务器连接失败";
      screen = -1;
    }
    repaint();
  }
  
  /**
   * Routes a tournament reply by the subState set before the request: subState 1 shows the current
   * tournament, 'ioe' in entry 0 shows the error screen, and otherwise requestType decides how the
   * entries are read before returning to screen 10.
   */
  public final void onTournamentResult(String[] data)
  {
    stopThread();
    if (data != null)
    {
      if (subState == 1) {
        if (data.length == 1)
        {
          midlet.gameState.running = false;
          message = "与服务器连接失败";
          screen = -1;
        }
        else
        {
          rankings = data;
          screen = 10;
        }
      } else if ((subState == 1) || (data[0].compareTo("ioe") == 0))
      {
        // Reached only when entry 0 is 'ioe'.
        if (data[0].compareTo("ioe") == 0)
        {
          midlet.gameState.running = false;
          message = "与服务器连接失败";
          screen = -1;
        }
      }
      else
      {
        rankings = data;
        if (requestType == 1)
        {
          if (rankings[0].compareTo("none") != 0)
          {
            // Upcoming tournaments arrive as id and name pairs, so the count is data.length / 2: a
            // 5-entry reply gives 2 tournaments and the last entry is not read.
            roomCount = (data.length / 2);
            roomIds = new String[roomCount];
            tournaments = new String[roomCount];
            for (int i = 0; i < roomCount; i++)
            {
              roomIds[i] = data[(i * 2)];
              tournaments[i] = data[(i * 2 + 1)];
            }
          }
          else
          {
            roomCount = 0;
          }
        }
        else if ((requestType == 3) || (requestType == 4)) {
          // An 'ie' reply marks the email as already taken; any other reply saves the email,
          // adding a record on first registration or overwriting record 1 on an update. Store
          // errors are dropped.
          if (rankings[0].compareTo("ie") == 0)
          {
            emailMismatch = true;
          }
          else
          {
            try
            {
              RecordStore recordStore = RecordStore.openRecordStore("MDB_RSTORE_TOURN", true);
              if (!registered) {
                recordStore.addRecord(email.getBytes(), 0, email.getBytes().length);
              } else {
                recordStore.setRecord(1, email.getBytes(), 0, email.getBytes().length);
              }
              recordStore.closeRecordStore();
            }
            catch (RecordStoreException e) {}
          }
        }
        screen = 10;
      }
    }
    else
    {
      midlet.gameState.running = false;
      message = "与服务器连接失败";
      screen = -1;
    }
    repaint();
  }
  
  /**
   * Starts a new Thread on run and sets running so it loops; each call creates its own thread.
   */
  public final void startThread()
  {
    worker = new Thread(this);
    running = true;
    worker.start();
  }
  
  /**
   * Only clears running; the worker finishes its current pass and ends, and this method does not
   * wait for it.
   */
  public final void stopThread()
  {
    running = false;
  }
  
  /**
   * Builds the ad Form: the gameState image when present, the title screen's notice text when
   * adText is non-empty, the browse command when url is set or backCommand otherwise, plus OK.
   * commandAction acts on these commands only while screen is 13.
   */
  public final void showAdForm()
  {
    form = new Form(null);
    browseCommand = new Command("浏览", Command.BACK, 1);
    if (midlet.gameState.image != null) {
      form.append(new ImageItem(null, midlet.gameState.image, 515, null));
    }
    if ((adText != null) && (adText.length() > 0)) {
      form.append(midlet.titleScreen.noticeText);
    }
    if ((url != null) && (url.length() > 0)) {
      form.addCommand(browseCommand);
    } else {
      form.addCommand(backCommand);
    }
    form.addCommand(okCommand);
    form.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(form);
  }
  
  /**
   * When the canvas is hidden on the lobby, everything is marked for a full redraw on tile 0, so
   * the next paint does not rely on what was drawn before.
   */
  protected final void hideNotify()
  {
    if (screen == 3)
    {
      dirtyBackground = true;
      dirtyOverlay = true;
      fullRedraw = true;
      cursor = 0;
      prevCursor = 0;
    }
  }
  
  protected final void showNotify()
  {
    repaint();
  }
}
