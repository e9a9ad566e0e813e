import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Game canvas: record storage, menus, scrolling texts and the screen painter.
public class GameCanvas extends  FullCanvas implements Runnable
{

    static int frameBase = 47;

    static int effectSpriteBase = 89;

    static int bossRow = 137;

    static int bonusSpriteBase = 166;

    static int coinSpriteBase = 178;

    public static final int BUTTON_LEFT = 2;

    public boolean running = false;

    public int[] frameDelays = new int[25];

    public int[] flags2 = new int[41];

    public int[] effectTimes = new int[41];

    public static int frameIndex = 0;

    protected static final Font smallFont = Font.getFont(0, 0, 0);

    public int screenState = 2000;

    public int[] inventory;

    public int frameCount2 = 0;

    public int coins2 = 0;

    public boolean jumping = false;

    public boolean attacking2 = false;

    public boolean attacking = false;

    public int chapterId;

    public int stage;

    public int scrollOffset = 0;

    public int score;

    public boolean inGame = false;

    public int counter = 0;

    public int cursor = 1;

    public int menuFocus = 1;

    public int selectedOption = 0;

    public boolean dialogOpen;

    public boolean dialogShown = false;

    public boolean helpOpen = false;

    public boolean fireReady = false;

    public boolean flying = false;

    public int[] enemyTypes;

    public int[] effectValues;

    public int coins = 0;

    public int pauseTicks = 0;

    public int cursorTimer;

    public int keyState;

    public int listPosition = 0;

    public boolean busy = false;

    public boolean editMode = false;

    public Actor player = null;

    public Actor[] enemies = null;

    public Actor[] items = null;

    public boolean autoPlay = false;

    public int spriteCount;

    public int curSlot;

    public int bossIndex;

    public int lastTick;

    public boolean loaded = false;

    public boolean menuActive = false;

    public int choice;

    public boolean selectMode = false;

    public int optionChoice;

    public boolean nameEntry = false;

    /**
     * flags is stored as record 1. Index 1 selects the sound label, and index 2 selects which of
     * index 0 or index 3 limits the level list.
     */
    public byte[] flags = new byte[4];

    public int spawnCount;

    public final short[] offsetTable =
    {
        -27, 12, 35, -35, 19, 27, -12, -4,

        4, -19
  };

    public int bossPhase;

    /**
     * Reduces to 213 - fontHeight. For example, a 16-pixel font gives 197.
     */
    static int screenBottom = 208 - smallFont.getHeight()  - 1 + 3 + 3;

    private boolean initialized = false;

    protected Image[] sprites = new Image[baseSpriteCount + extraSpriteCount];

    private Image backBuffer = null;

    static Image[] digitImages = new Image[13];

    static int leftKeyIndex = -1;

    static int rightKeyIndex = -1;

    protected RecordStore recordStore;

    protected int savedLevel;

    protected int savedScore;

    protected int savedStar1;

    protected int hitCount;

    protected int savedStar3;

    protected int savedStar4;

    protected int savedStar5;

    protected int savedLifeCount;

    protected int savedCoins;

    protected int savedPhase;

    public int[] savedValues = new int[5];

    /**
     * Written as a single byte in record 13 by saveRecord(12).
     */
    public static int saveVersion = 14;

    protected static final String[] mainMenuItems =
    {
        "\u5f00\u59cb", "\u8bfb\u53d6", "\u5e2e\u52a9", "\u7eaa\u5f55", "\u9009\u9879", "\u5173\u4e8e", "\u9000\u51fa",
  };

    protected static final String[] pauseMenuItems =
    {
        "\u7ee7\u7eed", "\u91cd\u65b0\u5f00\u59cb", "\u8bfb\u53d6", "\u5e2e\u52a9", "\u7eaa\u5f55", "\u9009\u9879", "\u9000\u51fa",
  };

    protected static final String[] difficultyLabels =
    {
        "\u7b80\u6613\u6a21\u5f0f", "\u56f0\u96be\u6a21\u5f0f",
  };

    protected static final String[] levelLabels =
    {
        "\u7b2c1\u5173", "\u7b2c2\u5173", "\u7b2c3\u5173", "\u7b2c4\u5173", "\u7b2c5\u5173", "\u7b2c6\u516d\u5173",
  };

