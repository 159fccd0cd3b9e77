import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectorItem extends Widget {
    GameCanvas scene;
    Image icon = null;
    boolean showProgress = false;
    int progress = 0;

    public SelectorItem(GameCanvas gameCanvas, int x, int y, Image image, int n, boolean progress, boolean visible, boolean active) {
        super(x, y, visible, active);
        this.scene = gameCanvas;
        this.icon = image;
        this.progress = n;
        this.showProgress = progress;
    }

    public void paint(Graphics g) {
        super.paint(g);

        if (!this.visible) {
            return;
        }
        g.drawImage(this.scene.slotFrame, this.posX, this.posY, 20);

        if (this.icon != null) {
            g.drawImage(this.icon, this.posX + 6, this.posY + 6, 20);
        } else {
            g.setColor(0);
            g.fillRect(this.posX + 6, this.posY + 6, 36, 36);
        }

        if (this.selected && this.frameCount % 6 < 3) {
            g.drawImage(this.scene.arrowImages[0], this.posX + 1, this.posY + (this.scene.slotFrame.getHeight() - this.scene.arrowImages[0].getHeight()) / 2, 24);
            g.drawImage(this.scene.arrowImages[1], this.posX - 1 + this.scene.slotFrame.getWidth(), this.posY + (this.scene.slotFrame.getHeight() - this.scene.arrowImages[0].getHeight()) / 2, 20);
        } else if (this.enabled) {
            g.drawImage(this.scene.arrowImages[4], this.posX + 1, this.posY + (this.scene.slotFrame.getHeight() - this.scene.arrowImages[4].getHeight()) / 2, 24);
            g.drawImage(this.scene.arrowImages[5], this.posX - 1 + this.scene.slotFrame.getWidth(), this.posY + (this.scene.slotFrame.getHeight() - this.scene.arrowImages[4].getHeight()) / 2, 20);
        }

        if (this.showProgress) {
            g.setColor(0);
            g.fillRect(this.posX, this.posY + this.scene.slotFrame.getHeight() - 1, this.scene.slotFrame.getWidth() - 1, 4);
            g.setColor(this.scene.gradientColors[49 - this.progress / 2 % 50]);
            g.fillRect(this.posX + 1, this.posY + this.scene.slotFrame.getHeight(), (this.scene.slotFrame.getWidth() - 3) * this.progress / 100, 2);
        }
    }

    public void update(long dt) {
    }
}
