package app.anno.trade;

import javax.microedition.lcdui.Graphics;

/**
 * Base of TradeScreen's on-screen controls. selected marks the focused one; the focus moves only
 * between focusable and visible widgets, and a hidden one is not painted.
 */
public class Widget {
	public int x;
	public int y;
	public boolean selected = false;
	public boolean focusable = true;
	public boolean visible = true;
	int tickCount = 0;

	public Widget(int x, int y, boolean selected, boolean focusable) {
		this.x = x;
		this.y = y;
		this.selected = selected;
		this.focusable = focusable;
	}

	public void paint(Graphics g) {
		// Counts paints; subclasses call super.paint and use this count for blinking.
		tickCount++;
	}

	/** Handles a key mask while this widget has the focus. */
	public void action(long keys) {
	}
}
