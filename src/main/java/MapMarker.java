import javax.microedition.lcdui.Graphics;

public class MapMarker extends Entity {

	GameCanvas game;
	
	static final int halfCircle = 180; 

	static final int maxSteps = 14;

	int screenX;
	int screenY;
	
	int angle;
	
	int spin;
	
	public int steps = 2, phase = 0;
	
	public MapMarker( GameCanvas game, int x, int y, int angle, int spin ) {
		super(x, y);
		
		this.game = game;
		this.angle = angle;

		this.spin = spin;
	}

	public void draw( Graphics g, int originX, int originY ) {		
		screenX = x + Math.min( maxSteps,  ( phase != 0 ? Math.min( phase, steps ) : steps  ) ) * ( game.sineTable[  ( angle + 64 ) % 256  ] * halfCircle / 127 );
		screenY = y - Math.min( maxSteps,  ( phase != 0 ? Math.min( phase,steps ) : steps  ) ) * ( game.sineTable[ angle ] * halfCircle / 127 );
				
		if ( phase == 0 ) {
		
			if ( steps <= maxSteps )
				game.shipSprite.setFrame( 0 );
			else
				game.shipSprite.setFrame( ( steps - maxSteps ) / 3 + 1 );
		
		} else
			game.shipSprite.setFrame( ( steps - phase ) / 3 + 3 );
		
		game.shipSprite.draw( g, screenX / 64 + originX - 5, screenY / 64 + originY - 5 );
	}
}
