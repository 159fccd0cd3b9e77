/*
 * Draws one line of text at x, y inside a fixed width, and makes text wider than that width sway
 * sideways over time. Text width is estimated when setText is called and decides between plain and
 * swaying drawing. The label also draws arrows on both sides: they blink while focused, or stay
 * shown while visible.
 */
import javax.microedition.lcdui.Graphics;

public class Labels extends Widget {
	String text;
	boolean scrolling;
	int align;
	int width, textWidth;
	GameCanvas tp;
	int font;
	
	public Labels(GameCanvas parent, String text_, int x_, int y_, int width_, int font_, int align, boolean visible_) {
		super(x_, y_, false, visible_);
		tp = parent;
		this.align = align;
		width = width_;
		font = font_;
		setText(text_, font);		
	}
	
	public void paint(Graphics g)
	{
		super.paint(g);
		if (!enabled)
			return;
		
		// For example, textWidth 120 with width 80 gives overflow 40, so the sine value is scaled
		// by 20 / 127.
		int overflow = Math.max(textWidth - width, 0);
		
		// swings overflowing text back and forth over time
		int offsX = tp.sineTable[(tickCount * 7) % 256] * (overflow / 2) / 127;
		
		// this is the offset to add to x to get the starting point of the drawn text box
		int xOff = 0;
		// Centred text shifts left by half the box (the width when swaying, else the text width);
		// right-aligned text shifts left by the full width.
		if ((align & Graphics.HCENTER) > 0)
			xOff = -(scrolling ? width : textWidth) / 2;
		else if ((align & Graphics.RIGHT) > 0)
			xOff = -width;
		
		g.setClip(x + xOff - 1, y - 1, width, tp.smallFont[0].getHeight());
		
		if (scrolling)
		{
			tp.drawText(g, text, x + width / 2 + offsX + xOff, y, font, Graphics.TOP | Graphics.HCENTER);
		}
		else
			tp.drawText(g, text, x, y, font, align);
		
		// The clip is reset to the whole screen so the arrows and later widgets are not cut to the
		// text box.
		g.setClip(0, 0, tp.getWidth(), tp.getScreenHeight());
		
		// The focus markers blink, shown for 3 tickCount out of every 6.
		if(focused&&tickCount % 6 < 3)
		{
			g.drawImage(tp.arrows[0],x - tp.arrows[0].getWidth() + xOff - 1,y - 1, Graphics.TOP|Graphics.LEFT);
			g.drawImage(tp.arrows[1],x + xOff + ((scrolling) ? width : textWidth) ,y - 1, Graphics.TOP|Graphics.LEFT);
		}
		
		else if(visible)
		{
			g.drawImage(tp.arrows[4],x - tp.arrows[4].getWidth() + xOff - 1,y - 1, Graphics.TOP|Graphics.LEFT);
			g.drawImage(tp.arrows[5],x + xOff + ((scrolling) ? width : textWidth) ,y - 1, Graphics.TOP|Graphics.LEFT);
		}
	
	
	}

	
	public void update(long keys)
	{
		
	}
	
	public void setText(String text_, int font_)
	{
		// Width is estimated at 4 pixels per character whatever the font; for example, 25
		// characters give 100, which sways in an 80-pixel label.
		textWidth = text_.length() * 4;
		text = text_;
		scrolling = textWidth > width;
	}
}
