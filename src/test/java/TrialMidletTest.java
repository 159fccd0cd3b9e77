import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import game.Emulator;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

public class TrialMidletTest {
    @Test
    public void passesItsChecksAndAKeyOnTheTitleOpensTheMenuList() throws Exception {
        final TrialMidlet midlet = Emulator.start(TrialMidlet.class, "TrialMidlet");
        assertNotNull("the trial check stores its TS record", midlet.readRecord("TS"));
        final GameCanvas canvas = Emulator.awaitCurrent(GameCanvas.class);
        Emulator.await("title screen", new Emulator.Check() {
            public boolean holds() {
                return canvas.state == 4;
            }
        });

        Emulator.press(ButtonName.SELECT);
        List menu = Emulator.awaitCurrent(List.class);
        String[] items = new String[menu.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = menu.getString(i);
        }
        assertEquals("New game|High scores|Help|About|Quit", String.join("|", items));
    }

    @Test
    public void refusesToStartWhenTheLastStartLiesBeyondTheTrialLength() throws Exception {
        TrialMidlet midlet = Emulator.start(TrialMidlet.class, "TrialMidlet");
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
}
