// Stand-in for the Siemens device API com.siemens.mp.media.control.VolumeControl: the member the
// game calls, served by Manager's adapter around a MIDP VolumeControl.
package com.siemens.mp.media.control;

public interface VolumeControl extends javax.microedition.media.Control {
    int setLevel(int level);
}
