/*
 * Drives the port, cargo and city screens through MicroEmulator key presses and direct calls, then
 * checks the hero's money and hold and the towns' stock and prices. The helpers build state in
 * order: inPort sails the hero to the second town's port, and enterPort then fires the port
 * command and waits for the cargo screen 3. The other tests start from a new city game instead.
 * The screen and trial waits also answer the monthly bad-news notice, so it never blocks them.
 * Some tests stop the game thread and call tick or onCommandSelected themselves, so months run
 * only when the test asks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.Emulator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** The GameResources program's port, cargo and city jobs, run in MicroEmulator without a window. */
public class GameResourcesCityTest {
    /**
     * Shares the suite name with GameResourcesTest, so both classes start the same MIDlet suite.
     */
    static final String SUITE = GameResourcesTest.SUITE;

    /** Opens the canvas's command menu with the right soft key and fires the given entry. */
    static void choose(final GameCanvasScreen canvas, Command command) throws Exception {
        // The entry list is read only once the canvas reports the menu open, so indexOf sees the
        // commands the menu actually shows.
        Emulator.press(ButtonName.SOFT2);
        Emulator.await("command menu open", new Emulator.Check() {
            public boolean holds() {
                return canvas.commandMenuOpen;
            }
        });
        // The menu cursor starts on the first entry. Each KEY_NUM8 moves one entry down and
        // KEY_NUM5 fires, so a command at index 2 costs two 8s and then one 5. A command missing
        // from activeCommands fails with its label and the whole list.
        int index = canvas.activeCommands.indexOf(command);
        assertTrue(command.getLabel() + " in " + canvas.activeCommands, index >= 0);
        for (int i = 0; i < index; i++) {
            Emulator.press(ButtonName.KEY_NUM8);
        }
        Emulator.press(ButtonName.KEY_NUM5);
    }

    /** Answers a month's bad-news notice (index 5) with its OK, and returns what is shown then. */
    static Displayable answerNotice(GameCanvasScreen canvas) {
        // Form index 5 is the monthly bad-news notice. Firing returnCommand on it, as its OK
        // would, gives the canvas back, so screen waits are not stuck behind it. Any other display
        // is left as it is.
        Displayable current = Emulator.current();
        if (current instanceof IndexedForm && ((IndexedForm) current).index == 5) {
            canvas.commandAction(canvas.returnCommand, current);
        }
        return Emulator.current();
    }

    /**
     * Unlike GameResourcesTest.awaitScreen, this wait does not close alerts. It holds once no
     * notice is up, the canvas is current and its screen number matches.
     */
    static void awaitScreen(final GameCanvasScreen canvas, final int screen) throws Exception {
        Emulator.await("screen " + screen, new Emulator.Check() {
            public boolean holds() {
                return answerNotice(canvas) == canvas && canvas.currentScreen == screen;
            }
        });
    }

    /**
     * Waits for any IndexedForm and fails if its index differs, e.g. 6 for the repair quote or 3
     * for the refusal when money is short.
     */
    static IndexedForm awaitForm(int index) throws Exception {
        IndexedForm form = Emulator.awaitCurrent(IndexedForm.class);
        assertEquals(index, form.index);
        return form;
    }

    /** A trade game with the ship at the second town's port: the port commands are offered. */
    static GameCanvasScreen inPort(GameResources midlet) throws Exception {
        final GameCanvasScreen canvas = GameResourcesTest.newGame(midlet, 1);
        canvas.hero.offsetX = 360 * 64; // open sea first, away from the port the ship starts in
        canvas.hero.offsetY = 240 * 64;
        // Waiting until enterPortCommand is gone shows the canvas has taken in the sea position.
        // The port commands seen next therefore come from arriving at the second town.
        Emulator.await("at sea", new Emulator.Check() {
            public boolean holds() {
                return !canvas.activeCommands.contains(canvas.enterPortCommand);
            }
        });
        // Offsets are kept in 1/64 of a pixel (the sea tests divide by 64 for pixels and again by
        // 24 for cells), so the port's pixel position is scaled by 64.
        canvas.hero.offsetX = canvas.townPorts[1][0] * 64;
        canvas.hero.offsetY = canvas.townPorts[1][1] * 64;
        Emulator.await("port commands", new Emulator.Check() {
            public boolean holds() {
                return canvas.activeCommands.contains(canvas.enterPortCommand);
            }
        });
        // Arriving makes the second town the target whose prices and stock the port screens use.
        assertSame(canvas.towns.elementAt(1), canvas.targetUnit);
        return canvas;
    }

