package game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: runs a MIDlet in MicroEmulator without a window, loaded from the test class path. */
public class Emulator {
    /** Starts the suite's MIDlet with the suite's JAD properties; extra options such as "--rms", "file" go first. */
    public static <T extends MIDlet> T start(Class<T> type, String suite, String... options) {
        String[] args = new String[options.length + 7];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] {"--logCallLocation", "false", "--appclassloader", "system",
                "--propertiesjad", "target/" + suite + ".jad", type.getName()}, 0, args, options.length, 7);
        Headless.main(args);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue("MIDlet did not start: " + midlet, type.isInstance(midlet));
        return type.cast(midlet);
    }

    /** Starts the MIDlet on record stores kept in files, emptied first: a first start on this phone. */
    public static <T extends MIDlet> T startOnEmptyStores(Class<T> type, String suite) {
        start(type, suite, "--rms", "file");
        MIDletBridge.getRecordStoreManager().deleteStores();
        return start(type, suite, "--rms", "file");
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    public static <T> T awaitCurrent(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 500 && !type.isInstance(current()); i++) {
            Thread.sleep(10);
        }
        assertTrue("current is " + current(), type.isInstance(current()));
        return type.cast(current());
    }

    /** Waits up to ten seconds for a condition checked by the caller's lambda-free Check. */
    public static void await(String what, Check check) throws Exception {
        for (int i = 0; i < 1000 && !check.holds(); i++) {
            Thread.sleep(10);
        }
        assertTrue(what, check.holds());
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Presses and releases a keypad button the way a click on the emulator's skin does. */
    public static void press(ButtonName name) throws InterruptedException {
        press(name, 200);
    }

    public static void press(ButtonName name, long holdMillis) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getFunctionalName() == name) {
                input.buttonPressed(button, '\0');
                Thread.sleep(holdMillis);
                input.buttonReleased(button, '\0');
                Thread.sleep(200);
                return;
            }
        }
        fail("no button " + name);
    }

    /** The texts of the form's string items, one after the other. */
    public static String text(Form form) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            all.append(((StringItem) form.get(i)).getText());
        }
        return all.toString();
    }

    /** The commands on a screen, in the order the phone lists them. */
    public static List<?> commands(Displayable displayable) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (List<?>) commands.invoke(displayable);
    }

    /** The colour of the image's pixel, without its alpha. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
