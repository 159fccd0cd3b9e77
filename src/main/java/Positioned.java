/*
 * Holds an origin point; its draw method draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public class Positioned
{
    int originX;
    int originY;

    public Positioned(int x, int y)
    {
        originX=x;
        originY=y;
    }

    public void draw(Graphics g, int x, int y)
    {
    }
}
