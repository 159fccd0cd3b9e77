/*
 * Draws a labelled horizontal slider with a text label on the left and a track in the rightmost
 * trackWidth pixels. A knob sits on the track in proportion to where value lies between mini and
 * maxi. Key codes 64 and 16 move the value up or down in steps. A maxi of -1 draws only the label,
 * with no track or knob, and ignores keys.
 */
import javax.microedition.lcdui.Graphics;

// user-controlled left-right selection
public class SliderBar extends Widget{
	Labels label;
	Labels valLabel;
	
	int maxi, mini, width;
	
	int trackWidth, trackX;
	
	public int value;
	
	// when set, the value is drawn at the knob
	boolean selected = false;
	
	GameCanvas tp;
	
	public SliderBar(GameCanvas parent, String text_, int x, int y, int width_, int font_, int trackWidth_, int value_, int maxi_, boolean focused_, boolean visible_) {
		super(x, y, focused_, visible_);
		tp = parent;
		// The label's width leaves room for the track and one arrow image.
		label = new Labels(parent, text_, x + 1, y, width_ - trackWidth_ - tp.arrows[0].getWidth(), font_, Graphics.TOP | Graphics.LEFT, visible_);
		
		trackWidth = trackWidth_;
		
		value = value_;
		maxi = maxi_;
		width = width_;
		trackX = x + width_ - trackWidth_;
		// This value label is created hidden and is refreshed by setValue only while selected.
		valLabel = new Labels(parent, value + "", x, y, 30, 0xffffff, Graphics.TOP | Graphics.HCENTER, false);
	}
	
	public void paint(Graphics g)
	{
		try {
		super.paint(g);
		
		if (!enabled)
			return;
		
		label.paint(g);
	
		int adj = 0;
		
		if (maxi != -1) {
			
		g.setColor(0);
		
		g.drawLine(trackX + 1, y + 1, trackX + trackWidth - 2, y + 1);
		g.drawLine(trackX + 1, y + 3, trackX + trackWidth - 2, y + 3);
		g.setColor(0xffffff);
		g.drawLine(trackX + 1, y + 2, trackX + trackWidth - 2, y + 2);   
		
		// The knob's travel is the track minus both arrows and the knob; for example, trackWidth
		// 60, arrows 8 and knob 6 give 38, so value 5 of 0..10 puts the knob at trackX + 8 + 19.
		adj = trackWidth - 2 * tp.arrows[0].getWidth();
		adj -= tp.equalIcon.getWidth();
		
		g.drawImage(tp.equalIcon, trackX + tp.arrows[0].getWidth() + adj * (value - mini) / (maxi - mini), y - 1, Graphics.TOP | Graphics.LEFT);		      
			
		g.drawImage(tp.arrows[0], trackX, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawImage(tp.arrows[1], x + width - tp.arrows[1].getWidth(), y - 1, Graphics.TOP | Graphics.LEFT);
		}
		
		
		if(focused&&tickCount % 6 < 3)
		{
			g.drawImage(tp.arrows[0],x - tp.arrows[0].getWidth(),y - 1, Graphics.TOP | Graphics.LEFT);
			// The right focus arrow follows the shorter of the label's width and its text width.
			g.drawImage(tp.arrows[1],x + Math.min(label.width,label.textWidth)+1,y - 1, Graphics.TOP | Graphics.LEFT);
		}
			
		if (selected) {
			tp.drawText(g, value + "", trackX + tp.arrows[0].getWidth() + adj * (value - mini) / (maxi - mini) + tp.equalIcon.getWidth() / 2, y, 0xffffff, Graphics.TOP | Graphics.HCENTER);		      
		}
		}
		catch (Exception e)
		{
			// Any painting exception is printed with maxi - mini, the divisor of the knob
			// position.
			System.out.println("ERR: " + (maxi - mini) + " " + e);
		}
	}
	

	public void setValue(int val)
	{
		value = val;
		if (selected)
			valLabel.setText(value + "", 0xffffff);
	}	
	
	public void update(long block)
	{
		if (maxi == -1)
			return;
		
		// The step is a tenth of maxi but at least 1, clamped to the range; for example, maxi 100
		// at 95 rises to 100.
		if (block == 64L) {
			
			if (value < maxi)
				setValue(Math.min(maxi, value + Math.max(maxi / 10, 1)));

		}else if (block == 16L) {
			if (value > mini)
				setValue(value = Math.max(mini, value - Math.max(maxi / 10, 1)));
		}
	}
}
