/*
 * Runs a whole tower defence game on one MIDP canvas: a thread repaints about every 139 ms, and
 * drawFrame branches on gameState (0 start, 1 menus and shop, 2 play on a map, 100 activation
 * screen), then on subState. keyPressed stores a normalized code in presskey; each draw method
 * reads it, acts, then overwrites it with a value no case matches. During play loadMap builds the
 * per-cell arrays, drawMap moves enemies and queues towers and enemies into m_sprite, and
 * drawSprites paints them and calls towerAttack to lower enemy health. updateGold recomputes gold
 * each frame, and the role level and an unlock flag persist in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run below is the frame loop; it is started as a thread on the constructor's last line, so every
 * table and image is set up before the first repaint.
 */
public final class TowerDefenseCanvas extends Canvas implements Runnable {
	/**
	 * Opened with platformRequest when the main menu reaches subState 5, after which isAppRunning
	 * is cleared and the app ends.
	 */
	private String serverUrl = "http://game.example/game/idx.do?";
	/**
	 * serverHost and serverPort are filled by the constructor from the text before and after the
	 * first '|' of a bundled text resource; the shown code only prints them.
	 */
	private String serverPort = "";
	private String serverHost = "";
	/**
	 * Polled on the activation screen (gameState 100): once it reads 0 the map menu opens,
	 * requiredRoleLevel becomes 0 and saveRole writes roleLevel.
	 */
	byte markerFlag = 57;
	/**
	 * Becomes 1 when the left soft key is pressed on the activation screen; from then on every
	 * activation frame is covered by the sending overlay with its moving bar.
	 */
	int isLoader;
	/**
	 * Extra width of that bar beyond 5 px: it grows by one pixel per frame and returns to 0 once
	 * it passes canvasWidth - 20, which is 220 at the default 240 px width.
	 */
	private int loaderXY;
	private String loaderMessage = "\u4fe1\u606f\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u5019...\n";
	private int canvasWidth = 240;
	private int canvasHeight = 320;
	/**
	 * Raw key codes compared with oldPresskey on the activation screen, which reads the unmapped
	 * code keyPressed stored rather than the normalized presskey.
	 */
	private int keyCodeTypeLeftSoft = -6;
	private int keyCodeTypeRightSoft = -7;
	private int keyCodeTypeUp = -1;
	private int keyCodeTypeDown = -2;
	/**
	 * Last raw key code: keyPressed stores it, keyReleased sets 88888 and the activation screen
	 * sets 9999 after reading it, so a press there acts once instead of on every frame while held.
	 */
	private static int oldPresskey;
	/**
	 * The shop (main menu subState 10) opens only while roleLevel equals this value; otherwise the
	 * main menu switches to the activation screen, which sets this to 0 once markerFlag reads 0.
	 */
	public int requiredRoleLevel = 2;
	/**
	 * Loaded from the first record of the role store in the constructor and written back by
	 * saveRole as one int; it stays 0 when the store is empty or reading fails.
	 */
	public int roleLevel;
	private Image adImage;
	/**
	 * Together with currentTime and adFrame this swaps the activation screen's banner once a
	 * second: adFrame counts up, even values load one image and odd values the other, and it wraps
	 * to 0 at 10.
	 */
	private long lastAdTime = 0;
	private long currentTime = 0;
	private int adFrame = 0;
	/**
	 * Vertical scroll of the wrapped activation text in pixels, changed by one smallFont line
	 * height per up or down press.
	 */
	private int textOffset;
	private String[] strs;
	private int textHighlightLine;
	private String titlestr = "\u4eb2\u7231\u7684\u73a9\u5bb6\uff0c\u611f\u8c22\u60a8\u652f\u6301\u6b63\u7248\u6e38\u620f\uff01\u672c\u6e38\u620f\u4e00\u6b21\u6fc0\u6d3b\uff0c\u7ec8\u8eab\u514d\u8d39\uff0c\u60a8\u53ea\u9700\u8fde\u7eed\u53d1\u90012\u6761\u77ed\u4fe1(2\u5143/\u6761,\u5171\u8ba14\u5143,\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c\u6e38\u620f\u6fc0\u6d3b\u540e\u5c06\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528,\u5ba2\u670d010-55501234,\u5de6\u8f6f\u952e \u786e\u5b9a \u53f3\u8f6f\u952e\u952e\u9000\u51fa.\n\n\u9b54\u517dTD\u9632\u5b88\u624b\u673a\u7248\uff0c\u7ec8\u4e8e\u548c\u5927\u5bb6\u89c1\u9762\u4e86\u3002\u4f5c\u4e3a\u4eba\u7c7b\u5bb6\u56ed\u7684\u4eba\u6c11\uff0c\u6211\u4eec\u6709\u8d23\u4efb\u62b5\u5fa1\u5916\u4fb5\uff0c\u7528\u4f60\u7684\u667a\u6167\u4e0e\u52c7\u6c14\u6765\u6d88\u706d\u5165\u4fb5\u8005\u3002\u6e38\u620f\u8bbe\u7f6e\u591a\u4e2a\u5173\u5361\uff0c\u901a\u8fc7\u5408\u7406\u7684\u5efa\u9020\u9632\u536b\u8bbe\u65bd\uff0c\u6765\u963b\u51fb\u654c\u4eba\u7684\u5165\u4fb5\u3002\u6e38\u620f\u753b\u9762\u7cbe\u81f4\uff0c\u5730\u56fe\u8bbe\u8ba1\u4e25\u8c28\uff0c\u60c5\u8282\u7d27\u5f20\u523a\u6fc0\uff0c\u7ed9\u4f60\u5e26\u6765\u65e0\u9650\u7684\u6218\u6597\u5feb\u611f\u3002\u522b\u5728\u72b9\u8c6b\u4e86\uff0c\u8d76\u5feb\u52a0\u5165\u4eba\u7c7b\u4fdd\u536b\u6218\uff0c\u8ba9\u6211\u4eec\u5171\u540c\u6d88\u706d\u90a3\u8be5\u6b7b\u7684\u5165\u4fb5\u8005\uff01";
	/**
	 * Both the width measurements in wrapText and the activation screen text use this font, so the
	 * wrapping matches what is drawn there.
	 */
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Static copies of the canvas size taken in the constructor; being static lets the static
	 * drawPanel clip to the view.
	 */
	private static int gameViewWidth;
	private static int gameViewHeight;
	// number of 16px tiles across and down the view
	private static int visibleTilesX;
	private static int visibleTilesY;
	// distance in tiles from the view edge to the cursor when a map is loaded
	private static int viewMarginX;
	private static int viewMarginY;
	/**
	 * The frame loop in run continues while this is true; clearing it (exit option, activation
	 * right soft key, after platformRequest) ends the loop, which then destroys the MIDlet.
	 */
	private static boolean isAppRunning;
	/**
	 * Shared loop counters: loadMap walks the map cells with them and uses loopIndex as a flag
	 * while clamping the view, and drawPauseMenu reuses loopIndex for its options.
	 */
	private int loopIndex;
	private int innerLoopIndex;
	private Image imgTileMap;
	private Image roleSkin;
	private Image logoImage1;
	private Image logoImage2;
	private Image bombNormal;
	private Image bombBig;
	private Image bombFire;
	private Image bombWater;
	private Image bombFlash;
	private Image bombTanlan;
	private Image enemyImage = null;
	private Image towerNormal;
	private Image towerFire;
	private Image towerWater;
	private Image towerFlash;
	private Image towerPoison;
	private Image towerBig;
	private Image towerFlash3;
	private Image towerFire3;
	private Image towerWater3;
	private Image towerNormal3;
	private Image towerBig3;
	private Image sbuild;
	private Image bbuild;
	private Image upDown;
	private Image leftRight;
	private Image titleImage;
	private Image itemImage;
	private Image flashImageItem;
	private Image buyImage;
	private Image selectMapImage;
	private Image ctlUI;
	private Image stateUI;
	private Image stateUI2;
	private Image numberUI;
	private Image bottomBarImage;
	private Image buttonControl;
	private Image menu;
	private Image moneyIcon;
	private Image attackIcon;
	private Image dieIcon;
	/**
	 * Top-level screen: 0 start, 1 main menu and its sub-screens, 2 play on a map, 100 activation;
	 * drawFrame switches on it every frame.
	 */
	private int gameState = 0;
	/**
	 * Screen inside gameState. In play: 0 walking, 1 build menu, 2 pause, 3 and 4 opening curtain,
	 * 5 help, 9 closing curtain and shop between waves, 13 defeat, 14 victory. In the main menu: 0
	 * title, 1 map select, 2 help, 3 about, 4 exit, 6 start map, 10 shop.
	 */
	private int subState = 0;
	private boolean skipTutorial = false;
	private boolean isMove = false;
	/**
	 * Normalized key from keyPressed: -1 up, -2 down, -3 left, -4 right, -5, -6 left soft, -7
	 * right soft, KEY_NUM5 fire. Handlers set 888 or 8888 afterwards, values no case tests, to
	 * consume the press.
	 */
	private int presskey = 0;
	private String aboutText = "\u5ba2\u670d\u7535\u8bdd\uff1a\n010-55501234";
	private String helpText = "\u6e38\u620f\u7b80\u4ecb\n\u4eba\u7c7b\u5bb6\u56ed\u906d\u5230\u4e86\u9b54\u517d\u7684\u5165\u4fb5\u3002\u9b54\u517d\u8bd5\u56fe\u653b\u51fb\u5173\u7cfb\u7740\u5bb6\u56ed\u5b58\u6d3b\u7684\u80fd\u91cf\u6c34\u6676\uff0c\u60a8\u9700\u8981\u5168\u529b\u4fdd\u62a4\u5b83\u3002\u5982\u679c\u654c\u4eba\u8fdb\u5165\u80fd\u91cf\u6c34\u6676\u6570\u91cf\u8d85\u8fc720\u4e2a\uff0c\u4efb\u52a1\u5c06\u5931\u8d25\uff01\u6e38\u620f\u4e2d\u60a8\u53ef\u4ee5\u901a\u8fc7\u5efa\u9020\u5177\u6709\u5404\u79cd\u7279\u70b9\u7684\u70ae\u5854\u6765\u5b88\u536b\u80fd\u91cf\u6c34\u6676\u3002\u6240\u5efa\u9020\u7684\u70ae\u5854\u7684\u4f4d\u7f6e\u548c\u7b49\u7ea7\u662f\u51b3\u5b9a\u6e38\u620f\u7684\u5173\u952e\uff0c\u5408\u7406\u5206\u914d\u91d1\u94b1\u4e5f\u5341\u5206\u91cd\u8981\u3002\n\u6e38\u620f\u64cd\u4f5c\uff1a\n\u65b9\u5411\u952e\u63a7\u5236\u5730\u56fe\u4e2d\u5149\u6807\u7684\u79fb\u52a8\u5de6\u8f6f\u952e\u4e3a\u786e\u5b9a\u53f3\u8f6f\u952e\u4e3a\u53d6\u6d88\u73a9\u5bb6\u9996\u5148\u9009\u62e9\u6e38\u620f\u5173\u5361\uff08\u4e00\u5f00\u59cb\u53ea\u80fd\u9009\u62e9\u7b2c\u4e00\u5173\uff09\u800c\u540e\u8fdb\u5165\u5546\u5e97\u9009\u62e9\u662f\u5426\u8d2d\u4e70\u9053\u5177\u5176\u6b21\u8fdb\u5165\u5730\u56fe\uff0c\u5f00\u59cb\u6e38\u620f\u5148\u8981\u9009\u62e9\u5efa\u9020\u5730\u70b9\u800c\u540e\u9009\u62e9\u5efa\u9020\u9632\u5fa1\u5854\u7684\u79cd\u7c7b\u7cfb\u7edf\u81ea\u52a8\u5f00\u59cb\u5efa\u9020\u5efa\u597d\u540e\uff0c\u73a9\u5bb6\u53ef\u4ee5\u9009\u62e9\u5f00\u59cb\u5efa\u9020\u4e0b\u4e00\u5ea7\u9632\u5fa1\u5854";
	private String skipText = "gogogogo";
	/**
	 * Map number kept between the two loadMap calls so the opening transition can load it on its
	 * first frame.
	 */
	private int mapIndex;
	private short mapWidth = 0;
	private short mapHeight = 0;
	/**
	 * Tile index per cell into imgTileMap, read from the map file; a negative index is painted
	 * black by drawMap.
	 */
	private byte[][] mapMatrix = null;
	/**
	 * 1 marks a cell enemies cannot enter and towers cannot be built on; building a tower sets it
	 * to 1, and resetBlockedPaths copies it into enemyPathBlocked.
	 */
	private byte[][] collisionGrid = null;
	private byte[][] walkableGrid = null;
	/**
	 * Tiles per row of the tile sheet, its width divided by 16; drawMap uses it to split a tile
	 * index into sheet row and column.
	 */
	private int blockTypeCount;
	/**
	 * Tile of the player's cursor; building, upgrading and item placement all act on this cell.
	 */
	private short characterX = 0;
	private short characterY = 0;
	/**
	 * Pixel progress of the current step, 8 per frame, so a two-frame step covers one 16 px tile
	 * before the tile coordinate changes and the offset resets to 0.
	 */
	private byte pixelOffsetX = 0;
	private byte pixelOffsetY = 0;
	/**
	 * 1 idle, 2 stepping; a new direction is accepted only between steps.
	 */
	private byte moveState = 1;
	/**
	 * 1 down, 2 up, 3 right, 4 left; getViewSide reads it to decide whether the view scrolls.
	 */
	private byte walkDirection = 4;
	private byte walkStep = 0;
	/**
	 * Spendable amount shown to the player, rebuilt by updateGold each frame from money, the wave
	 * bonus and kill rewards; purchases check gold but subtract from money.
	 */
	private int gold = 0;
	/**
	 * Balance that purchases lower; resetLevel sets it to 2000 when a game starts.
	 */
	private int money = 500;
	/**
	 * One row per tower type: [0]–[6] attack for upgrade levels 0–6, [7] range in pixels, [8]
	 * effect strength used by types 1, 3 and 4, [9] build cost, [10]–[15] cost of each upgrade.
	 * Only rows 0–5 are filled.
	 */
	private int[][] towerStats = new int[10][16];
	/**
	 * Per map cell, 13 ints, all -1 when a map loads: [0] tower type or -1, or 1000 + x*100 + y on
	 * the extra cells of a big tower; [1] frames since building started; [2] upgrade level from
	 * -1; [3] upgrade progress; [4] 1 while upgrading; [5]–[7] item slots holding a shop index or
	 * -1; [8]–[12] animation counters.
	 */
	private int[][][] towerGrid = null;
	/**
	 * Time the last sleep ended; run measures the frame's drawing time from it.
	 */
	private long frameStartTime;
	private long frameDelay = 0L;
	private boolean isCountdown = false;
	private Image previewImage1;
	private Image previewImage2;
	private Image previewImage3;
	/**
	 * Main menu option 0–3; confirming sets subState to this value plus one.
	 */
	private byte currentSelectedOptionIndex = 0;
	private String[] menuOptions = {
		"开始游戏",
		"游戏帮助",
		"游戏关于",
		"退出游戏"
	};
	private byte menuAnimationFrame;
	private Image previewImage0;
	private String[] maps = {
		"丛林要塞",
		"失地平原",
		"迷失森林",
		"静寂峡谷"
	};
	private String[] mapInfo = {
		"\u4f5c\u4e3a\u4eba\u7c7b\u5bb6\u56ed\u7684\u4eba\u6c11\uff0c\u90fd\u6709\u8d23\u4efb\u4fdd\u536b\u81ea\u5df1\u7684\u5bb6\u56ed\uff0c\u73b0\u5728\u6307\u6325\u5b98\u9700\u8981\u4f60\u524d\u5f80\u4e1b\u6797\u8981\u585e\uff0c\u4fdd\u536b\u90a3\u91cc\u7684\u80fd\u91cf\u6c34\u6676",
		"\u68ee\u6797\u90fd\u5df2\u7ecf\u88ab\u9b54\u517d\u9500\u6bc1\u6b86\u5c3d\uff0c\u5269\u4e0b\u7684\u53ea\u6709\u6c99\u4e18\uff01\u8fd9\u91cc\u6c34\u6676\u5854\u6709\u81f3\u5173\u91cd\u8981\u7684\u4f5c\u7528\uff0c\u4f60\u5fc5\u987b\u5b88\u62a4\u597d\u5b83",
		"\u8fd9\u662f\u4e00\u7247\u975e\u5e38\u5bb9\u6613\u8ff7\u5931\u65b9\u5411\u7684\u68ee\u6797.\u80fd\u91cf\u6c34\u6676\u5c31\u5728\u5176\u4e2d\uff0c\u5c3d\u53ef\u80fd\u7684\u4fdd\u62a4\u5b83\u628a\uff01",
		"\u9759\u5bc2\u7684\u5ce1\u8c37\u4e2d\u9690\u85cf\u7740\u4eba\u7c7b\u5bb6\u56ed\u7684\u80fd\u91cf\u6c34\u6676\uff0c\u9b54\u65cf\u6d3e\u51fa\u66f4\u5927\u91cf\u9b54\u517d\u8981\u8bd5\u56fe\u6467\u6bc1\u5b83\uff0c\u4f60\u5fc5\u987b\u5b88\u62a4\u597d\u5b83"
	};
	/**
	 * Scroll position of the shop's running hint, 2 px per frame; the closing curtain resets it to
	 * 0.
	 */
	private int textInterval;
	/**
	 * Upward scroll of the selected map's description in the map menu, one pixel per frame; reset
	 * when the selection changes.
	 */
	private int textDelay;
	/**
	 * Zero-based map chosen in the map menu; currentLevelSlot is this plus one and serves as map
	 * number and crystalPosition row.
	 */
	private int currentLevelSelectIndex = 0;
	private int currentLevelSlot = 1;
	/**
	 * Which maps the menu lets the player choose; a win on the last wave sets the next entry, and
	 * index 4 is set once the fourth map is won.
	 */
	private boolean[] levelUnlocked = {
		true,
		false,
		false,
		false,
		false
	};
	// per item: [0] attack bonus, [1] price, [2] owned count
	private int[][] shopItemPrices = new int[5][3];
	/**
	 * Per item: [0] name, [1] attack text, [2] price text.
	 */
	private String[][] shopItemNames = new String[5][3];
	/**
	 * ownedItemNames, ownedItemCounts and ownedItemShopIndex form a compact list of items with a
	 * non-zero count, rebuilt by collectOwnedItems for the item slot menu.
	 */
	private String[] ownedItemNames = new String[5];
	private int[] ownedItemCounts = new int[5];
	private int[] ownedItemShopIndex = new int[5];
	private int currentShopSelectIndex = 0;
	private boolean isPurchaseSuccessful = false;
	private byte shopAnimationFrame;
	/**
	 * Frames since the last purchase attempt; the shop hint shows while it is below 10. Starting
	 * at 11 keeps the hint hidden until the first attempt.
	 */
	private byte promptDisplayTimer = 11;
	/**
	 * Page of the open dialog, 9 lines per page; drawDialog steps it and resets it on exit.
	 */
	private int dialogPageIndex = 0;
	private byte transitionCounter = 0;
	private byte fadeOutCounter = 0;
	private byte pauseMenuOptionIndex = 0;
	private String[] pauseMenuOptions = {
		"返回游戏",
		"游戏帮助",
		"回主功能表"
	};
	/**
	 * Map tile drawn at the view's top-left, one tile left of and above the visible area since
	 * drawMap starts drawing at -16; it may be -1 near the map edge.
	 */
	private int startTileX = 0;
	private int startTileY = 0;
	private short tileX;
	private short tileY;
	private short screenTopLeftX = 0;
	private short screenTopLeftY = 0;
	private int tileColumn;
	private int tileRow;
	private short drawStartTileX;
	private short drawStartTileY;
	private short lowerRightTileX;
	private short lowerRightTileY;
	private short firstTileScreenX;
	private short firstTileScreenY;
	/**
	 * waveBannerTimer counts frames since the wave started and drives the banner text;
	 * waveBannerOffset slides the banner image up after the text has shown.
	 */
	private byte waveBannerTimer;
	private byte waveBannerOffset;
	private String[] wave_txt = { "\u9b54\u8702\u602a\u5c06\u8981\u6765\u88ad!", "\u523a\u9885\u5c06\u8981\u88ad\u6765!",
			"\u9b3c\u706b\u5c06\u8981\u88ad\u6765!", "\u6398\u5730\u866b\u5c06\u8981\u88ad\u6765!",
			"\u86c7\u9b54\u602a\u5c06\u8981\u88ad\u6765!", "\u725b\u5934\u4eba\u5c06\u8981\u88ad\u6765!",
			"\u6b7b\u795e\u4e4b\u9996\u5c06\u8981\u88ad\u6765!", "\u5de8\u9b54\u8759\u8760\u5c06\u8981\u88ad\u6765!",
			"\u5de8\u9b54\u874e\u5c06\u8981\u88ad\u6765!", "\u9b54\u9f99\u5c06\u8981\u88ad\u6765!" };
	/**
	 * Draw queue per map cell, rebuilt each frame: [0] kind (tower type 0–5, 6 for an enemy, -1
	 * empty), [1] [2] image position, [3]–[6] clip rectangle. drawMap fills it, drawSprites paints
	 * and clears it.
	 */
	private int[][][] m_sprite = null;
	private String[] buildMenuItems = {
		"建造", "升级", "物品"
	};
	private String[] towerNames = {
		"\u80fd\u91cf\u5854", "\u706b\u7131\u5854", "\u5e7b\u9b54\u5854", "\u5149\u7535\u5854",
		"\u805a\u80fd\u5854", "\u5c60\u9b54\u5854"
	};
	private String[] towerDescriptions = {
		"\u666e\u901a\u653b\u51fb\u5854", "\u6709\u6301\u7eed\u4f24\u5bb3",
		"\u6709\u51cf\u901f\u6548\u679c", "\u6709\u94fe\u9501\u4f24\u5bb3", "\u83b7\u5f97\u989d\u5916\u91d1\u5e01",
		"\u7ec8\u6781\u9632\u5fa1\u5854"
	};
	private int selectedBuildX;
	private int selectedBuildY;
	private int cursorScreenX;
	private int cursorScreenY;
	private int buildMenuIndex;
	private int buildMenuLevel = 1;
	/**
	 * Index into towerNames and towerStats chosen with up and down in build mode 0.
	 */
	private int selectedTowerType;
	/**
	 * 0 build, 1 upgrade, 2 items; copied from buildMenuIndex when the first menu level is
	 * confirmed.
	 */
	private int buildMode;
	private int selectedItemIndex;
	private int selectedSlotIndex;
	private boolean showCannotFinish = false;
	private byte cannotFinishTimer;
	private int locationOfScreenX;
	private int locationOfScreenY;
	private byte flashTowerFrame;
	/**
	 * Squared pixel distances from the tower being processed to each enemy, compared with the
	 * squared range.
	 */
	private int[] enemyDistances = new int[10];
	/**
	 * Per tower cell, counts frames with a target in range; modulo 4 it picks the shot phase, so a
	 * tower hits at most once every 4 frames.
	 */
	private int[][] attackCounters = null;
	/**
	 * Eight-way direction from a tower to its target, 0 up then clockwise to 7 up-left; it picks a
	 * 17 px column in the fire shot image.
	 */
	private int fireDirection;
	private Image flashImage;
	/**
	 * Per enemy, a shift applied to the source position of its frame in the wave image:
	 * shadowOffset[level] while slowed, twice that on alternate frame pairs while burning, 0
	 * otherwise.
	 */
	private int[][] enemyShadowOffset = new int[10][2];
	private int[][] shadowOffset = {{78, 0}, {0, 19}, {0, 18}, {0, 58}, {61, 0}, {0, 47}, {17, 0}, {0, 38}, {108, 0}, {62, 0}};
	private Image protectImage;
	private byte crystalFrame;
	/**
	 * Crystal tile per map slot, read from the end of the map file; enemies count as escaped once
	 * their row reaches the crystal's row.
	 */
	private byte[][] crystalPosition = new byte[4][2];
	/**
	 * Escaped enemies per wave; drawMap sums them into survivor and declares defeat at
	 * escapeLimit.
	 */
	private byte[] enemiesOutSide = new byte[10];
	private byte escapeLimit = 20;
	private byte survivor;
	/**
	 * Number of waves; clearing wave levelnumber - 1 wins the map.
	 */
	private byte levelnumber = 10;
	private int pathTargetX;
	private int pathTargetY;
	/**
	 * Per cell and enemy, 1 when the cell is blocked or that enemy has already visited it while
	 * following its path.
	 */
	private int[][][] enemyPathBlocked = null;
	// per wave, 12 frames of {srcX, srcY, clipOffsetX, clipOffsetY, width, height}
	private int[][][] enemyFrames = {{{0, -4, 0, -4, 38, 34}, {-39, -3, 0, -3, 38, 34}, {0, -4, 0, -4, 38, 34},
			{-38, -75, 0, -4, 19, 32}, {-57, -75, 0, -4, 19, 32}, {-38, -75, 0, -4, 19, 32}, {0, -75, 0, -4, 19, 32},
			{-19, -75, 0, -4, 19, 32}, {0, -75, 0, -4, 19, 32}, {-1, -39, 0, -4, 38, 34}, {-40, -38, 0, -3, 37, 34},
			{-1, -39, 0, -4, 38, 34}},
			{{0, 0, 0, 0, 17, 18}, {-19, 0, 0, 0, 17, 18}, {-39, 0, 0, 0, 17, 18}, {0, 0, 0, 0, 17, 18},
			{-19, 0, 0, 0, 17, 18}, {-39, 0, 0, 0, 17, 18}, {0, 0, 0, 0, 17, 18}, {-19, 0, 0, 0, 17, 18},
			{-39, 0, 0, 0, 17, 18}, {0, 0, 0, 0, 17, 18}, {-19, 0, 0, 0, 17, 18}, {-39, 0, 0, 0, 17, 18}},
			{{0, 0, 0, 0, 16, 17}, {-17, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17},
			{-17, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17}, {-17, 0, 0, 0, 16, 17},
			{0, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17}, {-17, 0, 0, 0, 16, 17}, {0, 0, 0, 0, 16, 17}},
			{{0, 0, 0, 0, 29, 28}, {-30, 0, 0, 0, 29, 28}, {0, 0, 0, 0, 29, 28}, {0, -29, 0, 0, 29, 28},
			{-30, -29, 0, 0, 29, 28}, {0, -29, 0, 0, 29, 28}, {0, 0, 0, 0, 29, 28}, {-30, 0, 0, 0, 29, 28},
			{0, 0, 0, 0, 29, 28}, {0, -29, 0, 0, 29, 28}, {-30, -29, 0, 0, 29, 28}, {0, -29, 0, 0, 29, 28}},
			{{-39, 0, 0, 0, 11, 40}, {-51, 0, 0, 0, 10, 40}, {-39, 0, 0, 0, 11, 40}, {0, 0, 0, 0, 15, 40},
			{-16, 0, 0, 0, 22, 40}, {0, 0, 0, 0, 15, 40}, {0, -42, 0, 0, 22, 39}, {-23, -42, 0, 0, 15, 39},
			{0, -42, 0, 0, 22, 39}, {-38, -41, 0, 0, 10, 40}, {-49, -41, 0, 0, 11, 40}, {-38, -41, 0, 0, 10, 40}},
			{{-42, 0, 0, 0, 24, 24}, {-70, 0, 0, 0, 16, 24}, {-42, 0, 0, 0, 24, 24}, {-45, -25, 0, 0, 19, 22},
			{-65, -25, 0, 0, 16, 22}, {-45, -25, 0, 0, 19, 22}, {0, -25, 0, 0, 17, 22}, {-17, -25, 0, 0, 20, 22},
			{0, -25, 0, 0, 17, 22}, {0, 0, 0, 0, 16, 24}, {-17, 0, 0, 0, 24, 24}, {0, 0, 0, 0, 16, 24}},
			{{0, -38, 0, -4, 16, 16}, {0, -38, 0, -4, 16, 16}, {0, -38, 0, -4, 16, 16}, {0, -55, 0, -4, 16, 16},
			{0, -55, 0, -4, 16, 16}, {0, -55, 0, -4, 16, 16}, {0, -21, 0, -4, 16, 16}, {0, -21, 0, -4, 16, 16},
			{0, -21, 0, -4, 16, 16}, {0, -4, 0, -4, 16, 16}, {0, -4, 0, -4, 16, 16}, {0, -4, 0, -4, 16, 16}},
			{{-71, 0, 0, 0, 34, 37}, {-107, 0, 0, 0, 34, 37}, {-71, 0, 0, 0, 34, 37}, {-71, 0, 0, 0, 34, 37},
			{-107, 0, 0, 0, 34, 37}, {-71, 0, 0, 0, 34, 37}, {0, 0, 0, 0, 35, 37}, {-36, 0, 0, 0, 34, 37},
			{0, 0, 0, 0, 35, 37}, {0, 0, 0, 0, 35, 37}, {-36, 0, 0, 0, 34, 37}, {0, 0, 0, 0, 35, 37}},
			{{-9, -90, 0, 0, 43, 50}, {-53, -88, 0, 0, 43, 53}, {-9, -90, 0, 0, 43, 50}, {-54, 0, 0, 0, 53, 43},
			{-54, -44, 0, 0, 51, 43}, {-54, 0, 0, 0, 53, 43}, {0, 0, 0, 0, 53, 43}, {0, -44, 0, 0, 52, 43},
			{0, 0, 0, 0, 53, 43}, {-9, -144, 0, 0, 43, 50}, {-53, -143, 0, 0, 43, 53}, {-9, -144, 0, 0, 43, 50}},
			{{0, -52, 0, 0, 61, 51}, {0, -52, 0, 0, 61, 51}, {0, -52, 0, 0, 61, 51}, {0, -52, 0, 0, 61, 51},
			{0, -52, 0, 0, 61, 51}, {0, -52, 0, 0, 61, 51}, {0, 0, 0, 0, 61, 51}, {0, 0, 0, 0, 61, 51},
			{0, 0, 0, 0, 61, 51}, {0, 0, 0, 0, 61, 51}, {0, 0, 0, 0, 61, 51}, {0, 0, 0, 0, 61, 51}}};
	/**
	 * Frames since the wave began: the countdown shows at frames 179–199, enemy i appears at 200 +
	 * i × flyDelay, and the HUD ring lights one dot per 25 frames.
	 */
	private int frameCount = 0;
	private int exitPointX;
	private int exitPointY;
	/**
	 * Screen position that enemy offsets [3] and [4] are added to: the spawn tile's screen
	 * position, shifted by enemyScreenPosition for the current frame's size.
	 */
	private int canvasCameraX;
	private int canvasCameraY;
	/**
	 * Per enemy, copied from levelRelateInfo at wave start: [0] alive, [1] health, [2] extra
	 * damage taken per hit, [3] [4] pixel offset from the spawn, [5] spawned, [6] step counter,
	 * [7] [8] tile, [9] kill reward, [10] animation counter, [11] direction (1 up, 2 down, 3 left,
	 * 4 right), [12] speed, [13] escaped, [14] wave size, [15] [16] burn ticks and level, [17]
	 * [18] slow level and ticks, [19] [20] chain level and frame, [21] reward bonus level, [22]
	 * death frame.
	 */
	private int[][] enemyInfo = new int[10][23];
	/**
	 * Template row per wave; loadMap overwrites [7] [8] with the map's spawn tile. For wave 0: 10
	 * enemies of 100 health, reward 10, speed 4.
	 */
	private int[][] levelRelateInfo = new int[10][23];
	/**
	 * Current wave, 0 to 9; indexes the wave tables such as enemyFrames, wave_txt and waveBonus.
	 */
	private byte level;
	/**
	 * Counts frames once no enemy is alive; at 9 the closing curtain and shop begin.
	 */
	private byte animTimer;
	/**
	 * Kill rewards per wave; updateGold rebuilds the current wave's entry each frame, so earlier
	 * entries keep the total from when their wave ended.
	 */
	private int[] waveRewards = new int[10];
	/**
	 * Flat bonus added to gold for the current wave index, e.g. 50 during wave 2.
	 */
	private int[] waveBonus = {0, 20, 50, 90, 140, 200, 270, 350, 440, 540};
	/**
	 * Widths of the ground shadow ellipse per wave, [0] for vertical and [1] for horizontal
	 * movement.
	 */
	private int[][] enemyGraphicsWidth = {{17, 15}, {10, 10}, {8, 8}, {12, 12}, {4, 4}, {8, 8}, {8, 8}, {10, 10}, {0, 0}, {30, 30}};
	private int exitPointOfScreenX;
	private int exitPointOfScreenY;
	/**
	 * Full health bar width per wave; a bar shrinks in proportion to health.
	 */
	private int[] enemyImageWidth = {32, 15, 15, 30, 13, 16, 14, 25, 35, 40};
	private int roleDrawX;
	private int roleDrawY;
	private byte animFrame;
	/**
	 * 0 until loadMap's first call, which only sets up the transition and sets 1; the second call,
	 * from subState 4, loads the map and resets it to 0.
	 */
	private short mapLoadStarted = 0;
	/**
	 * Last decoded cell (tile, collision, walkable); a repeat run in the map file copies it into
	 * the following cells.
	 */
	private byte[] tileBuffer = new byte[3];
	private Image dragonImage;
	private int fontCharWidth;
	private int fontHeight;
	/**
	 * Pixel width of one glyph in the bitmap font used by drawText.
	 */
	private int digitWidth = 9;
	private int tickCounter = 0;
	private Image myFont;

