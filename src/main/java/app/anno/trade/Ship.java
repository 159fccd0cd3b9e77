/*
 * A sailing ship on the map, kept in fixed-point coordinates where angles run 0 to 255 for a full
 * turn. move derives speed from the angle to the wind, steps the position through the sine table,
 * and turns heading toward targetHeading by 10 units a call. attack picks targetHeading for
 * computer ships and may queue a broadside in pendingTurn, which move fires once the turn
 * completes. tryAction launches one Shot at a time into chaser, and collides advances it and
 * applies damage to the target's provisions, hull and condition.
 */
package app.anno.trade;

import game.GameMidlet;

import javax.microedition.lcdui.Graphics;

public class Ship	extends MapObject {
	
	/**
	 * Positions are stored in 1/64 pixel units: dividing by scale gives pixels, and dividing by
	 * scale and 16 gives map tiles.
	 */
	public final static int scale = 64;
	
	int speed, heading, hull, boost, pitch, gold, type, topSpeed, minSpeed, provisions;
	
	/**
	 * Six cargo slots held as parallel arrays, where type -1 marks an empty slot; slot 0 starts
	 * with type 12.
	 */
	int [ ] cargoTypes = { 12, -1, -1, -1, -1, -1 }, cargoAmounts = { 0, 0, 0, 0, 0, 0 }, cargoCosts = { 0, 0, 0, 0, 0, 0 };
	
	/**
	 * targetHeading -1 means no turn is under way; pendingTurn 2 or 5 names the broadside side to
	 * fire after turning; status holds the faction and drops to 0 on defeat; cooldown holds the
	 * tickCount when the ship got stuck, or 0.
	 */
	int targetHeading = -1, turnStep = 0, turnLimit, pendingTurn = 0, nearestDelta = -1, status = 0, cooldown = 0, condition = 100;
	
	TradeScreen game;
	
	Shot chaser;
	
	boolean alarmed = false, canMove = false;
	
	public Ship( TradeScreen game, int x, int y, int gold, int type, int minSpeed, int topSpeed, int provisions, int faction ) {
		super( x, y );
		
		this.gold = gold;
		this.type = type;
		
		this.game = game;
		
		this.minSpeed = minSpeed;
		this.topSpeed = topSpeed;
			
		this.provisions = provisions;
		
		this.status = faction;
	}
	
	/**
	 * Reads the integer before the first semicolon; a missing semicolon or a non-numeric field
	 * throws.
	 */
	public int parseInt( String text ) {
		return Integer.valueOf( text.substring( 0, text.indexOf( ";" ) ) ).intValue();
	}

	/**
	 * Fields are read in the order type, x, y, heading, gold, provisions, hull, condition, then
	 * type, amount and cost for each of the six slots, each ended by a semicolon.
	 */
	public void restore( String text ) {		
		type = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );
		
