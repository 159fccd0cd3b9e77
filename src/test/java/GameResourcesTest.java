/*
 * Checks the app menu side of the game in MicroEmulator: start-up, new game and mode select,
 * resume, save and load, the sound setting, high score tables and name entry, help and about,
 * device calls and quit. title and newGame are the shared entry points for the city and sea tests,
 * and awaitScreen is their screen wait. Tests that start with startOnEmptyStores and then restart
 * with "--rms file" check that settings and saved games come back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import game.Emulator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.impl.ButtonName;

/** The GameResources program's app menu jobs, run in MicroEmulator without a window. */
public class GameResourcesTest {
    /**
     * The suite name handed to Emulator.start by every test class.
     */
    static final String SUITE = "GameResources";

    static GameCanvasScreen title(GameResources midlet) throws Exception {
        final GameCanvasScreen canvas = Emulator.awaitCurrent(GameCanvasScreen.class);
        // The game opens on the credits, screen 13, and then moves by itself to the title screen
        // 4.
        Emulator.await("title screen", new Emulator.Check() {
            public boolean holds() {
                return canvas.currentScreen == 4;
            }
        });
        return canvas;
    }

    /** Waits for the screen on the canvas; a hint alert that comes with it is closed, as its OK does. */
    static void awaitScreen(final GameCanvasScreen canvas, final int screen) throws Exception {
        // Making the canvas current again does what an alert's OK would. The check runs, sleeps
        // 300 ms and runs again, so a screen that only flashes past does not count.
        Emulator.Check shown = new Emulator.Check() {
            public boolean holds() {
                if (Emulator.current() instanceof Alert) {
                    canvas.resources.display.setCurrent(canvas);
                }
                return canvas.currentScreen == screen && Emulator.current() == canvas;
            }
        };
        Emulator.await("screen " + screen, shown);
        Thread.sleep(300);
        Emulator.await("screen " + screen, shown);
    }

    /** New game, then the mode select's fire on the mode at the given position. */
    static GameCanvasScreen newGame(GameResources midlet, int mode) throws Exception {
        GameCanvasScreen canvas = title(midlet);
        // SOFT1 opens the app menu, and KEY_NUM5 held for 400 ms fires its first entry, New game.
        // Once the mode select (screen 8) appears, the test waits and checks it is still 8, so the
        // held press has not also chosen a mode.
        Emulator.press(ButtonName.SOFT1);
        Emulator.press(ButtonName.KEY_NUM5, 400); // the first entry, new game, held a while
        awaitScreen(canvas, 8);
        Thread.sleep(300);
        assertEquals("the mode select waits for its own fire", 8, canvas.currentScreen);
        // Each KEY_NUM6 moves one mode right. Position 2 starts the city screen 5 and the others
        // the sea screen 1; gameMode is the position plus one.
        for (int i = 0; i < mode; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        Emulator.press(ButtonName.KEY_NUM5);
        awaitScreen(canvas, mode == 2 ? 5 : 1);
        return canvas;
    }

    @Test
    public void startsWithCreditsThenTitleAndTheAppMenuRunsTheChosenEntry() throws Exception {
        final GameResources midlet = Emulator.start(GameResources.class, SUITE);
        final GameCanvasScreen canvas = Emulator.awaitCurrent(GameCanvasScreen.class);
        assertEquals(13, canvas.currentScreen);
        title(midlet);

        Emulator.press(ButtonName.SOFT1);
        Emulator.await("app menu open", new Emulator.Check() {
            public boolean holds() {
                return canvas.commandMenuOpen;
            }
        });
        // The title's app menu lists six entries in this order; KEY_NUM8 then KEY_NUM5 fires the
        // second one, high scores.
        assertEquals(Arrays.asList(new Command[] {midlet.playCommand, midlet.scoresCommand, midlet.settingsCommand,
                midlet.helpCommand, midlet.aboutCommand, midlet.quitCommand}), canvas.activeCommands);
        assertEquals("New game", midlet.playCommand.getLabel());

        Emulator.press(ButtonName.KEY_NUM8);
        Emulator.press(ButtonName.KEY_NUM5);
        Form scores = Emulator.awaitCurrent(Form.class);
        assertEquals(midlet.getText(1) + " " + midlet.getText(231), scores.getTitle());
    }

    @Test
    public void newGameShowsTheModeSelectAndTheThirdModeStartsTheCity() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = newGame(midlet, 2);
        assertEquals(3, canvas.gameMode);
        assertTrue(midlet.gameStarted);
    }

