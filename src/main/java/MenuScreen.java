/*
 * Drives the game's menus on a full-screen canvas. Key presses move a selection index within the
 * current menu, and on FIRE or a soft key handleKey changes the integer menu id; paint then
 * redraws whichever screen that id names. Purchase, help and code-entry dialogs are LCDUI forms
 * whose commands come back through commandAction, which also branches on the menu id, so menu must
 * be set before showMessage or showCodeInput is called. Slow actions, such as starting or resuming
 * a game and verifying a code, are handed to a worker by setting pendingTask before startThread,
 * and run performs that task once while it repaints. High scores and a saved-game flag live in
 * record stores that are read when needed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas, so the soft keys reach keyPressed as raw key codes rather than as
 * commands. The Runnable side is the worker loop and the CommandListener side serves the forms.
 */
final class MenuScreen extends FullCanvas implements Runnable,
    CommandListener 
{
  // highest selection index of each menu
  private static final int menuSizes[] = {
    5, 2, 0, 1, 5, 0, 0, 0, 0, 0,
    0, 0, 0, 2, 0, 1, 1, 0, 0, 1
  };

  /**
   * Index of the highlighted item in the current menu, bounded by menuSizes[menu]. Handlers that
   * change menu either reset it or restore it from the matching static field.
   */
  private int selection;

  /**
   * Numeric id of the screen now shown. keyPressed, handleKey, drawBuffer, run and commandAction
   * all branch on it.
   */
  public int menu;
  /**
   * Drawn over the background on the list screens.
   */
  private Image logo;

  private final MahjonggDrop midlet;
  
  public boolean running = true;
  /**
   * Work code that run reads: 1 startSingleGame, 2 startTimedGame, 3 showTitle, 4
   * continueSavedGame, 5 verifyCode. A value of 0 means there is nothing to do.
   */
  public int pendingTask = 0;
  /**
   * The thread that run treats as current. A loop running on any other thread exits.
   */
  public Thread worker = null;

  /**
   * Screen and font metrics, read once in the constructor and used to lay out the labels, the
   * highlight board and the dimming overlay.
   */
  private int screenWidth = 0;
  private int screenHeight = 0;
  private int charWidth = 0;
  private int fontHeight = 0;

  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * A new pair is built by each showMessage and showCodeInput call. commandAction tests the
   * incoming command by identity, so only the commands of the latest form match.
   */
  private Command okCommand = null;
  private Command cancelCommand = null;
  private Form form = null;
  private StringItem infoItem = null;
  private TextField codeField = null;
    
  /**
   * Text drawn centred on menu 11 and read nowhere else.
   */
  public String message = null;
  /**
   * Read on menu 11: true goes back to the main menu, false reopens the code entry form.
   */
  public boolean returning = false;
  
  // save the option selection per menu
  public static int mainSelection;
  /**
   * These are static so that remembered positions outlive this screen and a new MenuScreen can
   * reopen at them. keyPressed updates the field for menu 0, 1, 3 or 16.
   */
  public static int gameSelection;
  public static int scoreSelection;
  public static int settingsSelection;
  
  /**
   * Refreshed from hasSavedGame on each key press. While it is set, LEFT and RIGHT step over item
   * 4 of the main menu.
   */
  private static boolean noSavedGame;
  
  // save the current menu mode
  public static int returnScreen;

  /**
   * When gameSaved is true the main menu opens on item 4. Otherwise the remembered static
   * positions decide which screen opens first.
   */
  public MenuScreen(MahjonggDrop midlet, boolean gameSaved) {
    
    GameCanvas.debugFlag = false;
    
	this.midlet = midlet;
  
	// Runs before any key press, so record 1 of "hRs" exists when keyPressed calls hasSavedGame.
	initSaveFlag();
	
    if(gameSaved){
    	menu = 0;
    	selection = 4;
    }else{
    	// menuSizes[0] - 1 is 4. A remembered main selection on item 4 therefore opens the play
    	// mode menu at its first item and clears both remembered positions.
    	if(mainSelection == menuSizes[0] - 1){   // enter mode selection
    		selection = 0;
    		menu = 1;
    	
    		mainSelection = 0;
    		gameSelection = 0;
    	}else{ // restore the previous menu
			// Otherwise the screen reopens on the menu kept in the static returnScreen field, which 新游戏
			// sets to 1, at the item saved for the play mode menu.
			selection = gameSelection;
			menu = returnScreen;
    	}
    }
    screenWidth = getWidth();
    screenHeight = getHeight();
    fontHeight = font.getHeight();
    // Width of one CJK glyph. drawBoard makes the highlight box six of these wide.
    charWidth = font.stringWidth("中");
    
	try{
		logo = Image.createImage("/logo.png");
	}catch (IOException ioexception){
		ioexception.printStackTrace();
	}
	System.out.println("INIT@ currMenu: "+menu+" menuSelection: "+selection);
  }

  public final void keyPressed(int keyCode){
    int gameAction = getGameAction(keyCode);
    
    // Reread from the record store on every key press. The value "1", which initSaveFlag seeds,
    // makes this true; "0" makes it false.
    noSavedGame = !hasSavedGame();

    if (gameAction == Canvas.LEFT){
      // Example on menu 0: from selection 0, LEFT wraps to menuSizes[0], which is 5; from 3 it
      // gives 2. On ids 20 and above, a selection of 0 stays 0.
      if (this.selection <= 0 && this.menu < menuSizes.length){ // hit the first item, wrap around to the last one
        this.selection = menuSizes[this.menu];
      }else if (this.selection > 0){
    	  this.selection -= 1;
      }
      // Example with no saved game: LEFT from 5 first gives 4, and this step then makes it 3, so
      // item 4 is skipped.
      if(noSavedGame){
    	  if(selection == 4 && menu == 0){
    		  selection--;
    	  }
      }
      // Only these four menus write the new position to their static field.
      switch(this.menu){
    	  case 0:
    		  mainSelection = selection;
    		  break;
    	  case 1:
    		  gameSelection = selection;
    		  break;
    	  case 3:
    		  settingsSelection = selection;
    		  break;
    	  case 16:
    		  scoreSelection = selection;
    		  break;
      }
    }else if (gameAction == Canvas.RIGHT){
      // Guards the menuSizes lookup, so RIGHT changes nothing on ids 20 and above.
      if(this.menu < menuSizes.length){
        if (this.selection >= menuSizes[this.menu]){ // hit the last item, wrap around to the first one
          this.selection = 0;
        }else if (this.selection < menuSizes[this.menu]){
          this.selection += 1;
        }
        // From 3, RIGHT gives 4 and this step makes it 5. From 5, the wrap above has already given
        // 0.
        if(noSavedGame){
      	  if(selection == 4 && menu == 0){
      		  selection++;
      	  }
        }
        switch(this.menu){
      	  case 0:
      		  mainSelection = selection;
      		  break;
      	  case 1:
      		  gameSelection = selection;
      		  break;
      	  case 3:
      		  settingsSelection = selection;
      		  break;
      	  case 16:
      		  scoreSelection = selection;
      		  break;
        }
      }
    }else if (gameAction == Canvas.FIRE || keyCode == -6 || keyCode == -5 ||keyCode == -7){
      handleKey(gameAction,keyCode);
    }
    // Repaints after every key, including keys that changed nothing.
    repaint();
  }

  public final void paint(Graphics paramGraphics){
    drawBuffer(paramGraphics);
  }

  /**
   * Each call starts a new worker, and an earlier one ends at its next pass. All workers share the
   * running flag, so stop() ends every loop started here.
   */
  private void startThread(){
	  
	  // Only stop() clears this flag. Setting it here lets a new worker run after a stop().
	  this.running = true;
	  this.worker = new Thread(this);
	  this.worker.start();
  }

  /**
   * paramInt1 is the game action and paramInt2 the raw key code. Each case handles one menu id.
   * Most branches set menu, and often selection, then return, so the repaint in keyPressed draws
   * the new screen.
   */
  private void handleKey(int paramInt1, int paramInt2){
    switch(this.menu){
      case 0: // in main menu screen
        // FIRE or the left soft key confirms. The centre code -5 counts only when getGameAction
        // maps it to FIRE.
        if ((paramInt1 == Canvas.FIRE || paramInt2 == -6)) { // MENU ITEM SELECTED
        	if(selection == 0){ // 0 == new game
        		selection = 0;
        		// returnScreen is remembered so that a new MenuScreen built with gameSaved false comes back to
        		// the play mode menu.
        		returnScreen = 1;
        		menu = 1;
        		return;
        	}else if (this.selection == 1){ // local high score
        		selection = 0;
        		menu = 16;
        		return;
        	}else if (this.selection == 2){ // game options
	        	selection = 0;
	        	menu = 3;
        		return;
        	}else if (this.selection == 3){ // buy game
	        	selection = 0;
	        	menu = 4;
        		return;
        	}else if (this.selection == 5){ // game helps
	        	// The help text is shown as a form, and commandAction case 7 brings the canvas
	        	// back on the main menu.
	        	menu = 7;
	        	  showMessage("游戏帮助","提示","1.按键操作：中心或5键交换麻将，上或2键快速下落，左或4键向左移动，右或6键向右移动，下或8键向下移动。\n 2.游戏资费：本游戏资费为8元，通过购买验证码的方式支付，购买后在“游戏验证”菜单里验证，验证后就可以终身畅玩游戏了。\n 3.开发商：Nova Studio 新星工作室。\n 4.网址：www.studio.example \n 5.运营商：星海科技。\n 6.电脑官网：http://www.portal.example \n 7.手机官网：http://wap.portal.example \n 8.客服电话：010-55501234 \n 9.客服传真：010-55505678 \n 10.客服信箱：service@operator.example");
	        	  return;
	        }else if (this.selection == 4){
	        	// Menu 20 draws the loading box. With a saved game, task 4 resumes it in the
	        	// worker. Otherwise the box stays until a key in case 20 returns to the main menu.
	        	if(hasSavedGame()){
	        		menu = 20;
					this.pendingTask = 4;
					this.startThread();						
					return;
	        	}else{
	        		menu = 20;
					return;	        		
	        	}	
			}
        } else if (paramInt2 == -7){ // right soft key exits the game
            try{
            	// Errors from destroyApp are only printed, so notifyDestroyed still runs.
            	midlet.destroyApp(true);
            }catch (Exception ex){
            	ex.printStackTrace();
            }
            midlet.notifyDestroyed();
            return;
        }        
        break;
        
      case 1://play mode menu
        if ((paramInt1 == Canvas.FIRE || paramInt2 == -6)){
          if (selection == 0){
        	// Without the license flag, menu 22 asks the player to buy, and commandAction handles
        	// its OK and cancel.
        	if(!LicenseManager.isHandInfoPriceOn()){
             	menu = 22;
       	     	this.showMessage("购买游戏", "提示","本游戏资费为8元终身。立即买验证码请点击“确定”，免费试玩请点击“取消”。");
             	return; 
        	}else{
        		// With the license flag, the loading screen shows while the worker runs task 1.
        		menu = 20;
        		this.pendingTask = 1;
        		startThread();	
        		return;
        	} 
          }else if(this.selection == 1){
        	// Same split as item 0, but with prompt id 23 and task 2 for the timed game.
        	if(!LicenseManager.isHandInfoPriceOn()){
            	menu = 23;
       	     	this.showMessage("购买游戏", "提示","本游戏资费为8元终身。立即买验证码请点击“确定”，免费试玩请点击“取消”。");
            	return; 
            }else{
        		menu = 20;
        		this.pendingTask = 2;
        		startThread();	
        		return;
            }     
          }else if(this.selection == 2){
        	    selection = 0;
        	    menu = 2;
        	    return;
          }
        } else if (paramInt2 == -7){
          this.menu = 0;
          selection = mainSelection;
          return;
        }
        break;
      
      case 2:// sign-in menu
        if ((paramInt1 == Canvas.FIRE || paramInt2 == -6)) { // MENU ITEM SELECTED
          if(this.selection == 0){
        	// menu stays 2 here, so the form's commands come back to commandAction case 2. That
        	// case sends the SMS or starts the trial, depending on isPlayMutilOn.
        	if(!LicenseManager.isHandInfoPriceOn()){ // 没有验证过，则进行下一步的处理
            	if(!LicenseManager.isPlayMutilOn()){//表示没有试用过         		
            		this.showMessage("提示信息", "介绍","在您没有付费之前，您只能试玩一次，点击确定后您将开始试玩。购买本游戏您将有机会获得索尼PS2一台，请购买验证码，在游戏主菜单的“买验证码”中购买。本游戏资费为8元终身畅玩。请在游戏主菜单的“游戏验证”中输入验证码，完成验证。");
            	}else{
                	this.showMessage("提示信息", "介绍","您没有付费，您已经试玩过一次。购买本游戏您将有机会获得索尼PS2一台，请购买验证码。本游戏资费为8元终身畅玩。点击确定直接购买验证码。");
            	}
            	
            	return;

        	}else{
        		menu = 20;
        		this.pendingTask = 3;
        		startThread();	
        		return;
        	} 
          }
          else if (this.selection == 1) {
            menu = 0;
            return;
          }       
        } else if (paramInt2 == -7) {
          this.menu = 1;
          selection = gameSelection;
          return;
        }
        break;
      
      case 3: // settings menu
        if ((paramInt1 == Canvas.FIRE || paramInt2 == -6)) { // MENU ITEM SELECTED
          if(this.selection == 0){//设置背景音乐的声音选项
        	LicenseManager.isSoundOn();
			menu = 15;
			return;
          }
          else if (this.selection == 1) {
			// Menu 19 asks the player to confirm clearing the rankings.
			menu = 19;
			return;
          }
          else if (this.selection == 2) {
              menu = 0;
              return;
          }
        } else if (paramInt2 == -7) {
          menu = 0;
          selection = mainSelection;
          return;
        }
        break;
      case 4: // in buy game screen
        if ((paramInt1 == Canvas.FIRE || paramInt2 == -6)) { // MENU ITEM SELECTED
          if(this.selection == 0){            
        	// Without the license flag, menu 24 confirms leaving for the browser. With the flag,
        	// items 0 to 2 all lead to menu 12.
        	if(!LicenseManager.isHandInfoPriceOn()){   //快速买验证码验证
             	menu = 24;
       	     	this.showMessage("快速购买说明", "提示","请购买验证码。本游戏资费为8元终身畅玩。选择确定按钮将会关闭游戏, 进入手机浏览器,选择取消按钮将返回游戏。");
             	return;
        	} else {
             	menu = 12;
				return;
        	}     
          }  else if (this.selection == 1) {//买验证码的验证
             	if(!LicenseManager.isHandInfoPriceOn()){ 
                 	menu = 6;
             		this.showMessage("购买说明", "提示", "请购买验证码。本游戏资费为8元终身畅玩。点击确定直接购买验证码。");
             		return; 
            	}else{
    			   menu = 12;
    			   return;
            	} 
			} else if (this.selection == 2) { //游戏验证
            	if(!LicenseManager.isHandInfoPriceOn()){ 
					menu = 5;
					// Opens the numeric code form, which commandAction case 5 reads.
					showCodeInput();
					return;
            	}else{
            		menu = 12;
            		return;
            	}
            }else if(this.selection == 3){  //手机钱包充值              	
         		// OK on menu 21 opens the browser and closes the game.
         		menu = 21;
         		this.showMessage("手机钱包充值", "提示", "手机钱包充值将登陆 http://wap.portal.example/mw.jsp \n 您确定要浏览信息吗？\n 选择确定按钮将会关闭游戏, 进入手机浏览器,选择取消按钮将返回游戏");
               	return;
	        }else if(this.selection == 4){//购买验证码帮助
	        	// Menus 8 and 9 are help forms, and commandAction returns from both to the buy
	        	// screen.
	        	menu = 8;					
        	    this.showMessage("买验证码帮助", "提示","1.验证码是通过发送短信购买的，如果手机提示您发送短信，请确定。\n 2.购买验证码同时会开通手机钱包,开通手机钱包是免费的。所以您可能会收到短信告知您的钱包密码。这条短信是免费的。\n 3.验证码会通过短信通知您，为12位。您收到后请用笔抄下来，然后到游戏验证中输入。\n 4.如果您的手机钱包里的余额不足以购买这个游戏的验证码，请先为钱包充值。请点击“钱包充值”按钮进行联网充值。\n 5.您还可以通过发短信直接购买验证码，发送7到106500000000。\n 6.如果您点击确定购买验证码后没有收到任何短信回复。可能是因为您所属地区的短信服务出现故障，请用手机登陆http://wap.portal.example,找到本游戏的专区的支付系统里购买。");
      		    return;
	        }else if(this.selection == 5){//游戏验证帮助
        	    this.menu = 9;
         	    this.showMessage("游戏验证帮助", "提示","1.输入游戏验证码后，如果手机提示您联网，请点击确定。\n 2.联网认证过程中，手机键盘是无法进行操作的，请耐心等待。\n 3.如果认证失败请检查认证码的输入是否有误。\n 4.一个验证码只能使用一次，多次使用将无效。\n");
             	return;
	        }
        } else if (paramInt2 == -7) {
          this.menu = 0;
          selection = mainSelection;
        }
        break;
      	
      case 16:
          if (paramInt1 == Canvas.FIRE || paramInt2 == -6){
              if (selection == 0) {
            	  // Selection is set to 0 for the list screen, while scoreSelection keeps the
            	  // mode, so going back to menu 16 restores it.
            	  selection = 0;
            	  menu = 17;
              	  return;
              } else if (selection == 1){
            	  selection = 0;
            	  menu = 18;
              	  return;
              }
          } else if (paramInt2 == -7){
              menu = 0;
              selection = mainSelection;
              // Cleared so the mode position does not carry over into the next visit.
              scoreSelection = 0;
              return;
          }
          break;
        
      case 17:
               // Only the right soft key leaves a ranking list; FIRE does nothing there.
               if (paramInt2 == -7){      // right soft key
            	   menu = 16;
            	   selection = scoreSelection;
                   return;
               }    
         break;
      case 18:
    	   if (paramInt2 == -7){      // right soft key
        	   menu = 16;
        	   selection = scoreSelection;
               return;
           }
    	   break;
      // Item 0 cancels and item 1 clears both ranking stores. Either way, the settings menu
      // reopens at its remembered item.
      case 19:
          if (paramInt1 == Canvas.FIRE || paramInt2 == -6){
              if (selection == 0) {
            	  menu = 3;
            	  selection = settingsSelection;
              	  return;
              } else if (selection == 1){
            	 resetRecords();
            	 menu = 3;
             	 selection = settingsSelection;
             	 return;
              }
          } else if (paramInt2 == -7){
              menu = 3;
              selection = settingsSelection;
              return;
          }
          break;
      // FIRE and both soft keys act here, and what follows depends on returning. When none of them
      // matches, control falls into case 12, whose identical test also fails, so nothing changes.
      case 11:
    	  if ((paramInt1 == Canvas.FIRE || paramInt2 == -6 || paramInt2 == -7)){
    		  if(returning){
				 menu = 0;
				 selection = 0;
				 return;
				 
    		  }else{
    			 menu = 5;
    			 showCodeInput(); 
             	 return; 
    		  }
          }
      // Any confirming or soft key returns to the main menu. selection keeps whatever value it
      // had.
      case 12:
    	  if ((paramInt1 == Canvas.FIRE || paramInt2 == -6 || paramInt2 == -7)){
    			 menu = 0;
             	 return; 
    	  }
          break;
      // Item 0 turns sound on and item 1 turns it off. Both items, and the right soft key, return
      // to the settings menu at its remembered item.
      case 15:
          if (paramInt1 == Canvas.FIRE || paramInt2 == -6) {
              if (this.selection == 0) {
            	  LicenseManager.setSoundOn(true);
            	  menu = 3;
            	  selection = settingsSelection;
            	  return;
              } else if (this.selection == 1){
            	  LicenseManager.setSoundOn(false);
            	  menu = 3;
            	  selection = settingsSelection;
                  return;
              }
          } else if (paramInt2 == -7) {
              menu = 3;
              selection = settingsSelection;
              return;
          }
          break;
      // Any confirming or soft key leaves the loading screen for the main menu. pendingTask is not
      // cleared here.
      case 20:
    	  if ((paramInt1 == Canvas.FIRE || paramInt2 == -6 || paramInt2 == -7)){
               menu = 0;
               return;
        }
        break;
      default:
    }
  }
  /**
   * Draws the whole screen for the current menu id. List menus get the background, logo, highlight
   * board, one label for the current selection and two soft-key buttons. Ids 10, 11, 12, 17 and 18
   * get a dimmed background instead, and id 20 gets only the loading box.
   */
  private void drawBuffer(Graphics paramGraphics){
	  
	paramGraphics.setFont(font);
	// Runs on every repaint, including the repaints the worker makes every 35 ms.
	System.gc();  	
	
    if (menu != 20){ // 20 -- waiting screen
      paramGraphics.drawImage(midlet.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Ids not covered below, such as 13 set after a task, also get the logo and an empty board.
      if (menu != 17 && menu != 18 && menu != 10 && menu != 11 && menu != 12){ 
	    paramGraphics.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);  
	    drawBoard(paramGraphics);
	  }
      else if (menu == 17 || menu == 18 || menu == 10 || menu == 11 ||menu == 12)		
	    drawBackground(paramGraphics);
      paramGraphics.setColor(0x0000ff);
      // The label top sits 2 pixels below the board top from drawBoard. With height 208 and font
      // height 15, the board starts at 166 and the label at 168.
      if (menu == 0) {
    	  /************** MENU PAGE CONTROLS **********************/
        switch (selection){
          case 0:        	 
            paramGraphics.drawString("新游戏", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                     Graphics.HCENTER | Graphics.TOP);
            break;
          case 1:
            paramGraphics.drawString("排行榜", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                     Graphics.HCENTER | Graphics.TOP);
            break;
          case 2:
            paramGraphics.drawString("游戏设置", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                     Graphics.HCENTER | Graphics.TOP);
            break;
          case 3:
            paramGraphics.drawString("购买游戏", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                     Graphics.HCENTER | Graphics.TOP);
            break;
      	  case 4:
      		paramGraphics.drawString("继续游戏", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                     Graphics.HCENTER | Graphics.TOP);
      		break;
          case 5:
            paramGraphics.drawString("游戏帮助", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                     Graphics.HCENTER | Graphics.TOP);
            break;
        }
        // The left button shows type 4 and the right shows type 2, matching -7 exiting from the
        // main menu.
        drawButton(paramGraphics, 0, 184, 4);
        drawButton(paramGraphics, 135, 184, 2);
      }else if (menu == 4) {
          /************** BUY GAME MENU CONTROLS **********************/
          switch (selection){
            case 0:
                paramGraphics.drawString("快速购买", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
            	            Graphics.HCENTER | Graphics.TOP);
              break;
            case 1:
                paramGraphics.drawString("短信购买", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
    	                Graphics.HCENTER | Graphics.TOP);
              break;
            case 2:
                paramGraphics.drawString("游戏验证", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
    	                Graphics.HCENTER | Graphics.TOP);
              break;
            case 3:
                paramGraphics.drawString("钱包充值", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
    	                Graphics.HCENTER | Graphics.TOP);
              break;            
            case 4:
                paramGraphics.drawString("购买帮助", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
    	                Graphics.HCENTER | Graphics.TOP);
              break;
            case 5:
                paramGraphics.drawString("验证帮助", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
    	                Graphics.HCENTER | Graphics.TOP);
              break;
          }
          drawButton(paramGraphics, 0, 184, 4);
          drawButton(paramGraphics, 135, 184, 3);
        }else if (menu == 1){
            /************** PLAY MODE MENU CONTROLS **********************/
            switch (selection){

              case 0:
                paramGraphics.drawString("单人模式", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                         Graphics.HCENTER | Graphics.TOP);
                break;
              case 1:
                paramGraphics.drawString("时间模式", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                        Graphics.HCENTER | Graphics.TOP);
                break;
              case 2:
                paramGraphics.drawString("多人对战", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                        Graphics.HCENTER | Graphics.TOP);
                break;
            }
            drawButton(paramGraphics, 0, 184, 4);
            drawButton(paramGraphics, 135, 184, 3);
          }
          else if (menu == 2){//signin menu
            paramGraphics.drawString("登陆", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                     Graphics.HCENTER | Graphics.TOP);
            drawButton(paramGraphics, 0, 184, 4);
            drawButton(paramGraphics, 135, 184, 3);
          }
          else if (menu == 3) {
            /************** SETTINGS SELECTION **********************/
            switch (selection){
              case 0:
                paramGraphics.drawString("声音设置", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                         Graphics.HCENTER | Graphics.TOP);
                break;
              case 1:
                paramGraphics.drawString("清空排行", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                         Graphics.HCENTER | Graphics.TOP);
                break;
            }
            drawButton(paramGraphics, 0, 184, 4);
            drawButton(paramGraphics, 135, 184, 3);
          }
          else if(menu == 15){// sound select
            switch (selection){
              case 0:
                paramGraphics.drawString("- 打开", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                         Graphics.HCENTER | Graphics.TOP);
                break;
              case 1:
                paramGraphics.drawString("- 关闭", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                         Graphics.HCENTER | Graphics.TOP);
                break;

            }
            drawButton(paramGraphics, 0, 184, 4);
            drawButton(paramGraphics, 135, 184, 3);
          }
          else if(menu == 19){//clear select
        	  switch (selection){
                  case 0:
                    paramGraphics.drawString("- 取消", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                             Graphics.HCENTER | Graphics.TOP);
                    break;
                  case 1:
                    paramGraphics.drawString("- 确定", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                             Graphics.HCENTER | Graphics.TOP);
                    break;

                }
        	  drawButton(paramGraphics, 0, 184, 4);
              drawButton(paramGraphics, 135, 184, 3);
          }
          else if(menu == 16){// ranking mode select
            switch (selection){
              case 0:
                paramGraphics.drawString("单人模式", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                         Graphics.HCENTER | Graphics.TOP);
                break;
              case 1:
                paramGraphics.drawString("时间模式", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                                         Graphics.HCENTER | Graphics.TOP);
                break;
            }
            drawButton(paramGraphics, 0, 184, 4);
            drawButton(paramGraphics, 135, 184, 3);
          }
          else if(menu == 17){// score mode top score list
        	  // Each ranking screen draws its own list and button, then returns before anything
        	  // else.
        	  drawScoreRanking(paramGraphics);
        	  return;
          }
          else if(menu == 18){// time mode top score list
        	  drawTimeRanking(paramGraphics);
        	  return;
          }else if (menu == 20){ // no records
            paramGraphics.drawString("没有记录", screenWidth / 2, screenHeight - (2 * fontHeight + 10),
                    Graphics.HCENTER | Graphics.TOP);
            drawButton(paramGraphics, 0, 184, 3);
            drawButton(paramGraphics, 135, 184, 3);
            return;
          }else if (menu == 10){
        	  paramGraphics.setColor(255,255,255);
              paramGraphics.drawString("请稍等正在验证...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER
                      | Graphics.TOP);
              return;
          }else if (menu == 11){
        	  paramGraphics.setColor(255,255,255);
              paramGraphics.drawString(message, screenWidth / 2, screenHeight / 2, Graphics.HCENTER
                      | Graphics.TOP);
              drawButton(paramGraphics, 0, 184, 4);
              drawButton(paramGraphics, 135, 184, 3);
              return;
          }else if (menu == 12){
        	  paramGraphics.setColor(255,255,255);
              paramGraphics.drawString("您已经购买并验证过了,", screenWidth / 2, 20,
                      Graphics.HCENTER | Graphics.TOP);
              paramGraphics.drawString("不需要再购买和验证了.", screenWidth / 2, 40,
                      Graphics.HCENTER | Graphics.TOP); 
              drawButton(paramGraphics, 0, 184, 4);
              drawButton(paramGraphics, 135, 184, 3);
              return;
          }
        }else{
        	 /**************loading_game_session****************/
             paramGraphics.setColor(0x000000);
             paramGraphics.drawRect(0, 124, 176, 21);
             paramGraphics.setColor(0xffffff);
             paramGraphics.fillRect(1, 125, 175, 20);
             paramGraphics.setColor(0x000000);
             paramGraphics.drawString("加载中...", 88, 127, Graphics.HCENTER
                      | Graphics.TOP);
       }
  }

  /**
   * Returns six strings read from records 1 to 6 of the time store or the score store. Entries 0
   * to 2 are drawn in the right column of rows 1 to 3, and entries 3 to 5 in the left column.
   */
  private String[] loadScores(boolean timeMode){
	  
	  RecordStore recordstore = null;
	  String pstr[] = {"100", "50", "20", "无", "无", "无"};
	  
	  try {
		  // timeMode picks the store, and openRecordStore creates it if it is missing.
		  if (timeMode)//time score
			  recordstore = RecordStore.openRecordStore("TimeRecode", true);
		  else if(!timeMode)//score
			 recordstore = RecordStore.openRecordStore("ScoreRecode", true);

		  // A new store is seeded with the defaults, and those defaults are returned unchanged.
		  if (recordstore.getNumRecords() <= 0){		
			  recordstore.addRecord(LicenseManager.toUtfBytes(pstr[0]), 0, pstr[0].getBytes().length);
			  recordstore.addRecord(LicenseManager.toUtfBytes(pstr[1]), 0, pstr[1].getBytes().length);
			  recordstore.addRecord(LicenseManager.toUtfBytes(pstr[2]), 0, pstr[2].getBytes().length);
			  recordstore.addRecord(LicenseManager.toUtfBytes(pstr[3]), 0, LicenseManager.toUtfBytes(pstr[3]).length);
			  recordstore.addRecord(LicenseManager.toUtfBytes(pstr[4]), 0, LicenseManager.toUtfBytes(pstr[4]).length);
			  recordstore.addRecord(LicenseManager.toUtfBytes(pstr[5]), 0, LicenseManager.toUtfBytes(pstr[5]).length);   
		  }else{
		      
			  // Record ids start at 1, so entry i comes from record i+1. Each record is fetched
			  // twice: once for its bytes and once for its length.
			  for(int i=0;i<6;i++){
				
				  pstr[i] = LicenseManager.decodeUtf(recordstore.getRecord(i+1),0,recordstore.getRecord(i+1).length); 
			  }		 
		  }
		  recordstore.closeRecordStore();
		  System.gc();
      }catch(Exception _ex){}

      // Any failure is swallowed. Entries read before it keep their stored text, and later ones
      // keep the defaults.
      return pstr;
  }

  /**
   * Reads the time store on every paint of menu 18. It draws three rows 20 pixels apart starting
   * at y 40, with left-column text at x 30 and right-column text at x 125.
   */
  private void drawTimeRanking(Graphics g)
  {
	  try
      {
		String allRecord[] = null;
        allRecord = loadScores(true);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));//设置显示方式
        g.setColor(255, 255, 255);
        g.drawString("排 行 榜", 42, 10, Graphics.TOP | Graphics.LEFT);
        g.drawString(" 1. ", 8, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString(" 2. ", 8, 60, Graphics.TOP | Graphics.LEFT);
        g.drawString(" 3. ", 8, 80, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[0], 125, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[1], 125, 60, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[2], 125, 80, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[3], 30, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[4], 30, 60, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[5], 30, 80, Graphics.TOP | Graphics.LEFT);
        
        drawButton(g, 135, 184, 3);
        
      }catch(Exception _ex)
	{
    	  _ex.printStackTrace();
	}
  }

  /**
   * Same layout as drawTimeRanking, but fed from the score store for menu 17.
   */
  private void drawScoreRanking(Graphics g)
  {
	  try
      {
    	String allRecord[] = null;
        allRecord = loadScores(false);
        
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));//设置显示方式
        g.setColor(255, 255, 255);
        g.drawString("排 行 榜", 42, 10, Graphics.TOP | Graphics.LEFT);
        g.drawString(" 1. ", 8, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString(" 2. ", 8, 60, Graphics.TOP | Graphics.LEFT);
        g.drawString(" 3. ", 8, 80, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[0], 125, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[1], 125, 60, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[2], 125, 80, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[3], 30, 40, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[4], 30, 60, Graphics.TOP | Graphics.LEFT);
        g.drawString(allRecord[5], 30, 80, Graphics.TOP | Graphics.LEFT);

        drawButton(g, 135, 184, 3);
        
      }catch(Exception _ex)
	{
    	  _ex.printStackTrace();
	}
  }

	/**
	 * Dims the whole screen by filling a four-corner polygon with black at alpha 0xb2, about 70
	 * percent opaque. It uses the Nokia DirectGraphics ARGB fill, which plain Graphics lacks.
	 */
	private void drawBackground(Graphics graphics){
        DirectGraphics gc = DirectUtils.getDirectGraphics(graphics);
        int px[] = new int[4];
        int py[] = new int[4];

	    px[0]=0;
	    py[0]=0;

	    px[1]=0;
	    py[1]=screenHeight;

	    px[2]=screenWidth;
	    py[2]=screenHeight;

	    px[3]=screenWidth;
	    py[3]=0;

	    int alpha = 0xb2000000;
	    int color = 0x00000000;

	    gc.fillPolygon(px, 0, py, 0, 4, alpha | color);  
	 }  

	/**
	 * Draws a 40 by 24 box at (x, y) inside a one-pixel frame, with the label for type 4 pixels in
	 * from the left. An unknown type leaves the box empty. Example: the right button at x 135
	 * fills 135 to 174, and its frame spans 134 to 175.
	 */
	private void drawButton(Graphics graphics, int x, int y, int type){
    
	// type desc
	// 0 - 开始
	// 1 - 继续
	// 2 - 退出
	// 3 - 返回
	// 4 - 确定
 	
		graphics.setColor(0x529079);
		graphics.drawRect(x - 1, y - 1, 41, 24);
		graphics.setColor(0x2c5146);
		graphics.fillRect(x, y, 40, 24);
		graphics.setColor(0xffffff);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));

	  switch (type){
		case 0:
			graphics.drawString("开始", x+4, y+2, Graphics.TOP | Graphics.LEFT);
	        break;
	    case 1:
	    	graphics.drawString("继续", x+4, y+2, Graphics.TOP | Graphics.LEFT);
	        break;
	    case 2:
	    	graphics.drawString("退出", x+4, y+2, Graphics.TOP | Graphics.LEFT);
	    	break;
	    case 3:
	    	graphics.drawString("返回", x+4, y+2, Graphics.TOP | Graphics.LEFT);
	    	break;
	    case 4:
	    	graphics.drawString("确定", x+4, y+2, Graphics.TOP | Graphics.LEFT);
	      break;
		}
	  
	}
	
    /**
     * Writes the defaults over records 1 to 6 of both stores, and setRecord needs those records to
     * exist already, so loadScores first seeds a store that has none. Any error is swallowed, and
     * an error in the first store skips the second.
     */
    private void resetRecords (){
    	RecordStore recordstore = null;
    	String pstr[] = {"100", "50", "20", "无", "无", "无"};
    	loadScores(false);
    	loadScores(true);

		try{
			// Both stores are overwritten in place, and the second is opened only after the first
			// has been closed.
			if((recordstore = RecordStore.openRecordStore("ScoreRecode", true)) != null){
	
				for (int i=0;i<6;i++){
						recordstore.setRecord(i+1, LicenseManager.toUtfBytes(pstr[i]), 0, LicenseManager.toUtfBytes(pstr[i]).length);
				}					
			}
			recordstore.closeRecordStore();
    		
    		if((recordstore = RecordStore.openRecordStore("TimeRecode", true)) != null){
    			
    			for (int i=0;i<6;i++){
    					recordstore.setRecord(i+1, LicenseManager.toUtfBytes(pstr[i]), 0, LicenseManager.toUtfBytes(pstr[i]).length);
    			}					
    		}
      		
    		recordstore.closeRecordStore();
          	recordstore=null;
          	System.gc();
      	}catch(Exception _ex){}        
	}
	/**
	 * Reads record 1 of "hRs" and returns true only when it holds 0. A stored 1, or any other
	 * number, returns false.
	 */
	public final boolean hasSavedGame(){
	  boolean flag = false;
	  RecordStore recordstore = null;
	  String value = null;

	  try{	
		  recordstore = RecordStore.openRecordStore("hRs",true);  
	   	  value = LicenseManager.decodeUtf(recordstore.getRecord(1), 0, recordstore.getRecord(1).length);
	   	  recordstore.closeRecordStore();
      }catch(Exception _ex){}
	
          if(Integer.parseInt(value) == 1){
        	  flag = false;
          }else if(Integer.parseInt(value) == 0){
        	  flag = true;
          }
      
	  return flag;
	}
	
	/**
	 * Seeds record 1 with "1" only when the store is empty, so an existing value is kept.
	 */
	public final void initSaveFlag(){
		RecordStore recordstore = null;	  
	    String pstr = "1";

		try{
			if((recordstore = RecordStore.openRecordStore("hRs", true)) != null){
				if (recordstore.getNumRecords() <= 0)
					recordstore.addRecord(LicenseManager.toUtfBytes(pstr), 0, pstr.getBytes().length);

			}
			recordstore.closeRecordStore();
			recordstore=null;
	   }catch(Exception _ex){}        
	}

	/**
	 * Draws the highlight strip behind the menu label: a translucent white box six glyphs wide,
	 * centred horizontally and framed in black, with a red arrow on each side.
	 */
	private void drawBoard(Graphics graphics){
		graphics.setClip(0, 0, screenWidth, screenHeight);
        DirectGraphics gc = DirectUtils.getDirectGraphics(graphics);
	
	   	// Example with width 176, height 208, glyph width 12 and font height 15: x1 = (176 - 72) /
	   	// 2 = 52, x2 = 124, y1 = 208 - 42 = 166, y3 = 208 - 23 = 185.
	   	int 
		x1 = (screenWidth - 6 * charWidth) / 2,
        y1 = screenHeight - (2 * fontHeight + 12),
        x2 = (screenWidth - 6 * charWidth) / 2 + 6 * charWidth,
        y2 = screenHeight - (2 * fontHeight + 12),
        x3 = (screenWidth - 6 * charWidth) / 2 + 6 * charWidth,
        y3 = screenHeight - (fontHeight + 8),
        x4 = (screenWidth - 6 * charWidth) / 2,
        y4 = screenHeight - (fontHeight + 8);

        int px1[]=new int[4];
        int py1[]=new int[4];
        int px2[]=new int[4];
        int py2[]=new int[4];
        int px3[]=new int[4];
        int py3[]=new int[4];

        // Left arrow: two points share the tip at x1 - fontHeight, and the other two form the base
        // at x1 - width/32, height/32 above and below the middle. With the numbers above, the
        // middle is 166 + 21/2 = 176, the tip is at x 37, and the base is at x 47, spanning y 170
        // to 182.
        px1[0] = x1 - fontHeight;
        py1[0] = y1+(fontHeight + screenHeight/32)/2;
        px1[1] = x1 - fontHeight;
        py1[1] = y1+(fontHeight + screenHeight/32)/2;
        px1[2] = x1 - screenWidth/32;
        py1[2] = y1+(fontHeight + screenHeight/32)/2-screenHeight/32;
        px1[3] = x1 - screenWidth/32;
        py1[3] = y1+(fontHeight + screenHeight/32)/2+screenHeight/32;

        // Right arrow, mirrored: the base is at x2 + width/32 and the tip at x2 + fontHeight, so
        // 129 and 139 with the numbers above.
        px2[0] = x2 + screenWidth/32;
        py2[0] = y2+(fontHeight + screenHeight/32)/2-screenHeight/32;
        px2[1] = x2 + screenWidth/32;
        py2[1] = y2+(fontHeight + screenHeight/32)/2+screenHeight/32;
        px2[2] = x2 + fontHeight;
        py2[2] = y2+(fontHeight + screenHeight/32)/2;
        px2[3] = x2 + fontHeight;
        py2[3] = y2+(fontHeight + screenHeight/32)/2;

        px3[0]=x1;
        py3[0]=y1;

        px3[1]=x2;
        py3[1]=y2;

        px3[2]=x3;
        py3[2]=y3;

        px3[3]=x4;
        py3[3]=y4;

	    int alpha = 0xb2000000;
	    int color = 0x00ffffff;

        // The arrows are opaque red (alpha ff), and the box is white at alpha b2.
        gc.fillPolygon(px1, 0, py1, 0, 4, 0xffff0000);  
        gc.fillPolygon(px2, 0, py2, 0, 4, 0xffff0000);   
        gc.fillPolygon(px3, 0, py3, 0, 4, alpha | color);  

	    graphics.setColor(0, 0, 0);
	    // A black outline around the strip, from y1 down to y3.
	    graphics.drawRect(x1, y1, x2 - x1, y3 - y1);
	 }
	
	/**
	 * Ends every worker loop at its next check. startThread sets the flag again.
	 */
	public final void stop(){
	    this.running = false;
	}
	
	
	/**
	 * Polls pendingTask every 35 ms and repaints on each pass so the loading screen keeps drawing.
	 * Every task resets pendingTask to 0 so it runs once.
	 */
	public final void run(){
		// The loop exits when stop() clears running, or when startThread has made another thread
		// the worker.
		while (this.running && this.worker == Thread.currentThread()){
			switch (this.pendingTask){
				case 1:
					midlet.startSingleGame();
					// Once the midlet call returns, menu 13 replaces the loading screen id 20.
					this.menu = 13;
					this.pendingTask = 0;
					break;
				case 2:
					midlet.startTimedGame();
					this.menu = 13;
					this.pendingTask = 0;
					break;
				case 3:
					midlet.showTitle();
					this.menu = 13;
					this.pendingTask = 0;
					break;
				case 4:
					midlet.continueSavedGame();
					this.menu = 13;
					this.pendingTask = 0;
		    	    break;
				case 5:
					// Cleared before verifyCode is called, so a value set while verifyCode
					// runs is not overwritten afterwards.
					this.pendingTask = 0;
					midlet.verifyCode();
					
					break;
			}
			// Repaints on every pass, whether or not a task ran.
			repaint();
			try{
				Thread.sleep(35L);
			}catch (InterruptedException interruptedexception){
				interruptedexception.printStackTrace();
			}
		}
	}

  /**
   * Serves the forms built by showMessage and showCodeInput. The menu id set just before the form
   * was shown picks the case that handles the command.
   */
  public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
	 
  	switch(menu){
  		case 2: 
  			if(!LicenseManager.isHandInfoPriceOn()){ // 没有验证过，则进行下一步的处理
                if (paramCommand == okCommand){ // 发送短信
            	    if (LicenseManager.isPlayMutilOn()){
	                  // Sends the purchase SMS. On success, the alert hands over to this canvas on
	                  // the main menu.
	                  if (midlet.sendSms("7","106500000000")){       	
	        			  Alert a = new Alert("提示信息","发送成功!",null,AlertType.INFO);
	        			  Display d = Display.getDisplay(midlet);
	        			  a.setTimeout(5000);
	        			  menu = 0;
	        			  d.setCurrent(a, this);
	        			  return;
	                  }else{
	              		 // On failure, the alert is shown with no next screen, so the form comes
	              		 // back and menu stays 2 for another try.
	              		 Alert a = new Alert("提示信息","发送失败!",null,AlertType.INFO);
	              		 Display d = Display.getDisplay(midlet);
	              		 d.setCurrent(a);
	              		 a.setTimeout(5000);	
	        			 return;
	                  }
            	    }else{
            	    	// When isPlayMutilOn is false, OK starts task 3 behind the loading screen.
            	    	menu = 20;
            	    	pendingTask = 3;
            	    	startThread();
            	    	return;
            	    }	
                	
                } else if (paramCommand == cancelCommand) { // cancel button view
                  menu = 1;
                  selection = gameSelection;
            	  Display.getDisplay(midlet).setCurrent(this);
                  return;
                }
          	}break;
  		case 5: // code input
              if (paramCommand == okCommand){ // clicked ok
            	  // An empty or all-space code leaves the form up. Otherwise menu 10 shows the
            	  // verifying text while task 5 runs verifyCode.
            	  midlet.playerName = codeField.getString().trim();// the input code
            	  if(midlet.playerName.length()>0){ // not empty
            		  menu = 10;
            		  pendingTask = 5;
			          startThread();
            		  Display.getDisplay(midlet).setCurrent(this);
            		  return;
            	  }     
            } else if (paramCommand == cancelCommand){ // cancel button view
        	    // Cancel leaves the code form for the buy screen.
        	    menu = 4;
        	    Display.getDisplay(midlet).setCurrent(this);
        	    return;
            }break;
            
  		case 6: // sending sms cmd
            if (paramCommand == okCommand){ // clicked ok
                // menu stays 6 after either alert, so OK on the form sends again.
                if (midlet.sendSms("7","106500000000")){       	
	               Alert a = new Alert("提示信息","发送成功!",null,AlertType.INFO);
  			       Display d = Display.getDisplay(midlet);
  			       d.setCurrent(a);
  			       a.setTimeout(5000);
                }else{   
              	   Alert a = new Alert("提示信息","发送失败!",null,AlertType.INFO);
			       Display d = Display.getDisplay(midlet);
			       d.setCurrent(a);
			       a.setTimeout(5000);
                }
            } else if (paramCommand == cancelCommand){ // cancel button view
          	    menu = 4;
          	    Display.getDisplay(midlet).setCurrent(this);
          	    return;
            }break;
            
  		case 7: // game help text
        	// Either command closes the help form and shows the main menu.
        	if (paramCommand == okCommand || paramCommand == cancelCommand) {
            	menu = 0;
        		Display.getDisplay(midlet).setCurrent(this);
        	 	return;
        	}
        	break;
        // Both help texts return to the buy screen.
        case 8: // buying and verification help text
        case 9:
        	if (paramCommand == okCommand || paramCommand == cancelCommand) {
            	menu = 4;
        		Display.getDisplay(midlet).setCurrent(this);
        	 	return;
        	}
        	break;
        	
        case 21:
        	if (paramCommand == okCommand){ // 钱包充值
        	  	try{
					// The browser request comes before destroyApp and notifyDestroyed. If any of
					// them throws, the exception is printed and the form stays current.
					midlet.platformRequest("http://wap.portal.example/mw.jsp");
					midlet.destroyApp(true);
					midlet.notifyDestroyed();
				}catch(Exception ex){
					ex.printStackTrace();
				}	
            }else if (paramCommand == cancelCommand) { //游戏主菜单
              	menu = 4;
            	Display.getDisplay(midlet).setCurrent(this);
            	return;
            }break;
        // OK moves on to the SMS purchase form of menu 6, and cancel starts the single game as a
        // trial.
        case 22: // buy prompt before single mode
        	if (paramCommand == okCommand) {
        		menu = 6;
              	this.showMessage("购买说明", "提示", "请购买验证码。本游戏资费为8元终身畅玩。点击确定直接购买验证码。");
              	return; 
            } else if (paramCommand == cancelCommand){ // free trial
				menu = 20;
				pendingTask = 1;
				startThread();	
				return;
            }break;
        // Same as menu 22, except cancel starts the timed game as the trial.
        case 23: // buy prompt before time mode
        	if ((paramCommand == okCommand)) {
        		menu = 6;
              	this.showMessage("购买说明", "提示", "请购买验证码。本游戏资费为8元终身畅玩。点击确定直接购买验证码。");
              	return;
            } else if (paramCommand == cancelCommand){ // free trial
				menu = 20;
				pendingTask = 2;
				startThread();	
				return;
            }break;
          // OK opens the quick purchase page in the browser and closes the game. Cancel returns to
          // the buy screen.
          case 24:
      	  	  if (paramCommand == okCommand){ 
				   try{
					  midlet.platformRequest("http://wap.portal.example/payment/08A.jsp?cid=10&aid=YOUR_APP_ID&uid=testuser");
					  midlet.destroyApp(true);
					  midlet.notifyDestroyed();
					
					}catch(Exception ex){
						ex.printStackTrace();
					}
				  }else if (paramCommand == cancelCommand) { 
					  menu = 4;
					  Display.getDisplay(midlet).setCurrent(this);
				  }break;
    	default:
    		break;
  	}
  }

  /**
   * Builds a new form with one text item and OK and cancel commands, then makes it current. The
   * caller sets menu first, so commandAction knows which prompt answered.
   */
  public final void showMessage(String title,String label,String text){
	    okCommand = null;
	    cancelCommand = null;
	    infoItem = null;
	    form = null;

	    form = new Form(title);
	    infoItem = new StringItem(label, text);

	    okCommand = new Command("确定", Command.OK, 1); // ok command
	    cancelCommand = new Command("取消", Command.BACK, 1);
	    
	    form.append(infoItem);
	    form.addCommand(okCommand);
	    form.addCommand(cancelCommand);
	    form.setCommandListener(this);
	    Display.getDisplay(midlet).setCurrent(form);
  }
  /**
   * Builds the code entry form: a numeric TextField of at most 20 characters, which commandAction
   * case 5 reads and trims.
   */
  public final void showCodeInput(){
	    okCommand = null;
	    cancelCommand = null;
	    codeField = null;
	    form = null;

	    form = new Form("游戏验证");
	    codeField = new TextField("请在这里输入您购买的验证码", "", 20, TextField.NUMERIC);

	    okCommand = new Command("确定", Command.OK, 1); // ok command
	    cancelCommand = new Command("取消", Command.BACK, 1);
	    
	    form.append(codeField);
	    form.addCommand(okCommand);
	    form.addCommand(cancelCommand);
	    form.setCommandListener(this);
	    Display.getDisplay(midlet).setCurrent(form);
  }
}
