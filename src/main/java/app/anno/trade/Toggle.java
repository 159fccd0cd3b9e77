package app.anno.trade;

import javax.microedition.lcdui.Graphics;

/** A check box with its label to the right; fire (key mask 32) flips it. */
public class Toggle extends Widget {
	Label label;
	public boolean checked = false;
	int width;
	TradeScreen game;

	public Toggle(TradeScreen game, String text, int x, int y, int w, int color, boolean checked, boolean selected, boolean focusable) {
		super(x, y, selected, focusable);
		this.game = game;
		width = w;
		this.checked = checked;
		// The label sits to the right of the box image with a 2-pixel gap.
		label = new Label(game, text, x + game.checkBoxIcons[0].getWidth() + 2, y + 1, w - (game.checkBoxIcons[0].getWidth() + 2), color, true, Graphics.LEFT | Graphics.TOP, false);
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (!visible)
			return;
		g.drawImage(game.checkBoxIcons[checked ? 1 : 0], x, y, Graphics.LEFT | Graphics.TOP);
		label.paint(g);
		int right = game.checkBoxIcons[0].getWidth() + Math.min(label.width, label.textWidth) + x + 2;
		if (selected && tickCount % 6 < 3) {
			g.drawImage(game.statusIcons[0], x - 10, y, Graphics.LEFT | Graphics.TOP);
			g.drawImage(game.statusIcons[1], right, y, Graphics.LEFT | Graphics.TOP);
		} else if (focusable) {
			g.drawImage(game.statusIcons[4], x - 10, y, Graphics.LEFT | Graphics.TOP);
			g.drawImage(game.statusIcons[5], right, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void action(long keys) {
		// Only a key mask of exactly 32 flips the box, so combined masks do nothing.
		if (keys == 32L)
			checked = !checked;
	}

	/** Moves the box and keeps the label at the offset the constructor used. */
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		label.x = x + game.checkBoxIcons[0].getWidth() + 2;
		label.y = y + 1;
	}
}
