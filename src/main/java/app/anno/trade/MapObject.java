/*
 * Holds a position in x and y; paint takes a position and draws nothing.
 */
package app.anno.trade;

import javax.microedition.lcdui.Graphics;

public class MapObject {
    int x;
    int y;

    public MapObject(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g, int x, int y) {
    }
}
