/*
 * Plays the MainMenu trading game in MicroEmulator to check port trading, cargo, repair and the
 * city mode, mostly by setting TradeScreen and Ship fields directly and then pressing keys or
 * sending commands. newGame starts a mode through MainMenuTest.startGame, and inPort and docked
 * build on it to moor the ship at the third town. awaitState, monthPasses and awaitForm wait on
 * the shared display, while answerEvent closes a month's event notice that may cover the screen.
 * shows compares a label's image pixel by pixel with one the screen draws for the expected text
 * and colour. Some tests call stopGame and then run Trade.advance themselves, as advanceTurn
 * would.
 */
package app.anno.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.Emulator;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** The MainMenu program's port, cargo and city jobs, run in MicroEmulator without a window. */
public class MainMenuCityTest {
    /** Starts the suite, picks start from the title and the given mode (1..3) on the mode select. */
    static TradeScreen newGame(int mode) throws Exception {
        // startGame takes the mode's position counting from 0, hence mode - 1; mode 3 ends in
        // state 5 and the others in state 1.
        TradeScreen screen = MainMenuTest.startGame(Emulator.start(MainMenu.class, MainMenuTest.SUITE), mode - 1);
        awaitState(screen, mode == 3 ? 5 : 1);
        // The help came up while 5 was held, so its release went to the help: a first key that
        // does nothing here lets go of it, as the player's first steering or scrolling does.
        Emulator.press(ButtonName.KEY_NUM1);
        return screen;
    }

    /** Waits for the state to be shown, answering a month's event notice that covers it. */
    static void awaitState(final TradeScreen screen, final int state) throws Exception {
        // answerEvent runs inside the check, so an event notice that appears during the wait is
        // closed and cannot keep the screen from becoming current.
        Emulator.await("state " + state, new Emulator.Check() {
            public boolean holds() {
                answerEvent(screen);
                return screen.screenState == state && Emulator.current() == screen;
            }
        });
    }

    /** A trading game with the ship moored below the third town: the port commands are offered. */
    static TradeScreen inPort() throws Exception {
        final TradeScreen screen = newGame(2);
        screen.playerShip.x = 240 * 64; // open sea first, away from the port the ship may start in
        screen.playerShip.y = 150 * 64;
        // Waiting for the commands to empty at sea makes sure the port commands awaited next come
        // from the third town and not from a start port.
        Emulator.await("at sea", new Emulator.Check() {
            public boolean holds() {
                return screen.activeCommands.isEmpty();
            }
        });
        screen.playerShip.y = 40 * 64; // land lies to the north, so the ship stays put
        screen.playerShip.x = 308 * 64;
        screen.playerShip.heading = 64;
        Emulator.await("port commands", new Emulator.Check() {
            public boolean holds() {
                return screen.activeCommands.contains(screen.dockCommand);
            }
        });
        // The port that offers its commands must be trades[2], the third town.
        assertSame(screen.trades.elementAt(2), screen.targetTrade);
        return screen;
    }

    static TradeScreen docked() throws Exception {
        TradeScreen screen = inPort();
        // The dock command is sent directly; state 3 is the cargo screen with the slots and
        // sliders the later tests use.
        screen.commandAction(screen.dockCommand, screen);
        awaitState(screen, 3);
        return screen;
    }

    /** Answers a month's event notice (kind 5) with its Done, if one is shown. */
    static void answerEvent(TradeScreen screen) {
        Displayable current = Emulator.current();
        // Only kind 5 is answered, so other MessageForms, such as the kind 1 notice the docking
        // test waits for, stay up to be checked.
        if (current instanceof MessageForm && ((MessageForm) current).kind == 5) {
            screen.commandAction(screen.doneCommand, current);
        }
    }

    /** Ends the city's month on the next tick and waits for it, answering its event notice. */
    static void monthPasses(final TradeScreen screen) throws Exception {
        // Setting turnCounter to one below TURNS_PER_MONTH makes the next tick end the month; it
        // is set again on every poll until elapsedMonths moves.
        final int month = screen.elapsedMonths;
        Emulator.await("a month passes", new Emulator.Check() {
            public boolean holds() {
                if (screen.elapsedMonths == month) {
                    screen.turnCounter = TradeScreen.TURNS_PER_MONTH - 1;
                }
                return screen.elapsedMonths != month;
            }
        });
        // The second wait closes the month's event notice and ends once tickCount moves past its
        // value at the month change.
        final int tick = screen.tickCount;
        Emulator.await("the month's end", new Emulator.Check() {
            public boolean holds() {
                answerEvent(screen);
                return screen.tickCount != tick; // the next tick starts once the month is done
            }
        });
    }

