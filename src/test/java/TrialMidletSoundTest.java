import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import game.Emulator;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class TrialMidletSoundTest {
    @Test
    public void switchingSoundOffStopsTheTitleLoop() throws Exception {
        final TrialMidlet midlet = Emulator.start(TrialMidlet.class, TrialMidletTest.SUITE);
        GameCanvas canvas = TrialMidletTest.title();
        int loop = canvas.soundIds.indexOf(new Integer(224));
        assertEquals("the title loop is the packed WAV entry", new Integer(4), canvas.soundTypes.elementAt(loop));
        // The emulator's WAV player shows no state, and without an audio line none is made; a
        // Sound that records its stop takes the title loop's place.
        final boolean[] stopped = {false};
        canvas.sounds.setElementAt(new Sound(new byte[0], 1) {
            public void stop() {
                stopped[0] = true;
            }
        }, loop);

        midlet.showScreen(1);
        assertSame(midlet.optionsForm, Emulator.awaitCurrent(Form.class));
        midlet.optionsChoice.setSelectedIndex(0, false);
        midlet.commandAction(midlet.okCommand, midlet.optionsForm);
        assertTrue(stopped[0]);
    }
}