		x = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );

		y = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );
		
		heading = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );

		gold = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );

		provisions = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );
		
		hull = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );

		condition = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );
		
		for ( int i = 0; i < cargoTypes.length; i++ ) {
			cargoTypes[ i ] = parseInt( text );
			text = text.substring( text.indexOf( ";" ) + 1 );

			cargoAmounts[ i ] = parseInt( text );
			text = text.substring( text.indexOf( ";" ) + 1 );			

			cargoCosts[ i ] = parseInt( text );
			text = text.substring( text.indexOf( ";" ) + 1 );			
		}
	}

	/**
	 * Adding 16, half of one 32-unit frame sector, centres each of the 8 frames on its direction;
	 * for example heading 250 gives ang 10, which is frame 0. The sprite is centred horizontally,
	 * with its bottom edge 8 pixels below the ship's point.
	 */
	public void paint( Graphics g, int viewAreaX, int viewAreaY ) {		
		int ang = ( heading + 16 ) % 256;
		
		game.shipSprites[ type ].setFrame( ang / ( 256 / 8 ) );		
		game.shipSprites[ type ].setPosition( x / scale + viewAreaX - game.shipSprites[ type ].getWidth() / 2, y / scale + viewAreaY - game.shipSprites[ type ].getHeight() + 8 );
		
		game.shipSprites[ type ].paint( g );	
	}
	
	/**
	 * Fires only while no shot is in flight and the hull is above 0, with damage equal to the
	 * hull. Target 2 aims 64 units off the heading, 5 aims 192, and any other value fires straight
	 * ahead.
	 */
	public boolean tryAction( int target ) {
		if ( chaser == null && hull > 0 ) {
			game.playSound( 227 );
						
			int steerAngle = heading;
		
			if ( target == 2 )
				steerAngle = ( heading + ( 64 ) ) % 256;
			else if ( target == 5 )
				steerAngle = ( heading + ( 192 ) ) % 256;
			
			chaser = new Shot( game, x, y, steerAngle, hull );

			return true;
		}				
		
		return false;
	}

	/**
	 * Shortest distance around the 256-unit circle, from 0 to 128; for example 10 and 250 differ
	 * by 240, which becomes 16.
	 */
	int angleDelta( int a1, int a2 ) {
		int output = Math.abs( a1 - a2 );

		// just make sure we get the shortest way to turn
		if ( output >= 128 )
			output = 256 - output;
		
		return output;
	}	
	
	public void move( int windAngle, int windStrength, Ship opponent ) {
		int diff = Math.abs( heading - windAngle ); 
		
		if ( diff > 128 )
			diff = 256 - diff;

		// Up to 64 units off the wind, speed rises linearly from minSpeed to topSpeed; for example
		// minSpeed 20, topSpeed 100, diff 32 and windStrength 2 give (20 + 40) * 10 / 10 = 60.
		// Beyond that it falls from topSpeed but never below 42.
		if ( diff <= 64 )
			speed = ( minSpeed + ( topSpeed - minSpeed ) * diff / 64 ) * ( 6 + 2 * windStrength ) / 10;
				
		else
			speed = Math.max( Math.max( 0, topSpeed + ( 64 - diff ) * topSpeed / 32 ) * ( 6 + 2 * windStrength ) / 10, 42 );
		
		// sineTable at heading + 64 acts as a cosine, so heading 0 moves toward +x, and a positive
		// sine moves up the screen. The result is clamped to the map bounds.
		int nextX = Math.min( 720 * scale, Math.max( 0, x + speed * ( game.sineTable[ ( heading + 64 ) % 256 ] ) / 127 ) ), 
			nextY = Math.min( 360 * scale, Math.max( 0, y - speed * ( game.sineTable[ heading ] ) / 127 ) );
		
		// A blocked tile leaves the position unchanged; attack reads canMove to detect being
		// stuck.
		canMove = game.isFreeTile( nextX / scale / 16, nextY / scale / 16, opponent );
		
		if ( canMove ) {
			x = nextX;
			y = nextY;			
		}
		
		if ( this.targetHeading < 0 )
			return;
		
		turnLimit = 10;

		nearestDelta = angleDelta( heading, this.targetHeading );
		
		// Within 10 units the turn ends. A queued broadside then fires toward the player ship.
		if ( nearestDelta <= turnLimit ) {
			this.targetHeading = nearestDelta = -1;

			if ( pendingTurn > 0 ) {
				MapObject target = game.playerShip;
				
				int dx = target.x - x, dy = target.y - y;
				int distance = Ship.distance( x, y, target.x, target.y);
				int steerAngle = game.angleBetween( 10 * scale / scale, 0, dx, dy, 10 * scale / scale, distance );
				
				if ( target.y > y )
					steerAngle = 256 - steerAngle;
					
				// If adding the shortest delta to the heading lands on the bearing, the player
				// lies on the +64 side (2); otherwise it lies on the other side (5).
				if ( ( heading + angleDelta( steerAngle, heading ) ) % 256 == steerAngle )
					pendingTurn = 2;
				else
					pendingTurn = 5;
			
				tryAction( pendingTurn );				
				pendingTurn = 0;
			}
			
			return;
		}
		
		// Steps 10 units in whichever direction is shorter, since adding 246 is a turn of minus
		// 10.
		if ( ( heading + nearestDelta ) % 256 == this.targetHeading )
			 turnStep = turnLimit;
		else
			 turnStep =  256 - turnLimit;
				 
		heading = ( heading + turnStep ) % 256;		
	}

	/**
	 * Builds the floor square root one bit at a time from bit 15 down, keeping num as the
	 * remainder; for example 100 gives 10.
	 */
	static final int isqrt( long num ) {
		long result = 0, bit = 32768, shift = 15;
		
		do {
			long trial = ( ( result << 1 ) + bit ) << ( int ) shift--;

			if ( num >= trial ) {
				result += bit;
				num -= trial;
			}
		} while ( ( bit >>= 1 ) > 0 );

		return ( int ) result;
	}		
	
	public static int distance( int x1, int y1, int x2, int y2 ) {
		// The long casts keep the squared differences from overflowing an int.
		return isqrt( ( long ) ( x1 - x2 ) * ( x1 - x2 ) + ( long ) ( y1 - y2 ) * ( y1 - y2 ) );
	}
	
	public void attack( Ship player ) {
		// After more than 40 ticks the stuck wait ends. A stuck ship turns 100 to 155 units away
		// from its heading and waits.
		if ( game.tickCount - cooldown > 40 && cooldown != 0 )
			cooldown = 0;

		// stuck: pick a new random heading and wait
		if ( ( speed == 0 || !canMove ) && cooldown == 0 ) {
			targetHeading = ( heading + 100 + GameMidlet.randomInt( 56 ) ) % 256;
			cooldown = game.tickCount;
			return;
		}

		if ( cooldown != 0 )
			return;
		
		cooldown = 0;

		if ( targetHeading != -1 )
			return;
	    
		// Acts only when alarmed, on about half of the calls.
		if ( GameMidlet.randomInt( alarmed ? 20 : 50 ) < 10 && alarmed ) {
			int dx = player.x - x, dy = player.y - y;
			int distance = Ship.distance( player.x, player.y, x, y );
						
			if ( distance == 0 )
				return;
						
			// targetHeading first holds the angle between the ship's velocity and the player. The
			// check below compares heading plus that angle with the absolute bearing, which is
			// mirrored when the player is below, to decide whether to add or subtract it.
			targetHeading = game.angleBetween( game.sineTable[ ( heading + 64 ) % 256 ] * speed / 127, -game.sineTable[ heading ] * speed / 127, dx, dy, speed, distance );		
			int steerAngle = game.angleBetween( 1, 0, dx, dy, 1, distance );
				
			if ( dy > 0 )
				steerAngle = 256 - steerAngle;
							
			if ( Math.abs( ( heading + targetHeading ) % 256 - steerAngle ) < 2 )
				targetHeading = ( heading + targetHeading ) % 256;
			else
				targetHeading = ( heading + 256 - targetHeading ) % 256;
						
			// In 9 of 12 cases the ship turns beam-on. Side 2 heads to the bearing plus 192, so
			// the shot's angle, heading + 64, equals the bearing. Otherwise a ship with fewer
			// provisions than the player turns away by 128.
			if ( GameMidlet.randomInt( 12 ) < 9 ) {
				pendingTurn = GameMidlet.randomInt( 2 ) == 0 ? 2 : 5;

				targetHeading = ( targetHeading + ( pendingTurn == 2 ? 192 : 64 ) ) % 256;
							
			} else if ( player.provisions > provisions ) {
				targetHeading = ( targetHeading + 128 ) % 256;				
			}
		}
	}
	
	public int cargoTotal() {
		int value = 0; 
		
		for ( int i = 0; i < cargoTypes.length; i++ ) 
			if ( cargoTypes[ i ] != -1 )
				value += cargoAmounts[ i ];
		
		return value;
	}		
	
	/**
	 * Called each tick with the shot's screenX and screenY as last set by Shot.paint. A hit counts
	 * within 15 pixels before step 14, and only once. The shot is dropped after step 19, or 8
	 * steps after the hit.
	 */
	public boolean collides( Ship target ) {
		if ( chaser == null )
			return false;
			
		chaser.steps++;
		
		boolean output = false;
				
		if ( target != null && distance( target.x, target.y, chaser.screenX, chaser.screenY ) < 15 * scale  && chaser.hitStep == 0 && chaser.steps < 14 ) {
			output = true;
			chaser.hitStep = chaser.steps - 1;
		}		
		
		if ( chaser.steps > 19 || ( chaser.hitStep != 0 && chaser.steps > chaser.hitStep + 8 ) )		
			chaser = null;
		
		if ( target == null )
			return false;
		
		if ( output ) {
			game.playSound( 226 );
			
			// Provisions lose 30 plus randomInt(60) percent of the damage, and hull loses 5 plus
			// randomInt(10) percent; condition follows provisions as a percentage of the type's
			// maximum.
			target.provisions = Math.max( 0, target.provisions - chaser.damage * ( 30 + GameMidlet.randomInt( 60 ) ) / 100 );
			target.condition = target.provisions * 100 / TradeScreen.PROVISIONS_MAX[ target.type ];
		
			target.hull = Math.max( 0, target.hull - chaser.damage * ( 5 + GameMidlet.randomInt( 10 ) ) / 100 );
		
			// Defeat comes at 15% provisions or less, or at zero hull. The first trade of the
			// target's faction gains one encounterChance, up to 20, and non-player targets open
			// the encounter menu.
			if ( target.provisions <= TradeScreen.PROVISIONS_MAX[ target.type ] * 15 / 100 || target.hull == 0 ) {
				for ( int i = 0; i < game.trades.size(); i++ ) {
					Trade item = ( Trade ) game.trades.elementAt( i );
				
					if ( item.faction == target.status ) {
						item.encounterChance = Math.min( item.encounterChance + 1, 20 );						
						break;
					}			
				}
				
				target.status = 0;
				
				if ( target != game.playerShip ) {
					game.showEncounterMenu();					
				}
			}
		}
		
		return output;
				
	}	
}
