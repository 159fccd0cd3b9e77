/*
 * Paints a vertical scroll bar: a three-line track between the up and down arrow images, with a
 * thumb icon placed in proportion to position over range. Key input is ignored.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Widget {
	
	GameCanvas game;
	
	int length;
	
	int position, range;
		
	public ScrollBar( GameCanvas game, int x, int y, int length, int position, int range ) {
		super( x, y, false, false );
		
		this.game = game;
		
		this.length = length;
		
		this.position = position;
		this.range = range;
	}
	
	public void paint( Graphics g ) {
		// The track spans what the two arrows leave, and the height of arrows[2] is used for both
		// arrows.
		int scrollLength = length - 2 * game.arrows[2].getHeight(); 
		
		g.setColor( 0 );		
		g.drawLine( x + 2, y + game.arrows[2].getHeight(), x + 2, y + game.arrows[2].getHeight() + scrollLength );
		g.drawLine( x + 4, y + game.arrows[2].getHeight(), x + 4, y + game.arrows[2].getHeight() + scrollLength );
		
		g.setColor( 0xffffff );
		g.drawLine( x + 3, y + game.arrows[2].getHeight(), x + 3, y + game.arrows[2].getHeight() + scrollLength );
		
		g.drawImage( game.arrows[2], x, y, Graphics.LEFT | Graphics.TOP );
		g.drawImage( game.arrows[3], x , y + game.arrows[2].getHeight() + scrollLength, Graphics.LEFT | Graphics.TOP );	

		// With range zero no thumb is drawn, which avoids a division by zero. For example, a track
		// of 80 and an icon of 8 with position 5 of 10 puts the thumb 36 pixels below the top
		// arrow.
		if ( range > 0 )
			g.drawImage( game.equalIcon, x, y + game.arrows[2].getHeight() + ( scrollLength - game.equalIcon.getHeight() ) * position / range, Graphics.LEFT | Graphics.TOP );
	}
	
	public void update( long keyCode ) {

	}
}
