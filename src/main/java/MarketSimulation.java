/*
 * Each tick optionally buys, runs production rules, optionally sells, lets demand slots consume
 * stock for income, then moves value, derives slot count, capacity and tier from peak value, and
 * adds net income to gold. initAsHome must run before serialize, deserialize or tick, which index
 * its 14 rules; serialize and deserialize share one semicolon-separated field order.
 */
import java.util.Vector;

// Economy state: resource stock, prices, demand slots and production rules
public class MarketSimulation {
	final static byte KIND_ZERO=0;
	final static byte KIND_ONE=1;
	final static byte KIND_TWO=2;
	final static byte KIND_THREE=3;
	final static byte KIND_FOUR=4;
	final static byte KIND_FIVE=5;
	final static byte KIND_SIX=6;
	final static byte KIND_SEVEN=7;
	final static byte KIND_EIGHT=8;
	final static byte KIND_NINE=9;
	final static byte KIND_TEN=10;
	final static byte KIND_ELEVEN=11;
	final static byte KIND_TWELVE=12;
	final static byte MIN_TIER=1;
	final static byte MID_TIER=2;
	final static byte MAX_PERCENT=80;
	final static byte LOW_PERCENT=30;
	final static byte SMALL_PERCENT=20;
	final static byte MEDIUM_PERCENT=60;
	final static byte DEFAULT_PERCENT=30;
	public final static int DEFAULT_STEP=20;
	public final static int[] TIER_INDEX={0,1,2,6,9,11,12};// stock index served by each demand slot
	public final static int[] TIER_THRESHOLDS={150,500,1000,2500,5000,10000,20000,50000};
	public int averagePercent=0;
	public int capacity=500;
	public int income=0;
	public int tierLevel=1;
	int townId;
	int value;
	int peakValue=0;
	int slotCount;
	int bonus=0;
	int column;
	int row;
	int portX;
	int portY;
	int gold;
	int rateIndex;
	int[] stock=new int[13];
	int[] prices=null;// current price of each resource
	/**
	 * Prices start as a random percent of these; tick bounds price moves by them and pays demand
	 * slots from them.
	 */
	int[] baseValues={12,7,22,6,2,3,69,12,16,31,9,63,171};
	int[] sold=new int[13];/* Auto-trade stock level of each resource,
	 in percent of capacity */
	int[] fillPercent={100,100,0,0,0,0,0};// percent of each slot's demand met
	// demand of each slot, in percent of value
	int[] shareWeights={40,40,20,10,5,8,1};
	byte[] kind=new byte[13];// auto-trade mode per resource: KIND_ONE sells, KIND_TWO buys
	Vector items=new Vector();// production rules
	GameCanvasScreen game;
	static long randomSeed=System.currentTimeMillis();// randomBelow's seed, shared by all towns
	public MarketSimulation(GameCanvasScreen gcs,byte column,byte row,
			int townId){
		game=gcs;
		this.column=column;
		this.row=row;
		this.townId=townId;
		slotCount=2;
		if(GameResources.randomInt(2)==0)
			rateIndex=7;
		else
			rateIndex=5;
		prices=new int[13];
		for(int i=0;i<prices.length;i++){
			// In gameMode 2 the percent is 80 plus randomInt(40), else 90 plus randomInt(20);
			// integer division truncates, so a base of 2 at 90 percent yields 1.
			prices[i]=baseValues[i]*
				((gcs.gameMode==2 ? 80 : 90) +
					GameResources.randomInt(gcs.gameMode==2 ?
								40 : MID_TIER * 10 ))/100;
		}
		if(gcs.gameMode==2){
			for(int i=0;i<13;i++){
			// Starting stock stays below 200 minus the base value, for example under 131 for base
			// 69; resource 12, the dearest, is then tripled.
			stock[i]=randomBelow(200-baseValues[i]);
			if(i==12)
				stock[i]*=3;
			}
		}
		peakValue=0;

	}

