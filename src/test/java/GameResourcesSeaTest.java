/*
 * Plays the game at sea in MicroEmulator: steering and land collision, the map switch, enemy
 * placement and steering, broadsides, takeover and sinking, port commands near a town, quitting,
 * game over, help and sound. sea starts a fresh MIDlet and a new game in the given mode, and keeps
 * the MIDlet in a static field for text lookups. enemyAt places a hand-made enemy Tank at a chosen
 * bearing and distance, so combat does not wait for a random spawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.Emulator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** The GameResources program at sea: sailing, map, encounters, combat, boarding, game over. */
public class GameResourcesSeaTest {
    static GameResources midlet;

    static GameCanvasScreen sea(int mode) throws Exception {
        midlet = Emulator.start(GameResources.class, GameResourcesTest.SUITE);
        return GameResourcesTest.newGame(midlet, mode);
    }

    /** An enemy of the given crew placed the given pixels off the hero, in the direction given. */
    static Tank enemyAt(GameCanvasScreen canvas, int pixels, int direction, int crew) {
        Tank hero = canvas.hero;
        // Headings run 0..255 per turn, and sineTable is scaled to 127, so index direction + 64
        // gives the cosine. Offsets are in 1/64 pixel, so the shift is table * pixels * 64 / 127.
        // y is subtracted because heading 64 points up; e.g. direction 64 and 24 pixels put the
        // enemy one 24-pixel cell above the hero.
        Tank enemy = new Tank(canvas, hero.offsetX + canvas.sineTable[(direction + 64) % 256] * pixels * 64 / 127,
                hero.offsetY - canvas.sineTable[direction] * pixels * 64 / 127, 700, 3, 50, 80, crew, 4);
        enemy.ammo = 5;
        canvas.enemy = enemy;
        return enemy;
    }

    @Test
    public void theShipTurnsWithFourAndSixSailsAndStopsAtLand() throws Exception {
        final GameCanvasScreen canvas = sea(0);
        final Tank hero = canvas.hero;
        int heading = hero.heading;
        Emulator.press(ButtonName.KEY_NUM4);
        // Headings wrap at 256, so adding 256 before the modulo keeps the difference positive. A
        // turn must be a whole number of eighths (32) and less than a half turn.
        int left = (hero.heading - heading + 256) % 256;
        assertTrue("turned left by eighths: " + left, left % 32 == 0 && left > 0 && left < 128);
        heading = hero.heading;
        Emulator.press(ButtonName.KEY_NUM6);
        int right = (heading - hero.heading + 256) % 256;
        assertTrue("turned right by eighths: " + right, right % 32 == 0 && right > 0 && right < 128);
        final int x = hero.offsetX, y = hero.offsetY;
        Emulator.await("the ship sails", new Emulator.Check() {
            public boolean holds() {
                return hero.offsetX != x || hero.offsetY != y;
            }
        });

        // heading 64 is north; the cell above (10, 6) is the island at (13..14, 5..7) of res.txt: land
        hero.offsetX = (13 * 24 + 12) * 64;
        hero.offsetY = (8 * 24 + 12) * 64;
        hero.heading = 64;
        // Forty steps north would leave the row, but cell (13, 7) is land, so the ship stays in
        // row 8.
        for (int i = 0; i < 40; i++) {
            hero.move(64, 2, null);
        }
        assertEquals(8, hero.offsetY / 64 / 24);
        assertFalse(canvas.isWalkable(13, 7, null));
    }

    @Test
    public void zeroSwitchesToTheMapAndBack() throws Exception {
        GameCanvasScreen canvas = sea(0);
        // KEY_NUM0 toggles between the sea screen 1 and the map screen 12.
        Emulator.press(ButtonName.KEY_NUM0);
        GameResourcesTest.awaitScreen(canvas, 12);
        Emulator.press(ButtonName.KEY_NUM0);
        GameResourcesTest.awaitScreen(canvas, 1);
    }

    @Test
    public void enemiesAppearOnWaterNearTheShipAndSteerThemselves() throws Exception {
        final GameCanvasScreen canvas = sea(0);
        canvas.spawnEnemy(); // as the sea does at random, a quarter of the time every 15 frames
        final Tank enemy = canvas.enemy;
        // Painting with an enemy present runs the enemy panel and arrow on a 176 x 220 image.
        canvas.paintScreen(Image.createImage(176, 220).getGraphics()); // with the enemy panel and arrow
        // The spawn must sit on a walkable cell (position divided by 64 for pixels, then by 24 for
        // cells) and about 160 pixels from the hero.
        assertTrue(canvas.isWalkable(enemy.offsetX / 64 / 24, enemy.offsetY / 64 / 24, null));
        int distance = Tank.distance(enemy.offsetX, enemy.offsetY, canvas.hero.offsetX, canvas.hero.offsetY) / 64;
        assertTrue("160 px off: " + distance, distance > 140 && distance < 180);
        final int x = enemy.offsetX, y = enemy.offsetY;
        // The wait also ends if canvas.enemy is no longer this enemy.
        Emulator.await("the enemy moves", new Emulator.Check() {
            public boolean holds() {
                return canvas.enemy != enemy || enemy.offsetX != x || enemy.offsetY != y;
            }
        });
    }

