// Stand-in for the Siemens device API com.siemens.s60.lcdui.game.Layer: the members the game calls,
// met by the MIDP layers that the Sprite and TiledLayer stand-ins extend.
package com.siemens.s60.lcdui.game;

import javax.microedition.lcdui.Graphics;

public interface Layer {
    int getX();

    int getY();

    void setPosition(int x, int y);

    void paint(Graphics g);
}
