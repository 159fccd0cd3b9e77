import javax.microedition.lcdui.Graphics;

// Represents any standard ship.

public class Ship extends Entity {
	
		// current speed
	int speed;
		// direction, 0..255
	int heading; 

	
	// cannons, also used as the missile's damage
	int cannons;

	int minSpeed;
	int maxSpeed;

	// crew non-negative but not necessarily 100
	int crew;
	
	int gold;
	
	// type index of this ship
	int type;
	
	int[] cargoTypes = {12, -1, -1, -1, -1, -1};
	int[] cargoAmounts = {0, 0, 0, 0, 0, 0};
	int[] cargoPrices = {0, 0, 0, 0, 0, 0};
	
		// turning behavior
	int turningTo = -1;
	int stepRot = 0;
	int turnRate;
	
	int distToTarget = -1;

	int wantFire = 0;
	
	int nextSearch = 0;

	int health = 100;
	
	GameCanvas tp;
	MapMarker missile;
	
	final static int OUR_MIN_SPEED = 42;
	
	boolean hostile = false;
	
		// true if the last move succeeded
	boolean moved = false;
	
	/**
	 * Returns the integer before the first ';'. Throws if there is no ';' or the text before it is
	 * not a number.
	 */
	public int parseNumber(String start) {
		return Integer.valueOf(start.substring(0, start.indexOf(";"))).intValue();
	}

	/**
	 * Reads 26 ';'-terminated fields in this order: type, x, y, heading, gold, crew, cannons and
	 * health, then six weapon triples of type, quantity and damage. The last field also
	 * needs its ';'.
	 */
	public void setup(String cfg)
	{
		type = parseNumber(cfg);
		cfg = cfg.substring(cfg.indexOf(";")+1);

		x = parseNumber(cfg);
		cfg = cfg.substring(cfg.indexOf(";")+1);

		y = parseNumber(cfg);
		cfg = cfg.substring(cfg.indexOf(";")+1);
		
		heading = parseNumber(cfg);
		cfg = cfg.substring(cfg.indexOf(";")+1);

		gold = parseNumber(cfg);
		cfg = cfg.substring(cfg.indexOf(";")+1);

		crew = parseNumber(cfg);
		cfg = cfg.substring(cfg.indexOf(";")+1);

		cannons = parseNumber(cfg);
		cfg = cfg.substring(cfg.indexOf(";")+1);

		health = parseNumber(cfg);
		cfg = cfg.substring(cfg.indexOf(";")+1);

		for (int i = 0; i < cargoTypes.length; i++)
		{
			cargoTypes[i] = parseNumber(cfg);
			cfg = cfg.substring(cfg.indexOf(";")+1);

			cargoAmounts[i] = parseNumber(cfg);
			cfg = cfg.substring(cfg.indexOf(";")+1);
			
			cargoPrices[i] = parseNumber(cfg);
			cfg = cfg.substring(cfg.indexOf(";")+1);
		}
	}
	
	int flag = 0;
	
	public Ship(GameCanvas game, int anX, int aY, int gold, int aType, int minSpeed_, int maxSpeed_, int crew, int flag) {
		super(anX, aY);
		this.gold = gold;
		type = aType;
		tp = game;
		minSpeed = minSpeed_;
		maxSpeed = maxSpeed_;
		this.crew = crew;
		this.flag = flag;
	}

	public void draw(Graphics g, int xOff, int yOff) {
		// Adds half a frame (16) so each of the 8 frames is centred on its direction. For example,
		// heading 250 gives 266 % 256 = 10, which is frame 0.
		int hdng = (heading + 16) % 256;
		tp.shipSprite.setFrame(hdng / 32);
		// Positions are stored in 1/64 pixel units.
		tp.shipSprite.setOffset(x / 64 + xOff - tp.shipSprite.getWidth() / 2, y / 64 + yOff - tp.shipSprite.getHeight() + 8);
		tp.shipSprite.draw(g);
	}

	public boolean launchMissile(int type) {
		boolean launched = false;
		// Only one missile may be in flight. The current cannons count becomes the missile's damage, which
		// scales what a hit takes.
		if ((missile == null)  && (cannons > 0))
		{
			launched = true;
			tp.playSound(227);
			// Type 2 fires a quarter turn (+64) off the heading and type 5 fires three quarters
			// (+192). Any other type fires along the heading.
			int div = heading;
			if (type == 2)
				div = (heading + 64) % 256;
			else if (type == 5)
				div = (heading + 192) % 256;
			missile = new MapMarker(tp, x, y, div, cannons);
		}
		return launched;
	}
	
