/*
 * Drives the MainMenu midlet in the emulator into a running sea game and checks sailing, the map,
 * enemies, combat, boarding, looting, fleeing and the end of a game. Each test begins with sea,
 * which starts the midlet, passes the title and the mode select, closes the game's hint and waits
 * for state 1. After that the tests either press keys through the emulator or set TradeScreen and
 * Ship fields directly and call their methods. The static midlet set by sea is read by awaitState,
 * so sea must run before awaitState. enemyAt builds an enemy and makes it the screen's targetShip,
 * and knockedOutEnemy builds on it to open the encounter menu.
 */
package app.anno.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.Emulator;


import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** The MainMenu program at sea: sailing, map, encounters, combat, boarding, game over. */
public class MainMenuSeaTest {
    /**
     * Shared between sea and awaitState; each call to sea replaces it with a fresh midlet.
     */
    static MainMenu midlet;

    /** Start on the title's right soft key, then the mode select's fire on the given game (1..2). */
    static TradeScreen sea(int mode) throws Exception {
        // Uses the suite name kept in MainMenuTest, so all three test classes start the same
        // midlet.
        midlet = Emulator.start(MainMenu.class, MainMenuTest.SUITE);
        TradeScreen screen = MainMenuTest.title(midlet);
        Emulator.press(ButtonName.SOFT2);
        // State 8 is the mode select; key 6 moves through it and 5 picks.
        awaitState(screen, 8);
        // Mode 1 presses 6 no times and mode 2 presses it once, so the first game is mode 1.
        for (int i = 1; i < mode; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        Emulator.press(ButtonName.KEY_NUM5);
        // The alert is awaited first so that the next SOFT2 reaches the alert's OK and not the
        // canvas.
        Emulator.awaitCurrent(Alert.class); // the game's hint, closed with its OK
        Emulator.press(ButtonName.SOFT2);
        awaitState(screen, 1);
        return screen;
    }

    /** Waits for the state on the canvas; an alert on top is closed as its OK does. */
    static void awaitState(final TradeScreen screen, final int state) throws Exception {
        Emulator.await("state " + state, new Emulator.Check() {
            public boolean holds() {
                // Putting the screen back on the display closes an alert in the same way as its
                // OK; this runs on every poll, so an alert that shows up while waiting is closed
                // too.
                if (Emulator.current() instanceof Alert) {
                    midlet.display.setCurrent(screen);
                }
                // Both the state and the current displayable must match, so a state reached under
                // an alert that is still open does not count.
                return screen.screenState == state && Emulator.current() == screen;
            }
        });
    }

    /** An enemy of the given town placed the given pixels off the ship in the given direction, as spawnEnemy makes one. */
    static Ship enemyAt(TradeScreen screen, int pixels, int direction, int town) {
        Ship ship = screen.playerShip;
        // Positions are in 1/64 pixel, as the (cell * 16 + 8) * 64 sums in these tests show. The
        // table has 256 steps per turn, so the index + 64 gives the cosine. Its entries are
        // divided by 127 and multiplied by 64 to turn pixels into these units. y is subtracted
        // because screen rows grow downward, which makes direction 64 north.
        Ship enemy = new Ship(screen, ship.x + screen.sineTable[(direction + 64) % 256] * pixels * 64 / 127,
                ship.y - screen.sineTable[direction] * pixels * 64 / 127, 1000, 2, 7, 7, TradeScreen.PROVISIONS_MAX[2] / 2, town);
        // The trader test later expects this hull as the guns it gains, and the hold's 30 units of
        // goods type 4 as the first offer.
        enemy.hull = 1;
        enemy.cargoTypes[0] = 4;
        enemy.cargoAmounts[0] = 30;
        // Making it the targetShip makes it the screen's current encounter, the ship the tick
        // steers and the tests check.
        screen.targetShip = enemy;
        return enemy;
    }

    /** As a hit that leaves the enemy under 15% of its crew: Ship.collides calls showEncounterMenu. */
    static Ship knockedOutEnemy(TradeScreen screen) {
        // 30 px east of the player, belonging to town 5, whose grudge the combat test checks.
        Ship enemy = enemyAt(screen, 30, 0, 5);
        enemy.hull = 10;
        // A tenth of the type's provisions is below the 15% that counts as knocked out.
        enemy.provisions = TradeScreen.PROVISIONS_MAX[2] / 10;
        enemy.condition = 10;
        // The combat test uses status 0 together with the board command as the sign of a
        // knocked-out ship.
        enemy.status = 0;
        screen.showEncounterMenu();
        return enemy;
    }

    @Test
    public void fourAndSixTurnTheShipItSailsWithTheWindAndStopsAtLandAndAtEachEdge() throws Exception {
        final TradeScreen screen = sea(1);
        final Ship ship = screen.playerShip;
        int heading = ship.heading;
        Emulator.press(ButtonName.KEY_NUM4);
        // Adding 256 before the modulo keeps the difference positive across the wrap at 0; a left
        // turn raises the heading by a multiple of 32, an eighth of 256.
        int left = (ship.heading - heading + 256) % 256;
        assertTrue("turned left by eighths: " + left, left % 32 == 0 && left > 0 && left < 128);
        heading = ship.heading;
        Emulator.press(ButtonName.KEY_NUM6);
        // A right turn is measured the other way round, as a drop in heading.
        int right = (heading - ship.heading + 256) % 256;
        assertTrue("turned right by eighths: " + right, right % 32 == 0 && right > 0 && right < 128);
        final int x = ship.x, y = ship.y;
        Emulator.await("the ship sails", new Emulator.Check() {
            public boolean holds() {
                return ship.x != x || ship.y != y;
            }
        });

        screen.stopGame(); // the rest moves the ship as the sea's tick does, without the tick
        // Gives a tick already under way time to end, so it does not move the ship while the test
        // does.
        Thread.sleep(300);
        ship.heading = 0;
        // The second argument is the wind's strength: 0 here and 2 below, with the heading fixed,
        // so only the wind changes the speed.
        ship.move(64, 0, null);
        int calm = ship.speed;
        ship.move(64, 2, null);
        assertTrue("a stronger wind, a faster ship", ship.speed > calm);

        // heading 64 is north; the cells above (28, 6) are the land of the town at (432, 60)
        ship.x = (28 * 16 + 8) * 64;
        ship.y = (6 * 16 + 8) * 64;
        ship.heading = 64;
        // 40 steps north with a strong wind would leave row 6 if nothing stopped the ship, so the
        // row staying at 6 shows that land blocks it.
        for (int i = 0; i < 40; i++) {
            ship.move(64, 2, null);
        }
        assertEquals(6, ship.y / 64 / 16);
        assertFalse(screen.isFreeTile(28, 5, null));

        // Each row holds a heading, then the column and row where the ship comes to rest after
        // sailing from cell (15, 7) in that direction: east stops at column 28, north at row 1,
        // west at column 1 and south at row 13.
        int[][] edges = { { 0, 28, 7 }, { 64, 15, 1 }, { 128, 1, 7 }, { 192, 15, 13 } };
        for (int i = 0; i < edges.length; i++) {
            ship.x = (15 * 16 + 8) * 64;
            ship.y = (7 * 16 + 8) * 64;
            ship.heading = edges[i][0];
            // 800 steps are enough to reach the edge in every direction; the wind's direction
            // equals the heading, and its strength is 0.
            for (int j = 0; j < 800; j++) {
                ship.move(edges[i][0], 0, null);
            }
            assertEquals("column sailing " + edges[i][0], edges[i][1], ship.x / 64 / 16);
            assertEquals("row sailing " + edges[i][0], edges[i][2], ship.y / 64 / 16);
        }
    }

    @Test
    public void zeroShowsTheMapWithTheTownsAtTheirPortsAndTheShipThenZeroReturns() throws Exception {
        final TradeScreen screen = sea(1);
        final Ship ship = screen.playerShip;
        Emulator.press(ButtonName.KEY_NUM0);
        // State 12 is the map; the same key 0 closes it again below.
        awaitState(screen, 12);
        final Image map = Image.createImage(screen.getWidth(), screen.getHeight());
        // A frame drawn right after an alert is skipped, so this one is thrown away before any
        // pixel is read.
        screen.renderScene(map.getGraphics()); // a frame after an alert is skipped
        for (int i = 0; i < screen.trades.size(); i++) {
            Trade town = (Trade) screen.trades.elementAt(i);
            screen.renderScene(map.getGraphics());
            // The map draws each cell as 3 px from the origin (5, 17), and the + 1 picks the
            // middle of the block: a town at mapX 10 is read at x = 5 + 30 + 1 = 36. Towns are
            // red.
            assertEquals("town " + i, 0xFF0000, Emulator.pixel(map, 5 + town.mapX * 3 + 1, 17 + town.mapY * 3 + 1));
            ship.x = (town.mapX * 16 + 8) * 64;
            ship.y = (town.mapY * 16 + 8) * 64;
            // With the ship on a town's cell, findNearbyPort returns that town's faction.
            assertEquals("the port of town " + i, town.faction, screen.findNearbyPort(town.mapX, town.mapY));
        }
        ship.x = (12 * 16 + 8) * 64;
        ship.y = (8 * 16 + 8) * 64;
        // The ship's marker blinks, so the test keeps drawing until a frame shows it white at (42,
        // 42).
        Emulator.await("the ship blinks at (12, 8)", new Emulator.Check() {
            public boolean holds() {
                screen.renderScene(map.getGraphics());
                return Emulator.pixel(map, 5 + 12 * 3 + 1, 17 + 8 * 3 + 1) == 0xFFFFFF;
            }
        });
        Emulator.press(ButtonName.KEY_NUM0);
        awaitState(screen, 1);
    }

    @Test
    public void enemiesAppearOnWaterNearTheShipWithTheirArrowAndSteerThemselves() throws Exception {
        final TradeScreen screen = sea(1);
        // Calling spawnEnemy directly avoids waiting on the random chance.
        screen.spawnEnemy(); // as the sea does at random, a quarter of the time every 15 ticks
        final Ship enemy = screen.targetShip;
        assertTrue(screen.isFreeTile(enemy.x / 64 / 16, enemy.y / 64 / 16, null));
        // Dividing by 64 turns units into pixels; the spawn distance is about 75 px.
        int distance = Ship.distance(enemy.x, enemy.y, screen.playerShip.x, screen.playerShip.y) / 64;
        assertTrue("75 px off: " + distance, distance > 70 && distance < 80);

        // the edge arrow points at the enemy: here from the bottom edge
        enemy.x = screen.playerShip.x;
        enemy.y = screen.playerShip.y + 75 * 64;
        Image sea = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.renderScene(sea.getGraphics());
        // The arrow sits just above the HUD bar, one pixel clear of it, and (width - 5) / 2
        // centres a 5-px icon. Pixel (2, 2) of icon 3 is compared with the frame.
        int arrowY = screen.getHeight() - screen.hudBarImage.getHeight() - screen.statusIcons[3].getHeight() - 1;
        assertEquals(Emulator.pixel(screen.statusIcons[3], 2, 2),
                Emulator.pixel(sea, (screen.getWidth() - 5) / 2 + 2, arrowY + 2));

        final int x = enemy.x, y = enemy.y, heading = enemy.heading;
        Emulator.await("the enemy moves", new Emulator.Check() {
            public boolean holds() {
                // A targetShip that is replaced or dropped also counts as the tick having acted on
                // the enemy.
                return screen.targetShip != enemy || enemy.x != x || enemy.y != y || enemy.heading != heading;
            }
        });
    }

    @Test
    public void anEnemyTurnsToHeadingZeroAsToAnyOther() throws Exception {
        final TradeScreen screen = sea(1);
        screen.playerShip.x = (15 * 16 + 8) * 64; // open water, row 8
        screen.playerShip.y = (8 * 16 + 8) * 64;
        final Ship enemy = enemyAt(screen, 32, 64, 5); // two rows up, row 6: water to the east
        enemy.heading = 64;
        // Without speed and canMove the enemy would not turn, so the test sets what move leaves
        // behind.
        enemy.speed = 7; // under way, as move leaves it
        enemy.canMove = true;
        enemy.targetHeading = 0; // east, as attack may choose
        Emulator.await("the enemy turns east", new Emulator.Check() {
            public boolean holds() {
                // Heading 0 is the same as 256, so the wait accepts up to 10 steps either side of
                // it rather than an exact 0.
                return enemy.heading < 10 || enemy.heading > 246;
            }
        });
    }

    @Test
    public void sevenFiresTheLeftBroadsideHitsCostCrewAndAKnockedOutShipsTownBearsTheGrudge() throws Exception {
        final TradeScreen screen = sea(1);
        final Ship ship = screen.playerShip;
        // Heading + 64 is a quarter turn left of the ship, the side that key 7 fires at.
        final Ship enemy = enemyAt(screen, 30, (ship.heading + 64) % 256, 5);
        final int crew = enemy.provisions;
        Emulator.Check hit = new Emulator.Check() {
            public boolean holds() throws Exception {
                // The test fires again only when no shot is in flight (chaser is null) and no hit
                // has landed yet. Before each shot it puts the enemy back 30 px to the left,
                // because both ships keep moving. Index heading + 128 gives the cosine of heading
                // + 64, the same sum that enemyAt uses.
                if (ship.chaser == null && enemy.provisions == crew) {
                    enemy.x = ship.x + screen.sineTable[(ship.heading + 128) % 256] * 30 * 64 / 127;
                    enemy.y = ship.y - screen.sineTable[(ship.heading + 64) % 256] * 30 * 64 / 127;
                    Emulator.press(ButtonName.KEY_NUM7);
                }
                return enemy.provisions < crew;
            }
        };
        Emulator.await("a shot from 7 hits", hit);
        assertTrue(enemy.condition < 100);
        assertTrue(enemy.alarmed);

        // One over the 15% line, so the next hit drops the enemy under it: with a maximum of 200
        // the value is 30 + 1 = 31.
        final int low = TradeScreen.PROVISIONS_MAX[enemy.type] * 15 / 100 + 1;
        enemy.provisions = low;
        Emulator.await("the next hit knocks it out", new Emulator.Check() {
            public boolean holds() throws Exception {
                if (ship.chaser == null && enemy.provisions == low) {
                    enemy.x = ship.x + screen.sineTable[(ship.heading + 128) % 256] * 30 * 64 / 127;
                    enemy.y = ship.y - screen.sineTable[(ship.heading + 64) % 256] * 30 * 64 / 127;
                    Emulator.press(ButtonName.KEY_NUM7);
                }
                return enemy.status == 0 && Emulator.commands(screen).contains(screen.boardCommand);
            }
        });
        for (int i = 0; i < screen.trades.size(); i++) {
            Trade town = (Trade) screen.trades.elementAt(i);
            // Only the town of the knocked-out ship, 5, gets an encounterChance of 1; every other
            // town stays at 0.
            assertEquals("grudge of town " + town.faction, town.faction == 5 ? 1 : 0, town.encounterChance);
        }
        assertTrue(Emulator.commands(screen).contains(screen.fleeCommand));
        // In mode 1 a knocked-out ship can be boarded or left, but not looted.
        assertFalse(Emulator.commands(screen).contains(screen.lootCommand));
        assertEquals(midlet.getText(278) + midlet.getText(293), screen.alert.getString());
    }

    @Test
    public void withoutCannonsNineFiresNothing() throws Exception {
        TradeScreen screen = sea(1);
        // With the cargo slot emptied and hull set to 0, key 9 has nothing to fire, so no shot
        // (chaser) appears.
        screen.playerShip.cargoAmounts[screen.cargoSlot] = 0;
        screen.playerShip.hull = 0;
        Emulator.press(ButtonName.KEY_NUM9);
        assertNull(screen.playerShip.chaser);
    }

    @Test
    public void aPirateSeizesTheShipThatGaveUpWithItsGoldCrewAndCannons() throws Exception {
        TradeScreen screen = sea(1);
        Ship ship = screen.playerShip;
        Ship enemy = knockedOutEnemy(screen);
        assertFalse(Emulator.commands(screen).contains(screen.lootCommand));
        ship.provisions = 10;
        // room is what the ship's hull can still take, so the gain from the prize is capped: with
        // a maximum of 20, a hull of 15 and a prize hull of 10, the result is 20.
        int gold = ship.gold, hull = ship.hull, room = TradeScreen.HULL_MAX[ship.type] - hull;
        screen.commandAction(screen.boardCommand, screen);
        // State 11 shows the result of the boarding; 5 closes it and drops the enemy.
        awaitState(screen, 11);
        assertEquals(gold + enemy.gold, ship.gold);
        assertEquals(10 + enemy.provisions, ship.provisions);
        assertEquals(hull + Math.min(room, enemy.hull), ship.hull);
        // Boarding takes the prize's type and condition for the player's ship.
        assertEquals(enemy.type, ship.type);
        assertEquals(enemy.condition, ship.condition);
        Emulator.press(ButtonName.KEY_NUM5);
        awaitState(screen, 1);
        assertNull(screen.targetShip);
    }

    @Test
    public void aSmallerSeizedShipKeepsItsConditionWithinAHundredWhenHit() throws Exception {
        TradeScreen screen = sea(1);
        final Ship ship = screen.playerShip;
        // Full provisions for type 3 are more than the type-0 prize holds (40), which tests the
        // step down to a smaller ship.
        ship.provisions = TradeScreen.PROVISIONS_MAX[3]; // type 3 full; the type-0 prize holds 40
        knockedOutEnemy(screen).type = 0;
        screen.commandAction(screen.boardCommand, screen);
        awaitState(screen, 11);
        Emulator.press(ButtonName.KEY_NUM5);
        awaitState(screen, 1);
        // 8 px south, direction 192; tryAction(2) fires at once, as at the end of the enemy's turn
        // towards the ship.
        enemyAt(screen, 8, 192, 5).tryAction(2); // 8 px south, as its turn towards the ship ends
        Emulator.await("the enemy's broadside hits", new Emulator.Check() {
            public boolean holds() {
                // The seized ship took the prize's condition of 10, which knockedOutEnemy set, so
                // any other value means the broadside has landed.
                return ship.condition != 10;
            }
        });
        assertTrue("condition " + ship.condition, ship.condition <= 100);
        // Drawing a frame must not throw with the condition the hit left.
        screen.renderScene(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics());
    }

    @Test
    public void aTraderPlundersTheShipThatGaveUpAndFindsItsGoodsInTheHold() throws Exception {
        TradeScreen screen = sea(2);
        Ship ship = screen.playerShip;
        Ship enemy = knockedOutEnemy(screen);
        // In mode 2 a knocked-out ship can be looted but not boarded.
        assertFalse(Emulator.commands(screen).contains(screen.boardCommand));
        int gold = ship.gold, cannons = ship.cargoAmounts[screen.cargoSlot];
        // The 54 guns stand for what a port had left; the loot must clear them so the ship's goods
        // are offered instead.
        screen.availableAmounts = new int[] { 54, 0, 0, 0, 0, 0 }; // the guns a port had left, as a dock leaves them
        screen.commandAction(screen.lootCommand, screen);
        awaitState(screen, 11);
        assertEquals(gold + enemy.gold, ship.gold);
        // The enemy's hull goes into the player's cargo slot as guns.
        assertEquals(cannons + enemy.hull, ship.cargoAmounts[screen.cargoSlot]);
        Emulator.press(ButtonName.KEY_NUM5);
        // After looting, 5 leads to state 3, which offers the enemy's hold: goods type 4, 30
        // units.
        awaitState(screen, 3);
        assertEquals(new Integer(4), screen.cargoOffers.elementAt(0));
        assertEquals(new Integer(30), screen.offerAmounts.elementAt(0));
        assertEquals("no guns on offer from a ship without them", 0, screen.availableAmounts[screen.cargoSlot]);
    }

    @Test
    public void sailingAwayLeavesTheEnemyBehind() throws Exception {
        TradeScreen screen = sea(2);
        knockedOutEnemy(screen);
        screen.commandAction(screen.fleeCommand, screen);
        // Fleeing drops the encounter at once, with no wait, and removes its command.
        assertNull(screen.targetShip);
        assertFalse(Emulator.commands(screen).contains(screen.fleeCommand));
        assertEquals(1, screen.screenState);
        // The hint after fleeing in mode 2 is the same text that help shows at sea in mode 2.
        assertEquals(midlet.getText(276) + midlet.getText(293), screen.alert.getString());
    }

    @Test
    public void aShipThatGaveUpLeftBehindTakesItsCommandsAndHintAlong() throws Exception {
        final TradeScreen screen = sea(1);
        Ship enemy = knockedOutEnemy(screen);
        // 90 px east is past the 85 px at which the tick drops an encounter.
        enemy.x = screen.playerShip.x + 90 * 64;
        Emulator.await("the encounter is dropped beyond 85 px", new Emulator.Check() {
            public boolean holds() {
                return screen.targetShip == null;
            }
        });
        assertFalse(Emulator.commands(screen).contains(screen.boardCommand));
        assertEquals(midlet.getText(275) + midlet.getText(293), screen.alert.getString());
    }

    @Test
    public void nearAPortTheTraderCanDockAndRepair() throws Exception {
        final TradeScreen screen = sea(2);
        // where the game starts a ship at the second town: inside its port
        screen.playerShip.x = screen.cityBlockSizes[1][0] * 64;
        screen.playerShip.y = screen.cityBlockSizes[1][1] * 64;
        Emulator.await("port commands", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.commands(screen).contains(screen.dockCommand)
                        && Emulator.commands(screen).contains(screen.repairCommand);
            }
        });
    }

    @Test
    public void giveUpAsksFirstAndYesEndsTheGameAtTheNameEntry() throws Exception {
        final TradeScreen screen = sea(1);
        screen.playerShip.x = screen.cityBlockSizes[1][0] * 64;
        screen.playerShip.y = screen.cityBlockSizes[1][1] * 64;
        Emulator.await("give up in port", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.commands(screen).contains(screen.giveUpCommand);
            }
        });
        screen.commandAction(screen.giveUpCommand, screen);
        MessageForm ask = Emulator.awaitCurrent(MessageForm.class);
        assertEquals(midlet.getText(266), Emulator.text(ask));
        // Cancel on the question returns to the sea with the game still running; the second
        // give-up confirms and reaches the name box.
        screen.commandAction(screen.cancelCommand, ask);
        awaitState(screen, 1);

        screen.commandAction(screen.giveUpCommand, screen);
        screen.commandAction(screen.confirmCommand, Emulator.awaitCurrent(MessageForm.class));
        assertNotNull(Emulator.awaitCurrent(TextBox.class));
    }

    @Test
    public void aShipKnockedOutEndsTheGameAndFireHandsItsGoldToTheNameEntry() throws Exception {
        TradeScreen screen = sea(1);
        Ship ship = screen.playerShip;
        // One over the 15% line, so the enemy's next hit knocks the player's ship out.
        ship.provisions = TradeScreen.PROVISIONS_MAX[ship.type] * 15 / 100 + 1;
        Ship enemy = enemyAt(screen, 8, 192, 5); // 8 px south, its left broadside facing north
        enemy.hull = 12;
        enemy.tryAction(2); // as its turn towards the ship ends
        // State 10 follows the player's knock-out, and 5 there opens the name entry.
        awaitState(screen, 10);
        Emulator.press(ButtonName.KEY_NUM5);
        assertNotNull(Emulator.awaitCurrent(TextBox.class));
        // The final gold is handed to the name entry through slot 0 and slotItem.
        assertEquals(0, midlet.slot);
        assertEquals(ship.gold, midlet.slotItem);
    }

    @Test
    public void helpShowsTheHintOfTheSea() throws Exception {
        TradeScreen screen = sea(2);
        screen.commandAction(screen.helpCommand, screen);
        Alert hint = Emulator.awaitCurrent(Alert.class);
        assertEquals(midlet.getText(276) + midlet.getText(293), hint.getString());
    }
}
