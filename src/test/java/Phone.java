import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: runs LinkIt under MicroEmulator's headless host in the test's JVM, with the ad
 * service's stand-in behind the JVM's proxy settings, and drives it as a user does. The host keeps
 * its records in memory for as long as the JVM runs, so a later start is a restart on one phone.
 */
final class Phone {
    private static Common host;

    /** Starts LinkIt, or starts it again, and waits for a screen of the given type. */
    static Displayable start(Class screen) throws Exception {
        if (host == null) {
            // The proxy properties are set before the emulator starts, so its first banner request
            // already goes to the local server.
            AdServer.start(18181);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "18181");
            // "--appclassloader system" loads LinkIt with the test's own class loader, so the
            // tests read the same LinkIt statics the program writes.
            Headless.main(new String[] {"--appclassloader", "system", "LinkIt"});
            host = (Common) MIDletBridge.getMicroEmulator();
        } else {
            host.initParams(new ArrayList(Arrays.asList(new String[] {"--appclassloader", "system", "LinkIt"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // Starts a new LinkIt in the same host, keeping the records of earlier runs.
            host.initMIDlet(true);
        }
        return shown(screen);
    }

    /** Waits up to 10 s until a screen of the given type is current. */
    static Displayable shown(Class screen) throws InterruptedException {
        // 200 tries of 50 ms each make the 10 s.
        for (int i = 0; i < 200; i++) {
            // display is null until LinkIt has set it on start.
            Displayable current = LinkIt.display == null ? null : LinkIt.display.getCurrent();
            if (screen.isInstance(current)) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(screen.getName() + " is not shown");
    }

    /** The soft-key command with this label on the current screen, or null. */
    static Command command(String label) {
        for (Object ui : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /** Presses the soft key with this label, as the host hands it to the screen's listener. */
    static void press(String label) {
        // An unknown label passes null as the command.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command(label), LinkIt.display.getCurrent());
    }

    /** Activates a hyperlink item through its default command. */
    static void follow(Item link) throws Exception {
        // These are private fields of MicroEmulator's Item, reached by name because no public call
        // fires an item's default command.
        java.lang.reflect.Field c = Item.class.getDeclaredField("defaultCommand");
        java.lang.reflect.Field l = Item.class.getDeclaredField("commandListener");
        c.setAccessible(true);
        l.setAccessible(true);
        ((ItemCommandListener) l.get(link)).commandAction((Command) c.get(link), link);
    }

    /** Whether LinkIt is still the running MIDlet. */
    static boolean running() {
        // Once LinkIt has destroyed itself, the bridge no longer returns it.
        return MIDletBridge.getCurrentMIDlet() == LinkIt.midlet;
    }

    /** Reads the licence record as the program writes it: key:phone-trial. */
    static String record() throws Exception {
        // Opening with create set gives an empty store after a delete, so the result is null
        // unless there is exactly one record.
        javax.microedition.rms.RecordStore r = javax.microedition.rms.RecordStore.openRecordStore("LinkIt", true);
        String info = r.getNumRecords() == 1 ? new String(r.getRecord(1)) : null;
        r.closeRecordStore();
        return info;
    }

    /** The colour of one pixel of an image, without its alpha. */
    static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so that colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Reads or sets a private field where no key or call of the program reaches it. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
