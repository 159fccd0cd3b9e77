/*
 * A vertical gauge that draws a three-line track between top and bottom cap images. It places a
 * marker image along the track in proportion to value over maximum. It is built disabled and not
 * visible, and it ignores keys.
 */
import javax.microedition.lcdui.Graphics;

public class GaugeBar extends Widget {
    int height;
    int value;
    int maximum;
    GameCanvasScreen midlet;

    public GaugeBar(GameCanvasScreen midlet, int x, int y, int h, int value, int maximum) {
        super(x, y, false, false);
        this.midlet = midlet;
        height = h;
        this.value = value;
        this.maximum = maximum;
    }

    public void paint(Graphics offGc) {
        // Track length is the full height less two caps; both caps are measured by iconImages[2]'s
        // height.
        int newHeight = height - 2 * midlet.iconImages[2].getHeight();
        offGc.setColor(0);
        // Two black lines with a white line between them form the track.
        offGc.drawLine(x + 4, y + midlet.iconImages[2].getHeight(), x + 4, y + midlet.iconImages[2].getHeight() + newHeight);
        offGc.drawLine(x + 6, y + midlet.iconImages[2].getHeight(), x + 6, y + midlet.iconImages[2].getHeight() + newHeight);
        offGc.setColor(16777215);
        offGc.drawLine(x + 5, y + midlet.iconImages[2].getHeight(), x + 5, y + midlet.iconImages[2].getHeight() + newHeight);
        offGc.drawImage(midlet.iconImages[2], x, y, Graphics.LEFT | Graphics.TOP);
        offGc.drawImage(midlet.iconImages[3], x, y + midlet.iconImages[2].getHeight() + newHeight, Graphics.LEFT | Graphics.TOP);
        if (maximum > 0) {
            // Marker offset = cap + (track − marker height) × value / maximum; for example, track
            // 40, marker 8, value 1 of 4 gives cap + 8. Skipped when maximum is zero or less,
            // which avoids dividing by zero.
            offGc.drawImage(midlet.checkImage, x, y + midlet.iconImages[2].getHeight() + (newHeight - midlet.checkImage.getHeight()) * value / maximum, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void update(long keys) {
    }

}
