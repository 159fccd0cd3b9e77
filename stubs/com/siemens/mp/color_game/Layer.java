// Stand-in for the Siemens device API com.siemens.mp.color_game.Layer: the members the game calls,
// met by the MIDP layers that the Sprite and TiledLayer stand-ins extend.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;

public interface Layer {
    int getX();

    int getY();

    void setPosition(int x, int y);

    void paint(Graphics g);
}
