// Stand-in for the Siemens device API com.siemens.s60.lcdui.game.Sprite, handing on to MIDP's Sprite.
package com.siemens.s60.lcdui.game;

import javax.microedition.lcdui.Image;

public class Sprite extends javax.microedition.lcdui.game.Sprite implements Layer {
    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public Sprite(Sprite sprite) {
        super(sprite);
    }
}
