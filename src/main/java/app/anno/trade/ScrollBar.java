/*
 * Draws a vertical scroll bar with top and bottom cap images and a three-line track between them.
 * A knob is placed along the track by level over maxLevel. Both caps are spaced by the top cap's
 * height. The bar ignores key actions.
 */
package app.anno.trade;

import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Widget{
	
	int height, level, maxLevel;
	TradeScreen game;
	
	public ScrollBar(TradeScreen parent, int x_, int y_, int height_, int level_, int maxLevel_) {
		super(x_, y_,false,false);
		height = height_;
		level = level_;
		game = parent;
		maxLevel = maxLevel_;
	}
	
	public void paint(Graphics g)
	{
		int adjHeight = height - 2 * game.statusIcons[2].getHeight();
		g.setColor(0);
		g.drawLine(x + 2, y + game.statusIcons[2].getHeight(), x + 2, y + game.statusIcons[2].getHeight() + adjHeight);
		g.drawLine(x + 4, y + game.statusIcons[2].getHeight(), x + 4, y + game.statusIcons[2].getHeight() + adjHeight);
		g.setColor(0xffffff);
		g.drawLine(x + 3, y + game.statusIcons[2].getHeight(), x + 3, y + game.statusIcons[2].getHeight() + adjHeight);            
        	
		g.drawImage(game.statusIcons[2], x, y, Graphics.TOP|Graphics.LEFT);
		g.drawImage(game.statusIcons[3], x, y + game.statusIcons[2].getHeight() + adjHeight, Graphics.TOP|Graphics.LEFT);
		
		// When maxLevel is 0 the knob is not drawn, which also avoids dividing by zero. For
		// example, adjHeight 50, knob 6 and level 3 of 4 put the knob 33 pixels below the cap.
		if (maxLevel > 0) {
			g.drawImage(game.equalIcon, x, y + game.statusIcons[2].getHeight() + (adjHeight - game.equalIcon.getHeight()) * level / maxLevel, Graphics.TOP|Graphics.LEFT);
		} 
	}
	
	public void action(long key)
	{
	
	}
	
}
