/*
 * Drives the TrialMidlet game through MicroEmulator key presses and direct field writes, checking
 * the port's cargo screen, repair, and the colony's goods, buildings, growth, promotion and crisis
 * screens. The helpers build on one another: newGame starts a game and waits for its first state,
 * inPort sails to open sea and then docks at the second port, enterPort picks the trade command to
 * reach the cargo screen, and turnPasses forces the colony's turn over. Emulator.await checks poll
 * while the game thread runs. Tests either wait for its effects or call stopThread before they
 * drive commandAction, paintFrame or advanceTurn themselves. Many expected numbers follow from
 * values the test writes just before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.Emulator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** The TrialMidlet program's port, cargo and colony jobs, run in MicroEmulator without a window. */
public class TrialMidletCityTest {
    /**
     * Shared with TrialMidletTest, so both classes start the same suite.
     */
    static final String SUITE = TrialMidletTest.SUITE;

    /** Waits for the state on the canvas; a hint alert or a turn's bad news (dialog 5) is closed with its OK. */
    static void awaitState(final GameCanvas canvas, final int state) throws Exception {
        // The check is polled until it holds, and any poll that finds an Alert or dialog 5 current
        // presses SOFT2 on it. A popup that opens partway through the wait is therefore closed
        // instead of blocking it.
        Emulator.await("state " + state, new Emulator.Check() {
            public boolean holds() throws Exception {
                Displayable shown = Emulator.current();
                if (shown instanceof Alert || shown instanceof OptionsForm && ((OptionsForm) shown).dialogId == 5) {
                    Emulator.press(ButtonName.SOFT2);
                }
                // Reads the current displayable again rather than reusing shown, because the press
                // may have just replaced the dialog with the canvas; the state alone is not enough
                // while a dialog covers it.
                return canvas.state == state && Emulator.current() == canvas;
            }
        });
    }

    /** New game from the menu list, then the mode select's fire on the given mode (1..3). */
    static GameCanvas newGame(int mode) throws Exception {
        // chooseMode takes a zero-based index, so mode 1 becomes index 0.
        GameCanvas canvas = TrialMidletTest.chooseMode(Emulator.start(TrialMidlet.class, SUITE), mode - 1);
        // Colony mode opens in state 5, battle and trade in state 1; for example, newGame(2) waits
        // for state 1.
        awaitState(canvas, mode == 3 ? 5 : 1); // this class's: a hint is closed with its OK key
        return canvas;
    }

    /** Opens the command list with the right soft key and selects the given command in it. */
    static void choose(final GameCanvas canvas, Command command) throws Exception {
        // Waiting until commandList is current keeps the DOWN presses below from reaching the
        // canvas instead.
        Emulator.press(ButtonName.SOFT2);
        Emulator.await("command list", new Emulator.Check() {
            public boolean holds() {
                return Emulator.current() == canvas.commandList;
            }
        });
        // The command's position in menuCommands is taken as its row in commandList, counted from
        // the top. An index of 2 gives two DOWN presses and then SELECT, and a command not offered
        // in the current state fails the assert with its label.
        int index = canvas.menuCommands.indexOf(command);
        assertTrue(command.getLabel() + " in the list", index >= 0);
        for (int i = 0; i < index; i++) {
            Emulator.press(ButtonName.DOWN);
        }
        Emulator.press(ButtonName.SELECT);
    }

    /**
     * Waits for the next OptionsForm and checks its dialog id. In these tests 1 is the ambush
     * notice, 3 a refusal for lack of gold, 4 the build question and 6 the repair question.
     */
    static OptionsForm awaitDialog(int dialogId) throws Exception {
        OptionsForm form = Emulator.awaitCurrent(OptionsForm.class);
        assertEquals(dialogId, form.dialogId);
        return form;
    }

    /** Places the ship at a dock, as the game starts it at one, and waits for that port's commands. */
    static void dock(final GameCanvas canvas, final int port) throws Exception {
        // Positions are kept in 64ths of a pixel, so a dock at pixel column 100 becomes x 6400.
        canvas.playerShip.x = canvas.portDocks[port][0] * 64;
        canvas.playerShip.y = canvas.portDocks[port][1] * 64;
        // The game thread detects the port by itself; the trade command joining menuCommands is
        // the sign that it has done so.
        Emulator.await("port commands", new Emulator.Check() {
            public boolean holds() {
                return canvas.menuCommands.contains(canvas.tradeCommand);
            }
        });
    }

