// Stand-in for the Siemens device API com.siemens.mp.media.Controllable: the member the game calls.
package com.siemens.mp.media;

public interface Controllable {
    javax.microedition.media.Control getControl(String type);
}
