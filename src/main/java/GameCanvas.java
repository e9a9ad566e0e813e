import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas whose loop runs as a Runnable on gameThread. Most game state lives in
 * parallel arrays: one slot index picks the same object in every array of a group.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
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
  static int itemSpriteBase = 89;
  static int itemSpriteCount = 130;
  static int frameCount = 0;
  static int frameBase = 47;
  static int effectSpriteBase = 89;
  static int blockSpriteBase = 105;
  static int bossRow = 137;
  static int commandSpriteBase = 166;
  static int coinSpriteBase = 178;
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
  public boolean[] bossExploded = new boolean[25];
  public int[] spriteHp = new int[25];
  public int[] spriteWidth = new int[25];
  public boolean[] spriteHit = new boolean[25];
  public int[] spriteFrame = new int[25];
  public int[] spriteDir = new int[25];
  public int[] spriteSpawnTick = new int[25];
  public int[] spriteType = new int[25];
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
  Image image;
  protected Command firstCommand;
  protected Command rightCommand;
  /**
   * Command type 4 is Command.OK and the priority is 0. The label is a single space, so nothing
   * readable shows.
   */
  protected Command leftCommand = new Command(" ", 4, 0);
  protected Command backCommand = new Command(" ", 4, 0);
  public static int frameIndex = 0;
  /**
   * Face, style and size 0 give FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM. Later static fields
   * (screenBottom, visibleRows, fontHeight) read this font, so it must stay declared above them:
   * static fields initialize in textual order.
   */
  protected static final Font smallFont = Font.getFont(0, 0, 0);
  public static final String[] helpTexts = {"\u57fa\u672c\u64cd\u4f5c\uff1a", "\u79fb\u52a8\uff1a2,4,6,8\u6216\u65b9\u5411\u952e", "\u83dc\u5355\uff1a\u5de6\u8f6f\u952e", "\u6512\u6c14\uff1a5\u952e\u6216\u4e2d\u95f4\u952e", "\uff08\u4e8c\u7ea7\u5b50\u5f39\u5fc5\u987b\uff09", "1\u952e\u5207\u6362\u9053\u5177", "3\u952e\u4f7f\u7528\u9053\u5177", 
    "", "\u9053\u5177\u8bf4\u660e\uff1a", "\u5347\u7ea7\u5b50\u5f39", "\u6700\u591a\u53ef\u4ee5\u5347\u81f3\u56db\u7ea7\u3002\u4e8c", "\u7ea7\u5b50\u5f39\u65b9\u53ef\u6512\u6c14\u91ca\u653e\u6bc1", "\u706d\u4e4b\u5149\uff0c\u5e76\u51fa\u73b0\u8f85\u52a9\u653b", "\u51fb\u3002", "\u589e\u52a0\u751f\u547d\u503c", "\u91ca\u653e\u51b0\u9f99", "\u62db\u6362\u9f99\u795e", "\u9632\u62a4\u7f69"};
  long lastTotalMemory;
  protected static byte[][] frameTable = null;
  /**
   * moveRows, moveCols and moveOffsets are parallel, six entries each. Edit them together.
   */
  public static final short[] moveRows = { 176, 155, 157, 139, 145, 186 };
  public static final short[] moveCols = { 44, 41, 41, 143, 86, 218 };
  static final short[] moveOffsets = { 2868, 2664, 2781, 2367, 3135, 2934 };
  protected byte screenIndex = 0;

  /**
   * Three rows. Each row is non-decreasing, and its last value, 3000, is larger than every other
   * entry in it.
   */
  public final int[][] stageTimings = { { 15, 30, 45, 60, 80, 100, 120, 130, 170, 170, 180, 210, 220, 230, 250, 260, 260, 280, 290, 292, 294, 320, 322, 324, 340, 340, 340, 340, 350, 352, 354, 380, 382, 384, 400, 400, 400, 400, 410, 412, 414, 440, 442, 444, 470, 472, 474, 500, 502, 504, 530, 540, 550, 560, 570, 580, 585, 610, 615, 620, 670, 710, 712, 714, 740, 742, 744, 744, 790, 800, 805, 806, 840, 850, 855, 865, 870, 885, 900, 915, 950, 950, 950, 950, 950, 985, 985, 985, 985, 985, 1030, 1032, 1034, 1060, 1062, 1064, 1090, 1092, 1094, 1120, 1122, 1124, 1130, 1130, 1130, 1130, 1130, 1170, 1170, 1170, 1170, 1170, 1170, 1210, 1210, 1210, 1210, 1210, 1290, 1293, 1293, 1296, 1296, 1299, 1299, 1350, 1353, 1353, 1356, 1356, 1359, 1359, 1410, 1413, 1413, 1416, 1416, 1419, 1419, 1600, 1630, 1632, 1634, 1670, 1672, 1674, 1680, 1680, 1680, 1680, 1680, 1730, 1730, 1730, 1730, 1730, 1760, 1763, 1763, 1766, 1766, 1769, 1769, 1810, 1812, 1814, 1840, 1842, 1844, 1860, 1863, 1863, 1866, 1866, 1869, 1869, 3000 }, { 40, 65, 65, 120, 140, 160, 220, 220, 250, 260, 280, 280, 300, 300, 330, 330, 330, 330, 380, 384, 394, 404, 414, 430, 435, 440, 440, 440, 445, 450, 455, 460, 460, 460, 480, 480, 510, 515, 520, 525, 530, 535, 540, 540, 540, 545, 550, 555, 560, 565, 570, 575, 580, 585, 590, 595, 600, 605, 670, 670, 670, 670, 760, 790, 800, 800, 820, 820, 860, 863, 863, 866, 866, 940, 940, 970, 970, 990, 990, 1080, 1085, 1090, 1095, 1100, 1105, 1110, 1115, 1120, 1125, 1130, 1135, 1155, 1155, 1185, 1185, 1200, 1200, 1200, 1220, 1223, 1223, 1226, 1226, 1240, 1243, 1243, 1246, 1246, 1270, 1275, 1280, 1285, 1290, 1295, 1300, 1300, 1305, 1310, 1315, 1320, 1325, 1330, 1335, 1340, 1345, 1350, 1355, 1360, 1365, 1370, 1370, 1370, 1390, 1390, 1400, 1400, 1550, 1550, 1550, 1550, 1680, 1690, 1730, 1730, 1800, 1805, 1810, 1815, 1820, 1825, 1850, 1853, 1853, 1856, 1856, 3000 }, { 40, 40, 40, 40, 60, 65, 65, 70, 90, 90, 90, 140, 145, 170, 170, 175, 175, 180, 180, 180, 185, 185, 189, 220, 230, 240, 250, 290, 300, 310, 330, 350, 350, 350, 350, 400, 400, 420, 420, 440, 440, 475, 475, 475, 475, 475, 495, 495, 495, 495, 515, 515, 515, 515, 515, 600, 600, 620, 620, 780, 810, 810, 850, 850, 850, 850, 880, 880, 900, 900, 920, 940, 960, 1000, 1003, 1003, 1006, 1006, 1140, 1143, 1143, 1146, 1146, 1150, 1159, 1170, 1188, 1200, 1225, 1240, 1242, 1259, 1266, 1278, 1280, 1280, 1285, 1285, 1290, 1290, 1350, 1350, 1370, 1370, 1390, 1390, 1400, 1400, 1400, 1410, 1410, 1420, 1420, 1420, 1430, 1430, 1450, 1450, 1450, 1480, 1480, 1480, 1530, 1530, 1530, 1550, 1550, 1570, 1570, 1590, 1590, 1600, 1600, 1600, 1630, 1630, 1650, 1650, 1776, 1776, 1801, 1801, 1818, 1818, 1890, 1930, 1930, 1960, 1960, 1960, 1990, 1990, 2000, 2005, 2005, 2010, 2010, 3000 } };
  public final short[][] mapTiles = new short[3][187];
  /**
   * The six unit arrays are parallel. Index k in each one describes the same unit.
   */
  public final int[] unitHp = { 934, 980, 1050, 960, 1160, 1195 };
  public final int[] unitAttack = { 671, 710, 800, 700, 1040, 1002 };
  public final int[] unitDefense = { 61, 62, 60, 52, 55, 86 };
  public final int[] unitCost = { 1900, 1870, 2020, 1820, 2240, 2350 };
  public final int[] unitRange = { 1629, 1631, 1920, 1617, 2100, 2130 };
  public final int[] unitDelay = { 140, 140, 145, 119, 133, 175 };
  public boolean unfoldDone = false;
  public boolean unfoldRequested = false;
  public boolean soundPlaying = false;
  public boolean releaseFlag = false;
  public int idleLimit = 2000;
  public int previousScreen = 0;
  public int animFrame = 0;
  public int dialogStep;
  public int cursorX;
  public int[] inventory;
  public int lastKey;
  public boolean keyPending = false;
  public int frameCount2 = 0;
  public int idleTicks = 0;
  public boolean cycleEnabled = false;
  public boolean keyUpHeld = false;
  public boolean actionPressed = false;
  public boolean bossDefeated = false;
  public boolean hasLaser = false;
  public boolean laserActive = false;
  public boolean fireHeld = false;
  public int coins2 = 0;
  public boolean moving = false;
  public int menuDelay;
  public int menuIndex = 0;
  public boolean jumping = false;
  public int fallRow = 0;
  public boolean hasBoss = false;
  public boolean attacking = false;
  public int chapterId;
  public int stage;
  public int scrollOffset = 0;
  public int score;
  public boolean inGame = false;
  public boolean paused = false;
  public boolean victory = false;
  public int turnCount = 0;
  public int counter = 0;
  public int cursor = 1;
  public int menuFocus = 1;
  public int selectedOption = 0;
  public boolean dialogOpen;
  public boolean dialogShown = false;
  public boolean helpOpen = false;
  public int holdTicks = 0;
  public boolean fireReady = false;
  public boolean comboReady = false;
  public boolean flying = false;
  public int flyTimer;
  public int stageKind;
  public int loopIndex;
  public int[] enemyTypes;
  public int[] effectValues;
  public int objIndex;
  public int index;
  public int actorIndex;
  public int levelIndex = 0;
  public int bulletIdx;
  public int enemyIdx;
  public int effectIdx;
  public int slotIndex2;
  public int slotIndex;
  public int removeIdx;
  public int slotCount;
  public int coins = 0;
  public int pauseTicks = 0;
  public int cursorTimer;
  public int cmdTimer;
  public int keyState;
  public int listPosition = 0;
  public boolean busy = false;
  public int lastMenuCode = 0;
  public boolean attacking3 = false;
  public boolean saveRequested = false;
  public boolean fadeOut = false;
  public boolean editMode = false;
  public Actor player = null;
  public Actor[] enemies = null;
  public Actor[] bullets = null;
  public Actor[] bullets2 = null;
  public Actor[] pickups = null;
  public Actor[] items = null;
  // sine of 0..90 degrees, scaled by 1000
  private static final int[] sineTable = { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000 };
  public static final int MAX_SPRITES = 25;
  public int[] timerValues = new int[6];
  public boolean hasTimers = false;
  public boolean powerTwoOn = false;
  public int stageRetries = 0;
  public int effectCount;
  public boolean autoPlay = false;
  public int count = 0;
  public boolean arrowActive = false;
  public int index2;
  public int dirX;
  public int dirY;
  public int displayX;
  public int spriteCount;
  public int displayY;
  public int targetY;
  public int curSlot;
  public int idleFrames = 0;
  public int scrollX;
  public int elapsed;
  public int lives;
  public int scoreTens;
  public int scoreUnits;
  public int bonus;
  public boolean easyMode = false;
  public boolean attackDone = false;
  public int bossIndex;
  public int lastTick;
  public int playerX;
  public int playerY;
  public boolean loaded = false;
  public boolean menuActive = false;
  public boolean canMoveFlag = false;
  public int damage;
  public int linkedEnemyIndex;
  public int comboCount;
  public boolean bossMode = false;
  public int slot;
  public boolean flipped;
  public Actor[] decor = null;
  public int choice;
  public boolean selectMode = false;
  public int optionChoice;
  public boolean nameEntry = false;
  public byte[] flags = new byte[4];
  public int spawnCount;
  public short currentOp;
  public short frameDuration;
  public short soundId;
  public short actorType;
  public short lastFrame;
  /**
   * Five x,y pairs, all starting at (88, -10).
   */
  public int[][] positionHistory = { {88, -10}, {88, -10}, {88, -10}, {88, -10}, {88, -10} };
  /**
   * Every value appears together with its negation, so the ten entries sum to 0.
   */
  public final short[] offsetTable = { -27, 12, 35, -35, 19, 27, -12, -4, 4, -19 };
  public int bossPhase;
  /**
   * Each row ends with 8, a value no other entry uses. Rows differ in length (19, 19, 18), so a
   * reader must stop at the 8 rather than assume a fixed length.
   */
  protected static final byte[][] patterns = { { 1, 0, 0, 0, 1, 0, 0, 2, 1, 2, 2, 2, 0, 2, 2, 1, 2, 2, 8 }, { 0, 1, 1, 2, 0, 2, 2, 0, 2, 2, 1, 2, 2, 1, 0, 0, 1, 0, 8 }, { 0, 2, 0, 2, 2, 0, 2, 0, 0, 2, 2, 0, 0, 0, 0, 1, 1, 8 } };
  public int bossPhaseCounter = 0;
  InputStream inputStream = null;
  private Image[] blockImages = new Image[2];
  private static final int[] bossPath = { 7, 38, 146, 179, 44, 271, 82, 278, 133, 314, 124, 414, 62, 478, 143, 522, 130, 643, 94, 678, 146, 704, 68, 726, -10, 925, 3, 951, 136, 926, 110, 944, 37, 957, -2, 1130, 139, 1190, 142, 1264, 82, 1295, 139, 1300, 129, 1486, 29, 1586, 118, 1587, 63, 16, -8, 95, 120, 237, -12, 248, -27, 307, 93, 432, 13, 595, 143, 701, 44, 969, 137, 982, -36, 996, -10, 1043, 48, 1176, 112, 1182, 130, 1312, 22, 1498, 117, 1542, -64, 1567 };
  private Actor[] blocks;
  private Image[] bufferImages = new Image[6];
  private Graphics[] bufferGraphics = new Graphics[6];
  /**
   * Computed once at class load. For a font height of 12: 208 - 12 - 1 + 3 + 3 = 201.
   */
  static int screenBottom = 208 - smallFont.getHeight() - 1 + 3 + 3;
  private boolean initialized = false;
  private boolean dirty = false;
  private boolean keysLocked = false;
  /**
   * Sized from the static bases at construction: 89 + 130 = 219 slots. Changing itemSpriteBase or
   * itemSpriteCount later does not resize this array.
   */
  protected Image[] sprites = new Image[itemSpriteBase + itemSpriteCount];
  protected Image[] extraSprites = new Image[27];
  public static final int FRAME_COUNT = 7;
  private Midlet midlet = null;
  private Thread gameThread;
  public boolean visible = true;
  public boolean hiddenByHide = false;
  private Image backImage = null;
  private Image backBuffer = null;
  private Image background = null;
  private Image eyeImage = null;
  private Image frameImage = null;
  private Image bgImage = null;
  public boolean stage1Loaded;
  public boolean stage2Loaded;
  public boolean stage3Loaded;
  public boolean stage4Loaded;
  public boolean stage5Loaded;
  public boolean stage6Loaded;
  int menuTimer = 0;
  static Image[] bannerImages = new Image[1];
  static Image[] digitImages = new Image[13];
  static Image[] faceImages = new Image[4];
  /**
   * Eleven labels. Fields such as leftKeyIndex and rightKeyIndex use -1 to mean that no label is
   * chosen.
   */
  static String[] actionLabels = { "变更", "返回", "选择", "菜单", "开始", "暂停", "结局", "下一关", "跳过", "下一页", "继续" };
  static Image logoImage;
  static boolean exitToMenu = false;
  static boolean startGame = false;
  static int leftKeyIndex = -1;
  static int rightKeyIndex = -1;
  int spreadIdx;
  protected RecordStore recordStore;
  protected int savedLevel;
  protected int savedScore;
  protected int savedStar1;
  protected int savedStar2;
  protected int savedStar3;
  protected int savedStar4;
  protected int savedStar5;
  protected int savedLifeCount;
  protected int savedCoins;
  protected int savedPhase;
  public int[] savedValues = new int[5];
  public static int saveVersion = 14;
  /**
   * The main and pause menus both have seven entries but are not aligned by index. The pause
   * menu's second entry differs, so the same index can mean different items in the two menus.
   */
  protected static final String[] mainMenuItems = { "开始", "读取", "帮助", "纪录", "选项", "关于", "退出" };
  protected static final String[] pauseMenuItems = { "继续", "重新开始", "读取", "帮助", "纪录", "选项", "退出" };
  protected static final String[] difficultyLabels = { "简易模式", "困难模式" };
  protected static final String[] levelLabels = { "第1关", "第2关", "第3关", "第4关", "第5关", "第6六关" };
  protected static final String[] soundOnLabels = { "声音 开" };
  protected static final String[] soundOffLabels = { "声音 关" };
  public boolean hintShown = false;
  public int progress = 0;
  public static final String endingText = "经过多年的战乱，利伍德星系终于恢复和平，而人们也更加珍惜这来之不易的和平，经过这么多次的战斗，人们终于了解到平静的生活才是上天赐予的最珍贵的礼物！";
  public static final String introText = "经过多年的战争，利伍德星系的人们已经饱受其苦。为了换取和平，亚曼德和科罗拉两个星球开始彻底销毁大规模杀伤性武器。但残存的邪恶势力雷德博士的余党，为了统治利伍德星系，利用私自留下的各种武器以及偷偷研究出来的各种怪兽对两个星球的人们发起了攻击，并打算获取空间转换器的秘密，来进行更大的扩张计划。";
  public String[] hintLines;
  public String[] outroText;
  public int mode = 0;
  public int animFrame2 = 0;
  public int stageCount = 6;
  /**
   * Measured once per instance as the width of a single CJK character in smallFont.
   */
  int textWidth = smallFont.stringWidth("汉");
  Image shadowImage;
  /**
   * Six RGB triples. Every component is within 0..255.
   */
  static final int[][] palette = { { 72, 24, 24 }, { 0, 52, 113 }, { 36, 72, 0 }, { 36, 72, 85 }, { 66, 78, 58 }, { 0, 0, 51 } };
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
  int stripeShift = 0;
  int stripeWidth = 0;
  int stripeOffset = 0;
  boolean escPressed = false;
  boolean menuKeyPressed = false;
  /**
   * A negative y starts the dialog above the top edge of the canvas.
   */
  int dialogY = -176;
  int introDelay = 0;
  int panelHeight = 0;
  int panelY = 0;
  int panelX = 0;
  boolean hasSound = false;
  boolean pendingClose = false;
  static int fontHeight = smallFont.getHeight();
  static int MARGIN = 15;
  static int menuScroll = 0;
  /**
   * Packed 0xRRGGBB colors. For example, 16711680 is 0xFF0000 (pure red) and 12582912 is 0xC00000.
   */
  static int[] barColors = { 12582912, 16711680, 16737894, 16711680, 12582912, 12582912, 9568770 };
  public int curtainOffset = 60;
  public int animTick = 0;
  public int curtainMax = 133;
  private byte rollerIndex = 0;
  byte[] tempData = null;
  public boolean actionStarted = false;
  public int actionTimer = 0;
  int cameraX;
  int wallY;
  private int screenFade = 0;
  private int frameMs = 15;
  /**
   * A no-argument Random seeds itself, so the sequence differs from run to run.
   */
  private Random random = new Random();
  int barFrame = 0;
}
