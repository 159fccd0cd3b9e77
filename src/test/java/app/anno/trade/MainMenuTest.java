/*
 * Runs the MainMenu midlet in MicroEmulator without a window and checks the menu: the intro, the
 * title commands, game select, the end key, load, settings, best scores, help and about, quit and
 * the name entry at a game's end. title, startGame and giveUp are shared with the sea and sound
 * tests. Tests that start on empty stores write to them and then restart with "--rms file" to read
 * the data back.
 */
package app.anno.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.Emulator;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.impl.ButtonName;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The MainMenu program's menu jobs, run in MicroEmulator without a window. */
public class MainMenuTest {
    /**
     * The suite name that all three test classes start the midlet with.
     */
    static final String SUITE = "MainMenu";

    static TradeScreen title(final MainMenu midlet) throws Exception {
        final TradeScreen screen = Emulator.awaitCurrent(TradeScreen.class);
        Emulator.await("title with the menu", new Emulator.Check() {
            public boolean holds() {
                // State 4 alone is not enough: the title counts as ready only once activeCommands
                // is set.
                return screen.screenState == 4 && midlet.activeCommands != null;
            }
        });
        return screen;
    }

    /** Start, then on the game select 6 moves to the game at the given position and 5 starts it; its help is closed. */
    static TradeScreen startGame(final MainMenu midlet, final int game) throws Exception {
        final TradeScreen screen = title(midlet);
        midlet.commandAction(midlet.startCommand, screen);
        // The start command switches to the game select at once, without a wait.
        assertEquals(8, screen.screenState);
        // Unlike sea, this presses 6 once for each position: 0 presses for the first game, 2 for
        // the third.
        for (int i = 0; i < game; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        Emulator.press(ButtonName.KEY_NUM5);
        Emulator.await("game " + game, new Emulator.Check() {
            public boolean holds() {
                // The third game goes to state 5, the others to state 1, each with its hint alert
                // on top, which the next line closes.
                return screen.screenState == (game == 2 ? 5 : 1) && Emulator.current() instanceof Alert;
            }
        });
        midlet.display.setCurrent(screen);
        return Emulator.awaitCurrent(TradeScreen.class);
    }

    /** The give-up command's confirmation ends the game; the name box follows. */
    static TextBox giveUp(TradeScreen screen) throws Exception {
        screen.commandAction(screen.giveUpCommand, screen);
        screen.commandAction(screen.confirmCommand, Emulator.awaitCurrent(MessageForm.class));
        return Emulator.awaitCurrent(TextBox.class);
    }

    @Test
    public void startsWithTheIntroThenShowsTheTitleWithTheMenuCommands() throws Exception {
        final MainMenu midlet = Emulator.start(MainMenu.class, SUITE);
        final TradeScreen screen = Emulator.awaitCurrent(TradeScreen.class);
        // The intro is state 13, shown before the title's state 4.
        assertEquals(13, screen.screenState);
        title(midlet);
        assertSame(screen, Emulator.current());
        // Nothing is saved, so load is left out; the screen keeps its commands in priority order.
        assertEquals(Arrays.asList(new Command[] {midlet.startCommand, midlet.scoresCommand, midlet.settingsCommand,
                midlet.helpCommand, midlet.aboutCommand, midlet.exitCommand}), Emulator.commands(screen));
        assertEquals("Start", midlet.startCommand.getLabel());
    }

    @Test
    public void startShowsTheGameSelectAndTheThirdGameStartsTheCity() throws Exception {
        MainMenu midlet = Emulator.start(MainMenu.class, SUITE);
        TradeScreen screen = startGame(midlet, 2);
        // Position 2 starts gameMode 3, just as position 1 starts gameMode 2 in the load test.
        assertEquals(3, screen.gameMode);
        assertTrue(Emulator.commands(screen).contains(screen.giveUpCommand));
    }

    @Test
    public void theEndKeyOpensTheMenuInAGameAndResumeReturnsToTheSea() throws Exception {
        final MainMenu midlet = Emulator.start(MainMenu.class, SUITE);
        final TradeScreen screen = startGame(midlet, 0);
        screen.setMenu(screen.menuCommandsF, false, true); // a port left behind: its commands go, the help stays
        screen.keyPressed(-12); // the phone's end key
        Emulator.await("menu", new Emulator.Check() {
            public boolean holds() {
                // The menu is open once the screen shows state 4 and the midlet's state is 0.
                return screen.screenState == 4 && midlet.state == 0;
            }
        });
        // Resume comes first, load stays out while a game runs, and the sea's help is off the menu.
        assertEquals(Arrays.asList(new Command[] {midlet.resumeCommand, midlet.scoresCommand, midlet.settingsCommand,
                midlet.helpCommand, midlet.aboutCommand, midlet.exitCommand}), Emulator.commands(screen));

        midlet.commandAction(midlet.resumeCommand, screen);
        assertEquals(1, screen.screenState);
        assertEquals(Arrays.asList(new Command[] {screen.helpCommand}), Emulator.commands(screen));
    }

    @Test
    public void loadIsOfferedWithASavedGameAndRestoresIt() throws Exception {
        MainMenu midlet = Emulator.startOnEmptyStores(MainMenu.class, SUITE);
        TradeScreen screen = startGame(midlet, 1);
        screen.playerShip.gold = 4321;
        // Writes the game, with its gold of 4321, to the stores that the restart below reads.
        screen.saveState();

        midlet = Emulator.start(MainMenu.class, SUITE, "--rms", "file");
        screen = title(midlet);
        // With a saved game, load sits right after the first command.
        assertSame(midlet.loadCommand, Emulator.commands(screen).get(1));
        midlet.commandAction(midlet.loadCommand, screen);
        assertEquals(2, screen.gameMode);
        assertEquals(1, screen.screenState);
        assertEquals(4321, screen.playerShip.gold);
    }

    @Test
    public void optionsApplyAtOnceAndAreReadAgainAfterAPause() throws Exception {
        MainMenu midlet = Emulator.startOnEmptyStores(MainMenu.class, SUITE);
        TradeScreen screen = title(midlet);
        midlet.commandAction(midlet.settingsCommand, screen);
        assertSame(midlet.settingsForm, Emulator.awaitCurrent(Form.class));
        // Sound and light are turned off; they are read back after a pause and a restart to check
        // that they were stored.
        midlet.optionsGroup.setSelectedFlags(new boolean[] {false, true, false});
        midlet.commandAction(midlet.okCommand, midlet.settingsForm);
        assertSame(screen, Emulator.awaitCurrent(TradeScreen.class));
        assertFalse(midlet.soundEnabled);
        assertFalse(midlet.lightEnabled);
        midlet.pauseApp();

        midlet = Emulator.start(MainMenu.class, SUITE, "--rms", "file");
        title(midlet);
        boolean[] shown = new boolean[3];
        midlet.optionsGroup.getSelectedFlags(shown);
        assertEquals("[false, true, false]", Arrays.toString(shown));
    }

    @Test
    public void bestScoresShowTheChosenTableOrTheEmptyText() throws Exception {
        MainMenu midlet = Emulator.start(MainMenu.class, SUITE);
        TradeScreen screen = title(midlet);
        // The test stores table 1 under the key "hs1"; the first table shown stays empty.
        midlet.putSetting("hs1", "2;Ann;300|Bob;200|", false);
        midlet.commandAction(midlet.scoresCommand, screen);
        final Form first = Emulator.awaitCurrent(Form.class);
        // Text 296 is what a table without entries shows.
        assertEquals(midlet.getText(296), Emulator.text(first));

        midlet.commandAction(midlet.traderScoresCommand, first);
        Emulator.await("table 1 shown", new Emulator.Check() {
            public boolean holds() {
                return Emulator.current() != first;
            }
        });
        Form second = (Form) Emulator.current();
        assertEquals(midlet.getText(1) + " " + midlet.getText(232), second.getTitle());
        // Entries are listed as numbered lines, each as name then score.
        assertEquals("1. Ann 300\n2. Bob 200\n", Emulator.text(second));
    }

    @Test
    public void helpAndAboutOpenAndBackReturnsToTheMenu() throws Exception {
        MainMenu midlet = Emulator.start(MainMenu.class, SUITE);
        TradeScreen screen = title(midlet);
        midlet.commandAction(midlet.helpCommand, screen);
        assertEquals(midlet.getText(200), Emulator.text(Emulator.awaitCurrent(Form.class)));
        midlet.commandAction(midlet.backCommand, Emulator.current());
        Emulator.awaitCurrent(TradeScreen.class);

        midlet.commandAction(midlet.aboutCommand, screen);
        assertTrue(Emulator.text(Emulator.awaitCurrent(Form.class)).endsWith("Version: 1.0.0"));
        midlet.commandAction(midlet.backCommand, Emulator.current());
        assertSame(screen, Emulator.awaitCurrent(TradeScreen.class));
        assertEquals(4, screen.screenState);
    }

    @Test
    public void quitSavesTheConfigAndEndsTheMidlet() throws Exception {
        MainMenu midlet = Emulator.startOnEmptyStores(MainMenu.class, SUITE);
        TradeScreen screen = title(midlet);
        // Cleared before quitting so the restart can show that quitting stored it.
        midlet.vibrationEnabled = false;
        midlet.commandAction(midlet.exitCommand, screen);
        // After the midlet ends, the emulator goes back to its launcher.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);

        midlet = Emulator.start(MainMenu.class, SUITE, "--rms", "file");
        assertFalse(midlet.vibrationEnabled);
    }

    @Test
    public void atTheGameEndAShortNameIsRefusedAndAGoodOneEntersItsTableAndClearsTheSavedGame() throws Exception {
        MainMenu midlet = Emulator.startOnEmptyStores(MainMenu.class, SUITE);
        TradeScreen screen = startGame(midlet, 2);
        screen.saveState();
        // Scores of 90000 and 200 in table 2 place the new score between them.
        midlet.putSetting("hs2", "2;Ann;90000|Bob;200|", false);
        int score = screen.getScore();
        TextBox box = giveUp(screen);
        box.setString("Al");
        midlet.commandAction(midlet.okNameCommand, box);
        // A two-letter name is refused with text 23, and nameResult stays 0.
        assertEquals(midlet.getText(23), Emulator.awaitCurrent(Alert.class).getString());
        assertEquals(0, midlet.nameResult);

        box.setString("Carla");
        midlet.commandAction(midlet.okNameCommand, box);
        Form table = Emulator.awaitCurrent(Form.class);
        assertEquals(midlet.getText(1) + " " + midlet.getText(233), table.getTitle());
        assertEquals("1. Ann 90000\n2. Carla " + score + "\n3. Bob 200\n", Emulator.text(table));
        // Entering a name clears the saved game "sg", so the menu stops offering load.
        assertEquals("", midlet.getSetting("sg"));
        midlet.commandAction(midlet.backCommand, table);
        assertSame(midlet.startCommand, Emulator.commands(screen).get(0));
        assertFalse(Emulator.commands(screen).contains(midlet.loadCommand));
    }

    @Test
    public void storeKeepsTheScoreInTheRecordStoreOfItsTable() throws Exception {
        MainMenu midlet = Emulator.startOnEmptyStores(MainMenu.class, SUITE);
        TradeScreen screen = startGame(midlet, 2);
        int score = screen.getScore();
        TextBox box = giveUp(screen);
        box.setString("Carla");
        midlet.commandAction(midlet.altNameCommand, box);
        Emulator.awaitCurrent(Form.class);
        // altNameCommand writes "name;score" to the record store "scoreM".
        DataInputStream record = midlet.readRecord("scoreM");
        byte[] stored = new byte[record.available()];
        record.readFully(stored);
        assertEquals("Carla;" + score, new String(stored));
    }

    @Test
    public void whenStoringFailsItsMessageStaysInFrontOfTheTable() throws Exception {
        MainMenu midlet = Emulator.start(MainMenu.class, SUITE);
        TradeScreen screen = startGame(midlet, 2);
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0; // the phone's memory is full
            }
        });
        TextBox box = giveUp(screen);
        box.setString("Carla");
        midlet.commandAction(midlet.altNameCommand, box);
        Alert message = Emulator.awaitCurrent(Alert.class);
        assertEquals(midlet.getText(124), message.getString());
        // After half a second the alert must still be current, not replaced by the table.
        Thread.sleep(500);
        assertSame(message, Emulator.current());
    }
}
