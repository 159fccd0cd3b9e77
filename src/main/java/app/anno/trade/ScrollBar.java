import javax.microedition.lcdui.Graphics;

public class Gauge extends Widget{
	
	int height, level, maxLevel;
	GameCanvas tp;
	
	public Gauge(GameCanvas parent, int x_, int y_, int height_, int level_, int maxLevel_) {
		super(x_, y_,false,false);
		height = height_;
		level = level_;
		tp = parent;
		maxLevel = maxLevel_;
	}
	
	public void paint(Graphics g)
	{
		// Length of the track between the top and bottom cap images.
		int adjHeight = height - 2 * tp.hudIcons[2].getHeight();
		g.setColor(0);
		g.drawLine(x + 2, y + tp.hudIcons[2].getHeight(), x + 2, y + tp.hudIcons[2].getHeight() + adjHeight);
		g.drawLine(x + 4, y + tp.hudIcons[2].getHeight(), x + 4, y + tp.hudIcons[2].getHeight() + adjHeight);
		g.setColor(0xffffff);
		g.drawLine(x + 3, y + tp.hudIcons[2].getHeight(), x + 3, y + tp.hudIcons[2].getHeight() + adjHeight);            
        	
		g.drawImage(tp.hudIcons[2], x, y, Graphics.TOP|Graphics.LEFT);
		g.drawImage(tp.hudIcons[3], x, y + tp.hudIcons[2].getHeight() + adjHeight, Graphics.TOP|Graphics.LEFT);
		
		// Skipped when maxLevel is 0 to avoid dividing by zero. Level 0 sits at the top and
		// maxLevel at the bottom.
		if (maxLevel > 0) {
			g.drawImage(tp.idleIcon, x, y + tp.hudIcons[2].getHeight() + (adjHeight - tp.idleIcon.getHeight()) * level / maxLevel, Graphics.TOP|Graphics.LEFT);
		} 
	}
	
	public void handleKey(long key)
	{
	
	}
	
}