	public void initAsHome(){
		for(int i=0;i<14;i++)
			items.addElement(new ProductionRule(i,rateIndex));
	}
	public String serialize(){
			// Fields carry no names, only a trailing ';', so this order must match deserialize
			// exactly.
			String result="";
			result+=gold+";";
			result+=value+";";
			result+=peakValue+";";
			result+=rateIndex+";";
			result+=slotCount+";";
			result+=tierLevel+";";
			result+=capacity+";";
			for(int i=0;i<stock.length;i++)
				result+=stock[i]+";";
			for(int i=0;i<prices.length;i++)
				result+=prices[i]+";";
			for(int i=0;i<sold.length;i++)
				result+=sold[i]+";";
			for(int i=0;i<kind.length;i++)
				result+=kind[i]+";";
			for(int i=0;i<fillPercent.length;i++)
				result+=fillPercent[i]+";";
			for(int i=0;i<14;i++)
				result+=((ProductionRule)(items.elementAt(i))).multiplier+";";
			return result;
		}

	public int parseField(String text){
		// Reads the number before the first ';'; text with no ';' makes substring throw, and a
		// non-number makes valueOf throw NumberFormatException.
		return Integer.valueOf(text.substring(0,text.indexOf(";")));
	}
	public void deserialize(String data){
		// Each field is parsed, then cut off with its ';' so the next parse sees the next field.
		gold=parseField(data);
		data=data.substring(data.indexOf(";")+1);
		value=parseField(data);
		data=data.substring(data.indexOf(";")+1);
		peakValue=parseField(data);
		data=data.substring(data.indexOf(";")+1);
		rateIndex=parseField(data);
		data=data.substring(data.indexOf(";")+1);
		slotCount=parseField(data);
		data=data.substring(data.indexOf(";")+1);
		tierLevel=parseField(data);
		data=data.substring(data.indexOf(";")+1);
		capacity=parseField(data);
		data=data.substring(data.indexOf(";")+1);
		for(int i=0;i<stock.length;i++){
			stock[i]=parseField(data);
			data=data.substring(data.indexOf(";")+1);
		}
		for(int i=0;i<prices.length;i++){
			prices[i]=parseField(data);
			data=data.substring(data.indexOf(";")+1);
		}
		for(int i=0;i<sold.length;i++){
			sold[i]=parseField(data);
			data=data.substring(data.indexOf(";")+1);
		}
		for(int i=0;i<kind.length;i++){
			kind[i]=(byte)parseField(data);
			data=data.substring(data.indexOf(";")+1);
		}
		for(int i=0;i<fillPercent.length;i++){
			fillPercent[i]=parseField(data);
			data=data.substring(data.indexOf(";")+1);
		}
		for(int i=0;i<14;i++){
			((ProductionRule)(items.elementAt(i))).multiplier=parseField(data);
			data=data.substring(data.indexOf(";")+1);
		}
	}

	public void randomizeStock(){
		for(int i=0;i<13;i++)
			stock[i]=GameResources.randomInt(30);
	}
	public ProductionRule buyItem(int idx){
		ProductionRule ret=
			(ProductionRule)(items.elementAt(idx));
		ret.multiplier++;
	    return ret;
	}
	public void sellItem(int idx){
		((ProductionRule)(items.elementAt(idx))).multiplier=
				Math.max(0,((ProductionRule)(items.elementAt(idx))).multiplier-1);
	}
	public int getItemLevel(int idx){
		return (((ProductionRule)(items.elementAt(idx))).efficiency);
	}
	public int getItemCount(byte idx){
		return (((ProductionRule)(items.elementAt(idx))).multiplier);
	}

