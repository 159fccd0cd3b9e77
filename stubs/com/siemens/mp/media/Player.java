// Stand-in for the Siemens device API com.siemens.mp.media.Player: the members the game calls,
// served by Manager's adapter around a MIDP player.
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public interface Player extends Controllable {
    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void setLoopCount(int count);

    void start() throws MediaException;

    void stop() throws MediaException;
}
