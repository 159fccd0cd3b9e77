// Stand-in for the Siemens device API com.siemens.mp.color_game.Layer: the type the game passes to
// LayerManager, met by the MIDP layers that the Sprite and TiledLayer stand-ins extend.
package com.siemens.mp.color_game;

public interface Layer {
}
