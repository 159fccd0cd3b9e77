// Stand-in for the Siemens device API com.siemens.mp.color_game.TiledLayer, handing on to MIDP's TiledLayer.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class TiledLayer extends javax.microedition.lcdui.game.TiledLayer implements Layer {
    public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
        super(columns, rows, image, tileWidth, tileHeight);
    }
}
