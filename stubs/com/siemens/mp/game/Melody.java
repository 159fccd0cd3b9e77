// Stand-in for the Siemens device API com.siemens.mp.game.Melody, a melody for the phone's own
// melody player. MIDP has no such player, so this stand-in keeps the notes and stays silent.
package com.siemens.mp.game;

public class Melody {
    final int bpm;
    final byte[] notes;

    Melody(int bpm, byte[] notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
    }

    public static void stop() {
    }
}
