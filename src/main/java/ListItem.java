/*
 * Holds one player's economy: stock per slot, a per-slot unit value in cap, the fourteen Building
 * units, and baseValue, which drives tier progression. The constructor randomizes cap and, in mode
 * two, the starting stock. createUnits must run before toSaveString, load or any unit accessor,
 * since they index units directly. update runs one turn: an optional buying pass, production by
 * priority, an optional selling pass, then consumption of key goods. After that it adjusts
 * baseValue and derives tier, price and activeCount from its peak. lastDelta collects the turn's
 * net change and is added to turn.
 */
import java.util.Vector;

public class ListItem
{
    static final byte SLOT_0 = 0;
    static final byte SLOT_1 = 1;
    static final byte SLOT_2 = 2;
    static final byte SLOT_3 = 3;
    static final byte SLOT_4 = 4;
    static final byte SLOT_5 = 5;
    static final byte SLOT_6 = 6;
    static final byte SLOT_7 = 7;
    static final byte SLOT_8 = 8;
    static final byte SLOT_9 = 9;
    static final byte SLOT_10 = 10;
    static final byte SLOT_11 = 11;
    static final byte SLOT_12 = 12;
    static final byte MODE_ONE = 1;
    static final byte MODE_TWO = 2;
    static final byte HIGH_THRESHOLD = 80;
    static final byte LOW_THRESHOLD = 30;
    static final byte MID_THRESHOLD = 20;
    static final byte UPPER_THRESHOLD = 60;
    static final byte TARGET_LEVEL = 30;

    public int averagePercent = 0;
    public int price = 500;
    public int lastDelta = 0;
    public int tier = 1;
    int turn;
    int seed;
    int baseValue;
    int peak = 0;
    int activeCount;
    int pending = 0;
    int mode;
    int phase;
    int spare;
    int spare2;
    int rate;
    int[] stock = new int[13];
    int[] cap = null;
    /**
     * Reference value per slot; cap starts near it and update keeps cap within fixed percentages
     * of it.
     */
    int[] baseCaps = {12, 7, 22, 6, 2, 3, 69, 12, 16, 31, 9, 63, 171};
    int[] counts = new int[13];
    /**
     * Fill percent of each key good against its demand, indexed like keyIndices; entries 0 and 1
     * start at 100.
     */
    int[] percentFull = {100, 100, 0, 0, 0, 0, 0};
    int[] weights = {40, 40, 20, 10, 5, 8, 1};
    byte[] flags = new byte[13];
    Vector units = new Vector();
    GameCanvas world;

    public static final int TIER_GATE = 20;
    /**
     * Stock slots consumed each turn; only the first activeCount entries are used, with demand
     * weights taken from weights.
     */
    public static final int[] keyIndices = {SLOT_0, SLOT_1, SLOT_2, SLOT_6, SLOT_9, SLOT_11, SLOT_12};
    /**
     * update compares peak only against the first four entries; a peak of 2500 or more gives the
     * top tier.
     */
    public static final int[] tierThresholds = {150, 500, 1000, 2500, 5000, 10000, 20000, 50000};

    // Pseudo-random value in [0, limit) derived from the current time
    public int randomUpTo(int limit)
    {
        // Depends only on the clock, so calls within the same millisecond return the same value;
        // bits 16 to 31 are scaled to limit, e.g. 32768 with limit 10 gives 5.
        long scrambled=System.currentTimeMillis()*1091289595L+2542161L&0xffffffffffffffffL;
        return (int) ((scrambled>>16&0xffff)*limit/65536L);
    }

