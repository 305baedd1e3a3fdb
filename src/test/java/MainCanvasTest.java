/*
 * Checks the main menu's soft-key commands, its number keys, its sliding banner and the help form
 * with its Back command. Each test starts LinkIt again on the same phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

/** The main menu and the help form: jobs 3 and 4. */
public class MainCanvasTest {

    @Test
    public void menuOffersCommandsAndKeysOpenHelpOrQuit() throws Exception {
        MainCanvas menu = (MainCanvas) Phone.start(MainCanvas.class);
        assertNotNull(Phone.command("Start"));
        assertNotNull(Phone.command("Help"));
        assertNotNull(Phone.command("AdLink"));
        // After 6 and then 0, the help form must be current.
        menu.keyPressed(Canvas.KEY_NUM6);
        menu.keyPressed(Canvas.KEY_NUM0);
        assertEquals("Help", ((Form) Phone.shown(Form.class)).getTitle());
        menu.keyPressed(Canvas.KEY_NUM9);
        assertFalse(Phone.running());
    }

    @Test
    public void menuBannerSlidesDown() throws Exception {
        MainCanvas menu = (MainCanvas) Phone.start(MainCanvas.class);
        // Seven seconds lets the banner finish sliding down.
        Thread.sleep(7000);
        Image screen = Image.createImage(menu.getWidth(), menu.getHeight());
        menu.paint(screen.getGraphics());
        // Point 60,10 is the middle of the 120-wide banner, and it is compared with the middle of
        // the screen at the same height.
        int banner = Phone.pixel(LinkIt.adBanner.image, 60, 10);
        assertEquals(banner, Phone.pixel(screen, menu.getWidth() / 2, 10));
        assertFalse("slid down to one pixel above the top", banner == Phone.pixel(screen, menu.getWidth() / 2, 19));
    }

    @Test
    public void key1FollowsAdResetsTrialAndQuits() throws Exception {
        MainCanvas menu = (MainCanvas) Phone.start(MainCanvas.class);
        // A normal start leaves a count above 0, so the reset after key 1 can be seen.
        assertFalse(Phone.record().endsWith("-0"));
        menu.keyPressed(Canvas.KEY_NUM1);
        assertFalse(Phone.running());
        assertTrue(Phone.record().endsWith("########-0"));
    }

    @Test
    public void helpShowsBannerAndBackReturnsToMenu() throws Exception {
        MainCanvas menu = (MainCanvas) Phone.start(MainCanvas.class);
        Phone.press("Help");
        Form help = (Form) Phone.shown(Form.class);
        assertEquals("Help", help.getTitle());
        // The help form shows the very Image object held in LinkIt.adBanner.
        assertSame(LinkIt.adBanner.image, ((ImageItem) help.get(0)).getImage());
        Phone.press("Back");
        assertSame(menu, Phone.shown(MainCanvas.class));
    }
}
