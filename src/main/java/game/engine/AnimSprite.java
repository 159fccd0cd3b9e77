/*
 * Frame-animated sprite whose sequences, per-frame durations in milliseconds and loop flags are
 * read from a packed resource by load. updateAnimation advances the active sequence by elapsed
 * time and hands the current frame to the base Sprite. setSequence switches sequences and restarts
 * them. Collision bounds are mirrored into public fields so callers can read them.
 */
package game.engine;

import com.siemens.mp.color_game.Sprite;

import game.GameMidlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimSprite extends Sprite {
	int width;

	int height;

	public int collisionX;

	public int collisionY;

	public int collisionWidth;

	public int collisionHeight;

	byte[][] frameSequences;

	short[][] frameDurations;

	boolean[] sequenceLoops;

	int currentSequence;

	int currentFrameIndex;

	int elapsedTime;

	public AnimSprite(Image image, int width, int height) {
		super(image, width, height);
		this.width = width;
		this.height = height;
	}

	/**
	 * The copy shares src's sequence, duration and loop arrays instead of cloning them. Its
	 * playback starts at sequence 0, frame 0.
	 */
	public AnimSprite(AnimSprite src) {
		super(src);
		width = src.width;
		height = src.height;
		sequenceLoops = src.sequenceLoops;
		frameSequences = src.frameSequences;
		frameDurations = src.frameDurations;
	}

	// Resource layout: image id, frame width, frame height, sequence count,
	// then per sequence a loop flag, a frame count and (frame, duration) pairs.
	public static AnimSprite load(BaseSprite midlet, int resourceId) {
		// Any read or image failure prints the stack trace and returns null, so callers must check
		// the result.
		try {
			DataInputStream in = new DataInputStream(GameMidlet
					.openResource(resourceId));
			AnimSprite spr = new AnimSprite(midlet.loadImage(in.readByte()), in
					.readByte(), in.readByte());
			int n = in.readByte();
			spr.sequenceLoops = new boolean[n];
			spr.frameSequences = new byte[n][];
			spr.frameDurations = new short[n][];
			for (int i = 0; i < n; i++) {
				spr.sequenceLoops[i] = in.readBoolean();
				int m = in.readByte();
				spr.frameSequences[i] = new byte[m];
				spr.frameDurations[i] = new short[m];
				for (int j = 0; j < m; j++) {
					spr.frameSequences[i][j] = in.readByte();
					spr.frameDurations[i][j] = in.readShort();
				}
			}
			in.close();
			return spr;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The offset applies only to this paint, and the sprite is moved back afterwards, so its
	 * stored position is unchanged.
	 */
	public void paintAt(Graphics g, int xOffset, int yOffset) {
		setPosition(getX() + xOffset, getY() + yOffset);
		paint(g);
		setPosition(getX() - xOffset, getY() - yOffset);
	}

	public int getFrameWidth() {
		return width;
	}

	public int getFrameHeight() {
		return height;
	}

	/**
	 * Passing false to collidesWith compares collision rectangles rather than pixels.
	 */
	public boolean overlaps(AnimSprite other) {
		return collidesWith(other, false);
	}

	/**
	 * Both edges count as inside: for a sprite at x 10 with frame width 16, x 26 returns true and
	 * x 27 returns false.
	 */
	public boolean containsPoint(int x, int y) {
		if (x < getX())
			return false;
		if (x > getX() + getFrameWidth())
			return false;
		if (y < getY())
			return false;
		if (y > getY() + getFrameHeight())
			return false;
		return true;
	}

	public void setCollisionRectangle(int x, int y, int width, int height) {
		super.setCollisionRectangle(x, y, width, height);
		collisionX = x;
		collisionY = y;
		collisionWidth = width;
		collisionHeight = height;
	}

	public void updateAnimation(long elapsed) {
		if (sequenceLoops == null)
			return;
		elapsedTime = (int) (elapsedTime + elapsed);
		// Leftover time carries between calls, so one update can step over several frames.
		// Example: a looping sequence with durations 100 and 100 starts at frame 0 and gets 250
		// ms. It steps to frame 1 with 150 left, then reaches index 2, which wraps to 0, leaving
		// 50.
		while (elapsedTime >= frameDurations[currentSequence][currentFrameIndex]) {
			elapsedTime -= frameDurations[currentSequence][currentFrameIndex];
			if (++currentFrameIndex == frameSequences[currentSequence].length)
				if (sequenceLoops[currentSequence]) {
					currentFrameIndex %= frameSequences[currentSequence].length;
				} else
					// non-looping sequences stay on their last frame
					currentFrameIndex--;
		}
		setFrame(frameSequences[currentSequence][currentFrameIndex]);
	}

	/**
	 * The new sequence's first frame shows only once updateAnimation runs.
	 */
	public void setSequence(int index) {
		currentSequence = index;
		elapsedTime = 0;
		currentFrameIndex = 0;
	}

	public int getSequence() {
		return currentSequence;
	}
}
