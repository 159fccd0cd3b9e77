package app.anno.trade;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One line of text, drawn from the image that TradeScreen.makeLabel renders. x is the left edge,
 * the centre or the right edge as the anchor says; text wider than width swings back and forth.
 */
public class Label extends Widget {
	int anchor;
	int width;
	int textWidth;
	Image image;
	TradeScreen game;

	public Label(TradeScreen game, String text, int x, int y, int w, int color, boolean outlined, int anchor, boolean focusable) {
		super(x, y, false, focusable);
		this.game = game;
		this.anchor = anchor;
		width = w;
		setText(text, color, outlined);
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (!visible)
			return;
		int shown = Math.min(textWidth, width);
		int left = x;
		if ((anchor & Graphics.HCENTER) > 0) {
			left = x - shown / 2;
		} else if ((anchor & Graphics.RIGHT) > 0) {
			left = x - shown;
		}
		// Text wider than the label swings by half its overflow each way; tickCount*7 steps
		// through the 256-entry sine table.
		int swing = game.sineTable[tickCount * 7 % 256] * ((textWidth - shown) / 2) / 127;
		g.setClip(left, y, shown, image.getHeight());
		g.drawImage(image, left - (textWidth - shown) / 2 + swing, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, game.getWidth(), game.getHeight());
		if (selected && tickCount % 6 < 3) {
			g.drawImage(game.statusIcons[0], left - game.statusIcons[0].getWidth() - 2, y, Graphics.LEFT | Graphics.TOP);
			g.drawImage(game.statusIcons[1], left + shown - 1, y, Graphics.LEFT | Graphics.TOP);
		} else if (focusable) {
			g.drawImage(game.statusIcons[4], left - game.statusIcons[4].getWidth() - 2, y, Graphics.LEFT | Graphics.TOP);
			g.drawImage(game.statusIcons[5], left + shown - 1, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void setText(String text, int color, boolean outlined) {
		image = game.makeLabel(text, color, outlined);
		textWidth = image.getWidth();
	}
}
