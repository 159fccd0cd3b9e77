// Stand-in for the Siemens device API com.siemens.mp.color_game.LayerManager, handing on to MIDP's LayerManager.
package com.siemens.mp.color_game;

public class LayerManager extends javax.microedition.lcdui.game.LayerManager {
    public void append(Layer layer) {
        append((javax.microedition.lcdui.game.Layer) layer);
    }

    public void insert(Layer layer, int index) {
        insert((javax.microedition.lcdui.game.Layer) layer, index);
    }

    public void remove(Layer layer) {
        remove((javax.microedition.lcdui.game.Layer) layer);
    }
}
