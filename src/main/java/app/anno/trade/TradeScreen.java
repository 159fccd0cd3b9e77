/*
 * Runs one game canvas as a frame-driven state machine: a sailing view with the player's ship and
 * at most one enemy, port trading and looting, and a city-management mode counted in months. Each
 * update call first applies any state requested through nextState by calling changeState, which
 * rebuilds that screen's widgets, soft commands and help text. It then acts on the current state,
 * using the held key mask and the single-press pendingKeys that onKeysPressed records. renderScene
 * draws whichever state is current, onKeysPressed moves widget focus and edits sliders, and
 * commandAction answers soft commands and MessageForm dialogs by setting nextState or game fields.
 * loadResources must run before the sea is drawn, and initGame before any state that reads
 * playerShip or selectedTrade; saveState and loadState keep progress as one ';'-separated string
 * under the setting "sg".
 */
package app.anno.trade;

import game.engine.MidletApp;
import game.engine.AnimSprite;
import game.engine.GameLoopCanvas;
import game.engine.BaseSprite;
import game.engine.TileMap;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that run, started by startGame, drives the frame loop on its own thread; it is also
 * the CommandListener for its own soft commands and for every MessageForm that showAlert opens.
 */
public class TradeScreen extends GameLoopCanvas implements Runnable, CommandListener {

	/**
	 * screenState values. update, changeState and commandAction often test these as bare numbers
	 * (1 for the sea, 5 for the city status, 7 for buildings and so on), so renumbering one means
	 * changing those literals too.
	 */
	static final int STATE_START = 1;
	static final int STATE_TRADE = 2;
	static final int STATE_SHIP = 3;
	static final int STATE_SPLASH = 4;
	static final int STATE_STATUS = 5;
	static final int STATE_YEAR = 6;
	static final int STATE_CARGO = 7;
	static final int STATE_MENU = 8;
	static final int STATE_CITIES = 9;
	static final int STATE_OVER = 10;
	static final int STATE_RESULT = 11;
	static final int STATE_MAP = 12;
	static final int STATE_INTRO = 13;

	static final int MODE_PIRATE = 1;
	static final int MODE_TRADER = 2;
	static final int MODE_GOVERNOR = 3;

	static final int VIEW_NONE = 0;
	static final int VIEW_MAP = 1;

	/**
	 * MessageForm kinds passed to showAlert as its last argument; commandAction tests them as the
	 * literals 1 to 6 to decide what a dismissed dialog does.
	 */
	static final int FORM_ROBBED = 1;
	static final int FORM_QUIT = 2;
	static final int FORM_NOTICE = 3;
	static final int FORM_PURCHASE = 4;
	static final int FORM_EVENT = 5;
	static final int FORM_REPAIR = 6;

	static final int CARGO_LIMIT_A = 13;
	static final int CARGO_LIMIT_B = 14;

	static final int MAX_MENU_ROWS = 5;
	/**
	 * Graphics.TOP | Graphics.LEFT (16 | 4) in MIDP.
	 */
	static final int ANCHOR_TOP_LEFT = 20;
	/**
	 * Ship coordinates are kept in 1/64 pixel: the code divides x and y by 64 for pixels and by 16
	 * again for sea tiles, so x = 40960 is pixel 640, tile 40.
	 */
	static final int TILE_UNIT = 64;
	static final int VISIBLE_ROWS = 5;
	static final int CARGO_TYPES = 6;

	static final int HALF_TILE = 16;
	/**
	 * Text ids: goods g is named by text 207 + g, and building b by text 247 + b.
	 */
	static final int GOODS_TEXT_BASE = 207;
	static final int ACTION_TEXT_BASE = 247;
	static final int MENU_TEXT_BASE = 85;
	static final int PORT_LIMIT = 6;
	static final int FIRST_OPTION = 1;
	static final int SECOND_OPTION = 2;
	/**
	 * Number of update calls on the city status screen per game month in mode 3; the status
	 * screen's month bar shows turnCounter % 65 as its progress.
	 */
	static final int TURNS_PER_MONTH = 65;

	/**
	 * Frame sizes for shipImages[0..3]. loadResources builds six sprites: ship types 0, 1 and 2
	 * use images 0, 1 and 1, and types 3, 4 and 5 use images 2, 3 and 3.
	 */
	static final int[] SPRITE_WIDTHS = { 30, 40, 40, 39 };
	static final int[] SPRITE_HEIGHTS = { 28, 46, 40, 39 };
	/**
	 * Indexed by Ship.type (0 to 5): caps on hull and provisions and the total hold capacity, so a
	 * type 1 ship caps hull at 16, provisions at 68 and cargo at 240.
	 */
	static final int[] HULL_MAX = { 8, 16, 24, 12, 24, 32 };
	static final int[] PROVISIONS_MAX = { 40, 68, 140, 48, 76, 180 };
	static final int[] CARGO_CAPACITY = { 160, 240, 480, 100, 160, 320 };

	/**
	 * Per city, in trades order: the pixel position of its icon on the sea layer, then the icon
	 * frame. The same point plus 20 is the port centre that findNearbyPort measures from, and the
	 * city's sailor marker is drawn there.
	 */
	int[][] cityPositions = { { 12, 6, 2 }, { 128, 176, 2 }, { 288, 6, 1 }, { 340, 180, 0 }, { 432, 60, 0 } };

	/**
	 * Two values per city handed to each Trade's constructor, in trades order.
	 */
	byte[][] cityMapTiles = { { 3, 3 }, { 10, 12 }, { 19, 3 }, { 23, 13 }, { 26, 5 } };

	/**
	 * Pixel start point per city, copied into Trade.tileX and tileY; initGame multiplies it by 64
	 * to place the player's ship next to its starting city.
	 */
	int[][] cityBlockSizes = { { 80, 48 }, { 176, 192 }, { 288, 48 }, { 384, 208 }, { 416, 96 } };

	/**
	 * Indexed [cargoGroup][row][column], each entry a building index for buildingIcons and text 247 +
	 * index. The cargo screen cycles cargoGroup up to goodsCount - 1, so that count must not
	 * exceed these 7 groups.
	 */
	byte[][][] cargoGroups = { { { 0 }, { 1, 2, 3 } }, { { 8 } }, { { 4, 5 } }, { { 6, 7 } }, { { 10, 11, 12 } },
			{ { 9 } }, { { 13 } } };

	/**
	 * Cells one building row shows at once; renderScene slides a window of this width to keep
	 * cargoIndex visible and draws an arrow after the last cell when more follow.
	 */
	byte cargoRowLength = 3;
	/**
	 * Cursor on the buildings screen: cargoIndex is the column within
	 * cargoGroups[cargoGroup][cargoRow], and cargoRow is -1 while the group header label has
	 * focus.
	 */
	byte cargoIndex = 0;
	byte cargoRow = 0;
	byte cargoGroup = 0;
	/**
	 * Goods shown on the trade screen; it cycles from 0 to selectedTrade.multiplier inclusive.
	 */
	byte selectedSlot = 0;
	/**
	 * Index in trades of the city governed in mode 3, or -1 in the other modes; saveState writes
	 * it and skips that city when writing prices.
	 */
	byte cityIndex = 0;
	/**
	 * Consecutive months in mode 3 with both income and cash change negative, or with average
	 * satisfaction below 20; the seventh such month in a row ends the game.
	 */
	byte stuckCounter = 0;

	/**
	 * Top-left corners of the three mode buttons on the start menu, read as x, y pairs from app
	 * ints 1 to 6; its length is also the count menuIndex wraps over.
	 */
	int[][] buttonPositions;

	/**
	 * menuIndex + 1 becomes gameMode when chosen on the start menu.
	 */
	int menuIndex = 0;
	/**
	 * Hold slot shown on the ship screen; its number is drawn as shipSlot + 1 with a single digit.
	 */
	int shipSlot = 0;
	/**
	 * Position in Trade.goodsOrder of the product whose bars the status screen shows.
	 */
	int statusIndex = 0;
	/**
	 * Rows the buildings screen shows. renderScene sets it while painting, so update's up/down
	 * wrapping uses the count from the latest frame.
	 */
	int rowCount = 0;
	/**
	 * Repair points and their total price, waiting for the answer to the repair dialog (kind 6).
	 */
	int pendingCount = 0;
	int pendingCost = 0;
	/**
	 * With savedTypes, the hold as it was on docking; the Done command compares the new hold with
	 * it to average purchase costs.
	 */
	int[] savedAmounts = new int[6];
	/**
	 * Sum of the governed city's monthly income; getScore divides it by elapsedMonths + 1.
	 */
	int totalProfit = 0;

	/**
	 * Building quote waiting for the purchase dialog (kind 4): confirming charges its cost to the
	 * city's income.
	 */
	Offer pendingDeal;

	// maps a cosine value (shifted by 127) back to an angle
	byte[] angleTable = new byte[256];
	byte[] savedTypes = new byte[6];
	/**
	 * 50 colours from red through yellow to green. Callers scale a 0..100 value to 0..49, so 0 is
	 * red and full is green, or the reverse where they index 49 - n.
	 */
	int[] gradientColors = new int[50];

	/**
	 * Nine rank titles split from text 274, indexed by rankIndex on the status and year screens.
	 */
	String[] phraseParts;
	int rankIndex = 0;
	/**
	 * Hold slot holding goods 12, whose amount backs the hull value in modes 1 and 2, or -1 when
	 * no slot holds it.
	 */
	int cargoSlot = 0;

	/**
	 * While true, renderScene adds the logo loaded on the splash screen at the top right.
	 */
	boolean loading = true;
	/**
	 * Asks renderScene to rebuild the HUD buffer on the next sea frame; otherwise the buffer is
	 * reused as it is.
	 */
	boolean needsRedraw = true;
	/**
	 * Keeps markUsed from restarting the alarm loop; resetSelection and the back-key path in
	 * update clear it.
	 */
	boolean soundPlayed = false;
	/**
	 * Set when an Alert is put on screen, so renderScene skips the next paint call and clears it.
	 */
	boolean alertShown = false;
	/**
	 * Asks the next update to stop sounds, drop the cities and submit the score.
	 */
	boolean exitRequested = false;
	boolean hidden = false;
	/**
	 * Set by the board command; the result screen then gives the player the enemy's ship type and
	 * condition.
	 */
	boolean takesShip = false;
	boolean showWidgets = true;
	/**
	 * Lets loadResources run its body only once.
	 */
	boolean needsLoad = true;
	/**
	 * Set by keyPressed for the back key; update answers it on its next frame by leaving to the
	 * app's screen 0.
	 */
	boolean backPressed = false;
	/**
	 * While true, the mode 3 month counter stands still. changeState sets it for each new state,
	 * the status screen clears it at once, and hideNotify and showNotify set and clear it.
	 */
	boolean transitioning = false;
	/**
	 * While loadImages replaces the background quarters, renderScene draws nothing.
	 */
	boolean imagesLoading = false;
	/**
	 * The mode's help alert opens by itself only once per game.
	 */
	boolean introShown = false;
	/**
	 * Passed to every Trade.advance call; toggled by the hold-growth and let-grow commands.
	 */
	boolean holdGrowth = false;

	/**
	 * midlet and loader both hold the app passed to the constructor.
	 */
	MainMenu midlet;
	BaseSprite loader;

	int screenState;
	int tickCount;
	/**
	 * Frames counted on the status screen in mode 3.
	 */
	int turnCounter;
	/**
	 * tickCount when the current enemy appeared; the enemy panel slides in 4 pixels per tick from
	 * then, and 0 means no slide.
	 */
	int encounterTick = 0;
	/**
	 * State requested by handlers; the next update calls changeState when it differs from
	 * screenState.
	 */
	int nextState;
	/**
	 * Index in menuWidgets of the focused widget; up/down keys step it, and on the cities screen
	 * it also places the five-row window.
	 */
	int scrollIndex = 0;
	/**
	 * Top-left of the camera in pixels, clamped to the map.
	 */
	int viewX;
	int viewY;
	int gameMode;
	/**
	 * Wake marks in pixels: row 0 for the player, row 1 for the enemy, five entries each, oldest
	 * first, with -1 marking an empty entry.
	 */
	int[][] trailX;
	int[][] trailY;
	int[][] trailAngle;
	/**
	 * Percent shown by the splash bar.
	 */
	int loadProgress = 0;
	/**
	 * Per hold slot, how much more of that slot's goods the current source (port stock or looted
	 * ship) can still give; the ship screen slider adds to or takes from it. Null until docking,
	 * looting or the ship screen creates it.
	 */
	int[] availableAmounts;
	int layerManager;
	/**
	 * Year of month 0: the status date is monthNames[elapsedMonths % 12] of year startYear +
	 * elapsedMonths / 12, so month 14 shows monthNames[2] of 1504.
	 */
	int startYear = 1503;
	int elapsedMonths = 0;

	TileMap seaMap;

	Vector enemies = new Vector();
	/**
	 * Five cities, index i matching cityPositions[i]; initGame appends them and the exit path in
	 * update empties the vector.
	 */
	Vector trades = new Vector();
	Vector tradeHistory = new Vector();
	/**
	 * Goods ids (Integer) on offer that the hold has no slot for yet; goods already in a slot are
	 * offered through availableAmounts instead.
	 */
	Vector cargoOffers = new Vector();
	// The amount on offer of each goods type in cargoOffers, at the same index.
	Vector offerAmounts = new Vector();

	Image miniMapImage;
	/**
	 * Four quarters of the current background; setting it to null makes the next state that checks
	 * it load its own.
	 */
	Image[] screenImages = null;
	Image cellBackgroundImage = null;
	Image[] statusIcons;
	Image[] checkBoxIcons;
	Image equalIcon;
	Image annoLogoImage;
	Image[] goodsIcons;
	Image[] buildingIcons;
	Image hatchImage;
	Image hudBarImage;
	/**
	 * Off-screen copy of the HUD bar with the numbers drawn in; painted every sea frame but
	 * rebuilt by drawHud only when needsRedraw is set.
	 */
	Image hudBuffer;
	/**
	 * Vertical strip of digits, each 5 pixels tall, cut out by drawNumber.
	 */
	Image digitImage;
	Image[] shipImages;
	Image panelImage;
	Image titleImage;
	Image introImage;

	String[] monthNames = null;
	Graphics hudGraphics;
	Font smallFont;

	/**
	 * Widgets of the current screen, recreated by changeState; menuWidgets holds the ones that
	 * paint and take focus, in focus order.
	 */
	Toggle[] toggles;
	Slider[] sliders;
	ItemSlot[] gauges;
	Label[] labels;
	ScrollBar scrollBar;
	Vector menuWidgets = new Vector();
	Vector activeCommands = new Vector();
	/**
	 * Receives key actions from onKeysPressed; null on screens without focus.
	 */
	Widget focusWidget = null;

	/**
	 * Command sets: A on the status screen, B on the trade screen, C on the buildings screen, D at
	 * an enemy that gave up, E on the ship screen, F near a port.
	 */
	Command[] menuCommandsA;
	Command backCommand = null;
	Command[] menuCommandsB;
	Command[] menuCommandsC;
	Command buildCommand;
	Command demolishCommand;
	Command[] menuCommandsE;
	Command confirmCommand;
	Command cancelCommand;
	Command[] menuCommandsD = null;
	Command lootCommand;
	Command fleeCommand;
	Command boardCommand;
	Command[] menuCommandsF;
	Command dockCommand;
	Command repairCommand;
	Command doneCommand;
	Command tradeCommand;
	Command buildingsCommand;
	Command holdGrowthCommand;
	Command letGrowCommand;
	Command giveUpCommand;
	Command helpCommand;

	/**
	 * selectedTrade is the city governed in mode 3. targetTrade is the port the ship is near and
	 * null at sea, which hides prices and lets goods move on the ship screen without payment.
	 */
	Trade selectedTrade;
	Trade targetTrade;

	AnimSprite windSprite;
	AnimSprite[] shipSprites;
	AnimSprite markerSprite;
	AnimSprite sailorSprites;
	AnimSprite crossSprite;
	AnimSprite cityIconSprite;

	/**
	 * targetShip is the single enemy, or null when none is near.
	 */
	Ship playerShip;
	Ship targetShip;

