/*
 * Draws one selectable slot: a frame image, an icon or black placeholder inside it, side arrows,
 * and an optional progress bar underneath. The frame, arrows and bar colours all come from the
 * GameCanvas passed in, so its images must be loaded before paint runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectorItem extends Widget {
    GameCanvas scene;
    Image icon = null;
    boolean showProgress = false;
    int progress = 0;

    public SelectorItem(GameCanvas gameCanvas, int x, int y, Image image, int progress, boolean showProgress, boolean focused, boolean visible) {
        super(x, y, focused, visible);
        this.scene = gameCanvas;
        this.icon = image;
        this.progress = progress;
        this.showProgress = showProgress;
    }

    public void paint(Graphics g) {
        super.paint(g);

        // When disabled, only what the base class painted remains.
        if (!this.enabled) {
            return;
        }
        g.drawImage(this.scene.slotFrame, this.x, this.y, 20);

        if (this.icon != null) {
            g.drawImage(this.icon, this.x + 6, this.y + 6, 20);
        } else {
            g.setColor(0);
            g.fillRect(this.x + 6, this.y + 6, 36, 36);
        }

        // Focused arrows show for 3 of every 6 ticks; in the other 3, or when unfocused, the
        // alternate arrows are drawn if visible. Anchor 24 puts the left arrow's right edge at
        // x+1.
        if (this.focused && this.tickCount % 6 < 3) {
            g.drawImage(this.scene.arrows[0], this.x + 1, this.y + (this.scene.slotFrame.getHeight() - this.scene.arrows[0].getHeight()) / 2, 24);
            g.drawImage(this.scene.arrows[1], this.x - 1 + this.scene.slotFrame.getWidth(), this.y + (this.scene.slotFrame.getHeight() - this.scene.arrows[0].getHeight()) / 2, 20);
        } else if (this.visible) {
            g.drawImage(this.scene.arrows[4], this.x + 1, this.y + (this.scene.slotFrame.getHeight() - this.scene.arrows[4].getHeight()) / 2, 24);
            g.drawImage(this.scene.arrows[5], this.x - 1 + this.scene.slotFrame.getWidth(), this.y + (this.scene.slotFrame.getHeight() - this.scene.arrows[4].getHeight()) / 2, 20);
        }

        if (this.showProgress) {
            g.setColor(0);
            g.fillRect(this.x, this.y + this.scene.slotFrame.getHeight() - 1, this.scene.slotFrame.getWidth() - 1, 4);
            // The index is 49 minus half the progress modulo 50, e.g. progress 40 gives index 29.
            g.setColor(this.scene.gradientColors[49 - this.progress / 2 % 50]);
            // Progress is a percentage of the inner width: 50 on a 51-pixel frame fills 24 pixels.
            g.fillRect(this.x + 1, this.y + this.scene.slotFrame.getHeight(), (this.scene.slotFrame.getWidth() - 3) * this.progress / 100, 2);
        }
    }

    public void update(long dt) {
    }
}
