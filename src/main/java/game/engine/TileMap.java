/*
 * Tiled layer filled from a row-major byte map, remembering its full size in pixels.
 */
package game.engine;

import com.siemens.mp.color_game.TiledLayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends TiledLayer {

	int pixelWidth;

	int pixelHeight;

	public TileMap(int i, int j, Image image, int bg, int bh, byte map[],
			int viewWidth, int viewHeight) {
		super(i, j, image, bg, bh);
		// Example: 20 columns of 16-pixel cells give a pixelWidth of 320.
		pixelWidth = bg * i;
		pixelHeight = bh * j;
		if (map == null) {
			map = new byte[i * j];
		} else {
			for (int k = 0; k < j; k++) {
				// Cell (l, k) reads map[k * i + l]: with 20 columns, column 3 of row 2 is index
				// 43.
				for (int l = 0; l < i; l++)
					setCell(l, k, map[k * i + l]);
			}

		}
	}

	public int getPixelWidth() {
		return pixelWidth;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	/**
	 * Unlike AnimSprite.paintAt, the new position is kept after painting.
	 */
	public void paintAt(Graphics g, int bg, int bh) {
		super.setPosition(bg, bh);
		super.paint(g);
	}
}
