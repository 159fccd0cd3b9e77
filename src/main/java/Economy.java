import java.util.Vector;

public class Economy {
	/**
	 * buildingGoods maps tier slot j to a good in stock. Only the first four citizenSteps are
	 * compared in advanceTurn.
	 */
	public static final int [] buildingGoods = new int [] {0, 1, 2, 6, 9, 11, 12}, citizenSteps = new int [] {150, 500, 1000, 2500, 5000, 10000, 20000, 50000};
	
	public int averageLoad = 0, priceCap = 500, profit = 0, multiplier = 1;
	
	int id, citizens, peakCitizens = 0, tierCount, hostility = 0, tileX, tileY, portX, portY, treasury, bonusKind;
	
	/**
	 * The 13-entry arrays share one index per good. utilization and weights follow the 7 tier
	 * slots.
	 */
	int [] stock = new int [13], prices = null, basePrices = new int [] {12, 7, 22, 6, 2, 3, 69, 12, 16, 31, 9, 63, 171},
			capacityPercent = new int [13], utilization = new int [] {100, 100, 0, 0, 0, 0, 0}, weights = new int [] {40, 40, 20, 10, 5, 8, 1};
	
	byte [] tradeModes = new byte [13];
	
	Vector items = new Vector();
	
	GameCanvas game;
	
	public Economy (GameCanvas game, byte tileX, byte tileY, int id) {
		this.game = game;
		this.tileX = tileX;
		this.tileY = tileY;
		this.id = id;
		
		tierCount = 2;
		
		bonusKind = TrialMidlet.unitRange(2) == 0 ? 7 : 5;
		
		prices = new int [13];
		
		for (int i = 0; i < prices.length; ++i) {
			// Mode 2 scales each target to 80–119% of the base price, other modes to 90–109%. For
			// example, 22 at 90% gives 19.
			prices[i] = basePrices[i] * ((game.mode == 2 ? 80 : 90) + TrialMidlet.unitRange(game.mode == 2 ? 40 : 20)) / 100;
		}
		
		if (game.mode == 2) {
			for (int i = 0; i < 13; ++i) {
				stock[i] = nextRandom(200 - basePrices[i]);
			
				if (i == 12) {
					stock[i] *= 3;
				}
			}
		}
		
		peakCitizens = 0;
	}
	
	public void initPlayerColony () {
		// Builds the 14 items, each given the bonus kind
		for (int i = 0; i < 14; ++i) {
			// This must run once before serialize or deserialize, which both expect exactly 14
			// items. A second call appends 14 more.
			items.addElement(new Upgrade(i, bonusKind));
		}
	}
	
	public String serialize () {
		// Every field ends with ';' in a fixed order that deserialize reads back in the same
		// order.
		String k = "" + treasury + ";" + citizens + ";" + peakCitizens + ";" + bonusKind + ";" + tierCount + ";" + multiplier + ";" + priceCap + ";";
		
		for (int i = 0; i < stock.length; ++i) {
			k += stock[i] + ";";
		}
		
		for (int i = 0; i < prices.length; ++i) {
			k += prices[i] + ";";
		}
		
		for (int i = 0; i < capacityPercent.length; ++i) {
			k += capacityPercent[i] + ";";
		}
		
		for (int i = 0; i < tradeModes.length; ++i) {
			k += tradeModes[i] + ";";
		}
		
		for (int i = 0; i < utilization.length; ++i) {
			k += utilization[i] + ";";
		}
		
		for (int i = 0; i < 14; ++i) {
			k += ((Upgrade) items.elementAt(i)).owned + ";";
		}
		
		return k;
	}
	
	public int readInt (String s) {
		// Throws if s has no ';' or if the text before it is not a number.
		return Integer.valueOf(s.substring(0, s.indexOf(";")));
	}
	
	/**
	 * The arrays must already be allocated at their current lengths, and items must be created
	 * first.
	 */
	public void deserialize (String s) {
		treasury = readInt(s);
		s = s.substring(s.indexOf(";") + 1);
		
		citizens = readInt(s);
		s = s.substring(s.indexOf(";") + 1);
		
		peakCitizens = readInt(s);
		s = s.substring(s.indexOf(";") + 1);
		
		bonusKind = readInt(s);
		s = s.substring(s.indexOf(";") + 1);
		
		tierCount = readInt(s);
		s = s.substring(s.indexOf(";") + 1);
		
		multiplier = readInt(s);
		s = s.substring(s.indexOf(";") + 1);
		
		priceCap = readInt(s);
		s = s.substring(s.indexOf(";") + 1);
		
		for (int i = 0; i < stock.length; ++i) {
			stock[i] = readInt(s);
			s = s.substring(s.indexOf(";") + 1);
		}
		
		for (int i = 0; i < prices.length; ++i) {
			prices[i] = readInt(s);
			s = s.substring(s.indexOf(";") + 1);
		}

		for (int i = 0; i < capacityPercent.length; ++i) {
			capacityPercent[i] = readInt(s);
			s = s.substring(s.indexOf(";") + 1);
		}
		
		for (int i = 0; i < tradeModes.length; ++i) {
			tradeModes[i] = (byte) readInt(s);
			s = s.substring(s.indexOf(";") + 1);
		}
		
		for (int i = 0; i < utilization.length; ++i) {
			utilization[i] = readInt(s);
			s = s.substring(s.indexOf(";") + 1);
		}
		
		for (int i = 0; i < 14; ++i) {
			((Upgrade) items.elementAt(i)).owned = readInt(s);
			s = s.substring(s.indexOf(";") + 1);
		}
	}
	
