package app.anno.trade;

import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Widget{
	
	int height, level, maxLevel;
	TradeScreen tp;
	
	public ScrollBar(TradeScreen parent, int x_, int y_, int height_, int level_, int maxLevel_) {
		super(x_, y_,false,false);
		height = height_;
		level = level_;
		tp = parent;
		maxLevel = maxLevel_;
	}
	
	public void paint(Graphics g)
	{
		// Length of the track between the top and bottom cap images.
		int adjHeight = height - 2 * tp.statusIcons[2].getHeight();
		g.setColor(0);
		g.drawLine(x + 2, y + tp.statusIcons[2].getHeight(), x + 2, y + tp.statusIcons[2].getHeight() + adjHeight);
		g.drawLine(x + 4, y + tp.statusIcons[2].getHeight(), x + 4, y + tp.statusIcons[2].getHeight() + adjHeight);
		g.setColor(0xffffff);
		g.drawLine(x + 3, y + tp.statusIcons[2].getHeight(), x + 3, y + tp.statusIcons[2].getHeight() + adjHeight);            
        	
		g.drawImage(tp.statusIcons[2], x, y, Graphics.TOP|Graphics.LEFT);
		g.drawImage(tp.statusIcons[3], x, y + tp.statusIcons[2].getHeight() + adjHeight, Graphics.TOP|Graphics.LEFT);
		
		// Skipped when maxLevel is 0 to avoid dividing by zero. Level 0 sits at the top and
		// maxLevel at the bottom.
		if (maxLevel > 0) {
			g.drawImage(tp.equalIcon, x, y + tp.statusIcons[2].getHeight() + (adjHeight - tp.equalIcon.getHeight()) * level / maxLevel, Graphics.TOP|Graphics.LEFT);
		} 
	}
	
	public void action(long key)
	{
	
	}
	
}
