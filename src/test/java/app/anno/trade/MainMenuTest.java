package app.anno.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import game.Emulator;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void startsWithTheIntroThenShowsTheTitleWithTheMenuCommands() throws Exception {
        final MainMenu midlet = Emulator.start(MainMenu.class, "MainMenu");
        final TradeScreen screen = Emulator.awaitCurrent(TradeScreen.class);
        assertEquals(13, screen.screenState);
        Emulator.await("title with the menu", new Emulator.Check() {
            public boolean holds() {
                return screen.screenState == 4 && midlet.activeCommands != null;
            }
        });
        assertSame(screen, Emulator.current());
        // Nothing is saved, so load is left out; the screen keeps its commands in priority order.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertEquals(Arrays.asList(new Command[] {midlet.startCommand, midlet.historyCommand, midlet.settingsCommand,
                midlet.optionsCommand, midlet.helpCommand, midlet.exitCommand}), commands.invoke(screen));
        assertEquals("Start", midlet.startCommand.getLabel());
    }
}
