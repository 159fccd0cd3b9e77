/*
 * Exercises the sea: steering and running aground, the map, enemy spawning and steering,
 * broadsides, capture, boarding, sinking, port commands, retiring and losing the ship. sea starts
 * a fresh midlet and game and keeps the midlet in a static field for string and setting lookups.
 * choose finds a command by its label in the soft-key List and calls commandAction directly.
 * enemyAt builds an enemy and besideTheShip places it with the canvas sine table. Waits that fire
 * repeatedly place the enemy again before each new shot, so every attempt starts from the same
 * position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.Emulator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** The TrialMidlet program at sea: sailing, map, encounters, combat, boarding, port, quitting, game over. */
public class TrialMidletSeaTest {
    /**
     * Replaced by each call to sea, so a test that calls sea twice reads the second game's midlet.
     */
    static TrialMidlet midlet;

    /** New game from the menu list, then 6 to the given mode (1 battle, 2 trade) and 5. */
    static GameCanvas sea(int mode) throws Exception {
        midlet = Emulator.start(TrialMidlet.class, TrialMidletTest.SUITE);
        // newGame takes a zero-based mode index: 1 battle becomes 0 and 2 trade becomes 1.
        return TrialMidletTest.newGame(midlet, mode - 1);
    }

    /** The right soft key's command list, and the entry of the given command chosen in it. */
    static void choose(GameCanvas canvas, Command command) throws Exception {
        Emulator.press(ButtonName.SOFT2);
        List list = Emulator.awaitCurrent(List.class);
        for (int i = 0; i < list.size(); i++) {
            // Matches by label text instead of list position, and calls commandAction on the list
            // itself rather than pressing SELECT.
            if (list.getString(i).equals(command.getLabel())) {
                list.setSelectedIndex(i, true);
                canvas.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(command.getLabel() + " is not in the list");
    }

    /** An enemy with the given crew and flag, carrying one good as spawnEnemy loads it, placed beside the ship. */
    static Ship enemyAt(GameCanvas canvas, int pixels, int crew, int flag) {
        Ship enemy = new Ship(canvas, 0, 0, 700, 3, 50, 80, crew, flag);
        // The 5 cannons and the 20 units of good 3 are what the capture and boarding tests expect
        // to receive.
        enemy.cannons = 5;
        enemy.cargoTypes[0] = 3;
        enemy.cargoAmounts[0] = 20;
        canvas.enemyShip = enemy;
        return besideTheShip(canvas, enemy, pixels);
    }

    /** Moves the enemy the given pixels off the ship's side that key 7 fires at (heading + 64), bow to bow. */
    static Ship besideTheShip(GameCanvas canvas, Ship enemy, int pixels) {
        Ship ship = canvas.playerShip;
        // A full turn is 256 units, so adding 64 turns the heading a quarter of the way to the
        // firing side.
        int direction = (ship.heading + 64) % 256;
        // The entry at direction + 64 serves as the cosine for x, and y is subtracted because
        // screen y grows downward. At 40 pixels with a table entry of 127, the offset is 40 * 64 =
        // 2560, exactly 40 pixels.
        enemy.x = ship.x + canvas.sineTable[(direction + 64) % 256] * pixels * 64 / 127;
        enemy.y = ship.y - canvas.sineTable[direction] * pixels * 64 / 127;
        // Adding 128, half a turn, makes the enemy face the ship.
        enemy.heading = (ship.heading + 128) % 256;
        return enemy;
    }

    @Test
    public void theShipTurnsWithFourAndSixSailsAndStopsAtLand() throws Exception {
        final GameCanvas canvas = sea(1);
        final Ship ship = canvas.playerShip;
        int heading = ship.heading;
        Emulator.press(ButtonName.KEY_NUM4);
        // Differences are taken modulo 256. A left turn must be a whole number of eighths (32
        // units) and less than half a turn.
        int left = (ship.heading - heading + 256) % 256;
        assertTrue("turned left by eighths: " + left, left % 32 == 0 && left > 0 && left < 128);
        heading = ship.heading;
        Emulator.press(ButtonName.KEY_NUM6);
        int right = (heading - ship.heading + 256) % 256;
        assertTrue("turned right by eighths: " + right, right % 32 == 0 && right > 0 && right < 128);
        final int x = ship.x, y = ship.y;
        Emulator.await("the ship sails", new Emulator.Check() {
            public boolean holds() {
                return ship.x != x || ship.y != y;
            }
        });

        // heading 192 is south; the cell below (8, 10) is the island at (8..9, 11..12) of res.txt
        ship.x = (8 * 16 + 8) * 64;
        // A tile is 16 pixels, so adding 8 centres the ship in tile (8, 10) before converting to
        // 64ths.
        ship.y = (10 * 16 + 8) * 64;
        ship.heading = 192;
        Thread.sleep(2000);
        // After two seconds heading south into the island, the ship is still in the same tile and
        // its moved flag is false.
        assertEquals(8, ship.x / 64 / 16);
        assertEquals(10, ship.y / 64 / 16);
        assertFalse(ship.moved);
    }

    @Test
    public void zeroOpensTheMapWithTheTownsAndZeroReturns() throws Exception {
        GameCanvas canvas = sea(1);
        Emulator.press(ButtonName.KEY_NUM0);
        TrialMidletTest.awaitState(canvas, 12);
        Image map = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paintFrame(map.getGraphics());
        for (int i = 0; i < 5; i++) {
            // The map draws 3 pixels per tile from (3, 10), and each town's middle pixel must be
            // red; tile (2, 4) is checked at (10, 23).
            assertEquals("town " + i, 0xFF0000,
                    Emulator.pixel(map, 3 + canvas.portTiles[i][0] * 3 + 1, 10 + canvas.portTiles[i][1] * 3 + 1));
        }
        // KEY_NUM2 is ignored on the map, and KEY_NUM0 still takes the game back to state 1.
        Emulator.press(ButtonName.KEY_NUM2); // nothing on the map takes the focus: the keys still work
        Emulator.press(ButtonName.KEY_NUM0);
        TrialMidletTest.awaitState(canvas, 1);
    }

    @Test
    public void enemiesAppearOnWaterAndSteerThemselves() throws Exception {
        final GameCanvas canvas = sea(1);
        canvas.spawnEnemy(); // as the sea does at random, a quarter of the time every 15 frames
        final Ship enemy = canvas.enemyShip;
        assertTrue(canvas.isFreeTile(enemy.x / 64 / 16, enemy.y / 64 / 16, null));
        int distance = Ship.distance(enemy.x, enemy.y, canvas.playerShip.x, canvas.playerShip.y) / 64;
        // The spawn must land on a free tile, 105 to 125 pixels from the player.
        assertTrue("115 px off: " + distance, distance > 105 && distance < 125);
        canvas.markHostile(enemy); // as a hit on it does
        final int x = enemy.x, y = enemy.y, heading = enemy.heading;
        Emulator.await("the enemy sails and steers", new Emulator.Check() {
            public boolean holds() {
                // A new enemyShip also ends the wait, since the enemy may be gone by the time it
                // moves and turns.
                return canvas.enemyShip != enemy || (enemy.x != x || enemy.y != y) && enemy.heading != heading;
            }
        });
    }

    @Test
    public void anEnemyTurnsToHeadingZeroAsToAnyOther() throws Exception {
        GameCanvas canvas = sea(1);
        canvas.playerShip.x = 240 * 64; // open water mid-sea
        canvas.playerShip.y = 180 * 64;
        canvas.playerShip.heading = 0;
        // Both ships are placed on open water 30 pixels apart, the enemy facing north (64) and
        // under way, with east (0) as its target heading.
        Ship enemy = new Ship(canvas, 240 * 64, 150 * 64, 700, 3, 50, 80, 40, 4);
        enemy.heading = 64;
        enemy.speed = 50; // under way, as moveToward leaves it
        enemy.moved = true;
        enemy.turningTo = 0; // east, as think may choose
        canvas.enemyShip = enemy;
        Thread.sleep(2000);
        // Turning onto heading 0 must wrap around: after two seconds the heading lies within 10 of
        // 0 on either side, 0 to 9 or 247 to 255.
        assertTrue("heading " + enemy.heading, enemy.heading < 10 || enemy.heading > 246);
    }

    @Test
    public void aBroadsideFromSevenHitsAndABeatenShipsTownBearsAGrudge() throws Exception {
        final GameCanvas canvas = sea(1);
        final Ship enemy = enemyAt(canvas, 40, 40, 4);
        Emulator.await("a shot from 7 hits", new Emulator.Check() {
            public boolean holds() throws Exception {
                // Fires only when no missile of the player's is in flight and the enemy is still
                // unhit, placing the enemy again before each shot.
                if (canvas.playerShip.missile == null && enemy.crew == 40) {
                    besideTheShip(canvas, enemy, 40);
                    Emulator.press(ButtonName.KEY_NUM7);
                }
                return enemy.crew < 40;
            }
        });
        assertTrue(enemy.health < 100);

        // With a crew of 1 the next hit beats the enemy, which sets its flag to 0.
        enemy.crew = 1;
        Emulator.await("fire again", new Emulator.Check() {
            public boolean holds() throws Exception {
                if (canvas.playerShip.missile == null && enemy.flag != 0) {
                    besideTheShip(canvas, enemy, 40);
                    Emulator.press(ButtonName.KEY_NUM7);
                }
                return enemy.flag == 0;
            }
        });
        // Flag 4 maps to port index 4 - 3 = 1, whose hostility goes from 0 to 1.
        assertEquals("the ship's town bears a grudge", 1, ((Economy) canvas.ports.elementAt(4 - 3)).hostility);
        assertTrue(canvas.menuCommands.contains(canvas.captureCommand));
        assertTrue(canvas.menuCommands.contains(canvas.sinkCommand));
        // In battle mode a beaten enemy can be captured or sunk but not boarded.
        assertFalse(canvas.menuCommands.contains(canvas.boardCommand));
    }

    @Test
    public void aShotWithNoCannonsIsNotFired() throws Exception {
        final GameCanvas canvas = sea(1);
        // KEY_NUM9 then launches no missile, with no cannons either on deck or in the hold.
        canvas.playerShip.cannons = 0; // as the enemy's hits leave it, on deck and in the hold
        canvas.playerShip.cargoAmounts[canvas.cannonSlot] = 0;
        Emulator.press(ButtonName.KEY_NUM9);
        assertNull(canvas.playerShip.missile);
    }

    /** An enemy beaten beside the ship, as updateMissile leaves it. */
    static Ship beaten(GameCanvas canvas) {
        Ship enemy = enemyAt(canvas, 30, 10, 5);
        enemy.type = 4;
        enemy.health = 40;
        enemy.gold = 700;
        enemy.flag = 0;
        // Refreshes the menu so that the encounter commands for the beaten enemy are offered.
        canvas.showEncounterCommands();
        return enemy;
    }

    @Test
    public void captureInBattleTakesCrewCannonsGoldAndTheShip() throws Exception {
        final GameCanvas canvas = sea(1);
        Ship ship = canvas.playerShip;
        int crew = ship.crew, cannons = ship.cannons, gold = ship.gold;
        beaten(canvas);
        choose(canvas, canvas.captureCommand);
        TrialMidletTest.awaitState(canvas, 11);
        // Capture adds the enemy's 10 crew, 5 cannons and 700 gold, and the player takes over the
        // prize's type 4 and its health of 40.
        assertEquals(crew + 10, ship.crew);
        assertEquals(cannons + 5, ship.cannons);
        assertEquals(gold + 700, ship.gold);
        assertEquals(4, ship.type);
        assertEquals(40, ship.health);
        assertEquals("10 " + midlet.getString(238), ((Labels) canvas.widgets.elementAt(1)).text);
        assertNull(canvas.enemyShip);
        Emulator.press(ButtonName.KEY_NUM5);
        TrialMidletTest.awaitState(canvas, 1);
        // The saved game starts with the battle mode and the new ship type 4.
        assertTrue(midlet.getSetting("sg").startsWith("1;1;4;"));
    }

    @Test
    public void aSmallerCapturedShipKeepsItsHealthWithinAHundredWhenHit() throws Exception {
        final GameCanvas canvas = sea(1);
        final Ship ship = canvas.playerShip;
        // A crew of 48 is the type-3 ship's full crew, while the type-0 prize only has berths for
        // 40.
        ship.crew = 48; // type 3 full; the type-0 prize berths 40
        beaten(canvas).type = 0;
        choose(canvas, canvas.captureCommand);
        TrialMidletTest.awaitState(canvas, 11);
        Emulator.press(ButtonName.KEY_NUM5);
        TrialMidletTest.awaitState(canvas, 1);
        final Ship enemy = enemyAt(canvas, 40, 40, 4);
        Emulator.await("the enemy's broadside hits", new Emulator.Check() {
            public boolean holds() throws Exception {
                // The enemy fires again only while no shot of its own is in flight and the
                // player's health is still the prize's 40.
                if (enemy.missile == null && ship.health == 40) {
                    besideTheShip(canvas, enemy, 40);
                    enemy.launchMissile(2); // as think lets it fire
                }
                return ship.health != 40;
            }
        });
        assertTrue("health " + ship.health, ship.health <= 100);
        // Painting a frame with the smaller ship after the hit must not throw.
        canvas.paintFrame(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    @Test
    public void boardingInTradeLeadsToTheHoldWithTheEnemysGoods() throws Exception {
        final GameCanvas canvas = sea(2);
        beaten(canvas);
        // Capture is offered only in battle mode; in trade mode boarding is.
        assertFalse(canvas.menuCommands.contains(canvas.captureCommand));
        choose(canvas, canvas.boardCommand);
        TrialMidletTest.awaitState(canvas, 11);
        Emulator.press(ButtonName.KEY_NUM5);
        TrialMidletTest.awaitState(canvas, 3);
        // After the boarding screen, KEY_NUM5 opens the cargo screen, which offers the enemy's 20
        // units of good 3 first.
        assertEquals(3, ((Integer) canvas.offeredGoods.elementAt(0)).intValue());
        assertEquals(20, ((Integer) canvas.offeredAmounts.elementAt(0)).intValue());
    }

    @Test
    public void sinkingInBattleStillBoardsButInTradeDropsTheEnemy() throws Exception {
        GameCanvas canvas = sea(1);
        int gold = canvas.playerShip.gold;
        beaten(canvas);
        choose(canvas, canvas.sinkCommand);
        TrialMidletTest.awaitState(canvas, 11);
        // In battle mode sinking still leads to state 11 and adds the enemy's 700 gold.
        assertEquals(gold + 700, canvas.playerShip.gold);

        canvas = sea(2);
        beaten(canvas);
        choose(canvas, canvas.sinkCommand);
        // In trade mode sinking drops the enemy at once and removes the sink command.
        assertNull(canvas.enemyShip);
        assertFalse(canvas.menuCommands.contains(canvas.sinkCommand));
    }

    @Test
    public void nearATownInTradeEnterPortRepairAndRetireAreOffered() throws Exception {
        final GameCanvas canvas = sea(2);
        canvas.playerShip.x = canvas.portDocks[1][0] * 64; // where startMode places a ship
        canvas.playerShip.y = canvas.portDocks[1][1] * 64;
        Emulator.await("port commands", new Emulator.Check() {
            public boolean holds() {
                return canvas.menuCommands.contains(canvas.tradeCommand)
                        && canvas.menuCommands.contains(canvas.repairCommand)
                        && canvas.menuCommands.contains(canvas.quitCommand);
            }
        });
    }

    @Test
    public void retiringAsksFirstAndYesGoesToTheNameEntry() throws Exception {
        final GameCanvas canvas = sea(1);
        canvas.playerShip.x = canvas.portDocks[1][0] * 64; // where startMode places a ship
        canvas.playerShip.y = canvas.portDocks[1][1] * 64;
        Emulator.await("port commands", new Emulator.Check() {
            public boolean holds() {
                return canvas.menuCommands.contains(canvas.quitCommand);
            }
        });
        choose(canvas, canvas.quitCommand);
        OptionsForm ask = Emulator.awaitCurrent(OptionsForm.class);
        // No returns to the sea in state 1, and choosing quit again with yes opens the name entry
        // TextBox.
        canvas.commandAction(canvas.noCommand, ask);
        TrialMidletTest.awaitState(canvas, 1);

        choose(canvas, canvas.quitCommand);
        canvas.commandAction(canvas.yesCommand, Emulator.awaitCurrent(OptionsForm.class));
        assertNotNull(Emulator.awaitCurrent(TextBox.class));
    }

    @Test
    public void aShipLostToEnemyFireEndsTheGameAndFireTakesTheScoreToTheNameEntry() throws Exception {
        final GameCanvas canvas = sea(2);
        canvas.playerShip.gold = 777;
        canvas.playerShip.crew = 1;
        final Ship enemy = enemyAt(canvas, 40, 40, 4);
        Emulator.await("the enemy's broadside sinks the ship", new Emulator.Check() {
            public boolean holds() throws Exception {
                // The enemy fires again whenever it has no shot in flight and the player's ship is
                // still afloat (flag not 0); a crew of 1 lets a single hit sink it.
                if (enemy.missile == null && canvas.playerShip.flag != 0) {
                    besideTheShip(canvas, enemy, 40);
                    enemy.launchMissile(2); // as think lets it fire
                }
                return canvas.state == 10;
            }
        });
        Emulator.press(ButtonName.KEY_NUM5);
        assertNotNull(Emulator.awaitCurrent(TextBox.class));
        // Trade mode's index 1 selects the score table, and the pending score equals the 777 gold
        // set at the start.
        assertEquals(1, midlet.selectedTable);
        assertEquals(777, midlet.pendingScore);
    }

    @Test
    public void helpShowsTheSeaHint() throws Exception {
        GameCanvas canvas = sea(1);
        choose(canvas, canvas.helpCommand);
        Alert hint = Emulator.awaitCurrent(Alert.class);
        // The sea hint is string 275 joined to string 293.
        assertEquals(midlet.getString(275) + midlet.getString(293), hint.getString());
    }
}
