/*
 * Runs a falling-face game on a full-screen MIDP canvas. One background thread loops in run(): it
 * advances the current scene's logic, requests a repaint and sleeps frameDelay milliseconds, while
 * paint() and keyPressed() switch on the same scene byte to draw and to react to keys. Scenes go
 * from splash to menu, then intro or loading, stage start and play, and from play to stage clear,
 * loss, name entry and ranking. During play, fixed-size slot arrays hold faces, fallings, shots,
 * break animations and score popups, and a null slot is free. A record store keeps the sound flag,
 * a top-five ranking and the stage in records 1, 2 and 3, and three MIDI players hold the music.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start the canvas itself as the game-loop thread; the
 * fields below are shared between that thread and the event callbacks, which is why the shot
 * methods are synchronized.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Set once in the constructor to a fixed 176 x 220 rather than read from the canvas; every
	 * layout, clip and clamp below is computed from these two values.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	private Thread thread = null;
	private GameMIDlet midlet = null;

	private Font smallFont = null;
	private Font largeFont = null;
	private Font defaultFont = null;
	
	/**
	 * Shared generator; the code takes Math.abs(random.nextInt()) % n to get a value in 0..n-1.
	 */
	public static Random random = null;
	
	//滚动屏幕游戏相关参数
	private final byte initialMode = 1;
	private final byte startupMode = 0; //启动时的模式
	/**
	 * hideNotify() sets 0 and only the '*' key in keyPressed() sets it back to 1; while it is 0,
	 * run() skips all scene logic and paint() draws the pause box.
	 */
	private byte screenState = 1; //0：暂停模式。1：运行模式
	/**
	 * Must hold one of the scene constants below; run(), paint() and keyPressed() each switch on
	 * it, and a value none of them handles simply shows and does nothing.
	 */
	private byte scene = 0; //当前场景
	/**
	 * Scene that the right soft key returns to from the sound, help and ranking screens; -1 on the
	 * ranking screen means leave the game and go back to the main menu through
	 * freeGameResources().
	 */
	public byte returnScene = -1; //从子菜单返回时的场景
	/**
	 * Holds the old returnScene while help is open from the in-game menu, so that leaving help can
	 * put the game scene back as that menu's return target.
	 */
	public byte pendingScene = -1; //被调场景的返回场景
	/**
	 * Raw key codes compared directly with the keyCode passed to keyPressed(); the numeric keypad
	 * codes are also accepted during play through the Canvas constants.
	 */
	private final short keyLeftSoft = -6; //左软键
	private final short keyRightSoft = -7; //右软键
	private final short keyUp = -1;
	private final short keyDown = -2;
	private final short keyLeft = -3;
	private final short keyRight = -4;
	private final short keyFire = -5;
	private final short keyAlt = -10;
	private final byte sceneLoading = 2; //载入资源场景，进入游戏画面前调用
	private final byte sceneSplash = 3; //商标场景
	private final byte sceneMenu = 4; //选项菜单场景
	private final byte sceneSound = 5; //设置开关声音场景
	private final byte sceneHelp = 6; //游戏帮助说明界面
	private final byte sceneRanking = 7; //排行榜界面
	private final byte sceneCode8 = 8;
	private final byte sceneStageStart = 9; //关卡开始前的界面
	private final byte scenePlaying = 10; //游戏进行场景
	private final byte sceneStageClear = 11;
	private final byte sceneLost = 12; //游戏失败场景
	private final byte sceneCode13 = 13;
	private final byte sceneGameMenu = 14; //游戏过程中调用选项菜单场景
	private final byte sceneNameEntry = 15;
	private final byte sceneIntro = 16;

	//Sound
	private boolean soundOn = true;
	/**
	 * Slot 0 holds the stage music that loops, slot 1 the loss tune and slot 2 the win tune,
	 * matching the indexes passed to playSound().
	 */
	private final int playerCount = 3;
	private Player players[] = new Player[playerCount];

	//闪屏的图片
	private int timer = 0;
	/**
	 * timer counts splash ticks: below 10 the first logo shows, from 30 the loop moves to the
	 * menu; any key jumps it to 30.
	 */
	private Image logoImageA = null;
	private Image logoImageB = null;

	
	//菜单的图片
	private Image menuImage = null;
	private Image welcomeImage = null;
	private Image welcomeImage2 = null;
	private Image prevNextImage = null;
	private Image okImage = null;
	private Image menuItemImage = null;
	private Image menuItemImage2 = null;
	private Image menuBoardImage = null;
	private Image handImage = null;
	private Image infoImage = null;

	//菜单显示参数
	private int menuLayout = 1;
	/**
	 * menuLayout (1 here) picks how menuImage is cut: 0 slices it into menuItemCount rows, 1 into
	 * menuItemCount columns and two rows. Item ids 0..6 below are the cell indexes in that strip.
	 */
	private final int menuItemCount = 7;
	private final int itemStart = 0;
	private final int itemResume = 1;
	private final int itemSettings = 2;
	private final int itemHelp = 3;
	private final int itemSound = 4;
	private final int itemRanking = 5;
	private final int itemExit = 6;

	//开始菜单中显示的菜单项
	private int[] menuItems = { itemStart, itemSettings, itemSound, itemRanking, itemExit }; //开始运行菜单
	/**
	 * menuItems lists ids in display order; it has no itemResume entry, so the cursor search in
	 * loadMenuImages() runs through it without a match.
	 */
	private int menuX = 0;
	private int menuY = 20;
	private int menuCellWidth = 0;
	private int menuCellHeight = 0;
	private int menuPage = 0;
	private int menuScroll = 0;
	private int titleX = 0;
	private int titleY = 0;
	private int menuCursor = 0;
	/**
	 * Holds an item id, not a list index: handleMenuKey() switches on it and drawMenu() multiplies
	 * it by the cell width to pick the image cell.
	 */
	private int selectedItem = 0;
	private int extraIndex = 0;
	private int optionCursor = 0;

	/**
	 * Name of the record store that loadRecords(), saveSoundSetting(), saveRanking() and
	 * saveProgress() all open.
	 */
	private String recordName = "GameRecord";
	private final int rankSize = 5;
	/**
	 * Parallel arrays kept in descending score order by addRankEntry(); rankNames[i] belongs to
	 * rankScores[i].
	 */
	private String rankNames[] = new String[rankSize];
	private int rankScores[] = new int[rankSize];
	private int score = 0;
	private final int faceKinds = 6;
	/**
	 * Zero-based stage 0..8; it indexes stageQuota and rows 0..8 of spawnPattern, picks the
	 * background by stage / 3, and is shown as stage + 1.
	 */
	public static int stage = 0;
	private final static byte maxSlots = 8;
	/**
	 * Set when the store already held records at load time, and again when a game returns to the
	 * menu.
	 */
	private boolean recordExists = false;

	private final int baseSpeed = 20;
	/**
	 * Loading tick counter: values 0..4 each load one group of resources, values up to 20 only
	 * fill the bar, which is loadProgress * 60 / 20 pixels wide (for example 10 gives 30 px).
	 */
	private int loadProgress = 0;
	private int elapsed = 0;
	
	//帮助的相关文字
	private int lineSpacing = 20;
	/**
	 * lineSpacing (20) is the pixel step between text lines in help, intro and story; scrollTop
	 * and scrollBottom bound the visible help window, and scrollBottom becomes screenHeight - 40 =
	 * 180 in the constructor.
	 */
	private int scrollTop = 40;
	private int scrollBottom = 100;
	/**
	 * Y of the first help line; it starts at scrollTop and moves in steps of lineSpacing, never
	 * above scrollTop.
	 */
	private int scrollOffset = scrollTop;
	/**
	 * With 20 lines at 20 px the text is 400 px tall, so Down keeps scrolling while scrollOffset +
	 * 400 > 180; from 40 that allows 13 presses, ending at -220.
	 */
	private String[] helpText = { "-*=应用简介=*-:", "话说钟馗嗜酒如命，", "一日醉倒于山林。岂",
			"料林中鬼魅甚众，乘", "其不备盗鬼面灵玉数",
			"枚散去。馗醒大怒，", "遂施法追剿而来……", "-*=操作说明=*-:", "方向左右键移动，",
			"上下键切换折扇颜色，", "5键|中间键释放脸谱。", "释放脸谱将掉落的同",
			"色脸谱消去即可。", "左软键:调出游戏菜单", "-*=关于=*-:", "示例工作室", "www.studio.example",
			"客服电话：555-0100", "客服邮箱：", "service@studio.example" };

	//简介的相关文字
	private String[] aboutText = new String[] { "话说钟馗嗜酒如命，", "一日醉倒于山林。岂",
			"料林中鬼魅甚众，乘", "其不备盗鬼面灵玉数", "枚散去。馗醒大怒，",
			"遂施法追剿而来……", " ", "游戏规则：", "方向左右键移动，", "上下键切换折扇颜色，",
			"5键|中间键释放脸谱。", "释放脸谱将掉落的同", "色脸谱消去即可。" };

	/**
	 * Story shown after the final stage is cleared; the win screen accepts keys only once this
	 * text has scrolled into its last position.
	 */
	private String[] storyText = new String[] { "钟馗捉鬼不计其数，", "众鬼方知其厉害，遂",
			"将灵玉奉还并讨饶不", "已。馗岂能容，方欲", "下手，一鬼惊呼，慢",
			"来，且容我痛饮一坛，", "任凭发落！馗大笑曰，", "此乃同好者，酒鬼也！" };

	//输入姓名相关变量
	private char nameChar0;
	/**
	 * nameChar0..2 are the three letters of a ranking name; drawNameEntry() copies currentLetter
	 * into the one under nameCursor on each repaint.
	 */
	private char nameChar1;
	private char nameChar2;

	//设置界面相关变量
	private final int uiWidth = 100;
	private final int uiHeight = 60;

	/**
	 * 0..2 selects the letter being edited; moving past 2 marks the name finished, and run() then
	 * stores the entry and opens the ranking.
	 */
	private int nameCursor = 0;
	/**
	 * Kept as an int so it can be stepped with ++ and --; keyPressed() wraps it inside 'A'..'Z'.
	 */
	private int currentLetter;
	/**
	 * Flipped on each loop tick while a name is entered, which makes the active letter blink.
	 */
	private boolean cursorVisible = false;
	/**
	 * Set only by isHighScore() returning true; it gates both the name-entry keys and the commit
	 * in run().
	 */
	private boolean nameEntryOpen = false;
	public String playerName = "";

	//主角
	private Image roleImage = null;
	private Image role1Image = null;

	//背景
	private Image backgroundImage = null;
	private Image backImage = null;

	//掉落物品
	private Image fallingsImage = null;

	//人物脸谱
	public static Image[] faceImages = new Image[6];
	//各种脸谱破碎效果
	private Image breakImage1 = null;
	/**
	 * The break, number and fan images are loaded in stages by loadStageImages() and drawn as
	 * sprite strips, where clip rectangles show one cell at a time.
	 */
	private Image breakImage2 = null;
	private Image addImage = null;
	private Image num1Image = null;
	private Image num2Image = null;
	private Image num3Image = null;
	private Image failImage = null;
	private Image fanImage1 = null;
	private Image fanImage2 = null;
	private Image fanImage3 = null;
	private Image helpIcon = null;

	/**
	 * -1 left, 1 right, 0 after firing; drawPlayer() switches on it to choose the walking,
	 * swinging or firing sprites.
	 */
	private byte moveDir = -1; //上一动作运动方向
	/**
	 * -1 or 1; it is multiplied into fan and fail-effect offsets and chooses which side a shot
	 * leaves from.
	 */
	private byte facingDir = -1; //主角面朝方向
	/**
	 * Sprite column 0 or 1 of the current animation; drawPlayer() advances it and sets it back to
	 * 0 after a turn.
	 */
	private byte animFrame = 0;
	/**
	 * playerX and playerY are the sprite centre; resetStage() puts it at x 67 and y 194, so its
	 * bottom edge lands on row 219, the last screen row.
	 */
	private int playerX = 0;
	private int playerY = 0;
	private byte playerWidth = 43;
	private byte playerHeight = 50;
	private int moveSpeed = 6; //移动速度
	/**
	 * 0..laneCount-1, changed by Up and Down; lanes 0..2 fire a shot of that colour and lane 3
	 * fires colour 4. It also selects the 12-px row of the fan sprite and the 35-px row of the
	 * launch flash.
	 */
	private byte lane = 0; //当前所选折扇颜色
	private byte laneCount = 4; //折扇颜色数目
	/**
	 * Set when a hit arrives with no lives left; the next playing tick then switches to the loss
	 * scene, and play keys are ignored meanwhile.
	 */
	private boolean gameOver = false; //游戏是否完结
	private int lives = 3; //游戏开始时的生命值
	/**
	 * Shared frame counter reused in turn by the hurt blink (0..8), the stage-clear banner
	 * (0..15), the fail animation (cycling 10..15) and the loss-screen key gate.
	 */
	private int tick = 0;

	/**
	 * A one-frame turning animation set when the direction reverses; movePlayer() does not move
	 * the player while either is set.
	 */
	private boolean swingLeft = false;
	private boolean swingRight = false;
	/**
	 * While set the player blinks for 8 drawn frames, checkPlayerHit() is skipped and damage from
	 * landing or wrong-colour hits is not taken.
	 */
	private boolean hurtFlash = false;

	/**
	 * Maximum number of face slots; the stage wave uses slots from 0 upward and spawnFaces() takes
	 * the first free one.
	 */
	private int maxFaces = 10; //最多脸谱数目
	/**
	 * A null entry marks a free slot; a slot is cleared when its face lands, is destroyed or is
	 * removed by an item.
	 */
	private Enemy[] faces; //放置每个脸谱的数组
	/**
	 * The break arrays have maxFaces + maxShots entries: indexes 0..9 follow face slots and play
	 * the 7-frame breakImage2 effect, indexes 10..15 follow shot slots and play the 4-frame
	 * breakImage1 effect.
	 */
	private boolean[] faceBreakShown;
	private int[] faceBreakFrame;
	private int[] faceBreakX;
	private int[] faceBreakY;
	private byte[] faceBreakType;

	/**
	 * Set when a falling type-3 face lands and cleared by moveFaces() once bonusCounter passes 5,
	 * so it stays on for six update ticks.
	 */
	public static boolean bonusActive = false;
	private int bonusCounter = 0;

	/**
	 * Also the number of score popup rows allocated in resetStage().
	 */
	private int maxFallings = 6; //最多掉落物品数目
	private Falling[] fallings;

	private final int maxShots = 6; //同时释放的可见脸谱数目
	private byte phase = 0;
	private Projectile[] shots;
	/**
	 * While true drawShotFlash() plays its 4-frame launch effect from shotX, shotY, which
	 * fireShot() sets.
	 */
	private boolean shooting;
	private int shotX, shotY;

	private int shotFrame;

	/**
	 * Number of falling faces that must be destroyed in each stage before the stage wave may
	 * spawn; indexed by stage, so stage must stay in 0..8.
	 */
	private static int stageQuota[] = { 12, 16, 20, 20, 24, 28, 28, 32, 34 }; //每关脸谱数目
	/**
	 * Counts falling type-3 faces destroyed by a matching shot or by item type 2; resetStage()
	 * clears it at every stage start.
	 */
	private static int caughtCount = 0; //当前累计灭脸谱数目

	/**
	 * One row per popup, laid out as described in resetStage().
	 */
	private int[][] scorePopups;

	/**
	 * Set by a left or right key and cleared by any key release, so the player walks only while a
	 * direction key is held.
	 */
	private boolean moving = false;
	private boolean fireHeld = false;
	private boolean pausedState = false;
	/**
	 * Sleep time of each run() iteration: 150 ms on the stage-clear screen, 200 ms on the menu and
	 * 100 ms everywhere else.
	 */
	private long frameDelay = 100L; //每场景变动时显示间隔
	/**
	 * Set once the stage wave has been spawned; isWaveDue() then refuses a second wave and
	 * allFacesGone() may report the stage cleared.
	 */
	private boolean stageSpawning = false;
	/**
	 * The first start of a session shows the scrolling intro before loading; nothing sets this
	 * back to true.
	 */
	private boolean firstVisit = true; //是否第一次访问游戏
	/**
	 * Rows 0..8 are per-stage wave patterns. Each value is a size index: Enemy.sizes is read at
	 * value*2. Row 9 is not a stage row; its two values are handed out alternately by slot as the
	 * spawn direction.
	 */
	private int[][] spawnPattern = { { 1 }, { 1, 1 }, { 1, 1, 1 }, { 1, 1, 0 },
			{ 1, 0, 0 }, { 0, 0, 0 }, { 1, 1, 0 }, { 1, 0, 0 }, { 0, 0, 0 },
			{ -1, 1 } };
	/**
	 * Each collected item adds 10 and every 100 gives a life, so every tenth item earns one.
	 */
	private int lifeBonusProgress = 0;

	/**
	 * Set by menu navigation and cleared on key release; while one is set drawMenu() shows the
	 * second cell row and the hand cursor.
	 */
	boolean leftPressed = false;
	boolean rightPressed = false;

	//场景定位相关参数
	private int frameOffsets[] = { -6, -20, -6, -20, -20, -20, -20, -20, -2,
			-18, -6, -19, -23, -18, -19, -19, 0, -19, -29, -19 };
	/**
	 * frameOffsets holds (x, y) pairs for the fan overlay: pairs 0..3 are firing frames, 4..5
	 * walking left, 6..7 walking right, 8 the left swing and 9 the right swing. failOffsets holds
	 * pairs 0..2 for facing left and 3..5 for facing right.
	 */
	private int failOffsets[] = { -5, -7, -12, 18, -12, 18, -20, -7, -13, 19,
			-13, 19 };

	//败图相关参数
	Image overEdgeImage;
	/**
	 * The three banner images are loaded on first use by drawOverBanner().
	 */
	Image overBannerImage;
	Image overTileImage;

	/**
	 * blinkOn and blinkCounter drive the blinking title overlay in drawTitle().
	 */
	boolean blinkOn = false;
	int blinkCounter = 0;
	/**
	 * Pixels scrolled in the intro and story texts; reset by startGame() and on every loading
	 * tick.
	 */
	int creditsScroll = 0;
	Image currentMenuImage;

	/**
	 * A shot that rises from the player; x and y are its centre, and alive = -1 marks it finished
	 * so that moveShots() or drawShots() frees its slot.
	 */
	private class Projectile {
		public byte colorType = 0; // 脸谱颜色类型
		public int x; // x 坐标
		public int y; // y 坐标
		public int width = 19; // 脸谱宽度
		public int height = 23; // 脸谱高度
		public int alive = 1; // 1:运动中；-1：已消灭
		public int hitFlag = 0; // 碰撞标志
		public int stage = 0; // 动作序列
		public Image image; // 脸谱图片
		public int column = 0; //脸谱颜色
		public int speed = 10; //移动速度
		public int xOffset = 0; // x 补偿
		public boolean spawned = false; // 是否生成
		public Projectile(Image image, byte colorType, int column, int x, int y) {
			this.colorType = colorType;
			this.image = image;
			this.column = column;
			this.x = x;
			this.y = y;
			this.alive = 1;
			this.hitFlag = 0;
			this.spawned = false;
		}

		/**
		 * The image is a strip of 19-px frames and colorType picks one; for colorType 2 it is
		 * drawn 38 px further left so the third frame falls in the clip.
		 */
		private void drawProjectile(Graphics g) {
			if (alive == -1) return;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(x - width / 2, y - height / 2, width, height);
			g.drawImage(image, x - width / 2 - width * colorType, y - height / 2, Graphics.TOP | Graphics.LEFT);
		}

		/**
		 * Rises 10 px per tick and ends once y <= -23, when the whole 23-px-high sprite is above
		 * the top edge.
		 */
		private void moveProjectile() {
			if (alive == -1) return;
			y -= speed;
			if (y <= -height)
				alive = -1;
		}
	}

	/**
	 * The thread starts before the logos load and before scene is set; until then scene is 0,
	 * which run() and paint() treat as doing nothing.
	 */
	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		screenWidth = 176;
		screenHeight = 220;
		// Places the lower help limit 40 px above the bottom, which is 180 on the 220-px screen.
		scrollBottom = screenHeight - 40;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_LARGE);
		defaultFont = Font.getDefaultFont();
		random = new Random();
		startThread();
		loadLogos();

		//初始化第一场景
		firstVisit = true;
		scene = sceneSplash;
	}

	private void startThread() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Starts a new game from stage 0 with 3 lives and no score; only the first start of a session
	 * goes through the intro scene, later ones load the stage directly.
	 */
	private void startGame() {
		lives = 3;
		stage = 0;
		score = 0;
		releaseMenuImages();
		resetStage();
		stageSpawning = false;
		creditsScroll = 0;
		// The intro scene leaves for loading on any key, so both paths end in sceneLoading.
		if (firstVisit) {
			scene = sceneIntro;
			firstVisit = false;
		}
		else {
			scene = sceneLoading;
		}
	}

	/**
	 * Resets per-stage state without touching lives, score or stage: new empty slot arrays drop
	 * every face, falling and shot still on screen, and the name-entry letters are set back to
	 * 'A'.
	 */
	private void resetStage() {
		optionCursor = 0;
		nameChar2 = 'A';
		nameChar1 = 'A';
		nameChar0 = 'A';
		currentLetter = 'A';
		nameCursor = 0;
		moveDir = 1;
		facingDir = 1;
		animFrame = 0;
		// Centre x of 88 - 21 = 67 on the 176-px screen.
		playerX = screenWidth / 2 - playerWidth / 2;
		playerY = screenHeight - playerHeight / 2 - 1;
		lane = 0;
		tick = 0;
		moving = false;
		fireHeld = false;
		gameOver = false;
		swingLeft = false;
		swingRight = false;
		hurtFlash = false;
		bonusActive = false;
		bonusCounter = 0;
		caughtCount = 0;

		// Fresh arrays every stage, so slot indexes from one stage never carry into the next.
		faces = new Enemy[maxFaces]; //场景上存在的最多脸谱
		fallings = new Falling[maxFallings];
		shots = new Projectile[maxShots];

		//scorePopups reset
		// Each popup row is {x, y, value, rise}. A rise of 40 or more marks the row as free.
		scorePopups = new int[maxFallings][4];
		for (int i = 0; i < maxFallings; i++)
			scorePopups[i][3] = 40;

		shooting = false;
		shotFrame = 0;

		// 10 face entries followed by 6 shot entries, indexed as maxFaces + shot slot for shots.
		faceBreakShown = new boolean[maxFaces + maxShots];
		faceBreakFrame = new int[maxFaces + maxShots];
		faceBreakX = new int[maxFaces + maxShots];
		faceBreakY = new int[maxFaces + maxShots];
		faceBreakType = new byte[maxFaces + maxShots];
	}

	/**
	 * Continues from the stage stored in record 3; loadRecords() reads it back, while lives and
	 * score are not reset here.
	 */
	private void resumeGame() {
		releaseMenuImages();
		resetStage();
		loadRecords();
		scene = sceneLoading;
	}

	/**
	 * Also loads the saved records and the menu images; an exception in any step skips the steps
	 * after it, and the error is only printed.
	 */
	private void loadLogos() {
		try {
			logoImageA = Image.createImage("/logo0.png");
			logoImageB = Image.createImage("/logo1.png");
			loadRecords();
			loadMenuImages();
		} catch (Exception e) {
			System.out.println("ERROR at loadLogoRes():" + e);
		}
	}

	/**
	 * Record layout: id 1 holds the sound flag, id 2 five (int score, UTF name) pairs, id 3 the
	 * stage int. An empty store is filled with defaults in that order so addRecord() hands out ids
	 * 1, 2 and 3; exceptions are swallowed and the store is closed in finally.
	 */
	private void loadRecords() {
		RecordStore rs = null;
		byte recorddata[] = null;
		ByteArrayOutputStream bas = null;
		ByteArrayInputStream bai = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;

		try {
			rs = RecordStore.openRecordStore(recordName, true);

			if (rs.getNumRecords() > 0) {
				recordExists = true;

				// Reads ids 1 through getNextRecordID() - 1; an id that no longer exists throws,
				// and the outer catch ends the load at that point.
				for (int recid = 1; recid < rs.getNextRecordID(); recid++) {
					byte[] data = rs.getRecord(recid);
					bai = new ByteArrayInputStream(data, 0, data.length);
					dis = new DataInputStream(bai);

					if (recid == 1)
						soundOn = dis.readBoolean();
					if (recid == 2) {
						int i = 0;
						while (i < rankSize) {
							rankScores[i] = dis.readInt();
							rankNames[i] = dis.readUTF();
							i++;
						}
					}
					if (recid == 3)
						stage = dis.readInt();
				}
				// Returning here skips the default writing below; the finally block still closes
				// the store.
				return;
			}

			// First run: the store was empty, so three default records are written and the ranking
			// arrays are filled with 0 and "N/A".
			int j = 1;
			while (j <= 3) {
				bas = new ByteArrayOutputStream();
				dos = new DataOutputStream(bas);

				if (j == 1)
					dos.writeBoolean(soundOn);
				if (j == 2) {
					int y = 0;
					while (y < rankSize) {
						rankScores[y] = 0;
						rankNames[y] = "N/A";
						dos.writeInt(rankScores[y]);
						dos.writeUTF(rankNames[y]);
						y++;
					}
				}
				if (j == 3)
					dos.writeInt(stage);
				dos.flush();
				dos.close();
				recorddata = bas.toByteArray();
				rs.addRecord(recorddata, 0, recorddata.length);
				j++;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e1) {}
		}
	}

	/**
	 * Writes only the sound flag: it overwrites record 1 when the store already has records,
	 * otherwise it adds the record, which then gets id 1.
	 */
	private void saveSoundSetting(String id) {
		RecordStore rs = null;
		byte recorddata[] = null;
		try {
			rs = RecordStore.openRecordStore(id, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			dos.writeBoolean(soundOn);

			dos.flush();
			dos.close();
			recorddata = bas.toByteArray();

			if (rs.getNumRecords() > 0)
				rs.setRecord(1, recorddata, 0, recorddata.length);
			else
				rs.addRecord(recorddata, 0, recorddata.length);
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e1) {
					System.out.println("closeRecordStroe fail!" + e1);
				}
			}
			System.out.println("Error:" + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e2) {
				System.out.println("Error:" + e2.getMessage());
			}
		}
	}

	private void clearLogos() {
		logoImageA = null;
		logoImageB = null;
	}

	/**
	 * Loads only the menu images that are still null, so calling it again after
	 * releaseMenuImages() reloads just what was released, then sets the cell size and the starting
	 * cursor.
	 */
	private void loadMenuImages() {
		try {
			if (welcomeImage == null) welcomeImage = Image.createImage("/wel.png");
			if (welcomeImage2 == null) welcomeImage2 = Image.createImage("/wel1.png");
			if (menuImage == null) menuImage = Image.createImage("/menu.png");
			if (prevNextImage == null) prevNextImage = Image
					.createImage("/prenext.png");
			if (okImage == null) okImage = Image.createImage("/ok.png");
			if (backImage == null) backImage = Image.createImage("/back.png");
			if (menuItemImage == null) menuItemImage = Image
					.createImage("/menu1.png");
			if (menuItemImage2 == null) menuItemImage2 = Image
					.createImage("/menu2.png");
			if (handImage == null) handImage = Image.createImage("/hand1.png");
			if (menuBoardImage == null) menuBoardImage = Image
					.createImage("/menu3.png");
			if (helpIcon == null) helpIcon = Image.createImage("/4.png");
		} catch (Exception e) {
			System.out.println(e);
		}

		// With layout 1 and 7 items, a cell is one seventh of the image width and half its height;
		// the second row is the one drawMenu() shows while a key is held.
		if (menuLayout == 0) {
			menuCellWidth = menuImage.getWidth();
			menuCellHeight = menuImage.getHeight() / menuItemCount;
		}
		else if (menuLayout == 1) {
			menuCellWidth = menuImage.getWidth() / menuItemCount;
			menuCellHeight = menuImage.getHeight() / 2;
		}
		menuX = 132;
		titleX = 47;
		titleY = 123;
		//determine default initial cursor position
		int y = 0;
		// Looks for the resume item and puts the cursor on it only when saved records exist.
		while (y < menuItems.length) {
			if (menuItems[y] == itemResume) {
				if (recordExists) {
					menuCursor = y;
				}
				break;
			}
			y++;
		}
		// The id under the cursor becomes the current selection that the fire keys act on.
		selectedItem = menuItems[menuCursor];
	}

	/**
	 * Frees only the title and menu strip images; the board, item, hand and OK images stay because
	 * the in-game menu and other screens still draw them.
	 */
	private void releaseMenuImages() {
		welcomeImage = null;
		menuImage = null;
		welcomeImage2 = null;
		System.gc();
	}

	/**
	 * Loads one group per call, chosen by loadProgress 0..4, so the loading bar can move between
	 * groups; values above 4 load nothing, and images already in memory are kept except the
	 * background.
	 */
	private void loadStageImages() {
		try {
			// Step 0 rebuilds the three MIDI players, closing any earlier player in the same slot
			// first.
			switch (loadProgress) {
			case 0:
				try {
					InputStream is = this.getClass().getResourceAsStream(
							"/1.mid");
					if (players[0] != null) players[0].close();
					players[0] = Manager.createPlayer(is, "audio/midi");
 
					is = this.getClass().getResourceAsStream("/lost.mid");
					if (players[1] != null) players[1].close();
					players[1] = Manager.createPlayer(is, "audio/midi");
 
					is = this.getClass().getResourceAsStream("/win.mid");
					if (players[2] != null) players[2].close();
					players[2] = Manager.createPlayer(is, "audio/midi");
				} catch (Exception e) {
					System.out.println("LoadSound");
				}
				break;
			case 1:
				if (roleImage == null)
					roleImage = Image.createImage("/role.png");
				if (role1Image == null)
					role1Image = Image.createImage("/role1.png");
				// The background always reloads, nulled first so a failed load keeps no stale one.
				// stage / 3 picks the file: stages 0-2 use back0, 3-5 back1, 6-8 back2.
				backgroundImage = null;
				backgroundImage = Image.createImage("/back"
						+ (stage / 3) + ".png");
				if (infoImage == null)
					infoImage = Image.createImage("/info0.png");
				break;
			case 2:
				if (fallingsImage == null)
					fallingsImage = Image.createImage("/fallings.png");
				// Face images 0..5 are loaded by index and stored by index, so faceImages[type]
				// gives the image for a face type.
				for (int i = 0; i < 6; i++) {
					if (faceImages[i] == null)
						faceImages[i] = Image.createImage("/face" + i + ".png");
				}
				break;
			case 3:
				if (breakImage2 == null)
					breakImage2 = Image.createImage("/break2.png");
				if (num1Image == null)
					num1Image = Image.createImage("/num1.png");
				if (num2Image == null)
					num2Image = Image.createImage("/num2.png");
				if (num3Image == null)
					num3Image = Image.createImage("/num3.png");
				if (addImage == null)
					addImage = Image.createImage("/add.png");
				break;
			case 4:
				if (breakImage1 == null)
					breakImage1 = Image.createImage("/break1.png");
				if (fanImage1 == null)
					fanImage1 = Image.createImage("/fan1.png");
				if (fanImage3 == null)
					fanImage3 = Image.createImage("/fan3.png");
				break;
			}
		} catch (Exception e) {
			System.out.println(loadProgress + "," + e);
		}
	}

	private void releaseHook() {
	}

	/**
	 * Saves the sound flag before handing control to the MIDlet to quit.
	 */
	private void quitGame() {
		saveSoundSetting(recordName);
		releaseHook();
		releaseMenuImages();
		midlet.quit();
	}

	/**
	 * Goes back to the main menu after a game: stops sound, reloads the menu images freed at game
	 * start and clears both return targets so the menu starts fresh.
	 */
	private void freeGameResources() {
		// Makes later menu visits treat the store as holding saved data.
		recordExists = true;

		try {
			stopSound();
			releaseHook();
			System.gc();
			Thread.sleep(0);
		} catch (InterruptedException e) {
			System.out.println("freeGameRes() fail!");
		}

		loadMenuImages();
		returnScene = -1;
		pendingScene = -1;
		scene = sceneMenu;
	}

	/**
	 * Fills an empty slot only; an occupied index is left alone. x = width / 2 + rand %
	 * (Enemy.screenWidth - width) keeps the whole face on screen for that width, and speed is 2,
	 * or 3 from stage 3 on.
	 */
	private void spawnFace(int index, int width, int y, int type, int direction,
			byte state) {
		if (faces[index] != null) return;
		int x = width / 2
				+ Math.abs(random.nextInt()) % (Enemy.screenWidth - width);
		int speed = 2;
		if (stage > 2)
			speed++;

		// Stages 0-2 draw a column from 0..2. Stages 3-5 draw from 0..3 and turn 3 into 4, giving
		// {0,1,2,4}. Stages 6-8 draw from 0..4 and turn a 3 into 2..4, so this method never
		// produces column 3.
		int column = Math.abs(random.nextInt()) % (3 + stage / 3);
		if (stage < 6 && column == 3)
			column++;
		else if (stage >= 6 && column == 3)
			column = 2 + Math.abs(random.nextInt()) % 3;
		faces[index] = new Enemy(faceImages[type], x, y, speed, column,
				type, direction, state);
	}

	/**
	 * Adds at most one falling type-3 face per tick, and only while the stage quota is not yet
	 * met, fewer than n faces exist and no face is still above y 55.
	 */
	private void spawnFaces() {
		if (caughtCount >= stageQuota[stage])
			return;

		// u is 3 or 4 and n is 1..u, so the allowed number of faces changes every tick; with n = 2
		// and one face alive, d reaches 1, the loop finishes and a spawn can follow.
		int u = 3 + Math.abs(random.nextInt()) % 2;
		int n = 1 + Math.abs(random.nextInt()) % u;
		int d = 0;

		for (int index = 0; index < maxFaces; index++) {
			if (faces[index] != null && ++d >= n)
				return;
		}

		// Spacing rule: a face still in the top 55 px blocks new spawns, so falling faces never
		// start stacked on one another.
		for (int index = 0; index < maxFaces; index++) {
			if (faces[index] != null && (faces[index].fixedY >> 8) < 55)
				return;
		}

		for (int index = 0; index < maxFaces; index++) {
			if (faces[index] != null) continue;

			// Enemy.sizes is read at type * 2, so index 6 is the width of a type-3 face.
			int width = Enemy.sizes[6];
			// Spawns at y 0 as type 3 with direction 0 and state 0, the falling kind that the
			// quota, landing damage and item drops look for.
			spawnFace(index, width, 0, 3, 0, (byte) 0);
			break;
		}
	}

	private void spawnFalling(int index, int x, int y, int type) {
		if (fallings[index] != null) return;
		fallings[index] = new Falling(fallingsImage, x, y, 6, type);
	}

	/**
	 * Synchronized with moveShots(), checkCollisions() and drawShots() because key events and the
	 * loop thread both change shots. No new shot starts while any shot is still within 50 px above
	 * the player: from playerY 194 a shot starts at 179 and must climb below 144, which takes 4
	 * ticks at 10 px.
	 */
	private synchronized void fireShot(byte colorType) {
		try {
			for (int i = 0; i < maxShots; i++) {
				if (shots[i] != null && shots[i].y >= playerY - 50)
					return;
			}

			// Shots leave 7 px to the side the player faces.
			int x = -7;
			if (facingDir == 1) x = 7;
			for (int j = 0; j < maxShots; j++) {
				if (shots[j] == null) {
					shots[j] = new Projectile(faceImages[4], colorType, 0, playerX + x, playerY - 15);
					break;
				}
			}
			// Starts the launch flash at the same x, 32 px above the player's centre.
			shooting = true;
 
			shotX = playerX + x;
			shotY = playerY - 32;
			shotFrame = 0;
		} catch (Exception e) {
			System.out.println("createShots:" + e);
		}
	}

	/**
	 * Moves every face and handles landings: each landed face leaves a break animation and frees
	 * its slot, and a landed falling type-3 face also starts the bonus, spins the other falling
	 * type-3 faces and costs a life unless the player is already blinking.
	 */
	private void moveFaces() {
		try {
			for (int i = 0; i < maxFaces; i++) {
				if (faces[i] != null) {
					faces[i].update();
					if (faces[i].landed) {
						faceBreakX[i] = faces[i].fixedX >> 8;
						faceBreakY[i] = faces[i].fixedY >> 8;
						faceBreakShown[i] = true;
						faceBreakType[i] = (byte) faces[i].column;
						faceBreakFrame[i] = 0;

						if (faces[i].type == 3) {
							bonusActive = true;
							bonusCounter = 0;
							for (int j = 0; j < maxFaces; j++) {
								if (faces[j] != null && faces[j].state == 0 && faces[j].type == 3)
									setFaceSpin(j);
							}

							// With no lives left the landing sets gameOver instead of taking a
							// life, and run() switches to the loss scene on its next playing tick.
							if (!hurtFlash) {
								if (lives > 0) {
									lives--;
									hurtFlash = true;
									tick = 0;
								}
								else {
									gameOver = true;
									tick = 0;
								}
							}
						}
						faces[i] = null;
					}
				}
			}
		}//end try

		catch (Exception e) {
			System.out.println("moveFace()" + e);
		}
		// Counts down the bonus outside the try, so it still ends even if the loop above threw.
		if (bonusActive) {
			bonusCounter++;
			if (bonusCounter > 5)
				bonusActive = false;
		}
	}

	/**
	 * Even slots get direction -1 and odd slots 1, so the spun faces split to both sides.
	 */
	private void setFaceSpin(int index) {
		if (index % 2 == 0)
			faces[index].direction = -1;
		else
			faces[index].direction = 1;
	}

	/**
	 * A falling item's slot is freed once its lifetime reaches 0.
	 */
	private void moveFallings() {
		for (int i = 0; i < maxFallings; i++) {
			if (fallings[i] != null) {
				fallings[i].update();
				if (fallings[i].lifetime == 0) fallings[i] = null;
			}
		}
	}

	/**
	 * Synchronized with fireShot() and drawShots(), which create and free entries in the same
	 * array.
	 */
	private synchronized void moveShots() {
		for (int i = 0; i < maxShots; i++) {
			if (shots[i] != null) {
				if (shots[i].alive == -1) {
					shots[i] = null;
					return;
				}
				shots[i].moveProjectile();
			}
		}
	}

	/**
	 * Moves moveSpeed px per tick while a direction key is held and no turn is playing; x is
	 * clamped to 13..158, where 13 = 21 - 8 and 158 = 176 + 3 - 21.
	 */
	private void movePlayer() {
		if (moving && !swingLeft && !swingRight) {
			if (moveDir == -1) {
				playerX -= moveSpeed;
				if (playerX <= playerWidth / 2 - 8)
					playerX = playerWidth / 2 - 8;
			}
			else if (moveDir == 1) {
				playerX += moveSpeed;
				if (playerX + playerWidth / 2 >= screenWidth + 3)
					playerX = screenWidth + 3 - playerWidth / 2;
			}
		}
	}

	/**
	 * Tests every shot against every face with circlesOverlap(), using the face centre at fixed >>
	 * 8 and the size pair from Enemy.sizes. A matching colour damages a moving face or destroys a
	 * falling type-3 face; a mismatch recolours a column-3 face or, on a falling type-3 face,
	 * costs a life.
	 */
	private synchronized void checkCollisions() {
		for (int j = 0; j < maxShots; j++) {
			for (int i = 0; i < maxFaces; i++) {
				if (shots[j] != null && (faces[i] != null) && circlesOverlap(shots[j].x, shots[j].y, shots[j].width, shots[j].height,
						faces[i].fixedX >> 8, faces[i].fixedY >> 8, Enemy.sizes[faces[i].type * 2], Enemy.sizes[faces[i].type * 2 + 1])) {
					if (shots[j].colorType == faces[i].column) {
						//相同色重叠
						if (faces[i].state == 1) {
							//运动脸谱
							faceBreakX[i] = faces[i].fixedX >> 8;
							faceBreakY[i] = faces[i].fixedY >> 8;
							faceBreakShown[i] = true;
							faceBreakType[i] = (byte) faces[i].column;
							faceBreakFrame[i] = 0;
							faceBreakX[maxFaces + j] = shots[j].x;
							faceBreakY[maxFaces + j] = shots[j].y;
							faceBreakShown[maxFaces + j] = true;
							faceBreakType[maxFaces + j] = shots[j].colorType;
							faceBreakFrame[maxFaces + j] = 0;

							// Each matching hit raises the face type and swaps its image, and a
							// hit at type 4 removes it; a wave face spawned as type 0 therefore
							// needs five hits.
							if (faces[i].type < 4) {
								faces[i].type++;
								faces[i].image = faceImages[faces[i].type];
							}
							else {
								faces[i] = null;
							}
							// The shot is used up; break stops the face loop for it, and the null
							// stops the remaining faces from matching it.
							shots[j] = null;
							break;
						}
						else if (faces[i].state == 0 && faces[i].type == 3) {
							// randNum 0..99 picks the drop: below 30 item 0, 30-39 item 1, 40-49
							// item 2, and 50-59 adds a falling type-4 face, but only when the hit
							// face is more than 20 px from x = screenWidth.
							int randNum = Math.abs(random.nextInt()) % 100;
							int itemType = 0;
							if (randNum < 30)
								itemType = 0;
							else if (randNum < 40)
								itemType = 1;
							else if (randNum < 50)
								itemType = 2;
							else if (randNum < 60 && Math.abs(screenWidth - (faces[i].fixedX >> 8)) > 20) {
								for (int k = 0; k < maxFaces; k++) {
									if (faces[k] == null) {
										faces[k] = new Enemy(faceImages[5], faces[i].fixedX >> 8, faces[i].fixedY >> 8, 2, faces[i].column, 4, 0, (byte) 0);
										break;
									}
								}
							}

							//主角攻击获取道具的概率计算
							if (randNum < 50) {
								// Item 0, 1 or 2 drops only when randNum < 50, into the first free
								// falling slot; nothing drops when all six slots are in use.
								for (int k = 0; k < maxFallings; k++) {
									if (fallings[k] == null) {
										spawnFalling(k, faces[i].fixedX >> 8, faces[i].fixedY >> 8, itemType);
										break;
									}
								}
							}
							faceBreakX[i] = faces[i].fixedX >> 8;
							faceBreakY[i] = faces[i].fixedY >> 8;
							faceBreakShown[i] = true;
							faceBreakType[i] = (byte) faces[i].column;
							faceBreakFrame[i] = 0;
							faceBreakX[maxFaces + j] = shots[j].x;
							faceBreakY[maxFaces + j] = shots[j].y;
							faceBreakShown[maxFaces + j] = true;
							faceBreakType[maxFaces + j] = shots[j].colorType;
							faceBreakFrame[maxFaces + j] = 0;
							faces[i] = null;
							shots[j] = null;
							// Only these destroyed falling faces and item 2 advance the stage
							// quota.
							caughtCount++;
						}
					}
					else if (faces[i].column == 3) {
						//锁定脸谱碰撞不同类型颜色
						faceBreakX[i] = faces[i].fixedX >> 8;
						faceBreakY[i] = faces[i].fixedY >> 8;
						faceBreakShown[i] = true;
						faceBreakType[i] = (byte) faces[i].column;
						faceBreakFrame[i] = 0;
						faces[i].column = Math.abs(random.nextInt()) % 3; //重新化妆
						shots[j] = null;
					}
					else if (faces[i].state == 0 && faces[i].type == 3) {
						// A wrong-colour shot on a falling type-3 face destroys both and costs a
						// life unless the player is already blinking, but does not count toward
						// the quota.
						faceBreakX[i] = faces[i].fixedX >> 8;
						faceBreakY[i] = faces[i].fixedY >> 8;
						faceBreakShown[i] = true;
						faceBreakType[i] = (byte) faces[i].column;
						faceBreakFrame[i] = 0;
						faceBreakX[maxFaces + j] = shots[j].x;
						faceBreakY[maxFaces + j] = shots[j].y;
						faceBreakShown[maxFaces + j] = true;
						faceBreakType[maxFaces + j] = shots[j].colorType;
						faceBreakFrame[maxFaces + j] = 0;
						if (!hurtFlash) {
							if (lives > 0) {
								lives--;
								hurtFlash = true;
								tick = 0;
							}
							else {
								gameOver = true;
								tick = 0;
							}
						}
						shots[j] = null;
						faces[i] = null;
					}
				}
			}
		}
	}

	/**
	 * Tells run() the stage wave may be spawned. It needs the quota caught, no wave spawned yet,
	 * and no falling (state 0) face left.
	 */
	private boolean isWaveDue() {
		if (stageSpawning)
			return false;
		if (caughtCount < stageQuota[stage])
			return false;

		for (int i = 0; i < maxFaces; i++) {
			if (faces[i] != null && faces[i].state == 0)
				return false;
		}
		return true;
	}

	/**
	 * Catch boxes use the player point (playerX + 2, playerY + 6) with an 18 x 32 size. Item 0
	 * scores 10 and shows a popup, item 1 gives a life, item 2 destroys every falling face and
	 * counts each one toward the quota.
	 */
	private void checkFallingHits() {
		try {
			for (int i = 0; i < maxFallings; i++) {
				if (fallings[i] != null 
						&& circlesOverlap(playerX + 2, playerY + 6, 18, 32, fallings[i].posX, fallings[i].posY, fallings[i].sizes[fallings[i].type * 2], fallings[i].sizes[fallings[i].type * 2 + 1])) {
					switch (fallings[i].type) {
					case 0: //物品
						score += 10;
						lifeBonusProgress += 10;

						if (lifeBonusProgress >= 100) {
							lives++;
							lifeBonusProgress = 0;
						}

						// Takes the first free popup row; if all six are busy the points still
						// count but no popup shows.
						for (int j = 0; j < scorePopups.length; j++) {
							if (scorePopups[j][3] >= 40) {
								scorePopups[j][0] = fallings[i].posX - fallings[i].sizes[fallings[i].type * 2] / 2;
								scorePopups[j][1] = fallings[i].posY;
								scorePopups[j][2] = 10;
								scorePopups[j][3] = 0;
								break;
							}
						}

						fallings[i] = null;
						break;
					case 1:
						lives++;
						fallings[i] = null;
						break;
					case 2:
						for (int k = 0; k < maxFaces; k++) {
							if (faces[k] != null && faces[k].state == 0) {
								faceBreakX[k] = faces[k].fixedX >> 8;
								faceBreakY[k] = faces[k].fixedY >> 8;
								faceBreakShown[k] = true;
								faceBreakType[k] = (byte) faces[k].column;
								faceBreakFrame[k] = 0;
								faces[k] = null;
								caughtCount++;
							}
						}
						fallings[i] = null;
						break;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("hitFallings()" + e);
		}
	}

	/**
	 * Uses an 18 x 38 box around the same player point. The first overlapping face costs a life
	 * (or ends the game with none left) and restarts the blink; only a falling face of type 3 or
	 * above is destroyed, and moving faces stay.
	 */
	private void checkPlayerHit() {
		for (int i = 0; i < maxFaces; i++) {
			if (faces[i] == null) continue;
			if (circlesOverlap(playerX + 2, playerY + 6, 18, 38, faces[i].fixedX >> 8, faces[i].fixedY >> 8, Enemy.sizes[faces[i].type * 2], Enemy.sizes[faces[i].type * 2 + 1])) {
				if (faces[i].type >= 3 && faces[i].state == 0) {
					faceBreakX[i] = faces[i].fixedX >> 8;
					faceBreakY[i] = faces[i].fixedY >> 8;
					faceBreakShown[i] = true;
					faceBreakType[i] = (byte) faces[i].column;
					faceBreakFrame[i] = 0;
					faces[i] = null;
				}
				
				if (lives > 0) {
					lives--;
					hurtFlash = true;
				}
				else {
					gameOver = true;
				}
				tick = 0;
				return;
			}
		}
	}

	public static final boolean circlesOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
		// Each box becomes a circle of radius half its larger side plus 1, and the pair overlaps
		// when the squared centre distance is below the sum of the squared radii; two 19 x 23
		// shots give radii 12 and overlap under a distance of about 16.97 px, since 12*12 + 12*12
		// = 288.
		int rad1 = Math.max(width1, height1) / 2 + 1;
		int rad2 = Math.max(width2, height2) / 2 + 1;
		int rad1Sq = rad1 * rad1;
		int rad2Sq = rad2 * rad2;
		int dx = x1 - x2;
		int dy = y1 - y2;
		return (dx * dx + dy * dy < rad1Sq + rad2Sq);
	}

	/**
	 * The stage counts as cleared only after the wave has been spawned and every face slot is
	 * empty again.
	 */
	private boolean allFacesGone() {
		if (!stageSpawning)
			return false;

		for (int i = 0; i < maxFaces; i++) {
			if (faces[i] != null)
				return false;
		}
		return true;
	}

	protected void showNotify() {
	}

	/**
	 * Pauses the loop logic when the canvas is hidden; showNotify() above leaves it paused until
	 * the '*' key is pressed.
	 */
	protected void hideNotify() {
		screenState = 0;
	}

	/**
	 * Never returns; every iteration runs the scene logic, then repaints, sleeps frameDelay and
	 * yields.
	 */
	public void run() {
		while (true) {
			switch (screenState) {
			case 0:
				break;
			case 1:
				// The delay is picked before the scene switch, so a scene change takes the new
				// delay on the next iteration.
				if (scene == sceneStageClear)
					frameDelay = 150L;
				else if (scene == sceneMenu)
					frameDelay = 200L;
				else
					frameDelay = 100L;

				switch (scene) {
				case 0:
					break;
				case 1:
					break;
				case sceneLoading:
					stopSound();
					loadStageImages();

					// Compared before the increment, so the calls see values 0..20; on the 21st
					// call, about 2.1 s at 100 ms, the stage start screen opens and the stage
					// music starts looping.
					if (loadProgress++ == 20) {
						scene = sceneStageStart;
						loadProgress = 0;
						playSound(0, -1);
					}
					creditsScroll = 0;
					break;

				case sceneSplash:
					// 31 ticks of 100 ms before the menu opens, unless a key set timer to 30.
					if (timer++ >= 30) {
						scene = sceneMenu;
						clearLogos();
						System.gc();
						timer = 0;
					}
					break;

				case scenePlaying: // 游戏进行中
					//is the stage going to finish?
					if (allFacesGone()) {
						// Stage clear is checked before loss, so emptying the field on the same
						// tick as losing the last life still clears the stage.
						tick = 0;
						scene = sceneStageClear;
						playSound(2, 1);
						repaint();
						break;
					}

					if (gameOver || lives <= 0) {
						scene = sceneLost;
						playSound(1, 1);
						repaint();
						break;
					}

					//is the stage ready for spawning?
					if (isWaveDue()) {
						// The wave fills slots 0..n-1 from the stage's spawnPattern row at y 30,
						// 50, 70, as moving faces (state 1) of type 0, with direction -1 for even
						// and 1 for odd slots; spawnFace() skips any slot still taken.
						for (int i = 0; i < spawnPattern[stage].length; i++) {
							spawnFace(i, Enemy.sizes[spawnPattern[stage][i] * 2], 30 + 20 * i, 0, spawnPattern[9][i % 2], (byte) 1);
							stageSpawning = true;
						}
					}

					//perform spawns
					spawnFaces();

					//normal game update
					if (!hurtFlash) checkPlayerHit();
					// Hits are checked before anything moves, so collisions use the positions that
					// were last drawn.
					checkCollisions();
					checkFallingHits();
					moveFaces();
					moveFallings();
					moveShots();
					movePlayer();
					break;

				case sceneStageClear: // 过关
					break;
				case sceneLost:
					break;
				case 13:
					break;
				case sceneGameMenu:
					break;

				case sceneNameEntry:
					// Blinks the active letter; once the third letter is confirmed it stores the
					// entry, saves the ranking and opens it with no return scene, so its back key
					// goes to the main menu.
					if (nameEntryOpen) {
						cursorVisible = !cursorVisible;
						if (nameCursor > 2) {
							cursorVisible = true;
							addRankEntry(score, playerName);
							scene = sceneRanking;
							returnScene = -1;
							pendingScene = -1;
							nameCursor = 0;
							nameEntryOpen = false;
						}
					}
					break;

				default:
					break;
				}//end switch(scene)
			} //end switch(screenState)
			// Repaints even while paused, which keeps the pause box on screen.
			repaint();
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
			}
			Thread.yield();
		}
	}

	/**
	 * Draws the scene chosen by run() and keyPressed(); several draw methods also advance
	 * animation counters, so these animations move at the repaint rate.
	 */
	public void paint(Graphics g) {
		switch (screenState) {
		case 0: // 暂停状态
			drawPausedScreen(g);
			break;
		case 1: //运行状态
			switch (scene) {
			case 0:
				break;
			case 1:
				break;
			case sceneLoading: // 载入界面
				drawLoading(g);
				break;
			case sceneSplash: // 商标
				drawSplash(g);
				break;
			case sceneMenu: // 菜单
				drawTitle(g);
				break;
			case sceneSound: // 音乐开关
				drawOptions(g);
				break;
			case sceneHelp: // 帮助
				drawHelp(g);
				break;
			case sceneRanking: // 输入名字后的排行榜
				drawRanking(g);
				break;
			case 8:
				break;
			case sceneStageStart: // 贯通一关
				drawStageStart(g);
				break;
			case scenePlaying: // 游戏进程中
				drawPlaying(g);
				break;
			case sceneStageClear: // 完成所有关卡
				drawWinScreen(g);
				break;
			case sceneLost: // 游戏失败
				drawLoseScreen(g);
				break;
			case 13:
				break;
			case sceneGameMenu: // 过程中调出菜单
				drawGameMenu(g);
				break;
			case sceneNameEntry: // 输入名字
				drawNameEntry(g);
				break;
			case sceneIntro: // 简介画面
				drawAbout(g);
				break;

			}
		}
	}

	/**
	 * Draws a black screen with one centred line of text in the small font.
	 */
	private void drawTrialEnd(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000); //black
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.setFont(smallFont);
		g.drawString("试用版四关！", screenWidth / 2, screenHeight / 2, 17);
	}

	/**
	 * Runs on the event thread; in play it only sets flags and state that the loop thread acts on
	 * next tick, apart from fireShot(), which is synchronized.
	 */
	protected void keyPressed(int keyCode) {
		switch (screenState) {
		case 0:
			if (keyCode == Canvas.KEY_STAR)
				screenState = 1;
			break;

		case 1:
			switch (scene) {
			case 0:
				break;
			case 1:
				break;
			case sceneLoading:
				break;
			case sceneSplash:
				// Any key skips the splash by moving timer to its end value.
				if (timer < 30)
					timer = 30;
				break;
			case sceneMenu:
				handleMenuKey(keyCode);
				break;
			case sceneSound:
				// Toggles sound in place; turning it off stops all players at once.
				if (keyCode == keyLeftSoft || keyCode == keyFire) {
					soundOn = !soundOn;
					if (!soundOn)
						stopSound();
				}

				if (keyCode == keyRightSoft)
					scene = returnScene;
				break;

			case sceneHelp:
				// Down scrolls while the end of the text is still below scrollBottom; Up scrolls
				// back but never past scrollTop.
				if (keyCode == keyDown
						&& scrollOffset + lineSpacing * helpText.length > scrollBottom)
					scrollOffset -= lineSpacing;

				if (keyCode == keyUp && scrollOffset < scrollTop) {
					scrollOffset += lineSpacing;
					if (scrollOffset > scrollTop)
						scrollOffset = scrollTop;
				}

				if (keyCode == keyRightSoft)
					scene = returnScene;
				// Leaving help that was opened from the in-game menu restores the game scene as the
				// return target of that menu.
				if (keyCode == keyRightSoft && pendingScene != -1)
					returnScene = pendingScene;
				break;

			case sceneRanking: //RANKING
				if (keyCode == keyRightSoft) { //Go back
					// A negative returnScene means the ranking was reached from the end of a game,
					// so back leaves to the main menu.
					if (returnScene >= 0) {
						scene = returnScene;
					}
					else {
						freeGameResources();
					}
				}
				break;

			case 8:
				break;

			case sceneStageStart:
				// Play begins only when the player confirms on the stage start screen.
				if (keyCode == keyLeftSoft || keyCode == keyFire)
					scene = scenePlaying;
				break;

			case scenePlaying:
				// Stops the music and opens the in-game menu with play as its return scene; this
				// happens even after gameOver.
				if (keyCode == keyLeftSoft) {
					stopSound();
					scene = sceneGameMenu;
					returnScene = scenePlaying;
				}

				if (gameOver)
					break;
				switch (keyCode) {
				case keyFire:
				case Canvas.KEY_NUM5:
					moveDir = 0;
					fireHeld = true;
					swingLeft = false;
					swingRight = false;

					// Lanes 0..2 fire shots of colour 0..2; lane 3 fires colour 4.
					if (lane < laneCount - 1) {
						fireShot(lane);
					}
					else {
						fireShot((byte) 4);
					}
					break;

				case keyLeft:
				case Canvas.KEY_NUM4:
					// Reversing the facing starts a one-frame turn animation before walking on.
					if (!swingLeft && facingDir == 1) {
						swingLeft = true;
						swingRight = false;
						animFrame = 0;
					}
					moving = true;
					moveDir = -1;
					facingDir = -1;
					break;

				case keyRight:
				case Canvas.KEY_NUM6:
					if (!swingRight && facingDir == -1) {
						swingRight = true;
						swingLeft = false;
						animFrame = 0;
					}
					moving = true;
					moveDir = 1;
					facingDir = 1;
					break;

				case keyUp:
				case Canvas.KEY_NUM2:
					lane++;
					if (lane >= laneCount)
						lane = 0;
					break;

				case keyDown:
				case Canvas.KEY_NUM8:
					lane--;
					if (lane < 0)
						lane = (byte) (laneCount - 1);
					break;
				}
				break;
			case sceneStageClear:
				// Only the final stage waits for a key; 220 + 7 * 20 - creditsScroll <= 190 holds
				// from creditsScroll 170, which drawStory() reaches as it stops at 172.
				if (stage != 8)
					break;
				if (screenHeight + (storyText.length - 1) * lineSpacing - creditsScroll <= screenHeight - 30) {
					stopSound();
					if (isHighScore(score)) {
						scene = sceneNameEntry;
					}
					else {
						scene = sceneRanking;
						returnScene = -1;
					}
				}
				break;

			case sceneLost:
				// Needs lives at 0 and tick at least 10; drawFailAnim() reaches 10 after ten drawn
				// frames and then keeps tick in 10..15, so keys work after a short delay.
				if (lives == 0 && tick >= 10) {
					stopSound();
					if (isHighScore(score)) {
						scene = sceneNameEntry;
					}
					else {
						scene = sceneRanking;
						returnScene = -1;
					}
				}
				break;

			case 13:
				break;
			case sceneGameMenu:
				// Cursor runs over the five in-game menu rows 0..4 and wraps at both ends.
				if (keyCode == keyUp) {
					optionCursor--;
					if (optionCursor < 0)
						optionCursor = 4;
				}
				if (keyCode == keyDown) {
					optionCursor++;
					if (optionCursor > 4)
						optionCursor = 0;
				}
				if (keyCode == keyLeftSoft || keyCode == keyFire) {
					// Rows: 0 resume, 1 help, 2 sound toggle, 3 back to the main menu, 4 quit.
					switch (optionCursor) {
					case 0:
						if (soundOn)
							playSound(0, -1);
						scene = scenePlaying;
						break;
					case 1:
						// Help returns to this menu, and the menu's own return target (play) is
						// parked in pendingScene until help closes.
						pendingScene = returnScene;
						returnScene = scene;
						scene = sceneHelp;
						break;
					case 2:
						soundOn = !soundOn;
						if (!soundOn)
							stopSound();
						break;
					case 3:
						freeGameResources();
						break;
					case 4:
						quitGame();
						break;
					}
				}
				if (keyCode == keyRightSoft) {
					if (soundOn)
						playSound(0, -1);
					scene = scenePlaying;
				}
				break;
			case sceneNameEntry:
				// Left and Right step the current letter and wrap between 'A' and 'Z'.
				if (keyCode == keyLeft && nameEntryOpen) {
					if (currentLetter <= 'Z' && currentLetter > 'A')
						currentLetter--;
					else
						currentLetter = 'Z';

					break;
				}
				else if (keyCode == keyRight && nameEntryOpen) {
					if (currentLetter < 'Z')
						currentLetter++;
					else
						currentLetter = 'A';

					break;
				}
				else if ((keyCode == keyAlt | keyCode == keyLeftSoft)
						&& nameEntryOpen) {
					// The alt or left soft key confirms a letter; confirming the third moves
					// nameCursor to 3 and builds playerName from the three letters, which run()
					// then commits.
					if (nameCursor < 2) {
						nameCursor++;
					}
					else {
						nameCursor++; //always greater than 2 after first key
						playerName = "" + nameChar0 + nameChar1 + nameChar2;
					}
					currentLetter = 'A';
				}
				break;
			// Any key ends the intro and starts loading the stage.
			case sceneIntro:
				scene = sceneLoading;
			}
			break;
			// end screenState 1
		}
	}

	/**
	 * Any release clears all movement and menu-highlight flags, not only those of the released
	 * key.
	 */
	protected void keyReleased(int keyCode) {
		leftPressed = false;
		rightPressed = false;
		moving = false;
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	/**
	 * Fire-type keys act on the selected item; the other keys move menuCursor through menuItems
	 * with wrap-around and set the highlight flag that drawMenu() uses.
	 */
	private void handleMenuKey(int keyCode) {
		switch (keyCode) {
		case keyAlt:
		case keyLeftSoft:
		case keyFire:
			switch (selectedItem) {
			case itemStart:
				startGame();
				break;
			case itemResume:
				resumeGame();
				break;
			case itemSettings:
				returnScene = sceneMenu;
				scene = sceneHelp;
				break;
			case itemSound:
				returnScene = sceneMenu;
				scene = sceneSound;
				break;
			case itemRanking:
				returnScene = sceneMenu;
				scene = sceneRanking;
				break;
			case itemExit:
				quitGame();
				break;
			}
			break;
		case keyRight:
		case keyDown:
			menuCursor++;
			if (menuCursor >= menuItems.length)
				menuCursor = 0;
			if (!recordExists && menuItems[menuCursor] == itemResume)
				selectedItem++;
			selectedItem = menuItems[menuCursor];
			rightPressed = true;
			break;
		case keyLeft:
		case keyUp:
			menuCursor--;
			if (menuCursor < 0)
				menuCursor = menuItems.length - 1;
			if (!recordExists && menuItems[menuCursor] == itemResume)
				menuCursor--;
			selectedItem = menuItems[menuCursor];
			leftPressed = true;
			break;

		}
	}

	/**
	 * Draws num right-aligned so its last digit ends at x = right, taking digit d from the strip
	 * at d * width. For 305 with width 10 and right 156 the digits land at x 126, 136 and 146;
	 * with leadingZeros the strip's first cell fills up to minDigits, one pixel further left.
	 */
	private void drawNumber(Graphics g, Image src, int width, int height,
			int right, int y, int num, int minDigits, boolean leadingZeros) {
		String str = "" + num;
		int idx = str.length() - 1;
		while (idx >= 0) {
			String n = str.substring(idx, idx + 1);
			int digit = Integer.parseInt(n);
			g.setClip(0, 0, screenWidth, screenHeight);
			// The digit at index idx is (length - idx) cells from the right edge.
			int x = right - (str.length() - idx) * width;
			g.clipRect(x, y, width, height);
			g.drawImage(src, x - digit * width, y, Graphics.TOP
					| Graphics.LEFT);
			idx--;
		}
		// For 35 with minDigits 4 this adds two padding cells at x 125 and 115.
		if (leadingZeros) {
			int idx2 = str.length();
			while (idx2 < minDigits) {
				g.setClip(0, 0, screenWidth, screenHeight);
				int x = right - (idx2 + 1) * width - 1;
				g.clipRect(x, y, width, height);
				g.drawImage(src, x, y, Graphics.TOP | Graphics.LEFT);
				idx2++;
			}
		}
	}

	/**
	 * Shows the stage number in the middle of the fan panel over the normal playfield and HUD.
	 */
	private void drawStageStart(Graphics g) {
		drawBackground(g);
		g.drawImage(fanImage3, screenWidth / 2, (screenHeight - fanImage3.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		drawNumber(g, num1Image, 25, 26, (screenWidth + 22) / 2, (screenHeight - fanImage3.getHeight()) / 2 + 5, stage + 1, 1, false);
		drawPlayer(g);
		drawHud(g);
	}

	/**
	 * Draws back to front, so the HUD and the help icon sit above every sprite.
	 */
	private void drawPlaying(Graphics g) {
		drawBackground(g);
		drawFaces(g);
		drawShots(g);
		drawFallings(g);
		drawPlayer(g);
		drawShotFlash(g);
		drawScorePopups(g);
		drawHud(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(helpIcon, 2, screenHeight - 7, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Tiles the back image every 40 px, then lays the stage background at y 20, 15 or 24 for stage
	 * groups 0, 1 and 2.
	 */
	private void drawBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = 0;
		int repeat = screenHeight / backImage.getHeight() + 1;
		while (y < repeat) {
			g.drawImage(backImage, 0, y * 40, Graphics.TOP | Graphics.LEFT);
			y++;
		}
		if (stage / 3 == 1) {
			g.drawImage(backgroundImage, 0, 15, Graphics.TOP | Graphics.LEFT);
		}
		else if (stage / 3 == 2) {
			g.drawImage(backgroundImage, 0, 24, Graphics.TOP | Graphics.LEFT);
		}
		else
			g.drawImage(backgroundImage, 0, 20, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * Stage number at the top right, score padded to four digits, lives padded to two.
	 */
	private void drawHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(infoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, num1Image, 25, 26, 168, 20, stage + 1, 1, false);
		drawNumber(g, num2Image, 10, 10, 156, 3, score, 4, true);
		drawNumber(g, num3Image, 11, 15, 92, 3, lives, 2, true);
	}

	/**
	 * Also steps the animation state: the hurt blink counts tick here and hides the sprite on even
	 * counts, and walking or firing advances animFrame.
	 */
	private void drawPlayer(Graphics g) {
		if (hurtFlash) {
			tick++;
			if (tick >= 8)
				hurtFlash = false;
			// Skips drawing on even tick values, which makes the sprite blink while hurt.
			if (tick % 2 < 1)
				return;
		}

		switch (moveDir) {
		case 1: //right
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(playerX + 5 - playerWidth / 2, playerY - playerHeight / 2, playerWidth, playerHeight);
			// Walking uses roleImage columns 0 and 1 (the second row, 50 px up, when going right);
			// a turn uses column 2 for one frame.
			if (!swingRight) {
				g.drawImage(roleImage, playerX + 5 - playerWidth / 2 - animFrame * playerWidth,
						playerY - playerHeight / 2 - 50, Graphics.TOP
								| Graphics.LEFT);
				drawLaneFx(g, 5 - animFrame * 4, frameOffsets[animFrame * 2 + 12], frameOffsets[animFrame * 2 + 13], lane, facingDir);
				if (moving && (!gameOver)) {
					animFrame++;
					if (animFrame > 1)
						animFrame = 0;
				}

			}
			else {
				g.drawImage(roleImage, playerX + 5 - playerWidth / 2 - (animFrame + 2) * playerWidth, playerY - playerHeight / 2, Graphics.TOP | Graphics.LEFT);
				drawLaneFx(g, 6, frameOffsets[18], frameOffsets[19], lane, facingDir);
				// animFrame goes straight to 1, so the turn ends after one drawn frame and walking
				// resumes at column 0.
				animFrame++;

				if (animFrame > 0) {
					swingRight = false;
					animFrame = 0;
				}
			}
			break;

		case -1: //left
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(playerX - playerWidth / 2, playerY - playerHeight / 2, playerWidth, playerHeight);
			if (!swingLeft) {
				g.drawImage(roleImage, playerX - playerWidth / 2 - animFrame * playerWidth, playerY - playerHeight / 2, Graphics.TOP | Graphics.LEFT);
				drawLaneFx(g, 4 - animFrame * 4, frameOffsets[animFrame * 2 + 8], frameOffsets[animFrame * 2 + 9], lane, facingDir);
				if (moving && (!gameOver)) {
					animFrame++;
					if (animFrame > 1)
						animFrame = 0;
				}
			}
			else {
				g.drawImage(roleImage, playerX - playerWidth / 2 - (animFrame + 2) * playerWidth, playerY - playerHeight / 2 - 50, Graphics.TOP | Graphics.LEFT);
				drawLaneFx(g, 7, frameOffsets[16], frameOffsets[17], lane, facingDir);
				animFrame++;

				if (animFrame > 0) {
					swingLeft = false;
					animFrame = 0;
				}
			}
			break;

		// Firing pose from role1Image in 42-px frames: columns 0 and 1 facing left, 2 and 3 facing
		// right; it keeps cycling until a walk key changes moveDir.
		case 0:
			g.setClip(0, 0, screenWidth, screenHeight);
			if (facingDir == -1) {
				g.clipRect(playerX - playerWidth / 2, playerY - playerHeight / 2, playerWidth - 1, playerHeight);
				g.drawImage(role1Image, playerX - playerWidth / 2 - (animFrame) * (playerWidth - 1), playerY - playerHeight / 2, Graphics.TOP | Graphics.LEFT);
				drawLaneFx(g, animFrame * 2, frameOffsets[animFrame * 2], frameOffsets[animFrame * 2 + 1], lane, facingDir);
			}
			else if (facingDir == 1) {
				g.clipRect(playerX + 5 - playerWidth / 2, playerY - playerHeight / 2, playerWidth - 1, playerHeight);
				g.drawImage(role1Image, playerX + 5 - playerWidth / 2 - (animFrame + 2) * (playerWidth - 1), playerY - playerHeight / 2, Graphics.TOP | Graphics.LEFT);
				drawLaneFx(g, animFrame * 2 + 1, frameOffsets[animFrame * 2 + 4], frameOffsets[animFrame * 2 + 5], lane, facingDir);
			}
			animFrame++;
			if (animFrame > 1)
				animFrame = 0;
			break;
		}
	}

	/**
	 * The fan strip has 31 x 12 cells: id picks the column and lane the row; for id 5 on lane 2
	 * the image is drawn 155 px left and 24 px up of the clip.
	 */
	private void drawLaneFx(Graphics g, int id, int offx, int offy, int lane, int dir) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(playerX + offx + dir * 31 / 2, playerY + offy - 6, 31, 12);
		g.drawImage(fanImage1, playerX + offx + dir * 31 / 2 - 31 * (id), playerY + offy - 6 - 12 * lane, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Also plays the 4-frame shot-side break effect from breakImage1, using 29 x 35 cells with a
	 * row per colour.
	 */
	private synchronized void drawShots(Graphics g) {
		for (int i = 0; i < maxShots; i++) {
			if (shots[i] != null) {
				if (shots[i].alive == -1) {
					shots[i] = null;
				}
				else {
					shots[i].drawProjectile(g);
				}
			}
			if (faceBreakShown[maxFaces + i]) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.clipRect(faceBreakX[maxFaces + i] - 14, faceBreakY[maxFaces + i] - 17, 29, 35);
				g.drawImage(breakImage1, faceBreakX[maxFaces + i] - 14 - faceBreakFrame[maxFaces + i] * 29, faceBreakY[maxFaces + i] - 17 - faceBreakType[maxFaces + i] * 35, Graphics.TOP | Graphics.LEFT);
				faceBreakFrame[maxFaces + i]++;
				if (faceBreakFrame[maxFaces + i] >= 4)
					faceBreakShown[maxFaces + i] = false;
			}
		}
	}

	/**
	 * The launch flash rises 6 px per frame and stops after 4 frames; its row follows the current
	 * lane, not the shot's colour.
	 */
	private void drawShotFlash(Graphics g) {
		if (shooting) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(shotX - 14, shotY - 17, 29, 35);
			g.drawImage(breakImage1, shotX - 14 - shotFrame * 29, shotY - 17 - lane * 35, Graphics.TOP | Graphics.LEFT);
			shotY -= 6;
			shotFrame++;
			if (shotFrame >= 4)
				shooting = false;
		}
	}

	/**
	 * Each face-side break plays 7 frames of 38 x 43 before its flag clears.
	 */
	private void drawFaces(Graphics g) {
		try {
			for (int i = 0; i < maxFaces; i++) {
				if (faces[i] != null)
					faces[i].draw(g);
				if (faceBreakShown[i]) {
					drawFaceBreak(g, i, faceBreakX[i], faceBreakY[i], 38, 43);
					faceBreakFrame[i]++;
					if (faceBreakFrame[i] >= 7)
						faceBreakShown[i] = false;
				}
			} //for every face
		}//end try

		catch (Exception e) {
			System.out.println("drawFace()" + e);
		}
	}

	/**
	 * breakImage2 holds five rows of equal height; the face's column value picks the row and the
	 * frame index picks the cell.
	 */
	private void drawFaceBreak(Graphics g, int i, int x1, int y1, int width, int height) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x1 - width / 2, y1 - height / 2, width, height);
		g.drawImage(breakImage2, x1 - width / 2 - width * faceBreakFrame[i], y1 - height / 2 - faceBreakType[i] * (breakImage2.getHeight() / 5), Graphics.TOP | Graphics.LEFT);
	}

	private void drawFallings(Graphics g) {
		for (int i = 0; i < maxFallings; i++) {
			if (fallings[i] != null) fallings[i].draw(g);
		}
	}

	/**
	 * Each popup rises 10 px per frame and frees itself at 40, so it shows for 4 frames. Free rows
	 * are skipped.
	 */
	private void drawScorePopups(Graphics g) {
		// A row whose rise has reached 40 is free and skipped.
		for (int i = 0; i < scorePopups.length; i++) {
			if (scorePopups[i][3] >= 40) continue;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(addImage, scorePopups[i][0], scorePopups[i][1] - scorePopups[i][3], Graphics.TOP | Graphics.LEFT);
			// The value is drawn with its right edge 30 px right of the plus sign.
			drawNumber(g, num2Image, 10, 10, scorePopups[i][0] + 30, scorePopups[i][1] - scorePopups[i][3], scorePopups[i][2], 2, false);
			scorePopups[i][3] += 10;
		}
	}

	/**
	 * Stage advance and the ending story are driven from the transition drawing below.
	 */
	private void drawWinScreen(Graphics g) {
		drawBackground(g);
		drawPlayer(g);
		drawHud(g);
		drawStageTransition(g);

	}

	private void drawLoseScreen(Graphics g) {
		drawBackground(g);
		drawFaces(g);
		drawFallings(g);
		drawFailAnim(g);
		drawHud(g);
	}

	/**
	 * Below the final stage, 15 banner frames (about 2.25 s at 150 ms) are followed by the next
	 * stage's reset and loading; on the final stage the banner uses row 1 and the story then
	 * scrolls.
	 */
	private void drawStageTransition(Graphics g) {
		if (stage < 8) {
			drawOverBanner(g, tick, 0);
			tick++;
			if (tick >= 15) {
				stage++;
				stageSpawning = false;
				resetStage();
				scene = sceneLoading; //loading stage images
			}
		}
		else {
			drawOverBanner(g, tick, 1);
			tick++;
			if (tick >= 15) {
				drawStory(g);
			}
		}
	}

	/**
	 * Loads the fail images on first use. fail is 0 only on the first frame, so the frame index
	 * fail + tick % 2 runs 0..2 and right-facing frames are 3 columns further on; tick then cycles
	 * 10..15.
	 */
	private void drawFailAnim(Graphics g) {
		try {
			if (failImage == null)
				failImage = Image.createImage("/fail.png");
			if (fanImage2 == null)
				fanImage2 = Image.createImage("/fan2.png");
		} catch (Exception e) {
		}

		int fail = 0;
		if (tick >= 1)
			fail = 1;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(playerX - 18, playerY - 24, 37, 48);
		if (facingDir == -1) {
			g.drawImage(failImage, playerX - 18 - (fail + tick % 2) * 37, playerY - 24, Graphics.TOP | Graphics.LEFT);
			drawFailFx(g, fail * 2, failOffsets[(fail + tick % 2) * 2], failOffsets[(fail + tick % 2) * 2 + 1], lane, facingDir);
		}
		else {
			g.drawImage(failImage, playerX - 18 - (fail + tick % 2 + 3) * 37, playerY - 24, Graphics.TOP | Graphics.LEFT);
			drawFailFx(g, fail * 2 + 1, failOffsets[(fail + tick % 2) * 2 + 6], failOffsets[(fail + tick % 2) * 2 + 7], lane, facingDir);
		}
		drawOverBanner(g, tick, 2);
		if (tick < 15)
			tick++;
		else
			tick = 10;
	}

	/**
	 * Same method as drawLaneFx() but with the 26 x 6 cells of fanImage2.
	 */
	private void drawFailFx(Graphics g, int id, int offx, int offy, int lane, int dir) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(playerX + offx + dir * 26 / 2, playerY + offy - 3, 26, 6);
		g.drawImage(fanImage2, playerX + offx + dir * 26 / 2 - 26 * (id), playerY + offy - 3 - 6 * lane, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Opens the banner over three frames: offset = min(tick, 3) sets how many 22-px tiles lie each
	 * side of centre, moves the edges out by 22 px per step and widens the text clip by 38 px; n
	 * picks a 27-px text row, where the code uses 0 for stage clear, 1 for the final stage and 2
	 * for the fail screen.
	 */
	private void drawOverBanner(Graphics g, int tick, int n) {
		try {
			if (overEdgeImage == null)
				overEdgeImage = Image.createImage("/over0.png");
			if (overBannerImage == null)
				overBannerImage = Image.createImage("/over1.png");
			if (overTileImage == null)
				overTileImage = Image.createImage("/over2.png");
		} catch (Exception e) {
		}

		int offset = tick;
		if (offset >= 3)
			offset = 3;

		// With offset 3 the six tiles cover x 22 to 154 on the 176-px screen.
		for (int i = 0; i < 2 * offset; i++) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(screenWidth / 2 - 22 * offset + i * 22, (screenHeight - overEdgeImage.getHeight()) / 2 + 7, 22, 36);
			g.drawImage(overTileImage, screenWidth / 2 - 22 * offset + i * 22 - 7, (screenHeight - overEdgeImage.getHeight()) / 2 + 7, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect((screenWidth - overEdgeImage.getWidth() * 2) / 2 - offset * 22 + 7, (screenHeight - overEdgeImage.getHeight()) / 2 + 7, 7, 36);
		g.drawImage(overTileImage, (screenWidth - overEdgeImage.getWidth() * 2) / 2 - offset * 22 + 7, (screenHeight - overEdgeImage.getHeight()) / 2 + 7, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect((screenWidth - overEdgeImage.getWidth() * 2) / 2 + overEdgeImage.getWidth() + offset * 22 - 7, (screenHeight - overEdgeImage.getHeight()) / 2 + 7, 7, 36);
		g.drawImage(overTileImage, (screenWidth - overEdgeImage.getWidth() * 2) / 2 + overEdgeImage.getWidth() + offset * 22 - 7 - 29, (screenHeight - overEdgeImage.getHeight()) / 2 + 7, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(overEdgeImage, (screenWidth - overEdgeImage.getWidth() * 2) / 2 - offset * 22, (screenHeight - overEdgeImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(overEdgeImage, (screenWidth - overEdgeImage.getWidth() * 2) / 2 + overEdgeImage.getWidth() + offset * 22, (screenHeight - overEdgeImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		g.clipRect(screenWidth / 2 - 19 * offset, (screenHeight - overEdgeImage.getHeight()) / 2 + 11, 2 * offset * 19, 27);
		g.drawImage(overBannerImage, screenWidth / 2, (screenHeight - overEdgeImage.getHeight()) / 2 + 11 - 27 * n, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Drawn in place of any scene while screenState is 0; the text asks for '*', the key that
	 * resumes.
	 */
	private void drawPausedScreen(Graphics g) {
		g.setColor(0x000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(10, 10, screenWidth - 20, screenHeight - 20);
		g.setColor(0xFFFFFF);
		g.drawRect(10, 10, screenWidth - 20, screenHeight - 20);
		g.drawRect(12, 12, screenWidth - 24, screenHeight - 24);
		g.setFont(smallFont);
		g.drawString("中断状态", screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
		g.drawString("按'*'键返回", screenWidth / 2, 60, Graphics.TOP | Graphics.HCENTER);
	}

	// Display logo
	private void drawSplash(Graphics g) {
		// The first logo shows for timer 0..9, the second until run() leaves the splash at 30.
		if (timer < 10) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(logoImageA, screenWidth / 2, (screenHeight - logoImageA.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

		}
		else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(logoImageB, screenWidth / 2, (screenHeight - logoImageA.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);

		}
	}

	/**
	 * Shows one cell of the menu strip: the column is selectedItem, the row is the second one (50
	 * px up) while a navigation key is held, and the hand appears above or below the cell.
	 */
	private void drawMenu(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(menuX, menuY, menuCellWidth, menuCellHeight);
		if (menuLayout == 0)
			g.drawImage(menuImage, menuX, menuY - selectedItem * menuCellHeight, Graphics.TOP | Graphics.LEFT);
		else if (menuLayout == 1) {
			if (!leftPressed && !rightPressed)
				g.drawImage(menuImage, menuX - selectedItem * menuCellWidth, menuY, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(menuImage, menuX - selectedItem * menuCellWidth, menuY - 50, Graphics.TOP | Graphics.LEFT);
		}

		if (leftPressed) {
			drawHandCursor(g, 134, 6, 0);
		}
		else if (rightPressed) {
			drawHandCursor(g, 134, 72, 1);
		}
	}

	/**
	 * handImage is a strip of 15-px cells, and dir selects which one is shown.
	 */
	private void drawHandCursor(Graphics g, int x, int y, int dir) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x, y, 15, 15);
		g.drawImage(handImage, x - dir * 15, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The overlay toggles on counts 1..4, stays off on 5..9 and restarts at 10, a 10-frame cycle
	 * that lasts 2 s at the menu's 200 ms delay.
	 */
	private void drawTitle(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = 0;
		int repeat = screenHeight / backImage.getHeight() + 1;
		while (y < repeat) {
			g.drawImage(backImage, 0, y * 40, Graphics.TOP | Graphics.LEFT);
			y++;
		}

		g.drawImage(welcomeImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);

		// draw blinking wel1, image
		if (blinkOn) g.drawImage(welcomeImage2, 74, 64, Graphics.TOP | Graphics.LEFT);
		blinkCounter++;
		if (blinkCounter < 5) {
			blinkOn = !blinkOn;
		}
		else if (blinkCounter < 10) {
			blinkOn = false;
		}
		else {
			blinkCounter = 0;
		}
		drawMenu(g);
	}

	private void drawLoading(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.setFont(smallFont);
		g.drawString("请稍候...", (screenWidth - 60) / 2, screenHeight - 85, Graphics.TOP | Graphics.LEFT);
		g.setClip((screenWidth - 60) / 2, screenHeight - 60, 61, 16);
		g.drawRect((screenWidth - 60) / 2, screenHeight - 60, 60, 15);
		// Fill width grows 3 px per loading tick, reaching the full 60 px at 20.
		g.fillRect((screenWidth - 60) / 2, screenHeight - 60, loadProgress * 60 / 20, 15);
	}

	// Display help screen
	private void drawHelp(Graphics g) {
		// Draws the help lines inside the window from scrollTop - 5 to scrollBottom, with arrows
		// when more text lies above or below.
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = 0;
		int repeat = screenHeight / backImage.getHeight() + 1;
		while (y < repeat) {
			g.drawImage(backImage, 0, y * 40, Graphics.TOP | Graphics.LEFT);
			y++;
		}

		//draw Prev. symbol
		if (scrollOffset < scrollTop) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(screenWidth / 2 - 5, 4, 11, 6);
			g.drawImage(prevNextImage, screenWidth / 2 - 5, 4, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(smallFont);
		g.setColor(0xCCF8);
		for (int i = 0; i < helpText.length; i++) {
			int textY = scrollOffset + i * lineSpacing;
			// Lines that have scrolled above the window are skipped and the loop stops at the
			// first one below it.
			if (textY + smallFont.getHeight() < scrollTop - 5)
				continue;
			if (textY > scrollBottom)
				break;
			g.drawString(helpText[i], screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
		}

		//draw Next symbol
		if (scrollOffset + helpText.length * lineSpacing > scrollBottom) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(screenWidth / 2 - 5, screenHeight - 8, 11, 6);
			g.drawImage(prevNextImage, screenWidth / 2 - 5, screenHeight - 8 - 5, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
		g.drawImage(okImage, screenWidth - 30, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
	}

	//Display Options page
	private void drawOptions(Graphics g) {
		// The board image is drawn in two 50-px slices, its top and its rows 142..191, around the
		// sound item cell, which is row 2 (34 px) when on and row 5 (85 px) when off in 17-px
		// rows.
		int offx = 0, offy = 0;
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = 0;
		int repeat = screenHeight / backImage.getHeight() + 1;
		while (y < repeat) {
			g.drawImage(backImage, 0, y * 40, Graphics.TOP | Graphics.LEFT);
			y++;
		}

		offx = (screenWidth - 120) / 2;
		offy = (screenHeight - uiHeight - 20) / 2;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect((screenWidth - menuBoardImage.getWidth()) / 2, (screenHeight - 100) / 2, screenWidth, 50);
		g.drawImage(menuBoardImage, (screenWidth - menuBoardImage.getWidth()) / 2, (screenHeight - 100) / 2, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect((screenWidth - menuBoardImage.getWidth()) / 2, (screenHeight - 100) / 2 + 50, screenWidth, 50);
		g.drawImage(menuBoardImage, (screenWidth - menuBoardImage.getWidth()) / 2, (screenHeight - 100) / 2 + 100 - 192, Graphics.TOP | Graphics.LEFT);

		offx += 30;
		offy += 30;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(0, offy, screenWidth, 17);
		if (soundOn)
			g.drawImage(menuItemImage, screenWidth / 2, offy - 34, Graphics.TOP | Graphics.HCENTER);
		else
			g.drawImage(menuItemImage, screenWidth / 2, offy - 85, Graphics.TOP | Graphics.HCENTER);

		drawHandCursor(g, offx - 22, offy, 3);

		//draw OK and Previous symbol
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(0, screenHeight - 15, 15, 15);
		g.drawImage(okImage, 0, screenHeight - 15, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
		g.drawImage(okImage, screenWidth - 30, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Text starts just below the screen and rises 2 px per frame until its last line is 20 px
	 * above the bottom; with 13 lines that is 220 + 240 - creditsScroll >= 200, so it stops at
	 * 262.
	 */
	private void drawAbout(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = 0;
		int repeat = screenHeight / backImage.getHeight() + 1;
		while (y < repeat) {
			g.drawImage(backImage, 0, y * 40, Graphics.TOP | Graphics.LEFT);
			y++;
		}
		g.setFont(smallFont);
		g.setColor(0x000000);
		for (int i = 0; i < aboutText.length; i++) {
			int textY = screenHeight + i * lineSpacing - creditsScroll;
			if (textY + smallFont.getHeight() < 0)
				continue;
			if (textY > screenHeight) {
				break;
			}
			g.drawString(aboutText[i], screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
		}
		if ((screenHeight + (aboutText.length - 1) * lineSpacing - creditsScroll) >= (screenHeight - 20))
			creditsScroll += 2;

	}

	/**
	 * Same scroll as drawAbout() for the 8 story lines, stopping 30 px above the bottom at
	 * creditsScroll 172.
	 */
	private void drawStory(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = 0;
		int repeat = screenHeight / backImage.getHeight() + 1;
		while (y < repeat) {
			g.drawImage(backImage, 0, y * 40, Graphics.TOP | Graphics.LEFT);
			y++;
		}
		g.setFont(smallFont);
		g.setColor(0x000000);
		for (int i = 0; i < storyText.length; i++) {
			int textY = screenHeight + i * lineSpacing - creditsScroll;
			if (textY + smallFont.getHeight() < 0)
				continue;
			if (textY > screenHeight) {
				break;
			}
			g.drawString(storyText[i], screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
		}
		if ((screenHeight + (storyText.length - 1) * lineSpacing - creditsScroll) >= (screenHeight - 30))
			creditsScroll += 2;
	}

	/**
	 * Draws a bordered panel with black edges, an orange inner rim, a blue fill and one grey
	 * corner pixel.
	 */
	private void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x000000);
		g.fillRect(x, y, w - 3, 4);
		g.fillRect(x + w - 4, y + 1, 4, h - 3);
		g.fillRect(x, y, 4, h - 3);
		g.fillRect(x + 3, y + h - 5, w - 5, 5);
		g.fillRect(x + 2, y + h - 2, 1, 1);
		g.setColor(0xFF4300);
		g.fillRect(x + 1, y + 1, w - 4, 1);
		g.fillRect(x + w - 3, y + 2, 1, h - 4);
		g.fillRect(x + 2, y + h - 4, w - 4, 2);
		g.fillRect(x + 1, y + 1, 1, h - 4);
		g.fillRect(x + 2, y + 2, 1, 1);
		g.fillRect(x + w - 4, y + 2, 1, 1);
		g.fillRect(x + 2, y + h - 5, 1, 1);
		g.setColor(0x37d9);
		g.fillRect(x + 4, y + 4, w - 8, h - 9);
		g.setColor(0x888888);
		g.fillRect(x + 1, y + h - 3, 1, 1);
	}

	// RANKING DISPLAY CODE
	private void drawRanking(Graphics g) {
		// Centres six text rows of font height + 5 vertically, then prints names right-aligned
		// left of centre and scores zero-padded to six digits right of centre.
		int topy, spy, tabx;
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = 0;
		int repeat = screenHeight / backImage.getHeight() + 1;
		while (y < repeat) {
			g.drawImage(backImage, 0, y * 40, Graphics.TOP | Graphics.LEFT);
			y++;
		}

		g.setFont(smallFont);
		g.setColor(0xCCF8);
		tabx = (screenWidth - smallFont.stringWidth("排行榜")) >> 1;
		topy = screenHeight - (5 + smallFont.getHeight()) * 6;
		topy >>= 1;
		spy = topy;
		g.drawString("排行榜", tabx, spy - 8, Graphics.TOP | Graphics.LEFT);
		// Draw OK symbol
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
		g.drawImage(okImage, screenWidth - 30, screenHeight - 15, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, screenWidth, screenHeight);
		tabx = (screenWidth >> 1) - 20;
		for (int i = 0; i < rankSize; i++) {
			spy += smallFont.getHeight() + 5;
			g.drawString(rankNames[i], tabx, spy, Graphics.TOP | Graphics.RIGHT);
			g.drawString(".....", tabx + 10, spy - 3, Graphics.TOP | Graphics.LEFT);
		}
		spy = topy;
		tabx = (screenWidth >> 1) + 10;
		for (int i = 0; i < rankSize; i++) {
			spy += smallFont.getHeight() + 5;
			g.drawString(formatScore(rankScores[i], 6), tabx, spy,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws five rows 25 px apart, each clipped to row i of the item strip (17 px per row), taken
	 * from menuItemImage2 for the selected row; the sound row shows strip row 5 when sound is off,
	 * and two hands flank the cursor row.
	 */
	private void drawGameMenu(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = 0;
		int repeat = screenHeight / backImage.getHeight() + 1;
		while (y < repeat) {
			g.drawImage(backImage, 0, y * 40, Graphics.TOP | Graphics.LEFT);
			y++;
		}

		int offx = (screenWidth - 120) / 2;
		int offy = (screenHeight - 160) / 2;

		g.drawImage(menuBoardImage, (screenWidth - menuBoardImage.getWidth()) / 2, (screenHeight - menuBoardImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

		offx += 30;
		offy += 21;
		int rowgap = 25;
		int gaps = 17;
		for (int i = 0; i < 5; i++) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(0, offy + i * rowgap, screenWidth, 17);
			if (optionCursor == i)
				currentMenuImage = menuItemImage2;
			else
				currentMenuImage = menuItemImage;

			if (!soundOn && i == 2) {
				g.drawImage(currentMenuImage, screenWidth / 2, offy + i * rowgap - 85, Graphics.TOP | Graphics.HCENTER);
			}
			else {
				g.drawImage(currentMenuImage, screenWidth / 2, offy + i * rowgap - gaps * i, Graphics.TOP | Graphics.HCENTER);
			}
		}
		drawHandCursor(g, (screenWidth - menuBoardImage.getWidth()) / 2 + 35, offy + optionCursor * rowgap, 2);
		drawHandCursor(g, (screenWidth - menuBoardImage.getWidth()) / 2 + 120, offy + optionCursor * rowgap, 3);

		//draw OK and Previous symbol
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(0, screenHeight - 15, 15, 15);
		g.drawImage(okImage, 0, screenHeight - 15, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(screenWidth - 15, screenHeight - 15, 15, 15);
		g.drawImage(okImage, screenWidth - 30, screenHeight - 15, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Fills the interior, then draws corner, edge and side cells of size s, each clipped to its
	 * own cell; the 28-px offsets select cells within the tile image.
	 */
	private void drawTiledFrame(Graphics g, Image image, int s, int x, int y, int w, int h) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFF2DB);
		g.fillRect(x + s, y + s, w * s, (h - 1) * s);

		g.clipRect(x, y, s, s);
		g.drawImage(image, x, y, s);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x, y + h * s, s, s);
		g.drawImage(image, x, y + h * s - 28, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x + (w + 1) * s, y, s, s);
		g.drawImage(image, x + (w + 1) * s - 28, y, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x + (w + 1) * s, y + h * s, s, s);
		g.drawImage(image, x + (w + 1) * s - 28, y + h * s - 28, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < w; i++) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(x + s * (i + 1), y, s, s);
			g.drawImage(image, x + s * i, y, s);

			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(x + s * (i + 1), y + h * s, s, s);
			g.drawImage(image, x + s * i, y + h * s - 28, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = 0; i < h - 1; i++) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(x, y + (i + 1) * s, s, s);
			g.drawImage(image, x, y + (i + 1) * s - s, Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, screenWidth, screenHeight);
			g.clipRect(x + s * (w + 1), y + (i + 1) * s, s, s);
			g.drawImage(image, x + s * (w + 1) - 28, y + (i + 1) * s - s, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Input nickname
	private void drawNameEntry(Graphics g) {
		// Writing currentLetter into the letter under the cursor happens here, so a confirmed
		// letter is the one last painted.
		g.setClip(0, 0, screenWidth, screenHeight);
		int y = 0;
		int repeat = screenHeight / backImage.getHeight() + 1;
		while (y < repeat) {
			g.drawImage(backImage, 0, y * 40, Graphics.TOP | Graphics.LEFT);
			y++;
		}
		g.setFont(smallFont);
		g.setColor(0xCCF8);
		g.setFont(smallFont);
		g.drawString("进入排行榜",
				(screenWidth - smallFont.stringWidth("进入排行榜")) >> 1, 40, Graphics.TOP | Graphics.LEFT);
		g.drawString("请输入名字:", 13, 60, Graphics.TOP | Graphics.LEFT);

		switch (nameCursor) {
		case 0:
			nameChar0 = (char) currentLetter;
			if (cursorVisible) g.drawString("" + nameChar0, 100, 60, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + nameChar1, 110, 60, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + nameChar2, 120, 60, Graphics.TOP | Graphics.LEFT);
			break;

		case 1:
			nameChar1 = (char) currentLetter;
			if (cursorVisible) g.drawString("" + nameChar1, 110, 60, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + nameChar0, 100, 60, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + nameChar2, 120, 60, Graphics.TOP | Graphics.LEFT);
			break;

		case 2:
			nameChar2 = (char) currentLetter;
			if (cursorVisible) g.drawString("" + nameChar2, 120, 60, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + nameChar1, 110, 60, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + nameChar0, 100, 60, Graphics.TOP | Graphics.LEFT);
			break;

		default:
			g.drawString("" + nameChar2, 120, 60, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + nameChar1, 110, 60, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + nameChar0, 100, 60, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Pads with leading zeros to length; a number with too many digits becomes all nines. With
	 * length 6, 1234 gives "001234" and 1234567 gives "999999".
	 */
	private String formatScore(int score, int length) {
		String str = "";
		int spaces = length - String.valueOf(score).length();
		if (spaces < 0) {
			for (int i = 0; i < length; i++)
				str = str + "9";
			return str;
		}
		for (int i = 0; i < spaces; i++)
			str = str + "0";

		return str + score;
	}

	/**
	 * True when the score beats any entry, and it also opens name entry; a tie with the lowest
	 * entry does not count.
	 */
	private boolean isHighScore(int score) {
		for (int i = 0; i < rankSize; i++) {
			if (score > rankScores[i]) {
				nameEntryOpen = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * An existing name is only raised and then moved up past lower scores. A new name goes in at
	 * the first entry it ties or beats, shifting the rest down and dropping the last:
	 * [50,40,30,20,10] with 35 becomes [50,40,35,30,20]. Each change is saved.
	 */
	private void addRankEntry(int score, String name) {
		for (int i = 0; i < rankSize; i++) {
			if (!name.equals(rankNames[i]))
				continue;
			if (score < rankScores[i])
				return;
			rankScores[i] = score;
			int j = i;
			for (int k = j - 1; k >= 0; k--) {
				if (score > rankScores[k]) {
					rankScores[j] = rankScores[k];
					rankNames[j] = rankNames[k];
					rankNames[k] = name;
					rankScores[k] = score;
					j--;
				}
			}
			saveRanking(recordName);
			return;
		}
		for (int i = 0; i < rankSize; i++) {
			if (score < rankScores[i])
				continue;
			int k = rankSize - 1;
			while (k > i) {
				rankScores[k] = rankScores[k - 1];
				rankNames[k] = rankNames[k - 1];
				k--;
			}
			rankScores[i] = score;
			rankNames[i] = name;
			saveRanking(recordName);
			return;
		}
	}

	/**
	 * Rewrites record 2 in the layout loadRecords() reads; setRecord() needs that record to exist
	 * already, and any failure is swallowed.
	 */
	private void saveRanking(String id) {
		RecordStore rs = null;
		byte recorddata[] = null;
		try {
			rs = RecordStore.openRecordStore(id, true);

			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			for (int j = 0; j < rankSize; j++) {
				dos.writeInt(rankScores[j]);
				dos.writeUTF(rankNames[j]);
			}

			dos.flush();
			dos.close();
			recorddata = bas.toByteArray();
			rs.setRecord(2, recorddata, 0, recorddata.length);
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Rewrites record 3 with the stage, which resumeGame() reads back through loadRecords().
	 */
	private void saveProgress(String id) {
		RecordStore rs = null;
		byte recorddata[] = null;
		try {
			rs = RecordStore.openRecordStore(id, true);

			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			dos.writeInt(stage);
			dos.flush();
			dos.close();
			recorddata = bas.toByteArray();
			rs.setRecord(3, recorddata, 0, recorddata.length);
		} catch (Exception e) {
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e2) {

			}
		}
	}

	/**
	 * Does nothing while sound is off; otherwise it stops every player, then realizes, prefetches
	 * and starts one. A loop count of -1 repeats without end, and 1 plays once.
	 */
	private void playSound(int level, int loop) {
		try {
			if (soundOn) {
				stopSound();
				if (players[level] != null)
					players[level].stop();
				if (players[level] != null) {
					players[level].realize();
					players[level].setLoopCount(loop);
					players[level].prefetch();
					players[level].start();
				}
			}
		} catch (Exception e) {
			System.err.println("Exception:playSound(): " + e);
		}
	}

	//Stop Sound
	public void stopSound() {
		// Stops all three players, skipping any slot that was never created.
		try {
			for (int i = 0; i < playerCount; i++)
				if (players[i] != null)
					players[i].stop();
		} catch (Exception e) {
			System.err.println("Exception:stopSound(): " + e);
		}
	}

}
