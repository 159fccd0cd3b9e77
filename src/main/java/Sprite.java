/*
 * Draws one frame, either from a sprite-sheet Image or, when animated is set, from per-frame
 * palette data through GameCanvas routines. On the sheet path, frame picks the image and time
 * picks the cell within it; on the animated path, time indexes the frame arrays directly. The
 * drawing position is x,y plus offset plus shift, with shift scaled by scaleFactor, where 256
 * means unscaled.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    public Sprite()
    {
    }

    /**
     * Copies array references, so both sprites share image and frame data; frame, time, offsets,
     * flips and scaleFactor keep their defaults.
     */
    public Sprite(Sprite sprite)
    {
        images=sprite.images;
        frameWidths=sprite.frameWidths;
        frameHeights=sprite.frameHeights;
        framesPerRow=sprite.framesPerRow;
        animated=sprite.animated;
        shared=sprite.shared;
        transparent=sprite.transparent;
        collisions=sprite.collisions;
        palette=sprite.palette;
        tileData=sprite.tileData;
        transform=sprite.transform;
        sizes=sprite.sizes;
        blocked=sprite.blocked;
        usable=sprite.usable;
        paletteA =sprite.paletteA;
        palettes=sprite.palettes;
        pixelData=sprite.pixelData;
        packed=sprite.packed;
    }

    /**
     * Builds a single-sheet sprite on the sheet path; a 64-pixel sheet of 16-pixel frames gives 4
     * frames per row.
     */
    public Sprite(Image image, int frameWidth, int frameHeight)
    {
        images=new Image[] {
            image
        };
        frameWidths=new int[] {
            frameWidth
        };
        frameHeights=new int[] {
            frameHeight
        };
        framesPerRow=new int[] {
            image.getWidth()/frameWidth
        };

        state=0;
        sequence=0;
        this.frameWidth=frameWidth;
        this.frameHeight=frameHeight;
    }

    public void setTime(int time)
    {
        this.time=time;
    }

    public void setOffset(int x, int y)
    {
        offsetX=x;
        offsetY=y;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Uses the same indexing as draw: frame on the sheet path, time when animated.
     */
    public int getWidth()
    {
        if (!animated)
            return frameWidths[frame];
        return frameWidths[time];
    }

    public int getHeight()
    {
        if (!animated)
            return frameHeights[frame];
        return frameHeights[time];
    }

    public void draw(Graphics g)
    {
        draw(null, g, 0, 0, false);
    }

    public void draw(Graphics g, int x, int y)
    {
        draw(null, g, x, y, false);
    }

    public void draw(GameCanvas canvas, Graphics g, int x, int y)
    {
        draw(canvas, g, x, y, false);
    }

    public void draw(GameCanvas canvas, Graphics g)
    {
        draw(canvas, g, 0, 0, false);
    }

    /**
     * relative_ intersects the caller's clip instead of replacing it.
     */
    public void draw(GameCanvas canvas, Graphics g, int x, int y, boolean relative_)
    {
        if (!visible)
            return;
        int px=g.getClipX();
        int py=g.getClipY();
        int dx=g.getClipWidth();
        int dy=g.getClipHeight();
        // Shift is scaled by scaleFactor/256, e.g. shiftX 10 at 128 moves 5 pixels.
        x=x+(offsetX+(shiftX*scaleFactor>>8));
        y=y+(offsetY+(shiftY*scaleFactor>>8));
        if (!animated)
        {
            Image image=images[frame];
            int mode=0;
            int frameWidth=frameWidths[frame];
            int frameHeight=frameHeights[frame];
            // Cell origin in the sheet: with 4 per row and 16x16 frames, time 6 gives px1 32 and
            // py1 16.
            int px1=time%framesPerRow[frame]*frameWidth;
            int py1=time/framesPerRow[frame]*frameHeight;
            if (relative_)
                g.clipRect(x, y, frameWidth, frameHeight);
            else
                g.setClip(x, y, frameWidth, frameHeight);
            // The whole sheet is mirrored, so the source offset is mirrored too; flipX takes
            // precedence over flipY.
            if (flipX)
            {
                px1=image.getWidth()-px1-frameWidth;
                mode=DirectGraphics.FLIP_HORIZONTAL;
            }
            else if (flipY)
            {
                py1=image.getHeight()-py1-frameHeight;
                mode=DirectGraphics.FLIP_VERTICAL;
            }
            if (mode!=0)
            {
                directGraphics=DirectUtils.getDirectGraphics(g);
                directGraphics.drawImage(image, x-px1, y-py1, Graphics.LEFT|Graphics.TOP, mode);
            }
            else
            {
                // The image is drawn shifted by -px1,-py1, so the clip window shows only the
                // chosen cell.
                g.drawImage(image, x-px1, y-py1, Graphics.LEFT|Graphics.TOP);
            }
            // Restores the clip saved on entry.
            g.setClip(px, py, dx, dy);
        }
        else
        {
            int frameWidth=frameWidths[time];
            int frameHeight=frameHeights[time];
            // Scaled size: a 32-pixel frame at scaleFactor 128 gives 16.
            int scaledWidth=frameWidth*scaleFactor>>8;
            int scaledHeight=frameHeight*scaleFactor>>8;
            if (relative_)
                g.clipRect(x, y, scaledWidth, scaledHeight);
            else
                g.setClip(x, y, scaledWidth, scaledHeight);
            if (scaleFactor==256)
            {
                // When shared, every frame uses paletteA and packed[0]; otherwise frame time has
                // its own.
                canvas.drawTile(g,
                    pixelData[time],
                    packed[shared ? 0 : time],
                    frameWidth,
                    frameHeight,
                    shared ? paletteA : palettes[time],
                    x,
                    y,
                    flipX,
                    flipY);
            }
            else
            {
                canvas.drawScaledTile(g,
                    pixelData[time],
                    packed[shared ? 0 : time],
                    frameWidth,
                    frameHeight,
                    shared ? paletteA : palettes[time],
                    x,
                    y,
                    scaledWidth,
                    scaledHeight,
                    flipX,
                    flipY);
            }
            g.setClip(px, py, dx, dy);
        }
    }

    public Image[] images;
    public int state;
    public int sequence;
    public int frameWidth;
    public int frameHeight;
    short[] paletteA;
    short[] paletteB;
    short[][] palettes;
    byte[][] pixelData;
    /**
     * Fixed-point scale with 8 fractional bits; 256 draws at full size.
     */
    int scaleFactor = 256;
    boolean[] transparent;
    DirectGraphics directGraphics;
    int frame;
    int time;
    int offsetX;
    int offsetY;
    int[] frameWidths;
    int[] frameHeights;
    int[] framesPerRow;
    int shiftX;
    int shiftY;
    boolean animated;
    boolean shared;
    boolean flipX;
    boolean flipY;
    boolean visible = true;
    boolean[][] blocked;
    boolean[][] usable;
    byte[][] collisions;
    short[][] sizes;
    short[][] tileData;
    short[][] transform;
    short[][] palette;
    int sequenceFrame;
    int sequenceCount;
    int delay;
    boolean[] packed;

    static final int MAGIC = 559038736;
    static final int TABLE_SIZE = 4096;
}
