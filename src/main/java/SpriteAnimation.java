/*
 * Draws one animation frame in one of two ways, chosen by usePixelData: by clipping a cell out of
 * a sprite-sheet image, or by handing per-frame pixel and palette arrays to the canvas's tile
 * routines. In image mode frameIndex picks the sheet and currentFrame the cell; in pixel mode
 * currentFrame indexes the per-frame arrays directly. drawFrame saves the clip, narrows it to the
 * frame and restores it after drawing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
    DirectGraphics dg;
    short[][] frameColors;
    byte[][] framePixels;
    /**
     * Unscaled offset that drawFrame multiplies by scale, unlike offsetX and offsetY.
     */
    int dirX = 0;
    int dirY = 0;
    boolean flipVertical = false;
    boolean flipHorz = false;
    public int frameHeight;
    public Image[] frameImages;
    int[] frameWidths;
    int[] frameHeights;
    int frameIndex;
    int[] framesPerRow;
    int currentFrame;
    public int cycles;
    public int timer;
    public int frameWidth;
    short[] sharedColors;
    /**
     * With sharedPalette set, only entry 0 here and sharedColors serve every frame.
     */
    boolean[] framePacked;
    int scale = 256;
    boolean sharedPalette = false;
    boolean usePixelData = false;
    boolean visible = true;
    int offsetX = 0;
    int offsetY = 0;

    public SpriteAnimation() {
    }

    /**
     * Wraps one sheet of n by n2 cells; a 64-pixel-wide sheet of 16-pixel cells holds 4 per row.
     */
    public SpriteAnimation(Image image, int n, int n2) {
        this.frameImages = new Image[]{image};
        this.frameWidths = new int[]{n};
        this.frameHeights = new int[]{n2};
        this.framesPerRow = new int[]{image.getWidth() / n};
        this.cycles = 0;
        this.timer = 0;
        this.frameWidth = n;
        this.frameHeight = n2;
    }

    public void setFrame(int n) {
        this.currentFrame = n;
    }

    public void setPosition(int n, int n2) {
        this.offsetX = n;
        this.offsetY = n2;
    }

    public int getFrameWidth() {
        // Pixel mode returns the unscaled size of the current frame.
        if (!this.usePixelData) {
            return this.frameWidths[this.frameIndex];
        }
        return this.frameWidths[this.currentFrame];
    }

    public int getFrameHeight() {
        if (!this.usePixelData) {
            return this.frameHeights[this.frameIndex];
        }
        return this.frameHeights[this.currentFrame];
    }

    public void paint(Graphics graphics) {
        this.drawFrame(null, graphics, 0, 0, false);
    }

    public void paintAt(Graphics graphics, int n, int n2) {
        this.drawFrame(null, graphics, n, n2, false);
    }

    public void drawFrame(GameCanvas gameCanvas, Graphics g, int n, int n2, boolean clip) {
        if (!this.visible) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // scale is fixed point with 256 meaning 1.0
        n += this.offsetX + (this.dirX * this.scale >> 8);
        n2 += this.offsetY + (this.dirY * this.scale >> 8);

        if (!this.usePixelData) {
            Image image = this.frameImages[this.frameIndex];
            int manipulation = 0;
            int frameWidth = this.frameWidths[this.frameIndex];
            int frameHeight = this.frameHeights[this.frameIndex];
            // With 4 frames per row and 16-pixel cells, frame 6 is column 2, row 1, so cellX 32
            // and cellY 16.
            int cellX = this.currentFrame % this.framesPerRow[this.frameIndex] * frameWidth;
            int cellY = this.currentFrame / this.framesPerRow[this.frameIndex] * frameHeight;


            // True intersects with any enclosing clip; false replaces it.
            if (clip) {
                g.clipRect(n, n2, frameWidth, frameHeight);
            } else {
                g.setClip(n, n2, frameWidth, frameHeight);
            }

            // The flipped sheet reverses columns, so the cell is measured from the far edge: a
            // 64-wide sheet, cellX 32, width 16 gives 16. Horizontal wins when both flags are set.
            if (this.flipHorz) {
                cellX = image.getWidth() - cellX - frameWidth;
                manipulation = DirectGraphics.FLIP_HORIZONTAL;
            } else if (this.flipVertical) {
                cellY = image.getHeight() - cellY - frameHeight;
                manipulation = DirectGraphics.FLIP_VERTICAL;
            }

            if (manipulation != 0) {
                this.dg = DirectUtils.getDirectGraphics(g);
                // Shifting the whole sheet by the cell origin lets the clip expose only that cell.
                this.dg.drawImage(image, n - cellX, n2 - cellY, 20, manipulation);
            } else {
                g.drawImage(image, n - cellX, n2 - cellY, 20);
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            int frameWidth = this.frameWidths[this.currentFrame];
            int frameHeight = this.frameHeights[this.currentFrame];
            // A 16-pixel frame at scale 384 clips to 24.
            frameWidth = frameWidth * this.scale >> 8;
            frameHeight = frameHeight * this.scale >> 8;

            if (clip) {
                g.clipRect(n, n2, frameWidth, frameHeight);
            } else {
                g.setClip(n, n2, frameWidth, frameHeight);
            }

            // Both flip flags pass to the tile routines, so they can apply together here.
            if (this.scale == 256) {
                gameCanvas.drawTile(g, this.framePixels[this.currentFrame], this.framePacked[this.sharedPalette ? 0 : this.currentFrame], this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame], this.sharedPalette ? this.sharedColors : this.frameColors[this.currentFrame], n, n2, this.flipHorz, this.flipVertical);
            } else {
                gameCanvas.drawScaledTile(g, this.framePixels[this.currentFrame], this.framePacked[this.sharedPalette ? 0 : this.currentFrame], this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame], this.sharedPalette ? this.sharedColors : this.frameColors[this.currentFrame], n, n2, frameWidth, frameHeight, this.flipHorz, this.flipVertical);
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

}
