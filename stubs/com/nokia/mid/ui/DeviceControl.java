// Stand-in for the Nokia UI API com.nokia.mid.ui.DeviceControl: a device's vibrator, which the
// emulator does not have; the call does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
