/*
 * Drives the TrialMidlet in MicroEmulator through its menu jobs, each test starting the suite anew
 * and steering it with simulated key presses or direct commandAction calls. The static helpers
 * build on one another: title waits for the canvas to reach state 4, menu presses SELECT there to
 * get the List, choose moves the list cursor to a label and fires, and chooseMode and newGame go
 * from the menu into a running game. awaitState polls the shared display and sends any Alert back
 * to the canvas. The persistence tests start on empty stores, then restart with "--rms", "file"
 * and expect the second MIDlet to read what the first wrote.
 */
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
    /**
     * Suite name given to every start call in this class and in the sound test.
     */
    static final String SUITE = "TrialMidlet";

    /**
     * Waits first for the GameCanvas to be current, then for its state to reach 4, the state that
     * menu() presses a key on; the canvas is returned so callers can reach its fields.
     */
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

    /**
     * Joins the entries with "|" in display order, so a whole menu can be compared to one string;
     * an empty list gives an empty string.
     */
    static String items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return String.join("|", items);
    }

    /** Moves the list's cursor to the entry and fires, as the keypad does. */
    static void choose(List list, String label) throws Exception {
        // Linear search by label: a label missing from the list runs i past the end, where
        // getString throws and fails the test.
        int i = 0;
        while (!list.getString(i).equals(label)) {
            i++;
        }
        // Selecting before pressing SELECT makes the keypad fire on the wanted entry rather than
        // on whatever the cursor held.
        list.setSelectedIndex(i, true);
        Emulator.press(ButtonName.SELECT);
    }

    /** Waits for the state on the canvas; a hint alert that comes with it is closed, as its OK does. */
    static void awaitState(final GameCanvas canvas, final int state) throws Exception {
        // The check closes any Alert itself by making the canvas current again, so a hint alert
        // that shows up while waiting cannot keep the condition from holding.
        Emulator.Check shown = new Emulator.Check() {
            public boolean holds() {
                if (Emulator.current() instanceof Alert) {
                    canvas.midlet.display.setCurrent(canvas);
                }
                return canvas.state == state && Emulator.current() == canvas;
            }
        };
        // The second wait after a pause catches an Alert that appears just after the state is
        // reached: it closes that alert and confirms the canvas is still current and in the state.
        Emulator.await("state " + state, shown);
        Thread.sleep(300);
        Emulator.await("state " + state, shown);
    }

    /** New game from the menu, then fire on the mode at the given position of the mode choice. */
    static GameCanvas newGame(TrialMidlet midlet, int mode) throws Exception {
        GameCanvas canvas = chooseMode(midlet, mode);
        // Position 2 ends in state 5 and the other positions in state 1; the canvas's mode counts
        // from 1, so position 0 is mode 1.
        awaitState(canvas, mode == 2 ? 5 : 1);
        assertEquals(mode + 1, canvas.mode);
        return canvas;
    }

    /** New game from the menu, 6 to the mode at the given position of the mode choice and its fire, 5. */
    static GameCanvas chooseMode(TrialMidlet midlet, int mode) throws Exception {
        // Opens the game by the label at string index 201, waits for state 8 where the mode choice
        // is shown, and returns without waiting for the chosen mode to start.
        choose(menu(), midlet.getString(201));
        GameCanvas canvas = Emulator.awaitCurrent(GameCanvas.class);
        awaitState(canvas, 8);
        for (int i = 0; i < mode; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        Emulator.press(ButtonName.KEY_NUM5);
        return canvas;
    }

    @Test
    public void passesItsChecksAndAKeyOnTheTitleOpensTheMenuList() throws Exception {
        final TrialMidlet midlet = Emulator.start(TrialMidlet.class, SUITE);
        // Starting the MIDlet leaves a TS record in its store.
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
        // 31 days in milliseconds is 2,678,400,000, beyond the int range, so 31L keeps the product
        // in long arithmetic.
        out.writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        out.writeLong(0);
        midlet.writeRecord("TS", bytes.toByteArray());

        // the phone pauses and resumes the game, which runs the checks again
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // The refusal screen's first item must be a StringItem, or the cast fails the test.
        Form form = Emulator.awaitCurrent(Form.class);
        assertEquals(midlet.getString(14), form.getTitle());
        assertEquals(midlet.getString(99), ((StringItem) form.get(0)).getText());
    }

    @Test
    public void newGameShowsTheModeChoiceAndEachModeStarts() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            // Every mode gets a fresh MIDlet, because newGame starts from the title.
            TrialMidlet midlet = Emulator.start(TrialMidlet.class, SUITE);
            newGame(midlet, mode);
            assertTrue(midlet.inGame);
        }
    }

    @Test
    public void theRightSoftKeyListsTheGameCommandsAndTheLeftOneLeadsToTheMenu() throws Exception {
        TrialMidlet midlet = Emulator.start(TrialMidlet.class, SUITE);
        GameCanvas canvas = newGame(midlet, 0);
        // SOFT2 shows the canvas's own command list, one entry per menu command; its back command
        // is sent directly and the game comes back to state 1.
        Emulator.press(ButtonName.SOFT2);
        assertSame(canvas.commandList, Emulator.awaitCurrent(List.class));
        assertEquals(canvas.menuCommands.size(), canvas.commandList.size());
        canvas.commandAction(canvas.backCommand, canvas.commandList);
        awaitState(canvas, 1);

        // From the running game SOFT1 leads to the MIDlet's menu list.
        Emulator.press(ButtonName.SOFT1);
        assertSame(midlet.menuList, Emulator.awaitCurrent(List.class));
    }

    @Test
    public void resumeReturnsToTheGameWhereItWas() throws Exception {
        TrialMidlet midlet = Emulator.start(TrialMidlet.class, SUITE);
        GameCanvas canvas = newGame(midlet, 1);
        Ship ship = canvas.playerShip;
        Emulator.press(ButtonName.SOFT1);
        List menu = Emulator.awaitCurrent(List.class);
        // While a game runs, the menu offers Resume in place of the first entry.
        assertEquals("Resume|Options|High scores|Help|About|Quit", items(menu));

        choose(menu, midlet.getString(0));
        awaitState(canvas, 1);
        assertEquals(2, canvas.mode);
        // The same Ship object proves the game was kept, not built again.
        assertSame(ship, canvas.playerShip);
    }

    @Test
    public void continueIsListedWithASavedGameAndRestoresIt() throws Exception {
        // Empty stores first, so the only saved game is the one saveState writes below with gold
        // 4321.
        TrialMidlet midlet = Emulator.startOnEmptyStores(TrialMidlet.class, SUITE);
        GameCanvas canvas = newGame(midlet, 1);
        canvas.playerShip.gold = 4321;
        canvas.saveState();

        // A second start on the file store finds the save, which adds Continue to the menu; its
        // label is string 202.
        midlet = Emulator.start(TrialMidlet.class, SUITE, "--rms", "file");
        List menu = menu();
        assertEquals("New game|Continue|Options|High scores|Help|About|Quit", items(menu));
        choose(menu, midlet.getString(202));
        // Continue restores into the MIDlet's gameCanvas, so the canvas is read again after
        // choosing.
        canvas = midlet.gameCanvas;
        awaitState(canvas, 1);
        assertEquals(2, canvas.mode);
        assertEquals(4321, canvas.playerShip.gold);
    }

    @Test
    public void soundSwitchedOffInTheOptionsStopsThePlayingSoundAndIsKept() throws Exception {
        TrialMidlet midlet = Emulator.startOnEmptyStores(TrialMidlet.class, SUITE);
        final boolean[] stopped = new boolean[1];
        // A stub Sound in the canvas's sounds records its stop(), so the test can see that
        // switching sound off stops what the canvas holds.
        midlet.gameCanvas.sounds.addElement(new Sound(new byte[0], 1) {
            public void stop() {
                stopped[0] = true;
            }
        });
        choose(menu(), midlet.getString(11));
        assertSame(midlet.optionsForm, Emulator.awaitCurrent(Form.class));
        // On empty stores both boxes start ticked; the asserts below show box 0 drives soundOn and
        // box 1 vibrationOn.
        assertTrue(midlet.optionsChoice.isSelected(0));
        assertTrue(midlet.optionsChoice.isSelected(1));
        // Unticking box 0 and sending OK directly applies the options, stops the sounds and
        // returns to the menu list.
        midlet.optionsChoice.setSelectedIndex(0, false);
        midlet.commandAction(midlet.okCommand, midlet.optionsForm);
        assertTrue("the sound is stopped", stopped[0]);
        assertFalse(midlet.soundOn);
        assertTrue(midlet.vibrationOn);
        assertSame(midlet.menuList, Emulator.awaitCurrent(List.class));

        // The restart on the file store shows that the options were written.
        midlet = Emulator.start(TrialMidlet.class, SUITE, "--rms", "file");
        assertFalse(midlet.soundOn);
        assertTrue(midlet.vibrationOn);
    }

    @Test
    public void highScoresShowTheChosenModesTableOrTheNoEntriesText() throws Exception {
        TrialMidlet midlet = Emulator.start(TrialMidlet.class, SUITE);
        // Only hs1 gets an entry, in the form rank;name;score followed by "|", so the table shown
        // first is empty and the trade scores command must move on to the filled one.
        midlet.putSetting("hs1", "1;Ann;300|", false);
        choose(menu(), midlet.getString(1));
        final Form empty = Emulator.awaitCurrent(Form.class);
        assertEquals(midlet.getString(1) + " " + midlet.getString(231), empty.getTitle());
        assertEquals(midlet.getString(296), Emulator.text(empty));

        midlet.commandAction(midlet.tradeScoresCommand, empty);
        // The wait is on the current screen changing, because the next table comes as a new Form.
        Emulator.await("table 1 shown", new Emulator.Check() {
            public boolean holds() {
                return Emulator.current() != empty;
            }
        });
        Form table = (Form) Emulator.current();
        assertEquals(midlet.getString(1) + " " + midlet.getString(232), table.getTitle());
        assertEquals("1. Ann 300\n", Emulator.text(table));
    }

    @Test
    public void helpAndAboutOpenAndBackReturnsToTheMenu() throws Exception {
        TrialMidlet midlet = Emulator.start(TrialMidlet.class, SUITE);
        choose(menu(), midlet.getString(2));
        assertEquals(midlet.getString(200), Emulator.text(Emulator.awaitCurrent(Form.class)));
        // Back is sent directly to whatever is current, and each time the menu list must come
        // back.
        midlet.commandAction(midlet.backCommand, Emulator.current());
        List menu = Emulator.awaitCurrent(List.class);

        choose(menu, midlet.getString(10));
        assertTrue(Emulator.text(Emulator.awaitCurrent(Form.class)).endsWith("Version: 1.0.0"));
        midlet.commandAction(midlet.backCommand, Emulator.current());
        assertSame(midlet.menuList, Emulator.awaitCurrent(List.class));
    }

    @Test
    public void quitSavesTheConfigAndEndsTheMidlet() throws Exception {
        TrialMidlet midlet = Emulator.startOnEmptyStores(TrialMidlet.class, SUITE);
        List menu = menu();
        // option3 is set off before quitting, so the restart can show that quit wrote it into cfg.
        midlet.option3 = false;
        choose(menu, midlet.getString(9));
        Emulator.await("the MIDlet ended", new Emulator.Check() {
            public boolean holds() {
                // The MIDlet has ended once MicroEmulator's current MIDlet is its Launcher again.
                return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
            }
        });

        midlet = Emulator.start(TrialMidlet.class, SUITE, "--rms", "file");
        // With the first two options on from empty stores and option3 off, cfg reads 110.
        assertEquals("110", midlet.getSetting("cfg"));
        assertFalse(midlet.option3);
    }

    @Test
    public void aShortNameIsRefusedAGoodOneEntersItsModesTableWhichIsSaved() throws Exception {
        final TrialMidlet midlet = Emulator.startOnEmptyStores(TrialMidlet.class, SUITE);
        title();
        midlet.putSetting("hs2", "1;Ann;300|", false);
        // finishGame runs on its own thread so the test thread stays free to fill in and confirm
        // the TextBox it shows.
        new Thread() {
            public void run() {
                midlet.finishGame(2, 500);
            }
        }.start();
        TextBox box = Emulator.awaitCurrent(TextBox.class);
        box.setString("Al");
        midlet.commandAction(midlet.confirmCommand, box);
        // A two-letter name is refused with string 23 in an Alert.
        assertEquals(midlet.getString(23), Emulator.awaitCurrent(Alert.class).getString());
        midlet.display.setCurrent(box);
        // After the box is put back, the half-second pause lets any further screen change happen
        // before the box is checked to still be current.
        Thread.sleep(500);
        assertSame("the box stays", box, Emulator.current());

        box.setString("Carla");
        midlet.commandAction(midlet.confirmCommand, box);
        Form table = Emulator.awaitCurrent(Form.class);
        assertEquals(midlet.getString(1) + " " + midlet.getString(233), table.getTitle());
        assertEquals("1. Carla 500\n", Emulator.text(table));

        // A restart on the file store shows the table was saved under hs2.
        TrialMidlet restarted = Emulator.start(TrialMidlet.class, SUITE, "--rms", "file");
        assertEquals("1;Carla;500|", restarted.getSetting("hs2"));
    }
}
