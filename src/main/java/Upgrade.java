/**
 * Describes one kind of production unit. The constructor fills in a fixed table row: the stock
 * slot it produces into, the input slots and amounts it needs per unit, output per unit, cost,
 * upkeep and priority. owned holds how many units are owned. Economy.advanceTurn calls produce once
 * per turn for each kind with owned above zero; produce takes inputs from the shared stock array,
 * and advanceTurn adds the result to the unit's slot.
 */
public class Upgrade {
    static final byte KIND_0 = 0;
    static final byte KIND_1 = 1;
    static final byte KIND_2 = 2;
    static final byte KIND_3 = 3;
    static final byte KIND_4 = 4;
    static final byte KIND_5 = 5;
    static final byte KIND_6 = 6;
    static final byte KIND_7 = 7;
    static final byte KIND_8 = 8;
    static final byte KIND_9 = 9;
    static final byte KIND_10 = 10;
    static final byte KIND_11 = 11;
    static final byte KIND_12 = 12;
    static final byte KIND_13 = 13;

    public Upgrade(int kind, int bonusKind)
    {
        this.kind=kind;
        switch (kind)
        {
            case KIND_0: slot=0; inputAmounts=null; inputSlots=null; output=25; cost=900; upkeep=250; priority=0; break;
            case KIND_1: slot=0; inputSlots=new int[] { 3 }; inputAmounts=new int[] { 150 }; output=150; cost=2800; upkeep=150; priority=0; break;
            case KIND_2: slot=3; inputSlots=new int[] { 4 }; inputAmounts=new int[] { 200 }; output=100; cost=1500; upkeep=100; priority=1; break;
            case KIND_3: slot=4; inputAmounts=null; inputSlots=null; output=100; cost=750; upkeep=100; priority=2; break;
            case KIND_4: slot=2; inputSlots=new int[] { 5 }; inputAmounts=new int[] { 200 }; output=50; cost=2800; upkeep=300; priority=0; break;
            // For kinds 5 and 7 the output depends on bonusKind, which Economy
            // picks: the kind equal to it yields 50 per unit, and the other yields 45.
            case KIND_5: slot=5; inputAmounts=null; inputSlots=null; output=bonusKind==kind?50:45; cost=1200; upkeep=150; priority=1; break;
            case KIND_6: slot=6; inputSlots=new int[] { 7 }; inputAmounts=new int[] { 100 }; output=25; cost=7500; upkeep=350; priority=0; break;
            case KIND_7: slot=7; inputAmounts=null; inputSlots=null; output=bonusKind==kind?50:45; cost=3250; upkeep=500; priority=1; break;
            case KIND_8: slot=1; inputAmounts=null; inputSlots=null; output=75; cost=1000; upkeep=300; priority=4; break;
            case KIND_9: slot=11; inputSlots=new int[] { 1, 9 }; inputAmounts=new int[] { 50, 50 }; output=50; cost=14500; upkeep=750; priority=1; break;
            case KIND_10: slot=9; inputSlots=new int[] { 8, 10 }; inputAmounts=new int[] { 100, 50 }; output=100; cost=12500; upkeep=950; priority=2; break;
            case KIND_11: slot=8; inputSlots=new int[] { 1 }; inputAmounts=new int[] {75}; output=67; cost=5000; upkeep=450; priority=3; break;
            case KIND_12: slot=10; inputAmounts=null; inputSlots=null; output=200; cost=18000; upkeep=1450; priority=4; break;
            case KIND_13: slot=12; inputSlots=new int[] { 8, 9, 11 }; inputAmounts=new int[] { 50, 25, 10 }; output=25; cost=25000; upkeep=900; priority=0; break;
        }
    }

    int slot;
    int priority;
    int owned=0;
    int output;
    int kind;
    int cost;
    int upkeep;
    /**
     * Percent of full output reached in the last produce call; Economy.getEfficiency reports it.
     */
    public int efficiency = 0;
    /**
     * Parallel to inputAmounts: each owned unit needs inputAmounts[n] of slot inputSlots[n] per
     * turn; both arrays are null for kinds without inputs.
     */
    int[] inputSlots;
    int[] inputAmounts;

    // Consumes inputs from the stock and returns the amount produced, scaled by input availability
    public int produce(Economy economy)
    {
        if (inputSlots!=null)
        {
            // Percent is the lowest available-to-required ratio over all inputs, capped at 100;
            // the division by owned needs owned above zero, which update ensures before calling.
            int percent=100;
            for (int n=0;n<inputSlots.length;n++)
                if (economy.stock[inputSlots[n]]<inputAmounts[n]*owned)
                    percent=Math.min(percent, Math.min(100, economy.stock[inputSlots[n]]*100/inputAmounts[n]/owned));

            // All inputs are consumed at that same percent, so the example takes 150*40*2/100=120
            // and returns 150*2*40/100=120.
            for (int n=0;n<inputSlots.length;n++)
                economy.stock[inputSlots[n]]-=inputAmounts[n]*percent*owned/100;

            efficiency = percent;
            return output*owned*percent/100;
        }
        else
        {
            efficiency = 100;
            return output*owned;
        }
    }
}
