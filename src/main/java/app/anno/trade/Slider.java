/*
 * Horizontal slider widget: a label on the left and, at the right end of trackWidth, a
 * sliderLength-wide track with end arrows and a marker. A maxValue of -1 shows only the label and
 * ignores keys. action moves the value by a tenth of maxValue per key, and setValue keeps the
 * optional value label in step.
 */
package app.anno.trade;

import javax.microedition.lcdui.Graphics;

public class Slider extends Widget {
	
	int minValue, maxValue, trackWidth, sliderLength, trackX;
	
	public int value;
	
	boolean showValue = false;
	
	Label label, valueLabel;
	
	TradeScreen game;
	
	public Slider( TradeScreen game, String textString, int x, int y, int trackWidth, int color, int sliderLength, int value, int maxValue, boolean selected, boolean focusable ) {
		super( x, y, selected, focusable );
		
		this.game = game;
		
		// The label gets the width left of the track minus one arrow: x=10, trackWidth 120,
		// sliderLength 50 puts the track at 80.
		label = new Label( game, textString, x + 1, y, trackWidth - sliderLength - game.statusIcons[0].getWidth(), color, true, Graphics.LEFT | Graphics.TOP, focusable ); 
		
		this.sliderLength = sliderLength;
		
		this.value = value;		
		this.maxValue = maxValue;
		
		this.trackWidth = trackWidth;
		
		trackX = x + trackWidth - sliderLength;
			
		valueLabel = new Label( game, "" + value, x, y, 30, 0xffffff, true, Graphics.TOP | Graphics.HCENTER, false );		
	}

	public void paint( Graphics g ) {
		try {
			super.paint( g );

			if ( !visible ) 
				return;
			
			label.paint( g );	
				
			int scrollLength = 0;
			
			if ( maxValue != -1 ) {
				g.setColor( 0 );		
				g.drawLine( trackX + 1, y + 1, trackX + sliderLength - 2, y + 1 );
				g.drawLine( trackX + 1, y + 3, trackX + sliderLength - 2, y + 3 );
			
				g.setColor( 0xffffff );
				g.drawLine( trackX + 1, y + 2, trackX + sliderLength - 2, y + 2); 
				
				// Marker travel is the track minus both arrows and the marker: 50-2*5-6=34. With
				// value 5 of 10 the marker sits at trackX+5+17. Math.max(1, …) avoids dividing by
				// zero when min equals max.
				scrollLength = sliderLength - 2 * game.statusIcons[0].getWidth();
				scrollLength -= game.equalIcon.getWidth();
				
				g.drawImage( game.equalIcon, trackX + game.statusIcons[0].getWidth() + scrollLength * ( value - minValue ) / Math.max( 1, maxValue - minValue ), y - 1, Graphics.LEFT | Graphics.TOP );						
		
				g.drawImage( game.statusIcons[0], trackX, y - 1, Graphics.LEFT | Graphics.TOP );			
				g.drawImage( game.statusIcons[1], x + trackWidth - game.statusIcons[1].getWidth(), y - 1, Graphics.LEFT | Graphics.TOP );					
			}
			
			// The selection arrows blink, shown for 3 of every 6 ticks.
			if ( selected && tickCount % 6 < 3 ) {
				g.drawImage( game.statusIcons[0], x - game.statusIcons[0].getWidth(), y - 1, Graphics.LEFT | Graphics.TOP );
				g.drawImage( game.statusIcons[1], x + Math.min( label.width, label.textWidth ) + 1, y - 1, Graphics.LEFT | Graphics.TOP );	
			}
		
			if ( showValue )
				g.drawImage( valueLabel.image, trackX +  game.statusIcons[0].getWidth() + scrollLength * ( value - minValue ) / Math.max( 1, maxValue - minValue ) +  game.equalIcon.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER );
			
		} catch ( Exception e) {
			System.out.println( "ERR: " + ( maxValue - minValue ) + " " + e );
		}
	}
	
	public void setValue( int value ) {
		this.value = value;
		
		// valueLabel is refreshed only while showValue is set, so it keeps the old text while
		// showValue is off.
		if ( showValue )
			valueLabel.setText( "" + this.value, 0xffffff, true );
	}
	
	public void setLabel( String label, int color ) {
		this.label.setText( label, color, true );
	}
	
	/**
	 * Key 64 raises the value and key 16 lowers it by max(maxValue/10, 1), clamped to the range:
	 * with max 25 the step is 2, so 24 becomes 25.
	 */
	public void action( long keyCode ) {
		if ( maxValue == -1 )
			return;
		
		if ( keyCode == 64L ) {			
			if ( value < maxValue )
				setValue( Math.min( maxValue, value + Math.max( maxValue / 10, 1 ) ) );

		} else if ( keyCode == 16L ) {
			if ( value > minValue )
				setValue( value = Math.max( minValue, value - Math.max( maxValue / 10, 1 ) ) );
		}		
	}	
}
