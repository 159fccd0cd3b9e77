/*
 * MIDlet base that restores and saves three on/off options (sound, vibration and light) through
 * the "cfg" setting. It also checks whether a canvas matches the size of image 2.
 */
package game.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public abstract class MidletApp extends BaseSprite {

    public MidletApp() {
    }

    // Config string: one '1'/'0' flag each for sound, vibration and light.
    public void startApp() {
        super.startApp();
        loadResource(255);
        String s = getSetting("cfg");
        if (s == null) {
            s = "111";
        }
        // The stored string needs at least three characters: "101" turns sound and light on and
        // vibration off.
        setOptions(s.charAt(0) == '1', s.charAt(1) == '1', s.charAt(2) == '1');
    }

    public void destroyApp(boolean flag) {
        // Writes the same three-character form that startApp reads.
        putSetting("cfg", "" + (soundEnabled ? "1" : "0") + (vibrationEnabled ? "1" : "0") + (lightEnabled ? "1" : "0"), true);
    }

    public void setOptions(boolean soundOn, boolean vibrationOn, boolean lightOn) {
        soundEnabled = soundOn;
        vibrationEnabled = vibrationOn;
        lightEnabled = lightOn;
    }

    public boolean isCanvasReady(Canvas canvas) {
        Image image = loadImage(2);
        if (canvas.getWidth() == image.getWidth() && canvas.getHeight() == image.getHeight()) {
            return true;
        }
        return false;
    }
}
