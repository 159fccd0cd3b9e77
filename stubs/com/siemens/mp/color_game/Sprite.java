// Stand-in for the Siemens device API com.siemens.mp.color_game.Sprite, handing on to MIDP's Sprite.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class Sprite extends javax.microedition.lcdui.game.Sprite implements Layer {
    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public Sprite(Sprite sprite) {
        super(sprite);
    }

    public void setCollisionRectangle(int x, int y, int width, int height) {
        defineCollisionRectangle(x, y, width, height);
    }
}