    @Test
    public void anEnemyTurnsToHeadingZeroAsToAnyOther() throws Exception {
        final GameCanvasScreen canvas = sea(0);
        canvas.hero.offsetX = (15 * 24 + 12) * 64; // open water, row 10
        canvas.hero.offsetY = (10 * 24 + 12) * 64;
        // The enemy starts one cell above the hero, heading north and under way, with target
        // heading 0.
        final Tank enemy = enemyAt(canvas, 24, 64, 40); // one row up, row 9: water to the east
        enemy.heading = 64;
        enemy.speed = 50; // under way, as move leaves it
        enemy.moved = true;
        enemy.targetHeading = 0; // east, as think may choose
        Emulator.await("the enemy turns east", new Emulator.Check() {
            public boolean holds() {
                // Heading 0 sits at the wrap, so anything within 10 of it on either side counts:
                // below 10 or above 246.
                return enemy.heading < 10 || enemy.heading > 246;
            }
        });
    }

    @Test
    public void aBroadsideHitCostsCrewAndAShipWithoutCrewIsDisabled() throws Exception {
        final GameCanvasScreen canvas = sea(0);
        // A quarter turn from the hero's heading puts the enemy abeam, 35 pixels off. The star key
        // is pressed only when no shot is in flight, so each check fires at most once per shot.
        final Tank enemy = enemyAt(canvas, 35, (canvas.hero.heading + 64) % 256, 30);
        Emulator.await("a shot from * hits", new Emulator.Check() {
            public boolean holds() throws Exception {
                if (canvas.hero.missile == null && enemy.crew == 30) {
                    Emulator.press(ButtonName.KEY_STAR);
                }
                return enemy.crew < 30;
            }
        });
        assertTrue(enemy.healthPercent < 100);

        // With one man left, the next hit leaves no crew and the ship's id becomes 0, which marks
        // it disabled. In mode 0 that offers takeover and sink but not boarding.
        enemy.crew = 1;
        canvas.hero.missile = null;
        Emulator.await("fire again", new Emulator.Check() {
            public boolean holds() throws Exception {
                if (canvas.hero.missile == null && enemy.id != 0) {
                    Emulator.press(ButtonName.KEY_STAR);
                }
                return enemy.id == 0;
            }
        });
        assertEquals("the ship's town bears a grudge", 1, ((MarketSimulation) canvas.towns.elementAt(4 - 3)).bonus);
        assertTrue(canvas.activeCommands.contains(canvas.takeoverCommand));
        assertTrue(canvas.activeCommands.contains(canvas.sinkCommand));
        assertFalse(canvas.activeCommands.contains(canvas.boardCommand));
    }

    @Test
    public void noCannonsNoShot() throws Exception {
        GameCanvasScreen canvas = sea(0);
        // With no ammo and no cannons in the cannon slot, fire returns false and leaves missile
        // null.
        canvas.hero.ammo = 0;
        canvas.hero.slotCounts[canvas.cannonSlot] = 0;
        assertFalse(canvas.hero.fire(5));
        assertEquals(null, canvas.hero.missile);
    }

    @Test
    public void takeoverLootsTheShipSwapsItAndTheTrialEndsTheGame() throws Exception {
        final GameCanvasScreen canvas = sea(0);
        Tank enemy = enemyAt(canvas, 30, 0, 20);
        // Sets up a disabled enemy of kind 5 at 40% health. setMenuCommands rebuilds the menu, so
        // takeover is offered at once.
        enemy.kind = 5;
        enemy.healthPercent = 40;
        enemy.id = 0;
        canvas.setMenuCommands();
        int money = canvas.hero.cost;
        canvas.onCommandSelected(canvas.takeoverCommand.getLabel(), canvas);
        Emulator.await("loot screen", new Emulator.Check() {
            public boolean holds() {
                return canvas.currentScreen == 11;
            }
        });
        // Takeover adds 700, the third constructor argument in enemyAt, to the money and takes on
        // the enemy's kind and health. After the loot screen 11, this suite shows the trial form,
        // text 300.
        assertEquals(money + 700, canvas.hero.cost);
        assertEquals(5, canvas.hero.kind);
        assertEquals(40, canvas.hero.healthPercent);

        Form info = Emulator.awaitCurrent(Form.class);
        assertEquals(midlet.getText(300), Emulator.text(info));
        canvas.commandAction(canvas.okCommand, info);
        assertNotNull(Emulator.awaitCurrent(TextBox.class));
    }

