/*
 * Runs the game's full-screen title and menu system: an integer screen number selects what paint
 * draws and how keyPressed, handleAction and commandAction react, and menuIndex marks the one
 * highlighted entry on that screen. keyPressed moves the highlight directly and passes the confirm
 * and back codes to handleAction, which changes screen or queues work. Slow jobs (starting a game,
 * loading a saved game, swapping background images, verifying a code) are stored in pendingAction
 * and carried out by run on a worker thread, after the loading screen has been set. Text pages and
 * code entry are shown as Forms whose commands come back to commandAction, which uses the screen
 * value set before the Form was shown to decide where to go. Static menu indexes outlive
 * instances, and three record stores hold the saved-game flag and the score and time rankings.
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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * One object serves as the drawn menu, as the Runnable of every worker thread it starts, and as
 * the listener of every Form it builds, so all three share the same screen, menuIndex and
 * pendingAction fields.
 */
final class GameMenuCanvas extends Canvas implements Runnable, CommandListener {
   // Highest selectable menu index for each screen
   private static final int[] MENU_MAX_INDEX = new int[]{5, 2, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 1, 0, 0, 1};
   /**
    * Loaded once in the constructor; if loading fails the exception is printed and the field stays
    * unset.
    */
   private Image logoImage;
   private final MahjonggDrop midlet;
   /**
    * Kept between 0 and MENU_MAX_INDEX[screen] by keyPressed on screens below 20; handleAction
    * resets or restores it when it changes screen.
    */
   private int menuIndex;
   /**
    * Numbered screens: 0 main menu, 1 game mode, 2 multiplayer login, 3 settings, 4 purchase menu,
    * 5 code-entry Form, 6 to 9 and 21 to 23 text Forms, 10 verifying, 11 result message, 12
    * already bought, 15 sound on or off, 16 ranking choice, 17 and 18 rankings, 19 clear
    * confirmation, 20 loading.
    */
   public int screen;
   private int canvasWidth = 0;
   private int canvasHeight = 0;
   public boolean running = true;
   /**
    * Job code read by run: 1 single game, 2 timed game, 3 multiplayer, 4 load saved game, 5 and 6
    * open the score or time ranking, 7 leave a ranking, 8 verify the entered code; 0 means nothing
    * to do.
    */
   public int pendingAction = 0;
   /**
    * The newest worker; run keeps looping only while this field still refers to the running
    * thread, so replacing it retires older workers.
    */
   public Thread worker = null;
   /**
    * Both command fields are replaced each time a Form is built, so commandAction only recognises
    * the commands of the Form shown last.
    */
   private Command okCommand = null;
   private Command cancelCommand = null;
   private Form form = null;
   private StringItem infoItem = null;
   private TextField inputField = null;
   /**
    * Text drawn centered on screen 11.
    */
   public String message = null;
   /**
    * Read when leaving screen 11: true goes back to the main menu, false reopens code entry.
    */
   public boolean returnToTitle = false;
   /**
    * Refreshed from the "hRs" store on every key press before the highlight moves, so the Continue
    * entry is skipped when no game is saved.
    */
   private static boolean noSavedGame;
   /**
    * Static, so the last highlighted main-menu entry survives when a new canvas is created; back
    * keys on sub-screens restore menuIndex from it.
    */
   public static int mainMenuIndex;
   public static int modeMenuIndex;
   public static int rankMenuIndex;
   public static int settingsMenuIndex;
   /**
    * Only handleAction sets it, to 1, when the mode menu is entered; the constructor reopens that
    * screen from it.
    */
   public static int returnScreen;

   /**
    * With gameSaved set, the main menu opens with entry 4 selected. Otherwise the menus are restored
    * from the static indexes.
    */
   public GameMenuCanvas(MahjonggDrop midlet, boolean gameSaved) {
      // Called before getWidth and getHeight are read below.
      this.setFullScreenMode(true);
      this.midlet = midlet;
      // Must run before any key press, because keyPressed calls hasSavedGame, which reads record 1
      // of "hRs".
      this.initSaveFlag();
      GameAudio.pendingSave = false;
      // A saved game reopens the main menu with entry 4, Continue, highlighted.
      if (gameSaved) {
         this.screen = 0;
         this.menuIndex = 4;
      } else if (mainMenuIndex == 4) {
         this.menuIndex = 0;
         this.screen = 1;
         mainMenuIndex = 0;
         modeMenuIndex = 0;
      } else {
         // Restores the screen that was set when entering the mode menu (returnScreen is 1 there)
         // and its last highlighted entry.
         this.menuIndex = modeMenuIndex;
         this.screen = returnScreen;
      }

      // The size is read once here; paint centers every menu label at half this width and 48
      // pixels above this height.
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      Font.getDefaultFont().getHeight();
      Font.getDefaultFont().stringWidth("中");

      // A missing logo only prints the error; construction still finishes.
      try {
         this.logoImage = Image.createImage("/logo.png");
      } catch (IOException error) {
         error.printStackTrace();
      }
   }

   /**
    * Sets running before the thread starts so the run loop's first check passes, and the new
    * thread replaces worker, which ends any earlier loop at its next pass.
    */
   private void startWorker() {
      this.running = true;
      this.worker = new Thread(this);
      this.worker.start();
   }

