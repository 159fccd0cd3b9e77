// Stand-in for the Siemens device API com.siemens.s60.lcdui.game.LayerManager, handing on to MIDP's LayerManager.
package com.siemens.s60.lcdui.game;

public class LayerManager extends javax.microedition.lcdui.game.LayerManager {
    public void append(Layer layer) {
        append((javax.microedition.lcdui.game.Layer) layer);
    }
}
