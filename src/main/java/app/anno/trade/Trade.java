/*
 * A settlement's economy of 13 goods, advanced one step per call to advance. Each step buys or
 * sells goods by tradeModes, runs production from the Offer objects in products, and lets
 * inhabitants consume the goods listed in goodsOrder. It then grows or shrinks the population and
 * sets the caps that follow from peakInhabitants. cashDelta collects each step's net cash and is
 * added to income. select must fill products before saving, restoring, or any per-offer access,
 * and toSaveString and restore share one semicolon-separated field order.
 */
package app.anno.trade;

import game.GameMidlet;

import java.util.Vector;

public class Trade {
    public int averageSatisfaction = 0;
    int peakInhabitants = 0;
    int income;
    int tileX;
    int tileY;
    int encounterChance = 0;
    int faction;
    /**
     * Maps consumption slot l (the index into satisfaction and weights) to a goods index; only the
     * first productCount entries are used.
     */
    public static final int[] goodsOrder = new int[]{0, 1, 2, 6, 9, 11, 12};
    /**
     * Peak-population bounds for the ranks; advance reads the first four.
     */
    public static final int[] rankThresholds = new int[]{150, 500, 1000, 2500, 5000, 10000, 20000, 50000};
    int[] stock = new int[13];
    int[] prices = null;
    /**
     * Reference prices per good: starting prices are random percentages of these, and advance
     * bounds price drift relative to them.
     */
    int[] basePrices = new int[]{12, 7, 22, 6, 2, 3, 69, 12, 16, 31, 9, 63, 171};
    int[] demand = new int[13];
    /**
     * Per-slot satisfaction from 0 to 100. weights give the need per 100 inhabitants; for example
     * 250 inhabitants with weight 40 need 100 units.
     */
    int[] satisfaction = new int[]{100, 100, 0, 0, 0, 0, 0};
    int[] weights = new int[]{40, 40, 20, 10, 5, 8, 1};
    int inhabitants;
    /**
     * Per good, 2 means buy and 1 means sell when advance trades by market.
     */
    byte[] tradeModes = new byte[13];
    int productCount;
    int tierCount;
    TradeScreen world;
    int mapX;
    int mapY;
    /**
     * Caps every stock and scales the demand percentages.
     */
    public int targetAmount = 500;
    Vector products = new Vector();
    public int cashDelta = 0;
    public int multiplier = 1;
    /**
     * Static, so every Trade draws from one shared sequence.
     */
    static long seed = System.currentTimeMillis();

    public Trade(TradeScreen gameCanvas, byte n, byte b, int n2) {
        this.world = gameCanvas;
        this.mapX = n;
        this.mapY = b;
        this.faction = n2;
        this.productCount = 2;

        if (GameMidlet.randomInt(2) == 0) {
            this.tierCount = 7;
        } else {
            this.tierCount = 5;
        }

        // gameMode 2 draws prices at 80 to 119% of base, and other modes at 90 to 109%; for
        // example base 69 with a draw of 10 in mode 2 gives 90 * 69 / 100 = 62.
        this.prices = new int[13];

        for (int i = 0; i < this.prices.length; i++) {
            int priceOffset;
            if (gameCanvas.gameMode == 2) {
                priceOffset = 80;
            } else {
                priceOffset = 90;
            }

            int priceRange;
            if (gameCanvas.gameMode == 2) {
                priceRange = 40;
            } else {
                priceRange = 20;
            }

            this.prices[i] = (priceOffset + GameMidlet.randomInt(priceRange)) * this.basePrices[i] / 100;
        }

        // Only gameMode 2 starts with stock: each good gets a random amount below 200 minus its
        // base price, and good 12 gets three times that.
        if (gameCanvas.gameMode == 2) {
            for (int i = 0; i < 13; i++) {
                this.stock[i] = nextRandom(200 - this.basePrices[i]);

                if (i == 12) {
                    this.stock[i] *= 3;
                }
            }
        }
        this.peakInhabitants = 0;
    }

    /**
     * Creates the 14 offers, indexed 0 to 13, that every later per-offer method reads.
     */
    public void select() {
        for (int i = 0; i < 14; i++) {
            this.products.addElement(new Offer(i, this.tierCount));
        }

    }