   /**
    * Key codes -3 and KEY_NUM4 step the highlight back, -4 and KEY_NUM6 step it forward, and -5,
    * -6 and -7 go to handleAction; any other key only triggers a repaint.
    */
   public final void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      // Read before moving, so the skip rule below sees the current store value on every key
      // press.
      noSavedGame = !this.hasSavedGame();
      if (keyCode != -3 && keyCode != KEY_NUM4) {
         if (keyCode != -4 && keyCode != KEY_NUM6) {
            if (keyCode == -5 || keyCode == -6 || keyCode == -7) {
               this.handleAction(gameAction, keyCode);
            }
         } else {
            // Screens 20 and above have no table entry, so the highlight does not move there.
            if (this.screen < MENU_MAX_INDEX.length) {
               // Forward stepping wraps: on screen 0 the highest index is 5, so index 5 goes to 0
               // and index 2 goes to 3.
               if (this.menuIndex >= MENU_MAX_INDEX[this.screen]) {
                  this.menuIndex = 0;
               } else if (this.menuIndex < MENU_MAX_INDEX[this.screen]) {
                  ++this.menuIndex;
               }
            }

            // With no saved game, stepping forward from 3 on the main menu lands on 4 and is
            // bumped to 5, so Continue never shows.
            if (noSavedGame && this.menuIndex == 4 && this.screen == 0) {
               ++this.menuIndex;
            }

            // The new highlight is written to the static index of its screen so a later return to
            // that screen, or a new canvas, can restore it.
            switch (this.screen) {
               case 0:
                  mainMenuIndex = this.menuIndex;
                  break;
               case 1:
                  modeMenuIndex = this.menuIndex;
                  break;
               case 3:
                  settingsMenuIndex = this.menuIndex;
                  break;
               case 16:
                  rankMenuIndex = this.menuIndex;
            }
         }
      } else {
         // Backward stepping wraps the other way: index 0 on screen 1 becomes 2, the highest mode
         // entry.
         if (this.screen < MENU_MAX_INDEX.length) {
            if (this.menuIndex <= 0) {
               this.menuIndex = MENU_MAX_INDEX[this.screen];
            } else if (this.menuIndex > 0) {
               --this.menuIndex;
            }
         }

         // With no saved game, stepping back from 5 on the main menu lands on 4 and is moved to 3.
         if (noSavedGame && this.menuIndex == 4 && this.screen == 0) {
            --this.menuIndex;
         }

         switch (this.screen) {
            case 0:
               mainMenuIndex = this.menuIndex;
               break;
            case 1:
               modeMenuIndex = this.menuIndex;
               break;
            case 3:
               settingsMenuIndex = this.menuIndex;
               break;
            case 16:
               rankMenuIndex = this.menuIndex;
         }
      }

