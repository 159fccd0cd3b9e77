/*
 * A horizontal slider: a Label on the left and a track trackWidth wide ending at x + w, with a
 * marker placed by (value − minValue) / (maxValue − minValue). Two key codes step the value by a
 * tenth of maxValue, at least 1, clamped to the range. A maxValue of −1 turns it into a plain
 * label: no track is drawn and keys are ignored. minValue starts at 0. When showValue is on, the
 * value is printed over the marker.
 */
import javax.microedition.lcdui.Graphics;

public class Slider extends Widget {
    int minValue;
    int maxValue;
    int widthPx;
    public int value;
    int trackWidth;
    int trackX;
    Label label;
    Label valueLabel;
    boolean showValue = false;
    GameCanvasScreen game;

    public Slider(GameCanvasScreen midlet, String text, int x, int y, int w, int color, int trackWidth, int value, int maxValue, boolean enabled, boolean visible) {
        super(x, y, enabled, visible);
        game = midlet;
        // Label width is w less the track and one icon width, keeping the text left of the track.
        label = new Label(midlet, text, x + 1, y, w - trackWidth - midlet.iconImages[0].getWidth(), color, true, Graphics.LEFT | Graphics.TOP, visible);
        this.trackWidth = trackWidth;
        this.value = value;
        this.maxValue = maxValue;
        widthPx = w;
        // The track starts trackWidth before the right edge; for example, x 10, w 100 and
        // trackWidth 40 give 70. It is fixed here at construction.
        trackX = x + widthPx - trackWidth;
        // A white, centred label 30 pixels wide; setValue keeps its text current while showValue
        // is on.
        valueLabel = new Label(midlet, "" + value, x, y, 30, 16777215, true, Graphics.HCENTER | Graphics.TOP, false);
    }

    public void paint(Graphics offGc) {
        // A zero range makes the marker division throw ArithmeticException. The handler prints the
        // range, and the rest of this slider's drawing for the frame is skipped.
        try {
            super.paint(offGc);
            if (!enabled)
                return;
            label.paint(offGc);
            int offset = 0;
            // maxValue of -1 means the slider has no track
            if (maxValue != -1) {
                offGc.setColor(0);
                offGc.drawLine(trackX + 1, y + 4, trackX + trackWidth - 2, y + 4);
                offGc.drawLine(trackX + 1, y + 6, trackX + trackWidth - 2, y + 6);
                offGc.setColor(16777215);
                offGc.drawLine(trackX + 1, y + 5, trackX + trackWidth - 2, y + 5);
                // Marker travel is the track less two end icons and the marker width; for example,
                // track 60, icons 6 and marker 8 give 40, so value 5 of 0 to 10 sits 20 pixels
                // past the left icon.
                offset = trackWidth - 2 * game.iconImages[0].getWidth() - game.checkImage.getWidth();
                offGc.drawImage(game.checkImage, trackX + game.iconImages[0].getWidth() + offset * (value - minValue) / (maxValue - minValue), y, Graphics.LEFT | Graphics.TOP);
                offGc.drawImage(game.iconImages[0], trackX, y, Graphics.LEFT | Graphics.TOP);
                // x + widthPx equals trackX + trackWidth, so this icon closes the track's right
                // end.
                offGc.drawImage(game.iconImages[1], x + widthPx - game.iconImages[1].getWidth(), y, Graphics.LEFT | Graphics.TOP);
            }
            if (focused && (tickCount % 6) < 3) {
                offGc.drawImage(game.iconImages[0], x - game.iconImages[0].getWidth() - 1, y, Graphics.LEFT | Graphics.TOP);
                offGc.drawImage(game.iconImages[1], Math.min(label.maxWidth, label.textWidth) + x, y, Graphics.LEFT | Graphics.TOP);
            }
            if (showValue) {
                // Draws the value 4 pixels right of the marker's left edge.
                game.drawOutlinedText(offGc, "" + value, 4 + trackX + game.iconImages[0].getWidth() + offset * (value - minValue) / (maxValue - minValue), y, 16777215, true, Graphics.HCENTER | Graphics.TOP);
            }
        } catch (Exception e) {
            System.out.println("ERR: " + (maxValue - minValue) + " " + e);
        }
    }

    public void setValue(int v) {
        value = v;
        if (showValue) valueLabel.setText("" + value, 16777215, true);
    }

    public void setLabel(String text, int color, boolean setW) {
        label.setText(text, color, setW);
    }

    public void update(long keys) {
        if (maxValue == -1) return;
        // Code 64 raises the value, code 16 lowers it. The step is maxValue / 10, at least 1; for
        // example, maxValue 25 steps by 2 and maxValue 5 by 1.
        if (keys == 64L) {
            if (value < maxValue)
                setValue(Math.min(maxValue, (value + Math.max(maxValue / 10, 1))));
        } else if (keys == 16L) {
            if (value > minValue)
                setValue(Math.max(minValue, (value -= Math.max(maxValue / 10, 1))));
        }
    }
}
