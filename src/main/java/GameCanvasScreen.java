/*
 * Runs a sea-trading and city-building game on one MIDP GameCanvas. A thread started by start()
 * repeats runLoop, which calls update for game logic and then repaints through paintScreen. Key
 * events set bits in gameState (keys held now) and lastKeyState (one press, cleared once handled),
 * and update and handleKeys read them per screen. setScreen builds a screen's widgets and menu
 * commands, while update applies a nextScreen request at the start of the following frame. The
 * in-canvas command menu lives in activeCommands, and saveState and loadState turn the session
 * into a ';'-separated string and back.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Also listens for commands on the forms it shows (showInfoForm, showDemoInfo), so commandAction
 * receives their answers and then returns the display to this canvas.
 */
public class GameCanvasScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * The most recent manager made by addLayer; drawing goes through an index into layerManagers
     * instead of this field.
     */
    LayerManager layerManager;
    Vector layerManagers = new Vector();
    public GameResources resources;
    Graphics screenGraphics;
    /**
     * Set after each paint and cleared by runLoop after update, so update runs only for frames
     * that were painted; if a paint is missed, the next game step waits.
     */
    public boolean needRefresh = true;
    /**
     * players, soundIds and soundFormats are parallel: entry k of each belongs to one loaded
     * sound, found by indexOf on soundIds.
     */
    Vector players = new Vector();
    Vector soundFormats = new Vector();
    Vector soundIds = new Vector();
    private int volume = 100;
    /**
     * Tried in this order by playSoundEffect; the MIME type at the same index in SOUND_MIME_TYPES
     * goes to Manager.createPlayer.
     */
    static final String[] SOUND_EXTENSIONS = new String[]{".mid", ".wav", ".amr"};
    static final String[] SOUND_MIME_TYPES = new String[]{"audio/midi", "audio/x-wav", "audio/amr"};
    /**
     * Only the thread stored here may run the loop; stopThread sets it to null, and the loop ends
     * after its current frame.
     */
    public Thread gameThread = null;
    /**
     * Milliseconds per frame, from setFrameRate; runLoop sleeps whatever is left of it, at least 5
     * ms.
     */
    int frameDelay = 0;
    /**
     * When false, the LEFT, RIGHT, UP, DOWN and FIRE game actions set the digit bits 4, 6, 2, 8
     * and 5 instead of KEY_LEFT to KEY_FIRE, so game code that tests the digit bits also works
     * with the direction pad.
     */
    public boolean useAltKeys = false;
    /**
     * Read from resource 5. The code uses it as a 256-step sine scaled to plus or minus 127, and
     * adds 64 to the index to read a cosine.
     */
    public byte[] sineTable;
    /**
     * Bit masks of the key word in gameState. keyPressed ORs them in; update, handleKeys and
     * handleCommandMenu test them. No key handler here sets bits 12, 13 or 16 to 21.
     */
    public static final int KEY_NUM0 = 1;
    public static final int KEY_NUM1 = 2;
    public static final int KEY_NUM2 = 4;
    public static final int KEY_NUM3 = 8;
    public static final int KEY_NUM4 = 16;
    public static final int KEY_NUM5 = 32;
    public static final int KEY_NUM6 = 64;
    public static final int KEY_NUM7 = 128;
    public static final int KEY_NUM8 = 256;
    public static final int KEY_NUM9 = 512;
    public static final int KEY_STAR = 1024;
    public static final int KEY_POUND = 2048;
    public static final int KEY_BIT_12 = 4096;
    public static final int KEY_BIT_13 = 8192;
    public static final int KEY_SOFT_LEFT = 16384;
    public static final int KEY_SOFT_RIGHT = 32768;
    public static final int KEY_BIT_16 = 65536;
    public static final int KEY_BIT_17 = 131072;
    public static final int KEY_BIT_18 = 262144;
    public static final int KEY_BIT_19 = 524288;
    public static final int KEY_BIT_20 = 1048576;
    public static final int KEY_BIT_21 = 2097152;
    public static final int KEY_LEFT = 4194304;
    public static final int KEY_RIGHT = 8388608;
    public static final int KEY_UP = 16777216;
    public static final int KEY_DOWN = 33554432;
    public static final int KEY_FIRE = 67108864;
    /**
     * Device key codes of the left and right soft keys, read in initResources; keyPressed compares
     * raw key codes against them.
     */
    public static final int SOFT_KEY_COUNT = 2;
    public int[] softKeyCodes = new int[2];
    /**
     * Bits of the keys held now. keyPressed builds the word, and keyReleased and hideNotify clear
     * it. update reads it every frame for continuous actions such as turning.
     */
    public long gameState;
    /**
     * Screen numbers held in currentScreen and nextScreen; setScreen, update and paintScreen
     * switch on the literal values.
     */
    static final int STATE_SEA = 1;
    static final int STATE_TRADE = 2;
    static final int STATE_CARGO = 3;
    static final int STATE_TITLE = 4;
    static final int STATE_CITY = 5;
    static final int STATE_PROMOTION = 6;
    static final int STATE_BUILD = 7;
    static final int STATE_MODE_SELECT = 8;
    static final int STATE_GOODS_SELECT = 9;
    static final int STATE_GAME_OVER = 10;
    static final int STATE_BOARDED = 11;
    static final int STATE_MAP = 12;
    static final int STATE_CREDITS = 13;
    static final int STATE_MAX = 14;
    /**
     * Values of gameMode; screen 8 sets gameMode to 1 + selectedMode.
     */
    static final int MODE_BATTLE = 1;
    static final int MODE_TRADE = 2;
    static final int MODE_CITY = 3;
    static final int SETTING_OFF = 0;
    static final int SETTING_ON = 1;
    /**
     * setMode gives the five towns ids 3 to 7, so a town's id minus 3 is its index in towns. The
     * hero's nation is 1 in mode 1 and 2 in mode 2.
     */
    static final int NATION_PIRATE = 1;
    static final int NATION_TRADER = 2;
    static final int TOWN_FIRST = 3;
    static final int TOWN_SECOND = 4;
    static final int TOWN_THIRD = 5;
    static final int TOWN_FOURTH = 6;
    static final int ANIMATED_TILE_MIN = 13;
    static final int ANIMATED_TILE_NEXT = 14;
    static final int TOWN_LAST = 7;
    static final int ANCHOR_TOP_LEFT = 20;
    static final int ANCHOR_TOP_CENTER = 17;
    /**
     * Tank positions are kept as pixels times 64. Dividing by 64 gives pixels, and dividing again
     * by 24 (TILE_SIZE) gives a map cell. Example: offsetX 9216 is pixel 144, cell 6.
     */
    static final int FIXED_POINT = 64;
    static final int TOWN_COUNT = 5;
    static final int SHIP_KINDS = 6;
    static final int TILE_SIZE = 24;
    static final int STRING_GOODS = 207;
    static final int STRING_BUILDINGS = 247;
    static final int CREW_LIMIT = 180;
    static final int CARGO_SLOTS = 6;
    static final int SAIL_HALF = 1;
    static final int SAIL_FULL = 2;
    static final int TURN_FRAMES = 45;
    /**
     * Per ship kind 0 to 5: sprite frame size, cannon limit, crew limit and cargo capacity, each
     * indexed by Tank.kind.
     */
    static final int[] SHIP_FRAME_WIDTHS = new int[]{46, 60, 74, 60, 60, 80};
    static final int[] SHIP_FRAME_HEIGHTS = new int[]{44, 66, 74, 60, 66, 80};
    static final int[] MAX_CANNONS = new int[]{8, 16, 24, 12, 38, 50};
    static final int[] MAX_CREW = new int[]{40, 68, 140, 48, 76, 180};
    static final int[] CARGO_CAPACITY = new int[]{160, 240, 480, 100, 160, 320};
    /**
     * Per town: pixel x and y of its map sprite and the sprite frame. findNearbyUnitId measures
     * distance from x + 35, y + 40.
     */
    int[][] townSprites = new int[][]{{18, 9, 2}, {192, 264, 2}, {432, 9, 1}, {510, 270, 0}, {648, 90, 0}};
    byte[] borderTiles = new byte[]{1, 8, 8, 8, 8, 8, 8, 2, 5, 9, 9, 9, 9, 9, 9, 6, 5, 9, 9, 9, 9, 9, 9, 6, 5, 9, 9, 9, 9, 9, 9, 6, 5, 9, 9, 9, 9, 9, 9, 6, 5, 9, 9, 9, 9, 9, 9, 6, 5, 9, 9, 9, 9, 9, 9, 6, 5, 9, 9, 9, 9, 9, 9, 6, 5, 9, 9, 9, 9, 9, 9, 6, 5, 9, 9, 9, 9, 9, 9, 6, 5, 9, 9, 9, 9, 9, 9, 6, 3, 7, 7, 7, 7, 7, 7, 4};
    /**
     * Cell column and row of each town, passed to its MarketSimulation in setMode.
     */
    byte[][] townTiles = new byte[][]{{3, 3}, {10, 12}, {19, 3}, {23, 13}, {26, 5}};
    /**
     * Pixel positions of the ports; setMode multiplies them by 64 to get a ship's start position
     * in fixed point.
     */
    int[][] townPorts = new int[][]{{120, 72}, {264, 288}, {432, 72}, {576, 312}, {624, 144}};
    /**
     * Build-screen layout indexed [tier][row][column]. Each value is a building id, used to pick
     * itemImages[id] and text 247 + id.
     */
    byte[][][] buildingGroups = new byte[][][]{{{0}, {1, 2, 3}}, {{8}}, {{4, 5}}, {{6, 7}}, {{10, 11, 12}}, {{9}}, {{13}}};
    /**
     * How many building slots one build row shows at a time.
     */
    byte visibleSlots = 3;
    byte selectedBuilding = 0;
    byte selectedRow = 0;
    byte selectedTier = 0;
    byte selectedGood = 0;
    /**
     * Index of the home town in city mode; setMode sets it to -1 in the other modes.
     */
    byte homeTownIndex = 0;
    byte crisisTurns = 0;
    /**
     * Screen positions of the three mode icons on screen 8, read from resource ints 1 to 6 in the
     * constructor.
     */
    int[][] modeIconPositions;
    int selectedMode = 0;
    int selectedSlot = 0;
    int cityGoodIndex = 0;
    int rowCount = 0;
    int repairAmount = 0;
    int repairCost = 0;
    /**
     * prevByteIds and prevIntCounts snapshot the hero's slot goods and counts on entering port, so
     * that leaving port can average old and new purchase costs.
     */
    int[] prevIntCounts = new int[6];
    /**
     * City-mode score accumulator. It starts at 13000 and gains the home town's gold every 45 city
     * frames; getDisplayValue divides it by the day count.
     */
    int timeLeft = 0;
    ProductionRule lastPurchase;
    /**
     * Inverse of sineTable, built in startGame. The index is a table value plus 127 and the entry
     * is an angle step from 0 to 127; lookupDirection uses it as an arccosine.
     */
    byte[] angleTable = new byte[256];
    byte[] prevByteIds = new byte[6];
    /**
     * 50 colours filled in the constructor, running from red through yellow to green. Bars index
     * it by scaling their value to 0..49.
     */
    int[] gradientColors = new int[50];
    String[] rankTitles;
    int stageIndex = 0;
    int cannonSlot = 0;
    boolean showLoadingIcon = true;
    boolean hudDirty = true;
    boolean soundPlayed = false;
    /**
     * Set when an alert is put on screen, so that the next paintScreen call draws nothing.
     */
    boolean repaintSkip = false;
    boolean endGame = false;
    boolean hidden = false;
    boolean takeoverPending = false;
    boolean initialized = true;
    boolean pausedFlag = false;
    boolean screenChanged = false;
    boolean pausedOverlay = false;
    boolean alertShown = false;
    boolean lockEnabled = false;
    boolean idle = false;
    boolean showScrollHint = false;
    /**
     * Set by the Help command; the next update shows alertForm instead of running game logic.
     */
    boolean alertPending = false;
    boolean commandMenuOpen = false;
    boolean easyMode = false;
    boolean demoMode = false;
    boolean demoSoundMode = false;
    /**
     * Set when the command menu acts on a press and cleared by onKeysReleased, so a held key moves
     * the cursor only once.
     */
    boolean keyLatched = false;
    boolean cheatEnabled;
    /**
     * Set on board, sink, takeover, trade-mode cargo OK, or the sixth day, but only while
     * cheatEnabled. update then shows the demo form, whose OK ends the game.
     */
    boolean bonusFlag;
    /**
     * gameData, resourceRef and resources all receive the constructor's argument, so the three
     * fields refer to one object.
     */
    GameResources gameData;
    GameResources resourceRef;
    int currentScreen;
    /**
     * Counts update calls. Blinking and animation use its remainder, and setScreen resets it for
     * screens with timers (5, 10 and 13).
     */
    int frameCountBit;
    /**
     * Counts city-screen updates; every 45th one calls advanceTurn.
     */
    int turnCounter;
    int enemySpawnFrame = 0;
    int nextScreen;
    int menuScrollPos = 0;
    int cameraX;
    int cameraY;
    int gameMode;
    /**
     * Wake trail for ship 0 (the hero) and ship 1 (the enemy), five pixel positions each with the
     * oldest first; -1 marks an empty entry.
     */
    int[][] wakeX;
    int[][] wakeY;
    int[][] wakeHeading;
    int loadingProgress = 0;
    /**
     * For each hero cargo slot, how many units of that slot's good the port or boarded ship still
     * offers; it limits the buy slider.
     */
    int[] unitCounts;
    int backgroundLayerId;
    int startYear = 1503;
    int dayCounter = 0;
    Board mapLayer;
    Board swapSprite;
    Vector unusedVector = new Vector();
    Vector towns = new Vector();
    Vector unusedList = new Vector();
    /**
     * Goods the hero does not carry but the port or ship offers, with their counts at the same
     * index in offeredCounts; screen 9 lists them.
     */
    Vector offeredGoods = new Vector();
    Vector offeredCounts = new Vector();
    Image[] screenImages;
    Image splashImage;
    Image slotFrame = null;
    Image[] iconImages;
    Image[] arrowImages;
    Image checkImage;
    Image cornerIcon;
    Image[] unitFrames;
    Image[] itemImages;
    Image emptySlotImage;
    Image mapBackground;
    Image mapBuffer;
    Image numberFont;
    Image[] pieceImages;
    Image panelImage;
    Image mapOverlay;
    Image titleImage;
    Image menuBackground;
    Image glowImage;
    Image yellowImage;
    Image blueImage;
    Image redImage;
    String[] monthLabels = null;
    String[] unusedLabels = null;
    Graphics mapBufferGraphics;
    /**
     * Proportional, bold, small system font, used when easyMode draws text with the platform font
     * and for line spacing.
     */
    Font font = Font.getFont(32, 1, 8);
    CheckBox[] toggleWidgets;
    Slider[] sliderWidgets;
    ItemIconWidget[] portraitWidgets;
    Label[] labels;
    GaugeBar scrollbar;
    Vector widgets = new Vector();
    /**
     * Commands shown in the in-canvas menu, kept in priority order by addMenuCommand.
     */
    Vector activeCommands = new Vector();
    Vector savedCommands = new Vector();
    Widget focusedWidget = null;
    Command[] cityCommands;
    Command okCommand = null;
    Command[] okOnlyCommands;
    Command[] buildCommands;
    Command buildItCommand;
    Command tearDownCommand;
    Command[] okCommandList;
    Command yesCommand;
    Command noCommand;
    Command[] takeoverCommands = null;
    Command boardCommand;
    Command sinkCommand;
    Command takeoverCommand;
    Command[] moveCommands;
    Command enterPortCommand;
    Command repairCommand;
    Command returnCommand;
    Command endCommand;
    Command marketCommand;
    Command buildCommand;
    Command lockCommand;
    Command unlockCommand;
    Command retireCommand;
    Command helpCommand;
    /**
     * selectedUnit is the home town in city mode; targetUnit is the town the hero is anchored at,
     * or null at open sea.
     */
    MarketSimulation selectedUnit;
    MarketSimulation targetUnit;
    BuildingSprite windSprite;
    BuildingSprite[] pieceSpriteList;
    BuildingSprite shotSprite;
    BuildingSprite cursorFrame;
    BuildingSprite wakeSprite;
    BuildingSprite townSprite;
    BuildingSprite bufferSprite;
    /**
     * hero is the player's ship; enemy is the current opponent at sea, or null when there is none.
     */
    Tank hero;
    Tank enemy;
    /**
     * Wind direction in 256 steps per full turn. windStrength is set from randomInt(3); update
     * drifts both at random.
     */
    int windAngle = 90;
    int windStrength = 0;
    int[] animatedTileIds;
    /**
     * One-press key word. handleKeys copies gameState here on a press, and per-screen logic clears
     * it after acting, so one press gives one step.
     */
    long lastKeyState = 0L;
    Alert alertForm;
    Form infoDisplay;
    /**
     * Frame sizes read from resource ints 7 to 18 in the constructor.
     */
    int[] windFrameSize = new int[2];
    int[] wakeFrameSize = new int[2];
    int[] flagFrameSize = new int[2];
    int[] mapCellSize = new int[2];
    int[] shotFrameSize = new int[2];
    int[] unitBarY = new int[2];
    Alert2 alertBox = new Alert2();
    long lastTickTime = 0L;
    boolean spareFlag = false;
    /**
     * Order of the glyphs in the bitmap font images; drawBitmapText finds a lowercase character's
     * cell with indexOf.
     */
    String glyphOrder = "abcdefghijklmnopqrstuvwxyz()/:-+0123456789\u00e4\u00f6\u00fc";
    Image glyphImage;
    int glyphHeight = 8;
    int glyphWidth = 7;
    int commandCursor = 0;

    /**
     * Caches the canvas Graphics, keeps the resources object and switches to full-screen mode.
     */
    public void bindResources(GameResources res) {
        this.screenGraphics = getGraphics();
        this.resources = res;
        setFullScreenMode(true);
    }

    /**
     * Creates a LayerManager and returns its index in layerManagers, the handle that appendLayer
     * and paintLayer take. The first call returns 0.
     */
    public int addLayer() {
        this.layerManager = new LayerManager();
        this.layerManagers.addElement(this.layerManager);
        return this.layerManagers.size() - 1;
    }

    /**
     * Sets needRefresh after painting, so runLoop lets the next update run.
     */
    public void paint(Graphics g) {
        paintScreen(g);
        this.needRefresh = true;
    }

    public void playSound(int soundIndex) {
        playSoundEffect(soundIndex, false);
    }

    /**
     * Plays a numbered sound when sound is enabled, stopping all others first. A sound loaded
     * before has its Player restarted, and it keeps the loop setting from its first play.
     * Otherwise the resource "/_" plus the uppercase hex index plus .mid, then .wav, then .amr is
     * tried. Example: index 229 first tries "/_E5.mid".
     */
    public void playSoundEffect(int soundIndex, boolean loop) {
        if (this.resources.soundEnabled) {
            stopPlayers();
            int format = 0;
            InputStream inputStream = null;
            int extIndex;
            if (this.soundIds.indexOf(new Integer(soundIndex)) > -1) {
                format = ((Integer) this.soundFormats.elementAt(this.soundIds.indexOf(new Integer(soundIndex)))).intValue();
                try {
                    Player p = (Player) this.players.elementAt(this.soundIds.indexOf(new Integer(soundIndex)));
                    if (p != null) {
                        p.start();
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            extIndex = 0;
            while (extIndex < 3) {
                inputStream = getClass().getResourceAsStream("/_" + Integer.toHexString(soundIndex).toUpperCase() + SOUND_EXTENSIONS[extIndex]);
                if (inputStream != null) {
                    break;
                }
                extIndex++;
            }
            // If no file was found, extIndex is 3 and reading SOUND_MIME_TYPES[3] throws. The
            // catch caches nothing, so the next call probes the files again.
            try {
                Player p = Manager.createPlayer(inputStream, SOUND_MIME_TYPES[extIndex]);
                this.players.addElement(p);
                this.soundIds.addElement(new Integer(soundIndex));
                this.soundFormats.addElement(new Integer(extIndex));
                // -1 loops the sound without end; 1 plays it once.
                p.setLoopCount(loop ? -1 : 1);
                p.realize();
                p.prefetch();
                p.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops every cached player and ignores failures; the players stay cached for reuse.
     */
    public void stopPlayers() {
        for (int i = 0; i < this.soundIds.size(); i++) {
            try {
                ((Player) this.players.elementAt(i)).stop();
            } catch (Exception e) {
            }
        }
    }

    public void appendLayer(int i, Layer layer) {
        ((LayerManager) this.layerManagers.elementAt(i)).append(layer);
    }

    public void paintLayer(int i, Graphics g, int x, int y) {
        ((LayerManager) this.layerManagers.elementAt(i)).paint(g, x, y);
    }

    /**
     * The duration is cast to int for the vibrator call; nothing happens when vibration is off in
     * the settings.
     */
    public void vibrate(long duration) {
        if (this.resources.vibrationEnabled) {
            Vibrator.triggerVibrator((int) duration);
        }
    }

    public void setBacklight(boolean on) {
        if (on) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

    /**
     * Binds the resources, loads the sine table and reads the two soft-key codes from resource
     * ints 5000 and 5001.
     */
    public void initResources(GameResources res) {
        this.bindResources(res);
        this.sineTable = GameResources.readResourceData(5);

        for (int i = 0; i < 2; ++i) {
            this.softKeyCodes[i] = res.getInt(5000 + i);
            // Values above 32767 are read as signed 16-bit numbers: 65530 becomes -6.
            if (this.softKeyCodes[i] > 32767) {
                this.softKeyCodes[i] -= 65536;
            }
        }

    }

    /**
     * Example: 8 fps gives 125 ms per frame. An fps of 0 throws ArithmeticException.
     */
    public void setFrameRate(int fps) {
        this.frameDelay = 1000 / fps;
    }

    /**
     * Frame loop on the game thread: update when the last frame was painted, repaint with
     * serviceRepaints so painting finishes before the sleep, then sleep the rest of frameDelay, at
     * least 5 ms. Example: with frameDelay 125 and 40 ms of work, the sleep is 85 ms. The loop
     * ends once gameThread no longer names this thread.
     */
    public void runLoop() {
        long now;
        long lastTime = System.currentTimeMillis();
        long minSleep = 5L;
        while (Thread.currentThread() == this.gameThread) {
            if (this.gameThread == null) {
                return;
            }
            now = System.currentTimeMillis();
            long delta = (int) (now - lastTime);
            lastTime = now;
            if (this.needRefresh) {
                update(delta);
            }
            this.needRefresh = false;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(5L, this.frameDelay - (System.currentTimeMillis() - now)));
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("ERRIR: ").append(e).toString());
            }
        }
    }

    public long getKeyState() {
        return this.gameState;
    }

    /**
     * Maps a raw key code to a bit in gameState. Digit, pound and star codes come first (the
     * Canvas constants KEY_NUM0 to KEY_NUM9 are 48 to 57, KEY_POUND is 35, KEY_STAR is 42), then
     * the soft keys, then game actions for any other key. Bits accumulate while keys are held, and
     * handleKeys receives the whole word.
     */
    public void keyPressed(int keyCode) {
        int gameAction = 0;

        if (keyCode == 48) {
            this.gameState |= 1L;
        } else if (keyCode == 49) {
            this.gameState |= 2L;
        } else if (keyCode == 50) {
            this.gameState |= 4L;
        } else if (keyCode == 51) {
            this.gameState |= 8L;
        } else if (keyCode == 52) {
            this.gameState |= 16L;
        } else if (keyCode == 53) {
            this.gameState |= 32L;
        } else if (keyCode == 54) {
            this.gameState |= 64L;
        } else if (keyCode == 55) {
            this.gameState |= 128L;
        } else if (keyCode == 56) {
            this.gameState |= 256L;
        } else if (keyCode == 57) {
            this.gameState |= 512L;
        } else if (keyCode == 35) {
            this.gameState |= 2048L;
        } else if (keyCode == 42) {
            this.gameState |= 1024L;
        } else if (keyCode == this.softKeyCodes[0]) {
            this.gameState |= 16384L;
        } else if (keyCode == this.softKeyCodes[1]) {
            this.gameState |= 32768L;
        } else {

            try {
                // getGameAction may throw for codes it does not know; gameAction then stays 0 and
                // no bit is set.
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
            }

            // Canvas game actions used here: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
            if (gameAction == 2) {
                if (this.useAltKeys) {
                    this.gameState |= 4194304L;
                } else {
                    this.gameState |= 16L;
                }
            } else if (gameAction == 5) {
                if (this.useAltKeys) {
                    this.gameState |= 8388608L;
                } else {
                    this.gameState |= 64L;
                }
            } else if (gameAction == 1) {
                if (this.useAltKeys) {
                    this.gameState |= 16777216L;
                } else {
                    this.gameState |= 4L;
                }
            } else if (gameAction == 6) {
                if (this.useAltKeys) {
                    this.gameState |= 33554432L;
                } else {
                    this.gameState |= 256L;
                }
            } else if (gameAction == 8) {
                if (this.useAltKeys) {
                    this.gameState |= 67108864L;
                } else {
                    this.gameState |= 32L;
                }
            }
        }

        // Only a nonzero word reaches handleKeys, so keys with no mapping do nothing.
        if (this.gameState != 0L) {
            handleKeys(this.gameState);
        }
    }

    /**
     * Any release clears the whole key word first, so releasing one key also drops other keys
     * still held; the masks below, each the complement of one key bit, then act on zero.
     * onKeysReleased clears lastKeyState and the menu latch.
     */
    public final void keyReleased(int keyCode) {
        this.gameState = 0L;
        int gameAction = 0;

        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (gameAction == 2) {
            if (this.useAltKeys) {
                this.gameState &= -4194305L;
            } else {
                this.gameState &= -17L;
            }
        } else if (gameAction == 5) {
            if (this.useAltKeys) {
                this.gameState &= -8388609L;
            } else {
                this.gameState &= -65L;
            }
        } else if (gameAction == 1) {
            if (this.useAltKeys) {
                this.gameState &= -16777217L;
            } else {
                this.gameState &= -5L;
            }
        } else if (gameAction == 6) {
            if (this.useAltKeys) {
                this.gameState &= -33554433L;
            } else {
                this.gameState &= -257L;
            }
        } else if (gameAction == 8) {
            if (this.useAltKeys) {
                this.gameState &= -67108865L;
            } else {
                this.gameState &= -33L;
            }
        }

        if (keyCode == 48) {
            this.gameState &= -2L;
        } else if (keyCode == 49) {
            this.gameState &= -3L;
        } else if (keyCode == 50) {
            this.gameState &= -5L;
        } else if (keyCode == 51) {
            this.gameState &= -9L;
        } else if (keyCode == 52) {
            this.gameState &= -17L;
        } else if (keyCode == 53) {
            this.gameState &= -33L;
        } else if (keyCode == 54) {
            this.gameState &= -65L;
        } else if (keyCode == 55) {
            this.gameState &= -129L;
        } else if (keyCode == 56) {
            this.gameState &= -257L;
        } else if (keyCode == 57) {
            this.gameState &= -513L;
        } else if (keyCode == 35) {
            this.gameState &= -2049L;
        } else if (keyCode == 42) {
            this.gameState &= -1025L;
        } else if (keyCode == this.softKeyCodes[0]) {
            this.gameState &= -16385L;
        } else if (keyCode == this.softKeyCodes[1]) {
            this.gameState &= -32769L;
        }

        this.onKeysReleased(this.gameState);
    }


    public GameCanvasScreen(GameResources gameData) {
        // false keeps key events flowing to keyPressed and keyReleased, which this class needs to
        // build its key word.
        super(false);
        this.initResources(gameData);

        this.bonusFlag = false;
        this.gameData = gameData;
        this.resourceRef = gameData;
        // 125 ms per frame.
        setFrameRate(8);
        if (glowImage == null) {
            this.glowImage = this.gameData.loadImage(99);
            this.redImage = this.gameData.loadImage(101);
            this.blueImage = this.gameData.loadImage(102);
            this.yellowImage = this.gameData.loadImage(100);
        }

        this.modeIconPositions = new int[][]{{gameData.getInt(1), gameData.getInt(2)}, {gameData.getInt(3), gameData.getInt(4)}, {gameData.getInt(5), gameData.getInt(6)}};

        // Resource ints 7..18 are read in pairs. flagFrameSize, wakeFrameSize, windFrameSize and
        // shotFrameSize are later used as sprite frame width and height; mapCellSize as divisors
        // in spawnEnemy.
        for (int i = 0; i < 2; ++i) {
            this.flagFrameSize[i] = gameData.getInt(7 + i);
            this.wakeFrameSize[i] = gameData.getInt(9 + i);
            this.windFrameSize[i] = gameData.getInt(11 + i);
            this.mapCellSize[i] = gameData.getInt(13 + i);
            this.shotFrameSize[i] = gameData.getInt(15 + i);
            this.unitBarY[i] = gameData.getInt(17 + i);
        }

        this.emptySlotImage = this.resourceRef.loadImage(13);

        int i;
        for (i = 0; i < 25; ++i) {
            // First half: red with green rising. Example: i = 10 gives 10 * 255 / 25 = 102, the
            // colour 0xFF6600.
            this.gradientColors[i] = 16711680 + (i * 255 / 25 << 8);
        }

        for (i = 0; i < 25; ++i) {
            // Second half: green with red falling from 255. i = 0 gives yellow 0xFFFF00; i = 24
            // gives 0x0BFF00.
            this.gradientColors[25 + i] = 65280 + (255 - i * 255 / 25 << 16);
        }

        this.stageIndex = 0;
        this.rankTitles = new String[9];
        // Text 274 must hold at least nine titles, each ended by ';'; with fewer, substring
        // throws.
        String titles = gameData.getText(274);

        for (i = 0; i < this.rankTitles.length; ++i) {
            this.rankTitles[i] = titles.substring(0, titles.indexOf(";"));
            titles = titles.substring(titles.indexOf(";") + 1);
        }

    }

    /**
     * Starts the game thread only if none is registered; after stopThread a new thread can be
     * started.
     */
    public void start() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Clearing the field is enough: runLoop compares it with the current thread each frame.
     */
    public void stopThread() {
        if (this.gameThread != null) {
            this.gameThread = null;
        }
    }

    /**
     * Only the registered thread enters the loop; a stale thread started earlier returns at once.
     */
    public void run() {
        if (Thread.currentThread() == this.gameThread) {
            this.runLoop();
        }
    }

    /**
     * Only the title screen's paint shows progress as a bar; repaint merely requests a paint.
     */
    public void setLoadingProgress(int progress) {
        this.loadingProgress = progress;
        this.repaint();

    }

    /**
     * One-time load of images, sprites, the map, commands and texts, guarded by initialized. It
     * reports progress through setLoadingProgress along the way.
     */
    public void startGame() {
        if (this.initialized) {
            this.initialized = false;
            // Resource int 19 picks the variant: 1 is easyMode (which also sets cheatEnabled), 2
            // is demoMode and 3 is demoSoundMode.
            this.easyMode = this.resources.getInt(19) == 1;
            this.demoMode = this.resources.getInt(19) == 2;
            this.demoSoundMode = this.resources.getInt(19) == 3;
            if (this.easyMode) {
                this.cheatEnabled = true;
            }

            int layerId = this.addLayer();
            Image townImage = this.resourceRef.loadImage(72);

            for (int i = 0; i < 5; ++i) {
                // The town image holds three frames side by side. Each pass creates a separate
                // sprite and appends it to the layer; townSprite keeps only the last one.
                this.townSprite = new BuildingSprite(townImage, townImage.getWidth() / 3, townImage.getHeight());
                this.townSprite.setPosition(this.townSprites[i][0], this.townSprites[i][1]);
                this.townSprite.setFrame(this.townSprites[i][2]);
                this.appendLayer(layerId, this.townSprite);
            }

            this.mapOverlay = this.resourceRef.loadImage(96);
            if (!this.demoMode) {
                this.menuBackground = this.resourceRef.loadImage(98);
            }

            this.mapBackground = this.resourceRef.loadImage(55);
            this.mapBuffer = Image.createImage(this.mapBackground.getWidth(), this.mapBackground.getHeight());
            this.mapBufferGraphics = this.mapBuffer.getGraphics();
            this.pieceImages = new Image[6];
            this.pieceSpriteList = new BuildingSprite[6];

            int j;
            for(j = 0; j < 6; ++j) {
                this.pieceImages[j] = this.resourceRef.loadImage(58 + j);
                this.pieceSpriteList[j] = new BuildingSprite(this.pieceImages[j], SHIP_FRAME_WIDTHS[j], SHIP_FRAME_HEIGHTS[j]);
            }

            // Inverse lookup of the sine table, gaps filled with the previous entry
            for(j = 64; j < 192; ++j) {
                // Each of the 128 values read here stores its step j - 64 under the index value +
                // 127; when values repeat, the later step overwrites the earlier one.
                this.angleTable[this.sineTable[j % 256] + 127] = (byte)(j - 64);
            }

            // Indexes that no entry wrote still hold 0 and take the last nonzero angle seen,
            // starting from 127.
            byte previous = 127;

            for(j = 0; j < this.angleTable.length; ++j) {
                if (this.angleTable[j] == 0) {
                    this.angleTable[j] = previous;
                }

                if (this.angleTable[j] != previous) {
                    previous = this.angleTable[j];
                }
            }

            this.setLoadingProgress(5);
            this.showLoadingIcon = true;
            this.cursorFrame = new BuildingSprite(this.resourceRef.loadImage(70), this.flagFrameSize[0], this.flagFrameSize[1]);
            this.slotFrame = this.resourceRef.loadImage(19);
            this.setLoadingProgress(15);
            this.iconImages = new Image[6];
            this.setLoadingProgress(25);
            this.arrowImages = new Image[2];

            for(j = 0; j < this.arrowImages.length; ++j) {
                this.arrowImages[j] = this.resourceRef.loadImage(67 + j);
            }

            this.setLoadingProgress(30);

            try {
                // The map resource holds a column byte, a row byte, then up to 450 cell bytes. A
                // failure here is swallowed and leaves mapLayer null.
                byte[] tiles = new byte[450];
                DataInputStream stream = new DataInputStream(GameResources.openResource(254));
                byte columns = (byte)stream.read();
                byte rows = (byte)stream.read();
                stream.read(tiles);
                stream.close();
                this.animatedTileIds = new int[3];

                for(int i = 0; i < tiles.length; ++i) {
                    // Cells above 12 are replaced by 13 + randomInt(2). Three animated tiles are
                    // then made from 13, 14 and 15 so that update can cycle them.
                    if (tiles[i] > 12) {
                        tiles[i] = (byte)(13 + GameResources.randomInt(2));
                    }
                }

                this.mapLayer = new Board(columns, rows, this.resourceRef.loadImage(54), 24, 24, tiles, this.getWidth(), this.getHeight());
                this.animatedTileIds[0] = this.mapLayer.createAnimatedTile(13);
                this.animatedTileIds[1] = this.mapLayer.createAnimatedTile(14);
                this.animatedTileIds[2] = this.mapLayer.createAnimatedTile(15);
            } catch (Exception e) {
            }

            this.setLoadingProgress(40);
            this.checkImage = this.resourceRef.loadImage(24);

            for(j = 0; j < 4; ++j) {
                this.iconImages[j] = this.resourceRef.loadImage(20 + j);
            }

            for(j = 0; j < 2; ++j) {
                this.iconImages[4 + j] = this.resourceRef.loadImage(84 + j);
            }

            this.setLoadingProgress(55);
            // Goods images, indexed by good id from 0 to 12.
            this.unitFrames = new Image[13];

            for(j = 0; j < 13; ++j) {
                this.unitFrames[j] = this.resourceRef.loadImage(25 + j);
                this.setLoadingProgress(31 + j);
            }

            this.itemImages = new Image[14];

            for(j = 0; j < 14; ++j) {
                this.itemImages[j] = this.resourceRef.loadImage(38 + j);
            }

            this.setLoadingProgress(60);
            this.numberFont = this.resourceRef.loadImage(52);
            this.setLoadingProgress(70);
            this.panelImage = this.resourceRef.loadImage(69);
            this.setLoadingProgress(75);
            this.shotSprite = new BuildingSprite(this.resourceRef.loadImage(65), this.shotFrameSize[0], this.shotFrameSize[1]);
            this.wakeSprite = new BuildingSprite(this.resourceRef.loadImage(71), this.wakeFrameSize[0], this.wakeFrameSize[1]);
            this.windSprite = new BuildingSprite(this.resourceRef.loadImage(53), this.windFrameSize[0], this.windFrameSize[1]);
            // The third argument is priority. addMenuCommand sorts the menu by it, so helpCommand
            // (19) and okCommand (20) end up last.
            this.endCommand = new Command("OK", 1, 1);
            // Command type 2 is BACK; the other commands use type 1, SCREEN.
            this.okCommand = new Command(this.resources.getText(12), 2, 20);
            this.setLoadingProgress(85);
            // Board, Takeover and Sink get priorities 0, 1 and 2, so addMenuCommand lists them in
            // that order.
            this.boardCommand = new Command(this.resources.getText(234), 1, 0);
            this.takeoverCommand = new Command(this.resources.getText(235), 1, 1);
            this.sinkCommand = new Command(this.resources.getText(236), 1, 2);
            this.takeoverCommands = new Command[3];
            this.takeoverCommands[0] = this.boardCommand;
            this.takeoverCommands[1] = this.takeoverCommand;
            this.takeoverCommands[2] = this.sinkCommand;
            this.enterPortCommand = new Command(this.resources.getText(244), 1, 0);
            this.repairCommand = new Command(this.resources.getText(245), 1, 1);
            this.retireCommand = new Command(this.resources.getText(264), 1, 3);
            this.moveCommands = new Command[3];
            this.moveCommands[0] = this.enterPortCommand;
            this.moveCommands[1] = this.repairCommand;
            this.moveCommands[2] = this.retireCommand;
            this.yesCommand = new Command(this.resources.getText(227), 1, 5);
            this.noCommand = new Command(this.resources.getText(228), 1, 5);
            this.returnCommand = new Command(this.resources.getText(272), 1, 5);
            this.okCommandList = new Command[1];
            this.okCommandList[0] = this.okCommand;
            this.helpCommand = new Command(this.resources.getText(2), 1, 19);
            this.monthLabels = new String[12];
            // Text 262 is split at ';' into at most twelve month names; the last piece needs no
            // trailing ';'. More than eleven separators would overflow monthLabels.
            String months = this.resources.getText(262);
            byte monthIndex = 0;

            while(months.indexOf(";") != -1) {
                this.monthLabels[monthIndex] = months.substring(0, months.indexOf(";"));
                months = months.substring(months.indexOf(";") + 1);
                ++monthIndex;
            }

            this.monthLabels[monthIndex] = months;
            GameResources.resetRandom();
            // Demo mode loads five screen images. paintScreen's game-over case draws black in demo
            // mode instead of screenImages[5], and the map case does the same instead of
            // menuBackground.
            j = 6;
            if (this.demoMode) {
                j = 5;
            }

            this.screenImages = new Image[j];

            for(int i = 0; i < j; ++i) {
                this.screenImages[i] = this.resourceRef.loadImage(7 + i);
            }

            // Going to 100 and then 0 hides the bar, so the title shows its blinking hint again.
            this.setLoadingProgress(100);
            this.showLoadingIcon = false;
            this.setLoadingProgress(0);
        }

    }

    /**
     * Resets per-game state. The wake arrays are created first because clearTarget writes into
     * wakeX[1], wakeY[1] and wakeHeading[1].
     */
    public void resetState() {
        this.wakeX = new int[][]{{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
        this.wakeY = new int[][]{{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
        this.wakeHeading = new int[][]{{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
        this.clearTarget();
        this.crisisTurns = 0;
        this.homeTownIndex = 0;
        this.selectedGood = 0;
        this.selectedTier = 0;
        this.selectedRow = 0;
        this.selectedBuilding = 0;
        this.turnCounter = 0;
        this.frameCountBit = 0;
        this.dayCounter = 0;
        this.timeLeft = 0;
        this.stageIndex = 0;
        this.cityGoodIndex = 0;
        this.selectedSlot = 0;
        this.selectedMode = 0;
        this.lockEnabled = false;
        this.takeoverPending = false;
        this.alertShown = false;
    }

    /**
     * Fills the command menu for gameData's main menu: resume or play, load only when a save
     * exists and no game is running, then the remaining menu commands.
     */
    public void queueMenuCommands() {
        if (this.gameData.gameStarted) {
            this.addMenuCommand(this.gameData.resumeCommand);
        } else {
            this.addMenuCommand(this.gameData.playCommand);
        }

        if (this.gameData.hasSavedGame && !this.gameData.gameStarted) {
            this.addMenuCommand(this.gameData.loadCommand);
        }

        // Entries 0 and 1 of menuCommands are not added here.
        for(int i = 2; i < this.gameData.menuCommands.length; ++i) {
            this.addMenuCommand(this.gameData.menuCommands[i]);
        }

    }

    /**
     * Writes the session as ';'-separated fields under the setting "sg"; loadState must read them
     * back in exactly this order.
     */
    public void saveState() {
        String data = new StringBuffer().append("").append(this.gameMode).append(";").toString();
        // Sea modes: "1;" makes loadState return to screen 1. Then follow the hero's kind,
        // position, heading, money, crew, ammo and health, three numbers per cargo slot, a '|',
        // and one bonus per town.
        if (this.gameMode == 1 || this.gameMode == 2) {
            data = new StringBuffer().append(data).append("1;").toString();
            data = new StringBuffer().append(data).append(this.hero.kind).append(";").append(this.hero.offsetX).append(";").append(this.hero.offsetY).append(";").append(this.hero.heading).append(";").toString();
            data = new StringBuffer().append(data).append(this.hero.cost).append(";").append(this.hero.crew).append(";").append(this.hero.ammo).append(";").append(this.hero.healthPercent).append(";").toString();

            int i;
            for(i = 0; i < this.hero.slotKinds.length; ++i) {
                data = new StringBuffer().append(data).append(this.hero.slotKinds[i]).append(";").append(this.hero.slotCounts[i]).append(";").append(this.hero.slotCosts[i]).append(";").toString();
            }

            data = new StringBuffer().append(data).append("|").toString();

            for(i = 0; i < this.towns.size(); ++i) {
                data = new StringBuffer().append(data).append(((MarketSimulation)this.towns.elementAt(i)).bonus).append(";").toString();
            }
        }

        // Trade mode appends cannonSlot, then for each town i its stock[i] and prices[i], the i-th
        // entry of town i.
        if (this.gameMode == 2) {
            data = new StringBuffer().append(data).append(this.cannonSlot).append(";").toString();

            int i;
            for(i = 0; i < this.towns.size(); ++i) {
                data = new StringBuffer().append(data).append(((MarketSimulation)this.towns.elementAt(i)).stock[i]).append(";").toString();
            }

            for(i = 0; i < this.towns.size(); ++i) {
                data = new StringBuffer().append(data).append(((MarketSimulation)this.towns.elementAt(i)).prices[i]).append(";").toString();
            }
        }

        // City mode: "5;" for screen 5, then the stage, home town index and day, prices[i] of
        // every other town i, a '|', and the home town's own serialize() text.
        if (this.gameMode == 3) {
            data = new StringBuffer().append(data).append("5;").toString();
            data = new StringBuffer().append(data).append(this.stageIndex).append(";").append(this.homeTownIndex).append(";").append(this.dayCounter).append(";").toString();

            for(int i = 0; i < this.towns.size(); ++i) {
                if (i != this.homeTownIndex) {
                    data = new StringBuffer().append(data).append(((MarketSimulation)this.towns.elementAt(i)).prices[i]).append(";").toString();
                }
            }

            data = new StringBuffer().append(data).append("|").append(this.selectedUnit.serialize()).toString();
        }

        this.resources.putSetting("sg", data, true);
    }

    /**
     * Parses the text before the first ';'. A string without ';' makes substring throw, and a
     * non-number throws NumberFormatException. Example: "12;5;" gives 12.
     */
    public int parseLeadingInt(String s) {
        return Integer.valueOf(s.substring(0, s.indexOf(";")));
    }

    /**
     * Reads back the string saveState wrote. Each parse is followed by cutting the string after
     * its ';', so the reads must stay in saveState's order. setMode runs first to rebuild the
     * towns and a fresh hero, whose fields hero.load then overwrites.
     */
    public void loadState(String data) {
        int mode = this.parseLeadingInt(data);
        this.setMode(mode);
        data = data.substring(data.indexOf(";") + 1);
        int screen = this.parseLeadingInt(data);
        data = data.substring(data.indexOf(";") + 1);
        if (mode == 1 || mode == 2) {
            this.hero.load(data.substring(0, data.indexOf("|")));
            data = data.substring(data.indexOf("|") + 1);

            for(int i = 0; i < this.towns.size(); ++i) {
                ((MarketSimulation)this.towns.elementAt(i)).bonus = this.parseLeadingInt(data);
                data = data.substring(data.indexOf(";") + 1);
            }

            // For sea modes the screen is set before the trade-mode fields below are read; screen
            // 1's setup does not use them.
            this.setScreen(screen);
        }

        if (mode == 2) {
            this.cannonSlot = this.parseLeadingInt(data);
            data = data.substring(data.indexOf(";") + 1);

            for(int i = 0; i < this.towns.size(); ++i) {
                ((MarketSimulation)this.towns.elementAt(i)).stock[i] = this.parseLeadingInt(data);
                data = data.substring(data.indexOf(";") + 1);
            }

            for(int i = 0; i < this.towns.size(); ++i) {
                ((MarketSimulation)this.towns.elementAt(i)).prices[i] = this.parseLeadingInt(data);
                data = data.substring(data.indexOf(";") + 1);
            }
        }

        if (mode == 3) {
            this.stageIndex = this.parseLeadingInt(data);
            data = data.substring(data.indexOf(";") + 1);
            this.homeTownIndex = (byte)this.parseLeadingInt(data);
            data = data.substring(data.indexOf(";") + 1);
            this.dayCounter = this.parseLeadingInt(data);
            data = data.substring(data.indexOf(";") + 1);
            // setMode already chose a random home town; the saved one replaces it and is
            // initialised again.
            this.selectedUnit = (MarketSimulation)this.towns.elementAt(this.homeTownIndex);
            this.selectedUnit.initAsHome();

            for(int i = 0; i < this.towns.size(); ++i) {
                if (i != this.homeTownIndex) {
                    ((MarketSimulation)this.towns.elementAt(i)).prices[i] = this.parseLeadingInt(data);
                    data = data.substring(data.indexOf(";") + 1);
                }
            }

            this.selectedUnit.deserialize(data.substring(data.indexOf("|") + 1));
            this.setScreen(screen);
        }

    }

    /**
     * Finds the cargo slot that holds good 12 and derives the hero's ammo from it; cannonSlot
     * stays -1 when no slot holds it.
     */
    public void findCannonSlot() {
        this.cannonSlot = -1;

        for(int i = 0; i < this.hero.slotKinds.length; ++i) {
            // If several slots hold good 12, the last one wins. Example: kind 1 allows 16 cannons,
            // so a slot count of 30 gives 16 ammo.
            if (this.hero.slotKinds[i] == 12) {
                this.cannonSlot = i;
                this.hero.ammo = Math.min(MAX_CANNONS[this.hero.kind], this.hero.slotCounts[i]);
            }
        }

        this.hudDirty = true;
    }

    /**
     * Builds five fresh towns and the player's ship or home town for a mode. Towns are appended,
     * so the towns vector must be empty before the call; update's game-end path empties it.
     */
    public void setMode(int mode) {
        this.gameMode = mode;

        for(int i = 0; i < 5; ++i) {
            MarketSimulation town;
            this.towns.addElement(town = new MarketSimulation(this, this.townTiles[i][0], this.townTiles[i][1], 3 + i));
            // Each town starts with 100 + randomInt(200) gold and a value of 50.
            town.gold = 100 + GameResources.randomInt(200);
            town.value = 50;
            town.portX = this.townPorts[i][0];
            town.portY = this.townPorts[i][1];
        }

        int startTown = GameResources.randomInt(5);
        int shipKind = 3;
        int nation = 1;
        int startX = ((MarketSimulation)this.towns.elementAt(startTown)).portX;
        int startY = ((MarketSimulation)this.towns.elementAt(startTown)).portY;
        this.homeTownIndex = -1;
        // Trade mode sails ship kind 1 as nation 2; battle mode keeps kind 3 and nation 1.
        if (mode == 2) {
            shipKind = 1;
            nation = 2;
        } else if (mode == 3) {
            this.setLoadingProgress(0);
            // City mode: a random town becomes home. Its id (3 to 7) minus 3 is its index in
            // towns.
            nation = 3 + GameResources.randomInt(5);
            this.homeTownIndex = (byte)(nation - 3);
            this.selectedUnit = (MarketSimulation)this.towns.elementAt(this.homeTownIndex);
            this.selectedUnit.initAsHome();

            for(int i = 0; i < this.towns.size(); ++i) {
                if (this.towns.elementAt(i) != this.selectedUnit) {
                    ((MarketSimulation)this.towns.elementAt(i)).randomizeStock();
                }
            }

            startX = this.selectedUnit.portX;
            startY = this.selectedUnit.portY;
            this.timeLeft = 13000;
            this.selectedUnit.gold = 13000;
            this.selectedUnit.stock[0] = 100;
            this.selectedUnit.stock[1] = 100;
            this.buildItCommand = new Command(this.resources.getText(223), 1, 0);
            this.tearDownCommand = new Command(this.resources.getText(224), 1, 1);
            this.marketCommand = new Command(this.resources.getText(220), 1, 0);
            this.buildCommand = new Command(this.resources.getText(221), 1, 1);
            this.lockCommand = new Command(this.resources.getText(281), 1, 2);
            this.unlockCommand = new Command(this.resources.getText(282), 1, 2);
            this.setLoadingProgress(90);
            this.cityCommands = new Command[4];
            this.cityCommands[0] = this.marketCommand;
            this.cityCommands[1] = this.buildCommand;
            this.cityCommands[2] = this.lockCommand;
            this.cityCommands[3] = this.retireCommand;
            this.buildCommands = new Command[3];
            this.buildCommands[0] = this.buildItCommand;
            this.buildCommands[1] = this.tearDownCommand;
            this.buildCommands[2] = this.okCommand;
            this.okOnlyCommands = new Command[1];
            this.okOnlyCommands[0] = this.okCommand;

            this.setLoadingProgress(100);
        }

        if (mode != 3) {
            // The start position is in fixed point (port pixels times 64). Example: for ship kind
            // 3, the limits of 12 cannons and 48 crew give 6 ammo and 36 crew; for kind 1 in trade
            // mode, 8 ammo and 51 crew.
            this.hero = new Tank(this, startX * 64, startY * 64, 500, shipKind, 30 + (mode == 1 ? 60 : 45), 105 + (mode == 1 ? 75 : 60), 0, nation);
            this.hero.ammo = MAX_CANNONS[this.hero.kind] / 2;
            this.hero.slotCounts[0] = this.hero.ammo;
            this.cannonSlot = 0;
            this.hero.crew = MAX_CREW[this.hero.kind] * 3 / 4;
        }

        this.loadingProgress = 0;
    }

    /**
     * Final score: in city mode the average of timeLeft per day, at least 0 (13000 on day 0 gives
     * 13000); otherwise the hero's money.
     */
    public int getDisplayValue() {
        return this.gameMode == 3 ? Math.max(0, this.timeLeft / (this.dayCounter + 1)) : this.hero.cost;
    }

    /**
     * When selectedRow is -1 (the tier label has focus), row 0 is used.
     */
    public void showUnitName(int index) {
        this.labels[1].setText(this.resources.getText(247 + this.buildingGroups[this.selectedTier][Math.max(0, this.selectedRow)][index]), 16744448, true);
    }

    /**
     * Fills the market panel for one good. The price slider spans the town's price and 70% to 130%
     * of the average price over all towns. Example: average 50 and price 40 give a range of 35 to
     * 65.
     */
    public void updateUnitPanel(int index) {
        this.toggleWidgets[0].checked = this.selectedUnit.kind[index] == 2;
        this.toggleWidgets[1].checked = this.selectedUnit.kind[index] == 1;
        this.sliderWidgets[0].minValue = Math.min(this.selectedUnit.prices[index], this.averageUnitValue(index) * 70 / 100);
        this.sliderWidgets[0].maxValue = Math.max(this.selectedUnit.prices[index], this.averageUnitValue(index) * 130 / 100);
        this.sliderWidgets[0].setValue(this.selectedUnit.prices[index]);
        this.sliderWidgets[1].setValue(this.selectedUnit.sold[index]);
        this.portraitWidgets[0].icon = this.unitFrames[index];
        this.portraitWidgets[0].progress = this.selectedUnit.stock[index] * 100 / this.selectedUnit.capacity;
        this.labels[0].setText(this.resources.getText(207 + index), 16744448, true);
    }

    /**
     * Only builds the alert. setScreen shows it, or update does when alertPending is set.
     */
    public void showAlert(String text) {
        this.alertForm = new Alert(this.resources.getText(2));
        this.alertForm.setString(text);

    }

    /**
     * Swaps the town commands for the encounter commands. Battle mode drops Board and trade mode
     * drops Takeover.
     */
    public void setMenuCommands() {
        this.setCommands(this.moveCommands, false);
        this.setCommands(this.takeoverCommands, true);
        this.targetUnit = null;
        if (this.gameMode == 1) {
            this.removeMenuCommand(this.boardCommand);
        } else if (this.gameMode == 2) {
            this.removeMenuCommand(this.takeoverCommand);
        }

    }

    /**
     * update calls this each frame while bonusFlag is set, but update returns at its first check
     * once the form is current, so one form is built each time the canvas comes back. The form's
     * OK reaches commandAction, which ends the game.
     */
    public void showDemoInfo() {
        this.infoDisplay = new Form(this.resources.getText(2));
        this.infoDisplay.append(this.resources.getText(300));
        this.infoDisplay.setCommandListener(this);
        this.infoDisplay.addCommand(this.okCommand);
        System.out.println("create demo info");
        this.resources.display.setCurrent(this.infoDisplay);
    }

    /**
     * One game step. It handles, in order: a pending pause, the bonus form, the right soft key,
     * the open command menu, timed screens, a waiting alert, game end, the pending nextScreen, the
     * left soft key, then per-screen logic. Several steps return early, so later ones wait for the
     * next frame.
     */
    public void update(long delta) {
        // Does nothing while a form or alert covers the canvas.
        if (this.gameData.display.getCurrent() != this) {
            return;
        }
        ++this.frameCountBit;
        // A pause requested earlier (left soft key, or any key but fire alone on the title and
        // credits) opens the main menu once the in-canvas menu is closed and gameData's menuState
        // is 0. The current commands move to savedCommands, gameData shows its screen 0, and the
        // main-menu commands are queued.
        if (this.pausedFlag && !this.commandMenuOpen && this.gameData.menuState == 0) {
            this.pausedFlag = false;
            this.soundPlayed = false;
            if (this.activeCommands.size() > 0) {
                this.savedCommands.removeAllElements();

                for(int i = 0; i < this.activeCommands.size(); ++i) {
                    this.savedCommands.addElement(this.activeCommands.elementAt(i));
                }

                this.activeCommands.removeAllElements();
            }

            this.gameData.showScreen(0);
            this.queueMenuCommands();
            this.commandMenuOpen = true;
            return;
        }

        if (this.bonusFlag) {
            this.showDemoInfo();
        }

        long keyState = this.getKeyState();
        // The right soft key toggles the command menu. Both key words are reset so a held key
        // toggles only once. An empty menu gets Help so the cursor has a target.
        if ((keyState & 32768L) > 0L && this.gameData.menuState != 0) {
            this.lastKeyState = 0L;
            this.gameState = 0L;
            this.commandMenuOpen = !this.commandMenuOpen;
            this.commandCursor = 0;
            if (this.commandMenuOpen && this.activeCommands.size() == 0) {
                this.addMenuCommand(this.helpCommand);
            }

            return;
        }

        if (this.commandMenuOpen) {
            this.handleCommandMenu();
            return;
        }

        // Credits screen: the title follows after 25 frames.
        if (this.currentScreen == 13 && this.frameCountBit > 25) {
            this.setScreen(4);
            return;
        }

        // The game-over screen ends the session by itself after 80 frames, or earlier on fire.
        if (this.currentScreen == 10 && this.frameCountBit > 80) {
            this.endGame = true;
        }

        // menuState 0 means gameData's menu is active, so no game logic runs.
        if (this.gameData.menuState == 0) {
            return;
        }

        if (this.alertPending) {
            this.alertPending = false;
            this.resources.display.setCurrent(this.alertForm);
            return;
        }

        // Game end: the towns and their items are dropped, then gameData receives the mode index 0
        // to 2 and the score.
        if (this.endGame) {
            this.endGame = false;
            this.stopPlayers();

            try {
                for(int i = 0; i < this.towns.size(); ++i) {
                    ((MarketSimulation)this.towns.elementAt(i)).items.removeAllElements();
                }

                this.towns.removeAllElements();
                this.gameData.finishGame(this.gameMode - 1, this.getDisplayValue());
                return;
            } catch (Exception e) {
            }

            return;
        }

        // setScreen also sets nextScreen, so this assignment keeps the two equal.
        if (this.nextScreen != this.currentScreen) {
            this.setScreen(this.nextScreen);
            this.nextScreen = this.currentScreen;
        }

        // Left soft key: pause. The block at the top of the next update opens the main menu.
        if ((keyState & 16384L) > 0L) {
            this.lastKeyState = 0L;
            this.gameState = 0L;
            this.gameData.menuState = 0;
            this.pausedFlag = true;
            return;
        }

        // Map view: only a press of key 0 alone (lastKeyState exactly 1) returns to sea.
        if (this.currentScreen == 12) {
            if (this.lastKeyState == 1L) {
                this.nextScreen = 1;
                this.lastKeyState = 0L;
            }

            return;
        }

        // Mode select: right and left cycle the three modes with wrap. The bit tests cover both
        // digit keys and directional keys when useAltKeys is off.
        if (this.currentScreen == 8) {
            System.gc();
            if ((this.lastKeyState & 64L) > 0L) {
                ++this.selectedMode;
                if (this.selectedMode == this.modeIconPositions.length) {
                    this.selectedMode = 0;
                }

                // Hint text: mode 0 shows text 294, mode 2 shows text 295, and mode 1 shows both
                // joined by '/'.
                String hint = "(";
                if (this.selectedMode == 0) {
                    hint = new StringBuffer().append(hint).append(this.resources.getText(294)).append(")").toString();
                } else if (this.selectedMode == 1) {
                    hint = new StringBuffer().append(hint).append(this.resources.getText(294)).append("/").append(this.resources.getText(295)).append(")").toString();
                } else {
                    hint = new StringBuffer().append(hint).append(this.resources.getText(295)).append(")").toString();
                }

                this.labels[1].setText(this.resources.getText(231 + this.selectedMode), 16744448, true);
                this.labels[2].setText(hint, 16744448, true);
                this.lastKeyState = 0L;
            } else if ((this.lastKeyState & 16L) > 0L) {
                --this.selectedMode;
                if (this.selectedMode < 0) {
                    this.selectedMode = this.modeIconPositions.length - 1;
                }

                String hint = "(";
                if (this.selectedMode == 0) {
                    hint = new StringBuffer().append(hint).append(this.resources.getText(294)).append(")").toString();
                } else if (this.selectedMode == 1) {
                    hint = new StringBuffer().append(hint).append(this.resources.getText(294)).append("/").append(this.resources.getText(295)).append(")").toString();
                } else {
                    hint = new StringBuffer().append(hint).append(this.resources.getText(295)).append(")").toString();
                }

                this.labels[1].setText(this.resources.getText(231 + this.selectedMode), 16744448, true);
                this.labels[2].setText(hint, 16744448, true);
                this.lastKeyState = 0L;
            } else if ((this.lastKeyState & 32L) > 0L) {
                if (this.demoSoundMode && !this.soundPlayed) {
                    this.playSound(225 + this.selectedMode);
                    this.soundPlayed = true;
                }

                // Modes 1 and 2 start at sea (screen 1); mode 3 starts in the city (screen 5).
                this.gameMode = 1 + this.selectedMode;
                this.setMode(this.gameMode);
                if (this.gameMode == 1) {
                    this.nextScreen = 1;
                } else if (this.gameMode == 2) {
                    this.nextScreen = 1;
                } else if (this.gameMode == 3) {
                    this.nextScreen = 5;
                }
            }
        } else if (this.currentScreen == 7) {
            // Build screen. With a row selected, left and right move through that row's buildings
            // with wrap. With selectedRow -1 the tier label has focus, and they cycle the tiers up
            // to slotCount.
            if ((this.lastKeyState & 16L) > 0L) {
                if (this.selectedRow != -1) {
                    if (this.selectedBuilding == 0) {
                        this.selectedBuilding = (byte)(this.buildingGroups[this.selectedTier][this.selectedRow].length - 1);
                    } else {
                        --this.selectedBuilding;
                    }

                    this.showUnitName(this.selectedBuilding);
                } else {
                    if (this.selectedTier == 0) {
                        this.selectedTier = (byte)(this.selectedUnit.slotCount - 1);
                    } else {
                        --this.selectedTier;
                    }

                    this.labels[0].setText(this.resources.getText(207 + MarketSimulation.TIER_INDEX[this.selectedTier]), 16777215, true);
                    this.selectedBuilding = 0;
                    this.showUnitName(0);
                }

                this.lastKeyState = 0L;
            } else if ((this.lastKeyState & 64L) > 0L) {
                if (this.selectedRow != -1) {
                    if (this.selectedBuilding == this.buildingGroups[this.selectedTier][this.selectedRow].length - 1) {
                        this.selectedBuilding = 0;
                    } else {
                        ++this.selectedBuilding;
                    }

                    this.showUnitName(this.selectedBuilding);
                } else {
                    if (this.selectedTier == this.selectedUnit.slotCount - 1) {
                        this.selectedTier = 0;
                    } else {
                        ++this.selectedTier;
                    }

                    this.labels[0].setText(this.resources.getText(207 + MarketSimulation.TIER_INDEX[this.selectedTier]), 16777215, true);
                    this.selectedBuilding = 0;
                    this.showUnitName(0);
                }

                this.lastKeyState = 0L;
            } else if ((this.lastKeyState & 4L) > 0L) {
                if (this.selectedRow == 0) {
                    this.selectedRow = -1;
                    this.focusedWidget = this.labels[0];
                    this.labels[0].focused = true;
                    this.removeMenuCommand(this.buildItCommand);
                    this.removeMenuCommand(this.tearDownCommand);
                } else if (this.selectedRow == -1) {
                    this.selectedRow = (byte)(this.rowCount - 1);
                    this.focusedWidget = null;
                    this.labels[0].focused = false;
                    this.addMenuCommand(this.buildItCommand);
                    this.addMenuCommand(this.tearDownCommand);
                } else {
                    --this.selectedRow;
                }

                if (this.selectedRow != -1) {
                    this.selectedBuilding = 0;
                    this.showUnitName(0);
                }

                this.lastKeyState = 0L;
            } else if ((this.lastKeyState & 256L) > 0L) {
                if (this.selectedRow == this.rowCount - 1) {
                    this.selectedRow = -1;
                    this.removeMenuCommand(this.buildItCommand);
                    this.removeMenuCommand(this.tearDownCommand);
                    this.focusedWidget = this.labels[0];
                    this.labels[0].focused = true;
                } else if (this.selectedRow == -1) {
                    this.addMenuCommand(this.buildItCommand);
                    this.addMenuCommand(this.tearDownCommand);
                    this.focusedWidget = null;
                    this.labels[0].focused = false;
                    this.selectedRow = 0;
                } else {
                    ++this.selectedRow;
                }

                if (this.selectedRow != -1) {
                    this.selectedBuilding = 0;
                    this.showUnitName(0);
                }

                this.lastKeyState = 0L;
            }
        } else if (this.currentScreen == 1) {
            // Key 0 alone opens the map view.
            if (this.lastKeyState == 1L) {
                this.nextScreen = 12;
                this.lastKeyState = 0L;
                return;
            }

            if (this.hero != null) {
                // Spawn chance exists only when there is no enemy: at update counts 5, 20, 35 and
                // so on, a roll of randomInt(20) < 5 spawns one.
                if (this.enemy == null && this.frameCountBit % 15 == 5 && GameResources.randomInt(20) < 5) {
                    this.spawnEnemy();
                    this.enemySpawnFrame = this.frameCountBit;
                    this.hudDirty = true;
                }

                // An enemy whose id is 0 stops thinking and moving; a hero id of 0 leads to game
                // over below.
                if (this.enemy != null && this.enemy.targetHeading != -2 && this.enemy.id != 0) {
                    this.enemy.think(this.hero);
                }

                // Turning reads the held key word, so holding a key turns 32 steps (one eighth of
                // a turn) every frame. Pound and star call fire with 5 and 2.
                if ((keyState & 16L) > 0L) {
                    this.hero.heading = (this.hero.heading + 32) % 256;
                } else if ((keyState & 64L) > 0L) {
                    this.hero.heading -= 32;
                    if (this.hero.heading < 0) {
                        this.hero.heading += 256;
                    }
                } else if ((keyState & 2048L) > 0L) {
                    this.hero.fire(5);
                } else if ((keyState & 1024L) > 0L) {
                    this.hero.fire(2);
                }

                // Every fifth frame both trails shift one place toward the front, dropping the
                // oldest entry. Entry 4 is rewritten each frame below with the current position.
                if (this.frameCountBit % 5 == 0) {
                    for(int ship = 0; ship < 2; ++ship) {
                        for(int step = 0; step < 4; ++step) {
                            this.wakeX[ship][step] = this.wakeX[ship][step + 1];
                            this.wakeY[ship][step] = this.wakeY[ship][step + 1];
                            this.wakeHeading[ship][step] = this.wakeHeading[ship][step + 1];
                        }
                    }
                }

                this.hero.move(this.windAngle, this.windStrength, this.enemy);
                int townId = this.findNearbyUnitId(this.hero.offsetX / 64 / 24, this.hero.offsetY / 64 / 24);
                // Near a town (townId nonzero) the town commands are added once, detected by the
                // menu holding at most Help. Leaving (townId 0) removes them again. Battle mode
                // has no Enter port command.
                if (this.activeCommands.size() <= 1 && townId != 0 && (this.enemy == null || this.enemy.id != 0)) {
                    this.setCommands(this.moveCommands, true);
                    this.targetUnit = (MarketSimulation)this.towns.elementAt(townId - 3);
                    if (this.gameMode == 1) {
                        this.removeMenuCommand(this.enterPortCommand);
                    }
                } else if (townId == 0 && this.activeCommands.size() > 1) {
                    this.setCommands(this.moveCommands, false);
                    if (this.enemy != null && this.enemy.id == 0 && this.targetUnit != null) {
                        this.setCommands(this.takeoverCommands, true);
                        this.showAlert(new StringBuffer().append(this.resources.getText(278)).append(this.resources.getText(293)).toString());
                        if (this.gameMode == 1) {
                            this.removeMenuCommand(this.boardCommand);
                        } else if (this.gameMode == 2) {
                            this.removeMenuCommand(this.takeoverCommand);
                        }
                    }

                    this.targetUnit = null;
                }

                this.wakeX[0][4] = this.hero.offsetX / 64;
                this.wakeY[0][4] = this.hero.offsetY / 64;
                this.wakeHeading[0][4] = this.hero.heading;
                if (this.enemy != null && this.enemy.id != 0) {
                    this.enemy.move(this.windAngle, this.windStrength, this.hero);
                    this.wakeX[1][4] = this.enemy.offsetX / 64;
                    this.wakeY[1][4] = this.enemy.offsetY / 64;
                    this.wakeHeading[1][4] = this.enemy.heading;
                } else {
                    this.wakeX[1][4] = -1;
                    this.wakeY[1][4] = -1;
                    this.wakeHeading[1][4] = -1;
                }

                if (GameResources.randomInt(100) < 5) {
                    this.windStrength = GameResources.randomInt(3);
                }

                // The angle drifts by -6 + randomInt(12) and is wrapped back into 0..255.
                if (GameResources.randomInt(100) < 6) {
                    this.windAngle += -6 + GameResources.randomInt(12);
                    if (this.windAngle < 0) {
                        this.windAngle += 256;
                    } else {
                        this.windAngle %= 256;
                    }
                }

                // Adding 16 before dividing by 32 rounds to the nearest of eight sectors. The
                // wind sprite holds eight frames per windStrength value. Example: windAngle 90
                // gives 106 / 32 = sector 3.
                int windSector = (this.windAngle + 16) % 256;
                this.windSprite.setFrame(this.windStrength * 8 + windSector / 32);
            }

            // Every fifth frame each animated tile steps 13 → 14 → 15 → 13. From 15, 15 % 13 + 1 =
            // 3 and 3 % 3 = 0, which gives 13 again.
            if (this.frameCountBit % 5 == 0) {
                for(int i = 0; i < 3; ++i) {
                    this.mapLayer.setAnimatedTile(this.animatedTileIds[i], 13 + (this.mapLayer.getAnimatedTile(this.animatedTileIds[i]) % 13 + 1) % 3);
                }
            }

            // hero.checkHit runs even when there is no enemy and receives the null.
            boolean enemyHit = this.hero.checkHit(this.enemy);
            if (this.enemy != null) {
                // Any drop in hero.ammo across the enemy's hit check is taken from the cannon
                // slot, then ammo is refilled from that slot up to the kind's limit. Example: kind
                // 0 (8 cannons), ammo 8 → 6 and slot 20 → 18 give min(max(6, 18), 8) = 8. Without
                // a cannon slot, ammo is 0.
                int ammoBefore = this.hero.ammo;
                boolean heroHit = this.enemy.checkHit(this.hero);
                if (this.cannonSlot != -1) {
                    this.hero.slotCounts[this.cannonSlot] -= ammoBefore - this.hero.ammo;
                    this.hero.ammo = Math.min(Math.max(this.hero.ammo, this.hero.slotCounts[this.cannonSlot]), MAX_CANNONS[this.hero.kind]);
                } else {
                    this.hero.ammo = 0;
                }

                if (heroHit) {
                    this.hudDirty = true;
                    this.activate(this.hero);
                    if (this.hero.id == 0) {
                        this.nextScreen = 10;
                        return;
                    }
                }

                if (enemyHit) {
                    this.activate(this.enemy);
                    this.hudDirty = true;
                }

                // 11520 fixed-point units are 180 pixels; an enemy farther away is dropped.
                if (Tank.distance(this.hero.offsetX, this.hero.offsetY, this.enemy.offsetX, this.enemy.offsetY) > 11520) {
                    if (this.enemy.id == 0) {
                        this.setCommands(this.takeoverCommands, false);
                    }

                    this.clearTarget();
                    this.enemySpawnFrame = 0;
                }
            }
        } else if (this.currentScreen == 11) {
            // Boarding result: fire leads to the cargo screen outside battle mode; in battle mode
            // it returns to sea and saves.
            if ((keyState & 32L) > 0L) {
                if (this.gameMode != 1) {
                    this.nextScreen = 3;
                } else {
                    this.hudDirty = true;
                    this.nextScreen = 1;
                    this.clearTarget();
                    this.saveState();
                }
            }
        } else if (this.currentScreen == 10) {
            if ((keyState & 32L) > 0L) {
                this.endGame = true;
            }
        } else if (this.currentScreen == 6) {
            // Promotion screen: fire returns to the city.
            if ((keyState & 32L) > 0L) {
                this.nextScreen = 5;
            }
        } else if (this.currentScreen == 2) {
            // While the good icon is focused, left and right cycle goods 0..tierLevel with
            // wrap.
            if (this.focusedWidget instanceof ItemIconWidget) {
                if ((this.lastKeyState & 16L) > 0L) {
                    if (this.selectedGood == 0) {
                        this.selectedGood = (byte)this.selectedUnit.tierLevel;
                    } else {
                        --this.selectedGood;
                    }

                    this.updateUnitPanel(this.selectedGood);
                    this.lastKeyState = 0L;
                } else if ((this.lastKeyState & 64L) > 0L) {
                    if (this.selectedGood == (byte)this.selectedUnit.tierLevel) {
                        this.selectedGood = 0;
                    } else {
                        ++this.selectedGood;
                    }

                    this.updateUnitPanel(this.selectedGood);
                    this.lastKeyState = 0L;
                }

                // Keeps the bottom hint icon visible on the market screen while the good icon has
                // focus.
                this.showScrollHint = true;
            }
        } else if (this.currentScreen == 5 && this.focusedWidget != null) {
            // City screen: left and right cycle cityGoodIndex over slotCount, and
            // MarketSimulation.TIER_INDEX turns it into a good id for the icon and name.
            if ((this.lastKeyState & 16L) > 0L) {
                if (this.cityGoodIndex == 0) {
                    this.cityGoodIndex = this.selectedUnit.slotCount - 1;
                } else {
                    --this.cityGoodIndex;
                }

                this.portraitWidgets[0].icon = this.unitFrames[MarketSimulation.TIER_INDEX[this.cityGoodIndex]];
                this.labels[4].setText(this.resources.getText(207 + MarketSimulation.TIER_INDEX[this.cityGoodIndex]), 16744448, true);
                this.lastKeyState = 0L;
            } else if ((this.lastKeyState & 64L) > 0L) {
                if (this.cityGoodIndex == this.selectedUnit.slotCount - 1) {
                    this.cityGoodIndex = 0;
                } else {
                    ++this.cityGoodIndex;
                }

                this.portraitWidgets[0].icon = this.unitFrames[MarketSimulation.TIER_INDEX[this.cityGoodIndex]];
                this.labels[4].setText(this.resources.getText(207 + MarketSimulation.TIER_INDEX[this.cityGoodIndex]), 16744448, true);
                this.lastKeyState = 0L;
            }
        }

        // City clock: every 45th city frame is one turn. The home town's gold after the turn is
        // added to timeLeft, which lowers it when gold is negative.
        if (this.resources.display.getCurrent() == this && this.gameMode == 3 && this.currentScreen == 5) {
            ++this.turnCounter;
            if (this.turnCounter % 45 == 0) {
                this.advanceTurn();
                this.timeLeft += this.selectedUnit.gold;
            }
        }
    }

    /**
     * Moves the calendar one month, rolls a random loss, ticks every town's economy, refreshes the
     * city labels, checks city-mode failure and promotion, reports a loss, then saves.
     */
    public void advanceTurn() {
        ++this.dayCounter;
        // With cheatEnabled, from the sixth day on, update shows the demo form.
        if (this.dayCounter >= 6 && this.cheatEnabled) {
            this.bonusFlag = true;
        }

        int messageId = 0;
        int loss = 0;
        // A 3-in-100 event: at sea the crew loses randomInt(5% of crew) men, at least 1; in the
        // city the value drops by randomInt(20% of value), at least 1.
        if (this.currentScreen == 1 && GameResources.randomInt(100) < 3) {
            messageId = 271;
            this.hero.crew -= loss = Math.max(GameResources.randomInt(this.hero.crew * 5 / 100), 1);
        } else if (this.currentScreen == 5 && GameResources.randomInt(100) < 3) {
            messageId = 270;
            this.selectedUnit.value -= loss = Math.max(GameResources.randomInt(this.selectedUnit.value * 20 / 100), 1);
        }

        // Every town ticks. The home town (selectedUnit) is flagged true, and lockEnabled is
        // passed through.
        for(int i = 0; i < this.towns.size(); ++i) {
            ((MarketSimulation)this.towns.elementAt(i)).tick(this.towns.elementAt(i) == this.selectedUnit, true, this.dayCounter, this.lockEnabled);
        }

        if (this.currentScreen == 5) {
            // Example: dayCounter 14 shows monthLabels[2] and the year 1504.
            this.labels[0].setText(new StringBuffer().append(this.monthLabels[this.dayCounter % 12]).append(" ").append(this.startYear + this.dayCounter / 12).toString(), 16777215, true);
            this.labels[3].setText(new StringBuffer().append(this.selectedUnit.gold).append(" ").append(this.resources.getText(237)).toString(), this.selectedUnit.gold > 0 ? 16776960 : 16711680, true);
            this.labels[2].setText(new StringBuffer().append(this.selectedUnit.value).append(" ").append(this.resources.getText(261)).toString(), 16777215, true);
        }

        if (this.gameMode == 3) {
            // A turn counts as a crisis when gold and income are both negative, or when
            // averagePercent is below 20. Seven crisis turns in a row end the game, and any good
            // turn resets the count.
            if (this.selectedUnit.gold < 0 && this.selectedUnit.income < 0 || this.selectedUnit.averagePercent < 20) {
                ++this.crisisTurns;
            } else {
                this.crisisTurns = 0;
            }

            if (this.crisisTurns > 6) {
                this.nextScreen = 10;
            }

            // Promotion: a value reaching the current stage's threshold advances stageIndex and
            // shows screen 6; the last threshold is never passed.
            if (this.stageIndex < MarketSimulation.TIER_THRESHOLDS.length - 1 && this.currentScreen == 5 && this.selectedUnit.value >= MarketSimulation.TIER_THRESHOLDS[this.stageIndex]) {
                ++this.stageIndex;
                this.nextScreen = 6;
            }
        }

        if (messageId != 0) {
            // Outside city mode, an aggressive hero skips the message and also the save below.
            if (this.gameMode != 3 && this.hero.aggressive) {
                return;
            }
            String template = this.resources.getText(messageId);
            // The message text has a '|' where the loss goes: "a|b" with a loss of 3 becomes
            // "a3b". Form index 5 refreshes the display when it is closed.
            String message = new StringBuffer().append(template.substring(0, template.indexOf("|"))).append(loss).append(template.substring(template.indexOf("|") + 1)).toString();
            this.showInfoForm(this.resources.getText(269), message, 1, 5);
        }

        this.saveState();
    }

    /**
     * Angle between vectors a and b in 256-step units, from 0 to 127: the cosine, scaled to plus
     * or minus 127, is looked up in angleTable. lengthA and lengthB must be nonzero. Example: a =
     * (1, 0) and b = (0, 5) with lengths 1 and 5 give a cosine of 0 and index 127.
     */
    public int lookupDirection(int ax, int ay, int bx, int by, int lengthA, int lengthB) {
        int cosine = (ax * bx + ay * by) * 127 / (lengthA * lengthB);
        return this.angleTable[(cosine + 127) % 256];
    }

    /**
     * Drops the enemy, empties its wake trail, stops sounds and marks the HUD for redrawing.
     */
    public void clearTarget() {
        this.enemy = null;

        for(int i = 0; i < 5; ++i) {
            this.wakeX[1][i] = -1;
            this.wakeY[1][i] = -1;
            this.wakeHeading[1][i] = -1;
        }

        this.hudDirty = true;
        this.stopPlayers();
        this.soundPlayed = false;
    }

    /**
     * Places an enemy 160 pixels from the hero in a random direction, retrying with no limit until
     * isWalkable accepts the cell. It then rolls kind, nation, money, crew, ammo and 1 +
     * randomInt(4) distinct goods, points the ship at the hero, and may make it aggressive.
     */
    public void spawnEnemy() {
        int radius = 160;
        int spawnX = 0;
        int spawnY = 0;

        // Cell indexes divide pixel x by mapCellSize[1] and pixel y by mapCellSize[0].
        for(boolean walkable = false; !walkable; walkable = this.isWalkable(spawnX / this.mapCellSize[1], spawnY / this.mapCellSize[0], this.hero)) {
            int angle = GameResources.randomInt(256);
            // sineTable[(angle + 64) % 256] serves as the cosine; y is subtracted because screen y
            // grows downward.
            spawnX = this.hero.offsetX / 64 + this.sineTable[(angle + 64) % 256] * radius / 127;
            spawnY = this.hero.offsetY / 64 - this.sineTable[angle] * radius / 127;
        }

        int kind = GameResources.randomInt(6);
        int nation = 1 + GameResources.randomInt(7);
        if (this.gameMode == 3) {
            // In city mode the enemy's nation is rerolled until it differs from the home town's
            // id.
            for(; nation == this.selectedUnit.townId; nation = 1 + GameResources.randomInt(7)) {
            }
        }

        // Money is randomInt(5000) times 1.5 in battle mode and times 1 otherwise; crew is (50 +
        // randomInt(51)) percent of the kind's maximum.
        this.enemy = new Tank(this, spawnX * 64, spawnY * 64, GameResources.randomInt(5000) * (this.gameMode == 1 ? 15 : 10) / 10, kind, 50, 80, MAX_CREW[kind] * (50 + GameResources.randomInt(51)) / 100, nation);
        this.enemy.ammo = MAX_CANNONS[kind] * (30 + GameResources.randomInt(70)) / 100;
        int slotCount = 1 + GameResources.randomInt(4);

        for(int slot = 0; slot < slotCount; ++slot) {
            int unique = 0;
            int good = -1;

            // A good is redrawn while it equals 12 or matches an earlier slot, so each slot holds
            // a distinct good other than 12.
            while(unique == 0) {
                unique = 1;
                good = GameResources.randomInt(12);
                if (good == 12) {
                    unique = 0;
                    continue;
                }

                for(int other = 0; other < slot; ++other) {
                    if (this.enemy.slotKinds[other] == good) {
                        unique = 0;
                    }
                }
            }

            this.enemy.slotKinds[slot] = good;
            // Each slot gets 1 + randomInt(capacity / slotCount) units of its good.
            this.enemy.slotCounts[slot] = 1 + GameResources.randomInt(CARGO_CAPACITY[this.enemy.kind] / slotCount);
        }

        int dx = this.hero.offsetX - this.enemy.offsetX;
        int dy = this.hero.offsetY - this.enemy.offsetY;
        // Heading from the cosine against the x axis. When dy > 0 (hero below), it is mirrored to
        // 256 - heading, turning the half-circle result into a full circle.
        int heading = this.lookupDirection(1, 0, dx, dy, 1, Tank.distance(this.enemy.offsetX, this.enemy.offsetY, this.hero.offsetX, this.hero.offsetY));
        if (dy > 0) {
            heading = 256 - heading;
        }

        this.enemy.heading = heading;
        // An enemy whose id is 1 is always aggressive and has its money doubled; trade mode then
        // divides the money by 10.
        if (this.enemy.id == 1) {
            this.activate(this.enemy);
            this.enemy.cost *= 2;
        }

        if (this.gameMode == 2) {
            this.enemy.cost /= 10;
        }

        // Each town whose id matches the enemy's id rolls randomInt(20) < bonus, so a higher bonus
        // makes such ships aggressive more often.
        for(int townIndex = 0; townIndex < this.towns.size(); ++townIndex) {
            if (((MarketSimulation)this.towns.elementAt(townIndex)).townId == this.enemy.id && GameResources.randomInt(20) < ((MarketSimulation)this.towns.elementAt(townIndex)).bonus) {
                this.activate(this.enemy);
            }
        }

    }

    /**
     * A cell is accepted when its value is negative or at least 13, it lies off the outer ring of
     * the map, and it is not the given ship's own cell; any exception also rejects it.
     */
    public boolean isWalkable(int column, int row, Tank ship) {
        try {
            // Holds one entry, so only the cell itself is tested.
            byte[][] offsets = new byte[][]{{0, 0}};

            for(int i = 0; i < offsets.length; ++i) {
                if (this.mapLayer.getCell(Math.max(0, Math.min(column + offsets[i][0], this.mapLayer.getColumns() - 1)), Math.max(0, Math.min(row + offsets[i][1], this.mapLayer.getRows() - 1))) < 13 && this.mapLayer.getCell(Math.max(0, Math.min(column + offsets[i][0], this.mapLayer.getColumns() - 1)), Math.max(0, Math.min(row + offsets[i][1], this.mapLayer.getRows() - 1))) >= 0 || column + offsets[i][0] < 1 || column + offsets[i][0] >= this.mapLayer.getColumns() - 1 || row + offsets[i][1] < 1 || row + offsets[i][1] >= this.mapLayer.getRows() - 1) {
                    return false;
                }
            }

            if (ship != null && column == ship.offsetX / 64 / 24 && row == ship.offsetY / 64 / 24) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the id of the first town whose sprite point (x + 35, y + 40) lies less than 60
     * pixels from the hero's pixel position, or 0 when none does.
     */
    public int findNearbyUnitId(int column, int row) {
        try {
            for(int i = 0; i < this.towns.size(); ++i) {
                if (Tank.distance(this.townSprites[i][0] + 35, this.townSprites[i][1] + 40, this.hero.offsetX / 64, this.hero.offsetY / 64) < 60) {
                    return ((MarketSimulation)this.towns.elementAt(i)).townId;
                }
            }

            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * In easyMode, draws with the system font: eight black copies offset one pixel around the
     * text, then the coloured copy on top, giving a one-pixel outline. The clip reaches half the
     * text width left of centered text. Otherwise the bitmap font draws the text one pixel lower.
     */
    public void drawOutlinedText(Graphics g, String text, int x, int y, int color, boolean outlined, int anchor) {
        if (this.easyMode) {
            g.setFont(this.font);
            g.setClip((anchor & 4) <= 0 ? x - this.font.stringWidth(text) / 2 - 1 : x - 1, y - 1, g.getClipWidth() + 3, this.font.getHeight() + 4);
            g.setColor(0);
            g.drawString(text, x - 1, y - 1, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x + 1, y - 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y + 1, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
            g.setColor(color);
            g.drawString(text, x, y, anchor);
        } else {
            this.drawBitmapText(g, text, x, y + 1, color, anchor);
        }

    }

    /**
     * Draws text cell by cell from a glyph sheet of 7 by 8 pixel glyphs. Each cell is clipped to
     * one glyph inside the caller's clip, and the sheet is drawn shifted left by glyphIndex * 7 so
     * only that glyph shows. Anchor bit 1 (HCENTER) shifts the text left by half its width, bit 8
     * (RIGHT) by all of it. Characters missing from glyphOrder leave a blank cell, and the clip
     * ends reset to the full screen.
     */
    void drawBitmapText(Graphics g, String text, int x, int y, int color, int anchor) {
        int startX = x;
        int clipX = g.getClipX();
        int clipWidth = g.getClipWidth();
        text = text.toLowerCase();
        if ((anchor & 1) > 0) {
            startX -= text.length() * this.glyphWidth / 2;
        } else if ((anchor & 8) > 0) {
            startX -= text.length() * this.glyphWidth;
        }

        for(int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            int glyphIndex = this.glyphOrder.indexOf(c);
            int rowOffset = 0;
            // Glyphs after the 23rd sit in a second row of the font image
            if (glyphIndex > 23) {
                // Example: 'y' is index 24, so it is drawn from column 1 of the second row, 8
                // pixels down the sheet.
                glyphIndex -= 23;
                rowOffset = 8;
            }

            g.setClip(Math.max(clipX, startX + i * this.glyphWidth), y, Math.max(0, Math.min(this.glyphWidth, clipX + clipWidth - (startX + i * this.glyphWidth))), this.glyphHeight);
            if (glyphIndex >= 0) {
                // Only these four colours pick a sheet; any other colour reuses the sheet chosen
                // by the last call.
                switch(color) {
                    case 16711680:
                        this.glyphImage = this.blueImage;
                        break;
                    case 16744448:
                        this.glyphImage = this.redImage;
                        break;
                    case 16776960:
                        this.glyphImage = this.yellowImage;
                        break;
                    case 16777215:
                        this.glyphImage = this.glowImage;
                        break;
                    default:
                        break;
                }

                g.drawImage(this.glyphImage, startX + i * this.glyphWidth - glyphIndex * this.glyphWidth, y - rowOffset, 0);
            }
        }

        g.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Rebuilds the bottom panel in mapBuffer: the background, then the hero's ammo (two digits)
     * and crew (three digits), and the enemy's when there is one. paintScreen calls it only when
     * hudDirty is set.
     */
    public void drawHud() {
        this.mapBufferGraphics.setClip(0, 0, this.mapBackground.getWidth(), this.mapBackground.getHeight());
        this.mapBufferGraphics.drawImage(this.mapBackground, 0, 0, 0);
        this.drawNumber(this.mapBufferGraphics, this.hero.ammo, 40, 4, 10);
        this.drawNumber(this.mapBufferGraphics, this.hero.crew, 113, 4, 100);
        if (this.enemy != null) {
            this.mapBufferGraphics.setClip(0, 0, this.mapBackground.getWidth(), this.mapBackground.getHeight());
            this.drawNumber(this.mapBufferGraphics, this.enemy.ammo, 62, 4, 10);
            this.drawNumber(this.mapBufferGraphics, this.enemy.crew, 142, 4, 100);
        }

    }

    /**
     * Draws value with one digit per power of ten, from divisor down to 1, leading zeros included:
     * 7 with divisor 100 shows 007. Each digit clips a 9 by 9 box and shifts the numberFont strip
     * up by digit * 9, so the strip holds 0 to 9 in 9-pixel rows. Digits advance 7 pixels.
     */
    public void drawNumber(Graphics g, int value, int x, int y, int divisor) {
        for(; divisor > 0; divisor /= 10) {
            g.setClip(x, y, 9, 9);
            int digit = value / divisor;
            g.drawImage(this.numberFont, x, y - digit * 9, 20);
            x += 7;
            value %= divisor;
        }

    }

    /**
     * Refreshes the cargo screen for the selected slot: icon, name, the town's price in port, and
     * the slider range.
     */
    public void updateSelectedSlot() {
        this.portraitWidgets[0].icon = this.hero.slotKinds[this.selectedSlot] != -1 ? this.unitFrames[this.hero.slotKinds[this.selectedSlot]] : this.emptySlotImage;
        this.labels[0].setText(this.hero.slotKinds[this.selectedSlot] != -1 ? this.resources.getText(207 + this.hero.slotKinds[this.selectedSlot]) : "--", 16777215, true);
        if (this.targetUnit != null && this.hero.slotKinds[this.selectedSlot] != -1) {
            this.labels[1].enabled = true;
            this.labels[1].setText(new StringBuffer().append(this.resources.getText(205)).append(" ").append(this.targetUnit.prices[this.hero.slotKinds[this.selectedSlot]]).toString(), 16776960, true);
        } else {
            this.labels[1].enabled = false;
        }

        this.sliderWidgets[0].enabled = this.hero.slotKinds[this.selectedSlot] != -1;
        // The slider may go up to the current count plus what fits and is offered, and at least to
        // 1. Example: capacity 160, load 100, count 20 and an offer of 50 give 20 + min(60, 50) =
        // 70.
        this.sliderWidgets[0].maxValue = Math.max(this.hero.slotCounts[this.selectedSlot], Math.max(1, this.hero.slotCounts[this.selectedSlot] + Math.min(CARGO_CAPACITY[this.hero.kind] - this.hero.cargoLoad(), this.unitCounts[this.selectedSlot])));
        this.sliderWidgets[0].setValue(this.hero.slotCounts[this.selectedSlot]);
    }

    /**
     * Paints the current screen. It draws nothing while another displayable is current, for one
     * call after repaintSkip, or while pausedOverlay is set. The open command menu replaces the
     * screen, and widgets and a few overlays are drawn after the per-screen switch.
     */
    public void paintScreen(Graphics g) {
        if (this.resources.display.getCurrent() != this) {
            return;
        }
        if (this.repaintSkip) {
            this.repaintSkip = false;
            return;
        }

        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.pausedOverlay) {
            return;
        }

        if (this.commandMenuOpen) {
            this.drawCommandMenu(g);
            return;
        }

        switch(this.currentScreen) {
            case 1: {
                // The camera keeps the hero centered but inside the 720 by 360 pixel map: cameraX
                // is clamped to 0..720 - width, and cameraY likewise.
                this.cameraX = Math.min(720 - this.getWidth(), Math.max(0, this.hero.offsetX / 64 - this.getWidth() / 2));
                this.cameraY = Math.min(360 - this.getHeight(), Math.max(0, this.hero.offsetY / 64 - this.getHeight() / 2));
                this.mapLayer.setPosition(-this.cameraX, -this.cameraY);
                this.mapLayer.paint(g);
                this.paintLayer(this.backgroundLayerId, g, -this.cameraX, -this.cameraY);

                for(int i = 0; i < this.towns.size(); ++i) {
                    MarketSimulation town = (MarketSimulation)this.towns.elementAt(i);
                    if (this.targetUnit != null && this.targetUnit.townId == town.townId) {
                        // Town flags use three frames per id; the target town's flag animates
                        // through them.
                        this.cursorFrame.setFrame(town.townId * 3 + this.frameCountBit % 3);
                    } else {
                        this.cursorFrame.setFrame(town.townId * 3);
                    }

                    this.cursorFrame.paintAt(g, this.townSprites[i][0] - this.cameraX, this.townSprites[i][1] - this.cameraY);
                }

                for(int ship = 0; ship < 2; ++ship) {
                    for(int step = 0; step < 5; ++step) {
                        if (this.wakeX[ship][step] != -1) {
                            // Wake frame: the heading rounded to one of eight 32-step sectors, the
                            // same rounding the wind sprite uses.
                            this.wakeSprite.setFrame((this.wakeHeading[ship][step] + 16) % 256 / 32);
                            this.wakeSprite.paintAt(g, this.wakeX[ship][step] - this.cameraX - 12, this.wakeY[ship][step] - this.cameraY - 5);
                        }
                    }
                }

                // Ships and shots are gathered and then bubble-sorted by offsetY, so lower objects
                // overlap higher ones.
                Vector drawables = new Vector();
                drawables.addElement(this.hero);
                if (this.enemy != null) {
                    drawables.addElement(this.enemy);
                }

                if (this.hero.missile != null) {
                    drawables.addElement(this.hero.missile);
                }

                if (this.enemy != null && this.enemy.missile != null) {
                    drawables.addElement(this.enemy.missile);
                }

                // Sort by y so nearer objects are drawn last
                for(int last = drawables.size() - 1; last > 0; --last) {
                    for(int i = 0; i < last; ++i) {
                        if (((OffsetPainter)drawables.elementAt(i + 1)).offsetY < ((OffsetPainter)drawables.elementAt(i)).offsetY) {
                            OffsetPainter swap = (OffsetPainter)drawables.elementAt(i);
                            drawables.setElementAt(drawables.elementAt(i + 1), i);
                            drawables.setElementAt(swap, i + 1);
                        }
                    }
                }

                for(int i = 0; i < drawables.size(); ++i) {
                    ((OffsetPainter)drawables.elementAt(i)).drawAt(g, -this.cameraX, -this.cameraY);
                }

                if (this.hudDirty) {
                    this.drawHud();
                    this.hudDirty = false;
                }

                this.windSprite.paintAt(g, this.getWidth() - this.windSprite.getSpriteWidth() - 1, 1);
                if (this.enemy != null) {
                    this.cursorFrame.setFrame(this.enemy.id * 3 + this.frameCountBit % 3);
                    // After a spawn, the enemy panel slides up 4 pixels per frame. Example: with a
                    // panel height of 40, five frames after the spawn it sits 40 - min(40, 20) =
                    // 20 pixels below its rest position.
                    int panelY = this.getHeight() - this.mapBuffer.getHeight() - this.panelImage.getHeight();
                    if (this.enemySpawnFrame != 0) {
                        panelY += this.panelImage.getHeight() - Math.min(this.panelImage.getHeight(), (this.frameCountBit - this.enemySpawnFrame) * 4);
                    }

                    this.cursorFrame.paintAt(g, this.getWidth() - this.panelImage.getWidth() + 8, panelY + 11);
                    g.drawImage(this.panelImage, this.getWidth() - this.panelImage.getWidth(), panelY, 20);
                    // An arrow at the screen edge points toward the enemy along its larger axis:
                    // left (iconImages[0]), right (1), top (2) or bottom (3).
                    int dx = this.enemy.offsetX - this.hero.offsetX;
                    int dy = this.enemy.offsetY - this.hero.offsetY;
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
                        g.drawImage(this.iconImages[0], 1, (this.getHeight() - this.mapBackground.getHeight() - this.iconImages[0].getHeight()) / 2, 20);
                    } else if (direction == 5) {
                        g.drawImage(this.iconImages[1], this.getWidth() - this.iconImages[1].getWidth() - 1, (this.getHeight() - this.mapBackground.getHeight() - this.iconImages[0].getHeight()) / 2, 20);
                    } else if (direction == 1) {
                        g.drawImage(this.iconImages[2], (this.getWidth() - this.iconImages[2].getWidth()) / 2, 1, 20);
                    } else {
                        g.drawImage(this.iconImages[3], (this.getWidth() - this.iconImages[2].getWidth()) / 2, this.getHeight() - this.mapBackground.getHeight() - this.iconImages[3].getHeight() - 1, 20);
                    }
                }

                int barY = this.getHeight() - this.mapBackground.getHeight();
                g.setColor(0);
                g.fillRect(1, barY - 4, 15, 3);
                // Health bar: length healthPercent * 12 / 100 and colour index healthPercent * 49
                // / 100. Example: 50% gives 6 pixels and colour 24, near yellow.
                g.setColor(this.gradientColors[this.hero.healthPercent * 49 / 100]);
                g.drawLine(2, barY - 3, 2 + this.hero.healthPercent * 12 / 100, barY - 3);
                if (this.enemy != null) {
                    g.setColor(0);
                    g.fillRect(this.getWidth() - 16, barY - 4, 15, 6);
                    g.setColor(this.gradientColors[this.enemy.healthPercent * 49 / 100]);
                    g.drawLine(this.getWidth() - 15, barY - 3, this.getWidth() - 15 + this.enemy.healthPercent * 12 / 100, barY - 3);
                }

                g.drawImage(this.mapBuffer, 0, this.getHeight() - this.mapBackground.getHeight(), 20);
                g.drawImage(this.mapBuffer, 0, this.getHeight() - this.mapBuffer.getHeight(), 20);
                break;
            }
            case 2:
                g.drawImage(this.screenImages[3], 0, 0, 20);
                break;
            case 3: {
                g.drawImage(this.screenImages[2], 0, 0, 20);
                g.setColor(0);
                g.fillRect((this.getWidth() - 30) / 2, 16, 31, 5);
                // Load bar, where full picks colour 0 (red). Example: a load of 120 of 160 is 75%,
                // giving colour 49 - 36 = 13 and width 29 * 75 / 100 = 21.
                int loadPercent = Math.min(this.hero.cargoLoad(), CARGO_CAPACITY[this.hero.kind]) * 100 / CARGO_CAPACITY[this.hero.kind];
                g.setColor(this.gradientColors[49 - loadPercent * 49 / 100]);
                g.fillRect((this.getWidth() - 30) / 2 + 1, 17, 29 * loadPercent / 100, 3);
                if (this.hero.slotKinds[this.selectedSlot] != -1 && this.hero.slotCosts[this.selectedSlot] != 0 && this.targetUnit != null) {
                    // Compares the slot's recorded purchase cost with this town's price:
                    // iconImages[3] when the slot was bought dearer, iconImages[2] when cheaper,
                    // and a check mark when equal.
                    int difference = this.hero.slotCosts[this.selectedSlot] - this.targetUnit.prices[this.hero.slotKinds[this.selectedSlot]];
                    if (difference > 0) {
                        g.drawImage(this.iconImages[3], this.labels[1].x + this.labels[1].textWidth + 2, this.labels[1].y, 20);
                        break;
                    }
                    if (difference < 0) {
                        g.drawImage(this.iconImages[2], this.labels[1].x + this.labels[1].textWidth + 2, this.labels[1].y, 20);
                        break;
                    }
                    g.drawImage(this.checkImage, this.labels[1].x + this.labels[1].textWidth + 2, this.labels[1].y, 20);
                }
                break;
            }
            case 4:
                g.drawImage(this.splashImage, 0, 0, 20);
                // While loading, a bar up to 20 pixels wide; otherwise a hint icon blinking three
                // frames on and three off.
                if (this.loadingProgress > 0) {
                    g.setColor(0);
                    g.fillRect(1, this.getHeight() - 6, 23, 5);
                    g.setColor(16711680);
                    g.fillRect(2, this.getHeight() - 5, 20 * this.loadingProgress / 100, 3);
                    break;
                }
                if (this.frameCountBit % 6 < 3 && !this.commandMenuOpen) {
                    g.drawImage(this.iconImages[3], this.getWidth() - 2, this.getHeight() - this.iconImages[3].getHeight() - 1, 24);
                }
                break;
            case 5: {
                g.drawImage(this.screenImages[1], 0, 0, 20);
                g.setColor(0);
                g.fillRect(this.getWidth() / 4, this.labels[4].y + this.font.getHeight() + 3, this.getWidth() / 2 - 1, 4);
                g.fillRect(this.getWidth() / 4, this.labels[0].y + this.font.getHeight() + 4, this.getWidth() / 2 - 1, 4);
                g.fillRect(this.getWidth() / 4, this.labels[4].y + this.font.getHeight() + 9, this.getWidth() / 2 - 1, 4);
                // Three bars: supply percent, stock against capacity, and progress toward the next
                // 45-frame turn.
                int supply = this.selectedUnit.fillPercent[this.cityGoodIndex];
                g.setColor(this.gradientColors[Math.max(0, supply / 2 - 1)]);
                g.fillRect(this.getWidth() / 4 + 1, this.labels[4].y + this.font.getHeight() + 4, (this.getWidth() / 2 - 3) * supply / 100, 2);
                g.setColor(this.gradientColors[this.selectedUnit.stock[MarketSimulation.TIER_INDEX[this.cityGoodIndex]] * 49 / this.selectedUnit.capacity]);
                g.fillRect(this.getWidth() / 4 + 1, this.labels[4].y + this.font.getHeight() + 10, (this.getWidth() / 2 - 3) * this.selectedUnit.stock[MarketSimulation.TIER_INDEX[this.cityGoodIndex]] / this.selectedUnit.capacity, 2);
                g.setColor(this.gradientColors[this.turnCounter % 45 * 49 / 45]);
                g.fillRect(this.getWidth() / 4 + 1, this.labels[0].y + this.font.getHeight() + 5, (this.getWidth() / 2 - 3) * (this.turnCounter % 45) / 45, 2);
                // The icon beside the gold label shows whether income is positive, negative or
                // zero.
                if (this.selectedUnit.income > 0) {
                    g.drawImage(this.iconImages[2], this.labels[3].x + this.labels[3].textWidth / 2 + 2, this.labels[3].y, 20);
                    break;
                }
                if (this.selectedUnit.income < 0) {
                    g.drawImage(this.iconImages[3], this.labels[3].x + this.labels[3].textWidth / 2 + 2, this.labels[3].y, 20);
                    break;
                }
                g.drawImage(this.checkImage, this.labels[3].x + this.labels[3].textWidth / 2 + 2, this.labels[3].y, 20);
                break;
            }
            case 6:
                g.drawImage(this.screenImages[4], 0, 0, 20);
                break;
            case 7: {
                g.drawImage(this.screenImages[3], 0, 0, 20);
                // rowCount is computed here and then read by update's up and down handling, so it
                // reflects the last painted frame. Tier 0 shows only its first row while the
                // town's value is below 150.
                this.rowCount = this.buildingGroups[this.selectedTier].length;
                if (this.selectedTier == 0 && this.selectedUnit.value < 150) {
                    this.rowCount = 1;
                }

                int rowY = (this.getHeight() - this.rowCount * (this.slotFrame.getHeight() + 10)) / 2;

                for(int row = 0; row < this.rowCount; ++row) {
                    int slotX = 7;
                    // The first visible column keeps selectedBuilding inside the window:
                    // min(max(0, selected - 2), max(0, length - 3)) with 3 visible. Example:
                    // length 5 and selected 4 give min(2, 2) = 2, showing columns 2 to 4. All rows
                    // share selectedBuilding.
                    int first = Math.min(Math.max(0, this.selectedBuilding - (this.visibleSlots - 1)), Math.max(0, this.buildingGroups[this.selectedTier][row].length - this.visibleSlots));

                    for(int column = first; column < first + Math.min(this.visibleSlots, this.buildingGroups[this.selectedTier][row].length); ++column) {
                        g.drawImage(this.slotFrame, slotX, rowY, 20);
                        g.drawImage(this.itemImages[this.buildingGroups[this.selectedTier][row][column]], slotX + 6, rowY + 6, 20);
                        int count = this.selectedUnit.getItemCount(this.buildingGroups[this.selectedTier][row][column]);
                        // The digit count fits the number: two digits under 100, three under 1000,
                        // otherwise four.
                        this.drawNumber(g, count, slotX + 7, rowY + 7, count < 1000 ? (count < 100 ? 10 : 100) : 1000);
                        g.setClip(0, 0, this.getWidth(), this.getHeight());
                        if (column > 0) {
                            g.drawImage(this.iconImages[0], slotX - 9, rowY + (this.slotFrame.getHeight() - this.iconImages[0].getHeight()) / 2, 20);
                        }

                        if (this.frameCountBit % 6 < 3 && column == this.selectedBuilding && row == this.selectedRow) {
                            g.setColor(16744448);
                            g.drawRect(slotX, rowY, this.slotFrame.getWidth() - 1, this.slotFrame.getHeight() - 1);
                        }

                        slotX += 56;
                    }

                    if (first + this.visibleSlots < this.buildingGroups[this.selectedTier][row].length) {
                        g.drawImage(this.iconImages[0], slotX - 4, rowY + (this.slotFrame.getHeight() - this.iconImages[0].getHeight()) / 2, 20);
                    }

                    rowY += 60;
                }

                if (this.selectedRow != -1) {
                    g.setColor(0);
                    g.fillRect(110, 26, 40, 7);
                    int level = this.selectedUnit.getItemLevel(this.buildingGroups[this.selectedTier][this.selectedRow][this.selectedBuilding]);
                    // The level bar is 38 pixels at level 100, and its colour moves toward red as
                    // the level rises.
                    g.setColor(this.gradientColors[49 - level / 2 % 50]);
                    g.fillRect(111, 27, level * 38 / 100, 5);
                }
                break;
            }
            case 8:
                g.drawImage(this.screenImages[0], 0, 0, 20);
                // Mode icons use frames 3, 6 and 9; the selected one animates through its next two
                // frames.
                this.cursorFrame.setFrame(3 + (this.selectedMode == 0 ? this.frameCountBit % 3 : 0));
                this.cursorFrame.paintAt(g, this.modeIconPositions[0][0] + 3, this.modeIconPositions[0][1] + 4);
                this.cursorFrame.setFrame(6 + (this.selectedMode == 1 ? this.frameCountBit % 3 : 0));
                this.cursorFrame.paintAt(g, this.modeIconPositions[1][0] + 3, this.modeIconPositions[1][1] + 4);
                this.cursorFrame.setFrame(9 + (this.selectedMode == 2 ? this.frameCountBit % 3 : 0));
                this.cursorFrame.paintAt(g, this.modeIconPositions[2][0] + 3, this.modeIconPositions[2][1] + 4);
                g.drawImage(this.panelImage, this.modeIconPositions[this.selectedMode][0] - 6, this.modeIconPositions[this.selectedMode][1] - 5, 20);
                break;
            case 9:
                g.drawImage(this.screenImages[2], 0, 0, 20);
                this.labels[0].paint(g);
                break;
            case 10:
                if (this.demoMode) {
                    g.setColor(0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                    break;
                }
                g.drawImage(this.screenImages[5], 0, 0, 20);
                break;
            case 11:
                g.drawImage(this.screenImages[2], 0, 0, 20);
                break;
            case 12:
                if (!this.demoMode) {
                    g.drawImage(this.menuBackground, 0, 0, 0);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());
                }

                g.drawImage(this.mapOverlay, 10, 47, 20);
                g.setColor(16711680);

                // Overview map: 5 pixels per cell at offset (10, 47). Towns are red squares with a
                // black outline, and the hero is a blinking white square.
                for(int i = 0; i < this.towns.size(); ++i) {
                    g.fillRect(10 + ((MarketSimulation)this.towns.elementAt(i)).column * 5, 47 + ((MarketSimulation)this.towns.elementAt(i)).row * 5, 5, 5);
                }

                g.setColor(0);

                for(int i = 0; i < this.towns.size(); ++i) {
                    g.drawRect(9 + ((MarketSimulation)this.towns.elementAt(i)).column * 5, 46 + ((MarketSimulation)this.towns.elementAt(i)).row * 5, 6, 6);
                }

                if (this.frameCountBit % 6 < 3) {
                    g.setColor(16777215);
                    g.fillRect(10 + this.hero.offsetX / 64 / 24 * 5, 47 + this.hero.offsetY / 64 / 24 * 5, 5, 5);
                    g.setColor(0);
                    g.drawRect(9 + this.hero.offsetX / 64 / 24 * 5, 46 + this.hero.offsetY / 64 / 24 * 5, 6, 6);
                }
                break;
            case 13:
                g.drawImage(this.splashImage, 0, 0, 20);
                break;
            default:
                break;
        }

        // The credits screen hides its labels after 25 frames.
        if (this.frameCountBit <= 25 || this.currentScreen != 13) {
            for(int i = 0; i < this.widgets.size(); ++i) {
                ((Widget)this.widgets.elementAt(i)).paint(g);
            }
        }

        if (this.currentScreen == 3) {
            this.drawNumber(g, this.selectedSlot + 1, this.portraitWidgets[0].x + 7, this.portraitWidgets[0].y + 7, 1);
        }

        if (this.showScrollHint || this.currentScreen == 2) {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(this.iconImages[3], 2, this.getHeight() - this.iconImages[3].getHeight() - 1, 20);
        }

        if (this.showLoadingIcon && this.cornerIcon != null) {
            g.drawImage(this.cornerIcon, this.getWidth() - 1, 1, 24);
        }
    }

    /**
     * Shows a window of seven goods around menuScrollPos, three above it where possible, and
     * disables the rest so focus movement skips them. Example: 10 goods at position 6 give first =
     * min(max(0, 3), 3) = 3, showing goods 3 to 9. On screen 9 the widgets start with the goods,
     * so menuScrollPos matches the goods index.
     */
    public void updateMenuScroll() {
        int first = Math.min(Math.max(0, this.menuScrollPos - 3), this.offeredGoods.size() - 7);

        for(int i = 0; i < this.toggleWidgets.length; ++i) {
            if (i >= first && i - first < 7) {
                this.toggleWidgets[i].setPosition(this.toggleWidgets[i].x, 32 + (i - first) * 22);
                this.toggleWidgets[i].enabled = true;
            } else {
                this.toggleWidgets[i].enabled = false;
            }
        }

        this.scrollbar.value = first;
    }

    /**
     * Called by keyReleased. Clearing lastKeyState cancels a press not yet handled, and clearing
     * keyLatched lets the command menu take the next press.
     */
    public void onKeysReleased(long state) {
        this.lastKeyState = 0L;
        if (this.keyLatched) {
            this.keyLatched = false;
        }

    }

    /**
     * Called from keyPressed with the whole held-key word. On the title and credits, any word
     * other than fire alone pauses to the main menu. Sea, mode select and boarding only record
     * lastKeyState for update. Other screens act here while the command menu is closed: fire,
     * left, right, up and down are checked in that order, and only the first match acts.
     */
    public void handleKeys(long state) {
        if (this.currentScreen != 4 && this.currentScreen != 13 || state == 32L) {
            this.lastKeyState = state;
            if (this.currentScreen != 8 && this.currentScreen != 1 && this.currentScreen != 11) {
                if (this.commandMenuOpen) {
                    return;
                }
                if ((state & 32L) > 0L) {
                    if (this.focusedWidget != null) {
                        this.focusedWidget.update(32L);
                        if (this.currentScreen != 2 && this.currentScreen != 9) {
                            if (this.currentScreen == 3 && this.focusedWidget == this.portraitWidgets[0] && this.offeredGoods.size() > 0) {
                                this.nextScreen = 9;
                            }
                        } else {
                            // On the market and goods-select screens the check boxes act as one
                            // radio group: checking one unchecks the rest.
                            if (this.focusedWidget instanceof CheckBox && ((CheckBox)this.focusedWidget).checked) {
                                for(int i = 0; i < this.toggleWidgets.length; ++i) {
                                    if (this.toggleWidgets[i] != this.focusedWidget) {
                                        this.toggleWidgets[i].checked = false;
                                    }
                                }
                            }

                            // The market screen stores the choice in kind: 2 for the first box, 1
                            // for the second, 0 for neither.
                            if (this.currentScreen == 2) {
                                if (this.toggleWidgets[0].checked) {
                                    this.selectedUnit.kind[this.selectedGood] = 2;
                                } else if (this.toggleWidgets[1].checked) {
                                    this.selectedUnit.kind[this.selectedGood] = 1;
                                } else {
                                    this.selectedUnit.kind[this.selectedGood] = 0;
                                }
                            }
                        }
                    }
                } else if ((state & 16L) > 0L) {
                    if (this.focusedWidget != null) {
                        this.focusedWidget.update(16L);
                        // Cargo screen: the portrait cycles backwards through the slots, and the
                        // slider sells.
                        if (this.currentScreen == 3) {
                            if (this.focusedWidget == this.portraitWidgets[0]) {
                                --this.selectedSlot;
                                if (this.selectedSlot < 0) {
                                    this.selectedSlot += this.hero.slotKinds.length;
                                }

                                this.updateSelectedSlot();
                            } else if (this.focusedWidget == this.sliderWidgets[0]) {
                                int previous = this.hero.slotCounts[this.selectedSlot];
                                this.hero.slotCounts[this.selectedSlot] = this.sliderWidgets[0].value;
                                // Sold units go back to the offer, and in port the hero is paid
                                // the town price. Example: price 12 and count 30 → 25 raise money
                                // by 60.
                                this.unitCounts[this.selectedSlot] += previous - this.hero.slotCounts[this.selectedSlot];
                                if (this.labels[1].enabled) {
                                    this.hero.cost += this.targetUnit.prices[this.hero.slotKinds[this.selectedSlot]] * (previous - this.hero.slotCounts[this.selectedSlot]);
                                    this.labels[2].setText(new StringBuffer().append(this.hero.cost).append(" ").append(this.resources.getText(237)).toString(), 16776960, true);
                                }
                            }
                        } else if (this.currentScreen == 2) {
                            if (this.focusedWidget == this.sliderWidgets[0]) {
                                this.selectedUnit.prices[this.selectedGood] = this.sliderWidgets[0].value;
                            } else if (this.focusedWidget == this.sliderWidgets[1]) {
                                this.selectedUnit.sold[this.selectedGood] = this.sliderWidgets[1].value;
                            }
                        }
                    }
                } else if ((state & 64L) > 0L) {
                    if (this.focusedWidget != null) {
                        int sliderBefore = 0;
                        // The slider value before the step is kept, so an unaffordable purchase
                        // can be put back.
                        if (this.sliderWidgets != null && this.focusedWidget == this.sliderWidgets[0]) {
                            sliderBefore = this.sliderWidgets[0].value;
                        }

                        this.focusedWidget.update(64L);
                        if (this.currentScreen == 3) {
                            if (this.focusedWidget == this.portraitWidgets[0]) {
                                this.selectedSlot = (this.selectedSlot + 1) % this.hero.slotKinds.length;
                                this.updateSelectedSlot();
                            } else if (this.focusedWidget == this.sliderWidgets[0]) {
                                int previous = this.hero.slotCounts[this.selectedSlot];
                                this.hero.slotCounts[this.selectedSlot] = this.sliderWidgets[0].value;
                                this.unitCounts[this.selectedSlot] += previous - this.hero.slotCounts[this.selectedSlot];
                                if (this.labels[1].enabled) {
                                    // Raising the count buys. If the price exceeds the money, the
                                    // slider, the offer and the count are put back.
                                    int price = this.targetUnit.prices[this.hero.slotKinds[this.selectedSlot]] * (this.hero.slotCounts[this.selectedSlot] - previous);
                                    // Example: price 12 and count 25 → 30 cost 60; with 50 money,
                                    // the step is put back.
                                    if (price > this.hero.cost) {
                                        this.sliderWidgets[0].setValue(sliderBefore);
                                        this.unitCounts[this.selectedSlot] += this.hero.slotCounts[this.selectedSlot] - previous;
                                        this.hero.slotCounts[this.selectedSlot] = previous;
                                    } else {
                                        this.hero.cost -= price;
                                        this.labels[2].setText(new StringBuffer().append(this.hero.cost).append(" ").append(this.resources.getText(237)).toString(), 16776960, true);
                                    }
                                }
                            }
                        } else if (this.currentScreen == 2) {
                            if (this.focusedWidget == this.sliderWidgets[0]) {
                                this.selectedUnit.prices[this.selectedGood] = this.sliderWidgets[0].value;
                            } else if (this.focusedWidget == this.sliderWidgets[1]) {
                                this.selectedUnit.sold[this.selectedGood] = this.sliderWidgets[1].value;
                            }
                        }
                    }
                } else if ((state & 4L) > 0L) {
                    // The build screen moves between rows in update instead.
                    if (this.currentScreen == 7) {
                        return;
                    }

                    if (this.focusedWidget != null) {
                        this.focusedWidget.focused = false;
                    }

                    // Goods select re-enables every widget so the search can reach hidden goods;
                    // updateMenuScroll then disables those outside the window.
                    if (this.currentScreen == 9) {
                        for(int i = 0; i < this.widgets.size(); ++i) {
                            ((Widget)this.widgets.elementAt(i)).enabled = true;
                        }
                    }

                    if (this.widgets.size() > 0) {
                        // Focus moves to the previous widget that is both visible and enabled,
                        // with wrap. At least one widget must qualify, or the loop does not end.
                        do {
                            if (this.menuScrollPos > 0) {
                                --this.menuScrollPos;
                            } else {
                                this.menuScrollPos = this.widgets.size() - 1;
                            }
                        } while (!((Widget)this.widgets.elementAt(this.menuScrollPos)).visible || !((Widget)this.widgets.elementAt(this.menuScrollPos)).enabled);

                        this.focusedWidget = (Widget)this.widgets.elementAt(this.menuScrollPos);
                        this.focusedWidget.focused = true;
                    }

                    if (this.currentScreen == 9 && this.offeredGoods.size() - 7 > 0) {
                        this.updateMenuScroll();
                    }
                } else if ((state & 256L) > 0L) {
                    if (this.currentScreen == 7) {
                        return;
                    }

                    if (this.focusedWidget != null) {
                        this.focusedWidget.focused = false;
                    }

                    if (this.currentScreen == 9) {
                        for(int i = 0; i < this.widgets.size(); ++i) {
                            ((Widget)this.widgets.elementAt(i)).enabled = true;
                        }
                    }

                    if (this.widgets.size() > 0) {
                        // Same search as for up, moving forward with wrap.
                        do {
                            if (this.menuScrollPos < this.widgets.size() - 1) {
                                ++this.menuScrollPos;
                            } else {
                                this.menuScrollPos = 0;
                            }
                        } while (!((Widget)this.widgets.elementAt(this.menuScrollPos)).visible || !((Widget)this.widgets.elementAt(this.menuScrollPos)).enabled);

                        this.focusedWidget = (Widget)this.widgets.elementAt(this.menuScrollPos);
                        this.focusedWidget.focused = true;
                    }

                    if (this.currentScreen == 9 && this.offeredGoods.size() - 7 > 0) {
                        this.updateMenuScroll();
                    }
                }
                return;
            }
            return;
        }

        // Title or credits with any key but fire alone: pause into the main menu.
        this.pausedFlag = true;
        this.gameData.menuState = 0;
    }

    /**
     * Empties the widget list and nulls the entries of the widget arrays while keeping the arrays
     * themselves, then resets focus and scroll; setScreen calls it before building a screen.
     */
    public void clearWidgets() {
        this.widgets.removeAllElements();
        int i;
        if (this.toggleWidgets != null) {
            for(i = 0; i < this.toggleWidgets.length; ++i) {
                this.toggleWidgets[i] = null;
            }
        }

        if (this.sliderWidgets != null) {
            for(i = 0; i < this.sliderWidgets.length; ++i) {
                this.sliderWidgets[i] = null;
            }
        }

        if (this.labels != null) {
            for(i = 0; i < this.labels.length; ++i) {
                this.labels[i] = null;
            }
        }

        if (this.portraitWidgets != null) {
            for(i = 0; i < this.portraitWidgets.length; ++i) {
                this.portraitWidgets[i] = null;
            }
        }

        this.menuScrollPos = 0;
        this.focusedWidget = null;
    }

    /**
     * Marks a ship aggressive; calling it again has no further effect.
     */
    public void activate(Tank ship) {
        if (!ship.aggressive) {
            ship.aggressive = true;
        }

    }

    /**
     * Adds or removes a set of menu commands. Adding always adds Help as well. Removing also drops
     * Help unless the next screen is the sea or mode select, where an alert for the mode is built
     * instead. Exceptions such as a null array are swallowed.
     */
    public void setCommands(Command[] commands, boolean add) {
        try {
            int i = 0;

            while(true) {
                if (i >= commands.length) {
                    if (!add) {
                        if (this.nextScreen != 1 && this.nextScreen != 8) {
                            this.removeMenuCommand(this.helpCommand);
                        } else if (this.enemy == null || this.enemy.id != 0) {
                            this.showAlert(new StringBuffer().append(this.resources.getText(274 + this.gameMode)).append(this.resources.getText(293)).toString());
                        }
                    }

                    if (add) {
                        this.addMenuCommand(this.helpCommand);
                    }

                    return;
                }

                if (add) {
                    this.addMenuCommand(commands[i]);
                } else {
                    this.removeMenuCommand(commands[i]);
                }

                ++i;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Removing a command that is not in the list does nothing.
     */
    public void removeMenuCommand(Command command) {
        this.activeCommands.removeElement(command);
    }

    /**
     * Inserts before the first command with an equal or higher priority value, and ignores a
     * command already present. Example: [Board 0, Takeover 1, Sink 2] plus Help 19 puts Help last.
     */
    public void addMenuCommand(Command command) {
        if (this.activeCommands.indexOf(command) <= -1) {
            int position = -1;

            // Keep the list ordered by command priority
            for(int i = 0; i < this.activeCommands.size(); ++i) {
                if (((Command)this.activeCommands.elementAt(i)).getPriority() >= command.getPriority()) {
                    position = i;
                    break;
                }
            }

            if (position == -1) {
                position = this.activeCommands.size();
            }

            this.activeCommands.insertElementAt(command, position);
        }
    }

    public void clearCommands() {
        this.activeCommands.removeAllElements();
    }

    /**
     * Builds a screen. It clears widgets and commands, then per screen creates labels, sliders,
     * check boxes and commands, and may show an alert. It ends by setting currentScreen and
     * nextScreen to the new screen, so update sees no pending change.
     */
    public void setScreen(int screen) {
        this.clearWidgets();
        this.activeCommands.removeAllElements();
        this.showScrollHint = true;
        this.screenChanged = true;
        switch(screen) {
            case 1:
                // The mode's help alert is built for every sea visit but shown automatically only
                // once per game (alertShown); repaintSkip drops the paint that would race the
                // alert.
                if (this.gameMode == 1) {
                    this.showAlert(new StringBuffer().append(this.resources.getText(275)).append(this.resources.getText(293)).toString());
                } else if (this.gameMode == 2) {
                    this.showAlert(new StringBuffer().append(this.resources.getText(276)).append(this.resources.getText(293)).toString());
                }

                if (this.gameMode != 3 && !this.alertShown) {
                    this.repaintSkip = true;
                    this.alertShown = true;
                    this.resources.display.setCurrent(this.alertForm);
                }
                break;
            case 2:
                this.showScrollHint = true;
                this.showAlert(new StringBuffer().append(this.resources.getText(280)).append(this.resources.getText(293)).toString());
                this.portraitWidgets = new ItemIconWidget[1];
                this.labels = new Label[1];
                this.toggleWidgets = new CheckBox[2];
                this.sliderWidgets = new Slider[2];
                // Market screen for the selected good: stock icon, the two check boxes, price and
                // sales sliders, and its name, all filled by updateUnitPanel.
                this.widgets.addElement(this.portraitWidgets[0] = new ItemIconWidget(this, 25, 35, this.unitFrames[this.selectedGood], 100, true, true, true));
                this.portraitWidgets[0].progress = this.selectedUnit.stock[this.selectedGood] * 100 / this.selectedUnit.capacity;
                this.widgets.addElement(this.toggleWidgets[0] = new CheckBox(this, this.resources.getText(203), 95, 40, 70, 16777215, this.selectedUnit.kind[this.selectedGood] == 2, false, true));
                this.widgets.addElement(this.toggleWidgets[1] = new CheckBox(this, this.resources.getText(204), 95, 65, 70, 16777215, this.selectedUnit.kind[this.selectedGood] == 1, false, true));
                this.widgets.addElement(this.sliderWidgets[0] = new Slider(this, this.resources.getText(205), 25, 105, 130, 16777215, 69, this.averageUnitValue(this.selectedGood), 0, false, true));
                this.sliderWidgets[0].showValue = true;
                this.widgets.addElement(this.sliderWidgets[1] = new Slider(this, this.resources.getText(206), 25, 130, 130, 16777215, 69, this.selectedUnit.sold[this.selectedGood], 100, false, true));
                this.widgets.addElement(this.labels[0] = new Label(this, this.resources.getText(207 + this.selectedGood), this.getWidth() / 2, 2, 100, 16744448, true, 17, false));
                this.updateUnitPanel(this.selectedGood);
                this.focusedWidget = this.portraitWidgets[0];
                this.setCommands(this.okOnlyCommands, true);
                this.showScrollHint = true;
                break;
            case 3:
                this.showAlert(new StringBuffer().append(this.resources.getText(290)).append(this.resources.getText(293)).toString());
                this.stopPlayers();
                this.setCommands(this.takeoverCommands, false);
                this.setCommands(this.moveCommands, false);
                // unitCounts keeps the values set by onCommandSelected when they exist; a fresh
                // array means nothing is offered.
                if (this.unitCounts == null) {
                    this.unitCounts = new int[]{0, 0, 0, 0, 0, 0};
                }

                this.selectedSlot = 0;
                this.portraitWidgets = new ItemIconWidget[1];
                this.labels = new Label[3];
                this.sliderWidgets = new Slider[1];
                this.widgets.addElement(new Label(this, this.resources.getText(229), this.getWidth() / 2, 0, this.getWidth(), 16744448, true, 17, false));
                this.widgets.addElement(this.portraitWidgets[0] = new ItemIconWidget(this, 20, 35, this.hero.slotKinds[this.selectedSlot] != -1 ? this.unitFrames[this.hero.slotKinds[this.selectedSlot]] : this.emptySlotImage, 0, false, true, true));
                this.widgets.addElement(this.labels[0] = new Label(this, this.hero.slotKinds[this.selectedSlot] != -1 ? this.resources.getText(207 + this.hero.slotKinds[this.selectedSlot]) : "--", 40 + this.slotFrame.getWidth(), this.portraitWidgets[0].y + 13, this.getWidth() - 2 - 8 + this.slotFrame.getWidth(), 16777215, true, 20, false));
                this.widgets.addElement(this.labels[1] = new Label(this, "", 40 + this.slotFrame.getWidth(), ((Widget)this.widgets.elementAt(2)).y + 16, this.getWidth() - 8 - 30 - this.slotFrame.getWidth(), 16776960, true, 20, false));
                this.widgets.addElement(this.sliderWidgets[0] = new Slider(this, this.resources.getText(241), 25, this.portraitWidgets[0].y + this.slotFrame.getHeight() + 50, this.getWidth() - 40, 16777215, this.getWidth() - 85, 40, 100, false, true));
                this.sliderWidgets[0].showValue = true;
                this.widgets.addElement(this.labels[2] = new Label(this, new StringBuffer().append(this.hero.cost).append(" ").append(this.resources.getText(237)).toString(), this.getWidth() / 2, this.sliderWidgets[0].y + 50, this.getWidth(), 16776960, true, 17, false));
                this.sliderWidgets[0].enabled = this.hero.slotKinds[this.selectedSlot] != -1;
                this.labels[2].enabled = this.targetUnit != null;
                if (this.targetUnit != null && this.hero.slotKinds[this.selectedSlot] != -1) {
                    this.labels[1].enabled = true;
                    this.labels[1].setText(new StringBuffer().append(this.resources.getText(205)).append(" ").append(this.targetUnit.prices[this.hero.slotKinds[this.selectedSlot]]).toString(), 16776960, true);
                } else {
                    this.labels[1].enabled = false;
                }

                this.focusedWidget = this.portraitWidgets[0];
                this.setCommands(this.okCommandList, true);
                this.updateSelectedSlot();
                break;
            case 4:
                // The title loads its images lazily, the first time only.
                if (this.titleImage == null) {
                    this.titleImage = this.resourceRef.loadImage(97);
                    this.iconImages = new Image[6];

                    int i;
                    for(i = 0; i < 4; ++i) {
                        this.iconImages[i] = this.resourceRef.loadImage(20 + i);
                    }

                    for(i = 0; i < 2; ++i) {
                        this.iconImages[4 + i] = this.resourceRef.loadImage(84 + i);
                    }
                }

                this.showScrollHint = false;
                if (this.cornerIcon == null) {
                    this.cornerIcon = this.resourceRef.loadImage(56);
                }
                break;
            case 5:
                this.portraitWidgets = new ItemIconWidget[1];
                // City screen: good icon, date, rank, value, gold and good name; labels[0] to
                // labels[4] are read by update and advanceTurn.
                this.widgets.addElement(this.portraitWidgets[0] = new ItemIconWidget(this, (this.getWidth() - this.slotFrame.getWidth()) / 2, this.getHeight() - 95, this.unitFrames[MarketSimulation.TIER_INDEX[this.cityGoodIndex]], 0, false, true, true));
                this.screenChanged = false;
                this.showAlert(new StringBuffer().append(this.resources.getText(279)).append(this.resources.getText(293)).toString());
                this.labels = new Label[5];
                this.widgets.addElement(this.labels[0] = new Label(this, new StringBuffer().append(this.monthLabels[this.dayCounter % 12]).append(" ").append(this.startYear + this.dayCounter / 12).toString(), 85, 2, 100, 16777215, true, 17, false));
                this.widgets.addElement(this.labels[1] = new Label(this, this.rankTitles[this.stageIndex], 85, 30, 100, 14725134, true, 17, false));
                this.widgets.addElement(this.labels[2] = new Label(this, new StringBuffer().append(this.selectedUnit.value).append(" ").append(this.resources.getText(261)).toString(), 88, 60, this.getWidth(), 16777215, true, 17, false));
                this.widgets.addElement(this.labels[3] = new Label(this, new StringBuffer().append(this.selectedUnit.gold).append(" ").append(this.resources.getText(237)).toString(), 88, 80, 80, this.selectedUnit.gold >= 0 ? 16776960 : 16711680, true, 17, false));
                this.widgets.addElement(this.labels[4] = new Label(this, this.resources.getText(207 + MarketSimulation.TIER_INDEX[this.cityGoodIndex]), this.getWidth() / 2, this.getHeight() - 44, this.getWidth() - 12, 16744448, true, 17, false));
                this.focusedWidget = this.portraitWidgets[0];
                this.setCommands(this.cityCommands, true);
                // Restarts the frame count used for blinking on this screen.
                this.frameCountBit = 1;
                if (!this.alertShown) {
                    this.showAlert(new StringBuffer().append(this.resources.getText(277)).append(this.resources.getText(293)).toString());
                    this.resources.display.setCurrent(this.alertForm);
                    this.alertShown = true;
                    this.repaintSkip = true;
                }
                break;
            case 6:
                this.showScrollHint = false;
                if (this.currentScreen == 5) {
                    // Coming from the city, its commands are removed here; setScreen already
                    // cleared the command list above.
                    this.setCommands(this.cityCommands, false);
                }

                this.labels = new Label[2];
                this.widgets.addElement(this.labels[0] = new Label(this, this.resources.getText(273), this.getWidth() / 2, 110, this.getWidth(), 16744448, true, 17, false));
                this.widgets.addElement(this.labels[1] = new Label(this, this.rankTitles[this.stageIndex], this.getWidth() / 2, 160, this.getWidth(), 16777215, true, 17, false));
                break;
            case 7:
                this.showAlert(new StringBuffer().append(this.resources.getText(291)).append(this.resources.getText(293)).toString());
                this.labels = new Label[2];
                this.widgets.addElement(this.labels[0] = new Label(this, this.resources.getText(207), 35, 23, this.getWidth() - 40, 16777215, true, 20, true));
                this.widgets.addElement(this.labels[1] = new Label(this, this.resources.getText(247), this.getWidth() / 2, this.getHeight() - 30, this.getWidth(), 16744448, true, 17, false));
                // The build screen always opens on tier 0, row 0, building 0.
                this.selectedBuilding = 0;
                this.selectedTier = 0;
                this.selectedRow = 0;
                this.setCommands(this.buildCommands, true);
                break;
            case 8:
                this.showAlert(new StringBuffer().append(this.resources.getText(200)).append(this.resources.getText(293)).toString());
                this.addMenuCommand(this.helpCommand);
                this.labels = new Label[3];
                // Mode-select labels: the title, the mode name and the key hint that update
                // rewrites.
                this.labels[0] = new Label(this, this.resources.getText(230), this.getWidth() / 2, 10, this.getWidth(), 16777215, true, 17, false);
                this.labels[1] = new Label(this, this.resources.getText(231), this.getWidth() / 2, this.getHeight() - 55, this.getWidth(), 16744448, true, 17, false);
                this.labels[2] = new Label(this, new StringBuffer().append("(").append(this.resources.getText(294)).append(")").toString(), this.getWidth() / 2, this.getHeight() - 35, this.getWidth(), 16744448, true, 17, false);

                for(int i = 0; i < 3; ++i) {
                    this.widgets.addElement(this.labels[i]);
                }
                break;
            case 9:
                this.labels = new Label[1];
                this.labels[0] = new Label(this, this.resources.getText(240), this.getWidth() / 2, 1, this.getWidth(), 16744448, true, 17, false);
                // Screen 9 is entered only from the cargo screen when offeredGoods is nonempty
                // (see handleKeys), which toggleWidgets[0] below needs. Each entry shows the
                // good's name and, in port, the town price. Only the first seven start enabled,
                // and the first starts checked.
                this.toggleWidgets = new CheckBox[this.offeredGoods.size()];

                for(int i = 0; i < this.offeredGoods.size(); ++i) {
                    this.toggleWidgets[i] = new CheckBox(this, new StringBuffer().append(this.resources.getText(207 + ((Integer)this.offeredGoods.elementAt(i)).intValue())).append(this.targetUnit != null ? new StringBuffer().append(" (").append(this.targetUnit.prices[((Integer)this.offeredGoods.elementAt(i)).intValue()]).append(")").toString() : "").toString(), 30, 32 + i * 22, 116, 16777215, false, i == 0, true);
                    if (i >= 7) {
                        this.toggleWidgets[i].enabled = false;
                    }

                    this.widgets.addElement(this.toggleWidgets[i]);
                }

                if (7 < this.offeredGoods.size()) {
                    // The scrollbar runs from 0 to the number of goods beyond the seven shown.
                    this.scrollbar = new GaugeBar(this, this.getWidth() - 15, 30, 156, 0, this.offeredGoods.size() - 7);
                    this.widgets.addElement(this.scrollbar);
                }

                if (this.toggleWidgets != null) {
                    this.focusedWidget = this.toggleWidgets[0];
                }

                // Removes OK and Help, then adds OK alone.
                this.setCommands(this.okCommandList, false);
                this.addMenuCommand(this.okCommand);
                break;
            case 10:
                this.showScrollHint = false;
                this.labels = new Label[2];
                this.widgets.addElement(this.labels[0] = new Label(this, this.resources.getText(265), this.getWidth() / 2, this.demoMode ? 60 : 145, this.getWidth(), 16744448, true, 17, false));
                this.widgets.addElement(this.labels[1] = new Label(this, new StringBuffer().append(this.resources.getText(242)).append(" ").append(this.resources.getText(243)).toString(), this.getWidth() / 2, this.demoMode ? 90 : 160, this.getWidth(), 16777215, true, 17, false));
                if (!this.demoMode) {
                    this.playSoundEffect(229, false);
                }

                // Starts the 80-frame timer that update uses to end the game.
                this.frameCountBit = 0;
                this.clearCommands();
                break;
            case 11:
                this.showScrollHint = false;
                this.setCommands(this.takeoverCommands, false);
                this.removeMenuCommand(this.helpCommand);
                this.widgets.addElement(new Label(this, this.resources.getText(239), this.getWidth() / 2, 2, this.getWidth(), 16777215, true, 17, false));
                // The crew gained is what the enemy has, limited to free berths and never below 0.
                // Example: kind 3 holds 48, so with crew 36 and an enemy crew of 20 the gain is
                // 12.
                this.widgets.addElement(new Label(this, new StringBuffer().append(Math.max(Math.min(this.enemy.crew, MAX_CREW[this.hero.kind] - this.hero.crew), 0)).append(" ").append(this.resources.getText(238)).toString(), this.getWidth() / 2, 50, this.getWidth(), 16744448, true, 17, false));
                this.hero.crew += Math.max(0, Math.min(this.enemy.crew, MAX_CREW[this.hero.kind] - this.hero.crew));
                if (this.gameMode == 2) {
                    // Trade mode adds the enemy's ammo to the cannon slot with no limit, then
                    // findCannonSlot refills ammo; other modes add ammo only up to the kind's
                    // cannon limit.
                    int loot = this.enemy.ammo;
                    if (this.cannonSlot == -1) {
                        loot = 0;
                    }

                    this.widgets.addElement(new Label(this, new StringBuffer().append(loot).append(" ").append(this.resources.getText(219)).toString(), this.getWidth() / 2, 80, this.getWidth(), 16744448, true, 17, false));
                    if (this.cannonSlot != -1) {
                        this.hero.slotCounts[this.cannonSlot] += loot;
                    }
                    this.findCannonSlot();
                } else {
                    this.widgets.addElement(new Label(this, new StringBuffer().append(Math.max(Math.min(this.enemy.ammo, MAX_CANNONS[this.hero.kind] - this.hero.ammo), 0)).append(" ").append(this.resources.getText(219)).toString(), this.getWidth() / 2, 80, this.getWidth(), 16744448, true, 17, false));
                    this.hero.ammo += Math.max(0, Math.min(this.enemy.ammo, MAX_CANNONS[this.hero.kind] - this.hero.ammo));
                }

                this.widgets.addElement(new Label(this, new StringBuffer().append(this.enemy.cost).append(" ").append(this.resources.getText(237)).toString(), this.getWidth() / 2, 110, this.getWidth(), 16776960, true, 17, false));
                this.hero.cost += this.enemy.cost;
                // Takeover gives the hero the enemy's ship kind and health. clearTarget runs last
                // because the lines above read the enemy.
                if (this.takeoverPending) {
                    this.hero.kind = this.enemy.kind;
                    this.hero.healthPercent = this.enemy.healthPercent;
                    this.takeoverPending = false;
                }

                this.clearTarget();
                break;
            case 13:
                this.showScrollHint = false;
                this.widgets.addElement(new Label(this, "ANNO 1503", this.getWidth() / 2, 70, 176, 16777215, true, 17, false));
                this.widgets.addElement(new Label(this, "(C) 1998-2003 by", this.getWidth() / 2, 100, 176, 16777215, true, 17, false));
                this.widgets.addElement(new Label(this, "NORTHLIGHT STUDIO", this.getWidth() / 2, 130, 176, 16777215, true, 17, false));
                // Credits screen; its frame count drives update's 25-frame timer.
                this.splashImage = this.resourceRef.loadImage(6);
                this.frameCountBit = 0;
                break;
            default:
                break;
        }

        this.nextScreen = screen;
        this.currentScreen = screen;
    }

    /**
     * buttons 0 gives two choices (yes, no) and 1 a single return. index tells commandAction
     * which dialog answered.
     */
    public void showInfoForm(String title, String text, int buttons, int index) {
        IndexedForm form = new IndexedForm(title, index);
        form.append(text);
        if (buttons == 0) {
            form.addCommand(this.yesCommand);
            form.addCommand(this.noCommand);
        } else if (buttons == 1) {
            form.addCommand(this.returnCommand);
        }

        // The listener is set after the form becomes current; commandAction returns the display to
        // the canvas.
        this.resources.display.setCurrent(form);
        form.setCommandListener(this);
    }

    /**
     * Receives answers from showInfoForm's forms, told apart by index: 1 goes to cargo, 2 with yes
     * ends the game, 4 pays for (yes) or undoes (no) the last building, 5 refreshes the value
     * label or panel, and 6 with yes pays for a repair. Every form answer returns to the canvas.
     * From other displayables, only OK while bonusFlag is set matters, and it ends the game.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof IndexedForm) {
            if (((IndexedForm)displayable).index == 1) {
                this.nextScreen = 3;
            } else if (((IndexedForm)displayable).index == 2 && command == this.yesCommand) {
                this.clearCommands();
                this.endGame = true;
            } else if (((IndexedForm)displayable).index == 4) {
                if (command == this.yesCommand) {
                    // buyItem already ran in onCommandSelected; yes only pays the cost.
                    this.selectedUnit.gold -= this.lastPurchase.buildCost;
                } else {
                    this.selectedUnit.sellItem(this.lastPurchase.kind);
                    this.lastPurchase = null;
                }
            } else if (((IndexedForm)displayable).index == 5) {
                if (this.currentScreen == 5) {
                    this.labels[2].setText(new StringBuffer().append(this.selectedUnit.value).append(" ").append(this.resources.getText(261)).toString(), 16777215, true);
                } else if (this.currentScreen == 1) {
                    this.drawHud();
                }
            } else if (((IndexedForm)displayable).index == 6 && command == this.yesCommand) {
                this.hero.cost -= this.repairCost;
                this.hero.healthPercent += this.repairAmount;
            }

            this.resources.display.setCurrent(this);
            return;
        }

        if (command.getLabel().equals(this.okCommand.getLabel()) && this.bonusFlag) {
            this.bonusFlag = false;
            this.endGame = true;
            this.resources.display.setCurrent(this);
        }

    }

    public void hideNotify() {
        super.hideNotify();
        this.hidden = true;
        // a key let go while another screen is shown is never reported to this canvas
        this.gameState = 0L;
    }

    /**
     * Integer mean of one good's price over all towns. It needs at least one town, since zero
     * towns would divide by zero.
     */
    public int averageUnitValue(int index) {
        int total = 0;

        for(int i = 0; i < this.towns.size(); ++i) {
            total += ((MarketSimulation)this.towns.elementAt(i)).prices[index];
        }

        return total / this.towns.size();
    }

    /**
     * Moves the menu cursor with up and down (with wrap) and chooses on fire. keyLatched makes
     * each press count once until onKeysReleased clears it. While gameData's menu is active
     * (menuState 0), the choice goes to gameData.commandAction and the main-menu commands are
     * removed; otherwise it goes to onCommandSelected.
     */
    public void handleCommandMenu() {
        long keyState = this.getKeyState();
        if (!this.keyLatched) {
            if ((keyState & 4L) > 0L) {
                this.keyLatched = true;
                if (this.commandCursor == 0) {
                    this.commandCursor = this.activeCommands.size() - 1;
                } else {
                    --this.commandCursor;
                }
            } else if ((keyState & 256L) > 0L) {
                this.keyLatched = true;
                if (this.commandCursor == this.activeCommands.size() - 1) {
                    this.commandCursor = 0;
                } else {
                    ++this.commandCursor;
                }
            }

            if ((keyState & 32L) > 0L) {
                this.keyLatched = true;
                this.lastKeyState = 0L;
                this.gameState = 0L;
                if (this.gameData.menuState == 0) {
                    this.commandMenuOpen = false;
                    this.gameData.commandAction((Command)this.activeCommands.elementAt(this.commandCursor), this);

                    for(int i = 0; i < this.gameData.menuCommands.length; ++i) {
                        this.removeMenuCommand(this.gameData.menuCommands[i]);
                    }

                    return;
                }

                this.commandMenuOpen = false;
                this.onCommandSelected(((Command)this.activeCommands.elementAt(this.commandCursor)).getLabel(), this);
                this.commandCursor = 0;
            }
        }
    }

    /**
     * Draws the labels centered one per line, the cursor's in orange, with arrows on both sides
     * that bob 0 to 4 pixels. The cursor lookup needs at least one command; update adds Help when
     * the menu opens empty.
     */
    public void drawCommandMenu(Graphics g) {
        g.drawImage(this.titleImage, 10, 10, 20);
        g.setColor(0);

        for(int i = 0; i < this.activeCommands.size(); ++i) {
            this.drawOutlinedText(g, ((Command)this.activeCommands.elementAt(i)).getLabel(), this.getWidth() / 2, 35 + i * (this.font.getHeight() + 5), i == this.commandCursor ? 16744448 : 16777215, true, 17);
        }

        String label = ((Command)this.activeCommands.elementAt(this.commandCursor)).getLabel();
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        // The arrow positions estimate the label width as length * glyphWidth, the bitmap font's
        // cell width.
        g.drawImage(this.iconImages[0], (this.getWidth() - label.length() * this.glyphWidth) / 2 - 2 - this.iconImages[0].getWidth() - this.frameCountBit / 2 % 5, 35 + this.commandCursor * (this.font.getHeight() + 5), 0);
        g.drawImage(this.iconImages[1], (this.getWidth() + label.length() * this.glyphWidth) / 2 + 2 + this.frameCountBit / 2 % 5, 35 + this.commandCursor * (this.font.getHeight() + 5), 0);
    }

    /**
     * Acts on a chosen menu command by comparing its label with each known command in turn, so two
     * commands with the same text act as the first one checked.
     */
    public void onCommandSelected(String commandLabel, Displayable screen) {
        // Board splits the enemy's cargo: goods the hero already carries become that slot's
        // unitCounts, and the rest go to offeredGoods and offeredCounts for screen 9. Screen 11
        // shows the loot.
        if (commandLabel.equals(this.boardCommand.getLabel())) {
            this.nextScreen = 11;
            this.offeredGoods.removeAllElements();
            this.offeredCounts.removeAllElements();
            this.unitCounts = new int[6];

            for(int i = 0; i < this.enemy.slotKinds.length; ++i) {
                if (this.enemy.slotKinds[i] != -1) {
                    boolean isNew = true;

                    for(int slot = 0; slot < this.hero.slotKinds.length; ++slot) {
                        if (this.hero.slotKinds[slot] == this.enemy.slotKinds[i]) {
                            isNew = false;
                            this.unitCounts[slot] = this.enemy.slotCounts[i];
                            break;
                        }
                    }

                    if (isNew) {
                        this.offeredGoods.addElement(new Integer(this.enemy.slotKinds[i]));
                        this.offeredCounts.addElement(new Integer(this.enemy.slotCounts[i]));
                    }
                }
            }

            System.out.println("BOARD");
            if (this.cheatEnabled) {
                this.bonusFlag = true;
            }
        } else {
            // Help sets alertPending so the next update shows the screen's alert; repaintSkip
            // drops the paint in between.
            if (commandLabel.equals(this.helpCommand.getLabel())) {
                this.alertPending = true;
                this.repaintSkip = true;
                return;
            }

            if (commandLabel.equals(this.okCommand.getLabel())) {
                // Goods select: the checked good replaces the current slot with 0 units and its
                // offer available. The slot's old good takes its place in the list (and is sold at
                // the town price in port), or the entry is removed when the slot was empty.
                // Example: choosing 30 of good 7 over 10 of good 4 leaves the list entry as good 4
                // with 10.
                if (this.currentScreen == 9) {
                    int i = 0;
                    while (i < this.toggleWidgets.length) {
                        if (!this.toggleWidgets[i].checked) {
                            ++i;
                            continue;
                        }

                        int oldKind = this.hero.slotKinds[this.selectedSlot];
                        int oldCount = this.hero.slotCounts[this.selectedSlot];
                        this.hero.slotKinds[this.selectedSlot] = (Integer)this.offeredGoods.elementAt(i);
                        int offered = (Integer)this.offeredCounts.elementAt(i);
                        this.hero.slotCounts[this.selectedSlot] = 0;
                        this.unitCounts[this.selectedSlot] = offered;
                        if (oldKind != -1) {
                            if (this.targetUnit != null) {
                                this.hero.cost += this.targetUnit.prices[oldKind] * oldCount;
                            }

                            this.offeredGoods.setElementAt(new Integer(oldKind), i);
                            this.offeredCounts.setElementAt(new Integer(oldCount), i);
                        } else {
                            this.offeredGoods.removeElementAt(i);
                            this.offeredCounts.removeElementAt(i);
                        }
                        break;
                    }

                    this.nextScreen = 3;
                } else if (this.currentScreen == 3) {
                    if (this.gameMode == 2 && this.cheatEnabled) {
                        this.bonusFlag = true;
                    }

                    this.setCommands(this.okCommandList, false);
                    this.hudDirty = true;
                    this.nextScreen = 1;
                    this.findCannonSlot();
                    if (this.targetUnit != null) {
                        for(int slot = 0; slot < this.hero.slotKinds.length; ++slot) {
                            if (this.hero.slotKinds[slot] != -1 && this.hero.slotCounts[slot] > 0) {
                                if (this.hero.slotKinds[slot] == this.prevByteIds[slot]) {
                                    if (this.prevIntCounts[slot] < this.hero.slotCounts[slot]) {
                                        this.hero.slotCosts[slot] = (this.prevIntCounts[slot] * this.hero.slotCosts[slot] + (this.hero.slotCounts[slot] - this.prevIntCounts[slot]) * this.targetUnit.prices[this.hero.slotKinds[slot]]) / this.hero.slotCounts[slot];
                                    }
                                } else {
                                    this.hero.slotCosts[slot] = this.targetUnit.prices[this.hero.slotKinds[slot]];
                                }
                            } else {
                                this.hero.slotKinds[slot] = -1;
                                this.hero.slotCounts[slot] = 0;
                                this.hero.slotCosts[slot] = 0;
                            }
                        }
                    }

                    this.saveState();
                } else if (this.currentScreen == 2) {
                    this.setCommands(this.okOnlyCommands, false);
                    this.nextScreen = 5;
                } else if (this.currentScreen == 7) {
                    this.setCommands(this.buildCommands, false);
                    this.nextScreen = 5;
                }

                this.resources.display.setCurrent(this);
            } else if (commandLabel.equals(this.sinkCommand.getLabel())) {
                System.out.println("SINK");
                if (this.cheatEnabled) {
                    this.bonusFlag = true;
                }

                // In battle mode Sink still leads to the loot screen; the other modes drop the
                // enemy.
                if (this.gameMode != 1) {
                    this.setCommands(this.takeoverCommands, false);
                    this.clearTarget();
                } else {
                    this.nextScreen = 11;
                }
            } else if (commandLabel.equals(this.takeoverCommand.getLabel())) {
                System.out.println("TAKEOVER");
                if (this.cheatEnabled) {
                    this.bonusFlag = true;
                }

                this.setCommands(this.takeoverCommands, false);
                this.takeoverPending = true;
                this.hudDirty = true;
                // Takeover reuses the Board path; takeoverPending makes screen 11 swap the ships.
                this.onCommandSelected(this.boardCommand.getLabel(), this);
            } else if (commandLabel.equals(this.enterPortCommand.getLabel())) {
                // Entering port costs a turn and snapshots the cargo for the later cost averaging.
                this.advanceTurn();

                for(int slot = 0; slot < this.prevByteIds.length; ++slot) {
                    this.prevByteIds[slot] = (byte)this.hero.slotKinds[slot];
                    this.prevIntCounts[slot] = this.hero.slotCounts[slot];
                }

                this.setCommands(this.moveCommands, false);
                // Robbery: (10 + randomInt(20)) percent of the crew, rolled as randomInt(202) <
                // bonus / 2 against the town's bonus. Form index 1 then leads to the cargo screen.
                int robbed = (10 + GameResources.randomInt(20)) * this.hero.crew / 100;
                if (this.targetUnit != null && this.targetUnit.bonus > 0 && GameResources.randomInt(202) < this.targetUnit.bonus * 10 / 20 && robbed > 0) {
                    this.hero.crew -= robbed;
                    this.showInfoForm("", new StringBuffer().append(robbed).append(" ").append(this.resources.getText(263)).toString(), 1, 1);
                } else {
                    // Otherwise the town's stock is offered: goods already in a hero slot fill
                    // unitCounts, and the others fill the list.
                    this.offeredGoods.removeAllElements();
                    this.offeredCounts.removeAllElements();
                    this.unitCounts = new int[6];

                    for(int good = 0; good < this.targetUnit.stock.length; ++good) {
                        boolean isNew = true;

                        for(int slot = 0; slot < this.hero.slotKinds.length; ++slot) {
                            if (this.hero.slotKinds[slot] == good) {
                                isNew = false;
                                this.unitCounts[slot] = this.targetUnit.stock[good];
                                break;
                            }
                        }

                        if (isNew) {
                            this.offeredGoods.addElement(new Integer(good));
                            this.offeredCounts.addElement(new Integer(this.targetUnit.stock[good]));
                        }
                    }

                    this.nextScreen = 3;
                }
            } else if (commandLabel.equals(this.repairCommand.getLabel())) {
                // Repair buys up to the missing health at (kind % 3 + 1) * 15 per point, limited
                // by money. Example: kind 4 costs 30 per point, so health 70 and 500 money give
                // min(30, 16) = 16 points for 480. When no point is affordable and the ship is
                // damaged, text 267 is shown.
                int missing = 100 - this.hero.healthPercent;
                int pricePerPoint = (this.hero.kind % 3 + 1) * 15;
                int amount = Math.min(missing, this.hero.cost / pricePerPoint);
                if (amount > 0) {
                    this.showInfoForm(this.resources.getText(245), new StringBuffer().append(this.resources.getText(205)).append(": ").append(amount * pricePerPoint).append("\n").append(this.resources.getText(237)).append(": ").append(this.hero.cost).toString(), 0, 6);
                    this.repairCost = amount * pricePerPoint;
                    this.repairAmount = amount;
                } else if (this.hero.healthPercent < 100) {
                    this.showInfoForm("", this.resources.getText(267), 1, 3);
                }
            } else if (commandLabel.equals(this.retireCommand.getLabel())) {
                // Retire asks yes or no; form index 2 ends the game on yes.
                this.showInfoForm("", this.resources.getText(266), 0, 2);
            } else if (commandLabel.equals(this.marketCommand.getLabel())) {
                this.setCommands(this.cityCommands, false);
                this.nextScreen = 2;
            } else if (commandLabel.equals(this.buildCommand.getLabel())) {
                this.setCommands(this.cityCommands, false);
                this.nextScreen = 7;
            } else if (commandLabel.equals(this.buildItCommand.getLabel())) {
                // Build takes the building first, then undoes it if gold falls short of its cost;
                // otherwise the cost is paid only on yes in commandAction (form 4).
                if (this.selectedRow != -1) {
                    this.lastPurchase = this.selectedUnit.buyItem(this.buildingGroups[this.selectedTier][this.selectedRow][this.selectedBuilding]);
                    if (this.selectedUnit.gold < this.lastPurchase.buildCost) {
                        this.selectedUnit.sellItem(this.buildingGroups[this.selectedTier][this.selectedRow][this.selectedBuilding]);
                        this.showInfoForm("", new StringBuffer().append(this.resources.getText(267)).append("\n").append(this.resources.getText(205)).append(": ").append(this.lastPurchase.buildCost).append(" ").append(this.resources.getText(237)).toString(), 1, 3);
                    } else {
                        this.showInfoForm(this.resources.getText(247 + this.lastPurchase.kind), new StringBuffer().append(this.resources.getText(205)).append(": ").append(this.lastPurchase.buildCost).append("\n").append(this.resources.getText(268)).append(": ").append(this.lastPurchase.upkeep).append("\n").append(this.resources.getText(237)).append(": ").append(this.selectedUnit.gold).toString(), 0, 4);
                    }
                }
            } else if (commandLabel.equals(this.tearDownCommand.getLabel())) {
                if (this.selectedRow != -1) {
                    this.selectedUnit.sellItem(this.buildingGroups[this.selectedTier][this.selectedRow][this.selectedBuilding]);
                }
            } else if (commandLabel.equals(this.returnCommand.getLabel())) {
                // Same steps as OK on the cargo screen, without setting the bonus flag.
                this.setCommands(this.okCommandList, false);
                this.hudDirty = true;
                this.nextScreen = 1;
                this.findCannonSlot();
                if (this.targetUnit != null) {
                    for(int slot = 0; slot < this.hero.slotKinds.length; ++slot) {
                        if (this.hero.slotKinds[slot] != -1 && this.hero.slotCounts[slot] > 0) {
                            if (this.hero.slotKinds[slot] == this.prevByteIds[slot]) {
                                if (this.prevIntCounts[slot] < this.hero.slotCounts[slot]) {
                                    this.hero.slotCosts[slot] = (this.prevIntCounts[slot] * this.hero.slotCosts[slot] + (this.hero.slotCounts[slot] - this.prevIntCounts[slot]) * this.targetUnit.prices[this.hero.slotKinds[slot]]) / this.hero.slotCounts[slot];
                                }
                            } else {
                                this.hero.slotCosts[slot] = this.targetUnit.prices[this.hero.slotKinds[slot]];
                            }
                        } else {
                            this.hero.slotKinds[slot] = -1;
                            this.hero.slotCounts[slot] = 0;
                            this.hero.slotCosts[slot] = 0;
                        }
                    }
                }

                this.saveState();
            } else if (commandLabel.equals(this.lockCommand.getLabel())) {
                // cityCommands[2] is swapped so the next setCommands shows the current lock
                // state.
                this.cityCommands[2] = this.unlockCommand;
                this.removeMenuCommand(this.lockCommand);
                this.addMenuCommand(this.unlockCommand);
                this.lockEnabled = true;
            } else if (commandLabel.equals(this.unlockCommand.getLabel())) {
                this.cityCommands[2] = this.lockCommand;
                this.removeMenuCommand(this.unlockCommand);
                this.addMenuCommand(this.lockCommand);
                this.lockEnabled = false;
            } else {
                this.resources.display.setCurrent(this);
            }
        }

        // Help returns before this line.
        this.hidden = false;
    }
}
