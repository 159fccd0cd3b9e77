// Stand-in for the Siemens device API com.siemens.mp.color_game.GameCanvas: the same shape as the
// s60 stand-in, which hands on to MIDP's GameCanvas.
package com.siemens.mp.color_game;

public abstract class GameCanvas extends com.siemens.s60.lcdui.game.GameCanvas {
    protected GameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }
}
