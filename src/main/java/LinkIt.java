/*
 * The application's entry point: it starts the loading music, asks AdManager for a license status,
 * and then shows either an activation form with an optional ad banner or the splash screen. Both
 * command listeners are this class. A correct code or the ad link moves the user on. Failures are
 * collected in a static log buffer that showLog puts on a debug form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/** Application entrance */
public class LinkIt extends MIDlet implements CommandListener, ItemCommandListener {

  /** Number of icons */
  public static int iconCount = 27;
  /** Array of icons */
  public static Image[] icons = new Image[iconCount];
  public static int gameResult = 0;
  public static long score = 0;

  /** Display object */
  public static Display display = null;
  /** MIDlet object */
  public static MIDlet midlet = null;

  /**
   * Created and started in the constructor, then stopped on Exit and closed in destroyApp; stays
   * null if creation failed.
   */
  public static Player soundPlayer = null;

  /***************************/

  private SplashCanvas canvas;

  private static Form infoForm = null;
  /**
   * Shared by every static logging call; it only grows, since nothing here clears it.
   */
  private static StringBuffer logBuffer = new StringBuffer();

  private Form activationForm;
  private TextField codeField;
  /**
   * Set in startApp and used again in commandAction to derive the expected activation code.
   */
  private static String pid = null;

  /** Banner shown on the activation form */
  public static AdBanner adBanner = null;

  /** Go to ad banner */
  private Command adCommand = new Command("AdLink", Command.ITEM, 2);
  /** Activate application */
  private Command activateCommand = new Command("Activate", Command.ITEM, 2);
  /** Exit application */
  private Command exitCommand = new Command("Exit", Command.EXIT, 1);

  /**
   * Creates a new instance of LinkIt
   */
  public LinkIt() {
    midlet = this;

    /* For debug */
    infoForm = new Form("INFO");
    infoForm.addCommand(exitCommand);
    infoForm.setCommandListener(this);

    try {
       // Music starts during construction, before startApp. On any failure the supported media are
       // logged before the error message, to show what the device could play instead.
       soundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/loading.mid"), "audio/midi");
       soundPlayer.start();
    } catch (Exception e) {
       LinkIt.logSupportedMedia();
       appendLog("In FunnyFace(): soundPlayer " + e.toString());
    }
  }

  /**
   * Startup application
   */
  public void startApp() {
    // Must be assigned before either screen is shown; showLog and the activation alerts also read
    // this static.
    display = Display.getDisplay(this);

    pid = AdManager.getLicenseStatus(true);
    // Uses reference comparison on the returned status. When it matches neither literal, the
    // activation form is built; otherwise the game goes straight to the splash screen.
    if (pid != "OK" && pid != "TRIAL") {
       adBanner = AdManager.selectAd(pid, 0);
       activationForm = new Form("Activation");
       if (adBanner != null) {
          ImageItem img = new ImageItem(null, adBanner.image, ImageItem.LAYOUT_CENTER, null, ImageItem.HYPERLINK);
          img.setItemCommandListener(this);
          img.setDefaultCommand(adCommand);
          activationForm.append(img);
       }
       codeField = new TextField("Activation Code: ", "", 8, TextField.NUMERIC);
       activationForm.append(codeField);
       activationForm.append(new StringItem(null, "PID: " + pid + "\n"));
       activationForm.append("Like this product? Buy the activation code $1.99 from http://www.activation.example");
       activationForm.addCommand(activateCommand);
       activationForm.addCommand(exitCommand);
       activationForm.setCommandListener(this);
       display.setCurrent(activationForm);
    }
    else {
       canvas = new SplashCanvas(display);
       // Display splash screen
       display.setCurrent(canvas);
    }
  }

  /**
   * Pause application
   */
  public void pauseApp() {
  }

  /**
   * Quit application
   */
  public void destroyApp(boolean unconditional) {
    if (soundPlayer != null) {
       soundPlayer.close();
    }
    display = null;
    System.gc();
  }

  /**
   * Processes events from UI elements
   */
  public void commandAction(Command command, Item item) {
    if (command == adCommand) {
       try {
           AdManager.resetRecord();
           // The record is reset before the banner URL is opened. Any exception, including a null
           // banner, is swallowed, and the MIDlet then exits either way.
           platformRequest(adBanner.url);
       }
       catch (Exception e) {
       }
       destroyApp(true);
       notifyDestroyed();
    }
  }

  public void commandAction(Command command, Displayable screen) {
      if (command == activateCommand) {
         // The numeric field holds at most 8 characters, so only exactly 8 passes. For example,
         // "1234567" has size 7 and gets a 3-second error alert.
         if (codeField.size() != 8) {
              Alert msg = new Alert("Activation Code", "Activation Code should be 8 digits", null, AlertType.ERROR);
              msg.setTimeout(3000);
              display.setCurrent(msg);
              return;
         }

         String code = codeField.getString();
         // The expected code is derived from the PID and compared as a string; on a match the PID,
         // the code and 50 are saved before the splash screen replaces the form.
         String digitCode = AdManager.toDigitString(pid);
         boolean rs = code.equals(digitCode);
         if (rs) {
            AdManager.saveRecord(pid, digitCode, 50);
         }

         if (rs) {
            canvas = new SplashCanvas(display);
            display.setCurrent(canvas);
            return;
         }

         Alert msg = new Alert("Activation Code", "Invalid activation code", null, AlertType.ERROR);
         msg.setTimeout(2000);
         display.setCurrent(msg);
      }
      else if (command == exitCommand) {
         try {
             // If the player was never created, the resulting NullPointerException is caught, so
             // Exit still destroys the MIDlet.
             soundPlayer.stop();
         }
         catch (Exception e) {
         }
         destroyApp(false);
         notifyDestroyed();
      }
  }

  private static void appendLog(String str) {
    logBuffer.append(str + "\n");
  }

  /**
   * Replaces the debug form's contents with the whole buffered log followed by the given message,
   * and shows it with its Exit command.
   */
  public static void showLog(String str) {
    infoForm.deleteAll();
    infoForm.append(logBuffer.toString() + "\n" + str);
    display.setCurrent(infoForm);
  }

  private static void logSupportedMedia() {
    // A null argument asks for the content types and protocols across all protocols and types,
    // respectively.
    String[] sct = Manager.getSupportedContentTypes(null);
    String[] scp = Manager.getSupportedProtocols(null);

    appendLog("\nSupportedContentTypes:");
    for(int i = 0; i < sct.length; i++) {
       appendLog(sct[i]);
    }

    appendLog("\nSupportedProtocols:");
    for(int i = 0; i < scp.length; i++) {
       appendLog(scp[i]);
    }

    appendLog("\nStreamableContent:");
    appendLog(System.getProperty("streamable.contents"));
  }

} //Endof LinkIt
