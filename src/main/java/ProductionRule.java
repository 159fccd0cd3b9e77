/**
 * Describes one production building kind. The constructor sets, per kind, the resource made, the
 * input kinds and amounts per unit, base output, build cost, upkeep and tier. consume runs one
 * cycle against a MarketSimulation's stock: it draws inputs and returns output scaled by
 * multiplier and by the share of inputs available, storing that share in efficiency. A kind
 * outside 0 to 13 keeps the default fields, so consume returns 0 with efficiency 100.
 */
public class ProductionRule {
    final static byte TYPE_0 = 0;
    final static byte TYPE_1 = 1;
    final static byte TYPE_2 = 2;
    final static byte TYPE_3 = 3;
    final static byte TYPE_4 = 4;
    final static byte TYPE_5 = 5;
    final static byte TYPE_6 = 6;
    final static byte TYPE_7 = 7;
    final static byte TYPE_8 = 8;
    final static byte TYPE_9 = 9;
    final static byte TYPE_10 = 10;
    final static byte TYPE_11 = 11;
    final static byte TYPE_12 = 12;
    final static byte TYPE_13 = 13;

    /**
     * resource holds a TYPE_ code; inputKinds entries index market.stock.
     */
    int resource;
    int tier;
    /**
     * At the starting value of 0, consume returns 0.
     */
    int multiplier = 0;
    int baseOutput;
    int kind;

    int buildCost;
    int upkeep;

    /**
     * Percent, 0 to 100, of a full cycle achieved by the last consume.
     */
    public int efficiency = 0;

    int[] inputKinds;
    int[] inputAmounts;

    public ProductionRule(int kind, int mType) {
        this.kind = kind;

        switch (kind) {
            case TYPE_0:
                resource = TYPE_0;
                inputAmounts = null;
                inputKinds = null;
                baseOutput = 25;
                buildCost = 30 * 30;
                upkeep = (10 * 25);
                tier = 0;
                break;
            case TYPE_1:
                resource = TYPE_0;
                inputKinds = new int[]{TYPE_3};
                inputAmounts = new int[]{(3 * 50)};
                baseOutput = (3 * 50);
                buildCost = 2800;
                upkeep = (200 * 3 / 4);
                tier = 0;
                break;
            case TYPE_2:
                resource = TYPE_3;
                inputKinds = new int[]{TYPE_4};
                inputAmounts = new int[]{(200)};
                baseOutput = (100);
                buildCost = (1500);
                upkeep = (100);
                tier = 1;
                break;
            case TYPE_3:
                resource = TYPE_4;
                inputAmounts = null;
                inputKinds = null;
                baseOutput = (100);
                buildCost = (750);
                upkeep = (100);
                tier = 2;
                break;

            case TYPE_4:
                resource = TYPE_2;
                inputKinds = new int[]{TYPE_5};
                inputAmounts = new int[]{(200)};
                baseOutput = 50;
                buildCost = (2800);
                upkeep = (300);
                tier = 0;
                break;
            case TYPE_5:
                resource = TYPE_5;
                inputAmounts = null;
                inputKinds = null;
                // Gives 50 when mType matches this kind, otherwise 45.
                baseOutput = (mType == kind ? 50 : 45);
                buildCost = (5 * 240);
                upkeep = (10 * 150 / 10);
                tier = 1;
                break;
            case TYPE_6:
                resource = TYPE_6;
                inputKinds = new int[]{TYPE_7};
                inputAmounts = new int[]{(100)};
                baseOutput = 25;
                buildCost = (100 * 75);
                upkeep = (350);
                tier = 0;
                break;
            case TYPE_7:
                resource = TYPE_7;
                inputAmounts = null;
                inputKinds = null;
                // 65 * 7 / 10 truncates to 45, giving the same 50/45 split as TYPE_5.
                baseOutput = (mType == kind ? 50 : 65 * 7 / 10);
                buildCost = (65 * 50);
                upkeep = (500);
                tier = 1;
                break;
            case TYPE_8:
                resource = TYPE_1;
                inputAmounts = null;
                inputKinds = null;
                baseOutput = (75);
                buildCost = (1000);
                upkeep = (100 * 3);
                tier = 4;
                break;
            case TYPE_9:
                resource = TYPE_11;
                inputKinds = new int[]{TYPE_1, TYPE_9};
                inputAmounts = new int[]{(50), (50)};
                baseOutput = (50);
                buildCost = (290 * 2 * 25);
                upkeep = (15 * 50);
                tier = 1;
                break;
            case TYPE_10:
                resource = TYPE_9;
                inputKinds = new int[]{TYPE_8, TYPE_10};
                inputAmounts = new int[]{(100), (50)};
                baseOutput = (100);
                buildCost = (50 * 250);
                upkeep = (50 * 19);
                tier = 2;
                break;
            case TYPE_11:
                resource = TYPE_8;
                inputKinds = new int[]{TYPE_1};
                inputAmounts = new int[]{(3 * 25)};
                baseOutput = (67);
                buildCost = (5 * 1000);
                upkeep = (9 * 50);
                tier = 3;
                break;
            case TYPE_12:
                resource = TYPE_10;
                inputAmounts = null;
                inputKinds = null;
                baseOutput = (200);
                buildCost = (72 * 250);
                upkeep = (50 * 29);
                tier = 4;
                break;
            case TYPE_13:
                resource = TYPE_12;
                // The three input amounts pair with these kinds by position.
                inputKinds = new int[]{TYPE_8, TYPE_9, TYPE_11};
                inputAmounts = new int[]{(50), (25), (10)};
                baseOutput = (25);
                buildCost = (250 * 100);
                upkeep = (250 * 36 / 10);
                tier = 0;
                break;
        }
    }

    public int consume(MarketSimulation market) {
        if (inputKinds != null) {
            // scale the work cycle down to the scarcest input
            int workCycle = 100;
            for (int i = 0; i < inputKinds.length; i++) {
                // Only inputs short of amount × multiplier lower the cycle. The cycle becomes
                // stock × 100 / amount / multiplier; for example, stock 75 against 50 per unit at
                // multiplier 3 gives 50.
                if (market.stock[inputKinds[i]] < inputAmounts[i] * multiplier) {
                    workCycle = Math.min(workCycle, Math.min(100, market.stock[inputKinds[i]] * 100 / inputAmounts[i] / multiplier));
                }
            }
            for (int i = 0; i < inputKinds.length; i++) {
                // Every input is drawn at the same cycle share, keeping inputs in fixed
                // proportion. In the example, 50 × 50 × 3 / 100 = 75 uses up exactly the scarce
                // stock.
                market.stock[inputKinds[i]] -= ((inputAmounts[i] * workCycle * multiplier) / 100);
            }
            efficiency = workCycle;
            // Output scales the same way; for example, baseOutput 100, multiplier 3 and cycle 50
            // give 150.
            return (((baseOutput * multiplier * workCycle)) / 100);
        }
        efficiency = 100;
        // Kinds with no inputs always run at full efficiency.
        return (baseOutput * multiplier);
    }

}
