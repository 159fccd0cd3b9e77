/*
 * A tiled map layer that fills its cells from a flat row-major byte array and can be painted at
 * any position. The constructor caches the layer's full size in pixels for the two getters to
 * return.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class Board extends TiledLayer {

    int pixelWidth;
    int pixelHeight;

    public Board(int columns, int rows, Image image, int tileWidth, int tileHeight, byte[] tiles, int screenWidth, int screenHeight) {

        super(columns, rows, image, tileWidth, tileHeight);

        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;

        if (tiles != null) {
            for (int y = 0; y < rows; ++y) {
                for (int x = 0; x < columns; ++x) {
                    // Reads bytes row by row; for example, with 10 columns, cell (3, 2) takes byte
                    // 23.
                    setCell(x, y, tiles[y * columns + x]);
                }
            }
        }
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    public void drawAt(Graphics og, int x, int y) {
        // Moves the layer itself, so the new position stays after painting.
        super.setPosition(x, y);
        super.paint(og);
    }
}