    /**
     * Fails on a notice of the wrong kind with an assertion error instead of a timeout.
     */
    static MessageForm awaitForm(int kind) throws Exception {
        MessageForm form = Emulator.awaitCurrent(MessageForm.class);
        assertEquals(kind, form.kind);
        return form;
    }

    /** Whether the label shows the text in the colour: its image is the one the screen makes for them. */
    static boolean shows(TradeScreen screen, Label label, String text, int color) {
        // Draws the expected label with the screen's own makeLabel, then compares sizes first and
        // every ARGB pixel second; a size mismatch returns false before any pixels are read.
        Image expected = screen.makeLabel(text, color, true);
        int width = expected.getWidth();
        int height = expected.getHeight();
        if (label.image.getWidth() != width || label.image.getHeight() != height) {
            return false;
        }
        int[] want = new int[width * height];
        int[] have = new int[width * height];
        expected.getRGB(want, 0, width, 0, 0, width, height);
        label.image.getRGB(have, 0, width, 0, 0, width, height);
        return Arrays.equals(want, have);
    }

    @Test
    public void dockingPassesAMonthAndOffersThePortsGoodsOrARobbery() throws Exception {
        TradeScreen screen = docked();
        Trade port = screen.targetTrade;
        assertEquals(1, screen.elapsedMonths);
        assertEquals(12, screen.cargoOffers.size()); // every good but the guns in the hold
        // Offer 0 is the port's stock of good 0, while availableAmounts[0] and the price label
        // follow good 12, the guns in slot 0.
        assertEquals(port.stock[0], ((Integer) screen.offerAmounts.elementAt(0)).intValue());
        assertEquals(port.stock[12], screen.availableAmounts[0]);
        assertTrue(shows(screen, screen.labels[1], screen.midlet.getText(205) + " " + port.prices[12], 0xFFFF00));

        screen.stopGame();
        port.encounterChance = 20; // the town's grudge; theft odds are 10 in 202
        int provisions = screen.playerShip.provisions;
        // With the game stopped, docking is repeated until provisions drop; at 10 in 202, all 1000
        // tries missing has a chance of about (192/202)^1000, near e^-51. answerEvent clears any
        // month notice between tries so the next dock command reaches the screen.
        for (int i = 0; i < 1000 && provisions == screen.playerShip.provisions; i++) {
            screen.commandAction(screen.dockCommand, screen);
            answerEvent(screen);
        }
        MessageForm notice = awaitForm(1);
        // The notice text is the number of provisions lost followed by string 263.
        assertEquals((provisions - screen.playerShip.provisions) + " " + screen.midlet.getText(263), Emulator.text(notice));
        // nextState is set to 1 before Done, and Done on the notice must put it back to 3, the
        // docked state.
        screen.nextState = 1;
        screen.commandAction(screen.doneCommand, notice);
        assertEquals(3, screen.nextState);
    }

