// Stand-in for the Siemens device API com.siemens.mp.game.MelodyComposer: collects the tempo and
// the notes of a melody for the phone's melody player.
package com.siemens.mp.game;

import java.io.ByteArrayOutputStream;

public class MelodyComposer {
    private int bpm;
    private final ByteArrayOutputStream notes = new ByteArrayOutputStream();

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        notes.write(note);
        notes.write(length);
    }

    public Melody getMelody() {
        return new Melody(bpm, notes.toByteArray());
    }
}
