import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import game.Emulator;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class GameResourcesTest {
    @Test
    public void startsWithCreditsThenTitleAndLeftSoftKeyOpensTheAppMenu() throws Exception {
        final GameResources midlet = Emulator.start(GameResources.class);
        final GameCanvasScreen canvas = Emulator.awaitCurrent(GameCanvasScreen.class);
        assertEquals(13, canvas.currentScreen);
        Emulator.await("title screen", new Emulator.Check() {
            public boolean holds() {
                return canvas.currentScreen == 4;
            }
        });

        Emulator.press(ButtonName.SOFT1);
        Emulator.await("app menu open", new Emulator.Check() {
            public boolean holds() {
                return canvas.commandMenuOpen;
            }
        });
        assertEquals(Arrays.asList(new Command[] {midlet.playCommand, midlet.scoresCommand, midlet.settingsCommand,
                midlet.helpCommand, midlet.aboutCommand, midlet.quitCommand}), canvas.activeCommands);
        assertEquals("New game", midlet.playCommand.getLabel());
    }
}