    @Test
    public void boardingInTradeModeOffersBoardAndSinkAndSinkingDropsTheEnemy() throws Exception {
        // In mode 1 a disabled enemy offers board instead of takeover. Sinking clears
        // canvas.enemy, which drops board from the menu.
        GameCanvasScreen canvas = sea(1);
        enemyAt(canvas, 30, 0, 20).id = 0;
        canvas.setMenuCommands();
        assertTrue(canvas.activeCommands.contains(canvas.boardCommand));
        assertFalse(canvas.activeCommands.contains(canvas.takeoverCommand));
        canvas.onCommandSelected(canvas.sinkCommand.getLabel(), canvas);
        assertEquals(null, canvas.enemy);
        assertFalse(canvas.activeCommands.contains(canvas.boardCommand));
    }

    @Test
    public void nearATownInTradeModePortAndRepairAreOffered() throws Exception {
        final GameCanvasScreen canvas = sea(1);
        // A point 35 pixels right of and 40 below the second town's sprite is near enough for both
        // port commands.
        canvas.hero.offsetX = (canvas.townSprites[1][0] + 35) * 64;
        canvas.hero.offsetY = (canvas.townSprites[1][1] + 40) * 64;
        Emulator.await("port commands", new Emulator.Check() {
            public boolean holds() {
                return canvas.activeCommands.contains(canvas.enterPortCommand)
                        && canvas.activeCommands.contains(canvas.repairCommand);
            }
        });
    }

    @Test
    public void quittingAsksFirstAndYesGoesToTheNameEntry() throws Exception {
        GameCanvasScreen canvas = sea(0);
        // Retire asks first with form text 266. No returns to the sea screen 1; yes goes to the
        // name entry TextBox.
        canvas.onCommandSelected(canvas.retireCommand.getLabel(), canvas);
        Form ask = Emulator.awaitCurrent(Form.class);
        assertEquals(midlet.getText(266), Emulator.text(ask));
        canvas.commandAction(canvas.noCommand, ask);
        GameResourcesTest.awaitScreen(canvas, 1);

        canvas.onCommandSelected(canvas.retireCommand.getLabel(), canvas);
        canvas.commandAction(canvas.yesCommand, Emulator.awaitCurrent(Form.class));
        assertNotNull(Emulator.awaitCurrent(TextBox.class));
    }

    @Test
    public void gameOverTakesTheScoreToTheModesTable() throws Exception {
        GameCanvasScreen canvas = sea(0);
        // The money, 777, becomes the score in the first mode's table once the name "Sailor" is
        // confirmed.
        canvas.hero.cost = 777;
        canvas.nextScreen = 10; // as when the ship is lost
        GameResourcesTest.awaitScreen(canvas, 10);
        Emulator.press(ButtonName.KEY_NUM5);
        TextBox name = Emulator.awaitCurrent(TextBox.class);
        name.setString("Sailor");
        midlet.commandAction(midlet.okNameCommand, name);
        Form table = Emulator.awaitCurrent(Form.class);
        assertEquals(midlet.getText(1) + " " + midlet.getText(231), table.getTitle());
        assertEquals("1. Sailor 777\n", Emulator.text(table));
    }

    @Test
    public void helpShowsTheScreensHint() throws Exception {
        GameCanvasScreen canvas = sea(0);
        canvas.onCommandSelected(canvas.helpCommand.getLabel(), canvas);
        Alert hint = Emulator.awaitCurrent(Alert.class);
        // The help alert joins text 275 with the sea screen's own hint, text 293.
        assertEquals(midlet.getText(275) + midlet.getText(293), hint.getString());
    }

    @Test
    public void aMissingSoundDoesNotSilenceAnotherThatExists() throws Exception {
        GameCanvasScreen canvas = sea(0);
        // Playing a missing sound first must not stop the fire sound's player from being made.
        // After stopPlayers the same Player starts again, and its id 228 stays in soundIds.
        canvas.playSoundEffect(231, false); // no such file
        canvas.playSoundEffect(228, false); // the fire sound, /_E4.mid
        Player fire = (Player) canvas.players.elementAt(canvas.players.size() - 1);
        assertNotNull(fire);
        canvas.stopPlayers();
        canvas.playSoundEffect(228, false);
        assertEquals(Player.STARTED, fire.getState());
        assertNotEquals(-1, canvas.soundIds.indexOf(new Integer(228)));
    }
}