    @Test
    public void theAmountSliderBuysAndSellsAtThePortPriceWithinGoldAndSpace() throws Exception {
        TradeScreen screen = docked();
        Ship ship = screen.playerShip;
        screen.availableAmounts[0] = 100; // guns on offer
        screen.targetTrade.prices[12] = 10;
        ship.gold = 500;
        ship.cargoTypes[1] = 0;
        ship.cargoAmounts[1] = 240 - 8 - 15; // fish aboard: room for 15 more
        Emulator.press(ButtonName.KEY_NUM6);
        Emulator.press(ButtonName.KEY_NUM4); // back on slot 1, the 8 guns
        Emulator.press(ButtonName.KEY_NUM2); // focus on the slider
        assertSame(screen.sliders[0], screen.focusWidget);
        // The slider's top is what is aboard plus the free room: 8 + 15 = 23.
        assertEquals(8 + 15, screen.sliders[0].maxValue);
        Emulator.press(ButtonName.KEY_NUM6); // a step is a tenth of the range: 2
        // Two guns at 10 each: 8 becomes 10 aboard, 500 gold becomes 480, and 100 on offer becomes
        // 98.
        assertEquals(10, ship.cargoAmounts[0]);
        assertEquals(480, ship.gold);
        assertEquals(98, screen.availableAmounts[0]);
        assertTrue(shows(screen, screen.labels[2], "480 " + screen.midlet.getText(237), 0xFFFF00));

        ship.gold = 19; // too little gold: nothing is bought
        // 19 gold is below the 20 a two-gun step costs, so the slider value stays at 10 as well.
        Emulator.press(ButtonName.KEY_NUM6);
        assertEquals(10, ship.cargoAmounts[0]);
        assertEquals(10, screen.sliders[0].value);
        assertEquals(98, screen.availableAmounts[0]);
        assertEquals(19, ship.gold);

        ship.gold = 10000; // too little space: the slider stops at a full hold
        // Eight steps of 2 from 10 would pass 23, so the slider stops there: 13 guns bought for
        // 130 gold.
        for (int i = 0; i < 8; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        assertEquals(23, ship.cargoAmounts[0]);
        assertEquals(240, ship.cargoTotal());
        assertEquals(10000 - 130, ship.gold);

        Emulator.press(ButtonName.KEY_NUM4); // selling pays the port price
        // Selling one step takes 2 guns off for 2 × 10 = 20 gold and returns them to the offer:
        // 100 - 2 - 13 + 2 = 87.
        assertEquals(21, ship.cargoAmounts[0]);
        assertEquals(10000 - 110, ship.gold);
        assertEquals(87, screen.availableAmounts[0]);
    }

    @Test
    public void theGoodsListScrollsAndPutsTheChosenGoodIntoTheSlot() throws Exception {
        TradeScreen screen = docked();
        Trade port = screen.targetTrade;
        Emulator.press(ButtonName.KEY_NUM6); // slot 2, empty
        // Firing on the empty slot opens the goods list, state 9, with one toggle per good on
        // offer; only part of the list is visible at once, so moving down scrolls it.
        Emulator.press(ButtonName.KEY_NUM5);
        awaitState(screen, 9);
        assertEquals(12, screen.toggles.length);
        assertTrue(shows(screen, screen.toggles[1].label, screen.midlet.getText(208) + " (" + port.prices[1] + ")", 0xFFFFFF));
        assertFalse(screen.toggles[7].visible);
        for (int i = 0; i < 8; i++) {
            Emulator.press(ButtonName.KEY_NUM8);
        }
        assertSame(screen.toggles[8], screen.focusWidget);
        assertFalse(screen.toggles[0].visible);
        assertTrue(screen.toggles[8].visible);
        assertEquals(6, screen.scrollBar.level);

        // Ticking toggle 8 and going back puts good 8 into slot 1 with nothing aboard, offers the
        // port's stock of it, and takes it out of the offers, 12 becoming 11.
        Emulator.press(ButtonName.KEY_NUM5);
        assertTrue(screen.toggles[8].checked);
        screen.commandAction(screen.backCommand, screen);
        awaitState(screen, 3);
        assertEquals(8, screen.playerShip.cargoTypes[1]);
        assertEquals(0, screen.playerShip.cargoAmounts[1]);
        assertEquals(port.stock[8], screen.availableAmounts[1]);
        assertEquals(11, screen.cargoOffers.size());
    }

    @Test
    public void doneAveragesTheCostsSavesAndSailsOn() throws Exception {
        TradeScreen screen = docked();
        Ship ship = screen.playerShip;
        Trade port = screen.targetTrade;
        ship.cargoCosts[0] = 100; // the 8 guns aboard cost 100 each
        ship.cargoAmounts[0] = 12; // 4 more bought here
        port.prices[12] = 160;
        ship.cargoTypes[1] = 3; // a good taken on in this port
        ship.cargoAmounts[1] = 5;
        ship.cargoTypes[2] = 4; // a good all sold here
        screen.commandAction(screen.doneCommand, screen);
        awaitState(screen, 1);
        // Done averages the guns' cost by amount: (8 × 100 + 4 × 160) / 12 = 1440 / 12 = 120; a
        // good newly taken on gets the port price as its cost, and slot 2, with nothing of its
        // good aboard, is cleared to type -1.
        assertEquals(120, ship.cargoCosts[0]);
        assertEquals(port.prices[3], ship.cargoCosts[1]);
        assertEquals(-1, ship.cargoTypes[2]);
        String saved = screen.midlet.getSetting("sg");
        // The save under sg carries the hold as type;amount;cost for each slot, as 12;12;120 for
        // the guns.
        assertTrue(saved, saved.startsWith("2;1;1;"));
        assertTrue(saved, saved.indexOf(";12;12;120;3;5;" + port.prices[3] + ";-1;0;0;") > 0);
    }

    @Test
    public void doneAfterLootingAtSeaSavesTheHold() throws Exception {
        final TradeScreen screen = newGame(2);
        screen.playerShip.x = 240 * 64; // open sea, no port near
        screen.playerShip.y = 150 * 64;
        Emulator.await("at sea", new Emulator.Check() {
            public boolean holds() {
                return screen.activeCommands.isEmpty() && screen.targetTrade == null;
            }
        });
        // An enemy is spawned only when none is near; status 0 and the encounter menu let the loot
        // command be taken.
        if (screen.targetShip == null) {
            screen.spawnEnemy();
        }
        screen.targetShip.status = 0; // knocked out, as a hit does
        screen.showEncounterMenu();
        screen.commandAction(screen.lootCommand, screen);
        // Looting passes through state 11, and 5 there leads to state 3, the same cargo screen as
        // in port.
        awaitState(screen, 11);
        Emulator.press(ButtonName.KEY_NUM5);
        awaitState(screen, 3);
        Emulator.press(ButtonName.KEY_NUM6); // slot 2, empty
        Emulator.press(ButtonName.KEY_NUM5);
        awaitState(screen, 9);
        Emulator.press(ButtonName.KEY_NUM5);
        // The good is read before Back so it can be looked for in the save afterwards.
        int good = ((Integer) screen.cargoOffers.elementAt(0)).intValue();
        screen.commandAction(screen.backCommand, screen);
        awaitState(screen, 3);
        Emulator.press(ButtonName.KEY_NUM6);
        Emulator.press(ButtonName.KEY_NUM2); // the slider: taking goods from the prize costs nothing
        Emulator.press(ButtonName.KEY_NUM6);
        int taken = screen.playerShip.cargoAmounts[1];
        assertTrue(taken > 0);

        screen.commandAction(screen.doneCommand, screen);
        awaitState(screen, 1);
        String saved = screen.midlet.getSetting("sg");
        // The save must hold the looted good and the amount taken next to each other in one slot.
        assertTrue(saved, saved != null && saved.indexOf(";" + good + ";" + taken + ";") > 0);
    }

    @Test
    public void repairIsPricedByShipTypeConfirmedAndRefusedWithoutGold() throws Exception {
        TradeScreen screen = inPort();
        Ship ship = screen.playerShip;
        ship.condition = 70;
        ship.gold = 500;
        screen.commandAction(screen.repairCommand, screen);
        MessageForm form = awaitForm(6);
        assertEquals(screen.midlet.getText(245), form.getTitle());
        // type 1 pays 30 a point: 16 of the 30 points missing are affordable
        assertEquals(screen.midlet.getText(205) + ": 480\n" + screen.midlet.getText(237) + ": 500", Emulator.text(form));
        // 500 / 30 = 16 points, costing 16 × 30 = 480, so gold drops to 20 and condition rises
        // from 70 to 86.
        screen.commandAction(screen.confirmCommand, form);
        assertEquals(20, ship.gold);
        assertEquals(86, ship.condition);

        Emulator.awaitCurrent(TradeScreen.class);
        // With 20 gold not one point at 30 can be paid, so the repair gives the refusal notice and
        // changes nothing.
        screen.commandAction(screen.repairCommand, screen);
        form = awaitForm(3);
        assertEquals(screen.midlet.getText(267), Emulator.text(form));
        screen.commandAction(screen.doneCommand, form);
        assertEquals(20, ship.gold);
        assertEquals(86, ship.condition);
    }

    @Test
    public void theCityShowsItsStateAndEachMonthRunsTheEconomyAndSaves() throws Exception {
        final TradeScreen screen = newGame(3);
        MainMenu midlet = screen.midlet;
        Trade home = screen.selectedTrade;
        // A new city starts in 1503 with 13000 income; the fifth label follows the selected good,
        // which 6 moves on.
        assertTrue(shows(screen, screen.labels[0], screen.monthNames[0] + " 1503", 0xFFFFFF));
        assertTrue(shows(screen, screen.labels[1], screen.phraseParts[0], 14725120));
        assertTrue(shows(screen, screen.labels[2], "50 " + midlet.getText(261), 0xFFFFFF));
        assertTrue(shows(screen, screen.labels[3], "13000 " + midlet.getText(237), 0xFFFF00));
        assertTrue(shows(screen, screen.labels[4], midlet.getText(207), 0xFF8000));
        Emulator.press(ButtonName.KEY_NUM6);
        assertTrue(shows(screen, screen.labels[4], midlet.getText(208), 0xFF8000));

        monthPasses(screen);
        assertEquals(1, screen.elapsedMonths);
        assertTrue(shows(screen, screen.labels[0], screen.monthNames[1] + " 1503", 0xFFFFFF));
        // One month on, income is the starting 13000 plus the month's cashDelta, and the save ends
        // with the home trade's own save string.
        assertEquals(13000 + home.cashDelta, home.income);
        assertTrue(shows(screen, screen.labels[3], home.income + " " + midlet.getText(237), 0xFFFF00));
        assertEquals(100, home.satisfaction[0]);
        String saved = midlet.getSetting("sg");
        assertTrue(saved, saved.startsWith("3;5;0;" + screen.cityIndex + ";1;"));
        assertTrue(saved, saved.endsWith("|" + home.toSaveString()));
    }

    @Test
    public void theTradeSettingsActOnTheCitysTradeInTheMonthsThatFollow() throws Exception {
        TradeScreen screen = newGame(3);
        Trade home = screen.selectedTrade;
        screen.commandAction(screen.tradeCommand, screen);
        awaitState(screen, 2);
        // The price can rise to the larger of the current price and 130% of the good's average; an
        // average of 40 gives 52.
        int top = Math.max(home.prices[0], screen.averageValue(0) * 130 / 100);
        Emulator.press(ButtonName.KEY_NUM6); // 4/6 on the stock bar pick the good
        assertEquals(1, screen.selectedSlot);
        Emulator.press(ButtonName.KEY_NUM4);
        assertEquals(0, screen.selectedSlot);
        // 8 moves focus one row down: to the buy or sell choice, then two rows to the price
        // slider, then one more to the demand slider.
        Emulator.press(ButtonName.KEY_NUM8);
        Emulator.press(ButtonName.KEY_NUM5); // buy
        assertEquals(2, home.tradeModes[0]);
        Emulator.press(ButtonName.KEY_NUM8);
        Emulator.press(ButtonName.KEY_NUM8);
        // Six steps of 6 push the price to its top.
        for (int i = 0; i < 6; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        assertEquals(top, home.prices[0]);
        Emulator.press(ButtonName.KEY_NUM8);
        for (int i = 0; i < 5; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        assertEquals(50, home.demand[0]);

        screen.commandAction(screen.backCommand, screen);
        awaitState(screen, 5);
        monthPasses(screen);
        // Stock started at 100, so what is left, plus the 20 eaten, minus 100 is what the month
        // bought.
        int bought = home.stock[0] - 100 + 20; // 50 inhabitants eat 20
        assertTrue("bought " + bought, bought >= 25);
    }

    @Test
    public void aSellPriceAboveTheMarketSellsNothing() throws Exception {
        TradeScreen screen = newGame(3);
        screen.stopGame(); // the month is run here, as advanceTurn runs the city's
        Trade home = screen.selectedTrade;
        home.tradeModes[0] = 1; // sell
        home.prices[0] = 1000;
        home.stock[0] = 300;
        home.advance(true, true, 1, screen.holdGrowth);
        assertEquals(300 - 20, home.stock[0]); // only what 50 inhabitants eat
        // cashDelta still comes out positive with nothing sold.
        assertTrue("cash " + home.cashDelta, home.cashDelta > 0);
    }

    @Test
    public void buildingCostsTheGoldAfterYesIsRefusedWithoutItAndDemolishes() throws Exception {
        TradeScreen screen = newGame(3);
        MainMenu midlet = screen.midlet;
        Trade home = screen.selectedTrade;
        screen.commandAction(screen.buildingsCommand, screen);
        awaitState(screen, 7);
        screen.commandAction(screen.buildCommand, screen);
        MessageForm form = awaitForm(4);
        assertEquals(midlet.getText(247), form.getTitle());
        assertEquals(midlet.getText(205) + ": 900\n" + midlet.getText(268) + ": 250\n" + midlet.getText(237) + ": 13000",
                Emulator.text(form));
        screen.commandAction(screen.confirmCommand, form);
        // Building costs 900 of 13000, leaving 12100, and home.price((byte) 0) goes from 0 to 1;
        // demolishing sets it back to 0.
        assertEquals(12100, home.income);
        assertEquals(1, home.price((byte) 0));

        Emulator.awaitCurrent(TradeScreen.class);
        screen.commandAction(screen.demolishCommand, screen);
        assertEquals(0, home.price((byte) 0));

        // 899 is one short of the 900 cost, so the build is refused with kind 3 and neither income
        // nor the count changes.
        home.income = 899;
        screen.commandAction(screen.buildCommand, screen);
        form = awaitForm(3);
        assertTrue(Emulator.text(form).startsWith(midlet.getText(267)));
        screen.commandAction(screen.doneCommand, form);
        assertEquals(899, home.income);
        assertEquals(0, home.price((byte) 0));
    }

    @Test
    public void theGrowthSwitchHoldsTheCitysGrowthInItsMonths() throws Exception {
        TradeScreen screen = newGame(3);
        // The switch swaps which of the two growth commands is offered.
        screen.commandAction(screen.holdGrowthCommand, screen);
        assertTrue(screen.holdGrowth);
        assertTrue(screen.activeCommands.contains(screen.letGrowCommand));
        assertFalse(screen.activeCommands.contains(screen.holdGrowthCommand));

        screen.stopGame(); // the months are run here, as advanceTurn runs the city's
        Trade home = screen.selectedTrade;
        home.stock[0] = home.stock[1] = 500; // every need met: the city would grow
        // With every need met, a month under holdGrowth keeps the inhabitants at 50; once the city
        // may grow again, the next month raises them.
        home.advance(true, true, 1, screen.holdGrowth);
        assertEquals(50, home.inhabitants);

        screen.commandAction(screen.letGrowCommand, screen);
        assertFalse(screen.holdGrowth);
        assertTrue(screen.activeCommands.contains(screen.holdGrowthCommand));
        home.advance(true, true, 2, screen.holdGrowth);
        assertTrue(home.inhabitants > 50);
    }

    @Test
    public void reachingTheNextThresholdShowsThePromotion() throws Exception {
        TradeScreen screen = newGame(3);
        screen.selectedTrade.inhabitants = 200; // grown past the first threshold, 150
        monthPasses(screen);
        // State 6 shows the promotion with the new rank's phrase in white; 5 returns to the city,
        // state 5, where the same phrase takes the colour the first city screen used.
        awaitState(screen, 6);
        assertEquals(1, screen.rankIndex);
        assertTrue(shows(screen, screen.labels[1], screen.phraseParts[1], 0xFFFFFF));
        Emulator.press(ButtonName.KEY_NUM8); // nothing to focus here: the keys after it still work
        Emulator.press(ButtonName.KEY_NUM5);
        awaitState(screen, 5);
        assertTrue(shows(screen, screen.labels[1], screen.phraseParts[1], 14725120));
    }

    @Test
    public void theSeventhBadMonthEndsTheGame() throws Exception {
        TradeScreen screen = newGame(3);
        Trade home = screen.selectedTrade;
        home.stock[0] = home.stock[1] = 0; // nothing left to eat
        // With no food and stuckCounter at 6, the month's end is the seventh bad month; state 10
        // ends the game, and 5 there asks for a name.
        screen.stuckCounter = 6;
        monthPasses(screen);
        awaitState(screen, 10);
        Emulator.press(ButtonName.KEY_NUM5);
        Emulator.awaitCurrent(TextBox.class); // the name for the best scores
    }
}