	/**
	 * Shortest distance between two angles on the 256-step circle, always 0..128. For example, 250
	 * and 10 give 256 - 240 = 16.
	 */
	int angDif(int ang1, int ang2)
	{
		int div1 = Math.abs(ang1 - ang2);
		if (div1 >= 128) div1 = 256 - div1;
		return div1;
	}

	
	// moves along the current heading, at a speed set by the angle to windDirection and by
	// windStrength; the move is refused onto land or onto otherShip's tile.
	
	public void moveToward(int windDirection, int windStrength, Ship otherShip) {
		int div1 = Math.abs(heading - windDirection);

		if (div1 > 128) div1 = 256 - div1;
		
		// Up to a quarter turn off, speed rises from minSpeed to maxSpeed. Beyond that it falls to
		// 0 at 96 and is floored at OUR_MIN_SPEED. It is then scaled by (6 + 2*windStrength)/10, so strength
		// 2 keeps it unchanged.
		if (div1 <= 64)
			speed = (minSpeed + (maxSpeed - minSpeed) * div1 / 64) * (6 + windStrength * 2) / 10;
		else speed = Math.max(Math.max(0, maxSpeed + (64 - div1) * maxSpeed / 32) * (6 + windStrength * 2) / 10, OUR_MIN_SPEED);

		// The table entry a quarter turn ahead gives the x step and the entry at the heading gives
		// the y step, each scaled by speed/127.
		int amtx = tp.sineTable[(heading + 64) % 256] * speed / 127; 
		int amty = tp.sineTable[heading] * speed / 127;
		
		int nextX = x + amtx;
		// y is subtracted because headings count y upward while the screen counts it downward.
		int nextY = y - amty;
		
		// Keeps the ship inside a 720 by 360 pixel area.
		nextX = Math.min(720 * 64, Math.max(0, nextX));
		nextY = Math.min(360 * 64, Math.max(0, nextY));
		
		// Tests the 16-pixel tile. Storing the result in moved lets think() detect a stuck ship.
		if (moved = tp.isFreeTile(nextX / 64 / 16, nextY / 64 / 16, otherShip))
		{
			x = nextX;
			y = nextY;
		}
		// if target angle == -1, then this ship is not trying to turn to a new heading
		// if trying to turn, start turning toward that heading
		if (turningTo >= 0) {
			turnRate = 10;
			
			distToTarget = angDif(heading, turningTo);
			
			// Turning stops within one step of the target heading, and any pending missile
			// launches only then.
			if (distToTarget <= turnRate) {
				if (wantFire > 0)
				{
					Entity enemy = tp.playerShip;
					
					int remX = enemy.x - x;
					int remY = enemy.y - y;
					int dist = distance(x, y, enemy.x, enemy.y);
					
					int curHdng = tp.computeAngle(10, 0, remX, remY, 10, dist);
					// Mirrored when the player is below, because screen y grows downward.
					if (enemy.y > y)
						curHdng = 256 - curHdng;
					// fire from the side that faces the player
					if ((heading + angDif(curHdng, heading)) % 256 == curHdng)
						wantFire = 2;
					else wantFire = 5;
					launchMissile(wantFire);
					wantFire = 0;
				}						

				distToTarget = -1;
				turningTo = -1;
				
				return;
			}
			
			// Subtracting turnRate is done as adding 256 - turnRate, which keeps heading in
			// 0..255.
			if ((heading + distToTarget) % 256 == turningTo)
				stepRot = turnRate;
			else stepRot = 256 - turnRate;

			heading = (heading + stepRot) % 256;
		}
	}

	/**
	 * Returns the integer square root of n.
	 */
	static final int isqrt( long n )
	{
		// Bitwise integer square root, rounded down, for n below 2^32. For example, isqrt(10) = 3.
		long root = 0, bit = 32768, shift = 15, t;

		do
		{
			if ( n >= (t = ((root << 1) + bit) << (int) shift--) ) { n -= t; root += bit; }
		}
		while ( (bit >>= 1) > 0 );

		return (int)root;
	}

	public static int distance(int x, int y, int x1, int y2) {
		// Widened to long because squared distances in 1/64 units overflow int.
		return isqrt(((long)(x - x1)) * ((long)(x - x1)) + ((long)(y - y2)) * ((long)(y - y2)));
	}
	