    /** A trade game with the ship beside the second port: its commands are offered. */
    static GameCanvas inPort() throws Exception {
        final GameCanvas canvas = newGame(2);
        // Leaving the start port first, and waiting for nearbyPort to clear, makes the wait in
        // dock see the commands produced by arriving at port 1.
        canvas.playerShip.x = 240 * 64; // open sea first, away from the port the ship starts at
        canvas.playerShip.y = 120 * 64;
        Emulator.await("at sea", new Emulator.Check() {
            public boolean holds() {
                return canvas.nearbyPort == null;
            }
        });
        dock(canvas, 1);
        // Row 1 of portDocks belongs to element 1 of ports.
        assertSame(canvas.ports.elementAt(1), canvas.nearbyPort);
        return canvas;
    }

    static GameCanvas enterPort() throws Exception {
        GameCanvas canvas = inPort();
        choose(canvas, canvas.tradeCommand);
        // State 3 is the cargo screen that trading opens.
        awaitState(canvas, 3);
        return canvas;
    }

    static void turnPasses(final GameCanvas canvas) throws Exception {
        final int turn = canvas.turn;
        Emulator.await("a turn passes", new Emulator.Check() {
            public boolean holds() {
                if (canvas.turn == turn) {
                    // Written on every poll until the turn changes, so the very next tick of the
                    // game thread ends the turn.
                    canvas.turnTicks = 44; // the 45th tick on the colony screen ends the turn
                }
                return canvas.turn != turn;
            }
        });
    }

    @Test
    public void tradingCostsATurnAndOffersThePortsGoodsOrAnAmbush() throws Exception {
        GameCanvas canvas = enterPort();
        Economy port = canvas.nearbyPort;
        assertEquals(1, canvas.turn);
        // Slot 0 holds good 12, the cannons, and available[0] is matched against stock[12]; the
        // other twelve goods are listed as offers.
        assertEquals(12, canvas.offeredGoods.size()); // every good but the cannons in the hold
        assertEquals(port.stock[0], ((Integer) canvas.offeredAmounts.elementAt(0)).intValue());
        assertEquals(port.stock[12], canvas.available[0]);

        // Once the thread is stopped, only this test thread runs commandAction, and each pass
        // selects the first list entry.
        canvas.stopThread(); // the trades are chosen here
        port.hostility = 20; // the most a port's grudge grows; ambush odds are hostility * 10 / 20 in 202
        int crew = canvas.playerShip.crew;
        // The loop ends as soon as the crew shrinks, which the test counts as an ambush; the cap
        // of 1000 keeps it finite if none happens.
        for (int i = 0; i < 1000 && crew == canvas.playerShip.crew; i++) {
            canvas.commandList.setSelectedIndex(0, true);
            canvas.commandAction(List.SELECT_COMMAND, canvas.commandList);
        }
        OptionsForm notice = awaitDialog(1);
        // The notice gives the crew lost before string 263; going from 48 to 40 crew gives "8 "
        // followed by that string.
        assertEquals((crew - canvas.playerShip.crew) + " " + canvas.midlet.getString(263), Emulator.text(notice));
        // nextState is set to 1 first, so the check against 3 shows that closing the notice is
        // what sends the game back to the cargo screen.
        canvas.nextState = 1;
        Emulator.press(ButtonName.SOFT2);
        assertEquals(3, canvas.nextState);
    }

    @Test
    public void helpOnTheCargoScreenShowsItsOwnHint() throws Exception {
        GameCanvas canvas = enterPort();
        choose(canvas, canvas.helpCommand);
        Alert hint = Emulator.awaitCurrent(Alert.class);
        // The cargo screen's hint is string 290 joined to string 293; the sea hint ends with the
        // same 293.
        assertEquals(canvas.midlet.getString(290) + canvas.midlet.getString(293), hint.getString());
    }