      this.repaint();
   }

   /**
    * Every menu draws a single centered label, the highlighted entry, rather than a list, plus two
    * fixed buttons; the left one is labelled confirm and the right one exit or back. Screen 20
    * replaces all of this with a plain loading bar.
    */
   public final void paint(Graphics graphics) {
      if (this.screen != 20) {
         // Anchor 20 is TOP|LEFT, so the background image fills from the top-left corner.
         graphics.drawImage(this.midlet.backgroundImage, 0, 0, 20);
         // The logo is not drawn on the two ranking screens or on the three verification screens.
         if (this.screen != 17 && this.screen != 18 && this.screen != 10 && this.screen != 11 && this.screen != 12) {
            graphics.drawImage(this.logoImage, 6, 4, 20);
         }

         // 255 as one int is pure blue in 0xRRGGBB form; menu labels use it.
         graphics.setColor(255);
         if (this.screen == 0) {
            switch(this.menuIndex) {
               case 0:
                  // Anchor 17 is TOP|HCENTER, so the label is centered on the x coordinate.
                  graphics.drawString("新游戏", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 1:
                  graphics.drawString("排行榜", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 2:
                  graphics.drawString("游戏设置", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 3:
                  graphics.drawString("购买游戏", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 4:
                  graphics.drawString("继续游戏", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 5:
                  graphics.drawString("游戏帮助", this.canvasWidth / 2, this.canvasHeight - 48, 17);
            }

            // Button positions are fixed pixel values and are not scaled by the stored canvas
            // size.
            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 2);
         } else if (this.screen == 4) {
            switch(this.menuIndex) {
               case 0:
                  graphics.drawString("买验证码", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 1:
                  graphics.drawString("游戏验证", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 2:
                  graphics.drawString("钱包充值", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 3:
                  graphics.drawString("购买帮助", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 4:
                  graphics.drawString("验证帮助", this.canvasWidth / 2, this.canvasHeight - 48, 17);
            }

            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 3);
         } else if (this.screen == 1) {
            switch(this.menuIndex) {
               case 0:
                  graphics.drawString("单人模式", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 1:
                  graphics.drawString("时间模式", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 2:
                  graphics.drawString("多人对战", this.canvasWidth / 2, this.canvasHeight - 48, 17);
            }

            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 3);
         } else if (this.screen == 2) {
            graphics.drawString("登陆", this.canvasWidth / 2, this.canvasHeight - 48, 17);
            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 3);
         } else if (this.screen == 3) {
            switch(this.menuIndex) {
               case 0:
                  graphics.drawString("声音设置", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 1:
                  graphics.drawString("清空排行", this.canvasWidth / 2, this.canvasHeight - 48, 17);
            }

            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 3);
         } else if (this.screen == 15) {
            switch(this.menuIndex) {
               case 0:
                  graphics.drawString("- 打开", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 1:
                  graphics.drawString("- 关闭", this.canvasWidth / 2, this.canvasHeight - 48, 17);
            }

            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 3);
         } else if (this.screen == 19) {
            switch(this.menuIndex) {
               case 0:
                  graphics.drawString("- 取消", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 1:
                  graphics.drawString("- 确定", this.canvasWidth / 2, this.canvasHeight - 48, 17);
            }

            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 3);
         } else if (this.screen == 16) {
            switch(this.menuIndex) {
               case 0:
                  graphics.drawString("单人模式", this.canvasWidth / 2, this.canvasHeight - 48, 17);
                  break;
               case 1:
                  graphics.drawString("时间模式", this.canvasWidth / 2, this.canvasHeight - 48, 17);
            }

            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 3);
         } else if (this.screen == 17) {
            // The ranking screens repaint from the record store on each paint call.
            drawScoreRanking(graphics);
         } else if (this.screen == 18) {
            drawTimeRanking(graphics);
         } else if (this.screen == 20) {
            graphics.drawString("没有记录", this.canvasWidth / 2, this.canvasHeight - 48, 17);
            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 3);
         } else if (this.screen == 10) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("请稍等正在验证...", this.canvasWidth / 2, this.canvasHeight / 2, 17);
         } else if (this.screen == 11) {
            graphics.setColor(255, 255, 255);
            // Screen 11 shows whatever text was placed in message before switching to it.
            graphics.drawString(this.message, this.canvasWidth / 2, this.canvasHeight / 2, 17);
            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 3);
         } else if (this.screen == 12) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("您已经购买并验证过了,", this.canvasWidth / 2, 20, 17);
            graphics.drawString("不需要再购买和验证了.", this.canvasWidth / 2, 40, 17);
            this.drawButton(graphics, 0, 196, 4);
            this.drawButton(graphics, 135, 196, 3);
         }
      } else {
         // The loading screen is a white bar with a black outline and black text, drawn without
         // the background image.
         graphics.setColor(0);
         graphics.drawRect(0, 124, 176, 25);
         graphics.setColor(16777215);
         graphics.fillRect(0, 125, 175, 24);
         graphics.setColor(0);
         graphics.drawString("加载中...", 64, 127, 20);
      }

   }

   /**
    * Each case handles one screen: the confirm codes -5 and -6 act on menuIndex, and -7 acts as
    * back or exit. Every branch that changes screen returns at once, leaving keyPressed to
    * repaint.
    */
   private void handleAction(int gameAction, int keyCode) {
      switch(this.screen) {
         case 0:
            // Each sub-screen starts with menuIndex 0, except the help alert and the Continue
            // path.
            if (keyCode == -5 || keyCode == -6) {
               // Entering the mode menu records returnScreen = 1, which the constructor later uses
               // to return here.
               if (this.menuIndex == 0) {
                  this.menuIndex = 0;
                  returnScreen = 1;
                  this.screen = 1;
                  return;
               }

               if (this.menuIndex == 1) {
                  this.menuIndex = 0;
                  this.screen = 16;
                  return;
               }

               if (this.menuIndex == 2) {
                  this.menuIndex = 0;
                  this.screen = 3;
                  return;
               }

               if (this.menuIndex == 3) {
                  this.menuIndex = 0;
                  this.screen = 4;
                  return;
               }

               // Screen 7 is set before the Form appears so commandAction returns to the main menu
               // when either command is chosen.
               if (this.menuIndex == 5) {
                  this.screen = 7;
                  this.showAlert("游戏帮助", "提示", "1.按键操作：中心或5键交换麻将，上或2键快速下落，左或4键向左移动，右或6键向右移动，下或8键向下移动。\n 2.游戏资费：本游戏资费为8元，通过购买验证码的方式支付，购买后在“游戏验证”菜单里验证，验证后就可以终身畅玩游戏了。\n 3.开发商：Sample Studio 样例工作室。\n 4.网址：www.developer.example \n 5.运营商：示例运营公司。\n 6.电脑官网：http://www.operator.example \n 7.手机官网：http://wap.operator.example \n 8.客服电话：010-55500001 \n 9.客服传真：010-55500002 \n 10.客服信箱：service@operator.example");
                  return;
               }

               // Continue only starts a worker when hasSavedGame is true. Otherwise the loading
               // screen is shown with no worker, and a confirm key on screen 20 returns to the
               // main menu.
               if (this.menuIndex == 4) {
                  // serviceRepaints draws the loading screen before the worker starts loading the
                  // saved game.
                  if (this.hasSavedGame()) {
                     this.screen = 20;
                     this.pendingAction = 4;
                     this.serviceRepaints();
                     this.startWorker();
                  } else {
                     this.screen = 20;
                  }

                  return;
               }
            } else if (keyCode == -7) {
               // On the main menu, -7 exits: destroyApp is attempted, its failure only printed,
               // and notifyDestroyed is still called.
               try {
                  this.midlet.destroyApp(true);
               } catch (Exception error) {
                  error.printStackTrace();
               }

               this.midlet.notifyDestroyed();
               return;
            }
            break;
         case 1:
            if (keyCode == -5 || keyCode == -6) {
               if (this.menuIndex == 0) {
                  // An unpaid copy gets a purchase prompt first; screen 22 tells commandAction to
                  // start the single game if the prompt is cancelled.
                  if (!LicenseManager.isHandInfoPriceOn()) {
                     this.screen = 22;
                     this.showAlert("购买游戏", "提示", "本游戏资费为8元终身。立即买验证码请点击“确定”，免费试玩请点击“取消”。");
                     return;
                  }

                  this.screen = 20;
                  this.pendingAction = 1;
                  this.startWorker();
                  return;
               }

               if (this.menuIndex == 1) {
                  // Same prompt for the timed game; screen 23 makes a cancel start it through
                  // action 2.
                  if (!LicenseManager.isHandInfoPriceOn()) {
                     this.screen = 23;
                     this.showAlert("购买游戏", "提示", "本游戏资费为8元终身。立即买验证码请点击“确定”，免费试玩请点击“取消”。");
                     return;
                  }

                  this.screen = 20;
                  this.pendingAction = 2;
                  this.startWorker();
                  return;
               }

               // The multiplayer entry opens screen 2 with its only entry, login.
               if (this.menuIndex == 2) {
                  this.menuIndex = 0;
                  this.screen = 2;
                  return;
               }
            } else if (keyCode == -7) {
               this.screen = 0;
               this.menuIndex = mainMenuIndex;
               return;
            }
            break;
         case 2:
            if (keyCode == -5 || keyCode == -6) {
               // Unpaid: the text depends on whether the single free multiplayer try has been
               // used, and screen stays 2 so commandAction decides from the chosen command.
               if (this.menuIndex == 0) {
                  if (!LicenseManager.isHandInfoPriceOn()) {
                     if (LicenseManager.isPlayMutilOn()) {
                        this.showAlert("提示信息", "介绍", "您没有付费，您已经试玩过一次。请购买验证码，购买本游戏您将有机会获得索尼PS2一台，详情请进入“新游戏”中“多人对战”中“竞赛”板块中的当前联赛中查询。本游戏资费为8元终身畅玩。请手机登陆wap.operator.example,进入本游戏的“支付系统”中购买验证码，然后在游戏主菜单的“游戏验证”里进行验证。");
                        return;
                     }

                     this.showAlert("提示信息", "介绍", "在您没有付费之前，您只能试玩一次，点击确定后您将开始试玩。请购买验证码，购买本游戏您将有机会获得索尼PS2一台，详情请进入“新游戏”中“多人对战”中“竞赛”板块中的当前联赛中查询。在游戏主菜单的“买验证码”中购买。本游戏资费为8元终身畅玩。请在游戏主菜单的“游戏验证”中输入验证码，完成验证。");
                     return;
                  }

                  // Paid copies skip the prompt and start multiplayer after the loading screen has
                  // been painted.
                  this.screen = 20;
                  this.pendingAction = 3;
                  this.serviceRepaints();
                  this.startWorker();
                  return;
               }
            } else if (keyCode == -7) {
               this.screen = 1;
               this.menuIndex = modeMenuIndex;
               return;
            }
            break;
         case 3:
            if (keyCode == -5 || keyCode == -6) {
               if (this.menuIndex == 0) {
                  // The result is discarded; screen 15 opens with menuIndex still 0, so the first
                  // entry, On, is highlighted.
                  LicenseManager.isSoundOn();
                  this.screen = 15;
                  return;
               }

               if (this.menuIndex == 1) {
                  // menuIndex stays 1 here, so the clear confirmation opens with entry 1, confirm,
                  // highlighted.
                  this.screen = 19;
                  return;
               }
            } else if (keyCode == -7) {
               this.screen = 0;
               this.menuIndex = mainMenuIndex;
               return;
            }
            break;
         case 4:
            if (keyCode == -5 || keyCode == -6) {
               if (this.menuIndex == 0) {
                  // A copy already paid for gets screen 12 on its own background instead of the
                  // buy instructions.
                  if (LicenseManager.isHandInfoPriceOn()) {
                     if (this.midlet.backgroundImage != null) {
                        this.midlet.backgroundImage = null;
                     }

                     try {
                        this.midlet.backgroundImage = Image.createImage("/title01.png");
                     } catch (IOException error) {
                        error.printStackTrace();
                     }

                     this.screen = 12;
                  } else {
                     this.screen = 6;
                     this.showAlert("购买说明", "提示", "请购买验证码。本游戏资费为8元终身畅玩。请手机登陆wap.operator.example,进入本游戏的“支付系统”中购买验证码,然后在游戏主菜单的“游戏验证”里进行验证。");
                  }

                  return;
               }

               if (this.menuIndex == 1) {
                  // Verification is offered only to unpaid copies; it opens the numeric entry Form
                  // on screen 5.
                  if (LicenseManager.isHandInfoPriceOn()) {
                     if (this.midlet.backgroundImage != null) {
                        this.midlet.backgroundImage = null;
                     }

                     try {
                        this.midlet.backgroundImage = Image.createImage("/title01.png");
                     } catch (IOException error) {
                        error.printStackTrace();
                     }

                     this.screen = 12;
                  } else {
                     this.screen = 5;
                     this.showCodeInput();
                  }

                  return;
               }

               // Screens 21, 8 and 9 all lead back to the purchase menu when commandAction
               // receives either command.
               if (this.menuIndex == 2) {
                  this.screen = 21;
                  this.showAlert("钱包充值", "提示", "请手机登陆wap.operator.example，进入游戏的“支付系统”中为手机钱包充值并购买验证码，然后在游戏主菜单的“游戏验证”里进行验证。");
                  return;
               }

               if (this.menuIndex == 3) {
                  this.screen = 8;
                  this.showAlert("买验证码帮助", "提示", "1.验证码是通过发送短信购买的，如果手机提示您发送短信，请确定。\n 2.购买验证码同时会开通手机钱包,开通手机钱包是免费的。所以您可能会收到短信告知您的钱包密码。这条短信是免费的。\n 3.验证码会通过短信通知您，为12位。您收到后请用笔抄下来，然后到游戏验证中输入。\n 4.如果您的手机钱包里的余额不足以购买这个游戏的验证码，请先为钱包充值。请点击“钱包充值”按钮进行联网充值。\n 5.您还可以通过发短信直接购买验证码，发送7到120000000000。\n 6.如果您点击确定购买验证码后没有收到任何短信回复。可能是因为您所属地区的短信服务出现故障，请用手机登陆http://wap.operator.example,找到本游戏的专区的支付系统里购买。");
                  return;
               }

               if (this.menuIndex == 4) {
                  this.screen = 9;
                  this.showAlert("游戏验证帮助", "提示", "1.输入游戏验证码后，如果手机提示您联网，请点击确定。\n 2.联网认证过程中，手机键盘是无法进行操作的，请耐心等待。\n 3.如果认证失败请检查认证码的输入是否有误。\n 4.一个验证码只能使用一次，多次使用将无效。\n");
                  return;
               }
            } else if (keyCode == -7) {
               this.screen = 0;
               this.menuIndex = mainMenuIndex;
               return;
            }
            break;
         case 10:
         case 13:
         case 14:
         default:
            break;
         // Both outcomes restore the title background that verification replaced; returnToTitle
         // picks between the main menu at entry 0 and another try at code entry.
         case 11:
            if (keyCode == -5 || keyCode == -6 || keyCode == -7) {
               if (this.returnToTitle) {
                  if (this.midlet.backgroundImage != null) {
                     this.midlet.backgroundImage = null;
                  }

                  try {
                     this.midlet.backgroundImage = Image.createImage("/title.png");
                  } catch (IOException error) {
                     error.printStackTrace();
                  }

                  this.screen = 0;
                  this.menuIndex = 0;
                  return;
               }

               if (this.midlet.backgroundImage != null) {
                  this.midlet.backgroundImage = null;
               }

               try {
                  this.midlet.backgroundImage = Image.createImage("/title.png");
               } catch (IOException error) {
                  error.printStackTrace();
               }

               this.screen = 5;
               this.showCodeInput();
               return;
            }
            break;
         // Any of the three keys leaves the already-bought screen with the title background
         // restored and the main-menu highlight restored.
         case 12:
            if (keyCode == -5 || keyCode == -6 || keyCode == -7) {
               if (this.midlet.backgroundImage != null) {
                  this.midlet.backgroundImage = null;
               }

               try {
                  this.midlet.backgroundImage = Image.createImage("/title.png");
               } catch (IOException error) {
                  error.printStackTrace();
               }

               this.screen = 0;
               this.menuIndex = mainMenuIndex;
            }
            break;
         // Either choice saves the sound setting, then returns to settings with its stored
         // highlight; -7 returns without saving.
         case 15:
            if (keyCode == -5 || keyCode == -6) {
               if (this.menuIndex == 0) {
                  LicenseManager.setSoundOn(true);
                  this.screen = 3;
                  this.menuIndex = settingsMenuIndex;
                  return;
               }

               if (this.menuIndex == 1) {
                  LicenseManager.setSoundOn(false);
                  this.screen = 3;
                  this.menuIndex = settingsMenuIndex;
                  return;
               }
            } else if (keyCode == -7) {
               this.screen = 3;
               this.menuIndex = settingsMenuIndex;
               return;
            }
            break;
         // The ranking loads through the worker: action 5 for scores, 6 for times, each switching
         // the background and showing screen 17 or 18.
         case 16:
            if (keyCode == -5 || keyCode == -6) {
               if (this.menuIndex == 0) {
                  this.menuIndex = 0;
                  this.pendingAction = 5;
                  this.screen = 20;
                  this.startWorker();
                  return;
               }

               if (this.menuIndex == 1) {
                  this.menuIndex = 0;
                  this.pendingAction = 6;
                  this.screen = 20;
                  this.startWorker();
                  return;
               }
            } else if (keyCode == -7) {
               // Leaving the ranking choice clears rankMenuIndex, so the next visit starts at
               // entry 0.
               this.screen = 0;
               this.menuIndex = mainMenuIndex;
               rankMenuIndex = 0;
               return;
            }
            break;
         // Back from a ranking restores the ranking choice highlight and lets action 7 restore the
         // title background and reopen screen 16.
         case 17:
            if (keyCode == -7) {
               this.menuIndex = rankMenuIndex;
               this.screen = 20;
               this.pendingAction = 7;
               this.startWorker();
               return;
            }
            break;
         case 18:
            if (keyCode == -7) {
               this.menuIndex = rankMenuIndex;
               this.screen = 20;
               this.pendingAction = 7;
               this.serviceRepaints();
               this.startWorker();
               return;
            }
            break;
         case 19:
            if (keyCode == -5 || keyCode == -6) {
               if (this.menuIndex == 0) {
                  this.screen = 3;
                  this.menuIndex = settingsMenuIndex;
                  return;
               }

               // Confirming clears both ranking stores to their defaults before returning to
               // settings.
               if (this.menuIndex == 1) {
                  this.resetRecords();
                  this.screen = 3;
                  this.menuIndex = settingsMenuIndex;
                  return;
               }
            } else if (keyCode == -7) {
               this.screen = 3;
               this.menuIndex = settingsMenuIndex;
               return;
            }
            break;
         // The loading screen only responds when no worker has moved it on, for example after
         // Continue with no saved game; confirm returns to the main menu.
         case 20:
            if (keyCode == -5 || keyCode == -6) {
               this.screen = 0;
               return;
            }
      }

   }

   /**
    * Six records per store: ids 1 to 3 hold the values shown on the right of the ranking, ids 4 to
    * 6 the names. An empty store is seeded with the defaults, which are then returned as they are.
    * Any exception leaves the array as it was at that moment, defaults or partly read.
    */
   private String[] loadRecords(boolean timeMode) {
      RecordStore store = null;
      String[] records = new String[]{"100", "30", "5", "无", "无", "无"};

      try {
         if (timeMode) {
            store = RecordStore.openRecordStore("TimeRecode", true);
         } else if (!timeMode) {
            store = RecordStore.openRecordStore("ScoreRecode", true);
         }

         // The seed writes records in id order 1 to 6, matching the index + 1 used when reading.
         if (store.getNumRecords() <= 0) {
            store.addRecord(LicenseManager.toUtfBytes(records[0]), 0, records[0].getBytes().length);
            store.addRecord(LicenseManager.toUtfBytes(records[1]), 0, records[1].getBytes().length);
            store.addRecord(LicenseManager.toUtfBytes(records[2]), 0, records[2].getBytes().length);
            store.addRecord(LicenseManager.toUtfBytes(records[3]), 0, LicenseManager.toUtfBytes(records[3]).length);
            store.addRecord(LicenseManager.toUtfBytes(records[4]), 0, LicenseManager.toUtfBytes(records[4]).length);
            store.addRecord(LicenseManager.toUtfBytes(records[5]), 0, LicenseManager.toUtfBytes(records[5]).length);
         } else {
            // Record ids start at 1, so array slot 0 reads record 1.
            for (int index = 0; index < 6; ++index) {
               records[index] = LicenseManager.decodeUtf(store.getRecord(index + 1), 0, store.getRecord(index + 1).length);
            }
         }

         store.closeRecordStore();
      } catch (Exception exception) {
      }

      return records;
   }

   /**
    * Called from paint: it reloads the background and reads the "TimeRecode" store every time
    * screen 18 is drawn.
    */
   private void drawTimeRanking(Graphics graphics) {
      try {
         if (this.midlet.backgroundImage != null) {
            this.midlet.backgroundImage = null;
         }

         try {
            this.midlet.backgroundImage = Image.createImage("/title01.png");
         } catch (Exception exception) {
         }

         graphics.drawImage(this.midlet.backgroundImage, 0, 0, 20);
         String[] records = this.loadRecords(true);
         // 16777215 is 0xFFFFFF, white.
         graphics.setColor(16777215);
         graphics.drawString("排 行 榜", 52, 30, 20);
         graphics.drawString(" 1. ", 28, 60, 20);
         graphics.drawString(" 2. ", 28, 85, 20);
         graphics.drawString(" 3. ", 28, 110, 20);
         // Row layout: the rank is at x=28, the name at x=50 and the value at x=125. Row n uses
         // records[n] and records[n+3].
         graphics.drawString(records[0], 125, 60, 20);
         graphics.drawString(records[1], 125, 85, 20);
         graphics.drawString(records[2], 125, 110, 20);
         graphics.drawString(records[3], 50, 60, 20);
         graphics.drawString(records[4], 50, 85, 20);
         graphics.drawString(records[5], 50, 110, 20);
         // Only the right-hand back button is drawn; on screen 18, -7 is the only key that acts.
         this.drawButton(graphics, 135, 196, 3);
      } catch (Exception error) {
         error.printStackTrace();
      }

   }

   /**
    * Same layout as the time ranking, read from the "ScoreRecode" store for screen 17.
    */
   private void drawScoreRanking(Graphics graphics) {
      try {
         if (this.midlet.backgroundImage != null) {
            this.midlet.backgroundImage = null;
         }

         try {
            this.midlet.backgroundImage = Image.createImage("/title01.png");
         } catch (Exception exception) {
         }

         graphics.drawImage(this.midlet.backgroundImage, 0, 0, 20);
         String[] records = this.loadRecords(false);
         graphics.setColor(255, 255, 255);
         graphics.drawString("排 行 榜", 52, 30, 20);
         graphics.drawString(" 1. ", 28, 60, 20);
         graphics.drawString(" 2. ", 28, 85, 20);
         graphics.drawString(" 3. ", 28, 110, 20);
         graphics.drawString(records[0], 125, 60, 20);
         graphics.drawString(records[1], 125, 85, 20);
         graphics.drawString(records[2], 125, 110, 20);
         graphics.drawString(records[3], 50, 60, 20);
         graphics.drawString(records[4], 50, 85, 20);
         graphics.drawString(records[5], 50, 110, 20);
         this.drawButton(graphics, 135, 196, 3);
      } catch (Exception error) {
         error.printStackTrace();
      }

   }

   /**
    * Fills a 40 by 24 box and draws a one-pixel outline one pixel outside it, then writes one of
    * five labels: 0 start, 1 continue, 2 exit, 3 back, 4 confirm. Any other type draws the box
    * with no text.
    */
   private void drawButton(Graphics graphics, int x, int y, int type) {
      graphics.setColor(3894016);
      graphics.drawRect(x - 1, y - 1, 41, 24);
      graphics.setColor(1913602);
      graphics.fillRect(x, y, 40, 24);
      graphics.setColor(255, 255, 255);
      switch(type) {
         case 0:
            graphics.drawString("开始", x + 4, y + 2, 20);
            break;
         case 1:
            graphics.drawString("继续", x + 4, y + 2, 20);
            break;
         case 2:
            graphics.drawString("退出", x + 4, y + 2, 20);
            break;
         case 3:
            graphics.drawString("返回", x + 4, y + 2, 20);
            break;
         case 4:
            graphics.drawString("确定", x + 4, y + 2, 20);
      }

   }

   /**
    * Writes the six default records over ids 1 to 6 of both ranking stores; errors are swallowed.
    */
   private void resetRecords() {
      RecordStore store = null;
      String[] records = new String[]{"100", "30", "5", "无", "无", "无"};
      // Seeds a store that has no records yet, so that both stores have records 1–6 to overwrite.
      this.loadRecords(false);
      this.loadRecords(true);

      try {
         if ((store = RecordStore.openRecordStore("ScoreRecode", true)) != null) {
            for (int index = 0; index < 6; ++index) {
               store.setRecord(index + 1, LicenseManager.toUtfBytes(records[index]), 0, LicenseManager.toUtfBytes(records[index]).length);
            }
         }

         store.closeRecordStore();
         if ((store = RecordStore.openRecordStore("TimeRecode", true)) != null) {
            for (int index = 0; index < 6; ++index) {
               store.setRecord(index + 1, LicenseManager.toUtfBytes(records[index]), 0, LicenseManager.toUtfBytes(records[index]).length);
            }
         }

         store.closeRecordStore();
      } catch (Exception exception) {
      }

   }

   /**
    * Reads record 1 of "hRs": "0" gives true, "1" gives false, and any other number gives false.
    */
   public final boolean hasSavedGame() {
      String data = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("hRs", true);
         data = LicenseManager.decodeUtf(store.getRecord(1), 0, store.getRecord(1).length);
         store.closeRecordStore();
      } catch (Exception exception) {
      }

      if (Integer.parseInt(data) == 1) {
         return false;
      } else {
         return Integer.parseInt(data) == 0;
      }
   }

   /**
    * Seeds "hRs" with "1" the first time only, so hasSavedGame starts out false. A value already
    * stored is left untouched.
    */
   public final void initSaveFlag() {
      RecordStore store = null;
      String value = "1";

      try {
         if ((store = RecordStore.openRecordStore("hRs", true)).getNumRecords() <= 0) {
            store.addRecord(LicenseManager.toUtfBytes(value), 0, value.getBytes().length);
         }

         store.closeRecordStore();
      } catch (Exception exception) {
      }

   }

   /**
    * Only clears the flag; the worker stops at its next loop check, after at most one 35 ms sleep,
    * and is not interrupted.
    */
   public final void stop() {
      this.running = false;
   }

   /**
    * Worker loop: handles pendingAction, then repaints and sleeps 35 ms. Actions 5, 6 and 7 end
    * the loop themselves; the others keep it polling until stop() is called. A worker started
    * later takes over, and the earlier one ends at its next pass.
    */
   public final void run() {
      while(this.running && this.worker == Thread.currentThread()) {
         switch(this.pendingAction) {
            // Actions 1 to 3 hand control to the game and reset screen, so the menu shows a
            // sensible screen if it is displayed again; the loop keeps polling afterwards.
            case 1:
               this.midlet.startSingleGame();
               this.screen = 0;
               this.pendingAction = 0;
               break;
            case 2:
               this.midlet.startTimedGame();
               this.screen = 1;
               this.pendingAction = 0;
               break;
            case 3:
               this.midlet.showTitle();
               this.screen = 2;
               this.pendingAction = 0;
               break;
            case 4:
               // The flag is checked again on the worker thread; either way the menu returns to
               // screen 0.
               if (this.hasSavedGame()) {
                  this.midlet.continueSavedGame();
               }

               this.screen = 0;
               this.pendingAction = 0;
               break;
            // Actions 5 and 6 clear running after switching screens, so the worker ends once this
            // pass has repainted.
            case 5:
               if (this.midlet.backgroundImage != null) {
                  this.midlet.backgroundImage = null;
               }

               try {
                  this.midlet.backgroundImage = Image.createImage("/title01.png");
               } catch (Exception exception) {
                  System.out.println("fasd");
               }

               this.screen = 17;
               this.pendingAction = 0;
               this.running = false;
               break;
            case 6:
               if (this.midlet.backgroundImage != null) {
                  this.midlet.backgroundImage = null;
               }

               try {
                  this.midlet.backgroundImage = Image.createImage("/title01.png");
               } catch (Exception exception) {
                  System.out.println("fasd");
               }

               this.screen = 18;
               this.pendingAction = 0;
               this.running = false;
               break;
            // Action 7 restores the title background that the ranking screens replaced, then
            // returns to the ranking choice.
            case 7:
               if (this.midlet.backgroundImage != null) {
                  this.midlet.backgroundImage = null;
               }

               try {
                  this.midlet.backgroundImage = Image.createImage("/title.png");
               } catch (Exception exception) {
               }

               this.screen = 16;
               this.pendingAction = 0;
               this.running = false;
               break;
            // pendingAction is cleared before the call, so later passes of the loop do not start a
            // second verification while this one runs.
            case 8:
               this.pendingAction = 0;
               this.midlet.verifyCode();
         }

         // Repaints on every pass, including idle passes with pendingAction 0.
         this.repaint();

         try {
            Thread.sleep(35L);
         } catch (InterruptedException error) {
            error.printStackTrace();
         }
      }

   }

   /**
    * Each text Form or entry Form is preceded by a screen value, so the same two commands mean
    * different things per screen; most text Forms go back to a fixed menu with setCurrent(this).
    */
   public final void commandAction(Command command, Displayable displayable) {
      switch(this.screen) {
         case 2:
            // Both commands are ignored for a paid copy, whose path to multiplayer never shows
            // this Form.
            if (!LicenseManager.isHandInfoPriceOn()) {
               if (command == this.okCommand) {
                  // OK after the free try has been used goes back to the mode menu; OK before it
                  // starts multiplayer through action 3.
                  if (LicenseManager.isPlayMutilOn()) {
                     this.screen = 1;
                     this.menuIndex = modeMenuIndex;
                     Display.getDisplay(this.midlet).setCurrent(this);
                  } else {
                     this.screen = 20;
                     this.pendingAction = 3;
                     this.startWorker();
                  }
               } else if (command == this.cancelCommand) {
                  this.screen = 1;
                  this.menuIndex = modeMenuIndex;
                  Display.getDisplay(this.midlet).setCurrent(this);
               }
            }
            break;
         case 5:
            if (command == this.okCommand) {
               // The trimmed entry is stored on the midlet for verification; an empty entry does
               // nothing, so the Form stays up.
               this.midlet.playerName = this.inputField.getString().trim();
               if (this.midlet.playerName.length() > 0) {
                  try {
                     this.midlet.backgroundImage = Image.createImage("/title01.png");
                  } catch (IOException error) {
                     error.printStackTrace();
                  }

                  // Screen 10 shows the waiting text while action 8 runs verification on the
                  // worker.
                  this.screen = 10;
                  this.pendingAction = 8;
                  this.startWorker();
                  Display.getDisplay(this.midlet).setCurrent(this);
               }
            } else if (command == this.cancelCommand) {
               this.screen = 4;
               Display.getDisplay(this.midlet).setCurrent(this);
            }
            break;
         case 6:
            if (command == this.okCommand || command == this.cancelCommand) {
               this.screen = 4;
               Display.getDisplay(this.midlet).setCurrent(this);
            }
            break;
         case 7:
            if (command == this.okCommand || command == this.cancelCommand) {
               this.screen = 0;
               Display.getDisplay(this.midlet).setCurrent(this);
            }
            break;
         case 8:
            if (command == this.okCommand || command == this.cancelCommand) {
               this.screen = 4;
               Display.getDisplay(this.midlet).setCurrent(this);
            }
            break;
         case 9:
            if (command == this.okCommand || command == this.cancelCommand) {
               this.screen = 4;
               Display.getDisplay(this.midlet).setCurrent(this);
            }
            break;
         case 21:
            if (command == this.okCommand || command == this.cancelCommand) {
               this.screen = 4;
               Display.getDisplay(this.midlet).setCurrent(this);
            }
            break;
         // OK on the purchase prompt opens the buy instructions on screen 6; cancel starts the
         // free single game through action 1.
         case 22:
            if (command == this.okCommand) {
               this.screen = 6;
               this.showAlert("购买说明", "提示", "请购买验证码。本游戏资费为8元终身畅玩。请手机登陆wap.operator.example,进入本游戏的“支付系统”中购买验证码，然后在游戏主菜单的“游戏验证”里进行验证。");
            } else if (command == this.cancelCommand) {
               this.screen = 20;
               this.pendingAction = 1;
               this.startWorker();
            }
            break;
         // Same choice for the timed game, which cancel starts through action 2.
         case 23:
            if (command == this.okCommand) {
               this.screen = 6;
               this.showAlert("购买说明", "提示", "请购买验证码。本游戏资费为8元终身畅玩。请手机登陆wap.operator.example,进入本游戏的“支付系统”中购买验证码，然后在游戏主菜单的“游戏验证”里进行验证。");
            } else if (command == this.cancelCommand) {
               this.screen = 20;
               this.pendingAction = 2;
               this.startWorker();
            }
      }

   }

   /**
    * Builds a fresh Form with one text item and a new OK and BACK pair each call; because
    * commandAction compares commands by identity, only the pair from the latest Form is
    * recognised.
    */
   public final void showAlert(String title, String subtitle, String text) {
      this.okCommand = null;
      this.cancelCommand = null;
      this.infoItem = null;
      this.form = null;
      this.form = new Form(title);
      this.infoItem = new StringItem(subtitle, text);
      this.okCommand = new Command("确定", Command.OK, 1);
      this.cancelCommand = new Command("取消", Command.BACK, 1);
      this.form.append(this.infoItem);
      this.form.addCommand(this.okCommand);
      this.form.addCommand(this.cancelCommand);
      this.form.setCommandListener(this);
      // The canvas stays hidden until a command handler calls setCurrent(this) again.
      Display.getDisplay(this.midlet).setCurrent(this.form);
   }

   /**
    * Replaces the displayed content with a Form holding one entry field, reusing the shared
    * command fields the same way showAlert does.
    */
   public final void showCodeInput() {
      this.okCommand = null;
      this.cancelCommand = null;
      this.inputField = null;
      this.form = null;
      this.form = new Form("游戏验证");
      // Constraint 2 is TextField.NUMERIC, allowing digits only, up to 20 characters, starting
      // empty.
      this.inputField = new TextField("请在这里输入您购买的验证码", "", 20, 2);
      // Command types 4 and 2 are Command.OK and Command.BACK, the same types showAlert uses.
      this.okCommand = new Command("确定", 4, 1);
      this.cancelCommand = new Command("取消", 2, 1);
      this.form.append(this.inputField);
      this.form.addCommand(this.okCommand);
      this.form.addCommand(this.cancelCommand);
      this.form.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(this.form);
   }
}
