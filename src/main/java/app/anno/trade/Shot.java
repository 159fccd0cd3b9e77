package app.anno.trade;

import javax.microedition.lcdui.Graphics;

/**
 * A ship's broadside shot, flying from (x, y) along angle; spin is its damage. Ship.collides
 * advances steps and sets phase to the step of a hit, after which the splash frames play.
 */
public class Shot extends MapObject {

	TradeScreen game;

	static final int halfCircle = 180;

	static final int maxSteps = 14;

	int screenX;
	int screenY;

	int angle;

	int spin;

	public int steps = 2, phase = 0;

	public Shot(TradeScreen game, int x, int y, int angle, int spin) {
		super(x, y);
		this.game = game;
		this.angle = angle;
		this.spin = spin;
	}

	public void paint(Graphics g, int originX, int originY) {
		int flown = Math.min(maxSteps, phase != 0 ? Math.min(phase, steps) : steps);
		screenX = x + flown * (game.sineTable[(angle + 64) % 256] * halfCircle / 127);
		screenY = y - flown * (game.sineTable[angle] * halfCircle / 127);
		if (phase == 0) {
			game.markerSprite.setFrame(steps <= maxSteps ? 0 : (steps - maxSteps) / 3 + 1);
		} else {
			game.markerSprite.setFrame((steps - phase) / 3 + 3);
		}
		game.markerSprite.paintAt(g, screenX / 64 + originX - 5, screenY / 64 + originY - 5);
	}
}
