/*
 * Paints an item slot from images and colors held by the GameCanvas: the slot frame, an icon, side
 * arrows that blink while the slot is focused, and an optional progress bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Represents a HUD element with a square shape (aka an "item slot")
public class PictureBox extends Widget {
	GameCanvas game;

	Image icon;

	int level = 0;
	boolean showProgress = false;

	public PictureBox (GameCanvas game, int x, int y, Image icon, int level, boolean showProgress, boolean focused, boolean visible) {
		super(x, y, focused, visible);

		this.game = game;
		this.icon = icon;
		this.level = level;
		this.showProgress = showProgress;
	}

	public void paint (Graphics g) {
		super.paint(g);

		if (!enabled) {
			return;
		}

		g.drawImage(game.slotFrame, x, y, Graphics.TOP | Graphics.LEFT);

		// Without an icon, a 16x16 black square fills the slot interior.
		if (icon != null) {
			g.drawImage(icon, x + 5, y + 5, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0);
			g.fillRect(x + 4, y + 4, 16, 16);
		}

		// A focused box shows arrows 0 and 1 for 3 ticks out of every 6. In the other ticks, or
		// when unfocused, arrows 4 and 5 are drawn if the box is visible.
		if (focused && tickCount % 6 < 3) {
			g.drawImage(game.arrows[0], x, y + (game.slotFrame.getHeight() - game.arrows[0].getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
			g.drawImage(game.arrows[1], x - 1 + game.slotFrame.getWidth(), y + (game.slotFrame.getHeight() - game.arrows[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		} else if (visible) {
			g.drawImage(game.arrows[4], x, y + (game.slotFrame.getHeight() - game.arrows[4].getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
			g.drawImage(game.arrows[5], x - 1 + game.slotFrame.getWidth(), y + (game.slotFrame.getHeight() - game.arrows[4].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}

		if (showProgress) {
			g.setColor(0);
			g.fillRect(x, y + game.slotFrame.getHeight() - 1, game.slotFrame.getWidth(), 4);

			// The color index falls as level rises, so level 50 gives index 24. The bar fills
			// level percent of the inner width, so 22 inner pixels at level 50 give 11.
			g.setColor(game.gradientColors[49 - level / 2 % 50]);
			g.fillRect(x + 1, y + game.slotFrame.getHeight(), (game.slotFrame.getWidth() - 2) * level / 100, 2);
		}
	}

	public void update (long millis) {}
}