    /**
     * Writes seven scalars, then 13 stock, 13 prices, 13 demand, 13 tradeModes, 7 satisfaction and
     * 14 offer levels, each ended by a semicolon.
     */
    public String toSaveString() {
        String data = "";
        data = new StringBuffer().append(data).append(this.income).append(";").toString();
        data = new StringBuffer().append(data).append(this.inhabitants).append(";").toString();
        data = new StringBuffer().append(data).append(this.peakInhabitants).append(";").toString();
        data = new StringBuffer().append(data).append(this.tierCount).append(";").toString();
        data = new StringBuffer().append(data).append(this.productCount).append(";").toString();
        data = new StringBuffer().append(data).append(this.multiplier).append(";").toString();
        data = new StringBuffer().append(data).append(this.targetAmount).append(";").toString();

        for (int i = 0; i < this.stock.length; i++) {
            data = new StringBuffer().append(data).append(this.stock[i]).append(";").toString();
        }

        for (int i = 0; i < this.prices.length; i++) {
            data = new StringBuffer().append(data).append(this.prices[i]).append(";").toString();
        }

        for (int i = 0; i < this.demand.length; i++) {
            data = new StringBuffer().append(data).append(this.demand[i]).append(";").toString();
        }

        for (int i = 0; i < this.tradeModes.length; i++) {
            data = new StringBuffer().append(data).append(this.tradeModes[i]).append(";").toString();
        }

        for (int i = 0; i < this.satisfaction.length; i++) {
            data = new StringBuffer().append(data).append(this.satisfaction[i]).append(";").toString();
        }

        for (int i = 0; i < 14; i++) {
            data = new StringBuffer().append(data).append(((Offer) this.products.elementAt(i)).level).append(";").toString();
        }

        return data;
    }

    public int parseNumber(String s) {
        // Integer.valueOf is unboxed to int; a missing semicolon or a non-numeric field throws.
        return Integer.valueOf(s.substring(0, s.indexOf(";")));
    }

    /**
     * Reads fields in exactly the order toSaveString writes them. mapX, mapY, faction and
     * encounterChance are not part of the record.
     */
    public void restore(String data) {
        this.income = parseNumber(data);
        data = data.substring(data.indexOf(";") + 1);
        this.inhabitants = parseNumber(data);
        data = data.substring(data.indexOf(";") + 1);
        this.peakInhabitants = parseNumber(data);
        data = data.substring(data.indexOf(";") + 1);
        this.tierCount = parseNumber(data);
        data = data.substring(data.indexOf(";") + 1);
        this.productCount = parseNumber(data);
        data = data.substring(data.indexOf(";") + 1);
        this.multiplier = parseNumber(data);
        data = data.substring(data.indexOf(";") + 1);
        this.targetAmount = parseNumber(data);
        data = data.substring(data.indexOf(";") + 1);

        for (int i = 0; i < this.stock.length; i++) {
            this.stock[i] = parseNumber(data);
            data = data.substring(data.indexOf(";") + 1);
        }

        for (int i = 0; i < this.prices.length; i++) {
            this.prices[i] = parseNumber(data);
            data = data.substring(data.indexOf(";") + 1);
        }

        for (int i = 0; i < this.demand.length; i++) {
            this.demand[i] = parseNumber(data);
            data = data.substring(data.indexOf(";") + 1);
        }

        for (int i = 0; i < this.tradeModes.length; i++) {
            this.tradeModes[i] = (byte) parseNumber(data);
            data = data.substring(data.indexOf(";") + 1);
        }

        for (int i = 0; i < this.satisfaction.length; i++) {
            this.satisfaction[i] = parseNumber(data);
            data = data.substring(data.indexOf(";") + 1);
        }

        for (int i = 0; i < 14; i++) {
            ((Offer) this.products.elementAt(i)).level = parseNumber(data);
            data = data.substring(data.indexOf(";") + 1);
        }

    }

    public void deselect() {
        for (int i = 0; i < 13; i++) {
            // Replaces every stock with a fresh randomInt(30).
            this.stock[i] = GameMidlet.randomInt(30);
        }

    }

    public Offer quote(int n) {
        // Raises the offer's level by one and returns it; remove lowers the level, never below 0.
        Offer productType = (Offer) this.products.elementAt(n);
        productType.level++;
        return productType;
    }

    public void remove(int n) {
        ((Offer) this.products.elementAt(n)).level = Math.max(0, ((Offer) this.products.elementAt(n)).level - 1);
    }

    public int stockLevel(int n) {
        return ((Offer) this.products.elementAt(n)).efficiency;
    }

    public int price(byte b) {
        return ((Offer) this.products.elementAt(b)).level;
    }

    // linear congruential step on a seed taken from the clock once, scaled to [0, n)
    public int nextRandom(int n) {
        // The low 32 bits of an LCG step are kept, and bits 16 to 31 give 0 to 65535, which is
        // scaled by n / 65536 into [0, n). For example, with n 10 the top value 65535 gives 9, and
        // n 0 gives 0.
        return (int) (((seed = seed * 1091289595L + 2542161L & -1L) >> 16 & 65535L) * (long) n / 65536L);
    }

