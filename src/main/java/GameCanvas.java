import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen game canvas whose loop runs as a Runnable on gameThread. It updates the player, the
 * queued items, enemies, player and enemy bullets and dropped pickups, and holds the record
 * storage, menus, scrolling texts and the screen painter. Most game state lives in parallel arrays
 * and Actor pools: one slot index picks the same object in every array of a group.
 * The field index serves as a shared counter: some helpers read enemies[index],
 * enemyBullets[index] or decor[index] while others overwrite it, so call order matters.
 */
public class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Marks "no key". Real key codes here are -1 to -8, so -100 can never match one.
   */
  public static final int NO_KEY = -100;

  /**
   * These values match the key codes Nokia's FullCanvas reports for arrows, fire and soft keys,
   * which are negative so they never clash with digit keys.
   */
  public static final int KEY_UP_ARROW = -1;

  public static final int KEY_DOWN_ARROW = -2;

  public static final int KEY_LEFT_ARROW = -3;

  public static final int KEY_RIGHT_ARROW = -4;

  public static final int KEY_FIRE = -5;

  public static final int KEY_SOFT_LEFT = -6;

  public static final int KEY_SOFT_RIGHT = -7;

  public static final int KEY_BACK = -8;

	
	/**
	 * The sprite slots tile one array with no gaps: part00 fills 0-46, part01 fills 47-88, and the
	 * swappable parts fill 89-104, 105-136, 137-165, 166-177 and 178-218. Each base plus its count
	 * equals the next base, so changing a count means moving every base after it.
	 */
	static int spriteBase = 89;

	static int spriteSlots = 130;

  static int part00Base = 0;

    /**
     * Start indices into sprites. Each family's images sit at base + offset; for example,
     * part1Base + 1 is sprites[90]. These fields are not final, so changing one moves every
     * image drawn from it.
     */
  static int part01Base = 47;

  static int part1Base = 89;

  static int part2Base = 105;


  public boolean ready = false;

  static int part4Base = 137;


  static int sharedCounter;


  public boolean alertShown = false;


  public boolean alertAcknowledged = false;


  boolean menuMoved = false;


  boolean endReached = false;


  protected long lastTime;


  public int updateCount = 0;


  public String[] messages;


  public String[] messageLines;


  public int messageIndex = 0;


  public int textX;


  public int textY;


  public int[] scoreTable;

	static int part5Base = 166;

  static int part6Base = 178;

    public int animFrame3 = 0;

    public int sessionIndex = 0;

	public static final int SPEED_STEP = 2;

	
	public int targetIndex;

  public int musicVolume;

  public static int frameSkip;

  public static final int STATE_1 = 1;

  public static final int STATE_2 = 2;

  public static final int STATE_3 = 3;

  public static final int STATE_4 = 4;

  /**
   * Static, so the five players are shared by every instance of this canvas.
   */
  private static Player[] musicPlayers = new Player[5];

  /**
   * -1 lies outside 0..4, so it matches no entry in musicPlayers.
   */
  private int currentMusicIndex = -1;


  public static final String[] speakerNames = {
    "\u5965\u53e4\u65af", "\u5e73\u6c11", "\u96f7\u5fb7", "\u53cd\u53db\u519b"
  };

  public boolean levelComplete = false;

  public int currentLevel = 0;

  public int bgBuildIndex = 0;

  public int pendingHits = 0;

  public boolean soundOn = false;

  public int tickCounter = 0;

  public int spawnTimer = 0;

  public int shakeTimer = 0;

  public static final int BUTTON_RIGHT = 3;

  public static final int BUTTON_UP = 3;

  public static final int BUTTON_LEFT = 2;

  public boolean running = false;


	public int[] enemyValues = new int[25];

  public int hitFlash = 0;

  public boolean gameStarted = false;

  public int soundIndex = 0;

  public int cameraY = 0;

  public int cameraTargetX = 0;

  /**
   * Each sprite array has MAX_SPRITES (25) entries. Keep every array in this group the same
   * length, or one slot index will overrun the shorter array.
   */
  public boolean[] spriteActive = new boolean[25];

  public int[] spriteX = new int[25];

  public int[] spriteY = new int[25];

    /**
     * One flag per unit slot, indexed by slot number. Its 25 entries cover the 24 scanned slots.
     */
  public boolean[] bossExploded = new boolean[25];

  public int[] spriteHp = new int[25];

  public int[] spriteWidth = new int[25];

  public boolean[] spriteHit = new boolean[25];

  public int[] spriteFrame = new int[25];

  public int[] spriteDir = new int[25];

  public int[] spriteSpawnTick = new int[25];

  public int[] spriteType = new int[25];


  public boolean[] spriteMarked = new boolean[25];

  public boolean[] spriteDead = new boolean[25];

  public int[] spriteTimer = new int[25];

  public int[] spriteScore = new int[25];

  public int[] spriteLife = new int[25];

  public int[] spriteSpeed = new int[25];

  public int[] spriteBlink = new int[25];

  public int[] spriteTarget = new int[25];

  public int[] spriteGroup = new int[25];

  public int[] spriteLayer = new int[25];

  public int[] spriteState = new int[25];

  public int[] spriteAnimation = new int[25];

  public boolean[] spriteVisible = new boolean[25];

  public int[] spriteAlpha = new int[25];

  public int[] spriteOrder = new int[25];

  public boolean[] spriteLocked = new boolean[25];

  public int[] frameDelays = new int[25];

  public int[] spriteOwner = new int[25];

  public int[] spriteGroupId = new int[25];

  public int[] spriteTrail = new int[25];

  public static final int MAX_ITEMS = 20;

  /**
   * Item arrays have MAX_ITEMS + 1 (21) entries. Any resize must change all of them together.
   */
  public boolean[] itemActive = new boolean[21];

  public int[] itemX = new int[21];

  public int[] itemY = new int[21];

  public int[] itemType = new int[21];

  public int[] itemValue = new int[21];

  public int[] itemTimer = new int[21];

  public int[] itemFrame = new int[21];

  public int[] itemSpeed = new int[21];

  public int[] itemOwner = new int[21];

  public int[] itemSprite = new int[21];

  /**
   * Bullet arrays share one length (41) and one index per bullet.
   */
  public boolean[] bulletActive = new boolean[41];

  public int[] bulletDamage = new int[41];

  public int[] bulletDir = new int[41];

  public int[] bulletX = new int[41];

  public int[] bulletY = new int[41];

  public int[] bulletSpriteIdx = new int[41];

  public int[] bulletSpeedY = new int[41];

  public boolean[] bulletHit = new boolean[41];

  public int[] bulletLife = new int[41];

  public int[] bulletOwner = new int[41];

  public int[] bulletKind = new int[41];

  public int[] bulletWidth = new int[41];

  public int[] flags2 = new int[41];


    public int[] effectTimes = new int[41];

    public int[] dialogSpeakers;

    public String[] dialogTexts;

  public int[] bulletTimer = new int[41];

  public int[] bulletStep = new int[41];

  public int[] bulletAngle = new int[41];

  public int[] bulletTargetX = new int[41];

  public int[] bulletTargetY = new int[41];

  /**
   * Effect arrays share one length (6) and one index per effect.
   */
  public boolean[] effectActive = new boolean[6];

  public int[] effectTimer = new int[6];

  public int[] effectKind = new int[6];

  public int[] effectSpeed = new int[6];

  public int[] effectX = new int[6];

  public int[] effectY = new int[6];

  public int[] effectAlpha = new int[6];

  public int[] effectFrame = new int[6];

  /**
   * Enemy arrays share one length (31) and one index per enemy.
   */
  public boolean[] enemyAlive = new boolean[31];

  public int[] enemyHp = new int[31];

  public int[] enemyDir = new int[31];

  public int[] enemyFrame = new int[31];

  public int[] enemyTimer = new int[31];

    Image splashImage;

  protected Command firstCommand;

  protected Command rightCommand;

  /**
   * The priority is 0. The label is a single space, so nothing readable shows.
   */
  protected Command leftCommand = new Command(" ", Command.OK, 0);

  protected Command backCommand = new Command(" ", Command.OK, 0);

  public static int frameIndex = 0;

  /**
   * Later static fields (screenBottom, visibleRows, fontHeight) read this font, so it must stay
   * declared above them: static fields initialize in textual order.
   */
  protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  static int fontHeight = smallFont.getHeight();

  public static final String[] helpTexts = {"\u57fa\u672c\u64cd\u4f5c\uff1a", "\u79fb\u52a8\uff1a2,4,6,8\u6216\u65b9\u5411\u952e", "\u83dc\u5355\uff1a\u5de6\u8f6f\u952e", "\u6512\u6c14\uff1a5\u952e\u6216\u4e2d\u95f4\u952e", "\uff08\u4e8c\u7ea7\u5b50\u5f39\u5fc5\u987b\uff09", "1\u952e\u5207\u6362\u9053\u5177", "3\u952e\u4f7f\u7528\u9053\u5177", 
    "", "\u9053\u5177\u8bf4\u660e\uff1a", "\u5347\u7ea7\u5b50\u5f39", "\u6700\u591a\u53ef\u4ee5\u5347\u81f3\u56db\u7ea7\u3002\u4e8c", "\u7ea7\u5b50\u5f39\u65b9\u53ef\u6512\u6c14\u91ca\u653e\u6bc1", "\u706d\u4e4b\u5149\uff0c\u5e76\u51fa\u73b0\u8f85\u52a9\u653b", "\u51fb\u3002", "\u589e\u52a0\u751f\u547d\u503c", "\u91ca\u653e\u51b0\u9f99", "\u62db\u6362\u9f99\u795e", "\u9632\u62a4\u7f69"};

  long lastTotalMemory;

    
    /**
     * Per-sequence rows: byte 2 is the last frame index, byte 3 the actor type, and frame f uses
     * bytes 3f+2, 3f+3 and 3f+4 for op, duration and skill id. Frame 2 reads indices 8, 9 and 10,
     * while frame 0 would overlap the header at 2 and 3. Entries are signed bytes, so they read as
     * -128..127.
     */
  protected static byte[][] frameTable = null;

  /**
   * moveRows, moveCols and moveFileSizes are parallel, six entries each. Edit them together.
   */
  public static final short[] moveRows = { 176, 155, 157, 139, 145, 186 };

  public static final short[] moveCols = { 44, 41, 41, 143, 86, 218 };

  static final short[] moveFileSizes = { 2868, 2664, 2781, 2367, 3135, 2934 };

    protected byte moveFlag = 0;


  /**
   * Three rows. Each row is non-decreasing, and its last value, 3000, is larger than every other
   * entry in it.
   */
  public final int[][] stageTimings = { { 15, 30, 45, 60, 80, 100, 120, 130, 170, 170, 180, 210, 220, 230, 250, 260, 260, 280, 290, 292, 294, 320, 322, 324, 340, 340, 340, 340, 350, 352, 354, 380, 382, 384, 400, 400, 400, 400, 410, 412, 414, 440, 442, 444, 470, 472, 474, 500, 502, 504, 530, 540, 550, 560, 570, 580, 585, 610, 615, 620, 670, 710, 712, 714, 740, 742, 744, 744, 790, 800, 805, 806, 840, 850, 855, 865, 870, 885, 900, 915, 950, 950, 950, 950, 950, 985, 985, 985, 985, 985, 1030, 1032, 1034, 1060, 1062, 1064, 1090, 1092, 1094, 1120, 1122, 1124, 1130, 1130, 1130, 1130, 1130, 1170, 1170, 1170, 1170, 1170, 1170, 1210, 1210, 1210, 1210, 1210, 1290, 1293, 1293, 1296, 1296, 1299, 1299, 1350, 1353, 1353, 1356, 1356, 1359, 1359, 1410, 1413, 1413, 1416, 1416, 1419, 1419, 1600, 1630, 1632, 1634, 1670, 1672, 1674, 1680, 1680, 1680, 1680, 1680, 1730, 1730, 1730, 1730, 1730, 1760, 1763, 1763, 1766, 1766, 1769, 1769, 1810, 1812, 1814, 1840, 1842, 1844, 1860, 1863, 1863, 1866, 1866, 1869, 1869, 3000 }, { 40, 65, 65, 120, 140, 160, 220, 220, 250, 260, 280, 280, 300, 300, 330, 330, 330, 330, 380, 384, 394, 404, 414, 430, 435, 440, 440, 440, 445, 450, 455, 460, 460, 460, 480, 480, 510, 515, 520, 525, 530, 535, 540, 540, 540, 545, 550, 555, 560, 565, 570, 575, 580, 585, 590, 595, 600, 605, 670, 670, 670, 670, 760, 790, 800, 800, 820, 820, 860, 863, 863, 866, 866, 940, 940, 970, 970, 990, 990, 1080, 1085, 1090, 1095, 1100, 1105, 1110, 1115, 1120, 1125, 1130, 1135, 1155, 1155, 1185, 1185, 1200, 1200, 1200, 1220, 1223, 1223, 1226, 1226, 1240, 1243, 1243, 1246, 1246, 1270, 1275, 1280, 1285, 1290, 1295, 1300, 1300, 1305, 1310, 1315, 1320, 1325, 1330, 1335, 1340, 1345, 1350, 1355, 1360, 1365, 1370, 1370, 1370, 1390, 1390, 1400, 1400, 1550, 1550, 1550, 1550, 1680, 1690, 1730, 1730, 1800, 1805, 1810, 1815, 1820, 1825, 1850, 1853, 1853, 1856, 1856, 3000 }, { 40, 40, 40, 40, 60, 65, 65, 70, 90, 90, 90, 140, 145, 170, 170, 175, 175, 180, 180, 180, 185, 185, 189, 220, 230, 240, 250, 290, 300, 310, 330, 350, 350, 350, 350, 400, 400, 420, 420, 440, 440, 475, 475, 475, 475, 475, 495, 495, 495, 495, 515, 515, 515, 515, 515, 600, 600, 620, 620, 780, 810, 810, 850, 850, 850, 850, 880, 880, 900, 900, 920, 940, 960, 1000, 1003, 1003, 1006, 1006, 1140, 1143, 1143, 1146, 1146, 1150, 1159, 1170, 1188, 1200, 1225, 1240, 1242, 1259, 1266, 1278, 1280, 1280, 1285, 1285, 1290, 1290, 1350, 1350, 1370, 1370, 1390, 1390, 1400, 1400, 1400, 1410, 1410, 1420, 1420, 1420, 1430, 1430, 1450, 1450, 1450, 1480, 1480, 1480, 1530, 1530, 1530, 1550, 1550, 1570, 1570, 1590, 1590, 1600, 1600, 1600, 1630, 1630, 1650, 1650, 1776, 1776, 1801, 1801, 1818, 1818, 1890, 1930, 1930, 1960, 1960, 1960, 1990, 1990, 2000, 2005, 2005, 2010, 2010, 3000 } };

	public final short[][] timeShow = new short[3][187];

        // per stage: while the mid-boss lives and stageTick passes the end tick, play loops back to
        // the start tick and spawn index; the finalBossLoop tables do the same while the final boss lives
        public final int[] midBossLoopEndTicks = {934, 980, 1050, 960, 1160, 1195};

	public final int[] midBossLoopStartTicks = {671, 710, 800, 700, 1040, 1002};

	public final int[] midBossLoopStartIndex = {61, 62, 60, 52, 55, 86};

        public final int[] finalBossLoopEndTicks = {1900, 1870, 2020, 1820, 2240, 2350};


	public final int[] finalBossLoopStartTicks = {1629, 1631, 1920, 1617, 2100, 2130};

	
	public final int[] finalBossLoopStartIndex = {140, 140, 145, 119, 133, 175};

  public boolean loadGamePending = false;

  public boolean newGamePending = false;

        public boolean resetRequested=false;

  public boolean releaseFlag = false;

	// Current screen/menu state

  public int screenState = 2000;

  public int previousScreen = 0;

	// Frame counter, also used to pick pickup directions
  public int animFrame = 0;

  public int dialogStep;

    public int scrollY;

	// Queued commands; 3, 4 and 5 are handled by useQueuedCommand
  public int[] inventory;

  public int lastKey;

  public boolean keyPending = false;

  public int frameCount2 = 0;

	// Ticks since the last bullet volley
  public int idleTicks = 0;

	// When set, the queue cursor steps to the next command
  public boolean cycleEnabled = false;

	// True while the move-up key is held
  public boolean keyUpHeld = false;

	// Set to use the selected queued command
  public boolean actionPressed = false;

	// True while the move-left key is held
  public boolean keyLeftHeld = false;

  public boolean hasLaser = false;

  public boolean laserActive = false;

	// True while the fire key is held down
  public boolean fireHeld = false;

	// True while the move-right key is held

  public boolean keyRightHeld = false;

	// True while the move-down key is held

  public boolean keyDownHeld = false;

	// Number of queued commands
  public int inventoryCount = 0;

  public boolean moving = false;

    public int shieldTimer;

    public boolean playing = false;

	public int pillarHeight = 0;

  public int menuDelay;

  public int menuIndex = 0;

  public boolean pillarActive = false;

  public int fallRow = 0;

	public boolean fallAttackActive = false;

  public boolean attacking = false;

  public int chapterId;

  public int stage;

  public int scrollOffset = 0;

    public int extraValue;

  public int autoPlayTicks;

  public boolean chapterDialogOpen = false;

  public boolean checkpointHold = false;

  public boolean victory = false;

  public int turnCount = 0;

  public int counter = 0;

  public int cursor = 1;

  public int menuFocus = 1;

  public int selectedOption = 0;

  public boolean pauseMenuOpen;


  public boolean optionFlag = false;

  public boolean levelListOpen = false;

  public boolean soundPanelOpen = false;

  public int holdTicks = 0;

  public boolean fireReady = false;

  public boolean comboReady = false;

  public boolean beamActive = false;

  public int beamTimer;

  public int beamFrame;

  public int loopIndex;

	// Bullet slot indices used while spawning a volley
  public int[] bulletSlots;

    /**
     * Scratch slot indices into enemyBullets for the group being placed: [0] is the first free slot
     * and later entries are extra slots. The five-way skill needs at least 6 entries.
     */
  public int[] enemyBulletSlots;

  public int objIndex;

    /**
     * Loop counter shared by drawDigits, drawClouds and drawRollers; a call to one changes it for
     * the others.
     */
  public int index;

    public int stackHeight;

    public boolean enabled = false;

    public boolean altEffect = false;

    /**
     * stepActor works on enemies[actorIndex]; stage picks the loop rules and the movement table.
     */
  public int actorIndex;

  public int levelIndex = 0;


  public int stepCount;

	/**
	 * Every loop that calls isImmune or killEnemy must use enemyIdx as its index, because both
	 * methods take no argument and read enemies[enemyIdx].
	 */
  public int bulletIdx;

  public int enemyIdx;

  public int pickupIdx;

  public int inventorySlot;

  public int slotIndex;

  public int removeIdx;

  public int slotCount;

	// Index of the selected inventory slot.
	public int queueIndex = 0;

  public int stageTick = 0;

  public int cursorTimer;

  public int cmdTimer;

  public int pillarRow;

  public int resumeReached = 0;

  public boolean busy = false;

  public int stateBeforePause = 0;

  public boolean powerPickupTaken = false;

  public boolean healthPickupTaken = false;

  public boolean shieldOn = false;

  public boolean gameOver = false;

  public Actor player = null;

	/**
	 * The update loops fix the slot counts: enemies 24, bullets 20, enemyBullets 40 and pickups 5.
	 * items holds the six orbiting options.
	 */
  public Actor[] enemies = null;


  public int invulnerableTimer = 0;

  public Actor[] bullets = null;

  public Actor[] enemyBullets = null;

  public Actor[] pickups = null;

  public Actor[] items = null;

  // sine of 0..90 degrees, scaled by 1000
  private static final int[] sineTable = { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000 };

  public static final int MAX_SPRITES = 25;

	/**
	 * Each entry is in degrees, 0 to 359, for one orbiting item. angles[0] and angles[1] at 90
	 * also gate the charged shot.
	 */
	public int[] angles = new int[6];

  public boolean powerOneOn = false;

  public boolean powerTwoOn = false;

	public int hazardSlot;

  public int stageRetries = 0;

  public int effectCount;

  public boolean autoPlay = false;

  public int count = 0;

  public boolean invulnerable = false;

    public int tileRow;

  public int groupIndex;

  public int dirX;

  public int dirY;

  public int displayX;

  public int spriteCount;

  public int displayY;

  public int targetY;

  public int curSlot;

  public int drawRow;

  public int idleFrames = 0;

  public int enemiesSpawned;

  public int enemiesKilled;

  public int killPercent;

  public int killBonus;

  public int lifeBonus;

  public int baseScore;

    public boolean stateFlag = false;

    public boolean waitFlag = false;

    public boolean doneFlag = false;


  public boolean subBossActive = false;

  public boolean finalBossActive = false;

  public int bossIndex;

	public int tempValue;


  public boolean waiting = false;


  public boolean queued = false;

  public int lastTick;

  public int playerX;

  public int playerY;

  public boolean columnActive = false;

  public boolean menuActive = false;

  public boolean mainMenuOpen = false;

  public int damage;

  public int linkedEnemyIndex;

  public int comboCount;

  public boolean gameCleared = false;

  public int slot;

  public boolean scrolled;

  public Actor[] decor = null;

    public int n;

  public int choice;

  public boolean selectMode = false;

  public int loadChoice;

  public boolean loadSelectMode = false;

    /**
     * flags is stored as record 1. A new store gets 1, 1, 0, 1; loading slot 0 or 1 replaces this
     * array with the stored record 1. Index 1 selects the sound label, and index 2 selects which of
     * index 0 or index 3 limits the level list; a nonzero flags[2] scales kill rewards by 5/2.
     */
  public byte[] flags = new byte[4];


	public int strWidth;

	public int modeValue;


  public int offset;

  public int tallyStep;

  public short currentOp;

  public short frameDuration;

  public short skillId;

  public short actorType;

  public short lastFrame;

        
    public int shotPattern;

    
    /**
     * Ring of the last five (x, y) positions written by type 49 actors, indexed modulo 5. All start
     * at (88, -10), so a type 49 unit's trail images coincide while the entries still hold it.
     */
  public int[][] positionHistory = { {88, -10}, {88, -10}, {88, -10}, {88, -10}, {88, -10} };

    /**
     * Ten x offsets used in turn by skill 17. offsetIndex indexes this table and wraps after 9, so
     * the table length and that wrap limit have to match. Every value appears together with its
     * negation, so the ten entries sum to 0.
     */
  public final short[] offsetTable = { -27, 12, 35, -35, 19, 27, -12, -4, 4, -19 };

  public int offsetIndex;


  public int lastSoundIndex = 0;

  /**
   * Each row ends with 8, a value no other entry uses. Rows differ in length (19, 19, 18), so a
   * reader must stop at the 8 rather than assume a fixed length.
   */
  protected static final byte[][] patterns = { { 1, 0, 0, 0, 1, 0, 0, 2, 1, 2, 2, 2, 0, 2, 2, 1, 2, 2, 8 }, { 0, 1, 1, 2, 0, 2, 2, 0, 2, 2, 1, 2, 2, 1, 0, 0, 1, 0, 8 }, { 0, 2, 0, 2, 2, 0, 2, 0, 0, 2, 2, 0, 0, 0, 0, 1, 1, 8 } };

  public int bossPhaseCounter = 0;

  InputStream inputStream = null;

  private Image[] cloudImages = new Image[2];

  private static final int[] cloudPositions = { 7, 38, 146, 179, 44, 271, 82, 278, 133, 314, 124, 414, 62, 478, 143, 522, 130, 643, 94, 678, 146, 704, 68, 726, -10, 925, 3, 951, 136, 926, 110, 944, 37, 957, -2, 1130, 139, 1190, 142, 1264, 82, 1295, 139, 1300, 129, 1486, 29, 1586, 118, 1587, 63, 16, -8, 95, 120, 237, -12, 248, -27, 307, 93, 432, 13, 595, 143, 701, 44, 969, 137, 982, -36, 996, -10, 1043, 48, 1176, 112, 1182, 130, 1312, 22, 1498, 117, 1542, -64, 1567 };

  private Actor[] clouds;

  private Image[] bufferImages = new Image[6];

  private Graphics[] bufferGraphics = new Graphics[6];

  /**
   * Computed once at class load. For a font height of 12: 208 - 12 - 1 + 3 + 3 = 201.
   */
  static int screenBottom = 208 - smallFont.getHeight() - 1 + 3 + 3;

  private boolean bossMusicOn = false;

	private boolean gameOverMusicOn = false;

	private boolean clearMusicOn = false;

	private Image offscreenImage = null;

	static Image sharedImage;

  private boolean dirty = false;

  private boolean keysLocked = false;

  /**
   * Sized from the static bases at construction: 89 + 130 = 219 slots. Changing spriteBase or
   * spriteSlots later does not resize this array.
   */

    protected Image[] sprites = new Image[spriteBase + spriteSlots];

    /**
     * The highest index drawUnits reads from this array is 26.
     */
  protected Image[] extraSprites = new Image[27];

  public static final int FRAME_COUNT = 7;

  private Midlet midlet = null;

  private Thread gameThread;

  public boolean visible = true;

  public boolean hiddenByHide = false;

  private Image backImage = null;

  private Image sloganImage = null;

    private int phase = 0;

    private Image titleImage = null;

    private Image barOverlayImage = null;

    private Image barFrameImage = null;

    private Image barFillImage = null;

    int loadCount=0;

  public boolean chapter1Loaded;

  public boolean chapter2Loaded;

  public boolean chapter3Loaded;

  public boolean chapter4Loaded;

  public boolean chapter5Loaded;

  public boolean stage6Loaded;

  int menuTimer = 0;

  static Image[] bannerImages = new Image[1];

  static Image[] uiImages = new Image[13];

  static Image[] faceImages = new Image[4];

    static Image bannerImage;

  /**
   * Eleven labels. Fields such as leftKeyIndex and rightKeyIndex use -1 to mean that no label is
   * chosen.
   */
  static String[] actionLabels = { "变更", "返回", "选择", "菜单", "开始", "暂停", "结局", "下一关", "跳过", "下一页", "继续" };

  static Image logoImage;

  static boolean newGameChosen = false;

  static boolean startGame = false;

  static int leftKeyIndex = -1;

  static int rightKeyIndex = -1;

  int spreadIdx;

	public int charIndex = 0;

  protected RecordStore recordStore;

  protected int savedLevel;

  protected int savedScore;

  protected int savedItem1;

    protected int savedItem2;

  protected int savedItem3;

  protected int savedItem4;

  protected int savedItem5;

  protected int savedInventoryCount;

  protected int savedQueueIndex;

  protected int savedHp;

    /**
     * Five ints read from record 2, at byte offsets 0, 4, 8, 12 and 16.
     */
  public int[] savedValues = new int[5];

    
    
    public int playerDelay;

    /**
     * Written as a single byte in record 13 by saveRecord(12).
     */
  public static int saveVersion = 14;

    
    public int level;

  /**
   * The main and pause menus both have seven entries but are not aligned by index: the pause menu
   * starts with 继续 and has no 关于, so the same index can mean different items in the two menus.
   */
  protected static final String[] mainMenuItems = { "开始", "读取", "帮助", "纪录", "选项", "关于", "退出" };

  protected static final String[] pauseMenuItems = { "继续", "重新开始", "读取", "帮助", "纪录", "选项", "退出" };

  protected static final String[] difficultyLabels = { "简易模式", "困难模式" };

  protected static final String[] levelLabels = { "第1关", "第2关", "第3关", "第4关", "第5关", "第6六关" };

  protected static final String[] soundOnLabels = { "声音 开" };

  protected static final String[] soundOffLabels = { "声音 关" };


  public int selectedIndex = 0;


private int scrollIndex;

    public boolean drawn = false;

  public int progress = 0;

  public static final String endingText = "经过多年的战乱，利伍德星系终于恢复和平，而人们也更加珍惜这来之不易的和平，经过这么多次的战斗，人们终于了解到平静的生活才是上天赐予的最珍贵的礼物！";

  public static final String introText = "经过多年的战争，利伍德星系的人们已经饱受其苦。为了换取和平，亚曼德和科罗拉两个星球开始彻底销毁大规模杀伤性武器。但残存的邪恶势力雷德博士的余党，为了统治利伍德星系，利用私自留下的各种武器以及偷偷研究出来的各种怪兽对两个星球的人们发起了攻击，并打算获取空间转换器的秘密，来进行更大的扩张计划。";

  public String[] endingLines;

  public String[] openingLines;

  public int storyLine = 0;

  public int storySlide = 0;


    public int storyRows = 6;

  /**
   * Measured once per instance as the width of a single CJK character in smallFont.
   */
    int textWidth = smallFont.stringWidth("\u6c49");


    Image aboutImage;

  Image shadowImage;

  /**
   * Six RGB triples. Every component is within 0..255.
   */

    static final int[][] stageColors = {
        {
            72, 24, 24
  }
  , {
            0, 52, 113
  }
  , {
            36, 72, 0
  }
  , {
            36, 72, 85
  }
  , {
            66, 78, 58
  }
  , {
            0, 0, 51
  }
};

  private int sampleTimer;

  public static int nextId = 0;

  /**
   * Integer division, computed after screenBottom. With font height 12 and screenBottom 201: (201
   * - 46) / 13 = 11 rows.
   */
  static final int visibleRows = (screenBottom - 46) / (smallFont.getHeight() + 1);

  /**
   * Packed 0xRRGGBB value, 0xC0DDC0, which is RGB (192, 221, 192).
   */
  public static final int BACKGROUND_COLOR = 12639680;

	public int subFrame = 0;

  int stripeShift = 0;

  int stripeWidth = 0;

  int stripeOffset = 0;

  boolean escPressed = false;

  boolean menuKeyPressed = false;

  /**
   * A negative x starts the panel off the left edge of the canvas.
   */
  int panelX = -176;

  int resizeDelta = 0;

  int panelHeight = 0;

  int panelY = 0;


    int slideAdjust = 0;

    boolean dialogSlidingIn=false;

  boolean pendingClose = false;

    static int loadPercent=0;


  private int introOffset = 0;

    protected long startMillis;

    static int xShift = 15;

  static int menuScroll = 0;

  /**
   * Packed 0xRRGGBB colors. For example, 16711680 is 0xFF0000 (pure red) and 12582912 is 0xC00000.
   */
  static int[] barColors = { 12582912, 16711680, 16737894, 16711680, 12582912, 12582912, 9568770 };

    public int loadBarOffsetY = 60;

    public int loadProgress = 0;

    public int loadTotal = 133;

  private byte rollerIndex = 0;

    byte[] mapData = null;

    public boolean scrolling = false;

  public boolean actionStarted = false;

  public int actionTimer = 0;

  int beamX;

  int beamY;

  private int screenFade = 0;

    /**
     * Pixel step of the scroll in drawFallAttack; it also sets where the second band there ends.
     * Paired with 351 in checkFallHits, where 351 / 15 is 23.
     */
	private int cellSize = 15;


	private Image buf = null;

  /**
   * A no-argument Random seeds itself, so the sequence differs from run to run.
   */
  private Random random = new Random();


    int animTimer = 0;


    public int lineScroll = 0;

    public String[] dialogLines;

    public int dialogIndex = 0;

    public int dialogCount;

	boolean difficultyChosen=false;

	boolean levelPicked = false;


  int tickCount;


  int idleCounter = 0;


  int effectCounter = 0;

	// Blink counter of the boss power bar.
  int barFrame = 0;


	int barWidth;


	// Blink counter of the health bar.
	int healthFrame = 0;

    static int stateBeforeLoading;

    public boolean skipLoadingScreen = false;

    public boolean selectFromTitle = false;

  /**
   * Plays only when flags[1] is 1 and the canvas is shown and not hidden. Changing to a new index
   * stops the current track first. Indices below 3 loop 255 times, the others play once. Player
   * exceptions are ignored.
   */
  private void playSound(int index) {
    if (flags[1] == 1 && visible && !hiddenByHide) {
      try {
        if (currentMusicIndex != index) {
          stopSound();
          currentMusicIndex = index;
        }
        if (currentMusicIndex < 3) {
          musicPlayers[index].setLoopCount(255);
        } else {
          musicPlayers[index].setLoopCount(1);
        }
        musicPlayers[index].start();
      } catch (Exception e) {
      }
    }
  }

  private void stopSound() {
    try {
      if (currentMusicIndex > -1 && flags[1] == 1) {
        lastSoundIndex = currentMusicIndex;
        currentMusicIndex = -1;
        // The index is cleared before stopping, so a failing stop still leaves nothing marked as
        // playing.
        musicPlayers[lastSoundIndex].stop();
        // Rewinds to the start, so the next start plays from the beginning.
        musicPlayers[lastSoundIndex].setMediaTime(0L);
      }
    } catch (Exception e) {
    }
  }

  public void onPlayerEvent(Player player, String event, Object data) {}

  /**
   * A new sprite starts with state 1 and is not visible.
   */
  public void initSprite(int index, int x, int y) {
    spriteActive[index] = true;
    spriteDead[index] = false;
    spriteX[index] = x;
    spriteY[index] = y;
    spriteFrame[index] = 0;
    spriteState[index] = 1;
    spriteAnimation[index] = 0;
    spriteHit[index] = false;
    spriteMarked[index] = false;
    spriteTimer[index] = 0;
    spriteSpeed[index] = 0;
    spriteVisible[index] = false;
  }

  public void initBullet(int index, int x, int y) {
    bulletHit[index] = false;
    bulletActive[index] = true;
    bulletX[index] = x;
    bulletY[index] = y;
    // Every new bullet starts with 100 life.
    bulletLife[index] = 100;
  }

  /**
   * The argument order is x, y, index, unlike initSprite and initBullet, which take the index
   * first.
   */
  public void initEffect(int x, int y, int index) {
    effectActive[index] = true;
    effectTimer[index] = 0;
    effectX[index] = x;
    effectY[index] = y;
    effectFrame[index] = 0;
  }

  protected void setCommands(Command first, Command right) {
    if (first != null) {
      addCommand(first);
      firstCommand = first;
    }
    if (right != null) {
      addCommand(right);
      rightCommand = right;
    }
  }

  /**
   * Routes commands through keyPressed with codes -6 and -7, so a command and the matching key
   * code share one path.
   */
  public void handleCommand(Command command, Displayable displayable) {
    if (command == firstCommand) {
      keyPressed(KEY_SOFT_LEFT);
    } else if (command == rightCommand) {
      keyPressed(KEY_SOFT_RIGHT);
    }
  }

  /**
   * Overwrites the static label arrays in place with text ids 20..21, 22..27, 29 and 31. This
   * affects every user of these arrays.
   */
  public void loadLocalizedStrings() {
    for (int i = 0; i < 2; i++) {
      difficultyLabels[i] = TextTable.getText(TextTable.TEXT_EASY_MODE + i);
    }
    for (int i = 0; i < 6; i++) {
      levelLabels[i] = TextTable.getText(TextTable.TEXT_LEVEL_1 + i);
    }
    for (int i = 0; i < 1; i++) {
      soundOnLabels[i] = TextTable.getText(TextTable.TEXT_SOUND_ON + i);
    }
    for (int i = 0; i < 1; i++) {
      soundOffLabels[i] = TextTable.getText(TextTable.TEXT_SOUND_OFF + i);
    }
  }

  public GameCanvas(Midlet m) {
    midlet = m;
    // Any image that fails to load leaves this and all later fields in the block null.
    try {
      backImage = Image.createImage("/monternet.png");
      sloganImage = Image.createImage("/slogan.png");
      titleImage = Image.createImage("/bbox50.png");
      splashImage = Image.createImage("/com2us.png");
      barOverlayImage = Image.createImage("/weavereye.png");
      barFrameImage = Image.createImage("/weaversmilemask.png");
      barFillImage = Image.createImage("/weaverwatermask.png");
    } catch (Exception e) {
    }
    System.out.println("Free memory0: " + Runtime.getRuntime().freeMemory());
    // Six 176x48 off-screen images, each with its own Graphics kept for reuse.
    for (int i = 0; i < 6; i++) {
      bufferImages[i] = Image.createImage(176, 48);
      bufferGraphics[i] = bufferImages[i].getGraphics();
    }
    System.out.println("Free memory1: " + Runtime.getRuntime().freeMemory());
    initGame();
    System.out.println("Free memory2: " + Runtime.getRuntime().freeMemory());
    screenState = 2000;
    lastTotalMemory = Runtime.getRuntime().totalMemory();
  }

  /**
   * Reads until buf is full or the stream ends, as one read may return fewer bytes than asked
   * for. Bytes past the end of the stream stay as they were.
   */
  private static void readFully(InputStream in, byte[] buf) throws java.io.IOException {
    for (int n = 0, r; n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0; n += r) {
    }
  }

  public byte[] loadMapTile() {
    // stage must be 1..6. It picks both the file and the byte count, e.g. stage 2 reads 1199 bytes
    // from /MapTile2.dat. If the read fails, the array is still returned, filled with zeros.
    byte[] data = new byte[(new short[] {2230, 1199, 1221, 1001, 1430, 1430})[stage - 1]];
    inputStream = this.getClass().getResourceAsStream("/MapTile" + stage + ".dat");
    try {
      readFully(inputStream, data);
      inputStream.close();
      inputStream = null;
    } catch (Exception e) {
    }
    return data;
  }

  /**
   * The whole file is read into a buffer of cols bytes and then split into rows at the
   * separator byte. The separator is consumed, not stored. A row longer than levelData[i] throws,
   * and reading stops after rows rows or when the buffer is used up.
   */
  protected void loadLevelData(String filename, byte[][] levelData, short rows, short byteCount) {
    int idx = 0;
    inputStream = this.getClass().getResourceAsStream(filename);
    // Bytes past the end of the file stay zero and are parsed like data.
    byte[] tempData = new byte[byteCount];
    try {
      readFully(inputStream, tempData);
      inputStream.close();
      inputStream = null;
    } catch (Exception e) {
    }
    int dataLen = tempData.length;
    for (int i = 0; i < rows && idx < dataLen; i++) {
      int j = 0;
      while (idx < dataLen) {
        // row separator byte depends on the stage
        if ((stage > 3 && tempData[idx] == -101)
            || (stage < 4 && tempData[idx] == 57)) {
          idx++;
          break;
        }
        levelData[i][j] = tempData[idx++];
        j++;
      }
    }
  }

  /**
   * Combines two bytes high-first. The 0xFF masks stop sign extension, e.g. bytes 0x01, 0x2C give
   * 300, and 0xFF, 0xFF give -1 after the cast.
   */
  private short readShort(byte[] buf, int offset) {
    return (short)(
        ((buf[offset] & 0xFF) << 8)
        | (buf[offset + 1] & 0xFF));
  }

  /**
   * Reads exactly 140 + 146 + 187 = 473 big-endian shorts. The first 140 go to table[0], the next
   * 146 to table[1] and the last 187 to table[2], so each row must be at least that long. On any
   * exception the rest of the table keeps its old values and the stream is not closed.
   */
  protected void loadTable(String filename, short[][] table, short size) {
    byte[] buf = new byte[2];
    int c1 = 0, c2 = 0;
    try {
      inputStream = this.getClass().getResourceAsStream(filename);
      for (int i = 0; i < 140 + 146 + 187; i++) {
        readFully(inputStream, buf);
        short value = readShort(buf, 0);
        if (i < 140) {
          table[0][i] = value;
        } else if (i >= 140 && i < 140 + 146) {
          table[1][c1++] = value;
        } else {
          table[2][c2++] = value;
        }
      }
      inputStream.close();
      inputStream = null;
    } catch (Exception e) {
    }
  }

  /**
   * Fills at most one enemy per call. It takes the first inactive slot of the 24 and gives it the
   * type in frameTable[levelIndex][3]. Every case returns, so later free slots are not touched.
   * Stages above 3 use types 29..59 except 51, the others 0..28 and 51. An unknown type is still
   * written into the slot, but nothing is spawned.
   */
  public void spawnNextEnemy() {
    if (stage > 3) {
      for (loopIndex = 0; loopIndex < 24; loopIndex++) {
        if (!enemies[loopIndex].active) {
          enemies[loopIndex].type = frameTable[levelIndex][3];
          switch (enemies[loopIndex].type) {
            case 29:
              spawnEnemy(16, 8, 4, 10, 4, 4000);
              return;
            case 30:
              spawnEnemy(8, 10, 2, 8, 0, 4370);
              return;
            case 31:
              spawnEnemy(9, 11, 2, 9, 0, 4700);
              return;
            case 32:
            case 52:
            case 53:
              spawnEnemy(13, 13, 3, 6, 6, 4930);
              return;
            case 33:
            case 54:
              spawnEnemy(9, 11, 4, 6, 6, 4240);
              return;
            case 34:
              spawnEnemy(20, 18, 2, 300, 0, 40000);
              enemies[loopIndex].special = true;
              bossIndex = loopIndex;
              subBossActive = true;
              return;
            case 35:
              spawnEnemy(39, 15, 5, 420, 6, 85000);
              enemies[loopIndex].special = true;
              bossIndex = loopIndex;
              offsetIndex = 0;
              finalBossActive = true;
              enemies[loopIndex].state = 0;
              return;
            case 36:
              spawnEnemy(12, 14, 0, 12, 0, 5000);
              return;
            case 37:
            case 59:
              spawnEnemy(10, 21, 0, 20, 0, 5350);
              enemies[loopIndex].subPhase = 0;
              enemies[loopIndex].state = 0;
              return;
            case 38:
              spawnEnemy(11, 16, 3, 15, 0, 5700);
              enemies[loopIndex].state = 0;
              return;
            case 39:
              spawnEnemy(12, 17, 2, 15, 0, 5930);
              return;
            case 40:
              spawnEnemy(5, 12, 10, 5, 7, 5240);
              enemies[loopIndex].state = 0;
              enemies[loopIndex].subPhase = 0;
              return;
            case 41:
              spawnEnemy(35, 27, 2, 480, 0, 57000);
              enemies[loopIndex].special = true;
              bossIndex = loopIndex;
              subBossActive = true;
              if (!gameOver) {
                return;
              }
              // after game over this falls through to the type 42 setup
            case 42:
              spawnEnemy(39, 24, 4, 600, 10, 100000);
              enemies[loopIndex].special = true;
              bossIndex = loopIndex;
              enemies[loopIndex].state = 0;
              finalBossActive = true;
              enemies[loopIndex].forward = false;
              enemies[loopIndex].armed = false;
              return;
            case 43:
              spawnEnemy(23, 17, 1, 15, 5, 6000);
              return;
            case 44:
              spawnEnemy(17, 17, 2, 15, 5, 6350);
              enemies[loopIndex].state = 0;
              enemies[loopIndex].subPhase = 0;
              return;
            case 45:
              spawnEnemy(6, 6, 2, 13, 0, 6700);
              enemies[loopIndex].state = 0;
              return;
            case 46:
              spawnEnemy(10, 10, 4, 10, 6, 6390);
              enemies[loopIndex].state = 0;
              return;
            case 47:
              // Type 47 records its slot so that the next type 48 can pair with it. A 48 spawned
              // before any 47 pairs with whatever slot linkedEnemyIndex holds.
              spawnEnemy(11, 11, 2, 10, 3, 6240);
              linkedEnemyIndex = loopIndex;
              enemies[loopIndex].forward = true;
              return;
            case 48:
              spawnEnemy(11, 11, 2, 10, 3, 6240);
              // The pairing is set both ways, so each partner can find the other.
              enemies[loopIndex].link = linkedEnemyIndex;
              enemies[linkedEnemyIndex].link = loopIndex;
              enemies[loopIndex].forward = true;
              return;
            case 49:
              spawnEnemy(20, 20, 10, 350, 11, 67000);
              enemies[loopIndex].special = true;
              bossIndex = loopIndex;
              subBossActive = true;
              enemies[loopIndex].counter = 0;
              enemies[loopIndex].link = 0;
              enemies[loopIndex].subPhase = 0;
              if (!gameOver) {
                return;
              }
              // after game over this falls through to the type 50 setup
            case 50:
              spawnEnemy(18, 23, 2, 400, 12, 150000);
              enemies[loopIndex].special = true;
              enemies[loopIndex].state = 0;
              bossIndex = loopIndex;
              finalBossActive = true;
              return;
            case 55:
              spawnEnemy(17, 11, 2, 250, 12, 50000);
              enemies[loopIndex].special = true;
              enemies[loopIndex].state = 0;
              return;
            case 57:
              spawnEnemy(0, 0, 2, 10000, 0, 0);
              enemies[loopIndex].subPhase = 0;
              enemies[loopIndex].special = true;
              return;
            case 58:
              spawnEnemy(0, 0, 2, 10000, 0, 0);
              enemies[loopIndex].subPhase = 0;
              enemies[loopIndex].special = true;
              return;
            default:
              return;
          }
        }
      }
      return;
    }
    for (loopIndex = 0; loopIndex < 24; loopIndex++) {
      if (!enemies[loopIndex].active) {
        enemies[loopIndex].type = frameTable[levelIndex][3];
        switch (enemies[loopIndex].type) {
          case 0:
            spawnEnemy(6, 7, 1, 3, 0, 1500);
            return;
          case 1:
            spawnEnemy(8, 10, 1, 3, 0, 1850);
            return;
          case 2:
          case 7:
            spawnEnemy(8, 9, 1, 3, 0, 2200);
            return;
          case 3:
          case 8:
            spawnEnemy(12, 6, 5, 3, 2, 2430);
            return;
          case 4:
            spawnEnemy(10, 5, 6, 3, 3, 2740);
            return;
          case 5:
            spawnEnemy(16, 15, 2, 120, 0, 24000);
            enemies[loopIndex].special = true;
            subBossActive = true;
            bossIndex = loopIndex;
            return;
          case 6:
            spawnEnemy(15, 20, 3, 180, 5, 50000);
            enemies[loopIndex].special = true;
            finalBossActive = true;
            bossIndex = loopIndex;
            return;
          case 10:
            spawnEnemy(5, 17, 6, 3, 0, 2000);
            return;
          case 11:
            spawnEnemy(7, 27, 2, 5, 0, 2350);
            return;
          case 12:
            spawnEnemy(12, 27, 2, 7, 0, 2700);
            enemies[loopIndex].state = 0;
            return;
          case 13:
          case 14:
          case 25:
            spawnEnemy(11, 8, 5, 3, 4, 1930);
            return;
          case 15:
            spawnEnemy(7, 45, 2, 240, 0, 29000);
            enemies[loopIndex].special = true;
            bossIndex = loopIndex;
            subBossActive = true;
            // The second spawnEnemy writes to the same slot, replacing the stats just set with
            // type 16's values.
            if (gameOver) {
              spawnEnemy(7, 7, 2, 10000, 0, 5000);
              enemies[loopIndex].special = true;
              return;
            }
            return;
          case 16:
            spawnEnemy(7, 7, 2, 10000, 0, 5000);
            enemies[loopIndex].special = true;
            return;
          case 17:
            spawnEnemy(6, 6, 2, 10000, 0, 7000);
            enemies[loopIndex].special = true;
            return;
          case 18:
            spawnEnemy(8, 75, 2, 240, 0, 60000);
            enemies[loopIndex].special = true;
            bossIndex = loopIndex;
            finalBossActive = true;
            return;
          case 19:
            spawnEnemy(8, 8, 2, 10000, 0, 20000);
            enemies[loopIndex].special = true;
            enemies[loopIndex].link = 0;
            return;
          case 20:
            spawnEnemy(5, 5, 0, 4, 0, 3000);
            return;
          case 21:
            spawnEnemy(8, 9, 2, 8, 0, 3350);
            return;
          case 22:
            spawnEnemy(8, 9, 2, 10, 0, 3700);
            return;
          case 23:
          case 51:
            spawnEnemy(10, 5, 5, 4, 6, 3930);
            enemies[loopIndex].state = 0;
            return;
          case 24:
            spawnEnemy(8, 8, 5, 5, 6, 3240);
            enemies[loopIndex].state = 0;
            return;
          case 26:
            spawnEnemy(23, 31, 3, 300, 6, 34000);
            enemies[loopIndex].special = true;
            bossIndex = loopIndex;
            offsetIndex = 0;
            subBossActive = true;
            if (!gameOver) {
              return;
            }
            // after game over this falls through to the type 27 setup
          case 27:
            spawnEnemy(30, 30, 3, 720, 0, 75000);
            enemies[loopIndex].special = true;
            bossIndex = loopIndex;
            finalBossActive = true;
            return;
          case 28:
            spawnEnemy(6, 6, 0, 110, 0, 10000);
            enemies[loopIndex].special = true;
            return;
          default:
            return;
        }
      }
    }
  }

  /**
   * The 10..28 range is checked first, so 15, 18, 26 and 27 give 3 and the rest of that range
   * gives 2 regardless of the switch. Any unlisted type gives 0.
   */
  public int getUnitClass(int unitType) {
    if (unitType >= 10 && unitType <= 28) {
      if (unitType == 15 || unitType == 18 || unitType == 26 || unitType == 27) {
        return 3;
      } else {
        return 2;
      }
    }

    if (unitType == 0 || unitType == 51) {
      return 1;
    }

    switch (unitType) {
      case 5:
      case 6:
      case 41:
      case 42:
        return 2;

      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 36:
      case 37:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 52:
      case 53:
      case 54:
      case 57:
      case 58:
      case 59:
        return 1;

      case 34:
      case 35:
      case 49:
      case 50:
      case 55:
        return 3;

      case 38:
      case 39:
      case 40:
        return 0;
    }

    return 0;
  }

  /**
   * The default already returns false, so the explicit false cases change nothing.
   */
  public boolean isAirUnit(int unitType) {
    switch (unitType) {
      case 3:
      case 4:
      case 6:
      case 8:
      case 13:
      case 14:
      case 23:
      case 24:
      case 25:
      case 26:
      case 51:
      case 29:
      case 32:
      case 33:
      case 35:
      case 40:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
        return true;
      case 30:
      case 31:
      case 34:
      case 36:
      case 37:
      case 38:
      case 39:
      case 41:
      case 59:
        return false;
      default:
        return false;
    }
  }

  /**
   * The x position is shifted by 88. On stage 4, the listed levels are also placed 200 lower. The
   * reward is score / 100 with integer division, e.g. 4370 gives 43.
   */
  public void spawnEnemy(int width, int height, int speed, int hitPoints, int attackType, int score) {
    if (stage == 4 && (levelIndex == 59 || levelIndex == 60 || levelIndex == 61 || levelIndex == 64 || levelIndex == 65 || levelIndex == 66 || levelIndex == 118)) {
      enemies[loopIndex].setPosition(frameTable[levelIndex][0] + 88, frameTable[levelIndex][1] + 200);
    } else {
      enemies[loopIndex].setPosition(frameTable[levelIndex][0] + 88, frameTable[levelIndex][1]);
    }
    enemies[loopIndex].drop = frameTable[levelIndex][4];
    enemies[loopIndex].kind = levelIndex;
    enemies[loopIndex].halfWidth = width;
    enemies[loopIndex].halfHeight = height;
    enemies[loopIndex].speed = speed;
    enemies[loopIndex].attack = attackType;
    enemies[loopIndex].score = score / 100;

    // flags[2] == 0 uses base HP, anything else multiplies it by 3/2. Units of class 2 or 3 skip
    // the level check. For class 0 or 1, player level 2..3 adds another 3/2. Example: 15 HP with
    // flags[2] != 0 and level 3 gives 15 * 9 / 4 = 33. At player level 4 or more, hp is not
    // assigned, so the slot keeps its previous value.
    if (flags[2] == 0) {
      if (getUnitClass(enemies[loopIndex].type) > 1) {
        enemies[loopIndex].hp = hitPoints;
      } else if (player.kind < 2) {
        enemies[loopIndex].hp = hitPoints;
      } else if (player.kind < 4) {
        enemies[loopIndex].hp = hitPoints * 3 / 2;
      }
    } else {
      if (getUnitClass(enemies[loopIndex].type) > 1) {
        enemies[loopIndex].hp = hitPoints * 3 / 2;
      } else if (player.kind < 2) {
        enemies[loopIndex].hp = hitPoints * 3 / 2;
      } else if (player.kind < 4) {
        enemies[loopIndex].hp = hitPoints * 9 / 4;
      }
    }
  }

  /**
   * Moves the player 3 pixels along one axis per call, vertical before horizontal. Once both axes
   * are within 2 pixels of the target it stops.
   */
  public void movePlayerToward(int targetX, int targetY) {
    if (player.y >= (targetY + 3)) {
      player.y -= 3;
    } else if (player.y <= (targetY - 3)) {
      player.y += 3;
    } else if (player.x >= (targetX + 3)) {
      player.x -= 3;
    } else if (player.x <= (targetX - 3)) {
      player.x += 3;
    }
  }

  /**
   * Uses enemies[actorIndex], so actorIndex must be set first. True when the horizontal gap is at
   * most player.halfWidth + 40 and player.y lies strictly between the enemy's y - 15 and y + 110.
   */
  public boolean isPlayerInRange() {
    if (absDifference(enemies[actorIndex].x, player.x) > player.halfWidth + 40 || (enemies[actorIndex].y - 15) >= player.y
        || (enemies[actorIndex].y + 110) <= player.y) {
      return false;
    }
    return true;
  }

  /**
   * While the arrow is active, movement is blocked whenever invulnerableTimer % 8 is 0 or 1, i.e. 2 ticks
   * out of every 8.
   */
  public boolean isPlayerVisible() {
    if (player.dead && player.dyingTimer > 13) {
      return false;
    }
    if (!invulnerable) {
      return true;
    }

    if (invulnerableTimer % 8 < 2) {
      return false;
    }
    return true;
  }

  public int absDifference(int a, int b) {
    return a >= b ? a - b : b - a;
  }

  protected void showNotify() {
    if (!visible) {
      screenState = stateBeforePause;
      switch (screenState) {
        case 3: {
          if (!pauseMenuOpen && !dialogSlidingIn && !pendingClose && !chapterDialogOpen) {
            pauseMenuOpen = true;
            // The slide distance is six text lines plus 46, e.g. a 12-pixel font gives 13 * 6 + 46
            // = 124.
            startSlide((smallFont.getHeight() + 1) * 6 + 46);
            if (gameOver) {
              cursor = 1;
            } else {
              cursor = 0;
            }
          }
          break;
        }
        default: {
          break;
        }
      }
    }
    visible = true;
  }

  /**
   * hiddenByHide is set only for states 0..2 and 2000, and playSound stays silent while it is
   * true.
   */
  protected void hideNotify() {
    if (screenState <= 2 || screenState == 2000) {
      hiddenByHide = true;
    }
    stopSound();
    try {
      pauseGame();
    } catch (Exception e) {
    }
  }

  protected void startGameLoop() {
    if (!visible) {
      screenState = stateBeforePause;
      switch (screenState) {
        case 3: {
          if (!pauseMenuOpen && !dialogSlidingIn && !pendingClose && !chapterDialogOpen) {
            pauseMenuOpen = true;
            startSlide((smallFont.getHeight() + 1) * 6 + 46);
            if (gameOver) {
              cursor = 1;
            } else {
              cursor = 0;
            }
          }
          break;
        }
        case 6:
        case 8: {
          break;
        }
        default: {
          break;
        }
      }
    }
    // Starts the loop thread only once; later calls just restore the state.
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
    visible = true;
  }

  /**
   * Clears every held-key flag so no key stays pressed after resume. It saves screenState in
   * stateBeforePause before switching to state 9, which showNotify and startGameLoop restore.
   */
  protected void pauseGame() {
    if (visible) {
      visible = false;
      keyUpHeld = false;
      keyLeftHeld = false;
      fireHeld = false;
      releaseFlag = true;
      holdTicks = 0;
      keyRightHeld = false;
      keyDownHeld = false;
      stateBeforePause = screenState;
      screenState = 9;
    }
  }

    // each entry in the pack is a 5-byte ASCII length followed by that many bytes of image data
    protected void loadImages(String path,Image[]images,int beginPos,int numberOfImg){
        byte[] lengthBuffer=new byte[5];
        try {
            InputStream inputstream=this.getClass().getResourceAsStream(path);
            int remaining=numberOfImg;
            int index=beginPos;
            for (; 0<remaining; remaining--) {
                readFully(inputstream, lengthBuffer);
                // The header is read as decimal text, so the bytes "00123" give a 123-byte image.
                int numOfBytes=Integer.parseInt(new String(lengthBuffer));
                byte[]imgBuffer=new byte[numOfBytes];
                readFully(inputstream, imgBuffer);
                images[index]=Image.createImage(imgBuffer,0,numOfBytes);
                
                // On this screen progress is the share of the batch already done. The third image
                // of twelve (offset 2) gives 16, and this branch never reports 100 itself.
                if(screenState==0x89){
                    progress=((index-beginPos)*100)/numberOfImg;
                    repaint();
                    serviceRepaints();
                }else if(screenState<2)//startup loading
                {

                    loadCount++;
                    loadProgress++;
                    // Startup progress is measured against 141 images in total, so 70 loaded gives
                    // 49. The value is clamped so it cannot pass 100.
                    loadPercent=(loadCount*100)/141;
                    if(loadPercent>99){
                        loadPercent=100;
                    }
                    repaint();
                    serviceRepaints();
                }
                index++;
            }
            inputstream.close();
            
        } catch (Exception ex) {
        }
    }

    public void loadPart(int part) {
        // The whole swappable range 89-218 is cleared first, so only one part's images stay
        // referenced. Values other than 1-5 only clear it.
        for (int i=spriteBase; i<spriteBase+spriteSlots; i++) {
            sprites[i]=null;
        }
        System.gc();
        try {
            if (part==1) {
                loadImages("/part1.dat",sprites,part1Base,16);
            }else if (part==2)
            {
                loadImages("/part2.dat",sprites,part2Base,32);
            }else if (part==3) {
                loadImages("/part4.dat",sprites,part4Base,29);
                
            }else if (part==4) {
                loadImages("/part5.dat",sprites,part5Base,12);
                
            }else if (part==5) {
                loadImages("/part6.dat",sprites,part6Base,41);
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    public void loadUi(){
        // These paths have no leading slash, so Class.getResourceAsStream resolves them next to
        // this class, which has no package: the jar root.
        loadImages("ttl.dat",bannerImages,0,bannerImages.length);
        loadImages("etc.dat",uiImages,0,uiImages.length);
        loadImages("face.dat",faceImages,0,faceImages.length);
    }

    public void loadGameAssets() {
        try {
            loopIndex=0;
            System.gc();
            sleep(50);
	    loadTable("/TIME_SHOW.dat",this.timeShow,(short)0x3b2);
	    System.out.println("load UI image...");
	    System.out.println("Free memory3: "+Runtime.getRuntime().freeMemory());
	    loadUi();
            System.out.println("load UI image OK");
            // Switching to state 1 before the large batches keeps loadImages on its
            // startup-progress branch.
            screenState=1;
            repaint();
            loadImages("/shadow.dat",extraSprites,0,0x1b);
            loadImages("/part00.dat",sprites,part00Base,0x2f);
            int midi=0;
            // One failing MIDI ends the loop, and every player after it stays null.
            try {
                for(;midi<5;midi+=1){
                    InputStream input=this.getClass().getResourceAsStream("/"+midi+".mid");
                    musicPlayers[midi]=Manager.createPlayer(input,"audio/midi");
                    musicPlayers[midi].realize();
                    musicPlayers[midi].prefetch();
                }
            } catch (Exception e) {
            }
            System.gc();
            loadImages("/part01.dat",sprites,part01Base,42);
    	} catch (Exception ex) {
    	}
    }

	
	public void run() {
		while (true) {
                    // drawn survives only while the results screen (state 4) is showing.
                    if (screenState!=4) {
                            drawn=false;
                    }
                    if (menuActive||(pauseMenuOpen&&!chapterDialogOpen)) {
                    	if(dialogSlidingIn){
                                // panelX moves in steps of 16 from -176 to 0, so the slide takes
                                // 11 passes.
                                if(panelX!=0){panelX+=0x10;}
                                // This loop runs resizeDelta to zero right away in steps of 4,
                                // repainting each step, and only then lets the slide continue.
                                while(resizeDelta!=0){
                                    if (resizeDelta>0) {
                                        resizeDelta-=4;
                                        if(resizeDelta<0){
                                            resizeDelta=0;
                                            slideAdjust=0;
                                        }else{
                                            slideAdjust+=2;
                                        }
                                    }else{
                                        resizeDelta+=4;
                                        if(resizeDelta>0){
                                            resizeDelta=0;
                                            slideAdjust=0;
                                        }else{
                                            slideAdjust-=2;
                                        }
                                    }
                                    repaint();
                                    serviceRepaints();
                                }
                                if (panelX==0&&resizeDelta==0) {
                                        dialogSlidingIn=false;
                                }
                            }
                            // Closing slides back to -176. Only then does it clear the dialog
                            // flags and, for a pending start or return, switch to state 3, where
                            // the block after the switch does the reset.
                            if (pendingClose&&(!dialogSlidingIn)&&!chapterDialogOpen) {
                                if (panelX!=-0xb0) {
                                    panelX-=0x10;
                                }else{
                                    pendingClose=false;
                    		System.out.println("unfold complete 1");
                                    if(loadGamePending||newGamePending){
                                        screenState = 3;
                                    }
                                    if (difficultyChosen) {
                                        difficultyChosen=false;
                                    }
                                    if (levelPicked) {
                                        levelPicked=false;
                                    }
                                    selectMode = false;
                                    levelListOpen=false;
                                    pauseMenuOpen=false;
                                }
                            }
                        }
			switch (screenState) {
		    case 0:
			repaint();
                        loadLocalizedStrings();
                        loadGameAssets();
			loadSlot(1);
                        advanceStage();
			splashImage=titleImage=backImage=sloganImage=barOverlayImage=barFrameImage=barFillImage=null;
			System.gc();
                        updateSoftKeyLabels();
                        screenState = 2;
                        continue;
		    case 1:
			repaint();
			sleep(50);
			System.gc();
			screenState = 2;
			updateSoftKeyLabels();
			continue;
		    case 2://main menu
                            if(escPressed||menuKeyPressed){
                                // stripeShift needs 11 passes of 16 to reach 176. After that,
                                // stripeWidth waits three more 100 ms passes before the menu opens
                                // and the stripe state resets.
                                if(stripeShift>=0xb0){
                                    stripeWidth++;
                                    sleep(100);
                                    if (stripeWidth>2) {
                                        if (escPressed) {
                                            escPressed=false;
                                            openSubMenu();
                                            menuActive=true;
                                            cursor=1;
                                        }else if (menuKeyPressed) {
                                            menuKeyPressed=false;
                                            startSlide(0x2e+(smallFont.getHeight()+1)*6);
                                            menuActive=true;
                                            mainMenuOpen=true;
                                            cursor=0;
                                        }
                                        stripeShift=0;
                                        stripeWidth=0;
                                        stripeOffset=0;
                                    }
                                }
                                if(stripeShift<0xb0){
                                    stripeShift+=0x10;
                                    stripeOffset++;
                                }

                            }
                            if(newGameChosen){
                                newGameChosen=false;
                                pendingClose=true;
                                System.out.println("unfold 0");
                                newGamePending=true;
                                // continue skips the player reposition and sound for this pass, so
                                // the slide-out starts at once.
                                continue;
    			    }
                            if (startGame) {
				startGame = false;
    				loadGamePending = true;
    				pendingClose=true;
    				System.out.println("unfold 1");
    				sleep(100);
    				continue;
    			    }
                            if (resetRequested) {
                                resetGame();
                                advanceStage();
                                repaint();
    				cursor = 1;
    				pauseMenuOpen=false;
                                stageTick = 2; 
				menuActive = false;
                                mainMenuOpen=false;
                                resetRequested=false;
    			    }
			    // player is dereferenced on every menu pass, so it must already exist when state 2
			    // first runs.
			    player.y = 0x12c;
			    
			    if (menuActive) {
					stopSound();
					hiddenByHide = false;
					break;
				}
			    playSound(0);
			    break;
		    case 3://game running
			break;
			case 4:
			clearMusicOn=false;gameOverMusicOn=false;
			if (pauseMenuOpen) {
				stopSound();
			}else{
				playSound(3);
			}
			// stageTick is set to -1 on the way into this state, so the score is tallied once, on
			// the second pass, when the increment below has made it 0.
			if (stageTick==0) {
			    // enemiesSpawned counts spawned enemies and must be non-zero here. Elapsed 30 over 40
			    // spawns gives 75, chapter 2 then adds 15000, and hp 4 adds 5*400 = 2000.
			    killPercent = enemiesKilled*100/enemiesSpawned;
			    killBonus = (100*killPercent)*(chapterId);
			    lifeBonus = ((player.hp)+1) * (200*(chapterId));
			    baseScore=player.score;
			    player.score =(baseScore+killBonus+lifeBonus);
			    targetIndex=-1;
			    // The total is capped at 9999999.
			    if(player.score>0x98967f){
				player.score=0x98967f;
			    }
			    
			    counter = 7;
			    if(chapterId!=5){
    				// Save slots mirror loadSlot: chapterId+2 normally, five higher when flags[2]
    				// is set. The last chapter writes slot 1.
    				if(flags[2]==0){
    				   saveRecord((chapterId+1)+1);
    				}else{
   				   saveRecord((chapterId+1)+5+1);
    				}
			    }else {
				gameCleared=true;
				insertScore();
				saveRecord(1);
			    }
			    drawn=true;
			}
			if (pauseMenuOpen) {
				repaint();
				sleep(100);
				continue;
			}
			// Once the tally has advanced past 10 steps the left soft key leaves
			// the screen. Earlier, it jumps the tally to 11 and rewrites lastKey to 100, so a
			// second press is needed.
			if (lastKey==KEY_SOFT_LEFT&&tallyStep>10) {
            	tallyStep = 11;
            	keyPending = false;
            	if(gameCleared){
            		screenState=81;
                    // Lines are wrapped to ten wide characters.
                    endingLines= wrapText(endingText,
                            textWidth*10);
            		continue;
            	}
            	stopSound();
            	stageTick  = -1;
            	advanceStage();
				menuActive = false;
				mainMenuOpen = false;
				player.y=0xac;
				screenState = 3;
				resumeReached =0;
				chapterDialogOpen = true;
				System.out.println("initdialog===============3");
            }else	if (lastKey==KEY_SOFT_LEFT) {
            	tallyStep = 0x0b;
            	lastKey=0x64;
            }
			// counter starts at 7 so the first pass steps at once. After that, tallyStep steps on
			// every third pass.
			if (counter>2) {
				tallyStep++;
				keyPending=false;
				counter=0;	
			}
			counter++;
			stageTick++;
			repaint();
			sleep(100);
		    continue;
            case 6:
            case 7:
            case 8:
            case 71:
            	repaint();
            	sleep(100);
                continue;
            case 9:
                sleep(150);
                continue;
				case 31:
                                repaint();
                                sleep(100);
                                continue;
            case 81:
                repaint();
            	sleep(100);
                continue;
            case 2000:
            	repaint();
            	sleep(10);
            	// About 272 passes of 10 ms each before loading starts.
            	if((introOffset++)>270){
                    screenState=0;
            	}
                continue;
            default:
                continue;
			}
			// Only states 2 and 3 reach this point. Every other case continues.
			if (pauseMenuOpen&&!pendingClose){
				stopSound();
			}
			if (!pauseMenuOpen) {
			if (loadGamePending) {
                            resetGame();
                            if (flags[2]==0) {
                                loadSlot(menuFocus+1);
                            }else{
                                loadSlot(menuFocus+1+5);
                            }
                            // menuFocus 1-3 gives stage 0-2. From chapter 3 on, stage is
                            // chapterId+1, so stage 3 is never picked here.
                            chapterId=menuFocus-1;
                            if(chapterId<3){
                            	stage=chapterId;
                            }else{
                            	stage=chapterId+1;
                            }
				advanceStage();
				player.y = 0xac;
                                loadGamePending=false;
                            }
                            if (newGamePending) {
                                resetGame();
                                advanceStage();
                                pauseMenuOpen=false;
		    player.y = 0xac;
		    resumeReached =0;
		    newGamePending=false;
                            }
			if(releaseFlag){
			    releaseFlag=false;
			    if(comboReady&&!(player.dead)){
				    beamActive = true;
				    beamX = player.x;
				    beamY = player.y;
				    beamTimer=0;
    				comboCount=0;
			    }
			    comboReady=false;
			}
			
			if (stage==1&&stageTick==0&&screenState!=2) {
			    if (!busy) {
				resumeReached = 0;
			    }
				stageTick++;
				busy=false;
			    } 
			    // These ticks are matched exactly, and the extra increment moves the tick by two
			    // this pass. A tick passed over by a loop-back never fires.
			    if ((stage==1&&stageTick==1629)||(stage==2&&stageTick==1630)) {
				resumeReached=1;
				turnCount=0;
				stageTick++;
		    }
		    if ((stage==3&&stageTick==1915)||(stage==4&&stageTick==1615)) {
				resumeReached=1;
				turnCount=0;
				stageTick++;
				}
		    if ((stage==5&&stageTick==2095)||(stage==6&&stageTick==2128)) {
				resumeReached=1;
				turnCount=0;
				stageTick++;
			} if (!chapterDialogOpen) {
				// Every 48 scroll steps draws a roller frame. Stage 2 at offset 96 draws frame
				// 2+15+6 = 23.
				if (scrollOffset%0x30==0&&scrollOffset!=0) {
			            scrollY = 0;
			            renderBufferRow((stage+0x0f)+((scrollOffset/0x30)*3));
                            }
			     // A dead player gets the continue dialog at the checkpoint tick. A living one is
			     // held (checkpointHold) and walked to (88,172) below.
			     if ((stage==1&&stageTick==1530)||(stage==2&&stageTick==1485)) {
                    	 if (!player.active) {
                         pauseMenuOpen=true;
                         startSlide(0x2e+(smallFont.getHeight()+1)*6);
                         cursor=1;
                     } else {
                        checkpointHold=true;
                        comboReady=false;
                        comboCount=0;
                        bossMusicOn=true;
                        playSound(2);
                     }
                 } else if ((stage==3&&stageTick==1776)||(stage==4&&stageTick==1510)) {
                     if (!player.active) {
                    	 pauseMenuOpen=true;
                         startSlide(0x2e+(smallFont.getHeight()+1)*6);
                         cursor=1;
                     } else {
                        checkpointHold=true;
                        comboReady=false;
                        comboCount=0;
                        bossMusicOn=true;
                        playSound(2);
                     }
		 } else if ((stage==5&&stageTick==2000)||(stage==6&&stageTick==2007)) {
                     if (!player.active) {
                    	 pauseMenuOpen=true;
                         startSlide(0x2e+(smallFont.getHeight()+1)*6);
                         cursor=1;
                     } else {
                        checkpointHold=true;
                        comboReady=false;
                        comboCount=0;
                        bossMusicOn=true;
                        playSound(2);
                     }
			}
			if (checkpointHold) {
				moving   = false;
				holdTicks = 0;
				movePlayerToward(0x58, 0xac);
			} else if (victory) {
				moving   = true;
				holdTicks = 0;
				// The victory rise moves 10 pixels up per pass.
				player.y -= 0x0a;
			} else {
				updateInput();
				spawnBulletVolley();
			}
			moveBullets();
			animateEnemies();
				// spawn every enemy whose tick in the stage table has been reached
				if (!autoPlay) {
				if (stage<4) {
					// The while loop lets several enemies share one tick. Stages 1-3 read
					// stageTimings row stage-1, and stages 4-6 read timeShow rows 0-2. A row must
					// differ from stageTick after its last spawn, or levelIndex keeps climbing.
					while (stageTimings[stage-1][levelIndex]==stageTick) {
					enemiesSpawned++;
					spawnNextEnemy();
					levelIndex++;
					}
				}else {
					while (timeShow[(stage-3)-1][levelIndex]==stageTick) {
					enemiesSpawned++;
					spawnNextEnemy();
					levelIndex++;
					}
				}	  
			    }
				updateEnemyBullets();
				updateEffects();
				if(beamActive){
					applyBeamDamage();
				}
				if (pillarActive) {
				    checkPillarHits();
				    pillarHeight++;
				    // The pillar grows for 51 passes, then the player's position is frozen for the column
				    // phase of 25 passes that ends in delayNextVolley.
				    if (pillarHeight>50) {
					playerX = player.x;
					playerY = player.y;
					pillarActive=false;
					columnActive = true;
					pillarHeight=0;
				    }
				}
				if(columnActive){
			    checkColumnHits();
			    pillarHeight++;
			    if (pillarHeight>24) {
					columnActive=false;
					actionStarted=false;
		            actionTimer=0;
		            pillarHeight=0;
		            delayNextVolley();
				    }
				}
			  if(fallAttackActive){
			    checkFallHits();
			  }
			collidePlayerBullets();
			scrolled = false;
			updateTimers();
			resolveCollisions();
			updateDeadEnemies();
				collectPickups();
                if (powerOneOn) {
		    updateOrbit(0);
                    updateOrbit(2);
                    updateOrbit(3);
                }
				if (powerTwoOn) {
					updateOrbit(1);
		    updateOrbit(4);
		    updateOrbit(5);
		}
				if (chapterId==1) {
					updateClouds();
		}
				stageTick++;
				if (powerOneOn) {
					if (!beamActive) {
					    // Orbits turn 30 degrees per pass. With fireReady set, orbit 0 parks at
					    // 90. Without it, while the second set is on, orbit 0 waits at 90 until
					    // orbit 1 reaches 270, which leaves the two sets 180 degrees apart.
					    if ((!fireReady||fireReady&&angles[0]!=0x5a)&&(fireReady||angles[0]!=0x5a||!powerTwoOn||angles[1]>=0x10e)) {
						angles[0]+=0x1e;
						angles[2]+=0x1e;
						angles[3]+=0x1e;
					    }
                } else if (beamActive&&beamTimer>=0xc&&(angles[0]!=0x5a||!powerTwoOn||angles[1]>=0x10e)) {
					angles[0]+=0x1e;
					angles[2]+=0x1e;
					angles[3]+=0x1e;
                }
                // Steps of 30 from 0 land exactly on 360, so resetting to 0 matches the modulo
                // used for the other angles.
                if (angles[0]>=0x168) {
                    angles[0] = 0;
                }
                if (angles[2]>=0x168) {
                    angles[2]%=0x168;
                }
                if (angles[3]>=0x168) {
                    angles[3]%=0x168;
                }
	    }
				if (powerTwoOn) {
					if (!beamActive) {
					if (!fireReady||fireReady&&angles[1]!=0x5a) {
					    angles[1]+=0x1e;
					    angles[4]+=0x1e;
					    angles[5]+=0x1e;	
					}
		    }else if (beamActive&&beamTimer>=0xc) {
					angles[1]+=0x1e;
		    angles[4]+=0x1e;
					angles[5]+=0x1e;	
		    }
		    if (angles[1]>=0x168) {
				    angles[1] = 0;
                }
		    if (angles[4]>=0x168) {
				    angles[4]%=0x168;
                }
		    if (angles[5]>=0x168) {
				    angles[5]%=0x168;
                }
		}
				if (moving) {
					animFrame++;
		}
				idleTicks++;
				cursorTimer++;
				cmdTimer++;
				if (resumeReached==1) {
					checkpointHold = false;
		    }
			} else if (chapterDialogOpen) {
			   	   if (dialogSlidingIn) {
     if (panelX!=0) {
         panelX+=0x10;
     }
     if (panelX==0) {
         dialogSlidingIn=false;
     }
 }
 // Closing the chapter dialog starts play, re-times the next volley and plays track 1.
 if (pendingClose&&(!dialogSlidingIn)) {
     if (panelX!=-0xb0) {
         panelX-=0x10;
     }else{
     pendingClose=false;
     System.out.println("unfold complete 0");
chapterDialogOpen = false;
     levelListOpen = false;
delayNextVolley();

     playSound(1);

 }
}
			}
			repaint();
			// Play runs at 80 ms per pass and other screens at 100.
			sleep(80);
			continue;
			}
			repaint();
			sleep(100);
		}
	}

	/**
	 * An interrupt only shortens the wait; the loop carries on.
	 */
	public void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

    public void setKeyIndices(int leftIndex, int rightIndex) {
        leftKeyIndex = leftIndex;
        rightKeyIndex = rightIndex;
    }

 
	private void checkHazards() {
		// While neither shieldOn nor invulnerable is set, each pass tests one segment of the boss
		// chosen by spriteCount.
		if (!shieldOn && !invulnerable) {
			hazardSlot = spriteCount;
			// Past 18 the slot cycles through 16, 17 and 18: 19 gives 16, 20 gives 17, 21 gives
			// 18.
			if (hazardSlot>18&&hazardSlot%3==0) {
		    hazardSlot = 0x12;
		    }
		    if (hazardSlot>18&&hazardSlot%3==1) {
				hazardSlot = 0x10;
		}
		    if (hazardSlot>18&&hazardSlot%3==2) {
				hazardSlot = 0x11;
		    }
		    // Cases fall through from the widest box (±12) to the narrowest (±6). Slots 0-3 only
		    // get the ±6 test, and negative slots return without any test.
		    switch (hazardSlot) {
		    case 0:
		    case 1:
		    case 2:
		    case 3:
		    	break;
		    case 14:
		    case 15:
		    case 16:
		    case 17:
		    case 18:
			// A segment's vertical centre is boss y+15+slot*6, so slot 16 sits 111 below. A hit
			// takes 4 hp and returns, so there is at most one hit per pass.
			if (absDifference(player.x, enemies[bossIndex].x)<=player.halfWidth+12&&absDifference(player.y, enemies[bossIndex].y+15+hazardSlot*6)<=player.halfHeight+12) {
			    player.hp -= 4;
			    handlePlayerHit();
			    return;
			}
		    case 9:
		    case 10:
		    case 11:
		    case 12:
		    case 13:
			if (absDifference(player.x, enemies[bossIndex].x)<=player.halfWidth+10&&absDifference(player.y, enemies[bossIndex].y+15+hazardSlot*6)<=player.halfHeight+11) {
			    player.hp -= 4;
			    handlePlayerHit();
			    return;
			}
		    case 4:
		    case 5:
		    case 6:
		    case 7:
		    case 8:
			if (absDifference(player.x, enemies[bossIndex].x)<=player.halfWidth+8&&absDifference(player.y, enemies[bossIndex].y+15+hazardSlot*6)<=player.halfHeight+8) {
			    player.hp -= 4;
			    handlePlayerHit();
			    return;
			}
			break;
		    default:
		    	return;
		}
	    if (absDifference(player.x, enemies[bossIndex].x)<=player.halfWidth+6&&absDifference(player.y, enemies[bossIndex].y+15+hazardSlot*6)<=player.halfHeight+6) {
			player.hp -= 4;
			handlePlayerHit();
		}
	}
}

    private void updateTimers() {
	if (subBossActive) {
		if (stage==1&&attacking) {
		// The mid-boss hazard lasts 41 passes; spriteCount runs 0-40 and then resets.
		checkHazards();
    			spriteCount++;
			if (spriteCount>40) {
			    attacking = false;
			    spriteCount = 0;
			}
		}
	    
		int index=stage-1;
	    // Stage 1 past tick 934 returns to tick 671 with spawn index 61, so ticks and spawns stay
	    // in step.
	    if (stageTick>midBossLoopEndTicks[index]) {
		stageTick = midBossLoopStartTicks[index];
		levelIndex = midBossLoopStartIndex[index];
	    }
	} else if (finalBossActive) {
	    int index=stage-1;
	    // After finalBossActive the longer fail tables set the loop-back points instead.
	    if (stageTick>(finalBossLoopEndTicks[index])) {
		stageTick = finalBossLoopStartTicks[index];
		levelIndex = finalBossLoopStartIndex[index];
	    }
	} else if (!autoPlay) {
	    scrollOffset++;
	    scrollY++;
	    scrolled = true;
	}else{
		// In autoPlay, autoPlayTicks counts passes. After 140 the player rises, and after 225 the results
		// screen opens with stageTick at -1.
		autoPlayTicks++;
		if(autoPlayTicks>140)victory=true;
		if(autoPlayTicks>0xe1){
			victory=false;
			stageTick=-1;
			tallyStep=0;
			screenState=4;
			clearMusicOn=false;gameOverMusicOn=false;
			if (chapterId==5) {
				gameCleared=true;
	    }	    
    }
}
    }

	private void updateInput() {
		// Handle movement and firing input while the player is active and alive
		if ((player.active != false) && (player.dead != true)) {
			moving = false;       // Reset movement flag; will be set true if any direction is pressed

			// Menu/selection control for weapon queue cycling.
			// Only cycle when cycleEnabled is true, there is at least one queued item,
			// the cursor delay timer has elapsed, and the next slot contains an item.
			if ((cycleEnabled != false) &&
					(inventoryCount != 0) &&
					(cursorTimer > 4) &&
					(inventory[((queueIndex + 1) % inventoryCount)] != 0)) {
				// Move cursor to next slot with wrap-around
				queueIndex = ((queueIndex + 1) % inventoryCount);
				// Reset cursor delay timer after a successful cycle
				cursorTimer = 0;
			}

			// If the action button was pressed, use the queued command
			if (actionPressed != false) {
				useQueuedCommand();
			}

			// Hold-to-move handling with world bounds checks on each axis
			if (keyUpHeld != false) {
				// Move up if not already too close to top bound
				moving = true;
				// The bound is checked before the 6-pixel step, so y can overshoot it by up to 5:
				// from 29, one step gives 23. The same holds for the other limits, which allow
				// down to 185, right to 165 and left to 11.
				if (player.y > 28) {
					player.y -= 6;
				}
			}
			if (keyDownHeld != false) {
				// Move down if not already too close to bottom bound
				moving = true;
				if (player.y < 180) {
					player.y += 6;
				}
			}
			if (keyRightHeld != false) {
				// Move right if not already too close to right wall
				moving = true;
				if (player.x < 160) {
					player.x += 6;
				}
			}
			if (keyLeftHeld != false) {
				// Move left if not already too close to left wall
				moving = true;
				if (player.x > 16) {
					player.x -= 6;
				}
			}

			// Held-fire logic for primary shots, including charged/super shots
			if ((fireHeld != false) && (player.kind != 0)) {
				// Special states override or delay firing/charging
				if ((beamActive != false) ||
						(pillarActive != false) ||
						(columnActive != false) ||
						(fallAttackActive != false)) {
					// Reset charge while certain states prevent firing/charging
					holdTicks = 0;
				}
				else {
					// First detection of hold: arm the fire action and start timing
					if (fireReady != true) {
						// fireReady stays set while fire is held, and the blocking states above
						// clear only holdTicks. Counting the arming tick as the first, holdTicks
						// reaches 17 on the 18th held tick, so the charge check first runs on the
						// 19th. That check sets comboReady in two cases: with powerOneOn, angles[0]
						// at 90 and no powerTwoOn, or with powerTwoOn and both angles[0] and
						// angles[1] at 90. Nothing here clears comboReady, and level 0 never
						// charges.
						holdTicks = 0;
						fireReady = true;
					}
					else if (holdTicks < 17) {
						// Continue increasing charge time up to a cap
						holdTicks += 1;
					}
					else {
						// Charge complete: determine if a charged attack is allowed based on power state
						if (((powerOneOn != false) && (angles[0] == 90) && (powerTwoOn != true)) ||
								((powerTwoOn != false) && (angles[1] == 90) && (angles[0] == 90))) {
							// Enable charged/super attack
							comboReady = true;
						}
					}
				}
			}
		}
	}

	// Position player's satellite/drone items along a circle using angle-based trigonometry lookups
	private void updateOrbit(int index) {
		// For the first quadrant (0-89 degrees)
		if ((angles[index] >= 0) && (angles[index] < 90)) {
			// The radius is 25 and each table entry is divided by 1000, so an entry of 1000 gives
			// the full 25 pixels and 707 gives 17. Every quadrant reads sineTable at angle % 90 and
			// at 90 minus that, so the table needs indices 0 to 90. Angles below 180 subtract from
			// y, and angles outside 0-359 leave the item where it was.
			items[index].x = (player.x + ((25 * sineTable[(90 - angles[index])]) / 1000));
			items[index].y = (player.y - ((25 * sineTable[angles[index]]) / 1000));
		}
		else {
			// For the second quadrant (90-179 degrees)
			if ((angles[index] >= 90) && (angles[index] < 180)) {
				items[index].x = (player.x - ((25 * sineTable[(angles[index] % 90)]) / 1000));
				items[index].y = (player.y - ((25 * sineTable[(90 - (angles[index] % 90))]) / 1000));
			}
			else {
				// For the third quadrant (180-269 degrees)
				if ((angles[index] >= 180) && (angles[index] < 270)) {
					items[index].x = (player.x - ((25 * sineTable[(90 - (angles[index] % 90))]) / 1000));
					items[index].y = (player.y + ((25 * sineTable[(angles[index] % 90)]) / 1000));
				}
				else {
					// For the fourth quadrant (270-359 degrees)
					if ((angles[index] >= 270) && (angles[index] < 360)) {
						items[index].x = (player.x + ((25 * sineTable[(angles[index] % 90)]) / 1000));
						items[index].y = (player.y + ((25 * sineTable[(90 - (angles[index] % 90))]) / 1000));
					}
				}
			}
		}
		return;
	}

	// Executes the currently selected queued weapon/command when the player presses the corresponding action
	private void useQueuedCommand() {
		// Only use a command if one exists and action cooldown has elapsed
		if ((inventoryCount != 0) && (cmdTimer > 4)) {
			// Item 3: starts the pillar if the player is not otherwise occupied
			if (inventory[queueIndex] == 3) {
				// A blocked command 3, 4 or 5 returns before the removal below. The command stays
				// queued, cmdTimer is not reset, and a later press can still use it. Any other
				// value skips all three branches and is simply removed.
				if ((beamActive == true) || (pillarActive == true) || (columnActive == true) || (fallAttackActive == true)) {
					return;
				}
				pillarHeight = 0;
				pillarActive = true;
				actionStarted = true;
				actionTimer = 0;
			}
			else {
				// Item 4: launches the fall attack if possible
				if (inventory[queueIndex] == 4) {
					if ((beamActive == true) || (pillarActive == true) || (columnActive == true) || (fallAttackActive == true)) {
						return;
					}
					fallRow = 0;
					fallAttackActive = true;
					actionStarted = true;
					actionTimer = 0;
				}
				else {
					// Item 5, the shield: start it unless it is already running
					if (inventory[queueIndex] == 5) {
						if (shieldOn != false) {
							return;
						}
						shieldOn = true;
						shieldTimer = 0;
					}
				}
			}

			// Remove the consumed command from the inventory and compact the list
			if (inventoryCount != (queueIndex + 1)) {
				// This shifts the list left over the used slot. The loop ends with removeIdx at
				// inventoryCount - 1, the old last slot, which is then cleared. Example: [3, 4, 5] with
				// queueIndex 0 becomes [4, 5, 0] with inventoryCount 2, and the cursor now sits on the 4.
				for (removeIdx = queueIndex; removeIdx < (inventoryCount - 1); removeIdx += 1) {
					inventory[removeIdx] = inventory[(removeIdx + 1)];
				}
				// Clear last slot after shifting
				inventory[removeIdx] = 0;
				inventoryCount -= 1;
			}
			else {
				// Simple case: last slot used - just clear and decrement
				inventory[queueIndex] = 0;
				inventoryCount -= 1;
			}

			// If cursor points past the end after removal, step back one
			if ((queueIndex == inventoryCount) &&
					(queueIndex != 0)) {
				// Only using the last command can leave queueIndex equal to inventoryCount. Stepping back
				// keeps the cursor on a filled slot, unless the list is now empty, in which case
				// it stays at 0.
				queueIndex -= 1;
			}
			// Reset cooldown for next action
			cmdTimer = 0;
		}
	}

	// Fires a volley of player bullets from one to several slots depending on player's current weapon level
	private void spawnBulletVolley() {
		// Do not shoot while the pillar grows, fire is held, early in the beam, during the fall attack,
		// while the player is dead, or too soon after the last volley
		if ((pillarActive != false) ||
				(fireHeld != false) ||
				((beamActive != false) && (beamTimer < 12)) ||
				(fallAttackActive != false) ||
				(player.dead != false) ||
				(idleTicks <= 2)) {
			return;
		}
		else {
			// Start scanning from the first bullet slot
			bulletSlots[0] = 0;
			// The outer scan looks for the first free slot among the 20 player bullets, and
			// nothing fires if all are busy. idleTicks is reset to 0 with each volley and must
			// exceed 2 before the next one.
			while (bulletSlots[0] < 20) {
				// Look for an inactive player bullet slot
				if (bullets[bulletSlots[0]].active != true) {
					// No firing in screen state 2
					if (screenState == 2) {
						return;
					}
					else {
						// First bullet (slot 0)
						slot = 0;
						idleTicks = 0;
						initPlayerBullet(4, 15, 3);

						slot = 1;
						// Level 0 fires only slot 0 and returns. Slot 1 is fired only from level 3
						// up, using the index right after slot 0.
						if (player.kind < 3) {
							if (player.kind == 0) {
								return;
							}
						}
						else {
							// Assign the next index and fire the second shot
							bulletSlots[1] = (bulletSlots[0] + 1);
							initPlayerBullet(4, 15, 3);
						}

						// Further bullets based on weapon strength (slot 2+)
						slot = 2;
						bulletSlots[ slot ] = (bulletSlots[1] + 1);
						// Extra shots come from the orbiting items. The cap stops after slot 2 at
						// level 1, giving one extra shot. It stops after slot 3 at level 2 and up,
						// giving two extra shots. At the cap, bulletSlots[slot + 1] has already
						// been written, so bulletSlots needs at least 5 entries.
						while (bulletSlots[ slot ] < 20) {
							// Find next inactive slot continuing from previous
							if (bullets[bulletSlots[ slot ]].active != true) {
								// Initialize this additional bullet
								initPlayerBullet(4, 15, 3);

								// Track the next index for the next shot
								bulletSlots[(slot + 1)] = (bulletSlots[ slot ] + 1);

								// Move to next bullet index
								slot += 1;
								// Cap number of simultaneous bullets depending on level
								if (((player.kind != 1) || (slot != 3)) &&
										((player.kind <= 1) || (slot != 4))) {
									// Not at cap: continue searching for empty slots
								}
								else {
									// Cap reached: stop spawning more bullets
									return;
								}
							}
							// Try the next slot
							bulletSlots[ slot ] += 1;
						}
					}
				}
				// Try next starting slot
				bulletSlots[0] += 1;
			}
		}
	}

	// Configures a single player bullet instance given its slot and role along with power parameters
	private void initPlayerBullet(int width, int height, int power) {
		// Copy current weapon level encoded in player state
		bullets[bulletSlots[ slot ]].kind = player.kind;
		// Store which bullet slot this is
		bullets[bulletSlots[ slot ]].index = slot;
		// Hitbox half-width and half-height for collision
		bullets[bulletSlots[ slot ]].halfWidth = width;
		bullets[bulletSlots[ slot ]].halfHeight = height;
		// Damage value this bullet inflicts on enemies
		bullets[bulletSlots[ slot ]].attack = power;
		// For the center slots (main shots)
		if (slot < 2) {
			if (slot == 0) {
				// First central bullet - slightly left of player's center at level < 3
				if (player.kind < 3) {
					// Below level 3 there is one centre shot at x - 5. From level 3 up, the centre
					// pair sits at x - 10 and x + 1, 11 apart. Centre shots rise 14 per tick.
					bullets[bulletSlots[ slot ]].setPosition((player.x - 5), (player.y - 30));
					bullets[bulletSlots[ slot ]].velX = 0;
					bullets[bulletSlots[ slot ]].velY = -14;
				}
				else {
					// At higher levels the first bullet starts further left
					bullets[bulletSlots[ slot ]].setPosition((player.x - 10), (player.y - 30));
					bullets[bulletSlots[ slot ]].velX = 0;
					bullets[bulletSlots[ slot ]].velY = -14;
				}
			}
			else {
				// Second central bullet - slightly right of player's center
				bullets[bulletSlots[ slot ]].setPosition((player.x + 1), (player.y - 30));
				bullets[bulletSlots[ slot ]].velX = 0;
				bullets[bulletSlots[ slot ]].velY = -14;
			}
		}
		else {
			// Additional shots from the orbiting items: use their position as origin
			bullets[bulletSlots[ slot ]].setPosition((items[(slot - 2)].x - 5), (items[(slot - 2)].y - 20));
			// Slot 2 fires from items[0] and slot 3 from items[1]. These shots rise 21 per tick,
			// faster than the centre ones.
			bullets[bulletSlots[ slot ]].velX = 0;
			bullets[bulletSlots[ slot ]].velY = -21;
		}
		return;
	}

	// Updates positions of active player bullets each frame, culling off-screen ones
	private void moveBullets() {
		// Loop over all bullet slots
		for (loopIndex = 0; loopIndex < 20; loopIndex += 1) {
			// Only process bullets that are active
			if (bullets[loopIndex].active != false) {
				// Deactivate bullets that leave the play area using hard coordinate bounds
				if ((bullets[loopIndex].y < 2) ||
						(bullets[loopIndex].x < 2) ||
						(bullets[loopIndex].x > 178)) {
					// The bounds are tested before moving, so a bullet stays active for one tick
					// past the edge. At y 10 with vy -14 it moves to -4 and is removed on the next
					// tick. No lower y limit is checked, since every shot set up in
					// initPlayerBullet moves upward.
					bullets[loopIndex].active = false;
				}
				else {
					// Apply linear motion based on current velocity
					bullets[loopIndex].x += bullets[loopIndex].velX;
					bullets[loopIndex].y += bullets[loopIndex].velY;
				}
			}
		}
		return;
	}

	// Advances animations for all active enemies and steps their movements
	private void animateEnemies() {
		// Loop over each enemy actor
		for (actorIndex = 0; actorIndex < 24; actorIndex += 1) {
			// Skip inactive or dead enemies
			if ((enemies[actorIndex].active != false) && (enemies[actorIndex].dead != true)) {
				// Advance frame index for animation loops (wrap at 16)
				enemies[actorIndex].animCounter =((enemies[actorIndex].animCounter + 1) % 16);
				// actorIndex is a field, so it still names this enemy while stepActor runs. The
				// frame cycles through 0 to 15.
				stepActor();
			}
		}
		return;
	}

	// Damages enemies and removes enemy bullets inside the vertical band around beamX
	private void applyBeamDamage() {
		// First: damage enemies that overlap the band
		for (enemyIdx = 0; enemyIdx < 24; enemyIdx += 1) {
			// Only active enemies can be damaged
			if ((enemies[enemyIdx].active != false) && (enemies[enemyIdx].dead != true)) {
				// Skip when the player is not active or the enemy is immune
				if ((player.active != true) || (isImmune() != false)) {
					continue;
				}
				// Damage dealt
				damage = 2;
				// Check the enemy's horizontal extent against the band
				if (((enemies[enemyIdx].x + enemies[enemyIdx].halfWidth) > (beamX - 24 + 1)) &&
						((enemies[enemyIdx].x - enemies[enemyIdx].halfWidth) < (beamX + 24 - 1))) {
					// The band is the open range beamX - 23 to beamX + 23, widened by the
					// enemy's half width. With beamX 100 and halfWidth 10, an enemy at x 68 to
					// 132 is hit. Each call takes 2 hp from every enemy inside the band.
					enemies[enemyIdx].hp -= damage;
					killEnemy();
				}
			}
		}
		// Then: enemy bullets (except level 6) inside the band
		for (enemyIdx = 0; enemyIdx < 40; enemyIdx += 1) {
			// Bullets use 24 instead of 23, and halfWidth widens only the left side of this test.
			// Level 6 bullets are never removed here. Level 4 bullets stay active with dead set,
			// while every other level is deactivated at once.
			if ((enemyBullets[enemyIdx].active != false) && (player.active != false) && (enemyBullets[enemyIdx].kind != 6) && ((enemyBullets[enemyIdx].x + enemyBullets[enemyIdx].halfWidth) > (beamX - 24)) && (enemyBullets[enemyIdx].x < (beamX + 24))) {
				// Level 4 bullets are marked dead, others are removed
				if (enemyBullets[enemyIdx].kind != 4) {
					enemyBullets[enemyIdx].active = false;
				}
				else {
					enemyBullets[enemyIdx].dead = true;
				}
			}
		}
		return;
	}

	// Damages enemies and removes enemy bullets that overlap the area above the player
	private void checkPillarHits() {
		// First: enemies in the area
		for (enemyIdx = 0; enemyIdx < 24; enemyIdx += 1) {
			// The area's centre is 8 + 4·pillarHeight above player.y, with half height 4·pillarHeight and half
			// width 14. With pillarHeight 0 it is the single row at player.y - 8. With pillarHeight 3 it spans
			// player.y - 32 to player.y - 8. Both cases are widened by the target's half sizes.
			if ((enemies[enemyIdx].active != false) && (enemies[enemyIdx].dead != true)) {
				if (player.active != true) {
					continue;
				}
				if (isImmune() != false) {
					continue;
				}
				// Check horizontal overlap first, then vertical overlap between the area and the enemy
				if ((absDifference(player.x, enemies[enemyIdx].x)) <= (14 + enemies[enemyIdx].halfWidth) && (absDifference(((player.y - 8) - (pillarHeight << 2)), enemies[enemyIdx].y)) <= ((pillarHeight << 2) + enemies[enemyIdx].halfHeight)) {
					damage = 2;
					enemies[enemyIdx].hp -= damage;
					killEnemy();
				}
			}
		}

		// Then: enemy bullets in the area
		for (enemyIdx = 0; enemyIdx < 40; enemyIdx += 1) {
			if ((enemyBullets[enemyIdx].active != false) && (player.active != false) && (absDifference(player.x, enemyBullets[enemyIdx].x)) <= (14 + enemyBullets[enemyIdx].halfWidth) && (absDifference(((player.y - 8) - (pillarHeight << 2)), enemyBullets[enemyIdx].y)) <= ((pillarHeight << 2) + enemyBullets[enemyIdx].halfHeight)) {
				if (enemyBullets[enemyIdx].kind != 4) {
					enemyBullets[enemyIdx].active = false;
				}
				else {
					enemyBullets[enemyIdx].dead = true;
				}
			}
		}
		return;
	}

	// Damages enemies and removes enemy bullets in the column above (playerX, playerY)
	private void checkColumnHits() {
		// First: enemies in the column
		for (enemyIdx = 0; enemyIdx < 24; enemyIdx += 1) {
			// This uses the playerX and playerY fields, not player.x and player.y. The column has
			// no upper end: any target with y below playerY + halfHeight - 8·pillarHeight is hit. For
			// example, playerY 150, pillarHeight 2 and halfHeight 10 give y < 144.
			if ((enemies[enemyIdx].active != false) && (enemies[enemyIdx].dead != true)) {
				if (player.active != true) {
					continue;
				}
				if (isImmune() != false) {
					continue;
				}
				// Check if enemy is within horizontal range and above the column's lower end
				if ((absDifference(playerX, enemies[enemyIdx].x)) <= (14 + enemies[enemyIdx].halfWidth) &&
						(enemies[enemyIdx].y < (playerY + enemies[enemyIdx].halfHeight - (8 * pillarHeight)))) {
					damage = 2;
					enemies[enemyIdx].hp -= damage;
					killEnemy();
				}
			}
		}

		// Then: enemy bullets in the column
		for (enemyIdx = 0; enemyIdx < 40; enemyIdx += 1) {
			if ((enemyBullets[enemyIdx].active != false) && (player.active != false) && (absDifference(playerX, enemyBullets[enemyIdx].x)) <= (14 + enemyBullets[enemyIdx].halfWidth) && (enemyBullets[enemyIdx].y < (playerY + enemyBullets[enemyIdx].halfHeight - (8 * pillarHeight)))) {
				if (enemyBullets[enemyIdx].kind != 4) {
					enemyBullets[enemyIdx].active = false;
				}
				else {
					enemyBullets[enemyIdx].dead = true;
				}
			}
		}
		return;
	}

	// Damages enemies and removes enemy bullets below a line that rises from the screen bottom as fallRow grows
	private void checkFallHits() {
		// First: enemies below the line
		for (enemyIdx = 0; enemyIdx < 24; enemyIdx += 1) {
			// With cellSize 15, 351 / cellSize is 23. The line sits at 216 - 15·(fallRow - 23), so
			// fallRow 24 puts it at 201 and fallRow 30 at 111. Nothing is hit while fallRow is 23
			// or less.
			if ((enemies[enemyIdx].active != false) && (enemies[enemyIdx].dead != true)) {
				if (player.active != true) {
					continue;
				}
				if (isImmune() != false) {
					continue;
				}
				// The line only starts rising once fallRow passes 351 / cellSize
				if ((fallRow > (351 / cellSize)) &&
						(enemies[enemyIdx].y > ((208 - ((fallRow - (351 / cellSize)) * cellSize)) + 8))) {
					damage = 2;
					enemies[enemyIdx].hp -= damage;
					killEnemy();
				}
			}
		}

		// Then: enemy bullets below the line
		for (enemyIdx = 0; enemyIdx < 40; enemyIdx += 1) {
			if ((enemyBullets[enemyIdx].active != false) && (player.active != false) && (fallRow > (351 / cellSize)) && (enemyBullets[enemyIdx].y > ((208 - ((fallRow - (351 / cellSize)) * cellSize)) + 8))) {
				if (enemyBullets[enemyIdx].kind != 4) {
					enemyBullets[enemyIdx].active = false;
				}
				else {
					enemyBullets[enemyIdx].dead = true;
				}
			}
		}
		return;
	}

	// Removes enemies that have finished dying and cleared their timers
	private void updateDeadEnemies() {
		// Check all enemy slots for active corpses with expired death timers
		for (enemyIdx = 0; enemyIdx < 24; enemyIdx += 1) {
			// A dead enemy keeps its slot until counter exceeds 12, and only then does reset free
			// it.
			if ((enemies[enemyIdx].active != false) &&
					(enemies[enemyIdx].dead != false) &&
					(enemies[enemyIdx].explodeFrame > 12)) {
				enemies[enemyIdx].reset();
			}
		}
		return;
	}

	// Removes player bullets that hit enemies, applying damage and showing the hit spark
	private void collidePlayerBullets() {
		// Iterate over all player bullets
		for (bulletIdx = 0; bulletIdx < 20; bulletIdx += 1) {
			if (bullets[bulletIdx].active != false) {
				// For each bullet, loop through enemies to detect overlap
				for (enemyIdx = 0; enemyIdx < 24; enemyIdx += 1) {
					if ((enemies[enemyIdx].active != false) && (enemies[enemyIdx].dead != true)) {
						if (player.active != true) {
							continue;
						}
						// An immune enemy is skipped before the overlap test. The bullet stays
						// active and can still hit a later enemy in the same scan.
						if (isImmune() != false) {
							continue;
						}
						// Simple AABB overlap test between bullet and enemy using their half dimensions
						if ((absDifference(bullets[bulletIdx].x, enemies[enemyIdx].x)) <= (bullets[bulletIdx].halfWidth + enemies[enemyIdx].halfWidth) &&
								(absDifference(bullets[bulletIdx].y, enemies[enemyIdx].y)) <= (bullets[bulletIdx].halfHeight + enemies[enemyIdx].halfHeight)) {
							// On hit, remove the bullet, apply damage, and handle enemy state changes
							bullets[bulletIdx].active = false;
							// One bullet damages at most one enemy per tick, because it is
							// deactivated and the break below ends the enemy scan.
							damage = bullets[bulletIdx].attack;
							enemies[enemyIdx].hp -= damage;
							killEnemy();
							// If the enemy is not dead, show the hit spark where the bullet struck
							if (enemies[enemyIdx].dead != true) {
								enemies[enemyIdx].overlayActive = true;
								enemies[enemyIdx].overlayTimer = 1;
								enemies[enemyIdx].overlayFrame = 0;
								// Spark offset from the enemy's centre toward the bullet
								enemies[enemyIdx].overlayOffsetX = (bullets[bulletIdx].x - enemies[enemyIdx].x);
								// Integer halving truncates toward zero, so a bullet 7 above the
								// enemy gives overlayOffsetY -3. The spark is set only when the enemy
								// survived killEnemy.
								enemies[enemyIdx].overlayOffsetY = ((bullets[bulletIdx].y - enemies[enemyIdx].y) / 2);
								if ((enemies[enemyIdx].type == 15) || (enemies[enemyIdx].type == 18)) {
									// Modes 15 and 18 take the full vertical offset
									enemies[enemyIdx].overlayOffsetY = (bullets[bulletIdx].y - enemies[enemyIdx].y);
								}
							}
							break;
						}
					}
				}
			}
		}
		return;
	}

	// Determines whether the currently targeted enemy is temporarily immune based on its type and state
	private boolean isImmune() {
		// Types that are always immune are checked first
		if (((enemies[enemyIdx].type != 16) && (enemies[enemyIdx].type != 17)) && (enemies[enemyIdx].type != 19)) {
			// Certain types become immune based on their state
			if (((enemies[enemyIdx].type != 35) || (enemies[enemyIdx].state <= 4)) && ((enemies[enemyIdx].type != 40) || (enemies[enemyIdx].state <= 2))) {
				// Taken together, types 16, 17, 19, 57 and 58 are always immune. Type 35 is immune
				// while state > 4, type 40 while state > 2, and type 50 while state < 2. Every
				// other type returns false.
				if (((enemies[enemyIdx].type != 50) || (enemies[enemyIdx].state >= 2)) && (enemies[enemyIdx].type != 57) && (enemies[enemyIdx].type != 58)) {
					return false;
				}
				else {
					return true;
				}
			}
			else {
				return true;
			}
		}
		else {
			return true;
		}
	}

	// Handles an enemy that took damage: death, score, drops, boss defeat transitions, and related game state changes
	private void killEnemy() {
		// This is called after every hp reduction, not only lethal ones, and acts only once hp is
		// 0 or below and the player is not dead. The damage field must still hold the amount just
		// subtracted, because type 46 adds it back. localIndex is a local, so the clearing loops
		// leave enemyIdx on the enemy being handled.
		int localIndex;

		// Later stages (stage > 3)
		if (stage > 3) {
			// Type 46 with a positive state ignores this damage
			if ((enemies[enemyIdx].type == 46) && (enemies[enemyIdx].state > 0)) {
				// This refund comes before the player and hp checks. A type 46 enemy with state
				// above 0 ends every hit with unchanged hp: hp 10 and damage 3 gives 7, then 10
				// again.
				enemies[enemyIdx].hp += damage;
			}
			else {
				// If player already dead, nothing more to do
				if (player.dead != true) {
					// If enemy health is zero or below, handle death flow
					if (enemies[enemyIdx].hp <= 0) {
						// enemiesKilled counts every enemy marked dead here, including those swept up by
						// a boss death. Enemies that are already dead are not counted again.
						enemiesKilled += 1;
						// If the player is active, give value reward (with or without multiplier)
						if (player.active != false) {
							if (flags[2] == 0) {
								player.score += enemies[enemyIdx].score;
							}
							else {
								// With flags[2] nonzero, the value is scaled by 5/2 in integer
								// math, so 10 gives 25 and 3 gives 7.
								player.score += ((enemies[enemyIdx].score * 5) / 2);
							}
						}
						// Mark enemy as dead for cleanup by updateDeadEnemies
						enemies[enemyIdx].dead = true;
						// Special handling for boss death depending on the boss type
						if (((enemies[enemyIdx].special != false) &&
								(enemies[enemyIdx].type != 55)) &&
								(enemies[enemyIdx].type != 57) && (enemies[enemyIdx].type != 58)) {
							// Boss death clears all remaining enemies and enemy bullets to finish encounter
							for (localIndex = 0; localIndex < 24; localIndex += 1) {
								// The boss was just marked dead, so this sweep skips it and counts
								// only the others.
								if ((enemies[localIndex].active != false) &&
										(enemies[localIndex].dead != true)) {
									enemiesKilled += 1;
									enemies[localIndex].dead = true;
								}
							}
							for (localIndex = 0; localIndex < 40; localIndex += 1) {
								if (enemyBullets[localIndex].active != false) {
									enemyBullets[localIndex].active = false;
								}
							}

							// Certain bosses set the next level index and a pause
							if (((enemies[enemyIdx].type != 35) && (enemies[enemyIdx].type != 42)) && (enemies[enemyIdx].type != 50)) {
								// Modes 35, 42 and 50 go to the auto-play branch. Modes 34, 41 and
								// 49 set a level index and pause, and any other boss type only
								// clears the field.
								if (enemies[enemyIdx].type == 34) {
									playSound(1);
									subBossActive = false;
									levelIndex = 73;
									stageTick = 1000;
								}
								else {
									if (enemies[enemyIdx].type == 41) {
										playSound(1);
										subBossActive = false;
										levelIndex = 68;
										stageTick = 1200;
									}
									else {
										if (enemies[enemyIdx].type == 49) {
											playSound(1);
											subBossActive = false;
											levelIndex = 102;
											stageTick = 1200;
										}
									}
								}
							}
							else {
								// These bosses trigger auto-play or special transitions
								playSound(3);
								bossMusicOn = false;
								clearMusicOn = true;
								finalBossActive = false;
								autoPlay = true;
							}
						}
						else {
							// Type 55 raises the state of the enemy at bossIndex
							if (enemies[enemyIdx].type == 55) {
								// bossIndex must name a valid enemy slot, 0 to 23, whenever a type
								// 55 enemy can die.
								enemies[bossIndex].state += 1;
							}
						}
						// Spawn loot/drops if this enemy had a drop configured
						if (enemies[enemyIdx].drop > 0) {
							spawnPickups();
						}
						// Modes 47 and 48: clear the linked enemy's flag when this one dies with its flag set
						if (((enemies[enemyIdx].type == 47) ||
								(enemies[enemyIdx].type == 48)) &&
								(enemies[enemyIdx].forward != false)) {
							// Here link must be a valid enemies slot, 0 to 23. For type 1 in the
							// early-stage branch, the same field indexes enemyBullets, 0 to 39.
							enemies[enemies[enemyIdx].link].forward = false;
						}
					}
				}
			}
			return;
		}

		// Early-stage enemy/boss logic (stage <= 3) with its own types and drops
		if (player.dead != true) {
			// If enemy is still alive (hp > 0), nothing happens yet
			if (enemies[enemyIdx].hp <= 0) {
				enemiesKilled += 1;
				// Look up enemy class (results unused here)
				if (getUnitClass(enemies[enemyIdx].type) != 2) {
					getUnitClass(enemies[enemyIdx].type);
				}
				// Award score/value to the player if their state allows rewards
				if (player.active != false) {
					if (flags[2] == 0) {
						player.score += enemies[enemyIdx].score;
					}
					else {
						player.score += ((enemies[enemyIdx].score * 5) / 2);
					}
				}
				// Retire this enemy
				enemies[enemyIdx].dead = true;
				// Boss death in the early layer clears all enemies and enemy bullets
				if ((enemies[enemyIdx].special != false) && (enemies[enemyIdx].type != 28)) {
					// Clear all other enemies
					for (localIndex = 0; localIndex < 24; localIndex += 1) {
						if ((enemies[localIndex].active != false) &&
								(enemies[localIndex].dead != true)) {
							enemiesKilled += 1;
							enemies[localIndex].dead = true;
						}
					}
					// Clear all enemy bullets
					for (localIndex = 0; localIndex < 40; localIndex += 1) {
						if (enemyBullets[localIndex].active != false) {
							enemyBullets[localIndex].active = false;
						}
					}

					// Specific stage boss deaths set the next level index and a pause
					if (enemies[enemyIdx].type == 5) {
						subBossActive = false;
						attacking = false;
						levelIndex = 80;
						stageTick = 875;
						playSound(1);
					}
					else {
						if (enemies[enemyIdx].type == 15) {
							subBossActive = false;
							levelIndex = 79;
							stageTick = 1001;
						}
						else {
							if ((enemies[enemyIdx].type == 6) ||
									(enemies[enemyIdx].type == 18) ||
									(enemies[enemyIdx].type == 27)) {
								playSound(3);
								finalBossActive = false;
								autoPlay = true;
							}
							else {
								if (enemies[enemyIdx].type == 26) {
									subBossActive = false;
									levelIndex = 78;
									stageTick = 1100;
									playSound(1);
								}
							}
						}
					}
				}
				// Spawn any configured drops/effects for this enemy
				if (enemies[enemyIdx].drop > 0) {
					spawnPickups();
				}
				// Type 1 enemies also remove their linked bullet when it links back to them
				if ((enemies[enemyIdx].type == 1) && (enemyBullets[enemies[enemyIdx].link].link == enemyIdx)) {
					// This runs only when the bullet's own link points back to this enemy, so a
					// bullet whose link names a different enemy is left alone.
					enemyBullets[enemies[enemyIdx].link].active = false;
				}
			}
		}
		return;
	}

	// Spawns pickups when enemies die, based on their configured drop type
	private void spawnPickups() {
		// Single drop when drop type is small
		if (enemies[enemyIdx].drop < 6) {
			// Find a free effect slot (0-4)
			for (pickupIdx = 0; pickupIdx < 5; pickupIdx += 1) {
				// The first free slot of the five is taken. If all are busy, the drop is lost.
				if (pickups[pickupIdx].active != true) {
					pickups[pickupIdx].setPosition(enemies[enemyIdx].x, enemies[enemyIdx].y);
					// For drop type 1, randomize between subtypes 1-5
					if (enemies[enemyIdx].drop != 1) {
						pickups[pickupIdx].drop = enemies[enemyIdx].drop;
					}
					else {
						pickups[pickupIdx].drop = randomInRange(1, 5);
					}
					// Direction depends on the current animation frame
					pickups[pickupIdx].velX = ((animFrame % 2) == 0 ? 3 : -3);
					pickups[pickupIdx].velY = ((animFrame % 3) != 0 ? 2 : -2);
					if (pickups[pickupIdx].y < 5) {
						pickups[pickupIdx].velY = 2;
					}
					// Drop types 1-2 are smaller pickups with a different hitbox
					if (pickups[pickupIdx].drop <= 2) {
						pickups[pickupIdx].halfWidth = 12;
					}
					else {
						pickups[pickupIdx].halfWidth = 14;
					}
					return;
				}
			}
		}
		else {
			if (enemies[enemyIdx].drop < 12) {
				// Drop types 6 to 11 spawn two pickups, and 12 to 14 spawn three. With fewer free
				// slots, only as many as fit are spawned.
				spreadIdx = 0;
				// Spawn up to two effects with complementary patterns depending on enemy-dropped type
				for (pickupIdx = 0; pickupIdx < 5; pickupIdx += 1) {
					if (pickups[pickupIdx].active != true) {
						pickups[pickupIdx].setPosition(enemies[enemyIdx].x, enemies[enemyIdx].y);
						// First effect goes right, second goes left
						pickups[pickupIdx].velX = (spreadIdx == 0 ? 3 : -3);
						pickups[pickupIdx].velY = 2;
						if (spreadIdx == 0) {
							switch (enemies[enemyIdx].drop) {
								case 6: {
									pickups[pickupIdx].drop = 2;
									break;
								}
								case 7: {
									pickups[pickupIdx].drop = 1;
									break;
								}
								case 8: {
									pickups[pickupIdx].drop = 1;
									break;
								}
								case 9: {
									pickups[pickupIdx].drop = 1;
									break;
								}
								case 10: {
									pickups[pickupIdx].drop = 2;
									break;
								}
								case 11: {
									pickups[pickupIdx].drop = 5;
									break;
								}
							}
						}
						else {
							switch (enemies[enemyIdx].drop) {
								case 6: {
									pickups[pickupIdx].drop = 1;
									break;
								}
								case 7: {
									pickups[pickupIdx].drop = randomInRange(3, 5);
									break;
								}
								case 8: {
									pickups[pickupIdx].drop = 4;
									break;
								}
								case 9: {
									pickups[pickupIdx].drop = 5;
									break;
								}
								case 10: {
									pickups[pickupIdx].drop = 4;
									break;
								}
								case 11: {
									pickups[pickupIdx].drop = randomInRange(3, 5);
									break;
								}
							}
						}
						// Assign hitbox sizes based on drop type (1-2 small, others larger)
						if (pickups[pickupIdx].drop <= 2) {
							pickups[pickupIdx].halfWidth = 12;
						}
						else {
							pickups[pickupIdx].halfWidth = 14;
						}
						spreadIdx += 1;
						if (spreadIdx != 2) {
						}
						else {
							return;
						}
					}
				}
			}
			else {
				spreadIdx = 0;
				// For larger drop types, spawn up to three effects with different initial directions
				pickupIdx = 0;
				while (pickupIdx < 5) {
					// Find next free effect slot
					if (pickups[pickupIdx].active != true) {
						pickups[pickupIdx].setPosition(enemies[enemyIdx].x, enemies[enemyIdx].y);
						// First goes left and down, second right and up, third right and down
						pickups[pickupIdx].velX = (spreadIdx == 0 ? -3 : 3);
						pickups[pickupIdx].velY = (spreadIdx == 1 ? -2 : 2);
						if (spreadIdx == 0) {
							switch (enemies[enemyIdx].drop) {
								case 12: {
									pickups[pickupIdx].drop = 1;
									break;
								}
								case 13: {
									pickups[pickupIdx].drop = 1;
									break;
								}
								case 14: {
									pickups[pickupIdx].drop = 4;
									break;
								}
							}
						}
						else {
							if (spreadIdx == 1) {
								switch (enemies[enemyIdx].drop) {
									case 12: {
										pickups[pickupIdx].drop = 5;
										break;
									}
									case 13: {
										pickups[pickupIdx].drop = 2;
										break;
									}
									case 14: {
										pickups[pickupIdx].drop = 1;
										break;
									}
								}
							}
							else {
								switch (enemies[enemyIdx].drop) {
									case 12: {
										pickups[pickupIdx].drop = 1;
										break;
									}
									case 13: {
										pickups[pickupIdx].drop = randomInRange(2, 5);
										break;
									}
									case 14: {
										pickups[pickupIdx].drop = 5;
										break;
									}
								}
							}
						}
						// Adjust hitbox sizes based on drop type
						if (pickups[pickupIdx].drop <= 2) {
							pickups[pickupIdx].halfWidth = 12;
						}
						else {
							pickups[pickupIdx].halfWidth = 14;
						}
						spreadIdx += 1;
						if (spreadIdx != 3) {
							pickupIdx += 1;
						}
						else {
							return;
						}
					}
					else {
						pickupIdx += 1;
					}
				}
			}
		}
		return;
	}

	// Bounces, moves, and expires dropped pickups
	private void updateEffects() {
		// Iterate over all effect slots
		for (pickupIdx = 0; pickupIdx < 5; pickupIdx += 1) {
			if (pickups[pickupIdx].active != false) {
				// Handle bounces off the screen edges
				bouncePickup();
				// If effect has bounced enough times, despawn it
				if (pickups[pickupIdx].explodeFrame >= 7) {
					pickups[pickupIdx].active = false;
					// Returning here leaves the later slots unmoved for this tick.
					return;
				}
				else {
					// Otherwise, apply current velocity
					pickups[pickupIdx].x += pickups[pickupIdx].velX;
					pickups[pickupIdx].y += pickups[pickupIdx].velY;
				}
			}
		}
		return;
	}

	// Handles wall, floor, and ceiling bounces for effects using bounce counters and invert velocities
	private void bouncePickup() {
		// Bounce off left edge
		if (pickups[pickupIdx].x <= 0) {
			// Below 2 counted bounces, the side and top edges only force the velocity back inward
			// and do not count. Only the floor counts, so the first two counted bounces are always
			// floor bounces. After that every edge flips the velocity and counts, and
			// updateEffects removes the pickup at 7.
			if (pickups[pickupIdx].explodeFrame < 2) {
				pickups[pickupIdx].velX = 3;
			}
			else {
				pickups[pickupIdx].velX = -pickups[pickupIdx].velX;
				pickups[pickupIdx].explodeFrame += 1;
			}
		}
		// Bounce off right edge
		if (pickups[pickupIdx].x >= 176) {
			if (pickups[pickupIdx].explodeFrame < 2) {
				pickups[pickupIdx].velX = -3;
			}
			else {
				pickups[pickupIdx].velX = -pickups[pickupIdx].velX;
				pickups[pickupIdx].explodeFrame += 1;
			}
		}
		// Bounce off ceiling
		if (pickups[pickupIdx].y <= 0) {
			if (pickups[pickupIdx].explodeFrame < 2) {
				pickups[pickupIdx].velY = 2;
			}
			else {
				pickups[pickupIdx].velY = -pickups[pickupIdx].velY;
				pickups[pickupIdx].explodeFrame += 1;
			}
		}
		// Bounce off floor (always counts as a bounce)
		if (pickups[pickupIdx].y >= 208) {
			pickups[pickupIdx].velY = -pickups[pickupIdx].velY;
			pickups[pickupIdx].explodeFrame += 1;
		}
		return;
	}

    /**
     * 碰撞判断处理
     */
    private void resolveCollisions() {
        for (bulletIdx = 0; bulletIdx < 40; bulletIdx++) {
            if (enemyBullets[bulletIdx].active && player.active) {
                // While shieldOn is set, the player counts as a fixed 17-pixel half-size box, and
                // touching bullets are removed without hurting the player.
                if (shieldOn) {
                    if (absDifference(enemyBullets[bulletIdx].x, player.x) <= enemyBullets[bulletIdx].halfWidth + 17 &&
                        absDifference(enemyBullets[bulletIdx].y, player.y) <= enemyBullets[bulletIdx].halfHeight + 17) {
                        // A state-4 bullet is only flagged dead and stays active; every other
                        // bullet frees its slot at once.
                        if (enemyBullets[bulletIdx].kind == 4)
                            enemyBullets[bulletIdx].dead = true;
                        else
                            enemyBullets[bulletIdx].active = false;
                    }
                } else if (absDifference(enemyBullets[bulletIdx].x, player.x) <= enemyBullets[bulletIdx].halfWidth + player.halfWidth &&
                           absDifference(enemyBullets[bulletIdx].y, player.y) <= enemyBullets[bulletIdx].halfHeight + player.halfHeight) {
                    if (enemyBullets[bulletIdx].kind == 4)
                        enemyBullets[bulletIdx].dead = true;
                    else
                        enemyBullets[bulletIdx].active = false;
                    // handlePlayerHit sets invulnerable on every hit, so later bullets in this same
                    // loop are still removed but deal no damage until invulnerable is cleared.
                    if (!invulnerable) {
                        // A nonzero flags[2] adds one damage to every bullet, for example attack 3
                        // becomes 4. Enemy contact damage below gets no such bonus.
                        player.hp -= (flags[2] == 0)
                            ? enemyBullets[bulletIdx].attack
                            : enemyBullets[bulletIdx].attack + 1;
                        handlePlayerHit();
                        if (!player.dead) {
                            player.overlayActive = true;
                            player.overlayFrame = 0;
                            // The hit spark sits at half the offset from the player to the bullet, with
                            // integer division. For example, a bullet at x=111 and the player at
                            // x=100 gives overlayOffsetX=5.
                            player.overlayOffsetX = (enemyBullets[bulletIdx].x - player.x) / 2;
                            player.overlayOffsetY = (enemyBullets[bulletIdx].y - player.y) / 2;
                        }
                    }
                }
            }
        }
        for (enemyIdx = 0; enemyIdx < 24; enemyIdx++) {
            // Only air units that are not dead can collide with the player, and there is no
            // collision at all while isImmune() is true.
            if (enemies[enemyIdx].active && player.active && !isImmune() && isAirUnit(enemies[enemyIdx].type)) {
                if (shieldOn) {
                    if (absDifference(enemies[enemyIdx].x, player.x) <= enemies[enemyIdx].halfWidth + 17 &&
                        absDifference(enemies[enemyIdx].y, player.y) <= enemies[enemyIdx].halfHeight + 17 &&
                        !enemies[enemyIdx].dead) {
                        // With shieldOn set, ramming damages the enemy but the player takes no
                        // damage back.
                        damage = player.attack;
                        enemies[enemyIdx].hp -= damage;
                        killEnemy();
                    }
                } else if (absDifference(enemies[enemyIdx].x, player.x) <= enemies[enemyIdx].halfWidth + player.halfWidth &&
                           absDifference(enemies[enemyIdx].y, player.y) <= enemies[enemyIdx].halfHeight + player.halfHeight &&
                           !enemies[enemyIdx].dead) {
                    damage = player.attack;
                    enemies[enemyIdx].hp -= damage;
                    killEnemy();
                    if (!invulnerable) {
                        player.hp -= enemies[enemyIdx].attack;
                        handlePlayerHit();
                    }
                }
            }
        }
    }

    
    /**
     * 玩家受伤后的处理：死亡判定与火力等级下降
     */
    private void handlePlayerHit() {
        // A player who is already dead is skipped, so further hits never repeat the death
        // sequence.
        if (!player.dead) {
            // Every hit, including the fatal one, resets invulnerableTimer and sets invulnerable.
            invulnerableTimer = 0;
            invulnerable = true;

            // Death needs hp below zero; a hit that leaves exactly 0 hp is survived.
            if (player.hp < 0) {
                bossMusicOn = false;
                gameOverMusicOn = true;
                playSound(4);
                player.dyingTimer = 0;
                player.dead = true;
                insertScore();
                saveRecord(1);

                // Ten effects are spawned at fixed offsets scattered around the player.
                spawnEffectAtPlayer(8, 8, 1, 3);
                spawnEffectAtPlayer(-3, -6, 1, 4);
                spawnEffectAtPlayer(7, -12, 3, 4);
                spawnEffectAtPlayer(-9, 5, 4, 3);
                spawnEffectAtPlayer(5, -13, 5, 4);
                spawnEffectAtPlayer(-5, -15, 6, 3);
                spawnEffectAtPlayer(10, 13, 6, 4);
                spawnEffectAtPlayer(-15, 15, 7, 4);
                spawnEffectAtPlayer(2, 2, 8, 3);
                spawnEffectAtPlayer(-2, -1, 9, 4);

                // Returning here skips the power-level drop, so state keeps its value on the fatal
                // hit.
                return;
            }

            // Each hit that is not fatal lowers the power level by one. Going from 3 to 2 changes
            // nothing else. Going from 2 to 1 clears powerTwoOn. Going from 1 to 0 clears
            // powerOneOn.
            if (player.kind > 0) {
                player.kind--;
                if (player.kind == 0) {
                    powerOneOn = false;
                    angles[0] = 90;
                    angles[2] = 70;
                    angles[3] = 54;
                } else if (player.kind == 1) {
                    powerTwoOn = false;
                    // These are recomputed as the opposites of angles 0, 2 and 3, for example 90
                    // becomes 270.
                    angles[1] = (angles[0] + 180) % 360;
                    angles[4] = (angles[2] + 180) % 360;
                    angles[5] = (angles[3] + 180) % 360;
                }
            }
        }
    }

    
    /**
     * 拾取物收集处理
     */
    private void collectPickups() {
        if (player.active && !gameOver && !player.dead) {
            for (pickupIdx = 0; pickupIdx < 5; pickupIdx++) {
                // The pickup box is 4 pixels wider on each side of each axis than the player's hit
                // box.
                if (pickups[pickupIdx].active &&
                    absDifference(pickups[pickupIdx].x, player.x) <= pickups[pickupIdx].halfWidth + player.halfWidth + 4 &&
                    absDifference(pickups[pickupIdx].y, player.y) <= pickups[pickupIdx].halfHeight + player.halfHeight + 4 &&
                    player.active) {

                    // The pickup is consumed before its type is checked, so a type-1 pickup taken
                    // at power level 3 disappears without adding score or power.
                    pickups[pickupIdx].active = false;

                    // The power level is capped at 3.
                    if (pickups[pickupIdx].drop == 1 && player.kind < 3) {
                        player.score += 100;
                        player.effectActive = true;
                        player.effectFrame = 0;
                        player.kind++;
                        powerPickupTaken = true;
                        if (player.kind == 1) {
                            powerOneOn = true;
                            angles[0] = 90;
                            angles[2] = 70;
                            angles[3] = 54;
                            delayNextVolley();
                        } else if (player.kind == 2) {
                            powerTwoOn = true;
                            // Level 2 adds the reverse directions: 90, 70 and 54 become 270, 250
                            // and 234.
                            angles[1] = (angles[0] + 180) % 360;
                            angles[4] = (angles[2] + 180) % 360;
                            angles[5] = (angles[3] + 180) % 360;
                            delayNextVolley();
                        }
                    } else if (pickups[pickupIdx].drop == 2) {
                        player.score += 100;
                        player.effectActive = true;
                        player.effectFrame = 0;
                        // Healing is 8, capped at 19. For example, hp 5 becomes 13 and hp 11
                        // becomes 19. Any hp of 11 or more, including values above 19, is set to
                        // 19.
                        if (player.hp >= 11) {
                            player.hp = 19;
                        } else {
                            player.hp += 8;
                        }
                        healthPickupTaken = true;
                    } else if (pickups[pickupIdx].drop >= 3 && pickups[pickupIdx].drop <= 5) {
                        // The 200 points are added even when all five slots are full; the item is
                        // then lost.
                        player.score += 200;
                        for (inventorySlot = 0; inventorySlot < 5; inventorySlot++) {
                            // A zero marks an empty inventory slot; the first empty slot is used.
                            if (inventory[inventorySlot] == 0) {
                                inventoryCount++;
                                inventory[inventorySlot] = pickups[pickupIdx].drop;
                                // This return leaves the whole method, so after one item is
                                // stored, any other pickups the player touches are only checked on
                                // a later call.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 在第一个空闲子弹槽生成一颗向下扇形方向的子弹（模式1-7）
     */
    private void spawnWaveShot(int pattern) {
        if (pattern < 1 || pattern > 7)
            return;
        // enemyBulletSlots[0] holds the chosen slot. If all 40 bullets are active, no shot is spawned.
        for (enemyBulletSlots[0] = 0; enemyBulletSlots[0] < 40; enemyBulletSlots[0]++) {
            if (!enemyBullets[enemyBulletSlots[0]].active) {
                // The shot starts 22 pixels above the shooter, 17 to the left for type 57 and 17
                // to the right for any other type.
                enemyBullets[enemyBulletSlots[0]].setPosition(actorType == 57 ? enemies[actorIndex].x - 17 : enemies[actorIndex].x + 17,
                        enemies[actorIndex].y - 22);
                // The look is chosen by the phase of enemies[bossIndex], not by the shooter at
                // actorIndex.
                if (enemies[bossIndex].state < 2) {
                    setShotStats(5, 3, 3, 1);
                    enemyBullets[enemyBulletSlots[0]].kind = 2;
                } else {
                    setShotStats(7, 6, 6, 1);
                    enemyBullets[enemyBulletSlots[0]].kind = 0;
                }

                // Seven directions fan from down-right to down-left. Each pair mirrors across
                // straight down, and pattern 4 goes straight down at speed 9.
                switch (pattern) {
                case 1:
                    enemyBullets[enemyBulletSlots[0]].velX = 6;
                    enemyBullets[enemyBulletSlots[0]].velY = 4;
                    // Returning after the first free slot means each call fires exactly one
                    // bullet.
                    return;
                case 2:
                    enemyBullets[enemyBulletSlots[0]].velX = 4;
                    enemyBullets[enemyBulletSlots[0]].velY = 6;
                    return;
                case 3:
                    enemyBullets[enemyBulletSlots[0]].velX = 2;
                    enemyBullets[enemyBulletSlots[0]].velY = 8;
                    return;
                case 4:
                    enemyBullets[enemyBulletSlots[0]].velX = 0;
                    enemyBullets[enemyBulletSlots[0]].velY = 9;
                    return;
                case 5:
                    enemyBullets[enemyBulletSlots[0]].velX = -2;
                    enemyBullets[enemyBulletSlots[0]].velY = 8;
                    return;
                case 6:
                    enemyBullets[enemyBulletSlots[0]].velX = -4;
                    enemyBullets[enemyBulletSlots[0]].velY = 6;
                    return;
                case 7:
                    enemyBullets[enemyBulletSlots[0]].velX = -6;
                    enemyBullets[enemyBulletSlots[0]].velY = 4;
                    return;
                }
            }
        }
    }

    
    /**
     * 按角色类型确定发射点，生成一颗扇形方向的子弹（模式1-10）
     */
    private void spawnSpreadShot(int pattern) {
        if (pattern < 1 || pattern > 10)
            return;
        for (enemyBulletSlots[0] = 0; enemyBulletSlots[0] < 40; enemyBulletSlots[0]++) {
            if (!enemyBullets[enemyBulletSlots[0]].active) {
                // Each shooter type uses its own muzzle offset below the shooter. Type 42 also
                // uses a larger frame and state 0.
                if (actorType == 38) {
                    enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                    setShotStats(6, 3, 3, 1);
                    enemyBullets[enemyBulletSlots[0]].kind = 2;
                } else if (actorType == 41) {
                    enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 25);
                    setShotStats(6, 3, 3, 1);
                    enemyBullets[enemyBulletSlots[0]].kind = 2;
                } else if (actorType == 42) {
                    enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 10);
                    setShotStats(6, 6, 6, 1);
                    enemyBullets[enemyBulletSlots[0]].kind = 0;
                } else if (actorType == 44) {
                    enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                    setShotStats(6, 3, 3, 1);
                    enemyBullets[enemyBulletSlots[0]].kind = 2;
                } else if (actorType == 57 || actorType == 58) {
                    enemyBullets[enemyBulletSlots[0]].setPosition(actorType == 57 ? enemies[actorIndex].x - 17 : enemies[actorIndex].x + 17,
                            enemies[actorIndex].y - 22);
                    if (enemies[bossIndex].state < 2) {
                        setShotStats(5, 3, 3, 1);
                        enemyBullets[enemyBulletSlots[0]].kind = 2;
                    } else {
                        setShotStats(7, 6, 6, 1);
                        enemyBullets[enemyBulletSlots[0]].kind = 0;
                    }
                }

                // Ten directions are mirrored around straight down. All speeds are near 8, for
                // example (8,1) is about 8.06 and (5,5) is about 7.07.
                switch (pattern) {
                case 1:
                    enemyBullets[enemyBulletSlots[0]].velX = 8;
                    enemyBullets[enemyBulletSlots[0]].velY = 1;
                    return;
                case 2:
                    enemyBullets[enemyBulletSlots[0]].velX = 7;
                    enemyBullets[enemyBulletSlots[0]].velY = 3;
                    return;
                case 3:
                    enemyBullets[enemyBulletSlots[0]].velX = 5;
                    enemyBullets[enemyBulletSlots[0]].velY = 5;
                    return;
                case 4:
                    enemyBullets[enemyBulletSlots[0]].velX = 3;
                    enemyBullets[enemyBulletSlots[0]].velY = 7;
                    return;
                case 5:
                    enemyBullets[enemyBulletSlots[0]].velX = 1;
                    enemyBullets[enemyBulletSlots[0]].velY = 8;
                    return;
                case 6:
                    enemyBullets[enemyBulletSlots[0]].velX = -1;
                    enemyBullets[enemyBulletSlots[0]].velY = 8;
                    return;
                case 7:
                    enemyBullets[enemyBulletSlots[0]].velX = -3;
                    enemyBullets[enemyBulletSlots[0]].velY = 7;
                    return;
                case 8:
                    enemyBullets[enemyBulletSlots[0]].velX = -5;
                    enemyBullets[enemyBulletSlots[0]].velY = 5;
                    return;
                case 9:
                    enemyBullets[enemyBulletSlots[0]].velX = -7;
                    enemyBullets[enemyBulletSlots[0]].velY = 3;
                    return;
                case 10:
                    enemyBullets[enemyBulletSlots[0]].velX = -8;
                    enemyBullets[enemyBulletSlots[0]].velY = 1;
                    return;
                }
            }
        }
    }

    
    /**
     * 生成一颗八方向环形子弹（模式1-9，9与1相同）
     */
    private void spawnRingShot(int pattern) {
        if (pattern < 1 || pattern > 9)
            return;

        for (enemyBulletSlots[0] = 0; enemyBulletSlots[0] < 40; enemyBulletSlots[0]++) {
            if (!enemyBullets[enemyBulletSlots[0]].active) {
                // Type 59 fires from 15 pixels above its center; every other type fires from its
                // center.
                if (actorType == 59)
                    enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y - 15);
                else
                    enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);

                setShotStats(4, 5, 5, 1);
                enemyBullets[enemyBulletSlots[0]].kind = 0;

                // Eight directions 45 degrees apart, starting straight down and turning toward the
                // left. The diagonals use (4,4), about 5.66, rather than 6. Pattern 9 repeats
                // pattern 1.
                switch (pattern) {
                case 1:
                case 9:
                    enemyBullets[enemyBulletSlots[0]].velX = 0;
                    enemyBullets[enemyBulletSlots[0]].velY = 6;
                    return;
                case 2:
                    enemyBullets[enemyBulletSlots[0]].velX = -4;
                    enemyBullets[enemyBulletSlots[0]].velY = 4;
                    return;
                case 3:
                    enemyBullets[enemyBulletSlots[0]].velX = -6;
                    enemyBullets[enemyBulletSlots[0]].velY = 0;
                    return;
                case 4:
                    enemyBullets[enemyBulletSlots[0]].velX = -4;
                    enemyBullets[enemyBulletSlots[0]].velY = -4;
                    return;
                case 5:
                    enemyBullets[enemyBulletSlots[0]].velX = 0;
                    enemyBullets[enemyBulletSlots[0]].velY = -6;
                    return;
                case 6:
                    enemyBullets[enemyBulletSlots[0]].velX = 4;
                    enemyBullets[enemyBulletSlots[0]].velY = -4;
                    return;
                case 7:
                    enemyBullets[enemyBulletSlots[0]].velX = 6;
                    enemyBullets[enemyBulletSlots[0]].velY = 0;
                    return;
                case 8:
                    enemyBullets[enemyBulletSlots[0]].velX = 4;
                    enemyBullets[enemyBulletSlots[0]].velY = 4;
                    return;
                }
            }
        }
    }

    
    /**
     * 生成一颗十二方向放射子弹，碰撞尺寸随方向变化（模式1-12）
     */
    private void spawnRadialShot(int pattern) {
        if (pattern < 1 || pattern > 12)
            return;

        for (enemyBulletSlots[0] = 0; enemyBulletSlots[0] < 40; enemyBulletSlots[0]++) {
            if (!enemyBullets[enemyBulletSlots[0]].active) {
                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                // Storing the pattern keeps the direction index on the state-9 bullet.
                enemyBullets[enemyBulletSlots[0]].kind = 9;
                enemyBullets[enemyBulletSlots[0]].angle = pattern;

                // Twelve directions 30 degrees apart with speeds near 10, for example (5,8) is
                // about 9.43. The second and third frame arguments follow the direction: 2,8 for
                // vertical, 8,2 for horizontal, and 3,5 or 5,3 for the diagonals.
                switch (pattern) {
                case 1:
                    setShotStats(4, 2, 8, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = 0;
                    enemyBullets[enemyBulletSlots[0]].velY = 10;
                    return;
                case 2:
                    setShotStats(4, 3, 5, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = -5;
                    enemyBullets[enemyBulletSlots[0]].velY = 8;
                    return;
                case 3:
                    setShotStats(4, 5, 3, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = -8;
                    enemyBullets[enemyBulletSlots[0]].velY = 5;
                    return;
                case 4:
                    setShotStats(4, 8, 2, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = -10;
                    enemyBullets[enemyBulletSlots[0]].velY = 0;
                    return;
                case 5:
                    setShotStats(4, 5, 3, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = -8;
                    enemyBullets[enemyBulletSlots[0]].velY = -5;
                    return;
                case 6:
                    setShotStats(4, 3, 5, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = -5;
                    enemyBullets[enemyBulletSlots[0]].velY = -8;
                    return;
                case 7:
                    setShotStats(4, 2, 8, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = 0;
                    enemyBullets[enemyBulletSlots[0]].velY = -10;
                    return;
                case 8:
                    setShotStats(4, 3, 5, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = 5;
                    enemyBullets[enemyBulletSlots[0]].velY = -8;
                    return;
                case 9:
                    setShotStats(4, 5, 3, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = 8;
                    enemyBullets[enemyBulletSlots[0]].velY = -5;
                    return;
                case 10:
                    setShotStats(4, 8, 2, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = 10;
                    enemyBullets[enemyBulletSlots[0]].velY = 0;
                    return;
                case 11:
                    setShotStats(4, 5, 3, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = 8;
                    enemyBullets[enemyBulletSlots[0]].velY = 5;
                    return;
                case 12:
                    setShotStats(4, 3, 5, 1);
                    enemyBullets[enemyBulletSlots[0]].velX = 5;
                    enemyBullets[enemyBulletSlots[0]].velY = 8;
                    return;
                }
            }
        }
    }

    // Spawns the bullets for an enemy skill from the first free slots of enemyBullets
    // and sets their sprite data by bullet code; from stage 4 on other skills apply.
    private void useSkill(int shooterType, short skill) {
        // Stages above 3 take this branch, with its own skill and code numbers. Skills 4, 6, 7,
        // 10, 11, 13, 15 and 16 exist only in the other branch. Throughout, enemyBulletSlots[0] is the
        // first free slot and any later entries are extra slots for multi-bullet skills.
        if (stage > 3) {
            enemyBulletSlots[0] = 0;
            // Only the first inactive slot among the 40 is handled. The break after the code
            // switch leaves this loop, so one call fills at most one group of bullets. When all 40
            // slots are active nothing changes at all, not even the movement settings of skills 24
            // to 45, because both switches sit inside the free-slot test. enemyBullets must hold at
            // least 40 entries.
            while (enemyBulletSlots[0] < 40) {
                if (!enemyBullets[enemyBulletSlots[0]].active) {
                    switch (skill) {
                        case 1:
                            if (shooterType == 1) {
                                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 15);
                            } else {
                                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            }
                            enemyBullets[enemyBulletSlots[0]].velX = 0;
                            enemyBullets[enemyBulletSlots[0]].velY = 1;
                            count = 1;
                            if (shooterType == 0) {
                                enemies[actorIndex].forward = false;
                            }
                            break;
                        case 2:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            enemyBullets[enemyBulletSlots[0]].velX = -1;
                            enemyBullets[enemyBulletSlots[0]].velY = 4;
                            count = 1;
                            enemyBulletSlots[count] = enemyBulletSlots[0] + 1;
                            // Extra slots are searched only after the first one and below index
                            // 40. If no other inactive slot is found, count stays 1 and only the
                            // bullet with velX -1 is placed. This case writes enemyBulletSlots up to
                            // index 2.
                            while (enemyBulletSlots[count] < 40 && count < 2) {
                                if (!enemyBullets[enemyBulletSlots[count]].active) {
                                    enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                    enemyBullets[enemyBulletSlots[count]].velX = 1;
                                    enemyBullets[enemyBulletSlots[count]].velY = 4;
                                    enemyBulletSlots[count + 1] = enemyBulletSlots[count] + 1;
                                    count++;
                                }
                                enemyBulletSlots[count]++;
                            }
                            break;
                        case 3:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            enemyBullets[enemyBulletSlots[0]].velX = -1;
                            enemyBullets[enemyBulletSlots[0]].velY = 4;
                            count = 1;
                            enemyBulletSlots[count] = enemyBulletSlots[0] + 1;
                            // Up to three bullets fan out with velX -1, 0 and 1 at velY 4.
                            // count ends as the number actually placed, and the code switch reads
                            // it to set sprite data on exactly those slots.
                            while (enemyBulletSlots[count] < 40 && count < 3) {
                                if (!enemyBullets[enemyBulletSlots[count]].active) {
                                    enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                    if (count == 1) {
                                        enemyBullets[enemyBulletSlots[count]].velX = 0;
                                        enemyBullets[enemyBulletSlots[count]].velY = 4;
                                    } else if (count == 2) {
                                        enemyBullets[enemyBulletSlots[count]].velX = 1;
                                        enemyBullets[enemyBulletSlots[count]].velY = 4;
                                    }

                                    enemyBulletSlots[count + 1] = enemyBulletSlots[count] + 1;
                                    count++;
                                }
                                enemyBulletSlots[count]++;
                            }
                            break;
                        case 5:
                            // count is 0 here because both this placement and setDirectionToward
                            // address enemyBullets[enemyBulletSlots[count]], which must be the first free
                            // slot. It becomes 1 afterwards as the bullet total.
                            count = 0;
                            if (shooterType == 37) {
                                enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y - 15);
                            } else {
                                enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                            }
                            setDirectionToward(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5);
                            count = 1;
                            break;
                        case 12:
                            if (shooterType == 39) {
                                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 10);
                                enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                                aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 10, enemyBulletSlots[0]);
                            } else if (shooterType == 36) {
                                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x + 5, enemies[actorIndex].y);
                                enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                                aimDirection12(player.x - enemies[actorIndex].x - 5, player.y - enemies[actorIndex].y, enemyBulletSlots[0]);
                            } else if (shooterType == 50) {
                                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 19);
                                enemyBullets[enemyBulletSlots[0]].prevAngle = 3;
                                aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 19, enemyBulletSlots[0]);
                            } else {
                                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                                enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                                aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y, enemyBulletSlots[0]);
                            }

                            count = 1;
                            break;
                        case 14:
                            if (shooterType == 50) {
                                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 19);
                                enemyBullets[enemyBulletSlots[0]].prevAngle = 9;
                                aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 19, enemyBulletSlots[0]);
                            } else {
                                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                                aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5, enemyBulletSlots[0]);
                            }
                            count = 1;
                            break;
                        case 17:
                            // offsetIndex must be 0 to 9 on entry because it indexes the 10-entry
                            // offsetTable. It advances and wraps after 9, so ten successive shots
                            // appear at x-27, x+12, x+35 and so on before the pattern repeats.
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x + offsetTable[offsetIndex], enemies[actorIndex].y + 10);
                            enemyBullets[enemyBulletSlots[0]].velX = 0;
                            enemyBullets[enemyBulletSlots[0]].velY = 1;
                            offsetIndex++;
                            if (offsetIndex > 9) {
                                offsetIndex = 0;
                            }
                            break;
                        case 20:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x - 4, enemies[actorIndex].y - 17);
                            enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                            // The aim vector is the player's position minus the spawn point. A
                            // spawn at (x-4, y-17) gives dx = player.x - x + 4 and dy = player.y -
                            // y + 17. For example, an enemy at (60, 40) and a player at (50, 120)
                            // give a spawn at (56, 23) and a vector of (-6, 97). Skills 21 to 23
                            // follow the same rule with their own offsets.
                            aimDirection12(player.x - enemies[actorIndex].x + 4, player.y - enemies[actorIndex].y + 17, enemyBulletSlots[0]);
                            count = 1;
                            break;
                        case 21:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x + 4, enemies[actorIndex].y - 17);
                            enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                            aimDirection12(player.x - enemies[actorIndex].x - 4, player.y - enemies[actorIndex].y + 17, enemyBulletSlots[0]);
                            count = 1;
                            break;
                        case 22:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x - 4, enemies[actorIndex].y - 10);
                            enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                            aimDirection12(player.x - enemies[actorIndex].x + 4, player.y - enemies[actorIndex].y + 10, enemyBulletSlots[0]);
                            count = 1;
                            break;
                        case 23:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x + 4, enemies[actorIndex].y - 10);
                            enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                            aimDirection12(player.x - enemies[actorIndex].x - 4, player.y - enemies[actorIndex].y + 10, enemyBulletSlots[0]);
                            count = 1;
                            break;
                        case 24:
                            // Skills 24 onward only change the enemy's movement fields and place
                            // no bullet. The code switch below still writes sprite data to the
                            // free slot that was found.
                            enemies[actorIndex].forward = true;
                            enemies[actorIndex].counter = 1;
                            enemies[actorIndex].reversed = false;
                            break;
                        case 25:
                            enemies[actorIndex].forward = false;
                            enemies[actorIndex].counter = 10;
                            enemies[actorIndex].reversed = false;
                            break;
                        case 26:
                            enemies[actorIndex].counter = 1;
                            enemies[actorIndex].reversed = true;
                            break;
                        case 28:
                            if (enemies[actorIndex].state == 0) {
                                enemies[actorIndex].state = 2;
                                enemies[actorIndex].counter = 0;
                            }
                            break;
                        case 29:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                            enemyBullets[enemyBulletSlots[0]].velX = 0;
                            enemyBullets[enemyBulletSlots[0]].velY = 1;
                            count = 1;
                        case 30:
                            enemies[actorIndex].forward = true;
                            enemies[actorIndex].counter = 1;
                            break;
                        case 31:
                            enemies[actorIndex].forward = false;
                            enemies[actorIndex].counter = 9;
                            break;
                        case 33:
                            enemies[actorIndex].forward = true;
                            enemies[actorIndex].counter = 1;
                            enemies[actorIndex].reversed = false;
                            break;
                        case 34:
                            enemies[actorIndex].forward = false;
                            enemies[actorIndex].counter = 1;
                            enemies[actorIndex].reversed = false;
                            break;
                        case 35:
                            enemies[actorIndex].forward = true;
                            enemies[actorIndex].counter = 1;
                            enemies[actorIndex].reversed = true;
                            break;
                        case 36:
                            enemies[actorIndex].forward = false;
                            enemies[actorIndex].counter = 1;
                            enemies[actorIndex].reversed = true;
                            break;
                        case 37:
                            enemies[actorIndex].state = 1;
                            enemies[actorIndex].counter = 1;
                            break;
                        case 38:
                            enemies[actorIndex].state = 4;
                            enemies[actorIndex].counter = 1;
                            break;
                        case 39:
                            enemies[actorIndex].state = 7;
                            enemies[actorIndex].counter = 1;
                            break;
                        case 40:
                            enemies[actorIndex].state = 10;
                            enemies[actorIndex].counter = 1;
                            break;
                        case 41:
                            enemies[actorIndex].reversed = true;
                            enemies[actorIndex].counter = 1;
                            break;
                        case 42:
                            enemies[actorIndex].reversed = false;
                            enemies[actorIndex].counter = 1;
                            enemies[actorIndex].forward = true;
                            break;
                        case 43:
                            enemies[actorIndex].reversed = false;
                            enemies[actorIndex].counter = 10;
                            enemies[actorIndex].forward = false;
                            break;
                        case 44:
                            enemies[actorIndex].forward = true;
                            enemies[actorIndex].counter = 1;
                            break;
                        case 45:
                            enemies[actorIndex].forward = false;
                            enemies[actorIndex].counter = 17;
                            break;
                        default:
                            break;
                    }
                    // The second switch sets frame count, size, delay and kind according to the
                    // bullet code, separately from the skill. Single-bullet codes touch only
                    // enemyBulletSlots[0]. Codes used by group skills loop over the first count slots.
                    switch (shooterType) {
                        case 30:
                        case 32:
                            setShotStats(5, 3, 3, 3);
                            enemyBullets[enemyBulletSlots[0]].kind = 2;
                            break;
                        case 31:
                        case 37:
                            setShotStats(5, 6, 6, 3);
                            enemyBullets[enemyBulletSlots[0]].kind = 0;
                            break;
                        case 33:
                            setShotStats(4, 3, 3, 3);
                            enemyBullets[enemyBulletSlots[0]].kind = 2;
                            break;
                        case 34:
                            setShotStats(6, 3, 3, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 10;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            enemyBullets[enemyBulletSlots[0]].timer = 10;
                            break;
                        case 35:
                            setShotStats(10, 5, 5, 3);
                            enemyBullets[enemyBulletSlots[0]].kind = 6;
                            enemyBullets[enemyBulletSlots[0]].state = 0;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            break;
                        case 36:
                            setShotStats(3, 3, 3, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 4;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            break;
                        case 39:
                            setShotStats(6, 3, 3, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 4;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            break;
                        case 45:
                            setShotStats(5, 14, 14, 3);
                            enemyBullets[enemyBulletSlots[0]].kind = 8;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            break;
                        case 50:
                            setShotStats(7, 3, 3, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 4;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            break;
                        case 52:
                        case 54:
                            groupIndex = 0;
                            // groupIndex is the loop variable that setShotStatsAt reads, so it has to
                            // step through 0 to count-1 here.
                            while (groupIndex < count) {
                                setShotStatsAt(3, 3, 3, 2);
                                enemyBullets[enemyBulletSlots[groupIndex]].kind = 2;
                                groupIndex++;
                            }
                            break;
                        case 53:
                            setShotStats(5, 3, 3, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 4;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                enemyBulletSlots[0]++;
            }
        } else {
            enemyBulletSlots[0] = 0;
            // Same rule as the other branch: only the first inactive slot is used, and with none
            // free the call changes nothing, not even the enemy fields set by skill 6.
            while (enemyBulletSlots[0] < 40) {
                if (!enemyBullets[enemyBulletSlots[0]].active) {
                    switch (skill) {
                        case 1:
                            if (shooterType == 1) {
                                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 15);
                            } else {
                                enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            }
                            enemyBullets[enemyBulletSlots[0]].velX = 0;
                            enemyBullets[enemyBulletSlots[0]].velY = 1;
                            count = 1;
                            // Code 0 also stops the enemy while its shot leaves.
                            if (shooterType == 0) {
                                enemies[actorIndex].forward = false;
                            }
                            break;
                        case 2:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            enemyBullets[enemyBulletSlots[0]].velX = -1;
                            // On stage 1 this pair falls with speed 5 instead of 4.
                            enemyBullets[enemyBulletSlots[0]].velY = stage == 1 ? 5 : 4;
                            count = 1;
                            enemyBulletSlots[count] = enemyBulletSlots[0] + 1;
                            while (enemyBulletSlots[count] < 40 && count < 2) {
                                if (!enemyBullets[enemyBulletSlots[count]].active) {
                                    enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                    enemyBullets[enemyBulletSlots[count]].velX = 1;
                                    enemyBullets[enemyBulletSlots[count]].velY = stage == 1 ? 5 : 4;
                                    enemyBulletSlots[count + 1] = enemyBulletSlots[count] + 1;
                                    count++;
                                }
                                enemyBulletSlots[count]++;
                            }
                            break;
                        case 3:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            enemyBullets[enemyBulletSlots[0]].velX = -1;
                            enemyBullets[enemyBulletSlots[0]].velY = 4;
                            count = 1;
                            enemyBulletSlots[count] = enemyBulletSlots[0] + 1;
                            while (enemyBulletSlots[count] < 40 && count < 3) {
                                if (!enemyBullets[enemyBulletSlots[count]].active) {
                                    enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                    if (count == 1) {
                                        enemyBullets[enemyBulletSlots[count]].velX = 0;
                                        enemyBullets[enemyBulletSlots[count]].velY = 4;
                                    } else if (count == 2) {
                                        enemyBullets[enemyBulletSlots[count]].velX = 1;
                                        enemyBullets[enemyBulletSlots[count]].velY = 4;
                                    }

                                    enemyBulletSlots[count + 1] = enemyBulletSlots[count] + 1;
                                    count++;
                                }
                                enemyBulletSlots[count]++;
                            }
                            break;
                        case 4:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            enemyBullets[enemyBulletSlots[0]].velX = -2;
                            enemyBullets[enemyBulletSlots[0]].velY = 2;
                            count = 1;
                            enemyBulletSlots[count] = enemyBulletSlots[0] + 1;
                            // Five-way spread with velX -2, -1, 0, 1 and 2, all at velY 2. The
                            // loop writes enemyBulletSlots up to index 5, so enemyBulletSlots needs at
                            // least 6 entries.
                            while (enemyBulletSlots[count] < 40 && count < 5) {
                                if (!enemyBullets[enemyBulletSlots[count]].active) {
                                    enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                    if (count == 1) {
                                        enemyBullets[enemyBulletSlots[count]].velX = -1;
                                        enemyBullets[enemyBulletSlots[count]].velY = 2;
                                    } else if (count == 2) {
                                        enemyBullets[enemyBulletSlots[count]].velX = 0;
                                        enemyBullets[enemyBulletSlots[count]].velY = 2;
                                    } else if (count == 3) {
                                        enemyBullets[enemyBulletSlots[count]].velX = 1;
                                        enemyBullets[enemyBulletSlots[count]].velY = 2;
                                    } else if (count == 4) {
                                        enemyBullets[enemyBulletSlots[count]].velX = 2;
                                        enemyBullets[enemyBulletSlots[count]].velY = 2;
                                    }

                                    enemyBulletSlots[count + 1] = enemyBulletSlots[count] + 1;
                                    count++;
                                }
                                enemyBulletSlots[count]++;
                            }
                            break;
                        case 5:
                            count = 0;
                            // On stage 1 the bullet always starts 5 below the enemy, whatever the
                            // code.
                            if (stage == 1) {
                                enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            } else {
                                if (shooterType == 27) {
                                    enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 10);
                                } else {
                                    enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                                }
                            }
                            setDirectionToward(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5);
                            count = 1;
                            break;
                        case 6:
                            enemies[actorIndex].forward = false;
                            // As in skill 5, count must be 0 so the placement and the aim hit the
                            // first free slot.
                            count = 0;
                            enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x - 10, enemies[actorIndex].y + 5);
                            // count is still 0 at this call, so the left bullet is steered. The
                            // second call below runs with count 1, before the increment, and
                            // steers the right bullet. Both calls pass the same vector from the
                            // enemy's position shifted up by 5.
                            setDirectionToward(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5);
                            count = 1;
                            enemyBulletSlots[count] = enemyBulletSlots[0] + 1;
                            while (enemyBulletSlots[count] < 40 && count < 2) {
                                if (!enemyBullets[enemyBulletSlots[count]].active) {
                                    enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x + 10, enemies[actorIndex].y + 5);
                                    setDirectionToward(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5);
                                    enemyBulletSlots[count + 1] = enemyBulletSlots[count] + 1;
                                    count++;
                                }
                                enemyBulletSlots[count]++;
                            }
                            break;
                        case 7:
                            // Skill 7 places no bullet; it sets the attack flag and restarts
                            // spriteCount. The code switch still runs on the free slot.
                            attacking = true;
                            spriteCount = 0;
                            break;
                        case 10:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 17);
                            enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                            aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 17, enemyBulletSlots[0]);
                            count = 1;
                            break;
                        case 11:
                            // count starts at 0 so the slot addressed is enemyBulletSlots[0]. It is
                            // set to 1 afterwards as the bullet total.
                            count = 0;
                            // The spawn height depends on the enemy's state: 16 above it when
                            // state is 1, otherwise 29. The aim's y term adds back the same
                            // amount, so the vector runs from the spawn point to the player.
                            enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].state == 1 ? enemies[actorIndex].y - 16 : enemies[actorIndex].y - 29);
                            enemyBullets[enemyBulletSlots[count]].prevAngle = 0;
                            aimDirection8(player.x - enemies[actorIndex].x, enemies[actorIndex].state == 1 ? player.y - enemies[actorIndex].y + 16 : player.y - enemies[actorIndex].y + 29,
                                    enemyBulletSlots[0]);
                            count = 1;
                            break;
                        case 12:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                            enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                            aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y, enemyBulletSlots[0]);
                            count = 1;
                            break;
                        case 13:
                            count = 0;
                            enemyBullets[enemyBulletSlots[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                            // link cycles through 0 to 9 before it is passed on; for example,
                            // 9 becomes 0.
                            enemies[actorIndex].link = (enemies[actorIndex].link + 1) % 10;
                            applyMoveTable(enemies[actorIndex].link);
                            count = 1;
                            break;
                        case 14:
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                            aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5, enemyBulletSlots[0]);
                            count = 1;
                            break;
                        case 15:
                            // The spawn point is fixed and does not depend on the enemy's
                            // position; skill 16 uses x 131 instead.
                            enemyBullets[enemyBulletSlots[0]].setPosition(45, 0);
                            enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                            aimDirection8(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y, enemyBulletSlots[0]);
                            break;
                        case 16:
                            enemyBullets[enemyBulletSlots[0]].setPosition(131, 0);
                            enemyBullets[enemyBulletSlots[0]].prevAngle = 0;
                            aimDirection8(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y, enemyBulletSlots[0]);
                            break;
                        case 17:
                            // Same offset cycle as in the stage-4 branch; offsetIndex is shared
                            // between both branches.
                            enemyBullets[enemyBulletSlots[0]].setPosition(enemies[actorIndex].x + offsetTable[offsetIndex], enemies[actorIndex].y + 10);
                            enemyBullets[enemyBulletSlots[0]].velX = 0;
                            enemyBullets[enemyBulletSlots[0]].velY = 1;
                            offsetIndex++;
                            if (offsetIndex > 9) {
                                offsetIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    switch (shooterType) {
                        case 0:
                            setShotStats(3, 6, 6, 6);
                            enemyBullets[enemyBulletSlots[0]].kind = 0;
                            break;
                        case 1:
                            setShotStats(4, 6, 7, 5);
                            enemyBullets[enemyBulletSlots[0]].kind = 1;
                            // Code 1 links both ways: the bullet records the enemy's index and the
                            // enemy records the bullet's slot index.
                            enemyBullets[enemyBulletSlots[0]].link = actorIndex;
                            enemies[actorIndex].link = enemyBulletSlots[0];
                            break;
                        case 2:
                            groupIndex = 0;
                            // groupIndex drives setShotStatsAt, so each of the count slots filled
                            // above gets the same sprite data.
                            while (groupIndex < count) {
                                setShotStatsAt(2, 3, 3, 1);
                                enemyBullets[enemyBulletSlots[groupIndex]].kind = 2;
                                groupIndex++;
                            }
                            break;
                        case 3:
                            setShotStats(2, 3, 3, 6);
                            enemyBullets[enemyBulletSlots[0]].kind = 2;
                            break;
                        case 4:
                            groupIndex = 0;
                            while (groupIndex < count) {
                                setShotStatsAt(4, 5, 5, 2);
                                enemyBullets[enemyBulletSlots[groupIndex]].kind = 3;
                                enemyBullets[enemyBulletSlots[groupIndex]].animCounter = 0;
                                groupIndex++;
                            }
                            break;
                        case 5:
                            break;
                        case 6:
                            // Code 6 gets sprite data only when the five-way skill 4 fired. Other
                            // skills leave its slot's sprite fields as they were.
                            if (skill == 4) {
                                groupIndex = 0;
                                while (groupIndex < count) {
                                    setShotStatsAt(4, 3, 3, 2);
                                    enemyBullets[enemyBulletSlots[groupIndex]].kind = 2;
                                    groupIndex++;
                                }
                            }
                            break;
                        case 7:
                        case 8:
                            setShotStats(2, 3, 3, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 2;
                            break;
                        case 11:
                        case 17:
                            setShotStats(5, 3, 3, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 4;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            break;
                        case 12:
                            setShotStats(5, 10, 10, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 5;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            break;
                        case 13:
                            setShotStats(3, 3, 3, 7);
                            enemyBullets[enemyBulletSlots[0]].kind = 2;
                            break;
                        case 14:
                        case 51:
                            groupIndex = 0;
                            while (groupIndex < count) {
                                setShotStatsAt(3, 3, 3, 2);
                                enemyBullets[enemyBulletSlots[groupIndex]].kind = 2;
                                groupIndex++;
                            }
                            break;
                        case 16:
                        case 25:
                        case 28:
                            setShotStats(4, 3, 3, 3);
                            enemyBullets[enemyBulletSlots[0]].kind = 2;
                            break;
                        case 19:
                            setShotStats(4, 3, 3, 1);
                            enemyBullets[enemyBulletSlots[0]].kind = 2;
                            break;
                        case 20:
                            setShotStats(3, 3, 3, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 4;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            break;
                        case 21:
                        case 23:
                        case 24:
                            setShotStats(5, 3, 3, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 2;
                            break;
                        case 22:
                            setShotStats(5, 6, 6, 2);
                            enemyBullets[enemyBulletSlots[0]].kind = 0;
                            break;
                        case 26:
                            setShotStats(8, 5, 5, 3);
                            enemyBullets[enemyBulletSlots[0]].kind = 6;
                            enemyBullets[enemyBulletSlots[0]].state = 0;
                            enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            break;
                        case 27:
                            // Code 27 uses a small sprite for the aimed skill 5 and the larger
                            // animated kind 7 for any other skill.
                            if (skill == 5) {
                                setShotStats(2, 3, 3, 2);
                                enemyBullets[enemyBulletSlots[0]].kind = 2;
                            } else {
                                setShotStats(6, 8, 8, 2);
                                enemyBullets[enemyBulletSlots[0]].kind = 7;
                                enemyBullets[enemyBulletSlots[0]].animCounter = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                enemyBulletSlots[0]++;
            }
        }
    }

    /**
     * Writes sprite data into the slot at enemyBulletSlots[groupIndex], so callers must set groupIndex first.
     * It is used for groups of bullets.
     */
    private void setShotStatsAt(int attackPower, int width, int height, int speedFactor) {
        enemyBullets[enemyBulletSlots[groupIndex]].attack = attackPower;
        enemyBullets[enemyBulletSlots[groupIndex]].halfWidth = width;
        enemyBullets[enemyBulletSlots[groupIndex]].halfHeight = height;
        enemyBullets[enemyBulletSlots[groupIndex]].speed = speedFactor;
    }

    /**
     * Like setShotStatsAt, but always writes to the first free slot, enemyBulletSlots[0].
     */
    private void setShotStats(int attackPower, int width, int height, int speedFactor) {
        enemyBullets[enemyBulletSlots[0]].attack = attackPower;
        enemyBullets[enemyBulletSlots[0]].halfWidth = width;
        enemyBullets[enemyBulletSlots[0]].halfHeight = height;
        enemyBullets[enemyBulletSlots[0]].speed = speedFactor;
    }

    // Picks one of five speed steps per quadrant so the bullet heads toward (rx, ry).
    private void setDirectionToward(int rx, int ry) {
        // The bullet written is enemyBullets[enemyBulletSlots[count]], so callers choose the slot through
        // count. Signs are split off first so the ratio tests below compare magnitudes only.
        if (rx < 0) {
            dirX = -1;
            rx = -rx;
        } else {
            dirX = 1;
        }
        if (ry < 0) {
            dirY = -1;
            ry = -ry;
        } else {
            dirY = 1;
        }
        // Ratios are compared by cross-multiplying, so an rx of 0 needs no special case: any ry
        // then gives (0, 3). A vector of (0, 0) also gives (0, 3), downward, since both signs
        // default to +1. The bands of ry/rx are: 6 and up gives (0, 3), 5/3 to 6 gives (1, 3), 3/5
        // to 5/3 gives (2, 2), 1/6 to 3/5 gives (3, 1), and anything lower gives (3, 0). For
        // example, rx 10 and ry 20 fail 20 >= 60 but pass 60 >= 50, giving (1, 3).
        if (ry >= 6 * rx) {
            enemyBullets[enemyBulletSlots[count]].velX = 0;
            enemyBullets[enemyBulletSlots[count]].velY = 3;
        } else if (3 * ry >= 5 * rx) {
            enemyBullets[enemyBulletSlots[count]].velX = 1;
            enemyBullets[enemyBulletSlots[count]].velY = 3;
        } else if (5 * ry >= 3 * rx) {
            enemyBullets[enemyBulletSlots[count]].velX = 2;
            enemyBullets[enemyBulletSlots[count]].velY = 2;
        } else if (6 * ry >= rx) {
            enemyBullets[enemyBulletSlots[count]].velX = 3;
            enemyBullets[enemyBulletSlots[count]].velY = 1;
        } else {
            enemyBullets[enemyBulletSlots[count]].velX = 3;
            enemyBullets[enemyBulletSlots[count]].velY = 0;
        }
        // Signs are applied last; for example, rx -10 and ry 20 end at speed (-1, 3).
        enemyBullets[enemyBulletSlots[count]].velX *= dirX;
        enemyBullets[enemyBulletSlots[count]].velY *= dirY;
    }

	private void aimDirection12(int dx, int dy, int bulletSlot)
	{
		// dx and dy are the target minus this object. Their signs go to dirX/dirY and only the
		// magnitudes are classified. With dx = dy = 0 the first test holds and the angle is 0,
		// straight down.
		if (dx<0)
		{
			dirX = -1;
			dx = -dx;
		}
		else
			dirX = 1;
		if (dy<0)
		{
			dirY = -1;
			dy = -dy;
		}
		else
			dirY = 1;
		// CALCULATES ANGLE BASED ON TARGET'S X/Y POSITION RELATIVE TO THIS OBJECT
		if (dy >= 5 * dx)
			enemyBullets[bulletSlot].angle = 0;
		else if (dy >= dx)
			enemyBullets[bulletSlot].angle = 11;
		else if (5 * dy >= dx)
			enemyBullets[bulletSlot].angle = 10;
		else
			enemyBullets[bulletSlot].angle = 9;
		// The tests above classify the down-right quadrant. (12 - a) % 12 mirrors left-right
		// (11→1, 9→3) and (18 - a) % 12 mirrors up-down (0→6, 10→8). Example: dx 10, dy -3
		// classifies as 10, mirrors to 8 and gets velocity (2, -1).
		if (dirX == -1)
			enemyBullets[bulletSlot].angle = (12 - enemyBullets[bulletSlot].angle) % 12;
		if (dirY == -1)
			enemyBullets[bulletSlot].angle = (12 - enemyBullets[bulletSlot].angle + 6) % 12;
		// TURNS ONE STEP FROM THE PREVIOUS ANGLE ALONG THE SHORTER WAY TO THE TARGET
		if (enemyBullets[bulletSlot].prevAngle != enemyBullets[bulletSlot].angle)
		{
			// Only one step is taken per call, so angle ends at prevAngle ± 1 rather than at the
			// target, and both fields hold the same value afterwards.
			if (enemyBullets[bulletSlot].prevAngle < 6)
			{
				// For prevAngle 0..5 this steps +1 only when the target is 1 to 5 steps ahead.
				// Otherwise it steps -1 (+11 mod 12). An exactly opposite target, for example prev
				// 2 and target 8, turns -1 to 1.
				if (((enemyBullets[bulletSlot].prevAngle + 6) % 12 > enemyBullets[bulletSlot].angle) && (enemyBullets[bulletSlot].prevAngle < enemyBullets[bulletSlot].angle))
				{
					enemyBullets[bulletSlot].angle = (enemyBullets[bulletSlot].prevAngle + 1) % 12;
					enemyBullets[bulletSlot].prevAngle = enemyBullets[bulletSlot].angle;
				}
				else
				{
					enemyBullets[bulletSlot].angle = (enemyBullets[bulletSlot].prevAngle + 11) % 12;
					enemyBullets[bulletSlot].prevAngle = enemyBullets[bulletSlot].angle;
				}
			}
			else
			{
				// For prevAngle 6..11, (prevAngle + 6) % 12 equals prevAngle - 6. Targets from
				// there up to prevAngle - 1 step -1 and all others step +1, so an opposite target
				// again turns -1.
				if (((enemyBullets[bulletSlot].prevAngle + 6) % 12 <= enemyBullets[bulletSlot].angle) && (enemyBullets[bulletSlot].prevAngle >= enemyBullets[bulletSlot].angle))
				{
					enemyBullets[bulletSlot].angle = (enemyBullets[bulletSlot].prevAngle + 11) % 12;
					enemyBullets[bulletSlot].prevAngle = enemyBullets[bulletSlot].angle;
				}
				else
				{
					enemyBullets[bulletSlot].angle = (enemyBullets[bulletSlot].prevAngle + 1) % 12;
					enemyBullets[bulletSlot].prevAngle = enemyBullets[bulletSlot].angle;
				}
			}
		}
		// CHANGES VELOCITY TO UPDATED ANGLE
		switch (enemyBullets[bulletSlot].angle)
		{
			// Angle 0 points down (+y), 3 left, 6 up and 9 right. There is no default, so an angle
			// outside 0..11 keeps the old velX/velY.
			case 0:
			{
				enemyBullets[bulletSlot].velX = 0;
				enemyBullets[bulletSlot].velY = 3;
				break;
			}
			case 1:
			{
				enemyBullets[bulletSlot].velX = -1;
				enemyBullets[bulletSlot].velY = 2;
				break;
			}
			case 2:
			{
				enemyBullets[bulletSlot].velX = -2;
				enemyBullets[bulletSlot].velY = 1;
				break;
			}
			case 3:
			{
				enemyBullets[bulletSlot].velX = -3;
				enemyBullets[bulletSlot].velY = 0;
				break;
			}
			case 4:
			{
				enemyBullets[bulletSlot].velX = -2;
				enemyBullets[bulletSlot].velY = -1;
				break;
			}
			case 5:
			{
				enemyBullets[bulletSlot].velX = -1;
				enemyBullets[bulletSlot].velY = -2;
				break;
			}
			case 6:
			{
				enemyBullets[bulletSlot].velX = 0;
				enemyBullets[bulletSlot].velY = -3;
				break;
			}
			case 7:
			{
				enemyBullets[bulletSlot].velX = 1;
				enemyBullets[bulletSlot].velY = -2;
				break;
			}
			case 8:
			{
				enemyBullets[bulletSlot].velX = 2;
				enemyBullets[bulletSlot].velY = -1;
				break;
			}
			case 9:
			{
				enemyBullets[bulletSlot].velX = 3;
				enemyBullets[bulletSlot].velY = 0;
				break;
			}
			case 10:
			{
				enemyBullets[bulletSlot].velX = 2;
				enemyBullets[bulletSlot].velY = 1;
				break;
			}
			case 11:
			{
				enemyBullets[bulletSlot].velX = 1;
				enemyBullets[bulletSlot].velY = 2;
				break;
			}
		}
	}

	private void aimDirection8(int dx, int dy, int bulletSlot)
	{
		// Same scheme with 8 directions: dy/dx of at least 2.5 gives 0, at least 0.4 gives 7,
		// otherwise 6. Example: dx -4, dy 6 classifies as 7, mirrors to 1 and gets velocity (-2,
		// 2).
		if (dx<0)
		{
			dirX = -1;
			dx = -dx;
		}
		else
			dirX = 1;
		if (dy<0)
		{
			dirY = -1;
			dy = -dy;
		}
		else
			dirY = 1;
		// CALCULATES ANGLE BASED ON TARGET'S X/Y POSITION RELATIVE TO THIS OBJECT
		if (2 * dy >= 5 * dx)
			enemyBullets[bulletSlot].angle = 0;
		else if (5 * dy >= 2 * dx)
			enemyBullets[bulletSlot].angle = 7;
		else
			enemyBullets[bulletSlot].angle = 6;
		enemyBullets[bulletSlot].velX *= dirX;
		enemyBullets[bulletSlot].velY *= dirY;
		if (dirX == -1)
			enemyBullets[bulletSlot].angle = (8 - enemyBullets[bulletSlot].angle) % 8;
		if (dirY == -1)
			enemyBullets[bulletSlot].angle = (8 - enemyBullets[bulletSlot].angle + 4) % 8;
		// TURNS ONE STEP FROM THE PREVIOUS ANGLE ALONG THE SHORTER WAY TO THE TARGET
		if (enemyBullets[bulletSlot].prevAngle != enemyBullets[bulletSlot].angle)
		{
			if (enemyBullets[bulletSlot].prevAngle < 4)
			{
				// This steps +1 when the target is 1 to 3 steps ahead of prevAngle, otherwise -1
				// (+7 mod 8). An opposite target turns -1.
				if (((enemyBullets[bulletSlot].prevAngle + 4) % 8 > enemyBullets[bulletSlot].angle) && (enemyBullets[bulletSlot].prevAngle < enemyBullets[bulletSlot].angle))
				{
					enemyBullets[bulletSlot].angle = (enemyBullets[bulletSlot].prevAngle + 1) % 8;
					enemyBullets[bulletSlot].prevAngle = enemyBullets[bulletSlot].angle;
				}
				else
				{
					enemyBullets[bulletSlot].angle = (enemyBullets[bulletSlot].prevAngle + 7) % 8;
					enemyBullets[bulletSlot].prevAngle = enemyBullets[bulletSlot].angle;
				}
			}
			else
			{
				if (((enemyBullets[bulletSlot].prevAngle + 4) % 8 <= enemyBullets[bulletSlot].angle) && (enemyBullets[bulletSlot].prevAngle >= enemyBullets[bulletSlot].angle))
				{
					enemyBullets[bulletSlot].angle = (enemyBullets[bulletSlot].prevAngle + 7) % 8;
					enemyBullets[bulletSlot].prevAngle = enemyBullets[bulletSlot].angle;
				}
				else
				{
					enemyBullets[bulletSlot].angle = (enemyBullets[bulletSlot].prevAngle + 1) % 8;
					enemyBullets[bulletSlot].prevAngle = enemyBullets[bulletSlot].angle;
				}
			}
		}
		// CHANGES VELOCITY TO UPDATED ANGLE
		switch (enemyBullets[bulletSlot].angle)
		{
			// Angle 0 points down, 2 left, 4 up and 6 right. There is no default, so an
			// out-of-range angle keeps the old velocity.
			case 0:
			{
				enemyBullets[bulletSlot].velX = 0;
				enemyBullets[bulletSlot].velY = 3;
				break;
			}
			case 1:
			{
				enemyBullets[bulletSlot].velX = -2;
				enemyBullets[bulletSlot].velY = 2;
				break;
			}
			case 2:
			{
				enemyBullets[bulletSlot].velX = -3;
				enemyBullets[bulletSlot].velY = 0;
				break;
			}
			case 3:
			{
				enemyBullets[bulletSlot].velX = -2;
				enemyBullets[bulletSlot].velY = -2;
				break;
			}
			case 4:
			{
				enemyBullets[bulletSlot].velX = 0;
				enemyBullets[bulletSlot].velY = -3;
				break;
			}
			case 5:
			{
				enemyBullets[bulletSlot].velX = 2;
				enemyBullets[bulletSlot].velY = -2;
				break;
			}
			case 6:
			{
				enemyBullets[bulletSlot].velX = 3;
				enemyBullets[bulletSlot].velY = 0;
				break;
			}
			case 7:
			{
				enemyBullets[bulletSlot].velX = 2;
				enemyBullets[bulletSlot].velY = 2;
				break;
			}
		}
	}

	/**
	 * moveId must be 0..9. Example: moveId 3 sets velX 1 and velY 9 on
	 * enemyBullets[enemyBulletSlots[count]]. Rows 6..9 repeat rows 4..1.
	 */
	private void applyMoveTable(int moveId)
	{
		int moveTable[][] = 
		{ { -6, 6}, { -3, 8}, { -1, 9}, { 1, 9}, { 3, 8}, { 6, 6}, { 3, 8}, { 1, 9}, { -1, 9}, { -3, 8}};
		enemyBullets[enemyBulletSlots[count]].velX = moveTable[moveId][0];
		enemyBullets[enemyBulletSlots[count]].velY = moveTable[moveId][1];
	}

	/**
	 * Advances 40 enemyBullets entries by one tick against the first 20 bullets, so both arrays must
	 * be filled to those sizes. Stage above 3 handles types 4, 10, 6 and 8; otherwise 4, 5, 6 and
	 * 7. Other types only move and get culled. objIndex is a field and reads 40 afterwards.
	 */
	private void updateEnemyBullets()
	{
		if (stage > 3)
		{
			for (objIndex = 0; objIndex < 40; objIndex++)
			{
				if (enemyBullets[objIndex].active)
				{
					if (enemyBullets[objIndex].dead && scrolled)
					{
						enemyBullets[objIndex].y++;
					}
					if (enemyBullets[objIndex].kind == 4) // HOMING, DESTROYED BY ONE BULLET
					{
						// A hit homing object continues here, skipping the timer, cull and move
						// below. It stays alive and moves only by the scroll step.
						if (enemyBullets[objIndex].dead)
							continue;
						for (int i = 0; i < 20; i++)
						{
							// Centre distance is compared with the summed halfWidth/halfHeight plus 2 pixels,
							// so half widths 4 and 3 collide at an x gap of 9 or less. The loop does not
							// stop at the first hit, so every overlapping bullet is removed.
							if (bullets[i].active && player.active)
								if ((absDifference(enemyBullets[objIndex].x, bullets[i].x) <= (enemyBullets[objIndex].halfWidth + bullets[i].halfWidth + 2)) && (absDifference(enemyBullets[objIndex].y, bullets[i].y) <= (enemyBullets[objIndex].halfHeight + bullets[i].halfHeight + 2)))
								{
									enemyBullets[objIndex].dead = true;
									bullets[i].active = false;
								}
						}
						enemyBullets[objIndex].timer++;
						// timer is advanced first, so re-aiming happens at ticks 5, 10, ..., 55,
						// which is eleven one-step turns at most.
						if ((enemyBullets[objIndex].timer % 5 == 0) && (enemyBullets[objIndex].timer < 60) && player.active)
							aimDirection12(player.x - enemyBullets[objIndex].x, player.y - enemyBullets[objIndex].y, objIndex);
					}
					else if (enemyBullets[objIndex].kind == 10) // HOMING, LOSES HP PER BULLET
					{
						if (enemyBullets[objIndex].dead)
							continue;
						for (int i = 0; i < 20; i++)
						{
							if (bullets[i].active && player.active)
								if ((absDifference(enemyBullets[objIndex].x, bullets[i].x) <= (enemyBullets[objIndex].halfWidth + bullets[i].halfWidth + 2)) && (absDifference(enemyBullets[objIndex].y, bullets[i].y) <= (enemyBullets[objIndex].halfHeight + bullets[i].halfHeight + 2)))
								{
									bullets[i].active = false;
									// Every overlapping bullet this tick subtracts its power, even
									// after hp reaches 0.
									enemyBullets[objIndex].hp -= bullets[i].attack;
									if (enemyBullets[objIndex].hp <= 0)
										enemyBullets[objIndex].dead = true;
								}
						}
						enemyBullets[objIndex].timer++;
						if ((enemyBullets[objIndex].timer % 5 == 0) && (enemyBullets[objIndex].timer < 60) && player.active)
							aimDirection12(player.x - enemyBullets[objIndex].x, player.y - enemyBullets[objIndex].y, objIndex);
					}
					else if (enemyBullets[objIndex].kind == 6)
					// ANIMATION FRAMES AND HITBOX SIZE BY TIMER
					{
						// Frames change at ticks 15, 22, 25, 28, 35, 40 and 43, and the object
						// dies at 46. Frames 0, 1 and 7 keep the previous hitbox. This type is
						// never tested against bullets.
						if (enemyBullets[objIndex].timer < 15)
							enemyBullets[objIndex].state = 0;
						else if (enemyBullets[objIndex].timer < 22)
							enemyBullets[objIndex].state = 1;
						else if (enemyBullets[objIndex].timer < 25)
						{
							enemyBullets[objIndex].halfWidth = 7;
							enemyBullets[objIndex].halfHeight = 7;
							enemyBullets[objIndex].state = 2;
						}
						else if (enemyBullets[objIndex].timer < 28)
						{
							enemyBullets[objIndex].halfWidth = 9;
							enemyBullets[objIndex].halfHeight = 9;
							enemyBullets[objIndex].state = 3;
						}
						else if (enemyBullets[objIndex].timer < 35)
						{
							enemyBullets[objIndex].halfWidth = 14;
							enemyBullets[objIndex].halfHeight = 14;
							enemyBullets[objIndex].state = 4;
						}
						else if (enemyBullets[objIndex].timer < 40)
						{
							enemyBullets[objIndex].halfWidth = 12;
							enemyBullets[objIndex].halfHeight = 12;
							enemyBullets[objIndex].state = 5;
						}
						else if (enemyBullets[objIndex].timer < 43)
						{
							enemyBullets[objIndex].halfWidth = 9;
							enemyBullets[objIndex].halfHeight = 9;
							enemyBullets[objIndex].state = 6;
						}
						else if (enemyBullets[objIndex].timer < 46)
							enemyBullets[objIndex].state = 7;
						else
							enemyBullets[objIndex].active = false;
						enemyBullets[objIndex].timer++;
					}
					else if (enemyBullets[objIndex].kind == 8) // HITBOX SHRINKS AS TIMER GROWS
					{
						// This branch reads timer without advancing it. Up to 3 the hitbox is left
						// unchanged.
						if (enemyBullets[objIndex].timer > 11)
						{
							enemyBullets[objIndex].halfWidth = 4;
							enemyBullets[objIndex].halfHeight = 4;
						}
						else if (enemyBullets[objIndex].timer > 7)
						{
							enemyBullets[objIndex].halfWidth = 7;
							enemyBullets[objIndex].halfHeight = 7;
						}
						else if (enemyBullets[objIndex].timer > 3)
						{
							enemyBullets[objIndex].halfWidth = 10;
							enemyBullets[objIndex].halfHeight = 10;
						}
					}
					// The cull uses the position before this tick's move, so an object stepped
					// past the 176 by 208 area is removed next tick. Each step is speed times
					// velocity, so speed 2 with velY 3 moves 6 pixels.
					if ((enemyBullets[objIndex].y > 208) || (enemyBullets[objIndex].x < 0) || (enemyBullets[objIndex].x > 176) || (enemyBullets[objIndex].y < 0))
						enemyBullets[objIndex].active = false;
					else
					{
						enemyBullets[objIndex].x += enemyBullets[objIndex].speed * enemyBullets[objIndex].velX;
						enemyBullets[objIndex].y += enemyBullets[objIndex].speed * enemyBullets[objIndex].velY;
					}
				}
			}
		}
		else
		{
			for (objIndex = 0; objIndex < 40; objIndex++)
			{
				if (enemyBullets[objIndex].active)
				{
					if (enemyBullets[objIndex].dead && scrolled)
					{
						enemyBullets[objIndex].y++;
					}
					if (enemyBullets[objIndex].kind == 4) // HOMING, DESTROYED BY ONE BULLET
					{
						if (enemyBullets[objIndex].dead)
							continue;
						for (int i = 0; i < 20; i++)
						{
							if (bullets[i].active && player.active)
								if ((absDifference(enemyBullets[objIndex].x, bullets[i].x) <= (enemyBullets[objIndex].halfWidth + bullets[i].halfWidth + 2)) && (absDifference(enemyBullets[objIndex].y, bullets[i].y) <= (enemyBullets[objIndex].halfHeight + bullets[i].halfHeight + 2)))
								{
									enemyBullets[objIndex].dead = true;
									bullets[i].active = false;
								}
						}
						enemyBullets[objIndex].timer++;
						if ((enemyBullets[objIndex].timer % 5 == 0) && (enemyBullets[objIndex].timer < 60) && player.active)
							aimDirection12(player.x - enemyBullets[objIndex].x, player.y - enemyBullets[objIndex].y, objIndex);
					}
					else if (enemyBullets[objIndex].kind == 5) // 8-DIRECTION HOMING FOR A SHORT TIME
					{
						if (enemyBullets[objIndex].dead)
							continue;
						for (int i = 0; i < 20; i++)
						{
							// Types 5 and 7 test overlap with no extra slack.
							if (bullets[i].active && player.active)
								if ((absDifference(enemyBullets[objIndex].x, bullets[i].x) <= (enemyBullets[objIndex].halfWidth + bullets[i].halfWidth)) && (absDifference(enemyBullets[objIndex].y, bullets[i].y) <= (enemyBullets[objIndex].halfHeight + bullets[i].halfHeight)))
								{
									enemyBullets[objIndex].dead = true;
									bullets[i].active = false;
								}
						}
						enemyBullets[objIndex].timer++;
						// This type turns only at ticks 5 and 10, then flies straight.
						if ((enemyBullets[objIndex].timer % 5 == 0) && (enemyBullets[objIndex].timer < 12) && player.active)
							aimDirection8(player.x - enemyBullets[objIndex].x, player.y - enemyBullets[objIndex].y, objIndex);
					}
					else if (enemyBullets[objIndex].kind == 6)
					// ANIMATION FRAMES AND HITBOX SIZE BY TIMER
					{
						if (enemyBullets[objIndex].timer < 15)
							enemyBullets[objIndex].state = 0;
						else if (enemyBullets[objIndex].timer < 22)
							enemyBullets[objIndex].state = 1;
						else if (enemyBullets[objIndex].timer < 25)
						{
							enemyBullets[objIndex].halfWidth = 7;
							enemyBullets[objIndex].halfHeight = 7;
							enemyBullets[objIndex].state = 2;
						}
						else if (enemyBullets[objIndex].timer < 28)
						{
							enemyBullets[objIndex].halfWidth = 9;
							enemyBullets[objIndex].halfHeight = 9;
							enemyBullets[objIndex].state = 3;
						}
						else if (enemyBullets[objIndex].timer < 35)
						{
							enemyBullets[objIndex].halfWidth = 14;
							enemyBullets[objIndex].halfHeight = 14;
							enemyBullets[objIndex].state = 4;
						}
						else if (enemyBullets[objIndex].timer < 40)
						{
							enemyBullets[objIndex].halfWidth = 12;
							enemyBullets[objIndex].halfHeight = 12;
							enemyBullets[objIndex].state = 5;
						}
						else if (enemyBullets[objIndex].timer < 43)
						{
							enemyBullets[objIndex].halfWidth = 9;
							enemyBullets[objIndex].halfHeight = 9;
							enemyBullets[objIndex].state = 6;
						}
						else if (enemyBullets[objIndex].timer < 46)
							enemyBullets[objIndex].state = 7;
						else
							enemyBullets[objIndex].active = false;
						enemyBullets[objIndex].timer++;
					}
					else if (enemyBullets[objIndex].kind == 7) // 8-DIRECTION HOMING
					{
						if (enemyBullets[objIndex].dead)
							continue;
						for (int i = 0; i < 20; i++)
						{
							if (bullets[i].active && player.active)
								if ((absDifference(enemyBullets[objIndex].x, bullets[i].x) <= (enemyBullets[objIndex].halfWidth + bullets[i].halfWidth)) && (absDifference(enemyBullets[objIndex].y, bullets[i].y) <= (enemyBullets[objIndex].halfHeight + bullets[i].halfHeight)))
								{
									enemyBullets[objIndex].dead = true;
									bullets[i].active = false;
								}
						}
						enemyBullets[objIndex].timer++;
						if ((enemyBullets[objIndex].timer % 5 == 0) && (enemyBullets[objIndex].timer < 60) && player.active)
							aimDirection8(player.x - enemyBullets[objIndex].x, player.y - enemyBullets[objIndex].y, objIndex);
					}
					if ((enemyBullets[objIndex].y > 208) || (enemyBullets[objIndex].x < 0) || (enemyBullets[objIndex].x > 176) || (enemyBullets[objIndex].y < 0))
						enemyBullets[objIndex].active = false;
					else
					{
						enemyBullets[objIndex].x += enemyBullets[objIndex].speed * enemyBullets[objIndex].velX;
						enemyBullets[objIndex].y += enemyBullets[objIndex].speed * enemyBullets[objIndex].velY;
					}
				}
			}
		}
		return;
	}

    
    /**
     * Slot 0 or 1 reads flags and values from records 1 and 2, slots 2..11 read record slotIndex +
     * 1, and slot 12 reads the version byte from record 13. Any index below 0 takes the first
     * branch; above 12 nothing is read. A store with fewer than 13 records is filled with defaults
     * instead, and nothing is loaded on that call. Record store errors are ignored, so fields keep
     * whatever was read before the failure.
     */
    protected void loadSlot(int slotIndex)
    {
        System.gc();
        try
        {
            recordStore = RecordStore.openRecordStore("dragon1", true);
            // A slot record is ten 4-byte ints, 40 bytes: power level, score, five inventory entries,
            // inventoryCount, queueIndex and hp. scoresBuffer holds the five ints of savedValues.
            byte[] buffer = new byte[40];
            byte[] scoresBuffer = new byte[20];
            byte[] versionBuffer = new byte[1];

            if (recordStore.getNumRecords() < 13)
            {
                flags[0] = 1;
                flags[1] = 1;
                flags[2] = 0;
                flags[3] = 1;
                for (int i = buffer.length - 1; i >= 0; i--)
                {
                    buffer[i] = 0;
                }
                // Record ids start at 1 in a new store, so flags becomes record 1, the 20-byte
                // values record 2, and the ten slot records 3 to 12. The setRecord loop and the
                // reads below depend on that numbering.
                recordStore.addRecord(flags, 0, flags.length);
                recordStore.addRecord(scoresBuffer, 0, scoresBuffer.length);
                for (int i = 0; i < 10; i++)
                {
                    recordStore.addRecord(buffer, 0, buffer.length);
                }

                // Each new slot ends with 19 at offset 36, the field later read into
                // player.hp; all other fields start at 0.
                writeInt(buffer, 0, 0);
                writeInt(buffer, 4, 0);
                writeInt(buffer, 8, 0);
                writeInt(buffer, 12, 0);
                writeInt(buffer, 16, 0);
                writeInt(buffer, 20, 0);
                writeInt(buffer, 24, 0);
                writeInt(buffer, 28, 0);
                writeInt(buffer, 32, 0);
                writeInt(buffer, 36, 19);                
                
                for (int i = 3; i < 13; i++)
                {
                    recordStore.setRecord(i, buffer, 0, buffer.length);
                }                
                // The version is stored as one byte in record 13, so saveVersion must fit a signed
                // byte to read back unchanged.
                versionBuffer[0] = (byte)saveVersion;
                recordStore.addRecord(versionBuffer, 0, versionBuffer.length);
            }
            else if (slotIndex < 2)
            {
                // flags is replaced by the stored array, not filled in place.
                flags = recordStore.getRecord(1);
                byte[] data = recordStore.getRecord(2);
                for (int i = 0; i < 5; i++)
                {
                    savedValues[i] = readInt(data, 4 * i);
                }
            }
            else if (slotIndex < 12)
            {
                // player and an inventory of at least five entries must exist before a game slot
                // is loaded.
                byte[] data = recordStore.getRecord(slotIndex + 1);
                player.kind = readInt(data, 0);
                player.score = readInt(data, 4);
                inventory[0] = readInt(data, 8);
                inventory[1] = readInt(data, 12);
                inventory[2] = readInt(data, 16);
                inventory[3] = readInt(data, 20);
                inventory[4] = readInt(data, 24);
                inventoryCount = readInt(data, 28);
                queueIndex = readInt(data, 32);
                player.hp = readInt(data, 36);
                // The stored extra is overwritten, so after loading it is always 0.
                player.score = 0;
            }
            else if (slotIndex == 12)
            {
                byte[] data = recordStore.getRecord(slotIndex + 1);
                // data[0] is signed, so saveVersion reads as -128..127.
                saveVersion = data[0];
            }
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

        
    /**
     * Advances enemies[actorIndex] one tick: loop rule for the stage, frame timing from
     * frameTable, per-type state, then movement by the current op. Stages 0–3 use the first
     * movement table, stage 4 and up the second.
     */
    private void stepActor()
    {

        if (stage < 4)
        {
            // For a boss, the frame wraps back once it passes a threshold, so later frames are
            // never played. For example, stage 1 while subBossActive replays frames 2 to 9.
            if (enemies[actorIndex].special)
            {
                if (stage == 1)
                {
                    // subBossActive wins; finalBossActive applies only when the subBossActive wrap does not fire
                    // this tick.
                    if (subBossActive && enemies[actorIndex].frame > 9)
                    {
                        enemies[actorIndex].frame = 2;
                        enemies[actorIndex].frameTimer = 0;
                    }
                    else if (finalBossActive && enemies[actorIndex].frame > 12)
                    {
                        enemies[actorIndex].frame = 3;
                        enemies[actorIndex].frameTimer = 0;
                    }
                }
                else if (stage == 2)
                {
                    // type picks the loop: 16 replays frames 2–6, 19 replays 2–11, and any other
                    // type replays 2–3.
                    if (enemies[actorIndex].type == 16)
                    {
                        if (enemies[actorIndex].frame > 6)
                        {
                            enemies[actorIndex].frame = 2;
                            enemies[actorIndex].frameTimer = 0;
                        }
                    }
                    else if (enemies[actorIndex].type == 19)
                    {
                        if (enemies[actorIndex].frame > 11)
                        {
                            enemies[actorIndex].frame = 2;
                            enemies[actorIndex].frameTimer = 0;
                        }
                    }
                    else if (enemies[actorIndex].frame > 3)
                    {
                        enemies[actorIndex].frame = 2;
                        enemies[actorIndex].frameTimer = 0;
                    }
                }
            }
            currentOp = frameTable[enemies[actorIndex].kind][enemies[actorIndex].frame * 3 + 2];
            frameDuration = frameTable[enemies[actorIndex].kind][enemies[actorIndex].frame * 3 + 3];
            skillId = frameTable[enemies[actorIndex].kind][enemies[actorIndex].frame * 3 + 4];
            actorType = frameTable[enemies[actorIndex].kind][3];
            lastFrame = frameTable[enemies[actorIndex].kind][2];
            // A frame lasts frameDuration + 1 ticks: with duration 3 the timer reads 0, 1, 2, 3
            // and the frame advances on the fourth tick. On that tick the movement below still
            // uses the old frame's op, read above.
            if (enemies[actorIndex].frameTimer == frameDuration)
            {
                if (skillId != 0)
                {
                    useSkill(actorType, skillId);
                }
                // Hitting the duration on the last frame ends the actor without moving it this
                // tick.
                if (enemies[actorIndex].frame == lastFrame)
                {
                    enemies[actorIndex].active = false;
                    return;
                }
                enemies[actorIndex].frame++;
                // Set to -1 so the increment below starts the new frame at 0.
                enemies[actorIndex].frameTimer = -1;
            }
            enemies[actorIndex].frameTimer++;
            switch (actorType)
            {
            case 0:
                if (currentOp == 27)
                {
                    enemies[actorIndex].forward = true;
                }
                else
                {
                    enemies[actorIndex].forward = false;
                }
                break;
            case 1:
                // Type 1 on op 26 drops by 5 and returns, skipping drift cancelling and the
                // movement switch.
                if (currentOp == 26)
                {
                    enemies[actorIndex].y += 5;
                    return;
                }
                break;
            case 4:
                // After the increment above, frameTimer is 0 only on the tick the frame advanced,
                // so forward is cleared on that tick.
                if (currentOp == 38 && enemies[actorIndex].frameTimer != 0)
                {
                    enemies[actorIndex].forward = true;
                }
                else
                {
                    enemies[actorIndex].forward = false;
                }
                break;
            case 12:
                // Ops 30–32 give states 1–3; any other op leaves state unchanged.
                if (currentOp == 30)
                {
                    enemies[actorIndex].state = 1;
                }
                else if (currentOp == 31)
                {
                    enemies[actorIndex].state = 2;
                }
                else if (currentOp == 32)
                {
                    enemies[actorIndex].state = 3;
                }
                break;
            case 23:
            case 51:
                // Every op other than 11 and 33 gives state 2.
                if (currentOp == 11)
                {
                    enemies[actorIndex].state = 0;
                }
                else if (currentOp == 33)
                {
                    enemies[actorIndex].state = 1;
                }
                else
                {
                    enemies[actorIndex].state = 2;
                }
                break;
            case 24:
                switch (currentOp)
                {
                case 16:
                    enemies[actorIndex].state = 3;
                    break;

                case 15:
                    enemies[actorIndex].state = 5;
                    break;

                case 10:
                    enemies[actorIndex].state = 2;
                    break;

                case 14:
                    enemies[actorIndex].state = 1;
                    break;

                case 13:
                    enemies[actorIndex].state = 7;
                    break;

                case 11:
                    enemies[actorIndex].state = 0;
                    break;

                case 12:
                    enemies[actorIndex].state = 4;
                    break;

                case 9:
                    enemies[actorIndex].state = 6;
                    break;
                }
                break;
            }
            // Ops 0–8 and 27 each add 1 to y besides their motion. In these modes that extra 1 is
            // cancelled, so op 2 with speed 3 moves y by 3 instead of 4.
            if ((subBossActive || finalBossActive || autoPlay) && (currentOp <= 8 || currentOp == 27))
            {
                enemies[actorIndex].y--;
            }
            // Diagonals move speed - 1 per axis, and skewed ops use speed - 3 on one axis: speed 4
            // gives 3 and 1. Speed 2 makes speed - 3 negative, which reverses that axis.
            switch (currentOp)
            {
            case 0:
                enemies[actorIndex].x += enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 1:
                enemies[actorIndex].x -= enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 2:
            case 30:
            case 31:
            case 32:
                enemies[actorIndex].y += enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 3:
                enemies[actorIndex].y -= enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 4:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 5:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 6:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 7:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 8:
            case 34:
                enemies[actorIndex].y++;
                break;

            case 9:
                enemies[actorIndex].x += enemies[actorIndex].speed;
                break;

            case 10:
                enemies[actorIndex].x -= enemies[actorIndex].speed;
                break;

            case 11:
                enemies[actorIndex].y += enemies[actorIndex].speed;
                break;

            case 12:
                enemies[actorIndex].y -= enemies[actorIndex].speed;
                break;

            // In this table ops 13–16 all move +(speed-1) on both axes, and ops 18–25 share two
            // vectors. The table for stage 4 and up gives each of them its own direction.
            case 13:
            case 14:
            case 15:
            case 16:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                break;

            case 17:
                if (actorType == 4)
                {
                    // Angle has 16 steps, so +4 is a quarter turn. % 16 keeps it 0–15 as long as
                    // it starts non-negative.
                    enemies[actorIndex].rotation = (enemies[actorIndex].rotation + 4) % 16;
                }
                break;

            case 18:
            case 20:
            case 22:
            case 24:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 3;
                break;

            case 19:
            case 21:
            case 23:
            case 25:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 3;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                break;

            case 27:
                if (actorType == 1)
                {
                    enemies[actorIndex].rotation = (enemies[actorIndex].rotation + 1) % 16;
                }
                enemies[actorIndex].y++;
                break;

            case 35:
                enemies[actorIndex].y--;
                break;

            // Op 38 turns any actor type, while op 17 turns only type 4 and op 27 only type 1.
            case 38:
                enemies[actorIndex].rotation = (enemies[actorIndex].rotation + 4) % 16;
                break;
            }
        }
        else
        {
            if (enemies[actorIndex].special)
            {
                if (stage == 4)
                {
                    if (subBossActive && enemies[actorIndex].frame > 7)
                    {
                        enemies[actorIndex].frame = 2;
                        enemies[actorIndex].frameTimer = 0;
                    }
                    else if (finalBossActive && enemies[actorIndex].frame > 44)
                    {
                        enemies[actorIndex].frame = 5;
                        enemies[actorIndex].frameTimer = 0;
                    }
                }
                else if (stage == 5)
                {
                    // While subBossActive the finalBossActive loop is never checked.
                    if (subBossActive)
                    {
                        if (enemies[actorIndex].frame > 26)
                        {
                            enemies[actorIndex].frame = 2;
                            enemies[actorIndex].frameTimer = 0;
                        }
                    }
                    else
                    if (finalBossActive && enemies[actorIndex].frame > 12)
                    {
                        enemies[actorIndex].frame = 2;
                        enemies[actorIndex].frameTimer = 0;
                    }
                }
                else if (stage == 6)
                {
                    // For type 55, frames above 6 go to 3; other types go from frames above 5 to 2.
                    if (subBossActive && enemies[actorIndex].frame > 70)
                    {
                        enemies[actorIndex].frame = 2;
                        enemies[actorIndex].frameTimer = 0;
                    }
                    else if (finalBossActive)
                    {
                        if (enemies[actorIndex].type == 55 && enemies[actorIndex].frame > 6)
                        {
                            enemies[actorIndex].frame = 3;
                            enemies[actorIndex].frameTimer = 0;
                        }
                        if (enemies[actorIndex].type != 55 && enemies[actorIndex].frame > 5)
                        {
                            enemies[actorIndex].frame = 2;
                            enemies[actorIndex].frameTimer = 0;
                        }
                    }
                }
            }
            currentOp = frameTable[enemies[actorIndex].kind][enemies[actorIndex].frame * 3 + 2];
            frameDuration = frameTable[enemies[actorIndex].kind][enemies[actorIndex].frame * 3 + 3];
            skillId = frameTable[enemies[actorIndex].kind][enemies[actorIndex].frame * 3 + 4];
            actorType = frameTable[enemies[actorIndex].kind][3];
            lastFrame = frameTable[enemies[actorIndex].kind][2];
            // Ops 34 and 35 move state by 1 on odd timer ticks only, clamped to 0..5.
            if (currentOp == 34 && enemies[actorIndex].frameTimer % 2 == 1)
            {
                enemies[actorIndex].state++;
                if (enemies[actorIndex].state > 5)
                {
                    enemies[actorIndex].state = 5;
                }
            }
            if (currentOp == 35 && enemies[actorIndex].frameTimer % 2 == 1)
            {
                enemies[actorIndex].state--;
                if (enemies[actorIndex].state < 0)
                {
                    enemies[actorIndex].state = 0;
                }
            }
            if (enemies[actorIndex].frameTimer == frameDuration)
            {
                if (skillId != 0)
                {
                    useSkill(actorType, skillId);
                }
                if (enemies[actorIndex].frame == lastFrame)
                {
                    enemies[actorIndex].active = false;
                    return;
                }
                enemies[actorIndex].frame++;
                enemies[actorIndex].frameTimer = -1;
            }
            enemies[actorIndex].frameTimer++;
            // Only actor types 37 and 59 leave the switch with a plain break and take their state from the current op
            actorLogic:
            {
                switch (actorType)
                {
                case 37:
                    break;

                case 45:
                    // Op 2 starts the count, and state reaches 2 on that same tick. It passes 10
                    // nine ticks later, when skill 29 fires and the actor dies; it still moves on
                    // that tick because nothing returns.
                    if (enemies[actorIndex].state == 0 && currentOp == 2)
                    {
                        enemies[actorIndex].state = 1;
                    }
                    if (enemies[actorIndex].state > 0)
                    {
                        enemies[actorIndex].state++;
                    }
                    if (enemies[actorIndex].state > 10)
                    {
                        useSkill(actorType, (short)29);
                        enemies[actorIndex].active = false;
                    }
                    break actorLogic;

                case 55:
                    // The counter advances only while state is 1..12. State gains 1 at counters 6
                    // and 8, loses 1 at 19 and 21, and is cleared at 23, which stops the counting.
                    if (enemies[actorIndex].state > 0 && enemies[actorIndex].state < 13)
                    {
                        if (enemies[actorIndex].counter == 6 || enemies[actorIndex].counter == 8)
                        {
                            enemies[actorIndex].state++;
                        }
                        else if (enemies[actorIndex].counter == 19 || enemies[actorIndex].counter == 21)
                        {
                            enemies[actorIndex].state--;
                        }
                        else if (enemies[actorIndex].counter == 23)
                        {
                            enemies[actorIndex].state = 0;
                        }
                        enemies[actorIndex].counter++;
                    }
                    break actorLogic;

                case 49:
                    // Stores this actor's position in the five-entry ring at link, which must
                    // stay 0..4.
                    positionHistory[enemies[actorIndex].link][0] = enemies[actorIndex].x;
                    positionHistory[enemies[actorIndex].link][1] = enemies[actorIndex].y;
                    enemies[actorIndex].link = (enemies[actorIndex].link + 1) % 5;
                    // A positive counter runs a burst of radial shots with patterns 1..12. When
                    // not reversed, counters 1..5 give 10, 11, 12, 1, 2 forward or 4, 3, 2, 1, 12
                    // backward, then the counter returns to 0. Reversed, it fires 13 shots: 1..12
                    // then 1 forward, or 1, 12, 11 … 2, 1 backward.
                    if (enemies[actorIndex].counter > 0)
                    {
                        if (!enemies[actorIndex].reversed)
                        {
                            if (enemies[actorIndex].forward)
                            {
                                spawnRadialShot((enemies[actorIndex].counter + 8) % 12 + 1);
                            }
                            else
                            {
                                spawnRadialShot((16 - enemies[actorIndex].counter) % 12 + 1);
                            }
                            if (enemies[actorIndex].counter >= 5)
                            {
                                enemies[actorIndex].counter = 0;
                            }
                            else
                            {
                                enemies[actorIndex].counter++;
                            }
                        }
                        else
                        {
                            if (enemies[actorIndex].forward)
                            {
                                spawnRadialShot((enemies[actorIndex].counter - 1) % 12 + 1);
                            }
                            else
                            {
                                spawnRadialShot((13 - enemies[actorIndex].counter) % 12 + 1);
                            }
                            if (enemies[actorIndex].counter >= 13)
                            {
                                enemies[actorIndex].counter = 0;
                            }
                            else
                            {
                                enemies[actorIndex].counter++;
                            }
                        }
                    }
                    break actorLogic;

                case 57:
                case 58:
                    // Fires only when stageTick is a multiple of 3. Reversed, it shoots a wave
                    // with pattern (stageTick*5)%7+1 in 1..7, e.g. stageTick 3 gives 2. At
                    // counter 10 the counter is set to -1, so after one last shot the increment
                    // ends the burst at 0.
                    if (stageTick % 3 == 0 && enemies[actorIndex].counter > 0)
                    {
                        if (enemies[actorIndex].reversed)
                        {
                            if (enemies[actorIndex].counter >= 10)
                            {
                                enemies[actorIndex].counter = -1;
                            }
                            shotPattern = (stageTick * 5) % 7 + 1;
                            spawnWaveShot(shotPattern);
                            enemies[actorIndex].counter++;
                        }
                        else
                        {
                            // A counter above 10 resets without firing.
                            if (enemies[actorIndex].counter > 10)
                            {
                                enemies[actorIndex].counter = 0;
                            }
                            else
                            {
                                spawnSpreadShot(enemies[actorIndex].counter);
                                if (enemies[actorIndex].forward)
                                {
                                    enemies[actorIndex].counter++;
                                }
                                else
                                {
                                    enemies[actorIndex].counter--;
                                }
                            }
                        }
                    }
                    break actorLogic;

                case 41:
                case 42:
                    // Reversed 41/42 fire every tick with pattern (stageTick*5)%8+2, in 2..9
                    // (stageTick 1 gives 7). The counter is bumped first, so entry counters 1 to
                    // 15 give 15 shots, the last one after the reset to 0.
                    if (enemies[actorIndex].counter > 0 && enemies[actorIndex].reversed)
                    {
                        enemies[actorIndex].counter++;
                        if (enemies[actorIndex].counter > 15)
                        {
                            enemies[actorIndex].counter = 0;
                        }
                        shotPattern = (stageTick * 5) % 8 + 2;
                        spawnSpreadShot(shotPattern);
                    }
                    // falls through to the spread shot of type 38

                case 38:
                    // The reversed 41/42 case is excluded here, so those types fire this spread
                    // only when not reversed; type 38 fires it either way.
                    if (enemies[actorIndex].counter > 0 && (actorType == 38 || actorType != 38 && !enemies[actorIndex].reversed))
                    {
                        // Counters 1..10 fire a spread shot of that index. Counting up reaches 11
                        // and resets on the next tick without firing. Counting down stops at 0
                        // after the shot at 1.
                        if (enemies[actorIndex].counter > 10)
                        {
                            enemies[actorIndex].counter = 0;
                        }
                        else
                        {
                            spawnSpreadShot(enemies[actorIndex].counter);
                            if (enemies[actorIndex].forward)
                            {
                                enemies[actorIndex].counter++;
                            }
                            else
                            {
                                enemies[actorIndex].counter--;
                            }
                        }
                    }
                    break actorLogic;

                case 46:
                    // Counters 1..9 fire ring shots and hold state 2; the reset tick leaves state
                    // as it was. With no burst running, op 27 sets state 1 and any other op sets
                    // 0.
                    if (enemies[actorIndex].counter > 0)
                    {
                        if (enemies[actorIndex].counter > 9)
                        {
                            enemies[actorIndex].counter = 0;
                        }
                        else
                        {
                            enemies[actorIndex].state = 2;
                            spawnRingShot(enemies[actorIndex].counter);
                            if (enemies[actorIndex].forward)
                            {
                                enemies[actorIndex].counter++;
                            }
                            else
                            {
                                enemies[actorIndex].counter--;
                            }
                        }
                    }
                    else
                    if (currentOp == 27)
                    {
                        enemies[actorIndex].state = 1;
                    }
                    else
                    {
                        enemies[actorIndex].state = 0;
                    }
                    break actorLogic;

                case 44:
                    if (enemies[actorIndex].state == 0)
                    {
                        if (isPlayerInRange())
                        {
                            enemies[actorIndex].state = 1;
                            enemies[actorIndex].counter = 0;
                        }
                        else
                        {
                            enemies[actorIndex].shootDelay = 5;
                        }
                    }
                    // State 1 is entered on the same tick as the range check and lasts counters
                    // 0..14. That is 15 ticks of y += 3, 45 in all on top of op movement, and
                    // shootDelay is left at 7 on each of them.
                    if (enemies[actorIndex].state == 1)
                    {
                        if (enemies[actorIndex].counter >= 14)
                        {
                            enemies[actorIndex].state = 0;
                            enemies[actorIndex].shootDelay = 5;
                        }
                        enemies[actorIndex].y += 3;
                        enemies[actorIndex].shootDelay = 7;
                        enemies[actorIndex].counter++;

                    } else
                    if (enemies[actorIndex].state == 2) {
                        if (enemies[actorIndex].counter >= 16)
                        {
                            enemies[actorIndex].state = 0;
                        }
                        enemies[actorIndex].counter++;
                        // After the increment, counters 1..8 give shots 10 down to 3, then 9
                        // onward give counter - 8: 1, 2, … The tick that finds counter 16 sets
                        // state 0 but still fires, with counter 17 giving 9.
                        int shotIndex = 11 - enemies[actorIndex].counter;
                        if (enemies[actorIndex].counter >= 9)
                        {
                            shotIndex = enemies[actorIndex].counter - 8;
                        }
                        spawnSpreadShot(shotIndex);
                    }
                    break actorLogic;

                case 59:
                    if (enemies[actorIndex].counter > 0)
                    {
                        if (enemies[actorIndex].counter > 17)
                        {
                            enemies[actorIndex].counter = 0;
                        }
                        else
                        {
                            // Counters 1..17 run ring patterns 1..8 twice and end on 1; above 17
                            // the counter resets to 0.
                            spawnRingShot((enemies[actorIndex].counter - 1) % 8 + 1);
                            if (enemies[actorIndex].forward)
                            {
                                enemies[actorIndex].counter++;
                            }
                            else
                            {
                                enemies[actorIndex].counter--;
                            }
                        }
                    }
                    break;

                case 47:
                case 48:
                    // Types 47 and 48 only drift down 1 here and keep their state.
                    enemies[actorIndex].y++;
                    break actorLogic;

                default:
                    break actorLogic;
                }
                if (currentOp == 30)
                {
                    enemies[actorIndex].state = 1;
                }
                else if (currentOp == 31)
                {
                    enemies[actorIndex].state = 2;
                }
                else
                if (currentOp == 8)
                {
                    enemies[actorIndex].state = 0;
                }
            }
            // Same drift cancelling as for stages below 4.
            if ((subBossActive || finalBossActive || autoPlay) && (currentOp <= 8 || currentOp == 27))
            {
                enemies[actorIndex].y--;
            }
            // Unlike stages below 4, ops 13–16 here are four separate diagonals and 18–25 eight
            // skewed directions.
            switch (currentOp)
            {
            case 0:
                enemies[actorIndex].x += enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 1:
                enemies[actorIndex].x -= enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 2:
            case 30:
            case 31:
            case 32:
                enemies[actorIndex].y += enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 3:
                enemies[actorIndex].y -= enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 4:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 5:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 6:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 7:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 8:
            case 34:
                enemies[actorIndex].y++;
                break;

            case 9:
                enemies[actorIndex].x += enemies[actorIndex].speed;
                break;

            case 10:
                enemies[actorIndex].x -= enemies[actorIndex].speed;
                break;

            case 11:
                enemies[actorIndex].y += enemies[actorIndex].speed;
                break;

            case 12:
                enemies[actorIndex].y -= enemies[actorIndex].speed;
                break;

            case 13:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                break;

            case 14:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                break;

            case 15:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                break;

            case 16:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                break;

            case 17:
                if (actorType == 4)
                {
                    enemies[actorIndex].rotation = (enemies[actorIndex].rotation + 4) % 16;
                }
                break;

            case 18:
                enemies[actorIndex].x += enemies[actorIndex].speed - 3;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                break;

            case 19:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 3;
                break;

            case 20:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 3;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                break;

            case 21:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 3;
                break;

            case 22:
                enemies[actorIndex].x += enemies[actorIndex].speed - 3;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                break;

            case 23:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 3;
                break;

            case 24:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 3;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                break;

            case 25:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 3;
                break;

            case 27:
                if (actorType == 1)
                {
                    enemies[actorIndex].rotation = (enemies[actorIndex].rotation + 1) % 16;
                }
                enemies[actorIndex].y++;
                break;

            case 35:
                enemies[actorIndex].y--;
                break;

            case 38:
                enemies[actorIndex].rotation = (enemies[actorIndex].rotation + 4) % 16;
                break;
            }
        }
    }

    // Kind 0 stores the progress flags, 1 the high scores, 2..11 a save slot, 12 the version byte.
    protected void saveRecord(int saveKind)
    {
        // Any kind below 2 other than 0, including negative ones, writes the high-score table.
        // Kinds above 12 write nothing.
        if (saveKind < 2)
        {
            try
            {
                recordStore = RecordStore.openRecordStore("dragon1", true);
                if (saveKind != 0)
                {
                    // Five big-endian ints in 20 bytes, in the order of savedValues.
                    byte[] buf = new byte[20];
                    for (int idx = 0; idx < 5; idx++)
                    {
                        writeInt(buf, 4 * idx, savedValues[idx]);
                    }

                    recordStore.setRecord(2, buf, 0, buf.length);
                }
                else
                {
                    recordStore.setRecord(1, flags, 0, flags.length);
                }

                recordStore.closeRecordStore();
            }
            catch (RecordStoreException e)
            {
            }
        }
        else
        {
            if (saveKind < 12)
            {
                if (saveKind < 7)
                {
                    // Kinds 2..6 raise the unlock counter in flags[0] by at most one per save, and
                    // only while it is below both 5 and saveKind - 1. For example, with saveKind 4
                    // it rises from 2 to 3, but stays at 3.
                    if (flags[0] < 5 && flags[0] < saveKind
                       - 1)
                    {
                        flags[0] = (byte) (flags[0] + 1);
                        try
                        {
                            recordStore = RecordStore.openRecordStore("dragon1", true);
                            recordStore.setRecord(1, flags, 0, flags.length);
                            recordStore.closeRecordStore();
                        }
                        catch (RecordStoreException e)
                        {
                        }
                    }
                }
                else
                {
                    // Kinds 7..11 do the same with flags[3], capped at 5 and at saveKind - 6. For
                    // example, with saveKind 9 it can rise only while it is below 3.
                    if (flags[3] < 5 && flags[3] < saveKind - 6)
                    {
                        flags[3] = (byte) (flags[3] + 1);
                        try
                        {
                            recordStore = RecordStore.openRecordStore("dragon1", true);
                            recordStore.setRecord(1, flags, 0, flags.length);
                            recordStore.closeRecordStore();
                        }
                        catch (RecordStoreException e)
                        {
                        }
                    }
                }

                // The slot fields are captured before the store is opened, so they keep the new
                // values even if the write then fails.
                savedLevel = player.kind;
                savedScore = player.score;
                savedItem1 = inventory[0];
                savedItem2 = inventory[1];
                savedItem3 = inventory[2];
                savedItem4 = inventory[3];
                savedItem5 = inventory[4];
                savedInventoryCount = inventoryCount;
                savedQueueIndex = queueIndex;
                savedHp = player.hp;
                try
                {
                    recordStore = RecordStore.openRecordStore("dragon1", true);
                    // Ten ints in 40 bytes. The offsets must stay in this order for the slot to
                    // read back the same way.
                    byte[] buf = new byte[40];
                    writeInt(buf, 0, savedLevel);
                    writeInt(buf, 4, savedScore);
                    writeInt(buf, 8, savedItem1);
                    writeInt(buf, 12, savedItem2);
                    writeInt(buf, 16, savedItem3);
                    writeInt(buf, 20, savedItem4);
                    writeInt(buf, 24, savedItem5);
                    writeInt(buf, 28, savedInventoryCount);
                    writeInt(buf, 32, savedQueueIndex);
                    writeInt(buf, 36, savedHp);
                    // Record ids are saveKind + 1, so slots 2..11 land in records 3..12 and the
                    // version byte lands in record 13. setRecord does not create records, and any
                    // RecordStoreException here is dropped without notice.
                    recordStore.setRecord(saveKind + 1, buf, 0, buf.length);
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                }
            }
            else if (saveKind == 12)
            {
                try
                {
                    byte[] buf = new byte[1];

                    // Only the low byte of saveVersion is stored.
                    buf[0] = (byte) saveVersion;

                    recordStore = RecordStore.openRecordStore("dragon1", true);

                    recordStore.setRecord(saveKind + 1, buf, 0, buf.length);

                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException e)
                {
                }
            }
        }
    }

    protected void insertScore()
    {
        // Keeps savedValues in descending order. A score equal to an entry goes below it, and a
        // score no higher than all five is not inserted.
        for (int idx = 0; idx < 5; idx++)
        {
            if (savedValues[idx] < player.score)
            {

                if (4 != idx)
                {
                    // Shifts the entries from idx on down by one and drops the last. For example,
                    // {50,40,30,20,10} with a score of 35 becomes {50,40,35,30,20}.
                    int[] tail = new int[4 - idx];
                    System.arraycopy(savedValues, idx, tail, 0, tail.length);
                    System.arraycopy(tail, 0, savedValues, idx + 1, tail.length);
                }

                savedValues[idx] = player.score;
                return;
            }
        }
    }

    private int readInt(byte[] buf, int offset)
    {
        // Masking with 0xff stops sign extension, so bytes 00 00 01 2C read back as 300. The
        // offset must leave four bytes in buf.
        return (buf[offset] & 0xff) << 24 | (buf[1 + offset] & 0xff) << 16 | (buf[2 + offset] & 0xff) << 8 | (buf[3 + offset] & 0xff);
    }

    private void writeInt(byte[] buf, int offset, int value)
    {
        // Big-endian: 300 is written as 00 00 01 2C.
        buf[offset] = (byte) ((value >> 24) & 0xff);
        buf[1 + offset] = (byte) ((value >> 16) & 0xff);
        buf[2 + offset] = (byte) ((value >> 8) & 0xff);
        buf[3 + offset] = (byte) (value & 0xff);
    }

    private void drawSpriteStack(Graphics graphics)
    {
        // Counts above 18 are clamped to 16, 17 or 18 while keeping the same remainder mod 3. For
        // example, 22 becomes 16, which draws slots 16, 13, 10, 7, 4 and 1, six pixels apart. A
        // negative count draws nothing.
        curSlot = spriteCount;
        if (curSlot > 18 && curSlot % 3 == 0)
        {
            curSlot = 18;
        }

        if (curSlot > 18 && curSlot % 3 == 1)
        {
            curSlot = 16;
        }

        if (curSlot > 18 && curSlot % 3 == 2)
        {
            curSlot = 17;
        }

        while (curSlot >= 0)
        {
            graphics.drawImage(sprites[frameForLevel(curSlot)], enemies[bossIndex].x - 16 - 8, enemies[bossIndex].y + 12
                                   - 16 + curSlot * 6, 0);

            curSlot -= 3;
        }
    }

    public void paint(Graphics graphics)
    {
        // The game step runs before drawing in every state except 0, and except state 4 until
        // drawn is set.
        if ((screenState != 0 && screenState != 4) || (screenState == 4 && drawn))
        {
            updateSoftKeyLabels();
        }

        // Every frame restores the full-screen clip, because the helpers below leave their own
        // clips set.
        graphics.setClip(0, 0, 176, 208);
        switch (screenState)
        {
            case 137:
                break;
            case 4:
                drawResult(graphics, tallyStep);
                drawSoftKeyBar(graphics);
                break;
            case 6:
                drawHelp(graphics);
                drawSoftKeyBar(graphics);
                break;
            case 2000:
                paintIntro(graphics);
                break;
            case 0:
            case 1:
                drawLoadingScreen(graphics);
                break;
            case 2:
                drawRollers(graphics);
                if (attacking)
                {
                    drawSpriteStack(graphics);
                }

                drawUnits(graphics);
                drawEnemyBullets(graphics);
                if (!menuActive)
                {
                    drawBanner(graphics);
                }

                if (escPressed || menuKeyPressed)
                {
                    drawStripes(graphics);
                }

                if (menuActive || pendingClose)
                {
                    drawMenuPanel(graphics);
                }

                drawSoftKeyBar(graphics);
                break;
            case 3:
                if (chapterDialogOpen && resumeReached != 1)
                {
                    drawRollers(graphics);
                    if (attacking)
                    {
                        drawSpriteStack(graphics);
                    }
                    drawUnits(graphics);
                    drawEnemyBullets(graphics);
                    drawDialog(graphics);
                    drawSoftKeyBar(graphics);
                }
                else
                {
                    // On stage 1 before its first tick, the screen is only cleared. The early
                    // return also skips the menu panel and the footer.
                    if (stage == 1 && stageTick == 0)
                    {
                        clearScreen(graphics);
                        return;
                    }
                    drawRollers(graphics);
                    if (!chapterDialogOpen ||stage == 3)
                    {
                        drawUnits(graphics);
                        updateEffects(graphics);
                    }
                    if (stage == 1 && attacking)
                    {
                        drawSpriteStack(graphics);
                    }
                    if (!player.dead)
                    {
                        if (beamActive)
                        {
                            drawBeam(graphics);
                        }
                        if (pillarActive)
                        {
                            drawPillarAtPlayer(graphics);
                        }
                        if (columnActive)
                        {
                            drawTowerColumn(graphics);
                        }
                    }
                    drawPlayerBullets(graphics);
                    drawEnemyBullets(graphics);
                    if (!chapterDialogOpen)
                        drawPickups(graphics);
                    if (!gameOver && !chapterDialogOpen)
                    {
                        drawPlayer(graphics);
                        drawArrows(graphics);
                    }
                    if (!player.dead && fallAttackActive)
                    {
                        drawFallAttack(graphics);
                    }
                    if (chapterId == 1)
                    {
                        drawClouds(graphics);
                    }
                    drawScore(graphics);
                    if (!chapterDialogOpen)
                    {
                        drawSelectedItem(graphics);
                        drawSlots(graphics);
                    }
                    drawHud(graphics);
                    drawHudHealthBar(graphics);
                    if (!chapterDialogOpen)
                        drawMeter(graphics);
                    if (gameOver && !pauseMenuOpen)
                        drawGameOver(graphics);
                    if (!gameOver)
                    {
                        if (autoPlay && autoPlayTicks > 140)
                            drawStageClear(graphics);
                        if (scrollOffset < 25)
                            drawStageStart(graphics);
                    }
                }
                // A menu panel and footer are added only when the pause menu is open, or when a
                // close is pending outside the chapter dialog.
                if (!pauseMenuOpen && (!pendingClose || chapterDialogOpen))
                {
                    break;
                }
                drawMenuPanel(graphics);
                drawSoftKeyBar(graphics);
                break;
            case 7:
                drawAbout(graphics);
                drawSoftKeyBar(graphics);
                break;
            case 8:
                drawScores(graphics);
                drawSoftKeyBar(graphics);
                break;
            case 31:
                drawOpening(graphics);
                break;
            case 81:
                drawEnding(graphics);
                break;
        }
    }

    public void drawEnding(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(uiImages[8], 0, 208 - uiImages[8].getHeight(), 0);
        // The skip hint blinks: it is shown on one frame in four.
        if (storySlide % 4 == 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("按左软键跳过", 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
        }
        drawScrollingText(graphics, endingLines, 88, 208 - uiImages[8].getHeight());
    }

    public void drawOpening(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(uiImages[7], 0, 208 - uiImages[7].getHeight(), 0);
        if (storySlide % 4 == 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("按左软键跳过", 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
        }
        drawScrollingText(graphics, openingLines, 88, 208 - uiImages[7].getHeight());
    }

    // Scrolls the lines upward one by one; the newest line is drawn white while it moves in.
    public void drawScrollingText(Graphics graphics, String[] items, int x, int y) {
        int firstLine;
        int endLine;
        // storySlide slides the newest line up over fontHeight + 2 pixels, then storyLine moves on to
        // the next line. storyLine stops at items.length - 2, so the last line is finally shown.
        if (storySlide < smallFont.getHeight() + 2) {
            storySlide++;
        } else if (storyLine < items.length - 2) {
            storyLine++;
            storySlide = 0;
        }
        // At most storyRows lines stay visible. Older lines drop off the top once storyLine passes
        // storyRows.
        if (storyLine < storyRows) {
            firstLine = 0;
        } else {
            firstLine = storyLine - storyRows;
        }
        // With an empty array, j becomes 0 and nothing is drawn.
        if ((endLine = storyLine + 2) > items.length) {
            endLine = items.length;
        }
        // The clip covers storyRows lines ending just below y, so lines that scroll out vanish.
        graphics.setClip(0, y - (smallFont.getHeight() + 2) * storyRows + 3, 176, (smallFont.getHeight() +2)  * storyRows + 5);
        for (int k = firstLine; k < endLine; ++k) {
            // Only the line still sliding in is white. Settled lines are grey.
            if (k == endLine - 1 && storySlide <= smallFont.getHeight() + 2) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(128, 128, 128);
            }
            graphics.drawString(items[k], x, y - storySlide - (smallFont.getHeight() + 2) * (endLine - k) + smallFont.getHeight() + 2 + 2, Graphics.HCENTER | Graphics.TOP);
        }

    }

    public String[] wrapText(String text, int maxWidth) {
        // Both buffers are fixed at 50. A text needing more than 50 lines, or a line longer than
        // 50 chars, throws ArrayIndexOutOfBoundsException.
        String[] lines = new String[50];
        int lineCount = 0;
        char[] chars = text.toCharArray();
        char[] lineChars = new char[50];
        int lineLen = 0;
        int lineWidth = 0;
        for (int idx = 0; idx < chars.length; idx++) {
            // The line is flushed before the char that would overflow it. With textWidth 12 and
            // maxWidth 160, lines hold 13 chars. If maxWidth is below textWidth, the first line
            // comes out empty.
            if (lineWidth + textWidth > maxWidth) {
                lineWidth = 0;
                lines[lineCount++] = new String(lineChars, 0, lineLen);
                lineLen = 0;
            }
            if (chars[idx] > 0) {
                lineWidth += textWidth;
            } else {
                lineWidth += textWidth / 2;
            }
            lineChars[lineLen++] = chars[idx];
        }
        // An empty text yields an empty array.
        if (lineLen > 0) {
            lines[lineCount++] = new String(lineChars, 0, lineLen);
        }
        // The result is trimmed to the number of lines actually used.
        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);
        System.gc();
        return result;
    }

    private void clearScreen(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    private void drawScores(Graphics graphics)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setFont(smallFont);
        graphics.setColor(0xff0000);
        graphics.drawString(TextTable.getText(TextTable.TEXT_RECORDS), 88, 20, Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(smallFont);
        graphics.setColor(0xffffff);
        // The five saved scores are drawn 28 pixels apart, starting at y 50.
        for (int index = 0; index < 5; index++)
        {
            graphics.drawString(String.valueOf(1 + index), 51, 50 + index * 28, 0);
            graphics.drawString(".", 62, 50 + index * 28, 0);
            graphics.drawString(((new StringBuffer()).append(savedValues[index]).append(" ").append(TextTable.getText(TextTable.TEXT_POINTS))).toString(), 71, 50 + index * 28, 0);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(uiImages[0], 0, 0, 0);
        // The same corner image is drawn at the top left and again rotated 180 degrees at the
        // bottom of the screen.
        directGraphics.drawImage(uiImages[0], 0, screenBottom - uiImages[0].getHeight(), 0, DirectGraphics.ROTATE_180);
    }

    public Image loadImage(String name)
    {
        try
        {
            // The name is given without a slash or extension, so "about" loads /about.png. Any
            // failure returns null.
            return Image.createImage((new StringBuffer()).append("/").append(name).append(".png").toString());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private void drawAbout(Graphics graphics)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xff0000);
        graphics.drawString("\u5173\u4e8e", 88, 20, Graphics.HCENTER | Graphics.TOP);
        if (aboutImage == null)
        {
            aboutImage = loadImage("about");
        }

        graphics.drawImage(aboutImage, 88, (screenBottom >> 1) + 13, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(uiImages[0], 0, 0, 0);
        directGraphics.drawImage(uiImages[0], 0, screenBottom - uiImages[0].getHeight(), 0, DirectGraphics.ROTATE_180);
    }

    private void drawSoftKeyBar(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 208);
        // stage must be 1..6 to index stageColors.
        graphics.setColor(stageColors[stage - 1][0], stageColors[stage - 1][1], stageColors[stage - 1][2]);
        graphics.fillRect(0, screenBottom - 2, 176, (208 - screenBottom) + 2);
        graphics.setColor(0xffffff);
        graphics.setFont(smallFont);
        // An index of -1 hides that soft-key label. Labels are taken from blocks of ten per
        // frameIndex.
        if (leftKeyIndex != -1)
        {
            graphics.drawString(actionLabels[frameIndex * 10 + leftKeyIndex], 2, 208, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (rightKeyIndex != -1)
        {
            graphics.drawString(actionLabels[frameIndex * 10 + rightKeyIndex], 174, 208, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private void drawHelp(Graphics graphics)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int top = scrollIndex * (smallFont.getHeight() + 1);
        graphics.setClip(0, -1, 176, 209);
        graphics.setColor(0);
        graphics.fillRect(0, -1, 176, 209);
        graphics.setFont(smallFont);
        // The thumb length is the track length scaled by visibleRows / helpTexts.length.
        drawScrollBar(graphics, screenBottom - 23 - 1 - 7, 6, ((screenBottom - 23 - 1) - 7) * visibleRows / helpTexts.length);
        graphics.setColor(0xff0000);
        graphics.drawString(TextTable.getText(TextTable.TEXT_HELP), 88, 7, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 20, 176, screenBottom);
        for (int row = 0; row < visibleRows; row++)
        {
            if (scrollIndex + row < 0 || scrollIndex + row >= helpTexts.length)
            {
                continue;
            }
            // Rows 9 and 14..17 are indented to x 27 to make room for an icon. Row 9 uses
            // sprites[part01Base], and rows 14..17 use part01Base + 1 .. part01Base + 4, so row 15
            // uses part01Base + 2.
            if ((scrollIndex + row == 9) || (scrollIndex + row >= 14 && scrollIndex + row <= 17))
            {
                graphics.drawString(helpTexts[scrollIndex + row], 27, 28 + row * (smallFont.getHeight() + 2), 0);
                if (scrollIndex + row == 9)
                {
                    graphics.drawImage(sprites[part01Base], 7, 28 + row * (smallFont.getHeight() + 2) + 1, 0);
                }
                else
                {
                    graphics.drawImage(sprites[(part01Base + (scrollIndex + row) - 14) + 1], 7, 28 + row * (smallFont.getHeight() + 2) + 1, 0);
                }
            }
            else
            {
                graphics.drawString(helpTexts[scrollIndex + row], 7, 28 + row * (smallFont.getHeight() + 2), 0);
            }
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(uiImages[0], 0, 0, 0);
        directGraphics.drawImage(uiImages[0], 0, screenBottom - uiImages[0].getHeight(), 0, DirectGraphics.ROTATE_180);
    }

    public void drawScrollBar(Graphics graphics, int height, int width, int thumb)
    {
        graphics.setColor(0xc0ddc0);
        graphics.fillRect(176 - width, 6, width, height + 1);
        graphics.setColor(0xc0c0c0);
        graphics.fillRect(177 - width, 7, width - 2, height - 2 + 1);
        graphics.setColor(0xff);
        // The thumb top is 7 + scrollIndex * trackLength / helpTexts.length.
        graphics.fillRect(177 - width, scrollIndex * (((screenBottom - 23 - 1) - 7)) / helpTexts.length + 7, width - 2, thumb);
    }

    private void drawStripes(Graphics graphics)
    {
        // There are 55 bars six pixels apart, starting at y -16. Even bars come in from the right
        // and odd bars from the left as stripeShift grows. stripeWidth thickens each bar by 2 *
        // stripeWidth around its centre.
        for (int row = 0; row < 55; row++)
        {
            graphics.setColor(0);
            if (row % 2 == 0)
            {
                graphics.fillRect(176 - stripeShift, (-16 + 6 * row) - stripeWidth + stripeOffset, 176, 2 + (stripeWidth << 1));

            }
            else
            {
                graphics.fillRect(-176 + stripeShift, (-16 + 6 * row) - stripeWidth + stripeOffset, 176, 2 + (stripeWidth << 1));

            }
        }

    }

    private void drawPanel(Graphics graphics, int x, int y, int height)
    {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // With no resize pending, the panel is re-centred above the footer and its height is
        // recorded. For example, fontHeight 16 and height 80 give panelY 56.
        if (resizeDelta == 0)
        {
            slideAdjust = 0;
            panelY = (208 - fontHeight) / 2 - height / 2;
            panelHeight = height;
            if (!chapterDialogOpen)
            {
                y = panelY;
            }
        }

        // The fill is drawn only once the panel has slid fully in (panelX 0). The code treats the
        // corner pieces as 12 by 8 in game and 51 by 23 otherwise.
        if (panelX == 0)
        {
            graphics.drawImage(chapterDialogOpen ? uiImages[3] : uiImages[2], x, y - slideAdjust, 0);
            directGraphics.drawImage(chapterDialogOpen ? uiImages[3] : uiImages[2], 176 - (chapterDialogOpen ? 12 : 51), (y + (resizeDelta == 0 ? height : panelHeight))
                                        - (chapterDialogOpen ? 8 : 23) + slideAdjust, 0, DirectGraphics.ROTATE_180);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(x + (chapterDialogOpen ? 12 : 51), y - slideAdjust, 176 - (chapterDialogOpen ? 12 : 51), 
            		chapterDialogOpen ? 8 : 23);
            graphics.fillRect(0, (y + (chapterDialogOpen ? 8 : 23)) - slideAdjust, 176, (resizeDelta == 0 ? height : panelHeight)
                                 - (chapterDialogOpen ? 8 : 23) * 2 + (slideAdjust << 1));
            graphics.fillRect(0, (y + (resizeDelta == 0 ? height : panelHeight))
                                 - (chapterDialogOpen ? 8 : 23) + slideAdjust, 176 - (chapterDialogOpen ? 12 : 51), chapterDialogOpen ? 8 : 23);
        }

        graphics.drawImage(chapterDialogOpen ? uiImages[1] : uiImages[0], x, y - slideAdjust, 0);
        // The bottom corner is the top corner rotated 180 degrees, drawn at the mirrored x.
        directGraphics.drawImage(chapterDialogOpen ? uiImages[1] : uiImages[0], -x, (y + (resizeDelta == 0 ? height : panelHeight))
                                     - (chapterDialogOpen ? 8 : 23) + slideAdjust, 0, DirectGraphics.ROTATE_180);
    }

    private void startSlide(int height)
    {
        resizeDelta = 0;
        // When a panel is already fully shown, the height change is resized in place rather than
        // slid in again. The difference is truncated toward zero to a multiple of 4, so 30 becomes
        // 28 and -30 becomes -28.
        if (panelX == 0 && panelHeight != 0)
        {
            resizeDelta = height - panelHeight;
            resizeDelta -= resizeDelta % 4;
        }

        // Otherwise the panel starts 176 pixels to the left and takes its final position at once.
        panelX = -176;
        if (resizeDelta != 0)
        {
            panelX = 0;
        }
        else
        {
            panelY = (208 - fontHeight) / 2 - height / 2;
            panelHeight = height;
        }
        pendingClose = false;
        dialogSlidingIn = true;
    }

    private void drawMenuPanel(Graphics graphics)
    {
        // The post-increment lets animTimer take the values 0..120 before it wraps.
        if (animTimer++ >= 120)
        {
            animTimer = 0;
        }
        // The order of these checks sets the priority when several menu flags are set at once. The
        // items start 23 pixels below the panel top, which is the height of the corner piece.
        if (selectMode)
        {
            drawPanel(graphics, panelX, panelY, (smallFont.getHeight() + 1 << 1) + 46);
            drawMenu(graphics, difficultyLabels, choice, 0, 2, panelY + 23);
        }
        else if (loadSelectMode)
        {
            drawPanel(graphics, panelX, panelY, (smallFont.getHeight() + 1 << 1) + 46);
            drawMenu(graphics, difficultyLabels, loadChoice, 0, 2, panelY + 23);
        }
        else if (levelListOpen)
        {
            drawPanel(graphics, panelX, panelY, (smallFont.getHeight() + 1) * 6 + 46);
            // The level list is limited by the unlock counter that saveRecord raises: flags[0]
            // when flags[2] is 0, otherwise flags[3].
            drawMenu(graphics, levelLabels, menuFocus, 0, flags[2] == 0 ? flags[0] : flags[3], panelY + 23);
        }
        else if (soundPanelOpen)
        {
            drawPanel(graphics, panelX, panelY, (smallFont.getHeight() + 1 << 1) + 46);
            drawMenu(graphics, flags[1] == 1 ? soundOnLabels : soundOffLabels, selectedOption, 0, 2, panelY + 23 + (smallFont.getHeight() + 1) / 2);
        }
        else if (pauseMenuOpen)
        {
            if (screenState == 3)
            {
                drawPanel(graphics, panelX, panelY, (smallFont.getHeight() + 1) * 6 + 46);
                // After game over the first pause item is left out and the list is shifted
                // down half a row.
                drawMenu(graphics, pauseMenuItems, cursor, gameOver ? 1 : 0, gameOver ? pauseMenuItems.length - 1 : pauseMenuItems.length, (panelY - 10) + 23 + (gameOver ? (smallFont.getHeight() + 1) / 2 : 0));
            }
            else
            {
                drawPanel(graphics, panelX, panelY, (smallFont.getHeight() + 1) * 6 + 46);
                drawMenu(graphics, pauseMenuItems, cursor, 0, pauseMenuItems.length, (panelY - 10) + 23);
            }
        }
        else if (menuActive && screenState == 2)
        {
            drawPanel(graphics, panelX, panelY, (smallFont.getHeight() + 1) * 6 + 46);
            drawMenu(graphics, mainMenuItems, cursor, 0, mainMenuItems.length, (panelY - 10) + 23);
        }
    }

    protected void drawMenu(Graphics g, String[] list, int selected, int start, int count, int baseY)
    {
        g.setColor(0xffffff);
        int y = baseY + 3;
        int row = 0;
        // the menu is drawn only once it has finished sliding in
        if (panelX == 0 && resizeDelta == 0)
        {
            // Rows stop at the end of the list even if count asks for more; numbers shown start at
            // 1.
            for (int item = start; item < start + count && item < list.length; item++)
            {
                if (row == selected - start)
                    g.drawImage(this.sprites[part01Base + 4], 55, y, Graphics.RIGHT | Graphics.TOP);
                if (!this.soundPanelOpen)
                {
                    g.drawString(String.valueOf(row + 1), 58, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append(".  ").append(list[item]).toString(), 69, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawString(list[item], 63, y, Graphics.TOP | Graphics.LEFT);
                }
                // Rows are 20 pixels apart.
                y += 20;
                row++;
            }
        }
    }

    public void fillPanel(Graphics g, int top, int height, int c1, int c2, int c3, int c4)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(c1);
        // The panel ends at top and grows upward by height; each fill covers part of the one
        // before, so the order sets the border colours.
        g.fillRect(0, top - height, 176, height);
        g.setColor(c2);
        g.fillRect(4, top - height + 4, 171, height - 5);
        g.setColor(c3);
        g.fillRect(2, top - height + 2, 171, height - 5);
        g.setColor(c4);
        g.fillRect(3, top - height + 3, 169, height - 7);
    }

    private void drawResult(Graphics g, int state)
    {
        // States above 11 are drawn as 11, states below 1 draw nothing.
        if (state > 11)
            state = 11;
        if (state < 1)
            return;
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        this.drawn = true;
        // each state draws its own line and falls through to the lines above it
        switch (state)
        {
        case 1:
            break;

        case 11:
            drawDigits(g, 129 + xShift, 167, this.player.score);

        case 10:
            drawOutlinedText(g, 32 - xShift, 160, new StringBuffer().append(TextTable.getText(TextTable.TEXT_TOTAL)).append(" : ").toString(), 0xFF2000, 0x793311);

        case 9:
            drawDigits(g, 129 + xShift, 146, this.baseScore);

        case 8:
            drawOutlinedText(g, 32 - xShift, 140, new StringBuffer().append(TextTable.getText(44)).append(" : ").toString(), 0x6FFF6C, 0x038300);

        case 7:
            drawOutlinedText(g, 75 + xShift, 120, "=", 0x6FFF6C, 0x038300);
            drawDigits(g, 129 + xShift, 125, this.lifeBonus);

        case 6:
            drawHealthBar(g);

        case 5:
            drawOutlinedText(g, 32 - xShift, 105, TextTable.getText(45), 0x6FFF6C, 0x038300);

        case 4:
            drawOutlinedText(g, 75 + xShift, 85, "=", 0x6FFF6C, 0x038300);
            drawDigits(g, 129 + xShift, 92, this.killBonus);

        case 3:
            drawDigits(g, 115 + xShift, 74, this.killPercent);
            g.drawImage(sprites[0], 129 + xShift, 72, 0);

        case 2:
            drawOutlinedText(g, 32 - xShift, 70, TextTable.getText(46), 0x6FFF6C, 0x038300);
            break;

        default:
            return;
        }
        // The titles are centred from the string width and drawn for every state from 1 to 11.
        drawOutlinedText(g, (176 - smallFont.stringWidth(new StringBuffer().append(TextTable.getText(47)).append(chapterId).append(TextTable.getText(48)).toString())) / 2, 34, new StringBuffer().append(TextTable.getText(47)).append(chapterId).append(TextTable.getText(48)).toString(), 0xFCFCFC, 0xFE);
        drawOutlinedText(g, (176 - smallFont.stringWidth(TextTable.getText(49))) / 2, 8, TextTable.getText(49), 0xFCFCFC, 0xFE);
    }

    private void drawHealthBar(Graphics g)
    {
        // This writes the clamp back to the player.
        if (player.hp < 0)
            player.hp = 0;
        g.drawImage(sprites[part01Base + 5], 77 + xShift, 107, 0);
        g.setColor(0x06FF00);
        // The bar is 58 pixels: green is health * 3 and the rest is brown, so health 10 gives 30
        // and 28; only health 0 to 19 keeps the brown width above zero.
        g.fillRect((80 + xShift) + 2, 110, player.hp * 3, 2);
        g.setColor(0x804834);
        g.fillRect((80 + player.hp * 3) + xShift + 2, 110, 58 - player.hp * 3, 2);
    }

    private void drawOutlinedText(Graphics g, int x, int y, String text, int color, int outlineColor)
    {
        // The outline is the text moved one pixel in each of four directions; the text itself goes
        // on last so it stays on top.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x, y - 1, 0);
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    private void drawDigits(Graphics g, int basex, int basey, int value)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int i = value;
        // Digits are drawn right to left, 8 pixels apart, up to seven of them; this loop changes
        // the shared field index.
        for (index = 0; index < 7; index++)
        {
            // A value of zero still draws one zero; otherwise drawing stops after the highest
            // digit.
            if (i == 0)
            {
                if (index == 0)
                    drawClippedImage(g, basex, basey, sprites[part01Base + 12], 72, 0, 8, 7);
                return;
            }
            if (i % 10 != 0)
                drawClippedImage(g, basex - 8 * index, basey, sprites[part01Base + 12], (i % 10 << 3) - 8, 0, 8, 7);
            else
                drawClippedImage(g, basex - 8 * index, basey, sprites[part01Base + 12], 72, 0, 8, 7);
            i /= 10;
        }

        // This part runs only when the value has seven or more digits.
        g.setClip(0, 0, 176, 208);
        g.drawImage(uiImages[0], 0, 0, 0);
        dg.drawImage(uiImages[0], 0, screenBottom - uiImages[0].getHeight(), 0, DirectGraphics.ROTATE_180);
    }

    private void drawLoadingScreen(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        if (titleImage != null)
            g.drawImage(titleImage, 10, 10, Graphics.LEFT | Graphics.TOP);
        if (splashImage != null)
            g.drawImage(splashImage, 88, 87, Graphics.TOP | Graphics.HCENTER);
        drawLoadingBar(g);
    }

    public void drawLoadingBar(Graphics g)
    {
        // fillTop goes from the frame height at no progress down to minus the fill height at full
        // progress; with frame 40, fill 10, progress 66 of 133 it is 40 - 50 * 66 / 133 = 16. The
        // multiply comes before the divide so the steps are not lost to rounding.
        int fillTop = barFrameImage.getHeight() - (barFrameImage.getHeight() + barFillImage.getHeight()) * loadProgress / loadTotal;
        g.setClip((176 - barFrameImage.getWidth()) / 2, (208 - barFrameImage.getHeight()) / 2 + loadBarOffsetY, barFrameImage.getWidth(), barFrameImage.getHeight() - 1);
        g.setColor(0xDB0000);
        g.fillRect((176 - barFillImage.getWidth()) / 2, (208 - barFrameImage.getHeight()) / 2 + fillTop + loadBarOffsetY, barFillImage.getWidth(), barFrameImage.getHeight() - fillTop - 1);
        // the top edge of the fill cycles through three looks
        if (fillTop % 3 >= 2)
        {
            g.clipRect((176 - barFillImage.getWidth()) / 2, (208 - barFrameImage.getHeight()) / 2 + fillTop + loadBarOffsetY, barFillImage.getWidth(), barFillImage.getHeight() / 2 - 2);
            g.drawImage(barFillImage, (176 - barFillImage.getWidth()) / 2, (208 - barFrameImage.getHeight()) / 2 + fillTop + loadBarOffsetY, 0);
        }
        else if (fillTop % 3 >= 1)
        {
            g.setColor(0xffffff);
            g.fillRect((176 - barFillImage.getWidth()) / 2, (208 - barFrameImage.getHeight()) / 2 + fillTop + loadBarOffsetY, barFillImage.getWidth(), barFillImage.getHeight() / 4);
        }
        else
        {
            g.clipRect((176 - barFillImage.getWidth()) / 2, (208 - barFrameImage.getHeight()) / 2 + fillTop + loadBarOffsetY, barFillImage.getWidth(), barFillImage.getHeight() / 2 - 2);
            g.drawImage(barFillImage, (176 - barFillImage.getWidth()) / 2, (208 - barFrameImage.getHeight()) / 2 + fillTop - barFillImage.getHeight() / 2 - 1 + loadBarOffsetY, 0);
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(barFrameImage, (176 - barFrameImage.getWidth()) / 2, (208 - barFrameImage.getHeight()) / 2 + loadBarOffsetY, 0);
        // The overlay shows only while fillTop is between -14 and -8.
        if (fillTop < -7 && fillTop >= -14)
            g.drawImage(barOverlayImage, (176 - barFrameImage.getWidth()) / 2 + 25, (208 - barFrameImage.getHeight()) / 2 + loadBarOffsetY, 0);
    }

    private void drawBanner(Graphics g)
    {
        g.drawImage(bannerImages[frameIndex], 0, -17, Graphics.TOP | Graphics.LEFT);
    }

    // marks the clouds inside the visible part of the level and moves them down
    private void updateClouds()
    {
        for (int i = 0; i < 43; i++)
        {
            // The visible window in level coordinates runs from 1616 - scrollOffset - 208 to 1616
            // - scrollOffset; a block counts as inside while any of its 63 rows overlaps it, and
            // only clouds inside drift down one pixel per call.
            if (1616 - scrollOffset - 208 <= clouds[i].y + 63 && 1616 - scrollOffset > clouds[i].y)
            {
                clouds[i].active = true;
                clouds[i].y++;
            }
            else
            {
                clouds[i].active = false;
            }
        }
    }

    // draws one row of map tiles into its background buffer
    private void renderBufferRow(int row)
    {
        if (mapData == null)
            mapData = loadMapTile();
        try
        {
            // Below stage 4, rows with row % 3 == 0 draw nothing and leave their buffer as it was.
            if (stage < 4)
            {
                if (row % 3 == 1)
                {
                    // Three rows share one 48-pixel buffer out of six, used in a ring: rows 1 to 3
                    // go to buffer 0, rows 4 to 6 to buffer 1, row 19 back to buffer 0.
                    rollerIndex = (byte) ((row - 1) / 3 % 6);
                    for (int ty = 2; ty >= 0; ty--)
                    {
                        for (int tx = 10; tx >= 0; tx--)
                        {
                            // This layer reads every second byte, starting at byte 8; higher rows
                            // take map rows further up, so row 1 reads map rows 98 to 100 and row
                            // 4 reads 95 to 97.
                            byte tile = mapData[((ty + (98 - 3 * ((row - 1) / 3))) * 11 + tx << 1) + 8];
                            // This sheet has 12 tiles to a line, so tile 25 is cut from x 16, y
                            // 32.
                            drawClippedImage(bufferGraphics[rollerIndex], tx * 16, ty * 16, sprites[part1Base], tile % 12 * 16, tile / 12 * 16, 16, 16);
                        }
                    }
                    return;
                }
                if (row % 3 == 2)
                {
                    rollerIndex = (byte) ((row - 1) / 3 % 6);
                    for (int ty = 2; ty >= 0; ty--)
                    {
                        for (int tx = 10; tx >= 0; tx--)
                        {
                            byte tile = mapData[(ty + (105 - 3 * ((row - 2) / 3))) * 11 + tx];
                            // The other sheets have 8, 16, 14 and 10 tiles to a line, so the
                            // divisor must match the sheet used.
                            drawClippedImage(bufferGraphics[rollerIndex], tx * 16, ty * 16, sprites[part2Base], tile % 8 * 16, tile / 8 * 16, 16, 16);
                        }
                    }
                    return;
                }
            }
            else
            {
                if (row % 3 == 1)
                {
                    rollerIndex = (byte) ((row - 1) / 3 % 6);
                    for (int ty = 2; ty >= 0; ty--)
                    {
                        for (int tx = 10; tx >= 0; tx--)
                        {
                            byte tile = mapData[(ty + (88 - 3 * ((row - 1) / 3))) * 11 + tx];
                            drawClippedImage(bufferGraphics[rollerIndex], tx * 16, ty * 16, sprites[part4Base], tile % 16 * 16, tile / 16 * 16, 16, 16);
                        }
                    }
                    return;
                }
                if (row % 3 == 2)
                {
                    rollerIndex = (byte) ((row - 1) / 3 % 6);
                    for (int ty = 2; ty >= 0; ty--)
                    {
                        for (int tx = 10; tx >= 0; tx--)
                        {
                            byte tile = mapData[(ty + (127 - 3 * ((row - 2) / 3))) * 11 + tx];
                            drawClippedImage(bufferGraphics[rollerIndex], tx * 16, ty * 16, sprites[part5Base], tile % 14 * 16, tile / 14 * 16, 16, 16);
                        }
                    }
                    return;
                }
                if (row % 3 == 0)
                {
                    rollerIndex = (byte) ((row - 1) / 3 % 6);
                    for (int ty = 2; ty >= 0; ty--)
                    {
                        for (int tx = 10; tx >= 0; tx--)
                        {
                            byte tile = mapData[(ty + (127 - 3 * ((row - 3) / 3))) * 11 + tx];
                            drawClippedImage(bufferGraphics[rollerIndex], tx * 16, ty * 16, sprites[part6Base], tile % 10 * 16, tile / 10 * 16, 16, 16);
                        }
                    }
                    return;
                }
            }
            return;
        }
        catch (Exception e)
        {
            // Any failure drops the map so the next call loads it again.
            mapData = null;
            return;
        }
    }

    private void drawClouds(Graphics g)
    {
        for (index = 0; index < 43; index++)
        {
            if (clouds[index].active)
                g.drawImage(index < 25 ? cloudImages[0] : cloudImages[1], clouds[index].x, clouds[index].y - (1616 - scrollOffset - 208), 0);
        }
    }

    private void drawRollers(Graphics g)
    {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        if (!player.active)
        {
            playing = false;
            handlePlayerLost();
            scrolling = false;
        }
        for (index = 5; index >= 0; index--)
            g.drawImage(bufferImages[index], 0, (6 - index + rollerIndex) % 6 * 48 + scrollY - 80 + 12, 0);
    }

    /**
     * Called on every frame once the player is gone. In play that is game over; the title's demo
     * player is never in play.
     */
    private void handlePlayerLost()
    {
        if (screenState == 3)
            gameOver = true;
    }

    private void drawArrows(Graphics g)
    {
        // A missing item only prints the exception and skips the rest of the arrows for this
        // frame.
        try
        {
            if (powerOneOn)
            {
                // At angle 90 only the base sprite is drawn; pair 0 uses items 0, 2 and 3 and pair
                // 1 uses items 1, 4 and 5.
                if (angles[0] != 90)
                {
                    g.drawImage(sprites[9], items[3].x, items[3].y, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(sprites[8], items[2].x, items[2].y, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.drawImage(sprites[7], items[0].x, items[0].y, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (powerTwoOn)
            {
                if (angles[1] != 90)
                {
                    g.drawImage(sprites[9], items[5].x, items[5].y, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(sprites[8], items[4].x, items[4].y, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.drawImage(sprites[7], items[1].x, items[1].y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    private void drawPlayer(Graphics g)
    {
        // the shield, which blinks before it ends
        if (shieldOn)
        {
            // The hit frame is drawn while shieldTimer is below 82, from 85 to 87, from 91 to 93 and
            // from 97 to 100, giving the blink; the flash ends once the timer reaches 100.
            if (shieldTimer < 82)
            {
                g.drawImage(sprites[28], player.x - 19, player.y - 18, 0);
            }
            else if (shieldTimer >= 85)
            {
                if (shieldTimer < 88)
                {
                    g.drawImage(sprites[28], player.x - 19, player.y - 18, 0);
                }
                else if (shieldTimer >= 91)
                {
                    if (shieldTimer < 94)
                        g.drawImage(sprites[28], player.x - 19, player.y - 18, 0);
                    else if (shieldTimer >= 97)
                        g.drawImage(sprites[28], player.x - 19, player.y - 18, 0);
                }
            }
            if (shieldTimer >= 100)
                shieldOn = false;
            shieldTimer++;
        }
        animFrame++;
        // The walk cycle is 12 frames: frames 0 to 3 show sprite 1, 4 and 5 sprite 2, 6 to 10
        // sprite 3, 11 sprite 2 again; nothing is drawn unless isPlayerVisible() holds.
        if (animFrame >= 12)
            animFrame = 0;
        if (animFrame < 4 && isPlayerVisible())
        {
            // Stage 6 draws no sprite under the player.
            if (stage != 6)
                g.drawImage(sprites[4], player.x - 16 + 16 + 7, player.y - 16 + 19 + 7, 0);
            g.drawImage(sprites[1], player.x - 18, player.y - 16, 0);
        }
        else if (animFrame < 6 && isPlayerVisible())
        {
            if (stage != 6)
                g.drawImage(sprites[5], player.x - 16 + 16 + 7, player.y - 16 + 19 + 7, 0);
            g.drawImage(sprites[2], player.x - 18, player.y - 16, 0);
        }
        else if (animFrame < 11 && isPlayerVisible())
        {
            if (stage != 6)
                g.drawImage(sprites[6], player.x - 16 + 16 + 7, player.y - 16 + 19 + 7, 0);
            g.drawImage(sprites[3], player.x - 18, player.y - 16, 0);
        }
        else if (animFrame <= 12 && isPlayerVisible())
        {
            if (stage != 6)
                g.drawImage(sprites[5], player.x - 16 + 16 + 7, player.y - 16 + 19 + 7, 0);
            g.drawImage(sprites[2], player.x - 18, player.y - 16, 0);
        }
        if (invulnerable)
        {
            // invulnerableTimer is set to -1 and then raised to 0, so the flag stays set until the count
            // passes 22.
            if (invulnerableTimer > 22)
            {
                invulnerable = false;
                invulnerableTimer = -1;
            }
            invulnerableTimer++;
        }
        if (altEffect && player.effectActive)
        {
            // The effect spans frames 0 to 12 and is cleared on frame 13; the other effect below
            // clears only altEffect, so effectActive stays set.
            if (player.effectFrame <= 12)
            {
                if (0 <= player.effectFrame && player.effectFrame <= 2)
                    g.drawImage(sprites[29], player.x - 17, player.y - 16, 0);
                if (2 <= player.effectFrame)
                {
                    int frame = player.effectFrame;
                }
                if (4 <= player.effectFrame && player.effectFrame <= 6)
                    g.drawImage(sprites[29], player.x - 17, player.y - 16, 0);
                if (6 <= player.effectFrame && player.effectFrame <= 8)
                    g.drawImage(sprites[30], player.x - 17, player.y - 16, 0);
                if (8 <= player.effectFrame && player.effectFrame <= 10)
                    g.drawImage(sprites[31], player.x - 17, player.y - 16, 0);
                if (10 <= player.effectFrame && player.effectFrame <= 12)
                    g.drawImage(sprites[32], player.x - 17, player.y - 16, 0);
            }
            else
            {
                player.effectActive = false;
                altEffect = false;
            }
            player.effectFrame++;
        }
        else if (player.effectActive)
        {
            if (player.effectFrame <= 12)
            {
                if (0 <= player.effectFrame && player.effectFrame <= 2)
                    g.drawImage(sprites[33], player.x - 17, player.y - 16, 0);
                if (2 <= player.effectFrame && player.effectFrame <= 4)
                    g.drawImage(sprites[34], player.x - 17, player.y - 16, 0);
                if (4 <= player.effectFrame && player.effectFrame <= 6)
                    g.drawImage(sprites[35], player.x - 17, player.y - 16, 0);
                if (6 <= player.effectFrame && player.effectFrame <= 8)
                    g.drawImage(sprites[36], player.x - 16, player.y - 16, 0);
                if (8 <= player.effectFrame)
                {
                    int frame = player.effectFrame;
                }
                if (10 <= player.effectFrame && player.effectFrame <= 12)
                    g.drawImage(sprites[36], player.x - 16, player.y - 16, 0);
            }
            else
            {
                altEffect = false;
            }
            player.effectFrame++;
        }
        if (player.dead)
        {
            player.dyingTimer++;
            // After 35 dying frames the player is removed unless the pause menu is open.
            if (player.dyingTimer >= 35 && !pauseMenuOpen)
            {
                player.active = false;
                gameOver = true;
            }
        }
        if (player.overlayActive)
        {
            // The spark lasts 8 frames and changes picture every 2, using part01Base + 16 to + 19
            // centred on the offset.
            g.drawImage(sprites[part01Base + 16 + player.overlayFrame / 2], player.x + player.overlayOffsetX - 8, player.y + player.overlayOffsetY - 8, 0);
            player.overlayFrame++;
            if (player.overlayFrame > 7)
            {
                player.overlayActive = false;
                player.overlayFrame = 0;
            }
        }
    }

    private void drawBeam(Graphics g)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The beam picture is chosen from beamTimer, which advances once per call, so frames
        // 0 to 50 play in turn over 51 calls before the beam ends.
        this.beamFrame = this.beamTimer;
        if (this.beamFrame == 0)
        {
            for (tileRow = 0; tileRow < 23; tileRow++)
                dg.drawImage(sprites[12], beamX, tileRow * 9, Graphics.TOP | Graphics.HCENTER, DirectGraphics.ROTATE_270);

            dg.drawImage(sprites[11], beamX, beamY, 0, DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[11], (beamX - 28) - 1, beamY, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[11], (beamX - 28) - 1, beamY - 55, 0, DirectGraphics.ROTATE_90);
            dg.drawImage(sprites[11], beamX, beamY - 55, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90);
        }
        else if (this.beamFrame == 1)
        {
            for (tileRow = 0; tileRow < 23; tileRow++)
                dg.drawImage(sprites[14], beamX, tileRow * 9, Graphics.TOP | Graphics.HCENTER, DirectGraphics.ROTATE_270);

            dg.drawImage(sprites[13], beamX, beamY, 0, DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[13], (beamX - 35) - 1, beamY, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[13], (beamX - 35) - 1, beamY - 87, 0, DirectGraphics.ROTATE_90);
            dg.drawImage(sprites[13], beamX, beamY - 87, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90);
        }
        else if (this.beamFrame == 2)
        {
            dg.drawImage(sprites[15], beamX, beamY, 0, DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[15], (beamX - 27) - 1, beamY, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[15], (beamX - 27) - 1, beamY - 55, 0, DirectGraphics.ROTATE_90);
            dg.drawImage(sprites[15], beamX, beamY - 55, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90);
        }
        else if (this.beamFrame == 3)
        {
            for (tileRow = 0; tileRow < 23; tileRow++)
                dg.drawImage(sprites[18], beamX, tileRow * 9, Graphics.TOP | Graphics.HCENTER, DirectGraphics.ROTATE_270);

            dg.drawImage(sprites[17], beamX, beamY, 0, DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[17], (beamX - 11) - 1, beamY, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[17], (beamX - 11) - 1, beamY - 82, 0, DirectGraphics.ROTATE_90);
            dg.drawImage(sprites[17], beamX, beamY - 82, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90);
        }
        else if (this.beamFrame <= 5)
        {
            for (tileRow = 0; tileRow < 11; tileRow++)
                g.drawImage(sprites[21], beamX, tileRow * 20, Graphics.TOP | Graphics.HCENTER);

        }
        else if (this.beamFrame <= 7)
        {
            for (tileRow = 0; tileRow < 11; tileRow++)
                g.drawImage(sprites[20], beamX, tileRow * 20, Graphics.TOP | Graphics.HCENTER);

        }
        else if (this.beamFrame >= 8 && this.beamFrame <= 46)
        {
            for (tileRow = 0; tileRow < 11; tileRow++)
                g.drawImage(sprites[19], beamX, tileRow * 20, Graphics.TOP | Graphics.HCENTER);

            // Full pieces are stacked from beamFrame + 36 down in steps of 4 until 1 to 4 remains;
            // with beamFrame 9 they go 45, 41 down to 5, then 1 is left.
            for (stackHeight = this.beamFrame + 36; stackHeight > 4; stackHeight -= 4)
                g.drawImage(sprites[19], beamX, 208 - stackHeight * 5, Graphics.TOP | Graphics.HCENTER);

            // The last piece is clipped to stackHeight * 5 rows; x is beamX - 24 because this
            // call anchors top left while the full copies are centred, and the clip is 48 wide.
            drawClippedImage(g, beamX - 24, 208 - stackHeight * 5, sprites[19], 0, 0, 48, stackHeight * 5);
        }
        else if (this.beamFrame <= 48)
        {
            for (tileRow = 0; tileRow < 11; tileRow++)
                g.drawImage(sprites[20], beamX, tileRow * 20, Graphics.TOP | Graphics.HCENTER);

        }
        else if (this.beamFrame <= 50)
        {
            for (tileRow = 0; tileRow < 11; tileRow++)
                g.drawImage(sprites[21], beamX, tileRow * 20, Graphics.TOP | Graphics.HCENTER);

        }
        this.beamTimer++;
        if (this.beamTimer > 50)
        {
            this.beamActive = false;
            this.fireReady = false;
            this.beamTimer = 0;
        }
    }

    private int frameForLevel(int level) {
        // Levels 1..3 give 71, 4..8 give 72, 9..13 give 73 and 14..18 give 74. Levels above 18
        // return sprite index 0, and levels below 1 get 71.
        if (level <= 3) return part01Base + 24;
        else if (level <= 8) return part01Base + 24 + 1;
        else if (level <= 13) return part01Base + 24 + 2;
        else if (level <= 18) return part01Base + 24 + 3;
        else return 0;
    }

    private void drawPlayerBullets(Graphics g) {
        // Assumes at least 20 non-null bullets and leaves the shared index at 20.
        for (index = 0; index < 20; index++) {
            if (this.bullets[index].active)
                drawImageAt(g, 10, bullets[index].x, bullets[index].y, 0);
        }
    }

    private void drawPillarAtPlayer(Graphics g) {
        // pillarRow is borrowed as a counter of 9 px rows and is left changed. The loop leaves 1..3
        // rows for the last clipped draw; for example, pillarHeight 8 draws sprite 23 in full at 5 rows
        // and then a 2-row piece.
        pillarRow = pillarHeight;
        drawClippedImage(g, player.x - 16, player.y - pillarRow * 9 - 9, sprites[22], 0, 0, 32, pillarRow * 9);
        if (pillarRow > 3) {
            pillarRow -= 3;
            while (pillarRow > 3) {
                drawImageAt(g, 23, player.x - 16, player.y - pillarRow * 9 - 9, 0);
                pillarRow -= 3;
            }
            drawClippedImage(g, player.x - 16, player.y - pillarRow * 9 - 9, sprites[23], 0, 0, 32, pillarRow * 9);
        }
    }

    private void drawTowerColumn(Graphics g) {
        // Draws eight copies of sprite 23 spaced 27 px apart, lifted 9 px per pillarHeight unit.
        // pillarRow is left at 8.
        for (pillarRow = 0; pillarRow < 8; pillarRow++) {
            drawImageAt(g, 23, playerX - 16, playerY - pillarRow * 27 - 27 - pillarHeight * 9, 0);
        }
    }

    private void drawFallAttack(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // From 60 on, fallRow is no longer incremented, so every later call just ends the sequence
        // again.
        if (fallRow >= 60) {
            fallAttackActive = false;
            delayNextVolley();
            return;
        }
        // Runs once per pass, on the first tick of the second band.
        if (fallRow == 4) {
            shieldOn = true;
            shieldTimer = 74;
        }
        phase = fallRow;
        // A negative fallRow draws nothing but still counts up below, so a negative start value
        // delays the sequence.
        if (fallRow >= 0) {
            if (fallRow < 4) {
                // Phase 2 skips the strip of 20 copies spaced 9 px apart, 180 px in all.
                if (phase != 2)
                    for (int xx = 0; xx < 20; xx++) {
                        dg.drawImage(sprites[11 + (phase) * 2 + 1], xx * 9, player.y, Graphics.LEFT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
                    }
                // These four draws put mirrored copies of one sprite in the four quarters around
                // the player's position.
                g.drawImage(sprites[11 + (phase) * 2], player.x, player.y, Graphics.LEFT | Graphics.BOTTOM);
                dg.drawImage(sprites[11 + (phase) * 2], player.x, player.y, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                dg.drawImage(sprites[11 + (phase) * 2], player.x, player.y, Graphics.RIGHT | Graphics.TOP, DirectGraphics.ROTATE_180);
                dg.drawImage(sprites[11 + (phase) * 2], player.x, player.y, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180);
            } else if (fallRow >= 4 && fallRow < ((192 + 99 + 60) / cellSize)) {
                phase -= 4;
                drawImageAt(g, 25, 83, -143 + phase * cellSize, 0);
                dg.drawImage(sprites[25], 88, -143 + phase * cellSize, 0, DirectGraphics.FLIP_HORIZONTAL);

                drawImageAt(g, 24, 10, -92 + phase * cellSize, 0);
                dg.drawImage(sprites[24], 88, -92 + phase * cellSize, 0, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                // The third band starts with phase negative: at fallRow 23 phase is 23 - 27 = -4,
                // so sprite 27 sits at y 360, then it rises 15 px per tick until fallRow 59 puts
                // it at 300 - 32 * 15 = -180.
                phase = phase - (4 + ((192 + 99 + 60) / cellSize));
                drawImageAt(g, 27, 103, 300 - phase * cellSize, 0);
                dg.drawImage(sprites[27], 108, 300 - phase * cellSize, 0, DirectGraphics.FLIP_HORIZONTAL);
                drawImageAt(g, 26, 30, 208 - phase * cellSize, 0);
                dg.drawImage(sprites[26], 108, 208 - phase * cellSize, 0, DirectGraphics.FLIP_HORIZONTAL);
                drawImageAt(g, 27, 33, 330 - phase * cellSize, 0);
                dg.drawImage(sprites[27], 38, 330 - phase * cellSize, 0, DirectGraphics.FLIP_HORIZONTAL);
                drawImageAt(g, 26, -40, 238 - phase * cellSize, 0);
                dg.drawImage(sprites[26], 38, 238 - phase * cellSize, 0, DirectGraphics.FLIP_HORIZONTAL);
                drawAnimatedFrame(g, -12, 330 - phase * cellSize - 10, 2);
                drawAnimatedFrame(g, 13, 330 - phase * cellSize, 1);
                drawAnimatedFrame(g, 28, 330 - phase * cellSize - 15, 0);
                drawAnimatedFrame(g, 48, 330 - phase * cellSize - 5, 3);
                drawAnimatedFrame(g, -17, 340 - phase * cellSize - 10, 4);
                drawAnimatedFrame(g, 18, 358 - phase * cellSize, 3);
                drawAnimatedFrame(g, 23, 347 - phase * cellSize - 15, 0);
                drawAnimatedFrame(g, 53, 365 - phase * cellSize - 5, 3);
                drawImageAt(g, 27, 133, 360 - phase * cellSize, 0);
                dg.drawImage(sprites[27], 138, 360 - phase * cellSize, 0, DirectGraphics.FLIP_HORIZONTAL);
                drawImageAt(g, 26, 60, 268 - phase * cellSize, 0);
                dg.drawImage(sprites[26], 138, 268 - phase * cellSize, 0, DirectGraphics.FLIP_HORIZONTAL);
                drawAnimatedFrame(g, 148, 360 - phase * cellSize - 12, 4);
                drawAnimatedFrame(g, 103, 360 - phase * cellSize - 6, 0);
                drawAnimatedFrame(g, 98, 360 - phase * cellSize, 3);
                drawAnimatedFrame(g, 73, 360 - phase * cellSize - 15, 1);
                drawAnimatedFrame(g, 153, 375 - phase * cellSize - 12, 0);
                drawAnimatedFrame(g, 113, 385 - phase * cellSize - 6, 0);
                drawAnimatedFrame(g, 88, 390 - phase * cellSize, 1);
                drawAnimatedFrame(g, 68, 400 - phase * cellSize - 15, 1);
            }
        }
        fallRow++;
    }

    private void drawSmallExplosion(Graphics g, int dx, int dy) {
        // The ranges overlap at 1, 2 and 3, where two sprites are drawn together. Frames outside
        // 0..4 draw nothing. When scrolled, the y offset follows the frame.
        if (0 <= enemies[index].explodeFrame && enemies[index].explodeFrame <= (1)) {
            drawImageAt(g, 37, enemies[index].x - 10 + dx, scrolled ? enemies[index].y - 10 + dy + enemies[index].explodeFrame : enemies[index].y - 8 + dy, 0);
        }
        if (1 <= enemies[index].explodeFrame && enemies[index].explodeFrame <= (2)) {
            drawImageAt(g, 38, enemies[index].x - 10 + dx, scrolled ? enemies[index].y - 10 + dy + enemies[index].explodeFrame : enemies[index].y - 8 + dy, 0);
        }
        if (2 <= enemies[index].explodeFrame && enemies[index].explodeFrame <= (3)) {
            drawImageAt(g, 39, enemies[index].x - 10 + dx, scrolled ? enemies[index].y - 10 + dy + enemies[index].explodeFrame : enemies[index].y - 8 + dy, 0);
        }
        if (3 <= enemies[index].explodeFrame && enemies[index].explodeFrame <= (4)) {
            drawImageAt(g, 40, enemies[index].x - 10 + dx, scrolled ? enemies[index].y - 10 + dy + enemies[index].explodeFrame : enemies[index].y - 8 + dy, 0);
        }
    }

    private void drawLargeExplosion(Graphics g, int dx, int dy) {
        // The ranges overlap the same way at even frames 2..10; nothing is drawn outside 0..12.
        if (0 <= enemies[index].explodeFrame && enemies[index].explodeFrame <= (2)) {
            drawImageAt(g, 41, enemies[index].x - 16 + dx, scrolled ? enemies[index].y - 16 + dy + enemies[index].explodeFrame : enemies[index].y - 16 + dy, 0);
        }
        if (2 <= enemies[index].explodeFrame && enemies[index].explodeFrame <= (4)) {
            drawImageAt(g, 42, enemies[index].x - 16 + dx, scrolled ? enemies[index].y - 16 + dy + enemies[index].explodeFrame : enemies[index].y - 16 + dy, 0);
        }
        if (4 <= enemies[index].explodeFrame && enemies[index].explodeFrame <= (6)) {
            drawImageAt(g, 43, enemies[index].x - 16 + dx, scrolled ? enemies[index].y - 16 + dy + enemies[index].explodeFrame : enemies[index].y - 16 + dy, 0);
        }
        if (6 <= enemies[index].explodeFrame && enemies[index].explodeFrame <= (8)) {
            drawImageAt(g, 44, enemies[index].x - 16 + dx, scrolled ? enemies[index].y - 16 + dy + enemies[index].explodeFrame : enemies[index].y - 16 + dy, 0);
        }
        if (8 <= enemies[index].explodeFrame && enemies[index].explodeFrame <= (10)) {
            drawImageAt(g, 45, enemies[index].x - 16 + dx, scrolled ? enemies[index].y - 16 + dy + enemies[index].explodeFrame : enemies[index].y - 16 + dy, 0);
        }
        if (10 <= enemies[index].explodeFrame && enemies[index].explodeFrame <= (12)) {
            drawImageAt(g, 46, enemies[index].x - 16 + dx, scrolled ? enemies[index].y - 16 + dy + enemies[index].explodeFrame : enemies[index].y - 16 + dy, 0);
        }
    }

    private int randomInRange(int min, int max) {
        // The unsigned shift clears the sign bit, so the remainder is never negative. The result
        // lies in min..max-1; for example, min 2 and max 5 give 2, 3 or 4. max equal to min throws
        // ArithmeticException on the remainder.
        int v = (random.nextInt() >>> 1);
        v = v % (max - min);
        v += min;
        if (v == max) v--;
        return v;
    }

    // animation frames run through sprites 42..45 and wrap back to 42
    private void drawAnimatedFrame(Graphics g, int x, int y, int i) {
        i += 42;
        // fallRow is read before drawFallAttack increments it. Each frame holds for 2 ticks and a full
        // cycle takes 10. For example, i = 3 starts at 45; at fallRow % 10 of 2 or 3 the index 46
        // wraps to 42, and 47 then gives 43.
        if ((fallRow) % 10 < 2) drawImageAt(g, i, x, y, 0);
        else if ((fallRow) % 10 < 4) drawImageAt(g, (i + 1 < 46) ? i + 1 : 42 + (i + 1) % 46, x, y, 0);
        else if ((fallRow) % 10 < 6) drawImageAt(g, (i + 2 < 46) ? i + 2 : 42 + (i + 2) % 46, x, y, 0);
        else if ((fallRow) % 10 < 8) drawImageAt(g, (i + 3 < 46) ? i + 3 : 42 + (i + 3) % 46, x, y, 0);
        else if ((fallRow) % 10 < 10) drawImageAt(g, (i + 4 < 46) ? i + 4 : 42 + (i + 4) % 46, x, y, 0);
    }

    private void spawnEffectAtEnemy(int dx, int dy, int delay, int type) {
        // Reads enemies[index], so index must name the source enemy. Takes the first inactive slot
        // of the 30; when all are busy the effect is dropped. Setting frame to -delay makes it
        // wait delay ticks before it is drawn.
        for (int i = 0; i < 30; i++)
            if (!decor[i].active) {
                decor[i].x = enemies[index].x + dx;
                decor[i].y = enemies[index].y + dy;
                decor[i].active = true;
                decor[i].explodeFrame = -delay;
                decor[i].type = type;
                break;
            }
    }

    private void spawnEffectAtPlayer(int x, int y, int delay, int type) {
        for (int i = 0; i < 30; i++) {
            if (!decor[i].active) {
                decor[i].x = player.x + x;
                decor[i].y = player.y + y;
                decor[i].active = true;
                decor[i].explodeFrame = -delay;
                decor[i].type = type;
                break;
            }
        }
    }

    private void updateEffects(Graphics g) {
        // This loops on the shared index field and leaves it at 30, so any helper that reads
        // enemies[index] afterwards sees that value.
        for (index = 0; index < 30; index++) {
            if (decor[index].active) {
                // The drift also applies during the delay, so a delayed effect appears lower than
                // where it was spawned.
                if (scrolled && decor[index].type < 3) decor[index].y++;

                // Negative frames are the spawn delay and are counted up without drawing.
                if (decor[index].explodeFrame < 0) decor[index].explodeFrame++;
                else {
                    if (decor[index].type == 1 || decor[index].type == 3) {
                        // The ranges share their end values, so frames 3, 6 and 9 draw two sprites
                        // on top of each other. The slot is freed once frame passes 12, after 13
                        // drawn ticks.
                        if (0 <= decor[index].explodeFrame && decor[index].explodeFrame <= 3)
                            drawImageAt(g, 37, decor[index].x - 8, decor[index].y - 8, 0);

                        if (3 <= decor[index].explodeFrame && decor[index].explodeFrame <= 6)
                            drawImageAt(g, 38, decor[index].x - 8, decor[index].y - 8, 0);

                        if (6 <= decor[index].explodeFrame && decor[index].explodeFrame <= 9)
                            drawImageAt(g, 39, decor[index].x - 8, decor[index].y - 8, 0);

                        if (9 <= decor[index].explodeFrame && decor[index].explodeFrame <= 12)
                            drawImageAt(g, 40, decor[index].x - 8, decor[index].y - 8, 0);
                    } else {
                        if (0 <= decor[index].explodeFrame && decor[index].explodeFrame <= 2)
                            drawImageAt(g, 41, decor[index].x - 16, decor[index].y - 16, 0);

                        if (2 <= decor[index].explodeFrame && decor[index].explodeFrame <= 4)
                            drawImageAt(g, 42, decor[index].x - 16, decor[index].y - 16, 0);

                        if (4 <= decor[index].explodeFrame && decor[index].explodeFrame <= 6)
                            drawImageAt(g, 43, decor[index].x - 16, decor[index].y - 16, 0);

                        if (6 <= decor[index].explodeFrame && decor[index].explodeFrame <= 8)
                            drawImageAt(g, 44, decor[index].x - 16, decor[index].y - 16, 0);

                        if (8 <= decor[index].explodeFrame && decor[index].explodeFrame <= 10)
                            drawImageAt(g, 45, decor[index].x - 16, decor[index].y - 16, 0);

                        if (10 <= decor[index].explodeFrame && decor[index].explodeFrame <= 12)
                            drawImageAt(g, 46, decor[index].x - 16, decor[index].y - 16, 0);

                    }

                    decor[index].explodeFrame++;
                    if (decor[index].explodeFrame > 12) decor[index].active = false;
                }
            }
        }
    }

    // the last argument is ignored; images are always drawn with anchor 0
    private void drawImageAt(Graphics g, int sprite, int x, int y, int ang) {
        g.drawImage(sprites[sprite], x, y, 0);
    }

    private void drawShotFrame(Graphics g, int base, int halfSize, int frame) {
        // Draws sprite n + n3 only for n3 0..11, shifted n2 px up and left of the current enemyBullets
        // entry.
        if (frame >= 0 && frame <= 11)
            drawImageAt(g, base + frame, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
    }

    private void drawShadowedImage(Graphics g, int sprite, int frame, int x, int y) {
        if (frame < 0 || frame > 7) return;

        // only sprites below part2Base + 17 get a shadow
        if (sprite < part2Base + 17) {
            // The shadow is drawn first so the sprite covers it. Frame 0..7 picks extraSprites
            // 1..8, drawn 23 px right and 26 px down.
            g.drawImage(extraSprites[1 + frame], x + 16 + 7, y + 19 + 7, 0);
        }

        drawImageAt(g, sprite + frame, x, y, 0);
    }

    private void drawFrameByIndex(Graphics g, int base, int frame, int x, int y) {
        // Only n equal to part4Base + 13 (150) keeps frames 2..7 at n4; every other row is raised 2
        // px for those frames. Frames outside 0..7 draw nothing.
        switch (frame) {
            case 0:
                drawImageAt(g, base, x, y, 0);
            return;
            case 1:
                drawImageAt(g, base + 1, x, y, 0);
            return;
            case 2:
                if (base == part4Base + 13) {
                    drawImageAt(g, base + 2, x, y, 0);
                    return;
                }
                drawImageAt(g, base + 2, x, y - 2, 0);
            return;
            case 3:
                if (base == part4Base + 13) {
                    drawImageAt(g, base + 3, x, y, 0);
                    return;
                }
                drawImageAt(g, base + 3, x, y - 2, 0);
            return;
            case 4:
                if (base == part4Base + 13) {
                    drawImageAt(g, base + 4, x, y, 0);
                    return;
                }
                drawImageAt(g, base + 4, x, y - 2, 0);
            return;
            case 5:
                if (base == part4Base + 13) {
                    drawImageAt(g, base + 5, x, y, 0);
                    return;
                }
                drawImageAt(g, base + 5, x, y - 2, 0);
            return;
            case 6:
                if (base == part4Base + 13) {
                    drawImageAt(g, base + 6, x, y, 0);
                    return;
                }
                drawImageAt(g, base + 6, x, y - 2, 0);
            return;
            case 7:
                if (base == part4Base + 13) {
                    drawImageAt(g, base + 7, x, y, 0);
                    return;
                }
                drawImageAt(g, base + 7, x, y - 2, 0);
        }
    }

    private void drawShotFrames(Graphics g, int base, int halfSize, int frame) {
        switch (frame) {
            case 0:
                drawImageAt(g, base, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 1:
                drawImageAt(g, base + 1, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 2:
                drawImageAt(g, base + 2, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 3:
                // Types 3..11 ignore base and use part6Base + 32 + (type - 3), which is
                // sprites 210..218. Types outside 0..11 draw nothing.
                drawImageAt(g, part6Base + 32, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 4:
                drawImageAt(g, part6Base + 32 + 1, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 5:
                drawImageAt(g, part6Base + 32 + 2, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 6:
                drawImageAt(g, part6Base + 32 + 3, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 7:
                drawImageAt(g, part6Base + 32 + 4, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 8:
                drawImageAt(g, part6Base + 32 + 5, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 9:
                drawImageAt(g, part6Base + 32 + 6, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 10:
                drawImageAt(g, part6Base + 32 + 7, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
            case 11:
                drawImageAt(g, part6Base + 32 + 8, enemyBullets[index].x - halfSize, enemyBullets[index].y - halfSize, 0);
                return;
        }
    }

    private void drawFrameByRotation(Graphics g, int base, int halfSize, int rotation, int bx, int by) {

        // Across types 0..9 the offset rises to base + 4 at type 5 and falls back: 0, 1, 2, 2, 3,
        // 4, 3, 2, 2, 1. Other types draw nothing.
        switch (rotation) {
            case 0:
                drawImageAt(g, base, bx - halfSize, by - halfSize, 0);
                return;
            case 1:
            case 9:
                drawImageAt(g, base + 1, bx - halfSize, by - halfSize, 0);
                return;
            case 2:
            case 3:
            case 7:
            case 8:
                drawImageAt(g, base + 2, bx - halfSize, by - halfSize, 0);
                return;
            case 4:
            case 6:
                drawImageAt(g, base + 3, bx - halfSize, by - halfSize, 0);
                return;
            case 5:
                drawImageAt(g, base + 4, bx - halfSize, by - halfSize, 0);
                return;
        }
    }

    private void drawEnemyBody(Graphics g, int stateTicks) {
        // The switch to part6Base + 28 comes at 8 here and at 9 in drawEnemyBodyVariant.
        if (stateTicks < 8) {
            drawImageAt(g, part6Base + 3, enemies[index].x - 24, enemies[index].y - 24, 0);
        } else {
            drawImageAt(g, part6Base + 28, enemies[index].x - 24, enemies[index].y - 24, 0);
        }
    }

    private void drawEnemyBodyVariant(Graphics g, int stateTicks) {
        if (stateTicks < 9) {
            drawImageAt(g, part6Base + 3, enemies[index].x - 24, enemies[index].y - 24, 0);
        } else {
            drawImageAt(g, part6Base + 28, enemies[index].x - 24, enemies[index].y - 24, 0);
        }
    }

    private void drawProjectile(Graphics g, int sprite, int bx, int by) {
        // Sprites 184 and 193 map to 207 and 208; anything else draws 209.
        if (sprite == part6Base + 6)
            drawImageAt(g, part6Base + 29, bx, by, 0);
        else if (sprite == part6Base + 15)
            drawImageAt(g, part6Base + 30, bx, by, 0);
        else
            drawImageAt(g, part6Base + 31, bx, by, 0);
    }

    // Draws every active unit: the units for which isAirUnit is false first, then the others.
    private void drawUnits(Graphics graphics) {
        // Stages below 4 use the first group of unit types, and later stages use the second. Each
        // group is drawn in two passes, so every unit of the second pass is painted over every
        // unit of the first.
        if (stage < 4) {
            try {
                // index is a field rather than a local, and the helper calls below are given no
                // slot number. Any helper that changed index would disturb these loops.
                index = 0;
                // Exactly 24 slots are scanned, so enemies must hold at least 24 non-null actors.
                // Slots are visited in order, so within a pass a later slot is painted over an
                // earlier one.
                while (index < 24) {
                    if (enemies[index].active && !isAirUnit(enemies[index].type)) {
                        switch (enemies[index].type) {
                            case 0:
                                // While dead is false the unit's normal image is drawn.
                                // Otherwise its destroyed-state parts are drawn and explodeFrame
                                // advances once per call.
                                if (!enemies[index].dead) {
                                    // The extraSprites image is drawn first so the unit sprite is
                                    // painted over it. For this type it lands at (x + 11, y + 13)
                                    // and the sprite at (x - 8, y - 8).
                                    graphics.drawImage(enemies[index].forward ? extraSprites[17] : extraSprites[18], enemies[index].x - 8 + 12 + 7,
                                            enemies[index].y - 8 + 14 + 7, 0);
                                    graphics.drawImage(enemies[index].forward ? sprites[part1Base + 1] : sprites[part1Base + 2], enemies[index].x - 8, enemies[index].y - 8,
                                            0);
                                    break;
                                }
                                drawSmallExplosion(graphics, 0, 0);
                                enemies[index].explodeFrame++;
                                break;
                            case 1:
                                if (!enemies[index].dead) {
                                    // frame / 4 % 2 switches between two images every four frames:
                                    // frames 0-3 use index 19, 4-7 use 20, and 8-11 use 19 again.
                                    graphics.drawImage(extraSprites[19 + enemies[index].animCounter / 4 % 2], enemies[index].x - 12 + 16 + 7,
                                            enemies[index].y - 12 + 16 + 7, 0);
                                    graphics.drawImage(sprites[part1Base + 3 + enemies[index].animCounter / 4 % 2], enemies[index].x - 12, enemies[index].y - 12, 0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                enemies[index].explodeFrame++;
                                break;
                            case 2:
                            case 7:
                                if (!enemies[index].dead) {
                                    graphics.drawImage(extraSprites[21 + enemies[index].animCounter / 4 % 2], enemies[index].x - 12 + 16 + 7,
                                            enemies[index].y - 12 + 16 + 7, 0);
                                    graphics.drawImage(sprites[part1Base + 5 + enemies[index].animCounter / 4 % 2], enemies[index].x - 12, enemies[index].y - 12, 0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                enemies[index].explodeFrame++;
                                break;
                            case 5:
                                if (!enemies[index].dead) {
                                    graphics.drawImage(sprites[part1Base + 11 + enemies[index].animCounter / 4 % 2], enemies[index].x - 24 - 8, enemies[index].y - 24,
                                            0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                // explodeFrame is 0 only on the first destroyed frame, because it is
                                // incremented right after. This set of effect spawns therefore
                                // happens once per destruction.
                                if (enemies[index].explodeFrame == 0) {
                                    spawnEffectAtEnemy(-11, 5, 2, 1);
                                    spawnEffectAtEnemy(11, 1, 3, 2);
                                    spawnEffectAtEnemy(0, -11, 7, 1);
                                    spawnEffectAtEnemy(-6, 4, 8, 2);
                                    spawnEffectAtEnemy(3, 4, 11, 1);
                                }
                                enemies[index].explodeFrame++;
                                // subBossActive is cleared on every frame while this unit is in its
                                // destroyed state.
                                subBossActive = false;
                                break;
                            case 10:
                                if (!enemies[index].dead) {
                                    graphics.drawImage(sprites[part2Base + 1], enemies[index].x - 8, enemies[index].y - 24, 0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                if (enemies[index].explodeFrame == 0) {
                                    spawnEffectAtEnemy(0, -8, 1, 1);
                                    spawnEffectAtEnemy(0, 8, 3, 1);
                                    spawnEffectAtEnemy(0, 1, 8, 1);
                                }
                                enemies[index].explodeFrame++;
                                break;
                            case 11:
                                if (!enemies[index].dead) {
                                    graphics.drawImage(sprites[part2Base + 2], enemies[index].x - 16, enemies[index].y - 48, 0);
                                    graphics.drawImage(sprites[part2Base + 30], enemies[index].x - 8, enemies[index].y - 8 + 17, 0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                if (enemies[index].explodeFrame == 0) {
                                    spawnEffectAtEnemy(0, 12, 1, 2);
                                    spawnEffectAtEnemy(0, -13, 2, 2);
                                    spawnEffectAtEnemy(1, 4, 7, 1);
                                    spawnEffectAtEnemy(-1, -2, 9, 1);
                                }
                                enemies[index].explodeFrame++;
                                break;
                            case 12:
                                if (!enemies[index].dead) {
                                    graphics.drawImage(sprites[part2Base + 3], enemies[index].x - 16, enemies[index].y - 48, 0);
                                    // Variant 0 stacks two +14 images at 29 and 16 pixels above
                                    // the base. Variant 1 keeps the upper one and puts a +13 image
                                    // in the lower place. Variant 2 shows only a +13 image in the
                                    // upper place. Any other variant shows the base image alone.
                                    if (enemies[index].state == 0) {
                                        graphics.drawImage(sprites[part2Base + 14], enemies[index].x - 8, enemies[index].y - 8 - 29, 0);
                                        graphics.drawImage(extraSprites[10], enemies[index].x - 8 + 8 + 7, enemies[index].y - 8 - 29 + 10 + 7, 0);
                                        graphics.drawImage(sprites[part2Base + 14], enemies[index].x - 8, enemies[index].y - 8 - 16, 0);
                                        graphics.drawImage(extraSprites[10], enemies[index].x - 8 + 8 + 7, enemies[index].y - 8 - 16 + 10 + 7, 0);
                                        break;
                                    }
                                    if (enemies[index].state == 1) {
                                        graphics.drawImage(extraSprites[10], enemies[index].x - 8 + 8 + 7, enemies[index].y - 8 - 29 + 10 + 7, 0);
                                        graphics.drawImage(sprites[part2Base + 14], enemies[index].x - 8, enemies[index].y - 8 - 29, 0);
                                        graphics.drawImage(extraSprites[9], enemies[index].x - 12 + 12 + 7, enemies[index].y - 12 - 16 + 14 + 7,
                                                0);
                                        graphics.drawImage(sprites[part2Base + 13], enemies[index].x - 12, enemies[index].y - 12 - 16, 0);
                                        break;
                                    }
                                    if (enemies[index].state == 2) {
                                        graphics.drawImage(extraSprites[9], enemies[index].x - 12 + 12 + 7, enemies[index].y - 12 - 29 + 14 + 7,
                                                0);
                                        graphics.drawImage(sprites[part2Base + 13], enemies[index].x - 12, enemies[index].y - 12 - 29, 0);
                                    }
                                    break;
                                }
                                // Only here and for types 37 and 59 is drawLargeExplosion given 10 as
                                // its last argument.
                                drawLargeExplosion(graphics, 0, 10);
                                if (enemies[index].explodeFrame == 0) {
                                    spawnEffectAtEnemy(3, 8, 1, 1);
                                    spawnEffectAtEnemy(-3, -6, 2, 1);
                                    spawnEffectAtEnemy(0, 22, 5, 2);
                                    spawnEffectAtEnemy(0, -23, 5, 2);
                                    spawnEffectAtEnemy(2, -9, 8, 1);
                                    spawnEffectAtEnemy(-4, 0, 10, 2);
                                    spawnEffectAtEnemy(1, 3, 12, 1);
                                }
                                enemies[index].explodeFrame++;
                                break;
                            case 15:
                                if (!enemies[index].dead) {
                                    graphics.drawImage(sprites[part2Base + 15], enemies[index].x - 16, enemies[index].y - 76, 0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                if (enemies[index].explodeFrame == 0) {
                                    spawnEffectAtEnemy(3, 38, 1, 2);
                                    spawnEffectAtEnemy(-3, -36, 1, 2);
                                    spawnEffectAtEnemy(1, 2, 3, 1);
                                    spawnEffectAtEnemy(0, 12, 5, 2);
                                    spawnEffectAtEnemy(0, -13, 5, 2);
                                    spawnEffectAtEnemy(2, -5, 8, 1);
                                    spawnEffectAtEnemy(-4, 4, 10, 1);
                                    spawnEffectAtEnemy(-1, -31, 14, 2);
                                    spawnEffectAtEnemy(2, 30, 15, 2);
                                    spawnEffectAtEnemy(-2, -14, 17, 1);
                                    spawnEffectAtEnemy(1, 17, 18, 1);
                                }
                                enemies[index].explodeFrame++;
                                subBossActive = false;
                                break;
                            case 16:
                                if (!enemies[index].dead) {
                                    // setFacing gets the offset from this unit to the player and
                                    // is called before angle is read for drawing. Keep that
                                    // order.
                                    setFacing(player.x - enemies[index].x, player.y - enemies[index].y);
                                    drawShadowedImage(graphics, part2Base + 17, enemies[index].angle, enemies[index].x - 12, enemies[index].y - 12);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                enemies[index].explodeFrame++;
                                break;
                            case 17:
                                if (!enemies[index].dead) {
                                    // Stage 2 uses image +30 at y - 8. The other stages below 4
                                    // use +31 at y - 10.
                                    graphics.drawImage(sprites[stage == 2 ? part2Base + 30 : part2Base + 31], enemies[index].x - 8,
                                            stage == 2 ? enemies[index].y - 8 : enemies[index].y - 10, 0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                enemies[index].explodeFrame++;
                                break;
                            case 18:
                                if (!enemies[index].dead) {
                                    graphics.drawImage(sprites[part2Base + 16], enemies[index].x - 24, enemies[index].y - 26 - 48, 0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                if (enemies[index].explodeFrame == 0) {
                                    spawnEffectAtEnemy(8, 58, 1, 1);
                                    spawnEffectAtEnemy(-3, -16, 1, 2);
                                    spawnEffectAtEnemy(7, 112, 3, 2);
                                    spawnEffectAtEnemy(-1, 70, 4, 1);
                                    spawnEffectAtEnemy(0, 51, 5, 2);
                                    spawnEffectAtEnemy(9, -1, 5, 2);
                                    spawnEffectAtEnemy(2, 80, 8, 1);
                                    spawnEffectAtEnemy(-2, 41, 9, 2);
                                    spawnEffectAtEnemy(2, 63, 9, 2);
                                    spawnEffectAtEnemy(-4, 100, 10, 1);
                                    spawnEffectAtEnemy(0, 30, 12, 2);
                                    spawnEffectAtEnemy(-9, 70, 14, 1);
                                }
                                finalBossActive = false;
                                enemies[index].explodeFrame++;
                                break;
                            case 19:
                                if (!enemies[index].dead) {
                                    drawFrameByRotation(graphics, part2Base + 25, 12, enemies[index].rotation, enemies[index].x, enemies[index].y);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                enemies[index].explodeFrame++;
                                break;
                            // Types not listed draw nothing here, but still go through the overlay
                            // step below.
                            default:
                                break;
                        }
                        // The overlay runs for eight frames. overlayFrame 0..7 selects part01Base +
                        // 13 + overlayFrame / 2, so images 60 to 63 each show for two frames; for
                        // example, overlayFrame 5 picks sprites[62]. After the eighth frame it
                        // switches off and its counters reset.
                        if (enemies[index].overlayActive) {
                            graphics.drawImage(sprites[part01Base + 13 + enemies[index].overlayFrame / 2], enemies[index].x + enemies[index].overlayOffsetX - 8,
                                    enemies[index].y + enemies[index].overlayOffsetY - 12, 0);
                            enemies[index].overlayFrame++;
                            if (enemies[index].overlayFrame > 7) {
                                enemies[index].overlayActive = false;
                                enemies[index].overlayTimer = 0;
                                enemies[index].overlayFrame = 0;
                            }
                        }
                    }
                    index++;
                }
                index = 0;
                while (index < 24) {
                    if (enemies[index].active && isAirUnit(enemies[index].type)) {
                        switch (enemies[index].type) {
                            case 3:
                            case 8:
                                if (!enemies[index].dead) {
                                    // The image pair alternates at frames 4, 8 and 12, giving A,
                                    // B, A, B for frames 0-3, 4-7, 8-11 and 12 upward.
                                    if (enemies[index].animCounter < 4) {
                                        graphics.drawImage(extraSprites[23], enemies[index].x - 16 + 22 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                        graphics.drawImage(sprites[part1Base + 7], enemies[index].x - 16, enemies[index].y - 12, 0);
                                        break;
                                    }
                                    if (enemies[index].animCounter < 8) {
                                        graphics.drawImage(extraSprites[24], enemies[index].x - 16 + 22 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                        graphics.drawImage(sprites[part1Base + 8], enemies[index].x - 16, enemies[index].y - 12, 0);
                                        break;
                                    }
                                    if (enemies[index].animCounter < 12) {
                                        graphics.drawImage(extraSprites[23], enemies[index].x - 16 + 22 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                        graphics.drawImage(sprites[part1Base + 7], enemies[index].x - 16, enemies[index].y - 12, 0);
                                        break;
                                    }
                                    graphics.drawImage(extraSprites[24], enemies[index].x - 16 + 22 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                    graphics.drawImage(sprites[part1Base + 8], enemies[index].x - 16, enemies[index].y - 12, 0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                enemies[index].explodeFrame++;
                                break;
                            case 4:
                                if (!enemies[index].dead) {
                                    // Frames below 7 use image +9, and later frames use +10. When
                                    // facing left, two part01Base images are added at x ± 10, y +
                                    // 5, switching between +22 and +23 every two frames.
                                    if (enemies[index].animCounter < 7) {
                                        graphics.drawImage(extraSprites[25], enemies[index].x - 12 + 18 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                        graphics.drawImage(sprites[part1Base + 9], enemies[index].x - 12, enemies[index].y - 8, 0);
                                    } else {
                                        graphics.drawImage(extraSprites[26], enemies[index].x - 12 + 18 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                        graphics.drawImage(sprites[part1Base + 10], enemies[index].x - 12, enemies[index].y - 8, 0);
                                    }
                                    if (enemies[index].forward) {
                                        if (enemies[index].animCounter % 4 < 2) {
                                            graphics.drawImage(sprites[part01Base + 22], enemies[index].x + 10 - 8, enemies[index].y + 5 - 8, 0);
                                            graphics.drawImage(sprites[part01Base + 22], enemies[index].x - 10 - 8, enemies[index].y + 5 - 8, 0);
                                            break;
                                        }
                                        graphics.drawImage(sprites[part01Base + 23], enemies[index].x + 10 - 8, enemies[index].y + 5 - 8, 0);
                                        graphics.drawImage(sprites[part01Base + 23], enemies[index].x - 10 - 8, enemies[index].y + 5 - 8, 0);
                                    }
                                    break;
                                }
                                // Unlike the other types, explodeFrame is advanced before drawing, so
                                // drawSmallExplosion sees it already one higher.
                                enemies[index].explodeFrame++;
                                drawSmallExplosion(graphics, 0, 0);
                                break;
                            case 6:
                                if (!enemies[index].dead) {
                                    // For this type, frame is advanced here in the draw pass and
                                    // kept within 0..15.
                                    enemies[index].animCounter = (enemies[index].animCounter + 1) % 16;
                                    for (int i = 0; i < 3; i++) {
                                        // Three +14 images are stacked at y - 32, y - 40 and y -
                                        // 48.
                                        graphics.drawImage(sprites[part1Base + 14], enemies[index].x - 15, enemies[index].y - 24 - 8 * (i + 1), 0);
                                    }
                                    graphics.drawImage(sprites[part1Base + 13], enemies[index].x - 48, enemies[index].y - 24, 0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                if (enemies[index].explodeFrame == 0) {
                                    spawnEffectAtEnemy(-11, 3, 1, 1);
                                    spawnEffectAtEnemy(11, -1, 2, 2);
                                    spawnEffectAtEnemy(0, 7, 7, 1);
                                    spawnEffectAtEnemy(-6, -4, 8, 2);
                                    spawnEffectAtEnemy(3, -4, 11, 1);
                                }
                                enemies[index].explodeFrame++;
                                finalBossActive = false;
                                break;
                            case 13:
                            case 14:
                            case 25:
                                if (!enemies[index].dead) {
                                    graphics.drawImage(extraSprites[0], enemies[index].x - 16 + 16 + 7, enemies[index].y - 12 + 16 + 7, 0);
                                    graphics.drawImage(sprites[part2Base + 4], enemies[index].x - 16, enemies[index].y - 12, 0);
                                    break;
                                }
                                drawLargeExplosion(graphics, 0, 0);
                                enemies[index].explodeFrame++;
                                break;
                            default:
                                break;
                        }
                        if (enemies[index].overlayActive) {
                            // For type 46 the overlay image is shown only in variant 0.
                            // overlayFrame still advances, so the overlay ends after eight frames
                            // for every variant.
                            if (enemies[index].type != 46 || enemies[index].state == 0) {
                                graphics.drawImage(sprites[part01Base + 13 + enemies[index].overlayFrame / 2], enemies[index].x + enemies[index].overlayOffsetX - 8,
                                        enemies[index].y + enemies[index].overlayOffsetY - 12, 0);
                            }
                            enemies[index].overlayFrame++;
                            if (enemies[index].overlayFrame > 7) {
                                enemies[index].overlayActive = false;
                                enemies[index].overlayTimer = 0;
                                enemies[index].overlayFrame = 0;
                            }
                        }
                    }
                    index++;
                }
                // Returning here keeps the second unit group from also being drawn for stages
                // below 4.
                return;
            } catch (NullPointerException e) {
                System.out.println(new StringBuffer().append("unitEnemy[j].nType: ").append(enemies[index].type).toString());
                e.printStackTrace();
                return;
            }
        }
        // From stage 4 upward the loops have no NullPointerException handler. A null slot, or a
        // null image passed to drawImage, ends the call with the exception.
        index = 0;
        while (index < 24) {
            if (enemies[index].active && !isAirUnit(enemies[index].type)) {
                switch (enemies[index].type) {
                    case 21:
                    case 30:
                        if (!enemies[index].dead) {
                            setFacing(player.x - enemies[index].x, player.y - enemies[index].y);
                            graphics.drawImage(sprites[part4Base + 2], enemies[index].x - 12, enemies[index].y - 12, 0);
                            drawFrameByIndex(graphics, part4Base + 13, enemies[index].angle, enemies[index].x - 12, enemies[index].y - 12);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        enemies[index].explodeFrame++;
                        break;
                    case 22:
                    case 31:
                        if (!enemies[index].dead) {
                            setFacing(player.x - enemies[index].x, player.y - enemies[index].y);
                            graphics.drawImage(sprites[part4Base + 3], enemies[index].x - 16, enemies[index].y - 16, 0);
                            drawFrameByIndex(graphics, part4Base + 15, enemies[index].angle, enemies[index].x - 16, enemies[index].y - 16);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        enemies[index].explodeFrame++;
                        break;
                    case 34:
                        if (!enemies[index].dead) {
                            graphics.drawImage(sprites[part4Base + 7], enemies[index].x - 24, enemies[index].y - 28, 0);
                            break;
                        }
                        drawSmallExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(14, 18, 1, 1);
                            spawnEffectAtEnemy(-23, -16, 1, 2);
                            spawnEffectAtEnemy(7, -22, 3, 2);
                            spawnEffectAtEnemy(-1, 20, 4, 1);
                            spawnEffectAtEnemy(20, 0, 5, 2);
                            spawnEffectAtEnemy(9, -13, 5, 2);
                            spawnEffectAtEnemy(-22, 18, 8, 1);
                            spawnEffectAtEnemy(-2, -23, 9, 2);
                            spawnEffectAtEnemy(2, 5, 9, 2);
                            spawnEffectAtEnemy(-4, 11, 10, 1);
                            spawnEffectAtEnemy(0, 20, 12, 2);
                            spawnEffectAtEnemy(-7, -14, 14, 1);
                        }
                        enemies[index].explodeFrame++;
                        subBossActive = false;
                        break;
                    case 36:
                        if (!enemies[index].dead) {
                            graphics.drawImage(sprites[part5Base + 1], enemies[index].x - 20, enemies[index].y - 16, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(-10, -3, 1, 1);
                            spawnEffectAtEnemy(4, 5, 4, 2);
                            spawnEffectAtEnemy(-8, 2, 5, 2);
                        }
                        enemies[index].explodeFrame++;
                        break;
                    case 37:
                    case 59:
                        if (!enemies[index].dead) {
                            graphics.drawImage(sprites[part5Base + 2], enemies[index].x - 20, enemies[index].y - 24, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 10);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(-3, 10, 1, 1);
                            spawnEffectAtEnemy(4, 3, 3, 2);
                            spawnEffectAtEnemy(-2, -2, 5, 2);
                        }
                        enemies[index].explodeFrame++;
                        break;
                    case 38:
                        if (!enemies[index].dead) {
                            // frame / 4 % 2 * 7 picks image +3 or +10 in turn every four frames.
                            graphics.drawImage(sprites[part5Base + 3 + enemies[index].animCounter / 4 % 2 * 7], enemies[index].x - 16, enemies[index].y - 20, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(3, 6, 1, 1);
                            spawnEffectAtEnemy(-4, 4, 2, 2);
                            spawnEffectAtEnemy(-3, -4, 4, 2);
                        }
                        enemies[index].explodeFrame++;
                        break;
                    case 39:
                        if (!enemies[index].dead) {
                            graphics.drawImage(extraSprites[15], enemies[index].x - 16 + 16 + 7, enemies[index].y - 20 + 22 + 7, 0);
                            graphics.drawImage(sprites[part5Base + 4], enemies[index].x - 16, enemies[index].y - 20, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(-3, 8, 1, 1);
                            spawnEffectAtEnemy(4, -5, 2, 2);
                            spawnEffectAtEnemy(-3, -3, 4, 2);
                            spawnEffectAtEnemy(3, 5, 6, 2);
                        }
                        enemies[index].explodeFrame++;
                        break;
                    case 41:
                        if (!enemies[index].dead) {
                            // This uses frame / 2 % 2, so the two images alternate every two
                            // frames rather than every four.
                            graphics.drawImage(sprites[part5Base + 6 + enemies[index].animCounter / 2 % 2], enemies[index].x - 48, enemies[index].y - 36, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(14, -18, 1, 1);
                            spawnEffectAtEnemy(-23, 16, 2, 2);
                            spawnEffectAtEnemy(2, -22, 4, 2);
                            spawnEffectAtEnemy(-1, 20, 5, 1);
                            spawnEffectAtEnemy(15, 0, 5, 2);
                            spawnEffectAtEnemy(9, -12, 5, 2);
                            spawnEffectAtEnemy(-22, 18, 8, 1);
                            spawnEffectAtEnemy(-20, -14, 9, 2);
                            spawnEffectAtEnemy(2, 15, 9, 2);
                            spawnEffectAtEnemy(-3, 8, 10, 1);
                            spawnEffectAtEnemy(0, 14, 12, 2);
                            spawnEffectAtEnemy(-1, -11, 14, 1);
                        }
                        enemies[index].explodeFrame++;
                        subBossActive = false;
                        break;
                    default:
                        break;
                }
                if (enemies[index].overlayActive) {
                    graphics.drawImage(sprites[part01Base + 13 + enemies[index].overlayFrame / 2], enemies[index].x + enemies[index].overlayOffsetX - 8,
                            enemies[index].y + enemies[index].overlayOffsetY - 12, 0);
                    enemies[index].overlayFrame++;
                    if (enemies[index].overlayFrame > 7) {
                        enemies[index].overlayActive = false;
                        enemies[index].overlayTimer = 0;
                        enemies[index].overlayFrame = 0;
                    }
                }
            }
            index++;
        }
        index = 0;
        while (index < 24) {
            if (enemies[index].active && isAirUnit(enemies[index].type)) {
                switch (enemies[index].type) {
                    case 29:
                        if (!enemies[index].dead) {
                            graphics.drawImage(extraSprites[11], enemies[index].x - 24 + 24 + 7, enemies[index].y - 24 + 24 + 7, 0);
                            graphics.drawImage(sprites[part4Base + 1], enemies[index].x - 24, enemies[index].y - 24, 0);
                            graphics.drawImage(sprites[part4Base + 11 + enemies[index].animCounter / 4 % 2], enemies[index].x - 16, enemies[index].y - 20, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(1, 13, 1, 1);
                            spawnEffectAtEnemy(-23, -8, 1, 2);
                            spawnEffectAtEnemy(17, -8, 3, 2);
                            spawnEffectAtEnemy(0, -8, 3, 1);
                        }
                        enemies[index].explodeFrame++;
                        break;
                    case 32:
                    case 52:
                    case 53:
                        if (!enemies[index].dead) {
                            // frame % 2 swaps both images on every frame.
                            graphics.drawImage(extraSprites[12 + enemies[index].animCounter % 2], enemies[index].x - 16 + 16 + 7, enemies[index].y - 16 + 19 + 7, 0);
                            graphics.drawImage(sprites[part4Base + 4 + enemies[index].animCounter % 2], enemies[index].x - 16, enemies[index].y - 16, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        enemies[index].explodeFrame++;
                        break;
                    case 33:
                    case 54:
                        if (!enemies[index].dead) {
                            graphics.drawImage(extraSprites[14], enemies[index].x - 16 + 16 + 7, enemies[index].y - 20 + 23 + 7, 0);
                            drawImageAt(graphics, part4Base + 6, enemies[index].x - 16, enemies[index].y - 20, 16);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        enemies[index].explodeFrame++;
                        break;
                    case 35:
                        if (!enemies[index].dead) {
                            // Variants 0 and 1 go through drawImageAt with part4Base + 8. Variants 2
                            // and 3 map to part4Base + 9 and + 10. Variant 4 and up reuse + 10.
                            if (enemies[index].state < 2) {
                                drawImageAt(graphics, part4Base + 8, enemies[index].x - 48, enemies[index].y - 24, 48);
                                break;
                            }
                            if (enemies[index].state < 4) {
                                graphics.drawImage(sprites[part4Base + 7 + enemies[index].state], enemies[index].x - 48, enemies[index].y - 24, 0);
                                break;
                            }
                            graphics.drawImage(sprites[part4Base + 10], enemies[index].x - 48, enemies[index].y - 24, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(30, 10, 1, 1);
                            spawnEffectAtEnemy(-30, -8, 1, 2);
                            spawnEffectAtEnemy(3, -21, 3, 2);
                            spawnEffectAtEnemy(-21, 8, 4, 1);
                            spawnEffectAtEnemy(0, 12, 5, 2);
                            spawnEffectAtEnemy(5, -15, 5, 2);
                            spawnEffectAtEnemy(4, -4, 8, 1);
                            spawnEffectAtEnemy(-4, 4, 9, 2);
                            spawnEffectAtEnemy(26, 8, 9, 2);
                            spawnEffectAtEnemy(-24, 7, 10, 1);
                            spawnEffectAtEnemy(1, 7, 12, 2);
                        }
                        enemies[index].explodeFrame++;
                        finalBossActive = false;
                        break;
                    case 40:
                        if (!enemies[index].dead) {
                            // Variants 0-2 use image +5, and variant 3 and up use +11.
                            if (enemies[index].state < 3) {
                                graphics.drawImage(sprites[part5Base + 5], enemies[index].x - 8, enemies[index].y - 16, 0);
                                break;
                            }
                            graphics.drawImage(sprites[part5Base + 11], enemies[index].x - 8, enemies[index].y - 16, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(2, 4, 1, 1);
                            spawnEffectAtEnemy(-1, -3, 3, 1);
                        }
                        enemies[index].explodeFrame++;
                        break;
                    case 42:
                        // frame is advanced here and kept within 0..15. bossExploded is indexed by
                        // slot, so it needs one entry per scanned slot.
                        enemies[index].animCounter = (enemies[index].animCounter + 1) % 16;
                        System.out.println(new StringBuffer().append("Boss Explosion: ").append(bossExploded[index]).toString());
                        if (!enemies[index].dead) {
                            // The second image is drawn 18 pixels right of and 2 pixels above the
                            // first.
                            if (enemies[index].animCounter / 4 % 2 == 0) {
                                graphics.drawImage(sprites[part5Base + 8], enemies[index].x - 64, enemies[index].y - 40, 0);
                                break;
                            }
                            graphics.drawImage(sprites[part5Base + 9], enemies[index].x - 64 + 18, enemies[index].y - 40 - 2, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(5, 13, 1, 1);
                            spawnEffectAtEnemy(-43, -6, 1, 2);
                            spawnEffectAtEnemy(40, 5, 3, 2);
                            spawnEffectAtEnemy(25, -20, 4, 1);
                            spawnEffectAtEnemy(1, -4, 5, 2);
                            spawnEffectAtEnemy(-5, 10, 5, 2);
                            spawnEffectAtEnemy(-38, 4, 8, 1);
                            spawnEffectAtEnemy(40, 3, 9, 2);
                            spawnEffectAtEnemy(2, 5, 9, 2);
                            spawnEffectAtEnemy(-4, 11, 10, 1);
                            spawnEffectAtEnemy(0, -30, 12, 2);
                            spawnEffectAtEnemy(-7, -14, 14, 1);
                        }
                        enemies[index].explodeFrame++;
                        finalBossActive = false;
                        break;
                    case 43:
                        if (!enemies[index].dead) {
                            drawImageAt(graphics, part6Base + 1, enemies[index].x - 32, enemies[index].y - 20, 32);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(17, -3, 3, 2);
                            spawnEffectAtEnemy(-21, 6, 4, 2);
                        }
                        enemies[index].explodeFrame++;
                        break;
                    case 44:
                        if (!enemies[index].dead) {
                            // Only variants 0-2 draw anything. Any other variant leaves the unit
                            // undrawn while not destroyed.
                            switch (enemies[index].state) {
                                case 0:
                                    graphics.drawImage(sprites[part6Base + 2], enemies[index].x - 24, enemies[index].y - 24, 0);
                                    break;
                                case 1:
                                    drawEnemyBody(graphics, enemies[index].counter);
                                    break;
                                case 2:
                                    drawEnemyBodyVariant(graphics, enemies[index].counter);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(4, 1, 1, 1);
                            spawnEffectAtEnemy(-5, -6, 1, 2);
                            spawnEffectAtEnemy(10, -12, 3, 1);
                            spawnEffectAtEnemy(-9, 8, 4, 2);
                        }
                        enemies[index].explodeFrame++;
                        break;
                    case 45:
                        if (!enemies[index].dead) {
                            // Only even variants are drawn. An odd variant draws nothing while not
                            // destroyed.
                            if (enemies[index].state % 2 == 0) {
                                graphics.drawImage(sprites[part6Base + 4], enemies[index].x - 8, enemies[index].y - 8, 0);
                            }
                            break;
                        }
                        drawSmallExplosion(graphics, 0, 0);
                        enemies[index].explodeFrame++;
                        break;
                    case 46:
                        if (!enemies[index].dead) {
                            graphics.drawImage(extraSprites[16], enemies[index].x - 16 + 16 + 7, enemies[index].y - 16 + 19 + 7, 0);
                            graphics.drawImage(sprites[part6Base + 5], enemies[index].x - 16, enemies[index].y - 16, 0);
                            // Variants 1 and 2 add a further image offset by 24 pixels,
                            // alternating every four frames.
                            switch (enemies[index].state) {
                                case 1:
                                case 2:
                                    graphics.drawImage(sprites[part6Base + 13 + enemies[index].animCounter / 4 % 2], enemies[index].x - 24, enemies[index].y - 24, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        enemies[index].explodeFrame++;
                        break;
                    case 47:
                        if (!enemies[index].dead) {
                            // forward picks drawBridgeToNext or drawEdgeRight. Both run before
                            // the unit sprite, so the sprite lies on top.
                            if (enemies[index].forward) {
                                drawBridgeToNext(graphics);
                            } else {
                                drawEdgeRight(graphics);
                            }
                            graphics.drawImage(sprites[part6Base + 6], enemies[index].x - 16, enemies[index].y - 16, 0);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        enemies[index].explodeFrame++;
                        break;
                    case 48:
                        if (!enemies[index].dead) {
                            // drawEdgeLeft runs only when the unit is not facing left.
                            if (!enemies[index].forward) {
                                drawEdgeLeft(graphics);
                            }
                            drawProjectile(graphics, part6Base + 6, enemies[index].x - 16, enemies[index].y - 16);
                            break;
                        }
                        drawLargeExplosion(graphics, 0, 0);
                        enemies[index].explodeFrame++;
                        break;
                    case 49:
                        if (!enemies[index].dead) {
                            // slot must not be below -1. Java's % keeps the sign, so slot -3 gives
                            // (-3 + 1) % 5 = -2, which is not a valid index.
                            curSlot = enemies[index].link;
                            // positionHistory is read as a five-entry ring. With curSlot 4 the two
                            // trailing images come from entries 0 and 1. The head image is drawn
                            // last so it lies over them.
                            drawImageAt(graphics, part6Base + 8, positionHistory[(curSlot + 1) % 5][0] - 24, positionHistory[(curSlot + 1) % 5][1] - 24, 24);
                            drawImageAt(graphics, part6Base + 8, positionHistory[(curSlot + 2) % 5][0] - 24, positionHistory[(curSlot + 2) % 5][1] - 24, 24);
                            drawImageAt(graphics, part6Base + 7, enemies[index].x - 24, enemies[index].y - 24, 24);
                            break;
                        }
                        drawSmallExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(14, 18, 1, 1);
                            spawnEffectAtEnemy(-15, -14, 1, 2);
                            spawnEffectAtEnemy(7, -14, 3, 2);
                            spawnEffectAtEnemy(-1, 5, 4, 1);
                            spawnEffectAtEnemy(10, 0, 5, 2);
                            spawnEffectAtEnemy(9, -12, 5, 2);
                            spawnEffectAtEnemy(-12, 8, 8, 1);
                            spawnEffectAtEnemy(-2, -16, 9, 2);
                            spawnEffectAtEnemy(2, 5, 9, 2);
                            spawnEffectAtEnemy(-4, 6, 10, 1);
                            spawnEffectAtEnemy(0, 10, 12, 2);
                            spawnEffectAtEnemy(-7, -10, 14, 1);
                        }
                        enemies[index].explodeFrame++;
                        break;
                    case 50:
                        if (!enemies[index].dead) {
                            drawImageAt(graphics, part6Base + 9, enemies[index].x - 88, enemies[index].y - 48, 88);
                            break;
                        }
                        drawSmallExplosion(graphics, 0, 0);
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(54, 18, 1, 1);
                            spawnEffectAtEnemy(-23, -36, 1, 2);
                            spawnEffectAtEnemy(17, -25, 3, 2);
                            spawnEffectAtEnemy(-65, 10, 4, 1);
                            spawnEffectAtEnemy(7, -42, 3, 2);
                            spawnEffectAtEnemy(-34, 10, 4, 1);
                            spawnEffectAtEnemy(50, 0, 5, 2);
                            spawnEffectAtEnemy(59, -43, 5, 2);
                            spawnEffectAtEnemy(-32, 18, 8, 1);
                            spawnEffectAtEnemy(-22, -23, 9, 2);
                            spawnEffectAtEnemy(23, 5, 9, 2);
                            spawnEffectAtEnemy(-21, -23, 9, 2);
                            spawnEffectAtEnemy(2, -32, 9, 2);
                            spawnEffectAtEnemy(-14, 11, 10, 1);
                            spawnEffectAtEnemy(40, 20, 12, 2);
                            spawnEffectAtEnemy(-67, -34, 14, 1);
                            spawnEffectAtEnemy(20, 20, 12, 2);
                            spawnEffectAtEnemy(-7, -24, 14, 1);
                        }
                        enemies[index].explodeFrame++;
                        break;
                    case 55:
                        if (!enemies[index].dead) {
                            drawCharger(graphics);
                            break;
                        }
                        // Unlike the other types, no drawLargeExplosion or drawSmallExplosion call is made
                        // here. Only the repeating effect bursts are produced.
                        if (enemies[index].explodeFrame == 0) {
                            spawnEffectAtEnemy(13, 0, 1, 2);
                            spawnEffectAtEnemy(-5, 2, 2, 1);
                            spawnEffectAtEnemy(0, -7, 4, 1);
                            spawnEffectAtEnemy(0, 7, 6, 2);
                            spawnEffectAtEnemy(5, -2, 8, 1);
                            spawnEffectAtEnemy(-13, 0, 10, 2);
                        }
                        enemies[index].explodeFrame++;
                        // The step count runs 0 to 11 and then jumps to -6, so it comes back to 0
                        // and the burst above repeats every 18 frames: 12 frames at 0..11 plus 6
                        // at -6..-1.
                        if (enemies[index].explodeFrame > 11) {
                            enemies[index].explodeFrame = -6;
                        }
                        // This unit switches itself off only once the unit in slot bossIndex is
                        // inactive. bossIndex must be a valid slot from 0 to 23 whenever a type 55
                        // unit is in its destroyed state.
                        if (!enemies[bossIndex].active) {
                            enemies[index].active = false;
                        }
                        break;
                    default:
                        break;
                }
                if (enemies[index].overlayActive) {
                    if (enemies[index].type != 46 || enemies[index].state == 0) {
                        graphics.drawImage(sprites[part01Base + 13 + enemies[index].overlayFrame / 2], enemies[index].x + enemies[index].overlayOffsetX - 8,
                                enemies[index].y + enemies[index].overlayOffsetY - 12, 0);
                    }
                    enemies[index].overlayFrame++;
                    if (enemies[index].overlayFrame > 7) {
                        enemies[index].overlayActive = false;
                        enemies[index].overlayTimer = 0;
                        enemies[index].overlayFrame = 0;
                    }
                }
            }
            index++;
        }
    }

	/**
	 * Draws the charger's beam for states 1..12 and applies its damage. States come in four groups
	 * of three, one per side, and spriteIdx - state is the frame 0..2 within the group. For
	 * example state 5 uses spriteIdx 6, so frame 1, offset 7 pixels up.
	 */
	private void drawCharger(Graphics gfx) {
		int spriteIdx, spriteOffsetX, spriteOffsetY;

		if (enemies[index].state > 0 && enemies[index].state <= 12) {
			if (enemies[index].state < 4) {
				spriteIdx = 3;
				spriteOffsetX = -13;
				spriteOffsetY = 0;
			} else if (enemies[index].state < 7) {
				spriteIdx = 6;
				spriteOffsetX = 0;
				spriteOffsetY = -7;
			} else if (enemies[index].state < 10) {
				spriteIdx = 9;
				spriteOffsetX = 0;
				spriteOffsetY = 7;
			} else {
				spriteIdx = 12;
				spriteOffsetX = 13;
				spriteOffsetY = 0;
			}

			// The head comes first, then the body sprite 32 pixels lower, then 15 more copies
			// every 8 pixels. The last copy starts 152 pixels below the head.
			gfx.drawImage(sprites[part6Base + 22 + spriteIdx - enemies[index].state], enemies[index].x + spriteOffsetX - 24, enemies[index].y + spriteOffsetY + 2, 0);
			gfx.drawImage(sprites[part6Base + 25 + spriteIdx - enemies[index].state], enemies[index].x + spriteOffsetX - 24, enemies[index].y + spriteOffsetY + 2 + 32,
					0);
			drawRow = 0;
			while (drawRow < 15) {
				gfx.drawImage(sprites[part6Base + 25 + spriteIdx - enemies[index].state], enemies[index].x + spriteOffsetX - 24, enemies[index].y + spriteOffsetY + 2 + 32
						+ 8 + (drawRow << 3), 0);
				drawRow++;
			}
			// The first frame of each group (state % 3 == 1) never hurts, and the last frame
			// reaches farther, halfWidth + 20 against halfWidth + 7. Damage is applied on every
			// drawn frame, so the player loses 7 health for each frame spent inside.
			if (!shieldOn && !invulnerable && enemies[index].state % 3 != 1) {
				if (absDifference(player.x, enemies[index].x + spriteOffsetX) <= ((enemies[index].state % 3 == 0) ? player.halfWidth + 20 : player.halfWidth + 7)) {
					// Only a player lower on screen than the beam origin is hit.
					if (player.y > enemies[index].y + spriteOffsetY) {
						player.hp -= 7;
						handlePlayerHit();
					}
				}
			}
		}
	}

	/**
	 * Draws the strip between this enemy and enemies[enemies[index].link], which must lie to its right. If
	 * the linked x is within 64 pixels, no middle segments are drawn.
	 */
	private void drawBridgeToNext(Graphics gfx) {

		curSlot = enemies[index].x + 32;
		while (curSlot < enemies[enemies[index].link].x - 32) {
			// Segment frames alternate every 4 ticks of animCounter.
			gfx.drawImage(sprites[part6Base + 17 + (enemies[index].animCounter / 4) % 2], curSlot, enemies[index].y - 4, 0);
			curSlot += 8;
		}
		gfx.drawImage(sprites[part6Base + 15 + (enemies[index].animCounter / 4) % 2], enemies[index].x + 16, enemies[index].y - 4, 0);
		drawProjectile(gfx, part6Base + 15 + (enemies[index].animCounter / 4) % 2, enemies[enemies[index].link].x - 32, enemies[index].y - 4);
		// Takes 3 health per frame while the player is strictly between the two anchors and within
		// halfHeight + 8 vertically.
		if (!shieldOn && !invulnerable)
			if (player.x < enemies[enemies[index].link].x && player.x > enemies[index].x && absDifference(player.y, enemies[index].y) < player.halfHeight + 8) {
				player.hp -= 3;
				handlePlayerHit();
			}
	}

	private void drawEdgeRight(Graphics gfx) {
		curSlot = enemies[index].x + 32;
		// Segments continue until x 178, past the 176-pixel screen width.
		while (curSlot < 178) {
			gfx.drawImage(sprites[part6Base + 17 + (enemies[index].animCounter / 4) % 2], curSlot, enemies[index].y - 4, 0);
			curSlot += 8;
		}
		gfx.drawImage(sprites[part6Base + 15 + (enemies[index].animCounter / 4) % 2], enemies[index].x + 16, enemies[index].y - 4, 0);
		if (!shieldOn && !invulnerable)
			if (player.x > enemies[index].x && absDifference(player.y, enemies[index].y) < player.halfHeight + 8) {
				player.hp -= 3;
				handlePlayerHit();
			}
	}

	private void drawEdgeLeft(Graphics gfx) {
		curSlot = 0;
		while (curSlot < enemies[index].x - 32) {
			gfx.drawImage(sprites[part6Base + 17 + (enemies[index].animCounter / 4) % 2], curSlot, enemies[index].y - 4, 0);
			curSlot += 8;
		}
		drawProjectile(gfx, part6Base + 15 + (enemies[index].animCounter / 4) % 2, enemies[index].x - 32, enemies[index].y - 4);
		if (!shieldOn && !invulnerable)
			if (player.x < enemies[index].x && absDifference(player.y, enemies[index].y) < player.halfHeight + 8) {
				player.hp -= 3;
				handlePlayerHit();
			}
	}

	// Sets the current enemy's direction (0..7) from the vector (x, y).
	private void setFacing(int x, int y) {
		// Zero counts as positive on both axes. dirX and dirY keep the signs for the caller, and
		// only the magnitudes are compared below.
		this.dirX = (x < 0) ? -1 : 1;
		x = (x < 0) ? -x : x;
		this.dirY = (y < 0) ? -1 : 1;
		y = (y < 0) ? -y : y;

		// Steep vectors give 0, middle ones 7 and flat ones 6; the mirrors below spread these over
		// all eight values. For example (-10, 1) gives 6, then 2 after the x mirror, and (-3, -10)
		// gives 0, stays 0, then becomes 4.
		if (2 * y >= 5 * x)
			enemies[index].angle = 0;
		else if (5 * y >= 2 * x)
			enemies[index].angle = 7;
		else
			enemies[index].angle = 6;

		if (this.dirX == -1)
			enemies[index].angle = (8 - enemies[index].angle) % 8;
		// This runs after the x mirror, so a left-and-up middle vector goes from 7 to 1 and then
		// to 3.
		if (this.dirY == -1)
			enemies[index].angle = (8 - enemies[index].angle + 4) % 8;
	}

	private void drawEnemyBullets(Graphics gfx) {

		if (stage < 4) {
			index = 0;
			while (index < 40) {
				if (enemyBullets[index].active)
					switch (enemyBullets[index].kind) {
					case 0:
						gfx.drawImage(sprites[part01Base + 20], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
						break;

					case 1:
						gfx.drawImage(sprites[part1Base + 15], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
						break;

					case 2:
						gfx.drawImage(sprites[part01Base + 21], enemyBullets[index].x - 4, enemyBullets[index].y - 4, 0);
						break;

					case 3:
						// Alternates two sprites, two frames each.
						if (enemyBullets[index].animCounter % 4 < 2)
							gfx.drawImage(sprites[part01Base + 22], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
						else
							gfx.drawImage(sprites[part01Base + 23], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
						enemyBullets[index].animCounter++;
						break;

					case 4:
					case 10:
						if (!enemyBullets[index].dead) {
							drawShotFrame(gfx, part01Base + 30, 8, enemyBullets[index].angle);
						} else {
							enemyBullets[index].explodeFrame++;
							// explodeFrame is incremented before these checks. A value on a shared
							// boundary (3, 6, 9) draws two sprites, the later one on top. At 12
							// the effect is drawn once more and then deactivated.
							if (0 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 3)
								gfx.drawImage(sprites[37], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
							if (3 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 6)
								gfx.drawImage(sprites[38], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
							if (6 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 9)
								gfx.drawImage(sprites[39], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
							if (9 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 12)
								gfx.drawImage(sprites[40], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
							if (enemyBullets[index].explodeFrame >= 12)
								enemyBullets[index].active = false;
						}
						break;

					case 5:
						if (!enemyBullets[index].dead) {
							// Directions 0..8 use the shadowed sprite set. Directions 9 and 10 use
							// dedicated sprites plus an offset extra sprite.
							if (enemyBullets[index].angle < 9) {
								drawShadowedImage(gfx, part2Base + 5, enemyBullets[index].angle, enemyBullets[index].x - 16, enemyBullets[index].y - 16);
							} else {
								gfx.drawImage(extraSprites[(enemyBullets[index].angle == 9) ? 9 : 10], enemyBullets[index].x - 16 + 12 + 7, enemyBullets[index].y - 16 + 15
										+ 7, 0);
								gfx.drawImage(sprites[(enemyBullets[index].angle == 9) ? part2Base + 13 : part2Base + 14], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
							}
						} else {
							enemyBullets[index].explodeFrame++;
							if (0 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 2)
								gfx.drawImage(sprites[41], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
							if (2 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 4)
								gfx.drawImage(sprites[42], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
							if (4 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 6)
								gfx.drawImage(sprites[43], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
							if (6 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 8)
								gfx.drawImage(sprites[44], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
							if (8 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 10)
								gfx.drawImage(sprites[45], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
							if (10 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 12)
								gfx.drawImage(sprites[46], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
							if (enemyBullets[index].explodeFrame >= 12)
								enemyBullets[index].active = false;
						}
						break;

					case 6:
						if (enemyBullets[index].state == 0 || (enemyBullets[index].state == 1 && enemyBullets[index].animCounter % 2 == 0))
							gfx.drawImage(sprites[part01Base + 24], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						else if (enemyBullets[index].state == 2)
							gfx.drawImage(sprites[part01Base + 25], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						else if (enemyBullets[index].state == 3 || enemyBullets[index].state == 6)
							gfx.drawImage(sprites[part01Base + 26], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						else if (enemyBullets[index].state == 4)
							gfx.drawImage(sprites[part01Base + 27], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						else if (enemyBullets[index].state == 5)
							gfx.drawImage(sprites[part01Base + 28], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						else if (enemyBullets[index].state == 7)
							gfx.drawImage(sprites[part01Base + 29], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						break;

					default:
						break;
					}
				index++;
			}
		} else {
			// From stage 4 on only these effect types are drawn
			index = 0;
			while (index < 40) {
				if (enemyBullets[index].active)
					switch (enemyBullets[index].kind) {
					case 0:
						gfx.drawImage(sprites[part01Base + 20], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
						break;

					case 2:
						gfx.drawImage(sprites[part01Base + 21], enemyBullets[index].x - 4, enemyBullets[index].y - 4, 0);
						break;

					case 4:
					case 10:
						if (!enemyBullets[index].dead) {
							drawShotFrame(gfx, part01Base + 30, 8, enemyBullets[index].angle);
						} else {
							enemyBullets[index].explodeFrame++;
							if (0 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 3)
								gfx.drawImage(sprites[37], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
							if (3 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 6)
								gfx.drawImage(sprites[38], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
							if (6 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 9)
								gfx.drawImage(sprites[39], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
							if (9 <= enemyBullets[index].explodeFrame && enemyBullets[index].explodeFrame <= 12)
								gfx.drawImage(sprites[40], enemyBullets[index].x - 8, enemyBullets[index].y - 8, 0);
							if (enemyBullets[index].explodeFrame >= 12)
								enemyBullets[index].active = false;
						}
						break;

					case 6:
						if (enemyBullets[index].state == 0 || (enemyBullets[index].state == 1 && enemyBullets[index].animCounter % 2 == 0))
							gfx.drawImage(sprites[part01Base + 24], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						else if (enemyBullets[index].state == 2)
							gfx.drawImage(sprites[part01Base + 25], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						else if (enemyBullets[index].state == 3 || enemyBullets[index].state == 6)
							gfx.drawImage(sprites[part01Base + 26], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						else if (enemyBullets[index].state == 4)
							gfx.drawImage(sprites[part01Base + 27], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						else if (enemyBullets[index].state == 5)
							gfx.drawImage(sprites[part01Base + 28], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						else if (enemyBullets[index].state == 7)
							gfx.drawImage(sprites[part01Base + 29], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
						break;

					case 8:
						// Type 8 lives 16 frames, animCounter 0..15, cycling three sprites every 3
						// frames. It is deactivated on the frame after.
						if (enemyBullets[index].animCounter > 15)
							enemyBullets[index].active = false;
						else {
							gfx.drawImage(sprites[part6Base + 10 + (enemyBullets[index].animCounter / 3) % 3], enemyBullets[index].x - 16, enemyBullets[index].y - 16, 0);
							enemyBullets[index].animCounter++;
						}
						break;

					case 9:
						drawShotFrames(gfx, part6Base + 19, 8, enemyBullets[index].angle - 1);
						break;

					default:
						break;
					}
				index++;
			}
		}
	}

	private void drawPickups(Graphics gfx) {
		index = 0;
		while (index < 5) {
			if (pickups[index].active)
				gfx.drawImage(sprites[part01Base + pickups[index].drop - 1], pickups[index].x - pickups[index].halfWidth + 2, pickups[index].y - pickups[index].halfWidth + 2, 0);
			index++;
		}
	}

	private void drawScore(Graphics gfx) {
		int score;
		int digitX;

		// Only seven digits fit, so the score itself is capped here.
		if (player.score > 9999999)
			player.score = 9999999;

		score = player.score;
		// index is a shared field. This digit loop, drawEnemyBullets and drawPickups all
		// overwrite it, so none of them may run inside a loop that walks enemies with it.
		index = 0;
		while (index < 7) {
			// Digits are drawn right to left from x 152. The loop stops when no digits remain, so
			// leading zeros are not drawn and a zero score shows a single 0.
			if (score == 0) {
				if (index == 0) {
					drawClippedImage(gfx, 152 - 8 * index, 3, sprites[part01Base + 12], 8 * 9, 0, 8, 7);
				}
				return;
			}
			// Digits 1..9 sit at offsets 0..64, the zero digit at 72
			if (score % 10 != 0) {
				// For example digit 7 sits at (7 << 3) - 8 = 48.
				digitX = (score % 10) << 3;
				digitX -= 8;
				drawClippedImage(gfx, 152 - 8 * index, 3, sprites[part01Base + 12], digitX, 0, 8, 7);
			} else
				drawClippedImage(gfx, 152 - 8 * index, 3, sprites[part01Base + 12], 8 * 9, 0, 8, 7);
			score /= 10;
			index++;
		}
	}

	private void drawSelectedItem(Graphics gfx) {
		if (inventoryCount != 0)
			gfx.drawImage(sprites[part01Base + 11], 176 - 17 * (queueIndex + 1), 189, 0);
	}

	private void drawSlots(Graphics gfx) {
		slotIndex = 0;
		while (slotIndex < 5) {
			// A value of 0 marks an empty slot, and value v uses sprite part01Base + v - 1. Slot 0 is
			// rightmost at x 159 and each further slot sits 17 pixels to the left, matching
			// drawSelectedItem.
			if (inventory[slotIndex] != 0)
				gfx.drawImage(sprites[part01Base + inventory[slotIndex] - 1], 176 - 17 * (slotIndex + 1), 189, 0);
			slotIndex++;
		}
	}

	// Draws the HUD.
	private void drawHud(Graphics gfx) {
		if (!chapterDialogOpen)
			gfx.drawImage(uiImages[5], 2, 206, Graphics.BOTTOM | Graphics.LEFT);
		gfx.drawImage(uiImages[4], 2, 3, 0);
		// The boss bar appears only while subBossActive or finalBossActive is set, and never after game over.
		if (subBossActive || finalBossActive)
			if (!gameOver) {
				gfx.drawImage(uiImages[6], 2, 16, 0);

				drawBossBar(gfx);
			}
	}

	// Draws the boss power bar in the HUD.
	private void drawBossBar(Graphics gfx) {
		switch (stage) {
		case 1:
			if (subBossActive)
				barWidth = enemies[bossIndex].hp;
			else
				barWidth = (enemies[bossIndex].hp * 2) / 3;
			break;
		case 2:
			barWidth = enemies[bossIndex].hp / 2;
			break;
		case 4:
			if (subBossActive)
				barWidth = (enemies[bossIndex].hp * 2) / 5;
			else
				barWidth = (enemies[bossIndex].hp * 2) / 7;
			break;
		case 5:
			if (subBossActive)
				barWidth = enemies[bossIndex].hp / 4;
			else
				barWidth = enemies[bossIndex].hp / 5;
			break;
		case 6:
			if (subBossActive)
				barWidth = (enemies[bossIndex].hp * 12) / 35;
			else
				barWidth = ((enemies[bossIndex].hp + ((enemies[bossIndex + 1].active) ? enemies[bossIndex + 1].hp : 0) + ((enemies[bossIndex + 2].active) ? enemies[bossIndex + 2].hp
						: 0)) * 2) / 15;
			break;
		default:
			barWidth = 0;
			break;
		}

		// flags[2] scales the width by a further 2/3 after the stage scaling. For example stage 5
		// without subBossActive and health 150 gives 30, then 20.
		if (flags[2] != 0) {
			barWidth *= 2;
			barWidth /= 3;
		}

		// Flash the power bar
		barFrame = (barFrame + 1) % 8;

		// Draw the box for the power bar
		if (barWidth <= 20 && barFrame >= 5) {
			gfx.drawImage(sprites[part01Base + 10], 32, 16, 0);
			gfx.setColor(255, 0, 0);
		} else {
			gfx.drawImage(sprites[part01Base + 9], 34, 16, 0);
			gfx.setColor(255, 0, 0);
		}
		gfx.fillRect(37, 19, barWidth, 2);
	}

	// Draws the player's health bar.
	private void drawHudHealthBar(Graphics gfx) {
		// Limit to maximum
		if (player.hp > 19)
			player.hp = 19;

		// Limit to 0
		if (player.hp < 0)
			player.hp = 0;

		// Flash the life bar
		healthFrame = (healthFrame + 1) % 8;

		// Draw the box for the life bar
		if (player.hp <= 4 && healthFrame >= 5 && player.active) {
			gfx.drawImage(sprites[part01Base + 6], 28, 4, 0);
			gfx.setColor(108, 215, 255);
		} else {
			gfx.drawImage(sprites[part01Base + 5], 28, 4, 0);
			gfx.setColor(51, 102, 255);
		}

		// Draw life
		gfx.fillRect(33, 7, player.hp * 3, 2);
	}

	// Draws combo meter.
	private void drawMeter(Graphics gfx) {
		int i;

		if (!comboReady) {
			// There are 17 cells, 3 pixels wide, starting at x 28. The first holdTicks cells use
			// the filled column 0 and the rest use column 30 of the same sprite.
			for (i = 0; i < 17; ++i)
				if (i < holdTicks)
					drawClippedImage(gfx, 28 + i * 3, 197, sprites[part01Base + 7], 0, 0, 3, 8);
				else
					drawClippedImage(gfx, 28 + i * 3, 197, sprites[part01Base + 7], 30, 0, 3, 8);
		} else {
			// When ready, the whole meter alternates between the two sprites every 4 frames.
			comboCount = (comboCount + 1) % 8;
			if (comboCount < 4)
				for (i = 0; i < 17; ++i)
					drawClippedImage(gfx, 28 + i * 3, 197, sprites[part01Base + 8], 0, 0, 3, 8);
			else
				for (i = 0; i < 17; ++i)
					drawClippedImage(gfx, 28 + i * 3, 197, sprites[part01Base + 7], 0, 0, 3, 8);
		}
	}

	private void drawOutlinedText(Graphics gfx, String str, int stringColor, int borderColor) {
		gfx.setFont(smallFont);
		// Four copies offset by one pixel in each direction in the border color, with the text
		// drawn on top, give a one-pixel outline centred on x 88.
		gfx.setColor(borderColor);
		gfx.drawString(str, 87, 104, Graphics.HCENTER | Graphics.TOP);
		gfx.drawString(str, 89, 104, Graphics.HCENTER | Graphics.TOP);
		gfx.drawString(str, 88, 105, Graphics.HCENTER | Graphics.TOP);
		gfx.drawString(str, 88, 103, Graphics.HCENTER | Graphics.TOP);

		gfx.setColor(stringColor);
		gfx.drawString(str, 88, 104, Graphics.HCENTER | Graphics.TOP);
	}

	private void drawStageStart(Graphics gfx) {
		drawOutlinedText(gfx, TextTable.getText(TextTable.TEXT_START), 16579836, 254);
	}

	// Draws the game-over screen with a blinking image.
	private void drawGameOver(Graphics gfx) {

		gfx.setColor(0);
		gfx.setClip(0, 0, 176, 208);
		gfx.fillRect(0, 0, 176, 208);
		gfx.drawImage(uiImages[7], 0, 20, 0);
		// animTimer values 0..4 show the first image and 5..9 the second, and the timer wraps at
		// 10.
		if (this.animTimer++ < 5)
			gfx.drawImage(uiImages[9], 88, 145, Graphics.HCENTER | Graphics.TOP);
		else
			gfx.drawImage(uiImages[10], 88, 145, Graphics.HCENTER | Graphics.TOP);

		if (this.animTimer >= 10)
			this.animTimer = 0;
		drawSoftKeyBar(gfx);
	}

	private void drawStageClear(Graphics gfx) {
		drawOutlinedText(gfx, TextTable.getText(TextTable.TEXT_STAGE_CLEAR), 16579836, 254);
	}

	/**
	 * Shows the width x height window of img that starts at (x, y), placed at (clipX, clipY). The
	 * clip is reset to the full 176 x 208 screen afterwards, so any clip a caller set before is
	 * lost.
	 */
	private void drawClippedImage(Graphics gfx, int clipX, int clipY, Image img, int x, int y, int width, int height) {
		gfx.setClip(clipX, clipY, width, height);
		gfx.drawImage(img, clipX - x, clipY - y, 0);
		gfx.setClip(0, 0, 176, 208);
	}

	/**
	 * Builds all actor pools and the inventory. It must run before resetGame, which only resets
	 * values on existing objects.
	 */
	private void initGame() {
		player = new Actor();
		bullets = new Actor[21];
		items = new Actor[6];
		clouds = new Actor[43];
		enemies = new Actor[25];
		enemyBullets = new Actor[41];
		pickups = new Actor[6];
		decor = new Actor[31];
		inventory = new int[5];
		bulletSlots = new int[26];
		enemyBulletSlots = new int[41];

		player.halfWidth = 2;
		player.halfHeight = 2;
		player.attack = 2;
		player.dead = false;

		loopIndex = 0;
		while (loopIndex < 43) {
			clouds[loopIndex] = new Actor();
			clouds[loopIndex].active = false;
			// cloudPositions holds x, y pairs, so it needs 86 entries for 43 clouds.
			clouds[loopIndex].x = cloudPositions[loopIndex << 1];
			clouds[loopIndex].y = cloudPositions[(loopIndex << 1) + 1];

			loopIndex++;
		}

		loopIndex = 0;
		while (loopIndex < 6) {
			items[loopIndex] = new Actor();
			loopIndex++;
		}

		loopIndex = 0;
		while (loopIndex < 21) {
			bullets[loopIndex] = new Actor();
			loopIndex++;
		}

		loopIndex = 0;
		while (loopIndex < 25) {
			enemies[loopIndex] = new Actor();
			loopIndex++;
		}

		loopIndex = 0;
		while (loopIndex < 41) {
			enemyBullets[loopIndex] = new Actor();
			loopIndex++;
		}

		loopIndex = 0;
		while (loopIndex < 6) {
			pickups[loopIndex] = new Actor();
			loopIndex++;
		}

		loopIndex = 0;
		while (loopIndex < 31) {
			decor[loopIndex] = new Actor();
			loopIndex++;
		}

		loopIndex = 0;
		while (loopIndex < 5) {
			inventory[loopIndex] = 0;
			loopIndex++;
		}

		chapterId = 0;
		stage = 0;
	}

	// Resets the values needed to start a new game.
	private void resetGame() {
		player.active = true;
		player.kind = 0;
		player.hp = 19;
		player.dead = false;
		player.score = 0;

		loopIndex = 0;
		while (loopIndex < 5) {
			inventory[loopIndex] = 0;
			loopIndex++;
		}

		chapterId = 0;
		stage = 0;
		queueIndex = 0;
		inventoryCount = 0;
		gameCleared = false;
	}

    // Reloads the move table unless the one for the current stage is already loaded.
    private void loadMoveData() {
        // Returns early only when moveFlag still records the stage that is current, so calling
        // this again for the same stage skips the file read. Stages 1 and 2 are the ones that
        // record their flag below.
        if (this.moveFlag == 1 && this.stage == 1 || this.moveFlag == 16 && this.stage == 2 || this.moveFlag == 256 && this.stage == 3 || this.moveFlag == 16384 && this.stage == 4 || this.moveFlag == 65536 && this.stage == 5 || this.moveFlag == 1048576 && this.stage == 6) {
            return;
        }

        // Drops the old table first so its memory can be reclaimed before the new array is
        // allocated, rather than both being held at once.
        frameTable = null;
        // The stage is 1-based and indexes the six-entry tables as stage - 1, so only stages 1 to
        // 6 are valid here.
        frameTable = new byte[moveRows[this.stage - 1]][moveCols[this.stage - 1]];

        // If the read throws, the error is dropped and the table keeps the zeros of the fresh
        // array.
        try {
            loadLevelData("/Move" + this.stage + ".dat", frameTable, moveRows[this.stage - 1], moveFileSizes[this.stage - 1]);
        } catch (Exception e) {
        }

        if (this.stage == 1) {
            this.moveFlag = 1;
        } else if (this.stage == 2) {
            this.moveFlag = 16;
        } else if (this.stage == 3) {
            this.moveFlag = 0;
        } else if (this.stage == 4) {
            this.moveFlag = 0;
        } else if (this.stage == 5) {
            this.moveFlag = 0;
        } else if (this.stage == 6) {
            this.moveFlag = 0;
        }

        this.mapData = loadMapTile();
        System.gc();
        sleep(10);
    }

    /**
     * Moves to the next chapter: sets the weapon angles from the player level, picks the stage,
     * loads its assets, and clears every pool and per-stage flag.
     */
    private void advanceStage() {
        this.powerOneOn = false;
        this.powerTwoOn = false;
        // A level below 1 leaves powerOneOn false and the angles untouched.
        if (this.player.kind == 1) {
            this.powerOneOn = true;
            this.angles[0] = 90;
            this.angles[2] = 70;
            this.angles[3] = 54;
            this.delayNextVolley();
        } else if (this.player.kind >= 2) {
            this.powerOneOn = true;
            this.angles[0] = 90;
            this.angles[2] = 70;
            this.angles[3] = 54;
            this.powerTwoOn = true;
            // From level 2 on, each of the three angles gets an opposite twin 180 degrees round:
            // 90 gives 270, 70 gives 250 and 54 gives 234.
            this.angles[1] = (this.angles[0] + 180) % 360;
            this.angles[4] = (this.angles[2] + 180) % 360;
            this.angles[5] = (this.angles[3] + 180) % 360;
            this.delayNextVolley();
        }

        this.bossMusicOn = false;
        this.clearMusicOn = false;
        this.gameOverMusicOn = false;
        this.mapData = null;
        System.gc();
        ++this.chapterId;
        // Chapters 1 and 2 map to stages 1 and 2. From chapter 3 on the stage is one higher, so
        // stage 3 is never chosen by this method: chapter 3 gives stage 4 and chapter 5 gives
        // stage 6. Chapter 6 would give stage 7, past the six-entry move tables.
        if (this.chapterId < 3) {
            this.stage = this.chapterId;
        } else {
            this.stage = this.chapterId + 1;
        }

        // Stores the current screen in stateBeforeLoading and paints the loading screen (137) at
        // once with serviceRepaints, so it shows before the slow loads below. When skipLoadingScreen is
        // set, as on the path from screen 81, no loading screen is shown and the lock is only
        // cleared.
        if (this.screenState > 1 && !this.skipLoadingScreen) {
            stateBeforeLoading = this.screenState;
            this.screenState = 137;
            this.repaint();
            this.serviceRepaints();
            this.progress = 0;
        } else if (this.skipLoadingScreen) {
            this.skipLoadingScreen = false;
        }

        // The loaded flags are indexed by chapterId, not by stage. Entering a chapter clears the
        // other four flags, so assets of a chapter are loaded again after the player has been in
        // another one. A chapterId above 5 loads nothing here.
        if (this.chapterId == 1) {
            this.chapter2Loaded = false;
            this.chapter3Loaded = false;
            this.chapter4Loaded = false;
            this.chapter5Loaded = false;
            if (!this.chapter1Loaded) {
                this.loadPart(1);
                this.chapter1Loaded = true;
            }

            loadImages("/clouds.dat", this.cloudImages, 0, 2);
        } else if (this.chapterId == 2) {
            this.chapter1Loaded = false;
            this.chapter3Loaded = false;
            this.chapter4Loaded = false;
            this.chapter5Loaded = false;
            if (!this.chapter2Loaded) {
                this.loadPart(2);
                this.chapter2Loaded = true;
            }
        } else if (this.chapterId == 3) {
            this.chapter1Loaded = false;
            this.chapter2Loaded = false;
            this.chapter4Loaded = false;
            this.chapter5Loaded = false;
            if (!this.chapter3Loaded) {
                this.loadPart(3);
                this.chapter3Loaded = true;
            }
        } else if (this.chapterId == 4) {
            this.chapter1Loaded = false;
            this.chapter2Loaded = false;
            this.chapter3Loaded = false;
            this.chapter5Loaded = false;
            if (!this.chapter4Loaded) {
                this.loadPart(4);
                this.chapter4Loaded = true;
            }
        } else if (this.chapterId == 5) {
            this.chapter1Loaded = false;
            this.chapter2Loaded = false;
            this.chapter3Loaded = false;
            this.chapter4Loaded = false;
            if (!this.chapter5Loaded) {
                this.loadPart(5);
                this.chapter5Loaded = true;
            }
        }

        this.loadMoveData();

        // Six frames per stage, spaced three apart: stage 4 renders 4, 7, 10, 13, 16 and 19.
        for (int i = 0; i < 6; ++i) {
            this.renderBufferRow(this.stage + 3 * i);
        }

        this.scrollOffset = 0;
        this.player.x = 88;
        this.player.y = 172;
        this.levelIndex = 0;
        this.stageTick = 0;

        // The loop counter is the loopIndex field, not a local. The pool bounds 20, 24, 40, 5 and
        // 30 must not exceed the array lengths.
        for (this.loopIndex = 0; this.loopIndex < 20; ++this.loopIndex) {
            this.bullets[this.loopIndex].active = false;
        }

        for (this.loopIndex = 0; this.loopIndex < 24; ++this.loopIndex) {
            this.enemies[this.loopIndex].active = false;
        }

        for (this.loopIndex = 0; this.loopIndex < 40; ++this.loopIndex) {
            this.enemyBullets[this.loopIndex].active = false;
        }

        for (this.loopIndex = 0; this.loopIndex < 5; ++this.loopIndex) {
            this.pickups[this.loopIndex].active = false;
        }

        for (this.loopIndex = 0; this.loopIndex < 30; ++this.loopIndex) {
            this.decor[this.loopIndex].active = false;
        }

        this.attacking = false;
        this.pillarActive = false;
        this.columnActive = false;
        this.fallAttackActive = false;
        this.actionStarted = false;
        this.subBossActive = false;
        this.finalBossActive = false;
        this.fireReady = false;
        this.beamActive = false;
        this.powerPickupTaken = false;
        this.healthPickupTaken = false;
        this.shieldOn = false;
        this.gameOver = false;
        this.autoPlay = false;
        this.invulnerable = false;
        this.comboReady = false;
        this.comboCount = 0;
        this.releaseFlag = false;
        this.holdTicks = 0;
        this.chapterDialogOpen = false;
        this.checkpointHold = false;
        this.victory = false;
        this.turnCount = 0;
        this.counter = 0;
        this.pauseMenuOpen = false;
        this.lastTick = 0;
        this.enemiesSpawned = 0;
        this.enemiesKilled = 0;
        this.lastKey = NO_KEY;
        this.autoPlayTicks = 0;
        this.scrollY = 0;
        this.player.finishing = false;
        // Only taken when the loading screen was shown above. It paints 100 percent, holds it for
        // 500 ms, then goes straight into the game, or to the text screen 31 for stage 1.
        if (this.screenState == 137) {
            this.progress = 100;
            this.repaint();
            this.serviceRepaints();
            this.sleep(0x1f4);
            if (this.stage != 1) {
                this.screenState = 3;
                this.resumeReached = 0;
                this.chapterDialogOpen = true;
                this.resetDialog();
            } else {
                this.screenState = 31;
                // Wraps the text to ten times textWidth, the width of one sample character in
                // smallFont.
                this.openingLines = this.wrapText(introText, this.textWidth * 10);
            }

            this.repaint();
            this.serviceRepaints();
            System.out.println("initdialog===============4");
        }

    }

    /**
     * Digit keys arrive as their character codes (49 is '1' through 56 is '8'). The negative codes
     * are the arrow, select and soft keys, so 2, 8, 4, 6 and 5 mirror up, down, left, right and
     * select.
     */
    protected void keyPressed(int keyCode) {
        // Every key is dropped while any of these four flags is set.
        if (!this.escPressed && !this.menuKeyPressed && !this.dialogSlidingIn && !this.pendingClose) {
            switch(this.screenState) {
                case 1:
                    this.repaint();
                    break;
                case 2:
                    // Only one overlay handler runs. selectMode wins over loadSelectMode, then
                    // levelListOpen, then the edit handler as the fallback.
                    if (this.loadSelectMode || this.soundPanelOpen || this.selectMode || this.levelListOpen) {
                        if (this.selectMode) {
                            this.handleSelectKey(keyCode);
                        } else if (this.loadSelectMode) {
                            this.handleLoadSelectKey(keyCode);
                        } else if (this.levelListOpen) {
                            this.handleListKey(keyCode);
                        } else {
                            this.handleSoundKey(keyCode);
                        }
                    } else if ((keyCode == KEY_SOFT_RIGHT || keyCode == KEY_FIRE || keyCode == KEY_NUM5) && !this.menuActive) {
                        this.escPressed = true;
                        this.selectFromTitle = true;
                    } else if (this.menuActive) {
                        this.handleMenuKey(keyCode);
                    } else if (keyCode == KEY_SOFT_LEFT) {
                        this.menuKeyPressed = true;
                    }
                    break;
                case 3:
                    if (!this.pauseMenuOpen) {
                        this.lastKey = keyCode;
                        switch(keyCode) {
                            case KEY_SOFT_RIGHT:
                                if (this.chapterDialogOpen) {
                                    this.pendingClose = true;
                                    this.selectMode = false;
                                    this.levelListOpen = false;
                                    System.out.println("unfold 2");
                                }
                                break;
                            case KEY_SOFT_LEFT:
                                if (this.chapterDialogOpen) {
                                    // Each press of the left soft key pages the text on by two
                                    // lines. Past the last line it moves to the next dialog entry,
                                    // and after entry dialogCount - 1 it closes.
                                    this.lineScroll += 2;
                                    if (this.lineScroll >= this.dialogLines.length) {
                                        ++this.dialogIndex;
                                        if (this.dialogIndex < this.dialogCount) {
                                            this.updateWrappedLines();
                                            this.lineScroll = 0;
                                        } else {
                                            this.screenState = 3;
                                            this.pendingClose = true;
                                            this.selectMode = false;
                                            this.levelListOpen = false;
                                            System.out.println("unfold 3");
                                        }
                                    }
                                } else {
                                    this.selectMode = false;
                                    this.levelListOpen = false;
                                    this.pauseMenuOpen = true;
                                    // The panel height is 46 pixels plus six text lines of font
                                    // height + 1. A font 12 pixels high gives 46 + 13 * 6 = 124.
                                    this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
                                    // The starting cursor matches the range its handler uses: 1 to
                                    // 6 for handleGameOverMenuKey, 0 to 6 for handlePauseMenuKey.
                                    if (this.gameOver) {
                                        this.cursor = 1;
                                    } else {
                                        this.cursor = 0;
                                    }
                                }
                                break;
                            case KEY_FIRE:
                            case KEY_NUM5:
                                // Fire is ignored while the player level is 0.
                                if (this.player.kind != 0) {
                                    this.fireHeld = true;
                                }
                                break;
                            case KEY_RIGHT_ARROW:
                            case KEY_NUM6:
                                this.keyRightHeld = true;
                                break;
                            case KEY_LEFT_ARROW:
                            case KEY_NUM4:
                                this.keyLeftHeld = true;
                                break;
                            case KEY_DOWN_ARROW:
                            case KEY_NUM8:
                                this.keyDownHeld = true;
                                break;
                            case KEY_UP_ARROW:
                            case KEY_NUM2:
                                this.keyUpHeld = true;
                                break;
                            case KEY_NUM1:
                                this.cycleEnabled = true;
                                break;
                            case KEY_NUM3:
                                this.actionPressed = true;
                        }
                    } else if (this.loadSelectMode || this.soundPanelOpen || this.selectMode || this.levelListOpen) {
                        if (this.selectMode) {
                            this.handleSelectKey(keyCode);
                        } else if (this.loadSelectMode) {
                            this.handleLoadSelectKey(keyCode);
                        } else if (this.levelListOpen) {
                            this.handleListKey(keyCode);
                        } else {
                            this.handleSoundKey(keyCode);
                        }
                    } else if (this.gameOver) {
                        this.handleGameOverMenuKey(keyCode);
                    } else {
                        this.handlePauseMenuKey(keyCode);
                    }
                    break;
                case 4:
                    if (!this.pauseMenuOpen) {
                        this.lastKey = keyCode;
                        // The key is only stored here, for the game loop to take up through
                        // keyPending.
                        this.keyPending = true;
                    }
                    break;
                default:
                    break;
                case 6:
                    this.handleHelpKey(keyCode);
                    break;
                case 7:
                case 8:
                    if (keyCode == KEY_SOFT_RIGHT || keyCode == KEY_FIRE) {
                        this.screenState = this.previousScreen;
                    }
                    break;
                case 31:
                    if (keyCode == KEY_SOFT_LEFT) {
                        this.storyLine = 0;
                        this.screenState = 3;
                        this.resumeReached = 0;
                        this.chapterDialogOpen = true;
                        this.resetDialog();
                    }
                    break;
                case 81:
                    if (keyCode == KEY_SOFT_LEFT) {
                        this.storyLine = 0;
                        this.endingLines = null;
                        System.gc();
                        // skipLoadingScreen must be set before advanceStage, so that the loading screen
                        // is skipped there and the lock cleared. The state switch to 2 comes after
                        // the stage is built.
                        this.lastKey = 100;
                        this.skipLoadingScreen = true;
                        this.menuActive = false;
                        this.mainMenuOpen = false;
                        this.resetGame();
                        this.advanceStage();
                        this.playSound(0);
                        this.screenState = 2;
                    }
                    break;
                // Any key leaves the start state 2000.
                case 2000:
                    this.screenState = 0;
            }
        }

    }

    /**
     * Picks the pair handed to setKeyIndices from the screen and its open overlays. The tests run
     * in priority order, with soundPanelOpen checked before the other overlays.
     */
    private void updateSoftKeyLabels() {
        switch(this.screenState) {
            case 1:
                this.setKeyIndices(-1, -1);
                break;
            case 2:
                if (this.menuActive) {
                    if (this.soundPanelOpen) {
                        this.setKeyIndices(0, 1);
                    } else {
                        this.setKeyIndices(2, 1);
                    }
                } else {
                    this.setKeyIndices(3, 4);
                }
                break;
            case 3:
                if (this.pauseMenuOpen) {
                    if (this.soundPanelOpen) {
                        this.setKeyIndices(0, 1);
                    } else if (this.selectMode || this.loadSelectMode || this.levelListOpen) {
                        this.setKeyIndices(2, 1);
                    } else {
                        this.setKeyIndices(2, this.gameOver ? -1 : 1);
                    }
                } else if (this.chapterDialogOpen) {
                    this.setKeyIndices(10, 8);
                } else if (this.gameOver) {
                    this.setKeyIndices(3, -1);
                } else {
                    this.setKeyIndices(-1, -1);
                }
                break;
            case 4:
                // The pair changes once tallyStep passes 10.
                if (this.tallyStep > 10) {
                    if (this.gameCleared || this.skipLoadingScreen) {
                        this.setKeyIndices(6, -1);
                    } else {
                        this.setKeyIndices(7, -1);
                    }
                } else {
                    this.setKeyIndices(8, -1);
                }
                break;
            default:
                break;
            case 6:
            case 7:
            case 8:
            case 71:
                this.setKeyIndices(-1, 1);
                break;
            case 2000:
                this.markStartTime();
        }

    }

    /**
     * Two-way choice: up and down toggle between 0 and 1, and digits 1 and 2 pick directly.
     * Confirming stores the choice in flags[2] and saves the flags with saveRecord(0).
     */
    private void handleSelectKey(int keyCode) {
        if (keyCode != KEY_UP_ARROW && keyCode != KEY_DOWN_ARROW) {
            if ((keyCode >= KEY_NUM1 && keyCode <= KEY_NUM2) || keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE) {
                if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM2) {
                    this.choice = keyCode - KEY_NUM1;
                }

                this.flags[2] = (byte)this.choice;
                this.saveRecord(0);
                if (this.screenState == 2) {
                    newGameChosen = true;
                    this.difficultyChosen = true;
                    this.selectFromTitle = false;
                } else {
                    this.difficultyChosen = true;
                    this.pendingClose = true;
                    System.out.println("unfold 4");
                    this.newGamePending = true;
                }
            } else if (keyCode == KEY_SOFT_RIGHT) {
                this.selectMode = false;
                if (this.selectFromTitle) {
                    this.selectFromTitle = false;
                    this.menuActive = false;
                    this.mainMenuOpen = false;
                }

                // Below state 3, the menu panel is reopened only if mainMenuOpen is still set.
                // Otherwise the panel height is zeroed.
                if (this.screenState < 3) {
                    if (this.mainMenuOpen) {
                        this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
                    } else {
                        this.panelHeight = 0;
                    }
                } else if (this.screenState == 3) {
                    this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
                }
            }

        } else {
            if (this.choice == 0) {
                this.choice = 1;
            } else {
                this.choice = 0;
            }

        }
    }

    /**
     * Keeps scrollIndex between 0 and helpTexts.length - visibleRows. When the text fits on one
     * screen that bound is zero or less, and down does nothing.
     */
    private void handleHelpKey(int keyCode) {
        if ((keyCode == KEY_UP_ARROW || keyCode == KEY_NUM2) && this.scrollIndex > 0) {
            --this.scrollIndex;
            this.repaint();
        } else if ((keyCode == KEY_DOWN_ARROW || keyCode == KEY_NUM8) && this.scrollIndex < helpTexts.length - visibleRows) {
            ++this.scrollIndex;
            this.repaint();
        } else if (keyCode == KEY_SOFT_RIGHT || keyCode == KEY_FIRE) {
            this.screenState = this.previousScreen;
        }

    }

    /**
     * The cursor is 0-based and wraps over 0 to 6. Digits 1 to 7 set it to 1 to 7, while select
     * and the left soft key add one. In both cases activateMenuItem sees the 1-based item, and the
     * cursor is stepped back afterwards. Selecting with the cursor on 2 opens item 3 and leaves
     * the cursor on 2.
     */
    private void handleMenuKey(int keyCode) {
        if (keyCode == KEY_UP_ARROW) {
            --this.cursor;
            System.out.println("up nMenuIndex: " + this.cursor);
            if (this.cursor < 0) {
                this.cursor = 6;
            }
        } else if (keyCode == KEY_DOWN_ARROW) {
            ++this.cursor;
            System.out.println("down nMenuIndex: " + this.cursor);
            if (this.cursor > 6) {
                this.cursor = 0;
            }
        } else if ((keyCode >= KEY_NUM1 && keyCode <= KEY_NUM7) || keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE) {
            if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM7) {
                this.cursor = keyCode - KEY_NUM1 + 1;
            }

            if (keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE) {
                ++this.cursor;
            }

            this.activateMenuItem();
            --this.cursor;
        } else if (keyCode == KEY_SOFT_RIGHT && this.screenState == 2) {
            this.menuActive = false;
            this.mainMenuOpen = false;
            this.panelHeight = 0;
        }

    }

    /**
     * The cursor wraps over 0 to 6, and digits 1 to 7 map to 0 to 6 without a shift. So item 0
     * closes the dialog and item 7 is never reached from here.
     */
    private void handlePauseMenuKey(int keyCode) {
        if (keyCode == KEY_UP_ARROW) {
            --this.cursor;
            if (this.cursor == -1) {
                this.cursor = 6;
            }
        } else if (keyCode == KEY_DOWN_ARROW) {
            ++this.cursor;
            if (this.cursor == 7) {
                this.cursor = 0;
            }
        } else if ((keyCode < KEY_NUM1 || keyCode > KEY_NUM7) && keyCode != KEY_SOFT_LEFT && keyCode != KEY_FIRE) {
            if (keyCode == KEY_SOFT_RIGHT || keyCode == KEY_BACK) {
                this.pendingClose = true;
                System.out.println("unfold 5");
                // The sound depends on the first stage flag that is set, in the order bossMusicOn,
                // gameOverMusicOn, clearMusicOn.
                switch(this.screenState) {
                    case 3:
                        if (this.bossMusicOn) {
                            this.playSound(2);
                        } else if (this.gameOverMusicOn) {
                            this.playSound(4);
                        } else if (this.clearMusicOn) {
                            this.playSound(3);
                        } else {
                            this.playSound(1);
                        }
                        break;
                    case 4:
                        this.playSound(3);
                }
            }
        } else {
            if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM7) {
                this.cursor = keyCode - KEY_NUM1;
            }

            this.activateMenuItem();
        }

    }

    /**
     * The cursor wraps over 1 to 6, and digits 1 to 6 map to the same numbers, so items 0 and 7
     * cannot be chosen here.
     */
    private void handleGameOverMenuKey(int keyCode) {
        if (keyCode == KEY_UP_ARROW) {
            --this.cursor;
            if (this.cursor == 0) {
                this.cursor = 6;
            }
        } else if (keyCode == KEY_DOWN_ARROW) {
            ++this.cursor;
            if (this.cursor == 7) {
                this.cursor = 1;
            }
        } else if ((keyCode < KEY_NUM1 || keyCode > KEY_NUM6) && keyCode != KEY_SOFT_LEFT && keyCode != KEY_FIRE) {
            if (keyCode == KEY_SOFT_RIGHT && this.screenState == 2) {
                this.menuActive = false;
                this.mainMenuOpen = false;
            }
        } else {
            if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM6) {
                this.cursor = keyCode - KEY_NUM0;
            }

            this.activateMenuItem();
        }

    }

    /**
     * Items by index: 0 closes, 1 opens the new-game difficulty, 2 the load difficulty, 3 the help
     * screen, 4 the records (screen 8), 5 the sound panel, 6 leaves to the title or opens screen 7,
     * and 7 quits.
     */
    private void activateMenuItem() {
        if (this.cursor == 0) {
            this.pendingClose = true;
            System.out.println("unfold 6");
            if (this.screenState == 3) {
                if (this.bossMusicOn) {
                    this.playSound(2);
                } else if (this.gameOverMusicOn) {
                    this.playSound(4);
                } else if (this.clearMusicOn) {
                    this.playSound(3);
                } else if (!this.chapterDialogOpen) {
                    this.playSound(1);
                }
            }
        } else if (this.cursor == 1) {
            this.openSubMenu();
        } else if (this.cursor == 2) {
            this.loadChoice = 0;
            this.loadSelectMode = true;
            // Shift binds looser than +, so this is (font height + 1) * 2 + 46, a panel two lines
            // high.
            this.startSlide((smallFont.getHeight() + 1 << 1) + 46);
        } else if (this.cursor == 3) {
            // Help always opens at the top, and previousScreen lets screens 6, 7 and 8 return on
            // the right soft key or select.
            this.scrollIndex = 0;
            this.previousScreen = this.screenState;
            this.screenState = 6;
        } else if (this.cursor == 4) {
            this.previousScreen = this.screenState;
            this.screenState = 8;
        } else if (this.cursor == 5) {
            this.selectedOption = 0;
            this.soundPanelOpen = true;
            this.startSlide((smallFont.getHeight() + 1 << 1) + 46);
        } else if (this.cursor == 6) {
            if (this.pauseMenuOpen) {
                this.pauseMenuOpen = false;
                this.menuActive = false;
                this.mainMenuOpen = false;
                this.screenState = 2;
            } else {
                this.previousScreen = this.screenState;
                this.screenState = 7;
            }
        } else if (this.cursor == 7) {
            // destroyApp is called first because notifyDestroyed does not call it.
            this.midlet.destroyApp(false);
            this.midlet.notifyDestroyed();
        }

    }

    private void openSubMenu() {
        this.choice = 0;
        this.selectMode = true;
        this.startSlide(46 + (smallFont.getHeight() + 1 << 1));
    }

    /**
     * Same two-way toggle as handleSelectKey, and it also writes flags[2]. Confirming moves on to
     * the list dialog with focus on 0.
     */
    private void handleLoadSelectKey(int keyCode) {
        if (keyCode != KEY_UP_ARROW && keyCode != KEY_DOWN_ARROW) {
            if ((keyCode >= KEY_NUM1 && keyCode <= KEY_NUM2) || keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE) {
                if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM2) {
                    this.loadChoice = keyCode - KEY_NUM1;
                }

                this.flags[2] = (byte)this.loadChoice;
                this.saveRecord(0);
                this.loadSelectMode = false;
                this.levelListOpen = true;
                this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
                this.menuFocus = 0;
            } else if (keyCode == KEY_SOFT_RIGHT) {
                this.loadSelectMode = false;
                this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
            }

        } else {
            if (this.loadChoice == 0) {
                this.loadChoice = 1;
            } else {
                this.loadChoice = 0;
            }

        }
    }

    private void handleListKey(int keyCode) {
        byte unlockedCount;
        // The list length comes from flags[0] or flags[3], depending on the choice stored in
        // flags[2].
        if (this.flags[2] == 0) {
            unlockedCount = this.flags[0];
        } else {
            unlockedCount = this.flags[3];
        }

        if (keyCode == KEY_UP_ARROW) {
            --this.menuFocus;
            if (this.menuFocus == -1) {
                // Focus wraps over 0 to flag - 1. For a list of 3, up from 0 gives 2.
                this.menuFocus = unlockedCount - 1;
            }
        } else if (keyCode == KEY_DOWN_ARROW) {
            ++this.menuFocus;
            if (this.menuFocus == unlockedCount) {
                this.menuFocus = 0;
            }
        } else if ((keyCode >= KEY_NUM1 && keyCode <= KEY_NUM1 + unlockedCount - 1) || keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE) {
            // Digits 1 to flag set focus to 1 to flag, and select adds one. Either way focus is at
            // least 1, so the start branch below runs.
            if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM1 + unlockedCount - 1) {
                this.menuFocus = keyCode - KEY_NUM1 + 1;
            } else {
                ++this.menuFocus;
            }

            if (this.menuFocus > 0) {
                if (this.screenState == 2) {
                    startGame = true;
                    this.levelPicked = true;
                } else {
                    this.levelPicked = true;
                    this.loadGamePending = true;
                    this.pendingClose = true;
                    System.out.println("unfold 7");
                }

                return;
            }
        } else if (keyCode == KEY_SOFT_RIGHT) {
            this.levelListOpen = false;
            if (this.pauseMenuOpen) {
                this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
            }
        }

    }

    private void handleSoundKey(int keyCode) {
        if (keyCode != KEY_SOFT_LEFT && keyCode != KEY_FIRE) {
            if (keyCode == KEY_SOFT_RIGHT) {
                this.soundPanelOpen = false;
                this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
                this.saveRecord(0);
            }
        } else {
            // Toggles flags[1] between 0 and 1. This holds only while it stays 0 or 1.
            this.flags[1] = (byte)(1 - this.flags[1]);
        }

    }

    protected void keyRepeated(int keyCode) {
    }

    /**
     * Each release clears the held flag set by the matching press in keyPressed. Releasing fire
     * also resets the hold counters and sets releaseFlag.
     */
    protected void keyReleased(int keyCode) {
        switch(keyCode) {
            case KEY_FIRE:
            case KEY_NUM5:
                this.fireHeld = false;
                this.moving = false;
                this.releaseFlag = true;
                this.holdTicks = 0;
                this.fireReady = false;
                break;
            case KEY_RIGHT_ARROW:
            case KEY_NUM6:
                this.keyRightHeld = false;
                break;
            case KEY_LEFT_ARROW:
            case KEY_NUM4:
                this.keyLeftHeld = false;
                break;
            case KEY_DOWN_ARROW:
            case KEY_NUM8:
                this.keyDownHeld = false;
                break;
            case KEY_UP_ARROW:
            case KEY_NUM2:
                this.keyUpHeld = false;
                break;
            case KEY_NUM1:
                this.cycleEnabled = false;
                break;
            case KEY_NUM3:
                this.actionPressed = false;
        }

        // Every release sets lastKey to 16, whatever key it was.
        this.lastKey = 16;
    }

    /**
     * Draws for a fixed 176 x 208 screen. Anchor 20 is TOP | LEFT, and 16777215 is white.
     */
    private void paintIntro(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        // The upper image appears only once introOffset reaches 115. It is centred and raised by
        // 20 pixels, so a 60-pixel-high image has its top at 54.
        if (this.introOffset >= 115) {
            g.drawImage(this.backImage, (176 - this.backImage.getWidth()) / 2, (208 - this.backImage.getHeight()) / 2 - 20, Graphics.TOP | Graphics.LEFT);
        }

        // The lower image sits just below the centre line, at a height taken from backImage. So
        // backImage must be loaded even before it is drawn.
        g.drawImage(this.sloganImage, (176 - this.sloganImage.getWidth()) / 2, (208 + this.backImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        // A white box covers the lower image right of introOffset and shrinks as the offset grows,
        // revealing the image left to right. At 120 nothing is covered.
        if (this.introOffset <= 120) {
            g.fillRect((176 - this.sloganImage.getWidth()) / 2 + this.introOffset, (208 + this.backImage.getHeight()) / 2, 120 - this.introOffset, this.sloganImage.getHeight());
        }

    }

    protected long elapsedMillis() {
        return System.currentTimeMillis() - this.startMillis;
    }

    protected void markStartTime() {
        startMillis = System.currentTimeMillis();
    }

    public synchronized String readResourceText(String path) {
        // 开始读文件
        byte[] data = null;
        String text = "";
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            data = new byte[3300];
            // Only the first 3300 bytes are read and decoded as UTF-8, and any exception leaves
            // the result as the empty string.
            readFully(stream, data);
            stream.close();
            text = new String(data, "UTF-8");
        } catch (Exception e) {
        }
        return text;
    }

    public void resetDialog() {
        dialogIndex = 0;
        lineScroll = 0;
        dialogCount = 0;
        loadDialogText();
        startSlide((smallFont.getHeight() + 1 << 1) + 46);
    }

    public void loadDialogText() {
        try {
            String text = readResourceText("/start.txt");
            // Each chapter's section starts at the line holding "#" plus chapterId and ends at the
            // next "---"; a missing marker makes both searches start at the top of the file.
            int start = text.indexOf(new StringBuffer().append("#").append(chapterId).toString());
            int dataStart = text.indexOf("\n", start) + 1;
            int dataEnd = text.indexOf("---", start);
            String content = text.substring(dataStart, dataEnd);
            System.gc();
            parseDialogs(content);
            System.gc();
        } catch (Exception e) {
            System.out.print(new StringBuffer().append("getDialog Error: ").append(e).toString());
        }
    }

    public static int findSpeakerIndex(String line, int index) {
        line = line.substring(index, line.indexOf("]"));
        for (int i = 0; i < speakerNames.length; i++) {
            if (line.equals(speakerNames[i]))
                return i;
        }
        // The index chooses both the face image and its side in drawDialog; -1 means no name
        // matched.
        return -1;
    }

    public void parseDialogs(String str) {
        int lineStart = 0;
        dialogCount = 0;
        dialogTexts = null;
        dialogSpeakers = null;
        dialogTexts = new String[10];
        dialogSpeakers = new int[10];
        // One dialog per line; each line must end with a newline, and the speaker name sits
        // between '[' and ']'. At most 10 lines fit the arrays.
        while (lineStart < str.length() - 1) {
            // 读文件的哪一行
            int lineEnd = str.indexOf("\n", lineStart);
            dialogTexts[dialogCount] = str.substring(lineStart, lineEnd).trim();
            lineStart = lineEnd;
            dialogSpeakers[dialogCount] = findSpeakerIndex(dialogTexts[dialogCount], dialogTexts[dialogCount]
                    .indexOf("[") + 1);
            lineStart++;
            dialogCount++;
        }
        updateWrappedLines();
        System.gc();
        
    }

    // Splits text into lines of at most maxWidth pixels (-1 for no limit); '[' is dropped,
    // ']' becomes a full-width colon, and each newline pads the result to a full page.
    public String[] wrapText(String text, int maxWidth, int pageSize) {
        String[] lines = new String[50];
        int lineCount = 0;

        char[] chars = text.toCharArray();
        // Sizes the buffer from the width; for 166 that gives 32 chars.
        char[] charBuffer = new char[maxWidth / 6 + 5];

        int charIndex = 0;
        int lineWidth = 0;

        for (int i = 0; i < chars.length; i++) {
            int charWidth = 12;

            if (chars[i] == '[')
                continue;
            if (chars[i] == ']')
                chars[i] = 65306;
            // Every char counts as 12 px and a line breaks past maxWidth - 36, so width 166 allows
            // 130 px, i.e. 10 chars (the 11th would reach 132).
            if (chars[i] == '\n' || maxWidth != -1 && lineWidth + charWidth > maxWidth - 36) {
                lineWidth = 0;

                lines[lineCount++] = new String(charBuffer, 0, charIndex);
                charIndex = 0;

                if (chars[i] == '\n') {
                    // Pads to a multiple of pageSize so the next text starts on a fresh page, as
                    // drawDialog shows pageSize lines at a time.
                    while (lineCount % pageSize != 0) {
                        lines[lineCount++] = "";
                    }
                    continue;
                }
            }
            // Spaces at the start of a wrapped line are dropped, except a space that is the very
            // first char.
            if (chars[i] != 32 || lineWidth != 0 || i == 0) {
                lineWidth += charWidth;
                charBuffer[charIndex++] = chars[i];
            }
        }
        if (charIndex > 0 && (charIndex > 1 || charBuffer[0] != '.' && charBuffer[0] != 12290)) {
            lines[lineCount++] = new String(charBuffer, 0, charIndex);
        }

        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);

        System.gc();
        return result;
    }

    public void updateWrappedLines() {
        this.dialogLines = wrapText(this.dialogTexts[this.dialogIndex], 166, 2);
    }

    private void drawDialog(Graphics g) {
        // Addition binds before the shift: a font height of 12 gives (13 << 1) + 46 = 72, then 42
        // after the subtraction, so boxY = 208 - 12 - 42 = 154.
        int panelHeight = (smallFont.getHeight() + 1 << 1) + 46;
        panelHeight -= 30;
        int boxY = 208 - fontHeight - panelHeight;
        drawPanel(g, panelX, boxY, panelHeight);

        // Face and text are drawn only once the sliding panel has reached x 0.
        if (panelX == 0) {
            g.drawImage(faceImages[dialogSpeakers[dialogIndex]],
                    dialogSpeakers[dialogIndex] > 2 ? 23 : 126,
                    boxY - 50, Graphics.TOP | Graphics.LEFT);
            try {
              g.setColor(16777215);
              for (int i = lineScroll; (i < dialogLines.length)
                      && (i < lineScroll + 2); i++) {
                  g.drawString(dialogLines[i], 9, boxY + 9 + (i - lineScroll)
                          * smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
              }
          } catch (Exception e) {
              System.out.println(new StringBuffer().append("draw dialog error: ").append(e).toString());
          }
        }
    }

    
    private void delayNextVolley() {
        if (powerOneOn) {
            // Remainders other than 0, 30 and 60 leave idleTicks unchanged.
            if (angles[0] % 90 == 0) {
                idleTicks = -5;
                return;
            }
            if (angles[0] % 90 == 60) {
                idleTicks = -4;
                return;
            } else if (angles[0] % 90 == 30) {
                idleTicks = -5;
                return;
            }
        }
    }
}