	/**
	 * Writes roleLevel as a single int into the role store, replacing record 1 when a record
	 * exists and adding it otherwise. Failures are caught and only printed.
	 */
	public final void saveRole() {
		try {
			RecordStore Rs = RecordStore.openRecordStore("MSFST", true);
			ByteArrayOutputStream Bos = new ByteArrayOutputStream();
			DataOutputStream Dos = new DataOutputStream(Bos);
			Dos.writeInt(roleLevel);
			byte[] b = Bos.toByteArray();
			if (Rs.getNumRecords() > 0) {
				Rs.setRecord(1, b, 0, b.length);
			} else {
				Rs.addRecord(b, 0, b.length);
			}
			Bos.close();
			Rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't save Role RMS");
		}
	}

	/**
	 * Splits s into lines no wider than maxWidth in smallFont. A line ends when the running width
	 * reaches maxWidth, and the character that crossed it starts the next line; a newline ends a
	 * line and is dropped. Example with 6 px characters and maxWidth 20: the fourth character
	 * brings the sum to 24, so the first line holds three characters. Also sets textHighlightLine.
	 */
	private String[] wrapText(String s, int maxWidth) {
		int start = 0;
		int width = 0;
		int line = 0;
		Vector lines = new Vector();
		for (int i = 0; i < s.length(); i++) {
			if ((width += smallFont.charWidth(s.charAt(i))) >= maxWidth || s.charAt(i) == '\n') {
				lines.addElement(s.substring(start, i));
				start = i;
				if (s.charAt(i) == '\n') {
					start++;
					textHighlightLine = line;
				}
				line++;
				width = 0;
			}
		}
		if (start < s.length()) {
			lines.addElement(s.substring(start));
		}
		String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = (String) lines.elementAt(i);
		}
		return result;
	}

	/**
	 * Returns the image at path, or null after printing a message when loading fails.
	 */
	private static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			System.out.println("加图片出错！");
		}
		return image;
	}

	/**
	 * Allocates a fresh grid for the current map size and sets all 13 fields of every cell to -1:
	 * no tower, upgrade level -1, empty item slots.
	 */
	private void initTowerGrid() {
		towerGrid = null;
		towerGrid = new int[mapWidth][mapHeight][13];
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				for (int k = 0; k < 13; k++) {
					towerGrid[x][y][k] = -1;
				}
			}
		}
	}

	/**
	 * Reads the server text and stored role level, fills the tower, shop and wave tables, sets the
	 * view to 15 by 20 tiles and loads the shared images, then starts the frame thread.
	 */
	public TowerDefenseCanvas() {
		try {
			InputStream is = getClass().getResourceAsStream("/yicha.txt");
			byte b[] = new byte[is.available()];
			is.read(b);
			is.close();
			String s = new String(b);
			s = s.trim();
			// Split at the first '|': text before it is the host, text after it the port.
			int index = s.indexOf("|");
			serverHost = s.substring(0, index);
			serverPort = s.substring(index + 1,
									 s.length());
			System.out.println("s_txt = " + serverHost);
			System.out.println("s_port = " + serverPort);
		} catch (IOException e) {
			System.out.println(e + "readTxtUserAndPassword出错");
		}
		// Loads roleLevel from record 1 of the role store when the store has a record; any failure
		// leaves it at 0 after printing a message.
		try {
			RecordStore Rs = RecordStore.openRecordStore("MSFST", true);
			if (Rs.getNumRecords() > 0) {
				ByteArrayInputStream Bis = new ByteArrayInputStream(Rs.getRecord(1));
				DataInputStream Dis = new DataInputStream(Bis);
				roleLevel = Dis.readInt();
				Dis.close();
				Bis.close();
			}
			Rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't load Role RMS");
		}
		setFullScreenMode(true);
		initLevelTable();

		// Tower type 0, laid out as described at towerStats: it costs 25 to build, and its first
		// upgrade costs 50 and raises attack from 3 to 10.
		towerStats[0][0] = 3;
		towerStats[0][1] = 10;
		towerStats[0][2] = 20;
		towerStats[0][3] = 50;
		towerStats[0][4] = 80;
		towerStats[0][5] = 120;
		towerStats[0][6] = 270;
		towerStats[0][7] = 80;
		towerStats[0][8] = 0;
		towerStats[0][9] = 25;
		towerStats[0][10] = 50;
		towerStats[0][11] = 100;
		towerStats[0][12] = 200;
		towerStats[0][13] = 400;
		towerStats[0][14] = 600;
		towerStats[0][15] = 999;

		towerStats[1][0] = 5;
		towerStats[1][1] = 15;
		towerStats[1][2] = 25;
		towerStats[1][3] = 55;
		towerStats[1][4] = 88;
		towerStats[1][5] = 130;
		towerStats[1][6] = 190;
		towerStats[1][7] = 80;
		towerStats[1][8] = 2;
		towerStats[1][9] = 40;
		towerStats[1][10] = 80;
		towerStats[1][11] = 165;
		towerStats[1][12] = 300;
		towerStats[1][13] = 525;
		towerStats[1][14] = 758;
		towerStats[1][15] = 1009;

		towerStats[2][0] = 5;
		towerStats[2][1] = 20;
		towerStats[2][2] = 25;
		towerStats[2][3] = 70;
		towerStats[2][4] = 100;
		towerStats[2][5] = 140;
		towerStats[2][6] = 180;
		towerStats[2][7] = 80;
		towerStats[2][8] = 10;
		towerStats[2][9] = 45;
		towerStats[2][10] = 90;
		towerStats[2][11] = 180;
		towerStats[2][12] = 305;
		towerStats[2][13] = 540;
		towerStats[2][14] = 900;
		towerStats[2][15] = 1285;

		towerStats[3][0] = 6;
		towerStats[3][1] = 30;
		towerStats[3][2] = 50;
		towerStats[3][3] = 90;
		towerStats[3][4] = 120;
		towerStats[3][5] = 180;
		towerStats[3][6] = 250;
		towerStats[3][7] = 80;
		towerStats[3][8] = 3;
		towerStats[3][9] = 60;
		towerStats[3][10] = 125;
		towerStats[3][11] = 285;
		towerStats[3][12] = 515;
		towerStats[3][13] = 655;
		towerStats[3][14] = 795;
		towerStats[3][15] = 1295;

		towerStats[4][0] = 2;
		towerStats[4][1] = 10;
		towerStats[4][2] = 20;
		towerStats[4][3] = 50;
		towerStats[4][4] = 80;
		towerStats[4][5] = 120;
		towerStats[4][6] = 200;
		towerStats[4][7] = 80;
		towerStats[4][8] = 5;
		towerStats[4][9] = 200;
		towerStats[4][10] = 500;
		towerStats[4][11] = 1000;
		towerStats[4][12] = 1500;
		towerStats[4][13] = 2000;
		towerStats[4][14] = 2500;
		towerStats[4][15] = 5000;

		// Type 5 occupies 2 × 2 cells; with range 96 px and build cost 3000 it is the strongest
		// row.
		towerStats[5][0] = 300;
		towerStats[5][1] = 600;
		towerStats[5][2] = 1200;
		towerStats[5][3] = 2400;
		towerStats[5][4] = 4800;
		towerStats[5][5] = 9600;
		towerStats[5][6] = 15000;
		towerStats[5][7] = 96;
		towerStats[5][8] = 10;
		towerStats[5][9] = 3000;
		towerStats[5][10] = 1000;
		towerStats[5][11] = 3000;
		towerStats[5][12] = 6000;
		towerStats[5][13] = 8000;
		towerStats[5][14] = 10000;
		towerStats[5][15] = 20000;

		// Column 0 of shopItemPrices is the attack an equipped item adds per hit and column 1 its
		// price; column 2, the owned count, starts at 0.
		shopItemNames[0][0] = "紫檀精";
		shopItemNames[0][1] = "攻击+10";
		shopItemNames[0][2] = "金币:100";
		shopItemPrices[0][0] = 10;
		shopItemPrices[0][1] = 100;

		shopItemNames[1][0] = "巨魔血";
		shopItemNames[1][1] = "攻击+20";
		shopItemNames[1][2] = "金币:200";
		shopItemPrices[1][0] = 20;
		shopItemPrices[1][1] = 200;

		shopItemNames[2][0] = "妖兽心";
		shopItemNames[2][1] = "攻击+30";
		shopItemNames[2][2] = "金币:300";
		shopItemPrices[2][0] = 30;
		shopItemPrices[2][1] = 300;

		shopItemNames[3][0] = "蓝魔泪";
		shopItemNames[3][1] = "攻击+40";
		shopItemNames[3][2] = "金币:400";
		shopItemPrices[3][0] = 40;
		shopItemPrices[3][1] = 400;

		shopItemNames[4][0] = "魔水晶";
		shopItemNames[4][1] = "攻击+50";
		shopItemNames[4][2] = "金币:500";
		shopItemPrices[4][0] = 50;
		shopItemPrices[4][1] = 500;

		isAppRunning = true;

		// 8888 matches no key case, so no input is pending.
		presskey = 8888;
		mapWidth = 0;
		mapHeight = 0;
		characterX = 3;
		characterY = 3;
		pixelOffsetX = 0;
		pixelOffsetY = 0;
		moveState = 1;
		walkDirection = 1;
		walkStep = 0;
		// At the default 240 × 320 canvas this gives 15 × 20 visible tiles; with these margins an
		// unclamped view puts the cursor 112 px from the left and 144 px from the top.
		gameViewHeight = canvasHeight;
		gameViewWidth = canvasWidth;
		visibleTilesY = gameViewHeight / 16;
		visibleTilesX = gameViewWidth / 16;
		viewMarginX = 7;
		viewMarginY = 9;
		// All images load in one try block, so a failure leaves that image and every one after it
		// null, without a message.
		try {
			bombNormal = Image.createImage("/bombnormal.png");
			bombBig = Image.createImage("/bombbig.png");
			bombFire = Image.createImage("/bombfire.png");
			bombWater = Image.createImage("/bombwater.png");
			bombFlash = Image.createImage("/bombflash.png");
			bombTanlan = Image.createImage("/bombtanlan.png");
			flashImage = Image.createImage("/flashxiaoguo.png");

			previewImage0 = Image.createImage("/mappre0.png");
			previewImage1 = Image.createImage("/mappre1.png");
			previewImage2 = Image.createImage("/mappre2.png");
			previewImage3 = Image.createImage("/mappre3.png");

			dragonImage = Image.createImage("/menglong.png");
			upDown = Image.createImage("/updown.png");
			leftRight = Image.createImage("/LR.png");
			titleImage = Image.createImage("/title.png");
			itemImage = Image.createImage("/item.png");
			flashImageItem = Image.createImage("/itemflash.png");
			myFont = Image.createImage("/string.png");
			stateUI = Image.createImage("/state.png");
			stateUI2 = Image.createImage("/state1.png");
			ctlUI = Image.createImage("/control.png");
			buttonControl = Image.createImage("/bcontrol.png");
			numberUI = Image.createImage("/321.png");
			bottomBarImage = Image.createImage("/bottom.png");
			menu = Image.createImage("/menu.png");
			moneyIcon = Image.createImage("/money.png");
			attackIcon = Image.createImage("/attack.png");
			dieIcon = Image.createImage("/die.png");
			buyImage = Image.createImage("/buy.png");
			selectMapImage = Image.createImage("/selectmap.png");
			roleSkin = Image.createImage("/role.png");
			Image.createImage("/npc.png");
			towerNormal = Image.createImage("/tnormal.png");
			towerFire = Image.createImage("/tfire.png");
			towerWater = Image.createImage("/twater.png");
			towerFlash = Image.createImage("/tflash.png");
			towerBig = Image.createImage("/tbig.png");
			towerPoison = Image.createImage("/ttanlan.png");

			protectImage = Image.createImage("/protectbuild.png");

			towerFlash3 = Image.createImage("/tflash3.png");
			towerFire3 = Image.createImage("/tfire3.png");
			towerWater3 = Image.createImage("/twater3.png");
			towerNormal3 = Image.createImage("/tnormal3.png");
			towerBig3 = Image.createImage("/tbig3.png");

			sbuild = Image.createImage("/sbuilding.png");
			bbuild = Image.createImage("/bbuilding.png");

			Image.createImage("/out.png");
			logoImage1 = Image.createImage("/logo1.png");
			logoImage2 = Image.createImage("/logo2.png");
		} catch (Exception e) {
		}
		new Thread(this).start();
	}

	/**
	 * Measures the bold system font each frame; drawSoftKeys sizes its key panels from these two
	 * values.
	 */
	protected final void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		fontCharWidth = g.getFont().stringWidth("的");
		fontHeight = g.getFont().getHeight();
		drawFrame(g);
	}

	/**
	 * Frame loop: paint synchronously, then sleep so a frame takes about 139 ms. Drawing time is
	 * measured from frameStartTime, taken after each sleep; e.g. 40 ms of drawing gives a 99 ms
	 * sleep, and 139 ms or more still sleeps 20 ms. Exceptions in a frame are printed and the loop
	 * goes on; after it ends the MIDlet is destroyed.
	 */
	public final void run() {
		gameState = 0;
		subState = 0;
		while (isAppRunning) {
			try {
				repaint();
				serviceRepaints();
				frameDelay = 139L - (System.currentTimeMillis() - frameStartTime);
				if (frameDelay <= 0L) {
					frameDelay = 20L;
				}
				Thread.sleep(frameDelay);
				frameStartTime = System.currentTimeMillis();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (TowerDefenseMidlet.instance != null) {
			TowerDefenseMidlet.instance.destroyApp(true);
		}
	}

	/**
	 * When another screen covers the canvas during play, switch to the pause menu.
	 */
	protected final void hideNotify() {
		if (gameState == 2) {
			subState = 2;
		}
	}

	/**
	 * Dispatches one frame by gameState. Besides drawing, many branches move the game forward, so
	 * the order of calls inside a case matters.
	 */
	private void drawFrame(Graphics g) {
		switch (gameState) {
		case 0:
			// subState is set to 25 right before the switch reads it, so the case 25 branch runs:
			// the logo images are released and the main menu opens with its first option.
			subState = 25;
			switch (subState++) {
			case 5:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(logoImage1,
							(getWidth() - logoImage1.getWidth()) / 2,
							(getHeight() - logoImage1.getHeight()) / 2,
							0);
				break;
			case 15:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(logoImage2,
							(getWidth() - logoImage2.getWidth()) / 2,
							(getHeight() - logoImage2.getHeight()) / 2,
							0);
				break;
			case 25:
				logoImage1 = null;
				logoImage2 = null;
				System.gc();
				gameState = 1;
				subState = 0;
				currentSelectedOptionIndex = 0;
				break;
			default:
				break;
			}
			break;
		case 1:
			drawMainMenu(g);
			break;
		case 2:
			switch (subState) {
			case 0:
				// A step in progress: each frame adds 8 px in the walk direction, and after two
				// frames the cursor moves one tile and the offset is cleared.
				if (moveState == 2) {
					walkStep++;
					switch (walkDirection) {
					case 1:
						pixelOffsetY += 8;
						break;
					case 2:
						pixelOffsetY -= 8;
						break;
					case 3:
						pixelOffsetX += 8;
						break;
					case 4:
						pixelOffsetX -= 8;
						break;
					}
					if (walkStep >= 2) {
						walkStep = 0;
						moveState = 1;
						pixelOffsetX = 0;
						switch (walkDirection) {
						case 1:
							// getViewSide 3 (or 1 horizontally) means the view follows the cursor,
							// so the view start moves with the tile; otherwise only the cursor
							// moves on screen.
							if (getViewSide() == 3) {
								startTileY++;
							}
							characterY++;
							pixelOffsetY = 0;
							break;
						case 2:
							if (getViewSide() == 3) {
								startTileY--;
							}
							characterY--;
							pixelOffsetY = 0;
							break;
						case 3:
							if (getViewSide() == 1) {
								startTileX++;
							}
							characterX++;
							pixelOffsetX = 0;
							break;
						case 4:
							if (getViewSide() == 1) {
								startTileX--;
							}
							characterX--;
							pixelOffsetX = 0;
							break;
						}
					}
				}
				// Direction keys start a step only between steps and only onto a cell inside the
				// map; the facing changes even when the step is refused. A held key keeps presskey
				// set until keyReleased clears it, so holding keeps walking.
				if (walkStep == 0) {
					switch (presskey) {
					case -6:
					case Canvas.KEY_NUM5:
						// On a tower cell the build menu opens on its second entry, upgrade;
						// hasTower also points selectedBuildX/Y at a big tower's origin cell.
						if (hasTower(characterX, characterY)) {
							buildMenuIndex = 1;
						}
						subState = 1;
						presskey = 8888;
						break;
					case -4:
						if (canMove(characterX + 1, characterY)) {
							pixelOffsetX = 0;
							moveState = 2;
						}
						walkDirection = 3;
						break;
					case -3:
						if (canMove(characterX - 1, characterY)) {
							pixelOffsetX = 0;
							moveState = 2;
						}
						walkDirection = 4;
						break;
					case -2:
						if (canMove(characterX, characterY + 1)) {
							pixelOffsetY = 0;
							moveState = 2;
						}
						walkDirection = 1;
						break;
					case -1:
						if (canMove(characterX, characterY - 1)) {
							pixelOffsetY = 0;
							moveState = 2;
						}
						walkDirection = 2;
						break;
					}
				}
				// Pause only while idle, so a step in progress is never cut off.
				if (moveState == 1) {
					switch (presskey) {
					case -7:
						subState = 2;
						presskey = 8888;
						break;
					}
				}
				drawMap(g);
				break;
			case 1:
				drawMap(g);
				drawBuildMenu(g);
				break;
			case 2:
				drawPauseMenu(g);
				break;
			// Opening: one black frame, then subState 4 loads the map on its first frame and draws
			// it behind two black halves sliding apart by gameViewWidth / 20 per frame; at 240 px
			// that is 12 px, 120 px after 10 frames, when play starts.
			case 3:
				g.setClip(0, 0, gameViewWidth, gameViewHeight);
				g.setColor(0x000000);
				g.fillRect(0,
						   0,
						   gameViewWidth,
						   gameViewHeight);
				subState = 4;
				transitionCounter = 0;
				break;
			case 4:
				if (transitionCounter == 0) {
					loadMap(mapIndex);
				}
				drawMap(g);
				g.setClip(0, 0, gameViewWidth, gameViewHeight);
				g.setColor(0x000000);
				g.fillRect(0 - gameViewWidth / 20 *
						   transitionCounter, 0, gameViewWidth >> 1, gameViewHeight);
				g.fillRect((gameViewWidth >> 1) + gameViewWidth / 20 *
						   transitionCounter, 0, gameViewWidth >> 1, gameViewHeight);
				transitionCounter++;
				if (transitionCounter >= 10) {
					subState = 0;
				}
				break;
			case 5:
				if (drawDialog(g, helpText) != 0) {
					subState = 2;
				}
				break;
			// Between waves the two halves slide in from the edges over 10 frames, then the shop
			// is drawn; fadeOutCounter is parked at 11 so the byte stops growing. presskey is
			// cleared during the slide so the shop does not act on a press made during it.
			case 9:
				fadeOutCounter++;
				if (fadeOutCounter <= 10) {
					textInterval = 0;
					g.setClip(0, 0, gameViewWidth, gameViewHeight);
					g.setColor(0x000000);
					g.fillRect(0 - gameViewWidth / 2 + gameViewWidth / 20 *
							   fadeOutCounter, 0, gameViewWidth >> 1,
							   gameViewHeight);
					g.fillRect(gameViewWidth - gameViewWidth / 20 *
							   fadeOutCounter, 0, gameViewWidth >> 1,
							   gameViewHeight);
					presskey = 888;
				} else {
					fadeOutCounter = 11;
					drawShop(g);
				}
				break;
			// Defeat: confirm resets the game, frees the map and returns to the main menu title.
			case 13:
				g.setClip(0, 0, gameViewWidth, gameViewHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, gameViewWidth, gameViewHeight);
				g.setColor(0xffffff);
				g.drawString("任务失败!", gameViewWidth / 2, gameViewHeight / 2,
							 Graphics.TOP | Graphics.HCENTER);
				g.drawString("返回", gameViewWidth / 2 - 7, gameViewHeight,
							 Graphics.TOP | Graphics.LEFT);
				if ((presskey == Canvas.KEY_NUM5) ||
					(presskey == -6)) {
					resetLevel();
					clearMapData();
					gameState = 1;
					subState = 0;
					presskey = 888;
				}
				break;
			// Victory: confirm returns to the map menu, or to the title once levelUnlocked[4] is
			// set after the last map.
			case 14:
				g.setClip(0, 0, gameViewWidth, gameViewHeight);
				drawBackground(g, 0, 0, gameViewWidth, gameViewHeight);
				g.setColor(0x000000);
				g.drawString("胜利", gameViewWidth / 2 - 15, gameViewHeight / 2,
							 Graphics.TOP | Graphics.LEFT);
				if (presskey == Canvas.KEY_NUM5) {
					resetLevel();
					clearMapData();
					gameState = 1;
					subState = 1;
					if (levelUnlocked[4]) {
						subState = 0;
					}
					presskey = 888;
				}
				break;
			}
			break;
		// Activation screen. If roleLevel already matches, the menu is restored and this frame is
		// still drawn.
		case 100:
			if (roleLevel == requiredRoleLevel) {
				gameState = 1;
				subState = 1;
				currentSelectedOptionIndex = 0;
			}
			g.setFont(smallFont);
			g.setColor(0);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			currentTime = System.currentTimeMillis();
			// Once a second the banner image is reloaded, alternating between the two files by
			// adFrame parity.
			if (currentTime - lastAdTime >= 1000L) {
				lastAdTime = System.currentTimeMillis();
				adFrame++;
				if (adFrame % 2 == 0) {
					adImage = loadImage("/ad0.png");
				}
				if ((adFrame % 2) == 1) {
					adImage = loadImage("/ad1.png");
				}
				if (adFrame == 10) {
					adFrame = 0;
				}
			}
			g.drawImage(adImage, canvasWidth >> 1, 3, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0x00ff00);
			g.drawLine(0, 70, canvasWidth, 70);
			// Re-wrapped each frame at canvasWidth - 50; the clip below keeps the text between the
			// line at y 70 and the soft key row.
			strs = wrapText(titlestr, canvasWidth - 50);
			g.setClip(0, 72, canvasWidth, canvasHeight - smallFont.getHeight() - 5 -
					  70 + 2);
			for (int i = 0; i < strs.length; i++) {
				// The color is not reset inside the loop, so once line textHighlightLine turns red
				// every later line is red as well.
				if ((i == textHighlightLine) && (i != 0)) {
					g.setColor(0xff0000);
				}
				g.drawString(strs[i], canvasWidth >> 1,
							 73 + i * smallFont.getHeight() - textOffset,
							 Graphics.HCENTER | Graphics.TOP);
			}
			g.setClip(0, canvasHeight - smallFont.getHeight() - 6, canvasWidth,
					  (canvasHeight));
			g.setColor(0xff0000);
			g.drawString("确定", 2, canvasHeight - smallFont.getHeight() - 5,
						 0);
			g.drawString("退出", (canvasWidth) - smallFont.stringWidth("退出"), canvasHeight
						 - smallFont.getHeight() - 5,
						 0);
			// Two small yellow triangles at the bottom centre, each built from five shrinking
			// lines, mark the up and down scroll.
			g.setColor(0xffff00);
			for (int i = 0; i < 5; i++) {
				g.drawLine((canvasWidth - 16) / 2 + i, canvasHeight - 5 + i,
						   (canvasWidth - 16) / 2 + 8 - i, canvasHeight - 5 +
						   i);
				g.drawLine((canvasWidth - 16) / 2 + i, canvasHeight - 10 - i,
						   (canvasWidth - 16) / 2 + 8 - i, canvasHeight - 10 -
						   i);
			}
			// The sending overlay covers the whole screen with the red bar and the wrapped
			// message.
			if (isLoader == 1) {
				g.setClip(0, 0, canvasWidth, canvasHeight);
				g.setColor(0);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				loaderXY++;
				g.setColor(0xff0000);
				if (loaderXY > canvasWidth - 20) {
					loaderXY = 0;
				}
				g.fillRect(5, (canvasHeight - 15),
						   5 + loaderXY, 5);
				String[] ostrs = wrapText(loaderMessage, canvasWidth - 40);
				g.setColor(0xff0000);
				for (int i = 0; i < ostrs.length; i++) {
					g.drawString(ostrs[i], canvasWidth >> 1, i * smallFont.getHeight() + 20,
								 Graphics.HCENTER | Graphics.TOP);
				}
			}
			if (markerFlag == 0) {
				gameState = 1;
				subState = 1;
				currentSelectedOptionIndex = 0;
				requiredRoleLevel = 0;
				saveRole();
			}
			// Keys are read from the raw code: left soft starts a LoaderTask thread with this
			// canvas and turns on the overlay, right soft ends the app, up and down scroll the
			// text; the code is then cleared so the press acts once.
			if (oldPresskey == keyCodeTypeLeftSoft) {
				isLoader = 1;
				new Thread(new LoaderTask(this)).start();
			} else if (oldPresskey == keyCodeTypeRightSoft) {
				isAppRunning = false;
			} else if (oldPresskey == keyCodeTypeUp) {
				textOffset -= smallFont.getHeight();
			} else if (oldPresskey == keyCodeTypeDown) {
				textOffset += smallFont.getHeight();
			}
			oldPresskey = 9999;
			break;
		default:
			break;
		}
	}

	private void drawMainMenu(Graphics g) {
		switch (subState) {
		case 0:
			g.setClip(0, 0, gameViewWidth, gameViewHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, gameViewWidth, gameViewHeight);

			g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);

			// menuAnimationFrame cycles 0–3; each value moves the arrow image up 23 px inside a 12
			// × 23 clip, showing the next frame of the strip.
			menuAnimationFrame = (byte) (++menuAnimationFrame % 4);
			g.setClip(50, 264, 12, 23);
			g.drawImage(
				leftRight,
				50, 72 - menuAnimationFrame * 23 + 100,
				Graphics.LEFT | Graphics.TOP);
			g.setClip(180, 264, 12, 23);
			g.drawImage(
				leftRight,
				180, 164 - menuAnimationFrame * 23 + 100,
				Graphics.LEFT | Graphics.TOP);

			g.setClip(0, 0, gameViewWidth, gameViewHeight);
			g.setColor(0x000000);
			// The option name is drawn black at two offsets and white at two others to give it an
			// outline.
			g.drawString(menuOptions[currentSelectedOptionIndex], 120, 269,
						 Graphics.TOP | Graphics.HCENTER);
			g.drawString(menuOptions[currentSelectedOptionIndex],
						 121, 270,
						 Graphics.TOP | Graphics.HCENTER);

			g.setColor(0xffffff);
			g.drawString(menuOptions[currentSelectedOptionIndex],
						 119, 268,
						 Graphics.TOP | Graphics.HCENTER);
			g.drawString(menuOptions[currentSelectedOptionIndex], 118,
						 268,
						 Graphics.TOP | Graphics.HCENTER);

			switch (presskey) {
			case -6:
			case Canvas.KEY_NUM5:
				// Confirm maps options 0–3 to subStates 1–4; starting a game resets it and reads
				// the unlock byte, where 1 makes the second map selectable. A read error leaves
				// only the first map open.
				subState = currentSelectedOptionIndex + 1;
				if (subState == 1) {
					resetLevel();
					try {
						RecordStore rs = RecordStore.openRecordStore("benbendatou", true);
						if (rs.getNumRecords() > 0) {
							byte[] cacheData = rs.getRecord(1);
							rs.closeRecordStore();
							ByteArrayInputStream Bis = new ByteArrayInputStream(cacheData);
							DataInputStream Dis = new DataInputStream(Bis);
							byte unlocked = Dis.readByte();
							Dis.close();
							Bis.close();
							System.gc();
							if (unlocked == 1) {
								levelUnlocked[1] = true;
							}
						} else {
							rs.closeRecordStore();
						}
					} catch (Exception e) {
					}
				}
				presskey = 8888;
				break;
			// Right and left cycle through the four options, wrapping at both ends.
			case -4:
				if (currentSelectedOptionIndex < 3) {
					currentSelectedOptionIndex++;
				} else {
					currentSelectedOptionIndex = 0;
				}
				presskey = 8888;
				break;
			case -3:
				if (currentSelectedOptionIndex > 0) {
					currentSelectedOptionIndex--;
				} else {
					currentSelectedOptionIndex = 3;
				}
				presskey = 8888;
				break;
			}
			break;
		case 1:
			drawLevelMenu(g);
			break;
		case 2:
			if (drawDialog(g, helpText) != 0) {
				subState = 0;
			}
			break;
		case 3:
			if (drawDialog(g, aboutText) != 0) {
				subState = 0;
			}
			break;
		case 4:
			isAppRunning = false;
			break;
		// Opens serverUrl with the platform and then ends the app whether or not the request
		// succeeded.
		case 5:
			try {
				TowerDefenseMidlet.instance.platformRequest(serverUrl);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				isAppRunning = false;
			}
			break;
		// Puts the cursor at tile (17, 8) and calls loadMap, which on this first call switches to
		// gameState 2 and the opening transition.
		case 6:
			characterX = 17;
			characterY = 8;
			loadMap(currentLevelSlot);
			walkDirection = 1;
			break;
		// The shop opens only when roleLevel equals requiredRoleLevel; otherwise the activation
		// screen takes over.
		case 10:
			if (roleLevel == requiredRoleLevel) {
				drawShop(g);
			} else {
				gameState = 100;
			}
			break;
		}
	}

	private void drawLevelMenu(Graphics g) {
		int unlockedCount = 0;
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, gameViewWidth, gameViewHeight);

		g.drawImage(selectMapImage, 10, 0, Graphics.LEFT | Graphics.TOP);

		g.drawImage(bottomBarImage, 0, gameViewHeight - bottomBarImage.getHeight(),
					Graphics.LEFT | Graphics.TOP);

		g.setColor(0xffffff);

		for (int i = 0; i < 4; i++) {
			g.setColor(0xffffff);
			if (i == currentLevelSelectIndex) {
				String str = mapInfo[i];
				String allStr = "";
				int j = 1;
				textDelay++;
				g.setClip(104, 16, 102, 84);
				for (int m = 0; m < str.length(); m++) {
					if (m < (5 * j)) {
						allStr += str.charAt(m);
					} else {
						allStr = "";
						allStr += str.charAt(m);
						j++;
					}
					g.drawString(allStr, 104, 84 + 22 * (j) - textDelay,
								 Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, gameViewWidth, gameViewHeight);
				if (currentLevelSelectIndex == 0) {
					g.drawImage(previewImage0, gameViewWidth / 2, 154,
								Graphics.TOP | Graphics.HCENTER);
				} else if (currentLevelSelectIndex == 1) {
					g.drawImage(previewImage1, gameViewWidth / 2, 157,
								Graphics.TOP | Graphics.HCENTER);
				} else if (currentLevelSelectIndex == 2) {
					g.drawImage(previewImage2, gameViewWidth / 2, 157,
								Graphics.TOP | Graphics.HCENTER);
				} else if (currentLevelSelectIndex == 3) {
					g.drawImage(previewImage3, gameViewWidth / 2, 157,
								Graphics.TOP | Graphics.HCENTER);
				}
				g.setColor(0xff0000);
			}
			// Unlocked maps are counted so up and down wrap within the first unlockedCount
			// entries.
			if (!levelUnlocked[i]) {
				g.setColor(150, 150, 150);
			} else {
				unlockedCount++;
			}
			g.drawString(maps[i], 18, 18 + i * 22 + 10,
						 Graphics.TOP | Graphics.LEFT);
		}
		drawSoftKeys(g, "继续", "返回", false);
		switch (presskey) {
		case -7:
			subState = 0;
			break;
		// Left soft opens the shop and fixes currentLevelSlot for loadMap.
		case -6:
			subState = 10;
			currentLevelSlot = currentLevelSelectIndex + 1;
			break;
		case -2:
			textDelay = 0;
			currentLevelSelectIndex += 1;
			if (currentLevelSelectIndex > unlockedCount - 1) {
				currentLevelSelectIndex = 0;
			}
			break;
		case -1:
			textDelay = 0;
			currentLevelSelectIndex -= 1;
			if (currentLevelSelectIndex < 0) {
				currentLevelSelectIndex = unlockedCount - 1;
			}
			break;
		case Canvas.KEY_NUM5:
			textDelay++;
			break;
		}
		presskey = 888;
	}

	/**
	 * Fills the owned item list in shop order with items whose count is above 0 and returns how
	 * many there are; e.g. counts {0, 2, 0, 1, 0} give two entries, shop indices 1 and 3.
	 */
	private int collectOwnedItems() {
		int count = 0;
		for (int i = 0; i < 5; i++) {
			ownedItemNames[i] = "";
			ownedItemCounts[i] = 0;
		}
		for (int i = 0; i < 5; i++) {
			if (shopItemPrices[i][2] > 0) {
				ownedItemNames[count] = shopItemNames[i][0];
				ownedItemCounts[count] = shopItemPrices[i][2];
				ownedItemShopIndex[count] = i;
				count++;
			}
		}
		return count;
	}

	/**
	 * Shop used both before a map (gameState 1) and between waves (gameState 2). Gold is
	 * recomputed first so the price check and display use the current value.
	 */
	private void drawShop(Graphics g) {
		updateGold();
		shopAnimationFrame = (byte) (++shopAnimationFrame % 4);
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, gameViewWidth, gameViewHeight);
		g.drawImage(buyImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(bottomBarImage, 0, gameViewHeight - bottomBarImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(String.valueOf(gold), 37, 37, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < 5; i++) {
			g.setColor(0xffffff);
			if (i == currentShopSelectIndex) {
				g.drawString(shopItemNames[i][1], 120, 38, Graphics.LEFT |
							 Graphics.TOP);
				g.drawString(shopItemNames[i][2], 120, 56, Graphics.LEFT |
							 Graphics.TOP);
				// Item icons are 20 px wide in one strip; shifting the strip by the selection
				// times 20 puts that icon in the clip. Frames 0–1 of the 4-frame cycle use the
				// plain strip and 2–3 the flashing one.
				if (shopAnimationFrame < 2) {
					g.setClip(116, 114, 20, 20);
					g.drawImage(itemImage, 116 - currentShopSelectIndex *
								20, 114, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setClip(116, 113, 20, 22);
					g.drawImage(flashImageItem,
								116 - currentShopSelectIndex * 20,
								113, Graphics.LEFT | Graphics.TOP);
				}
				g.setClip(0, 0, gameViewWidth, gameViewHeight);
				g.setColor(0xff0000);
			}
			g.drawString(shopItemNames[i][0], 20, 57 + i * 22, Graphics.LEFT |
						 Graphics.TOP);
			g.drawString(String.valueOf(shopItemPrices[i][2]), 100, 57 + i * 22,
						 Graphics.TOP | Graphics.RIGHT);
		}
		g.setColor(11976128);
		g.drawString("购  买", 104, 171, Graphics.LEFT | Graphics.TOP);
		if (gameState == 1) {
			drawSoftKeys(g, "开始", "后退", false);
		} else {
			drawSoftKeys(g, "开始", "", false);
		}
		String hintText =
			"请选择购买物品装备在炮塔上,合理的装备顺序将获得更高的伤害!";
		g.setColor(14924558);
		g.setClip(81, 289, 78, 22);
		// The hint scrolls left 2 px per frame through a 78 px window and restarts once the offset
		// passes 15 px per character of the text.
		textInterval += 2;
		g.drawString(hintText,
					 81 + 78 - textInterval, 289 + 2,
					 Graphics.TOP | Graphics.LEFT);
		if (textInterval > hintText.length() * 15) {
			textInterval = 0;
		}
		// Both messages go through drawHint, which shows them only for a few frames after a
		// purchase attempt resets promptDisplayTimer.
		if (isPurchaseSuccessful) {
			drawHint(g, "购买了一个" + shopItemNames[currentShopSelectIndex]
					 [0], 175, 40);
		} else {
			drawHint(g, "钱不够", 100, 40);
		}
		switch (presskey) {
		case -7:
			if (gameState == 1) {
				subState = 1;
			}
			break;
		// Before a map, left soft goes to subState 6 to load it; between waves it resumes play and
		// nextLevel starts the next wave.
		case -6:
			if (gameState == 1) {
				subState = 6;
			} else {
				subState = 0;
				nextLevel();
			}
			break;
		case -2:
			currentShopSelectIndex += 1;
			if (currentShopSelectIndex > 4) {
				currentShopSelectIndex = 0;
			}
			break;
		case -1:
			currentShopSelectIndex -= 1;
			if (currentShopSelectIndex < 0) {
				currentShopSelectIndex = 4;
			}
			break;
		case Canvas.KEY_NUM5:
			// Buying raises the owned count and lowers money by the price; gold drops on the next
			// updateGold. E.g. gold 2000 and item 4 for 500 leaves 1500.
			if (gold >= shopItemPrices[currentShopSelectIndex][1]) {
				promptDisplayTimer = 0;
				isPurchaseSuccessful = true;
				shopItemPrices[currentShopSelectIndex][2]++;
				money -= shopItemPrices[currentShopSelectIndex][1];
			} else {
				promptDisplayTimer = 0;
				isPurchaseSuccessful = false;
			}
			break;
		}
		presskey = 888;
	}

	/**
	 * Draws str in a panel of width w while promptDisplayTimer is 1 to 9 (it is incremented
	 * first); clamping to 11 keeps the byte from counting on to an overflow that would show the
	 * hint again.
	 */
	private void drawHint(Graphics g, String str, int w, int h) {
		promptDisplayTimer++;
		if (promptDisplayTimer < 10) {
			drawPanel(g, 20, 144, w, 40, 0, true);
			g.drawString(str, 24, 148, Graphics.TOP | Graphics.LEFT);
		}
		if (promptDisplayTimer > 10) {
			promptDisplayTimer = 11;
		}
	}

	/**
	 * Pages str into 9 lines per page, breaking after 10 characters or at a newline; '&' restarts
	 * the character count without being drawn. Returns 1 when the right soft key closes the
	 * dialog, else 0.
	 */
	private byte drawDialog(Graphics g, String str) {
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, gameViewWidth, gameViewHeight);
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		g.setColor(0xffffff);
		int lineCount = 0;
		int nextLine = 0;
		int loop;
		// skip the lines of the pages already turned, 9 lines per page
		for (loop = 0; (loop < str.length()) && (lineCount / 9 < dialogPageIndex); loop++) {
			if (str.charAt(loop) == '&') {
				nextLine = 0;
			}
			if ((++nextLine >= 10)
				|| ('\n' == str.charAt(loop))) {
				lineCount++;
				nextLine = 0;
			}
		}
		// Here loop is the start of the current page; if the page starts past the end, the index
		// is stepped back so the next frame shows the last page.
		if (loop < str.length()) {
			String dialogText = "";
			int line = 0;
			int j = 0;
			for (int n = loop; (n < str.length()) && (line < 9); n++) {
				if ((str.charAt(n) != '\n') && (str.charAt(n) != '&')) {
					dialogText += str.charAt(n);
				}
				if ((++j >= 10) || ('\n' == str.charAt(n)) ||
					(n >= str.length() - 1)) {
					g.drawString(dialogText, 120, 4 + line * 22, Graphics.TOP |
								 Graphics.HCENTER);
					line++;
					j = 0;
					dialogText = "";
				}
				if (str.charAt(n) == '&') {
					j = 0;
				}
			}
		} else {
			dialogPageIndex--;
		}
		// Left soft, select, down or fire turn the page forward while text remains; up turns back.
		switch (presskey) {
		case -7:
			presskey = 8888;
			dialogPageIndex = 0;
			return 1;
		case -6:
		case -5:
		case -2:
		case Canvas.KEY_NUM5:
			if (loop < str.length()) {
				dialogPageIndex++;
			}
			break;
		case -1:
			if (dialogPageIndex > 0) {
				dialogPageIndex--;
			}
			break;
		}
		presskey = 8888;
		// Identity comparison: the skip label appears only when the skipText field itself was
		// passed.
		if (str == skipText) {
			drawSoftKeys(g, "翻页", "跳过", true);
		} else {
			drawSoftKeys(g, "翻页", "返回", true);
		}
		return 0;
	}

	/**
	 * Draws left and right soft key labels at the bottom corners, with a panel two glyphs wide
	 * behind each when keyBg is set. A label that is the empty literal, by reference, is skipped.
	 */
	private void drawSoftKeys(Graphics g, String softKey1, String softKey2,
							  boolean keyBg) {
		if (softKey1 != "") {
			if (keyBg) {
				drawPanel(g, 0, gameViewHeight - fontHeight - 4,
						  2 * fontCharWidth + 4,
						  fontHeight + 4, 0, true);
			}
			g.setColor(0xffffff);
			g.drawString(softKey1, 2, gameViewHeight - 6,
						 Graphics.BOTTOM | Graphics.LEFT);
		}
		if (softKey2 != "") {
			if (keyBg) {
				drawPanel(g, gameViewWidth - 4 -
						  (fontCharWidth << 1),
						  gameViewHeight - fontHeight - 4,
						  2 * fontCharWidth + 4,
						  fontHeight + 4, 0, true);
			}
			g.setColor(0xffffff);
			g.drawString(softKey2, gameViewWidth - 2, gameViewHeight - 6,
						 Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Pause menu with three options; confirm resumes, opens help (subState 5) or resets the game
	 * and returns to the main menu. Up and down wrap through the options.
	 */
	private void drawPauseMenu(Graphics g) {
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, gameViewWidth, gameViewHeight);

		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			g.setColor(0xffffff);
			if (loopIndex == pauseMenuOptionIndex) {
				g.setColor(0xff0000);
			}
			g.drawString(pauseMenuOptions[loopIndex], gameViewWidth / 2,
						 gameViewHeight / 2 - 30 + loopIndex * 22, Graphics.TOP |
						 Graphics.HCENTER);
		}
		switch (presskey) {
		case -7:
			subState = 0;
			break;
		case -6:
		case Canvas.KEY_NUM5:
			switch (pauseMenuOptionIndex) {
			case 0:
				subState = 0;
				presskey = 8888;
				return;
			case 1:
				subState = 5;
				presskey = 8888;
				return;
			case 2:
				resetLevel();
				clearMapData();
				gameState = 1;
				subState = 0;
				presskey = 8888;
				return;
			default:
				presskey = 8888;
				return;
			}
		case -2:
			pauseMenuOptionIndex = (byte) ((pauseMenuOptionIndex + 1) % 3);
			break;
		case -1:
			pauseMenuOptionIndex =
				(pauseMenuOptionIndex == 0 ? 2 : (byte) (pauseMenuOptionIndex -
													 1));
			break;
		}
		presskey = 8888;
	}

	/**
	 * One frame of play: draws the tiles and cursor, updates escapes, defeat, victory and wave
	 * end, moves and animates enemies and applies burn, slow and chain, queues towers and enemies
	 * into m_sprite, paints them through drawSprites, then draws the crystal, wave banner and HUD.
	 */
	private void drawMap(Graphics g) {
		// Tiles start at -16 px minus the step offset when the view scrolls, so a half-finished
		// step shifts the view smoothly; at a map edge (view side 0 or 2) they stay at -16 and the
		// cursor sprite takes the offset instead.
		screenTopLeftX = (byte) (-pixelOffsetX - 16);
		screenTopLeftY = (byte) (-pixelOffsetY - 16);
		firstTileScreenX = screenTopLeftX;
		firstTileScreenY = screenTopLeftY;
		drawStartTileX = (short) startTileX;
		drawStartTileY = (short) startTileY;
		// visibleTiles + 2 tiles are drawn in each direction, covering the tile hidden at -16 and
		// one that a scroll brings in; at 15 × 20 visible that is 17 × 22.
		lowerRightTileX = (short) (drawStartTileX + visibleTilesX + 2);
		lowerRightTileY = (short) (drawStartTileY + visibleTilesY + 2);
		if (getViewSide() == 0) {
			firstTileScreenX = -16;
		}
		if (getViewSide() == 2) {
			firstTileScreenY = -16;
		}
		screenTopLeftX = firstTileScreenX;
		screenTopLeftY = firstTileScreenY;
		tileY = drawStartTileY;
		while (tileY < lowerRightTileY) {
			tileX = drawStartTileX;
			while (tileX < lowerRightTileX) {
				g.setClip(screenTopLeftX, screenTopLeftY, 16, 16);
				if ((tileX >= 0) && (tileY >= 0) && (tileX < mapWidth) &&
					(tileY < mapHeight)) {
					// Split the tile index into sheet row and column; with 8 tiles per row, index
					// 19 gives row 2, column 3, and the sheet is drawn 48 px left and 32 px up
					// inside the 16 px clip.
					tileRow =
						mapMatrix[tileX][tileY] / blockTypeCount;
					tileColumn = mapMatrix[tileX][tileY] -
						tileRow * blockTypeCount;
					if (mapMatrix[tileX][tileY] >= 0) {
						g.drawImage(imgTileMap, screenTopLeftX - (tileColumn << 4),
									screenTopLeftY - (tileRow << 4),
									Graphics.TOP | Graphics.LEFT);
					} else {
						g.setColor(0x000000);
						g.fillRect(screenTopLeftX, screenTopLeftY, 16,
								   16);
					}
				} else {
					g.setColor(0x000000);
					g.fillRect(screenTopLeftX, screenTopLeftY, 16,
							   16);
				}
				screenTopLeftX += 16;
				tileX++;
			}
			screenTopLeftX = firstTileScreenX;
			screenTopLeftY += 16;
			tileY++;
		}
		// animFrame cycles 0–5: the first half shows the cursor's first 16 px frame, the second
		// half the next frame of the strip at 17 px, in an 18 px clip.
		animFrame = (byte) (++animFrame % 6);
		roleDrawX = (characterX - drawStartTileX - 1) << 4;
		roleDrawY = (characterY - drawStartTileY - 1) << 4;
		if (getViewSide() == 0) {
			roleDrawX += pixelOffsetX;
		}
		if (getViewSide() == 2) {
			roleDrawY += pixelOffsetY;
		}
		if (animFrame < 3) {
			g.setClip(roleDrawX, roleDrawY, 16, 16);
			g.drawImage(roleSkin, roleDrawX, roleDrawY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setClip(roleDrawX - 1, roleDrawY - 1, 18, 18);
			g.drawImage(roleSkin, roleDrawX - 17 - 1, roleDrawY - 1,
						Graphics.TOP | Graphics.LEFT);
		}
		// An enemy whose row reaches the crystal's row counts as escaped and is no longer alive.
		// Escapes are summed per wave and over all waves; 20 or more means defeat.
		enemiesOutSide[level] = 0;
		survivor = 0;
		for (int i = 0; i < levelRelateInfo[level][14]; i++) {
			if (enemyInfo[i][8] >=
				crystalPosition[currentLevelSlot - 1][1]) {
				enemyInfo[i][13] = 1;
				enemyInfo[i][0] = 0;
			}
			enemiesOutSide[level] += enemyInfo[i][13];
		}
		for (int i = 0; i < 10; i++) {
			survivor += enemiesOutSide[i];
		}
		if (survivor >= escapeLimit) {
			subState = 13;
		}
		updateGold();
		// When no enemy of the wave is alive: the last wave with fewer than 20 escapes wins,
		// unlocking and saving the next map; any other wave waits until animTimer reaches 9, then
		// starts the closing curtain to the shop.
		byte count = 0;
		for (int i = 0; i < levelRelateInfo[level][14]; i++) {
			if (enemyInfo[i][0] == 1) {
				count++;
			}
		}
		if (count == 0) {
			if ((level == levelnumber - 1) && (survivor < escapeLimit)) {
				subState = 14;
				levelUnlocked[currentLevelSelectIndex + 1] = true;
				currentLevelSelectIndex++;
				saveUnlockedMaps();
			} else {
				animTimer = (byte) (++animTimer % 20);
				if (animTimer == 9) {
					fadeOutCounter = 0;
					presskey = 888;
					subState = 9;
				}
			}
		}
		// Screen position of the spawn tile; enemies are drawn relative to it, so they follow a
		// scrolling view. At a map edge the step offset is left out, as for the tiles.
		if ((getViewSide() != 0) && (getViewSide() != 2)) {
			canvasCameraX = ((exitPointX - drawStartTileX - 1) << 4) - pixelOffsetX;
			canvasCameraY = ((exitPointY - drawStartTileY - 1) << 4) - pixelOffsetY;
		} else {
			canvasCameraX = ((exitPointX - drawStartTileX - 1) << 4);
			canvasCameraY = ((exitPointY - drawStartTileY - 1) << 4);
		}
		exitPointOfScreenX = canvasCameraX;
		exitPointOfScreenY = canvasCameraY;
		frameCount++;
		// Spawn spacing: with speed 4, flyDelay is 12, so enemy i appears at frame 200 + 12i.
		int flyDelay = 48 / levelRelateInfo[level][12];
		for (int ii = 0; ii < levelRelateInfo[level][14]; ii++) {
			if (frameCount == 200 + ii * flyDelay) {
				enemyInfo[ii][5] = 1;
			}
		}
		for (int i = 0; i < levelRelateInfo[level][14]; i++) {
			if (enemyInfo[i][5] == 1) {
				// A spawned enemy that is not alive plays its death frames from the dieIcon strip,
				// chosen by a counter that advances each frame; past frame 2 nothing is drawn.
				if (enemyInfo[i][0] != 1) {
					enemyScreenPosition(i);
					enemyInfo[i][22]++;
					switch (enemyInfo[i][22]) {
					case 0:
						g.setClip(canvasCameraX + enemyInfo[i][3] + enemyFrames[level][0][4] / 2 - 17,
								  canvasCameraY + enemyInfo[i][4] + enemyFrames[level][0][5] / 2 - 16, 35, 33);
						g.drawImage(dieIcon, canvasCameraX + enemyInfo[i][3] + enemyFrames[level][0][4] / 2 - 17,
									canvasCameraY + enemyInfo[i][4] + enemyFrames[level][0][5] / 2 - 16,
									Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						g.setClip(canvasCameraX + enemyInfo[i][3] + enemyFrames[level][0][4] / 2 - 17,
								  canvasCameraY + enemyInfo[i][4] + enemyFrames[level][0][5] / 2 - 16, 34, 33);
						g.drawImage(dieIcon, canvasCameraX + enemyInfo[i][3] - 80 + enemyFrames[level][0][4] / 2 - 17,
									canvasCameraY + enemyInfo[i][4] + enemyFrames[level][0][5] / 2 - 16,
									Graphics.TOP | Graphics.LEFT);
						break;
					case 2:
						g.setClip(canvasCameraX + enemyInfo[i][3] + enemyFrames[level][0][4] / 2 - 18,
								  canvasCameraY + enemyInfo[i][4] + enemyFrames[level][0][5] / 2 - 16, 37, 33);
						g.drawImage(dieIcon, canvasCameraX + enemyInfo[i][3] - 37 + enemyFrames[level][0][4] / 2 - 18,
									canvasCameraY + enemyInfo[i][4] + enemyFrames[level][0][5] / 2 - 16,
									Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
				} else {
					if (enemyInfo[i][6] == 0) {
						chooseEnemyPath(i);
					}
					// The tile changes every 16 / speed frames while the pixel offset grows by
					// speed each frame, 16 px per tile; at speed 4 that is a tile every 4 frames.
					// The next direction is chosen right after each tile change.
					if (++enemyInfo[i][6] % (16 / enemyInfo[i][12]) == 0) {
						switch (enemyInfo[i][11]) {
						case 1:
							enemyInfo[i][8] = enemyInfo[i][8] - 1;
							break;
						case 2:
							enemyInfo[i][8] = enemyInfo[i][8] + 1;
							break;
						case 3:
							enemyInfo[i][7] = enemyInfo[i][7] - 1;
							break;
						case 4:
							enemyInfo[i][7] = enemyInfo[i][7] + 1;
							break;
						}
						// A slowed enemy moves at half the wave speed for (slow level × 2 + 3)
						// tile steps, e.g. 5 steps for a new slowing tower of level 1, then
						// returns to full speed and loses the shift.
						int slowLevel = enemyInfo[i][17];
						if (enemyInfo[i][17] != 0) {
							if (enemyInfo[i][18] < ((slowLevel << 1) +
													3)) {
								enemyInfo[i][12] =
									levelRelateInfo[level][12] / 2;
								enemyShadowOffset[i][0] =
									shadowOffset[level][0];
								enemyShadowOffset[i][1] =
									shadowOffset[level][1];
							} else {
								enemyInfo[i][12] =
									levelRelateInfo[level][12];
								enemyInfo[i][17] = 0;
								enemyShadowOffset[i][0] = 0;
								enemyShadowOffset[i][1] = 0;
							}
							enemyInfo[i][18]++;
						}
						chooseEnemyPath(i);
					}
					// Direction and the 4-step animation counter select one of the 12 frames in
					// enemyFrames[level]: 9–11 up, 0–2 down, 3–5 left, 6–8 right.
					int enemyFrameIndex = 0;
					enemyScreenPosition(i);
					if (enemyInfo[i][11] == 1) {
						enemyInfo[i][4] -= enemyInfo[i]
							[12];
						switch (enemyInfo[i][10] % 4) {
						case 0:
							enemyFrameIndex += 10;
							break;
						case 1:
							enemyFrameIndex += 11;
							break;
						case 2:
							enemyFrameIndex += 10;
							break;
						case 3:
							enemyFrameIndex += 9;
							break;
						}
					}
					if (enemyInfo[i][11] == 2) {
						enemyInfo[i][4] += enemyInfo[i]
							[12];
						switch (enemyInfo[i][10] % 4) {
						case 0:
							enemyFrameIndex += 1;
							break;
						case 1:
							enemyFrameIndex += 2;
							break;
						case 2:
							enemyFrameIndex += 1;
							break;
						}
					}
					if (enemyInfo[i][11] == 3) {
						enemyInfo[i][3] -= enemyInfo[i]
							[12];
						switch (enemyInfo[i][10] % 4) {
						case 0:
							enemyFrameIndex += 4;
							break;
						case 1:
							enemyFrameIndex += 5;
							break;
						case 2:
							enemyFrameIndex += 4;
							break;
						case 3:
							enemyFrameIndex += 3;
							break;
						}
					}
					if (enemyInfo[i][11] == 4) {
						enemyInfo[i][3] += enemyInfo[i]
							[12];
						switch (enemyInfo[i][10] % 4) {
						case 0:
							enemyFrameIndex += 7;
							break;
						case 1:
							enemyFrameIndex += 8;
							break;
						case 2:
							enemyFrameIndex += 7;
							break;
						case 3:
							enemyFrameIndex += 6;
							break;
						}
					}
					g.setClip(0, 0, gameViewWidth, gameViewHeight);
					g.setColor(0x000000);
					switch (enemyInfo[i][11]) {
					case 1:
					case 2:
						g.fillArc(canvasCameraX + enemyInfo[i][3] +
								  (
									  enemyFrames[level][9][4] -
									  enemyGraphicsWidth[level][0]) / 2,
								  exitPointOfScreenY + 12 + enemyInfo[i][
								  4], enemyGraphicsWidth[level][0], 5,
								  0, 360);
						break;
					case 3:
					case 4:
						g.fillArc(canvasCameraX + enemyInfo[i][3] +
								  (
									  enemyFrames[level][6][4] -
									  enemyGraphicsWidth[level][1]) / 2,
								  exitPointOfScreenY + 12 + enemyInfo[i][
								  4], enemyGraphicsWidth[level][1], 5,
								  0, 360);
						break;
					}
					// The enemy is queued at its tile as kind 6 with its frame's source offset and
					// clip; drawSprites paints it later in row order.
					m_sprite[enemyInfo[i][7]][enemyInfo[i][8]][0] =
						6;
					m_sprite[enemyInfo[i][7]][enemyInfo[i][8]][1] =
						canvasCameraX + enemyFrames[level]
						[enemyFrameIndex][0] -
						enemyShadowOffset[i][0] +
						enemyInfo[i][3];
					m_sprite[enemyInfo[i][7]][enemyInfo[i][8]][2] =
						canvasCameraY + enemyFrames[level][
						enemyFrameIndex][1] + enemyInfo[i][4]
						- enemyShadowOffset[i][1];
					m_sprite[enemyInfo[i][7]][enemyInfo[i][8]][3] =
						canvasCameraX +
						enemyInfo[i][3] +
						enemyFrames[level][
						enemyFrameIndex][2];
					m_sprite[enemyInfo[i][7]][enemyInfo[i][8]][4] =
						canvasCameraY +
						enemyInfo[i][4] +
						enemyFrames[level][
						enemyFrameIndex][3];
					m_sprite[enemyInfo[i][7]][enemyInfo[i][8]][5] =
						enemyFrames[level][
						enemyFrameIndex]
						[4];
					m_sprite[enemyInfo[i][7]][enemyInfo[i][8]][6] =
						enemyFrames[level][
						enemyFrameIndex]
						[5];
					// Health bar width is proportional to health, e.g. 50 of 100 health on a 32 px
					// bar gives 16 px. The bar is centred over the frame.
					int fillWidth = enemyInfo[i]
									 [1] *
									 enemyImageWidth[level] /
						levelRelateInfo[level][1];
					int fillX = canvasCameraX + enemyInfo[i][3] +
						(enemyFrames[level][enemyFrameIndex][4] -
						  enemyImageWidth[level]) / 2;
					int fillY = canvasCameraY + enemyInfo[i][4] - 4;
					g.setClip(0, 0, gameViewWidth, gameViewHeight);
					g.setColor(10061943);
					g.drawRoundRect(fillX, fillY, enemyImageWidth[level], 3,
									10,
									3);
					g.setColor(0xff0000);
					g.fillRoundRect(fillX, fillY, fillWidth, 3, 3,
									3);
					enemyInfo[i][10]++;
					// Burn deals towerStats[1][8] × burn level every 4 ticks up to tick 40, 11
					// hits; a new fire tower (level 1) does 2 per hit, 22 in all. The sprite shift
					// flickers while burning.
					int burnLevel = enemyInfo[i][16];
					if (enemyInfo[i][16] != 0) {
						if ((enemyInfo[i][15] % 4 == 0) &&
							(enemyInfo[i][15] <= 40)) {
							enemyInfo[i][1] -=
								towerStats[1][8] *
								burnLevel;
						}
						if (enemyInfo[i][15] % 4 < 2) {
							enemyShadowOffset[i][0] =
								shadowOffset[level][0] << 1;
							enemyShadowOffset[i][1] =
								shadowOffset[level][1] << 1;
						} else {
							enemyShadowOffset[i][0] =
								0;
							enemyShadowOffset[i][1] =
								0;
						}
						enemyInfo[i][15]++;
						if (enemyInfo[i][15] > 40) {
							enemyInfo[i][16] = 0;
							enemyShadowOffset[i][0] =
								0;
							enemyShadowOffset[i][1] =
								0;
						}
					}
					if (enemyInfo[i][1] <= 0) {
						enemyInfo[i][0] = 0;
					}
					// Chain effect: three frames of the flash strip are shown at growing offsets
					// around the enemy.
					int chainLevel = enemyInfo[i][19];
					if (enemyInfo[i][19] != 0) {
						switch (enemyInfo[i][20]) {
						case 0:
							g.setClip(
								canvasCameraX +
								enemyInfo[i][3],
								canvasCameraY + enemyInfo[i][4],
								55, 71);
							g.drawImage(flashImage,
										canvasCameraX + enemyInfo[i][3],
										canvasCameraY + enemyInfo[i][4],
										Graphics.TOP |
										Graphics.LEFT);
							break;
						case 1:
							g.setClip(
								canvasCameraX +
								enemyInfo[i][3] - 10,
								canvasCameraY +
								enemyInfo[i][4] - 10,
								65, 70);
							g.drawImage(flashImage,
										canvasCameraX +
										enemyInfo[i][3] - 55 - 10,
										canvasCameraY +
										enemyInfo[i][4] - 10,
										Graphics.TOP |
										Graphics.LEFT);
							break;
						case 2:
							g.setClip(
								canvasCameraX +
								enemyInfo[i][3] - 20,
								canvasCameraY +
								enemyInfo[i][4] - 20,
								77, 71);
							g.drawImage(flashImage,
										canvasCameraX +
										enemyInfo[i][3] - 120 - 20,
										canvasCameraY +
										enemyInfo[i][4] - 20,
										Graphics.TOP |
										Graphics.LEFT);
							// On the third frame the chain ends and the enemies in the
							// neighbouring rows of enemyInfo lose towerStats[3][8] × chain level,
							// 3 for a new tower, if they still have health; a chain on row 0 or 9
							// reaches no neighbour.
							enemyInfo[i][19] = 0;
							enemyInfo[i][20] = 0;
							// chain damage to the neighbouring enemies
							if (i > 0 && i < 9) {
								if (enemyInfo[i + 1][1] > 0) {
									enemyInfo[i + 1][1] -=
										towerStats[3][8] *
										chainLevel;
								}
								if (enemyInfo[i - 1][1] > 0) {
									enemyInfo[i - 1][1] -=
										towerStats[3][8] *
										chainLevel;
								}
							}
							break;
						}
						enemyInfo[i][20]++;
					}
				}
			}
		}
		// Every tower cell advances its build counter each frame. For its first 40 frames it shows
		// the building animation and percentage, e.g. 20 frames shows 50%; after that it is queued
		// in m_sprite, raised by its image height above the cell. Cells holding a big-tower
		// back-reference match no case and draw nothing.
		for (int m = 0; m < mapHeight; m++) {
			for (int n = 0; n < mapWidth; n++) {
				if (towerGrid[n][m][0] != -1) {
					towerGrid[n][m][1]++;
					if ((getViewSide() != 0) && (getViewSide() != 2)) {
						locationOfScreenX =
							((n - drawStartTileX - 1) << 4) - pixelOffsetX;
						locationOfScreenY =
							((m - drawStartTileY - 1) << 4) - pixelOffsetY;
					} else {
						locationOfScreenX = ((n - drawStartTileX - 1) << 4);
						locationOfScreenY = ((m - drawStartTileY - 1) << 4);
					}
					int x1 = locationOfScreenX;
					int y1 = locationOfScreenY;
					switch (towerGrid[n][m][0]) {
					case 0:
						locationOfScreenY -= 12;
						if (towerGrid[n][m][1] < 40) {
							drawBuildingShape(g, n, m, x1, y1);
							g.setColor(0xffffff);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 4, y1 - 14, Graphics.TOP |
										 Graphics.LEFT);
							g.setColor(0x000000);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 5, y1 - 13, Graphics.TOP |
										 Graphics.LEFT);
							break;
						}
						g.setClip(0, 0, gameViewWidth,
								  gameViewHeight);
						m_sprite[n][m][0] = 0;
						m_sprite[n][m][1] = locationOfScreenX;
						m_sprite[n][m][2] = locationOfScreenY;
						m_sprite[n][m][3] = 0;
						m_sprite[n][m][4] = 0;
						m_sprite[n][m][5] = gameViewWidth;
						m_sprite[n][m][6] = gameViewHeight;
						break;
					case 1:
						locationOfScreenY -= 16;
						if (towerGrid[n][m][1] < 40) {
							drawBuildingShape(g, n, m, x1, y1);
							g.setColor(0x000000);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 5, y1 - 13, Graphics.TOP |
										 Graphics.LEFT);
							g.setColor(0xffffff);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 4, y1 - 14, Graphics.TOP |
										 Graphics.LEFT);
							break;
						}
						g.setClip(0, 0, gameViewWidth,
								  gameViewHeight);
						m_sprite[n][m][0] = 1;
						m_sprite[n][m][1] = locationOfScreenX;
						m_sprite[n][m][2] = locationOfScreenY;
						m_sprite[n][m][3] = 0;
						m_sprite[n][m][4] = 0;
						m_sprite[n][m][5] = gameViewWidth;
						m_sprite[n][m][6] = gameViewHeight;
						break;
					case 2:
						locationOfScreenY =
							locationOfScreenY - 26 - 4;
						if (towerGrid[n][m][1] < 40) {
							drawBuildingShape(g, n, m, x1, y1);
							g.setColor(0x000000);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 5, y1 - 13, Graphics.TOP |
										 Graphics.LEFT);
							g.setColor(0xffffff);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 4, y1 - 14, Graphics.TOP |
										 Graphics.LEFT);
							break;
						}
						g.setClip(0, 0, gameViewWidth,
								  gameViewHeight);
						m_sprite[n][m][0] = 2;
						m_sprite[n][m][1] = locationOfScreenX;
						m_sprite[n][m][2] = locationOfScreenY;
						m_sprite[n][m][3] = 0;
						m_sprite[n][m][4] = 0;
						m_sprite[n][m][5] = gameViewWidth;
						m_sprite[n][m][6] = gameViewHeight;
						break;
					case 3:
						locationOfScreenY -= 28;
						if (towerGrid[n][m][1] < 40) {
							drawBuildingShape(g, n, m, x1, y1);
							g.setColor(0x000000);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 5, y1 - 13, Graphics.TOP |
										 Graphics.LEFT);
							g.setColor(0xffffff);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 4, y1 - 14, Graphics.TOP |
										 Graphics.LEFT);
							break;
						}
						g.setClip(0, 0, gameViewWidth,
								  gameViewHeight);
						m_sprite[n][m][0] = 3;
						m_sprite[n][m][1] = locationOfScreenX;
						m_sprite[n][m][2] = locationOfScreenY;
						m_sprite[n][m][3] = 0;
						m_sprite[n][m][4] = 0;
						m_sprite[n][m][5] = gameViewWidth;
						m_sprite[n][m][6] = gameViewHeight;
						break;
					case 4:
						locationOfScreenY -= 23;
						if (towerGrid[n][m][1] < 40) {
							drawBuildingShape(g, n, m, x1, y1);
							g.setColor(0x000000);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 5, y1 - 13, Graphics.TOP |
										 Graphics.LEFT);
							g.setColor(0xffffff);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 4, y1 - 14, Graphics.TOP |
										 Graphics.LEFT);
							break;
						}
						// Type 4 alternates between two 17 px frames every frame through a 16 × 35
						// clip.
						towerGrid[n][m][10] =
							++towerGrid[n][m][10] % 2;
						if (towerGrid[n][m][10] == 1) {
							m_sprite[n][m][0] = 4;
							m_sprite[n][m][1] = locationOfScreenX;
							m_sprite[n][m][2] = locationOfScreenY;
							m_sprite[n][m][3] = locationOfScreenX;
							m_sprite[n][m][4] = locationOfScreenY;
							m_sprite[n][m][5] = 16;
							m_sprite[n][m][6] = 35;
						} else {
							m_sprite[n][m][0] = 4;
							m_sprite[n][m][1] =
								locationOfScreenX - 17;
							m_sprite[n][m][2] = locationOfScreenY;
							m_sprite[n][m][3] = locationOfScreenX;
							m_sprite[n][m][4] = locationOfScreenY;
							m_sprite[n][m][5] = 16;
							m_sprite[n][m][6] = 35;
						}
						g.setClip(0, 0, gameViewWidth,
								  gameViewHeight);
						break;
					// Type 5 uses the larger 32 px building animation.
					case 5:
						locationOfScreenY =
							locationOfScreenY - 44 - 4;
						if (towerGrid[n][m][1] < 40) {
							switch ((towerGrid[n][m][1]) % 2) {
							case 0:
								g.setClip(x1, y1, 32, 32);
								g.drawImage(bbuild, x1 - 32, y1,
											Graphics.TOP |
											Graphics.LEFT);
								break;
							case 1:
								g.setClip(x1, y1, 32, 32);
								g.drawImage(bbuild, x1, y1,
											Graphics.TOP |
											Graphics.LEFT);
								break;
							}
							g.setColor(0x000000);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 13, y1 - 15, Graphics.TOP |
										 Graphics.LEFT);
							g.setColor(0xffffff);
							g.setClip(0, 0, gameViewWidth,
									  gameViewHeight);
							g.drawString(towerGrid[n][m][1] * 100 / 40 + "%",
										 x1 + 12, y1 - 14, Graphics.TOP |
										 Graphics.LEFT);
							break;
						}
						g.setClip(0, 0, gameViewWidth,
								  gameViewHeight);
						m_sprite[n][m][0] = 5;
						m_sprite[n][m][1] = locationOfScreenX;
						m_sprite[n][m][2] = locationOfScreenY;
						m_sprite[n][m][3] = 0;
						m_sprite[n][m][4] = 0;
						m_sprite[n][m][5] = gameViewWidth;
						m_sprite[n][m][6] = gameViewHeight;
						break;
					}
				}
			}
		}
		// Queued sprites are painted only after every tower is queued, so enemies and towers
		// overlap by row.
		drawSprites(g);
		// Crystal position on screen, with the same edge rule as the tiles; the 22 × 39 image is
		// followed by two sparkles that change place every frame over a 4-frame cycle.
		int x, y;
		if ((getViewSide() != 0) && (getViewSide() != 2)) {
			x =
				((crystalPosition[currentLevelSlot - 1][0] - drawStartTileX - 1) << 4) - pixelOffsetX +
				6;
			y =
				((crystalPosition[currentLevelSlot - 1][1] - drawStartTileY - 1) << 4) - pixelOffsetY -
				4;
		} else {
			x = ((crystalPosition[currentLevelSlot - 1][0] - drawStartTileX - 1) << 4) + 6;
			y = ((crystalPosition[currentLevelSlot - 1][1] - drawStartTileY - 1) << 4) - 4;
		}
		g.setClip(x, y, 22, 39);
		g.drawImage(protectImage, x - 6, y, Graphics.TOP | Graphics.LEFT);
		crystalFrame = (byte) (++crystalFrame % 4);
		switch (crystalFrame) {
		case 0:
			g.setClip(x + 8 + 6, y + 15 + 10, 5, 11);
			g.drawImage(protectImage, x + 14, y + 10, Graphics.TOP |
						Graphics.LEFT);
			g.setClip(x + 8 - 6, y + 2 + 10, 5, 11);
			g.drawImage(protectImage, x + 2, y + 12 - 15, Graphics.TOP |
						Graphics.LEFT);
			break;
		case 1:
			g.setClip(x - 6, y + 15, 5, 11);
			g.drawImage(protectImage, x - 6, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(x + 6 + 22, y + 15, 5, 11);
			g.drawImage(protectImage, x + 6, y,
						Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			g.setClip(x - 6 + 6, y + 15 + 10, 5, 11);
			g.drawImage(protectImage, x, y + 25, Graphics.TOP |
						Graphics.LEFT);
			g.setClip(x + 6 - 6 + 22, y + 15 - 10, 5, 11);
			g.drawImage(protectImage, x, y + 5,
						Graphics.TOP |
						Graphics.LEFT);
			break;
		case 3:
			g.setClip(x + 8, y + 26, 5, 11);
			g.drawImage(protectImage, x + 8, y + 26 - 15, Graphics.TOP |
						Graphics.LEFT);
			g.setClip(x + 8, y + 2, 5, 11);
			g.drawImage(protectImage, x + 8, y + 2 - 15, Graphics.TOP |
						Graphics.LEFT);
			break;
		}
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		// The banner text shows while waveBannerTimer is between 2 × length and 2 × length + 30,
		// then the banner slides up 2 px per frame until 4 × length + 30; e.g. length 8 shows text
		// for frames 16–45 and slides during 46–61. The timer is then parked at 100.
		waveBannerTimer++;
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		g.setColor(0xffffff);
		g.drawImage(buttonControl, 48, 0 - waveBannerOffset,
					Graphics.TOP | Graphics.LEFT);
		if (waveBannerTimer < (wave_txt[level].length() << 1) + 30 &&
			waveBannerTimer >= wave_txt[level].length() << 1) {
			g.drawString(wave_txt[level], 62, 4,
						 Graphics.TOP | Graphics.LEFT);
		}
		if (waveBannerTimer < (wave_txt[level].length() << 2) + 30 &&
			waveBannerTimer >= (wave_txt[level].length() << 1) + 30) {
			waveBannerOffset += 2;
		}
		if (waveBannerTimer > (wave_txt[level].length() << 2) + 30) {
			waveBannerTimer = 100;
		}
		// HUD only outside the build menu.
		if (subState != 1) {
			g.setClip(0, 0, gameViewWidth, gameViewHeight);
			g.drawImage(stateUI, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(stateUI2, 0, gameViewHeight - 24, Graphics.LEFT |
						Graphics.TOP);
			drawText(g, 1, String.valueOf(gold), 30, 205);
			drawText(g, 1, String.valueOf(survivor), 105, 205);
			drawPixel(g, 8360356, 220, 301, 2, 2);
			drawPixel(g, 8360356, 218, 306, 2, 2);
			drawPixel(g, 8360356, 220, 311, 2, 2);
			drawPixel(g, 8360356, 225, 313, 2, 2);
			drawPixel(g, 8360356, 230, 311, 2, 2);
			drawPixel(g, 8360356, 232, 306, 2, 2);
			drawPixel(g, 8360356, 230, 301, 2, 2);
			drawPixel(g, 8360356, 225, 299, 2, 2);
			// Ring of eight dots: the switch falls through, so value k lights k + 1 dots; e.g.
			// frame 60 gives 2 and lights three. From frame 200 the value is 8 or more and none
			// are lit.
			switch (frameCount / 25) {
			case 7:
				drawPixel(g, 15962384, 220, 301, 2, 2);
			case 6:
				drawPixel(g, 15962384, 218, 306, 2, 2);
			case 5:
				drawPixel(g, 15962384, 220, 311, 2, 2);
			case 4:
				drawPixel(g, 15962384, 225, 313, 2, 2);
			case 3:
				drawPixel(g, 15962384, 230, 311, 2, 2);
			case 2:
				drawPixel(g, 15962384, 232, 306, 2, 2);
			case 1:
				drawPixel(g, 15962384, 230, 301, 2, 2);
			case 0:
				drawPixel(g, 15962384, 225, 299, 2, 2);
				break;
			}
			// Countdown: the number strip is shifted through a fixed 10 px window, one digit per 7
			// frames during frames 179–199.
			g.setClip(115, 97, 10, 15);
			if (frameCount >= 179 && frameCount < 186) {
				g.drawImage(numberUI, 95, 97, Graphics.LEFT | Graphics.TOP);
			}
			if ((frameCount >= 186) && (frameCount < 193)) {
				g.drawImage(numberUI, 105, 97, Graphics.LEFT | Graphics.TOP);
			}
			if ((frameCount >= 193) && (frameCount < 200)) {
				g.drawImage(numberUI, 115, 97, Graphics.LEFT | Graphics.TOP);
			}
			drawMinimap(g);
		}
	}

	/**
	 * Marks every queue entry empty; drawSprites calls it after painting so only the next frame's
	 * entries are drawn.
	 */
	private void clearSprites() {
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				for (int k = 0; k < 7; k++) {
					m_sprite[x][y][k] = -1;
				}
			}
		}
	}

	/**
	 * Paints the queue row by row, so sprites on lower rows cover those above. Each tower kind
	 * draws its body and moving part, then towerAttack fires from 4 px above the sprite; a running
	 * upgrade shows its progress.
	 */
	private void drawSprites(Graphics g) {
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				if (m_sprite[col][row][0] != -1) {
					int screenX;
					int screenY;
					if (getViewSide() != 0 && getViewSide() != 2) {
						screenX = (col - drawStartTileX - 1 << 4) - pixelOffsetX;
						screenY = (row - drawStartTileY - 1 << 4) - pixelOffsetY;
					} else {
						screenX = col - drawStartTileX - 1 << 4;
						screenY = row - drawStartTileY - 1 << 4;
					}
					g.setClip(m_sprite[col][row][3], m_sprite[col][row][4], m_sprite[col][row][5], m_sprite[col][row][6]);
					int spriteX = m_sprite[col][row][1];
					int spriteY = m_sprite[col][row][2];
					switch (m_sprite[col][row][0]) {
					case 0:
						g.drawImage(towerNormal, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
						// Counter 0–15: the top part moves right for 8 frames and back for 8.
						towerGrid[col][row][11] = ++towerGrid[col][row][11] % 16;
						if (towerGrid[col][row][11] < 8) {
							g.drawImage(towerNormal3, spriteX + 4 + towerGrid[col][row][11], spriteY - 4,
										Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(towerNormal3, spriteX + 4 + 7 - (towerGrid[col][row][11] - 7), spriteY - 4,
										Graphics.TOP | Graphics.LEFT);
						}
						towerAttack(g, m_sprite[col][row][1], m_sprite[col][row][2] - 4, col, row, towerGrid[col][row][0], screenX, screenY);
						break;
					case 1:
						g.drawImage(towerFire, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
						g.setClip(spriteX + 3, spriteY - 22, 10, 22);
						towerGrid[col][row][8] = ++towerGrid[col][row][8] % 2;
						if (towerGrid[col][row][8] < 1) {
							g.drawImage(towerFire3, spriteX + 3, spriteY - 22, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(towerFire3, spriteX + 3 - 10, spriteY - 22, Graphics.TOP | Graphics.LEFT);
						}
						towerAttack(g, m_sprite[col][row][1], m_sprite[col][row][2] - 4, col, row, towerGrid[col][row][0], screenX, screenY);
						break;
					case 2:
						towerGrid[col][row][9] = ++towerGrid[col][row][9] % 4;
						if (towerGrid[col][row][9] == 2) {
							g.setClip(spriteX + 3, spriteY - 6, 11, 11);
							g.drawImage(towerWater3, spriteX + 3, spriteY - 6, Graphics.TOP | Graphics.LEFT);
						}
						if (towerGrid[col][row][9] == 0) {
							g.setClip(spriteX + 5, spriteY - 4, 7, 7);
							g.drawImage(towerWater3, spriteX - 7, spriteY - 4, Graphics.TOP | Graphics.LEFT);
						}
						g.setClip(0, 0, gameViewWidth, gameViewHeight);
						g.drawImage(towerWater, m_sprite[col][row][1], m_sprite[col][row][2], Graphics.TOP | Graphics.LEFT);
						towerAttack(g, m_sprite[col][row][1], m_sprite[col][row][2] - 4, col, row, towerGrid[col][row][0], screenX, screenY);
						break;
					case 3:
						g.drawImage(towerFlash, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, gameViewWidth, gameViewHeight);
						flashTowerFrame = (byte) (++flashTowerFrame % 8);
						if (flashTowerFrame < 4) {
							g.drawImage(towerFlash3, spriteX + 5, spriteY - 1, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(towerFlash3, spriteX + 5, spriteY - 3, Graphics.TOP | Graphics.LEFT);
						}
						towerAttack(g, m_sprite[col][row][1], m_sprite[col][row][2] - 4, col, row, towerGrid[col][row][0], screenX, screenY);
						break;
					case 4:
						g.drawImage(towerPoison, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
						towerAttack(g, m_sprite[col][row][1], m_sprite[col][row][2] - 4, col, row, towerGrid[col][row][0], screenX, screenY);
						break;
					case 5:
						g.drawImage(towerBig, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
						towerGrid[col][row][12] = ++towerGrid[col][row][12] % 18;
						if (towerGrid[col][row][12] < 9) {
							g.drawImage(towerBig3, spriteX + 12, spriteY + 17 - 2 * towerGrid[col][row][12],
										Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(towerBig3, spriteX + 12, spriteY + 17 - 16 + (towerGrid[col][row][12] - 8 << 1),
										Graphics.TOP | Graphics.LEFT);
						}
						towerAttack(g, m_sprite[col][row][1], m_sprite[col][row][2] - 4, col, row, towerGrid[col][row][0], screenX, screenY);
						break;
					case 6:
						g.drawImage(enemyImage, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
					// upgrade in progress
					if (towerGrid[col][row][4] == 1) {
						// Upgrades take 40 frames; then the flag is cleared and the level rises by
						// one.
						towerGrid[col][row][3]++;
						if (towerGrid[col][row][3] < 40) {
							g.setColor(0x000000);
							g.setClip(0, 0, gameViewWidth, gameViewHeight);
							g.drawString(towerGrid[col][row][3] * 100 / 40 + "%", screenX + 4 + 1, screenY - 18 + 1,
										 Graphics.TOP | Graphics.LEFT);
							g.setColor(0xffffff);
							g.setClip(0, 0, gameViewWidth, gameViewHeight);
							g.drawString(towerGrid[col][row][3] * 100 / 40 + "%", screenX + 4, screenY - 18,
										 Graphics.TOP | Graphics.LEFT);
						} else {
							towerGrid[col][row][4] = -1;
							towerGrid[col][row][2]++;
						}
					}
				}
			}
		}
		clearSprites();
	}

	/**
	 * Black box with a beige border and light 4 px corner marks, used for dialogs, hints, soft
	 * keys and item slots.
	 */
	private static void drawPanel(Graphics g, int x, int y, int w, int h,
								  int color, boolean bold) {
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(184, 174, 149);
		g.drawRect(x, y, w, h);
		g.setColor(255, 255, 231);
		g.drawLine(x, y, x + 4, y);
		g.drawLine(x, y, x, y + 4);
		g.drawLine(x, y + h, x + 4, y + h);
		g.drawLine(x, y + h, x, y + h - 4);
		g.drawLine(x + w, y, x + w - 4, y);
		g.drawLine(x + w, y, x + w, y + 4);
		g.drawLine(x + w, y + h, x + w - 4, y + h);
		g.drawLine(x + w, y + h, x + w, y + h - 4);
	}

	/**
	 * Tells the walk code and drawMap whether the view scrolls with the cursor in its current
	 * direction: 3 (vertical) or 1 (horizontal) means it scrolls, 2 or 0 means the view stays put
	 * and the cursor moves on screen, and -1 is returned for any other direction value.
	 */
	private int getViewSide() {
		switch (walkDirection) {
		case 1:
			if (lowerRightTileY <= mapHeight && (startTileY >= 0 || characterY - startTileY >= viewMarginY + 1)) {
				return 3;
			}
			return 2;
		case 2:
			if (startTileY >= 0 && characterY - startTileY <= viewMarginY + 1) {
				return 3;
			}
			return 2;
		case 3:
			if (startTileX < 0 && characterX - startTileX < viewMarginX + 1 || lowerRightTileX > mapWidth) {
				return 0;
			}
			return 1;
		case 4:
			if (startTileX >= 0 && characterX - startTileX <= viewMarginX + 1) {
				return 1;
			}
			return 0;
		default:
			return -1;
		}
	}

	/**
	 * Minimap in a 40 × 40 box at (3, 3), one pixel per tile, centred by the map size: blocked
	 * cells, towers, live enemies and the cursor. The spawn blinks until enemies start at frame
	 * 200 and the crystal pulses between a 1 and 3 px dot every 3 frames.
	 */
	private void drawMinimap(Graphics g) {
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		g.setColor(2044976);
		g.fillRect(3, 3, 40, 40);
		int left = (40 - mapWidth) / 2 + 3;
		int top = 3 + (40 - mapHeight) / 2;
		g.setColor(0);
		g.fillRect(left, top, mapWidth, mapHeight);
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				if (collisionGrid[x][y] == 1) {
					drawPixel(g, 6972160, left + x, top + y, 1, 1);
				}
				if (towerGrid[x][y][0] != -1) {
					drawPixel(g, 16776960, left + x, top + y, 2, 2);
				}
				for (int e = 0; e < levelRelateInfo[level][14]; e++) {
					if (enemyInfo[e][7] == x && enemyInfo[e][8] == y && enemyInfo[e][0] == 1) {
						drawPixel(g, 16711680, left + x, top + y, 1, 1);
					}
				}
				if (x == characterX && y == characterY) {
					drawPixel(g, 5635840, left + x, top + y, 2, 2);
				}
			}
		}
		if (frameCount < 200 && frameCount % 4 < 3) {
			drawPixel(g, 16711680, left + exitPointX - 1, top + exitPointY - 1, 2, 2);
		}
		if (frameCount % 6 < 3) {
			drawDot(g, 12312826, left + crystalPosition[currentLevelSlot - 1][0], top + crystalPosition[currentLevelSlot - 1][1], 1);
			return;
		}
		drawDot(g, 12312826, left + crystalPosition[currentLevelSlot - 1][0] - 1, top + crystalPosition[currentLevelSlot - 1][1] - 1, 3);
	}

	private static void drawPixel(Graphics g, int destColor, int baseX, int baseY,
								  int width, int height) {
		g.setColor(destColor);
		g.fillRect(baseX, baseY, width, height);
	}

	private static void drawDot(Graphics g, int destColor, int x, int y, int size) {
		g.setColor(destColor);
		g.fillArc(x, y, size, size, 0, 360);
	}

	/**
	 * Build menu over the map. Level 1 is a three-icon bar (build, upgrade, items); level 2 shows
	 * the panel for buildMode. canBuild, canUpgrade and itemCount are worked out while drawing and
	 * then used by the key handling at the end of the same call.
	 */
	private void drawBuildMenu(Graphics g) {
		int itemCount = 0;
		int canBuild = 0;
		int canUpgrade = 0;
		selectedBuildX = characterX;
		selectedBuildY = characterY;
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		cursorScreenX = characterX - drawStartTileX - 1 << 4;
		cursorScreenY = characterY - drawStartTileY - 1 << 4;
		// The refusal message shows for 9 frames after a refused action; the timer is clamped at
		// 10.
		if (showCannotFinish) {
			g.setClip(0, 0, gameViewWidth, gameViewHeight);
			cannotFinishTimer++;
			g.setColor(0xff0000);
			if (cannotFinishTimer < 10) {
				g.drawString("无法完成", gameViewWidth / 2 + 20, gameViewHeight / 2 - 15, Graphics.TOP | Graphics.LEFT);
			}
			if (cannotFinishTimer > 10) {
				cannotFinishTimer = 10;
			}
		}
		if (buildMenuLevel == 1) {
			for (int i = 0; i < buildMenuItems.length; i++) {
				g.setColor(0xffffff);
				g.drawImage(bottomBarImage, 0, gameViewHeight - bottomBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				drawSoftKeys(g, "确定", "返回", false);
				g.drawImage(menu, 82, gameViewHeight - 24 + 4 - 11, Graphics.TOP | Graphics.LEFT);
				g.drawRect(82 + 18 * buildMenuIndex, gameViewHeight - 24 + 4 - 11, 18, 18);
			}
		}
		if (buildMenuLevel == 2) {
			g.drawImage(ctlUI, 0, gameViewHeight - 90, Graphics.TOP | Graphics.LEFT);
			drawSoftKeys(g, "确定", "返回", false);
			g.setColor(0xffffff);
			if (buildMode == 0) {
				for (int i = 0; i < towerNames.length; i++) {
					g.setClip(7, gameViewHeight - 80 + 6, 9, 6);
					g.drawImage(upDown, 7, gameViewHeight - 74, Graphics.TOP | Graphics.LEFT);
					g.setClip(82, gameViewHeight - 70 + 20, 9, 6);
					g.drawImage(upDown, 82, gameViewHeight - 70 + 20 - 6, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, gameViewWidth, gameViewHeight);
					g.drawImage(moneyIcon, 112, gameViewHeight - 80 + 5, Graphics.TOP | Graphics.LEFT);
					g.drawImage(attackIcon, 167, gameViewHeight - 80 + 5, Graphics.TOP | Graphics.LEFT);
					g.setColor(0xffffff);
					if (i == selectedTowerType) {
						g.setClip(0, 0, gameViewWidth, gameViewHeight);
						// drawText adds 100 to y, so these numbers land at gameViewHeight - 76,
						// 244 px on a 320 px view.
						drawText(g, 1, String.valueOf(towerStats[selectedTowerType][9]), 126, gameViewHeight - 180 + 4);
						drawText(g, 1, String.valueOf(towerStats[selectedTowerType][0]), 182, gameViewHeight - 180 + 4);
						g.drawString(towerDescriptions[selectedTowerType], 110, gameViewHeight - 80 + 17, Graphics.TOP | Graphics.LEFT);
						g.drawString(towerNames[i], 49, gameViewHeight - 80 + 13, Graphics.TOP | Graphics.HCENTER);
						// mark the cells under the cursor green when free, red when taken
						if (selectedTowerType != 5) {
							if (collisionGrid[characterX][characterY] == 0 && towerGrid[characterX][characterY][0] == -1) {
								g.setColor(3381504);
								if (cursorScreenY < gameViewHeight - 76) {
									g.fillRect(cursorScreenX, cursorScreenY, 16, 16);
								}
								canBuild = 1;
							} else {
								g.setColor(16711680);
								if (cursorScreenY < gameViewHeight - 76) {
									g.fillRect(cursorScreenX, cursorScreenY, 16, 16);
								}
								canBuild = 0;
							}
						} else if (characterX < mapWidth - 1 && characterY < mapHeight - 1
								&& collisionGrid[characterX][characterY] == 0
								&& collisionGrid[characterX][characterY + 1] == 0
								&& collisionGrid[characterX + 1][characterY + 1] == 0
								&& collisionGrid[characterX + 1][characterY] == 0
								&& towerGrid[characterX][characterY][0] == -1
								&& towerGrid[characterX + 1][characterY][0] == -1
								&& towerGrid[characterX][characterY + 1][0] == -1
								&& towerGrid[characterX + 1][characterY + 1][0] == -1) {
							if (collisionGrid[characterX][characterY] == 0 && towerGrid[characterX][characterY][0] == -1) {
								g.setColor(3381504);
								if (cursorScreenY < gameViewHeight - 76) {
									g.fillRect(cursorScreenX, cursorScreenY, 16, 16);
								}
							} else {
								g.setColor(16711680);
								if (cursorScreenY < gameViewHeight - 76) {
									g.fillRect(cursorScreenX, cursorScreenY, 16, 16);
								}
							}
							// Each of the other three cells of the 2 × 2 footprint is painted red
							// if blocked or built on, green otherwise; cells behind the panel (at
							// or below gameViewHeight - 76) are not painted.
							if (characterX < 29 && collisionGrid[characterX + 1][characterY] != 0
									|| towerGrid[characterX + 1][characterY][0] != -1) {
								g.setColor(16711680);
								if (cursorScreenY < gameViewHeight - 76) {
									g.fillRect(cursorScreenX + 16, cursorScreenY, 16, 16);
								}
							} else {
								g.setColor(3381504);
								if (cursorScreenY < gameViewHeight - 76) {
									g.fillRect(cursorScreenX + 16, cursorScreenY, 16, 16);
								}
							}
							if (characterY < 34 && collisionGrid[characterX][characterY + 1] != 0
									|| towerGrid[characterX][characterY + 1][0] != -1) {
								g.setColor(16711680);
								if (cursorScreenY < gameViewHeight - 76) {
									g.fillRect(cursorScreenX, cursorScreenY + 16, 16, 16);
								}
							} else {
								g.setColor(3381504);
								if (cursorScreenY < gameViewHeight - 76) {
									g.fillRect(cursorScreenX, cursorScreenY + 16, 16, 16);
								}
							}
							if (characterX < mapWidth - 1 && collisionGrid[characterX + 1][characterY + 1] != 0
									|| towerGrid[characterX + 1][characterY + 1][0] != -1) {
								g.setColor(16711680);
								if (cursorScreenY < gameViewHeight - 76) {
									g.fillRect(cursorScreenX + 16, cursorScreenY + 16, 16, 16);
								}
							} else {
								g.setColor(3381504);
								if (cursorScreenY < gameViewHeight - 76) {
									g.fillRect(cursorScreenX + 16, cursorScreenY + 16, 16, 16);
								}
							}
							canBuild = 1;
						} else {
							canBuild = 0;
						}
					}
				}
			}
			if (buildMode == 1) {
				if (hasTower(selectedBuildX, selectedBuildY)) {
					// No upgrade once [2] reaches 5, attack column 6. The text shows level number
					// [2] + 3, e.g. 2 for a new tower, with its attack from column [2] + 2 and
					// cost from column [2] + 11.
					if (towerGrid[selectedBuildX][selectedBuildY][2] + 2 > 6) {
						g.drawString("已升到最高级!", 74, gameViewHeight - 70, Graphics.TOP | Graphics.LEFT);
						canUpgrade = 0;
					} else {
						canUpgrade = 1;
						g.drawString("升级为" + (towerGrid[selectedBuildX][selectedBuildY][2] + 3) + "级", 49,
									 gameViewHeight - 65, Graphics.TOP | Graphics.HCENTER);
						g.drawString("攻击:"
								+ towerStats[towerGrid[selectedBuildX][selectedBuildY][0]][towerGrid[selectedBuildX][selectedBuildY][2] + 2],
								130, gameViewHeight - 90 + 4, Graphics.TOP | Graphics.LEFT);
						g.drawString("金币:"
								+ towerStats[towerGrid[selectedBuildX][selectedBuildY][0]][towerGrid[selectedBuildX][selectedBuildY][2] + 11],
								130, gameViewHeight - 90 + 4 + 24, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					canUpgrade = 0;
				}
			}
			if (buildMode == 2 && hasTower(selectedBuildX, selectedBuildY)) {
				itemCount = collectOwnedItems();
				if (selectedItemIndex > itemCount - 1) {
					selectedItemIndex = 0;
				}
				g.setClip(7, gameViewHeight - 83 + 6, 9, 6);
				g.drawImage(upDown, 7, gameViewHeight - 77, Graphics.TOP | Graphics.LEFT);
				g.setClip(82, gameViewHeight - 70 + 20, 9, 6);
				g.drawImage(upDown, 82, gameViewHeight - 70 + 20 - 6, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, gameViewWidth, gameViewHeight);
				g.setColor(0xff0000);
				drawPanel(g, 110, gameViewHeight - 80 + 4 + 4, 20, 20, 0, true);
				drawPanel(g, 140, gameViewHeight - 80 + 4 + 4, 20, 20, 0, true);
				drawPanel(g, 170, gameViewHeight - 80 + 4 + 4, 20, 20, 0, true);
				for (int slot = 0; slot < 3; slot++) {
					if (towerGrid[selectedBuildX][selectedBuildY][slot + 5] >= 0) {
						int itemOffset = towerGrid[selectedBuildX][selectedBuildY][slot + 5] * 20;
						g.setClip(74 + slot * 30 + 4 + 32, gameViewHeight - 80 + 4 + 4, 20, 20);
						g.drawImage(itemImage, 74 + slot * 30 - itemOffset + 4 + 32, gameViewHeight - 80 + 4 + 4,
									Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, gameViewWidth, gameViewHeight);
					}
					if (slot == selectedSlotIndex) {
						g.drawRect(73 + slot * 30 + 4 + 32, gameViewHeight - 80 + 3 + 4, 22, 22);
					}
				}
				// Total attack shown: the item bonuses plus a combination bonus when the three
				// slots match the type's recipe, added to the current attack from column [2] + 1.
				int bonus = 0;
				for (int slot = 0; slot < 3; slot++) {
					if (towerGrid[selectedBuildX][selectedBuildY][slot + 5] != -1) {
						bonus += shopItemPrices[towerGrid[selectedBuildX][selectedBuildY][slot + 5]][0];
					}
				}
				int item1 = towerGrid[selectedBuildX][selectedBuildY][5];
				int item2 = towerGrid[selectedBuildX][selectedBuildY][6];
				int item3 = towerGrid[selectedBuildX][selectedBuildY][7];
				// extra attack for the matching item combination of each tower
				switch (towerGrid[selectedBuildX][selectedBuildY][0]) {
				case 0:
					if (item1 == 0 && item2 == 1 && item3 == 4) {
						bonus += 20;
					}
					break;
				case 1:
					if (item1 == 1 && item2 == 1 && item3 == 4) {
						bonus += 30;
					}
					break;
				case 2:
					if (item1 == 2 && item2 == 2 && item3 == 4) {
						bonus += 35;
					}
					break;
				case 3:
					if (item1 == 4 && item2 == 1 && item3 == 4) {
						bonus += 45;
					}
					break;
				case 4:
					if (item1 == 3 && item2 == 3 && item3 == 4) {
						bonus += 20;
					}
					break;
				case 5:
					if (item1 == 4 && item2 == 4 && item3 == 4) {
						bonus += 100;
					}
					break;
				default:
					break;
				}
				g.drawString("攻击:", gameViewWidth - 24, gameViewHeight - 80, Graphics.TOP | Graphics.HCENTER);
				g.drawString(String.valueOf(bonus
						+ towerStats[towerGrid[selectedBuildX][selectedBuildY][0]][towerGrid[selectedBuildX][selectedBuildY][2] + 1]),
						gameViewWidth - 24, gameViewHeight - 60, Graphics.TOP | Graphics.HCENTER);
				if (itemCount == 0) {
					g.drawString("没有物品", 49, gameViewHeight - 85 + 13, Graphics.TOP | Graphics.HCENTER);
				}
				for (int it = 0; it < itemCount; it++) {
					if (it == selectedItemIndex) {
						g.drawString(ownedItemNames[it], 39, gameViewHeight - 85 + 13, Graphics.TOP | Graphics.HCENTER);
						g.drawString("" + ownedItemCounts[it], 85, gameViewHeight - 85 + 13,
									 Graphics.TOP | Graphics.RIGHT);
					}
				}
			}
		}
		switch (presskey) {
		case -7:
			if (buildMenuLevel == 2) {
				buildMenuLevel = 1;
				break;
			}
			subState = 0;
			buildMenuLevel = 1;
			buildMenuIndex = 0;
			break;
		case -6:
		case Canvas.KEY_NUM5:
			switch (buildMenuLevel) {
			case 1:
				buildMenuLevel = 2;
				buildMode = buildMenuIndex;
				break;
			case 2:
				switch (buildMode) {
				case 0:
					if (canBuild != 0) {
						// Building checks gold but subtracts money, marks the cell as a tower,
						// blocks it for all ten enemies and in collisionGrid; a big tower also
						// fills the other three cells.
						if (gold >= towerStats[selectedTowerType][9]) {
							money -= towerStats[selectedTowerType][9];
							towerGrid[selectedBuildX][selectedBuildY][0] = selectedTowerType;
							for (int k = 0; k < 10; k++) {
								enemyPathBlocked[selectedBuildX][selectedBuildY][k] = 1;
							}
							collisionGrid[selectedBuildX][selectedBuildY] = 1;
							// Back-reference example: origin (12, 7) gives 2207 on the other
							// cells, which hasTower decodes as 1207 / 100 = 12 and 1207 % 100 = 7.
							if (selectedTowerType == 5) {
								// the other cells of a big tower point back to its origin cell
								towerGrid[selectedBuildX + 1][selectedBuildY][0] = selectedBuildX * 100 + selectedBuildY + 1000;
								towerGrid[selectedBuildX + 1][selectedBuildY + 1][0] = selectedBuildX * 100 + selectedBuildY + 1000;
								towerGrid[selectedBuildX][selectedBuildY + 1][0] = selectedBuildX * 100 + selectedBuildY + 1000;
								collisionGrid[selectedBuildX + 1][selectedBuildY] = 1;
								collisionGrid[selectedBuildX + 1][selectedBuildY + 1] = 1;
								collisionGrid[selectedBuildX][selectedBuildY + 1] = 1;
								for (int k = 0; k < 10; k++) {
									enemyPathBlocked[selectedBuildX + 1][selectedBuildY][k] = 1;
									enemyPathBlocked[selectedBuildX + 1][selectedBuildY + 1][k] = 1;
									enemyPathBlocked[selectedBuildX][selectedBuildY + 1][k] = 1;
								}
							}
							buildMenuLevel = 1;
							buildMenuIndex = 0;
							subState = 0;
							showCannotFinish = false;
							break;
						}
						showCannotFinish = true;
						cannotFinishTimer = 0;
						break;
					}
					showCannotFinish = true;
					cannotFinishTimer = 0;
					break;
				case 1:
					// Upgrade only when no upgrade runs and building has finished (40 frames); the
					// cost comes from column [2] + 11.
					if (towerGrid[selectedBuildX][selectedBuildY][4] != 1 && towerGrid[selectedBuildX][selectedBuildY][1] >= 40) {
						if (canUpgrade != 0) {
							int cost = towerStats[towerGrid[selectedBuildX][selectedBuildY][0]][towerGrid[selectedBuildX][selectedBuildY][2] + 11];
							if (gold >= cost) {
								money -= cost;
								towerGrid[selectedBuildX][selectedBuildY][4] = 1;
								towerGrid[selectedBuildX][selectedBuildY][3] = 0;
								buildMenuLevel = 1;
								buildMenuIndex = 0;
								subState = 0;
								showCannotFinish = false;
							} else {
								showCannotFinish = true;
								cannotFinishTimer = 0;
							}
						} else {
							showCannotFinish = true;
							cannotFinishTimer = 0;
						}
					}
					break;
				case 2:
					// An item goes into the selected slot only when the slot is empty and the
					// player owns one; it uses up one of the owned count.
					if (itemCount != 0 && towerGrid[selectedBuildX][selectedBuildY][selectedSlotIndex + 5] == -1) {
						towerGrid[selectedBuildX][selectedBuildY][selectedSlotIndex + 5] = ownedItemShopIndex[selectedItemIndex];
						shopItemPrices[ownedItemShopIndex[selectedItemIndex]][2]--;
						break;
					}
					showCannotFinish = true;
					cannotFinishTimer = 0;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			presskey = 8888;
			break;
		// Left and right move along the menu bar on level 1 and between item slots in item mode;
		// up and down choose the tower type or the item, each wrapping.
		case -4:
			if (buildMenuLevel == 1) {
				buildMenuIndex++;
				if (buildMenuIndex > 2) {
					buildMenuIndex = 0;
				}
			}
			if (buildMenuLevel == 2 && buildMode == 2) {
				selectedSlotIndex++;
				if (selectedSlotIndex > 2) {
					selectedSlotIndex = 0;
				}
			}
			break;
		case -3:
			if (buildMenuLevel == 1) {
				buildMenuIndex--;
				if (buildMenuIndex < 0) {
					buildMenuIndex = 2;
				}
			}
			if (buildMenuLevel == 2 && buildMode == 2) {
				selectedSlotIndex--;
				if (selectedSlotIndex < 0) {
					selectedSlotIndex = 2;
				}
			}
			break;
		case -2:
			if (buildMenuLevel == 2 && buildMode == 0) {
				selectedTowerType++;
				if (selectedTowerType > towerNames.length - 1) {
					selectedTowerType = 0;
				}
			}
			if (buildMenuLevel == 2 && buildMode == 2) {
				selectedItemIndex++;
				if (selectedItemIndex > itemCount - 1) {
					selectedItemIndex = 0;
				}
			}
			break;
		case -1:
			if (buildMenuLevel == 2 && buildMode == 0) {
				selectedTowerType--;
				if (selectedTowerType < 0) {
					selectedTowerType = towerNames.length - 1;
				}
			}
			if (buildMenuLevel == 2 && buildMode == 2) {
				selectedItemIndex--;
				if (selectedItemIndex < 0) {
					selectedItemIndex = itemCount - 1;
				}
			}
			break;
		default:
			break;
		}
		presskey = 8888;
	}

	/**
	 * True when the cell holds a tower or a big-tower back-reference; for a back-reference it also
	 * stores the origin cell in selectedBuildX/Y.
	 */
	private boolean hasTower(int x, int y) {
		if (towerGrid[x][y][0] == -1) {
			return false;
		}
		if (towerGrid[x][y][0] >= 1000) {
			selectedBuildX = (towerGrid[x][y][0] - 1000) / 100;
			selectedBuildY = (towerGrid[x][y][0] - 1000) % 100;
			return true;
		}
		return true;
	}

	/**
	 * Two-frame building animation: even counts show the strip's second 16 px frame, odd counts
	 * the first.
	 */
	private void drawBuildingShape(Graphics g, int x, int y, int screenX, int screenY) {
		switch (towerGrid[x][y][1] % 2) {
		case 0:
			g.setClip(screenX, screenY, 16, 16);
			g.drawImage(sbuild, screenX - 16, screenY, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			g.setClip(screenX, screenY, 16, 16);
			g.drawImage(sbuild, screenX, screenY, Graphics.TOP | Graphics.LEFT);
			return;
		default:
			break;
		}
	}

	private void initAttackCounters() {
		attackCounters = new int[mapWidth][mapHeight];
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				attackCounters[x][y] = 0;
			}
		}
	}

	/**
	 * Sets fireDirection from the tile difference: 0 above, then clockwise to 7 above-left. When
	 * both tiles are the same, no condition holds and the previous value stays.
	 */
	private void updateFireDirection(int towerX, int towerY, int enemyX, int enemyY) {
		if (enemyX == towerX && enemyY < towerY) {
			fireDirection = 0;
		}
		if (enemyY < towerY && enemyX > towerX) {
			fireDirection = 1;
		}
		if (enemyY == towerY && enemyX > towerX) {
			fireDirection = 2;
		}
		if (enemyY > towerY && enemyX > towerX) {
			fireDirection = 3;
		}
		if (towerX == enemyX && enemyY > towerY) {
			fireDirection = 4;
		}
		if (towerX > enemyX && enemyY > towerY) {
			fireDirection = 5;
		}
		if (enemyY == towerY && towerX > enemyX) {
			fireDirection = 6;
		}
		if (enemyY < towerY && enemyX < towerX) {
			fireDirection = 7;
		}
	}

	/**
	 * Handles one tower's shot for this frame: x, y is where the shot starts, col, row the tower
	 * cell, type its kind, and screenX, screenY the cell's screen position used for the range
	 * test.
	 */
	private void towerAttack(Graphics g, int x, int y, int col, int row, int type, int screenX, int screenY) {
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
		for (int e = 0; e < levelRelateInfo[level][14]; e++) {
			enemyDistances[e] = (screenX - canvasCameraX - enemyInfo[e][3]) * (screenX - canvasCameraX - enemyInfo[e][3])
					+ (screenY - canvasCameraY - enemyInfo[e][4]) * (screenY - canvasCameraY - enemyInfo[e][4]);
			// The first alive enemy in range (squared distance below range squared, e.g. 6400 for
			// 80 px) is the target, and the method returns after it, so a tower handles one enemy
			// per frame; an upgrading tower does not fire.
			if (enemyDistances[e] < towerStats[type][7] * towerStats[type][7] && enemyInfo[e][0] == 1 && towerGrid[col][row][4] != 1) {
				attackCounters[col][row]++;
				// phase 0 hits the enemy, phases 1 to 3 move the shot towards it
				switch (attackCounters[col][row] % 4) {
				case 0:
				case 100: {
					int hitX = canvasCameraX + enemyInfo[e][3] + enemyFrames[level][0][4] / 2;
					int hitY = canvasCameraY + enemyInfo[e][4] + enemyFrames[level][0][5] / 2;
					switch (type) {
					case 0:
						g.drawImage(bombNormal, hitX, hitY, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						updateFireDirection(col, row - 1, enemyInfo[e][7], enemyInfo[e][8]);
						g.setClip(canvasCameraX + enemyInfo[e][3] + 5, canvasCameraY + enemyInfo[e][4] + 10, 16, 16);
						g.drawImage(bombFire, hitX - fireDirection * 17, hitY, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, gameViewWidth, gameViewHeight);
						break;
					case 2:
						g.drawImage(bombWater, hitX, hitY, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						g.drawImage(bombFlash, hitX, hitY, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						g.drawImage(bombTanlan, hitX, hitY, Graphics.TOP | Graphics.LEFT);
						break;
					case 5:
						g.drawImage(bombBig, hitX, hitY, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
					// Damage per hit: attack at level [2] + 1, plus the enemy's [2] value, plus
					// each equipped item's bonus, plus the recipe bonus. E.g. a new type 0 tower
					// with items 0, 1, 4 deals 3 + 1 + 10 + 20 + 50 + 20 = 104.
					int towerLevel = towerGrid[col][row][2] + 1;
					int item1 = towerGrid[col][row][5];
					int item2 = towerGrid[col][row][6];
					int item3 = towerGrid[col][row][7];
					enemyInfo[e][1] = enemyInfo[e][1] - towerStats[type][towerLevel] - enemyInfo[e][2];
					if (item1 >= 0) {
						enemyInfo[e][1] = enemyInfo[e][1] - shopItemPrices[item1][0];
					}
					if (item2 >= 0) {
						enemyInfo[e][1] = enemyInfo[e][1] - shopItemPrices[item2][0];
					}
					if (item3 >= 0) {
						enemyInfo[e][1] = enemyInfo[e][1] - shopItemPrices[item3][0];
					}
					switch (type) {
					case 0:
						if (item1 == 0 && item2 == 1 && item3 == 4) {
							enemyInfo[e][1] = enemyInfo[e][1] - 20;
						}
						break;
					case 1:
						if (item1 == 1 && item2 == 1 && item3 == 4) {
							enemyInfo[e][1] = enemyInfo[e][1] - 30;
						}
						break;
					case 2:
						if (item1 == 2 && item2 == 2 && item3 == 4) {
							enemyInfo[e][1] = enemyInfo[e][1] - 35;
						}
						break;
					case 3:
						if (item1 == 4 && item2 == 1 && item3 == 4) {
							enemyInfo[e][1] = enemyInfo[e][1] - 45;
						}
						break;
					case 4:
						if (item1 == 3 && item2 == 3 && item3 == 4) {
							enemyInfo[e][1] = enemyInfo[e][1] - 20;
						}
						break;
					case 5:
						if (item1 == 4 && item2 == 4 && item3 == 4) {
							enemyInfo[e][1] = enemyInfo[e][1] - 100;
						}
						break;
					default:
						break;
					}
					if (enemyInfo[e][1] <= 0) {
						enemyInfo[e][0] = 0;
					}
					// Effects use level [2] + 2, 1 for a new tower: type 1 restarts burning, type
					// 2 restarts slowing, type 3 starts a chain, type 4 raises the kill reward.
					if (type == 1) {
						enemyInfo[e][15] = 0;
						enemyInfo[e][16] = towerGrid[col][row][2] + 2;
					}
					if (type == 2) {
						enemyInfo[e][17] = towerGrid[col][row][2] + 2;
						enemyInfo[e][18] = 0;
					}
					if (type == 3) {
						enemyInfo[e][19] = towerGrid[col][row][2] + 2;
					}
					if (type == 4) {
						enemyInfo[e][21] = towerGrid[col][row][2] + 2;
					}
					break;
				}
				// Phase 1 draws the shot at the tower; phases 2 and 3 draw it one and two thirds
				// of the way towards a point 10 px inside the enemy's offset.
				case 1:
				case 101:
					switch (type) {
					case 0:
						g.drawImage(bombNormal, x + 4, y, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						updateFireDirection(col, row - 1, enemyInfo[e][7], enemyInfo[e][8]);
						g.setClip(x, y, 16, 16);
						g.drawImage(bombFire, x - fireDirection * 17, y, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, gameViewWidth, gameViewHeight);
						break;
					case 2:
						g.drawImage(bombWater, x, y, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						g.drawImage(bombFlash, x, y, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						g.drawImage(bombTanlan, x, y, Graphics.TOP | Graphics.LEFT);
						break;
					case 5:
						g.drawImage(bombBig, x + 5, y, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
					break;
				case 2: {
					int shotX = x - (x - canvasCameraX - enemyInfo[e][3] - 10) / 3;
					int shotY = y - (y - canvasCameraY - enemyInfo[e][4] - 10) / 3;
					switch (type) {
					case 0:
						g.drawImage(bombNormal, shotX, shotY, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						updateFireDirection(col, row - 1, enemyInfo[e][7], enemyInfo[e][8]);
						g.setClip(shotX, shotY, 16, 16);
						g.drawImage(bombFire, shotX - fireDirection * 17, shotY, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, gameViewWidth, gameViewHeight);
						break;
					case 2:
						g.drawImage(bombWater, shotX, shotY, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						g.drawImage(bombFlash, shotX, shotY, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						g.drawImage(bombTanlan, shotX, shotY, Graphics.TOP | Graphics.LEFT);
						break;
					case 5:
						g.drawImage(bombBig, shotX, shotY, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
					break;
				}
				case 3: {
					int shotX = x - (x - canvasCameraX - enemyInfo[e][3] - 10 << 1) / 3;
					int shotY = y - (y - canvasCameraY - enemyInfo[e][4] - 10 << 1) / 3;
					switch (type) {
					case 0:
						g.drawImage(bombNormal, shotX, shotY, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						updateFireDirection(col, row - 1, enemyInfo[e][7], enemyInfo[e][8]);
						g.setClip(shotX, shotY, 16, 16);
						g.drawImage(bombFire, shotX - fireDirection * 17, shotY, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, gameViewWidth, gameViewHeight);
						break;
					case 2:
						g.drawImage(bombWater, shotX, shotY, Graphics.TOP | Graphics.LEFT);
						break;
					case 3:
						g.drawImage(bombFlash, shotX, shotY, Graphics.TOP | Graphics.LEFT);
						break;
					case 4:
						g.drawImage(bombTanlan, shotX, shotY, Graphics.TOP | Graphics.LEFT);
						break;
					case 5:
						g.drawImage(bombBig, shotX, shotY, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
				return;
			}
		}
	}

	/**
	 * Greedy path step: picks the unvisited neighbour closest to the crystal and stores it as the
	 * enemy's direction.
	 */
	private void chooseEnemyPath(int i) {
		pathTargetX = crystalPosition[currentLevelSlot - 1][0];
		pathTargetY = crystalPosition[currentLevelSlot - 1][1];
		int best = Integer.MAX_VALUE;
		int direction = 0;
		int dist;
		// Neighbours are tried left, right, up, down; only a strictly shorter distance replaces
		// the choice, so ties keep the earlier one. E.g. at (5, 3) with the crystal at (5, 10),
		// down (5, 4) scores 36 against 50 for left (4, 3), so down wins.
		if (canEnemyEnter(enemyInfo[i][7] - 1, enemyInfo[i][8], i) && (dist = distanceToTarget(enemyInfo[i][7] - 1, enemyInfo[i][8])) != -1 && dist < best) {
			direction = 3;
			best = dist;
		}
		if (canEnemyEnter(enemyInfo[i][7] + 1, enemyInfo[i][8], i) && (dist = distanceToTarget(enemyInfo[i][7] + 1, enemyInfo[i][8])) != -1 && dist < best) {
			direction = 4;
			best = dist;
		}
		if (canEnemyEnter(enemyInfo[i][7], enemyInfo[i][8] - 1, i) && (dist = distanceToTarget(enemyInfo[i][7], enemyInfo[i][8] - 1)) != -1 && dist < best) {
			direction = 1;
			best = dist;
		}
		if (canEnemyEnter(enemyInfo[i][7], enemyInfo[i][8] + 1, i) && (dist = distanceToTarget(enemyInfo[i][7], enemyInfo[i][8] + 1)) != -1 && dist < best) {
			direction = 2;
		}
		enemyInfo[i][11] = direction;
		// stuck: forget the visited cells and start over
		if (direction == 0) {
			for (int x = 0; x < mapWidth; x++) {
				for (int y = 0; y < mapHeight; y++) {
					enemyPathBlocked[x][y][i] = collisionGrid[x][y];
				}
			}
		}
		// The current cell is marked visited so the enemy does not turn back into it.
		enemyPathBlocked[enemyInfo[i][7]][enemyInfo[i][8]][i] = 1;
	}

	/**
	 * Squared distance; comparisons need no square root.
	 */
	private int distanceToTarget(int x, int y) {
		return (x - pathTargetX) * (x - pathTargetX) + (y - pathTargetY) * (y - pathTargetY);
	}

	/**
	 * Starts a fresh game: clears all enemy rows, escapes, rewards and owned items, sets money to
	 * 2000 and returns to wave 0 with the wave image released.
	 */
	private void resetLevel() {
		for (int i = 0; i < 10; i++) {
			for (int k = 0; k < 23; k++) {
				enemyInfo[i][k] = 0;
			}
			enemiesOutSide[i] = 0;
			waveRewards[i] = 0;
			enemyShadowOffset[i][0] = 0;
			enemyShadowOffset[i][1] = 1;
		}
		for (int i = 0; i < 5; i++) {
			shopItemPrices[i][2] = 0;
		}
		textDelay = 0;
		textInterval = 0;
		money = 2000;
		frameCount = 0;
		level = 0;
		waveBannerTimer = 0;
		waveBannerOffset = 0;
		enemyImage = null;
		System.gc();
	}

	/**
	 * Fills the ten wave templates. Only [0] alive, [1] health, [2], [7] [8], [9] reward, [11]
	 * direction, [12] speed and [14] wave size are non-zero; health grows from 100 to 8500 and
	 * reward from 10 to 320.
	 */
	private void initLevelTable() {
		levelRelateInfo[0][0] = 1;
		levelRelateInfo[0][1] = 100;
		levelRelateInfo[0][2] = 1;
		levelRelateInfo[0][3] = 0;
		levelRelateInfo[0][4] = 0;
		levelRelateInfo[0][5] = 0;
		levelRelateInfo[0][6] = 0;
		levelRelateInfo[0][7] = 2;
		levelRelateInfo[0][8] = 2;
		levelRelateInfo[0][9] = 10;
		levelRelateInfo[0][10] = 0;
		levelRelateInfo[0][11] = 2;
		levelRelateInfo[0][12] = 4;
		levelRelateInfo[0][13] = 0;
		levelRelateInfo[0][14] = 10;
		levelRelateInfo[0][15] = 0;
		levelRelateInfo[0][16] = 0;
		levelRelateInfo[0][17] = 0;
		levelRelateInfo[0][18] = 0;
		levelRelateInfo[0][19] = 0;
		levelRelateInfo[0][20] = 0;
		levelRelateInfo[0][21] = 0;
		levelRelateInfo[0][22] = 0;
		levelRelateInfo[1][0] = 1;
		levelRelateInfo[1][1] = 300;
		levelRelateInfo[1][2] = 1;
		levelRelateInfo[1][3] = 0;
		levelRelateInfo[1][4] = 0;
		levelRelateInfo[1][5] = 0;
		levelRelateInfo[1][6] = 0;
		levelRelateInfo[1][7] = 2;
		levelRelateInfo[1][8] = 2;
		levelRelateInfo[1][9] = 20;
		levelRelateInfo[1][10] = 0;
		levelRelateInfo[1][11] = 2;
		levelRelateInfo[1][12] = 4;
		levelRelateInfo[1][13] = 0;
		levelRelateInfo[1][14] = 5;
		levelRelateInfo[1][15] = 0;
		levelRelateInfo[1][16] = 0;
		levelRelateInfo[1][17] = 0;
		levelRelateInfo[1][18] = 0;
		levelRelateInfo[1][19] = 0;
		levelRelateInfo[1][20] = 0;
		levelRelateInfo[1][21] = 0;
		levelRelateInfo[1][22] = 0;
		levelRelateInfo[2][0] = 1;
		levelRelateInfo[2][1] = 500;
		levelRelateInfo[2][2] = 1;
		levelRelateInfo[2][3] = 0;
		levelRelateInfo[2][4] = 0;
		levelRelateInfo[2][5] = 0;
		levelRelateInfo[2][6] = 0;
		levelRelateInfo[2][7] = 2;
		levelRelateInfo[2][8] = 2;
		levelRelateInfo[2][9] = 50;
		levelRelateInfo[2][10] = 0;
		levelRelateInfo[2][11] = 2;
		levelRelateInfo[2][12] = 2;
		levelRelateInfo[2][13] = 0;
		levelRelateInfo[2][14] = 10;
		levelRelateInfo[2][15] = 0;
		levelRelateInfo[2][16] = 0;
		levelRelateInfo[2][17] = 0;
		levelRelateInfo[2][18] = 0;
		levelRelateInfo[2][19] = 0;
		levelRelateInfo[2][20] = 0;
		levelRelateInfo[2][21] = 0;
		levelRelateInfo[2][22] = 0;
		levelRelateInfo[3][0] = 1;
		levelRelateInfo[3][1] = 1000;
		levelRelateInfo[3][2] = 1;
		levelRelateInfo[3][3] = 0;
		levelRelateInfo[3][4] = 0;
		levelRelateInfo[3][5] = 0;
		levelRelateInfo[3][6] = 0;
		levelRelateInfo[3][7] = 2;
		levelRelateInfo[3][8] = 2;
		levelRelateInfo[3][9] = 100;
		levelRelateInfo[3][10] = 0;
		levelRelateInfo[3][11] = 2;
		levelRelateInfo[3][12] = 8;
		levelRelateInfo[3][13] = 0;
		levelRelateInfo[3][14] = 10;
		levelRelateInfo[3][15] = 0;
		levelRelateInfo[3][16] = 0;
		levelRelateInfo[3][17] = 0;
		levelRelateInfo[3][18] = 0;
		levelRelateInfo[3][19] = 0;
		levelRelateInfo[3][20] = 0;
		levelRelateInfo[3][21] = 0;
		levelRelateInfo[3][22] = 0;
		levelRelateInfo[4][0] = 1;
		levelRelateInfo[4][1] = 1500;
		levelRelateInfo[4][2] = 1;
		levelRelateInfo[4][3] = 0;
		levelRelateInfo[4][4] = 0;
		levelRelateInfo[4][5] = 0;
		levelRelateInfo[4][6] = 0;
		levelRelateInfo[4][7] = 2;
		levelRelateInfo[4][8] = 2;
		levelRelateInfo[4][9] = 120;
		levelRelateInfo[4][10] = 0;
		levelRelateInfo[4][11] = 2;
		levelRelateInfo[4][12] = 4;
		levelRelateInfo[4][13] = 0;
		levelRelateInfo[4][14] = 10;
		levelRelateInfo[4][15] = 0;
		levelRelateInfo[4][16] = 0;
		levelRelateInfo[4][17] = 0;
		levelRelateInfo[4][18] = 0;
		levelRelateInfo[4][19] = 0;
		levelRelateInfo[4][20] = 0;
		levelRelateInfo[4][21] = 0;
		levelRelateInfo[4][22] = 0;
		levelRelateInfo[5][0] = 1;
		levelRelateInfo[5][1] = 2500;
		levelRelateInfo[5][2] = 1;
		levelRelateInfo[5][3] = 0;
		levelRelateInfo[5][4] = 0;
		levelRelateInfo[5][5] = 0;
		levelRelateInfo[5][6] = 0;
		levelRelateInfo[5][7] = 2;
		levelRelateInfo[5][8] = 2;
		levelRelateInfo[5][9] = 150;
		levelRelateInfo[5][10] = 0;
		levelRelateInfo[5][11] = 2;
		levelRelateInfo[5][12] = 4;
		levelRelateInfo[5][13] = 0;
		levelRelateInfo[5][14] = 10;
		levelRelateInfo[5][15] = 0;
		levelRelateInfo[5][16] = 0;
		levelRelateInfo[5][17] = 0;
		levelRelateInfo[5][18] = 0;
		levelRelateInfo[5][19] = 0;
		levelRelateInfo[5][20] = 0;
		levelRelateInfo[5][21] = 0;
		levelRelateInfo[5][22] = 0;
		levelRelateInfo[6][0] = 1;
		levelRelateInfo[6][1] = 3500;
		levelRelateInfo[6][2] = 1;
		levelRelateInfo[6][3] = 0;
		levelRelateInfo[6][4] = 0;
		levelRelateInfo[6][5] = 0;
		levelRelateInfo[6][6] = 0;
		levelRelateInfo[6][7] = 2;
		levelRelateInfo[6][8] = 2;
		levelRelateInfo[6][9] = 180;
		levelRelateInfo[6][10] = 0;
		levelRelateInfo[6][11] = 2;
		levelRelateInfo[6][12] = 4;
		levelRelateInfo[6][13] = 0;
		levelRelateInfo[6][14] = 10;
		levelRelateInfo[6][15] = 0;
		levelRelateInfo[6][16] = 0;
		levelRelateInfo[6][17] = 0;
		levelRelateInfo[6][18] = 0;
		levelRelateInfo[6][19] = 0;
		levelRelateInfo[6][20] = 0;
		levelRelateInfo[6][21] = 0;
		levelRelateInfo[6][22] = 0;
		levelRelateInfo[7][0] = 1;
		levelRelateInfo[7][1] = 4500;
		levelRelateInfo[7][2] = 1;
		levelRelateInfo[7][3] = 0;
		levelRelateInfo[7][4] = 0;
		levelRelateInfo[7][5] = 0;
		levelRelateInfo[7][6] = 0;
		levelRelateInfo[7][7] = 2;
		levelRelateInfo[7][8] = 2;
		levelRelateInfo[7][9] = 200;
		levelRelateInfo[7][10] = 0;
		levelRelateInfo[7][11] = 2;
		levelRelateInfo[7][12] = 4;
		levelRelateInfo[7][13] = 0;
		levelRelateInfo[7][14] = 10;
		levelRelateInfo[7][15] = 0;
		levelRelateInfo[7][16] = 0;
		levelRelateInfo[7][17] = 0;
		levelRelateInfo[7][18] = 0;
		levelRelateInfo[7][19] = 0;
		levelRelateInfo[7][20] = 0;
		levelRelateInfo[7][21] = 0;
		levelRelateInfo[7][22] = 0;
		levelRelateInfo[8][0] = 1;
		levelRelateInfo[8][1] = 5500;
		levelRelateInfo[8][2] = 1;
		levelRelateInfo[8][3] = 0;
		levelRelateInfo[8][4] = 0;
		levelRelateInfo[8][5] = 0;
		levelRelateInfo[8][6] = 0;
		levelRelateInfo[8][7] = 2;
		levelRelateInfo[8][8] = 2;
		levelRelateInfo[8][9] = 220;
		levelRelateInfo[8][10] = 0;
		levelRelateInfo[8][11] = 2;
		levelRelateInfo[8][12] = 4;
		levelRelateInfo[8][13] = 0;
		levelRelateInfo[8][14] = 10;
		levelRelateInfo[8][15] = 0;
		levelRelateInfo[8][16] = 0;
		levelRelateInfo[8][17] = 0;
		levelRelateInfo[8][18] = 0;
		levelRelateInfo[8][19] = 0;
		levelRelateInfo[8][20] = 0;
		levelRelateInfo[8][21] = 0;
		levelRelateInfo[8][22] = 0;
		levelRelateInfo[9][0] = 1;
		levelRelateInfo[9][1] = 8500;
		levelRelateInfo[9][2] = 1;
		levelRelateInfo[9][3] = 0;
		levelRelateInfo[9][4] = 0;
		levelRelateInfo[9][5] = 0;
		levelRelateInfo[9][6] = 0;
		levelRelateInfo[9][7] = 2;
		levelRelateInfo[9][8] = 2;
		levelRelateInfo[9][9] = 320;
		levelRelateInfo[9][10] = 0;
		levelRelateInfo[9][11] = 2;
		levelRelateInfo[9][12] = 4;
		levelRelateInfo[9][13] = 0;
		levelRelateInfo[9][14] = 10;
		levelRelateInfo[9][15] = 0;
		levelRelateInfo[9][16] = 0;
		levelRelateInfo[9][17] = 0;
		levelRelateInfo[9][18] = 0;
		levelRelateInfo[9][19] = 0;
		levelRelateInfo[9][20] = 0;
		levelRelateInfo[9][21] = 0;
		levelRelateInfo[9][22] = 0;
	}

	/**
	 * Advances to the next wave after the shop: releases the old wave image so loadWave loads the
	 * new one, restarts the frame counter and banner, clears sprite shifts and forgets visited
	 * cells.
	 */
	private void nextLevel() {
		enemyImage = null;
		level++;
		loadWave(level);
		frameCount = 0;
		waveBannerTimer = 0;
		waveBannerOffset = 0;
		for (int i = 0; i < 10; i++) {
			enemyShadowOffset[i][0] = 0;
			enemyShadowOffset[i][1] = 0;
		}
		resetBlockedPaths();
		System.gc();
	}

	/**
	 * Copies the wave template into the first [14] enemy rows; rows past that keep their old
	 * contents. The image is named after the wave number, e.g. /3.png, and is loaded only when
	 * enemyImage is null.
	 */
	private void loadWave(int wave) {
		for (int i = 0; i < levelRelateInfo[wave][14]; i++) {
			for (int k = 0; k < 23; k++) {
				enemyInfo[i][k] = levelRelateInfo[wave][k];
			}
		}
		try {
			if (enemyImage == null) {
				enemyImage = Image.createImage("/" + wave + ".png");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * gold = money + waveBonus + kill rewards of all waves. The current wave's reward is rebuilt
	 * from enemies with health 0 or below, so escaped enemies with health left give nothing. E.g.
	 * money 2000 in wave 0 with three kills of reward 10 gives 2030.
	 */
	private void updateGold() {
		waveRewards[level] = 0;
		// in the between-wave shop the next wave's bonus is already counted
		gold = money + waveBonus[gameState == 2 && subState == 9 ? level + 1 : level];
		for (int i = 0; i < levelRelateInfo[level][14]; i++) {
			if (enemyInfo[i][1] <= 0) {
				waveRewards[level] += enemyInfo[i][9];
				if (enemyInfo[i][21] != 0) {
					waveRewards[level] += towerStats[4][8] * enemyInfo[i][21];
				}
			}
		}
		for (int i = 0; i < 10; i++) {
			gold += waveRewards[i];
		}
	}

	/**
	 * Sets canvasCameraX/Y so the current frame's image sits on the spawn tile's 16 px cell:
	 * centred and bottom-aligned for vertical movement, left-aligned when moving left and
	 * right-aligned when moving right.
	 */
	private void enemyScreenPosition(int i) {
		switch (enemyInfo[i][11]) {
		case 1:
		case 2:
			canvasCameraX = exitPointOfScreenX - (enemyFrames[level][9][4] - 16) / 2;
			canvasCameraY = exitPointOfScreenY - (enemyFrames[level][9][5] - 16);
			return;
		case 3:
			canvasCameraX = exitPointOfScreenX;
			canvasCameraY = exitPointOfScreenY - (enemyFrames[level][3][5] - 16);
			break;
		case 4:
			canvasCameraX = exitPointOfScreenX - (enemyFrames[level][6][4] - 16);
			canvasCameraY = exitPointOfScreenY - (enemyFrames[level][6][5] - 16);
			return;
		default:
			break;
		}
	}

	/**
	 * Only the map bounds limit the cursor; towers and blocked cells can be walked over.
	 */
	private boolean canMove(int x, int y) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			return true;
		}
		return false;
	}

	/**
	 * False outside the map or where this enemy's blocked map is 1.
	 */
	private boolean canEnemyEnter(int x, int y, int enemy) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			if (enemyPathBlocked[x][y][enemy] == 1) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Drops the map arrays and tile image so the next loadMap reloads them.
	 */
	private void clearMapData() {
		mapMatrix = null;
		collisionGrid = null;
		walkableGrid = null;
		imgTileMap = null;
		screenTopLeftX = 0;
		screenTopLeftY = 0;
		System.gc();
	}

	/**
	 * Two-phase map load, see mapLoadStarted; the second call reads the tiles and file, places the
	 * view and builds the per-map arrays.
	 */
	private void loadMap(int mapIndex) {
		// first call only starts the opening transition, which calls back to load
		if (mapLoadStarted == 0) {
			clearMapData();
			this.mapIndex = mapIndex;
			gameState = 2;
			subState = 3;
			mapLoadStarted = 1;
			return;
		}
		// Tile sheet by map number 1–4.
		if (imgTileMap == null) {
			try {
				if (mapIndex == 1) {
					imgTileMap = Image.createImage("/picmap.png");
				} else if (mapIndex == 2) {
					imgTileMap = Image.createImage("/picmap2.png");
				} else if (mapIndex == 3) {
					imgTileMap = Image.createImage("/picmap3.png");
				} else if (mapIndex == 4) {
					imgTileMap = Image.createImage("/picmap4.png");
				}
			} catch (Exception e) {
			}
			blockTypeCount = imgTileMap.getWidth() / 16;
		}
		// File format: width and height as unsigned bytes, then cells column by column (x outer, y
		// inner), each either three bytes (tile, collision, walkable) or -2 followed by a short n
		// that repeats the previous cell n times. Then spawn x, y and crystal x, y. Read errors
		// are swallowed and leave what was read so far.
		try {
			String s;
			if (mapIndex < 10) {
				s = "map0" + mapIndex + ".dat";
			} else {
				s = "map" + mapIndex + ".dat";
			}
			InputStream is = TowerDefenseMidlet.instance.getClass().getResourceAsStream(s);
			DataInputStream dis = new DataInputStream(is);
			mapWidth = dis.readByte();
			if (mapWidth < 0) {
				mapWidth = (short) (256 + mapWidth);
			}
			mapHeight = dis.readByte();
			if (mapHeight < 0) {
				mapHeight = (short) (256 + mapHeight);
			}
			mapMatrix = new byte[mapWidth][mapHeight];
			collisionGrid = new byte[mapWidth][mapHeight];
			walkableGrid = new byte[mapWidth][mapHeight];
			short repeat = 0;
			loopIndex = 0;
			while (loopIndex < mapWidth) {
				innerLoopIndex = 0;
				while (innerLoopIndex < mapHeight) {
					if (repeat > 0) {
						repeat--;
					} else {
						byte value;
						// -2 repeats the previous cell the given number of times
						if ((value = dis.readByte()) == -2) {
							repeat = (short) (dis.readShort() - 1);
						} else {
							tileBuffer[0] = value;
							tileBuffer[1] = dis.readByte();
							tileBuffer[2] = dis.readByte();
						}
					}
					mapMatrix[loopIndex][innerLoopIndex] = tileBuffer[0];
					collisionGrid[loopIndex][innerLoopIndex] = tileBuffer[1];
					walkableGrid[loopIndex][innerLoopIndex] = tileBuffer[2];
					innerLoopIndex++;
				}
				loopIndex++;
			}
			exitPointX = dis.readByte();
			exitPointY = dis.readByte();
			crystalPosition[currentLevelSlot - 1][0] = dis.readByte();
			crystalPosition[currentLevelSlot - 1][1] = dis.readByte();
			// Every wave template starts at the map's spawn tile.
			for (int i = 0; i < 10; i++) {
				levelRelateInfo[i][7] = exitPointX;
				levelRelateInfo[i][8] = exitPointY;
			}
			dis.close();
		} catch (Exception e) {
		}
		pixelOffsetX = 0;
		pixelOffsetY = 0;
		moveState = 1;
		walkStep = 0;
		presskey = 8888;
		// Place the view so the cursor sits viewMargin tiles in, then clamp: a negative start is
		// pinned at -1, and a view running past the far edge is pulled back, or centred when both
		// edges overflow. E.g. cursor (17, 8) gives startTileX 9, kept on a 30-wide map since 9 +
		// 17 ≤ 29.
		startTileX = characterX - viewMarginX - 1;
		startTileY = characterY - viewMarginY - 1;
		loopIndex = 0;
		if (startTileX <= -1) {
			startTileX = -1;
			loopIndex = 1;
		}
		if (startTileX + visibleTilesX + 2 > mapWidth - 1) {
			if (loopIndex == 1) {
				startTileX -= (visibleTilesX + 2 - mapWidth) / 2;
			} else {
				startTileX = mapWidth - (visibleTilesX + 1);
			}
		}
		loopIndex = 0;
		if (startTileY <= -1) {
			startTileY = -1;
			loopIndex = 1;
		}
		if (startTileY + visibleTilesY + 2 >= mapHeight - 1) {
			if (loopIndex == 1) {
				startTileY -= (visibleTilesY + 2 - mapHeight) / 2;
			} else {
				startTileY = mapHeight - (visibleTilesY + 1);
			}
		}
		System.gc();
		// Per-map arrays are rebuilt here, once the size is known; wave 0 is loaded and the load
		// flag cleared for the next map.
		initTowerGrid();
		loadWave(0);
		initAttackCounters();
		enemyPathBlocked = null;
		enemyPathBlocked = new int[mapWidth][mapHeight][10];
		resetBlockedPaths();
		m_sprite = null;
		m_sprite = new int[mapWidth][mapHeight][7];
		clearSprites();
		mapLoadStarted = 0;
	}

	/**
	 * Sets every enemy's blocked map to collisionGrid, forgetting visited cells; called when a map
	 * loads and before each wave.
	 */
	private void resetBlockedPaths() {
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				for (int k = 0; k < 10; k++) {
					enemyPathBlocked[x][y][k] = collisionGrid[x][y] == 1 ? 1 : 0;
				}
			}
		}
	}

	/**
	 * Fills the area from (0, 0) with copies of a 60 × 10 image, one more row and column than
	 * fits.
	 */
	private void drawBackground(Graphics g, int x, int y, int width, int height) {
		g.setClip(0, 0, width, height);
		for (int row = 0; row < height / 10 + 1; row++) {
			for (int col = 0; col < width / 60 + 1; col++) {
				g.drawImage(dragonImage, 0 + col * 60, 0 + row * 10, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
	}

	/**
	 * Bitmap-font text: glyph = character - 32, and the strip is shifted by (glyph - 16) ×
	 * digitWidth, so '0' (glyph 16) is at 0 and '3' at 27 px. Each glyph is drawn 100 px below y.
	 */
	private void drawText(Graphics g, int color, String text, int x, int y) {
		for (int i = 0; i < text.length(); i++) {
			int drawX = i * digitWidth + x;
			int glyph = text.charAt(i) - 32;
			g.setClip(drawX, y + 100, digitWidth, myFont.getHeight());
			g.drawImage(myFont, drawX - (glyph - 16) * digitWidth, y + 100, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, gameViewWidth, gameViewHeight);
	}

	/**
	 * Stores the raw code in oldPresskey and a normalized code in presskey: game actions map to -1
	 * up, -2 down, -3 left, -4 right and KEY_NUM5 fire, and several soft key codes are folded into
	 * -7, -6 and -5. Other codes are stored unchanged.
	 */
	public final void keyPressed(int keyCode) {
		oldPresskey = keyCode;
		presskey = keyCode;
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			presskey = -1;
			return;
		case Canvas.LEFT:
			presskey = -3;
			return;
		case Canvas.RIGHT:
			presskey = -4;
			return;
		case Canvas.DOWN:
			presskey = -2;
			return;
		case Canvas.FIRE:
			presskey = Canvas.KEY_NUM5;
			return;
		default:
			switch (keyCode) {
			case -22:
			case -7:
			case 22:
				presskey = -7;
				return;
			case -21:
			case -6:
			case 21:
				presskey = -6;
				return;
			case -20:
			case -5:
			case 20:
				presskey = -5;
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Releasing a direction while walking clears presskey, which stops further steps; other
	 * screens keep the code until their handler consumes it. oldPresskey becomes 88888, a value no
	 * handler tests.
	 */
	public final void keyReleased(int keyCode) {
		oldPresskey = 88888;
		switch (getGameAction(keyCode)) {
		case Canvas.UP:
			keyCode = -1;
			break;
		case Canvas.LEFT:
			keyCode = -3;
			break;
		case Canvas.RIGHT:
			keyCode = -4;
			break;
		case Canvas.DOWN:
			keyCode = -2;
			break;
		default:
			break;
		}
		if (gameState == 2 && subState == 0) {
			switch (keyCode) {
			case -4:
			case -3:
			case -2:
			case -1:
				presskey = 8888;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Stores one byte, 1 when the second map is unlocked, as record 1 of the unlock store, adding
	 * the record when the store is empty; the main menu reads it back when a game starts.
	 */
	private void saveUnlockedMaps() {
		int unlocked = 0;
		if (levelUnlocked[1]) {
			unlocked = 1;
		}
		try {
			ByteArrayOutputStream Bos = new ByteArrayOutputStream();
			DataOutputStream Dos = new DataOutputStream(Bos);
			Dos.writeByte(unlocked);
			byte[] b = Bos.toByteArray();
			Dos.close();
			Bos.close();
			RecordStore rs = RecordStore.openRecordStore("benbendatou", true);
			if (rs.getNumRecords() <= 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
			System.gc();
		} catch (Exception e) {
		}
	}
}
