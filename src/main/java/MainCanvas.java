/*
 * Shows the start menu and, after a game, a result screen with the score, with an optional ad
 * banner drawn over the top edge. The constructor checks the licence without spending a trial,
 * fetches a banner when the status is not "OK", scales the menu and board images to the screen,
 * and schedules a BlinkTask after the delay. Commands and keys lead to three actions: start a new
 * BoardCanvas, show the help form, or open the banner link and quit. Result, score, banner,
 * display and sound player live in static LinkIt fields shared with the other screens, and the
 * static helpers at the end let package code read and drive the banner scrolling.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;

//主画面
public final class MainCanvas extends Canvas implements CommandListener, ItemCommandListener {
    /**
     * Exposed through getTimer; its first task, BlinkTask, runs delay milliseconds after
     * construction.
     */
    private Timer timer = new Timer();
    /**
     * While false the banner is not drawn, even if one is loaded.
     */
    private boolean scrolling = false;
    /**
     * Milliseconds before the first BlinkTask run; also returned by getDelay.
     */
    private int delay = 5000;
    /**
     * Top edge of the banner while it slides in; scrollBanner moves it from minus the banner height
     * up to -1.
     */
    private int scrollY = 0;
    /**
     * Both images are scaled to the full canvas in the constructor and stay null if their resource
     * fails to load.
     */
    private Image menuImage = null;
    private Image boardImage = null;
    private boolean gameOver = false;
    /**
     * Set once the game-end tune has started, so repaints don't restart it; setGameOver clears it.
     */
    private boolean tunePlayed = false;
    private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
    private Font scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    //菜单命令
    private Command startCommand = new Command("Start", Command.ITEM, 1);
    /**
     * Added to this canvas only when a banner exists; the help form's banner item also uses it as
     * its default command.
     */
    private Command adLinkCommand = new Command("AdLink", Command.ITEM, 1);
    /**
     * Attached to the help form rather than to this canvas, so it brings the user back here.
     */
    private Command backCommand = new Command("Back", Command.ITEM, 1);
    private Command helpCommand = new Command("Help", Command.BACK, 1);

    public MainCanvas() {
        new Command("Submit", Command.SCREEN, 2);
        new Command("Top10", Command.SCREEN, 2);

        addCommand(startCommand);
        addCommand(helpCommand);
        // Passing false keeps this check from using up a trial.
        String status = AdManager.getLicenseStatus(false);
        // A banner cached in LinkIt is reused by later menu instances; a new one is fetched only
        // when the status is "TRIAL" or a key.
        if (LinkIt.adBanner == null && status != "OK") {
            LinkIt.adBanner = AdManager.selectAd(status, 0);
        }
        // selectAd yields null on a failed download, so AdLink appears only when an image actually
        // arrived.
        if (LinkIt.adBanner != null) {
            addCommand(adLinkCommand);
        }

        setCommandListener(this);

        //载入主菜单图片
        try {
            // Both images are stretched to the exact canvas size, ignoring aspect ratio, so paint
            // can center them with no border.
            menuImage = SplashCanvas.scaleImage(Image.createImage("/menu.png"), getWidth(), getHeight());
            boardImage = SplashCanvas.scaleImage(Image.createImage("/board.png"), getWidth(), getHeight());            
        } catch (IOException e) {
            System.out.println("Can't creat image.\n" + e.toString());
        }
        //启动广告条滚动计时器
        timer.schedule(new BlinkTask(this), delay);
    }

    //游戏结束
    public final void setGameOver(boolean b) {
        // Switches paint to the result screen; clearing tunePlayed lets the next repaint start the
        // win or lose tune once.
        this.gameOver = true;
        this.tunePlayed = false;
    }
    
    private void playSound(String sFileName) {
        // Set before the attempt, so a tune that fails to load is not retried on every repaint.
        tunePlayed = true;
        try{
            // Closing the previous player stops any tune still sounding and keeps a single player
            // in the shared field.
            if(LinkIt.soundPlayer != null) LinkIt.soundPlayer.close();
            LinkIt.soundPlayer = Manager.createPlayer(getClass().getResourceAsStream(sFileName), "audio/midi");
            LinkIt.soundPlayer.start();
        }catch(Exception e){
            BoardCanvas.appendLog("playSound:" + sFileName + " " + e.toString());
    	}
    }

    protected final void paint(Graphics g) {
    	
        // Clearing to white first keeps any area the centered image leaves uncovered blank.
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (!gameOver) {
            //画主菜单
            g.drawImage(menuImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            //画背景
            g.drawImage(boardImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // gameResult 1 means a win and 2 a loss; any other value draws only the background.
            if (1 == LinkIt.gameResult) {
            	//胜利！！！
            	if (!tunePlayed) playSound("/win.mid");
            	// The title is drawn at y 30 and the score at y 60, both centered horizontally
            	// from their top edge.
            	g.setFont(titleFont);
            	g.setColor(0x0000ff);
            	g.drawString("YOU WIN!", getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
            	g.setFont(scoreFont);
            	g.drawString("Score: " + LinkIt.score, getWidth() / 2, 60, Graphics.TOP | Graphics.HCENTER);
            } else if (2 == LinkIt.gameResult) {
            	//失败！！
            	if (!tunePlayed) playSound("/lose.mid");
            	g.setFont(titleFont);
            	g.setColor(0x0000ff);
            	g.drawString("YOU LOSE!", getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
            	g.setFont(scoreFont);
            	g.drawString("Score: " + LinkIt.score, getWidth() / 2, 60, Graphics.TOP | Graphics.HCENTER);
            }
        }
        //画广告
        if (LinkIt.adBanner != null && scrolling) {
            // Drawn last, so it sits over the menu or result; a negative scrollY keeps the upper
            // part of the banner off screen.
            g.drawImage(LinkIt.adBanner.image, getWidth() / 2, scrollY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    //9键退出，1键打开广告，其余非导航键显示帮助
    protected final void keyPressed(int keyCode) {
        // Each test accepts a game action, a device key name or a number key, because devices
        // differ in which of these they report.
        int gameAction = getGameAction(keyCode);
        String keyName = getKeyName(keyCode);
        // Select and the four directions do nothing on this screen, so 5, 2, 8, 4 and 6 never open
        // help.
        if (gameAction == Canvas.FIRE || keyName.equals("FIRE") || keyName.equals("SELECT") || keyCode == Canvas.KEY_NUM5) {
            ;
        } else if (gameAction == Canvas.UP || keyName.equals("UP") || keyCode == Canvas.KEY_NUM2) {
            ;
        } else if (gameAction == Canvas.DOWN || keyName.equals("DOWN") || keyCode == Canvas.KEY_NUM8) {
            ;
        } else if (gameAction == Canvas.LEFT || keyName.equals("LEFT") || keyCode == Canvas.KEY_NUM4) {
            ;
        } else if (gameAction == Canvas.RIGHT || keyName.equals("RIGHT") || keyCode == Canvas.KEY_NUM6) {
            ;
        } else if (keyName.equals("SOFT1") || keyName.equals("SOFT2")) {
            // Soft keys belong to the command menu and must not fall through to help.
            ;
        } else if (keyName.equals("END") || keyCode == Canvas.KEY_NUM9) {
            // The shared display is cleared before the MIDlet ends.
            LinkIt.display = null;
            LinkIt.midlet.notifyDestroyed();
            return;
        } else if (keyName.equals("#") || keyCode == Canvas.KEY_POUND) {
            ;
        } else if (keyCode == Canvas.KEY_NUM1) {
            openAdAndExit();
        } else if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM7) {
            // 3 and 7 are listed in help as Shuffle and Reset but do nothing on the menu.
            ;
        }
        else {
            // Any key not matched above, such as 0, opens help.
            showHelp();
        }
    }

    //执行广告链接
    private static void openAdAndExit() {
        // A missing banner or a failed platformRequest is swallowed, and the MIDlet exits either
        // way.
        try {
            // Resets the trial count before the link opens, so following the ad restores the
            // trials.
            AdManager.resetRecord();
            LinkIt.midlet.platformRequest(LinkIt.adBanner.url);
        } catch (Exception e) {
            ;
        }
        LinkIt.display = null;
        LinkIt.midlet.notifyDestroyed();
    }

    /**
     * Receives the default command of the banner item in the help form.
     */
    public final void commandAction(Command c, Item item) {
        if (c == adLinkCommand) {
            openAdAndExit();
        }
    }

    /**
     * Back comes from the help form; Start builds a fresh BoardCanvas each time and starts its
     * game before showing it.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == this.helpCommand) {
            showHelp();
        } else if (c == this.adLinkCommand) {
            openAdAndExit();
        } else if (c == this.backCommand) {
            LinkIt.display.setCurrent(this);
        } else if (c == this.startCommand) {
            BoardCanvas board = new BoardCanvas(this);
            board.startGame();
            LinkIt.display.setCurrent(board);
        }
    }

    //显示帮助信息
    private void showHelp() {
        Form mf = new Form("Help");

        if (LinkIt.adBanner != null) {
            // With HYPERLINK appearance and adLinkCommand as its default, selecting the image
            // opens the ad through commandAction(Command, Item).
            ImageItem imgItem = new ImageItem(null, LinkIt.adBanner.image, ImageItem.LAYOUT_CENTER, null, Item.HYPERLINK);
            imgItem.setItemCommandListener(this);
            imgItem.setDefaultCommand(this.adLinkCommand);
            mf.append(imgItem);
        }
        mf.append(
                "Move mouse and press Central Pad or 5 key to select the first icon, " +
                "move mouse again to the paired icon and click Central Pad or 5 key again to pair. " +
                "If the pair is valid, then both icons will disappear and you get score.\n");
        mf.append(new StringItem(null, "Key Instruction:\n"));
        mf.append(new StringItem(null, "Navigation Key \u2190\u2191\u2192\u2193: Move Mouse\n"));
        mf.append(new StringItem(null, "Central Pad Key: Select icon\n"));
        mf.append(new StringItem(null, "1: AdLink\n"));
        mf.append(new StringItem(null, "2: Mouse Up\u2191\n"));
        mf.append(new StringItem(null, "3: Shuffle\n"));
        mf.append(new StringItem(null, "4: Mouse Left\u2190\n"));
        mf.append(new StringItem(null, "5: Select icon\n"));
        mf.append(new StringItem(null, "6: Mouse Right\u2192\n"));
        mf.append(new StringItem(null, "7: Reset\n"));
        mf.append(new StringItem(null, "8: Mouse Down\u2193\n"));
        mf.append(new StringItem(null, "9: Exit\n"));
        // This canvas is the form's listener, so Back arrives in commandAction(Command,
        // Displayable) and shows the menu again.
        mf.addCommand(this.backCommand);
        mf.setCommandListener(this);
        LinkIt.display.setCurrent(mf);
    }

    //广告条是否滚动
    static boolean isScrolling(MainCanvas mc) {
        return mc.scrolling;
    }

    //设置广告条移动标志
    static boolean setScrolling(MainCanvas mc, boolean b) {
        // Returns the flag it set, so callers can use it inline.
        mc.scrolling = b;
        return b;
    }

    //广告条由上至下滚动
    static void scrollBanner(MainCanvas mc) {
        // scrolling is checked only once; clearing it mid-slide hides the banner, but the loop
        // still runs to the end.
        if (LinkIt.adBanner != null && mc.scrolling) {
            // The top edge moves down one pixel per step from minus the height to -1, so a
            // 40-pixel banner takes 40 steps, about 4 seconds.
            for (int y = -LinkIt.adBanner.image.getHeight(); y < 0; ++y) {
                mc.scrollY = y;
                mc.repaint();
                try {
                    // Blocks the calling thread for the whole slide.
                    Thread.sleep(100L);
                } catch (Exception e) {
                    ;
                }
            }
        }
    }

    static int getDelay(MainCanvas mc) {
        return mc.delay;
    }

    static Timer getTimer(MainCanvas mc) {
        return mc.timer;
    }
}
