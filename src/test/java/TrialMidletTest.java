import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import game.Emulator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.impl.ButtonName;

import com.nokia.mid.sound.Sound;

/** The TrialMidlet program's menu jobs, run in MicroEmulator without a window. */
public class TrialMidletTest {
    static final String SUITE = "TrialMidlet";

    static GameCanvas title() throws Exception {
        final GameCanvas canvas = Emulator.awaitCurrent(GameCanvas.class);
        Emulator.await("title screen", new Emulator.Check() {
            public boolean holds() {
                return canvas.state == 4;
            }
        });
        return canvas;
    }

    /** Any key on the title opens the menu list. */
    static List menu() throws Exception {
        title();
        Emulator.press(ButtonName.SELECT);
        return Emulator.awaitCurrent(List.class);
    }

    static String items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return String.join("|", items);
    }

    /** Moves the list's cursor to the entry and fires, as the keypad does. */
    static void choose(List list, String label) throws Exception {
        int i = 0;
        while (!list.getString(i).equals(label)) {
            i++;
        }
        list.setSelectedIndex(i, true);
        Emulator.press(ButtonName.SELECT);
    }

    /** Waits for the state on the canvas; a hint alert that comes with it is closed, as its OK does. */
    static void awaitState(final GameCanvas canvas, final int state) throws Exception {
        Emulator.Check shown = new Emulator.Check() {
            public boolean holds() {
                if (Emulator.current() instanceof Alert) {
                    canvas.midlet.display.setCurrent(canvas);
                }
                return canvas.state == state && Emulator.current() == canvas;
            }
        };
        Emulator.await("state " + state, shown);
        Thread.sleep(300);
        Emulator.await("state " + state, shown);
    }

    /** New game from the menu, then fire on the mode at the given position of the mode choice. */
    static GameCanvas newGame(TrialMidlet midlet, int mode) throws Exception {
        choose(menu(), midlet.getString(201));
        GameCanvas canvas = Emulator.awaitCurrent(GameCanvas.class);
        awaitState(canvas, 8);
        for (int i = 0; i < mode; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        Emulator.press(ButtonName.KEY_NUM5);
        awaitState(canvas, mode == 2 ? 5 : 1);
        assertEquals(mode + 1, canvas.mode);
        return canvas;
    }

    static String text(Form form) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            all.append(((StringItem) form.get(i)).getText());
        }
        return all.toString();
    }

    @Test
    public void passesItsChecksAndAKeyOnTheTitleOpensTheMenuList() throws Exception {
        final TrialMidlet midlet = Emulator.start(TrialMidlet.class, SUITE);
        assertNotNull("the trial check stores its TS record", midlet.readRecord("TS"));
        assertEquals("New game|Options|High scores|Help|About|Quit", items(menu()));
    }

    @Test
    public void refusesToStartWhenTheLastStartLiesBeyondTheTrialLength() throws Exception {
        TrialMidlet midlet = Emulator.start(TrialMidlet.class, SUITE);
        Emulator.awaitCurrent(GameCanvas.class);

        // the last start 31 days back, written as isTrialValid writes it
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        out.writeLong(0);
        midlet.writeRecord("TS", bytes.toByteArray());

        // the phone pauses and resumes the game, which runs the checks again
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Form form = Emulator.awaitCurrent(Form.class);
        assertEquals(midlet.getString(14), form.getTitle());
        assertEquals(midlet.getString(99), ((StringItem) form.get(0)).getText());
    }

    @Test
    public void soundSwitchedOffInTheOptionsStopsThePlayingSoundAndIsKept() throws Exception {
        TrialMidlet midlet = Emulator.startOnEmptyStores(TrialMidlet.class, SUITE);
        final boolean[] stopped = new boolean[1];
        midlet.gameCanvas.sounds.addElement(new Sound(new byte[0], 1) {
            public void stop() {
                stopped[0] = true;
            }
        });
        choose(menu(), midlet.getString(11));
        assertSame(midlet.optionsForm, Emulator.awaitCurrent(Form.class));
        assertTrue(midlet.optionsChoice.isSelected(0));
        assertTrue(midlet.optionsChoice.isSelected(1));
        midlet.optionsChoice.setSelectedIndex(0, false);
        midlet.commandAction(midlet.okCommand, midlet.optionsForm);
        assertTrue("the sound is stopped", stopped[0]);
        assertFalse(midlet.option1);
        assertTrue(midlet.option2);
        assertSame(midlet.menuList, Emulator.awaitCurrent(List.class));

        midlet = Emulator.start(TrialMidlet.class, SUITE, "--rms", "file");
        assertFalse(midlet.option1);
        assertTrue(midlet.option2);
    }
}