    protected static final String[] soundOnLabels =
    {
        "\u58f0\u97f3 \u5f00"
  };

    protected static final String[] soundOffLabels =
    {
        "\u58f0\u97f3 \u5173"
  };

    public boolean drawn = false;

    public String[] hintLines;

    public String[] outroText;

    public int mode = 0;

    public int animFrame2 = 0;

    public int menuRows = 6;

    int textWidth = smallFont.stringWidth("\u6c49");

    Image aboutImage;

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

private int scrollIndex;

/**
 * With a 16-pixel font this is (197 - 46) / 17 = 8 rows.
 */
static final int visibleRows = (screenBottom - 46) / (smallFont.getHeight() + 1);

    int stripeShift = 0;

    int stripeWidth = 0;

    int stripeOffset = 0;

    boolean escPressed = false;

    boolean menuKeyPressed = false;

    int dialogY = -176;

    int introDelay = 0;

    int panelHeight = 0;

    int panelY = 0;

    int slideAdjust = 0;

    boolean dialogReady = false;

    boolean pendingClose = false;

    static int fontHeight = smallFont.getHeight();

    public int animTick = 0;

    private int cellSize = 15;

    private Random random = new Random();

    int animTimer = 0;

    public int lineScroll = 0;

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
                    if (flags[3] < 5 && flags[3] < saveKind - 5
                       - 1)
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
                savedLevel = player.level;
                savedScore = player.score;
                savedStar1 = inventory[0];
                hitCount = inventory[1];
                savedStar3 = inventory[2];
                savedStar4 = inventory[3];
                savedStar5 = inventory[4];
                savedLifeCount = coins2;
                savedCoins = coins;
                savedPhase = player.phase;
                try
                {
                    recordStore = RecordStore.openRecordStore("dragon1", true);
                    // Ten ints in 40 bytes. The offsets must stay in this order for the slot to
                    // read back the same way.
                    byte[] buf = new byte[40];
                    writeInt(buf, 0, savedLevel);
                    writeInt(buf, 4, savedScore);
                    writeInt(buf, 8, savedStar1);
                    writeInt(buf, 12, hitCount);
                    writeInt(buf, 16, savedStar3);
                    writeInt(buf, 20, savedStar4);
                    writeInt(buf, 24, savedStar5);
                    writeInt(buf, 28, savedLifeCount);
                    writeInt(buf, 32, savedCoins);
                    writeInt(buf, 36, savedPhase);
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
                    byte[] buf;
                    buf = new byte[1];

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
        return (buf[0 + offset] & 0xff) << 24 | (buf[1 + offset] & 0xff) << 16 | (buf[2 + offset] & 0xff) << 8 | (buf[3 + offset] & 0xff) << 0;
    }

    private void writeInt(byte[] buf, int offset, int value)
    {
        // Big-endian: 300 is written as 00 00 01 2C.
        buf[0 + offset] = (byte) ((value >> 24) & 0xff);
        buf[1 + offset] = (byte) ((value >> 16) & 0xff);
        buf[2 + offset] = (byte) ((value >> 8) & 0xff);
        buf[3 + offset] = (byte) ((value >> 0) & 0xff);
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
            handleTick();
        }

