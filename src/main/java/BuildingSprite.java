/*
 * Extends the MIDP game Sprite with its frame size, plain counters and per-frame data arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Sprite that keeps its frame size and shared frame data and can be painted at an offset
public class BuildingSprite extends Sprite{
	int width,height;
	public int cost;
	public int count;
	public int type;
	public int index;
	boolean[] flags;
	byte[][] frames;
	short[][] tiles;
	int frameIndex;
	int frameDelay;
	int animTick;
	public BuildingSprite(Image image,int width,int height){
		super(image,width,height);
		this.width=width;
		this.height=height;
	}
	public BuildingSprite(BuildingSprite sprite2){
		// Copies the frame size and shares the three array references, so both sprites see the
		// same arrays; cost, count, type, index and the animation fields start at 0.
		super(sprite2);
		width=sprite2.width;
		height=sprite2.height;
		flags=sprite2.flags;
		frames=sprite2.frames;
		tiles=sprite2.tiles;
	}
	public void paintAt(Graphics g,int x,int y){
		// Shifts by the offset, paints, then shifts back, so the stored position ends where it
		// started.
		setPosition(getX()+x,getY()+y);
		paint(g);
		setPosition(getX()-x,getY()-y);
	}
	public int getSpriteWidth(){
		return width;
	}
	public int getSpriteHeight(){
		return height;
	}
	public boolean collidesWithSprite(BuildingSprite sprite2){
		return collidesWith(sprite2,false);
	}
	public boolean containsPoint(int x,int y){
		// Edges are inclusive, so a 10-wide sprite at x 0 contains x 0 through 10.
		return (x>=getX() && x<=(getX()+getSpriteWidth()) &&
					y>=getY() && y<=(getY()+getSpriteHeight()));
	}
}
