import javax.microedition.lcdui.Graphics;

public class Overlay {
    int offsetX;
    int offsetY;

    public Overlay(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void paint(Graphics g, int x, int y) {
    }
}