	// makes long-term decisions
	public void think(Ship enemy)
	{
		// nextSearch holds the tick when the ship got stuck, and 0 means none. It is cleared after
		// 40 ticks, so a turn-around is not retried before then.
		if (tp.tick - nextSearch > 40 && nextSearch != 0)
		{
			nextSearch = 0;
		}
		
		if (speed == 0 || !moved)
		{
			if (nextSearch != 0)
				return;
			
			// stuck: turn roughly around
			nextSearch = tp.tick;
			turningTo = (heading + 100 + TrialMidlet.unitRange(56)) % 256;
			return;
		}
		
		if (nextSearch != 0)
			return;

		nextSearch = 0;

		if (turningTo != -1) return;
		
		if ((TrialMidlet.unitRange((hostile ? 20 : 50)) < 10) && hostile){
		{
			int remX = enemy.x - x;
			int remY = enemy.y - y;
			int dist = distance(enemy.x, enemy.y, x, y); 
			
			if (dist != 0)
			{
				turningTo = tp.computeAngle(tp.sineTable[(heading + 64) % 256] * speed / 127, -tp.sineTable[heading] * speed / 127, remX, remY, speed, dist);

				// check to see if this is how the enemy would want to go
				
				int ideal = tp.computeAngle(1, 0, remX, remY, 1, dist);
				
				if (remY > 0)
					ideal = 256 - ideal;
				
				if (Math.abs(((heading + turningTo) % 256) - ideal) < 2)
				{
					// still want to intercept
					turningTo = (heading + turningTo) % 256;
				}
				else
				{
					// running from enemy
					turningTo = (heading + 256 - turningTo) % 256;		
				}
		
				if (TrialMidlet.unitRange(12) < 9)
				{
					// turn to the side
					wantFire = TrialMidlet.unitRange(2) == 0 ? 2 : 5;
					// Type 2 adds 192 and the missile then fires at +64, so the shot lines up with
					// the intercept course (192 + 64 = 256). Type 5 works the same way with 64 +
					// 192.
					turningTo = (turningTo + (wantFire == 2 ? (256 * 3/4) : (256 * 1 / 4))) % 256;
				}
				else {

					if (enemy.crew > crew)
						turningTo = (turningTo + 128) % 256;
				}

			}
		}
		}
	}

	/**
	 * Slots with type -1 are empty and not counted.
	 */
	public int getCargoLoad() {
		int sc = 0;
		for (int i = 0; i < cargoTypes.length; i++) {
			if (cargoTypes[i] == -1) continue;
			sc += cargoAmounts[i];
		}
		return sc;
	}
	
	public boolean updateMissile(Ship target) {
		if (missile == null) return false; 
		missile.steps++;
		boolean hit = false;
		// A hit needs the target within 15 pixels before tick 14, and it counts only once.
		if ((target !=  null) && (distance(target.x, target.y, missile.screenX, missile.screenY) < 15 * 64) && missile.hitStep == 0 && missile.steps < MapMarker.maxSteps) {
			hit = true;
			// steps starts at 2 and was just incremented, so hitStep is at least 2. It never equals
			// the 0 that means "no hit".
			missile.hitStep = missile.steps - 1;
		}
		
		// On a hit tick steps < 14, so the missile survives this step and missile.damage below stays
		// readable.
		if (missile.steps > 19 || missile.hitStep != 0 && missile.steps > missile.hitStep + 8)
			missile = null;
		
		
		if (target ==  null)
			return false;
		
		if (hit)
		{
		  tp.playSound(226);
			{
					// Damage is the launch cannons count scaled by (30 + random)/100. For example, damage 100
					// with random 0 deals 30.
					target.crew = Math.max(0, target.crew - missile.damage * (30 + TrialMidlet.unitRange(60)) / 100);

					target.health = target.crew * 100 / GameCanvas.maxCrew[target.type];
					
					target.cannons = Math.max(0, target.cannons - missile.damage * (5 + TrialMidlet.unitRange(10)) / 100);
					
					// the target is destroyed
					if (target.crew <= GameCanvas.maxCrew[target.type] * 15 / 100 || target.cannons == 0)
					{for (int i = 0; i < tp.ports.size(); i++)
					{
						Economy checkSq = (Economy) tp.ports.elementAt(i);
						// The town whose ship it was (id equals the target's flag) gains a point of
						// hostility, capped at 20.
						if (checkSq.id == target.flag)
						{
							checkSq.hostility = Math.min(checkSq.hostility + 1, 20);
							break;
						}
					}
						
				 		target.flag = 0;
				 		
				 		if (target != tp.playerShip)
				 			tp.showEncounterCommands();
					}
			}
		}
		
		return hit;
	}
}
