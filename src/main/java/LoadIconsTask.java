/*
 * Loads icons 1 through iconCount from resources named by the splash screen's prefix and suffix.
 * Each is scaled to the board cell size and stored at index i-1, and the splash progress is
 * advanced.
 */
import javax.microedition.lcdui.Image;

/**
 * Load icon images
 */
final class LoadIconsTask implements Runnable {

  private final SplashCanvas splash;

  /**
   * Creates a new instance of LoadIconsTask
   */
  LoadIconsTask(SplashCanvas splash) {
     this.splash = splash;
  }

  /**
   * Run thread
   */
  public final void run() {
    try {
        // Load icons
        for (int i = 1; i <= LinkIt.iconCount; i++) {
             LinkIt.icons[i - 1] = SplashCanvas.scaleImage(Image.createImage(SplashCanvas.getIconPrefix(splash) + i + SplashCanvas.getIconSuffix(splash)), BoardCanvas.cellWidth, BoardCanvas.cellHeight);
             splash.setProgress(i);
        }

        System.gc();
        Runtime.getRuntime().gc();
    }
    catch (Exception e) {
        // The first failing image stops the loop, leaving any later icon slots null.
        BoardCanvas.appendLog("loadIcons: " + e.toString());
    }
  }

}
