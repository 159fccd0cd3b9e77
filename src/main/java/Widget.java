/*
 * Base screen element with position and focused, visible and enabled flags; paint only counts
 * calls in tickCount, which subclasses use for timing.
 */
import javax.microedition.lcdui.Graphics;

public class Widget {
	int x;
	int y;
	public boolean focused=false;
	public boolean visible=true;
	public boolean enabled=true;
	int tickCount=0;
	/**
	 * Equals Graphics.TOP | Graphics.LEFT.
	 */
	public final static int ANCHOR_TOP_LEFT=20;
	public Widget(int x,int y,boolean focused,boolean visible){
		this.x=x;
		this.y=y;
		this.focused=focused;
		this.visible=visible;
	}
	public void paint(Graphics g){
		tickCount++;
	}
	public void update(long x){
		
	}
}
