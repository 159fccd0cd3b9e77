import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
    DirectGraphics dg;
    short[][] frameColors;
    byte[][] framePixels;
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
    boolean[] framePacked;
    int scale = 256;
    boolean sharedPalette = false;
    boolean usePixelData = false;
    boolean visible = true;
    int offsetX = 0;
    int offsetY = 0;

    public SpriteAnimation() {
    }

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

    public void drawFrame(GameCanvas gameCanvas, Graphics clipRect, int n, int n2, boolean clip) {
        if (!this.visible) {
            return;
        }
        int clipX = clipRect.getClipX();
        int clipY = clipRect.getClipY();
        int clipWidth = clipRect.getClipWidth();
        int clipHeight = clipRect.getClipHeight();
        // scale is fixed point with 256 meaning 1.0
        n += this.offsetX + (this.dirX * this.scale >> 8);
        n2 += this.offsetY + (this.dirY * this.scale >> 8);

        if (!this.usePixelData) {
            Image image = this.frameImages[this.frameIndex];
            int n3 = 0;
            int frameWidth = this.frameWidths[this.frameIndex];
            int frameHeight = this.frameHeights[this.frameIndex];
            int n4 = this.currentFrame % this.framesPerRow[this.frameIndex] * frameWidth;
            int n5 = this.currentFrame / this.framesPerRow[this.frameIndex] * frameHeight;


            if (clip) {
                clipRect.clipRect(n, n2, frameWidth, frameHeight);
            } else {
                clipRect.setClip(n, n2, frameWidth, frameHeight);
            }

            if (this.flipHorz) {
                n4 = image.getWidth() - n4 - frameWidth;
                n3 = DirectGraphics.FLIP_HORIZONTAL;
            } else if (this.flipVertical) {
                n5 = image.getHeight() - n5 - frameHeight;
                n3 = DirectGraphics.FLIP_VERTICAL;
            }

            if (n3 != 0) {
                this.dg = DirectUtils.getDirectGraphics(clipRect);
                this.dg.drawImage(image, n - n4, n2 - n5, 20, n3);
            } else {
                clipRect.drawImage(image, n - n4, n2 - n5, 20);
            }

            clipRect.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            int frameWidth = this.frameWidths[this.currentFrame];
            int frameHeight = this.frameHeights[this.currentFrame];
            frameWidth = frameWidth * this.scale >> 8;
            frameHeight = frameHeight * this.scale >> 8;

            if (clip) {
                clipRect.clipRect(n, n2, frameWidth, frameHeight);
            } else {
                clipRect.setClip(n, n2, frameWidth, frameHeight);
            }

            if (this.scale == 256) {
                gameCanvas.drawTile(clipRect, this.framePixels[this.currentFrame], this.framePacked[this.sharedPalette ? 0 : this.currentFrame], this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame], this.sharedPalette ? this.sharedColors : this.frameColors[this.currentFrame], n, n2, this.flipHorz, this.flipVertical);
            } else {
                gameCanvas.drawScaledTile(clipRect, this.framePixels[this.currentFrame], this.framePacked[this.sharedPalette ? 0 : this.currentFrame], this.frameWidths[this.currentFrame], this.frameHeights[this.currentFrame], this.sharedPalette ? this.sharedColors : this.frameColors[this.currentFrame], n, n2, frameWidth, frameHeight, this.flipHorz, this.flipVertical);
            }

            clipRect.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

}
