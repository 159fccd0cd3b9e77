/*
 * Draws the part of a row-major tile grid that lies inside both the view size and the Graphics
 * clip, cutting each tile out of one tileset image. paintAt turns the origin and clip into a
 * starting cell and pixel position. drawTiles then walks the visible cells, clipping to one tile
 * at a time. Finally paintAt puts the caller's clip back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Paints a scene layer of tiles
public class TileMap {
	int originX, originY, tileWidth, tileHeight, tilesetColumns, tilesetRows, pixelHeight, pixelWidth;
	boolean visible = true, useIndexMap = false;
	int [] indexMap = null;
	int depth = 3, tileOffset = 0;
	int mapColumns, mapRows;
	int viewWidth, viewHeight, clipLeft, clipTop, clipRight, clipBottom;
	int[] tileOffsets;

	public Image tileImage;
	
	byte [] tiles;

	public TileMap (int mapWidth, int mapHeight, Image tileImage, int tileWidth, int tileHeight, byte[] tileData, int viewWidth, int viewHeight) {
		this.tileImage = tileImage;

		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		tilesetColumns = tileImage.getWidth() / tileWidth;
		tilesetRows = tileImage.getHeight() / tileHeight;

		// tileOffsets holds the source x and y of each tileset tile in pairs, so with 4 columns of
		// 16x16 tiles, tile 5 is at 16, 16.
		int count = tilesetColumns * tilesetRows;
		tileOffsets = new int[count << 1];

		for (int i = 0; i < count; i++) {
			int j = i / tilesetColumns;
			tileOffsets[i << 1] = (i - j * tilesetColumns) * tileWidth;
			tileOffsets[(i << 1) + 1] = j * tileHeight;
		}

		mapColumns = mapWidth;
		mapRows = mapHeight;

		if (tileData == null) {
			tileData = new byte[mapHeight * mapColumns];
		}

		tiles = tileData;

		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		pixelHeight = tileHeight * mapHeight;
		pixelWidth = tileWidth * mapWidth;
	}
	
	/**
	 * Returns the raw signed byte of a cell. Cells store the tile index plus one, and 0 draws
	 * nothing.
	 */
	public int tileAt (int x, int y) {
		return tiles[y * mapColumns + x];
	}
	
	public int getMapColumns () {
		return mapColumns;
	}
	
	public int getMapRows () {
		return mapRows;
	}

	public void paint (Graphics g) {
		paintAt(g, 0, 0);
	}

	public void paintAt (Graphics g, int x, int y) {
		try {
			// A negative origin skips whole tiles and keeps the remainder: with 16-pixel tiles and
			// an xo of -40, drawing starts at column 2 with xo -8. Cells left of or above the clip
			// are skipped the same way.
			int w = viewWidth, h = viewHeight, xo = x + originX, yo = y + originY, col = Math.max(0, -xo / tileWidth), row, startCol, startRow;

			startCol = col;
			row = startRow = Math.max(0, -yo / tileHeight);

			if (xo < 0) {
				xo %= tileWidth;
			}

			if (yo < 0) {
				yo %= tileHeight;
			}

			clipLeft = g.getClipX();
			clipTop = g.getClipY();
			clipRight = clipLeft + g.getClipWidth();
			clipBottom = clipTop + g.getClipHeight();

			int colOffset = (clipLeft - xo) / tileWidth,
				rowOffset = (clipTop - yo) / tileHeight;

			if (colOffset > 0) {
				xo += colOffset * tileWidth;
				
				col += colOffset;
			}

			if (rowOffset > 0) {
				yo += rowOffset * tileHeight;
				
				row += rowOffset;
			}

			// Covers up to the smaller of the clip edge and the view size, plus one extra tile for
			// partly shown tiles, and never passes the map edge.
			drawTiles(g, xo, yo, col, row, Math.min(mapColumns - col, (Math.min(clipRight, viewWidth) - xo + tileWidth + 1) / tileWidth), Math.min(mapRows - row, (Math.min(clipBottom, viewHeight) - yo + tileHeight + 1) / tileHeight));

			g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	void drawTiles (Graphics g, int xo, int yo, int col, int row, int cols, int rows) {
		int clipX1, renderWidth, clipX2, tile, index = row * mapColumns + col, x = xo, startY = yo;

		for (int i = 0; i < rows; ++i) {
			int x0 = x,

			clipY1 = startY < clipTop ? clipTop : startY > clipBottom ? clipBottom : startY,
			clipY2 = startY + tileHeight < clipTop ? clipTop : startY + tileHeight > clipBottom ? clipBottom : startY + tileHeight;

			for (int j = 0; j < cols; ++j) {
				if (!useIndexMap) {
					// Without an index map, bytes are read unsigned, which allows up to 255 tiles.
					// With one, negative bytes are looked up in indexMap, and the result is still
					// taken minus one.
					tile = (tiles[index] & 0xFF) - 1;
				} else {
					if (tiles[index] < 0) {
						tile = indexMap[-tiles[index]] - 1;
					} else {
						tile = tiles[index] - 1;
					}
				}

				if (tile != -1) {
					clipX1 = x < clipLeft ? clipLeft : x > clipRight ? clipRight : x;
					renderWidth = x + tileWidth;
					clipX2 = renderWidth < clipLeft ? clipLeft : renderWidth > clipRight ? clipRight : renderWidth;

					// Each tile's clip is its rectangle cut to the saved clip bounds. The whole
					// tileset is drawn offset so that only the wanted tile shows.
					g.setClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
					
					g.drawImage(tileImage, x - tileOffsets[tile << 1], startY - tileOffsets[(tile << 1) + 1], Graphics.TOP | Graphics.LEFT);
				}

				x += tileWidth;
				
				++index;
			}

			x = x0;
			// Skips the cells outside the drawn columns to reach the starting column of the next
			// row.
			index += mapColumns - cols;
			startY += tileHeight;
		}
	}

	public void setOrigin (int x, int y) {
		originX = x;
		originY = y;
	}
}
