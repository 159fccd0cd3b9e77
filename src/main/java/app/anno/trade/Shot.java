package app.anno.trade;

import javax.microedition.lcdui.Graphics;

/**
 * A ship's broadside shot, flying from (x, y) along angle, stepLength a step; a hit costs the
 * target provisions and hull in proportion to damage. Ship.collides advances steps and sets
 * hitStep to the step of a hit, after which the splash frames play.
 */
public class Shot extends MapObject {

	TradeScreen game;

	static final int stepLength = 180;

	static final int maxSteps = 14;

	int screenX;
	int screenY;

	int angle;

	int damage;

	public int steps = 2, hitStep = 0;

	public Shot(TradeScreen game, int x, int y, int angle, int damage) {
		super(x, y);
		this.game = game;
		this.angle = angle;
		this.damage = damage;
	}

	public void paint(Graphics g, int originX, int originY) {
		int flown = Math.min(maxSteps, hitStep != 0 ? Math.min(hitStep, steps) : steps);
		screenX = x + flown * (game.sineTable[(angle + 64) % 256] * stepLength / 127);
		screenY = y - flown * (game.sineTable[angle] * stepLength / 127);
		if (hitStep == 0) {
			game.markerSprite.setFrame(steps <= maxSteps ? 0 : (steps - maxSteps) / 3 + 1);
		} else {
			game.markerSprite.setFrame((steps - hitStep) / 3 + 3);
		}
		game.markerSprite.paintAt(g, screenX / 64 + originX - 5, screenY / 64 + originY - 5);
	}
}