        // Every frame restores the full-screen clip, because the helpers below leave their own
        // clips set.
        graphics.setClip(0, 0, 176, 208);
        switch (screenState)
        {
            case 137:
                break;
            case 4:
                drawResult(graphics, spawnCount);
                drawFooter2(graphics);
                break;
            case 6:
                drawHelp(graphics);
                drawFooter2(graphics);
                break;
            case 2000:
                paintIntro(graphics);
                break;
            case 0:
            case 1:
                drawBackground(graphics);
                break;
            case 2:
                drawRollers(graphics);
                if (attacking)
                {
                    drawSpriteStack(graphics);
                }

                drawUnits(graphics);
                drawEffects(graphics);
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

                drawFooter2(graphics);
                break;
            case 3:
                if (inGame && listPosition != 1)
                {
                    drawRollers(graphics);
                    if (attacking)
                    {
                        drawSpriteStack(graphics);
                    }
                    drawUnits(graphics);
                    drawEffects(graphics);
                    drawDialog(graphics);
                    drawFooter2(graphics);
                }
                else
                {
                    // On stage 1 with no pause ticks left, the screen is only cleared. The early
                    // return also skips the menu panel and the footer.
                    if (stage == 1 && pauseTicks == 0)
                    {
                        clearScreen(graphics);
                        return;
                    }
                    drawRollers(graphics);
                    if (!inGame ||stage == 3)
                    {
                        drawUnits(graphics);
                        updateEffects(graphics);
                    }
                    if (stage == 1 && attacking)
                    {
                        drawSpriteStack(graphics);
                    }
                    if (!player.inactive)
                    {
                        if (flying)
                        {
                            drawPillarAtPlayer(graphics);
                        }
                        if (jumping)
                        {
                            drawPickups(graphics);
                        }
                        if (loaded)
                        {
                            drawTowerColumn(graphics);
                        }
                    }
                    drawPickups2(graphics);
                    drawEffects(graphics);
                    if (!inGame)
                        drawStageBackground(graphics);
                    if (!editMode && !inGame)
                    {
                        drawPlayer(graphics);
                        drawArrows(graphics);
                    }
                    if (!player.inactive && attacking2)
                    {
                        drawIntro2(graphics);
                    }
                    if (chapterId == 1)
                    {
                        drawBlocks(graphics);
                    }
                    drawScore(graphics);
                    if (!inGame)
                    {
                        drawSelectedItem(graphics);
                        drawSlots(graphics);
                    }
                    drawHud(graphics);
                    drawHealthBar2(graphics);
                    if (!inGame)
                        drawMeter(graphics);
                    if (editMode && !dialogOpen)
                        drawSplash(graphics);
                    if (!editMode)
                    {
                        if (autoPlay && score > 140)
                            drawFooter(graphics);
                        if (scrollOffset < 25)
                            drawCaption(graphics);
                    }
                }
                // A menu panel and footer are added only when a dialog is open, or when a close is
                // pending outside a running game.
                if (!dialogOpen && (!pendingClose || inGame))
                {
                    break;
                }
                drawMenuPanel(graphics);
                drawFooter2(graphics);
                break;
            case 7:
                drawAbout(graphics);
                drawFooter2(graphics);
                break;
            case 8:
                drawScores(graphics);
                drawFooter2(graphics);
                break;
            case 31:
                drawOutro(graphics);
                break;
            case 81:
                drawIntro(graphics);
                break;
        }
    }

    public void drawIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(digitImages[8], 0, 208 - digitImages[8].getHeight(), 0);
        // The skip hint blinks: it is shown on one frame in four.
        if (animFrame2 % 4 == 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("按左软键跳过", 88, 208, 1 | 0x20);
        }
        drawScrollingText(graphics, hintLines, 88, 208 - digitImages[8].getHeight());
    }


    public void drawOutro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(digitImages[7], 0, 208 - digitImages[7].getHeight(), 0);
        if (animFrame2 % 4 == 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("按左软键跳过", 88, 208, 1 | 0x20);
        }
        drawScrollingText(graphics, outroText, 88, 208 - digitImages[8].getHeight());
    }

    // Scrolls the lines upward one by one; the newest line is drawn white while it moves in.
    public void drawScrollingText(Graphics graphics, String[] items, int x, int y) {
        int i;
        int j;
        // animFrame2 slides the newest line up over fontHeight + 2 pixels, then mode moves on to
        // the next line. mode stops at items.length - 2, so the last line is finally shown.
        if (animFrame2 < smallFont.getHeight() + 2) {
            animFrame2++;
        } else if (mode < items.length - 2) {
            mode++;
            animFrame2 = 0;
        }
        // At most menuRows lines stay visible. Older lines drop off the top once mode passes
        // menuRows.
        if (mode < menuRows) {
            i = 0;
        } else {
            i = mode - menuRows;
        }
        // With an empty array, j becomes 0 and nothing is drawn.
        if ((j = mode + 2) > items.length) {
            j = items.length;
        }
        // The clip covers menuRows lines ending just below y, so lines that scroll out vanish.
        graphics.setClip(0, y - (smallFont.getHeight() + 2) * menuRows + 3, 176, (smallFont.getHeight() +2)  * menuRows + 5);
        for (int k = i; k < j; ++k) {
            // Only the line still sliding in is white. Settled lines are grey.
            if (k == j - 1 && animFrame2 <= smallFont.getHeight() + 2) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(128, 128, 128);
            }
            graphics.drawString(items[k], x, y - animFrame2 - (smallFont.getHeight() + 2) * (j - k) + smallFont.getHeight() + 2 + 2, 0x11);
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
        graphics.drawString(TextTable.getText(33), 88, 20, 1 | 0x10);
        graphics.setFont(smallFont);
        graphics.setColor(0xffffff);
        // The five saved scores are drawn 28 pixels apart, starting at y 50.
        for (int index = 0; index < 5; index++)
        {
            graphics.drawString(String.valueOf(1 + index), 51, 50 + index * 28, 0);
            graphics.drawString(".", 62, 50 + index * 28, 0);
            graphics.drawString(((new StringBuffer()).append(savedValues[index]).append(" ").append(TextTable.getText(34))).toString(), 71, 50 + index * 28, 0);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(digitImages[0], 0, 0, 0);
        // The same corner image is drawn at the top left and again rotated 180 degrees at the
        // bottom of the screen.
        directGraphics.drawImage(digitImages[0], 0, screenBottom - digitImages[0].getHeight(), 0, 180);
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
        graphics.drawString("\u5173\u4e8e", 88, 20, 1 | 0x10);
        if (aboutImage == null)
        {
            aboutImage = loadImage("about");
        }

        graphics.drawImage(aboutImage, 88, (screenBottom >> 1) + 13, 1 | 2);
        graphics.drawImage(digitImages[0], 0, 0, 0);
        directGraphics.drawImage(digitImages[0], 0, screenBottom - digitImages[0].getHeight(), 0, 180);
    }

    private void drawFooter2(Graphics graphics)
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
            graphics.drawString(actionLabels[frameIndex * 10 + leftKeyIndex], 2, 208, 4 | 0x20);
        }

        if (rightKeyIndex != -1)
        {
            graphics.drawString(actionLabels[frameIndex * 10 + rightKeyIndex], 174, 208, 8 | 0x20);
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
        graphics.drawString(TextTable.getText(40), 88, 7, 1 | 0x10);
        graphics.setColor(0xffffff);
        graphics.setClip(0, 20, 176, screenBottom);
        for (int row = 0; row < visibleRows; row++)
        {
            if (scrollIndex + row < 0 || scrollIndex + row >= helpTexts.length)
            {
                continue;
            }
            // Rows 9 and 14..17 are indented to x 27 to make room for an icon. Row 9 uses
            // sprites[frameBase], and rows 14..17 use frameBase + 1 .. frameBase + 4, so row 15
            // uses frameBase + 2.
            if ((scrollIndex + row == 9) || (scrollIndex + row >= 14 && scrollIndex + row <= 17))
            {
                graphics.drawString(helpTexts[scrollIndex + row], 27, 28 + row * (smallFont.getHeight() + 2), 0);
                if (scrollIndex + row == 9)
                {
                    graphics.drawImage(sprites[frameBase], 7, 28 + row * (smallFont.getHeight() + 2) + 1, 0);
                }
                else
                {
                    graphics.drawImage(sprites[(frameBase + (scrollIndex + row) - 14) + 1], 7, 28 + row * (smallFont.getHeight() + 2) + 1, 0);
                }
            }
            else
            {
                graphics.drawString(helpTexts[scrollIndex + row], 7, 28 + row * (smallFont.getHeight() + 2), 0);
            }
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(digitImages[0], 0, 0, 0);
        directGraphics.drawImage(digitImages[0], 0, screenBottom - digitImages[0].getHeight(), 0, 180);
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
        if (introDelay == 0)
        {
            slideAdjust = 0;
            panelY = (208 - fontHeight) / 2 - height / 2;
            panelHeight = height;
            if (!inGame)
            {
                y = panelY;
            }
        }

        // The fill is drawn only once the panel has slid fully in (dialogY 0). The code treats the
        // corner pieces as 12 by 8 in game and 51 by 23 otherwise.
        if (dialogY == 0)
        {
            graphics.drawImage(inGame ? digitImages[3] : digitImages[2], x, y - slideAdjust, 0);
            directGraphics.drawImage(inGame ? digitImages[3] : digitImages[2], 176 - (inGame ? 12 : 51), (y + (introDelay == 0 ? height : panelHeight))
                                        - (inGame ? 8 : 23) + slideAdjust, 0, 180);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(x + (inGame ? 12 : 51), y - slideAdjust, 176 - (inGame ? 12 : 51), 
            		inGame ? 8 : 23);
            graphics.fillRect(0, (y + (inGame ? 8 : 23)) - slideAdjust, 176, (introDelay == 0 ? height : panelHeight)
                                 - (inGame ? 8 : 23) * 2 + (slideAdjust << 1));
            graphics.fillRect(0, (y + (introDelay == 0 ? height : panelHeight))
                                 - (inGame ? 8 : 23) + slideAdjust, 176 - (inGame ? 12 : 51), inGame ? 8 : 23);
        }

        graphics.drawImage(inGame ? digitImages[1] : digitImages[0], x, y - slideAdjust, 0);
        // The bottom corner is the top corner rotated 180 degrees, drawn at the mirrored x.
        directGraphics.drawImage(inGame ? digitImages[1] : digitImages[0], -x, (y + (introDelay == 0 ? height : panelHeight))
                                     - (inGame ? 8 : 23) + slideAdjust, 0, 180);
    }

    private void startSlide(int height)
    {
        introDelay = 0;
        // When a panel is already fully shown, the height change is resized in place rather than
        // slid in again. The difference is truncated toward zero to a multiple of 4, so 30 becomes
        // 28 and -30 becomes -28.
        if (dialogY == 0 && panelHeight != 0)
        {
            introDelay = height - panelHeight;
            introDelay -= introDelay % 4;
        }

        // Otherwise the panel starts 176 pixels to the left and takes its final position at once.
        dialogY = -176;
        if (introDelay != 0)
        {
            dialogY = 0;
        }
        else
        {
            panelY = (208 - fontHeight) / 2 - height / 2;
            panelHeight = height;
        }
        pendingClose = false;
        dialogReady = true;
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
            drawPanel(graphics, dialogY, panelY, (smallFont.getHeight() + 1 << 1) + 46);
            drawMenu(graphics, difficultyLabels, choice, 0, 2, panelY + 23);
        }
        else if (nameEntry)
        {
            drawPanel(graphics, dialogY, panelY, (smallFont.getHeight() + 1 << 1) + 46);
            drawMenu(graphics, difficultyLabels, optionChoice, 0, 2, panelY + 23);
        }
        else if (dialogShown)
        {
            drawPanel(graphics, dialogY, panelY, (smallFont.getHeight() + 1) * 6 + 46);
            // The level list is limited by the unlock counter that saveRecord raises: flags[0]
            // when flags[2] is 0, otherwise flags[3].
            drawMenu(graphics, levelLabels, menuFocus, 0, flags[2] == 0 ? flags[0] : flags[3], panelY + 23);
        }
        else if (helpOpen)
        {
            drawPanel(graphics, dialogY, panelY, (smallFont.getHeight() + 1 << 1) + 46);
            drawMenu(graphics, flags[1] == 1 ? soundOnLabels : soundOffLabels, selectedOption, 0, 2, panelY + 23 + (smallFont.getHeight() + 1) / 2);
        }
        else if (dialogOpen)
        {
            if (screenState == 3)
            {
                drawPanel(graphics, dialogY, panelY, (smallFont.getHeight() + 1) * 6 + 46);
                // In edit mode the first and last pause items are left out and the list is shifted
                // down half a row.
                drawMenu(graphics, pauseMenuItems, cursor, editMode ? 1 : 0, editMode ? pauseMenuItems.length - 1 : pauseMenuItems.length, (panelY - 10) + 23 + (editMode ? (smallFont.getHeight() + 1) / 2 : 0));
            }
            else
            {
                drawPanel(graphics, dialogY, panelY, (smallFont.getHeight() + 1) * 6 + 46);
                drawMenu(graphics, pauseMenuItems, cursor, 0, pauseMenuItems.length, (panelY - 10) + 23);
            }
        }
        else if (menuActive && screenState == 2)
        {
            drawPanel(graphics, dialogY, panelY, (smallFont.getHeight() + 1) * 6 + 46);
            drawMenu(graphics, mainMenuItems, cursor, 0, mainMenuItems.length, (panelY - 10) + 23);
        }
    }




}
