// Stand-in for the Siemens device API com.siemens.mp.color_game.GameCanvas, handing on to MIDP's GameCanvas.
package com.siemens.mp.color_game;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
    protected GameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }
}
