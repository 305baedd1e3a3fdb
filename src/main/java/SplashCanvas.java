/*
 * Shows a loading screen with a progress bar while a LoadIconsTask thread loads the icons, then
 * moves on to the main menu. The constructor sets the board cell size from the screen width and
 * picks one of four icon sets at random, storing its count in LinkIt.iconCount. setProgress moves
 * the bar forward, and once progress equals that count it closes the sound player and shows a new
 * MainCanvas. scaleImage is a static helper that MainCanvas also uses.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//载入画面
public final class SplashCanvas extends Canvas {
    private Display display;
    private Image logo = null;
    private int screenWidth;
    private int screenHeight;
    private int progress = 1;
    private String iconPrefix = "i";
    private String iconSuffix = ".png";

    public SplashCanvas(Display in_display) {
    	
    	// Full-screen mode is set before width and height are read, so the sizes cover the whole
    	// display.
    	setFullScreenMode(true);

    	screenWidth = getWidth();
    	screenHeight = getHeight();
    	//根据屏幕宽度设置图标大小，并随机选择一套图标
    	if (screenWidth >= 128 && screenWidth < 188)
    	{
	    	// Widths 128–187 give 24-pixel cells, 188–239 give 28, and 240 or more give 32;
	    	// narrower screens keep whatever cell size BoardCanvas already holds.
	    	BoardCanvas.cellWidth = 24;
	    	BoardCanvas.cellHeight = 24;
    	} else if (screenWidth >= 188 && screenWidth < 240)
    	{
    		BoardCanvas.cellWidth = 28;
    		BoardCanvas.cellHeight = 28;
    	} else if (screenWidth >= 240)
    	{
    		BoardCanvas.cellWidth = 32;
    		BoardCanvas.cellHeight = 32;
    	}
    	display = in_display;
        String[] iconSuffixs = {".png", ".png", ".PNG", ".jpg"};
        String[] iconPrefixs = {"/i", "/m", "/q", "/n"};
        // The three arrays are parallel: one index picks prefix, suffix and icon count together,
        // e.g. index 1 gives "/m", ".png" and 24.
        int[] iconCounts = {27, 24, 15, 15};
        int type = AdManager.randomInt(0, iconPrefixs.length - 1);
        LinkIt.iconCount = iconCounts[type];
        iconPrefix = iconPrefixs[type];
        iconSuffix = iconSuffixs[type];
        BoardCanvas.appendLog(type + " " + iconPrefix + " " + LinkIt.iconCount);
        (new Thread(new LoadIconsTask(this))).start();
    }

    //设置载入进度，全部载入后进入主画面
    public final void setProgress(int in_progress) {
    	progress = in_progress;
    	repaint();
        // Only exact equality switches screens, so the loader must report the final count itself.
        if (progress == LinkIt.iconCount) {
            try
            {
            	// Any error closing the sound player, including a null player, is ignored.
            	LinkIt.soundPlayer.close();
            } catch (Exception ex)
            {
            	;
            }
            MainCanvas mc = new MainCanvas();
            display.setCurrent(mc);
        }
    }


    protected final void paint(Graphics g) {
        try {
        	g.setColor(0xffffff);
        	g.fillRect(0, 0, screenWidth, screenHeight);
            // A missing logo throws here, before any text or bar is drawn, leaving only the white
            // fill.
            logo = Image.createImage("/logo.png");
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(128, 128, 128);
            g.drawString("LinkIt V1.3", getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
            g.drawString("www.gamestudio.example", getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
        	g.setColor(0x0000ff);
            g.drawString("Loading", getWidth() / 2, getHeight() / 2 + 70, Graphics.TOP | Graphics.HCENTER);
            g.drawRect(1, getHeight() / 2 + 60, getWidth() - 4, 4);
            g.setColor(0xff0000);
            // The bar width is width × progress / iconCount − 4; for width 176 with 12 of 24 icons
            // loaded that is 84 pixels.
            g.fillRect(1, getHeight() / 2 + 60, getWidth() * progress / LinkIt.iconCount - 4, 4);
        } catch (IOException ex) {
            System.out.println("Can't find logo!\n" + ex.toString());
        }
    }

    //缩放图片
    public static Image scaleImage(Image src, int dw, int dh) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        // The first pass stretches columns into a dw×sh image and the second stretches rows into
        // dw×dh, giving nearest-neighbour scaling through clipped drawImage calls.
        Image tmp = Image.createImage(dw, sh);
        Graphics g = tmp.getGraphics();
        // 设置采样点
        int ix = 0x10000 * sw / dw;  // ix为16.16定点格式的X轴增量
        // Starting half a step in samples the middle of each source span: sw 100 and dw 200 give
        // ix 32768, so x 0, 1 and 2 take source columns 0, 0 and 1.
        int xd = ix == 1 ? 0 : ix / 2;
        for (int x = 0; x < dw; x++, xd += ix) {
            g.setClip(x, 0, 1, sh);
            // With the clip one column wide, shifting the source left by the sampled column index
            // puts that column at x.
            g.drawImage(src, x - (xd >> 16), 0, Graphics.LEFT | Graphics.TOP);
        }
        Image dst = Image.createImage(dw, dh);
        g = dst.getGraphics();
        // The same sampling is applied vertically; 0x10000 × sh stays within int only while sh is
        // below 32768.
        int iy = 0x10000 * sh / dh;
        int yd = iy == 1 ? 0 : iy / 2;
        for (int y = 0; y < dh; y++, yd += iy) {
            g.setClip(0, y, dw, 1);
            g.drawImage(tmp, 0, y - (yd >> 16), Graphics.LEFT | Graphics.TOP);
        }
        return dst;
    }
    
    static String getIconPrefix(SplashCanvas sc)
    {
    	return sc.iconPrefix;
    }

    static String getIconSuffix(SplashCanvas sc)
    {
    	return sc.iconSuffix;
    }    
}