	// time-seeded pseudo-random value in [0, x)
	public int randomBelow(int x) {
		// Each call steps on from the last one's seed, so calls within one millisecond differ.
		long seed = randomSeed = randomSeed * 1091289595L + 2542161L;
		// Keeps bits 16 to 31, a value from 0 to 65535, and scales it by x/65536: a value of 32768
		// with x 100 gives 50.
		seed = ((seed >> 16) & 0xFFFF);
		return (int) ((seed * x) / 0x10000);
	}
	public void tick(boolean buyAll,boolean sellAll,int counter,
			boolean stable){
		// Costs go in as negatives and sales and slot payments as positives; the total is added to
		// gold at the end.
		income=0;
		if(sellAll){
			// Covers all 13 resources, or the selected unit's tierLevel plus one; tierLevel 5
			// covers resources 0 to 5.
			for(int i=0;i<(game.selectedUnit==null ? 13 :game.selectedUnit.tierLevel+1);i++){
				int tradeAmount=(capacity/20+randomBelow(capacity/20));
				int r=100;
				// With buyAll, only KIND_TWO resources below their target of sold[i] percent of
				// capacity are bought.
				if(buyAll){
				    if(kind[i]!=KIND_TWO || 
				    		(sold[i]*capacity)/100<=stock[i])
				        r=0;
				    else {
					   int value=
					       (game.averageUnitValue(i)*
					       (100+randomBelow(20))/100);
					   // r drops 6 points per unit that the market estimate exceeds the price, so
					   // a gap of 5 buys 70 percent and a gap of 17 or more buys nothing.
					   if(value>prices[i])
						   r-=Math.min(100,
								   (value-prices[i])*6);
				    }
				    // Never buys past the target: sold 50, capacity 500 and stock 200 allow at
				    // most 50.
				    tradeAmount=Math.min(Math.max(0,sold[i]*capacity/100-stock[i]),
				    		(tradeAmount*r/100));
				}
			    // Without buyAll every resource in range is bought and its price rises by
			    // randomInt(3), capped at 140 percent of base, or 120 in gameMode 3; with buyAll
			    // the price stays put.
			    if(((kind[i]==KIND_TWO)&&(r>0))
			    		|| !buyAll){
			         stock[i]=stock[i]+tradeAmount;
			         income-=tradeAmount*prices[i];
			         int futureVar=prices[i]+GameResources.randomInt(3);
			         if(!buyAll)
			             prices[i]=
			            		 Math.min((baseValues[i]*
			            				 (game.gameMode==3 ? 
			            						 120 : 140))/100,
			                     futureVar);
			    }
			}
		}
		// Only this 20 percent chance of 10 percent stock growth depends on gameMode 2; the steps
		// below run in every mode.
		if(game.gameMode==2){
			if(randomBelow(10)<2){
				for(int i=0;i<13;i++){
				    stock[i]=stock[i]*110/100;}
					}
			}
			// Tiers run from 4 down to 0, so stock added by higher tiers is present before lower
			// tiers run; rules with multiplier 0 or a tier outside 0 to 4 never run, and upkeep is
			// charged per copy.
			for(int i=KIND_FOUR;i>=0;i--)
				for(int j=0;j<items.size();j++){
					ProductionRule pr2=(ProductionRule)(items.elementAt(j));
					if((pr2.tier==i)&&(pr2.multiplier>0)){
						stock[pr2.resource]+=pr2.consume(this);
						income-=pr2.upkeep*pr2.multiplier;
					}
				}
			if(sellAll){
				for(int i=0;i<(game.selectedUnit==null ? 13 :game.selectedUnit.tierLevel+1);i++){
				    int saleAmount=(buyAll ? capacity/10 :
					    capacity/20+randomBelow(capacity/20));
				    int r=100;
				    if(buyAll && (kind[i]==KIND_ONE)){
				        // The market band runs from 70 percent of the average unit value up to
				        // between 100 and 129 percent of it.
				        int maxValue=
				    		game.averageUnitValue(i)*
				    			 (100+randomBelow(30))/100;
				        int minValue=
				        	game.averageUnitValue(i)*
				        	70/100;
				        int totalValue=maxValue-minValue;
				        // Share of the market band above the price; e.g. band 14..24 with price 16
				        // sells 80%, and a price above the band, or a band of width 0, sells none.
				        int effortToSell=Math.max(0,
				        	((totalValue-(prices[i]-minValue))*100/Math.max(1,totalValue)));
				    	saleAmount=saleAmount*effortToSell/100;
				        // Keeps sold[i] percent of capacity in stock, and each unit sold earns the
				        // band's lower end.
				        saleAmount=Math.min(Math.max(0,stock[i]-(capacity*sold[i])/100)
				        		,saleAmount);
				    	income+=minValue*saleAmount;
				    }
				    // r stays 100 here; without buyAll every resource sells and its price falls by
				    // randomInt(3), floored at 60 percent of base, or 80 in gameMode 3.
				    if(((kind[i]==KIND_ONE)&&(r>0))
				    		|| !buyAll){
						stock[i]=Math.max(stock[i]-saleAmount,0);
						int futureVar=prices[i]-GameResources.randomInt(3);
						if(!buyAll)
						    prices[i]=
						    	Math.max(baseValues[i]*
						    			 (game.gameMode==3 ? 80 : 60)/100,
						             futureVar);
				    }
				}
			}
			// Percent discount on slot payments: counter 60 gives 2, counter 0 gives -3 so slots
			// pay 103 percent of base, and from counter 120 on it stays at 7.
			int settlementLevel=Math.min(7,-3+counter/12);
			for(int i=0;i<slotCount;i++){
				// Demand is value times the slot's weight over 100; value 1000 at weight 40 wants
				// 400, so stock 100 fills 25 percent, and Math.max(1, ...) avoids division by zero
				// when demand is 0.
				fillPercent[i]=Math.min(100,(stock[TIER_INDEX[i]]*100)/
						Math.max(1,(value*shareWeights[i])/100));
				int tempStock=Math.min((value*shareWeights[i])/100,
						stock[TIER_INDEX[i]]);
				income+=tempStock*
						(baseValues[TIER_INDEX[i]]*(100-settlementLevel)/100);

				stock[TIER_INDEX[i]]-=tempStock;
			}
			for(int i=0;i<13;i++)
				stock[i]=Math.min(capacity,stock[i]);
			averagePercent=0;
			boolean maximum=true;
			for(int i=0;i<slotCount;i++){
				averagePercent+=fillPercent[i];
				if((fillPercent[i]==0)||(fillPercent[0]<100))
					maximum=false;
			}
			averagePercent/=
					Math.max(1,slotCount);
			// At 20 percent or more, a town with every slot filled that is not stable grows by up
			// to 5 percent, and by at least 1, at average 100; a short slot 0 shrinks value to 50
			// plus half its fill percent; otherwise value holds.
			if(averagePercent>=SMALL_PERCENT){
				if((maximum)&&(!stable))
				    value=Math.max(
				    		value*(10000+(averagePercent-SMALL_PERCENT)*500/MAX_PERCENT)/10000,
				    		value+1);
				else if(fillPercent[0]<100){
					value=value*(50+fillPercent[0]/2)/100;
				}
			}
			else{
				// Below 20 percent, a short slot 0 keeps 67 plus a third of its fill percent, and
				// otherwise value falls to at least 95 percent.
				if(fillPercent[0]<100){
					value=value*(67+fillPercent[0]/3)/100;
				}
				else
					value=value*(9500+averagePercent*500/SMALL_PERCENT)/10000;
			}
			
			peakValue=Math.max(value,peakValue);
			// Peak 700, for example, gives 4 slots, capacity 2000 and tier 7; every peak from 2500
			// up gets the last branch.
			if(peakValue<TIER_THRESHOLDS[0]){
				slotCount=2;
				capacity=500;
				tierLevel=MIN_TIER;
			}
			else if(peakValue<TIER_THRESHOLDS[1]){
				slotCount=3;
				capacity=1000;
				tierLevel=5;
			}
			else if(peakValue<TIER_THRESHOLDS[2]){
				slotCount=4;
				capacity=2000;
				tierLevel=7;
			}
			else if(peakValue<TIER_THRESHOLDS[3]){
				slotCount=5;
				capacity=5000;
				tierLevel=10;
			}
			else {
				slotCount=7;
				capacity=12000;
				tierLevel=12;
			}
			gold+=income;
	}
}
