/*
 * Describes one production type chosen by typeId. The constructor fills a fixed row of group,
 * required inputs, revenue per unit, cost, maintenance and rank. produce turns level units into
 * output, drawing inputs from the shared Trade stock array and recording efficiency, so each call
 * consumes stock again.
 */
package app.anno.trade;

public class Offer {
    /**
     * Parallel to inputs: each of level units needs inputAmounts[i] of stock slot inputs[i] per
     * produce call, and both arrays are null together for types without inputs.
     */
    int[] inputAmounts;
    /**
     * group, cost, maintenance and rank are only set here; produce does not read them.
     */
    int group;
    int[] inputs;
    int cost;
    int unitRevenue;
    public int efficiency;
    int typeId;
    int maintenance;
    /**
     * Number of units; it starts at 0 and multiplies both consumption and output.
     */
    int level;
    int rank;


    /**
     * n selects the row and n2 matters only for types 5 and 7. Any n outside 0 to 13 leaves the
     * numbers at zero and the arrays null, so produce then returns 0 with efficiency 100.
     */
    public Offer(int n, int n2) {
        this.efficiency = 0;
        this.level = 0;
        this.typeId = n;
        switch (n) {
            default: {
                return;
            }
            case 0: {
                this.group = 0;
                this.inputAmounts = null;
                this.inputs = null;
                this.unitRevenue = 25;
                this.cost = 900;
                this.maintenance = 250;
                this.rank = 0;
                return;
            }
            case 1: {
                this.group = 0;
                this.inputs = new int[]{3};
                this.inputAmounts = new int[]{150};
                this.unitRevenue = 150;
                this.cost = 2800;
                this.maintenance = 150;
                this.rank = 0;
                return;
            }
            case 2: {
                this.group = 3;
                this.inputs = new int[]{4};
                this.inputAmounts = new int[]{200};
                this.unitRevenue = 100;
                this.cost = 1500;
                this.maintenance = 100;
                this.rank = 1;
                return;
            }
            case 3: {
                this.group = 4;
                this.inputAmounts = null;
                this.inputs = null;
                this.unitRevenue = 100;
                this.cost = 750;
                this.maintenance = 100;
                this.rank = 2;
                return;
            }
            case 4: {
                this.group = 2;
                this.inputs = new int[]{5};
                this.inputAmounts = new int[]{200};
                this.unitRevenue = 50;
                this.cost = 2800;
                this.maintenance = 300;
                this.rank = 0;
                return;
            }
            // Types 5 and 7 yield 50 per unit when n2 equals the type id and 45 otherwise:
            // Offer(5, 5) gets 50 and Offer(5, 7) gets 45.
            case 5: {
                this.group = 5;
                this.inputAmounts = null;
                this.inputs = null;
                int unitRevenue;
                if (n2 == this.typeId) {
                    unitRevenue = 50;
                } else {
                    unitRevenue = 45;
                }
                this.unitRevenue = unitRevenue;
                this.cost = 1200;
                this.maintenance = 150;
                this.rank = 1;
                return;
            }
            case 6: {
                this.group = 6;
                this.inputs = new int[]{7};
                this.inputAmounts = new int[]{100};
                this.unitRevenue = 25;
                this.cost = 7500;
                this.maintenance = 350;
                this.rank = 0;
                return;
            }
            case 7: {
                this.group = 7;
                this.inputAmounts = null;
                this.inputs = null;
                int unitRevenue2;
                if (n2 == this.typeId) {
                    unitRevenue2 = 50;
                } else {
                    unitRevenue2 = 45;
                }
                this.unitRevenue = unitRevenue2;
                this.cost = 3250;
                this.maintenance = 500;
                this.rank = 1;
                return;
            }
            case 8: {
                this.group = 1;
                this.inputAmounts = null;
                this.inputs = null;
                this.unitRevenue = 75;
                this.cost = 1000;
                this.maintenance = 300;
                this.rank = 4;
                return;
            }
            case 9: {
                this.group = 11;
                this.inputs = new int[]{1, 9};
                this.inputAmounts = new int[]{50, 50};
                this.unitRevenue = 50;
                this.cost = 14500;
                this.maintenance = 750;
                this.rank = 1;
                return;
            }
            case 10: {
                this.group = 9;
                this.inputs = new int[]{8, 10};
                this.inputAmounts = new int[]{100, 50};
                this.unitRevenue = 100;
                this.cost = 12500;
                this.maintenance = 950;
                this.rank = 2;
                return;
            }
            case 11: {
                this.group = 8;
                this.inputs = new int[]{1};
                this.inputAmounts = new int[]{75};
                this.unitRevenue = 67;
                this.cost = 5000;
                this.maintenance = 450;
                this.rank = 3;
                return;
            }
            case 12: {
                this.group = 10;
                this.inputAmounts = null;
                this.inputs = null;
                this.unitRevenue = 200;
                this.cost = 18000;
                this.maintenance = 1450;
                this.rank = 4;
                return;
            }
            case 13: {
                this.group = 12;
                this.inputs = new int[]{8, 9, 11};
                this.inputAmounts = new int[]{50, 25, 10};
                this.unitRevenue = 25;
                this.cost = 25000;
                this.maintenance = 900;
                this.rank = 0;
            }
        }
    }

    /**
     * Without inputs, output is unitRevenue times level at full efficiency. With inputs, the
     * percent is the lowest stock-to-need ratio among the inputs that fall short, and the division
     * needs level above zero whenever an input is short.
     */
    public int produce(final Trade marketModel) {
        if (this.inputs != null) {
            // output is capped by the scarcest input, as a percentage
            int n = 100;
            for (int i = 0; i < this.inputs.length; ++i) {
                if (marketModel.stock[this.inputs[i]] < this.inputAmounts[i] * this.level) {
                    // Example: typeId 1, level 2, stock[3] 120 against a need of 300 gives
                    // 120*100/150/2 = 40.
                    n = Math.min(n, Math.min(100, marketModel.stock[this.inputs[i]] * 100 / this.inputAmounts[i] / this.level));
                }
            }
            // Every input is drawn at that same percent, so the example takes 150*40*2/100 = 120.
            // For typeId 13 at level 1 with stocks 50, 5 and 10, slot 9 sets the percent to 20,
            // and 10, 5 and 2 are taken.
            for (int j = 0; j < this.inputs.length; ++j) {
                marketModel.stock[this.inputs[j]] -= this.inputAmounts[j] * n * this.level / 100;
            }
            this.efficiency = n;
            // Integer division truncates: the first example returns 150*2*40/100 = 120 and the
            // second 25*1*20/100 = 5.
            return this.unitRevenue * this.level * n / 100;
        }
        this.efficiency = 100;
        return this.unitRevenue * this.level;
    }
}
