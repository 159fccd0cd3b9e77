/*
 * Checks that switching sound off in the settings stops the title tune. The test reaches the MIDP
 * Player through reflection, by going through GameScreen's soundIds and players vectors and then a
 * wrapper's player field.
 */
package app.anno.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import game.Emulator;
import game.engine.GameScreen;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class MainMenuSoundTest {
    @Test
    public void switchingSoundOffStopsTheMenuTune() throws Exception {
        MainMenu midlet = Emulator.start(MainMenu.class, MainMenuTest.SUITE);
        TradeScreen screen = MainMenuTest.title(midlet);
        Player tune = player(screen, 224);
        // The title tune is playing before the settings change.
        assertEquals(Player.STARTED, tune.getState());

        midlet.commandAction(midlet.settingsCommand, screen);
        assertSame(midlet.settingsForm, Emulator.awaitCurrent(Form.class));
        midlet.optionsGroup.setSelectedIndex(0, false);
        midlet.commandAction(midlet.okCommand, midlet.settingsForm);
        // A stopped MIDP player goes back from STARTED to PREFETCHED, so this shows that the tune
        // was stopped and not closed.
        assertEquals(Player.PREFETCHED, tune.getState());
    }

    /** The MIDP player inside the Siemens player that the screen keeps for the sound id. */
    static Player player(GameScreen screen, int id) throws Exception {
        // soundIds and players are read as parallel vectors: the id's index in one picks the
        // wrapper in the other. An id that is not there gives -1, and elementAt then throws.
        Vector ids = (Vector) field(GameScreen.class, screen, "soundIds");
        Object siemens = ((Vector) field(GameScreen.class, screen, "players")).elementAt(ids.indexOf(new Integer(id)));
        return (Player) field(siemens.getClass(), siemens, "player");
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the class passed in, so the declaring
        // class must be given; setAccessible opens private fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
