// Stand-in for the Nokia UI API com.nokia.mid.ui.DirectGraphics: the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
