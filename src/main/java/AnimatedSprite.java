/*
 * Draws one sprite frame in one of two modes. In image mode, when animated is false, the frame is
 * cut out of images[sequenceIndex] by clipping, and mirroring goes through the Nokia
 * DirectGraphics flip. In tile mode, when animated is true, per-frame data is handed to the canvas
 * tile renderer, using palette and flags[0] when shared is set and per-frame entries otherwise.
 * Scale is fixed point, where 256 means 1:1.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Multi-sequence sprite that can also render raw tile data through the game canvas
public class AnimatedSprite {
	
	public Image[] images;
	
	public short[] palette;
	public short[][] palettes;
	public byte[][] data;
	public int ticks, cycles;
	
	public int frameWidth, frameHeight;
	
	DirectGraphics directGraphics;
	
	/**
	 * frameWidths, frameHeights and columnCounts are indexed by sequenceIndex in image mode and by
	 * frame in tile mode.
	 */
	int frame, sequenceIndex, offsetX, offsetY, frameWidths[], frameHeights[], columnCounts[], fractionX, fractionY;
	boolean animated, shared, mirrorX, mirrorY, visible = true;
	
	public AnimatedSprite () {}
					
	public AnimatedSprite (Image image, int frameWidth, int frameHeight) {
		images = new Image[] {image};

		frameWidths = new int[] {frameWidth};
		frameHeights = new int[] {frameHeight};

		// Frames are laid out row-major, so a 64-pixel-wide image with 16-pixel frames holds 4
		// frames per row.
		columnCounts = new int[] {image.getWidth() / frameWidth};
		cycles = ticks = 0;
		
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}
					
	public void setFrame (int frame) {
		this.frame = frame;
	}
	
	public void setOffset (int x, int y) {
		offsetX = x;
		offsetY = y;
	}
	
	public int getWidth () {
		return !animated ? frameWidths[sequenceIndex] : frameWidths[frame];
	}
	
	public int getHeight () {
		return !animated ? frameHeights[sequenceIndex] : frameHeights[frame];
	}
								
	public void draw (Graphics g) {
		render(null, g, 0, 0, false);
	}
	
	public void draw (Graphics g, int x, int y) {
		render(null, g, x, y, false);
	}
	
	int scale = 256, lastIndex = -1;
	
	// Per-frame flags handed to the tile renderer (index 0 when the palette is shared)
	boolean[] flags;
	
	public void render (GameCanvas gc, Graphics g, int x, int y, boolean clip) {
		if (!visible) {
			return;
		}
		
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();			
		
		// The fraction terms are scaled by scale/256, so at scale 128 a fractionX of 10 adds 5
		// pixels.
		int xo = x + offsetX + (fractionX * scale >> 8), yo = y + offsetY + (fractionY * scale >> 8), mask = 0;
		
		if (!animated) {
			Image image = images[sequenceIndex];
			
			// With 4 columns and 16x16 frames, frame 5 sits at sx 16, sy 16.
			int w = frameWidths[sequenceIndex], h = frameHeights[sequenceIndex], sx = frame % columnCounts[sequenceIndex] * w, sy = frame / columnCounts[sequenceIndex] * h;
		
			if (clip) {
				g.clipRect(xo, yo, w, h);
			} else {
				g.setClip(xo, yo, w, h);
			}
			
			// Only one flip is applied, and mirrorX wins when both flags are set. The source
			// offset is mirrored too, so in a 64-wide image sx 16 becomes 32.
			if (mirrorX) {
				sx = image.getWidth() - sx - w;
				
				mask = DirectGraphics.FLIP_HORIZONTAL;
			} else if (mirrorY) {
				sy = image.getHeight() - sy - h;
				
				mask = DirectGraphics.FLIP_VERTICAL;
			}
			
			if (mask != 0) {
				directGraphics = DirectUtils.getDirectGraphics(g);
			
				directGraphics.drawImage(image, xo - sx, yo - sy, Graphics.TOP | Graphics.LEFT, mask);
			} else {
				g.drawImage(image, xo - sx, yo - sy, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			int i = frame, w = frameWidths[i], h = frameHeights[i], w2 = w * scale >> 8, h2 = h * scale >> 8;
			
			if (clip) {
				g.clipRect(xo, yo, w2, h2);
			} else {
				g.setClip(xo, yo, w2, h2);
			}
			
			if (scale == 256) {
				gc.drawTile(g, data[frame], flags[shared ? 0 : frame], w, h, shared ? palette : palettes[frame], xo, yo, mirrorX, mirrorY);
			} else {
				gc.drawScaledTile(g, data[frame], flags[shared ? 0 : frame], w, h, shared ? palette : palettes[frame], xo, yo, w2, h2, mirrorX, mirrorY);
			}
		}
	}
}
