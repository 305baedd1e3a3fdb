/*
 * Checks that LinkIt fetches its ad banner over HTTP from the local server that Phone routes the
 * emulator to, whether the PNG comes with a Content-Length or arrives chunked in two halves. It
 * also checks that an error status leaves no banner and no AdLink command on the menu, and how the
 * licence record counts trial starts. Both tests start LinkIt again because the emulator and its
 * in-memory record store persist for the whole JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** The ad banner and the licence record: job 7 and the rules of jobs 1 and 2. */
public class AdManagerTest {

    @After
    public void serveBanner() {
        // AdServer's switches are static and shared by every test class in the JVM, so they go
        // back to a 200 with a length after each test.
        AdServer.showStatus = 200;
        AdServer.sendLength = true;
    }

    @Test
    public void bannerLoadsWithOrWithoutLengthAndErrorLeavesNone() throws Exception {
        Phone.start(MainCanvas.class);
        AdBanner ad = AdManager.selectAd("TRIAL", 0);
        assertEquals("http://click.buzzcity.net/click.php?partnerid=PARTNER_ID", ad.url);
        // 20 is the height of the 120x20 PNG that AdServer draws.
        assertEquals(20, ad.image.getHeight());
        // From here the server sends half the PNG, waits a second, then sends the rest.
        AdServer.sendLength = false;
        java.lang.reflect.Field log = AdManager.class.getDeclaredField("log");
        log.setAccessible(true);
        final java.lang.reflect.Method load = AdManager.class.getDeclaredMethod("loadAdBanner");
        load.setAccessible(true);
        // A one-slot array lets the anonymous thread hand its result back to the test.
        final Object[] slow = new Object[1];
        Thread loader = new Thread() {
            public void run() {
                try {
                    slow[0] = load.invoke(null);
                } catch (Exception e) {
                    // The rethrow only ends the loader thread, so on failure slow[0] stays null
                    // and the cast below fails instead.
                    throw new RuntimeException(e);
                }
            }
        };
        // Holds the loader at its log line after the headers, so the body is read once only its
        // first half has come.
        synchronized (log.get(null)) {
            loader.start();
            Thread.sleep(500);
        }
        loader.join();
        // Pixel 119,19 is the image's last corner, so the banner colour there shows the whole body
        // was read, not only its first half.
        assertEquals(0xFFCC00, Phone.pixel(((AdBanner) slow[0]).image, 119, 19));
        AdServer.showStatus = 500;
        // Any status other than 200 makes the server answer with no body.
        assertNull(AdManager.selectAd("TRIAL", 0));

        LinkIt.adBanner = null;
        Phone.start(MainCanvas.class);
        assertNull(LinkIt.adBanner);
        assertNotNull(Phone.command("Start"));
        assertNull(Phone.command("AdLink"));
    }

    @Test
    public void licenceRecordCountsTrialsExpiresAt50AndResets() throws Exception {
        Phone.start(MainCanvas.class);
        // At a count of 49 a counted check still answers TRIAL and raises the count to 50; at 50
        // it answers with the key and the count stays at 50.
        AdManager.saveRecord("LLABCDEFGH", "########", 49);
        assertEquals("TRIAL", AdManager.getLicenseStatus(true));
        assertEquals("LLABCDEFGH:########-50", Phone.record());
        assertEquals("LLABCDEFGH", AdManager.getLicenseStatus(true));
        assertEquals("LLABCDEFGH:########-50", Phone.record());
        AdManager.resetRecord();
        assertEquals("LLABCDEFGH:########-0", Phone.record());
        // With eight digits in place of the '#' run, the status is OK and resetRecord keeps the
        // count.
        AdManager.saveRecord("LLABCDEFGH", "12345678", 50);
        assertEquals("OK", AdManager.getLicenseStatus(true));
        AdManager.resetRecord();
        assertEquals("LLABCDEFGH:12345678-50", Phone.record());
    }
}