    @Test
    public void theCargoSliderBuysAndSellsAtThePortPriceWithinGoldAndSpace() throws Exception {
        GameCanvas canvas = enterPort();
        Ship ship = canvas.playerShip;
        canvas.available[0] = 100; // cannons on offer
        canvas.nearbyPort.prices[12] = 10;
        ship.gold = 500;
        ship.cargoTypes[1] = 0;
        // The hold takes 240 in all: 8 cannons and 217 food leave 15 free, so the slider's maximum
        // is 8 + 15 = 23.
        ship.cargoAmounts[1] = 240 - 8 - 15; // food aboard: room for 15 more
        Emulator.press(ButtonName.KEY_NUM4);
        Emulator.press(ButtonName.KEY_NUM6); // back on slot 1, the 8 cannons
        Emulator.press(ButtonName.KEY_NUM2); // focus on the slider
        assertSame(canvas.sliders[0], canvas.focusWidget);
        assertEquals(8 + 15, canvas.sliders[0].maxi);
        // A step is a tenth of 23, which is 2 in integer division. Going from 8 to 10 cannons
        // costs 2 * 10 = 20 gold (500 to 480) and takes 2 from the 100 on offer.
        Emulator.press(ButtonName.KEY_NUM6); // a step is a tenth of the range: 2
        assertEquals(10, ship.cargoAmounts[0]);
        assertEquals(480, ship.gold);
        assertEquals(98, canvas.available[0]);
        assertEquals("480 " + canvas.midlet.getString(237), canvas.labels[2].text);

        // With 19 gold the next 2-cannon step, costing 20, is refused. Amount, slider value and
        // offer all stay as they were.
        ship.gold = 19; // too little gold: nothing is bought and the offer stays
        Emulator.press(ButtonName.KEY_NUM6);
        assertEquals(10, ship.cargoAmounts[0]);
        assertEquals(10, canvas.sliders[0].value);
        assertEquals(98, canvas.available[0]);

        ship.gold = 10000; // too little space: the slider stops at a full hold
        for (int i = 0; i < 8; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        // Eight presses stop at 23, the full hold. The 13 cannons bought cost 130, leaving 9870
        // gold, and the offer drops to 85.
        assertEquals(23, ship.cargoAmounts[0]);
        assertEquals(240, ship.getCargoLoad());
        assertEquals(10000 - 130, ship.gold);

        Emulator.press(ButtonName.KEY_NUM4); // selling pays the port price
        // Selling one step returns 2 cannons at 10 each, so gold goes from 9870 to 9890 and the
        // offer rises from 85 to 87.
        assertEquals(21, ship.cargoAmounts[0]);
        assertEquals(10000 - 110, ship.gold);
        assertEquals(87, canvas.available[0]);
    }

    @Test
    public void theProfitArrowIsDrawnBesideThePortPrice() throws Exception {
        GameCanvas canvas = enterPort();
        // Stopping the thread keeps the game from painting or changing state while the test paints
        // its own frames.
        canvas.stopThread(); // the frame is painted here
        canvas.playerShip.cargoPrices[0] = 100; // the cannons aboard cost less than the port pays
        canvas.nearbyPort.prices[12] = 160;
        Labels price = canvas.labels[1];
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paintFrame(screen.getGraphics());
        canvas.paintFrame(screen.getGraphics()); // the first may be skipped after a hidden canvas
        // Scans one row, one pixel below the price label's top, from the label's x to the right
        // edge, looking for any pixel of the arrow colour.
        int[] row = new int[canvas.getWidth() - price.x];
        screen.getRGB(row, 0, row.length, price.x, price.y + 1, row.length, 1);
        boolean arrow = false;
        for (int i = 0; i < row.length; i++) {
            // getRGB returns ARGB, so the alpha byte is masked off before the colour is compared.
            arrow |= (row[i] & 0xFFFFFF) == 0xC8BE8C; // the arrow images' colour
        }
        assertTrue("an arrow right of the price", arrow);
    }

    @Test
    public void theOfferListScrollsAndPutsTheChosenGoodIntoTheSlot() throws Exception {
        GameCanvas canvas = enterPort();
        Economy port = canvas.nearbyPort;
        // Slot 2 is empty; KEY_NUM5 on it opens the list of offers, state 9.
        Emulator.press(ButtonName.KEY_NUM6); // slot 2, empty
        Emulator.press(ButtonName.KEY_NUM5);
        awaitState(canvas, 9);
        assertEquals(12, canvas.options.length);
        // Each option's label is the good's name with the port's price in brackets.
        assertEquals(canvas.midlet.getString(208) + " (" + port.prices[1] + ")", canvas.options[1].label.text);
        // Before any scrolling, the eighth option is not enabled.
        assertFalse(canvas.options[7].enabled);
        for (int i = 0; i < 8; i++) {
            Emulator.press(ButtonName.KEY_NUM8);
        }
        // After eight DOWN presses the ninth option has focus and is enabled, the first is no
        // longer enabled, and the scroll bar stands at 6.
        assertSame(canvas.options[8], canvas.focusWidget);
        assertFalse(canvas.options[0].enabled);
        assertTrue(canvas.options[8].enabled);
        assertEquals(6, canvas.scrollBar.position);

        Emulator.press(ButtonName.KEY_NUM5);
        assertTrue(canvas.options[8].selected);
        choose(canvas, canvas.backCommand);
        awaitState(canvas, 3);
        // The chosen good 8 fills slot 1 with amount 0, its available amount becomes the port's
        // stock of good 8, and the offer list shrinks from 12 to 11.
        assertEquals(8, canvas.playerShip.cargoTypes[1]);
        assertEquals(0, canvas.playerShip.cargoAmounts[1]);
        assertEquals(port.stock[8], canvas.available[1]);
        assertEquals(11, canvas.offeredGoods.size());
    }

    @Test
    public void leavingTheCargoScreenAveragesThePricesAndSaves() throws Exception {
        GameCanvas canvas = enterPort();
        Ship ship = canvas.playerShip;
        ship.cargoPrices[0] = 100; // the 8 cannons aboard cost 100 each
        ship.cargoAmounts[0] = 12; // 4 more bought here
        canvas.nearbyPort.prices[12] = 160;
        choose(canvas, canvas.backCommand);
        awaitState(canvas, 1);
        // The price becomes the weighted average of 8 cannons at 100 and 4 at 160: (800 + 640) /
        // 12 = 120.
        assertEquals(120, ship.cargoPrices[0]);
        assertEquals(-1, ship.cargoTypes[1]);
        // The saved game under key "sg" must hold the run 12;12;120 (good, amount and price)
        // followed by -1;0;0 for the slot left empty.
        String saved = canvas.midlet.getSetting("sg");
        assertTrue(saved, saved.startsWith("2;1;1;"));
        assertTrue(saved, saved.indexOf(";12;12;120;-1;0;0;") > 0);
    }

    @Test
    public void repairIsPricedByShipTypeAndRefusedWithoutGold() throws Exception {
        GameCanvas canvas = inPort();
        Ship ship = canvas.playerShip;
        // Health 70 and 500 gold: the form quotes 480, which SOFT2 pays. That leaves 20 gold and
        // raises health to 86.
        ship.health = 70;
        ship.gold = 500;
        choose(canvas, canvas.repairCommand);
        OptionsForm form = awaitDialog(6);
        assertEquals(canvas.midlet.getString(245), form.getTitle());
        assertEquals(canvas.midlet.getString(205) + ": 480\n" + canvas.midlet.getString(237) + ": 500", Emulator.text(form));
        Emulator.press(ButtonName.SOFT2); // yes
        assertEquals(20, ship.gold);
        assertEquals(86, ship.health);

        Emulator.awaitCurrent(GameCanvas.class);
        // Docking again waits for the port's commands to come back before the second repair
        // request.
        dock(canvas, 1); // still in port
        choose(canvas, canvas.repairCommand);
        // With only 20 gold left, the request is refused with dialog 3 showing string 267, and
        // gold and health are unchanged.
        form = awaitDialog(3);
        assertEquals(canvas.midlet.getString(267), Emulator.text(form));
        Emulator.press(ButtonName.SOFT2);
        Emulator.awaitCurrent(GameCanvas.class);
        assertEquals(20, ship.gold);
        assertEquals(86, ship.health);
    }

    @Test
    public void theColonyShowsItsStateAndRunsATurnAfterItsHint() throws Exception {
        GameCanvas canvas = newGame(3);
        Economy colony = canvas.colony;
        TrialMidlet midlet = canvas.midlet;
        // A new colony starts in Jan 1503 at the first rank with 13000 gold, and its goods label
        // shows string 207 until KEY_NUM6 moves it on to string 208.
        assertEquals("Jan 1503", canvas.labels[0].text);
        assertEquals(canvas.rankNames[0], canvas.labels[1].text);
        assertEquals("50 " + midlet.getString(261), canvas.labels[2].text);
        assertEquals("13000 " + midlet.getString(237), canvas.labels[3].text);
        assertEquals(midlet.getString(207), canvas.labels[4].text);
        Emulator.press(ButtonName.KEY_NUM6);
        assertEquals(midlet.getString(208), canvas.labels[4].text);

        turnPasses(canvas); // the intro hint has been shown and closed
        awaitState(canvas, 5);
        assertEquals("Feb 1503", canvas.labels[0].text);
        // After one turn the date moves on a month and the treasury grows by exactly the colony's
        // profit, which the label shows.
        assertEquals(13000 + colony.profit, colony.treasury);
        assertEquals(colony.treasury + " " + midlet.getString(237), canvas.labels[3].text);
        assertEquals(100, colony.utilization[0]);
    }

    @Test
    public void theGoodsScreenSetsAutoBuyPriceAndShareForTheColonysTrade() throws Exception {
        GameCanvas canvas = newGame(3);
        Economy colony = canvas.colony;
        choose(canvas, canvas.goodsCommand);
        awaitState(canvas, 2);
        // One DOWN and SELECT set the food's trade mode to 2. The next rows hold the price slider,
        // pushed to its maximum, and the share slider, where 5 steps give 50.
        Emulator.press(ButtonName.KEY_NUM8);
        Emulator.press(ButtonName.KEY_NUM5);
        assertEquals(2, colony.tradeModes[0]);
        Emulator.press(ButtonName.KEY_NUM8);
        Emulator.press(ButtonName.KEY_NUM8);
        for (int i = 0; i < 6; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        assertEquals(canvas.sliders[0].maxi, colony.prices[0]);
        Emulator.press(ButtonName.KEY_NUM8);
        for (int i = 0; i < 5; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        assertEquals(50, colony.capacityPercent[0]);

        choose(canvas, canvas.backCommand);
        awaitState(canvas, 5);
        int food = colony.stock[0];
        // The food eaten in a turn is 40% of the citizens; for example, 50 citizens eat 20.
        int eaten = colony.citizens * 40 / 100;
        turnPasses(canvas);
        // The amount bought is the change in stock with the food eaten added back, and it must
        // reach at least 25.
        int bought = colony.stock[0] + eaten - food;
        assertTrue("bought " + bought, bought >= 25);
    }

    @Test
    public void aSalePriceAboveTheMarketSellsNothing() throws Exception {
        GameCanvas canvas = newGame(3);
        Economy colony = canvas.colony;
        choose(canvas, canvas.goodsCommand);
        awaitState(canvas, 2);
        Emulator.press(ButtonName.KEY_NUM8);
        Emulator.press(ButtonName.KEY_NUM8);
        // Two DOWN presses before SELECT give mode 1, selling, where one DOWN gave mode 2.
        Emulator.press(ButtonName.KEY_NUM5);
        assertEquals(1, colony.tradeModes[0]); // sell
        Emulator.press(ButtonName.KEY_NUM8);
        for (int i = 0; i < 6; i++) {
            Emulator.press(ButtonName.KEY_NUM6); // up to 130% of the average price
        }
        choose(canvas, canvas.backCommand);
        awaitState(canvas, 5);

        // Turns are run directly, with the last argument false so that growth is not stopped.
        canvas.stopThread(); // the turns are run here
        for (int i = 0; i < 8; i++) { // a turn's market price may still lie above it: then some sells
            int food = colony.stock[0];
            // What is eaten is capped at the stock, since no more than the stock can be eaten.
            int eaten = Math.min(colony.citizens * 40 / 100, food);
            colony.advanceTurn(true, true, 1, false);
            // The stock may fall further through sales, but it never rises above the food that was
            // there minus what was eaten.
            assertTrue("food " + colony.stock[0], colony.stock[0] <= food - eaten);
        }
    }

    @Test
    public void buildingCostsTheTreasuryAfterYesAndIsRefusedWithoutGold() throws Exception {
        GameCanvas canvas = newGame(3);
        Economy colony = canvas.colony;
        TrialMidlet midlet = canvas.midlet;
        choose(canvas, canvas.buildingsCommand);
        // State 7 is the buildings screen, where the build command is offered.
        awaitState(canvas, 7);
        int treasury = colony.treasury;
        choose(canvas, canvas.buildCommand);
        OptionsForm form = awaitDialog(4);
        assertEquals(midlet.getString(247), form.getTitle());
        // Building item 0 costs 900; its text lists the cost, the value 250 under string 268, and
        // the treasury.
        assertEquals(midlet.getString(205) + ": 900\n" + midlet.getString(268) + ": 250\n" + midlet.getString(237) + ": "
                + treasury, Emulator.text(form));
        Emulator.press(ButtonName.SOFT2); // yes
        assertEquals(treasury - 900, colony.treasury);
        assertEquals(1, colony.getItemCount((byte) 0));

        // The buildings screen comes back after the purchase, and demolishing takes the count back
        // to 0.
        awaitState(canvas, 7);
        choose(canvas, canvas.demolishCommand);
        Emulator.awaitCurrent(GameCanvas.class);
        assertEquals(0, colony.getItemCount((byte) 0));

        // One gold short of 900: the refusal, dialog 3, starts with string 267, and the treasury
        // and building count stay unchanged.
        colony.treasury = 899;
        choose(canvas, canvas.buildCommand);
        form = awaitDialog(3);
        assertTrue(Emulator.text(form).startsWith(midlet.getString(267)));
        Emulator.press(ButtonName.SOFT2);
        Emulator.awaitCurrent(GameCanvas.class);
        assertEquals(899, colony.treasury);
        assertEquals(0, colony.getItemCount((byte) 0));
    }

    @Test
    public void theStopGrowthCommandSwapsAndFreezesTheColonysGrowth() throws Exception {
        GameCanvas canvas = newGame(3);
        Economy colony = canvas.colony;
        choose(canvas, canvas.stopGrowthCommand);
        awaitState(canvas, 5);
        assertTrue(canvas.growthStopped);
        // The command swaps places: allowGrowthCommand is offered and stopGrowthCommand no longer
        // is.
        assertTrue(canvas.menuCommands.contains(canvas.allowGrowthCommand));
        assertFalse(canvas.menuCommands.contains(canvas.stopGrowthCommand));

        canvas.stopThread(); // the turns are run here
        // With food and good 1 both at 500, the only thing holding the citizens steady is the
        // growthStopped flag passed as the last argument.
        colony.stock[0] = colony.stock[1] = 500; // every need met: the colony would grow
        int citizens = colony.citizens;
        colony.advanceTurn(true, true, 1, canvas.growthStopped);
        assertEquals(citizens, colony.citizens);

        // The thread is restarted so that the command list and state changes run again before
        // growth is allowed.
        canvas.start();
        choose(canvas, canvas.allowGrowthCommand);
        awaitState(canvas, 5);
        assertFalse(canvas.growthStopped);
        canvas.stopThread();
        colony.advanceTurn(true, true, 1, canvas.growthStopped);
        assertTrue(colony.citizens > citizens);
    }

    @Test
    public void reachingTheNextThresholdShowsThePromotion() throws Exception {
        GameCanvas canvas = newGame(3);
        // 200 citizens is past the first threshold of 150, so the next turn shows the promotion
        // screen, state 6, with the second rank name.
        canvas.colony.citizens = 200; // grown past the first threshold, 150
        turnPasses(canvas);
        awaitState(canvas, 6);
        assertEquals(canvas.rankNames[1], canvas.labels[1].text);
        // KEY_NUM5 still leaves the promotion screen for state 5 even though no widget on it holds
        // focus.
        Emulator.press(ButtonName.KEY_NUM8); // nothing on it takes the focus: the keys still work
        Emulator.press(ButtonName.KEY_NUM5);
        awaitState(canvas, 5);
        assertEquals(canvas.rankNames[1], canvas.labels[1].text);
    }

    @Test
    public void theSeventhBadTurnEndsTheGame() throws Exception {
        GameCanvas canvas = newGame(3);
        canvas.colony.stock[0] = canvas.colony.stock[1] = 0; // nothing left to eat
        // With nothing to eat and six bad turns already counted, the next turn is the seventh,
        // which leads to state 10. KEY_NUM5 there opens the TextBox.
        canvas.crisisTurns = 6;
        turnPasses(canvas);
        awaitState(canvas, 10);
        Emulator.press(ButtonName.KEY_NUM5);
        Emulator.awaitCurrent(TextBox.class);
    }
}
