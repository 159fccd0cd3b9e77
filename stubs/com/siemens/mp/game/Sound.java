// Stand-in for the Siemens device API com.siemens.mp.game.Sound (the phone's tone generator),
// handing on to MIDP's Manager.playTone.
package com.siemens.mp.game;

import javax.microedition.media.Manager;

public class Sound {
    public static void playTone(int frequency, int duration) {
        try {
            // MIDP takes a MIDI note: 69 is 440 Hz, 12 notes an octave.
            int note = 69 + (int) Math.round(12 * Math.log(frequency / 440.0) / Math.log(2));
            Manager.playTone(note, duration, 100);
        } catch (Exception e) {
        }
    }
}