	public void randomizeSales () {
		for (int i = 0; i < 13; ++i) {
			stock[i] = TrialMidlet.unitRange(30);
		}
	}
	
	public Upgrade startBuilding (int i) {
		((Upgrade) items.elementAt(i)).owned++;		
		
		return (Upgrade) items.elementAt(i);
	}
	
	public void removeBuilding (int i) {
		((Upgrade) items.elementAt(i)).owned = Math.max(0, ((Upgrade) items.elementAt(i)).owned - 1);
	}
	
	
	public int getEfficiency (int i) {
		return ((Upgrade) items.elementAt(i)).efficiency;
	}
	
	public int getItemCount (byte i) {
		return ((Upgrade) items.elementAt(i)).owned;
	}
	
	static long randomSeed = System.currentTimeMillis();
	
	// Time-seeded pseudo-random value scaled to [0, max)
	public int nextRandom (int max) {
		long nxt;
		
		// The seed, taken from the clock once, steps on every call, so calls within the same
		// millisecond differ. Bits 16–31 are scaled into [0, max).
		nxt = ((randomSeed = randomSeed * 1091289595 + 2542161) & ~0) >> 16;
		
		return (int) (((nxt & 0xFFFF) * max / 65536));
	}
	
	/**
	 * Each turn runs in this order: buying, mode 2 growth, production, selling, crop sales, stock
	 * cap, citizens change, then tier update.
	 */
	public void advanceTurn (boolean isColony, boolean trade, int turn, boolean growthStopped) {
		profit = 0;
		
		if (trade) {		
			for (int i = 0; i < (game.colony == null ? 13 : game.colony.multiplier + 1); ++i) {
				int share = priceCap / 20 + nextRandom(priceCap / 20);
				int debuff = 100;
				
				if (isColony) {	
					// For the colony, only trade mode 2 goods below their capacity share are bought. The
					// others get debuff 0 and are skipped below.
					if (tradeModes[i] == 2 && capacityPercent[i] * priceCap / 100 > stock[i]) {
						int avg = game.averagePrice(i) * (100 + nextRandom(20)) / 100;
						int target = prices[i];
						
						if (avg > target) {
							// Every unit the average exceeds the target by cuts 6 points; 17 or
							// more units stop buying.
							debuff -= Math.min(100, (avg - target) * 6);
						}
						
						share = Math.min(Math.max(0, capacityPercent[i] * priceCap / 100 - stock[i]), share * debuff / 100);
					} else {
						debuff = 0;
					}
				}
			
				if ((tradeModes[i] == 2 && debuff > 0) || !isColony) {
					stock[i] += share;
					profit -= share * prices[i];
				
					int c = prices[i] + TrialMidlet.unitRange(3);
				
					if (!isColony) {
						// For other ports the target drifts up by 0–2, capped at 140% of the base
						// price (120% in mode 3).
						prices[i] = Math.min(basePrices[i] * (game.mode == 3 ? 120 : 140) / 100, c);
					}
				}
			}
		}
		
		// In mode 2, stocks occasionally grow by 10%
		if (game.mode == 2 && nextRandom(10) < 2) {
			for (int i = 0; i < 13; ++i) {
				stock[i] = stock[i] * 110 / 100;
			}
		}
		
		for (int i = 4; i >= 0; --i) {			
			// Owned items produce in tier order, from tier 4 down to tier 0
			for (int j = 0; j < items.size(); ++j) {
				if (((Upgrade) items.elementAt(j)).priority == i && ((Upgrade) items.elementAt(j)).owned > 0) {
					stock[((Upgrade) items.elementAt(j)).slot] += ((Upgrade) items.elementAt(j)).produce(this);
					profit -= (((Upgrade) items.elementAt(j)).upkeep * ((Upgrade) items.elementAt(j)).owned);
				}
			}
		}
		
		if (trade) {
			for (int j = 0; j < (game.colony == null ? 13 : game.colony.multiplier + 1); ++j) {
				int share = isColony ? priceCap / 10 : priceCap / 20 + nextRandom(priceCap / 20);
				int debuff = 100;
				
				if (isColony && tradeModes[j] == 1) {
					int avg = game.averagePrice(j) * (100 + nextRandom(30)) / 100;
					int priceMin = game.averagePrice(j) * 70 / 100;
					int sat = avg - priceMin;
					
					int targetRatio = sat - (prices[j] - priceMin);
					// Satisfaction is the target's distance below avg as a share of avg minus
					// priceMin. With priceMin 70, avg 110 and target 85, it is 62. A target at or
					// above avg, or an average of 0, sells nothing.
					int satisfaction = sat > 0 ? Math.max(0, targetRatio * 100 / sat) : 0;
					
					share = share * satisfaction / 100;
					
					// Only stock above the capacity floor can be sold.
					share = Math.min(Math.max(0, stock[j] - priceCap * capacityPercent[j] / 100), share);
					
					profit += share * priceMin;
				}
				
				if ((tradeModes[j] == 1 && debuff > 0) || !isColony) {
					stock[j] = Math.max(stock[j] - share, 0);
				
					int c = prices[j] - TrialMidlet.unitRange(3);
					
					if (!isColony) {
						// For other ports the target drifts down, floored at 60% of the base price
						// (80% in mode 3).
						prices[j] = Math.max(basePrices[j] * (game.mode == 3 ? 80 : 60) / 100, c);
					}
				}
			}
		}		
		
		// At turn 60 season is 2, and it caps at 7 from turn 120. Below turn 36 it is negative
		// and raises the crop price.
		int season = Math.min(7, -3 + turn / 12);
		
		// Sell each active good up to its share of the citizens, recording how much of that share was covered
		for (int j = 0; j < tierCount; ++j) {
			// With 200 citizens and weight 40 the demand is 80, so a stock of 40 gives 50%. The max
			// guards a zero demand.
			utilization[j] = Math.min(100, 100 * stock[buildingGoods[j]] / Math.max(1, citizens * weights[j] / 100));
			
			int soldCrop = Math.min(citizens * weights[j] / 100, stock[buildingGoods[j]]);
			
			profit += soldCrop * (basePrices[buildingGoods[j]] * (100 - season) / 100);
			stock[buildingGoods[j]] -= soldCrop;
		}
		
		for (int k = 0; k < 13; ++k) {
			// Stock never carries over above priceCap.
			stock[k] = Math.min(priceCap, stock[k]);
		}
		
		int legSat;
		
		averageLoad = 0;
		legSat = 1;
		
		for (int g = 0; g < tierCount; ++g) {
			averageLoad += utilization[g];
			
			// legSat stays 1 only when every tier has some coverage and tier 0 is fully covered.
			if (utilization[g] == 0 || utilization[0] < 100) {
				legSat = 0;
			}
		}
		
		averageLoad /= Math.max(1, tierCount);
		
		if (averageLoad >= 20) {
			if (legSat == 1 && !growthStopped) {
				// Growth is up to 5%: load 100 gives factor 10500. Each rise is at least 1.
				citizens = Math.max(citizens * ((averageLoad - 20) * 500 / 80 + 10000) / 10000, citizens + 1);
			} else if (utilization[0] < 100) {
				// Citizens fall to 50–99% of their number, depending on tier 0 coverage.
				citizens = citizens * (50 + utilization[0] / 2) / 100;
			}
		} else {
			if (utilization[0] < 100) {
				citizens = citizens * (67 + utilization[0] / 3) / 100;
			} else {
				// Here tier 0 is covered but load is under 20. Load 0 keeps 95% of the citizens.
				citizens = citizens * (averageLoad * 500 / 20 + 9500) / 10000;
			}
		}
		
		peakCitizens = Math.max(citizens, peakCitizens);
		
		// Tier count, price cap and multiplier follow the peak citizen count reached so far
		if (peakCitizens < citizenSteps[0]) {
			tierCount = 2;
			priceCap = 500;
			multiplier = 1;
		} else if (peakCitizens < citizenSteps[1]) {
			tierCount = 3;
			priceCap = 1000;
			multiplier = 5;
		} else if (peakCitizens < citizenSteps[2]) {
			tierCount = 4;
			priceCap = 2000;
			multiplier = 7;
		} else if (peakCitizens < citizenSteps[3]) {
			tierCount = 5;
			priceCap = 5000;
			multiplier = 10;
		} else {
			tierCount = 7;
			priceCap = 12000;
			multiplier = 12;
		}
		
		treasury += profit;
	}
}
