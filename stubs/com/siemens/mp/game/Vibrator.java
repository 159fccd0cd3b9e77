// Stand-in for the Siemens device API com.siemens.mp.game.Vibrator (the phone's vibration motor).
// The emulator has none, so this stand-in does nothing.
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
    }
}
