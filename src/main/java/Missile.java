/*
 * A shot that flies straight from its launch offset along an angle measured in 256 steps per turn,
 * read from the shared sine table. Each drawAt recomputes position and sprite frame from age,
 * which Tank.checkHit advances. pixelX and pixelY therefore hold the last drawn position. Flight
 * stops at FRAME_LIMIT steps, or at detonateAge once a hit has set it.
 */
import javax.microedition.lcdui.Graphics;

public class Missile extends OffsetPainter {
    static final int SPREAD_PIXELS = 270;
    static final int FRAME_LIMIT = 19;

    int damage;
    int pixelX, pixelY;
    int angle;
    GameCanvasScreen game;
    public int age = 2;
    public int detonateAge = 0; //age at detonation, 0 while in flight
    int screenX = 0;
    int screenY = 0;
    int tileX, tileY;

    public Missile(GameCanvasScreen g, int x, int y, int a, int d) {
        super(x, y);
        game = g;
        angle = a;
        damage = d;
    }

    public void drawAt(Graphics offGc, int x, int y) {
        // The step count is age capped at FRAME_LIMIT, or detonateAge after a hit, so a hit
        // freezes the shot where it was. Index (angle + 64) % 256 gives the cosine term.
        pixelX = offsetX + Math.min(FRAME_LIMIT, (detonateAge != 0 ? Math.min(detonateAge, age) : age)) * (game.sineTable[(angle + 64) % 256] * SPREAD_PIXELS / 127);
        pixelY = offsetY - Math.min(FRAME_LIMIT, (detonateAge != 0 ? Math.min(detonateAge, age) : age)) * (game.sineTable[angle] * SPREAD_PIXELS / 127);

        if (detonateAge == 0) {
            // Frame 0 while in flight. After the limit, a new frame every 3 ticks starting at 1;
            // after a hit, starting at 3. For example, age 25 with no hit gives (25 − 19) / 3 + 1
            // = 3.
            if (age <= FRAME_LIMIT) {
                game.shotSprite.setFrame(0);
            } else {
                game.shotSprite.setFrame((age - FRAME_LIMIT) / 3 + 1);
            }
        } else {
            game.shotSprite.setFrame((age - detonateAge) / 3 + 3);
        }
        // World units are divided by UNIT_SIZE to get pixels, then shifted 5 pixels up and left
        // for the sprite.
        screenX = pixelX / Tank.UNIT_SIZE + x - 5;
        screenY = pixelY / Tank.UNIT_SIZE + y - 5;
        tileX = (pixelX / Tank.UNIT_SIZE) / GameCanvasScreen.TILE_SIZE;
        tileY = (pixelY / Tank.UNIT_SIZE) / GameCanvasScreen.TILE_SIZE;
        // Errors such as an out-of-range cell lookup are swallowed, so only this sprite is left
        // undrawn.
        try {
            if (age <= FRAME_LIMIT) {
                game.shotSprite.paintAt(offGc, screenX, screenY);
            } else if (tileX > 0 && tileY > 0 && (game.mapLayer.getCell(tileX, tileY) < 0 || game.mapLayer.getCell(tileX, tileY) > 13)) {
                game.shotSprite.paintAt(offGc, screenX, screenY);
            }
        } catch (Exception e) {
        }
    }
}
