/*
 * Runs the game's screens, loop and rules on one full-screen canvas. A thread from start calls
 * updateFrame and then repaints synchronously, so by default game logic advances once per painted
 * frame. Key events become a bit mask (keyState) plus a one-shot copy (pressedKeys) that
 * handleInput and updateFrame read. The integer state picks both the input handling in updateFrame
 * and the drawing in paintFrame. Screen changes go from nextState to setState, which rebuilds the
 * widgets and menu commands. Sailing, trading and the colony share the player ship, five port
 * Economy objects and the menu list, and saveState stores them as one ';'-separated setting.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameCanvas extends FullCanvas implements Runnable, CommandListener {
  /**
   * The layer most recently created by addLayer; addToLayer and paintLayer take an explicit layer
   * index instead.
   */
  Vector currentLayer;
  public TrialMidlet midlet;
  /**
   * Set by paint and cleared by gameLoop. While waitForPaint is true, updateFrame only runs after
   * a paint has happened, so the logic cannot run ahead of the display.
   */
  public boolean repaintRequested = true;
  /**
   * Each element is a Vector of AnimatedSprite or TileMap items. paintLayer draws one of them,
   * chosen by the index that addLayer returned.
   */
  Vector layers = new Vector();
  /**
   * sounds, soundIds and soundTypes are parallel, so position n in each describes the same cached
   * sound. playSoundOptions appends to all three only for the two types it can play, which keeps
   * them in step.
   */
  Vector sounds = new Vector();
  Vector soundIds = new Vector();
  Vector soundTypes = new Vector();
  private int pauseMs = 100;
  /**
   * Off-screen 16-bit pixels, one short per viewport pixel, stored in rows of viewWidth. drawTile
   * and drawScaledTile write into it, and flushPixels copies it to the screen. A palette colour of
   * 0 is never written, so 0 acts as transparent.
   */
  public short[] pixelBuffer;
  /**
   * A row of zeros that flushPixels copies over each buffer row after a flush, so the next frame
   * starts from an empty buffer.
   */
  public short[] clearRow;
  public int viewWidth;
  public int viewHeight;
  public int viewX;
  public int viewY;
  /**
   * Set once something has been drawn into pixelBuffer. flushPixels skips the copy while it is
   * false.
   */
  public boolean pixelsDirty;
  public boolean clearAfterFlush = true;
  public Thread gameThread = null;
  int frameDelayMs = 0;
  public boolean separateGameActions = false;
  /**
   * A 256-entry table loaded as resource 5 by loadConfig. One full turn is 256 steps, matching the
   * 0..255 headings used for the ships and the wind.
   */
  public byte[] sineTable;
  public boolean waitForPaint = true;
  /**
   * Key codes of the two soft keys, read from config values 5000 and 5001. Pressing them sets bits
   * 0x4000 and 0x8000 of keyState.
   */
  public int[] softKeyCodes = new int[2];
  /**
   * Bit mask of held keys. Digit n sets bit n (1 << n), star sets 0x400, pound 0x800 and the soft
   * keys 0x4000 and 0x8000. The direction keys and fire either share the bits of 4, 6, 2, 8 and 5
   * or, with separateGameActions, use 0x400000 to 0x4000000.
   */
  public long keyState;
  /**
   * Maximum cannons per ship type. This table and the two below are indexed by Ship.type 0..5, so
   * a ship's type picks one column from all three.
   */
  static final int[] maxCannons = {8, 16, 24, 12, 38, 50};
  /**
   * Maximum crew per ship type. It caps the crew gained from loot and the crew kept after
   * capturing a ship.
   */
  static final int[] maxCrew = {40, 68, 140, 48, 76, 180};
  /**
   * Total cargo units a ship type can carry. refreshCargoInfo and the load bar compare
   * getCargoLoad against it.
   */
  static final int[] cargoCapacity = {160, 240, 480, 100, 160, 320};
  /**
   * Pixel positions of the five port sprites, in the same order as the ports Vector.
   * findNearbyPort and the flag drawing both index this table with the port's position in that
   * Vector.
   */
  int[][] portSpritePositions = {{12, 6}, {128, 176}, {288, 6}, {340, 180}, {432, 60}};
  /**
   * Map tile column and row of each port, passed to the Economy constructor. The minimap draws
   * ports from the Economy tileX/tileY values at 3 pixels per tile.
   */
  byte[][] portTiles = {{3, 3}, {10, 12}, {19, 3}, {23, 13}, {26, 5}};
  /**
   * Pixel spot where a ship starts at each port. startMode copies it to portX/portY, and the ship
   * position is that value times 64.
   */
  int[][] portDocks = {{80, 48}, {176, 192}, {288, 48}, {384, 208}, {416, 96}};
  /**
   * Building kinds grouped by buildingGroup and then by row. Each inner byte is a building kind
   * that indexes buildingIcons and the names from string 247 on. Group 0 has two rows and every
   * other group has one.
   */
  byte[][][] buildingRows = {{{0}, {1, 2, 3}}, {{8}}, {{4, 5}}, {{6, 7}}, {{10, 11, 12}}, {{9}}, {{13}}};
  /**
   * How many building cells fit side by side on the building screen; longer rows scroll.
   */
  byte visibleBuildings = 3;
  byte buildingColumn = 0;
  byte buildingRow = 0;
  byte buildingGroup = 0;
  byte selectedGood = 0;
  byte colonyIndex = 0;
  /**
   * Consecutive colony turns in crisis. nextTurn resets it after a good turn and ends the game
   * once it passes 6.
   */
  byte crisisTurns = 0;
  int[][] modeMenuPositions;
  int selectedMode = 0;
  int cargoSlot = 0;
  int selectedBuilding = 0;
  int rowCount = 0;
  int repairAmount = 0;
  int repairCost = 0;
  /**
   * Cargo amounts (here) and types (previousTypes) recorded when trading starts. When the cargo
   * screen closes, they let the code tell newly bought units from those already aboard and average
   * their price.
   */
  int[] previousAmounts = new int[6];
  /**
   * Sum of the colony treasury over the turns, starting at 13000; getScore divides it by turn + 1.
   */
  int accumulatedTreasury = 0;
  /**
   * A building order waiting for the yes/no answer of dialog 4 in commandAction.
   */
  Upgrade pendingOrder;
  /**
   * Inverse of sineTable, built by loadAssets. Indexed by a value in -127..127 plus 127, it
   * returns an angle step in 0..127.
   */
  byte[] arcSineTable = new byte[256];
  byte[] previousTypes = new byte[6];
  /**
   * The 450 sea-map tile bytes, 30 per row. They are shared by seaMap and by the minimap drawn in
   * state 12.
   */
  byte[] mapData;
  /**
   * Fifty RGB colours filled by the constructor, running from red at index 0 through yellow to
   * green at 49. Bars pick an entry by scaling a percentage to 0..49.
   */
  int[] gradientColors = new int[50];
  String[] rankNames;
  int rank = 0;
  int cannonSlot = 0;
  boolean loading = true;
  boolean hudDirty = true;
  boolean combatStarted = false;
  boolean skipPaint = false;
  boolean gameOver = false;
  boolean hidden = false;
  boolean captureShip = false;
  boolean assetsPending = true;
  boolean exitRequested = false;
  boolean paused = false;
  boolean introShown = false;
  boolean growthStopped = false;
  boolean splashDismissed = false;
  boolean alertPending = false;
  boolean keepImages;
  TrialMidlet app;
  TrialMidlet resources;
  /**
   * Number of the screen being shown; updateFrame and paintFrame switch on it. Only setState
   * assigns it.
   */
  int state;
  /**
   * Frames counted by updateFrame. Blinking uses tick % 6 < 3, and setState resets the count for
   * the colony, game-over and title screens.
   */
  int tick;
  /**
   * Frames spent unpaused on the colony screen; every 45th frame starts a new turn.
   */
  int turnTicks;
  int enemySpawnTick = 0;
  /**
   * The requested screen. updateFrame calls setState when it differs from state, so a change asked
   * for during input takes effect on the next frame.
   */
  int nextState;
  int focusIndex = 0;
  int cameraX;
  int cameraY;
  int mode;
  /**
   * Recent positions (in pixels) and headings of the player (row 0) and the enemy (row 1), five
   * slots each. Slot 4 is the newest, and -1 marks an empty slot that paintFrame skips.
   */
  int[][] trailX;
  int[][] trailY;
  int[][] trailHeading;
  int loadingPercent = 0;
  /**
   * For each cargo slot, how many units of that slot's good the port or the beaten enemy can still
   * hand over. Selling adds to it and buying takes from it.
   */
  int[] available;
  int portLayer;
  /**
   * Turn 0 shows the first month name of this year in the colony date label, and every 12 turns
   * add a year.
   */
  int startYear = 1503;
  int turn = 0;
  TileMap seaMap;
  TileMap backgroundMap;
  Vector reserveList = new Vector();
  Vector ports = new Vector();
  Vector spareList = new Vector();
  /**
   * Goods not already aboard that the port or enemy offers, with the matching amount at the same
   * index in offeredAmounts. The list screen (state 9) shows them.
   */
  Vector offeredGoods = new Vector();
  Vector offeredAmounts = new Vector();
  Image splashImage;
  Image slotFrame = null;
  Image placeholderImage = null;
  Image[] arrows;
  Image[] extraIcons;
  Image equalIcon;
  Image[] goodIcons;
  Image[] buildingIcons;
  Image statusBar;
  Image digitFont;
  Image shipImage;
  Image enemyPanel;
  String[] monthNames = null;
  List commandList;
  Image[] smallFont;
  /**
   * Glyph order of the small font strips: character n of this string sits 4n pixels into the strip
   * image.
   */
  static String charset = "abcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc0123456789,.!:-()/";
  Option[] options;
  SliderBar[] sliders;
  PictureBox[] pictures;
  Labels[] labels;
  ScrollBar scrollBar;
  Vector widgets = new Vector();
  /**
   * Commands shown in the soft-key menu, kept in priority order by showMenuCommand. The right soft
   * key opens them as a List.
   */
  Vector menuCommands = new Vector();
  Widget focusWidget = null;
  Command[] colonyCommands;
  Command backCommand = null;
  Command[] goodsCommands;
  Command[] buildCommands;
  Command buildCommand;
  Command demolishCommand;
  Command[] cargoCommands;
  Command yesCommand;
  Command noCommand;
  Command[] encounterCommands = null;
  Command boardCommand;
  Command sinkCommand;
  Command captureCommand;
  Command[] portCommands;
  Command tradeCommand;
  Command repairCommand;
  Command okCommand;
  Command selectCommand;
  Command goodsCommand;
  Command buildingsCommand;
  Command stopGrowthCommand;
  Command allowGrowthCommand;
  Command quitCommand;
  Command helpCommand;
  Economy colony;
  Economy nearbyPort;
  AnimatedSprite windIndicator;
  AnimatedSprite shipSprite;
  AnimatedSprite cannonballSprite;
  AnimatedSprite flagSprite;
  AnimatedSprite trailSprite;
  AnimatedSprite portSprite;
  /**
   * Ship positions are in 64ths of a pixel: x / 64 gives a pixel and x / 64 / 16 gives a 16-pixel
   * map tile.
   */
  Ship playerShip;
  Ship enemyShip;
  /**
   * Wind heading, in 256 steps per turn, and wind strength. updateFrame drifts both at random and
   * passes them to moveToward on every frame.
   */
  int windDirection = 90;
  int windStrength = 0;
  int screenHeight;
  /**
   * A one-shot copy of keyState, set on each key press. Menu code clears it after acting, so a
   * held key acts only once there.
   */
  long pressedKeys = 0L;
  Alert infoAlert;
  int[] windSize = new int[2];
  int[] trailSize = new int[2];
  int[] flagSize = new int[2];
  int[] tileSize = new int[2];
  int[] cannonballSize = new int[2];
  int[] portraitSize = new int[2];
  /**
   * Tile indices for the 6 by 5 background frame used by the menu screens: a border of nonzero
   * tiles around a block of 0 tiles.
   */
  byte[] backgroundTiles = {1, 2, 2, 2, 2, 3, 4, 0, 0, 0, 0, 8, 4, 0, 0, 0, 0, 8, 4, 0, 0, 0, 0, 8, 5, 6, 6, 6, 6, 7};

  /**
   * Stores the midlet and sizes the pixel viewport to the canvas width by getScreenHeight. The
   * constructor sets screenHeight before this runs.
   */
  public void setup(TrialMidlet midlet) {
    this.midlet = midlet;
    setViewport(0, 0, getWidth(), getScreenHeight());
  }

  /**
   * Appends a new empty layer and returns its index, which callers keep for addToLayer and
   * paintLayer.
   */
  public int addLayer() {
    currentLayer = new Vector();
    layers.addElement(currentLayer);
    return layers.size() - 1;
  }

  /**
   * Drawing is handed to paintFrame. Flagging the paint lets gameLoop run the next updateFrame.
   */
  public void paint(Graphics g) {
    paintFrame(g);
    repaintRequested = true;
  }

  /**
   * Plays the sound once; playSound(id, true) loops it instead.
   */
  public void playSound(int id) {
    playSound(id, false);
  }

  public void playSound(int id, boolean loop) {
    playSoundOptions(id, loop, true);
  }

  /**
   * Plays one sound at a time: everything playing is stopped first. Each id is loaded once and
   * remembered with the type returned by getLastValue right after loading. Only types 2 and 4
   * become a Sound, in the API's tone (1) and WAV (5) formats, and only they are remembered, so
   * sounds stays in step with soundIds. play(0) loops until stopped, and play(1) plays once.
   * Nothing plays while sound is off, and load or playback errors are ignored.
   */
  public void playSoundOptions(int id, boolean loop, boolean unused) {
    // With sound off nothing is loaded, so the cache only fills once sound is on.
    if (!midlet.soundOn)
      return;
    // Stopping everything first keeps at most one cached sound playing.
    stopSounds();
    int soundType = 0;
    // A cached id replays its existing Sound object without reloading the resource.
    if (soundIds.indexOf(new Integer(id)) > -1) {
      soundType = ((Integer) soundTypes.elementAt(soundIds.indexOf(new Integer(id)))).intValue();
      try {
        ((Sound) sounds.elementAt(soundIds.indexOf(new Integer(id)))).play(loop ? 0 : 1);
      } catch (Exception e) {
      }
    } else {
      byte[] data;
      try {
        // A missing resource or a load error ends the call silently and caches nothing, so the
        // next call tries again.
        data = TrialMidlet.getResourceBytes(id);
        if (data == null)
          return;
      } catch (Exception e) {
        return;
      }
      int lastType = midlet.getLastValue();
      // Types other than 2 and 4 are neither cached nor played, and they are reloaded on every
      // call.
      if (lastType == 2 || lastType == 4) {
        soundIds.addElement(new Integer(id));
        soundTypes.addElement(new Integer(lastType));
      }
      soundType = lastType;
      if (soundType == 2) {
        Sound sound = new Sound(data, 1);
        try {
          sounds.addElement(sound);
          sound.play(loop ? 0 : 1);
        } catch (Exception e) {
        }
      } else if (soundType == 4) {
        Sound sound = new Sound(data, 5);
        try {
          sounds.addElement(sound);
          sound.play(loop ? 0 : 1);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Stops every cached Sound, whether it is playing or not.
   */
  public void stopSounds() {
    for (int i = 0; i < sounds.size(); i++)
      ((Sound) sounds.elementAt(i)).stop();
  }

  /**
   * layer must be an index returned by addLayer.
   */
  public void addToLayer(int layer, Object item) {
    ((Vector) layers.elementAt(layer)).addElement(item);
  }

  /**
   * Items are drawn from last to first, so an item added earlier ends up on top. Sprites may draw
   * into pixelBuffer, which is copied to the screen once, after the whole layer.
   */
  public void paintLayer(int layer, Graphics g, int offsetX, int offsetY) {
    Vector items = (Vector) layers.elementAt(layer);
    for (int i = items.size() - 1; i >= 0; i--) {
      Object item = items.elementAt(i);
      if (item instanceof AnimatedSprite) {
        ((AnimatedSprite) item).render(this, g, offsetX, offsetY, false);
      } else if (item instanceof TileMap) {
        ((TileMap) item).paintAt(g, offsetX, offsetY);
      }
    }
    if (pixelsDirty)
      flushPixels(g);
  }

  /**
   * Moving the viewport keeps the buffers. Changing its size drops them, so ensureBuffers
   * allocates new ones at the new size on the next draw.
   */
  public void setViewport(int viewX, int viewY, int viewWidth, int viewHeight) {
    this.viewX = viewX;
    this.viewY = viewY;
    if (viewWidth != this.viewWidth || viewHeight != this.viewHeight) {
      clearRow = null;
      pixelBuffer = null;
    }
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
  }

  /**
   * Copies pixelBuffer to the screen through DirectGraphics as 4444 ARGB shorts, with transparency
   * on and the clip set to the viewport. When clearAfterFlush is set, it then zeros the buffer for
   * the next frame.
   */
  public void flushPixels(Graphics g) {
    if (pixelsDirty) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      g.setClip(viewX, viewY, viewWidth, viewHeight);
      directGraphics.drawPixels(pixelBuffer, true, 0, viewWidth, viewX, viewY, viewWidth, viewHeight, 0, 4444);
      if (clearAfterFlush) {
        // Zeroing goes one viewWidth row at a time from clearRow, which ensureBuffers only creates
        // while clearAfterFlush is true.
        for (int i = 0; i < pixelBuffer.length; i += viewWidth)
          System.arraycopy(clearRow, 0, pixelBuffer, i, viewWidth);
      }
    }
    pixelsDirty = false;
  }

  /**
   * Allocates the buffer lazily at viewWidth × viewHeight. A new short array starts at zero, which
   * is fully transparent in the 4444 format.
   */
  protected void ensureBuffers() {
    if (pixelBuffer == null) {
      pixelBuffer = new short[viewWidth * viewHeight];
      if (clearAfterFlush)
        clearRow = new short[viewWidth];
    }
  }

  /**
   * Copies one palette-indexed tile into pixelBuffer at position (x, y), clipped to both the
   * Graphics clip and the viewport, and optionally mirrored. Packed data holds two 4-bit pixels
   * per byte, high nibble first; otherwise there is one byte per pixel. Palette entries equal to 0
   * are skipped, so colour 0 is transparent.
   */
  public void drawTile(Graphics g, byte[] data, boolean packed, int width, int height, short[] palette, int x, int y,
      boolean flipX, boolean flipY) {
    int srcRow = 0;
    int srcCol = 0;
    int fullWidth = width;
    int fullHeight = height;
    // Destination coordinates are made relative to the viewport. The clip rectangle is converted
    // to the same space and limited to the buffer.
    int dx = x - viewX;
    int dy = y - viewY;
    int clipLeft = Math.max(0, g.getClipX() - viewX);
    int clipTop = Math.max(0, g.getClipY() - viewY);
    int clipRight = Math.min(viewWidth, g.getClipX() - viewX + g.getClipWidth());
    int clipBottom = Math.min(viewHeight, g.getClipY() - viewY + g.getClipHeight());
    // Clipping at the top shortens the tile and starts that many rows into the source. Example: dy
    // = -3, clipTop = 0 and height 16 give height 13, srcRow 3 and dy 0.
    if (dy < clipTop) {
      height += dy - clipTop;
      if (height <= 0)
        return;
      srcRow = -(dy - clipTop);
      dy = clipTop;
    }
    if (dy + height > clipBottom) {
      height = clipBottom - dy;
      if (height <= 0)
        return;
    }
    // The left edge is trimmed the same way: dx = -5 with clipLeft 0 and width 16 leaves width 11,
    // starting at source column 5.
    if (dx < clipLeft) {
      width += dx - clipLeft;
      if (width <= 0)
        return;
      srcCol = -(dx - clipLeft);
      dx = clipLeft;
    }
    if (dx + width > clipRight) {
      width = clipRight - dx;
      if (width <= 0)
        return;
    }
    // dst is the first buffer index written, and dstSkip moves from the end of one drawn row to
    // the start of the next.
    int dst = dy * viewWidth + dx;
    int dstSkip = viewWidth - width;
    ensureBuffers();
    // Mirroring starts from the opposite end of the source, so a flipped tile clipped by 3 rows at
    // the top begins 3 rows above the last source row.
    if (flipY)
      srcRow = fullHeight - 1 - srcRow;
    if (flipX)
      srcCol = fullWidth - 1 - srcCol;
    if (packed) {
      // two 4-bit pixels per byte
      int leading = (srcCol & 1) == 1 ? 1 : 0;
      int trailing = (srcCol + width & 1) == 1 ? 1 : 0;
      int rowBytes = fullWidth + 1 >> 1;
      int pairs;
      int srcSkip;
      if (!flipX) {
        // Example without flip: srcCol 3 and width 4 give leading 1 (column 3 is the low nibble of
        // byte 1), trailing 1 and pairs (1 + 4 + 1) >> 1 = 3, which drops to 1 after both edges.
        // Each row is then a lone low nibble, one full byte and a lone high nibble. That reads 3
        // bytes, and srcSkip = rowBytes - 3 reaches the same column on the next row.
        pairs = (srcCol & 1) + width + 1 >> 1;
        if (!flipY) {
          srcSkip = rowBytes - pairs;
        } else {
          // Drawing upward, the skip goes back one row plus the bytes just read.
          srcSkip = -rowBytes - pairs;
        }
      } else {
        // Mirrored rows are read right to left, so a byte's low nibble comes first and the two
        // edge roles swap. srcSkip adds back the bytes just read and moves on to the next source
        // row.
        pairs = 1 - (srcCol & 1) + width + 1 >> 1;
        srcSkip = rowBytes + pairs;
        leading = leading == 0 ? 1 : 0;
        trailing = trailing == 0 ? 1 : 0;
      }
      // Byte offset of the first pixel: rowBytes per row plus srcCol / 2.
      int src = srcRow * rowBytes + (srcCol >> 1);
      if (leading != 0)
        pairs--;
      if (trailing != 0)
        pairs--;
      if (!flipX) {
        for (int row = height; row > 0; row--) {
          if (leading != 0) {
            short color;
            // Low-nibble pixels index the palette with value & 0xf (0..15), and high-nibble pixels
            // with value & 0xf0 (0, 16, ..., 240). A packed palette therefore needs at least 241
            // entries, with the high-nibble colours at multiples of 16.
            if ((color = palette[data[src++] & 0xf]) != 0)
              pixelBuffer[dst] = color;
            dst++;
          }
          for (int pair = pairs; pair > 0; pair--) {
            byte value = data[src++];
            short color;
            if ((color = palette[value & 0xf0]) != 0)
              pixelBuffer[dst] = color;
            dst++;
            short color2;
            if ((color2 = palette[value & 0xf]) != 0)
              pixelBuffer[dst] = color2;
            dst++;
          }
          if (trailing != 0) {
            short color;
            if ((color = palette[data[src++] & 0xf0]) != 0)
              pixelBuffer[dst] = color;
            dst++;
          }
          dst += dstSkip;
          src += srcSkip;
        }
      } else {
        for (int row = height; row > 0; row--) {
          if (leading != 0) {
            short color;
            if ((color = palette[data[src--] & 0xf0]) != 0)
              pixelBuffer[dst] = color;
            dst++;
          }
          for (int pair = pairs; pair > 0; pair--) {
            byte value = data[src--];
            short color;
            if ((color = palette[value & 0xf]) != 0)
              pixelBuffer[dst] = color;
            dst++;
            short color2;
            if ((color2 = palette[value & 0xf0]) != 0)
              pixelBuffer[dst] = color2;
            dst++;
          }
          if (trailing != 0) {
            short color;
            if ((color = palette[data[src--] & 0xf]) != 0)
              pixelBuffer[dst] = color;
            dst++;
          }
          dst += dstSkip;
          src += srcSkip;
        }
      }
    } else {
      // With one byte per pixel the skips follow the packed case in whole pixels: fullWidth -
      // width going forward, -fullWidth - width going upward, and fullWidth + width when reading
      // right to left.
      int srcSkip;
      if (!flipX) {
        if (!flipY) {
          srcSkip = fullWidth - width;
        } else {
          srcSkip = -fullWidth - width;
        }
      } else {
        srcSkip = fullWidth + width;
      }
      int src = srcRow * fullWidth + srcCol;
      if (!flipX) {
        for (int row = height; row > 0; row--) {
          for (int col = width; col > 0; col--) {
            short color;
            // Bytes index the palette directly, so pixel values must stay within 0..127 and within
            // the palette's length.
            if ((color = palette[data[src++]]) != 0)
              pixelBuffer[dst] = color;
            dst++;
          }
          dst += dstSkip;
          src += srcSkip;
        }
      } else {
        for (int row = height; row > 0; row--) {
          for (int col = width; col > 0; col--) {
            short color;
            if ((color = palette[data[src--]]) != 0)
              pixelBuffer[dst] = color;
            dst++;
          }
          dst += dstSkip;
          src += srcSkip;
        }
      }
    }
    // Marks the buffer for the next flushPixels.
    pixelsDirty = true;
  }

  /**
   * Draws the tile stretched to targetWidth × targetHeight by stepping through the source in 16.16
   * fixed point. Here x and y are used as buffer coordinates as given, with no viewX/viewY
   * subtraction. A zero target width or height draws nothing.
   */
  public void drawScaledTile(Graphics g, byte[] data, boolean packed, int width, int height, short[] palette,
      int x, int y, int targetWidth, int targetHeight, boolean flipX, boolean flipY) {
    // source coordinates in 16.16 fixed point
    int srcY = 0;
    int srcX = 0;
    if (targetWidth != 0 && targetHeight != 0) {
      // Step per target pixel. Example: a 16-pixel row drawn 32 wide gives stepX = 16 × 65536 / 32
      // = 32768, half a source pixel, so each source pixel appears twice.
      int stepY = height * 65536 / targetHeight;
      int stepX = width * 65536 / targetWidth;
      int clipLeft = Math.max(0, g.getClipX() - viewX);
      int clipTop = Math.max(0, g.getClipY() - viewY);
      int clipRight = Math.min(viewWidth, g.getClipX() - viewX + g.getClipWidth());
      int clipBottom = Math.min(viewHeight, g.getClipY() - viewY + g.getClipHeight());
      if (y < clipTop) {
        targetHeight += y - clipTop;
        if (targetHeight <= 0)
          return;
        // Each target row clipped away advances the source by one step.
        srcY += -(y - clipTop) * stepY;
        y = clipTop;
      }
      if (y + targetHeight > clipBottom) {
        targetHeight = clipBottom - y;
        if (targetHeight <= 0)
          return;
      }
      if (x < clipLeft) {
        targetWidth += x - clipLeft;
        if (targetWidth <= 0)
          return;
        srcX += -(x - clipLeft) * stepX;
        x = clipLeft;
      }
      if (x + targetWidth > clipRight) {
        targetWidth = clipRight - x;
        if (targetWidth <= 0)
          return;
      }
      int dst = y * viewWidth + x;
      int dstSkip = viewWidth - targetWidth;
      if (flipX) {
        // Mirroring starts at the far edge of the last source pixel (width - 1 plus 65535/65536)
        // and walks backward, so rounding down still lands inside the source.
        srcX = (width - 1 << 16) + 65535 - srcX;
        stepX = -stepX;
      }
      if (flipY) {
        srcY = (height - 1 << 16) + 65535 - srcY;
        stepY = -stepY;
      }
      ensureBuffers();
      if (packed) {
        int rowBytes = width + 1 >> 1;
        for (int row = targetHeight; row > 0; row--) {
          int rowStart = (srcY >> 16) * rowBytes;
          int sx = srcX;
          for (int col = targetWidth; col > 0; col--) {
            short color;
            // In packed data, sx >> 17 is the byte index (pixel / 2) and bit 16 is the pixel's
            // parity: even pixels take the high nibble and odd pixels the low one. Example: sx = 5
            // × 65536 reads byte 2, low nibble.
            if ((sx & 0x10000) == 0) {
              color = palette[data[rowStart + (sx >> 17)] & 0xf0];
            } else {
              color = palette[data[rowStart + (sx >> 17)] & 0xf];
            }
            if (color != 0)
              pixelBuffer[dst] = color;
            dst++;
            sx += stepX;
          }
          srcY += stepY;
          dst += dstSkip;
        }
      } else {
        for (int row = targetHeight; row > 0; row--) {
          int rowStart = (srcY >> 16) * width;
          int sx = srcX;
          for (int col = targetWidth; col > 0; col--) {
            short color;
            if ((color = palette[data[rowStart + (sx >> 16)]]) != 0)
              pixelBuffer[dst] = color;
            dst++;
            sx += stepX;
          }
          srcY += stepY;
          dst += dstSkip;
        }
      }
      pixelsDirty = true;
      return;
    }
  }

  /**
   * Runs the vibrator at level 50 for duration milliseconds when vibration is on; any exception is
   * ignored.
   */
  public void vibrate(long duration) {
    try {
      if (midlet.vibrationOn)
        DeviceControl.startVibra(50, duration);
    } catch (Exception e) {
    }
  }

  /**
   * Must run before loadAssets, which builds arcSineTable from the sineTable loaded here.
   */
  public void loadConfig(TrialMidlet config) {
    setup(config);
    sineTable = TrialMidlet.getResourceBytes(5);
    for (int i = 0; i < 2; i++) {
      softKeyCodes[i] = config.lookupValue(5000 + i);
      // Stored codes are treated as 16-bit signed values: 65530 becomes 65530 - 65536 = -6, so
      // negative key codes can be configured.
      if (softKeyCodes[i] > 32767)
        softKeyCodes[i] -= 65536;
    }
  }

  /**
   * Example: setFrameRate(8) gives 125 ms per frame. fps must not be 0.
   */
  public void setFrameRate(int fps) {
    frameDelayMs = 1000 / fps;
  }

  /**
   * Runs until stopThread clears gameThread or another thread replaces it. Each pass may advance
   * the game, then repaints with serviceRepaints, so the frame is painted before the loop sleeps.
   */
  public void gameLoop() {
    long lastTime = System.currentTimeMillis();
    while (Thread.currentThread() == gameThread && gameThread != null) {
      long now = System.currentTimeMillis();
      long elapsed = (int) (now - lastTime);
      lastTime = now;
      // With waitForPaint on, a pass in which no paint ran does not advance the game.
      if (repaintRequested || !waitForPaint) {
        updateFrame(elapsed);
      }
      repaintRequested = false;
      repaint();
      serviceRepaints();
      try {
        // Sleeps for whatever is left of the frame, but at least 5 ms. Example: 125 ms frames with
        // 40 ms of work sleep 85 ms, and 130 ms of work still sleeps 5 ms.
        Thread.sleep(Math.max(5L, frameDelayMs - (System.currentTimeMillis() - now)));
      } catch (Exception e) {
        System.out.println("ERRIR: " + e);
      }
    }
  }

  public long getKeyState() {
    return keyState;
  }

  /**
   * Soft keys are checked before digits, and digits before game actions, so a code that matches
   * several meanings takes the first. Without separateGameActions, the direction keys and fire set
   * the same bits as 4, 6, 2, 8 and 5, so menus and steering treat both alike.
   */
  public void keyPressed(int keyCode) {
    int action = 0;
    if (keyCode == softKeyCodes[0])
      keyState |= 0x4000L;
    else if (keyCode == softKeyCodes[1])
      keyState |= 0x8000L;
    else if (keyCode == Canvas.KEY_NUM0)
      keyState |= 1L;
    else if (keyCode == Canvas.KEY_NUM1)
      keyState |= 2L;
    else if (keyCode == Canvas.KEY_NUM2)
      keyState |= 4L;
    else if (keyCode == Canvas.KEY_NUM3)
      keyState |= 8L;
    else if (keyCode == Canvas.KEY_NUM4)
      keyState |= 0x10L;
    else if (keyCode == Canvas.KEY_NUM5)
      keyState |= 0x20L;
    else if (keyCode == Canvas.KEY_NUM6)
      keyState |= 0x40L;
    else if (keyCode == Canvas.KEY_NUM7)
      keyState |= 0x80L;
    else if (keyCode == Canvas.KEY_NUM8)
      keyState |= 0x100L;
    else if (keyCode == Canvas.KEY_NUM9)
      keyState |= 0x200L;
    else if (keyCode == Canvas.KEY_POUND)
      keyState |= 0x800L;
    else if (keyCode == Canvas.KEY_STAR)
      keyState |= 0x400L;
    else {
      // getGameAction throws for codes it does not know. action then stays 0 and no bit is set.
      try {
        action = getGameAction(keyCode);
      } catch (Exception e) {
      }
      if (action == Canvas.LEFT) {
        if (separateGameActions)
          keyState |= 0x400000L;
        else
          keyState |= 0x10L;
      } else if (action == Canvas.RIGHT) {
        if (separateGameActions)
          keyState |= 0x800000L;
        else
          keyState |= 0x40L;
      } else if (action == Canvas.UP) {
        if (separateGameActions)
          keyState |= 0x1000000L;
        else
          keyState |= 4L;
      } else if (action == Canvas.DOWN) {
        if (separateGameActions)
          keyState |= 0x2000000L;
        else
          keyState |= 0x100L;
      } else if (action == Canvas.FIRE) {
        if (separateGameActions)
          keyState |= 0x4000000L;
        else
          keyState |= 0x20L;
      }
    }
    // handleInput only sees presses that left a bit set, so an unmapped key does nothing.
    if (keyState != 0L)
      handleInput(keyState);
  }

  /**
   * keyState is zeroed at the start, and clearInput zeros both keyState and pressedKeys at the
   * end. After any release no key counts as held, whichever key went up.
   */
  public final void keyReleased(int keyCode) {
    keyState = 0L;
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch (Exception e) {
    }
    if (action == Canvas.LEFT) {
      if (separateGameActions)
        keyState &= ~0x400000L;
      else
        keyState &= ~0x10L;
    } else if (action == Canvas.RIGHT) {
      if (separateGameActions)
        keyState &= ~0x800000L;
      else
        keyState &= ~0x40L;
    } else if (action == Canvas.UP) {
      if (separateGameActions)
        keyState &= ~0x1000000L;
      else
        keyState &= ~4L;
    } else if (action == Canvas.DOWN) {
      if (separateGameActions)
        keyState &= ~0x2000000L;
      else
        keyState &= ~0x100L;
    } else if (action == Canvas.FIRE) {
      if (separateGameActions)
        keyState &= ~0x4000000L;
      else
        keyState &= ~0x20L;
    }
    if (keyCode == Canvas.KEY_NUM0)
      keyState &= ~1L;
    else if (keyCode == Canvas.KEY_NUM1)
      keyState &= ~2L;
    else if (keyCode == Canvas.KEY_NUM2)
      keyState &= ~4L;
    else if (keyCode == Canvas.KEY_NUM3)
      keyState &= ~8L;
    else if (keyCode == Canvas.KEY_NUM4)
      keyState &= ~0x10L;
    else if (keyCode == Canvas.KEY_NUM5)
      keyState &= ~0x20L;
    else if (keyCode == Canvas.KEY_NUM6)
      keyState &= ~0x40L;
    else if (keyCode == Canvas.KEY_NUM7)
      keyState &= ~0x80L;
    else if (keyCode == Canvas.KEY_NUM8)
      keyState &= ~0x100L;
    else if (keyCode == Canvas.KEY_NUM9)
      keyState &= ~0x200L;
    else if (keyCode == Canvas.KEY_POUND)
      keyState &= ~0x800L;
    else if (keyCode == Canvas.KEY_STAR)
      keyState &= ~0x400L;
    else if (keyCode == softKeyCodes[0])
      keyState &= ~0x4000L;
    else if (keyCode == softKeyCodes[1])
      keyState &= ~0x8000L;
    clearInput(keyState);
  }

  public GameCanvas(TrialMidlet app) {
    // The screen height is read first, as setup sizes the viewport with it.
    screenHeight = app.lookupValue(19);
    loadConfig(app);
    // keepImages (config value 20 == 1) keeps the good icons and the ship image loaded across
    // screens, instead of setState freeing and reloading them.
    keepImages = app.lookupValue(20) == 1;
    this.app = app;
    resources = app;
    // Eight frames per second means about 125 ms per frame, which also sets the pace of the
    // 45-frame colony turn.
    setFrameRate(8);
    // Three x/y pairs from config values 1 to 6 place the entries of the mode menu; selectedMode
    // indexes them.
    modeMenuPositions = new int[][] {{app.lookupValue(1), app.lookupValue(2)},
        {app.lookupValue(3), app.lookupValue(4)}, {app.lookupValue(5), app.lookupValue(6)}};
    // Sprite frame sizes, as width/height pairs from the consecutive config values 7..18.
    for (int i = 0; i < 2; i++) {
      flagSize[i] = app.lookupValue(7 + i);
      trailSize[i] = app.lookupValue(9 + i);
      windSize[i] = app.lookupValue(11 + i);
      tileSize[i] = app.lookupValue(13 + i);
      cannonballSize[i] = app.lookupValue(15 + i);
      portraitSize[i] = app.lookupValue(17 + i);
    }
    // Entries 0..24 keep red at full and raise green by 255/25 per step, so entry 24 is 0xFFF400.
    // Entries 25..49 keep green at full and lower red from 255 to 11, so the table runs red,
    // yellow, green.
    for (int i = 0; i < 25; i++)
      gradientColors[i] = 0xFF0000 + (i * 255 / 25 << 8);
    for (int i = 0; i < 25; i++)
      gradientColors[25 + i] = 0x00FF00 + (255 - i * 255 / 25 << 16);
    rank = 0;
    rankNames = new String[9];
    // String 274 must hold nine names, each ending in ';'. A missing ';' makes substring throw
    // here.
    String names = app.getString(274);
    for (int i = 0; i < rankNames.length; i++) {
      rankNames[i] = names.substring(0, names.indexOf(";"));
      names = names.substring(names.indexOf(";") + 1);
    }
    infoAlert = new Alert(app.getString(2));
  }

  /**
   * A configured height of -1 means the full canvas height; any other value is used as it is.
   */
  public int getScreenHeight() {
    if (screenHeight == -1)
      return super.getHeight();
    return screenHeight;
  }

  /**
   * Starts the loop thread only when none is running, so a second call does not start a second
   * loop.
   */
  public void start() {
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Clearing gameThread stops the loop: gameLoop checks it on each pass and returns.
   */
  public void stopThread() {
    if (gameThread != null)
      gameThread = null;
  }

  /**
   * Any thread other than the one start created returns at once.
   */
  public void run() {
    if (Thread.currentThread() == gameThread)
      gameLoop();
  }

  /**
   * Paints right away on the calling thread, so a progress bar can update during long loads that
   * block that thread.
   */
  public void setProgress(int loadingPercent) {
    this.loadingPercent = loadingPercent;
    repaint();
    serviceRepaints();
  }

  /**
   * Runs only once, guarded by assetsPending. Besides images, it creates the shared Command
   * objects, so every method that shows or compares those commands expects it to have run.
   */
  public void loadAssets() {
    if (!assetsPending)
      return;
    assetsPending = false;
    // inverse of the sine table, gaps filled with the preceding value
    for (int i = 64; i < 192; i++)
      arcSineTable[sineTable[i % 256] + 127] = (byte) (i - 64);
    // Entries never written read 0 and take the last nonzero value, starting from 127. An entry
    // written as 0 is treated the same way.
    byte last = 127;
    for (int i = 0; i < arcSineTable.length; i++) {
      if (arcSineTable[i] == 0)
        arcSineTable[i] = last;
      if (arcSineTable[i] != last)
        last = arcSineTable[i];
    }
    setProgress(5);
    loading = true;
    flagSprite = new AnimatedSprite(resources.loadImage(70), flagSize[0], flagSize[1]);
    slotFrame = resources.loadImage(19);
    setProgress(10);
    setProgress(15);
    // arrows holds six images: four from resources 20..23 and two from 84..85, loaded below.
    arrows = new Image[6];
    setProgress(25);
    extraIcons = new Image[2];
    for (int i = 0; i < extraIcons.length; i++)
      extraIcons[i] = resources.loadImage(67 + i);
    setProgress(30);
    setProgress(40);
    equalIcon = resources.loadImage(24);
    for (int i = 0; i < 4; i++)
      arrows[i] = resources.loadImage(20 + i);
    for (int i = 0; i < 2; i++)
      arrows[4 + i] = resources.loadImage(84 + i);
    setProgress(55);
    // The five ports share one image. Each sprite gets its own offset from portSpritePositions and
    // goes into the new layer, and portSprite ends up holding the last one.
    int layer = addLayer();
    Image portImage = resources.loadImage(72);
    for (int i = 0; i < 5; i++) {
      portSprite = new AnimatedSprite(portImage, portImage.getWidth(), portImage.getHeight());
      portSprite.setOffset(portSpritePositions[i][0], portSpritePositions[i][1]);
      addToLayer(layer, portSprite);
    }
    setProgress(60);
    digitFont = resources.loadImage(52);
    setProgress(70);
    enemyPanel = resources.loadImage(69);
    setProgress(75);
    // The commands are created here once and later compared by identity and by label. Their
    // priorities fix their order in menuCommands.
    selectCommand = new Command("OK", Command.SCREEN, 1);
    backCommand = new Command(midlet.getString(12), Command.BACK, 20);
    setProgress(85);
    boardCommand = new Command(midlet.getString(234), Command.SCREEN, 0);
    captureCommand = new Command(midlet.getString(235), Command.SCREEN, 1);
    sinkCommand = new Command(midlet.getString(236), Command.SCREEN, 2);
    encounterCommands = new Command[3];
    encounterCommands[0] = boardCommand;
    encounterCommands[1] = captureCommand;
    encounterCommands[2] = sinkCommand;
    tradeCommand = new Command(midlet.getString(244), Command.SCREEN, 0);
    repairCommand = new Command(midlet.getString(245), Command.SCREEN, 1);
    quitCommand = new Command(midlet.getString(264), Command.SCREEN, 3);
    portCommands = new Command[3];
    portCommands[0] = tradeCommand;
    portCommands[1] = repairCommand;
    portCommands[2] = quitCommand;
    yesCommand = new Command(midlet.getString(227), Command.SCREEN, 5);
    noCommand = new Command(midlet.getString(228), Command.SCREEN, 5);
    okCommand = new Command(midlet.getString(272), Command.SCREEN, 5);
    cargoCommands = new Command[1];
    cargoCommands[0] = backCommand;
    helpCommand = new Command(midlet.getString(2), Command.SCREEN, 19);
    // String 262 holds the month names separated by ';', the last one without a trailing ';'. More
    // than eleven separators would overrun the 12-entry array.
    monthNames = new String[12];
    String names = midlet.getString(262);
    byte index = 0;
    while (names.indexOf(";") != -1) {
      monthNames[index] = names.substring(0, names.indexOf(";"));
      names = names.substring(names.indexOf(";") + 1);
      index++;
    }
    monthNames[index] = names;
    setProgress(100);
    loading = false;
    // Resetting to 0 leaves no progress bar on the screens that draw loadingPercent.
    setProgress(0);
  }

  /**
   * Returns the per-game counters and selections to their start values and empties the trails.
   * clearEnemy also writes the enemy trail row, so the trail arrays are created before it is
   * called.
   */
  public void resetLevel() {
    // The background map is built once and kept. It covers the screen with 16 × 13 tiles taken
    // from backgroundTiles.
    if (backgroundMap == null) {
      backgroundMap = new TileMap(6, 5, resources.loadImage(73), 16, 13, backgroundTiles, getWidth(),
          getScreenHeight());
    }
    trailX = new int[][] {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
    trailY = new int[][] {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
    trailHeading = new int[][] {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
    stopSounds();
    clearEnemy();
    crisisTurns = 0;
    colonyIndex = 0;
    selectedGood = 0;
    buildingGroup = 0;
    buildingRow = 0;
    buildingColumn = 0;
    turnTicks = 0;
    tick = 0;
    turn = 0;
    accumulatedTreasury = 0;
    rank = 0;
    selectedBuilding = 0;
    cargoSlot = 0;
    selectedMode = 0;
    growthStopped = false;
    captureShip = false;
    introShown = false;
  }

  /**
   * Writes the game as one ';'-separated string under the setting "sg". The first field is the
   * mode and the second the state to return to: 1 when sailing, 5 in the colony. Modes 1 and 2
   * then write the ship fields and one type/amount/price triple per cargo slot up to '|', followed
   * by one hostility per port. Mode 2 adds cannonSlot, stock values and price values. Mode 3
   * writes rank, colony index, turn, the other ports' prices and, after '|', the colony itself.
   */
  public void saveState() {
    String data = "" + mode + ";";
    if (mode == 1 || mode == 2) {
      data += "1;";
      data += playerShip.type + ";" + playerShip.x + ";" + playerShip.y + ";" + playerShip.heading + ";";
      data += playerShip.gold + ";" + playerShip.crew + ";" + playerShip.cannons + ";" + playerShip.health + ";";
      for (int i = 0; i < playerShip.cargoTypes.length; i++) {
        data += playerShip.cargoTypes[i] + ";" + playerShip.cargoAmounts[i] + ";" + playerShip.cargoPrices[i]
            + ";";
      }
      data += "|";
      for (int i = 0; i < ports.size(); i++) {
        data += ((Economy) ports.elementAt(i)).hostility + ";";
      }
    }
    if (mode == 2) {
      data += cannonSlot + ";";
      for (int i = 0; i < ports.size(); i++) {
        data += ((Economy) ports.elementAt(i)).stock[i] + ";";
      }
      for (int i = 0; i < ports.size(); i++) {
        data += ((Economy) ports.elementAt(i)).prices[i] + ";";
      }
    }
    if (mode == 3) {
      data += "5;";
      data += rank + ";" + colonyIndex + ";" + turn + ";";
      // Example: with colonyIndex 2, the prices of ports 0, 1, 3 and 4 are written. loadState
      // skips the same index when reading.
      for (int i = 0; i < ports.size(); i++) {
        if (i != colonyIndex) {
          data += ((Economy) ports.elementAt(i)).prices[i] + ";";
        }
      }
      data += "|" + colony.serialize();
    }
    midlet.putSetting("sg", data, true);
  }

  /**
   * Reads the number before the first ';'. Text without a ';', or with a non-number before it,
   * throws.
   */
  public int parseInt(String text) {
    return Integer.valueOf(text.substring(0, text.indexOf(";"))).intValue();
  }

  /**
   * Reads the fields in the order saveState wrote them. startMode runs first to rebuild the ports
   * and the ship with fresh random values, and the saved values then overwrite them. setState is
   * called once the saved fields are in place.
   */
  public void loadState(String data) {
    int savedMode = parseInt(data);
    startMode(savedMode);
    String rest = data.substring(data.indexOf(";") + 1);
    int savedState = parseInt(rest);
    rest = rest.substring(rest.indexOf(";") + 1);
    if (savedMode == 1 || savedMode == 2) {
      // Ship.setup gets everything before '|', starting with the ship type.
      playerShip.setup(rest.substring(0, rest.indexOf("|")));
      rest = rest.substring(rest.indexOf("|") + 1);
      for (int i = 0; i < ports.size(); i++) {
        ((Economy) ports.elementAt(i)).hostility = parseInt(rest);
        rest = rest.substring(rest.indexOf(";") + 1);
      }
      setState(savedState);
    }
    if (savedMode == 2) {
      cannonSlot = parseInt(rest);
      rest = rest.substring(rest.indexOf(";") + 1);
      for (int i = 0; i < ports.size(); i++) {
        ((Economy) ports.elementAt(i)).stock[i] = parseInt(rest);
        rest = rest.substring(rest.indexOf(";") + 1);
      }
      for (int i = 0; i < ports.size(); i++) {
        ((Economy) ports.elementAt(i)).prices[i] = parseInt(rest);
        rest = rest.substring(rest.indexOf(";") + 1);
      }
    }
    if (savedMode == 3) {
      rank = parseInt(rest);
      rest = rest.substring(rest.indexOf(";") + 1);
      colonyIndex = (byte) parseInt(rest);
      rest = rest.substring(rest.indexOf(";") + 1);
      turn = parseInt(rest);
      rest = rest.substring(rest.indexOf(";") + 1);
      // The colony is the port at the saved index, not the one startMode picked at random.
      colony = (Economy) ports.elementAt(colonyIndex);
      colony.initPlayerColony();
      for (int i = 0; i < ports.size(); i++) {
        if (i != colonyIndex) {
          ((Economy) ports.elementAt(i)).prices[i] = parseInt(rest);
          rest = rest.substring(rest.indexOf(";") + 1);
        }
      }
      // The colony's own data follows the '|' that ends the price list.
      colony.deserialize(rest.substring(rest.indexOf("|") + 1));
      setState(savedState);
      return;
    }
  }

  /**
   * Finds the cargo slot holding good 12, which carries the cannons, and limits the ship's cannons
   * to that amount and to the type's maximum. With several such slots the last one wins; with
   * none, cannonSlot is -1 and cannons keep their value.
   */
  public void updateCannonSlot() {
    cannonSlot = -1;
    for (int i = 0; i < playerShip.cargoTypes.length; i++) {
      if (playerShip.cargoTypes[i] == 12) {
        cannonSlot = i;
        playerShip.cannons = Math.min(maxCannons[playerShip.type], playerShip.cargoAmounts[i]);
      }
    }
    hudDirty = true;
  }

  /**
   * Frees the images of the mode being left and empties ports. startMode appends five ports, so
   * ports must be empty before it is called again.
   */
  public void releaseAssets() {
    if (mode == 3) {
      for (int i = 0; i < 14; i++) {
        buildingIcons[i] = null;
      }
      buildingIcons = null;
    } else {
      seaMap = null;
      shipImage = null;
      statusBar = null;
      windIndicator = null;
      trailSprite = null;
      cannonballSprite = null;
      shipSprite = null;
    }
    if (goodIcons != null) {
      for (int i = 0; i < 13; i++) {
        goodIcons[i] = null;
      }
      goodIcons = null;
    }
    ports.removeAllElements();
    System.gc();
  }

  /**
   * Builds the five ports, picks a starting port and sets up the mode. Modes 1 and 2 load the sea
   * map and create the player ship. Mode 3 loads the colony images, makes one port the player
   * colony with 13000 gold and creates the colony commands.
   */
  public void startMode(int mode) {
    this.mode = mode;
    for (int i = 0; i < 5; i++) {
      Economy port;
      // Port ids are 3 + index, giving ids 3..7. findNearbyPort returns these ids, and updateFrame
      // subtracts 3 to get the index back.
      ports.addElement(port = new Economy(this, portTiles[i][0], portTiles[i][1], 3 + i));
      port.treasury = 100 + TrialMidlet.unitRange(200);
      port.citizens = 50;
      port.portX = portDocks[i][0];
      port.portY = portDocks[i][1];
    }
    int startPort = TrialMidlet.unitRange(5);
    int shipType = 3;
    int flag = 1;
    int startX = ((Economy) ports.elementAt(startPort)).portX;
    int startY = ((Economy) ports.elementAt(startPort)).portY;
    colonyIndex = -1;
    // Mode 1 sails ship type 3 under flag 1, and mode 2 sails type 1 under flag 2.
    if (mode == 2) {
      shipType = 1;
      flag = 2;
      if (keepImages) {
        goodIcons = new Image[13];
        for (int i = 0; i < 13; i++) {
          goodIcons[i] = resources.loadImage(25 + i);
        }
      }
    } else if (mode == 3) {
      setProgress(0);
      buildingIcons = new Image[14];
      for (int i = 0; i < 14; i++) {
        buildingIcons[i] = resources.loadImage(38 + i);
        setProgress(i * 2);
      }
      goodIcons = new Image[13];
      for (int i = 0; i < 13; i++) {
        goodIcons[i] = resources.loadImage(25 + i);
        setProgress(30 + i * 3);
      }
      // The colony's flag equals the chosen port's id: flag 5 gives colonyIndex 2, the port
      // created with id 5.
      flag = 3 + TrialMidlet.unitRange(5);
      colonyIndex = (byte) (flag - 3);
      colony = (Economy) ports.elementAt(colonyIndex);
      colony.initPlayerColony();
      setProgress(80);
      // Only the ports other than the colony get random sales.
      for (int i = 0; i < ports.size(); i++) {
        if (ports.elementAt(i) != colony) {
          ((Economy) ports.elementAt(i)).randomizeSales();
        }
      }
      startX = colony.portX;
      startY = colony.portY;
      accumulatedTreasury = 13000;
      colony.treasury = 13000;
      colony.stock[0] = 100;
      colony.stock[1] = 100;
      buildCommand = new Command(midlet.getString(223), Command.SCREEN, 0);
      demolishCommand = new Command(midlet.getString(224), Command.SCREEN, 1);
      goodsCommand = new Command(midlet.getString(220), Command.SCREEN, 0);
      buildingsCommand = new Command(midlet.getString(221), Command.SCREEN, 1);
      stopGrowthCommand = new Command(midlet.getString(281), Command.SCREEN, 2);
      allowGrowthCommand = new Command(midlet.getString(282), Command.SCREEN, 2);
      setProgress(90);
      colonyCommands = new Command[4];
      colonyCommands[0] = goodsCommand;
      colonyCommands[1] = buildingsCommand;
      colonyCommands[2] = stopGrowthCommand;
      colonyCommands[3] = quitCommand;
      buildCommands = new Command[3];
      buildCommands[0] = buildCommand;
      buildCommands[1] = demolishCommand;
      buildCommands[2] = backCommand;
      goodsCommands = new Command[1];
      goodsCommands[0] = backCommand;
      setProgress(100);
    }
    if (mode != 3) {
      try {
        // The sea map is two size bytes followed by 450 tile bytes, which the minimap draws 30 per
        // row. Tile value 13 becomes 0 before the map is built, so isFreeTile, which rejects
        // 1..12, treats it as open.
        mapData = new byte[450];
        DataInputStream stream = new DataInputStream(TrialMidlet.openResourceStream(254));
        byte columns = (byte) stream.read();
        byte rows = (byte) stream.read();
        stream.read(mapData);
        stream.close();
        setProgress(20);
        for (int i = 0; i < mapData.length; i++) {
          if (mapData[i] == 13)
            mapData[i] = 0;
        }
        seaMap = new TileMap(columns, rows, resources.loadImage(54), 16, 16, mapData, getWidth(),
            getScreenHeight());
        setProgress(40);
      } catch (Exception e) {
      }
      statusBar = resources.loadImage(55);
      setProgress(55);
      // Ship coordinates are in 64ths of a pixel, so the dock (80, 48) becomes (5120, 3072).
      playerShip = new Ship(this, startX * 64, startY * 64, 500, shipType, 30 + (mode == 1 ? 60 : 45),
          105 + (mode == 1 ? 75 : 60), 0, flag);
      // The ship starts with half its maximum cannons, counted in cargo slot 0, and three quarters
      // of its maximum crew. Type 3 gets 6 cannons and 36 crew; type 1 gets 8 and 51.
      playerShip.cannons = maxCannons[playerShip.type] / 2;
      playerShip.cargoAmounts[0] = playerShip.cannons;
      cannonSlot = 0;
      playerShip.crew = maxCrew[playerShip.type] * 3 / 4;
      cannonballSprite = new AnimatedSprite(resources.loadImage(65), cannonballSize[0], cannonballSize[1]);
      setProgress(65);
      trailSprite = new AnimatedSprite(resources.loadImage(71), trailSize[0], trailSize[1]);
      setProgress(80);
      windIndicator = new AnimatedSprite(resources.loadImage(53), windSize[0], windSize[1]);
      if (keepImages) {
        setProgress(90);
        shipImage = resources.loadImage(58);
        shipSprite = new AnimatedSprite(shipImage, 30, 28);
      }
      setProgress(100);
    }
    loadingPercent = 0;
  }

  /**
   * In the colony, the score is the average treasury per turn, never below 0: after 3 turns with
   * 52000 summed it is 13000. Otherwise the score is the ship's gold.
   */
  public int getScore() {
    if (mode == 3)
      return Math.max(0, accumulatedTreasury / (turn + 1));
    return playerShip.gold;
  }

  /**
   * A buildingRow of -1, which means the group label has focus, shows the name from row 0.
   */
  public void showBuildingName(int column) {
    labels[1].setText(midlet.getString(247 + buildingRows[buildingGroup][Math.max(0, buildingRow)][column]),
        16744448);
  }

  /**
   * Fills the goods screen for one good. The price slider spans at least 70% to 130% of the
   * average price over all ports, widened to include the current price: an average of 50 and a
   * price of 80 give 35..80. The stock picture shows stock as a percentage of priceCap.
   */
  public void showGoodInfo(int good) {
    options[0].selected = colony.tradeModes[good] == 2;
    options[1].selected = colony.tradeModes[good] == 1;
    sliders[0].mini = Math.min(colony.prices[good], averagePrice(good) * 70 / 100);
    sliders[0].maxi = Math.max(colony.prices[good], averagePrice(good) * 130 / 100);
    sliders[0].setValue(colony.prices[good]);
    sliders[1].setValue(colony.capacityPercent[good]);
    pictures[0].icon = goodIcons[good];
    pictures[0].level = colony.stock[good] * 100 / colony.priceCap;
    labels[0].setText(midlet.getString(207 + good), 16744448);
  }

  /**
   * Replaces the help alert with a new one holding text. updateFrame shows it once alertPending is
   * set.
   */
  public void showAlert(String text) {
    infoAlert = new Alert(midlet.getString(2));
    infoAlert.setString(text);
  }

  /**
   * Swaps the port commands for the encounter commands. Mode 1 cannot board and mode 2 cannot
   * capture.
   */
  public void showEncounterCommands() {
    setCommands(portCommands, false);
    setCommands(encounterCommands, true);
    infoAlert.setString(midlet.getString(278) + midlet.getString(293));
    nearbyPort = null;
    if (mode == 1) {
      hideMenuCommand(boardCommand);
    } else if (mode == 2) {
      hideMenuCommand(captureCommand);
    }
  }

  /**
   * Advances one frame while the canvas is on screen. A pending exit, alert or game over is
   * handled first and ends the frame. Then a requested state change is applied, the right soft key
   * may open the command list, the current state reads its input, and in the colony the turn clock
   * runs.
   */
  public void updateFrame(long elapsed) {
    // While anything other than this canvas is shown, such as the command list, a message form or
    // the alert, nothing advances, not even the colony clock.
    if (midlet.display.getCurrent() != this)
      return;
    if (exitRequested) {
      exitRequested = false;
      combatStarted = false;
      app.showScreen(0);
      return;
    }
    if (alertPending) {
      alertPending = false;
      midlet.display.setCurrent(infoAlert);
      return;
    }
    tick++;
    // setState(13) zeros tick, so on the second frame after it the loop stops and the midlet's
    // screen 0 is shown.
    if (state == 13 && tick > 1) {
      stopThread();
      app.showScreen(0);
      return;
    }
    // The game-over screen ends by itself after 80 frames, about 10 s at 8 fps, unless fire ends
    // it sooner.
    if (state == 10 && tick > 80)
      gameOver = true;
    // Ending a game frees the assets, empties every port's items and hands mode - 1 and the score
    // to finishGame. Any exception there is swallowed and the frame just ends.
    if (gameOver) {
      releaseAssets();
      gameOver = false;
      stopSounds();
      int i = 0;
      try {
        for (; i < ports.size(); i++) {
          ((Economy) ports.elementAt(i)).items.removeAllElements();
        }
        ports.removeAllElements();
        app.finishGame(mode - 1, getScore());
        return;
      } catch (Exception e) {
      }
      return;
    }
    // A request made through nextState by input or command handling is applied here, at the start
    // of a frame on the loop thread, where setState rebuilds the widgets.
    if (nextState != state) {
      setState(nextState);
      nextState = state;
    }
    long keys = getKeyState();
    // The right soft key opens the menu whenever it holds commands. Input is cleared so the key
    // does not act again after the menu closes.
    if ((keys & 0x8000L) > 0L && menuCommands.size() > 0) {
      pressedKeys = 0L;
      keyState = 0L;
      showCommandList();
      return;
    }
    if (state == 12) {
      // Key 0 alone (pressedKeys exactly 1) goes back to sailing; pressing it together with
      // another key does nothing.
      if (pressedKeys == 1L) {
        nextState = 1;
        pressedKeys = 0L;
        return;
      }
    } else if (state == 8) {
      // On the mode menu, right and left cycle the three modes with wraparound and update the
      // title and hint labels. Fire starts the chosen mode, which goes to sailing for modes 1 and
      // 2 and to the colony for mode 3.
      if ((pressedKeys & 0x40L) > 0L) {
        selectedMode++;
        if (selectedMode == modeMenuPositions.length)
          selectedMode = 0;
        String hint = "(";
        if (selectedMode == 0)
          hint = hint + midlet.getString(294) + ")";
        else if (selectedMode == 1)
          hint = hint + midlet.getString(294) + "/" + midlet.getString(295) + ")";
        else
          hint = hint + midlet.getString(295) + ")";
        labels[1].setText(midlet.getString(231 + selectedMode), 16744448);
        labels[2].setText(hint, 16744448);
        pressedKeys = 0L;
      } else if ((pressedKeys & 0x10L) > 0L) {
        selectedMode--;
        if (selectedMode < 0)
          selectedMode = modeMenuPositions.length - 1;
        String hint = "(";
        if (selectedMode == 0)
          hint = hint + midlet.getString(294) + ")";
        else if (selectedMode == 1)
          hint = hint + midlet.getString(294) + "/" + midlet.getString(295) + ")";
        else
          hint = hint + midlet.getString(295) + ")";
        labels[1].setText(midlet.getString(231 + selectedMode), 16744448);
        labels[2].setText(hint, 16744448);
        pressedKeys = 0L;
      } else if ((pressedKeys & 0x20L) > 0L) {
        // selectedMode 0..2 maps to mode 1..3.
        mode = 1 + selectedMode;
        startMode(mode);
        if (mode == 1)
          nextState = 1;
        else if (mode == 2)
          nextState = 1;
        else if (mode == 3)
          nextState = 5;
      }
    } else if (state == 7) {
      if ((pressedKeys & 0x10L) > 0L) {
        // On the building grid, a buildingRow of -1 means the group label has focus, and left and
        // right then change the group, wrapping over tierCount groups. Otherwise they move the
        // column within the row, wrapping at its ends.
        if (buildingRow != -1) {
          if (buildingColumn == 0)
            buildingColumn = (byte) (buildingRows[buildingGroup][buildingRow].length - 1);
          else
            buildingColumn--;
          showBuildingName(buildingColumn);
        } else {
          if (buildingGroup == 0)
            buildingGroup = (byte) (colony.tierCount - 1);
          else
            buildingGroup--;
          labels[0].setText(midlet.getString(207 + Economy.buildingGoods[buildingGroup]), 16777215);
          buildingColumn = 0;
          showBuildingName(0);
        }
        pressedKeys = 0L;
      } else if ((pressedKeys & 0x40L) > 0L) {
        if (buildingRow != -1) {
          if (buildingColumn == buildingRows[buildingGroup][buildingRow].length - 1)
            buildingColumn = 0;
          else
            buildingColumn++;
          showBuildingName(buildingColumn);
        } else {
          if (buildingGroup == colony.tierCount - 1)
            buildingGroup = 0;
          else
            buildingGroup++;
          labels[0].setText(midlet.getString(207 + Economy.buildingGoods[buildingGroup]), 16777215);
          buildingColumn = 0;
          showBuildingName(0);
        }
        pressedKeys = 0L;
      } else if ((pressedKeys & 4L) > 0L) {
        // Up from row 0 moves focus to the group label and hides build and demolish. Up from the
        // label wraps to the last row and shows them again. rowCount comes from paintFrame, which
        // limits group 0 to one row while peak citizens are below 150.
        if (buildingRow == 0) {
          buildingRow = -1;
          focusWidget = labels[0];
          focusWidget.focused = true;
          hideMenuCommand(buildCommand);
          hideMenuCommand(demolishCommand);
        } else if (buildingRow == -1) {
          buildingRow = (byte) (rowCount - 1);
          focusWidget = null;
          labels[0].focused = false;
          showMenuCommand(buildCommand);
          showMenuCommand(demolishCommand);
        } else {
          buildingRow--;
        }
        if (buildingRow != -1) {
          buildingColumn = 0;
          showBuildingName(0);
        }
        pressedKeys = 0L;
      } else if ((pressedKeys & 0x100L) > 0L) {
        // Down mirrors up: past the last row focus goes to the label, and from the label it goes
        // to row 0.
        if (buildingRow == rowCount - 1) {
          buildingRow = -1;
          hideMenuCommand(buildCommand);
          hideMenuCommand(demolishCommand);
          focusWidget = labels[0];
          focusWidget.focused = true;
        } else if (buildingRow == -1) {
          showMenuCommand(buildCommand);
          showMenuCommand(demolishCommand);
          focusWidget = null;
          labels[0].focused = false;
          buildingRow = 0;
        } else {
          buildingRow++;
        }
        if (buildingRow != -1) {
          buildingColumn = 0;
          showBuildingName(0);
        }
        pressedKeys = 0L;
      }
    } else if (state == 1) {
      // Key 0 alone opens the map.
      if (pressedKeys == 1L) {
        nextState = 12;
        pressedKeys = 0L;
        return;
      }
      if (playerShip != null) {
        // A new enemy can appear only when none is present, on frames where tick % 15 == 5, and
        // then only by a random draw.
        if (enemyShip == null && tick % 15 == 5 && TrialMidlet.unitRange(20) < 5) {
          spawnEnemy();
          enemySpawnTick = tick;
          hudDirty = true;
        }
        if (enemyShip != null && enemyShip.turningTo != -2 && enemyShip.flag != 0)
          enemyShip.think(playerShip);
        // Steering reads the held keys. Key 4 (or left) adds 32, an eighth of a turn, and key 6
        // (or right) takes 32 away with wraparound, so heading 16 becomes 240. Keys 9 and 7 fire
        // with arguments 5 and 2. Only one of these actions happens per frame.
        if ((keys & 0x10L) > 0L) {
          playerShip.heading = (playerShip.heading + 32) % 256;
        } else if ((keys & 0x40L) > 0L) {
          playerShip.heading -= 32;
          if (playerShip.heading < 0)
            playerShip.heading += 256;
        } else if ((keys & 0x200L) > 0L) {
          playerShip.launchMissile(5);
        } else if ((keys & 0x80L) > 0L) {
          playerShip.launchMissile(2);
        }
        // Every third frame the trail slots shift toward slot 0, dropping the oldest. Slot 4 is
        // rewritten on every frame below.
        if (tick % 3 == 0) {
          for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
              trailX[i][j] = trailX[i][j + 1];
              trailY[i][j] = trailY[i][j + 1];
              trailHeading[i][j] = trailHeading[i][j + 1];
            }
          }
        }
        // Moves the ship with the wind. The enemy, which may be null, is passed along.
        playerShip.moveToward(windDirection, windStrength, enemyShip);
        int portId = findNearbyPort(playerShip.x / 64 / 16, playerShip.y / 64 / 16);
        // Port commands are added when the menu holds a single command (help) and the ship is near
        // a port, unless an enemy whose flag is 0 is present; in mode 1, trading stays hidden.
        // Leaving the port removes them. If such an enemy is still there and nearbyPort was set,
        // the encounter commands are offered instead.
        if (menuCommands.size() == 1 && portId != 0 && (enemyShip == null || enemyShip.flag != 0)) {
          setCommands(portCommands, true);
          nearbyPort = (Economy) ports.elementAt(portId - 3);
          if (mode == 1) {
            hideMenuCommand(tradeCommand);
          }
        } else if (portId == 0 && menuCommands.size() > 0) {
          setCommands(portCommands, false);
          if (enemyShip != null && enemyShip.flag == 0 && nearbyPort != null) {
            setCommands(encounterCommands, true);
            showAlert(midlet.getString(278) + midlet.getString(293));
            if (mode == 1) {
              hideMenuCommand(boardCommand);
            } else if (mode == 2) {
              hideMenuCommand(captureCommand);
            }
          }
          nearbyPort = null;
        }
        trailX[0][4] = playerShip.x / 64;
        trailY[0][4] = playerShip.y / 64;
        trailHeading[0][4] = playerShip.heading;
        if (enemyShip != null && enemyShip.flag != 0) {
          enemyShip.moveToward(windDirection, windStrength, playerShip);
          trailX[1][4] = enemyShip.x / 64;
          trailY[1][4] = enemyShip.y / 64;
          trailHeading[1][4] = enemyShip.heading;
        } else {
          trailX[1][4] = -1;
          trailY[1][4] = -1;
          trailHeading[1][4] = -1;
        }
        // About 5% of frames pick a new wind strength. About 6% turn the wind by -6 plus a random
        // amount, with the result wrapped back into 0..255.
        if (TrialMidlet.unitRange(100) < 5)
          windStrength = TrialMidlet.unitRange(3);
        if (TrialMidlet.unitRange(100) < 6) {
          windDirection += -6 + TrialMidlet.unitRange(12);
          if (windDirection < 0)
            windDirection += 256;
          else
            windDirection %= 256;
        }
        // Adding 16 before dividing by 32 rounds to the nearest of 8 frames: 250 becomes (250 +
        // 16) % 256 = 10, frame 0, and 100 becomes 116, frame 3.
        int windFrame = (windDirection + 16) % 256;
        windIndicator.setFrame(windFrame / 32);
      }
      // Missiles update even without an enemy; the player's missile reports whether it hit the
      // enemy.
      boolean enemyHit = playerShip.updateMissile(enemyShip);
      if (enemyShip != null) {
        // Cannons lost to an enemy hit come out of the cannon cargo slot, and cannons are then
        // refilled from that slot up to the type's maximum. Example on type 1: 8 cannons drop to 6
        // and the slot from 20 to 18, then cannons become min(max(6, 18), 16) = 16. Without a
        // cannon slot the ship has no cannons.
        int cannonsBefore = playerShip.cannons;
        boolean playerHit = enemyShip.updateMissile(playerShip);
        if (cannonSlot != -1) {
          playerShip.cargoAmounts[cannonSlot] -= cannonsBefore - playerShip.cannons;
          playerShip.cannons = Math.min(Math.max(playerShip.cannons, playerShip.cargoAmounts[cannonSlot]),
              maxCannons[playerShip.type]);
        } else {
          playerShip.cannons = 0;
        }
        if (playerHit) {
          vibrate(80L);
          hudDirty = true;
          markHostile(playerShip);
          // The game ends once the player ship's flag has dropped to 0.
          if (playerShip.flag == 0) {
            nextState = 10;
            return;
          }
        }
        if (enemyHit) {
          markHostile(enemyShip);
          hudDirty = true;
        }
        // An enemy farther than 8320 units (130 pixels) away is dropped. If its flag is 0, its
        // encounter commands go with it.
        if (Ship.distance(playerShip.x, playerShip.y, enemyShip.x, enemyShip.y) > 8320) {
          if (enemyShip.flag == 0) {
            setCommands(encounterCommands, false);
          }
          clearEnemy();
          enemySpawnTick = 0;
        }
      }
    } else if (state == 11) {
      // Fire on the loot screen: in mode 1 the ship sails on and the game is saved, while other
      // modes continue to the cargo screen to take goods.
      if ((keys & 0x20L) > 0L) {
        if (mode != 1) {
          nextState = 3;
        } else {
          hudDirty = true;
          nextState = 1;
          clearEnemy();
          saveState();
        }
      }
    } else if (state == 10) {
      if ((keys & 0x20L) > 0L) {
        gameOver = true;
      }
    } else if (state == 6) {
      if ((keys & 0x20L) > 0L) {
        nextState = 5;
      }
    } else if (state == 2) {
      // While the picture has focus, left and right change the good, wrapping over goods
      // 0..colony.multiplier.
      if (focusWidget instanceof PictureBox) {
        if ((pressedKeys & 0x10L) > 0L) {
          if (selectedGood == 0)
            selectedGood = (byte) colony.multiplier;
          else
            selectedGood--;
          showGoodInfo(selectedGood);
          pressedKeys = 0L;
        } else if ((pressedKeys & 0x40L) > 0L) {
          if (selectedGood == (byte) colony.multiplier)
            selectedGood = 0;
          else
            selectedGood++;
          showGoodInfo(selectedGood);
          pressedKeys = 0L;
        }
      }
    } else if (state == 5 && focusWidget != null) {
      // On the colony screen, left and right cycle the production line shown, over tierCount
      // entries.
      if ((pressedKeys & 0x10L) > 0L) {
        if (selectedBuilding == 0)
          selectedBuilding = colony.tierCount - 1;
        else
          selectedBuilding--;
        labels[4].setText(midlet.getString(207 + Economy.buildingGoods[selectedBuilding]), 16744448);
        pressedKeys = 0L;
      } else if ((pressedKeys & 0x40L) > 0L) {
        if (selectedBuilding == colony.tierCount - 1)
          selectedBuilding = 0;
        else
          selectedBuilding++;
        labels[4].setText(midlet.getString(207 + Economy.buildingGoods[selectedBuilding]), 16744448);
        pressedKeys = 0L;
      }
    }
    // setState pauses every screen except the colony screen, so turns only pass there. Every 45
    // unpaused frames, about 5.6 s at 125 ms per frame, call nextTurn and add the treasury to the
    // score total.
    if (!paused && mode == 3 && state == 5) {
      turnTicks++;
      if (turnTicks % 45 == 0) {
        nextTurn();
        accumulatedTreasury += colony.treasury;
      }
    }
  }

  /**
   * Advances one month for every port; trading at sea also calls it. It may roll a random loss
   * event, updates the colony labels, checks for colony crisis, defeat and promotion, reports the
   * event and saves.
   */
  public void nextTurn() {
    turn++;
    int eventText = 0;
    int loss = 0;
    // A 3% event costs at sea a random part of 5% of the crew, and in the colony a random part of
    // 20% of the citizens, at least 1 either way.
    if (state == 1 && TrialMidlet.unitRange(100) < 3) {
      eventText = 271;
      loss = Math.max(TrialMidlet.unitRange(playerShip.crew * 5 / 100), 1);
      playerShip.crew -= loss;
    } else if (state == 5 && TrialMidlet.unitRange(100) < 3) {
      eventText = 270;
      loss = Math.max(TrialMidlet.unitRange(colony.citizens * 20 / 100), 1);
      colony.citizens -= loss;
    }
    for (int i = 0; i < ports.size(); i++) {
      ((Economy) ports.elementAt(i)).advanceTurn(ports.elementAt(i) == colony, true, turn, growthStopped);
    }
    if (state == 5) {
      labels[0].setText(monthNames[turn % 12] + " " + (startYear + turn / 12), 16777215);
      labels[3].setText(colony.treasury + " " + midlet.getString(237),
          colony.treasury > 0 ? 16776960 : 16711680);
      labels[2].setText(colony.citizens + " " + midlet.getString(261), 16777215);
    }
    if (mode == 3) {
      // A turn is in crisis when the treasury and the profit are both negative or the average load
      // is under 20. Seven crisis turns in a row, or no citizens left, end the game.
      if (colony.treasury < 0 && colony.profit < 0 || colony.averageLoad < 20)
        crisisTurns++;
      else
        crisisTurns = 0;
      if (crisisTurns > 6 || colony.citizens == 0)
        nextState = 10;
      // Reaching the next citizen step raises rank by one, at most once per turn and only on the
      // colony screen, and shows the promotion screen.
      if (rank < Economy.citizenSteps.length - 1 && state == 5
          && colony.citizens >= Economy.citizenSteps[rank]) {
        rank++;
        nextState = 6;
      }
    }
    if (eventText != 0) {
      // At sea, a hostile player ship gets no message, and this return also skips saveState for
      // that turn.
      if (mode != 3 && playerShip.hostile)
        return;
      String text = midlet.getString(eventText);
      // The string's first '|' is replaced by the loss: the part before it, then the number, then
      // the rest.
      String message = text.substring(0, text.indexOf("|")) + loss + text.substring(text.indexOf("|") + 1);
      showMessage(midlet.getString(269), message, 1, 5);
    }
    saveState();
  }

  /**
   * Turns the angle between vectors a and b into a step count: the dot product over the product of
   * the lengths, scaled to ±127, is looked up in arcSineTable. Both lengths must be nonzero.
   * Example: b pointing the same way as a gives cosine 127 and index 254.
   */
  public int computeAngle(int ax, int ay, int bx, int by, int lengthA, int lengthB) {
    int cosine = (ax * bx + ay * by) * 127 / (lengthA * lengthB);
    return arcSineTable[(cosine + 127) % 256];
  }

  /**
   * Removes the enemy and its trail, stops sounds and resets combatStarted. The trail arrays must
   * already exist; resetLevel creates them.
   */
  public void clearEnemy() {
    enemyShip = null;
    for (int i = 0; i < 5; i++) {
      trailX[1][i] = -1;
      trailY[1][i] = -1;
      trailHeading[1][i] = -1;
    }
    hudDirty = true;
    stopSounds();
    combatStarted = false;
  }

  /**
   * Picks a spot 115 pixels from the player in a random direction, retrying until isFreeTile
   * accepts it. sineTable values are used as scaled to ±127; angle + 64 is a quarter turn further
   * on.
   */
  public void spawnEnemy() {
    int radius = 115;
    int spawnX = 0;
    int spawnY = 0;
    for (boolean valid = false; !valid; valid = isFreeTile(spawnX / tileSize[0], spawnY / tileSize[1],
        playerShip)) {
      int angle = TrialMidlet.unitRange(256);
      // Positions here are in pixels; they are scaled back to 64ths when the ship is built.
      spawnX = playerShip.x / 64 + sineTable[(angle + 64) % 256] * radius / 127;
      spawnY = playerShip.y / 64 - sineTable[angle] * radius / 127;
    }
    int type = TrialMidlet.unitRange(6);
    int flag = 1 + TrialMidlet.unitRange(7);
    if (mode == 3) {
      for (; flag == colony.id; flag = 1 + TrialMidlet.unitRange(7)) {
      }
    }
    // Gold is a draw from unitRange(5000), times 15/10 in mode 1 and 10/10 otherwise. Crew is the
    // type's maximum times 50 plus a random percentage.
    enemyShip = new Ship(this, spawnX * 64, spawnY * 64,
        TrialMidlet.unitRange(5000) * (mode == 1 ? 15 : 10) / 10, type, 50, 80,
        maxCrew[type] * (50 + TrialMidlet.unitRange(51)) / 100, 1 + TrialMidlet.unitRange(7));
    enemyShip.cannons = maxCannons[type] * (30 + TrialMidlet.unitRange(70)) / 100;
    // 1 + unitRange(4) distinct goods, never good 12, each with 1 plus a draw from the type's
    // capacity divided by the number of goods. Type 2 with 3 goods draws from 480 / 3 = 160.
    int cargoCount = 1 + TrialMidlet.unitRange(4);
    for (int slot = 0; slot < cargoCount; slot++) {
      boolean unique = false;
      int good = -1;
      while (!unique) {
        unique = true;
        good = TrialMidlet.unitRange(12);
        if (good == 12) {
          unique = false;
          continue;
        }
        for (int i = 0; i < slot; i++) {
          if (enemyShip.cargoTypes[i] == good)
            unique = false;
        }
      }
      enemyShip.cargoTypes[slot] = good;
      enemyShip.cargoAmounts[slot] = 1 + TrialMidlet.unitRange(cargoCapacity[enemyShip.type] / cargoCount);
    }
    int dx = playerShip.x - enemyShip.x;
    int dy = playerShip.y - enemyShip.y;
    // Heading toward the player: computeAngle gives 0..127 from the x part, and when the player
    // lies below (dy > 0) the heading is mirrored to 256 - heading.
    int heading = computeAngle(1, 0, dx, dy, 1,
        Ship.distance(enemyShip.x, enemyShip.y, playerShip.x, playerShip.y));
    if (dy > 0)
      heading = 256 - heading;
    enemyShip.heading = heading;
    // Flag 1 ships are hostile at once and carry twice the gold. Mode 2 then divides the gold by
    // 10. A ship flying a port's flag turns hostile with a chance set by that port's hostility.
    if (enemyShip.flag == 1) {
      markHostile(enemyShip);
      enemyShip.gold *= 2;
    }
    if (mode == 2) {
      enemyShip.gold /= 10;
    }
    for (int portIndex = 0; portIndex < ports.size(); portIndex++) {
      if (((Economy) ports.elementAt(portIndex)).id == enemyShip.flag
          && TrialMidlet.unitRange(20) < ((Economy) ports.elementAt(portIndex)).hostility)
        markHostile(enemyShip);
    }
  }

  /**
   * Tells whether a ship may be placed at a map tile. Coordinates are clamped into the map for the
   * lookup. Tiles 1..12 are blocked, and so are the outermost ring of map tiles and the tile the
   * given ship is on. Any lookup error counts as blocked.
   */
  public boolean isFreeTile(int column, int row, Ship ship) {
    try {
      byte[][] offsets = {{0, 0}};
      for (int i = 0; i < offsets.length; i++) {
        if (seaMap.tileAt(Math.max(0, Math.min(column + offsets[i][0], seaMap.getMapColumns() - 1)),
            Math.max(0, Math.min(row + offsets[i][1], seaMap.getMapRows() - 1))) < 13
            && seaMap.tileAt(Math.max(0, Math.min(column + offsets[i][0], seaMap.getMapColumns() - 1)),
            Math.max(0, Math.min(row + offsets[i][1], seaMap.getMapRows() - 1))) > 0
            || column + offsets[i][0] < 1 || column + offsets[i][0] >= seaMap.getMapColumns() - 1
            || row + offsets[i][1] < 1 || row + offsets[i][1] >= seaMap.getMapRows() - 1)
          return false;
      }
      // ship may be null, which skips this check.
      if (ship != null && column == ship.x / 64 / 16 && row == ship.y / 64 / 16)
        return false;
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the id of the first port whose sprite point, offset by (15, 23), lies within 40 pixels
   * of the player ship. It returns 0 when none does or when the ports or ship are not ready. The
   * port order must match portSpritePositions.
   */
  public int findNearbyPort(int column, int row) {
    try {
      for (int i = 0; i < ports.size(); i++) {
        if (Ship.distance(portSpritePositions[i][0] + 15, portSpritePositions[i][1] + 23, playerShip.x / 64,
            playerShip.y / 64) < 40)
          return ((Economy) ports.elementAt(i)).id;
      }
      return 0;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Draws text with the small bitmap font. Each character is a 4-pixel cell, cut out of a strip
   * image by moving the image left and clipping to the cell. Text is lowercased first, so charset
   * only needs lower-case glyphs. The colour picks the strip: 16777215 uses strip 0, 16776960
   * strip 2, 16744448 strip 1 and any other strip 3. The caller's clip is restored at the end.
   */
  public void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
    String lower = text.toLowerCase();
    int fontIndex = 0;
    if (color != 16777215) {
      if (color == 16776960)
        fontIndex = 2;
      else if (color == 16744448)
        fontIndex = 1;
      else
        fontIndex = 3;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // With HCENTER, the start moves left 2 pixels per character, half the 4-pixel advance.
    int cursor = x - ((anchor & Graphics.HCENTER) > 0 ? lower.length() * 2 : 0);
    for (int i = 0; i < lower.length(); i++) {
      // The cell never reaches left of the caller's clip or past its right edge.
      g.setClip(Math.max(clipX, cursor), y, Math.max(0, Math.min(4, clipX + clipWidth - cursor)),
          smallFont[fontIndex].getHeight());
      g.drawImage(smallFont[fontIndex], cursor - charset.indexOf(lower.substring(i, i + 1)) * 4, y, 20);
      cursor += 4;
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draws the status bar with the player's cannons (two digits) and crew (three digits). With an
   * enemy present, the enemy's numbers go on red boxes at fixed positions.
   */
  public void drawHud(Graphics g) {
    g.drawImage(statusBar, 0, getScreenHeight() - statusBar.getHeight(), 20);
    int top = getScreenHeight() - statusBar.getHeight();
    drawNumber(g, playerShip.cannons, 29, top + 2, 10);
    drawNumber(g, playerShip.crew, 62, top + 2, 100);
    if (enemyShip != null) {
      g.setClip(0, 0, getWidth(), getScreenHeight());
      g.setColor(16711680);
      g.fillRect(77, top + 1, 15, 7);
      g.fillRect(39, top + 1, 9, 7);
      drawNumber(g, enemyShip.cannons, 40, top + 2, 10);
      drawNumber(g, enemyShip.crew, 79, top + 2, 100);
    }
  }

  /**
   * Draws value one digit per place, from divisor down to 1, so divisor 100 shows three digits and
   * 42 shows as 042. Each digit is a 3 × 5 window onto a vertical strip shifted up by digit × 5.
   * The clip is left on the last digit cell, so callers reset it afterwards.
   */
  public void drawNumber(Graphics g, int value, int x, int y, int divisor) {
    for (; divisor > 0; divisor /= 10) {
      g.setClip(x, y, 3, 5);
      int digit = value / divisor;
      g.drawImage(digitFont, x, y - digit * 5, 20);
      x += 4;
      value %= divisor;
    }
  }

  /**
   * Updates the cargo screen for cargoSlot. The price label only shows with a port nearby and a
   * good in the slot, and only then do slider moves cost or pay gold. The slider's maximum is the
   * current amount plus what still fits and is available: capacity 160, load 100, 30 in the slot
   * and 80 available give 30 + min(60, 80) = 90. It never falls below the current amount or 1.
   */
  public void refreshCargoInfo() {
    pictures[0].icon = playerShip.cargoTypes[cargoSlot] != -1 ? goodIcons[playerShip.cargoTypes[cargoSlot]]
        : null;
    labels[0].setText(playerShip.cargoTypes[cargoSlot] != -1
        ? midlet.getString(207 + playerShip.cargoTypes[cargoSlot]) : "--", 16777215);
    if (nearbyPort != null && playerShip.cargoTypes[cargoSlot] != -1) {
      labels[1].enabled = true;
      labels[1].setText(midlet.getString(205) + " " + nearbyPort.prices[playerShip.cargoTypes[cargoSlot]],
          16776960);
    } else {
      labels[1].enabled = false;
    }
    sliders[0].enabled = playerShip.cargoTypes[cargoSlot] != -1;
    sliders[0].maxi = Math.max(playerShip.cargoAmounts[cargoSlot], Math.max(1,
        playerShip.cargoAmounts[cargoSlot] + Math.min(cargoCapacity[playerShip.type] - playerShip.getCargoLoad(),
        available[cargoSlot])));
    sliders[0].setValue(playerShip.cargoAmounts[cargoSlot]);
  }

  public void drawBackground(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getScreenHeight());
    if (backgroundMap != null) {
      backgroundMap.paintAt(g, 0, 0);
    }
  }

  /**
   * Draws the current state's screen, then its widgets and the menu indicator. Nothing is drawn
   * while another Displayable is current, and after skipPaint is set one paint is skipped, such as
   * the one before an alert appears.
   */
  public void paintFrame(Graphics g) {
    if (midlet.display.getCurrent() != this)
      return;
    if (skipPaint) {
      skipPaint = false;
      return;
    }
    g.setClip(0, 0, getWidth(), getScreenHeight());
    switch (state) {
      case 1: {
        // The camera centres on the ship but stays inside the 480 × 240 pixel sea, so on a
        // 96-pixel-wide screen cameraX runs from 0 to 384.
        cameraX = Math.min(480 - getWidth(), Math.max(0, playerShip.x / 64 - getWidth() / 2));
        cameraY = Math.min(240 - getScreenHeight(), Math.max(0, playerShip.y / 64 - getScreenHeight() / 2));
        g.setColor(1329836);
        g.fillRect(0, 0, getWidth(), getScreenHeight());
        seaMap.setOrigin(-cameraX, -cameraY);
        seaMap.paint(g);
        paintLayer(portLayer, g, -cameraX, -cameraY);
        for (int i = 0; i < ports.size(); i++) {
          Economy port = (Economy) ports.elementAt(i);
          flagSprite.setFrame(port.id);
          // the port in reach blinks
          if (tick % 6 >= 3 || nearbyPort == null || port.id != nearbyPort.id) {
            flagSprite.draw(g, portSpritePositions[i][0] - cameraX, portSpritePositions[i][1] - cameraY);
          }
        }
        for (int i = 0; i < 2; i++) {
          for (int j = 0; j < 5; j++) {
            if (trailX[i][j] != -1) {
              // Trail frames use the same rounding as the wind: heading + 16, divided by 32.
              trailSprite.setFrame((trailHeading[i][j] + 16) % 256 / 32);
              trailSprite.draw(g, trailX[i][j] - cameraX - 8, trailY[i][j] - cameraY - 5);
            }
          }
        }
        Vector entities = new Vector();
        entities.addElement(playerShip);
        if (enemyShip != null) {
          entities.addElement(enemyShip);
        }
        if (playerShip.missile != null) {
          entities.addElement(playerShip.missile);
        }
        if (enemyShip != null && enemyShip.missile != null) {
          entities.addElement(enemyShip.missile);
        }
        // sort by y so that lower entities are drawn on top
        for (int i = entities.size() - 1; i > 0; i--) {
          for (int j = 0; j < i; j++) {
            if (((Entity) entities.elementAt(j + 1)).y < ((Entity) entities.elementAt(j)).y) {
              Entity swap = (Entity) entities.elementAt(j);
              entities.setElementAt(entities.elementAt(j + 1), j);
              entities.setElementAt(swap, j + 1);
            }
          }
        }
        for (int i = 0; i < entities.size(); i++) {
          ((Entity) entities.elementAt(i)).draw(g, -cameraX, -cameraY);
        }
        windIndicator.draw(g, getWidth() - windIndicator.getWidth() - 1, 1);
        if (enemyShip != null) {
          flagSprite.setFrame(enemyShip.flag);
          // After a spawn, the enemy panel slides up 3 pixels a frame from below until it is fully
          // shown.
          int panelY = getScreenHeight() - statusBar.getHeight() - enemyPanel.getHeight();
          if (enemySpawnTick != 0) {
            panelY += enemyPanel.getHeight() - Math.min(enemyPanel.getHeight(), (tick - enemySpawnTick) * 3);
          }
          flagSprite.draw(g, getWidth() - enemyPanel.getWidth() + 2, panelY + 3);
          g.drawImage(enemyPanel, getWidth() - enemyPanel.getWidth(), panelY, 20);
          // Picks the edge arrow for the enemy's direction by the larger axis: right (5) or left
          // (2) when dx is larger, down (6) or up (1) when dy is larger in size. Example: dx = 100
          // and dy = -300 give up, drawn at the top edge.
          int dx = enemyShip.x - playerShip.x;
          int dy = enemyShip.y - playerShip.y;
          int direction;
          if (dx >= 0) {
            direction = 5;
            if (dy >= 0 && dy > dx) {
              direction = 6;
            } else if (dy < 0 && dy * -1 > dx) {
              direction = 1;
            }
          } else {
            direction = 2;
            if (dy >= 0 && dy > dx * -1) {
              direction = 6;
            } else if (dy < 0 && dy < dx) {
              direction = 1;
            }
          }
          if (direction == 2) {
            g.drawImage(arrows[0], 1, (getScreenHeight() - statusBar.getHeight() - arrows[0].getHeight()) / 2, 20);
          } else if (direction == 5) {
            g.drawImage(arrows[1], getWidth() - arrows[1].getWidth() - 1,
                (getScreenHeight() - statusBar.getHeight() - arrows[0].getHeight()) / 2, 20);
          } else if (direction == 1) {
            g.drawImage(arrows[2], (getWidth() - arrows[2].getWidth()) / 2, 1, 20);
          } else {
            g.drawImage(arrows[3], (getWidth() - arrows[2].getWidth()) / 2,
                getScreenHeight() - statusBar.getHeight() - arrows[3].getHeight() - 1, 20);
          }
        }
        drawHud(g);
        g.setClip(0, 0, getWidth(), getScreenHeight());
        int barY = getScreenHeight() - statusBar.getHeight();
        g.setColor(0);
        g.fillRect(1, barY - 4, 15, 3);
        // Health 0..100 scales to gradient index 0..49 and to a bar up to 12 pixels long: health
        // 50 gives index 24 and 6 pixels.
        g.setColor(gradientColors[playerShip.health * 49 / 100]);
        g.drawLine(2, barY - 3, 2 + playerShip.health * 12 / 100, barY - 3);
        if (enemyShip != null) {
          g.setColor(0);
          g.fillRect(getWidth() - 16, barY - 4, 15, 3);
          g.setColor(gradientColors[enemyShip.health * 49 / 100]);
          g.drawLine(getWidth() - 15, barY - 3, getWidth() - 15 + enemyShip.health * 12 / 100, barY - 3);
        }
        break;
      }
      case 2:
      case 6:
      case 10:
      case 11:
        drawBackground(g);
        break;
      case 3: {
        drawBackground(g);
        g.setColor(4210752);
        g.fillRect((getWidth() - 30) / 2, 11, 30, 4);
        // Load is a percentage of capacity, capped at 100. The colour is read from the gradient
        // backwards, so a fuller hold looks redder.
        int loadPercent = Math.min(playerShip.getCargoLoad(), cargoCapacity[playerShip.type]) * 100
            / cargoCapacity[playerShip.type];
        g.setColor(gradientColors[49 - loadPercent * 49 / 100]);
        g.fillRect((getWidth() - 30) / 2 + 1, 12, 28 * loadPercent / 100, 2);
        // Compares what the slot's goods cost when bought with the nearby port's price. One arrow
        // means they were bought dearer, the other cheaper, and the equal icon the same price. No
        // icon shows for an empty slot, a zero price or no nearby port.
        if (playerShip.cargoTypes[cargoSlot] != -1 && playerShip.cargoPrices[cargoSlot] != 0
            && nearbyPort != null) {
          int margin = playerShip.cargoPrices[cargoSlot] - nearbyPort.prices[playerShip.cargoTypes[cargoSlot]];
          if (margin > 0) {
            g.drawImage(arrows[3], labels[1].x + labels[1].textWidth + 2, labels[1].y - 1, 20);
            break;
          }
          if (margin < 0) {
            g.drawImage(arrows[2], labels[1].x + labels[1].textWidth + 2, labels[1].y - 1, 20);
            break;
          }
          g.drawImage(equalIcon, labels[1].x + labels[1].textWidth + 2, labels[1].y - 1, 20);
        }
        break;
      }
      case 4:
        // Without a splash image the paint returns at once, skipping the widgets too.
        if (splashImage == null)
          return;
        g.drawImage(splashImage, 0, 0, 20);
        if (loadingPercent > 0) {
          g.setColor(0);
          g.fillRect(1, getScreenHeight() - 6, 23, 5);
        }
        g.setColor(16711680);
        g.fillRect(2, getScreenHeight() - 5, 20 * loadingPercent / 100, 3);
        break;
      case 5: {
        drawBackground(g);
        g.setColor(4210752);
        // Three bar backgrounds come first, then the selected line's utilization, its good's stock
        // against priceCap and the turn clock. Example: turnTicks % 45 == 22 fills about half the
        // clock bar.
        g.fillRect(getWidth() / 4, labels[4].y + smallFont[0].getHeight() + 5, getWidth() / 2 - 1, 4);
        g.fillRect(getWidth() / 4, labels[0].y + smallFont[0].getHeight(), getWidth() / 2 - 1, 4);
        g.fillRect(getWidth() / 4, labels[4].y + smallFont[0].getHeight(), getWidth() / 2 - 1, 4);
        int productivity = colony.utilization[selectedBuilding];
        // Utilization 0..100 maps to gradient index 0..49, with 0 and 1 both clamped to index 0.
        g.setColor(gradientColors[Math.max(0, productivity / 2 - 1)]);
        g.fillRect(getWidth() / 4 + 1, labels[4].y + smallFont[0].getHeight() + 1,
            (getWidth() / 2 - 3) * productivity / 100, 2);
        g.setColor(gradientColors[colony.stock[Economy.buildingGoods[selectedBuilding]] * 49
            / colony.priceCap]);
        g.fillRect(getWidth() / 4 + 1, labels[4].y + smallFont[0].getHeight() + 6,
            (getWidth() / 2 - 3) * colony.stock[Economy.buildingGoods[selectedBuilding]] / colony.priceCap, 2);
        g.setColor(gradientColors[turnTicks % 45 * 49 / 45]);
        g.fillRect(getWidth() / 4 + 1, labels[0].y + smallFont[0].getHeight() + 1,
            (getWidth() / 2 - 3) * (turnTicks % 45) / 45, 2);
        // The sign of the profit chooses the icon beside the treasury label.
        if (colony.profit > 0) {
          g.drawImage(arrows[2], labels[3].x + labels[3].width / 2 + 2, labels[3].y - 1, 20);
          break;
        }
        if (colony.profit < 0) {
          g.drawImage(arrows[3], labels[3].x + labels[3].width / 2 + 2, labels[3].y - 1, 20);
          break;
        }
        g.drawImage(equalIcon, labels[3].x + labels[3].width / 2 + 2, labels[3].y - 1, 20);
        break;
      }
      case 7: {
        drawBackground(g);
        // rowCount is computed here and read by the up/down handling in updateFrame, so row
        // navigation relies on the last paint.
        rowCount = buildingRows[buildingGroup].length;
        if (buildingGroup == 0 && colony.peakCitizens < 150) {
          rowCount = 1;
        }
        int rowY = 9 + (rowCount == 1 ? 12 : 0);
        for (int row = 0; row < rowCount; row++) {
          int cellX = 4;
          // The first visible column keeps buildingColumn in view without scrolling past the row's
          // end: with 3 visible and 5 buildings, column 4 gives first = min(2, 2) = 2.
          int first = Math.min(Math.max(0, buildingColumn - (visibleBuildings - 1)),
              Math.max(0, buildingRows[buildingGroup][row].length - visibleBuildings));
          for (int column = first; column < first + Math.min(visibleBuildings,
              buildingRows[buildingGroup][row].length); column++) {
            g.drawImage(slotFrame, cellX, rowY, 20);
            g.drawImage(buildingIcons[buildingRows[buildingGroup][row][column]], cellX + 5, rowY + 5, 20);
            int count = colony.getItemCount(buildingRows[buildingGroup][row][column]);
            // The divisor gives the count as many digits as it needs, at least two.
            drawNumber(g, count, cellX + 5, rowY + 5, count < 1000 ? count < 100 ? 10 : 100 : 1000);
            g.setClip(0, 0, getWidth(), getScreenHeight());
            if (column > 0) {
              g.drawImage(arrows[0], cellX - 4, rowY + (slotFrame.getHeight() - arrows[0].getHeight()) / 2, 20);
            }
            // The selected cell's frame blinks, 3 frames on and 3 off.
            if (tick % 6 < 3 && column == buildingColumn && row == buildingRow) {
              g.setColor(16744448);
              g.drawRect(cellX, rowY, slotFrame.getWidth() - 1, slotFrame.getHeight() - 1);
            }
            cellX += 28;
          }
          if (first + visibleBuildings < buildingRows[buildingGroup][row].length) {
            g.drawImage(arrows[0], cellX - 4, rowY + (slotFrame.getHeight() - arrows[0].getHeight()) / 2, 20);
          }
          rowY += 24;
        }
        if (buildingRow != -1) {
          g.setColor(4210752);
          g.fillRect(61, 6, 25, 4);
          int efficiency = colony.getEfficiency(buildingRows[buildingGroup][buildingRow][buildingColumn]);
          // The efficiency bar's colour is read from the gradient backwards, so higher efficiency
          // picks a lower index.
          g.setColor(gradientColors[49 - efficiency / 2 % 50]);
          g.fillRect(62, 7, 23 * efficiency / 100, 2);
        }
        break;
      }
      case 8:
        drawBackground(g);
        flagSprite.setFrame(1);
        flagSprite.draw(g, modeMenuPositions[0][0] - 1, modeMenuPositions[0][1] + 4);
        flagSprite.setFrame(2);
        flagSprite.draw(g, modeMenuPositions[1][0] - 1, modeMenuPositions[1][1] + 4);
        flagSprite.setFrame(3);
        flagSprite.draw(g, modeMenuPositions[2][0] - 1, modeMenuPositions[2][1] + 4);
        if (tick % 6 < 3) {
          g.drawImage(enemyPanel, modeMenuPositions[selectedMode][0] - 3, modeMenuPositions[selectedMode][1], 20);
        }
        if (loadingPercent < 100) {
          g.setColor(16711680);
          g.fillRect(23, 13, 50 * loadingPercent / 100, 2);
        }
        break;
      case 9:
        drawBackground(g);
        labels[0].paint(g);
        break;
      case 12:
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getScreenHeight());
        g.setColor(1329836);
        g.fillRect(3, 10, 90, 45);
        g.setColor(65280);
        // Minimap at 3 pixels per tile and 30 tiles per row: mapData index i lands at column i %
        // 30 and row i / 30, and every nonzero tile is filled.
        for (int i = 0; i < mapData.length; i++) {
          if (mapData[i] > 0) {
            g.fillRect(3 + i % 30 * 3, 10 + i / 30 * 3, 3, 3);
          }
        }
        g.setColor(16711680);
        for (int i = 0; i < ports.size(); i++) {
          g.fillRect(3 + ((Economy) ports.elementAt(i)).tileX * 3, 10 + ((Economy) ports.elementAt(i)).tileY * 3,
              3, 3);
        }
        if (tick % 6 < 3) {
          g.setColor(16777215);
          g.fillRect(3 + playerShip.x / 64 / 16 * 3, 10 + playerShip.y / 64 / 16 * 3, 3, 3);
        }
        break;
      case 13:
        g.drawImage(splashImage, 0, 0, 20);
        if (loadingPercent < 100) {
          g.setColor(0);
          g.fillRect(1, 1, 94 * loadingPercent / 100, 2);
        }
        break;
      default:
        break;
    }
    // Widgets are painted on every screen except the title screen once tick passes 25 or loading
    // reaches 30%.
    if ((tick <= 25 || state != 13) && (loadingPercent < 30 || state != 13)) {
      for (int i = 0; i < widgets.size(); i++) {
        ((Widget) widgets.elementAt(i)).paint(g);
      }
    }
    // The cargo slot number, counted from 1, is drawn on the cargo picture.
    if (state == 3) {
      drawNumber(g, cargoSlot + 1, pictures[0].x + 5, pictures[0].y + 5, 1);
    }
    // An arrow in the lower left corner shows that the soft-key menu has entries.
    if (menuCommands.size() > 0) {
      g.setClip(0, 0, getWidth(), getScreenHeight());
      g.drawImage(arrows[3], 2, getScreenHeight() - arrows[3].getHeight() - 1, 20);
    }
  }

  /**
   * Keeps four of the offered-goods options visible, starting two above the focus when possible.
   * With 7 offers and focus on 5, first = min(3, 3) = 3, so options 3..6 sit at y 14, 25, 36 and
   * 47. In state 9 only the options and the scroll bar are in widgets, so focusIndex equals the
   * option index.
   */
  public void clampScroll() {
    int first = Math.min(Math.max(0, focusIndex - 2), offeredGoods.size() - 4);
    for (int i = 0; i < options.length; i++) {
      if (i >= first && i - first < 4) {
        options[i].setPosition(options[i].x, 14 + (i - first) * 11);
        options[i].enabled = true;
      } else {
        options[i].enabled = false;
      }
    }
    scrollBar.position = first;
  }

  /**
   * Drops all held and pending keys.
   */
  public void clearInput(long keys) {
    keyState = 0L;
    pressedKeys = 0L;
  }

  /**
   * Turns a key press into actions. On the splash with no loop running, the first key opens screen
   * 0, once. The left soft key requests an exit everywhere except the loot screen. Other keys go
   * into pressedKeys for updateFrame, and on widget screens fire, left, right, up and down act on
   * the focused widget or move the focus.
   */
  public void handleInput(long keys) {
    if (gameThread == null && midlet.currentScreen == 0 && state == 4) {
      if (!splashDismissed) {
        splashDismissed = true;
        midlet.showScreen(0);
      }
      return;
    }
    if ((keys & 0x4000L) > 0L && state != 11) {
      exitRequested = true;
      keyState = 0L;
      pressedKeys = 0L;
      return;
    }
    pressedKeys = keys;
    // The promotion (6), game over (10) and map (12) screens hold no widget that can take the focus.
    if (state != 8 && state != 1 && state != 11 && state != 13 && state != 6 && state != 10 && state != 12) {
      if ((keys & 0x20L) > 0L) {
        if (focusWidget != null) {
          // Widgets receive the same bit the key set: 32 for fire, 16 for left and 64 for right.
          focusWidget.update(32L);
          if (state != 2 && state != 9) {
            // Fire on the cargo picture opens the list of offered goods when there are any.
            if (state == 3 && focusWidget == pictures[0] && offeredGoods.size() > 0) {
              nextState = 9;
            }
          } else {
            // Options act as radio buttons, so selecting one clears the rest. On the goods screen
            // the first option maps to tradeModes 2, the second to 1, and neither to 0.
            if (focusWidget instanceof Option && ((Option) focusWidget).selected) {
              for (int i = 0; i < options.length; i++) {
                if (options[i] != focusWidget)
                  options[i].selected = false;
              }
            }
            if (state == 2) {
              if (options[0].selected) {
                colony.tradeModes[selectedGood] = 2;
              } else if (options[1].selected) {
                colony.tradeModes[selectedGood] = 1;
              } else {
                colony.tradeModes[selectedGood] = 0;
              }
            }
          }
        }
      } else if ((keys & 0x10L) > 0L) {
        if (focusWidget != null) {
          focusWidget.update(16L);
          if (state == 3) {
            if (focusWidget == pictures[0]) {
              cargoSlot--;
              if (cargoSlot < 0)
                cargoSlot += playerShip.cargoTypes.length;
              refreshCargoInfo();
            } else if (focusWidget == sliders[0]) {
              // Lowering the slider sells: the removed units go back into available and, when a
              // port price is shown, pay price × units. Example: going from 30 down to 25 at price
              // 12 adds 60 gold.
              int previous = playerShip.cargoAmounts[cargoSlot];
              playerShip.cargoAmounts[cargoSlot] = sliders[0].value;
              available[cargoSlot] += previous - playerShip.cargoAmounts[cargoSlot];
              if (labels[1].enabled) {
                playerShip.gold += nearbyPort.prices[playerShip.cargoTypes[cargoSlot]]
                    * (previous - playerShip.cargoAmounts[cargoSlot]);
                labels[2].setText(playerShip.gold + " " + midlet.getString(237), 16776960);
              }
            }
          } else if (state == 2) {
            if (focusWidget == sliders[0]) {
              colony.prices[selectedGood] = sliders[0].value;
            } else if (focusWidget == sliders[1]) {
              colony.capacityPercent[selectedGood] = sliders[1].value;
            }
          }
        }
      } else if ((keys & 0x40L) > 0L) {
        if (focusWidget != null) {
          int before = 0;
          // The slider value before the change is kept so that a purchase the gold cannot cover
          // can be rolled back.
          if (sliders != null && focusWidget == sliders[0])
            before = sliders[0].value;
          focusWidget.update(64L);
          if (state == 3) {
            if (focusWidget == pictures[0]) {
              cargoSlot = (cargoSlot + 1) % playerShip.cargoTypes.length;
              refreshCargoInfo();
            } else if (focusWidget == sliders[0]) {
              int previous = playerShip.cargoAmounts[cargoSlot];
              playerShip.cargoAmounts[cargoSlot] = sliders[0].value;
              available[cargoSlot] += previous - playerShip.cargoAmounts[cargoSlot];
              if (labels[1].enabled) {
                // Raising the slider buys. If the cost exceeds the gold, the slider, the offer and
                // the slot amount go back to their previous values.
                int cost = nearbyPort.prices[playerShip.cargoTypes[cargoSlot]]
                    * (playerShip.cargoAmounts[cargoSlot] - previous);
                if (cost > playerShip.gold) {
                  sliders[0].setValue(before);
                  available[cargoSlot] += playerShip.cargoAmounts[cargoSlot] - previous;
                  playerShip.cargoAmounts[cargoSlot] = previous;
                } else {
                  playerShip.gold -= cost;
                  labels[2].setText(playerShip.gold + " " + midlet.getString(237), 16776960);
                }
              }
            }
          } else if (state == 2) {
            if (focusWidget == sliders[0]) {
              colony.prices[selectedGood] = sliders[0].value;
            } else if (focusWidget == sliders[1]) {
              colony.capacityPercent[selectedGood] = sliders[1].value;
            }
          }
        }
      } else if ((keys & 4L) > 0L) {
        if (state == 7)
          return;
        if (focusWidget != null)
          focusWidget.focused = false;
        // On the offer list, all widgets are enabled first so the focus can reach options outside
        // the window; clampScroll then disables the ones outside it again.
        if (state == 9) {
          for (int i = 0; i < widgets.size(); i++) {
            ((Widget) widgets.elementAt(i)).enabled = true;
          }
        }
        // Steps backward with wraparound, skipping hidden and disabled widgets. This needs at
        // least one widget that is both visible and enabled, or the loop never ends.
        do {
          if (focusIndex > 0) {
            focusIndex--;
          } else {
            focusIndex = widgets.size() - 1;
          }
        } while (!((Widget) widgets.elementAt(focusIndex)).visible
            || !((Widget) widgets.elementAt(focusIndex)).enabled);
        focusWidget = (Widget) widgets.elementAt(focusIndex);
        focusWidget.focused = true;
        if (state == 9 && offeredGoods.size() - 4 > 0) {
          clampScroll();
        }
      } else if ((keys & 0x100L) > 0L) {
        if (state == 7)
          return;
        if (focusWidget != null)
          focusWidget.focused = false;
        if (state == 9) {
          for (int i = 0; i < widgets.size(); i++) {
            ((Widget) widgets.elementAt(i)).enabled = true;
          }
        }
        // The same as moving up, but forward.
        do {
          if (focusIndex < widgets.size() - 1) {
            focusIndex++;
          } else {
            focusIndex = 0;
          }
        } while (!((Widget) widgets.elementAt(focusIndex)).visible
            || !((Widget) widgets.elementAt(focusIndex)).enabled);
        focusWidget = (Widget) widgets.elementAt(focusIndex);
        focusWidget.focused = true;
        if (state == 9 && offeredGoods.size() - 4 > 0) {
          clampScroll();
        }
      }
      return;
    }
  }

  /**
   * Empties widgets and nulls the entries of the typed arrays while keeping the arrays, so
   * setState can allocate fresh ones.
   */
  public void clearWidgets() {
    widgets.removeAllElements();
    if (options != null) {
      for (int i = 0; i < options.length; i++)
        options[i] = null;
    }
    if (sliders != null) {
      for (int i = 0; i < sliders.length; i++)
        sliders[i] = null;
    }
    if (labels != null) {
      for (int i = 0; i < labels.length; i++)
        labels[i] = null;
    }
    if (pictures != null) {
      for (int i = 0; i < pictures.length; i++)
        pictures[i] = null;
    }
    focusIndex = 0;
    focusWidget = null;
  }

  /**
   * Marks a ship hostile and notes that combat has begun; clearEnemy resets combatStarted.
   */
  public void markHostile(Ship ship) {
    ship.hostile = true;
    if (!combatStarted) {
      combatStarted = true;
    }
  }

  /**
   * Shows menuCommands as an implicit List with OK and back. commandAction later matches the
   * chosen entry by its label text, so two commands with the same label act the same.
   */
  public void showCommandList() {
    commandList = new List("", List.IMPLICIT);
    commandList.addCommand(selectCommand);
    commandList.addCommand(backCommand);
    for (int i = 0; i < menuCommands.size(); i++) {
      commandList.append(((Command) menuCommands.elementAt(i)).getLabel(), null);
    }
    commandList.setCommandListener(this);
    midlet.display.setCurrent(commandList);
  }

  /**
   * Shows or hides a group of menu commands, and showing also adds help. Hiding prepares the help
   * alert from string 274 + mode, unless nextState is 1 or 8 or an enemy with flag 0 is present,
   * and re-adds help when nextState is 1 or 8. Exceptions are swallowed, so a null array, such as
   * encounterCommands before loadAssets, changes nothing.
   */
  public void setCommands(Command[] commands, boolean show) {
    try {
      for (int i = 0; i < commands.length; i++) {
        if (show)
          showMenuCommand(commands[i]);
        else
          hideMenuCommand(commands[i]);
      }
      if (!show) {
        if (nextState != 1 && nextState != 8) {
          if (enemyShip == null || enemyShip.flag != 0) {
            showAlert(midlet.getString(274 + mode) + midlet.getString(293));
          }
        } else {
          showMenuCommand(helpCommand);
        }
      }
      if (show)
        showMenuCommand(helpCommand);
    } catch (Exception e) {
    }
  }

  public void hideMenuCommand(Command command) {
    menuCommands.removeElement(command);
  }

  /**
   * Inserts the command before the first one whose priority number is equal or higher, so lower
   * numbers come first and a new command goes before its equals. Adding help (19) to trade (0),
   * repair (1) and quit (3) appends it. A command already present stays where it is.
   */
  public void showMenuCommand(Command command) {
    if (menuCommands.indexOf(command) != -1)
      return;
    // keep the menu ordered by priority
    int position = -1;
    for (int i = 0; i < menuCommands.size(); i++) {
      if (((Command) menuCommands.elementAt(i)).getPriority() >= command.getPriority()) {
        position = i;
        break;
      }
    }
    if (position == -1) {
      menuCommands.addElement(command);
    } else {
      menuCommands.insertElementAt(command, position);
    }
  }

  /**
   * Switches screens. It clears the widgets and input, pauses the colony clock, builds the target
   * screen's widgets and commands, then sets state and nextState. While the switch runs, state
   * still holds the screen being left, which case 1 and case 6 check.
   */
  public void setState(int next) {
    clearWidgets();
    keyState = 0L;
    pressedKeys = 0L;
    paused = true;
    switch (next) {
      case 1:
        // Without keepImages, going to sea frees the menu background and the good icons, and
        // reloads the ship image if needed.
        if (!keepImages) {
          backgroundMap = null;
          if (goodIcons != null) {
            for (int i = 0; i < goodIcons.length; i++)
              goodIcons[i] = null;
          }
          goodIcons = null;
        }
        // Coming back from the map screen (state 12) skips the alert and the ship image reload.
        if (state != 12) {
          if (!keepImages && shipImage == null) {
            shipImage = resources.loadImage(58);
            shipSprite = new AnimatedSprite(shipImage, 30, 28);
          }
          if (mode == 1) {
            showAlert(midlet.getString(275) + midlet.getString(293));
          } else if (mode == 2) {
            showAlert(midlet.getString(276) + midlet.getString(293));
          }
          // The mode's intro alert shows once per game. skipPaint hides the next paint, and
          // updateFrame shows the alert on the next frame.
          if (mode != 3 && !introShown) {
            skipPaint = true;
            introShown = true;
            alertPending = true;
          }
        }
        showMenuCommand(helpCommand);
        break;
      case 2:
        showAlert(midlet.getString(280) + midlet.getString(293));
        pictures = new PictureBox[1];
        labels = new Labels[1];
        options = new Option[2];
        sliders = new SliderBar[2];
        // Goods screen: the good's picture, the two trade options, the price and capacity sliders
        // and the good's name. showGoodInfo then fills in the current values.
        widgets.addElement(pictures[0] = new PictureBox(this, 12, 13, goodIcons[selectedGood], 100, true, true,
            true));
        pictures[0].level = colony.stock[selectedGood] * 100 / colony.priceCap;
        widgets.addElement(options[0] = new Option(this, midlet.getString(203), 48, 14, 70, 16777215,
            colony.tradeModes[selectedGood] == 2, false, true));
        widgets.addElement(options[1] = new Option(this, midlet.getString(204), 48, 27, 70, 16777215,
            colony.tradeModes[selectedGood] == 1, false, true));
        widgets.addElement(sliders[0] = new SliderBar(this, midlet.getString(205), 12, 42, 72, 16777215, 43,
            averagePrice(selectedGood), 0, false, true));
        sliders[0].selected = true;
        widgets.addElement(sliders[1] = new SliderBar(this, midlet.getString(206), 12, 52, 72, 16777215, 43,
            colony.capacityPercent[selectedGood], 100, false, true));
        widgets.addElement(labels[0] = new Labels(this, midlet.getString(207 + selectedGood), getWidth() / 2, 5,
            61, 16744448, 17, false));
        showGoodInfo(selectedGood);
        focusWidget = pictures[0];
        setCommands(goodsCommands, true);
        break;
      case 3:
        if (!keepImages) {
          shipSprite = null;
          shipImage = null;
          // The menu background and good icons are loaded here if going to sea freed them; this
          // background is sized 96 × 65 rather than to the screen.
          if (backgroundMap == null) {
            backgroundMap = new TileMap(6, 5, resources.loadImage(73), 16, 13, backgroundTiles, 96, 65);
            goodIcons = new Image[13];
            for (int i = 0; i < 13; i++) {
              goodIcons[i] = resources.loadImage(25 + i);
            }
          }
        }
        stopSounds();
        setCommands(encounterCommands, false);
        setCommands(portCommands, false);
        showAlert(midlet.getString(290) + midlet.getString(293));
        // available is kept between visits and replaced by the trade command; here it is only
        // created if it is still missing.
        if (available == null) {
          available = new int[] {0, 0, 0, 0, 0, 0};
        }
        cargoSlot = 0;
        pictures = new PictureBox[1];
        labels = new Labels[3];
        sliders = new SliderBar[1];
        widgets.addElement(new Labels(this, midlet.getString(229), getWidth() / 2, 5, getWidth(), 16744448, 17,
            false));
        widgets.addElement(pictures[0] = new PictureBox(this, 10, 16, playerShip.cargoTypes[cargoSlot] != -1
            ? goodIcons[playerShip.cargoTypes[cargoSlot]] : null, 0, false, true, true));
        widgets.addElement(labels[0] = new Labels(this, playerShip.cargoTypes[cargoSlot] != -1
            ? midlet.getString(207 + playerShip.cargoTypes[cargoSlot]) : "--",
            pictures[0].x + slotFrame.getWidth() + 12, pictures[0].y + 4,
            getWidth() - (pictures[0].x + slotFrame.getWidth() + 12) - 2, 16777215, 20, false));
        // labels[1] sits 12 pixels below widgets element 2, which is labels[0].
        widgets.addElement(labels[1] = new Labels(this, "", pictures[0].x + slotFrame.getWidth() + 12,
            ((Widget) widgets.elementAt(2)).y + 12, getWidth() - labels[0].x - 2, 16776960, 20, false));
        widgets.addElement(sliders[0] = new SliderBar(this, midlet.getString(241), 10,
            pictures[0].y + slotFrame.getHeight() + 3, getWidth() - 20, 16777215, getWidth() - 50, 40, 100, false,
            true));
        sliders[0].selected = true;
        widgets.addElement(labels[2] = new Labels(this, playerShip.gold + " " + midlet.getString(237),
            getWidth() / 2, sliders[0].y + 8, getWidth(), 16776960, 17, false));
        sliders[0].enabled = playerShip.cargoTypes[cargoSlot] != -1;
        labels[2].enabled = nearbyPort != null;
        if (nearbyPort != null && playerShip.cargoTypes[cargoSlot] != -1) {
          labels[1].enabled = true;
          labels[1].setText(midlet.getString(205) + " " + nearbyPort.prices[playerShip.cargoTypes[cargoSlot]],
              16776960);
        } else {
          labels[1].enabled = false;
        }
        focusWidget = pictures[0];
        setCommands(cargoCommands, true);
        refreshCargoInfo();
        break;
      case 5:
        paused = false;
        showAlert(midlet.getString(279) + midlet.getString(293));
        labels = new Labels[5];
        // Colony screen: date, rank, citizens, treasury (coloured by its sign) and the selected
        // production line, which has the focus.
        widgets.addElement(labels[0] = new Labels(this, monthNames[turn % 12] + " " + (startYear + turn / 12),
            getWidth() / 2, 5, 100, 16777215, 17, false));
        widgets.addElement(labels[1] = new Labels(this, rankNames[rank], getWidth() / 2, 16, 97, 14725120, 17,
            false));
        widgets.addElement(labels[2] = new Labels(this, colony.citizens + " " + midlet.getString(261),
            getWidth() / 2, 25, 103, 16777215, 17, false));
        widgets.addElement(labels[3] = new Labels(this, colony.treasury + " " + midlet.getString(237),
            getWidth() / 2, 33, 80, colony.treasury >= 0 ? 16776960 : 16711680, 17, false));
        widgets.addElement(labels[4] = new Labels(this,
            midlet.getString(207 + Economy.buildingGoods[selectedBuilding]), getWidth() / 2,
            getScreenHeight() - 20, getWidth() - 12, 16744448, 17, true));
        labels[4].focused = true;
        focusWidget = labels[4];
        setCommands(colonyCommands, true);
        // Restarts the frame counter on entering the colony.
        tick = 1;
        if (!introShown) {
          showAlert(midlet.getString(277) + midlet.getString(293));
          alertPending = true;
          introShown = true;
          skipPaint = true;
        }
        break;
      case 6:
        // Coming from the colony screen, the colony commands are removed first.
        if (state == 5) {
          setCommands(colonyCommands, false);
        }
        labels = new Labels[2];
        widgets.addElement(labels[0] = new Labels(this, midlet.getString(273), getWidth() / 2, 20, 86, 16744448,
            17, false));
        widgets.addElement(labels[1] = new Labels(this, rankNames[rank], getWidth() / 2, 40, 86, 16777215, 17,
            false));
        break;
      case 7:
        showAlert(midlet.getString(291) + midlet.getString(293));
        labels = new Labels[2];
        widgets.addElement(labels[0] = new Labels(this, midlet.getString(207), 20, 4, 60, 16777215, 20, true));
        widgets.addElement(labels[1] = new Labels(this, midlet.getString(247), getWidth() / 2,
            getScreenHeight() - 9, getWidth(), 16744448, 17, false));
        // The building screen always opens on group 0, row 0, column 0.
        buildingColumn = 0;
        buildingGroup = 0;
        buildingRow = 0;
        setCommands(buildCommands, true);
        break;
      case 8:
        showAlert(midlet.getString(200));
        showMenuCommand(helpCommand);
        labels = new Labels[3];
        labels[0] = new Labels(this, midlet.getString(230), getWidth() / 2, 7, getWidth(), 16777215, 17, false);
        labels[1] = new Labels(this, midlet.getString(231), getWidth() / 2, getScreenHeight() - 23, getWidth(),
            16744448, 17, false);
        labels[2] = new Labels(this, "(" + midlet.getString(294) + ")", getWidth() / 2, getScreenHeight() - 13,
            getWidth(), 16744448, 17, false);
        for (int i = 0; i < 3; i++) {
          widgets.addElement(labels[i]);
        }
        System.gc();
        break;
      case 9:
        labels = new Labels[1];
        labels[0] = new Labels(this, midlet.getString(240), getWidth() / 2, 6, getWidth(), 16744448, 17, false);
        // One option per offered good, showing the nearby port's price. Only the first four start
        // enabled, and a scroll bar is added when there are more. The header label is kept in
        // labels but not in widgets, so focus starts on the first option and paintFrame paints the
        // header itself.
        options = new Option[offeredGoods.size()];
        for (int i = 0; i < offeredGoods.size(); i++) {
          options[i] = new Option(this, midlet.getString(207 + ((Integer) offeredGoods.elementAt(i)).intValue())
              + (nearbyPort != null ? " (" + nearbyPort.prices[((Integer) offeredGoods.elementAt(i)).intValue()]
              + ")" : ""), 9, 14 + i * 11, 80, 16777215, false, i == 0, true);
          if (i >= 4) {
            options[i].enabled = false;
          }
          widgets.addElement(options[i]);
        }
        if (4 < offeredGoods.size()) {
          scrollBar = new ScrollBar(this, getWidth() - 11, 13, 45, 0, offeredGoods.size() - 4);
          widgets.addElement(scrollBar);
        }
        if (options != null) {
          focusWidget = options[0];
        }
        setCommands(cargoCommands, false);
        showMenuCommand(backCommand);
        break;
      case 10:
        // The game-over background is created here if needed, as 8 × 8 tiles.
        if (backgroundMap == null) {
          backgroundMap = new TileMap(8, 8, resources.loadImage(73), 16, 16, backgroundTiles, 128, 128);
        }
        labels = new Labels[3];
        widgets.addElement(labels[0] = new Labels(this, midlet.getString(265), getWidth() / 2, 20,
            getWidth() - 8, 16744448, 17, false));
        widgets.addElement(labels[1] = new Labels(this, midlet.getString(242) + " " + midlet.getString(243),
            getWidth() / 2, 40, getWidth() - 8, 16777215, 17, false));
        // tick restarts here, so the 80-frame timeout in updateFrame counts from this screen.
        playSound(225);
        tick = 0;
        menuCommands.removeAllElements();
        break;
      case 11:
        setCommands(encounterCommands, false);
        hideMenuCommand(helpCommand);
        widgets.addElement(new Labels(this, midlet.getString(239), getWidth() / 2, 6, getWidth(), 16777215, 17,
            false));
        // Loot: crew joins up to the type's maximum, so type 1 with 51 crew and an enemy crew of
        // 30 gains min(30, 17) = 17. Mode 2 puts the enemy's cannons into the cannon cargo slot,
        // or none without one. Other modes add them directly, up to the maximum.
        widgets.addElement(new Labels(this,
            Math.max(Math.min(enemyShip.crew, maxCrew[playerShip.type] - playerShip.crew), 0) + " "
            + midlet.getString(238), getWidth() / 2, 25, getWidth(), 16744448, 17, false));
        playerShip.crew += Math.max(0, Math.min(enemyShip.crew, maxCrew[playerShip.type] - playerShip.crew));
        if (mode == 2) {
          int cannons = enemyShip.cannons;
          if (cannonSlot == -1) {
            cannons = 0;
          }
          widgets.addElement(new Labels(this, cannons + " " + midlet.getString(219), getWidth() / 2, 35,
              getWidth(), 16744448, 17, false));
          if (cannonSlot != -1) {
            playerShip.cargoAmounts[cannonSlot] += cannons;
          }
          updateCannonSlot();
        } else {
          widgets.addElement(new Labels(this,
              Math.max(Math.min(enemyShip.cannons, maxCannons[playerShip.type] - playerShip.cannons), 0) + " "
              + midlet.getString(219), getWidth() / 2, 35, getWidth(), 16744448, 17, false));
          playerShip.cannons += Math.max(0,
              Math.min(enemyShip.cannons, maxCannons[playerShip.type] - playerShip.cannons));
        }
        widgets.addElement(new Labels(this, enemyShip.gold + " " + midlet.getString(237), getWidth() / 2, 45,
            getWidth(), 16776960, 17, false));
        playerShip.gold += enemyShip.gold;
        // A captured ship replaces the player's: its type and health are taken over and the crew
        // is cut to the new type's maximum.
        if (captureShip) {
          playerShip.type = enemyShip.type;
          playerShip.health = enemyShip.health;
          playerShip.crew = Math.min(playerShip.crew, maxCrew[playerShip.type]);
          captureShip = false;
        }
        clearEnemy();
        break;
      case 13:
        // The four small-font strips that drawText needs are loaded here, on the title screen.
        smallFont = new Image[4];
        for (int i = 0; i < 4; i++) {
          smallFont[i] = resources.loadImage(86 + i);
        }
        widgets.addElement(new Labels(this, "ANNO 1503", getWidth() / 2, 10, 96, 16777215, 17, false));
        widgets.addElement(new Labels(this, "(C) 1998-2003 by", getWidth() / 2, 30, 96, 16777215, 17, false));
        widgets.addElement(new Labels(this, "HARBORLIGHT STUDIOS", getWidth() / 2, 50, 96, 16777215, 17, false));
        splashImage = resources.loadImage(6);
        tick = 0;
        break;
      default:
        break;
    }
    // Setting nextState as well keeps updateFrame from calling setState a second time.
    this.nextState = next;
    state = next;
  }

  /**
   * Shows a Form with OK (buttons 1) or yes/no (buttons 0). dialogId tells commandAction what the
   * answer was for.
   */
  public void showMessage(String title, String text, int buttons, int dialogId) {
    OptionsForm form = new OptionsForm(title, dialogId);
    form.append(text);
    if (buttons == 0) {
      form.addCommand(yesCommand);
      form.addCommand(noCommand);
    } else if (buttons == 1) {
      form.addCommand(okCommand);
    }
    midlet.display.setCurrent(form);
    form.setCommandListener(this);
  }

  /**
   * Prepares the boarding result. An enemy good already carried in a slot becomes that slot's
   * available amount, and the rest are offered by type and amount. The loot screen follows on the
   * next frame.
   */
  public void lootEnemy() {
    nextState = 11;
    offeredGoods.removeAllElements();
    offeredAmounts.removeAllElements();
    for (int i = 0; i < enemyShip.cargoTypes.length; i++) {
      if (enemyShip.cargoTypes[i] != -1) {
        boolean isNew = true;
        for (int j = 0; j < playerShip.cargoTypes.length; j++) {
          if (playerShip.cargoTypes[j] == enemyShip.cargoTypes[i]) {
            isNew = false;
            available[j] = enemyShip.cargoAmounts[i];
            break;
          }
        }
        if (isNew) {
          offeredGoods.addElement(new Integer(enemyShip.cargoTypes[i]));
          offeredAmounts.addElement(new Integer(enemyShip.cargoAmounts[i]));
        }
      }
    }
    setCommands(encounterCommands, false);
  }

  /**
   * Handles the commands from message forms and from the command List. The midlet sees every
   * command first.
   */
  public void commandAction(Command command, Displayable displayable) {
    midlet.commandAction(command, displayable);
    if (displayable instanceof OptionsForm) {
      // Dialog ids: 1 (crew lost in port) opens the cargo screen; 2 (quit) ends the game on yes; 4
      // (building order) pays the cost on yes and removes the building otherwise; 5 (event
      // message) refreshes the citizens label; 6 (repair) pays and heals on yes. Any other id just
      // returns to the canvas.
      if (((OptionsForm) displayable).dialogId == 1) {
        nextState = 3;
      } else if (((OptionsForm) displayable).dialogId == 2 && command == yesCommand) {
        menuCommands.removeAllElements();
        gameOver = true;
      } else if (((OptionsForm) displayable).dialogId == 4) {
        if (command == yesCommand) {
          colony.treasury -= pendingOrder.cost;
        } else {
          colony.removeBuilding(pendingOrder.kind);
          pendingOrder = null;
        }
      } else if (((OptionsForm) displayable).dialogId == 5) {
        if (state == 5) {
          labels[2].setText(colony.citizens + " " + midlet.getString(261), 16777215);
        }
      } else if (((OptionsForm) displayable).dialogId == 6 && command == yesCommand) {
        playerShip.gold -= repairCost;
        playerShip.health += repairAmount;
      }
      midlet.display.setCurrent(this);
      return;
    }
    if (displayable == commandList) {
      midlet.display.setCurrent(this);
    }
    if (command == selectCommand && displayable == commandList
        || commandList != null && command == List.SELECT_COMMAND) {
      // The chosen entry is identified by its label text.
      String label = commandList.getString(commandList.getSelectedIndex());
      if (label.equals(helpCommand.getLabel())) {
        alertPending = true;
        skipPaint = true;
        return;
      }
      if (label.equals(backCommand.getLabel())) {
        // Leaving the offer list loads the selected offer into the current slot: the slot is
        // emptied and the offer's amount becomes available to buy. Any old cargo is sold to a
        // nearby port at its price and takes the offer's place in the list; an empty slot just
        // removes the offer.
        if (state == 9) {
          int i = 0;
          while (i < options.length) {
            if (!options[i].selected) {
              i++;
              continue;
            }
            int oldType = playerShip.cargoTypes[cargoSlot];
            int oldAmount = playerShip.cargoAmounts[cargoSlot];
            playerShip.cargoTypes[cargoSlot] = ((Integer) offeredGoods.elementAt(i)).intValue();
            int amount = ((Integer) offeredAmounts.elementAt(i)).intValue();
            playerShip.cargoAmounts[cargoSlot] = 0;
            available[cargoSlot] = amount;
            if (oldType != -1) {
              if (nearbyPort != null) {
                playerShip.gold += nearbyPort.prices[oldType] * oldAmount;
              }
              offeredGoods.setElementAt(new Integer(oldType), i);
              offeredAmounts.setElementAt(new Integer(oldAmount), i);
            } else {
              offeredGoods.removeElementAt(i);
              offeredAmounts.removeElementAt(i);
            }
            break;
          }
          nextState = 3;
        } else if (state == 3) {
          setCommands(cargoCommands, false);
          hudDirty = true;
          nextState = 1;
          updateCannonSlot();
          if (nearbyPort != null) {
            for (int i = 0; i < playerShip.cargoTypes.length; i++) {
              if (playerShip.cargoTypes[i] != -1 && playerShip.cargoAmounts[i] > 0) {
                if (playerShip.cargoTypes[i] == previousTypes[i]) {
                  // average the purchase price over old and new stock
                  if (previousAmounts[i] < playerShip.cargoAmounts[i]) {
                    // Example: 10 units bought at 20, now grown to 30 units at a port price of 26,
                    // give (10 × 20 + 20 × 26) / 30 = 24. Selling keeps the old price.
                    playerShip.cargoPrices[i] = (previousAmounts[i] * playerShip.cargoPrices[i]
                        + (playerShip.cargoAmounts[i] - previousAmounts[i])
                        * nearbyPort.prices[playerShip.cargoTypes[i]]) / playerShip.cargoAmounts[i];
                  }
                } else {
                  // A slot whose good has changed takes the port's price.
                  playerShip.cargoPrices[i] = nearbyPort.prices[playerShip.cargoTypes[i]];
                }
              } else {
                playerShip.cargoTypes[i] = -1;
                playerShip.cargoAmounts[i] = 0;
                playerShip.cargoPrices[i] = 0;
              }
            }
          }
          saveState();
        } else if (state == 2) {
          setCommands(goodsCommands, false);
          nextState = 5;
        } else if (state == 7) {
          setCommands(buildCommands, false);
          nextState = 5;
        }
        midlet.display.setCurrent(this);
      } else if (label.equals(boardCommand.getLabel())) {
        lootEnemy();
      } else if (label.equals(sinkCommand.getLabel())) {
        // Sinking in mode 1 still leads to the loot screen; in the other modes the enemy just
        // disappears.
        if (mode != 1) {
          setCommands(encounterCommands, false);
          clearEnemy();
        } else {
          nextState = 11;
        }
      } else if (label.equals(captureCommand.getLabel())) {
        setCommands(encounterCommands, false);
        captureShip = true;
        hudDirty = true;
        lootEnemy();
      } else if (label.equals(tradeCommand.getLabel())) {
        // Trading takes a turn. The cargo is recorded so prices can be averaged when the cargo
        // screen closes.
        nextTurn();
        for (int i = 0; i < previousTypes.length; i++) {
          previousTypes[i] = (byte) playerShip.cargoTypes[i];
          previousAmounts[i] = playerShip.cargoAmounts[i];
        }
        setCommands(portCommands, false);
        // A hostile port may cost crew instead of trading. The chance is a unitRange(202) draw
        // below hostility × 10 / 20, so hostility 8 needs a draw under 4. The loss is (10 +
        // unitRange(20)) percent of the crew.
        int lostCrew = (10 + TrialMidlet.unitRange(20)) * playerShip.crew / 100;
        if (nearbyPort != null && nearbyPort.hostility > 0
            && TrialMidlet.unitRange(202) < nearbyPort.hostility * 10 / 20 && lostCrew > 0) {
          playerShip.crew -= lostCrew;
          showMessage("", lostCrew + " " + midlet.getString(263), 1, 1);
        } else {
          offeredGoods.removeAllElements();
          offeredAmounts.removeAllElements();
          // With a fresh available array, every good the port stocks either fills available for
          // the slot already carrying it or is offered.
          available = new int[6];
          for (int good = 0; good < nearbyPort.stock.length; good++) {
            boolean isNew = true;
            for (int slot = 0; slot < playerShip.cargoTypes.length; slot++) {
              if (playerShip.cargoTypes[slot] == good) {
                isNew = false;
                available[slot] = nearbyPort.stock[good];
                break;
              }
            }
            if (isNew) {
              offeredGoods.addElement(new Integer(good));
              offeredAmounts.addElement(new Integer(nearbyPort.stock[good]));
            }
          }
          nextState = 3;
        }
      } else if (label.equals(repairCommand.getLabel())) {
        // Repair costs 15, 30 or 45 gold per health point, by ship type % 3, limited by gold. Type
        // 1 at 70 health with 500 gold gets min(30, 500 / 30 = 16) = 16 points for 480. The
        // amounts wait for the yes of dialog 6.
        int damage = 100 - playerShip.health;
        int pricePerPoint = (playerShip.type % 3 + 1) * 15;
        int points = Math.min(damage, playerShip.gold / pricePerPoint);
        if (points > 0) {
          showMessage(midlet.getString(245), midlet.getString(205) + ": " + points * pricePerPoint + "\n"
              + midlet.getString(237) + ": " + playerShip.gold, 0, 6);
          repairCost = points * pricePerPoint;
          repairAmount = points;
        } else if (playerShip.health < 100) {
          showMessage("", midlet.getString(267), 1, 3);
        }
      } else if (label.equals(quitCommand.getLabel())) {
        showMessage("", midlet.getString(266), 0, 2);
      } else if (label.equals(goodsCommand.getLabel())) {
        setCommands(colonyCommands, false);
        nextState = 2;
      } else if (label.equals(buildingsCommand.getLabel())) {
        setCommands(colonyCommands, false);
        nextState = 7;
      } else if (label.equals(buildCommand.getLabel())) {
        if (buildingRow != -1) {
          // startBuilding adds the building at once. If the treasury cannot cover its cost it is
          // removed again; otherwise dialog 4 asks for confirmation and then keeps or removes it.
          pendingOrder = colony.startBuilding(buildingRows[buildingGroup][buildingRow][buildingColumn]);
          if (colony.treasury < pendingOrder.cost) {
            colony.removeBuilding(buildingRows[buildingGroup][buildingRow][buildingColumn]);
            showMessage("", midlet.getString(267) + "\n" + midlet.getString(205) + ": " + pendingOrder.cost + " "
                + midlet.getString(237), 1, 3);
          } else {
            showMessage(midlet.getString(247 + pendingOrder.kind), midlet.getString(205) + ": "
                + pendingOrder.cost + "\n" + midlet.getString(268) + ": " + pendingOrder.upkeep + "\n"
                + midlet.getString(237) + ": " + colony.treasury, 0, 4);
          }
        }
      } else if (label.equals(demolishCommand.getLabel())) {
        if (buildingRow != -1) {
          colony.removeBuilding(buildingRows[buildingGroup][buildingRow][buildingColumn]);
        }
      } else if (label.equals(stopGrowthCommand.getLabel())) {
        // The active growth command is swapped into colonyCommands[2], so later setCommands calls
        // show and hide the right one.
        colonyCommands[2] = allowGrowthCommand;
        hideMenuCommand(stopGrowthCommand);
        showMenuCommand(allowGrowthCommand);
        growthStopped = true;
      } else if (label.equals(allowGrowthCommand.getLabel())) {
        colonyCommands[2] = stopGrowthCommand;
        hideMenuCommand(allowGrowthCommand);
        showMenuCommand(stopGrowthCommand);
        growthStopped = false;
      } else {
        midlet.display.setCurrent(this);
      }
    } else if (command == backCommand && displayable == commandList) {
      midlet.display.setCurrent(this);
    }
    hidden = false;
  }

  /**
   * Suppresses the next paint while the canvas is hidden; commandAction clears hidden again. The
   * colony clock stands still meanwhile, as updateFrame only runs while the canvas is shown.
   */
  public void hideNotify() {
    super.hideNotify();
    skipPaint = true;
    hidden = true;
  }

  /**
   * Integer mean of the good's price over all ports. With no ports it divides by zero and throws.
   */
  public int averagePrice(int good) {
    int sum = 0;
    for (int i = 0; i < ports.size(); i++) {
      sum += ((Economy) ports.elementAt(i)).prices[good];
    }
    return sum / ports.size();
  }
}
