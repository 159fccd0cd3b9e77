// Stand-in for the Siemens device API com.siemens.s60.lcdui.game.GameCanvas, handing on to MIDP's GameCanvas.
package com.siemens.s60.lcdui.game;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
    protected GameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }
}