	/**
	 * Wind uses the same 256-step circle as ship headings; strength runs from 0 to 2 and picks the
	 * wind sprite's row of eight frames.
	 */
	int windAngle = 90;
	int windStrength = 0;
	int[] animatedTileIds;

	/**
	 * Key mask of the latest press. Menu-like screens act on it once and zero it, so a held key
	 * steps one entry; onKeysReleased zeroes it too.
	 */
	long pendingKeys = 0L;
	/**
	 * Help text shown by the help command; each state swaps in its own text.
	 */
	Alert alert;

	public TradeScreen(MidletApp app) {
		super(app);
		// System face, plain style, small size in MIDP terms; makeLabel draws every label with it.
		smallFont = Font.getFont(0, 0, 8);
		midlet = (MainMenu) app;
		loader = app;
		setFrameRate(8);
		buttonPositions = new int[][] { { app.getInt(1), app.getInt(2) },
				{ app.getInt(3), app.getInt(4) },
				{ app.getInt(5), app.getInt(6) } };

		// 22 by 22 red square with black dots on every other pixel, offset by one each row; it
		// stands in for the goods icon of an empty hold slot.
		hatchImage = Image.createImage(22, 22);
		Graphics graphics = hatchImage.getGraphics();
		graphics.setColor(0xC00000);
		graphics.fillRect(0, 0, 22, 22);
		graphics.setColor(0);

		for (int y = 0; y < 22; y++) {
			for (int x = y % 2; x < 22; x += 2) {
				graphics.drawLine(x, y, x, y);
			}
		}

		setCommandListener(this);

		// red to yellow, then yellow to green
		for (int i = 0; i < 25; i++) {
			// First half: red plus a rising green byte, so i = 12 gives 0xFF7A00. The shift binds
			// after the division, so the byte is i * 255 / 25.
			gradientColors[i] = 0xFF0000 + (i * 255 / 25 << 8);
		}

		for (int i = 0; i < 25; i++) {
			// Second half: green with a falling red byte, from 0xFFFF00 at i = 0 to 0x0BFF00 at i
			// = 24.
			gradientColors[25 + i] = 0x00FF00 + (255 - i * 255 / 25 << 16);
		}

		rankIndex = 0;
		phraseParts = new String[9];

		// Each of the nine parts needs a trailing ';' in text 274, the last one included, since
		// the loop always cuts up to indexOf(";").
		String text = app.getText(274);

		for (int i = 0; i < phraseParts.length; i++) {
			phraseParts[i] = text.substring(0, text.indexOf(";"));
			text = text.substring(text.indexOf(";") + 1);
		}

		// Texts 275 to 277 hold the help for modes 1 to 3 (setMenu uses 274 + gameMode), and text
		// 293 is appended to every help string.
		alert = new Alert(app.getText(2));
	}

	public void startGame() {
		// Only one loop thread is started; a second call while one is set does nothing.
		if (super.gameThread == null) {
			super.gameThread = new Thread(this);
			super.gameThread.start();
		}
	}

	public void stopGame() {
		// Only drops the reference; the thread itself is not interrupted.
		if (super.gameThread != null) {
			super.gameThread = null;
		}
	}

	public void run() {
		// A thread other than gameThread that runs this Runnable returns at once.
		if (Thread.currentThread() == super.gameThread) {
			this.runLoop();
		}
	}

	public void setLoadProgress(int progress) {
		loadProgress = progress;
		// serviceRepaints waits for the paint, so the bar moves while loadResources keeps the
		// thread busy.
		this.repaint();
		this.serviceRepaints();
	}

	public void loadResources() {
		System.gc();

		// The second and later calls only collect garbage.
		if (!needsLoad) {
			return;
		}
		needsLoad = false;

		// Builds the arc cosine table in 256-step angles: spawnEnemy uses sineTable[a + 64] as the
		// cosine of a, so for a = 0..127 the angle a is stored at index cosine + 127.
		for (int i = 64; i < 192; i++) {
			angleTable[sineTable[i % 256] + 127] = (byte) (i - 64);
		}

		// fill the gaps with the last known angle
		byte last = 127;
		// Ascending pass: an entry still 0 takes the last value seen, starting from 127, so every
		// index the loop above left unset reads as the nearest lower set angle.
		for (int i = 0; i < angleTable.length; i++) {
			if (angleTable[i] == 0) {
				angleTable[i] = last;
			}

			if (angleTable[i] != last) {
				last = angleTable[i];
			}
		}

		setLoadProgress(5);
		loading = true;
		Image cityImage = loader.loadImage(72);
		int manager = this.createLayerManager();

		for (int i = 0; i < 5; i++) {
			// The icon image holds three frames side by side; each city gets its own sprite in the
			// layer, placed and framed from cityPositions, and only the last stays in
			// cityIconSprite.
			cityIconSprite = new AnimSprite(cityImage, cityImage.getWidth() / 3, cityImage.getHeight());
			cityIconSprite.setPosition(cityPositions[i][0], cityPositions[i][1]);
			cityIconSprite.setFrame(cityPositions[i][2]);
			this.appendLayer(manager, cityIconSprite);
		}

		setLoadProgress(8);
		shipImages = new Image[4];
		shipSprites = new AnimSprite[6];

		// Images 58 to 61 in reverse order, moving the bar from 8 to 11.
		for (int i = 3; i >= 0; i--) {
			shipImages[i] = loader.loadImage(58 + i);
			setLoadProgress(11 - i);
		}

		for (int i = 0; i < 2; i++) {
			shipSprites[i] = new AnimSprite(shipImages[i], SPRITE_WIDTHS[i], SPRITE_HEIGHTS[i]);
			shipSprites[i + 3] = new AnimSprite(shipImages[i + 2], SPRITE_WIDTHS[i + 2], SPRITE_HEIGHTS[i + 2]);
		}

		// Types 2 and 5 reuse the images of types 1 and 4.
		shipSprites[2] = new AnimSprite(shipImages[1], SPRITE_WIDTHS[1], SPRITE_HEIGHTS[1]);
		shipSprites[5] = new AnimSprite(shipImages[3], SPRITE_WIDTHS[3], SPRITE_HEIGHTS[3]);
		sailorSprites = new AnimSprite(loader.loadImage(70), 15, 11);
		crossSprite = new AnimSprite(loader.loadImage(71), 16, 16);
		windSprite = new AnimSprite(loader.loadImage(53), 14, 16);
		cellBackgroundImage = loader.loadImage(19);
		setLoadProgress(15);
		statusIcons = new Image[6];

		// Entries 0 to 3 serve as left, right, up and down arrows: the sea uses them to point at
		// the enemy, and the status and ship screens use up and down for gains and losses.
		for (int i = 0; i < 4; i++) {
			statusIcons[i] = loader.loadImage(20 + i);
		}

		for (int i = 0; i < 2; i++) {
			statusIcons[4 + i] = loader.loadImage(84 + i);
		}

		setLoadProgress(25);
		checkBoxIcons = new Image[2];

		for (int i = 0; i < checkBoxIcons.length; i++) {
			checkBoxIcons[i] = loader.loadImage(67 + i);
		}

		setLoadProgress(30);
		equalIcon = loader.loadImage(24);
		// Goods ids 0 to 12.
		goodsIcons = new Image[13];

		for (int i = 0; i < 13; i++) {
			goodsIcons[i] = loader.loadImage(25 + i);
			setLoadProgress(31 + i);
		}

		// Building ids 0 to 13, as listed in cargoGroups.
		buildingIcons = new Image[14];

		for (int i = 0; i < 14; i++) {
			buildingIcons[i] = loader.loadImage(38 + i);
		}

		setLoadProgress(50);

		try {
			// Map resource: one byte of columns, one of rows, then columns * rows cell bytes row
			// by row; cells 0 to 12 are land tiles and cells above 12 water.
			DataInputStream stream = new DataInputStream(MidletApp.openResource(254));
			byte columns = (byte) stream.read();
			byte rows = (byte) stream.read();
			byte[] cells = new byte[columns * rows];
			stream.read(cells);
			stream.close();
			animatedTileIds = new int[3];
			seaMap = new TileMap(columns, rows, loader.loadImage(54), 16, 16, cells, this.getWidth(), this.getHeight());
			// Three water tiles that animate independently of the cells; update steps all three
			// every fifth frame.
			animatedTileIds[0] = seaMap.createAnimatedTile(13);
			animatedTileIds[1] = seaMap.createAnimatedTile(14);
			animatedTileIds[2] = seaMap.createAnimatedTile(15);

			// water cells start on a random animation frame
			for (int i = 0; i < cells.length; i++) {
				// Spreading water cells over the three animated tiles at random keeps the sea from
				// moving in lockstep.
				if (cells[i] > 12) {
					int frame;
					cells[i] = (byte) (13 + (frame = MidletApp.randomInt(3)));
					seaMap.setCell(i % columns, i / columns, animatedTileIds[frame]);
				}
			}

			// Three pixels per cell: 90 by 45 fits a 30 by 15 map, and the loop below assumes 30
			// columns.
			miniMapImage = Image.createImage(90, 45);
			Graphics graphics = miniMapImage.getGraphics();
			Image tiles = loader.loadImage(83);

			for (int i = 0; i < cells.length; i++) {
				// The clip keeps one 3 by 3 cell of sheet 83, laid out 8 cells per row, so cell 10
				// shows the block at column 2, row 1 of the sheet.
				graphics.setClip(i % 30 * 3, i / 30 * 3, 3, 3);
				if (cells[i] < 13) {
					graphics.drawImage(tiles, i % 30 * 3 - cells[i] % 8 * 3, i / 30 * 3 - cells[i] / 8 * 3, ANCHOR_TOP_LEFT);
				} else {
					// Water on the minimap uses sheet cell 13 or 14 at random.
					int frame = MidletApp.randomInt(2);
					graphics.drawImage(tiles, i % 30 * 3 - (13 + frame) % 8 * 3, i / 30 * 3 - (13 + frame) / 8 * 3,
							ANCHOR_TOP_LEFT);
				}
			}
		} catch (Exception ex) {
		}

		// A failure while reading the map above ends that block without notice, and loading goes
		// on from here.
		setLoadProgress(60);
		hudBarImage = loader.loadImage(55);
		setLoadProgress(65);
		// Same size as the bar; drawHud copies the bar into it and writes the numbers on top.
		hudBuffer = Image.createImage(hudBarImage.getWidth(), hudBarImage.getHeight());
		digitImage = loader.loadImage(52);
		setLoadProgress(70);
		hudGraphics = hudBuffer.getGraphics();
		panelImage = loader.loadImage(69);
		setLoadProgress(75);
		markerSprite = new AnimSprite(loader.loadImage(65), 11, 11);
		// Command types follow MIDP: 1 is SCREEN and 2 is BACK, and the last argument is the
		// priority, lower first, so help at 19 and back at 20 sort after the others.
		backCommand = new Command(this.game.getText(12), 2, 20);
		buildCommand = new Command(this.game.getText(223), 1, 0);
		demolishCommand = new Command(this.game.getText(224), 1, 1);
		tradeCommand = new Command(this.game.getText(220), 1, 0);
		buildingsCommand = new Command(this.game.getText(221), 1, 1);
		// Hold growth and let grow share priority 2 because only one of them is in menuCommandsA
		// at a time.
		holdGrowthCommand = new Command(this.game.getText(281), 1, 2);
		letGrowCommand = new Command(this.game.getText(282), 1, 2);
		giveUpCommand = new Command(this.game.getText(264), 1, 3);
		menuCommandsA = new Command[4];
		menuCommandsA[0] = tradeCommand;
		menuCommandsA[1] = buildingsCommand;
		menuCommandsA[2] = holdGrowthCommand;
		menuCommandsA[3] = giveUpCommand;
		menuCommandsB = new Command[1];
		menuCommandsB[0] = backCommand;
		setLoadProgress(85);
		menuCommandsC = new Command[3];
		menuCommandsC[0] = buildCommand;
		menuCommandsC[1] = demolishCommand;
		menuCommandsC[2] = backCommand;
		lootCommand = new Command(this.game.getText(234), 1, 0);
		boardCommand = new Command(this.game.getText(235), 1, 1);
		fleeCommand = new Command(this.game.getText(236), 1, 2);
		menuCommandsD = new Command[3];
		menuCommandsD[0] = lootCommand;
		menuCommandsD[1] = boardCommand;
		menuCommandsD[2] = fleeCommand;
		dockCommand = new Command(this.game.getText(244), 1, 0);
		repairCommand = new Command(this.game.getText(245), 1, 1);
		menuCommandsF = new Command[3];
		menuCommandsF[0] = dockCommand;
		menuCommandsF[1] = repairCommand;
		menuCommandsF[2] = giveUpCommand;
		confirmCommand = new Command(this.game.getText(227), 1, 0);
		cancelCommand = new Command(this.game.getText(228), 2, 0);
		doneCommand = new Command(this.game.getText(272), 2, 0);
		menuCommandsE = new Command[2];
		menuCommandsE[0] = doneCommand;
		menuCommandsE[1] = backCommand;
		helpCommand = new Command(this.game.getText(2), 1, 19);
		monthNames = new String[12];
		// Text 262 holds twelve names split by eleven ';', the last without a trailing separator;
		// a twelfth separator would overrun monthNames.
		String months = this.game.getText(262);
		byte index = 0;

		while (months.indexOf(";") != -1) {
			monthNames[index] = months.substring(0, months.indexOf(";"));
			months = months.substring(months.indexOf(";") + 1);
			index++;
		}

		monthNames[index] = months;
		System.gc();
		setLoadProgress(100);
		// Clearing loading before the last progress call repaints the screen without the logo.
		loading = false;
		setLoadProgress(0);
	}

	public void resetGame() {
		// Wakes are created before resetSelection, which writes the enemy row. trades is not
		// emptied here; the exit path in update does that, and initGame appends five new cities.
		trailX = new int[][] { { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 } };
		trailY = new int[][] { { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 } };
		trailAngle = new int[][] { { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 } };
		this.stopSounds();
		this.resetSelection();
		stuckCounter = 0;
		cityIndex = 0;
		selectedSlot = 0;
		cargoGroup = 0;
		cargoRow = 0;
		cargoIndex = 0;
		turnCounter = 0;
		tickCount = 0;
		elapsedMonths = 0;
		totalProfit = 0;
		rankIndex = 0;
		statusIndex = 0;
		shipSlot = 0;
		menuIndex = 0;
		holdGrowth = false;
		takesShip = false;
		introShown = false;
	}

	/**
	 * Builds the string loadState reads back in the same order. Every number ends with ';', and a
	 * '|' ends the ship block or the fixed header of mode 3.
	 */
	public void saveState() {
		String data = "" + gameMode + ";";
		if (gameMode == 1 || gameMode == 2) {
			// Modes 1 and 2: state 1 (the sea), then the ship's type, x, y, heading, gold,
			// provisions, hull and condition, then type, amount and cost of every hold slot.
			String head = data + "1;" + playerShip.type + ";" + playerShip.x + ";" + playerShip.y + ";"
					+ playerShip.heading + ";" + playerShip.gold + ";" + playerShip.provisions + ";" + playerShip.hull
					+ ";" + playerShip.condition + ";";

			for (int i = 0; i < playerShip.cargoTypes.length; i++) {
				head = head + playerShip.cargoTypes[i] + ";" + playerShip.cargoAmounts[i] + ";"
						+ playerShip.cargoCosts[i] + ";";
			}

			data = head + "|";

			// Then one encounter chance per city.
			for (int i = 0; i < trades.size(); i++) {
				data = data + ((Trade) trades.elementAt(i)).encounterChance + ";";
			}
		}

		if (gameMode == 2) {
			// Mode 2 adds cargoSlot, then entry i of city i's stock for each city, then entry i of
			// its prices.
			data = data + cargoSlot + ";";

			for (int i = 0; i < trades.size(); i++) {
				data = data + ((Trade) trades.elementAt(i)).stock[i] + ";";
			}

			for (int i = 0; i < trades.size(); i++) {
				data = data + ((Trade) trades.elementAt(i)).prices[i] + ";";
			}
		}

		if (gameMode == 3) {
			// Mode 3 starts with state 5 (the status screen), rank, governed city and months, so
			// "3;5;0;2;14;" means rank 0, city 2, month 14, then entry i of each other city's
			// prices.
			String head = data + "5;" + rankIndex + ";" + cityIndex + ";" + elapsedMonths + ";";

			for (int i = 0; i < trades.size(); i++) {
				if (i != cityIndex) {
					head = head + ((Trade) trades.elementAt(i)).prices[i] + ";";
				}
			}

			// The governed city appends its own save text after the '|'.
			data = head + "|" + selectedTrade.toSaveString();
		}

		// Stored under the setting key "sg".
		this.game.putSetting("sg", data, true);
	}

