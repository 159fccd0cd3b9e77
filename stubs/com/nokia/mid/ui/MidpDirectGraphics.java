// Part of the Nokia UI stand-in: DirectGraphics done through MIDP's Graphics.drawRegion and drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class MidpDirectGraphics implements DirectGraphics {
    private final Graphics g;

    MidpDirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Nokia's DirectGraphics also takes rotations (ROTATE_90, ROTATE_180, ROTATE_270) in the
        // manipulation bits, but this stub ignores them and builds the transform only from the two
        // flip bits.
        int transform = Sprite.TRANS_NONE;
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            transform = (manipulation & FLIP_VERTICAL) != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        } else if ((manipulation & FLIP_VERTICAL) != 0) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Only the 4444 ARGB format and no manipulation, as the game uses them. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        if (format != 4444 || manipulation != 0) {
            throw new IllegalArgumentException("format " + format + ", manipulation " + manipulation);
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // each 4-bit channel n becomes the byte n * 17 (0xF -> 0xFF)
                int argb = ((p >> 12 & 15) * 0x11000000) | ((p >> 8 & 15) * 0x110000) | ((p >> 4 & 15) * 0x1100)
                        | ((p & 15) * 0x11);
                rgb[row * width + col] = transparency ? argb : argb | 0xFF000000;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, true);
    }
}
