/*
 * Draws a flying cannonball: each draw projects it from its start point along angle by the step
 * count, capped at maxSteps, then picks a sprite frame from how far it has gone past the cap or
 * past the hit step.
 */
import javax.microedition.lcdui.Graphics;

public class MapMarker extends Entity {

	GameCanvas game;
	
	static final int stepLength = 180; 

	static final int maxSteps = 14;

	int screenX;
	int screenY;
	
	int angle;
	
	int damage;
	
	public int steps = 2, hitStep = 0;
	
	public MapMarker( GameCanvas game, int x, int y, int angle, int damage ) {
		super(x, y);
		
		this.game = game;
		this.angle = angle;

		this.damage = damage;
	}

	public void draw( Graphics g, int originX, int originY ) {		
		// Index angle + 64 is a quarter turn on the 256-entry table. Once hitStep is set, the
		// position stays at that step.
		screenX = x + Math.min( maxSteps,  ( hitStep != 0 ? Math.min( hitStep, steps ) : steps  ) ) * ( game.sineTable[  ( angle + 64 ) % 256  ] * stepLength / 127 );
		screenY = y - Math.min( maxSteps,  ( hitStep != 0 ? Math.min( hitStep,steps ) : steps  ) ) * ( game.sineTable[ angle ] * stepLength / 127 );
				
		if ( hitStep == 0 ) {
		
			if ( steps <= maxSteps )
				game.cannonballSprite.setFrame( 0 );
			else
				game.cannonballSprite.setFrame( ( steps - maxSteps ) / 3 + 1 );
		
		} else
			game.cannonballSprite.setFrame( ( steps - hitStep ) / 3 + 3 );
		
		game.cannonballSprite.draw( g, screenX / 64 + originX - 5, screenY / 64 + originY - 5 );
	}
}
