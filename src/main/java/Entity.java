/*
 * Holds an origin point; its draw method draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public class Entity
{
    int x;
    int y;

    public Entity(int x, int y)
    {
        this.x=x;
        this.y=y;
    }

    public void draw(Graphics g, int x, int y)
    {
    }
}
