// Stand-in for the Siemens device API com.siemens.mp.game.Melody, a melody for the phone's own
// melody player. MIDP has no such player, so this stand-in stays silent.
package com.siemens.mp.game;

public class Melody {
    Melody() {
    }

    public void play() {
    }

    public static void stop() {
    }
}