	/**
	 * Parses the number before the first ';'; text with no ';' throws
	 * StringIndexOutOfBoundsException and a non-number throws NumberFormatException.
	 */
	public int readInt(String text) {
		return Integer.valueOf(text.substring(0, text.indexOf(";"))).intValue();
	}

	/**
	 * initGame runs first because it builds the cities and the ship that the saved fields are
	 * written into.
	 */
	public void loadState(String data) {
		int mode;
		this.initGame(mode = this.readInt(data));
		String rest = data.substring(data.indexOf(";") + 1);
		// Forces the restored screen to load its own background.
		screenImages = null;
		int state = this.readInt(rest);
		rest = rest.substring(rest.indexOf(";") + 1);
		if (mode == 1 || mode == 2) {
			// Ship.restore gets everything from the ship type up to the '|', in saveState's order.
			playerShip.restore(rest.substring(0, rest.indexOf("|")));
			rest = rest.substring(rest.indexOf("|") + 1);

			for (int i = 0; i < trades.size(); i++) {
				((Trade) trades.elementAt(i)).encounterChance = this.readInt(rest);
				rest = rest.substring(rest.indexOf(";") + 1);
			}

			// Switching only after the ship and chances are in place opens the saved sea screen.
			this.changeState(state);
		}

		if (mode == 2) {
			cargoSlot = this.readInt(rest);
			rest = rest.substring(rest.indexOf(";") + 1);

			// stored as all stock values first, then all prices
			for (int i = 0; i < trades.size(); i++) {
				((Trade) trades.elementAt(i)).stock[i] = this.readInt(rest);
				rest = rest.substring(rest.indexOf(";") + 1);
			}

			for (int i = 0; i < trades.size(); i++) {
				((Trade) trades.elementAt(i)).prices[i] = this.readInt(rest);
				rest = rest.substring(rest.indexOf(";") + 1);
			}
		}

		if (mode == 3) {
			rankIndex = this.readInt(rest);
			rest = rest.substring(rest.indexOf(";") + 1);
			cityIndex = (byte) this.readInt(rest);
			rest = rest.substring(rest.indexOf(";") + 1);
			elapsedMonths = this.readInt(rest);
			rest = rest.substring(rest.indexOf(";") + 1);
			// The saved city replaces the one initGame picked at random.
			selectedTrade = (Trade) trades.elementAt(cityIndex);
			selectedTrade.select();

			for (int i = 0; i < trades.size(); i++) {
				if (i != cityIndex) {
					((Trade) trades.elementAt(i)).prices[i] = this.readInt(rest);
					rest = rest.substring(rest.indexOf(";") + 1);
				}
			}

			// After the price loop, rest starts at the '|', so the text after it goes to
			// Trade.restore.
			selectedTrade.restore(rest.substring(rest.indexOf("|") + 1));
			this.changeState(state);
		}
	}

	/**
	 * Finds the hold slot with goods 12 and ties hull to it: hull becomes the slot amount capped
	 * by HULL_MAX, so 30 in the slot of a type 0 ship gives hull 8. With several such slots the
	 * last wins; with none, cargoSlot is -1 and hull is left unchanged.
	 */
	public void findCargoSlot() {
		cargoSlot = -1;

		for (int i = 0; i < playerShip.cargoTypes.length; i++) {
			if (playerShip.cargoTypes[i] == 12) {
				cargoSlot = i;
				playerShip.hull = Math.min(HULL_MAX[playerShip.type], playerShip.cargoAmounts[i]);
			}
		}

		needsRedraw = true;
	}

	public void initGame(int mode) {
		gameMode = mode;

		for (int i = 0; i < 5; i++) {
			Trade trade;
			// Cities get 3 + i as the last constructor argument; update turns a port faction back
			// into a city index by subtracting 3.
			trades.addElement(trade = new Trade(this, cityMapTiles[i][0], cityMapTiles[i][1], 3 + i));
			// Each city starts with 50 inhabitants and an income of 100 plus a random part.
			trade.income = 100 + MidletApp.randomInt(200);
			trade.inhabitants = 50;
			trade.tileX = cityBlockSizes[i][0];
			trade.tileY = cityBlockSizes[i][1];
		}

		int startIndex = MidletApp.randomInt(5);
		int shipType = 3;
		int shipFaction = 1;
		int startX = ((Trade) trades.elementAt(startIndex)).tileX;
		int startY = ((Trade) trades.elementAt(startIndex)).tileY;
		cityIndex = -1;
		// Mode 1 sails ship type 3 for faction 1, mode 2 type 1 for faction 2.
		if (mode == 2) {
			shipType = 1;
			shipFaction = 2;
		} else if (mode == 3) {
			// Mode 3 governs one city picked at random, whose faction is the same 3 + index; the
			// others are deselected, and the city's income and totalProfit start at 13000.
			shipFaction = 3 + MidletApp.randomInt(5);
			cityIndex = (byte) (shipFaction - 3);
			selectedTrade = (Trade) trades.elementAt(cityIndex);
			selectedTrade.select();

			for (int i = 0; i < trades.size(); i++) {
				if (trades.elementAt(i) != selectedTrade) {
					((Trade) trades.elementAt(i)).deselect();
				}
			}

			startX = selectedTrade.tileX;
			startY = selectedTrade.tileY;
			selectedTrade.income = totalProfit = 13000;
			selectedTrade.stock[0] = 100;
			selectedTrade.stock[1] = 100;
		}

		// Mode 3 has no ship.
		if (mode != 3) {
			playerShip = new Ship(this, startX * 64, startY * 64, 500, shipType, 20 + (mode == 1 ? 40 : 30),
					70 + (mode == 1 ? 50 : 40), 0, shipFaction);
			// The hull starts at half its cap and is also the amount of hold slot 0, which
			// cargoSlot points to: type 3 starts with hull 6 and 36 provisions, type 1 with 8 and
			// 51.
			playerShip.hull = HULL_MAX[playerShip.type] / 2;
			playerShip.cargoAmounts[0] = playerShip.hull;
			cargoSlot = 0;
			playerShip.provisions = PROVISIONS_MAX[playerShip.type] * 3 / 4;
		}
	}

	/**
	 * Mode 3 scores the mean monthly profit, never below 0, so 26000 after 3 months gives 6500;
	 * the other modes score the ship's gold.
	 */
	public int getScore() {
		if (gameMode == 3) {
			return Math.max(0, totalProfit / (elapsedMonths + 1));
		}
		return playerShip.gold;
	}

	/**
	 * cargoRow is -1 while the header has focus, and row 0 names the item then.
	 */
	public void showCargoItem(int index) {
		labels[1].setText(this.game.getText(247 + cargoGroups[cargoGroup][Math.max(0, cargoRow)][index]), 0xFF8000, true);
	}

	/**
	 * Fills the trade screen for a goods id: toggle 0 means trade mode 2, toggle 1 mode 1, neither
	 * mode 0. The price slider spans 70% to 130% of the mean price over all cities, widened to
	 * hold the current price: mean 50 and price 80 give 35 to 80.
	 */
	public void showTradeItem(int goods) {
		toggles[0].checked = selectedTrade.tradeModes[goods] == 2;
		toggles[1].checked = selectedTrade.tradeModes[goods] == 1;
		sliders[0].minValue = Math.min(selectedTrade.prices[goods], this.averageValue(goods) * 70 / 100);
		sliders[0].maxValue = Math.max(selectedTrade.prices[goods], this.averageValue(goods) * 130 / 100);
		sliders[0].setValue(selectedTrade.prices[goods]);
		sliders[1].setValue(selectedTrade.demand[goods]);
		gauges[0].icon = goodsIcons[goods];
		// Stock as a percent of the city's target amount.
		gauges[0].percent = selectedTrade.stock[goods] * 100 / selectedTrade.targetAmount;
		labels[0].setText(this.game.getText(207 + goods), 0xFF8000, true);
	}

