// Stand-in for the Nokia sound API com.nokia.mid.sound.Sound: WAV data is played through
// javax.microedition.media; tone sequences (Nokia's own format, no MIDP type) stay silent.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    private static final int FORMAT_WAV = 5;

    private Player player;

    public Sound(byte[] data, int type) {
        if (type == FORMAT_WAV) {
            try {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            } catch (Exception e) {
            }
        }
    }

    /** loop 0 plays until stopped, otherwise that many times. */
    public void play(int loop) {
        if (player != null) {
            try {
                player.setLoopCount(loop == 0 ? -1 : loop);
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }
}
