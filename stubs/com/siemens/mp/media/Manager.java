// Stand-in for the Siemens device API com.siemens.mp.media.Manager, handing on to MIDP's Manager:
// the players it returns wrap MIDP players.
package com.siemens.mp.media;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public class Manager {
    /** Plays a MIDI file that lies in the JAR under the given name, such as "_E0.mid". */
    public static Player createPlayer(String locator) throws java.io.IOException, MediaException {
        InputStream in = Manager.class.getResourceAsStream("/" + locator);
        if (in == null || !locator.endsWith(".mid")) {
            throw new MediaException("cannot play " + locator);
        }
        return createPlayer(in, "device://midi");
    }

    /** Plays a stream; the type "device://midi" is MIDI. */
    public static Player createPlayer(InputStream in, String type) throws java.io.IOException, MediaException {
        javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(in,
                "device://midi".equals(type) ? "audio/midi" : type);
        if (player == null) {
            throw new MediaException("cannot play " + type);
        }
        return new Adapter(player);
    }

    static class Adapter implements Player {
        private final javax.microedition.media.Player player;

        Adapter(javax.microedition.media.Player player) {
            this.player = player;
        }

        public void realize() throws MediaException {
            player.realize();
        }

        public void prefetch() throws MediaException {
            player.prefetch();
        }

        public void setLoopCount(int count) {
            player.setLoopCount(count);
        }

        public void start() throws MediaException {
            player.start();
        }

        public void stop() throws MediaException {
            player.stop();
        }

        public Control getControl(String type) {
            final Control control = player.getControl(type);
            if (!(control instanceof javax.microedition.media.control.VolumeControl)) {
                return control;
            }
            // The wrapper offers only setLevel and hands it to the MIDP volume control; other
            // VolumeControl members such as getLevel or setMute are not reachable through it in
            // this stub.
            return new com.siemens.mp.media.control.VolumeControl() {
                public int setLevel(int level) {
                    return ((javax.microedition.media.control.VolumeControl) control).setLevel(level);
                }
            };
        }
    }
}
