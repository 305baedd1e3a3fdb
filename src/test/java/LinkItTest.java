/*
 * Covers the start-up path: a first start writing a new key to the record store, each later start
 * counting one trial, and the splash progress bar. It also covers the activation form shown once
 * the count reaches 50 and the log form opened during play. The @After reset keeps a count of 50
 * left by one test from turning the next start into the activation form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Start, licence check, splash, activation and log: jobs 1, 2 and 8. */
public class LinkItTest {

    @After
    public void endTrialExpiry() {
        AdManager.resetRecord();
    }

    @Test
    public void firstStartWritesKeyAndLaterStartsCountTrials() throws Exception {
        Phone.start(MainCanvas.class);
        // Deleting the store makes the next start a first start.
        RecordStore.deleteRecordStore("LinkIt");
        Phone.start(MainCanvas.class);
        String first = Phone.record();
        // A first start writes LL plus eight capitals as the key, a run of '#' as the phone, and a
        // count of 1.
        assertTrue(first, first.matches("LL[A-Z]{8}:########-1"));
        for (int i = 0; i < LinkIt.iconCount; i++) {
            assertEquals(BoardCanvas.cellWidth, LinkIt.icons[i].getWidth());
        }
        Phone.start(MainCanvas.class);
        // The first 20 characters cover the key, the colon, the eight '#' and the dash, so only
        // the count may change, and it changes to 2.
        assertEquals(first.substring(0, 20) + "2", Phone.record());
    }

    @Test(timeout = 20000)
    public void splashBarEndsAtScreenWidth() throws Exception {
        Displayable menu = Phone.start(MainCanvas.class);
        SplashCanvas splash = new SplashCanvas(LinkIt.display);
        // Building a SplashCanvas makes it current, and this loop waits until the menu is no
        // longer shown.
        while (LinkIt.display.getCurrent() == menu) {
            Thread.sleep(50);
        }
        int w = splash.getWidth();
        Image screen = Image.createImage(w, splash.getHeight());
        splash.paint(screen.getGraphics());
        int[] row = new int[w];
        screen.getRGB(row, 0, w, 0, splash.getHeight() / 2 + 61, w, 1);
        // On the row 61 below the middle, the bar's red reaches four pixels from the right edge
        // but not two.
        assertEquals(0xff0000, row[w - 4] & 0xffffff);
        assertEquals(0xffffff, row[w - 2] & 0xffffff);
    }

    @Test
    public void expiredTrialAsksForActivationCode() throws Exception {
        Phone.start(MainCanvas.class);
        // A count of 50 sends the next start to the activation form instead of the menu.
        AdManager.saveRecord("LLABCDEFGH", "########", 50);
        Form form = (Form) Phone.start(Form.class);
        assertEquals("Activation", form.getTitle());
        assertTrue(form.get(0) instanceof ImageItem);
        TextField code = (TextField) form.get(1);
        // Seven digits fail the length check, and eight zeros pass it but are refused as a code.
        code.setString("1234567");
        Phone.press("Activate");
        assertEquals("Activation Code should be 8 digits", ((Alert) Phone.shown(Alert.class)).getString());
        Phone.shown(Form.class);
        code.setString("00000000");
        Phone.press("Activate");
        assertEquals("Invalid activation code", ((Alert) Phone.shown(Alert.class)).getString());
        Phone.shown(Form.class);
        Phone.press("Exit");
        assertFalse(Phone.running());
        // Neither refused code changed the record.
        assertEquals("LLABCDEFGH:########-50", Phone.record());
    }

    @Test
    public void followingActivationBannerResetsTrialAndQuits() throws Exception {
        Phone.start(MainCanvas.class);
        AdManager.saveRecord("LLABCDEFGH", "########", 50);
        Form form = (Form) Phone.start(Form.class);
        Phone.follow(form.get(0));
        assertFalse(Phone.running());
        // Following the banner link resets the count to 0 before quitting.
        assertEquals("LLABCDEFGH:########-0", Phone.record());
    }

    @Test
    public void poundDuringPlayShowsLogAndExitQuits() throws Exception {
        Phone.start(MainCanvas.class);
        Phone.press("Start");
        BoardCanvas board = (BoardCanvas) Phone.shown(BoardCanvas.class);
        // 35 is the key code for '#'.
        board.keyPressed(35);
        Form info = (Form) Phone.shown(Form.class);
        assertEquals("INFO", info.getTitle());
        assertNotNull(info.get(0));
        Phone.press("Exit");
        assertFalse(Phone.running());
    }
}