    public ListItem(GameCanvas world, byte mode, byte phase, int seed)
    {
        this.world=world;
        this.mode=mode;
        this.phase=phase;
        this.seed=seed;
        activeCount=2;
        // rate decides which of kinds 7 and 5 gets the higher output when units are created.
        if (Rng.next(2)==0)
            rate=Building.KIND_7;
        else
            rate=Building.KIND_5;
        cap=new int[13];
        for (int n=0;n<cap.length;n++)
        {
            int min=world.gameMode==MODE_TWO?80:90;
            int max=world.gameMode==MODE_TWO?40:20;
            // Normal mode uses baseCaps[n]*(90+Rng.next(20))/100; e.g. slot 0 with base 12 and a
            // draw of 10 gives 12*100/100=12.
            cap[n]=baseCaps[n]*(min+Rng.next(max))/100;
        }
        if (world.gameMode==MODE_TWO)
            for (int n=0; n<13; n++)
            {
                // Mode two starts each slot below 200 minus its base value, then triples slot 12;
                // base 171 there leaves a draw under 29 before tripling.
                stock[n]=randomUpTo(200-baseCaps[n]);
                if (n==SLOT_12)
                    stock[n]*=3;
            }
        peak=0;
    }

    public void createUnits()
    {
        for (int n=0;n<14;n++)
            units.addElement(new Building(n, rate));
    }

    /**
     * Writes semicolon-terminated integers in a fixed order: seven scalars, then stock, cap,
     * counts, flags, percentFull and the 14 unit counts. load reads them back in exactly this
     * order, so both methods must change together.
     */
    public String toSaveString()
    {
        String s=""+turn+";"+baseValue+";"+peak+";"+rate+";"+activeCount+";"+tier+";"+price+";";
        for (int n=0;n<stock.length;n++)
            s=""+s+stock[n]+";";
        for (int n=0;n<cap.length;n++)
            s=""+s+cap[n]+";";
        for (int n=0;n<counts.length;n++)
            s=""+s+counts[n]+";";
        for (int n=0;n<flags.length;n++)
            s=""+s+flags[n]+";";
        for (int n=0;n<percentFull.length;n++)
            s=""+s+percentFull[n]+";";
        for (int n=0;n<14;n++)
            s=""+s+((Building)units.elementAt(n)).count+";";

        return s;
    }

    public int parseInt(String s)
    {
        // Reads the integer before the first semicolon; it throws if no semicolon is present or
        // the text is not a number.
        return Integer.valueOf(s.substring(0, s.indexOf(";"))).intValue();
    }

    public void load(String save)
    {
        // Each step parses the leading field, then drops it together with its semicolon before
        // reading the next one.
        turn=parseInt(save);
        final String save0=save.substring(save.indexOf(";")+1);
        baseValue=parseInt(save0);
        final String save1=save0.substring(save0.indexOf(";")+1);
        peak=parseInt(save1);
        final String save2=save1.substring(save1.indexOf(";")+1);
        rate=parseInt(save2);
        final String save3=save2.substring(save2.indexOf(";")+1);
        activeCount=parseInt(save3);
        final String save4=save3.substring(save3.indexOf(";")+1);
        tier=parseInt(save4);
        final String save5=save4.substring(save4.indexOf(";")+1);
        price=parseInt(save5);

        String s=save5.substring(save5.indexOf(";")+1);

        for (int n=0;n<stock.length;n++)
        {
            stock[n]=parseInt(s);
            s=s.substring(s.indexOf(";")+1);
        }
        for (int n=0;n<cap.length;n++)
        {
            cap[n]=parseInt(s);
            s=s.substring(s.indexOf(";")+1);
        }
        for (int n=0;n<counts.length;n++)
        {
            counts[n]=parseInt(s);
            s=s.substring(s.indexOf(";")+1);
        }
        for (int n=0;n<flags.length;n++)
        {
            flags[n]=(byte) parseInt(s);
            s=s.substring(s.indexOf(";")+1);
        }
        for (int n=0;n<percentFull.length;n++)
        {
            percentFull[n]=parseInt(s);
            s=s.substring(s.indexOf(";")+1);
        }
        // units must already hold 14 buildings here, so createUnits has to run before load.
        for (int n=0;n<14;n++)
        {
            Building unit=(Building)units.elementAt(n);
            unit.count=parseInt(s);
            s=s.substring(s.indexOf(";")+1);
        }
    }

