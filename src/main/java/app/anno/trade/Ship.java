import javax.microedition.lcdui.Graphics;

public class Racer	extends Positioned {
	
	public final static int scale = 64;
	
	int speed, heading, nitro, boost, pitch, laneIndex, carIndex, topSpeed, minSpeed, rank;
	
	int [ ] slotWeights = { 12, -1, -1, -1, -1, -1 }, slotValues = { 0, 0, 0, 0, 0, 0 }, slotCosts = { 0, 0, 0, 0, 0, 0 };
	
	int targetHeading = -1, turnStep = 0, turnLimit, pendingTurn = 0, nearestDelta = -1, aggression = 0, cooldown = 0, hitPoints = 100;
	
	GameCanvas game;
	
	MapMarker chaser;
	
	boolean hunting = false, canMove = false;
	
	public Racer( GameCanvas game, int x, int y, int laneIndex, int carInfo, int minSpeed, int topSpeed, int rank, int aggressiveness ) {
		super( x, y );
		
		this.laneIndex = laneIndex;
		this.carIndex = carInfo;
		
		this.game = game;
		
		this.minSpeed = minSpeed;
		this.topSpeed = topSpeed;
			
		this.rank = rank;
		
		this.aggression = aggressiveness;
	}
	
	public int parseInt( String text ) {
		return Integer.valueOf( text.substring( 0, text.indexOf( ";" ) ) ).intValue();
	}

	public void parseState( String text ) {		
		carIndex = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );
		
