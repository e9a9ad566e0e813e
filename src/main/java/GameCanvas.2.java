import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements Runnable {
  static int baseValue = 105;

  public boolean ready = false;

  Image image;

  protected static final Font defaultFont = Font.getFont(0, 0, 0);

  long lastTotalMemory;

  protected static byte[][] frameTable = null;

  public boolean releaseFlag = false;

  public int screenState = 2000;

  public int previousScreen = 0;

  public boolean keyUpHeld = false;

  public boolean bossDefeated = false;

  public boolean fireHeld = false;

  public boolean key6Held = false;

  public boolean key8Held = false;

  public int stage;

  public boolean inGame = false;

  public int cursor = 1;

  public boolean dialogOpen;

  public boolean optionFlag = false;

  public int holdTicks = 0;

  public int levelIndex = 0;

  public int stepCount;

  public int lastMenuCode = 0;

  public boolean editMode = false;

  public Actor player = null;

  public Actor[] enemies = null;

  public int arrowTimer = 0;

  public boolean arrowActive = false;

  public int elapsedTime;

  public boolean subBossActive = false;

  public boolean attackDone = false;

  public int bossIndex;

  public boolean waiting = false;

  public boolean queued = false;

  public int linkedEnemyIndex;

  public byte[] flags = new byte[4];

  public int offset;

  public int bossPhase;

  public int lastSoundIndex = 0;

  InputStream inputStream = null;

  private Image eyeImage = null;

  private Image frameImage = null;

  private Image bgImage = null;

  protected static final String[] difficultyLabels = {"\u7b80\u6613\u6a21\u5f0f", "\u56f0\u96be\u6a21\u5f0f"};

  protected static final String[] levelLabels = {"\u7b2c1\u5173", "\u7b2c2\u5173", "\u7b2c3\u5173", "\u7b2c4\u5173",
      "\u7b2c5\u5173", "\u7b2c6\u516d\u5173"};

  protected static final String[] soundOnLabels = {"\u58f0\u97f3 \u5f00"};

  protected static final String[] soundOffLabels = {"\u58f0\u97f3 \u5173"};

  public int selectedIndex = 0;

  public int scrollIndex = 0;

  public int frameCount = 0;

  private Random random = new Random();

  int tickCount;

  int idleCounter = 0;

  int effectCounter = 0;

  static final int BASE_OFFSET = 137;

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

  protected Command firstCommand;

  protected Command rightCommand;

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

  public boolean[] spriteActive = new boolean[25];

  public int[] spriteX = new int[25];

  public int[] spriteY = new int[25];

  public boolean[] spriteDead = new boolean[25];

  public boolean[] spriteHit = new boolean[25];

  public int[] spriteFrame = new int[25];

  public int[] spriteType = new int[25];

  public boolean[] spriteMarked = new boolean[25];

  public int[] spriteTimer = new int[25];

  public int[] spriteSpeed = new int[25];

  public int[] spriteState = new int[25];

  public int[] spriteAnimation = new int[25];

  public boolean[] spriteVisible = new boolean[25];

  public boolean[] bulletActive = new boolean[41];

  public int[] bulletX = new int[41];

  public int[] bulletY = new int[41];

  public boolean[] bulletHit = new boolean[41];

  public int[] bulletLife = new int[41];

  public int[] bulletAngle = new int[41];

  public boolean[] effectActive = new boolean[6];

  public int[] effectTimer = new int[6];

  public int[] effectX = new int[6];

  public int[] effectY = new int[6];

  public int[] effectFrame = new int[6];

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
      keyPressed(-6);
    } else if (command == rightCommand) {
      keyPressed(-7);
    }
  }

  /**
   * Overwrites the static label arrays in place with text ids 20..21, 22..27, 29 and 31. This
   * affects every user of these arrays.
   */
  public void loadLocalizedStrings() {
    for (int i = 0; i < 2; i++) {
      difficultyLabels[i] = TextTable.getText(20 + i);
    }
    for (int i = 0; i < 6; i++) {
      levelLabels[i] = TextTable.getText(22 + i);
    }
    for (int i = 0; i < 1; i++) {
      soundOnLabels[i] = TextTable.getText(29 + i);
    }
    for (int i = 0; i < 1; i++) {
      soundOffLabels[i] = TextTable.getText(31 + i);
    }
  }

  private Midlet midlet = null;

  private boolean initialized = false;

  private Image[] bufferImages = new Image[6];

  private Graphics[] bufferGraphics = new Graphics[6];

  private Image backImage = null;

  private Image backBuffer = null;

  private Image background = null;

  public GameCanvas(Midlet m) {
    midlet = m;
    // Any image that fails to load leaves this and all later fields in the block null.
    try {
      backImage = Image.createImage("/monternet.png");
      backBuffer = Image.createImage("/slogan.png");
      background = Image.createImage("/bbox50.png");
      image = Image.createImage("/com2us.png");
      eyeImage = Image.createImage("/weavereye.png");
      frameImage = Image.createImage("/weaversmilemask.png");
      bgImage = Image.createImage("/weaverwatermask.png");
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

  public byte[] loadMapTile() {
    // stage must be 1..6. It picks both the file and the byte count, e.g. stage 2 reads 1199 bytes
    // from /MapTile2.dat. If the read fails, the array is still returned, filled with zeros.
    byte[] data = new byte[(new short[] {2230, 1199, 1221, 1001, 1430, 1430})[stage - 1]];
    inputStream = this.getClass().getResourceAsStream("/MapTile" + stage + ".dat");
    try {
      inputStream.read(data);
      inputStream.close();
      inputStream = null;
    } catch (Exception e) {
    }
    return data;
  }

  /**
   * The whole file is read once into a buffer of cols bytes and then split into rows at the
   * separator byte. The separator is consumed, not stored. A row longer than levelData[i] throws,
   * and reading stops after rows rows or when the buffer is used up.
   */
  protected void loadLevelData(String filename, byte[][] levelData, short rows, short cols) {
    int idx = 0;
    inputStream = this.getClass().getResourceAsStream(filename);
    // Only what a single read returns is kept. Bytes it leaves unfilled stay zero and are parsed
    // like data.
    byte[] tempData = new byte[cols];
    try {
      inputStream.read(tempData);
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
        (((buf[(0 + offset)]) & 0xFF) << 8)
        | ((buf[(1 + offset)]) & 0xFF));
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
        inputStream.read(buf);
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

  public int loopIndex;

  /**
   * Fills at most one enemy per call. It takes the first inactive slot of the 24 and gives it the
   * type in frameTable[levelIndex][3]. Every case returns, so later free slots are not touched.
   * Stages above 3 use types 29..59, the others 0..28. An unknown type is still written into the
   * slot, but nothing is spawned.
   */
  public void updateEnemies() {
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
              bossPhase = 0;
              attackDone = true;
              enemies[loopIndex].phase = 0;
              return;
            case 36:
              spawnEnemy(12, 14, 0, 12, 0, 5000);
              return;
            case 37:
            case 59:
              spawnEnemy(10, 21, 0, 20, 0, 5350);
              enemies[loopIndex].subPhase = 0;
              enemies[loopIndex].phase = 0;
              return;
            case 38:
              spawnEnemy(11, 16, 3, 15, 0, 5700);
              enemies[loopIndex].phase = 0;
              return;
            case 39:
              spawnEnemy(12, 17, 2, 15, 0, 5930);
              return;
            case 40:
              spawnEnemy(5, 12, 10, 5, 7, 5240);
              enemies[loopIndex].phase = 0;
              enemies[loopIndex].subPhase = 0;
              return;
            case 41:
              spawnEnemy(35, 27, 2, 480, 0, 57000);
              enemies[loopIndex].special = true;
              bossIndex = loopIndex;
              subBossActive = true;
              if (!editMode) {
                return;
              }
              // in edit mode this falls through to the type 42 setup
            case 42:
              spawnEnemy(39, 24, 4, 600, 10, 100000);
              enemies[loopIndex].special = true;
              bossIndex = loopIndex;
              enemies[loopIndex].phase = 0;
              attackDone = true;
              enemies[loopIndex].linked = false;
              enemies[loopIndex].armed = false;
              return;
            case 43:
              spawnEnemy(23, 17, 1, 15, 5, 6000);
              return;
            case 44:
              spawnEnemy(17, 17, 2, 15, 5, 6350);
              enemies[loopIndex].phase = 0;
              enemies[loopIndex].subPhase = 0;
              return;
            case 45:
              spawnEnemy(6, 6, 2, 13, 0, 6700);
              enemies[loopIndex].phase = 0;
              return;
            case 46:
              spawnEnemy(10, 10, 4, 10, 6, 6390);
              enemies[loopIndex].phase = 0;
              return;
            case 47:
              // Type 47 records its slot so that the next type 48 can pair with it. A 48 spawned
              // before any 47 pairs with whatever slot linkedEnemyIndex holds.
              spawnEnemy(11, 11, 2, 10, 3, 6240);
              linkedEnemyIndex = loopIndex;
              enemies[loopIndex].linked = true;
              return;
            case 48:
              spawnEnemy(11, 11, 2, 10, 3, 6240);
              // The pairing is set both ways, so each partner can find the other.
              enemies[loopIndex].partnerIndex = linkedEnemyIndex;
              enemies[linkedEnemyIndex].partnerIndex = loopIndex;
              enemies[loopIndex].linked = true;
              return;
            case 49:
              spawnEnemy(20, 20, 10, 350, 11, 67000);
              enemies[loopIndex].special = true;
              bossIndex = loopIndex;
              subBossActive = true;
              enemies[loopIndex].counter = 0;
              enemies[loopIndex].partnerIndex = 0;
              enemies[loopIndex].subPhase = 0;
              if (!editMode) {
                return;
              }
              // in edit mode this falls through to the type 50 setup
            case 50:
              spawnEnemy(18, 23, 2, 400, 12, 150000);
              enemies[loopIndex].special = true;
              enemies[loopIndex].phase = 0;
              bossIndex = loopIndex;
              attackDone = true;
              return;
            case 55:
              spawnEnemy(17, 11, 2, 250, 12, 50000);
              enemies[loopIndex].special = true;
              enemies[loopIndex].phase = 0;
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
            attackDone = true;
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
            enemies[loopIndex].phase = 0;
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
            if (editMode) {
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
            attackDone = true;
            return;
          case 19:
            spawnEnemy(8, 8, 2, 10000, 0, 20000);
            enemies[loopIndex].special = true;
            enemies[loopIndex].partnerIndex = 0;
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
            enemies[loopIndex].phase = 0;
            return;
          case 24:
            spawnEnemy(8, 8, 5, 5, 6, 3240);
            enemies[loopIndex].phase = 0;
            return;
          case 26:
            spawnEnemy(23, 31, 3, 300, 6, 34000);
            enemies[loopIndex].special = true;
            bossIndex = loopIndex;
            bossPhase = 0;
            subBossActive = true;
            if (!editMode) {
              return;
            }
            // in edit mode this falls through to the type 27 setup
          case 27:
            spawnEnemy(30, 30, 3, 720, 0, 75000);
            enemies[loopIndex].special = true;
            bossIndex = loopIndex;
            attackDone = true;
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

  public int enemyTypes[];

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
    enemies[loopIndex].pattern = frameTable[levelIndex][4];
    enemies[loopIndex].level = levelIndex;
    enemies[loopIndex].width = width;
    enemies[loopIndex].height = height;
    enemies[loopIndex].speed = speed;
    enemies[loopIndex].attackType = attackType;
    enemies[loopIndex].reward = score / 100;

    // flags[2] == 0 uses base HP, anything else multiplies it by 3/2. Units of class 2 or 3 skip
    // the level check. For class 0 or 1, player level 2..3 adds another 3/2. Example: 15 HP with
    // flags[2] != 0 and level 3 gives 15 * 9 / 4 = 33. At player level 4 or more, hp is not
    // assigned, so the slot keeps its previous value.
    if (flags[2] == 0) {
      if (getUnitClass(enemies[loopIndex].type) > 1) {
        enemies[loopIndex].hp = hitPoints;
      } else if (player.level < 2) {
        enemies[loopIndex].hp = hitPoints;
      } else if (player.level < 4) {
        enemies[loopIndex].hp = hitPoints * 3 / 2;
      }
    } else {
      if (getUnitClass(enemies[loopIndex].type) > 1) {
        enemies[loopIndex].hp = hitPoints * 3 / 2;
      } else if (player.level < 2) {
        enemies[loopIndex].hp = hitPoints * 3 / 2;
      } else if (player.level < 4) {
        enemies[loopIndex].hp = hitPoints * 9 / 4;
      }
    }
  }

  /**
   * Moves the player 3 pixels along one axis per call, vertical before horizontal. Once both axes
   * are within 2 pixels of the target it stops.
   */
  public void moveTowardPlayer(int targetX, int targetY) {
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
   * most player.width + 40 and player.y lies strictly between the enemy's y - 15 and y + 110.
   */
  public boolean isPlayerInRange() {
    if (absDifference(enemies[actorIndex].x, player.x) > player.width + 40 || (enemies[actorIndex].y - 15) >= player.y
        || (enemies[actorIndex].y + 110) <= player.y) {
      return false;
    }
    return true;
  }

  public int actorIndex;

  /**
   * While the arrow is active, movement is blocked whenever arrowTimer % 8 is 0 or 1, i.e. 2 ticks
   * out of every 8.
   */
  public boolean canMove() {
    if (player.hurt && player.hurtTimer > 13) {
      return false;
    }
    if (!arrowActive) {
      return true;
    }

    if (arrowTimer % 8 < 2) {
      return false;
    }
    return true;
  }

  public int absDifference(int a, int b) {
    return a >= b ? a - b : b - a;
  }

  protected void showNotify() {
    if (!visible) {
      screenState = lastMenuCode;
      switch (screenState) {
        case 3: {
          if (!dialogOpen && !helpVisible && !pendingClose && !inGame) {
            dialogOpen = true;
            // The slide distance is six text lines plus 46, e.g. a 12-pixel font gives 13 * 6 + 46
            // = 124.
            startSlide((defaultFont.getHeight() + 1) * 6 + 46);
            if (editMode) {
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

  private Thread gameThread;

  public boolean visible = true;

  public boolean hiddenByHide = false;

  protected void startGameLoop() {
    if (!visible) {
      screenState = lastMenuCode;
      switch (screenState) {
        case 3: {
          if (!dialogOpen && !helpVisible && !pendingClose && !inGame) {
            dialogOpen = true;
            startSlide((defaultFont.getHeight() + 1) * 6 + 46);
            if (editMode) {
              cursor = 1;
            } else {
              cursor = 0;
            }
          }
          break;
        }
        case 6:
        case 8: {
          int saved = previousScreen;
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
   * lastMenuCode before switching to state 9, which showNotify and startGameLoop restore.
   */
  protected void pauseGame() {
    if (visible) {
      visible = false;
      keyUpHeld = false;
      bossDefeated = false;
      fireHeld = false;
      releaseFlag = true;
      holdTicks = 0;
      key6Held = false;
      key8Held = false;
      lastMenuCode = screenState;
      screenState = 9;
    }
  }

  boolean helpVisible = false;

  boolean pendingClose = false;

  private int introOffset = 0;

  /**
   * Static, so the players are shared by every canvas instance.
   */
  private static Player[] musicPlayers = new Player[5];

  private int currentMusicIndex = -1;

  public static final String[] enemyNames = {
    "\u5965\u53e4\u65af", "\u5e73\u6c11", "\u96f7\u5fb7", "\u53cd\u53db\u519b"
  };
}