	public void update(long time) {
		// The active commands, and the help command that the sea keeps outside them, are taken off
		// the canvas before leaving. activeCommands itself is kept, since clear is false.
		if (backPressed) {
			backPressed = false;
			soundPlayed = false;
			if (activeCommands.size() > 0) {
				Command[] commands = new Command[activeCommands.size()];

				for (int i = 0; i < activeCommands.size(); i++) {
					commands[i] = (Command) activeCommands.elementAt(i);
				}

				this.setMenu(commands, false, false);
			}

			this.removeCommand(helpCommand);
			screenImages = null;
			midlet.showScreen(0);
			return;
		}

		// Intro screen: after 25 frames the loop ends and the app shows its screen 0.
		tickCount++;
		if (screenState == 13 && tickCount > 25) {
			this.stopGame();
			midlet.showScreen(0);
			return;
		}

		// The game-over screen leaves by itself after 40 frames, or earlier on the select key.
		if (screenState == 10 && tickCount > 40) {
			exitRequested = true;
		}

		if (exitRequested) {
			exitRequested = false;
			this.stopSounds();

			// Cities are dropped before the score goes to table gameMode - 1; getScore reads only
			// gold or totalProfit, so the order does not change it. Exceptions here are ignored.
			try {
				for (int i = 0; i < trades.size(); i++) {
					((Trade) trades.elementAt(i)).products.removeAllElements();
				}

				trades.removeAllElements();
				midlet.submitScore(gameMode - 1, this.getScore());
			} catch (Exception ex) {
			}
			return;
		}

		// State changes requested during the last frame take effect here, at the start of the next
		// one.
		if (nextState != screenState) {
			this.changeState(nextState);
			nextState = screenState;
		}

		// keys are the held keys, used for steering; pendingKeys hold the latest press and drive
		// the menus.
		long keys = this.getKeyMask();
		if (screenState == 12) {
			// Exactly key bit 1, with no other bits, returns from the map to the sea; the sea uses
			// the same press to open the map.
			if (pendingKeys == 1) {
				nextState = 1;
				pendingKeys = 0L;
				return;
			}
		} else if (screenState == 8) {
			// Bits 16 and 64 step menuIndex back and forward, wrapping at 3; the hint under the
			// mode name shows text 294, 295 or both.
			if ((pendingKeys & 64) > 0) {
				menuIndex++;
				if (menuIndex == buttonPositions.length) {
					menuIndex = 0;
				}

				String hint = "(";
				if (menuIndex == 0) {
					hint = hint + this.game.getText(294) + ")";
				} else if (menuIndex == 1) {
					hint = hint + this.game.getText(294) + "/" + this.game.getText(295) + ")";
				} else {
					hint = hint + this.game.getText(295) + ")";
				}

				labels[1].setText(this.game.getText(231 + menuIndex), 0xFF8000, true);
				labels[2].setText(hint, 0xFF8000, true);
				pendingKeys = 0L;
			} else if ((pendingKeys & 16) > 0) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = buttonPositions.length - 1;
				}

				String hint = "(";
				if (menuIndex == 0) {
					hint = hint + this.game.getText(294) + ")";
				} else if (menuIndex == 1) {
					hint = hint + this.game.getText(294) + "/" + this.game.getText(295) + ")";
				} else {
					hint = hint + this.game.getText(295) + ")";
				}

				labels[1].setText(this.game.getText(231 + menuIndex), 0xFF8000, true);
				labels[2].setText(hint, 0xFF8000, true);
				pendingKeys = 0L;
			} else if ((pendingKeys & 32) > 0) {
				// Select starts the chosen mode: modes 1 and 2 go to the sea, mode 3 to the city
				// status with a freshly loaded background.
				this.playSound(225 + menuIndex);
				gameMode = 1 + menuIndex;
				this.initGame(gameMode);
				if (gameMode == 1) {
					nextState = 1;
				} else if (gameMode == 2) {
					nextState = 1;
				} else if (gameMode == 3) {
					screenImages = null;
					nextState = 5;
				}
			}
		} else if (screenState == 7) {
			// Bit 16 moves left: within a row the column wraps to the row's last cell, and on the
			// header the group wraps over the city's productCount groups, putting the cursor back
			// on the first cell.
			if ((pendingKeys & 16) > 0) {
				if (cargoRow != -1) {
					if (cargoIndex == 0) {
						cargoIndex = (byte) (cargoGroups[cargoGroup][cargoRow].length - 1);
					} else {
						cargoIndex--;
					}

					this.showCargoItem(cargoIndex);
				} else {
					if (cargoGroup == 0) {
						cargoGroup = (byte) (selectedTrade.productCount - 1);
					} else {
						cargoGroup--;
					}

					labels[0].setText(this.game.getText(207 + Trade.goodsOrder[cargoGroup]), 0xFFFFFF, true);
					cargoIndex = 0;
					this.showCargoItem(0);
				}

				pendingKeys = 0L;
			} else if ((pendingKeys & 64) > 0) {
				// Bit 64 mirrors the left move: columns wrap to 0 and groups wrap to the first.
				if (cargoRow != -1) {
					if (cargoIndex == cargoGroups[cargoGroup][cargoRow].length - 1) {
						cargoIndex = 0;
					} else {
						cargoIndex++;
					}

					this.showCargoItem(cargoIndex);
				} else {
					if (cargoGroup == selectedTrade.productCount - 1) {
						cargoGroup = 0;
					} else {
						cargoGroup++;
					}

					labels[0].setText(this.game.getText(207 + Trade.goodsOrder[cargoGroup]), 0xFFFFFF, true);
					cargoIndex = 0;
					this.showCargoItem(0);
				}

				pendingKeys = 0L;
			} else if ((pendingKeys & 4) > 0) {
				// Moving up from row 0 focuses the header and drops build/demolish, which need a
				// selected cell. Moving up from the header wraps to the last row.
				if (cargoRow == 0) {
					cargoRow = -1;
					focusWidget = labels[0];
					focusWidget.selected = true;
					this.removeMenuCommand(buildCommand);
					this.removeMenuCommand(demolishCommand);
				} else if (cargoRow == -1) {
					cargoRow = (byte) (rowCount - 1);
					focusWidget = null;
					labels[0].selected = false;
					this.addMenuCommand(buildCommand);
					this.addMenuCommand(demolishCommand);
				} else {
					cargoRow--;
				}

				if (cargoRow != -1) {
					cargoIndex = 0;
					this.showCargoItem(0);
				}

				pendingKeys = 0L;
			} else if ((pendingKeys & 256) > 0) {
				if (cargoRow == rowCount - 1) {
					cargoRow = -1;
					this.removeMenuCommand(buildCommand);
					this.removeMenuCommand(demolishCommand);
					focusWidget = labels[0];
					focusWidget.selected = true;
				} else if (cargoRow == -1) {
					this.addMenuCommand(buildCommand);
					this.addMenuCommand(demolishCommand);
					focusWidget = null;
					labels[0].selected = false;
					cargoRow = 0;
				} else {
					cargoRow++;
				}

				if (cargoRow != -1) {
					cargoIndex = 0;
					this.showCargoItem(0);
				}

				pendingKeys = 0L;
			}
		} else if (screenState == 1) {
			if (pendingKeys == 1) {
				nextState = 12;
				pendingKeys = 0L;
				return;
			}

			if (playerShip != null) {
				// With no enemy, one frame in fifteen (tickCount % 15 == 5) can spawn one, when
				// randomInt(20) is below 5.
				if (targetShip == null && tickCount % 15 == 5 && MidletApp.randomInt(20) < 5) {
					this.spawnEnemy();
					encounterTick = tickCount;
					needsRedraw = true;
				}

				// An enemy with status 0 has given up and no longer attacks; a target heading of
				// -2 also stops the attack.
				if (targetShip != null && targetShip.targetHeading != -2 && targetShip.status != 0) {
					targetShip.attack(playerShip);
				}

				// Held keys turn by 32 steps, an eighth of the circle, on every frame: bit 16 one
				// way, bit 64 the other. Bits 512 and 128 try actions 5 and 2 and buzz on success;
				// only one of these acts per frame.
				if ((keys & 16) > 0) {
					playerShip.heading = (playerShip.heading + 32) % 256;
				} else if ((keys & 64) > 0) {
					playerShip.heading -= 32;
					if (playerShip.heading < 0) {
						playerShip.heading += 256;
					}
				} else if ((keys & 512) > 0) {
					if (playerShip.tryAction(5)) {
						this.vibrate(20L);
					}
				} else if ((keys & 128) > 0 && playerShip.tryAction(2)) {
					this.vibrate(20L);
				}

				// Every third frame the wakes move one entry older; entry 4 is overwritten below
				// on every frame with the current position, so the older marks are three frames
				// apart.
				if (tickCount % 3 == 0) {
					for (int i = 0; i < 2; i++) {
						for (int j = 0; j < 4; j++) {
							trailX[i][j] = trailX[i][j + 1];
							trailY[i][j] = trailY[i][j + 1];
							trailAngle[i][j] = trailAngle[i][j + 1];
						}
					}
				}

				playerShip.move(windAngle, windStrength, targetShip);
				int port = this.findNearbyPort(playerShip.x / 64 / 16, playerShip.y / 64 / 16);
				// The port menu is added once when the ship comes near a port (the menu holds at
				// most the help the mode select left), but not while an enemy with status 0 is
				// present. Mode 1 cannot dock.
				if (activeCommands.size() <= 1 && port != 0 && (targetShip == null || targetShip.status != 0)) {
					this.setMenu(menuCommandsF, true, true);
					// findNearbyPort returns a faction, which is 3 + city index.
					targetTrade = (Trade) trades.elementAt(port - 3);
					if (gameMode == 1) {
						this.removeMenuCommand(dockCommand);
					}
				} else if (port == 0 && activeCommands.size() > 0) {
					// Leaving the port radius takes the port commands off and forgets the port.
					this.setMenu(menuCommandsF, false, true);
					targetTrade = null;
					if (targetShip != null && targetShip.status == 0 && targetTrade != null) {
						this.showEncounterMenu();
					}

					targetTrade = null;
				}

				// Pixel positions, as renderScene draws the wake marks.
				trailX[0][4] = playerShip.x / 64;
				trailY[0][4] = playerShip.y / 64;
				trailAngle[0][4] = playerShip.heading;
				if (targetShip != null && targetShip.status != 0) {
					targetShip.move(windAngle, windStrength, playerShip);
					trailX[1][4] = targetShip.x / 64;
					trailY[1][4] = targetShip.y / 64;
					trailAngle[1][4] = targetShip.heading;
				} else {
					trailX[1][4] = -1;
					trailY[1][4] = -1;
					trailAngle[1][4] = -1;
				}

				// Strength changes when randomInt(100) is below 5; direction drifts by -6 +
				// randomInt(12) when it is below 6, wrapped back into 0..255.
				if (MidletApp.randomInt(100) < 5) {
					windStrength = MidletApp.randomInt(3);
				}

				if (MidletApp.randomInt(100) < 6) {
					windAngle += -6 + MidletApp.randomInt(12);
					if (windAngle < 0) {
						windAngle += 256;
					} else {
						windAngle %= 256;
					}
				}

				// Adding 16 before dividing by 32 rounds to the nearest eighth, then each strength
				// step adds a row of 8: angle 90 gives frame 3, and strength 2 makes it 19.
				int windFrame = (windAngle + 16) % 256;
				windSprite.setFrame(windStrength * 8 + windFrame / 32);
			}

			if (tickCount % 5 == 0) {
				// Each water tile cycles 13, 14, 15, 13: 13 + (t % 13 + 1) % 3 maps 15 back to 13.
				for (int i = 0; i < 3; i++) {
					seaMap.setAnimatedTile(animatedTileIds[i],
							13 + (seaMap.getAnimatedTile(animatedTileIds[i]) % 13 + 1) % 3);
				}
			}

			// playerShip.collides(targetShip) reports a hit on the enemy, and
			// targetShip.collides(playerShip) below one on the player.
			boolean targetHit = playerShip.collides(targetShip);
			if (targetShip != null) {
				// Damage taken this frame comes off the slot of goods 12, then hull is set from it
				// and capped: hull 8 falling to 6 with 8 in the slot leaves 6 in both. Without
				// that slot the hull drops to 0.
				int hullBefore = playerShip.hull;
				boolean playerHit = targetShip.collides(playerShip);
				if (cargoSlot != -1) {
					playerShip.cargoAmounts[cargoSlot] -= hullBefore - playerShip.hull;
					playerShip.hull = Math.min(Math.max(playerShip.hull, playerShip.cargoAmounts[cargoSlot]),
							HULL_MAX[playerShip.type]);
				} else {
					playerShip.hull = 0;
				}

				if (playerHit) {
					this.vibrate(50L);
					needsRedraw = true;
					this.markUsed(playerShip);
					// Status 0 for the player ends the game.
					if (playerShip.status == 0) {
						nextState = 10;
						return;
					}
				}

				if (targetHit) {
					this.markUsed(targetShip);
					needsRedraw = true;
				}

				// 5440 units is 85 pixels: beyond that the enemy is dropped, and if it had given
				// up its loot commands go as well.
				if (Ship.distance(playerShip.x, playerShip.y, targetShip.x, targetShip.y) > 5440) {
					boolean gaveUp = targetShip.status == 0;
					// With the enemy dropped first, setMenu puts the sea's hint back.
					this.resetSelection();
					if (gaveUp) {
						this.setMenu(menuCommandsD, false, true);
					}

					encounterTick = 0;
				}
			}
		} else if (screenState == 11) {
			if ((keys & 32) > 0) {
				// Select on the result screen takes modes 2 and 3 on to the ship screen to share
				// out cargo, while mode 1 goes straight back to the sea and saves.
				if (gameMode != 1) {
					nextState = 3;
				} else {
					needsRedraw = true;
					nextState = 1;
					this.resetSelection();
					this.saveState();
				}
			}
		} else if (screenState == 10) {
			if ((keys & 32) > 0) {
				exitRequested = true;
			}
		} else if (screenState == 6) {
			// The year screen returns to the status screen with its background reloaded.
			if ((keys & 32) > 0) {
				nextState = 5;
				screenImages = null;
			}
		} else if (screenState == 2) {
			if (focusWidget instanceof ItemSlot) {
				// With the goods gauge focused, left and right step selectedSlot, wrapping between
				// 0 and selectedTrade.multiplier.
				if ((pendingKeys & 16) > 0) {
					if (selectedSlot == 0) {
						selectedSlot = (byte) selectedTrade.multiplier;
					} else {
						selectedSlot--;
					}

					this.showTradeItem(selectedSlot);
					pendingKeys = 0L;
				} else if ((pendingKeys & 64) > 0) {
					if (selectedSlot == (byte) selectedTrade.multiplier) {
						selectedSlot = 0;
					} else {
						selectedSlot++;
					}

					this.showTradeItem(selectedSlot);
					pendingKeys = 0L;
				}
			}
		} else if (screenState == 5 && focusWidget != null) {
			// Left and right cycle the shown product over the city's productCount.
			if ((pendingKeys & 16) > 0) {
				if (statusIndex == 0) {
					statusIndex = selectedTrade.productCount - 1;
				} else {
					statusIndex--;
				}

				labels[4].setText(this.game.getText(207 + Trade.goodsOrder[statusIndex]), 0xFF8000, true);
				pendingKeys = 0L;
			} else if ((pendingKeys & 64) > 0) {
				if (statusIndex == selectedTrade.productCount - 1) {
					statusIndex = 0;
				} else {
					statusIndex++;
				}

				labels[4].setText(this.game.getText(207 + Trade.goodsOrder[statusIndex]), 0xFF8000, true);
				pendingKeys = 0L;
			}
		}

		// Mode 3 time runs only on the status screen while transitioning is clear; every 65th
		// frame is a month, and that month's income is added to totalProfit after advanceTurn.
		if (!transitioning && gameMode == 3 && screenState == 5) {
			turnCounter++;
			if (turnCounter % TURNS_PER_MONTH == 0) {
				this.advanceTurn();
				totalProfit += selectedTrade.income;
			}
		}
	}

	/**
	 * Advances every city by one month and rolls a random event. It runs monthly on the status
	 * screen in mode 3 and once per docking in the other modes, and every path ends by saving.
	 */
	public void advanceTurn() {
		elapsedMonths++;
		int textId = 0;
		int loss = 0;
		// At sea, when randomInt(100) is below 3, the ship loses randomInt of 5% of its
		// provisions, at least 1: with 60 provisions that is randomInt(3), raised to 1 if it
		// returns 0.
		if (screenState == 1 && MidletApp.randomInt(100) < 3) {
			textId = 271;
			loss = Math.max(MidletApp.randomInt(playerShip.provisions * 5 / 100), 1);
			playerShip.provisions -= loss;
		} else if (screenState == 5 && MidletApp.randomInt(100) < 3) {
			textId = 270;
			loss = Math.max(MidletApp.randomInt(selectedTrade.inhabitants * 20 / 100), 1);
			selectedTrade.inhabitants -= loss;
		}

		// Each city advances, told whether it is the governed one and whether growth is held.
		for (int i = 0; i < trades.size(); i++) {
			((Trade) trades.elementAt(i)).advance(trades.elementAt(i) == selectedTrade, true, elapsedMonths, holdGrowth);
		}

		if (screenState == 5) {
			labels[0].setText(monthNames[elapsedMonths % 12] + " " + (startYear + elapsedMonths / 12), 0xFFFFFF, true);
			labels[3].setText(selectedTrade.income + " " + this.game.getText(237),
					selectedTrade.income > 0 ? 0xFFFF00 : 0xFF0000, true);
			labels[2].setText(selectedTrade.inhabitants + " " + this.game.getText(261), 0xFFFFFF, true);
		}

		if (gameMode == 3) {
			// && binds before ||: a month counts as bad when income and cash change are both
			// negative, or when satisfaction is below 20.
			if (selectedTrade.income < 0 && selectedTrade.cashDelta < 0 || selectedTrade.averageSatisfaction < 20) {
				stuckCounter++;
			} else {
				stuckCounter = 0;
			}

			if (stuckCounter > 6) {
				nextState = 10;
			}

			// Reaching the next rank's inhabitant threshold opens the year screen, which shows the
			// new title; the rank never passes the last threshold.
			if (rankIndex < Trade.rankThresholds.length - 1 && screenState == 5
					&& selectedTrade.inhabitants >= Trade.rankThresholds[rankIndex]) {
				rankIndex++;
				nextState = 6;
			}
		}

		if (textId != 0) {
			// An alarmed ship in modes 1 and 2 gets no event dialog, only the save.
			if (gameMode != 3 && playerShip.alarmed) {
				this.saveState();
				return;
			}

			String text = this.game.getText(textId);
			// Text 270 or 271 marks the number's place with '|', which is replaced by the loss;
			// dismissing the dialog (kind 5) refreshes the inhabitants label or the HUD.
			String message = text.substring(0, text.indexOf("|")) + loss + text.substring(text.indexOf("|") + 1);
			this.showAlert(this.game.getText(269), message, 1, 5);
		}

		this.saveState();
	}

	/**
	 * Called by a ship whose shot knocks out the enemy: the port commands give way to loot, board
	 * and flee.
	 */
	public void showEncounterMenu() {
		// Port commands come off, clearing activeCommands, before the encounter commands go on;
		// mode 1 keeps board and flee, mode 2 loot and flee, mode 3 all three.
		this.setMenu(menuCommandsF, false, true);
		this.setMenu(menuCommandsD, true, true);
		alert.setString(this.game.getText(278) + this.game.getText(293));
		if (gameMode == 1) {
			this.removeMenuCommand(lootCommand);
		} else if (gameMode == 2) {
			this.removeMenuCommand(boardCommand);
		}
	}

	/**
	 * Angle between two vectors in the 256-step circle, only 0 to 127, so the caller picks the
	 * side. The dot product scaled by 127 / (aLength * bLength) is a cosine from -127 to 127: (1,
	 * 0) against (0, 5) gives 0, index 127, the entry stored for angle 64. Lengths must not be 0.
	 */
	public int angleBetween(int ax, int ay, int bx, int by, int aLength, int bLength) {
		int cosine = (ax * bx + ay * by) * 127 / (aLength * bLength);
		return angleTable[(cosine + 127) % 256];
	}

	/**
	 * Drops the enemy with its wake and stops the alarm, so the next enemy can sound it again.
	 */
	public void resetSelection() {
		targetShip = null;

		for (int i = 0; i < 5; i++) {
			trailX[1][i] = -1;
			trailY[1][i] = -1;
			trailAngle[1][i] = -1;
		}

		needsRedraw = true;
		this.stopSounds();
		soundPlayed = false;
	}

	/**
	 * Places a new enemy 75 pixels from the player on a free water tile, with random type,
	 * faction, gold, provisions, hull and cargo, heading toward the player.
	 */
	public void spawnEnemy() {
		int radius = 75;
		int spawnX = 0;
		int spawnY = 0;

		// Draws angles until the point lands on a tile isFreeTile accepts; the point is in pixels,
		// so dividing by 16 gives its tile.
		for (boolean free = false; !free; free = this.isFreeTile(spawnX / 16, spawnY / 16, playerShip)) {
			int angle = MidletApp.randomInt(256);
			spawnX = playerShip.x / 64 + sineTable[(angle + 64) % 256] * radius / 127;
			spawnY = playerShip.y / 64 - sineTable[angle] * radius / 127;
		}

		int type = MidletApp.randomInt(6);
		int faction = 1 + MidletApp.randomInt(7);
		// In mode 3 an enemy never has the governed city's faction.
		if (gameMode == 3) {
			while (faction == selectedTrade.faction) {
				faction = 1 + MidletApp.randomInt(7);
			}
		}

		// Mode 1 enemies carry half as much gold again; provisions scale the type's cap by 50 +
		// randomInt(51) percent and the hull by 30 + randomInt(70) percent.
		targetShip = new Ship(this, spawnX * 64, spawnY * 64, MidletApp.randomInt(5000) * (gameMode == 1 ? 15 : 10) / 10,
				type, 7, 7, PROVISIONS_MAX[type] * (50 + MidletApp.randomInt(51)) / 100, faction);
		targetShip.hull = HULL_MAX[type] * (30 + MidletApp.randomInt(70)) / 100;
		// Cargo fills 1 + randomInt(4) slots, each with a different goods id; goods 12 is
		// rejected, and each amount is 1 plus randomInt of the capacity divided by the slot count.
		int cargoCount = 1 + MidletApp.randomInt(4);

		for (int slot = 0; slot < cargoCount; slot++) {
			boolean unique = false;
			int goods = -1;
			while (!unique) {
				unique = true;
				goods = MidletApp.randomInt(12);
				if (goods == 12) {
					unique = false;
					continue;
				}

				for (int k = 0; k < slot; k++) {
					if (targetShip.cargoTypes[k] == goods) {
						unique = false;
					}
				}
			}

			targetShip.cargoTypes[slot] = goods;
			targetShip.cargoAmounts[slot] = 1 + MidletApp.randomInt(CARGO_CAPACITY[targetShip.type] / cargoCount);
		}

		int dx = playerShip.x - targetShip.x;
		int dy = playerShip.y - targetShip.y;
		int heading = this.angleBetween(1, 0, dx, dy, 1,
				Ship.distance(targetShip.x, targetShip.y, playerShip.x, playerShip.y));
		// angleBetween only gives 0..127; a player below the enemy (dy > 0, with y growing
		// downward) mirrors the heading to 256 - heading, matching the spawn code that subtracts
		// the sine from y.
		if (dy > 0) {
			heading = 256 - heading;
		}

		targetShip.heading = heading;
		// Status 1 enemies sound the alarm at once and carry double gold; mode 2 then divides any
		// enemy's gold by 10.
		if (targetShip.status == 1) {
			this.markUsed(targetShip);
			targetShip.gold *= 2;
		}

		if (gameMode == 2) {
			targetShip.gold /= 10;
		}

		int index = 0;
		if (index < trades.size() && ((Trade) trades.elementAt(index)).faction == targetShip.status
				&& MidletApp.randomInt(20) < ((Trade) trades.elementAt(index)).encounterChance) {
			this.markUsed(targetShip);
		}
	}

	/**
	 * False for land (cells 0 to 12), for the outermost ring of tiles, for the given ship's own
	 * tile, and on any exception; cells below 0 or above 12 count as water. Coordinates are
	 * clamped before cells are read, and the ring test catches off-map positions.
	 */
	public boolean isFreeTile(int tileX, int tileY, Ship ship) {
		try {
			byte[][] offsets = { { 0, 0 } };

			for (int i = 0; i < offsets.length; i++) {
				if (seaMap.getCell(Math.max(0, Math.min(tileX + offsets[i][0], seaMap.getColumns() - 1)),
						Math.max(0, Math.min(tileY + offsets[i][1], seaMap.getRows() - 1))) < 13
						&& seaMap.getCell(Math.max(0, Math.min(tileX + offsets[i][0], seaMap.getColumns() - 1)),
								Math.max(0, Math.min(tileY + offsets[i][1], seaMap.getRows() - 1))) >= 0
						|| tileX + offsets[i][0] < 1 || tileX + offsets[i][0] >= seaMap.getColumns() - 1
						|| tileY + offsets[i][1] < 1 || tileY + offsets[i][1] >= seaMap.getRows() - 1) {
					return false;
				}
			}

			if (ship != null && tileX == ship.x / 64 / 16 && tileY == ship.y / 64 / 16) {
				return false;
			}

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns the faction of the first city whose port centre (icon position + 20) lies within 40
	 * pixels of the ship, or 0 when none does or on error.
	 */
	public int findNearbyPort(int tileX, int tileY) {
		try {
			for (int i = 0; i < trades.size(); i++) {
				if (Ship.distance(cityPositions[i][0] + 20, cityPositions[i][1] + 20, playerShip.x / 64,
						playerShip.y / 64) < 40) {
					return ((Trade) trades.elementAt(i)).faction;
				}
			}

			return 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Renders text onto a dark red image, 2 pixels larger each way when outlined; the outline is
	 * the text drawn in black at the eight positions around (1, 1), then the colour at (1, 1).
	 */
	public Image makeLabel(String text, int color, boolean outlined) {
		Image image = Image.createImage(smallFont.stringWidth(text) + (outlined ? 2 : 0),
				smallFont.getHeight() + (outlined ? 2 : 0));
		Graphics graphics = image.getGraphics();
		graphics.setColor(0xC00000);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setFont(smallFont);
		if (outlined) {
			graphics.setColor(0);
			graphics.drawString(text, 0, 0, ANCHOR_TOP_LEFT);
			graphics.drawString(text, 1, 0, ANCHOR_TOP_LEFT);
			graphics.drawString(text, 2, 0, ANCHOR_TOP_LEFT);
			graphics.drawString(text, 0, 1, ANCHOR_TOP_LEFT);
			graphics.drawString(text, 2, 1, ANCHOR_TOP_LEFT);
			graphics.drawString(text, 0, 2, ANCHOR_TOP_LEFT);
			graphics.drawString(text, 1, 2, ANCHOR_TOP_LEFT);
			graphics.drawString(text, 2, 2, ANCHOR_TOP_LEFT);
		}

		graphics.setColor(color);
		graphics.drawString(text, outlined ? 1 : 0, outlined ? 1 : 0, ANCHOR_TOP_LEFT);
		return image;
	}

	/**
	 * Writes hull (two digits at x 21) and provisions (three digits at x 65) into the HUD buffer;
	 * with an enemy, red boxes are filled first where its hull and provisions go.
	 */
	public void drawHud() {
		hudGraphics.setClip(0, 0, hudBarImage.getWidth(), hudBarImage.getHeight());
		hudGraphics.drawImage(hudBarImage, 0, 0, ANCHOR_TOP_LEFT);
		this.drawNumber(hudGraphics, playerShip.hull, 21, 2, 10);
		this.drawNumber(hudGraphics, playerShip.provisions, 65, 2, 100);
		if (targetShip != null) {
			hudGraphics.setClip(0, 0, hudBarImage.getWidth(), hudBarImage.getHeight());
			hudGraphics.setColor(0xFF0000);
			hudGraphics.fillRect(79, 1, 15, 7);
			hudGraphics.fillRect(30, 1, 9, 7);
			this.drawNumber(hudGraphics, targetShip.hull, 31, 2, 10);
			this.drawNumber(hudGraphics, targetShip.provisions, 81, 2, 100);
		}
	}

	/**
	 * Draws one digit per power of ten down from divisor, 4 pixels apart: 47 with divisor 10 shows
	 * 4 then 7, and 7 shows 07. The clip keeps one 3 by 5 digit of the strip, moved up by digit *
	 * 5, so a leading part above 9 falls outside the strip.
	 */
	public void drawNumber(Graphics graphics, int value, int x, int y, int divisor) {
		for (; divisor > 0; divisor /= 10) {
			graphics.setClip(x, y, 3, 5);
			int digit = value / divisor;
			graphics.drawImage(digitImage, x, y - digit * 5, ANCHOR_TOP_LEFT);
			x += 4;
			value %= divisor;
		}
	}

	/**
	 * The slider reaches the current amount plus the smaller of free hold space and what the
	 * source still offers, and at least 1: amount 20, capacity 160, 100 held and 30 on offer give
	 * 50.
	 */
	public void refreshSlot() {
		gauges[0].icon = playerShip.cargoTypes[shipSlot] != -1
				? goodsIcons[playerShip.cargoTypes[shipSlot]]
				: hatchImage;
		labels[0].setText(
				playerShip.cargoTypes[shipSlot] != -1
						? this.game.getText(207 + playerShip.cargoTypes[shipSlot])
						: "--", 0xFFFFFF, true);
		// Prices show only in port; without one the price label stays hidden and onKeysPressed
		// moves goods without payment.
		if (targetTrade != null && playerShip.cargoTypes[shipSlot] != -1) {
			labels[1].visible = true;
			labels[1].setText(this.game.getText(205) + " " + targetTrade.prices[playerShip.cargoTypes[shipSlot]],
					0xFFFF00, true);
		} else {
			labels[1].visible = false;
		}

		sliders[0].visible = playerShip.cargoTypes[shipSlot] != -1;
		sliders[0].maxValue = Math.max(playerShip.cargoAmounts[shipSlot], Math.max(1, playerShip.cargoAmounts[shipSlot]
				+ Math.min(CARGO_CAPACITY[playerShip.type] - playerShip.cargoTotal(), availableAmounts[shipSlot])));
		sliders[0].setValue(playerShip.cargoAmounts[shipSlot]);
	}

	/**
	 * Draws the current state; an exception anywhere ends the frame early without notice.
	 */
	public void renderScene(Graphics graphics) {
		// Nothing is drawn while another displayable is current.
		if (this.game.display.getCurrent() != this) {
			return;
		}

		// The first paint after an alert is skipped.
		if (alertShown) {
			alertShown = false;
			return;
		}

		try {
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			if (imagesLoading) {
				return;
			}

			switch (screenState) {
			case STATE_START: {
				// The camera centres on the ship and is clamped to the map edges.
				viewX = Math.min(seaMap.getPixelWidth() - this.getWidth(),
						Math.max(0, playerShip.x / 64 - this.getWidth() / 2));
				viewY = Math.min(seaMap.getPixelHeight() - this.getHeight(),
						Math.max(0, playerShip.y / 64 - this.getHeight() / 2));
				seaMap.setPosition(-viewX, -viewY);
				seaMap.paint(graphics);
				this.paintLayers(layerManager, graphics, -viewX, -viewY);

				for (int i = 0; i < trades.size(); i++) {
					Trade trade = (Trade) trades.elementAt(i);
					// Each city's sailor marker animates three frames starting at its faction * 3.
					sailorSprites.setFrame(trade.faction * 3 + tickCount % 3);
					sailorSprites.paintAt(graphics, cityPositions[i][0] - viewX, cityPositions[i][1] - viewY);
				}

				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 5; j++) {
						if (trailX[i][j] != -1) {
							// Wake crosses use eight directional frames, the heading rounded to
							// the nearest eighth as for the wind.
							crossSprite.setFrame((trailAngle[i][j] + 16) % 256 / 32);
							crossSprite.paintAt(graphics, trailX[i][j] - viewX - 8, trailY[i][j] - viewY);
						}
					}
				}

				Vector objects = new Vector();
				objects.addElement(playerShip);
				if (targetShip != null) {
					objects.addElement(targetShip);
				}

				if (playerShip.chaser != null) {
					objects.addElement(playerShip.chaser);
				}

				if (targetShip != null && targetShip.chaser != null) {
					objects.addElement(targetShip.chaser);
				}

				// draw farther objects (smaller y) first
				for (int i = objects.size() - 1; i > 0; i--) {
					for (int j = 0; j < i; j++) {
						if (((MapObject) objects.elementAt(j + 1)).y < ((MapObject) objects.elementAt(j)).y) {
							MapObject swap = (MapObject) objects.elementAt(j);
							objects.setElementAt(objects.elementAt(j + 1), j);
							objects.setElementAt(swap, j + 1);
						}
					}
				}

				for (int i = 0; i < objects.size(); i++) {
					((MapObject) objects.elementAt(i)).paint(graphics, -viewX, -viewY);
				}

				if (needsRedraw) {
					this.drawHud();
					needsRedraw = false;
				}

				windSprite.paintAt(graphics, this.getWidth() - windSprite.getFrameWidth() - 1, 1);
				if (targetShip != null) {
					sailorSprites.setFrame(targetShip.status * 3 + tickCount % 3);
					// The enemy panel rests just above the HUD bar; after a spawn it starts a full
					// panel lower and rises 4 pixels a frame until fully shown.
					int panelY = this.getHeight() - hudBuffer.getHeight() - panelImage.getHeight();
					if (encounterTick != 0) {
						panelY += panelImage.getHeight() - Math.min(panelImage.getHeight(), (tickCount - encounterTick) * 4);
					}

					sailorSprites.paintAt(graphics, this.getWidth() - panelImage.getWidth() + 3, panelY + 4);
					graphics.drawImage(panelImage, this.getWidth() - panelImage.getWidth(), panelY, ANCHOR_TOP_LEFT);
					// Picks the arrow toward the enemy: 5 is right, 2 left, 1 up and 6 down, and
					// vertical wins when |dy| exceeds |dx|, so dx = 10, dy = -30 points up.
					int dx = targetShip.x - playerShip.x;
					int dy = targetShip.y - playerShip.y;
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
						graphics.drawImage(statusIcons[0], 1,
								(this.getHeight() - hudBarImage.getHeight() - statusIcons[0].getHeight()) / 2, ANCHOR_TOP_LEFT);
					} else if (direction == 5) {
						graphics.drawImage(statusIcons[1], this.getWidth() - statusIcons[1].getWidth() - 1,
								(this.getHeight() - hudBarImage.getHeight() - statusIcons[0].getHeight()) / 2, ANCHOR_TOP_LEFT);
					} else if (direction == 1) {
						graphics.drawImage(statusIcons[2], (this.getWidth() - statusIcons[2].getWidth()) / 2, 1,
								ANCHOR_TOP_LEFT);
					} else {
						graphics.drawImage(statusIcons[3], (this.getWidth() - statusIcons[2].getWidth()) / 2,
								this.getHeight() - hudBarImage.getHeight() - statusIcons[3].getHeight() - 1, ANCHOR_TOP_LEFT);
					}
				}

				int barY = this.getHeight() - hudBarImage.getHeight();
				graphics.setColor(0);
				graphics.fillRect(1, barY - 4, 15, 3);
				// Condition 0..100 maps to colour 0..49 and a line up to 12 pixels long, so 100
				// draws a green 12-pixel line.
				graphics.setColor(gradientColors[playerShip.condition * 49 / 100]);
				graphics.drawLine(2, barY - 3, 2 + playerShip.condition * 12 / 100, barY - 3);
				if (targetShip != null) {
					graphics.setColor(0);
					graphics.fillRect(this.getWidth() - 16, barY - 4, 15, 3);
					graphics.setColor(gradientColors[targetShip.condition * 49 / 100]);
					graphics.drawLine(this.getWidth() - 15, barY - 3,
							this.getWidth() - 15 + targetShip.condition * 12 / 100, barY - 3);
				}

				graphics.drawImage(hudBuffer, 0, this.getHeight() - hudBarImage.getHeight(), ANCHOR_TOP_LEFT);
				break;
			}
			case STATE_TRADE:
			case STATE_YEAR:
			case STATE_OVER:
			case STATE_RESULT:
				this.drawBackground(graphics);
				break;
			case STATE_SHIP: {
				this.drawBackground(graphics);
				graphics.setColor(0);
				graphics.fillRect((this.getWidth() - 30) / 2, 11, 31, 5);
				// Hold fill in percent, capped at 100; the colour index 49 - fill makes a full
				// hold red.
				int fill = Math.min(playerShip.cargoTotal(), CARGO_CAPACITY[playerShip.type]) * 100
						/ CARGO_CAPACITY[playerShip.type];
				graphics.setColor(gradientColors[49 - fill * 49 / 100]);
				graphics.fillRect((this.getWidth() - 30) / 2 + 1, 12, 29 * fill / 100, 3);
				if (playerShip.cargoTypes[shipSlot] != -1 && playerShip.cargoCosts[shipSlot] != 0
						&& targetTrade != null) {
					// A bought cost above the port price shows the down arrow, below it the up
					// arrow, and equal the equals icon.
					int margin = playerShip.cargoCosts[shipSlot] - targetTrade.prices[playerShip.cargoTypes[shipSlot]];
					if (margin > 0) {
						graphics.drawImage(statusIcons[3], this.getWidth() - 8, 37, ANCHOR_TOP_LEFT);
					} else if (margin < 0) {
						graphics.drawImage(statusIcons[2], this.getWidth() - 8, 37, ANCHOR_TOP_LEFT);
					} else {
						graphics.drawImage(equalIcon, this.getWidth() - 8, 37, ANCHOR_TOP_LEFT);
					}
				}
				break;
			}
			case STATE_SPLASH:
				if (screenImages != null && this.game.display.getCurrent() == this) {
					graphics.setClip(0, 0, this.getWidth(), this.getHeight());
					this.drawBackground(graphics);
					if (loadProgress > 0) {
						graphics.setColor(0);
						graphics.fillRect(1, this.getHeight() - 6, 23, 5);
					}

					graphics.setColor(0xFF0000);
					// Bar of up to 20 pixels, so 50% draws 10.
					graphics.fillRect(2, this.getHeight() - 5, 20 * loadProgress / 100, 3);
				}
				break;
			case STATE_STATUS: {
				this.drawBackground(graphics);
				graphics.setColor(0);
				graphics.fillRect(this.getWidth() / 4, labels[4].y + labels[4].image.getHeight() - 1,
						this.getWidth() / 2 - 1, 4);
				graphics.fillRect(this.getWidth() / 4, labels[0].y + labels[0].image.getHeight() - 1,
						this.getWidth() / 2 - 1, 4);
				graphics.fillRect(this.getWidth() / 4, labels[4].y + labels[4].image.getHeight() + 5,
						this.getWidth() / 2 - 1, 4);
				// Three bars: the product's satisfaction, its stock against the target amount, and
				// the month's progress; colour index max(0, progress / 2 - 1) turns 100 into 49.
				int progress = selectedTrade.satisfaction[statusIndex];
				graphics.setColor(gradientColors[Math.max(0, progress / 2 - 1)]);
				graphics.fillRect(this.getWidth() / 4 + 1, labels[4].y + labels[4].image.getHeight(),
						(this.getWidth() / 2 - 3) * progress / 100, 2);
				graphics.setColor(gradientColors[selectedTrade.stock[Trade.goodsOrder[statusIndex]] * 49
						/ selectedTrade.targetAmount]);
				graphics.fillRect(this.getWidth() / 4 + 1, labels[4].y + labels[4].image.getHeight() + 6,
						(this.getWidth() / 2 - 3) * selectedTrade.stock[Trade.goodsOrder[statusIndex]]
								/ selectedTrade.targetAmount, 2);
				graphics.setColor(gradientColors[turnCounter % TURNS_PER_MONTH * 49 / TURNS_PER_MONTH]);
				graphics.fillRect(this.getWidth() / 4 + 1, labels[0].y + labels[0].image.getHeight(),
						(this.getWidth() / 2 - 3) * (turnCounter % TURNS_PER_MONTH) / TURNS_PER_MONTH, 2);
				// Up arrow when cash grows, down when it falls.
				if (selectedTrade.cashDelta > 0) {
					graphics.drawImage(statusIcons[2], 90, 47, ANCHOR_TOP_LEFT);
				} else if (selectedTrade.cashDelta < 0) {
					graphics.drawImage(statusIcons[3], 90, 47, ANCHOR_TOP_LEFT);
				} else {
					graphics.drawImage(equalIcon, 90, 47, ANCHOR_TOP_LEFT);
				}
				break;
			}
			case STATE_CARGO: {
				this.drawBackground(graphics);
				graphics.setClip(0, 0, this.getWidth(), this.getHeight());
				// rowCount is set here and read by update's row navigation; in group 0 a city
				// below 150 inhabitants shows only the first row.
				rowCount = cargoGroups[cargoGroup].length;
				if (cargoGroup == 0 && selectedTrade.inhabitants < 150) {
					rowCount = 1;
				}

				int rowY = (this.getHeight() - rowCount * cellBackgroundImage.getHeight()) / 2;

				for (int row = 0; row < rowCount; row++) {
					int cellX = 2;
					// The first visible column keeps cargoIndex inside a cargoRowLength window;
					// rows here hold at most 3 cells, so it stays 0, while a 5-cell row with
					// cargoIndex 4 would start at 2.
					int first = Math.min(Math.max(0, cargoIndex - (cargoRowLength - 1)),
							Math.max(0, cargoGroups[cargoGroup][row].length - cargoRowLength));

					for (int col = first; col < first + Math.min(cargoRowLength, cargoGroups[cargoGroup][row].length); col++) {
						graphics.drawImage(cellBackgroundImage, cellX, rowY, ANCHOR_TOP_LEFT);
						graphics.drawImage(buildingIcons[cargoGroups[cargoGroup][row][col]], cellX + 4, rowY + 4,
								ANCHOR_TOP_LEFT);
						int price = selectedTrade.price(cargoGroups[cargoGroup][row][col]);
						// Two digits below 100, three below 1000, four above.
						this.drawNumber(graphics, price, cellX + 5, rowY + 5, price < 1000 ? price < 100 ? 10 : 100 : 1000);
						graphics.setClip(0, 0, this.getWidth(), this.getHeight());
						if (col > 0) {
							graphics.drawImage(statusIcons[0], cellX - 4,
									rowY + (cellBackgroundImage.getHeight() - statusIcons[0].getHeight()) / 2,
									ANCHOR_TOP_LEFT);
						}

						// The selected cell's frame blinks: on for 3 frames of every 6.
						if (tickCount % 6 < 3 && col == cargoIndex && row == cargoRow) {
							graphics.setColor(0xFF8000);
							graphics.drawRect(cellX, rowY, cellBackgroundImage.getWidth() - 1,
									cellBackgroundImage.getHeight() - 1);
						}

						cellX += 33;
					}

					if (first + cargoRowLength < cargoGroups[cargoGroup][row].length) {
						graphics.drawImage(statusIcons[0], cellX - 4,
								rowY + (cellBackgroundImage.getHeight() - statusIcons[0].getHeight()) / 2, ANCHOR_TOP_LEFT);
					}

					rowY += 29;
				}

				if (cargoRow != -1) {
					graphics.setColor(0);
					graphics.fillRect(70, 3, 20, 4);
					int level = selectedTrade.stockLevel(cargoGroups[cargoGroup][cargoRow][cargoIndex]) * 18 / 100;
					graphics.setColor(gradientColors[49 - level / 2 % 50]);
					graphics.fillRect(71, 4, level, 2);
				}
				break;
			}
			case STATE_MENU:
				this.drawBackground(graphics);
				// Each mode button gets a sailor marker at frame 3, 6 or 9; only the selected one
				// animates, and the panel is drawn over the selected button.
				sailorSprites.setFrame(3 + (menuIndex == 0 ? tickCount % 3 : 0));
				sailorSprites.paintAt(graphics, buttonPositions[0][0] + 3, buttonPositions[0][1] + 4);
				sailorSprites.setFrame(6 + (menuIndex == 1 ? tickCount % 3 : 0));
				sailorSprites.paintAt(graphics, buttonPositions[1][0] + 3, buttonPositions[1][1] + 4);
				sailorSprites.setFrame(9 + (menuIndex == 2 ? tickCount % 3 : 0));
				sailorSprites.paintAt(graphics, buttonPositions[2][0] + 3, buttonPositions[2][1] + 4);
				graphics.drawImage(panelImage, buttonPositions[menuIndex][0], buttonPositions[menuIndex][1],
						ANCHOR_TOP_LEFT);
				break;
			case STATE_CITIES:
				this.drawBackground(graphics);
				labels[0].paint(graphics);
				break;
			case STATE_MAP:
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				graphics.drawImage(miniMapImage, 5, 17, ANCHOR_TOP_LEFT);
				graphics.setColor(0xFF0000);

				for (int i = 0; i < trades.size(); i++) {
					// Cities are red 3 by 3 squares at their map cell, and the ship a blinking
					// white square at its tile.
					graphics.fillRect(5 + ((Trade) trades.elementAt(i)).mapX * 3,
							17 + ((Trade) trades.elementAt(i)).mapY * 3, 3, 3);
				}

				if (tickCount % 6 < 3) {
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(5 + playerShip.x / 64 / 16 * 3, 17 + playerShip.y / 64 / 16 * 3, 3, 3);
				}
				break;
			case STATE_INTRO:
				if (tickCount < 25) {
					graphics.drawImage(introImage, 0, 0, ANCHOR_TOP_LEFT);
					break;
				}

				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
				// Anchor 3 is HCENTER | VCENTER, so the title is centred.
				graphics.drawImage(titleImage, this.getWidth() / 2, this.getHeight() / 2, 3);
				break;
			default:
				break;
			}

			// Widgets paint on every screen except the splash when showWidgets is false.
			if (showWidgets || screenState != 4) {
				for (int i = 0; i < menuWidgets.size(); i++) {
					((Widget) menuWidgets.elementAt(i)).paint(graphics);
				}
			}

			if (screenState == 3) {
				// Slot number drawn with divisor 1, one digit.
				this.drawNumber(graphics, shipSlot + 1, gauges[0].x + 4, gauges[0].y + 4, 1);
			}

			if (loading && annoLogoImage != null) {
				// Anchor 24 is TOP | RIGHT.
				graphics.drawImage(annoLogoImage, this.getWidth() - 1, 1, 24);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows five toggles around the focused one on the cities screen. The toggles are the only
	 * widgets before any scroll bar in menuWidgets there, so scrollIndex is the toggle index: with
	 * 8 offers and scrollIndex 6, first = min(4, 3) = 3, showing toggles 3 to 7 at y 12 to 60.
	 */
	public void updateScrollbar() {
		int first = Math.min(Math.max(0, scrollIndex - 2), cargoOffers.size() - 5);

		for (int i = 0; i < toggles.length; i++) {
			if (i >= first && i - first < 5) {
				toggles[i].setPosition(toggles[i].x, 12 + (i - first) * 12);
				toggles[i].visible = true;
			} else {
				toggles[i].visible = false;
			}
		}

		scrollBar.level = first;
	}

	/**
	 * Key code -12 acts as the back key: on the splash it closes the app, over an alert or form it
	 * returns to this canvas, and otherwise update handles it on its next frame.
	 */
	public void keyPressed(int keyCode) {
		if (keyCode == -12) {
			if (screenState == 4) {
				midlet.destroyApp(false);
				midlet.notifyDestroyed();
			} else if (this.game.display.getCurrent() != this) {
				this.game.display.setCurrent(this);
			} else {
				backPressed = true;
			}
		} else {
			super.keyPressed(keyCode);
		}
	}

	public void onKeysReleased(long keys) {
		super.onKeysReleased(keys);
		pendingKeys = 0L;
	}

	/**
	 * Keys count only while the loop runs and the app state is not 0. The sea, start menu and
	 * result screen only record pendingKeys for update; the other screens also drive the focused
	 * widget here.
	 */
	public void onKeysPressed(long keys) {
		if (super.gameThread != null && ((MainMenu) this.game).state != 0) {
			pendingKeys = keys;
			if (screenState != STATE_MENU && screenState != STATE_START && screenState != STATE_RESULT) {
				if ((keys & 32) > 0) {
					if (focusWidget != null) {
						focusWidget.action(32L);
						if (screenState != STATE_TRADE && screenState != STATE_CITIES) {
							// Select on the ship screen's slot gauge opens the list of goods on
							// offer to swap into that slot, when there are any.
							if (screenState == 3 && focusWidget == gauges[0] && cargoOffers.size() > 0) {
								nextState = STATE_CITIES;
							}
						} else {
							// Toggles on the trade and cities screens act as one group: checking
							// one clears the rest.
							if (focusWidget instanceof Toggle && ((Toggle) focusWidget).checked) {
								for (int i = 0; i < toggles.length; i++) {
									if (toggles[i] != focusWidget) {
										toggles[i].checked = false;
									}
								}
							}

							if (screenState == STATE_TRADE) {
								// The two toggles set the trade mode of the shown goods: the first
								// gives 2, the second 1, neither 0.
								if (toggles[0].checked) {
									selectedTrade.tradeModes[selectedSlot] = 2;
								} else if (toggles[1].checked) {
									selectedTrade.tradeModes[selectedSlot] = 1;
								} else {
									selectedTrade.tradeModes[selectedSlot] = 0;
								}
							}
						}
					}
				} else if ((keys & 16) > 0) {
					if (focusWidget != null) {
						focusWidget.action(16L);
						if (screenState == 3) {
							if (focusWidget == gauges[0]) {
								shipSlot--;
								if (shipSlot < 0) {
									shipSlot += playerShip.cargoTypes.length;
								}

								this.refreshSlot();
							} else if (focusWidget == sliders[0]) {
								// Lowering the amount gives goods back to the source and, in port,
								// pays their price: at price 12, going from 10 down to 8 adds 24
								// gold and 2 to availableAmounts.
								int oldAmount = playerShip.cargoAmounts[shipSlot];
								playerShip.cargoAmounts[shipSlot] = sliders[0].value;
								availableAmounts[shipSlot] += oldAmount - playerShip.cargoAmounts[shipSlot];
								if (labels[1].visible) {
									playerShip.gold += targetTrade.prices[playerShip.cargoTypes[shipSlot]]
											* (oldAmount - playerShip.cargoAmounts[shipSlot]);
									labels[2].setText(playerShip.gold + " " + this.game.getText(237), 0xFFFF00, true);
								}
							}
						} else if (screenState == STATE_TRADE) {
							if (focusWidget == sliders[0]) {
								// On the trade screen the sliders write the city's price and
								// demand for the shown goods.
								selectedTrade.prices[selectedSlot] = sliders[0].value;
							} else if (focusWidget == sliders[1]) {
								selectedTrade.demand[selectedSlot] = sliders[1].value;
							}
						}
					}
				} else if ((keys & 64) > 0) {
					if (focusWidget != null) {
						int previousValue = 0;
						if (sliders != null && focusWidget == sliders[0]) {
							previousValue = sliders[0].value;
						}

						focusWidget.action(64L);
						if (screenState == 3) {
							if (focusWidget == gauges[0]) {
								shipSlot = (shipSlot + 1) % playerShip.cargoTypes.length;
								this.refreshSlot();
							} else if (focusWidget == sliders[0]) {
								int oldAmount = playerShip.cargoAmounts[shipSlot];
								playerShip.cargoAmounts[shipSlot] = sliders[0].value;
								availableAmounts[shipSlot] += oldAmount - playerShip.cargoAmounts[shipSlot];
								if (labels[1].visible) {
									// Raising the amount costs the price times the added units; if
									// that exceeds the gold, the slider, hold and offer are put
									// back as they were.
									int cost = targetTrade.prices[playerShip.cargoTypes[shipSlot]]
											* (playerShip.cargoAmounts[shipSlot] - oldAmount);
									if (cost > playerShip.gold) {
										sliders[0].setValue(previousValue);
										availableAmounts[shipSlot] -= oldAmount - playerShip.cargoAmounts[shipSlot];
										playerShip.cargoAmounts[shipSlot] = oldAmount;
									} else {
										playerShip.gold -= cost;
										labels[2].setText(playerShip.gold + " " + this.game.getText(237), 0xFFFF00, true);
									}
								}
							}
						} else if (screenState == STATE_TRADE) {
							if (focusWidget == sliders[0]) {
								selectedTrade.prices[selectedSlot] = sliders[0].value;
							} else if (focusWidget == sliders[1]) {
								selectedTrade.demand[selectedSlot] = sliders[1].value;
							}
						}
					}
				} else if ((keys & 4) > 0) {
					// STATE_CARGO handles bits 4 and 256 in update instead. A screen that gives no
					// widget the focus, such as the year or game-over screen, has none to move to.
					if (screenState == 7 || focusWidget == null) {
						return;
					}

					if (focusWidget != null) {
						focusWidget.selected = false;
					}

					// On the cities screen every widget is made visible again before stepping, and
					// updateScrollbar then hides all but five.
					if (screenState == STATE_CITIES) {
						for (int i = 0; i < menuWidgets.size(); i++) {
							((Widget) menuWidgets.elementAt(i)).visible = true;
						}
					}

					// Steps backwards to the next visible, focusable widget, wrapping around. The
					// focused widget is one, so the loop ends.
					do {
						if (scrollIndex > 0) {
							scrollIndex--;
						} else {
							scrollIndex = menuWidgets.size() - 1;
						}
					} while (!((Widget) menuWidgets.elementAt(scrollIndex)).focusable
							|| !((Widget) menuWidgets.elementAt(scrollIndex)).visible);

					// The widget the loop stopped on takes the focus.
					focusWidget = (Widget) menuWidgets.elementAt(scrollIndex);
					focusWidget.selected = true;
					if (screenState == STATE_CITIES && cargoOffers.size() - 5 > 0) {
						this.updateScrollbar();
					}
				} else if ((keys & 256) > 0) {
					if (screenState == 7 || focusWidget == null) {
						return;
					}

					if (focusWidget != null) {
						focusWidget.selected = false;
					}

					if (screenState == STATE_CITIES) {
						for (int i = 0; i < menuWidgets.size(); i++) {
							((Widget) menuWidgets.elementAt(i)).visible = true;
						}
					}

					do {
						if (scrollIndex < menuWidgets.size() - 1) {
							scrollIndex++;
						} else {
							scrollIndex = 0;
						}
					} while (!((Widget) menuWidgets.elementAt(scrollIndex)).focusable
							|| !((Widget) menuWidgets.elementAt(scrollIndex)).visible);

					focusWidget = (Widget) menuWidgets.elementAt(scrollIndex);
					focusWidget.selected = true;
					if (screenState == STATE_CITIES && cargoOffers.size() - 5 > 0) {
						this.updateScrollbar();
					}
				}
			}
		}
	}

	/**
	 * Empties menuWidgets and nulls the entries of the widget arrays, resetting focus; changeState
	 * then allocates fresh arrays for the state it builds.
	 */
	public void clearWidgets() {
		menuWidgets.removeAllElements();
		if (toggles != null) {
			for (int i = 0; i < toggles.length; i++) {
				toggles[i] = null;
			}
		}

		if (sliders != null) {
			for (int i = 0; i < sliders.length; i++) {
				sliders[i] = null;
			}
		}

		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				labels[i] = null;
			}
		}

		if (gauges != null) {
			for (int i = 0; i < gauges.length; i++) {
				gauges[i] = null;
			}
		}

		scrollIndex = 0;
		focusWidget = null;
	}

	/**
	 * Marks the ship alarmed and starts alarm loop 228 once per encounter.
	 */
	public void markUsed(Ship ship) {
		ship.alarmed = true;
		if (!soundPlayed) {
			this.playSoundLoop(228, true);
			soundPlayed = true;
		}
	}

	/**
	 * add puts every command plus help on the canvas and into activeCommands. Removing keeps help
	 * only when the next state is 1 or 8. clear empties activeCommands, but only when removing.
	 */
	public void setMenu(Command[] commands, boolean add, boolean clear) {
		// Exceptions, such as a command array loadResources has not yet made, are ignored.
		try {
			for (int i = 0; i < commands.length; i++) {
				if (add) {
					// Adding help with each command repeats nothing: MIDP ignores adding a command
					// the screen already has.
					this.addCommand(commands[i]);
					this.addCommand(helpCommand);
				} else {
					this.removeCommand(commands[i]);
				}
			}

			if (!add) {
				// Returning to the sea or the start menu keeps help and gives it that mode's text,
				// 274 + gameMode, unless an enemy that gave up is still near.
				if (nextState != 1 && nextState != 8) {
					this.removeCommand(helpCommand);
				} else if (targetShip == null || targetShip.status != 0) {
					alert.setString(this.game.getText(274 + gameMode) + this.game.getText(293));
				}
			}

			if (add) {
				for (int i = 0; i < commands.length; i++) {
					activeCommands.addElement(commands[i]);
				}

				// Help goes in last, so activeCommands holds one more entry than the commands
				// added.
				activeCommands.addElement(helpCommand);
				this.setCommandListener(this);
			} else if (clear) {
				activeCommands.removeAllElements();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Removes from the canvas and from activeCommands together, so the list that update's port
	 * check reads stays in step.
	 */
	public void removeMenuCommand(Command command) {
		this.removeCommand(command);
		activeCommands.removeElement(command);
	}

	public void addMenuCommand(Command command) {
		this.addCommand(command);
		activeCommands.addElement(command);
	}

	/**
	 * Loads quarters named "/_s" + id in upper-case hex + quarter + ".png", so id 57 gives
	 * "/_s390.png" to "/_s393.png". Old quarters are dropped and collected first, and a quarter
	 * that fails to load stays null.
	 */
	public void loadImages(int id) {
		imagesLoading = true;
		if (screenImages == null) {
			screenImages = new Image[4];
		}

		screenImages[3] = null;
		screenImages[2] = null;
		screenImages[1] = null;
		screenImages[0] = null;
		System.gc();

		// each background is split into four quarter images
		for (int i = 0; i < 4; i++) {
			try {
				screenImages[i] = Image.createImage("/_s" + Integer.toHexString(id).toUpperCase() + i + ".png");
			} catch (Exception ex) {
			}
		}

		imagesLoading = false;
	}

	/**
	 * Lays the quarters out 2 by 2, offset by quarter 0's width and height; with no background it
	 * draws nothing.
	 */
	public void drawBackground(Graphics graphics) {
		if (screenImages == null) {
			return;
		}

		graphics.drawImage(screenImages[0], 0, 0, ANCHOR_TOP_LEFT);
		graphics.drawImage(screenImages[1], screenImages[0].getWidth(), 0, ANCHOR_TOP_LEFT);
		graphics.drawImage(screenImages[2], 0, screenImages[0].getHeight(), ANCHOR_TOP_LEFT);
		graphics.drawImage(screenImages[3], screenImages[0].getWidth(), screenImages[0].getHeight(), ANCHOR_TOP_LEFT);
	}

	/**
	 * Removes every command set and help from the canvas and empties activeCommands.
	 */
	public void clearCommands() {
		this.setMenu(menuCommandsA, false, false);
		this.setMenu(menuCommandsE, false, false);
		this.setMenu(menuCommandsB, false, false);
		this.setMenu(menuCommandsC, false, false);
		this.setMenu(menuCommandsF, false, false);
		this.setMenu(menuCommandsD, false, false);
		this.removeCommand(helpCommand);
		activeCommands.removeAllElements();
	}

	/**
	 * Builds a state's widgets, commands, help text and background; screenState and nextState are
	 * set only at the end, so update does not switch again.
	 */
	public void changeState(int state) {
		this.clearWidgets();
		// Pauses mode 3 months during the switch; the status case clears it.
		transitioning = true;

		switch (state) {
		case STATE_START:
			if (gameMode == 1) {
				alert.setString(this.game.getText(275) + this.game.getText(293));
			} else if (gameMode == 2) {
				alert.setString(this.game.getText(276) + this.game.getText(293));
			}

			// Modes 1 and 2 show their help alert once per game on reaching the sea; alertShown
			// keeps the next paint from drawing over it.
			if (gameMode != 3 && !introShown) {
				alertShown = true;
				introShown = true;
				this.game.display.setCurrent(alert);
			}

			this.addCommand(helpCommand);
			this.setCommandListener(this);
			break;
		case STATE_TRADE:
			alert.setString(this.game.getText(280) + this.game.getText(293));
			if (screenImages == null) {
				this.loadImages(17);
			}

			// Widgets go into menuWidgets in focus order: gauge, two toggles, price slider, demand
			// slider, goods name.
			gauges = new ItemSlot[1];
			labels = new Label[1];
			toggles = new Toggle[2];
			sliders = new Slider[2];
			menuWidgets.addElement(
				gauges[0] = new ItemSlot(this, 4, 1, goodsIcons[selectedSlot], 100, true, true, true));
			gauges[0].percent = selectedTrade.stock[selectedSlot] * 100 / selectedTrade.targetAmount;
			menuWidgets.addElement(
				toggles[0] = new Toggle(this, this.game.getText(203), 40, 20, 60, 0xFFFFFF,
						selectedTrade.tradeModes[selectedSlot] == 2, false, true));
			menuWidgets.addElement(
				toggles[1] = new Toggle(this, this.game.getText(204), 40, 34, 60, 0xFFFFFF,
						selectedTrade.tradeModes[selectedSlot] == 1, false, true));
			menuWidgets.addElement(
				sliders[0] = new Slider(this, this.game.getText(205), 4, 47, 96, 0xFFFFFF, 59,
						this.averageValue(selectedSlot), 0, false, true));
			sliders[0].showValue = true;
			menuWidgets.addElement(
				sliders[1] = new Slider(this, this.game.getText(206), 4, 62, 96, 0xFFFFFF, 59,
						selectedTrade.demand[selectedSlot], 100, false, true));
			menuWidgets.addElement(
				labels[0] = new Label(this, this.game.getText(207 + selectedSlot), 67, 1, 61, 0xFF8000, true, 17, false));
			this.showTradeItem(selectedSlot);
			focusWidget = gauges[0];
			this.setMenu(menuCommandsB, true, true);
			break;
		case STATE_SHIP:
			alert.setString(this.game.getText(290) + this.game.getText(293));
			this.stopSounds();
			// Port and encounter commands leave; availableAmounts stays as docking or looting
			// filled it, or is zero for every slot when the screen is reached another way.
			this.setMenu(menuCommandsD, false, true);
			this.setMenu(menuCommandsF, false, true);
			if (availableAmounts == null) {
				availableAmounts = new int[] { 0, 0, 0, 0, 0, 0 };
			}

			shipSlot = 0;
			this.loadImages(57);
			gauges = new ItemSlot[1];
			labels = new Label[3];
			sliders = new Slider[1];
			menuWidgets.addElement(new Label(this, this.game.getText(229), this.getWidth() / 2, 0, this.getWidth(),
					0xFF8000, true, 17, false));
			menuWidgets.addElement(gauges[0] = new ItemSlot(this, 4, 17, playerShip.cargoTypes[shipSlot] != -1
					? goodsIcons[playerShip.cargoTypes[shipSlot]] : hatchImage, 0, false, true, true));
			menuWidgets.addElement(labels[0] = new Label(this, playerShip.cargoTypes[shipSlot] != -1
					? this.game.getText(207 + playerShip.cargoTypes[shipSlot]) : "--",
					8 + cellBackgroundImage.getWidth(), gauges[0].y + 2,
					this.getWidth() - 2 - 8 + cellBackgroundImage.getWidth(), 0xFFFFFF, true, 20, false));
			menuWidgets.addElement(labels[1] = new Label(this, "", 8 + cellBackgroundImage.getWidth(),
					((Widget) menuWidgets.elementAt(2)).y + 16,
					this.getWidth() - 8 - 8 - cellBackgroundImage.getWidth(), 0xFFFF00, true, 20, false));
			menuWidgets.addElement(sliders[0] = new Slider(this, this.game.getText(241), 4,
					gauges[0].y + cellBackgroundImage.getHeight() + 2, this.getWidth() - 8, 0xFFFFFF,
					this.getWidth() - 2 - 8 - cellBackgroundImage.getWidth(), 40, 100, false, true));
			sliders[0].showValue = true;
			menuWidgets.addElement(labels[2] = new Label(this, playerShip.gold + " " + this.game.getText(237),
					this.getWidth() / 2, sliders[0].y + 15, this.getWidth(), 0xFFFF00, true, 17, false));
			sliders[0].visible = playerShip.cargoTypes[shipSlot] != -1;
			labels[2].visible = targetTrade != null;
			if (targetTrade != null && playerShip.cargoTypes[shipSlot] != -1) {
				labels[1].visible = true;
				labels[1].setText(this.game.getText(205) + " " + targetTrade.prices[playerShip.cargoTypes[shipSlot]],
						0xFFFF00, true);
			} else {
				labels[1].visible = false;
			}

			focusWidget = gauges[0];
			this.setMenu(menuCommandsE, true, true);
			// Back is taken off again, leaving Done as the way out of the ship screen.
			this.removeMenuCommand(backCommand);
			this.refreshSlot();
			break;
		case STATE_SPLASH:
			this.loadImages(2);
			if (annoLogoImage == null) {
				annoLogoImage = loader.loadImage(56);
			}

			menuWidgets.addElement(new Label(this, "ANNO 1503", 50, 15, 100, 0xFFFFFF, true, 17, false));
			menuWidgets.addElement(new Label(this, "(C) 1998-2003 by", 50, 35, 100, 0xFFFFFF, true, 17, false));
			menuWidgets.addElement(new Label(this, "HARBORLIGHT GAMES", 50, 55, 100, 0xFFFFFF, true, 17, false));
			break;
		case STATE_STATUS:
			// Months run from the moment the status screen is built.
			transitioning = false;
			alert.setString(this.game.getText(279) + this.game.getText(293));
			if (screenImages == null) {
				this.loadImages(18);
			}

			labels = new Label[5];
			menuWidgets.addElement(labels[0] = new Label(this, monthNames[elapsedMonths % 12] + " "
					+ (startYear + elapsedMonths / 12), this.getWidth() / 2, 0, 100, 0xFFFFFF, true, 17, false));
			menuWidgets.addElement(labels[1] = new Label(this, phraseParts[rankIndex], 50, 18, 100, 14725120, true, 17,
					false));
			menuWidgets.addElement(labels[2] = new Label(this, selectedTrade.inhabitants + " " + this.game.getText(261), 50,
					33, 100, 0xFFFFFF, true, 17, false));
			menuWidgets.addElement(labels[3] = new Label(this, selectedTrade.income + " " + this.game.getText(237), 50,
					45, 80, selectedTrade.income >= 0 ? 0xFFFF00 : 0xFF0000, true, 17, false));
			menuWidgets.addElement(labels[4] = new Label(this, this.game.getText(207 + Trade.goodsOrder[statusIndex]),
					this.getWidth() / 2, this.getHeight() - 22, this.getWidth() - 12, 0xFF8000, true, 17, true));
			labels[4].selected = true;
			focusWidget = labels[4];
			this.setMenu(menuCommandsA, true, true);
			tickCount = 1;
			if (!introShown) {
				alert.setString(this.game.getText(277) + this.game.getText(293));
				this.game.display.setCurrent(alert);
				introShown = true;
				alertShown = true;
			}
			break;
		case STATE_YEAR:
			this.loadImages(73);
			// The year screen drops the commands of whichever screen opened it.
			if (screenState == STATE_STATUS) {
				this.setMenu(menuCommandsA, false, true);
			} else if (screenState == STATE_START) {
				this.setMenu(menuCommandsD, false, true);
				this.setMenu(menuCommandsF, false, true);
			}

			labels = new Label[2];
			menuWidgets.addElement(labels[0] = new Label(this, this.game.getText(273), this.getWidth() / 2, 20,
					this.getWidth(), 0xFF8000, true, 17, false));
			menuWidgets.addElement(labels[1] = new Label(this, phraseParts[rankIndex], this.getWidth() / 2, 40,
					this.getWidth(), 0xFFFFFF, true, 17, false));
			break;
		case STATE_CARGO:
			alert.setString(this.game.getText(291) + this.game.getText(293));
			if (screenImages == null) {
				this.loadImages(17);
			}

			labels = new Label[2];
			menuWidgets.addElement(labels[0] = new Label(this, this.game.getText(207), 10, 1, this.getWidth() - 40,
					0xFFFFFF, true, 20, true));
			menuWidgets.addElement(labels[1] = new Label(this, this.game.getText(247), this.getWidth() / 2,
					this.getHeight() - 12, this.getWidth(), 0xFF8000, true, 17, false));
			// Always opens on group 0, first row, first cell.
			cargoIndex = 0;
			cargoGroup = 0;
			cargoRow = 0;
			this.setMenu(menuCommandsC, true, true);
			break;
		case STATE_MENU:
			alert.setString(this.game.getText(200) + this.game.getText(293));
			// The start menu has only the help command.
			this.addCommand(helpCommand);
			activeCommands.addElement(helpCommand);
			this.setCommandListener(this);
			this.loadImages(16);
			labels = new Label[3];
			labels[0] = new Label(this, this.game.getText(230), this.getWidth() / 2, 1, this.getWidth(), 0xFFFFFF, true,
					17, false);
			labels[1] = new Label(this, this.game.getText(231), this.getWidth() / 2, this.getHeight() - 23,
					this.getWidth(), 0xFF8000, true, 17, false);
			labels[2] = new Label(this, "(" + this.game.getText(294) + ")", this.getWidth() / 2, this.getHeight() - 11,
					this.getWidth(), 0xFF8000, true, 17, false);

			for (int i = 0; i < 3; i++) {
				menuWidgets.addElement(labels[i]);
			}
			break;
		case STATE_CITIES:
			if (screenImages == null) {
				this.loadImages(57);
			}

			labels = new Label[1];
			labels[0] = new Label(this, this.game.getText(240), this.getWidth() / 2, 1, this.getWidth(), 0xFF8000, true,
					17, false);
			// One toggle per goods on offer, named with the port price when in port; rows past the
			// fifth start hidden, and a scroll bar is added when there are more than five.
			toggles = new Toggle[cargoOffers.size()];

			for (int i = 0; i < cargoOffers.size(); i++) {
				toggles[i] = new Toggle(this, this.game.getText(207 + ((Integer) cargoOffers.elementAt(i)).intValue())
						+ (targetTrade != null
								? " (" + targetTrade.prices[((Integer) cargoOffers.elementAt(i)).intValue()] + ")"
								: ""), 5, 12 + i * 12, 82, 0xFFFFFF, false, i == 0, true);
				if (i >= 5) {
					toggles[i].visible = false;
				}

				menuWidgets.addElement(toggles[i]);
			}

			if (5 < cargoOffers.size()) {
				scrollBar = new ScrollBar(this, this.getWidth() - 7, 10, 60, 0, cargoOffers.size() - 5);
				menuWidgets.addElement(scrollBar);
			}

			if (toggles != null) {
				focusWidget = toggles[0];
			}

			// Back is added without activeCommands; choosing it applies the checked offer to the
			// slot.
			this.setMenu(menuCommandsE, false, true);
			this.addCommand(backCommand);
			break;
		case STATE_OVER:
			this.loadImages(64);
			labels = new Label[3];
			menuWidgets.addElement(labels[0] = new Label(this, this.game.getText(265), this.getWidth() / 2, 3,
					this.getWidth(), 0xFF8000, true, 17, false));
			menuWidgets.addElement(labels[1] = new Label(this, this.game.getText(242), this.getWidth() / 2, 30,
					this.getWidth(), 0xFFFFFF, true, 17, false));
			menuWidgets.addElement(labels[2] = new Label(this, this.game.getText(243), this.getWidth() / 2, 45,
					this.getWidth(), 0xFFFFFF, true, 17, false));
			// The game-over screen plays loop 229, counts its 40 frames from 0 and removes all
			// commands.
			this.playSoundLoop(229, true);
			tickCount = 0;
			this.clearCommands();
			break;
		case STATE_RESULT:
			this.setMenu(menuCommandsD, false, true);
			this.removeCommand(helpCommand);
			this.loadImages(57);
			menuWidgets.addElement(new Label(this, this.game.getText(239), this.getWidth() / 2, 0, this.getWidth(),
					0xFFFFFF, true, 17, false));
			// Provisions taken are what the enemy had, capped by the room left: holding 30 of a 68
			// cap against an enemy with 50 takes 38.
			menuWidgets.addElement(new Label(this, Math.max(Math.min(targetShip.provisions,
					PROVISIONS_MAX[playerShip.type] - playerShip.provisions), 0) + " " + this.game.getText(238),
					this.getWidth() / 2, 18, this.getWidth(), 0xFF8000, true, 17, false));
			playerShip.provisions += Math.max(0, Math.min(targetShip.provisions,
					PROVISIONS_MAX[playerShip.type] - playerShip.provisions));
			if (gameMode == 2) {
				// In mode 2 the enemy's hull is added to the goods 12 slot, if there is one, and
				// findCargoSlot then sets hull from it; other modes add hull directly up to the
				// cap.
				int captured = targetShip.hull;
				if (cargoSlot == -1) {
					captured = 0;
				}

				menuWidgets.addElement(new Label(this, captured + " " + this.game.getText(219), this.getWidth() / 2, 31,
						this.getWidth(), 0xFF8000, true, 17, false));
				if (cargoSlot != -1) {
					playerShip.cargoAmounts[cargoSlot] += captured;
				}
				this.findCargoSlot();
			} else {
				menuWidgets.addElement(new Label(this, Math.max(Math.min(targetShip.hull,
						HULL_MAX[playerShip.type] - playerShip.hull), 0) + " " + this.game.getText(219),
						this.getWidth() / 2, 31, this.getWidth(), 0xFF8000, true, 17, false));
				playerShip.hull += Math.max(0, Math.min(targetShip.hull, HULL_MAX[playerShip.type] - playerShip.hull));
			}

			menuWidgets.addElement(new Label(this, targetShip.gold + " " + this.game.getText(237), this.getWidth() / 2,
					55, this.getWidth(), 0xFFFF00, true, 17, false));
			playerShip.gold += targetShip.gold;
			// Boarding swaps the ship's type and condition for the enemy's and cuts provisions to
			// the new type's cap, while cargo and hull are kept.
			if (takesShip) {
				playerShip.type = targetShip.type;
				playerShip.condition = targetShip.condition;
				playerShip.provisions = Math.min(playerShip.provisions, PROVISIONS_MAX[playerShip.type]);
				takesShip = false;
			}

			// The enemy is dropped only now, after its goods were taken.
			this.resetSelection();
			break;
		case STATE_INTRO:
			introImage = loader.loadImage(87);
			titleImage = loader.loadImage(86);
			tickCount = 0;
			break;
		default:
			break;
		}

		this.nextState = state;
		screenState = state;
	}

	/**
	 * Opens a MessageForm of the given kind: buttons 0 adds confirm and cancel, 1 adds done, other
	 * values add none; commandAction handles the answer by kind.
	 */
	public void showAlert(String title, String text, int buttons, int kind) {
		MessageForm form = new MessageForm(title, kind);
		form.append(text);
		if (buttons == 0) {
			form.addCommand(confirmCommand);
			form.addCommand(cancelCommand);
		} else if (buttons == 1) {
			form.addCommand(doneCommand);
		}

		this.game.display.setCurrent(form);
		form.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		// The app sees every command first.
		this.game.commandAction(command, displayable);
		if (displayable instanceof MessageForm) {
			// Kind 1, the robbery notice on docking, goes on to the ship screen.
			if (((MessageForm) displayable).kind == 1) {
				nextState = 3;
			} else if (((MessageForm) displayable).kind == 2 && command == confirmCommand) {
				this.clearCommands();
				exitRequested = true;
			} else if (((MessageForm) displayable).kind == 4) {
				// Kind 4 confirms a building by charging its cost to the city's income; cancelling
				// removes the quoted type, as build does when income is too low.
				if (command == confirmCommand) {
					selectedTrade.income -= pendingDeal.cost;
				} else {
					selectedTrade.remove(pendingDeal.typeId);
					pendingDeal = null;
				}
			} else if (((MessageForm) displayable).kind == 5) {
				// Kind 5 follows an event and refreshes the inhabitants label or the HUD.
				if (screenState == 5) {
					labels[2].setText(selectedTrade.inhabitants + " " + this.game.getText(261), 0xFFFFFF, true);
				} else if (screenState == 1) {
					this.drawHud();
				}
			} else if (((MessageForm) displayable).kind == 6 && command == confirmCommand) {
				// Kind 6 pays for the repair points.
				playerShip.gold -= pendingCost;
				playerShip.condition += pendingCount;
			}

			// Every form returns to this canvas.
			this.game.display.setCurrent(this);
			return;
		}

		if (command == helpCommand) {
			// Help shows the alert, and the paint that may follow is skipped.
			this.game.display.setCurrent(alert);
			alertShown = true;
			return;
		}

		if (command == backCommand) {
			this.removeMenuCommand(backCommand);
			if (screenState == STATE_CITIES) {
				for (int i = 0; i < toggles.length; i++) {
					if (!toggles[i].checked) {
						continue;
					}

					// swap the chosen offer with the goods in the current slot
					int oldType = playerShip.cargoTypes[shipSlot];
					int oldAmount = playerShip.cargoAmounts[shipSlot];
					// The slot takes the chosen goods empty, with the offer's amount available to
					// load; the old goods, paid at the port price when in port, take the offer's
					// place in the list, or the offer goes when the slot was empty.
					playerShip.cargoTypes[shipSlot] = ((Integer) cargoOffers.elementAt(i)).intValue();
					int available = ((Integer) offerAmounts.elementAt(i)).intValue();
					playerShip.cargoAmounts[shipSlot] = 0;
					availableAmounts[shipSlot] = available;
					if (oldType != -1) {
						if (targetTrade != null) {
							playerShip.gold += targetTrade.prices[oldType] * oldAmount;
						}

						cargoOffers.setElementAt(new Integer(oldType), i);
						offerAmounts.setElementAt(new Integer(oldAmount), i);
					} else {
						cargoOffers.removeElementAt(i);
						offerAmounts.removeElementAt(i);
					}
					break;
				}

				// Back on the cities screen always returns to the ship screen.
				nextState = 3;
			} else if (screenState == 3) {
				availableAmounts = null;
				this.setMenu(menuCommandsE, false, true);
				this.resetSelection();
				needsRedraw = true;
				nextState = 1;
				this.saveState();
				this.findCargoSlot();
			} else if (screenState == STATE_TRADE) {
				this.setMenu(menuCommandsB, false, true);
				nextState = 5;
			} else if (screenState == 7) {
				this.setMenu(menuCommandsC, false, true);
				nextState = 5;
			}

			this.game.display.setCurrent(this);
		} else if (command == lootCommand) {
			// Loot offers the enemy's cargo: goods already in a slot become that slot's available
			// amount, the rest join the offer list, and the result screen follows.
			nextState = 11;
			cargoOffers.removeAllElements();
			offerAmounts.removeAllElements();
			// only what the looted ship carries is on offer, not what the last port had
			availableAmounts = new int[6];

			for (int i = 0; i < targetShip.cargoTypes.length; i++) {
				if (targetShip.cargoTypes[i] != -1) {
					boolean isNew = true;

					for (int slot = 0; slot < playerShip.cargoTypes.length; slot++) {
						if (playerShip.cargoTypes[slot] == targetShip.cargoTypes[i]) {
							isNew = false;
							availableAmounts[slot] = targetShip.cargoAmounts[i];
							break;
						}
					}

					if (isNew) {
						cargoOffers.addElement(new Integer(targetShip.cargoTypes[i]));
						offerAmounts.addElement(new Integer(targetShip.cargoAmounts[i]));
					}
				}
			}

			this.setMenu(menuCommandsD, false, true);
		} else if (command == fleeCommand) {
			// Fleeing in modes 2 and 3 drops the enemy; in mode 1 it opens the result screen,
			// which still takes the enemy's provisions, hull and gold.
			if (gameMode != 1) {
				// With the enemy dropped first, setMenu puts the sea's hint back.
				this.resetSelection();
				this.setMenu(menuCommandsD, false, true);
			} else {
				nextState = 11;
			}
		} else if (command == boardCommand) {
			this.setMenu(menuCommandsD, false, true);
			// Boarding loots as well, and the result screen then applies takesShip.
			takesShip = true;
			needsRedraw = true;
			this.commandAction(lootCommand, this);
		} else if (command == dockCommand) {
			// Docking passes a month first, then remembers the hold for cost averaging.
			this.advanceTurn();

			for (int i = 0; i < savedTypes.length; i++) {
				savedTypes[i] = (byte) playerShip.cargoTypes[i];
				savedAmounts[i] = playerShip.cargoAmounts[i];
			}

			this.setMenu(menuCommandsF, false, true);
			// Robbery happens when randomInt(202) is below half the port's encounter chance,
			// taking 10 + randomInt(20) percent of provisions, so 15% of 60 is 9. Otherwise every
			// goods id in the port's stock is offered, slot goods through availableAmounts.
			int stolen = (10 + MidletApp.randomInt(20)) * playerShip.provisions / 100;
			if (targetTrade != null && targetTrade.encounterChance > 0
					&& MidletApp.randomInt(202) < targetTrade.encounterChance * 10 / 20 && stolen > 0) {
				playerShip.provisions -= stolen;
				this.showAlert("", stolen + " " + this.game.getText(263), 1, 1);
			} else {
				cargoOffers.removeAllElements();
				offerAmounts.removeAllElements();
				availableAmounts = new int[6];

				for (int goods = 0; goods < targetTrade.stock.length; goods++) {
					boolean isNew = true;

					for (int slot = 0; slot < playerShip.cargoTypes.length; slot++) {
						if (playerShip.cargoTypes[slot] == goods) {
							isNew = false;
							availableAmounts[slot] = targetTrade.stock[goods];
							break;
						}
					}

					if (isNew) {
						cargoOffers.addElement(new Integer(goods));
						offerAmounts.addElement(new Integer(targetTrade.stock[goods]));
					}
				}

				nextState = 3;
			}
		} else if (command == repairCommand) {
			int damage = 100 - playerShip.condition;
			// Price per repair point by type: 15 for types 0 and 3, 30 for 1 and 4, 45 for 2 and
			// 5. Type 1 at condition 70 with 400 gold buys min(30, 13) = 13 points for 390.
			int pricePerPoint = (playerShip.type % 3 + 1) * 15;
			int points = Math.min(damage, playerShip.gold / pricePerPoint);
			if (points > 0) {
				this.showAlert(this.game.getText(245), this.game.getText(205) + ": " + points * pricePerPoint + "\n"
						+ this.game.getText(237) + ": " + playerShip.gold, 0, 6);
				pendingCost = points * pricePerPoint;
				pendingCount = points;
			} else if (playerShip.condition < 100) {
				this.showAlert("", this.game.getText(267), 1, 3);
			}
		} else if (command == giveUpCommand) {
			// Give up asks for confirmation (kind 2), which then ends the game.
			this.showAlert("", this.game.getText(266), 0, 2);
		} else if (command == tradeCommand) {
			this.setMenu(menuCommandsA, false, true);
			nextState = 2;
		} else if (command == buildingsCommand) {
			this.setMenu(menuCommandsA, false, true);
			nextState = 7;
		} else if (command == buildCommand) {
			if (cargoRow != -1) {
				// The quote is offered for purchase when income covers it; otherwise the quoted
				// type is removed again and a notice shows the cost.
				pendingDeal = selectedTrade.quote(cargoGroups[cargoGroup][cargoRow][cargoIndex]);
				if (selectedTrade.income < pendingDeal.cost) {
					selectedTrade.remove(cargoGroups[cargoGroup][cargoRow][cargoIndex]);
					this.showAlert("", this.game.getText(267) + "\n" + this.game.getText(205) + ": " + pendingDeal.cost
							+ " " + this.game.getText(237), 1, 3);
				} else {
					this.showAlert(this.game.getText(247 + pendingDeal.typeId), this.game.getText(205) + ": "
							+ pendingDeal.cost + "\n" + this.game.getText(268) + ": " + pendingDeal.maintenance + "\n"
							+ this.game.getText(237) + ": " + selectedTrade.income, 0, 4);
				}
			}
		} else if (command == demolishCommand) {
			if (cargoRow != -1) {
				selectedTrade.remove(cargoGroups[cargoGroup][cargoRow][cargoIndex]);
			}
		} else if (command == doneCommand) {
			this.setMenu(menuCommandsE, false, true);
			// Done returns to the sea, sets hull from the goods 12 slot and saves.
			needsRedraw = true;
			nextState = 1;
			this.findCargoSlot();

			// average the purchase cost of goods bought on top of existing stock; only a port has
			// prices, so a hold filled from a prize at sea keeps its costs
			for (int i = 0; targetTrade != null && i < playerShip.cargoTypes.length; i++) {
				if (playerShip.cargoTypes[i] != -1 && playerShip.cargoAmounts[i] > 0) {
					if (playerShip.cargoTypes[i] == savedTypes[i]) {
						if (savedAmounts[i] < playerShip.cargoAmounts[i]) {
							// Weighted average: 10 held at 20 plus 5 bought at 30 gives (200 +
							// 150) / 15 = 23. Goods new to a slot take the port price, and empty
							// slots are cleared to -1.
							playerShip.cargoCosts[i] = (savedAmounts[i] * playerShip.cargoCosts[i]
									+ (playerShip.cargoAmounts[i] - savedAmounts[i])
											* targetTrade.prices[playerShip.cargoTypes[i]]) / playerShip.cargoAmounts[i];
						}
					} else {
						playerShip.cargoCosts[i] = targetTrade.prices[playerShip.cargoTypes[i]];
					}
				} else {
					playerShip.cargoTypes[i] = -1;
					playerShip.cargoAmounts[i] = 0;
					playerShip.cargoCosts[i] = 0;
				}
			}

			this.saveState();
		} else if (command == holdGrowthCommand) {
			// The growth command at index 2 is swapped so that later setMenu calls use the current
			// one.
			menuCommandsA[2] = letGrowCommand;
			this.removeMenuCommand(holdGrowthCommand);
			this.addMenuCommand(letGrowCommand);
			holdGrowth = true;
		} else if (command == letGrowCommand) {
			menuCommandsA[2] = holdGrowthCommand;
			this.removeMenuCommand(letGrowCommand);
			this.addMenuCommand(holdGrowthCommand);
			holdGrowth = false;
		} else {
			this.game.display.setCurrent(this);
		}

		hidden = false;
	}

	/**
	 * transitioning follows visibility, so mode 3 months stop while an alert or form covers the
	 * canvas.
	 */
	public void showNotify() {
		super.showNotify();
		transitioning = false;
		hidden = false;
	}

	public void hideNotify() {
		super.hideNotify();
		transitioning = true;
		hidden = true;
	}

	/**
	 * Integer mean of one goods price across all cities; trades must not be empty.
	 */
	public int averageValue(int goods) {
		int sum = 0;

		for (int i = 0; i < trades.size(); i++) {
			sum += ((Trade) trades.elementAt(i)).prices[goods];
		}

		return sum / trades.size();
	}
}
