/*
 * Draws a check box whose icon follows selected, with a Labels text to its right as wide as the
 * box minus the icon and a 2 px gap, plus markers that blink when focused or stay while visible.
 * update flips selected on key value 32.
 */
import javax.microedition.lcdui.Graphics;

// A check box with a text label, as CheckBox is for the GameCanvasScreen program.
public class Option extends Widget {
    Labels label;
    public boolean selected = false;
    int width;
    GameCanvas game;

    public Option(GameCanvas game, String text, int x, int y, int w, int color, boolean selected, boolean focused, boolean visible) {
        super(x, y, focused, visible);
        this.game = game;
        width = w;
        this.selected = selected;
        label = new Labels(game, text, x + game.extraIcons[0].getWidth() + 2, y + 1, w - (game.extraIcons[0].getWidth() + 2), color, Graphics.LEFT | Graphics.TOP, false);
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (!enabled)
            return;
        g.drawImage(game.extraIcons[selected ? 1 : 0], x, y, Graphics.LEFT | Graphics.TOP);
        label.paint(g);
        // The right marker starts after the icon, the gap and the shown text, taken as the lesser
        // of the label width and the estimated text width.
        int right = game.extraIcons[0].getWidth() + Math.min(label.width, label.textWidth) + x + 2;
        if (focused && (tickCount % 6) < 3) {
            g.drawImage(game.arrows[0], x - 10, y, Graphics.LEFT | Graphics.TOP);
            g.drawImage(game.arrows[1], right, y, Graphics.LEFT | Graphics.TOP);
        } else if (visible) {
            g.drawImage(game.arrows[4], x - 10, y, Graphics.LEFT | Graphics.TOP);
            g.drawImage(game.arrows[5], right, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void update(long keys) {
        if (keys == 32L)
            selected = !selected;
    }

    /**
     * Moves the label with the box so the offsets stay the same.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        label.x = x + game.extraIcons[0].getWidth() + 2;
        label.y = y + 1;
    }
}
