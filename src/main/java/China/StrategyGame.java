/*
 * Runs a turn-based strategy game on an isometric tile map. A frame-driven state machine in
 * update() sends key input to the map, army, city-panel, menu, stage-select and diplomacy
 * handlers, and paint() draws the screen that matches the state. Each map cell is one packed int
 * in tileGrid, and fixed pools of cities and armies plus a packed nation-to-nation relations
 * matrix sit beside it. keyPressed and keyReleased only record a pending key for the handlers to
 * use later, while dialogs and the build menu run their own blocking loops on the canvas.
 * saveState and loadState write and read the whole game in the same fixed order, and runAiTurn
 * ends each turn.
 */
package China;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StrategyGame {

	/**
	 * Canvas used for screen refreshes, timed pauses in the modal loops, and as the context handed
	 * to armies and cities when they move, fight or update.
	 */
	private MainCanvas canvas;
	/**
	 * Once set, the next update() with no dialog open drops the sprite sheet and returns true so
	 * the caller can leave the game.
	 */
	private boolean gameOver = false;
	private Sound sound;
	
	/**
	 * Highest stage unlocked, kept static so it lasts across games; advanceStage caps it at the
	 * number of stage names, and a value above 1 brings up the stage-selection menu.
	 */
	public static int maxStage = 1;
	/**
	 * When true, the player's combat armies are moved by runAiTurn like computer ones, key 2
	 * cycles only type 3 and 4 armies, and endMove attacks and destroys buildings whatever the
	 * player answers.
	 */
	public static boolean manualBattle = true;
	
	/**
	 * Raw data for the single sound effect, handed to Sound with format 1 in the constructor.
	 */
	byte[] soundData = { 2, 74, 58, 64, 4, 0, 17, 38, 70, 36, 98, 70, -124,
			32, 66, -120, 35, 0, 0 };
	private Font font;
	private Random random = new Random();

	private boolean redraw = true;

	/**
	 * Terrain strip for drawTerrain, cut into 44-pixel-wide frames; objectsImage is the sprite
	 * sheet for drawSprite, loaded lazily and released on game over.
	 */
	private Image mapImage;
	private Image objectsImage;
	/**
	 * Pixel offsets added to every projected cell position; centerCamera clamps them so the map
	 * never shifts right of x 0 or below viewTop.
	 */
	protected int scrollX = 0;
	protected int scrollY = 0;
	/**
	 * Vertical band in which map tiles and clipped sprites are drawn; the constructor sets it
	 * above the status bar.
	 */
	protected int viewTop;
	protected int viewBottom;

	protected int mapWidth;

	protected int mapHeight;
	/**
	 * Market price, reset to 25 at each stage, moved by trades and a random drift each turn, and
	 * always kept within 1..50 by adjustPrices.
	 */
	protected int prices = 25;
	/**
	 * Shared scratch pair filled by cursorScreenPos. centerCamera overwrites it, and runAiTurn
	 * also uses it as the rally target, so findRallyPoint has to run after any centerCamera call
	 * that comes before moveTowards.
	 */
	protected int[] pixelPos = { 0, 0 };

	private int cursorCol = 0;
	private int cursorRow = 0;
	/**
	 * Id returned by selectTileAt; drawTerrain highlights every cell whose owner byte equals it,
	 * unless it is 0.
	 */
	private int selectedTile = 0;
	private int stage = 0;
	/**
	 * animTick counts 0..3 and animFrame cycles 0..6, so the frame advances once every four calls
	 * to advanceAnimTick.
	 */
	private int animTick = 0;
	private int animFrame = 0;
	/**
	 * Key-repeat counter. keyPressed sets it to -1 so a new press acts at once; after acting, a
	 * handler sets it to 4, and the handler then skips four frames, so a held key repeats on every
	 * fifth frame.
	 */
	private int inputDelay = 0;
	/**
	 * Besides the named constants, the literals 2 and 7 are stored here: update() has no case for
	 * either, so nothing is sent to a handler, and paint() draws the build menu for 7.
	 */
	private int state = STATE_INPUT;
	/**
	 * Last key code not yet consumed; keyHeld becomes 1 on release so update() can clear the key
	 * once it has been handled.
	 */
	private int pendingKey;
	private int keyHeld;
	/**
	 * Diplomatic actions taken this turn; the diplomacy tab allows one and runAiTurn resets the
	 * count.
	 */
	private int actionCount = 0;
	/**
	 * Title-bar gradient for drawDialog: each band is drawn one pixel lower and two pixels shorter
	 * than the last.
	 */
	private static final int[] PANEL_COLORS = { 6786015, 9218541, 9875173,
			11124208, 12044017, 12832755, 14739193 };
	static final int STATE_TURN_INIT = 0;
	static final int STATE_INPUT = 1;
	static final int STATE_ARMY_MENU = 3;

	static final int STATE_CITY_MENU = 5;
	static final int STATE_ENEMY_CITY = 6;
	static final int STATE_DIPLOMACY = 8;
	static final int STATE_GAME_MENU = 9;
	static final int STATE_ENDTURN_CONFIRM = 10;
	static final int STATE_SELECT_STAGE = 11;
	private String[] missionTexts;
	private String[] stageNames = { "一.修养生息", "二.骑兵", "三.结盟", "四.反击", "五.西征",
			"六.虽远必诛" };
	/**
	 * Indexed by a cell's terrain byte: {frame in mapImage, DirectGraphics flip flags}. The
	 * terrain byte must therefore stay in 0..9.
	 */
	private int[][] tileSpriteInfo = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 },
			{ 2, DirectGraphics.FLIP_VERTICAL }, { 1, DirectGraphics.FLIP_VERTICAL },
			{ 2, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL },
			{ 3, DirectGraphics.FLIP_HORIZONTAL }, { 2, DirectGraphics.FLIP_HORIZONTAL },
			{ 4, 0 } };
	// bits 0-7 terrain, 8-15 object type, 16-23 city id, 24-30 army id, 31 marked
	private int[][] tileGrid;

	/**
	 * Ids of the entries in the list now shown (city recruit list or build menu); only the first
	 * menuCount are valid.
	 */
	private int[] menuIds = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
	private int menuCount = 0;

	/**
	 * Per sprite index {x, y, width, height, anchorX, anchorY} in objectsImage; without anchors
	 * the sprite is centred. Map objects draw sprite type-1, and dialog arrows use 41-44, the
	 * build placeholder 49 and the cursor arrows 61-64.
	 */
	protected int[][] spriteRects = { { 0, 0, 26, 26, 13, 20 },
			{ 26, 0, 29, 30, 15, 24 }, { 0, 26, 25, 14 }, { 62, 21, 38, 22 },

			{ 55, 0, 22, 20 }, { 77, 0, 24, 21 }, { 101, 0, 24, 21 },
			{ 125, 0, 24, 21 }, { 149, 0, 24, 21 }, { 173, 0, 23, 21 },

			new int[0], { 0, 68, 32, 28, 16, 18 }, { 0, 42, 36, 26, 18, 16 },
			{ 100, 21, 30, 15 }, { 130, 21, 32, 15 },

			{ 101, 68, 32, 22, 15, 13 }, { 32, 121, 32, 19, 13, 10 },
			{ 164, 85, 32, 20, 16, 11 }, { 164, 38, 32, 28, 16, 18 },
			{ 164, 66, 32, 19, 16, 10 }, new int[0], { 164, 105, 32, 20, 16, 13 },
			{ 68, 73, 32, 19, 16, 11 }, { 132, 119, 32, 20, 16, 12 },
			{ 69, 92, 31, 19, 16, 11 }, { 132, 65, 32, 19, 14, 9 },

			new int[0], { 64, 43, 23, 30, 12, 25 }, { 64, 111, 18, 28, 9, 24 },
			{ 32, 62, 32, 34, 16, 30 }, { 96, 113, 18, 25, 9, 21 },

			{ 132, 37, 32, 27, 16, 23 }, { 87, 43, 21, 28, 10, 24 },
			{ 110, 38, 22, 31, 10, 25 }, { 133, 84, 31, 35, 16, 31 },
			{ 114, 113, 18, 25, 9, 21 }, { 0, 112, 32, 28, 16, 24 },
			{ 37, 95, 15, 26, 9, 22 }, { 52, 95, 16, 26, 6, 22 },

			new int[0], new int[0],

			{ 25, 30, 11, 11, 11, 11 }, { 122, 105, 7, 4, 4, 4 },
			{ 122, 90, 7, 10, 4, 10 }, { 122, 100, 7, 4, 4, 10 },

			{ 36, 30, 26, 31, 13, 22 }, { 36, 30, 26, 31, 13, 23 },
			{ 100, 107, 6, 6, 0, 0 }, { 105, 107, 6, 6, 0, 0 },
			{ 164, 21, 31, 17 },

			{ 82, 125, 13, 13 }, { 82, 111, 14, 14 },

			{ 100, 90, 21, 16, 10, 8 }, { 100, 90, 21, 16, 10, 9 },

			{ 32, 97, 5, 13, 3, 13 }, { 32, 97, 5, 13, 3, 14 },

			{ 0, 104, 15, 8 }, { 17, 104, 15, 8 }, { 17, 96, 15, 8 },
			{ 0, 96, 15, 8 },

			{ 111, 108, 11, 5 }, { 166, 133, 13, 7 }, { 181, 133, 13, 7 },
			{ 181, 125, 13, 7 }, { 166, 125, 13, 7 }, };
	/**
	 * Dialog state: lineCount above 0 means a dialog is open and update() routes keys only to it.
	 * The 24-slot lines buffer limits wrapped lines. scrollIndex is also reused by the city list,
	 * trade, detail and diplomacy tabs.
	 */
	private String title;
	private String[] lines;
	private int[] lineColors;
	private int panelWidth = MainCanvas.screenWidth;
	private int panelHeight = MainCanvas.screenHeight;
	private int lineCount;
	private int scrollIndex = 0;

	/**
	 * 0 gives a single-acknowledge dialog; 1..4 selects confirmLabels and cancelLabels at
	 * buttonMode-1 and makes the cancel key return 2.
	 */
	private int buttonMode = 0;
	static final int MSG_NORMAL = 9321;
	private static final int MSG_WARNING = 11468800;

	/**
	 * Selected diplomatic action; it indexes eventNames and is passed as the action code to
	 * performDiplomacy and canTakeAction.
	 */
	private int eventIndex = 0;
	private static final String[] eventNames = { "送礼", "结盟", "勒索", "毁约", "宣战",
			"停战" };
	/**
	 * Indexed by action code; formatMessage puts the acting nation's name in place of %0.
	 */
	private static final String[] messageTemplates = { "", "",
			"陛下,%0威胁我们立即进贡，同意吗？",
			"陛下,%0提前终止了和我们的军事同盟。", "陛下,%0向我们宣战了!", "", };
	private static final String[] envoyMessages = {
			"使者:成功了，%0接收了我国的%1！", "使者:我没能完成对%0的%1任务,请陛下治罪。" };
	private static final String[] confirmLabels = { "确定", "同意", "建造", "接收", };
	private static final String[] cancelLabels = { "取消", "拒绝", "取消", "拒绝" };
	private static final String[] buttonLabels = { "选择", "执行", "政策", "买粮", "卖粮",
			"购买", "外交信息" };
	/**
	 * Index is the nation (side) number; side 0 is the player's nation throughout this class.
	 */
	static String[] nationNames = { "汉朝", "匈奴", "大月氏", "楼兰", "大宛", };
	static int[] nationColors = { 0x7FFFFF00, 0x7F00FF00, 0x7F0000FF,
			0x07FF00FF, 0x7FFF0000, };
	// per nation pair: bits 0-7 friendship, bits 8-15 status (0 normal, 1 war, 2 alliance)
	private int[][] relations;
	private String[] statusNames = { "正常", "战争", "结盟" };
	private String[] regionNames = { "城市", "归属", "人口" };
	private String[] relationNames = { "国家", "关系", "友好" };

	/**
	 * Loaded per stage. Its length also bounds the free-slot search in getCity, and a new city
	 * takes its name by id.
	 */
	private String[] cityNames;
	/**
	 * Per stage, triples {kind, parameter, threshold} read by checkVictory. For stage 0, the
	 * player's cities must reach 1000000 in sumStat(0, 3), i.e. resources[2], and own at least 5
	 * combat armies. Empty rows mean no rule can be met.
	 */
	private int[][] victoryRules = { { 0, 3, 1000000, 1, -1, 5 },
			{ 0, -1, 3, 1, 2, 5 }, { 2, 2, 2 }, { 0, 0, 4 }, { 0, 0, 5 },
			new int[0], new int[0], };
	/**
	 * Initial relations per stage, packed like relations: 276 = 1<<8 | 20 is war with friendship
	 * 20, 256 is war with friendship 0, and 612 = 2<<8 | 100 is an alliance at 100. The matrix
	 * size sets how many nations take part.
	 */
	private int[][][] startRelations = { { { 100, 50 }, { 40, 100 } },
			{ { 100, 50 }, { 20, 100 } },
			{ { 100, 0, 100 }, { 0, 100, 276 }, { 50, 276, 100 } },
			{ { 100, 256 }, { 256, 100 } },
			{ { 100, 256, 612 }, { 256, 100, 256 }, { 612, 256, 100 } },
			{ { 100, 256, 100, 50, 50 }, { 256, 100, 40, 50, 50 },
					{ 100, 50, 100, 50, 50 }, { 50, 50, 50, 100, 50 },
					{ 50, 50, 50, 50, 100 } } };
	/**
	 * Fixed pools whose ids are index+1, so 0 in a cell byte means none. A city slot is free when
	 * typeId <= 0 and an army slot when cityId <= 0. cityCount and armyCount are high-water marks
	 * over the pools, not live counts.
	 */
	private City[] cities;
	private City selectedCity;
	private int cityCount = 0;
	private Squad[] armies;
	private int armyCount = 0;

	/**
	 * selectedArmy is whatever army selectTileAt found under the cursor; movingArmy is the one
	 * being steered in STATE_ARMY_MENU or sent to build from the build menu.
	 */
	private Squad selectedArmy = null;
	private Squad movingArmy;

	private int menuSel; 
	/**
	 * City-panel tab; tryBuild also reuses it as the building index of the target cell, which is
	 * left out of the build list.
	 */
	private int panelTab;
	private String[] tabNames = { "制造", "信息", "城市", "外交", };

	private PopupMenu popupMenu;

	/**
	 * The map band is the screen minus a status bar one font height plus 6 tall; above 80 pixels
	 * it is cut to 80 and centred. With a 208-pixel screen and a 16-pixel font, viewBottom is 186,
	 * then viewTop is (186-80)/2 = 53 and viewBottom 133. The pools are filled here with ids 1..8
	 * and 1..96.
	 */
	public StrategyGame(Font font, MainCanvas canvas) throws Exception {
		this.font = font;
		this.canvas = canvas;
		this.lines = new String[24];
		this.lineColors = new int[24];
		this.popupMenu = new PopupMenu(canvas);
		this.sound = new Sound(this.soundData, 1);
		this.mapImage = Image.createImage("/map.png");

		this.viewBottom = MainCanvas.screenHeight - (font.getHeight() + 6);
		this.viewTop = 0;
		if (this.viewBottom > 80) {
			this.viewTop = this.viewBottom - 80 >> 1;
			this.viewBottom = this.viewTop + 80;
		}
		if (this.viewTop < 0) {
			this.viewTop = 0;
		}
		this.cities = new City[8];
		for (int i = 0; i < this.cities.length; ++i) {
			this.cities[i] = new City(this, i + 1);
		}
		this.armies = new Squad[96];
		for (int i = 0; i < this.armies.length; ++i) {
			this.armies[i] = new Squad(this, i + 1);
		}
	}

	/**
	 * Does nothing when sound is turned off or the effect is still playing, so rapid dialogs never
	 * overlap the clip.
	 */
	void playSound() {
		if (!MainCanvas.soundOn) {
			return;
		}
		if (this.sound.getState() == Sound.SOUND_PLAYING) {
			return;
		}
		this.sound.setGain(240);
		this.sound.play(1);
	}

	/**
	 * With fromStart, a new game begins: the sprite sheet is loaded and, if several stages are
	 * unlocked, a stage menu is shown and handleStageChoice finishes the reset; otherwise stage 0
	 * starts. Without it, the next stage is unlocked, and passing index 5 of the six stages ends
	 * the game with the final victory dialog.
	 */
	void advanceStage(boolean fromStart) {
		this.actionCount = 0;
		this.gameOver = false;
		this.prices = 25;
		if (fromStart) {
			try {
				if (this.objectsImage == null) {
					this.objectsImage = Image.createImage("/objs.png");
				}
			} catch (Exception ignored) {
			}
			if (maxStage > 1) {
				if (maxStage > this.stageNames.length) {
					maxStage = this.stageNames.length;
				}
				String[] items = new String[maxStage];
				for (int i = 0; i < items.length; ++i) {
					items[i] = this.stageNames[i];
				}
				this.popupMenu.setItems(items, true);
				this.state = STATE_SELECT_STAGE;
				return;
			}
			this.stage = 0;
		} else {
			++this.stage;
			// The stage just reached is unlocked before the cap, so after the last stage maxStage
			// is first 7 and is then trimmed back to 6.
			if (maxStage < this.stage + 1) {
				maxStage = this.stage + 1;
			}
			if (maxStage > this.stageNames.length) {
				maxStage = this.stageNames.length;
			}
			if (this.stage >= this.stageNames.length) {
				this.showDialog("胜利", "经过近百年的浴血奋战，汉朝终于切地击败匈奴。你完成了全部任务。",
								true, 0);
				this.gameOver = true;
				return;
			}
		}
		this.resetStage();
	}

	/**
	 * loadStageData must run first because it builds tileGrid. The map extent is 20 and 10 pixels
	 * per row plus column, so a 12-row, 10-column map is 440 by 220. STATE_TURN_INIT makes the
	 * next update() scan every city's resources.
	 */
	private void resetStage() {
		this.selectedTile = 0;
		this.redraw = true;
		this.gameOver = false;
		this.pendingKey = 0;
		this.keyHeld = 0;
		this.loadStageData(true);
		this.selectedArmy = null;
		this.mapWidth = 20 * (this.tileGrid.length + this.tileGrid[0].length);
		this.mapHeight = 10 * (this.tileGrid.length + this.tileGrid[0].length);
		this.centerCamera(this.cursorCol, this.cursorRow);
		this.state = STATE_TURN_INIT;
	}

	/**
	 * Reads exactly what saveState wrote, in the same order, so the two must change together. Both
	 * pools are cleared first, then only the first armyCount and cityCount slots are read.
	 * loadStageData(false) runs last and reloads only the stage's names and mission texts, leaving
	 * the restored grid and relations alone.
	 */
	void loadState(DataInputStream in) throws Exception {
		manualBattle = in.readBoolean();
		this.actionCount = in.readInt();
		this.prices = in.readInt();
		if (this.objectsImage == null) {
			this.objectsImage = Image.createImage("/objs.png");
		}
		this.stage = in.readInt();
		this.cursorCol = in.readInt();
		this.cursorRow = in.readInt();
		this.redraw = true;
		this.gameOver = false;
		this.pendingKey = 0;
		this.keyHeld = 0;
		// Columns come before rows here, matching the write order in saveState.
		int cols = in.readInt();
		int rows = in.readInt();
		this.tileGrid = new int[rows][cols];
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < cols; ++col) {
				// Clearing bit 31 drops any movement marks that were saved.
				this.tileGrid[row][col] = in.readInt() & Integer.MAX_VALUE;
			}
		}
		this.armyCount = in.readInt();
		this.cityCount = in.readInt();
		for (int i = 0; i < this.armies.length; ++i) {
			this.armies[i].resetState();
		}
		for (int i = 0; i < this.cities.length; ++i) {
			this.cities[i].typeId = 0;
		}
		for (int i = 0; i < this.armyCount; ++i) {
			this.armies[i].load(in);
		}
		for (int i = 0; i < this.cityCount; ++i) {
			this.cities[i].load(in);
		}
		int nationCount = in.readInt();
		this.relations = new int[nationCount][];
		for (int i = 0; i < nationCount; ++i) {
			int length = in.readInt();
			this.relations[i] = new int[length];
			for (int j = 0; j < length; ++j) {
				this.relations[i][j] = in.readInt();
			}
		}
		// selectTileAt also refreshes selectedArmy and selectedCity from the cursor cell.
		this.selectedTile = this.selectTileAt(this.cursorCol, this.cursorRow);
		this.mapWidth = 20 * (rows + cols);
		this.mapHeight = 10 * (rows + cols);
		this.centerCamera(this.cursorCol, this.cursorRow);
		this.state = STATE_INPUT;
		this.loadStageData(false);
	}

	/**
	 * Cells are written with the mark bit as it stands; loadState strips it on reading.
	 */
	void saveState(DataOutputStream out) throws Exception {
		out.writeBoolean(manualBattle);
		out.writeInt(this.actionCount);
		out.writeInt(this.prices);
		out.writeInt(this.stage);
		out.writeInt(this.cursorCol);
		out.writeInt(this.cursorRow);
		int cols = this.tileGrid[0].length;
		int rows = this.tileGrid.length;
		out.writeInt(cols);
		out.writeInt(rows);
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < cols; ++col) {
				out.writeInt(this.tileGrid[row][col]);
			}
		}
		out.writeInt(this.armyCount);
		out.writeInt(this.cityCount);
		for (int i = 0; i < this.armyCount; ++i) {
			this.armies[i].save(out);
		}
		for (int i = 0; i < this.cityCount; ++i) {
			this.cities[i].save(out);
		}
		int nationCount = this.relations.length;
		out.writeInt(nationCount);
		for (int i = 0; i < nationCount; ++i) {
			int length = this.relations[i].length;
			out.writeInt(length);
			for (int j = 0; j < length; ++j) {
				out.writeInt(this.relations[i][j]);
			}
		}
	}

	/**
	 * The stage resource starts with one int that is skipped, then a table of one int per stage; a
	 * stage's entry is how many bytes to skip, from just after that entry, to reach its block. A
	 * block holds a name count, the UTF names, two UTF mission texts and, read only for a new
	 * stage, the column count, row count and packed cells. Any exception ends loading silently.
	 */
	private void loadStageData(boolean newStage) {
		InputStream resource = this.getClass().getResourceAsStream("/data.png");
		DataInputStream in = new DataInputStream(resource);
		try {
			in.readInt();
			in.skipBytes(this.stage * 4);
			in.skipBytes(in.readInt());
			this.cityNames = new String[in.readInt()];
			for (int i = 0; i < this.cityNames.length; ++i) {
				this.cityNames[i] = in.readUTF();
			}
			this.missionTexts = new String[2];
			for (int i = 0; i < this.missionTexts.length; ++i) {
				this.missionTexts[i] = in.readUTF();
			}
			if (newStage) {
				// Copies the template row by row so that changes made during play leave
				// startRelations as it was.
				int[][] layout = this.startRelations[this.stage];
				this.relations = new int[layout.length][];
				for (int i = 0; i < layout.length; ++i) {
					this.relations[i] = new int[layout[i].length];
					for (int j = 0; j < layout[i].length; ++j) {
						this.relations[i][j] = layout[i][j];
					}
				}
				// Opened without waiting, so the mission briefing stays on screen and update()
				// routes keys to it until dismissed; the second text is appended in the warning
				// colour.
				this.showDialog(this.stageNames[this.stage],
						this.missionTexts[0], false, 0);
				this.wrapText(this.missionTexts[1], MSG_WARNING);
				int cols = in.readInt();
				int rows = in.readInt();
				this.tileGrid = new int[rows][cols];

				for (int i = 0; i < this.cities.length; ++i) {
					this.cities[i].typeId = 0;
				}
				for (int i = 0; i < this.armies.length; ++i) {
					this.armies[i].resetState();
				}
				this.cityCount = 0;
				this.armyCount = 0;
				for (int row = 0; row < rows; ++row) {
					for (int col = 0; col < cols; ++col) {
						// Cells in the resource hold terrain in the low byte and the object type
						// in bits 8-15; for cities bits 16-19 and 20-23 go to initCity, the latter
						// being the side, and for armies the bits above 8 go to spawnUnit.
						int cell = in.readInt();
						int objectType = cell >> 8 & 255;
						switch (objectType) {
						// Types 12 and 13 take the next city slot and are rewritten as terrain |
						// 3072 (type 12 shifted into bits 8-15) | city id, so type 13 is stored as
						// 12. The player's city (side 0) places the cursor. Cities beyond the
						// eight slots are dropped to bare terrain.
						case 12:
						case 13:
							if (this.cityCount < this.cities.length) {
								int cityId = this.cities[this.cityCount].id;
								int side = cell >> 20 & 15;
								this.cities[this.cityCount].initCity(
										this.cityNames[cityId - 1], col, row,
										objectType - 12, cell >> 16 & 15, side);
								++this.cityCount;
								this.tileGrid[row][col] = (cell & 255) | 3072
										| (cityId << 16);
								if (side == 0) {
									this.cursorCol = col;
									this.cursorRow = row;
									this.selectedTile = cityId;
								}
							} else {
								this.tileGrid[row][col] = cell & 255;
							}
							break;
						// Types 28 to 32 create armies of kinds 0 to 4; the cell keeps only
						// terrain plus the army id in the top byte. When the pool is full the id
						// is 0, so no army appears there.
						case 28:
						case 29:
						case 30:
						case 31:
						case 32:
							int armyId = this.spawnUnit(cell >> 8, col, row);
							this.tileGrid[row][col] = (cell & 255)
									| (armyId << 24);
							break;
						default:
							this.tileGrid[row][col] = cell;
						}
					}
				}
			}
			in.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * code is the cell shifted right by 8, so its low byte is the object type, bits 8-11 the side,
	 * 12-15 a count in tenths and 16-19 the city id. With Squad.unitStats[type][0] = 1000 and 3
	 * tenths, setup receives 1000 and 300.
	 */
	private int spawnUnit(int code, int col, int row) {
		if (this.armyCount >= this.armies.length) {
			return 0;
		}
		int type = (code & 255) - 28;
		int armyId = this.armies[this.armyCount].id;
		int veteranTenths = code >> 12 & 15;
		int cityId = code >> 16 & 15;
		int side = code >> 8 & 15;
		int maxSoldiers = Squad.unitStats[type][0];
		int veterans = maxSoldiers * veteranTenths / 10;
		this.armies[this.armyCount].setup(maxSoldiers, veterans, type, cityId, side);
		this.armies[this.armyCount].X = col;
		this.armies[this.armyCount].Y = row;
		++this.armyCount;
		return armyId;
	}

	/**
	 * After four calls without change, the fifth moves animFrame through 0..6 and asks for a
	 * repaint; paint() uses the frame's parity to pulse the cursor.
	 */
	private void advanceAnimTick() {
		if (this.animTick < 3) {
			++this.animTick;
		} else {
			this.animTick = 0;
			this.redraw = true;
			if (this.animFrame < 6) {
				++this.animFrame;
			} else {
				this.animFrame = 0;
			}
		}
	}

	/**
	 * Item order must match the choice numbers 1..4 handled in handleGameMenu; the labels show the
	 * current battle and sound toggles.
	 */
	private void openMainMenu() {
		String[] items = { "回合结束", manualBattle ? "指挥战斗" : "自动战斗",
				MainCanvas.soundOn ? "关闭音效" : "开启音效", "任务描述" };
		this.popupMenu.setItems(items, true);
		this.state = STATE_GAME_MENU;
		this.redraw = true;
		this.pendingKey = 0;
	}

	/**
	 * Map-mode handler: the row and column keys move the cursor with wrap-around first, then the
	 * action and number keys are acted on. The delay checks at the start and end give the repeat
	 * timing described at inputDelay.
	 */
	private void handleInput() {
		this.advanceAnimTick();
		if (this.inputDelay > 0) {
			--this.inputDelay;
			return;
		}
		if (this.pendingKey == 0) {
			return;
		}
		this.cursorRow = this.moveRowCursor(this.cursorRow, this.tileGrid.length);
		this.cursorCol = this.moveColCursor(this.cursorCol,
				this.tileGrid[0].length);
		switch (this.pendingKey) {
		// Select keys: state 2 makes isBusy() report busy while the dialogs below may block. An
		// army under the cursor comes first, then a city, then a build attempt, and the main menu
		// opens only when none applies.
		case -10:
		case -7:
		case -5:
			this.redraw = true;
			this.state = 2;
			this.pendingKey = 0;

			if (this.selectedArmy != null) {
				// Armies of other nations, or with no moves left, only show their info.
				if (this.selectedArmy.side != 0
						|| this.selectedArmy.movesLeft == 0) {
					this.selectedArmy.showInfo();
					this.state = STATE_INPUT;
					break;
				}
				// An army busy on a building mission must be confirmed before it is pulled off the
				// job and can move again.
				if (this.selectedArmy.onMission) {
					int answer = this.showDialog("指挥确认", "该民工队伍正在建造"
							+ City.buildingNames[this.selectedArmy.mission]
							+ ",是否终止工作?", true, 1);
					if (answer != 1) {
						this.state = STATE_INPUT;
						break;
					}
					this.selectedArmy.cancelMission();
					if (this.selectedArmy.computeMoves(false)) {
						this.state = STATE_ARMY_MENU;
					} else {
						this.state = STATE_INPUT;
					}
					this.movingArmy = this.selectedArmy;
					break;
				}
				if (this.selectedArmy.computeMoves(false)) {
					this.state = STATE_ARMY_MENU;
				} else {
					this.selectedArmy.showInfo();
					this.state = STATE_INPUT;
				}
				this.movingArmy = this.selectedArmy;
				break;
			}
			// Opening a city: its owner picks the own-city or enemy-city panel. The list starts
			// with the fixed entry 8 and adds each unit kind the city can build, but only while a
			// free army slot exists. menuSel lands on the kind already in production.
			City city = this.getCity(getCityIdAt(this.cursorCol, this.cursorRow), false);
			if (city != null) {
				this.selectedCity = city;
				this.panelTab = 0;
				if (this.selectedCity.side == 0) {
					this.state = STATE_CITY_MENU;
				} else {
					this.state = STATE_ENEMY_CITY;
				}
				this.menuIds[0] = 8;
				this.menuCount = 1;
				this.menuSel = 0;
				this.scrollIndex = 0;
				this.eventIndex = 0;
				if (this.getArmy(-1, false) != null) {
					for (int i = 0; i < Squad.unitFlags.length; ++i) {
						if (this.selectedCity.canBuild(i)) {
							this.menuIds[this.menuCount] = i;
							if (this.selectedCity.buildKind == i) {
								this.menuSel = this.menuCount;
							}
							++this.menuCount;
						}
					}
				}

				break;
			}
			// tryBuild returns true whenever a laborer was found, even if the menu was then
			// cancelled, so the main menu opens only when no build was possible.
			if (!this.tryBuild(this.cursorCol, this.cursorRow)) {
				this.openMainMenu();
				break;
			}
			this.state = STATE_INPUT;
			break;
		// Key 1 cycles the player's cities, key 4 all cities, key 2 the player's armies and key 3
		// opens the game menu.
		case Canvas.KEY_NUM1:
			this.selectNextCity(true);
			this.pendingKey = 0;
			this.redraw = true;
			break;
		case Canvas.KEY_NUM2:
			this.selectNextArmy();
			this.pendingKey = 0;
			this.redraw = true;
			break;
		case Canvas.KEY_NUM3:
			this.openMainMenu();
			this.pendingKey = 0;
			break;
		case Canvas.KEY_NUM4:
			this.selectNextCity(false);
			this.pendingKey = 0;
			this.redraw = true;
			break;
		}
		// redraw is set by any cursor move, so the selection highlight and camera follow the
		// cursor.
		if (this.redraw) {
			this.selectedTile = this.selectTileAt(this.cursorCol, this.cursorRow);
			this.centerCamera(this.cursorCol, this.cursorRow);
		}
		if (this.inputDelay < 0) {
			this.inputDelay = 4;
		}
	}

	/**
	 * Needs a selected city owned by the player, a target cell that is neither a construction site
	 * (type 50) nor a special, and a type 3 army of that city that is free and still has moves.
	 * Buildings are listed when resources[6] covers actionCosts/5, so a cost of 500 needs 100. The
	 * method then blocks in waitForMenuChoice with state 7, so paint() shows the build menu.
	 */
	boolean tryBuild(int col, int row) {
		this.menuCount = 0;
		if (this.selectedCity == null) {
			return false;
		}
		if (this.selectedCity.side != 0) {
			return false;
		}
		int tileType = this.getTileType(col, row);
		if (tileType == 50 || City.getSpecialIndex(tileType) >= 0) {
			return false;
		}
		this.panelTab = City.getBuildingIndex(tileType);
		this.movingArmy = this.findIdleArmy(this.selectedCity.id);
		if (this.movingArmy == null) {
			return false;
		}
		for (int i = 0; i < City.buildingNames.length; ++i) {
			if (i != this.panelTab) {
				if (this.selectedCity.resources[6] >= City.actionCosts[i] / 5) {
					this.menuIds[this.menuCount] = i;
					++this.menuCount;
				}
			}
		}
		if (this.menuCount == 0) {
			this.showDialog("建造信息", "缺少足够的资金!", true, 0);
		} else {
			this.state = 7;
			// After a choice the laborer walks to the cell before the mission starts, and the
			// highlight is recomputed because the cell's contents changed.
			int choice = this.waitForMenuChoice();
			this.state = 2;
			if (choice >= 0) {
				this.movingArmy.walkTo(col, row, this.canvas);
				this.movingArmy.startMission(this.menuIds[choice],
						this.selectedCity);
				this.selectedTile = this.selectTileAt(this.cursorCol,
						this.cursorRow);
			}
		}
		return true;
	}

	/**
	 * Modal loop polling every 50 ms with the same repeat delay as update(). A confirm key returns
	 * the highlighted index, -7 returns -1, and a released key is cleared here because update() is
	 * not running.
	 */
	private int waitForMenuChoice() {
		this.menuSel = 0;
		this.redraw = true;
		while (true) {
			if (this.inputDelay > 0) {
				--this.inputDelay;
			} else if (this.pendingKey != 0) {
				this.menuSel = this.moveRowCursor(this.menuSel, this.menuCount);
				if (this.isConfirmKey()) {
					this.pendingKey = 0;
					return this.menuSel;
				}
				if (this.pendingKey == -7) {
					this.pendingKey = 0;
					return -1;
				}
				if (this.inputDelay < 0) {
					this.inputDelay = 4;
				}
			}
			if (this.redraw) {
				this.canvas.refreshScreen();
			}
			if (this.keyHeld != 0) {
				this.pendingKey = 0;
				this.keyHeld = 0;
			}
			this.canvas.pause(50);
		}
	}

	/**
	 * A city may be founded only while a city slot is free, on an unowned cell with terrain 0.
	 */
	private boolean canDeployAt(int col, int row) {
		City freeCity = this.getCity(-1, false);
		return freeCity != null && this.getTileOwner(col, row) == 0 && this.terrainAt(col, row) == 0;
	}

	/**
	 * Returns true when the army's turn is over. Removed armies and those with negative moves end
	 * at once with 0 moves. Without force, an army with moves left keeps its turn. Otherwise it
	 * tries, in order, to found a city, attack a target, and destroy an enemy building on its
	 * cell.
	 */
	boolean endMove(Squad army, boolean force) {
		if (army.cityId <= 0 || army.movesLeft < 0) {
			army.movesLeft = 0;
			return true;
		}
		if (!force && army.movesLeft > 0) {
			return false;
		}
		this.state = STATE_INPUT;
		army.computeMoves(true);
		if (this.buildCity(army)) {
			return true;
		}
		int answer = 0;
		// The question is always asked when there is a target, but the attack also goes ahead
		// after a refusal when manualBattle is set or the army is not the player's.
		if (army.target != null) {
			answer = this.showDialog("指挥", "指挥弓兵射击敌人吗?", true, 1);
			if (answer == 1 || manualBattle || army.side != 0) {
				if (army.tryAttackTarget(this.canvas)) {
					return true;
				}
			}
		}

		int col = army.X;
		int row = army.Y;
		City city = this.getCity(getTileOwner(army.X, army.Y), false);
		if (city == null) {
			return true;
		}
		int building = City.getBuildingIndex(getTileType(army.X, army.Y));
		if (building < 0) {
			return true;
		}
		// Buildings can only be razed on cells owned by a city whose side is at war (status 1)
		// with the army's side.
		if (this.getRelation(army.side, city.side, 1) != 1) {
			return true;
		}
		boolean destroy = manualBattle || army.side != 0;
		if (!destroy) {
			answer = this.showDialog("指挥确认", "此处有敌人的建筑，指挥军队破坏他们吗?", true, 1);
			destroy = answer == 1;
		}
		if (destroy) {
			// Type 0 removes the building but keeps the owner byte; the count never drops below 0,
			// and razing uses up the army's remaining moves.
			this.setTileType(col, row, 0);
			if (city.buildingCounts[building] > 0) {
				city.buildingCounts[building]--;
			}
			army.movesLeft = 0;
		}
		return true;
	}

	/**
	 * Only a type 4 army on a deployable cell can found a city, and only after the player
	 * confirms. The new slot is allocated, named by id, scanned and written into the grid, and the
	 * army becomes a worker of that city.
	 */
	private boolean buildCity(Squad army) {
		int col = army.X;
		int row = army.Y;
		if (army.type == 4 && this.canDeployAt(col, row)) {
			int answer = this
					.showDialog("建造城市", "此地看来非常适合建造新的城镇，确认吗?",
							true, 1);
			if (answer == 1) {
				City city = this.getCity(-1, true);
				city.initCity(this.cityNames[city.id - 1], col, row,
						1 - this.cities[army.cityId - 1].tier, 1, army.side);
				city.scanResources();
				this.setCityTile(col, row, city.id);
				army.convertToLaborer(city.id);
				return true;
			}
		}
		return false;
	}

	/**
	 * Direction keys go to moveInDirection as directions 2, 0, 1 and 3; a refused move forces the
	 * turn to end, as does any other key except 5. Key 5 shows info and leaves the key pending.
	 * When endMove finishes the turn, the cursor follows the army to where it stopped.
	 */
	private void handleArmyMenu() {
		this.updateArmies();
		if (this.inputDelay > 0) {
			--this.inputDelay;
			return;
		}
		if (this.pendingKey == 0) {
			return;
		}
		boolean force = false;
		switch (this.pendingKey) {
		case -4:
			force = !this.movingArmy.moveInDirection(2, this.canvas);
			break;
		case -3:
			force = !this.movingArmy.moveInDirection(0, this.canvas);
			break;
		case -2:
			force = !this.movingArmy.moveInDirection(1, this.canvas);
			break;
		case -1:
			force = !this.movingArmy.moveInDirection(3, this.canvas);
			break;
		case Canvas.KEY_NUM5:
			this.selectedArmy.showInfo();
			this.redraw = true;
			return;
		default:
			force = true;
			this.pendingKey = 0;
			break;
		}
		this.pendingKey = 0;
		this.redraw = true;
		this.movingArmy.computeMoves(false);
		if (this.endMove(this.movingArmy, force)) {
			this.state = STATE_INPUT;
			this.cursorCol = this.movingArmy.X;
			this.cursorRow = this.movingArmy.Y;
			this.selectedTile = this.selectTileAt(this.cursorCol,
					this.cursorRow);
		}
		if (this.inputDelay < 0) {
			this.inputDelay = 4;
		}
	}

	/**
	 * Returns 0 while the dialog stays open. The three close keys return 1, or 2 for -7 when the
	 * dialog has two buttons. The up and down keys scroll only while lines remain hidden: with
	 * panelHeight 100, lineHeight 14 and buttonMode 0, (100 - 22) / 14 gives 5 visible lines.
	 */
	private int handleDialogKeys() {
		int lineHeight = this.font.getHeight() + 2;
		int visibleLines = (panelHeight - (this.buttonMode == 0 ? lineHeight + 8
				: lineHeight * 2)) / lineHeight;
		if (this.inputDelay > 0) {
			--this.inputDelay;
			return 0;
		}
		if (this.pendingKey == 0) {
			return 0;
		}
		switch (this.pendingKey) {
		case -7:
		case -6:
		case -5:
			// Zeroing lineCount is what closes the dialog for both update() and paint().
			this.lineCount = 0;
			this.redraw = true;
			int result = this.pendingKey == -7 ? 2 : 1;
			this.pendingKey = 0;
			return this.buttonMode == 0 ? 1 : result;
		case -1:
			if (this.scrollIndex > 0) {
				--this.scrollIndex;
				this.redraw = true;
			}
			break;
		case -2:
			if (this.scrollIndex + visibleLines < this.lineCount) {
				++this.scrollIndex;
				this.redraw = true;
			}
			break;
		}
		if (this.inputDelay < 0) {
			this.inputDelay = 4;
		}
		return 0;
	}

	/**
	 * Any army whose animation advanced requests a repaint.
	 */
	private void updateArmies() {
		for (int i = 0; i < this.armyCount; ++i) {
			if (this.armies[i].tickAnimation()) {
				this.redraw = true;
			}
		}
	}

	/**
	 * Left and right switch tabs. A tab change, which sets redraw, resets scrollIndex, and on the
	 * city list it starts on the current city. -7 on the production or city-list tab returns to
	 * the map; the tab handler still runs afterwards with the key cleared.
	 */
	private void handleCityMenu() {
		if (this.inputDelay > 0) {
			--this.inputDelay;
			return;
		}
		if (this.pendingKey == 0) {
			return;
		}
		int tabCount = this.tabNames.length;
		this.panelTab = this.moveColCursor(this.panelTab, tabCount);
		if (this.redraw) {
			if (this.panelTab == 2) {
				this.scrollIndex = this.selectedCity.id - 1;
			} else {
				this.scrollIndex = 0;
			}
		} else if (this.pendingKey == -7
				&& (this.panelTab == 2 || this.panelTab == 0)) {
			this.state = STATE_INPUT;
			this.selectedTile = this.selectTileAt(this.cursorCol,
					this.cursorRow);
			this.pendingKey = 0;
		}
		switch (this.panelTab) {
		case 0:
			this.handleRecruit();
			break;
		case 1:
			this.handleTrade();
			break;
		case 2:
			this.handleCityList();
			break;
		case 3:
			this.handleDiplomacyTab();
			break;
		}
		if (this.inputDelay < 0) {
			this.inputDelay = 4;
		}
	}

	/**
	 * Action codes follow the order of eventNames: gift, alliance, extortion, break alliance, war,
	 * truce.
	 */
	private void performDiplomacy(int actor, int target, int action) {
		switch (action) {
		case 0:
			doGift(actor, target);
			break;
		case 1:
			doAlliance(actor, target);
			break;
		case 2:
			doExtort(actor, target);
			break;
		case 3:
			doBreakAlliance(actor, target);
			break;
		case 4:
			doDeclareWar(actor, target);
			break;
		case 5:
			doTruce(actor, target);
			break;
		}
	}
	/**
	 * When the player is the target, the player decides through a two-button dialog. Otherwise a
	 * roll below the actor's strength must beat two thirds of the target's: with strengths 300 and
	 * 240, rolls 161..299 succeed, about 46%.
	 */
	private boolean canMakeTruce(int actor, int target) {
		if (target == 0) {
			String[] args = { nationNames[actor] };
			int answer = this.showDialog("外交信息", formatMessage(
					messageTemplates[5], args), true, 2);
			return answer == 1;
		}
		int actorStrength = this.sumStrength(actor);
		int targetStrength = this.sumStrength(target);
		int roll = this.randomInt(actorStrength);
		return roll > targetStrength * 2 / 3;
	}

	/**
	 * Only a declaration against the player is reported; it always returns true.
	 */
	private boolean announceWar(int actor, int target) {
		if (target == 0) {
			String[] args = { nationNames[actor] };
			this.showDialog("外交信息",
					formatMessage(messageTemplates[4], args), true, 0);
			return true;
		}
		return true;
	}

	/**
	 * When the target is not the player, the actor must outweigh the target by a random margin
	 * that grows as the target's friendship toward the actor falls. With friendship 60 and target
	 * strength 200, the margin is 0..98, so an actor of 250 wins when it falls below 50.
	 */
	private boolean canExtort(int actor, int target) {
		if (target == 0) {
			String[] args = { nationNames[actor] };
			int answer = this.showDialog("外交信息", formatMessage(
					messageTemplates[2], args), true, 2);
			return answer == 1;
		}
		int friendship = this.getRelation(target, actor, 0);
		int actorStrength = this.sumStrength(actor);
		int targetStrength = this.sumStrength(target);
		return actorStrength > targetStrength + this.randomInt(110 - friendship) * targetStrength / 100;
	}

	/**
	 * Friendship is the roll's bound, so it must exceed 95 to pass the first test at all; at 100,
	 * only rolls 95..99 (5%) go on to the strength test.
	 */
	private boolean canAlly(int actor, int target) {
		if (target == 0) {
			String[] args = { nationNames[actor] };
			int answer = this.showDialog("外交信息", formatMessage(
					messageTemplates[1], args), true, 2);
			return answer == 1;
		}
		int roll = this.randomInt(this.getRelation(target, actor, 0));
		if (roll < 95) {
			return false;
		}
		int actorStrength = this.sumStrength(actor);
		int targetStrength = this.sumStrength(target);
		return actorStrength > targetStrength + this.randomInt(targetStrength);
	}

	/**
	 * With the target's friendship at 50, the roll covers 0..99 and values above 40 succeed, 59
	 * chances in 100.
	 */
	private boolean canGift(int actor, int target) {
		if (target == 0) {
			String[] args = { nationNames[actor] };
			int answer = this.showDialog("外交信息", formatMessage(
					messageTemplates[0], args), true, 2);
			return answer == 1;
		}
		return this.randomInt(this.getRelation(target, actor, 0) + 50) > 40;
	}

	/**
	 * The player pays from the selected city and a computer nation from its first live city; the
	 * receiver's first live city gets the amount. A side without a city neither pays nor receives.
	 */
	private void applyCost(int payer, int receiver, int amount) {
		City city;
		if (payer == 0 && this.selectedCity != null) {
			city = this.selectedCity;
			city.resources[6] -= amount;
		} else {
			city = this.findCityByOwner(payer);
			if (city != null) {
				city.resources[6] -= amount;
			}
		}
		city = this.findCityByOwner(receiver);
		if (city != null) {
			city.resources[6] += amount;
		}
	}

	/**
	 * Changes only relations[from][to] and clamps friendship to 0..100, so the other direction is
	 * untouched.
	 */
	private void shiftRelation(int from, int to, int delta) {
		int value = this.getRelation(from, to, 0) + delta;
		if (value < 0) {
			value = 0;
		} else if (value > 100) {
			value = 100;
		}
		this.setRelation(from, to, 0, value);
	}

	/**
	 * A success raises the target's friendship toward the actor by 3 and moves 100 from payer to
	 * receiver; a failure lowers the actor's friendship toward the target by 4. Only the player's
	 * own envoy reports the result.
	 */
	private void doGift(int actor, int target) {
		boolean success = this.canGift(actor, target);
		if (success) {
			this.shiftRelation(target, actor, 3);
			this.applyCost(actor, target, 100);
		} else {
			this.shiftRelation(actor, target, -4);
		}
		if (actor == 0) {
			String[] args = { nationNames[target], eventNames[0] };
			this.showDialog("外交信息",
					formatMessage(envoyMessages[success ? 0 : 1], args), true,
					0);
		}
	}

	/**
	 * A success sets friendship 100 and alliance status 2 in both directions, then spreads +5
	 * through third nations.
	 */
	private void doAlliance(int actor, int target) {
		boolean success = this.canAlly(actor, target);
		if (success) {
			this.setRelation(actor, target, 0, 100);
			this.setRelation(target, actor, 0, 100);
			this.setRelation(actor, target, 1, 2);
			this.setRelation(target, actor, 1, 2);
			this.spreadRelation(actor, target, 5);
		} else {
			this.shiftRelation(actor, target, -2);
		}
		if (actor == 0) {
			String[] args = { nationNames[target], eventNames[1] };
			this.showDialog("外交信息",
					formatMessage(envoyMessages[success ? 0 : 1], args), true,
					0);
		}
	}

	/**
	 * A success moves 100 from the target to the actor and cools the target by 3; a failure costs
	 * 5 points on the actor's side and 2 on the target's.
	 */
	private void doExtort(int actor, int target) {
		boolean success = this.canExtort(actor, target);
		if (success) {
			this.applyCost(target, actor, 100);
			this.shiftRelation(target, actor, -3);
			this.spreadRelation(actor, target, -1);
		} else {
			this.shiftRelation(actor, target, -5);
			this.shiftRelation(target, actor, -2);
		}
		if (actor == 0) {
			String[] args = { nationNames[target], eventNames[2] };
			this.showDialog("外交信息",
					formatMessage(envoyMessages[success ? 0 : 1], args), true,
					0);
		}
	}

	/**
	 * Status returns to 0 in both directions, the target's friendship toward the actor falls by
	 * 20, and third parties react with -10.
	 */
	private void doBreakAlliance(int actor, int target) {
		if (target == 0) {
			String[] args = { nationNames[actor] };
			this.showDialog("外交信息", formatMessage(messageTemplates[3], args),
							true, 0);

		}
		this.setRelation(actor, target, 1, 0);
		this.setRelation(target, actor, 1, 0);
		this.shiftRelation(target, actor, -20);
		this.spreadRelation(actor, target, -10);
	}

	/**
	 * For each third nation, the actor's friendship toward it moves by delta depending on that
	 * nation's stance toward the target: -delta if at war with it, +delta if allied, otherwise
	 * +delta above 95 friendship and -delta below 15. With delta -20, an ally of the target drops
	 * 20 in the actor's eyes.
	 */
	private void spreadRelation(int actor, int target, int delta) {

		for (int other = 0; other < this.relations.length; ++other) {
			if (other != actor && other != target) {
				int friendship = this.getRelation(other, target, 0);
				int status = this.getRelation(other, target, 1);
				if (status == 1) {
					this.shiftRelation(actor, other, -delta);
				} else if (status == 2) {
					this.shiftRelation(actor, other, delta);
				} else if (friendship > 95) {
					this.shiftRelation(actor, other, delta);
				} else if (friendship < 15) {
					this.shiftRelation(actor, other, -delta);
				}
			}
		}
	}

	/**
	 * War is set both ways, the target's friendship toward the actor falls by 50, and each ally of
	 * either side joins against the other. The check is a single pass, so allies of those allies
	 * are not drawn in.
	 */
	private void doDeclareWar(int actor, int target) {
		this.announceWar(actor, target);
		this.setRelation(actor, target, 1, 1);
		this.setRelation(target, actor, 1, 1);
		this.shiftRelation(target, actor, -50);
		this.spreadRelation(actor, target, -20);
		for (int other = 0; other < this.relations.length; ++other) {
			if (other != actor && other != target) {
				if (this.getRelation(other, actor, 1) == 2) {
					this.announceWar(other, target);
					this.setRelation(target, other, 1, 1);
					this.setRelation(other, target, 1, 1);
				}
				if (this.getRelation(other, target, 1) == 2) {
					this.announceWar(other, actor);
					this.setRelation(actor, other, 1, 1);
					this.setRelation(other, actor, 1, 1);
				}
			}
		}
		if (actor == 0) {
			this.showDialog("战争", "我们对" + nationNames[target] + "宣战了！", true, 0);
		}
	}

	/**
	 * A success ends the war both ways and warms the actor by 10 and the target by 5; a failure
	 * cools the actor by 5.
	 */
	private void doTruce(int actor, int target) {
		boolean success = this.canMakeTruce(actor, target);
		if (success) {
			this.setRelation(actor, target, 1, 0);
			this.setRelation(target, actor, 1, 0);
			this.shiftRelation(actor, target, 10);
			this.shiftRelation(target, actor, 5);
			this.spreadRelation(actor, target, 2);
		} else {
			this.shiftRelation(actor, target, -5);
		}
		if (actor == 0) {
			String[] args = { nationNames[target], eventNames[5] };
			this.showDialog("外交信息",
					formatMessage(envoyMessages[success ? 0 : 1], args), true,
					0);
		}
	}

	/**
	 * Returns the first nation it is at war with, or else the one it likes least, the earliest on
	 * ties. -1 comes back only when no other nation exists.
	 */
	int findWeakestNeighbor(int nation) {
		int lowest = 100;
		int result = -1;
		for (int other = 0; other < this.relations.length; ++other) {
			if (other != nation) {
				if (this.getRelation(nation, other, 1) == 1) {
					return other;
				}
				int friendship = this.getRelation(nation, other, 0);
				if (result < 0 || lowest > friendship) {
					result = other;
					lowest = friendship;
				}
			}
		}
		return result;
	}

	/**
	 * The target starts at the army's own cell. When not at war with the chosen enemy, the army
	 * moves only on a 1-in-10 roll or when it stands on a city cell. The target is the nearest
	 * enemy army, then any enemy city that is strictly closer, by Manhattan distance.
	 */
	boolean findRallyPoint(Squad army, int[] target) {

		target[0] = army.X;
		target[1] = army.Y;
		int enemy = this.findWeakestNeighbor(army.side);
		if (this.getRelation(army.side, enemy, 1) != 1) {
			if (this.randomInt(10) != 2 && this.getCityIdAt(army.X, army.Y) == 0) {
				return false;
			}
		}
		int bestDistance = -1;
		for (int i = 0; i < this.armyCount; ++i) {
			if (this.armies[i].cityId > 0 && this.armies[i].side == enemy
					&& this.armies[i] != army) {
				int distance = Math.abs(this.armies[i].X - army.X)
						+ Math.abs(this.armies[i].Y - army.Y);
				if (bestDistance < 0 || bestDistance > distance) {
					target[0] = this.armies[i].X;
					target[1] = this.armies[i].Y;
					bestDistance = distance;
				}
			}
		}
		for (int i = 0; i < this.cityCount; ++i) {
			if (this.cities[i].typeId > 0 && this.cities[i].side == enemy) {
				int distance = Math.abs(this.cities[i].posX - army.X)
						+ Math.abs(this.cities[i].posY - army.Y);
				if (bestDistance < 0 || bestDistance > distance) {
					target[0] = this.cities[i].posX;
					target[1] = this.cities[i].posY;
					bestDistance = distance;
				}
			}
		}
		return true;
	}

	/**
	 * poll() returns 0 while nothing has been chosen; closing the menu returns to the map, and
	 * choice 1 asks runAiTurn to end the turn on the next update.
	 */
	private void handleGameMenu() {
		int choice = this.popupMenu.poll();
		if (choice != 0) {
			this.redraw = true;
		}
		if (!this.popupMenu.visible) {
			this.state = STATE_INPUT;
		}
		switch (choice) {
		case 1:
			this.state = STATE_ENDTURN_CONFIRM;
			break;
		case 2:
			manualBattle = !manualBattle;
			break;
		case 3:
			MainCanvas.soundOn = !MainCanvas.soundOn;
			break;
		case 4:
			this.showDialog(this.stageNames[this.stage], this.missionTexts[0],
					false, 0);
			this.wrapText(this.missionTexts[1], MSG_WARNING);
			break;
		}
	}

	/**
	 * A negative choice that closes the menu ends the game, handing control back to the caller;
	 * choice n starts stage n-1.
	 */
	private void handleStageChoice() {
		int choice = this.popupMenu.poll();
		if (choice == 0) {
			return;
		}
		if (choice < 0) {
			this.redraw = true;
			if (!this.popupMenu.visible) {
				this.gameOver = true;

			}
			return;
		}
		this.stage = choice - 1;
		this.resetStage();
	}

	/**
	 * One frame. An open dialog takes every key; otherwise game over returns true once, or the
	 * state's handler runs. A released key is cleared only after it has been handled once
	 * (inputDelay no longer -1), so a short tap is never lost.
	 */
	boolean update(MainCanvas screen) {
		if (this.lineCount > 0) {
			this.handleDialogKeys();
		} else {
			if (this.gameOver) {
				this.objectsImage = null;
				return true;
			}
			switch (this.state) {
			// A new stage's first frame scans every live city once before input is accepted.
			case STATE_TURN_INIT:
				for (int i = 0; i < this.cityCount; ++i) {
					this.cities[i].scanResources();
				}
				this.state = STATE_INPUT;
				break;
			case STATE_INPUT:
				this.updateArmies();
				this.handleInput();
				break;
			case STATE_ARMY_MENU:
				this.handleArmyMenu();
				break;
			case STATE_CITY_MENU:
			case STATE_ENEMY_CITY:
				this.handleCityMenu();
				break;
			case STATE_DIPLOMACY:
				this.performDiplomacy(0, this.scrollIndex + 1, this.eventIndex);
				this.state = STATE_INPUT;
				this.selectedTile = this.selectTileAt(this.cursorCol,
						this.cursorRow);
				break;
			case STATE_GAME_MENU:
				this.updateArmies();
				this.handleGameMenu();
				break;
			case STATE_ENDTURN_CONFIRM:
				screen.saveSettings();
				this.runAiTurn();
				break;
			case STATE_SELECT_STAGE:
				this.handleStageChoice();
				break;
			}

		}
		if (this.redraw) {
			screen.refreshScreen();
		}
		if (this.keyHeld != 0 && this.inputDelay >= 0) {

			this.pendingKey = 0;
			this.keyHeld = 0;
		}
		return false;
	}

	/**
	 * The panel is centred with a shadow offset by (2, 3). With lineHeight 14 the title bands are
	 * 16, 14, ..., 4 pixels tall, one for each of the 7 colours. Body lines are drawn from
	 * scrollIndex until the footer would cross the bottom edge. The scroll arrow is sprite 42 at
	 * the top, 43 in the middle and 44 at the end.
	 */
	private void drawDialog(Graphics g) {
		int lineHeight = this.font.getHeight() + 2;
		g.setColor(20223);
		int top = MainCanvas.screenHeight - panelHeight >> 1;
		int bandHeight = lineHeight + 2;
		int left = MainCanvas.screenWidth - panelWidth >> 1;
		int panelLeft = left;
		g.setColor(4144959);
		MainCanvas.drawFramedRect(g, left + 2, top + 3, panelWidth,
				panelHeight, 2130706432, 0);
		for (int bandY = top, i = 0; i < PANEL_COLORS.length; ++i) {

			g.setColor(PANEL_COLORS[i]);
			g.fillRect(left, bandY, panelWidth, bandHeight);

			++bandY;
			bandHeight -= 2;
			if (bandHeight <= 0) {
				break;
			}
		}
		MainCanvas.drawShadowedText(this.title, left + 4, top + 2, g, 0,
				16777215);
		g.setColor(16644325);
		int y = top + (lineHeight + 2);
		g.fillRect(left, y, panelWidth, panelHeight - lineHeight - 2);

		g.setColor(0);
		g.drawRect(left, top, panelWidth - 1, panelHeight - 1);
		y += 2;
		int footerHeight = this.buttonMode == 0
				? lineHeight
				: lineHeight * 2;

		int visibleLines = this.buttonMode == 0
				? (panelHeight - (lineHeight + 8)) / lineHeight
				: (panelHeight - lineHeight * 2) / lineHeight;
		for (int i = this.scrollIndex; i < this.lineCount; ++i) {
			MainCanvas.drawShadowedText(this.lines[i], left + 4, y, g,
					this.lineColors[i], 0);

			y += lineHeight;
			if (y + footerHeight > panelHeight + top - 6) {
				break;
			}
		}
		int bottom = top + panelHeight - 2;
		int centerX = left + (panelWidth >> 1);
		if (visibleLines < this.lineCount) {
			int arrow = 42;

			if (this.scrollIndex > 0) {
				if (this.scrollIndex + visibleLines < this.lineCount) {
					arrow = 43;
				} else {
					arrow = 44;
				}
			}

			this.drawSprite(g, centerX, bottom, arrow, null, false);
		}
		if (this.buttonMode == 0) {
			this.drawSprite(g, left + panelWidth - 2, bottom, 41, null, false);
		} else {
			// Both buttons take the width of the first confirm label, so the other labels must fit
			// in it.
			int buttonWidth = this.font.stringWidth(confirmLabels[0]) + 6;
			int buttonX = panelLeft + 6;
			int buttonY = top + panelHeight - lineHeight - 6;
			g.setColor(0);
			g.drawRect(buttonX, buttonY, buttonWidth, lineHeight + 2);
			g.drawString(confirmLabels[this.buttonMode - 1], buttonX + 3,
					buttonY + 2, Graphics.LEFT | Graphics.TOP);
			buttonX = panelLeft + panelWidth - 6 - buttonWidth;
			g.drawRect(buttonX, buttonY, buttonWidth, lineHeight + 2);
			g.drawString(cancelLabels[this.buttonMode - 1], buttonX + 3,
					buttonY + 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Checks specials first, then buildings, then plain objects. Detailed text for a special adds
	 * its yield and every unit kind whose unitFlags has the special's bit set, or a medical note
	 * for special 3. Buildings list each {resource, amount} effect pair, with a plus sign before
	 * gains.
	 */
	String describeTile(int tileType, boolean detailed) {
		String text = "";
		int special = City.getSpecialIndex(tileType);
		if (special >= 0) {
			text = City.specialNames[special];
			if (detailed) {
				String detail = text + "(+" + City.specialYields[special] + "金";
				if (special == 3) {
					text = detail + ",医疗)";
				} else {
					for (int i = 0; i < Squad.unitFlags.length; ++i) {
						if ((Squad.unitFlags[i] >> special & 1) != 0) {
							detail = detail + "," + Squad.unitNames[i];
						}
					}
					text = detail + ")";
				}
			}
		} else {
			int building = City.getBuildingIndex(tileType);
			if (building >= 0) {
				text = City.buildingNames[building];
				if (detailed) {
					String detail = text + "(";
					int[] bonuses = City.buildingEffects[building];
					for (int i = 0; i < bonuses.length; i += 2) {
						if (i != 0) {
							detail = detail + ',';
						}
						if (bonuses[i + 1] > 0) {
							detail = detail + "+";
						}
						detail = detail + bonuses[i + 1]
								+ City.resourceNames[bonuses[i]];
					}
					text = detail + ")";
				}
			} else {
				switch (tileType) {
				case 1:
				case 2:
					text = "树木";
					break;
				case 3:
					text = "巨石";
					break;
				case 4:
					text = "山丘";
					break;
				case 5:
					text = "树桩";
					break;
				case 50:
					text = "工地";
					break;
				}
			}
		}
		return text;
	}

	/**
	 * Shows the moves left in the army menu, else the city under the cursor, else an army, else
	 * the object or terrain. Troops print in the largest unit: 25000 as 2 followed by the
	 * ten-thousand unit and 3500 as 3 followed by the thousand unit.
	 */
	private void drawStatusBar(Graphics g) {
		int barHeight = this.font.getHeight() + 6;
		int barTop = MainCanvas.screenHeight - barHeight;
		drawBox(g, 0, barTop, MainCanvas.screenWidth, barHeight, true);
		String text = "";
		City city = this.getCity(this.getCityIdAt(this.cursorCol,
				this.cursorRow), false);
		if (this.state == STATE_ARMY_MENU && this.movingArmy != null) {
			int moves = this.movingArmy.movesLeft;
			if (moves < 0) {
				moves = 0;
			}
			text = "机动:" + moves;
		} else if (city != null) {
			text = city.cityName + "(" + nationNames[city.side] + ")"
					+ city.resources[2] / 10000 + "万人";
		} else {
			Squad army = this.getArmy(this.getArmyIdAt(this.cursorCol,
					this.cursorRow), false);
			if (army != null) {
				text = Squad.unitNames[army.type] + "("
						+ this.getCity(army.cityId, false).cityName + ")";
				if (army.onMission) {
					text = text
							+ (City.buildingNames[army.mission] + "("
									+ army.turnsNeeded(army.missionWork) + ")");
				} else if (army.troops >= 10000) {
					text = text + (army.troops / 10000 + "万人");
				} else if (army.troops >= 1000) {
					text = text + (army.troops / 1000 + "千人");
				} else {
					text = text + (army.troops + "人");
				}
			} else {
				int tileType = this.getTileType(this.cursorCol, this.cursorRow);
				if (tileType != 0) {
					text = this.describeTile(tileType, true);
				} else {
					text = this.terrainAt(this.cursorCol, this.cursorRow) == 0
							? "平地"
							: "湖泊";
				}
			}
		}
		MainCanvas.drawShadowedText(text, 6, barTop + 3, g, 0xFFFFAF,
				0x1F1F1F);
	}

	/**
	 * The list shows five rows starting at menuSel-4, so with menuSel 6 rows 2..6 are visible. The
	 * preview is the building's sprite at getBuildingTile-1 or placeholder 49, and the price is
	 * cost/5 as in tryBuild.
	 */
	private void drawBuildMenu(Graphics g) {
		int lineHeight = this.font.getHeight() + 2;
		int width = MainCanvas.screenWidth - 8;
		if (width > 160) {
			width = 160;
		}
		int height = lineHeight * 7 + 6;
		int left = MainCanvas.screenWidth - width >> 1;
		int top = (this.viewBottom - height + this.viewTop) / 2;
		int listWidth = this.font.stringWidth(City.buildingNames[0]) + 4;
		int panelTop = top;
		int panelLeft = left;
		MainCanvas.drawFramedRect(g, left + 1, top + 2, width, height,
				2130706432, 0);
		drawBox(g, left, top, width, height, true);
		drawBox(g, left + 3, top + 3, listWidth + 2, height - 4 - lineHeight * 2, false);
		int first = this.menuSel - 4;
		if (first < 0) {
			first = 0;
		}
		int y = top + 4;
		for (int i = first; i < first + 5 && i < this.menuCount; ++i) {
			if (i == this.menuSel) {
				g.setColor(16766976);
				g.fillRect(left + 4, y, listWidth, lineHeight);
			}
			MainCanvas.drawShadowedText(City.buildingNames[this.menuIds[i]],
					left + 5, y, g, 16777215, 0);
			y += lineHeight;
		}
		int infoX = left + (listWidth + 8);
		int building = this.menuIds[this.menuSel];
		int slot = this.selectedCity.getBuildingTile(this.menuIds[this.menuSel]);
		if (slot > 0) {
			this.drawSprite(g, infoX + 36, top + 16, slot - 1, null, false);
		} else {
			this.drawSprite(g, infoX + 36, top + 16, 49, null, false);
		}
		top += 26;
		int cost = City.actionCosts[building];
		MainCanvas.drawShadowedText("造价:" + cost / 5 + "金", infoX, top, g,
				15133695, 1052688);
		int textY = top + lineHeight;
		MainCanvas.drawShadowedText(
				"时间:" + this.movingArmy.turnsNeeded(cost) + "回合", infoX, textY,
				g, 15133695, 1052688);
		textY += lineHeight;
		if (slot > 0) {
			for (int i = 0; i < City.buildingEffects[building].length; i += 2) {
				int amount = City.buildingEffects[building][i + 1];
				int resource = City.buildingEffects[building][i];
				if (amount > 0) {
					MainCanvas.drawShadowedText("效果:+" + amount
							+ City.resourceNames[resource], infoX, textY, g,
							15133695, 1052688);
				} else {
					MainCanvas.drawShadowedText("维护:" + Math.abs(amount)
							+ City.resourceNames[resource], infoX, textY, g,
							15133695, 1052688);
				}
				textY += lineHeight;
			}
		} else {
			MainCanvas.drawShadowedText("搜索新特产", infoX, textY, g,
					15133695, 1052688);
		}
		int buttonWidth = this.font.stringWidth(confirmLabels[2]) + 10;
		lineHeight += 3;
		int buttonY = panelTop + height - lineHeight - 3;
		int buttonX = panelLeft + 12;
		drawBox(g, buttonX, buttonY, buttonWidth, lineHeight, true);
		MainCanvas.drawShadowedText(confirmLabels[2], buttonX + 6, buttonY + 2, g,
				16777200, 1052688);
		buttonX = panelLeft + width - 12 - buttonWidth;
		drawBox(g, buttonX, buttonY, buttonWidth, lineHeight, true);
		MainCanvas.drawShadowedText(cancelLabels[2], buttonX + 6, buttonY + 2, g,
				16777200, 1052688);
	}

	/**
	 * Draws a five-segment outline; an inactive tab sits 2 pixels lower and dimmer. The returned
	 * width is what drawTabs advances by.
	 */
	private int drawTabButton(Graphics g, int x, int y, String label,
			Font tabFont, boolean active) {
		int width = tabFont.stringWidth(label) + 4;
		int height = tabFont.getHeight() + 2;
		if (!active) {
			y += 2;
			height -= 2;
		}
		int[] xs = { x, x, x + 2, x + width - 2, x + width,
				x + width };
		int[] ys = { y + height, y + 2, y, y, y + 2,
				y + height };
		g.setColor(active ? 0xFF0000 : 0x7F0000);
		for (int i = 0; i < xs.length - 1; ++i) {
			g.drawLine(xs[i], ys[i], xs[i + 1],
					ys[i + 1]);
		}
		g.setColor(active ? 0xFFFFFF : 0x7F7F7F);
		g.drawString(label, x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
		return width;
	}

	/**
	 * Inactive tabs are drawn first and the active one last so it sits on top. The baseline runs
	 * left and right of the active tab, leaving a gap that joins it to the panel.
	 */
	private void drawTabs(Graphics g) {
		Font tabFont = this.font;
		int tabHeight = tabFont.getHeight() + 2;
		g.setColor(0xFF0000);
		g.drawLine(0, tabHeight, 0, MainCanvas.screenHeight - 1);
		g.drawLine(0, MainCanvas.screenHeight - 1,
				MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
		g.drawLine(MainCanvas.screenWidth - 1, tabHeight,
				MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
		int x = 0;
		int activeX = 0;
		int tabCount = this.tabNames.length;
		for (int i = 0; i < tabCount; ++i) {
			if (i == this.panelTab) {
				activeX = x;
				x += tabFont.stringWidth(this.tabNames[i]) + 4;
			} else {
				x += this.drawTabButton(g, x, 0, this.tabNames[i],
						tabFont, false);
			}
		}
		g.setColor(0xFF0000);
		if (activeX > 0) {
			g.drawLine(0, tabHeight, activeX, tabHeight);
		}
		int activeEnd = activeX
				+ this.drawTabButton(g, activeX, 0, this.tabNames[this.panelTab],
						tabFont, true);
		g.setColor(0xFF0000);
		g.drawLine(activeEnd, tabHeight, MainCanvas.screenWidth, tabHeight);
	}

	/**
	 * -2 moves forward and -1 back, wrapping at the ends (with count 3, 2 goes on to 0); any move
	 * sets redraw, which the callers treat as a change.
	 */
	private int moveRowCursor(int value, int count) {
		switch (this.pendingKey) {
		case -2:
			if (value + 1 < count) {
				value++;
			} else {
				value = 0;
			}
			this.redraw = true;
			break;
		case -1:
			if (value > 0) {
				value--;
			} else {
				value = count - 1;
			}
			this.redraw = true;
			break;
		}
		return value;
	}

	/**
	 * Same as moveRowCursor for the column keys -4 (forward) and -3 (back).
	 */
	private int moveColCursor(int value, int count) {
		switch (this.pendingKey) {
		case -4:
			if (value + 1 < count) {
				value++;
			} else {
				value = 0;
			}
			this.redraw = true;
			break;
		case -3:
			if (value > 0) {
				value--;
			} else {
				value = count - 1;
			}
			this.redraw = true;
			break;
		}
		return value;
	}

	/**
	 * Consumes the key when it is a confirm key; -7 is deliberately not one, so callers can treat
	 * it as cancel.
	 */
	private boolean isConfirmKey() {
		switch (this.pendingKey) {
		case -10:
		case -6:
		case -5:
			this.pendingKey = 0;
			return true;
		default:
			return false;
		}
	}

	/**
	 * Only in the player's own city does moving the highlight change the kind in production.
	 * Confirm buys the remaining work at 5 per point: with Squad.unitStats[kind][4] = 40 and
	 * progress 10, the price is 150. A purchase keeps the panel open; otherwise confirm returns to
	 * the map.
	 */
	private void handleRecruit() {
		if (this.state == STATE_CITY_MENU) {
			this.menuSel = this.moveRowCursor(this.menuSel, this.menuCount);
			this.selectedCity.buildKind = this.menuIds[this.menuSel];
		}
		if (this.isConfirmKey()) {
			int kind = this.selectedCity.buildKind;
			if (kind != Squad.unitNames.length && this.selectedCity.side == 0) {
				int price = (Squad.unitStats[kind][4] - this.selectedCity.buildProgress) * 5;
				if (price <= this.selectedCity.resources[6] && price > 0) {
					this.selectedCity.buildProgress = Squad.unitStats[kind][4];
					this.selectedCity.resources[6] -= price;
					this.redraw = true;
					return;
				}
			}
			this.state = STATE_INPUT;
			this.selectedTile = this.selectTileAt(this.cursorCol,
					this.cursorRow);
		}
	}

	private void adjustPrices(int delta) {
		this.prices += delta;
		if (this.prices < 1) {
			this.prices = 1;
		}
		if (this.prices > 50) {
			this.prices = 50;
		}
	}

	/**
	 * Confirm sells 100 of resources[3] for 95% of the price, rounded down (23 at price 25), then
	 * lowers the price by 1. -7 buys 95 for the full price and raises it by 1. In an enemy city
	 * either key just closes the panel.
	 */
	private void handleTrade() {
		int rowCount = this.selectedCity.resources.length
				+ this.selectedCity.buildingCounts.length;
		this.scrollIndex = this.moveRowCursor(this.scrollIndex, rowCount);
		if (this.isConfirmKey()) {
			if (this.selectedCity.side != 0) {
				this.state = STATE_INPUT;
				this.selectedTile = this.selectTileAt(this.cursorCol,
						this.cursorRow);
				return;
			}
			if (this.selectedCity.resources[3] < 100) {
				return;
			}
			this.selectedCity.resources[3] -= 100;
			this.selectedCity.resources[6] += this.prices * 95 / 100;
			this.adjustPrices(-1);
			this.redraw = true;
		} else if (this.pendingKey == -7) {
			if (this.selectedCity.side != 0) {
				this.state = STATE_INPUT;
				this.selectedTile = this.selectTileAt(this.cursorCol,
						this.cursorRow);
				return;
			}
			if (this.selectedCity.resources[6] < this.prices) {
				return;
			}
			this.selectedCity.resources[3] += 95;
			this.selectedCity.resources[6] -= this.prices;
			this.adjustPrices(1);
			this.redraw = true;
		}
	}

	/**
	 * Confirm jumps the cursor to the highlighted pool slot's city and returns to the map.
	 */
	private void handleCityList() {
		this.scrollIndex = this.moveRowCursor(this.scrollIndex, this.cityCount);
		if (this.isConfirmKey()) {
			this.selectedCity = this.cities[this.scrollIndex];
			this.cursorCol = this.selectedCity.posX;
			this.cursorRow = this.selectedCity.posY;
			this.state = STATE_INPUT;
			this.selectedTile = this.selectTileAt(this.cursorCol,
					this.cursorRow);
			this.redraw = true;
		}
	}

	/**
	 * Rows are nations 1 onward, so scrollIndex+1 is the target. Once an action has been used this
	 * turn, both keys just close the panel; -7 otherwise cycles the action.
	 */
	private void handleDiplomacyTab() {
		int nationCount = this.relations[0].length - 1;
		this.scrollIndex = this.moveRowCursor(this.scrollIndex, nationCount);
		if (this.isConfirmKey()) {
			if (this.actionCount > 0) {
				this.state = STATE_INPUT;
				return;
			}
			if (!this.canTakeAction(0, this.scrollIndex + 1, this.eventIndex,
					this.selectedCity)) {
				return;
			}
			++this.actionCount;
			this.state = STATE_DIPLOMACY;
		} else if (this.pendingKey == -7) {
			if (this.actionCount > 0) {
				this.state = STATE_INPUT;
				return;
			}
			if (this.eventIndex + 1 < eventNames.length) {
				++this.eventIndex;
			} else {
				this.eventIndex = 0;
			}
			this.redraw = true;
			this.pendingKey = 0;
		}
	}

	/**
	 * The list window keeps the selection near the bottom; the owner column starts one unit-name
	 * width in and the population column at twice that offset. Population shows as
	 * resources[2]/10000 in ten-thousands.
	 */
	private void drawCityList(Graphics g, int rows, int lineHeight) {
		int y = lineHeight + 2;
		int nameX = 4;
		int ownerX = nameX + this.font.stringWidth(Squad.unitNames[5]) + 4;
		int populationX = ownerX * 2;
		int first = this.scrollIndex - rows + 3;
		if (first < 0) {
			first = 0;
		}
		g.setColor(0x5F5F5F);
		g.fillRect(1, y, MainCanvas.screenWidth - 2, lineHeight);
		g.setColor(0xFFFFFF);
		g.drawString(this.regionNames[0], nameX, y + 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(this.regionNames[1], ownerX, y + 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(this.regionNames[2], populationX, y + 1, Graphics.LEFT | Graphics.TOP);
		y += lineHeight + 1;
		for (int i = first; i < first + rows - 2 && i < this.cityCount; ++i) {
			if (i == this.scrollIndex) {
				g.setColor(127);
				g.fillRect(1, y, MainCanvas.screenWidth - 2, lineHeight);
			}
			g.setColor(this.cities[i].side == 0 ? 0xFFFFE0 : 0x7F7F7F);
			g.drawString(this.cities[i].cityName, nameX, y, Graphics.LEFT | Graphics.TOP);
			g.drawString(nationNames[this.cities[i].side], ownerX, y,
					Graphics.LEFT | Graphics.TOP);
			g.drawString(this.cities[i].resources[2] / 10000 + "万", populationX,
					y, Graphics.LEFT | Graphics.TOP);

			y += lineHeight;
		}
		int buttonY = MainCanvas.screenHeight - lineHeight - 8;
		drawBox(g, 8, buttonY,
				this.font.stringWidth(confirmLabels[0]) + 16, lineHeight + 3, true);
		MainCanvas.drawShadowedText(buttonLabels[0], 16, buttonY + 2, g,
				0xFFFFFF, 0x101010);
	}

	/**
	 * Lists each nation's status and friendship toward the player. The buttons are hidden once
	 * this turn's action is used, and the action and execute labels grey out when canTakeAction
	 * refuses.
	 */
	private void drawDiplomacyPanel(Graphics g, int rows, int lineHeight) {
		int y = lineHeight + 2;
		int nameX = 4;
		int statusX = nameX + this.font.stringWidth(Squad.unitNames[5]) + 4;
		int valueX = statusX * 2;
		g.setColor(0x5F5F5F);
		g.fillRect(1, y, MainCanvas.screenWidth - 2, lineHeight);
		g.setColor(0xFFFFFF);
		g.drawString(this.relationNames[0], nameX, y + 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(this.relationNames[1], statusX, y + 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(this.relationNames[2], valueX, y + 1, Graphics.LEFT | Graphics.TOP);
		y += lineHeight + 1;
		int[] relations = this.relations[0];
		for (int i = 1; i < relations.length; ++i) {
			if (i == this.scrollIndex + 1) {
				g.setColor(127);
				g.fillRect(1, y, MainCanvas.screenWidth - 2, lineHeight);
			}
			g.setColor(0xFFFFE0);
			g.drawString(nationNames[i], nameX, y, Graphics.LEFT | Graphics.TOP);
			g.drawString(this.statusNames[this.getRelation(i, 0, 1)],
					statusX, y, Graphics.LEFT | Graphics.TOP);
			g.drawString(
					"" + this.getRelation(i, 0, 0), valueX, y, Graphics.LEFT | Graphics.TOP);
			y += lineHeight;
		}
		if (this.actionCount > 0) {
			return;
		}
		int buttonY = MainCanvas.screenHeight - lineHeight - 8;
		int buttonWidth = this.font.stringWidth(confirmLabels[0]) + 8;
		int buttonX = MainCanvas.screenWidth - buttonWidth - 6;
		drawBox(g, buttonX, buttonY, buttonWidth, lineHeight + 3, true);
		MainCanvas.drawShadowedText(buttonLabels[2], buttonX + 4, buttonY + 2, g,
				0xFFFFFF, 0x101010);
		int textColor = 0xFFFFFF;
		if (!this.canTakeAction(0, this.scrollIndex + 1, this.eventIndex,
				this.selectedCity)) {
			textColor = 0x7F7F7F;
		}
		drawBox(g, 6, buttonY, buttonWidth, lineHeight + 3, true);
		MainCanvas.drawShadowedText(buttonLabels[1], 10, buttonY + 2, g,
				textColor, 0x101010);
		buttonX = (MainCanvas.screenWidth - buttonWidth) / 2;
		g.setColor(0xAF0000);
		g.drawRect(buttonX, buttonY, buttonWidth, lineHeight + 3);
		g.setColor(textColor);
		g.drawString(eventNames[this.eventIndex], buttonX + 4, buttonY + 3, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Status is the target's view of the actor: gifts need 100 in the city, alliances and
	 * extortion need neither war nor alliance, breaking needs an alliance, war needs peace or
	 * alliance, and a truce needs war.
	 */
	private boolean canTakeAction(int from, int to, int action, City city) {
		int status = this.getRelation(to, from, 1);
		switch (action) {
		case 0:
			return city.resources[6] >= 100;
		case 1:
			return status != 1 && status != 2;
		case 2:
			return status != 1 && status != 2;
		case 3:
			return status == 2;
		case 4:
			return status != 1;
		case 5:
			return status == 1;
		}
		return false;
	}

	private int countCitiesOf(int nation) {
		int count = 0;
		for (int i = 0; i < this.cityCount; ++i) {
			if (this.cities[i].typeId > 0) {
				if (this.cities[i].side == nation) {
					++count;
				}
			}
		}
		return count;
	}

	/**
	 * Rows: 0 name, 1 price, 2 labour, 3 specials, then resources in reverse order, then
	 * buildings. The index resourceNames.length - i + 3 with seven names maps row 4 to resource 6
	 * and row 10 to resource 0. computeDeltas refreshes City.resourceDeltas before the per-turn
	 * changes are printed.
	 */
	private void drawCityDetail(Graphics g, int rows, int lineHeight) {
		int total = this.selectedCity.resources.length
				+ this.selectedCity.buildingCounts.length + 4;
		int first = this.scrollIndex;
		if (first < 0) {
			first = 0;
		}
		int y = lineHeight + 2;
		int labelX = 4;
		int valueOffset = this.font.stringWidth(Squad.unitNames[5]) + 8;
		this.selectedCity.computeDeltas(City.resourceDeltas);
		g.setColor(127);
		g.fillRect(1, y, MainCanvas.screenWidth - 2, lineHeight);
		for (int i = first; i < first + rows - 1 && i < total; ++i) {
			g.setColor(i % 2 == 0 ? 0xFFFFE0 : 0xE6EBFF);
			if (i == 0) {
				g.drawString("城市", labelX, y, Graphics.LEFT | Graphics.TOP);
				g.drawString(this.selectedCity.cityName, labelX + valueOffset, y,
						Graphics.LEFT | Graphics.TOP);
			} else if (i == 1) {
				g.drawString("物价", labelX, y, Graphics.LEFT | Graphics.TOP);
				g.drawString("" + this.prices, labelX + valueOffset, y, Graphics.LEFT | Graphics.TOP);
			} else if (i == 2) {
				g.drawString("生产力", labelX, y, Graphics.LEFT | Graphics.TOP);
				g.drawString("" + this.selectedCity.getLaborUnits(), labelX
						+ valueOffset, y, Graphics.LEFT | Graphics.TOP);
			} else if (i == 3) {
				g.drawString("特产", labelX, y, Graphics.LEFT | Graphics.TOP);
				String specials = "";
				for (int j = 0; j < this.selectedCity.specialCounts.length; ++j) {
					if (this.selectedCity.specialCounts[j] > 0) {
						if (specials.length() > 0) {
							specials = specials + ',';
						}
						specials = specials + City.specialNames[j];
					}
				}
				if (specials.length() == 0) {
					specials = "无";
				}
				g.drawString(specials, labelX + valueOffset, y, Graphics.LEFT | Graphics.TOP);
			} else if (i < this.selectedCity.resources.length + 4) {
				int resource = City.resourceNames.length - i + 3;
				g.drawString(City.resourceNames[resource], labelX, y, Graphics.LEFT | Graphics.TOP);
				int amount = this.selectedCity.resources[resource];
				String text = amount >= 10000
						? amount / 10000 + "万("
						: amount + "(";
				if (City.resourceDeltas[resource] >= 0) {
					text = text + '+';
				}
				text = text + City.resourceDeltas[resource] + ")";
				g.drawString(text, labelX + valueOffset, y, Graphics.LEFT | Graphics.TOP);
			} else {
				int building = i - 4 - City.resourceNames.length;
				g.drawString(City.buildingNames[building], labelX, y, Graphics.LEFT | Graphics.TOP);
				String text = this.selectedCity.buildingCounts[building] + "(+";
				int[] bonuses = City.buildingEffects[building];
				g.drawString(text + City.resourceNames[bonuses[0]] + ")", labelX
						+ valueOffset, y, Graphics.LEFT | Graphics.TOP);
			}
			y += lineHeight;
		}
		if (this.selectedCity.side != 0) {
			return;
		}
		int buttonY = MainCanvas.screenHeight - lineHeight - 8;
		int buttonWidth = this.font.stringWidth(confirmLabels[0]) + 8;
		int buttonX = MainCanvas.screenWidth - buttonWidth - 6;
		drawBox(g, buttonX, buttonY, buttonWidth, lineHeight + 3, true);
		// The greying thresholds match handleTrade: buying needs the price in resources[6] and
		// selling needs 100 of resources[3].
		MainCanvas.drawShadowedText(buttonLabels[3], buttonX + 4, buttonY + 2, g,
				this.selectedCity.resources[6] >= this.prices ? 0xFFFFFF
						: 0x7F7F7F, 0x101010);
		drawBox(g, 6, buttonY, buttonWidth, lineHeight + 3, true);
		MainCanvas.drawShadowedText(buttonLabels[4], 10, buttonY + 2, g,
				this.selectedCity.resources[3] >= 100 ? 0xFFFFFF : 0x7F7F7F,
				0x101010);
	}

	/**
	 * The price is clamped at 0 for display; the non-unit entry shows the city sprite and a
	 * defence gain of labour/10. The buy button appears only under the same conditions under which
	 * handleRecruit will accept the purchase.
	 */
	private void drawProductionTab(Graphics g, int rows, int lineHeight) {
		int listX = 4;
		int listWidth = this.font.stringWidth(Squad.unitNames[5]) + 10;
		int listHeight = (rows - 1) * lineHeight + 2;
		int top = lineHeight + 2;
		g.setColor(8614);
		g.drawRect(listX, top, listWidth, listHeight);
		int first = this.menuSel - rows + 3;
		if (first < 0) {
			first = 0;
		}
		int y = top + 1;
		int textColor = this.state == STATE_ENEMY_CITY ? 0xAFAFAF : 0xFFFFE0;
		for (int i = first; i < first + rows - 1 && i < this.menuCount; ++i) {
			if (i == this.menuSel) {
				g.setColor(1865065);
				g.fillRect(listX + 1, y, listWidth, lineHeight);
			}
			if (this.menuIds[i] < Squad.unitNames.length) {
				MainCanvas.drawShadowedText(Squad.unitNames[this.menuIds[i]],
						listX + 5, y, g, textColor, 0);
			} else {
				MainCanvas.drawShadowedText("扩建", listX + 5, y, g, textColor, 0);
			}
			y += lineHeight;
		}
		int infoX = listX + (listWidth + 4);
		int kind = this.menuIds[this.menuSel];
		int price = kind == Squad.unitNames.length
				? 0
				: (Squad.unitStats[kind][4] - this.selectedCity.buildProgress)
						* 5;
		if (price < 0) {
			price = 0;
		}
		if (kind < Squad.unitNames.length) {
			this.drawSprite(g, infoX + 30, top + 25,
					Squad.getSpriteIndex(kind), null, false);
			top += 30;
			MainCanvas.drawShadowedText("已完成:" + this.selectedCity.buildProgress,
					infoX, top, g, textColor, 0);
			int textY = top + lineHeight;
			MainCanvas.drawShadowedText("生产力:" + this.selectedCity.getLaborUnits(),
					infoX, textY, g, textColor, 0);
			textY += lineHeight;
			MainCanvas.drawShadowedText("完成:"
					+ this.selectedCity.getTurnsToBuild(kind) + "回合", infoX,
					textY, g, textColor, 0);
			MainCanvas.drawShadowedText("购买价:" + price, infoX, textY + lineHeight, g, textColor,
					0);
		} else {
			this.drawSprite(g, infoX + 30, top + 30, this.selectedCity.typeId,
					null, false);
			top += 40;
			MainCanvas.drawShadowedText("增加城市防御", infoX, top, g, textColor, 0);
			MainCanvas.drawShadowedText("效果:"
					+ (this.selectedCity.getLaborUnits() / 10), infoX, top + lineHeight, g,
					textColor, 0);
		}
		if (kind == Squad.unitNames.length || this.selectedCity.side != 0) {
			return;
		}
		if (price > this.selectedCity.resources[6] || price <= 0) {
			return;
		}
		int buttonY = MainCanvas.screenHeight - lineHeight - 8;
		int buttonWidth = this.font.stringWidth(buttonLabels[5]) + 8;
		int buttonX = 6;
		drawBox(g, buttonX, buttonY, buttonWidth, lineHeight + 3, true);
		MainCanvas.drawShadowedText(buttonLabels[5], buttonX + 4, buttonY + 2, g,
				0xFFFFFF, 0x101010);
	}

	private void drawCityPanel(Graphics g) {
		this.drawTabs(g);
		int lineHeight = this.font.getHeight() + 2;
		// Number of text rows that fit below the tab strip, shared by all four tab painters.
		int rows = (MainCanvas.screenHeight - 6 - lineHeight) / lineHeight;
		switch (this.panelTab) {
		case 0:
			this.drawProductionTab(g, rows, lineHeight);
			break;
		case 1:
			this.drawCityDetail(g, rows, lineHeight);
			break;
		case 2:
			this.drawCityList(g, rows, lineHeight);
			break;
		case 3:
			this.drawDiplomacyPanel(g, rows, lineHeight);
			break;
		}
	}

	/**
	 * Clears and redraws everything. The map and status bar are skipped only in the city panels,
	 * and an open dialog covers whatever the state would draw. The cursor arrows pulse at 5/6 and
	 * 6/6 of their offsets as animFrame alternates.
	 */
	void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if (this.state == STATE_SELECT_STAGE) {
			g.setColor(0xFFFFE0);
			g.drawString("选择起始关:", 2, 2, Graphics.LEFT | Graphics.TOP);
			this.popupMenu.paint(g);
			this.canvas.drawSmallIcon(g, 1, MainCanvas.screenHeight - 10, 0);
			this.canvas.drawSmallIcon(g,
					MainCanvas.screenWidth - 10,
					MainCanvas.screenHeight - 10, 1);
			return;
		}
		if (this.state != STATE_CITY_MENU && this.state != STATE_ENEMY_CITY) {
			this.drawTerrain(g, this.scrollX, this.scrollY, this.tileGrid);
			this.drawMapTiles(g, this.scrollX, this.scrollY, this.tileGrid);
			this.drawStatusBar(g);

		}
		if (this.lineCount > 0) {
			this.drawDialog(g);
			this.redraw = false;
			return;
		}
		switch (this.state) {
		case STATE_INPUT:
			this.cursorScreenPos(this.cursorCol, this.cursorRow, this.pixelPos,
					true);
			for (int i = 0; i < Squad.arrowOffsets.length; ++i) {
				int scale = 5 + this.animFrame % 2;
				this.drawSprite(
						g,
						this.pixelPos[0]
								+ Squad.arrowOffsets[i][0] * scale / 6,
						this.pixelPos[1]
								+ Squad.arrowOffsets[i][1] * scale / 6,
						61 + i, null, true);
			}
			break;
		case STATE_ARMY_MENU:
			this.canvas.drawSmallIcon(g, MainCanvas.screenWidth - 10,
					MainCanvas.screenHeight - 10, 3);
			this.movingArmy.drawMoves(g);
			break;
		case STATE_CITY_MENU:
		case STATE_ENEMY_CITY:
			this.drawCityPanel(g);
			break;
		case 7:
			this.drawBuildMenu(g);
			break;
		case STATE_GAME_MENU:
			this.popupMenu.paint(g);
			this.canvas.drawSmallIcon(g, 1, MainCanvas.screenHeight - 10, 0);
			this.canvas.drawSmallIcon(g,
					MainCanvas.screenWidth - 10,
					MainCanvas.screenHeight - 10, 1);
			break;
		}
		this.redraw = false;
	}

	/**
	 * Popup menus take keys directly. Otherwise a new code replaces the pending one, and a press
	 * arriving with nothing pending gets inputDelay -1 so it acts on the next frame; repeating the
	 * same code while it is pending changes nothing.
	 */
	void keyPressed(int key) {
		if (this.state == STATE_GAME_MENU || this.state == STATE_SELECT_STAGE) {
			this.popupMenu.handleKey(key);
		} else if (this.pendingKey != key) {
			if (this.pendingKey == 0) {
				this.inputDelay = -1;
			}
			this.pendingKey = key;
			this.keyHeld = 0;
		}
	}

	/**
	 * Marks the release so update() can clear the key once it has been acted on.
	 */
	void keyReleased() {
		if (this.state != STATE_GAME_MENU && this.state != STATE_SELECT_STAGE) {
			if (this.pendingKey != 0) {
				this.keyHeld = 1;
			}
		}
	}

	/**
	 * Isometric projection: one row adds 22 across and 11 down, one column adds 22 across and 11
	 * up. With 10 columns, column 2 and row 3 land at (132, 120) before scrolling.
	 */
	void cursorScreenPos(int col, int row, int[] out, boolean withScroll) {
		out[0] = 22 * (col + row + 1);
		out[1] = 11 * (this.tileGrid[0].length - col + row) - 1;
		if (withScroll) {
			out[0] += this.scrollX;
			out[1] += this.scrollY;
		}
	}

	/**
	 * Rows go top to bottom and columns from last to first, so later cells overlap earlier ones.
	 * The first cell of row 0 starts at offsetX + 22*columns, the same point cursorScreenPos
	 * gives. City cells draw the city's own sprite and any effect 11 pixels higher.
	 */
	private void drawMapTiles(Graphics g, int offsetX, int offsetY, int[][] grid) {
		int rowStartY = offsetY + 10;
		int rowStartX = offsetX + 22 * grid[0].length;
		for (int row = 0; row < grid.length; ++row) {
			int y = rowStartY;
			int x = rowStartX;
			for (int col = grid[row].length - 1; col >= 0; col--) {
				int tileType = this.getTileType(col, row);
				if (tileType > 0) {
					switch (tileType) {
					case 12:
						City city = this.getCity(
								this.getCityIdAt(col, row), false);
						if (city != null) {
							this.drawSprite(g, x, y, city.typeId,
									null, true);
							if (city.effectFrame >= 0) {
								this.drawSprite(g, x, y - 11,
										city.effectFrame, null, true);
							}
						}
						break;
					default:
						this.drawSprite(g, x, y, tileType - 1, null, true);
						break;
					}
				}
				int armyId = this.getArmyIdAt(col, row);
				if (armyId > 0) {

					Squad army = this.getArmy(armyId, false);
					if (army != null) {
						army.drawUnit(g, x, y);
					}
				}
				x -= 22;
				y += 11;
			}
			rowStartX += 22;
			rowStartY += 11;
		}
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Each cell is a 44 by 21 diamond; cells fully outside the screen or the view band are
	 * skipped, and the rest are clipped to both. Cells owned by selectedTile use frame 5, shifted
	 * left by 220. Flipped frames mirror the whole strip, so the source x is measured from the
	 * right: frame 2 flipped on a 264-wide strip starts at 132.
	 */
	private void drawTerrain(Graphics g, int offsetX, int offsetY, int[][] grid) {
		int rowStartY = offsetY;
		int rowStartX = offsetX + 22 * (grid[0].length - 1);
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		int imageWidth = this.mapImage.getWidth();
		for (int row = 0; row < grid.length; ++row) {
			int y = rowStartY;
			int x = rowStartX;
			for (int col = grid[row].length - 1; col >= 0; col--) {
				if (x >= MainCanvas.screenWidth) {
				} else if (y >= this.viewBottom) {

				} else if (x + 44 <= 0) {
				} else if (y + 21 <= this.viewTop) {

				} else {
					int terrain = grid[row][col] & 255;
					int clipWidth = x + 44 < MainCanvas.screenWidth ? 44
							: MainCanvas.screenWidth - x;
					int clipHeight = y + 21 < this.viewBottom ? 21
							: this.viewBottom - y;
					if (y > this.viewTop) {
						g.setClip(x, y, clipWidth, clipHeight);
					} else {
						g.setClip(x, this.viewTop, clipWidth, clipHeight);
					}
					int frame = this.tileSpriteInfo[terrain][0];
					int transform = this.tileSpriteInfo[terrain][1];
					if ((grid[row][col] >> 16 & 255) == selectedTile
							&& selectedTile != 0) {
						g.drawImage(this.mapImage, x - 220, y,
								Graphics.LEFT | Graphics.TOP);
					} else if (frame == 0) {
						g.drawImage(this.mapImage, x - frame * 44,
								y, Graphics.LEFT | Graphics.TOP);
					} else {
						int sourceX = frame * 44;
						if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
							sourceX = imageWidth - (frame + 1) * 44;
						}
						directGraphics.drawImage(this.mapImage, x - sourceX, y,
								Graphics.LEFT | Graphics.TOP, transform);
					}
				}
				x -= 22;
				y += 11;
			}
			rowStartX += 22;
			rowStartY += 11;
		}
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Centres the cell horizontally and within the map band, clamped at the top-left limits only.
	 * Returns whether the scroll changed and overwrites pixelPos.
	 */
	boolean centerCamera(int col, int row) {
		int oldScrollX = this.scrollX;
		int oldScrollY = this.scrollY;
		this.cursorScreenPos(col, row, this.pixelPos, false);
		int x = this.pixelPos[0];
		int y = this.pixelPos[1];
		this.scrollX = (MainCanvas.screenWidth >> 1) - x;
		this.scrollY = (this.viewBottom + this.viewTop >> 1) - y;
		if (this.scrollX > 0) {
			this.scrollX = 0;
		}
		if (this.scrollY > this.viewTop) {
			this.scrollY = this.viewTop;
		}
		if (oldScrollX == this.scrollX && oldScrollY == this.scrollY) {
			return false;
		}
		this.redraw = true;
		return true;
	}

	/**
	 * Places the sprite by its anchor, clips it to the screen width and the chosen band, and
	 * returns its width, or 0 when off screen or the index is out of range. bounds receives the
	 * unclipped rectangle.
	 */
	int drawSprite(Graphics g, int x, int y, int index, int[] bounds,
			boolean clipToView) {
		if (index < 0 || index >= this.spriteRects.length) {
			return 0;
		}
		int clipTop = clipToView ? this.viewTop : 0;
		int clipBottom = clipToView ? this.viewBottom : MainCanvas.screenHeight;
		int[] rect = this.spriteRects[index];
		int anchorX = rect.length > 4 ? rect[4] : rect[2] >> 1;
		int top = y - (rect.length > 5 ? rect[5] : rect[3] >> 1);
		int left = x - anchorX;
		int width = left + rect[2] > MainCanvas.screenWidth
				? MainCanvas.screenWidth - left
				: rect[2];
		int height = top + rect[3] > clipBottom ? clipBottom - top : rect[3];
		if (left >= MainCanvas.screenWidth) {
			return 0;
		}
		if (top >= clipBottom) {
			return 0;
		}
		if (left + width <= 0) {
			return 0;
		}
		if (top + height <= clipTop) {
			return 0;
		}

		if (top >= clipTop) {
			g.setClip(left, top, width, height);
		} else {
			g.setClip(left, clipTop, width, height + (top - clipTop));
		}
		g.drawImage(this.objectsImage, left - rect[0], top - rect[1],
				Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if (bounds != null) {
			bounds[0] = left;
			bounds[1] = top;
			bounds[2] = rect[2];
			bounds[3] = rect[3];
		}

		return rect[2];
	}

	/**
	 * Resets and sizes the dialog, then wraps text into it, each line adding to the height. With
	 * wait it blocks in a 50 ms loop until handleDialogKeys returns a result, and a single-button
	 * dialog also closes itself after 50 passes. Without wait it returns 0 and the dialog stays
	 * open for update() to handle.
	 */
	int showDialog(String title, String text, boolean wait, int buttons) {
		this.playSound();
		int width = MainCanvas.screenWidth - 24;
		if (width > 140) {
			width = 140;
		}
		this.buttonMode = buttons;
		this.lineCount = 0;
		this.scrollIndex = 0;
		this.title = title;
		this.panelWidth = width;
		if (buttons == 0) {
			this.panelHeight = this.font.getHeight() + 16;
		} else {
			this.panelHeight = this.font.getHeight() * 2 + 16;
		}
		this.wrapText(text, MSG_NORMAL);
		int result = 0;
		if (wait) {
			this.canvas.refreshScreen();
			int ticks = 0;
			while (true) {
				result = this.handleDialogKeys();
				if (result != 0) {
					break;
				}
				if (this.redraw) {
					this.canvas.refreshScreen();
				}
				this.canvas.pause(50);
				++ticks;
				if (ticks > 50 && this.buttonMode == 0) {
					break;
				}
			}
			this.lineCount = 0;
		}
		return result;
	}

	/**
	 * Appends wrapped lines to the open dialog, greedily by glyph width; '|' forces a break and is
	 * dropped. With panelWidth 140 the limit is 136, about 11 glyphs 12 pixels wide. At most 24
	 * lines are kept, and the height is capped at viewBottom-10.
	 */
	void wrapText(String text, int color) {
		if (text != null && text.length() > 0) {
			if (this.lineCount <= this.lines.length) {
				int lineHeight = this.font.getHeight() + 2;
				int maxWidth = this.panelWidth - 4;
				while (text.length() > 0 && this.lineCount < this.lines.length) {
					this.lines[this.lineCount] = "";
					this.lineColors[this.lineCount] = color;
					int width = 0;
					int pos = 0;
					while (width < maxWidth && pos < text.length()) {
						char ch = text.charAt(pos);
						if (ch == '|') {
							++pos;
							break;
						}
						int charWidth = this.font.charWidth(ch);
						if (width + charWidth > maxWidth) {
							break;
						}
						width += charWidth;
						++pos;
						this.lines[this.lineCount] = this.lines[this.lineCount]
								+ ch;
					}
					text = text.substring(pos);
					++this.lineCount;
					this.panelHeight += lineHeight;
				}
				if (this.panelHeight > this.viewBottom - 10) {
					this.panelHeight = this.viewBottom - 10;
				}
			}
		}
	}

	/**
	 * True while a dialog is open, or in any state other than map input and the army menu, unless
	 * the game is over.
	 */
	boolean isBusy() {
		if (this.lineCount > 0) {
			return true;
		}
		if (!this.gameOver && this.state != STATE_ARMY_MENU) {
			return this.state != STATE_INPUT;
		}
		return false;
	}

	City findCityByOwner(int nation) {
		for (int i = 0; i < this.cityCount; ++i) {
			if (this.cities[i].typeId > 0) {
				if (this.cities[i].side == nation) {
					return this.cities[i];
				}
			}
		}
		return null;
	}

	/**
	 * A positive id gives that city if it is live, and 0 gives null. A negative id returns the
	 * first free slot within cityNames' length, and with allocate raises cityCount to cover it:
	 * with slots 0-2 live, slot 3 is returned and cityCount becomes at least 4.
	 */
	City getCity(int id, boolean allocate) {
		if (id >= 0) {
			if (id > 0 && id <= this.cities.length) {
				City city = this.cities[id - 1];
				if (city.typeId <= 0) {
					return null;
				}
				return city;
			}
			return null;
		}
		for (int i = 0; i < this.cityNames.length; ++i) {
			if (this.cities[i].typeId <= 0) {
				if (allocate) {
					if (this.cityCount < i + 1) {
						this.cityCount = i + 1;
					}
				}
				return this.cities[i];
			}
		}
		return null;
	}

	Squad findArmyOfCity(int cityId) {
		for (int i = 0; i < this.armyCount; ++i) {
			if (this.armies[i].cityId > 0) {
				if (this.armies[i].cityId == cityId) {
					return this.armies[i];
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as getCity over all 96 army slots.
	 */
	Squad getArmy(int id, boolean allocate) {
		if (id >= 0) {
			if (id > 0 && id <= this.armies.length) {
				Squad army = this.armies[id - 1];
				if (army.cityId <= 0) {
					return null;
				}
				return army;
			}
			return null;
		}
		for (int i = 0; i < this.armies.length; ++i) {
			if (this.armies[i].cityId <= 0) {
				if (allocate && this.armyCount < i + 1) {
					this.armyCount = i + 1;
				}
				return this.armies[i];
			}
		}
		return null;
	}

	boolean isWater(int col, int row) {
		return (this.tileGrid[row][col] & 255) != 0;
	}

	/**
	 * First free type 3 army of the city, not on a mission and with moves left; tryBuild sends it
	 * to build.
	 */
	Squad findIdleArmy(int cityId) {
		for (int i = 0; i < this.armyCount; ++i) {
			if (this.armies[i].cityId > 0 && this.armies[i].cityId == cityId) {
				if (this.armies[i].type == 3) {
					if (!this.armies[i].onMission
							&& this.armies[i].movesLeft != 0) {
						return this.armies[i];
					}
				}
			}
		}
		return null;
	}

	int terrainAt(int col, int row) {
		return this.tileGrid[row][col] & 255;
	}

	int getTileType(int col, int row) {
		return this.tileGrid[row][col] >> 8 & 255;
	}

	int getCityIdAt(int col, int row) {
		if (this.getTileType(col, row) != 12) {
			return 0;
		}
		return this.tileGrid[row][col] >> 16 & 255;
	}

	int getTileOwner(int col, int row) {
		return this.tileGrid[row][col] >> 16 & 255;
	}

	/**
	 * Masks 7 bits so the mark in bit 31 is never read as part of the id.
	 */
	int getArmyIdAt(int col, int row) {
		return this.tileGrid[row][col] >> 24 & 127;
	}

	boolean isSelectedTile(int col, int row) {
		return this.tileGrid[row][col] >> 31 != 0;
	}

	/**
	 * Sets or clears the mark bit. Marking fails on a cell holding an army other than tileId that
	 * is the nation's own or not at war with it, or on a foreign city not at war with it;
	 * otherwise the mark is set and true returned.
	 */
	boolean claimTile(int col, int row, boolean mark, int nation, int tileId) {
		if (mark) {
			Squad army = this.getArmy(this.getArmyIdAt(col, row), false);
			if (army != null) {
				if (army.id != tileId) {
					if (army.side == nation) {
						return false;
					}
					if (this.getRelation(nation, army.side, 1) != 1) {
						return false;
					}
				}
				tileGrid[row][col] |= Integer.MIN_VALUE;
			} else {
				City city = this.getCity(this.getCityIdAt(col, row), false);
				if (city != null) {
					if (city.side != nation
							&& this.getRelation(nation, city.side, 1) != 1) {
						return false;
					}
					tileGrid[row][col] |= Integer.MIN_VALUE;
				} else {
					tileGrid[row][col] |= Integer.MIN_VALUE;
				}
			}
		} else {
			tileGrid[row][col] &= Integer.MAX_VALUE;
		}
		return true;
	}

	/**
	 * The 0xFFFFFF mask also clears the mark bit when the army id is replaced.
	 */
	void setArmyIdAt(int col, int row, int armyId) {
		this.tileGrid[row][col] = (this.tileGrid[row][col] & 0xFFFFFF)
				| armyId << 24;
	}

	void setTileOwner(int col, int row, int owner) {
		this.tileGrid[row][col] = this.tileGrid[row][col] & 0xFF00FFFF
				| owner << 16;
	}

	/**
	 * Keeps terrain and army id, and writes object type 12 (3072) and the city id as owner.
	 */
	void setCityTile(int col, int row, int cityId) {
		tileGrid[row][col] = tileGrid[row][col] & 0xFF0000FF | cityId << 16 | 3072;
	}

	void setTileType(int col, int row, int tileType) {
		this.tileGrid[row][col] = this.tileGrid[row][col] & 0xFFFF00FF
				| tileType << 8;
	}

	boolean isOutOfBounds(int col, int row) {
		if (col < 0 || row < 0) {
			return true;
		}
		if (row >= this.tileGrid.length) {
			return true;
		}
		if (col >= this.tileGrid[row].length) {
			return true;
		}
		return false;
	}

	/**
	 * An army on the cell always gives 0 and becomes selectedArmy, leaving selectedCity as it was.
	 * A city cell gives the city's id, and any other cell gives its owner byte and selects that
	 * owner's city.
	 */
	int selectTileAt(int col, int row) {
		if (this.selectedArmy != null) {
			this.selectedArmy = null;
		}
		int owner = 0;
		this.selectedArmy = this.getArmy(this.getArmyIdAt(col, row), false);
		if (this.selectedArmy != null) {
			if (this.selectedArmy.movesLeft == 0) {
				return 0;
			}
		} else {
			int cityId = this.getCityIdAt(col, row);
			if (cityId != 0) {
				this.selectedCity = this.getCity(cityId, false);
				if (this.selectedCity == null) {
					return 0;
				}
				return this.selectedCity.id;
			}
			owner = this.getTileOwner(col, row);
			this.selectedCity = this.getCity(owner, false);
		}
		return owner;
	}

	/**
	 * Fields are bytes 0, 1 and 2 of the packed entry; value is not masked, so it must stay within
	 * 0..255 or it spills into the next field.
	 */
	private void setRelation(int from, int to, int field, int value) {
		int[] relations = this.relations[from];
		switch (field) {
		case 0:
			relations[to] &= 0xFFFFFF00;
			relations[to] |= value;
			break;
		case 1:
			relations[to] &= 0xFFFF00FF;
			relations[to] |= value << 8;
			break;
		case 2:
			relations[to] &= 0xFF00FFFF;
			relations[to] |= value << 16;
			break;
		}
	}

	int getRelation(int from, int to, int field) {
		int value = this.relations[from][to];
		switch (field) {
		case 0:
			value &= 255;
			break;
		case 1:
			value = value >> 8 & 255;
			break;
		case 2:
			value = value >> 16 & 255;
			break;
		}
		return value;
	}

	/**
	 * A raised box fills with the face colour and lights the top and left edges; a sunken one
	 * fills black inside a one-pixel inset with the edge colours swapped.
	 */
	private void drawBox(Graphics g, int x, int y, int width, int height,
			boolean raised) {
		g.setColor(raised ? 1583194 : 0);
		if (raised) {
			g.fillRect(x, y, width, height);
		} else {
			g.fillRect(x + 1, y + 1, width - 2, height - 2);
		}
		g.setColor(raised ? 6583200 : 1121081);
		g.drawLine(x + 1, y, x + width - 2, y);
		g.drawLine(x, y + 1, x, y + height - 2);
		g.setColor(raised ? 1121081 : 6583200);
		g.drawLine(x + width - 1, y + 1, x + width - 1, y + height
				- 2);
		g.drawLine(x + 1, y + height - 1, x + width - 2, y + height
				- 1);
	}

	/**
	 * Starts after the current city and wraps through the pool once. ownOnly limits the search to
	 * the player's cities; the first match is centred and selected.
	 */
	private void selectNextCity(boolean ownOnly) {
		int index = this.selectedCity == null ? 0 : this.selectedCity.id - 1;
		for (int i = 0; i < this.cityCount; ++i) {
			++index;
			if (index >= this.cityCount) {
				index = 0;
			}
			if (this.cities[index].typeId > 0) {
				if (!ownOnly || this.cities[index].side == 0) {
					this.centerCamera(this.cities[index].posX,
							this.cities[index].posY);
					this.selectedCity = this.cities[index];
					break;
				}
			}
		}
		if (this.selectedCity == null) {
			return;
		}
		this.cursorCol = this.selectedCity.posX;
		this.cursorRow = this.selectedCity.posY;
		this.selectedTile = this.selectTileAt(this.cursorCol, this.cursorRow);
	}

	/**
	 * Wraps once through the player's armies after the current one, taking the first that is free
	 * and has moves; with manualBattle only types 3 and 4 count. If none qualifies, the player is
	 * asked whether to end the turn.
	 */
	private boolean selectNextArmy() {
		int index = this.selectedArmy == null ? -1 : this.selectedArmy.id - 1;
		boolean found = false;
		for (int i = 0; i < this.armyCount; ++i) {
			++index;
			if (index >= this.armyCount) {
				index = 0;
			}
			if (this.armies[index].cityId > 0 && this.armies[index].side == 0) {
				if (!manualBattle || this.armies[index].type == 3
						|| this.armies[index].type == 4) {
					if (!this.armies[index].onMission
							&& this.armies[index].movesLeft != 0) {
						this.centerCamera(this.armies[index].X,
								this.armies[index].Y);
						this.selectedArmy = this.armies[index];
						found = true;
						break;
					}
				}
			}
		}
		if (!found) {
			int answer = this.showDialog("操作提示", "结束本回合？", true, 1);
			if (answer == 1) {
				this.state = STATE_ENDTURN_CONFIRM;
			}
			return false;
		}
		if (this.selectedArmy == null) {
			return false;
		}
		this.cursorCol = this.selectedArmy.X;
		this.cursorRow = this.selectedArmy.Y;
		this.selectedTile = this.selectTileAt(this.cursorCol, this.cursorRow);
		return true;
	}

	/**
	 * Each army of the city lowers stats[3] by troops/100 and stats[6] by troops/400, so 2000
	 * troops cost 20 and 5.
	 */
	void applyArmyUpkeep(int cityId, int[] stats) {
		for (int i = 0; i < this.armyCount; ++i) {
			if (this.armies[i].cityId > 0 && this.armies[i].cityId == cityId) {
				stats[3] -= this.armies[i].troops / 100;
				stats[6] -= this.armies[i].troops / 400;
			}
		}
	}

	private int sumStrength(int nation) {
		int total = 0;
		for (int i = 0; i < this.cityCount; ++i) {
			if (this.cities[i].typeId > 0) {
				if (this.cities[i].side == nation) {
					total += this.cities[i].getScore();
				}
			}
		}
		for (int i = 0; i < this.armyCount; ++i) {
			if (this.armies[i].cityId > 0) {
				if (this.armies[i].side == nation) {
					total += this.armies[i].getAttack();
				}
			}
		}
		return total;
	}

	/**
	 * Every army of the city is centred on and killed, then trailing free slots are trimmed.
	 */
	void disbandArmies(int cityId) {
		for (int i = 0; i < this.armyCount; ++i) {
			if (this.armies[i].cityId > 0) {
				if (this.armies[i].cityId == cityId) {
					this.centerCamera(this.armies[i].X,
							this.armies[i].Y);
					this.armies[i].die(this.canvas);
				}
			}
		}
		this.trimArmies();
	}

	/**
	 * Only free slots at the end are dropped; gaps in the middle stay and are skipped by the
	 * cityId checks.
	 */
	private void trimArmies() {
		while (this.armyCount > 0 && this.armies[this.armyCount - 1].cityId <= 0) {
			this.armyCount--;
		}
	}

	/**
	 * "%d" with a digit d becomes args[d], and a null argument is left out.
	 */
	static String formatMessage(String template, String[] args) {
		String result = "";
		for (int i = 0; i < template.length(); ++i) {
			char ch = template.charAt(i);
			if (ch != '%') {
				result = result + ch;
			} else {
				ch = template.charAt(++i);
				if (ch >= '0' && ch <= '9') {
					int index = ch - '0';
					if (args[index] != null) {
						result = result + args[index];
					}
				} else {
					template = template + ch;
				}
			}
		}
		return result;
	}

	/**
	 * A negative kind counts every army except types 3 and 4; otherwise types kind and kind+5 both
	 * count, so kind 0 counts types 0 and 5.
	 */
	int countArmies(int nation, int kind) {
		int count = 0;
		for (int i = 0; i < this.armyCount; ++i) {
			if (this.armies[i].cityId > 0) {
				if (this.armies[i].side == nation) {
					int type = this.armies[i].type;
					if (kind < 0) {
						if (type != 3) {
							if (type != 4) {
								count++;
							}
						}
					} else if (kind == type || kind == type - 5) {
						count++;
					}
				}
			}
		}
		return count;
	}

	int countArmiesKind(int cityId, int kind) {
		int count = 0;
		for (int i = 0; i < this.armyCount; ++i) {
			if (this.armies[i].cityId > 0) {
				if (this.armies[i].cityId == cityId) {
					if (kind < 0) {
						count++;
					} else if (this.armies[i].type == kind) {
						count++;
					}
				}
			}
		}
		return count;
	}

	private boolean noEnemyCitiesLeft() {
		for (int i = 0; i < this.cityCount; ++i) {
			if (this.cities[i].typeId > 0) {
				if (this.cities[i].side != 0) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean noPlayerCitiesLeft() {
		for (int i = 0; i < this.cityCount; ++i) {
			if (this.cities[i].typeId > 0) {
				if (this.cities[i].side == 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Stat 0 counts cities, a positive stat sums resources[stat-1] and a negative one sums
	 * specialCounts[-stat-1], so -2 reads specialCounts[1].
	 */
	private int sumStat(int nation, int stat) {
		int total = 0;
		for (int i = 0; i < this.cityCount; ++i) {
			if (this.cities[i].typeId > 0) {
				if (this.cities[i].side == nation) {
					if (stat == 0) {
						++total;
					} else if (stat > 0) {
						total += this.cities[i].resources[stat - 1];
					} else {
						total += this.cities[i].specialCounts[-stat - 1];

					}
				}
			}
		}
		return total;
	}

	/**
	 * For a positive bound the result is in 0..bound-1; otherwise the raw random int is returned.
	 */
	int randomInt(int bound) {
		int value = this.random.nextInt();
		if (bound > 0) {
			value = Math.abs(value) % bound;
		}
		return value;
	}

	/**
	 * Checked before the turn is processed. No enemy cities means victory and no player cities
	 * means defeat; otherwise every rule of the stage must hold. For stage 2's {2, 2, 2}, nation 2
	 * must survive or the mission fails, and the player must be allied (status 2) with it.
	 */
	private boolean checkVictory() {
		if (this.noEnemyCitiesLeft()) {
			return true;
		}
		if (this.noPlayerCitiesLeft()) {
			this.showDialog("失败", "失去了所有的城镇，你失败了!", true, 0);
			this.gameOver = true;
			return true;
		}
		boolean met = victoryRules[this.stage].length > 0;
		for (int i = 0; i < victoryRules[this.stage].length; i += 3) {
			switch (victoryRules[this.stage][i]) {
			case 0:
				if (sumStat(0, victoryRules[this.stage][i + 1]) < victoryRules[this.stage][i + 2]) {
					met = false;
				}
				break;
			case 1:
				if (countArmies(0, victoryRules[this.stage][i + 1]) < victoryRules[this.stage][i + 2]) {
					met = false;
				}
				break;
			case 2:
				int nation = victoryRules[this.stage][i + 1];
				if (countCitiesOf(nation) == 0) {
					this.showDialog("失败", nationNames[nation] + "被消灭了，任务失败!",
							true, 0);
					this.gameOver = true;
					return true;
				}
				if (this.getRelation(0, victoryRules[this.stage][1], 1) != victoryRules[this.stage][i + 2]) {
					met = false;
				}
				break;
			}

		}
		return met;
	}

	/**
	 * Order: random price drift of -9..9, victory check, city turns, computer diplomacy, army
	 * moves, then moves are restored and marks cleared before control returns to the player.
	 */
	private void runAiTurn() {
		this.adjustPrices(this.random.nextInt() % 10);
		if (this.checkVictory()) {
			if (!this.gameOver) {
				this.showDialog("胜利", "你胜利完成了任务!", true, 0);
				this.advanceStage(false);
			}
			return;
		}
		for (int i = 0; i < this.cityCount; ++i) {
			if (this.cities[i].typeId > 0) {
				this.cities[i].nextTurn(this.canvas);
			}
		}
		// Each nation that still has cities acts when randomInt(80) exceeds its friendship toward
		// the player, 19 in 80 at friendship 60. An ally breaks the alliance; a nation at peace
		// declares war on a low roll under friendship 30 (1 in 3 if the player is its first
		// target, else 1 in 10) or extorts on rolls below 15. Otherwise friendship decays by 1.
		for (int nation = 1; nation < this.relations.length; ++nation) {
			if (this.countCitiesOf(nation) != 0) {
				int friendship = this.getRelation(nation, 0, 0);
				if (this.randomInt(80) > friendship) {
					int status = this.getRelation(nation, 0, 1);
					if (status == 2) {
						this.performDiplomacy(nation, 0, 3);
					} else {
						int roll = this.randomInt(friendship + 1);
						int enemy = this.findWeakestNeighbor(nation);
						if (status != 1) {
							if (roll < 4 && friendship < 30) {
								if (enemy == 0) {
									if (this.randomInt(3) == 1) {
										this.performDiplomacy(nation, 0, 4);
									}
								} else if (this.randomInt(10) == 1) {
									this.performDiplomacy(nation, 0, 4);
								}
							} else if (roll < 15) {
								this.performDiplomacy(nation, 0, 2);
							}
						}
					}
				} else {
					if (friendship > 0) {
						--friendship;
					}
					this.setRelation(nation, 0, 0, friendship);
				}
			}
		}
		// Every live army is centred on and updated; combat armies then head for a rally point,
		// the player's only when manualBattle is set.
		for (int i = 0; i < this.armyCount; ++i) {
			if (this.armies[i].cityId > 0) {
				this.centerCamera(this.armies[i].X, this.armies[i].Y);
				this.armies[i].update(this.canvas);
				if (this.armies[i].type != 3) {
					if (this.armies[i].type != 4) {
						if (this.armies[i].side == 0 && !manualBattle) {
							continue;
						}
						if (!this.findRallyPoint(this.armies[i], this.pixelPos)) {
							continue;
						}
						this.armies[i].moveTowards(this.pixelPos[0],
								this.pixelPos[1], this.canvas);
					}
				}
			}
		}
		// Restores moves for every slot up to armyCount, free or not, from
		// Squad.unitStats[type][2].
		for (int i = 0; i < this.armyCount; ++i) {
			this.armies[i].movesLeft = Squad.unitStats[this.armies[i].type][2];
		}
		// Clears every movement mark left from this turn's path searches.
		for (int row = 0; row < this.tileGrid.length; ++row) {
			for (int col = 0; col < this.tileGrid[row].length; ++col) {
				tileGrid[row][col] = this.tileGrid[row][col] & Integer.MAX_VALUE;
			}
		}
		this.state = STATE_INPUT;
		this.actionCount = 0;
		this.centerCamera(this.cursorCol, this.cursorRow);
		this.selectedTile = this.selectTileAt(this.cursorCol, this.cursorRow);
	}

	/**
	 * A cell can be entered when it is inside the map and holds no army, or an army of a nation at
	 * war with the mover; a city on it must be the mover's own or at war with it.
	 */
	boolean canMoveTo(int col, int row, int nation) {
		if (this.isOutOfBounds(col, row)) {
			return false;
		}
		Squad army = this.getArmy(this.getArmyIdAt(col, row), false);
		if (army != null) {
			if (army.side == nation) {
				return false;
			}
			if (this.getRelation(nation, army.side, 1) != 1) {
				return false;
			}
		}
		City city = this.getCity(this.getCityIdAt(col, row), false);
		if (city != null) {
			if (city.side == nation) {
				return true;
			}
			if (this.getRelation(nation, city.side, 1) != 1) {
				return false;
			}
		}
		return true;
	}
}