    static GameCanvasScreen enterPort(GameResources midlet) throws Exception {
        GameCanvasScreen canvas = inPort(midlet);
        // Entering the port passes a month and opens the cargo screen, numbered 3.
        choose(canvas, canvas.enterPortCommand);
        awaitScreen(canvas, 3);
        return canvas;
    }

    /** Waits for the trial's end form (300). */
    static Form trialForm(final GameCanvasScreen canvas) throws Exception {
        // The trial's end shows infoDisplay. Answering the bad-news notice on the way lets it
        // through, and the form carries text 300.
        Emulator.await("trial form", new Emulator.Check() {
            public boolean holds() {
                return canvas.infoDisplay != null && answerNotice(canvas) == canvas.infoDisplay;
            }
        });
        return canvas.infoDisplay;
    }

    static void monthPasses(final GameCanvasScreen canvas) throws Exception {
        // Each time the check runs before dayCounter changes, it forces the month's last frame, so
        // the test need not wait 45 real frames.
        final int month = canvas.dayCounter;
        Emulator.await("a month passes", new Emulator.Check() {
            public boolean holds() {
                if (canvas.dayCounter == month) {
                    canvas.turnCounter = 44; // the 45th frame on the city screen ends the month
                }
                return canvas.dayCounter != month;
            }
        });
    }

    @Test
    public void enteringPortPassesAMonthAndOffersTheTownsGoodsOrARobbery() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = enterPort(midlet);
        MarketSimulation town = (MarketSimulation) canvas.towns.elementAt(1);
        // A new trade game starts at month 0; entering the port made it 1.
        assertEquals(1, canvas.dayCounter);
        assertEquals(12, canvas.offeredGoods.size()); // every good but the cannons in the hold
        // offeredCounts follows offeredGoods in order, so entry 0 is the town's stock of good 0.
        // unitCounts[0] belongs to cargo slot 0, which holds the cannons, good 12.
        assertEquals(town.stock[0], ((Integer) canvas.offeredCounts.elementAt(0)).intValue());
        assertEquals(town.stock[12], canvas.unitCounts[0]);