		x = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );

		y = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );
		
		heading = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );

		laneIndex = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );

		rank = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );
		
		nitro = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );

		hitPoints = parseInt( text );
		text = text.substring( text.indexOf( ";" ) + 1 );
		
		for ( int i = 0; i < slotWeights.length; i++ ) {
			slotWeights[ i ] = parseInt( text );
			text = text.substring( text.indexOf( ";" ) + 1 );

			slotValues[ i ] = parseInt( text );
			text = text.substring( text.indexOf( ";" ) + 1 );			

			slotCosts[ i ] = parseInt( text );
			text = text.substring( text.indexOf( ";" ) + 1 );			
		}
	}

	public void paint( Graphics g, int viewAreaX, int viewAreaY ) {		
		int ang = ( heading + 16 ) % 256;
		
		game.dialogSprite.setFrame( ang / ( 256 / 8 ) );		
		game.dialogSprite.setPosition( x / scale + viewAreaX - game.dialogSprite.getWidth() / 2, y / scale + viewAreaY - game.dialogSprite.getHeight() + 8 );
		
		game.dialogSprite.paint( g );	
	}
	
	public boolean startChase( int target ) {
		if ( chaser == null && nitro > 0 ) {
			game.playSoundClip( 227 );
						
			int steerAngle = heading;
		
			if ( target == 2 )
				steerAngle = ( heading + ( 64 ) ) % 256;
			else if ( target == 5 )
				steerAngle = ( heading + ( 192 ) ) % 256;
			
			chaser = new MapMarker( game, x, y, steerAngle, nitro );

			return true;
		}				
		
		return false;
	}

	int angleDelta( int a1, int a2 ) {
		int output = Math.abs( a1 - a2 );

		// just make sure we get the shortest way to turn
		if ( output >= 128 )
			output = 256 - output;
		
		return output;
	}	
	
	public void drive( int targetHeading, int gasFactor, Racer opponent ) {
		int diff = Math.abs( heading - targetHeading ); 
		
		if ( diff > 128 )
			diff = 256 - diff;

		if ( diff <= 64 )
			speed = ( minSpeed + ( topSpeed - minSpeed ) * diff / 64 ) * ( 6 + 2 * gasFactor ) / 10;
				
		else
			speed = Math.max( Math.max( 0, topSpeed + ( 64 - diff ) * topSpeed / 32 ) * ( 6 + 2 * gasFactor ) / 10, 42 );
		
		int nextX = Math.min( 720 * scale, Math.max( 0, x + speed * ( game.angleTable[ ( heading + 64 ) % 256 ] ) / 127 ) ), 
			nextY = Math.min( 360 * scale, Math.max( 0, y - speed * ( game.angleTable[ heading ] ) / 127 ) );
		
		canMove = game.isWalkable( nextX / scale / 16, nextY / scale / 16, opponent );
		
		if ( canMove ) {
			x = nextX;
			y = nextY;			
		}
		
		if ( this.targetHeading <= 0 )
			return;
		
		turnLimit = 10;

		nearestDelta = angleDelta( heading, this.targetHeading );
		
		if ( nearestDelta <= turnLimit ) {
			this.targetHeading = nearestDelta = -1;

			if ( pendingTurn > 0 ) {
				Positioned target = game.player;
				
				int dx = target.x - x, dy = target.y - y;
				int distance = Racer.distance( x, y, target.x, target.y);
				int steerAngle = game.directionIndex( 10 * scale / scale, 0, dx, dy, 10 * scale / scale, distance );
				
				if ( target.y > y )
					steerAngle = 256 - steerAngle;
					
				if ( ( heading + angleDelta( steerAngle, heading ) ) % 256 == steerAngle )
					pendingTurn = 2;
				else
					pendingTurn = 5;
			
				startChase( pendingTurn );				
				pendingTurn = 0;
			}
			
			return;
		}
		
		if ( ( heading + nearestDelta ) % 256 == this.targetHeading )
			 turnStep = turnLimit;
		else
			 turnStep =  256 - turnLimit;
				 
		heading = ( heading + turnStep ) % 256;		
	}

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
		return isqrt( ( long ) ( ( x1 - x2 ) * ( x1 - x2 ) + ( y1 - y2 ) * ( y1 - y2 ) ) );
	}
	
	public void steer( Racer player ) {
		if ( game.stateTicks - cooldown > 40 && cooldown != 0 )
			cooldown = 0;

		// stuck: pick a new random heading and wait
		if ( ( speed == 0 || !canMove ) && cooldown == 0 ) {
			targetHeading = ( heading + 100 + game.nextInt( 56 ) ) % 256;
			cooldown = game.stateTicks;
			return;
		}

		if ( cooldown != 0 )
			return;
		
		cooldown = 0;

		if ( targetHeading != -1 )
			return;
	    
		if ( game.nextInt( hunting ? 20 : 50 ) < 10 && hunting ) {
			int dx = player.x - x, dy = player.y - y;
			int distance = Racer.distance( player.x, player.y, x, y );
						
			if ( distance == 0 )
				return;
						
			targetHeading = game.directionIndex( game.angleTable[ ( heading + 64 ) % 256 ] * speed / 127, -game.angleTable[ heading ] * speed / 127, dx, dy, speed, distance );		
			int steerAngle = game.directionIndex( 1, 0, dx, dy, 1, distance );
				
			if ( dy > 0 )
				steerAngle = 256 - steerAngle;
							
			if ( Math.abs( ( heading + targetHeading ) % 256 - steerAngle ) < 2 )
				targetHeading = ( heading + targetHeading ) % 256;
			else
				targetHeading = ( heading + 256 - targetHeading ) % 256;
						
			if ( game.nextInt( 12 ) < 9 ) {
				pendingTurn = game.nextInt( 2 ) == 0 ? 2 : 5;

				targetHeading = ( targetHeading + ( pendingTurn == 2 ? 192 : 64 ) ) % 256;
							
			} else if ( player.rank > rank ) {
				targetHeading = ( targetHeading + 128 ) % 256;				
			}
		}
	}
	
	public int totalWeight() {
		int value = 0; 
		
		for ( int i = 0; i < slotWeights.length; i++ ) 
			if ( slotWeights[ i ] != -1 )
				value += slotValues[ i ];
		
		return value;
	}		
	
	public boolean collide( Racer target ) {
		if ( chaser == null )
			return false;
			
		chaser.steps++;
		
		boolean output = false;
				
		if ( target != null && distance( target.x, target.y, chaser.screenX, chaser.screenY ) < 15 * scale  && chaser.phase == 0 && chaser.steps < 14 ) {
			output = true;
			chaser.phase = chaser.steps - 1;
		}		
		
		if ( chaser.steps > 19 || ( chaser.phase != 0 && chaser.steps > chaser.phase + 8 ) )		
			chaser = null;
		
		if ( target == null )
			return false;
		
		if ( output ) {
			game.playSoundClip( 226 );
			
			target.rank = Math.max( 0, target.rank - chaser.spin * ( 30 + game.nextInt( 60 ) ) / 100 );
			target.hitPoints = target.rank * 100 / game.maxGoldByClass[ target.carIndex ];
		
			target.nitro = Math.max( 0, target.nitro - chaser.spin * ( 5 + game.nextInt( 10 ) ) / 100 );
		
			if ( target.rank <= game.maxGoldByClass[ target.carIndex ] * 15 / 100 || target.nitro == 0 ) {
				for ( int i = 0; i < game.party.size(); i++ ) {
					ListItem item = ( ListItem ) game.party.elementAt( i );
				
					if ( item.id == aggression ) {
						item.wins = Math.min( item.wins + 1, 20 );						
						break;
					}			
				}
				
				target.aggression = 0;
				
				if ( target != game.player ) {
					game.showCommandMenu();					
				}
			}
		}
		
		return output;
				
	}	
}
