/*
 * A text widget that draws outlined text through the shared game screen, placed left, centred or
 * right of x by its align flags. Text wider than maxWidth is marked wrap; it is then clipped to
 * maxWidth and swung sideways over time using the sine table. setText recomputes the width from
 * the character count, so text changes must go through it. Blinking or steady icons mark both
 * ends.
 */
import javax.microedition.lcdui.Graphics;

public class Label extends Widget {
    int align;
    int maxWidth;
    int textWidth;
    int color;
    String text;
    boolean wrap;
    GameCanvasScreen game;

    public Label(GameCanvasScreen midlet, String text, int x, int y, int w, int color, boolean setWidth, int alignFlag, boolean visible) {
        super(x, y, false, visible);
        game = midlet;
        align = alignFlag;
        maxWidth = w;
        this.color = color;
        setText(text, color, setWidth);
    }

    public void paint(Graphics offGc) {
        super.paint(offGc);
        if (!enabled)
            return;
        // text wider than the label swings back and forth
        int mscroller = Math.max(textWidth - maxWidth, 0);
        // The phase steps 7 table entries per tick. The swing is scaled so that a table value of
        // 127 gives half the overflow; for example, text 100 wide in a 60-pixel label shifts 20
        // pixels.
        int scroller = (game.sineTable[(((tickCount * 7) % 256))] * (mscroller / 2)) / 127;
        int anchorX = 0;
        if ((align & Graphics.HCENTER) > 0) {
            // anchorX moves the left edge back by half or all of the drawn width, so the clip and
            // end icons follow the alignment.
            anchorX = -(wrap ? maxWidth : textWidth) / 2;
        } else if ((align & Graphics.RIGHT) > 0) {
            anchorX = -(wrap ? maxWidth : textWidth);
        }
        // Clip height is the glow image height plus 2 pixels.
        offGc.setClip(x + anchorX, y, maxWidth, game.glowImage.getHeight() + 2);
        if (wrap) {
            // Wrapped text is always centred in the maxWidth box plus the swing offset, whatever
            // align says.
            game.drawOutlinedText(offGc, text, x + maxWidth / 2 + scroller + anchorX, y, color, true, Graphics.HCENTER | Graphics.TOP);
        } else {
            game.drawOutlinedText(offGc, text, x, y, color, true, align);
        }
        // Resets the clip to the full screen so later drawing is not cut off.
        offGc.setClip(0, 0, game.getWidth(), game.getHeight());
        if (focused && (tickCount % 6) < 3) {
            offGc.drawImage(game.iconImages[0], x - game.iconImages[0].getWidth() + anchorX - 2, y, Graphics.LEFT | Graphics.TOP);
            offGc.drawImage(game.iconImages[1], x + anchorX + (wrap ? maxWidth : textWidth) - 1, y, Graphics.LEFT | Graphics.TOP);
        } else if (visible) {
            offGc.drawImage(game.iconImages[4], x - game.iconImages[4].getWidth() + anchorX - 2, y, Graphics.LEFT | Graphics.TOP);
            offGc.drawImage(game.iconImages[5], x + anchorX + (wrap ? maxWidth : textWidth) - 1, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void update(long keys) {
    }

    public void setText(String text, int color, boolean setW) {
        // Assumes fixed-width glyphs plus 4 pixels of padding; for example, 5 characters at
        // glyphWidth 6 give 34. A null text throws NullPointerException.
        textWidth = text.length() * game.glyphWidth + 4;
        this.color = color;
        this.text = text;
        wrap = (textWidth > maxWidth);
    }
}
