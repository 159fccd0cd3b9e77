// Stand-in for the Siemens device API com.siemens.mp.game.MelodyComposer: takes the tempo and
// the notes of a melody for the phone's melody player, which the stand-in Melody does not play.
package com.siemens.mp.game;

public class MelodyComposer {
    public void setBPM(int bpm) {
    }

    public void appendNote(int note, int length) {
    }

    public Melody getMelody() {
        return new Melody();
    }
}