    public void randomizeStock()
    {
        for (int n=SLOT_0;n<13;n++) {
            stock[n]=Rng.next(30);
        }
    }

    public Building addUnit(int index)
    {
        Building unit=((Building)units.elementAt(index));
        unit.count=unit.count+1;
        return unit;
    }

    public void removeUnit(int index)
    {
        ((Building)units.elementAt(index)).count=Math.max(0, ((Building)units.elementAt(index)).count-1);
    }

    public int getUnitEfficiency(int index)
    {
        // Returns the efficiency percent from the unit's last produce call, or 0 before any call.
        return ((Building)units.elementAt(index)).efficiency;
    }

    public int getUnitCount(byte index)
    {
        return ((Building)units.elementAt(index)).count;
    }

    /**
     * bored limits both market passes to flag-driven trades; updateStock enables those passes at
     * all; time sets the consumption discount; scarce blocks baseValue growth.
     */
    public void update(boolean bored, boolean updateStock, int time, boolean scarce)
    {
        lastDelta=0;
        int amount;
        // Buying pass
        if (updateStock) {
            // Only slots up to the active member's lastIndex are traded, or all 13 when there is
            // none.
            for (int n=0;n<(world.activeMember==null?13:world.activeMember.lastIndex+1);n++)
            {
                amount=price/20+randomUpTo(price/20);
                int percent=100;
                if (bored)
                    if (flags[n]==2)
                        if (counts[n]*price/100>stock[n])
                        {
                            // When bored, only slots flagged 2 with stock below
                            // counts[n]*price/100 buy. The amount loses 6 percent per unit the
                            // estimated cost exceeds cap, so it reaches 0 at 17 over. Example:
                            // price 500 and counts 20 give a target of 100.
                            int cost=world.averageSlotValue(n)*(100+randomUpTo(20))/100;
                            if (cost>cap[n])
                                percent-=Math.min(100, (cost-cap[n])*6);
                            amount=Math.min(Math.max(0, counts[n]*price/100-stock[n]), amount*percent/100);
                        }
                        else
                        {
                            percent=0;
                        }
                    else
                        percent=0;
                // When bored, slots not flagged 2 or left at percent 0 are skipped; when not
                // bored, every slot buys the random amount.
                if (flags[n]!=2||percent<=0)
                    if (bored)
                        continue;
                stock[n]+=amount;
                // Each unit bought subtracts its current cap from lastDelta.
                lastDelta-=amount*cap[n];
                int r=cap[n]+Rng.next(3);
                // Outside bored mode, buying raises cap by Rng.next(3), limited to 140 percent of
                // base, or 120 percent when gameMode is 3.
                if (!bored)
                    cap[n]=Math.min(baseCaps[n]*(world.gameMode==3?120:140)/100, r);
            }
        }
        // In mode two, a randomUpTo(10) draw below 2 grows every stock by 10 percent.
        if (world.gameMode==MODE_TWO&&randomUpTo(10)<2)
            for (int n=0; n < 13; n++)
                stock[n]=stock[n]*110/100;

        // Production, highest priority first
        for (int n=4;n>=0;n--)
        {
            for (int n2=0;n2<units.size();n2++)
            {
                Building unit = (Building) units.elementAt(n2);
                if (unit.priority!=n)
                    continue;
                if (unit.count>0)
                {
                    stock[unit.slot]+=unit.produce(this);
                    // Every producing kind subtracts capacity times count from lastDelta, whatever
                    // its efficiency.
                    lastDelta-=unit.capacity*unit.count;
                }
            }
        }


        // Selling pass
        if (updateStock)
        {
            for (int n=0;n<(world.activeMember==null?13:world.activeMember.lastIndex+1);n++)
            {
                amount=bored?price/10:price/20+randomUpTo(price/20);
                int percent=100;
                if (bored)
                    if (flags[n]==MODE_ONE)
                    {
                        // The sale share falls as cap rises from low (70 percent of the average)
                        // toward high. Example: low 70, high 120 and cap 95 give range 50, c 25
                        // and share 50.
                        int high=world.averageSlotValue(n)*(100+randomUpTo(30))/100;
                        int low=world.averageSlotValue(n)*70/100;
                        int range=high-low;
                        int c=Math.max(0, range-(cap[n]-low));
                        int share=100*c/range;
                        amount=amount*share/100;
                        // Sales keep a reserve of price*counts[n]/100 in stock.
                        amount=Math.min(Math.max(0, stock[n]-price*counts[n]/100), amount);
                        lastDelta+=low*amount;
                    }
                if (flags[n]!=MODE_ONE||percent<=0)
                    if (bored)
                        continue;

                stock[n]=Math.max(stock[n]-amount, 0);
                int r=cap[n]-Rng.next(3);
                if (!bored)
                    cap[n]=Math.max(baseCaps[n]*(world.gameMode==3?80:60)/100, r);
            }
        }
        // Discount percent on consumed goods: -3 at time 0, rising by one every 12 units of time
        // up to 7; e.g. time 60 gives 2.
        int availableDelta=Math.min(7, -3+time/12);
        // Consumption of the key goods
        for (int n=0;n<activeCount;n++)
        {
            // Demand is baseValue*weights[n]/100, with the divisor kept at least 1; baseValue 200
            // and weight 40 give demand 80, so 60 in stock is 75 percent full.
            percentFull[n]=Math.min(100, stock[keyIndices[n]]*100/Math.max(1, baseValue*weights[n]/100));
            int delta=Math.min(baseValue*weights[n]/100, stock[keyIndices[n]]);
            lastDelta+=delta*(baseCaps[keyIndices[n]]*(100-availableDelta)/100);
            stock[keyIndices[n]]-=delta;
        }

        // Every slot is capped at price after all passes, so tier changes also change storage
        // room.
        for (int n=0;n<13;n++)
            stock[n]=Math.min(price, stock[n]);

        averagePercent=0;
        boolean full=true;
        for (int n=0;n<activeCount;n++)
        {
            averagePercent+=percentFull[n];
            // full needs every active good nonzero and the first good fully stocked.
            if (percentFull[n]==0||percentFull[0]<100)
                full=false;
        }
        averagePercent=averagePercent/Math.max(1, activeCount);
        if (averagePercent>=MID_THRESHOLD)
        {
            if (full&&!scarce)
            {
                // Growth ranges from +1 at an average of 20 to 5 percent at 100; e.g. an average
                // of 60 gives modifier 10250, or 2.5 percent.
                int modifier=(averagePercent-MID_THRESHOLD)*500/80+10000;
                baseValue=Math.max(baseValue*modifier/10000, baseValue+1);
            }
            else if (percentFull[0]<100)
                baseValue=baseValue*(50+percentFull[0]/2)/100;
        }
        else if (percentFull[0]<100)
            baseValue=baseValue*(67+percentFull[0]/3)/100;
        else
            baseValue=baseValue*(9500+averagePercent*500/MID_THRESHOLD)/10000;

        // peak only rises here, so tier, price and activeCount never fall back during update.
        peak=Math.max(baseValue, peak);

        if (peak<tierThresholds[0])
        {
            activeCount=2;
            price=500;
            tier=1;
        }
        else if (peak<tierThresholds[1])
        {
            activeCount=3;
            price=1000;
            tier=5;
        }
        else if (peak<tierThresholds[2])
        {
            activeCount=4;
            price=2000;
            tier=7;
        }
        else if (peak< tierThresholds[3])
        {
            activeCount=5;
            price=5000;
            tier=10;
        }
        else
        {
            activeCount=7;
            price=12000;
            tier=12;
        }
        turn+=lastDelta;
    }
}