    /**
     * With b set, goods are bought or sold by tradeModes at market-driven amounts; without it,
     * every good is both bought and sold at random amounts while its price drifts. b2 enables both
     * trade phases, n sets the consumption discount, and holdGrowth blocks population growth.
     */
    public void advance(boolean b, boolean b2, int n, boolean holdGrowth) {
        this.cashDelta = 0;
        if (b2) {
            int n2;
            // The number of goods traded comes from the world's selected trade, not from this one;
            // all 13 are traded when none is selected.
            if (this.world.selectedTrade == null) {
                n2 = 13;
            } else {
                n2 = this.world.selectedTrade.multiplier + 1;
            }

            for (int i = 0; i < n2; i++) {
                // Base buy amount is targetAmount / 20 plus up to that again; targetAmount 500
                // gives 25 to 49.
                int n3 = this.targetAmount / 20 + this.nextRandom(this.targetAmount / 20);
                int n4 = 100;
                if (b) {
                    // Buys only while stock is below the demand share of targetAmount. n4 drops 6
                    // points per unit the market price exceeds this trade's own price; for example
                    // own price 10 against 15 gives n4 70, or 70% of n3, capped at the shortfall.
                    if (this.tradeModes[i] == 2 && this.demand[i] * this.targetAmount / 100 > this.stock[i]) {
                        int averageCost = this.world.averageValue(i);
                        int adjustedPrice = averageCost * (100 + this.nextRandom(20)) / 100;
                        if (adjustedPrice > this.prices[i]) {
                            int min = Math.min(100, (adjustedPrice - this.prices[i]) * 6);
                            n4 -= min;
                        }
                        n3 = Math.min(Math.max(0, this.demand[i] * this.targetAmount / 100 - this.stock[i]), n3 * n4 / 100);
                    } else {
                        n4 = 0;
                    }
                }

                // Pays n3 times the price. Without b the price rises by 0 to 2, capped at 140% of
                // base, or 120% in gameMode 3.
                if (this.tradeModes[i] == 2 && n4 > 0 || !b) {
                    this.stock[i] += n3;
                    this.cashDelta -= n3 * this.prices[i];
                    int n5 = this.prices[i] + GameMidlet.randomInt(3);
                    if (!b) {
                        this.prices[i] = Math.min(this.basePrices[i] * ((this.world.gameMode == 3) ? 120 : 140) / 100, n5);
                    }
                }
            }
        }

        if (this.world.gameMode == 2) {
            // In gameMode 2, a 2-in-10 chance raises every stock by 10%.
            if (this.nextRandom(10) < 2) {

                for (int j = 0; j < 13; ++j) {

                    this.stock[j] = this.stock[j] * 110 / 100;
                }
            }

        }
        // products of higher rank produce first so their output can feed lower ranks
        for (int rank = 4; rank >= 0; --rank) {
            // Ranks are handled from 4 down to 0, and each active offer adds its output to its
            // group's stock and costs its maintenance times its level.
            for (int i = 0; i < this.products.size(); ++i) {
                final Offer productType = (Offer) this.products.elementAt(i);
                if (productType.rank == rank && productType.level > 0) {
                    this.stock[productType.group] += productType.produce(this);
                    this.cashDelta -= productType.maintenance * productType.level;
                }
            }
        }
        if (b2) {
            int n6;
            if (this.world.selectedTrade == null) {
                n6 = 13;
            } else {
                n6 = this.world.selectedTrade.multiplier + 1;
            }
            for (int k = 0; k < n6; ++k) {
                int n7;
                // With b the sell amount is a fixed targetAmount / 10; without it the amount is
                // random.
                if (b) {
                    n7 = this.targetAmount / 10;
                } else {
                    n7 = this.targetAmount / 20 + this.nextRandom(this.targetAmount / 20);
                }
                int n8 = 100;
                if (b && this.tradeModes[k] == 1) {
                    // n9 is a drawn market price and n10 is 70% of the world's average. The sold
                    // share is (n9 - price) * 100 / (n9 - n10), so a price equal to n10 sells
                    // everything; for example average 100, n9 110 and price 90 give 20 * 100 / 40
                    // = 50%. Only stock above the demand share is sold, earning n10 per unit.
                    final int n9 = this.world.averageValue(k) * (100 + this.nextRandom(30)) / 100;
                    final int n10 = this.world.averageValue(k) * 70 / 100;
                    // a price above the drawn market price n9 finds no buyer: nothing is sold
                    final int n11 = Math.max(0, ((n9 - n10) - (this.prices[k] - n10)) * 100 / (n9 - n10));
                    int n12 = n7 * n11 / 100;
                    n12 = Math.min(Math.max(0, this.stock[k] - this.targetAmount * this.demand[k] / 100), n12);
                    this.cashDelta += n10 * n12;
                    n7 = n12;
                }
                // Stock never goes below 0. Without b the price falls by 0 to 2, floored at 60% of
                // base, or 80% in gameMode 3.
                if (this.tradeModes[k] == 1 && n8 > 0 || !b) {
                    this.stock[k] = Math.max(this.stock[k] - n7, 0);
                    final int n13 = this.prices[k] - GameMidlet.randomInt(3);
                    if (!b) {
                        this.prices[k] = Math.max(this.basePrices[k] * ((this.world.gameMode == 3) ? 80 : 60) / 100, n13);
                    }
                }
            }
        }
        // Consumption is sold at a discount of n / 12 - 3 percent, capped at 7; for example n 60
        // gives 2%, and n 24 gives -1%, a 1% premium.
        final int min2 = Math.min(7, -3 + n / 12);
        for (int l = 0; l < this.productCount; ++l) {
            // Satisfaction is stock as a percentage of need, where need is at least 1, capped at
            // 100. The slot then consumes up to its need and earns the discounted base price per
            // unit.
            this.satisfaction[l] = Math.min(100, this.stock[Trade.goodsOrder[l]] * 100 / Math.max(1, this.inhabitants * this.weights[l] / 100));
            final int min3 = Math.min(this.inhabitants * this.weights[l] / 100, this.stock[Trade.goodsOrder[l]]);
            this.cashDelta += min3 * (this.basePrices[Trade.goodsOrder[l]] * (100 - min2) / 100);
            this.stock[Trade.goodsOrder[l]] -= min3;
        }
        for (int n17 = 0; n17 < 13; ++n17) {
            // Every stock is capped at targetAmount, including goods with no consumption slot.
            this.stock[n17] = Math.min(this.targetAmount, this.stock[n17]);
        }
        this.averageSatisfaction = 0;
        // n19 stays 1 only if every active slot is above 0 and slot 0 is fully met.
        int n19 = 1;
        for (int n20 = 0; n20 < this.productCount; ++n20) {
            this.averageSatisfaction += this.satisfaction[n20];
            if (this.satisfaction[n20] == 0 || this.satisfaction[0] < 100) {
                n19 = 0;
            }
        }
        this.averageSatisfaction /= Math.max(1, this.productCount);
        // Below 20 average satisfaction, a short slot 0 cuts the population to 67 to 99%;
        // otherwise it shrinks by at most 5%, so average 10 keeps 9750 / 10000. When full growth
        // is not allowed, only a short slot 0 shrinks it, to 50 to 99%. Otherwise it grows by up
        // to 5% at average 100, and by at least one inhabitant.
        if (this.averageSatisfaction < 20) {
            if (this.satisfaction[0] < 100) {
                this.inhabitants = this.inhabitants * (67 + this.satisfaction[0] / 3) / 100;
            } else {
                this.inhabitants = this.inhabitants * (this.averageSatisfaction * 500 / 20 + 9500) / 10000;
            }
        } else if (n19 == 0 || holdGrowth) {
            if (this.satisfaction[0] < 100) {
                this.inhabitants = this.inhabitants * (50 + this.satisfaction[0] / 2) / 100;
            }
        } else {
            this.inhabitants = Math.max(this.inhabitants * ((this.averageSatisfaction - 20) * 500 / 80 + 10000) / 10000, this.inhabitants + 1);
        }
        // Rank follows the peak, which never falls, so the caps never drop when the population
        // shrinks.
        this.peakInhabitants = Math.max(this.inhabitants, this.peakInhabitants);
        if (this.peakInhabitants < Trade.rankThresholds[0]) {
            this.productCount = 2;
            this.targetAmount = 500;
            this.multiplier = 1;
        } else if (this.peakInhabitants < Trade.rankThresholds[1]) {
            this.productCount = 3;
            this.targetAmount = 1000;
            this.multiplier = 5;
        } else if (this.peakInhabitants < Trade.rankThresholds[2]) {
            this.productCount = 4;
            this.targetAmount = 2000;
            this.multiplier = 7;
        } else if (this.peakInhabitants < Trade.rankThresholds[3]) {
            this.productCount = 5;
            this.targetAmount = 5000;
            this.multiplier = 10;
        } else {
            this.productCount = 7;
            this.targetAmount = 12000;
            this.multiplier = 12;
        }
        // income accumulates every step's net cash.
        this.income += this.cashDelta;
    }
}
