/*
 * A toggle widget that draws one of two arrow images for its state, with a Label just to its
 * right, and flips state on one key code. When focused, two icons blink around it; otherwise, if
 * visible, two steady icons are drawn there instead.
 */
import javax.microedition.lcdui.Graphics;

public class CheckBox extends Widget {
    Label label;
    public boolean checked = false;
    int width;
    GameCanvasScreen game;

    public CheckBox(GameCanvasScreen midlet, String text, int x, int y, int w, int color, boolean checked, boolean enabled, boolean visible) {
        super(x, y, enabled, visible);
        game = midlet;
        width = w;
        this.checked = checked;
        // The label starts past the arrow width plus 2 pixels and is narrowed by the same amount,
        // so box and label together span w.
        label = new Label(midlet, text, x + midlet.arrowImages[0].getWidth() + 2, y + 1, w - (midlet.arrowImages[0].getWidth() + 2), color, true, Graphics.LEFT | Graphics.TOP, false);
    }

    public void paint(Graphics offGc) {
        super.paint(offGc);
        if (!enabled)
            return;
        offGc.drawImage(game.arrowImages[(checked ? 1 : 0)], x, y, Graphics.LEFT | Graphics.TOP);
        label.paint(offGc);
        // tickCount % 6 < 3 shows the focus icons for three ticks out of every six, which makes
        // them blink.
        if (focused && (tickCount % 6) < 3) {
            offGc.drawImage(game.iconImages[0], x - 10, y, Graphics.LEFT | Graphics.TOP);
            // The right icon sits after the arrow and the shown text, whose width is capped at
            // label.maxWidth.
            offGc.drawImage(game.iconImages[1], game.arrowImages[0].getWidth() + Math.min(label.maxWidth, label.textWidth) + x + 2, y, Graphics.LEFT | Graphics.TOP);
        } else if (visible) {
            offGc.drawImage(game.iconImages[4], x - 10, y, Graphics.LEFT | Graphics.TOP);
            offGc.drawImage(game.iconImages[5], game.arrowImages[0].getWidth() + Math.min(label.maxWidth, label.textWidth) + x + 2, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void update(long keys) {
        // Only key code 32 toggles; any other value, including combined codes, is ignored.
        if (keys == 32L)
            checked = !checked;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // Keeps the label at the same relative offset the constructor gave it.
        label.x = x + game.arrowImages[0].getWidth() + 2;
        label.y = y + 1;
    }
}
