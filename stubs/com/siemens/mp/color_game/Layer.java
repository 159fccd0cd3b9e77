// Stand-in for the Siemens device API com.siemens.mp.color_game.Layer: the members the game calls
// (those of the s60 stand-in), met by the MIDP layers that the Sprite and TiledLayer stand-ins extend.
package com.siemens.mp.color_game;

public interface Layer extends com.siemens.s60.lcdui.game.Layer {
}