        // With the thread stopped, onCommandSelected runs the port entry right here, and each call
        // rolls the robbery again. Up to 1000 tries are made until the crew shrinks, which marks a
        // robbery.
        canvas.stopThread();
        town.bonus = 20; // the town's grudge; robbery odds are bonus * 10 / 20 in 202
        int crew = canvas.hero.crew;
        Displayable notice = null;
        for (int i = 0; i < 1000 && notice == null; i++) {
            canvas.onCommandSelected(canvas.enterPortCommand.getLabel(), canvas);
            if (crew != canvas.hero.crew) {
                notice = Emulator.awaitCurrent(IndexedForm.class);
            }
        }
        // Notice 1 reports the men lost; e.g. 5 lost gives "5 " followed by text 263.
        assertEquals(1, ((IndexedForm) notice).index);
        assertEquals((crew - canvas.hero.crew) + " " + midlet.getText(263), Emulator.text((Form) notice));
        // nextScreen is set to 1 first, so the OK's move on to the cargo screen 3 can be seen.
        canvas.nextScreen = 1;
        canvas.commandAction(canvas.returnCommand, notice);
        assertEquals(3, canvas.nextScreen);
    }

    @Test
    public void theCargoSliderBuysAndSellsAtThePortPriceWithinMoneyAndSpace() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = enterPort(midlet);
        canvas.unitCounts[0] = 100; // cannons on offer
        canvas.targetUnit.prices[12] = 10;
        canvas.hero.cost = 500;
        canvas.hero.slotKinds[1] = 0;
        canvas.hero.slotCounts[1] = 240 - 8 - 15; // food aboard: room for 15 more
        // The 4 then 6 come back to the cannons' slot after the setup. The slider's maximum is
        // then what is aboard plus the free room: 8 + 15 = 23.
        Emulator.press(ButtonName.KEY_NUM4);
        Emulator.press(ButtonName.KEY_NUM6); // back on slot 1, the 8 cannons
        Emulator.press(ButtonName.KEY_NUM2); // focus on the slider
        assertSame(canvas.sliderWidgets[0], canvas.focusedWidget);
        assertEquals(8 + 15, canvas.sliderWidgets[0].maxValue);
        Emulator.press(ButtonName.KEY_NUM6); // a step is a tenth of the range: 2
        // Two bought at 10 each: money 500 - 20 = 480, the port's count 100 - 2 = 98, and the
        // money label follows.
        assertEquals(10, canvas.hero.slotCounts[0]);
        assertEquals(480, canvas.hero.cost);
        assertEquals(98, canvas.unitCounts[0]);
        assertEquals("480 " + midlet.getText(237), canvas.labels[2].text);

        canvas.hero.cost = 19; // too little money: nothing is bought
        Emulator.press(ButtonName.KEY_NUM6);
        // With 19, the step of 2 costing 20 is refused whole, so hold, slider and port count stay
        // as they were.
        assertEquals(10, canvas.hero.slotCounts[0]);
        assertEquals(10, canvas.sliderWidgets[0].value);
        assertEquals(98, canvas.unitCounts[0]);

        canvas.hero.cost = 10000; // too little space: the slider stops at a full hold
        // From 10, steps of 2 reach 22 after six presses and then stop at the maximum 23; the last
        // presses change nothing. The 13 bought at 10 cost 130, and 23 cannons plus 217 food fill
        // the 240 hold.
        for (int i = 0; i < 8; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        assertEquals(23, canvas.hero.slotCounts[0]);
        assertEquals(240, canvas.hero.cargoLoad());
        assertEquals(10000 - 130, canvas.hero.cost);

        Emulator.press(ButtonName.KEY_NUM4); // selling pays the port price
        // Two sold at the same price 10 give back 20, and the port's count goes from 100 - 15 = 85
        // to 87.
        assertEquals(21, canvas.hero.slotCounts[0]);
        assertEquals(10000 - 110, canvas.hero.cost);
        assertEquals(87, canvas.unitCounts[0]);
    }

    @Test
    public void theGoodsListScrollsAndPutsTheChosenGoodIntoTheSlot() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = enterPort(midlet);
        Emulator.press(ButtonName.KEY_NUM6); // slot 2, empty
        // Fire on an empty slot opens the goods list, screen 9. It has one toggle per good the
        // town offers, each labelled with the good's text and the town's price in brackets.
        Emulator.press(ButtonName.KEY_NUM5);
        awaitScreen(canvas, 9);
        MarketSimulation town = canvas.targetUnit;
        assertEquals(12, canvas.toggleWidgets.length);
        assertEquals(midlet.getText(208) + " (" + town.prices[1] + ")", canvas.toggleWidgets[1].label.text);
        // enabled follows the scrolled window. At first entry 7 is outside it; once focus reaches
        // entry 8 the list has scrolled (scrollbar at 5), so entry 0 is out and entry 8 is in.
        assertFalse(canvas.toggleWidgets[7].enabled);
        for (int i = 0; i < 8; i++) {
            Emulator.press(ButtonName.KEY_NUM8);
        }
        assertSame(canvas.toggleWidgets[8], canvas.focusedWidget);
        assertFalse(canvas.toggleWidgets[0].enabled);
        assertTrue(canvas.toggleWidgets[8].enabled);
        assertEquals(5, canvas.scrollbar.value);

        // Fire checks the focused good, and okCommand puts good 8 into slot 1 with none aboard.
        // The cargo screen then offers the town's stock of good 8, and offeredGoods drops from 12
        // to 11.
        Emulator.press(ButtonName.KEY_NUM5);
        assertTrue(canvas.toggleWidgets[8].checked);
        choose(canvas, canvas.okCommand);
        awaitScreen(canvas, 3);
        assertEquals(8, canvas.hero.slotKinds[1]);
        assertEquals(0, canvas.hero.slotCounts[1]);
        assertEquals(town.stock[8], canvas.unitCounts[1]);
        assertEquals(11, canvas.offeredGoods.size());
    }

    @Test
    public void leavingTheCargoScreenAveragesCostsSavesAndEndsTheTrialGame() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = enterPort(midlet);
        // Average cost: 8 cannons at 100 plus 4 at the port price 160 make 1440, and 1440 over 12
        // is 120 each.
        canvas.hero.slotCosts[0] = 100; // the 8 cannons aboard cost 100 each
        canvas.hero.slotCounts[0] = 12; // 4 more bought here
        canvas.targetUnit.prices[12] = 160;
        // okCommand leaves the cargo screen. The empty slot 1 is cleared to kind -1, the game
        // returns to the sea screen 1, and it saves under the sg setting, whose text holds the
        // count 12 and the cost 120.
        choose(canvas, canvas.okCommand);
        Form trial = trialForm(canvas);
        assertEquals(120, canvas.hero.slotCosts[0]);
        assertEquals(-1, canvas.hero.slotKinds[1]);
        assertEquals(1, canvas.currentScreen);
        assertTrue(midlet.getSetting("sg").startsWith("2;1;1;"));
        assertTrue(midlet.getSetting("sg").indexOf(";12;12;120;") > 0);

        // In this suite the trial then ends the game, and the form's OK leads to the name entry
        // TextBox.
        assertEquals(midlet.getText(300), Emulator.text(trial));
        canvas.commandAction(canvas.okCommand, trial);
        Emulator.awaitCurrent(TextBox.class);
    }

    @Test
    public void repairIsPricedByShipKindAndRefusedWithoutMoney() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = inPort(midlet);
        // With health 70 and money 500, quote form 6 asks 480. Yes takes the 480, leaving 20, and
        // raises health to 86.
        canvas.hero.healthPercent = 70;
        canvas.hero.cost = 500;
        choose(canvas, canvas.repairCommand);
        IndexedForm form = awaitForm(6);
        assertEquals(midlet.getText(205) + ": 480\n" + midlet.getText(237) + ": 500", Emulator.text(form));
        canvas.commandAction(canvas.yesCommand, form);
        assertEquals(20, canvas.hero.cost);
        assertEquals(86, canvas.hero.healthPercent);

        // Once the canvas is current again, the hero is put back at the port so repair is offered.
        // With only 20 money the refusal form 3 comes instead, and money and health stay as they
        // were.
        Emulator.awaitCurrent(GameCanvasScreen.class);
        canvas.hero.offsetX = canvas.townPorts[1][0] * 64; // still in port
        canvas.hero.offsetY = canvas.townPorts[1][1] * 64;
        choose(canvas, canvas.repairCommand);
        form = awaitForm(3);
        assertEquals(midlet.getText(267), Emulator.text(form));
        canvas.commandAction(canvas.returnCommand, form);
        assertEquals(20, canvas.hero.cost);
        assertEquals(86, canvas.hero.healthPercent);
    }

    @Test
    public void theCityShowsItsStateAndEachMonthRunsTheEconomy() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        final GameCanvasScreen canvas = GameResourcesTest.newGame(midlet, 2);
        MarketSimulation home = canvas.selectedUnit;
        // A new city game starts in Jan 1503 with the first rank title, 50 followed by text 261,
        // and 13000 money. KEY_NUM6 steps the good shown in label 4.
        assertEquals("Jan 1503", canvas.labels[0].text);
        assertEquals(canvas.rankTitles[0], canvas.labels[1].text);
        assertEquals("50 " + midlet.getText(261), canvas.labels[2].text);
        assertEquals("13000 " + midlet.getText(237), canvas.labels[3].text);
        assertEquals(midlet.getText(207), canvas.labels[4].text);
        Emulator.press(ButtonName.KEY_NUM6);
        assertEquals(midlet.getText(208), canvas.labels[4].text);

        // monthPasses only triggers the month's end. Waiting for dayCounter 1 and then the city
        // screen 5 lets the month's work and any notice finish before the labels are read; gold
        // has risen by the town's income.
        monthPasses(canvas);
        Emulator.await("a month", new Emulator.Check() {
            public boolean holds() {
                return canvas.dayCounter == 1;
            }
        });
        awaitScreen(canvas, 5);
        assertEquals("Feb 1503", canvas.labels[0].text);
        assertEquals(13000 + home.income, home.gold);
        assertEquals(home.gold + " " + midlet.getText(237), canvas.labels[3].text);
        assertEquals(100, home.fillPercent[0]);
    }

    @Test
    public void theMarketSetsAutoBuyPriceAndLimitForTheTownsTrade() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        final GameCanvasScreen canvas = GameResourcesTest.newGame(midlet, 2);
        MarketSimulation home = canvas.selectedUnit;
        // In the market screen 2, firing the second row sets the first good's kind to 2. Two rows
        // down, six steps right push the price slider to its maximum, and one row further, five
        // steps set the limit to 50.
        choose(canvas, canvas.marketCommand);
        awaitScreen(canvas, 2);
        Emulator.press(ButtonName.KEY_NUM8);
        Emulator.press(ButtonName.KEY_NUM5);
        assertEquals(2, home.kind[0]);
        Emulator.press(ButtonName.KEY_NUM8);
        Emulator.press(ButtonName.KEY_NUM8);
        for (int i = 0; i < 6; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        assertEquals(canvas.sliderWidgets[0].maxValue, home.prices[0]);
        Emulator.press(ButtonName.KEY_NUM8);
        for (int i = 0; i < 5; i++) {
            Emulator.press(ButtonName.KEY_NUM6);
        }
        assertEquals(50, home.sold[0]);

        choose(canvas, canvas.okCommand);
        awaitScreen(canvas, 5);
        monthPasses(canvas);
        Emulator.await("a month", new Emulator.Check() {
            public boolean holds() {
                return canvas.dayCounter == 1;
            }
        });
        // Adds back what the month's citizens ate, value * 40 / 100, and takes 100 off; what
        // remains is what auto-buy brought in, which must be at least 20.
        int bought = home.stock[0] + home.value * 40 / 100 - 100; // stock after buying and eating
        assertTrue("bought " + bought, bought >= 20);
    }

    @Test
    public void buildingCostsTheTreasuryAfterYesAndIsRefusedWithoutMoney() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = GameResourcesTest.newGame(midlet, 2);
        MarketSimulation home = canvas.selectedUnit;
        choose(canvas, canvas.buildCommand);
        awaitScreen(canvas, 7);
        choose(canvas, canvas.buildItCommand);
        IndexedForm form = awaitForm(4);
        assertEquals(midlet.getText(247), form.getTitle());
        assertEquals(midlet.getText(205) + ": 900\n" + midlet.getText(268) + ": 250\n" + midlet.getText(237) + ": 13000",
                Emulator.text(form));
        canvas.commandAction(canvas.yesCommand, form);
        assertEquals(12100, home.gold);
        assertEquals(1, home.getItemCount((byte) 0));

        Emulator.awaitCurrent(GameCanvasScreen.class);
        choose(canvas, canvas.tearDownCommand);
        assertEquals(0, home.getItemCount((byte) 0));

        home.gold = 899;
        choose(canvas, canvas.buildItCommand);
        form = awaitForm(3);
        assertTrue(Emulator.text(form).startsWith(midlet.getText(267)));
        canvas.commandAction(canvas.returnCommand, form);
        assertEquals(899, home.gold);
        assertEquals(0, home.getItemCount((byte) 0));
    }

    @Test
    public void lockingGrowthSwapsTheCommandAndFreezesThePopulation() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = GameResourcesTest.newGame(midlet, 2);
        choose(canvas, canvas.lockCommand);
        assertTrue(canvas.lockEnabled);
        assertTrue(canvas.activeCommands.contains(canvas.unlockCommand));
        assertFalse(canvas.activeCommands.contains(canvas.lockCommand));

        // With the thread stopped, tick runs only here, and its last argument is lockEnabled. With
        // 500 of both first goods the town would grow, but while locked its value stays the same;
        // after unlock the same tick raises it.
        canvas.stopThread(); // the months are run here
        MarketSimulation home = canvas.selectedUnit;
        home.stock[0] = home.stock[1] = 500; // every demand met: the town would grow
        int citizens = home.value;
        home.tick(true, true, 1, canvas.lockEnabled);
        assertEquals(citizens, home.value);

        canvas.onCommandSelected(canvas.unlockCommand.getLabel(), canvas);
        assertFalse(canvas.lockEnabled);
        home.tick(true, true, 1, canvas.lockEnabled);
        assertTrue(home.value > citizens);
    }

    @Test
    public void autoSellPricedAboveTheMarketSellsNothing() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = GameResourcesTest.newGame(midlet, 2);
        canvas.stopThread(); // the months are run here
        MarketSimulation home = canvas.selectedUnit;
        home.kind[1] = 1; // the second good sold automatically, down to a limit of 0
        // A price twice the average across towns is above the market. The tick therefore sells
        // nothing, and the stock drops only by what was eaten, value * 40 / 100.
        home.prices[1] = canvas.averageUnitValue(1) * 2;
        home.stock[1] = 100;
        int eaten = home.value * 40 / 100;
        home.tick(true, true, 1, false);
        assertEquals(100 - eaten, home.stock[1]);

        // Setting every town's price for good 1 to 0 gives a market value of 0. The second tick
        // runs with that, and the test passes as long as it returns normally.
        for (int i = 0; i < canvas.towns.size(); i++) {
            ((MarketSimulation) canvas.towns.elementAt(i)).prices[1] = 0; // a market value of 0
        }
        home.tick(true, true, 2, false);
    }

    @Test
    public void reachingTheNextThresholdShowsThePromotion() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = GameResourcesTest.newGame(midlet, 2);
        canvas.selectedUnit.value = 200; // grown past the first threshold, 150
        // The month's end shows the promotion screen 6 with the second rank title. Fire returns to
        // the city screen 5, which keeps the new title.
        monthPasses(canvas);
        awaitScreen(canvas, 6);
        assertEquals(canvas.rankTitles[1], canvas.labels[1].text);
        Emulator.press(ButtonName.KEY_NUM5);
        awaitScreen(canvas, 5);
        assertEquals(canvas.rankTitles[1], canvas.labels[1].text);
    }

    @Test
    public void theSeventhBadMonthEndsTheGame() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = GameResourcesTest.newGame(midlet, 2);
        MarketSimulation home = canvas.selectedUnit;
        // With no food and six bad months already counted, this month's end is the seventh. It
        // shows the game-over screen 10, whose fire leads to the name entry.
        home.stock[0] = home.stock[1] = 0; // nothing left to eat
        canvas.crisisTurns = 6;
        monthPasses(canvas);
        awaitScreen(canvas, 10);
        Emulator.press(ButtonName.KEY_NUM5);
        Emulator.awaitCurrent(TextBox.class);
    }

    @Test
    public void theTrialCityEndsAfterSixMonths() throws Exception {
        GameResources midlet = Emulator.start(GameResources.class, SUITE);
        GameCanvasScreen canvas = GameResourcesTest.newGame(midlet, 2);
        // Starting at month 5, one more month reaches 6, and the trial form appears in place of
        // the next month.
        canvas.dayCounter = 5;
        monthPasses(canvas);
        Form trial = trialForm(canvas);
        assertEquals(midlet.getText(300), Emulator.text(trial));
        canvas.commandAction(canvas.okCommand, trial);
        Emulator.awaitCurrent(TextBox.class);
    }
}
