// Stand-in for the Siemens device API com.siemens.mp.game.Light (the phone's backlight).
// The emulator has none, so this stand-in does nothing.
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