    @Test
    public void resumeReturnsToTheSeaAfterTheAppMenu() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        final GameCanvasScreen canvas = newGame(midlet, 0);
        Emulator.press(ButtonName.SOFT1);
        Emulator.await("app menu open", new Emulator.Check() {
            public boolean holds() {
                // During a game the app menu opens with menuState 0, resume first and load absent.
                // Resume returns to the sea screen 1 with menuState 2.
                return canvas.commandMenuOpen && midlet().menuState == 0;
            }
        });
        assertSame(midlet.resumeCommand, canvas.activeCommands.elementAt(0));
        assertFalse(canvas.activeCommands.contains(midlet.loadCommand));

        midlet.commandAction(midlet.resumeCommand, canvas);
        assertEquals(1, canvas.currentScreen);
        assertEquals(2, midlet.menuState);
    }

    static GameResources midlet() {
        return (GameResources) MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void loadIsOfferedWithASavedGameAndRestoresTheTradeState() throws Exception {
        // Starts on empty stores, saves a trade game with money 4321 and per-town stock and
        // prices, then restarts on the file store. Load is second in the menu and restores mode 2
        // at sea with those values.
        GameResources midlet = Emulator.startOnEmptyStores(GameResources.class, SUITE);
        GameCanvasScreen canvas = newGame(midlet, 1);
        canvas.hero.cost = 4321;
        for (int i = 0; i < canvas.towns.size(); i++) {
            ((MarketSimulation) canvas.towns.elementAt(i)).stock[i] = 10 + i;
            ((MarketSimulation) canvas.towns.elementAt(i)).prices[i] = 50 + i;
        }
        canvas.saveState();

        midlet = Emulator.start(GameResources.class, SUITE, "--rms", "file");
        canvas = title(midlet);
        assertTrue(midlet.hasSavedGame);
        canvas.queueMenuCommands();
        assertSame(midlet.loadCommand, canvas.activeCommands.elementAt(1));

        midlet.commandAction(midlet.loadCommand, canvas);
        assertEquals(2, canvas.gameMode);
        assertEquals(1, canvas.currentScreen);
        assertEquals(4321, canvas.hero.cost);
        for (int i = 0; i < canvas.towns.size(); i++) {
            assertEquals(10 + i, ((MarketSimulation) canvas.towns.elementAt(i)).stock[i]);
            assertEquals(50 + i, ((MarketSimulation) canvas.towns.elementAt(i)).prices[i]);
        }
    }

    @Test
    public void theSoundChoiceTurnsSoundOffAndIsShownAfterARestart() throws Exception {
        GameResources midlet = Emulator.startOnEmptyStores(GameResources.class, SUITE);
        GameCanvasScreen canvas = title(midlet);
        // Sound 224 is the title loop. Turning sound off in the options puts it back to
        // PREFETCHED, and later effects are not played, so soundIds does not grow. After a restart
        // the options show the saved choice.
        Player titleLoop = (Player) canvas.players.elementAt(canvas.soundIds.indexOf(new Integer(224)));
        assertEquals(Player.STARTED, titleLoop.getState());
        midlet.commandAction(midlet.settingsCommand, canvas);
        assertSame(midlet.optionsForm, Emulator.awaitCurrent(Form.class));
        assertTrue(midlet.soundChoice.isSelected(0));
        midlet.soundChoice.setSelectedFlags(new boolean[] {false});
        midlet.commandAction(midlet.okCommand, midlet.optionsForm);
        assertFalse(midlet.soundEnabled);
        assertEquals("the title loop stops", Player.PREFETCHED, titleLoop.getState());
        int sounds = canvas.soundIds.size();
        canvas.playSoundEffect(228, false);
        assertEquals(sounds, canvas.soundIds.size());

        midlet = Emulator.start(GameResources.class, SUITE, "--rms", "file");
        title(midlet);
        midlet.showScreen(1);
        assertFalse(midlet.soundChoice.isSelected(0));
    }

    @Test
    public void highScoresShowTheChosenTableOrTheNoEntriesText() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = title(midlet);
        // A table setting is the entry count, then name;score pairs each ended by a bar.
        // modeOneCommand shows table hs1 in order; viewScoresCommand moves to table 0, empty in
        // this run, which shows text 296.
        midlet.putSetting("hs1", "2;Ann;300|Bob;200|", false);
        midlet.commandAction(midlet.modeOneCommand, canvas);
        Form form = Emulator.awaitCurrent(Form.class);
        assertEquals("1. Ann 300\n2. Bob 200\n", Emulator.text(form));

        final Form shown = form;
        midlet.commandAction(midlet.viewScoresCommand, form);
        Emulator.await("table 0 shown", new Emulator.Check() {
            public boolean holds() {
                return Emulator.current() != shown;
            }
        });
        assertEquals(midlet.getText(296), Emulator.text((Form) Emulator.current()));
    }

    @Test
    public void aShortNameIsRefusedAGoodOneEntersTheTableAndIsOfferedAfterARestart() throws Exception {
        final GameResources midlet = Emulator.startOnEmptyStores(GameResources.class, SUITE);
        title(midlet);
        midlet.putSetting("hs2", "2;Ann;300|Bob;200|", false);
        // finishGame runs on its own thread so the test can await and answer the name box
        // meanwhile. "Al" is refused with alert text 23 and nameResult 0. "Carla" with 250 goes
        // between 300 and 200 in mode 2's table, and the game is marked not started.
        new Thread() {
            public void run() {
                midlet.finishGame(2, 250);
            }
        }.start();
        TextBox box = Emulator.awaitCurrent(TextBox.class);
        Command ok = midlet.okNameCommand;
        box.setString("Al");
        midlet.commandAction(ok, box);
        assertEquals(midlet.getText(23), Emulator.awaitCurrent(Alert.class).getString());
        assertEquals(0, midlet.nameResult);

        box.setString("Carla");
        midlet.commandAction(ok, box);
        Form table = Emulator.awaitCurrent(Form.class);
        assertEquals(midlet.getText(1) + " " + midlet.getText(233), table.getTitle());
        assertEquals("1. Ann 300\n2. Carla 250\n3. Bob 200\n", Emulator.text(table));
        assertFalse(midlet.gameStarted);

        // After a restart on the file store, the last name given is offered again; cancel closes
        // the entry.
        final GameResources restarted = Emulator.start(GameResources.class, SUITE, "--rms", "file");
        title(restarted);
        new Thread() {
            public void run() {
                restarted.finishGame(0, 1);
            }
        }.start();
        assertEquals("Carla", Emulator.awaitCurrent(TextBox.class).getString());
        restarted.commandAction(restarted.cancelNameCommand, Emulator.current());
    }

    @Test
    public void helpAndAboutOpenAndBackReturnsToTheMenu() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = title(midlet);
        midlet.commandAction(midlet.helpCommand, canvas);
        assertEquals(midlet.getText(200), Emulator.text(Emulator.awaitCurrent(Form.class)));
        midlet.commandAction(midlet.backCommand, Emulator.current());
        Emulator.awaitCurrent(GameCanvasScreen.class);

        midlet.commandAction(midlet.aboutCommand, canvas);
        assertTrue(Emulator.text(Emulator.awaitCurrent(Form.class)).endsWith("Version: 1.0.0"));
        midlet.commandAction(midlet.backCommand, Emulator.current());
        assertSame(canvas, Emulator.awaitCurrent(GameCanvasScreen.class));
        assertEquals(4, canvas.currentScreen);
    }

    @Test
    public void vibrationAndBacklightCallsReturn() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = title(midlet);
        // With vibration on, vibrate and both backlight calls must simply return under the
        // emulator.
        midlet.vibrationEnabled = true;
        canvas.vibrate(200);
        canvas.setBacklight(false);
        canvas.setBacklight(true);
    }

    @Test
    public void quitSavesTheConfigAndEndsTheMidlet() throws Exception {
        GameResources midlet = Emulator.startOnEmptyStores(GameResources.class, SUITE);
        GameCanvasScreen canvas = title(midlet);
        // Quit hands control back to the MicroEmulator launcher. The restart on the file store
        // shows vibration off, which proves quit saved the setting.
        midlet.vibrationEnabled = false;
        midlet.commandAction(midlet.quitCommand, canvas);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);

        midlet = Emulator.start(GameResources.class, SUITE, "--rms", "file");
        assertFalse(midlet.vibrationEnabled);
    }
}
