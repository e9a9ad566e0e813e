import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
    static int frameBase = 47;
    static int TILE_SET_1 = 89;
    static int TILE_SET_2 = 105;
    static int TILE_SET_3 = 137;
    static int TILE_SET_4 = 166;
    static int TILE_SET_5 = 178;
    public int[] flags = new int[41];
    Image splashImage;
    public static int bannerIndex = 0;
    protected static final Font smallFont = Font.getFont(0, 0, 0);
    public int animFrame = 0;
    public int scrollY;
    public int hitTimer;
    public boolean playing = false;
    public int chapterId;
    public int stage;
    public int scrollOffset = 0;
    public int extraValue;
    public int counter = 0;
    public boolean invincible;
    public boolean dialogOpen = false;
    public boolean fireReady = false;
    public boolean flying = false;
    public int flyTimer;
    public int stageKind;
    public int[] values;
    /**
     * Loop counter shared by drawDigits, drawBlocks and drawRollers; a call to one changes it for
     * the others.
     */
    public int index;
    public int stackHeight;
    public boolean enabled = false;
    public boolean altEffect = false;
    public boolean hitFlash = false;
    public boolean playerLost = false;
    public Actor player = null;
    public Actor[] items = null;
    public int[] angles = new int[6];
    public boolean firstArrows = false;
    public boolean secondArrows = false;
    public int arrowTimer = 0;
    public boolean animFlag = false;
    public int tileRow;
    public int lives;
    public int scoreTens;
    public int scoreUnits;
    public int bonus;
    public boolean stateFlag = false;
    public boolean waitFlag = false;
    public boolean doneFlag = false;
    private Image[] blockImages = new Image[2];
    private Actor[] blocks;
    private Image[] bufferImages = new Image[6];
    private Graphics[] bufferGraphics = new Graphics[6];
    /**
     * With a font height of 13 this is 200.
     */
    static int screenBottom = 208 - smallFont.getHeight() - 1 + 3 + 3;
    protected Image[] sprites = new Image[baseSpriteCount + extraSpriteCount];
    private Image backImage = null;
    private Image backBuffer = null;
    private Image titleImage = null;
    private Image barOverlayImage = null;
    private Image barFrameImage = null;
    private Image barFillImage = null;
    static Image[] bannerImages = new Image[1];
    static Image[] digitImages = new Image[13];
    public boolean drawn = false;
    int menuOffsetX = -176;
    int menuOffsetY = 0;
    static int xShift = 15;
    public int loadBarOffsetY = 60;
    public int loadProgress = 0;
    public int loadTotal = 133;
    private byte rollerIndex = 0;
    byte[] mapData = null;
    public boolean scrolling = false;
    int cameraX;
    int wallY;
    private Random random = new Random();

    protected void drawMenu(Graphics g, String[] list, int index, int start, int count, int baseY)
    {
        g.setColor(0xffffff);
        int y = baseY + 3;
        int row = 0;
        // the menu is drawn only once it has finished sliding in
        if (menuOffsetX == 0 && menuOffsetY == 0)
        {
            // Rows stop at the end of the list even if count asks for more; numbers shown start at
            // 1.
            for (int item = start; item < start + count && item < list.length; item++)
            {
                if (row == index - start)
                    g.drawImage(this.sprites[frameBase + 4], 55, y, 8 | 16);
                if (!this.dialogOpen)
                {
                    g.drawString(String.valueOf(row + 1), 58, y, 16 | 4);
                    g.drawString(new StringBuffer().append(".  ").append(list[item]).toString(), 69, y, 16 | 4);
                }
                else
                {
                    g.drawString(new StringBuffer().append("").append(list[item]).toString(), 63, y, 16 | 4);
                }
                // Rows are 20 pixels apart.
                y += 2 * 10;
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
            drawDigits(g, 129 + xShift, 167, this.player.value);

        case 10:
            drawOutlinedText(g, 32 - xShift, 160, new StringBuffer().append(TextTable.getText(43)).append(" : ").toString(), 0xFF2000, 0x793311);

        case 9:
            drawDigits(g, 129 + xShift, 146, this.bonus);

        case 8:
            drawOutlinedText(g, 32 - xShift, 140, new StringBuffer().append(TextTable.getText(44)).append(" : ").toString(), 0x6FFF6C, 0x038300);

        case 7:
            drawOutlinedText(g, 75 + xShift, 120, "=", 0x6FFF6C, 0x038300);
            drawDigits(g, 129 + xShift, 125, this.scoreUnits);

        case 6:
            drawHealthBar(g);

        case 5:
            drawOutlinedText(g, 32 - xShift, 105, TextTable.getText(45), 0x6FFF6C, 0x038300);

        case 4:
            drawOutlinedText(g, 75 + xShift, 85, "=", 0x6FFF6C, 0x038300);
            drawDigits(g, 129 + xShift, 92, this.scoreTens);

        case 3:
            drawDigits(g, 115 + xShift, 74, this.lives);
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
        if (player.health < 0)
            player.health = 0;
        g.drawImage(sprites[frameBase + 5], 77 + xShift, 107, 0);
        g.setColor(0x06FF00);
        // The bar is 58 pixels: green is health * 3 and the rest is brown, so health 10 gives 30
        // and 28; only health 0 to 19 keeps the brown width above zero.
        g.fillRect((80 + xShift) + 2, 110, player.health * 3, 2);
        g.setColor(0x804834);
        g.fillRect((80 + player.health * 3) + xShift + 2, 110, 58 - player.health * 3, 2);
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

    private void drawDigits(Graphics g, int basex, int basey, int score)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int i = score;
        // Digits are drawn right to left, 8 pixels apart, up to seven of them; this loop changes
        // the shared field index.
        for (index = 0; index < 7; index++)
        {
            // A value of zero still draws one zero; otherwise drawing stops after the highest
            // digit.
            if (i == 0)
            {
                if (index == 0)
                    drawClippedImage(g, basex, basey, sprites[frameBase + 12], 72, 0, 8, 7);
                return;
            }
            if (i % 10 != 0)
                drawClippedImage(g, basex - 8 * index, basey, sprites[frameBase + 12], (i % 10 << 3) - 8, 0, 8, 7);
            else
                drawClippedImage(g, basex - 8 * index, basey, sprites[frameBase + 12], 72, 0, 8, 7);
            i /= 10;
        }

        // This part runs only when the value has seven or more digits.
        g.setClip(0, 0, 176, 208);
        g.drawImage(digitImages[0], 0, 0, 0);
        dg.drawImage(digitImages[0], 0, screenBottom - digitImages[0].getHeight(), 0, 180);
    }

    private void drawLoadingScreen(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        if (titleImage != null)
            g.drawImage(titleImage, 10, 10, 4 | 16);
        if (splashImage != null)
            g.drawImage(splashImage, 88, 87, 17);
        drawLoadingBar(g);
    }

    public void drawLoadingBar(Graphics g)
    {
        // fillTop goes from the frame height at no progress down to minus the fill height at full
        // progress; with frame 40, fill 10, progress 66 of 133 it is 40 - 50 * 66 / 133 = 16. The
        // multiply comes before the divide so the steps are not lost to rounding.
        int fillTop = barFrameImage.getHeight() - (barFrameImage.getHeight() + barFillImage.getHeight() * 1) * loadProgress / loadTotal;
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
        g.drawImage(bannerImages[bannerIndex], 0, -17, 16 | 4);
    }

    // marks the blocks inside the visible part of the level and moves them down
    private void updateBlocks()
    {
        for (int i = 0; i < 43; i++)
        {
            // The visible window in level coordinates runs from 1616 - scrollOffset - 208 to 1616
            // - scrollOffset; a block counts as inside while any of its 63 rows overlaps it, and
            // only blocks inside drift down one pixel per call.
            if (1616 - scrollOffset - 208 <= blocks[i].y + 63 && 1616 - scrollOffset > blocks[i].y)
            {
                blocks[i].active = true;
                blocks[i].y++;
            }
            else
            {
                blocks[i].active = false;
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
                            drawClippedImage(bufferGraphics[rollerIndex], tx * 16, ty * 16, sprites[TILE_SET_1], tile % 12 * 16, tile / 12 * 16, 16, 16);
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
                            drawClippedImage(bufferGraphics[rollerIndex], tx * 16, ty * 16, sprites[TILE_SET_2], tile % 8 * 16, tile / 8 * 16, 16, 16);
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
                            drawClippedImage(bufferGraphics[rollerIndex], tx * 16, ty * 16, sprites[TILE_SET_3], tile % 16 * 16, tile / 16 * 16, 16, 16);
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
                            drawClippedImage(bufferGraphics[rollerIndex], tx * 16, ty * 16, sprites[TILE_SET_4], tile % 14 * 16, tile / 14 * 16, 16, 16);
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
                            drawClippedImage(bufferGraphics[rollerIndex], tx * 16, ty * 16, sprites[TILE_SET_5], tile % 10 * 16, tile / 10 * 16, 16, 16);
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

    private void drawBlocks(Graphics g)
    {
        for (index = 0; index < 43; index++)
        {
            if (blocks[index].active)
                g.drawImage(index < 25 ? blockImages[0] : blockImages[1], blocks[index].x, blocks[index].y - (1616 - scrollOffset - 208), 0);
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

    private void drawArrows(Graphics g)
    {
        // A missing item only prints the exception and skips the rest of the arrows for this
        // frame.
        try
        {
            if (firstArrows)
            {
                // At angle 90 only the base sprite is drawn; pair 0 uses items 0, 2 and 3 and pair
                // 1 uses items 1, 4 and 5.
                if (angles[0] != 90)
                {
                    g.drawImage(sprites[9], items[3].x, items[3].y, 1 | 2);
                    g.drawImage(sprites[8], items[2].x, items[2].y, 1 | 2);
                }
                g.drawImage(sprites[7], items[0].x, items[0].y, 1 | 2);
            }
            if (secondArrows)
            {
                if (angles[1] != 90)
                {
                    g.drawImage(sprites[9], items[5].x, items[5].y, 1 | 2);
                    g.drawImage(sprites[8], items[4].x, items[4].y, 1 | 2);
                }
                g.drawImage(sprites[7], items[1].x, items[1].y, 1 | 2);
            }
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append("").append(e).toString());
        }
    }

    private void drawPlayer(Graphics g)
    {
        // blinking frame while the hit effect runs
        if (hitFlash)
        {
            // The hit frame is drawn while hitTimer is below 82, from 85 to 87, from 91 to 93 and
            // from 97 to 100, giving the blink; the flash ends once the timer reaches 100.
            if (hitTimer < 82)
            {
                g.drawImage(sprites[28], player.x - 19, player.y - 18, 0);
            }
            else if (hitTimer >= 85)
            {
                if (hitTimer < 88)
                {
                    g.drawImage(sprites[28], player.x - 19, player.y - 18, 0);
                }
                else if (hitTimer >= 91)
                {
                    if (hitTimer < 94)
                        g.drawImage(sprites[28], player.x - 19, player.y - 18, 0);
                    else if (hitTimer >= 97)
                        g.drawImage(sprites[28], player.x - 19, player.y - 18, 0);
                }
            }
            if (hitTimer >= 100)
                hitFlash = false;
            hitTimer++;
        }
        int frameOffset = 0;
        animFrame++;
        // The walk cycle is 12 frames: frames 0 to 3 show sprite 1, 4 and 5 sprite 2, 6 to 10
        // sprite 3, 11 sprite 2 again; nothing is drawn unless canMove() holds.
        if (animFrame >= 12)
            animFrame = 0;
        if (animFrame < 4 && canMove())
        {
            // Stage 6 draws no sprite under the player.
            if (stage != 6)
                g.drawImage(sprites[4], player.x - 16 + 16 + 7, player.y - 16 + 19 + 7, 0);
            g.drawImage(sprites[1 + frameOffset], player.x - 18, player.y - 16, 0);
        }
        else if (animFrame < 6 && canMove())
        {
            if (stage != 6)
                g.drawImage(sprites[5], player.x - 16 + 16 + 7, player.y - 16 + 19 + 7, 0);
            g.drawImage(sprites[2 + frameOffset], player.x - 18, player.y - 16, 0);
        }
        else if (animFrame < 11 && canMove())
        {
            if (stage != 6)
                g.drawImage(sprites[6], player.x - 16 + 16 + 7, player.y - 16 + 19 + 7, 0);
            g.drawImage(sprites[3 + frameOffset], player.x - 18, player.y - 16, 0);
        }
        else if (animFrame <= 12 && canMove())
        {
            if (stage != 6)
                g.drawImage(sprites[5], player.x - 16 + 16 + 7, player.y - 16 + 19 + 7, 0);
            g.drawImage(sprites[2 + frameOffset], player.x - 18, player.y - 16, 0);
        }
        if (animFlag)
        {
            // arrowTimer is set to -1 and then raised to 0, so the flag stays set until the count
            // passes 22.
            if (arrowTimer > 22)
            {
                animFlag = false;
                arrowTimer = -1;
            }
            arrowTimer++;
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
        if (player.dying)
        {
            player.dyingTimer++;
            // After 35 dying frames the player is removed unless invincible.
            if (player.dyingTimer >= 35 && !invincible)
            {
                player.active = false;
                playerLost = true;
            }
        }
        if (player.sparkActive)
        {
            // The spark lasts 8 frames and changes picture every 2, using frameBase + 16 to + 19
            // centred on the offset.
            g.drawImage(sprites[frameBase + 16 + player.sparkFrame / 2], player.x + player.sparkOffsetX - 8, player.y + player.sparkOffsetY - 8, 0);
            player.sparkFrame++;
            if (player.sparkFrame > 7)
            {
                player.sparkActive = false;
                player.sparkFrame = 0;
            }
        }
    }

    private void drawStageBackground(Graphics g)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The background is chosen from the flight timer, which advances once per call, so stages
        // 0 to 50 play in turn over 51 frames before flight ends.
        this.stageKind = this.flyTimer;
        if (this.stageKind == 0)
        {
            for (tileRow = 0; tileRow < 23; tileRow++)
                dg.drawImage(sprites[12], cameraX, tileRow * 9, 16 | 1, 270);

            dg.drawImage(sprites[11], cameraX, wallY, 0, 270);
            dg.drawImage(sprites[11], (cameraX - 28) - 1, wallY, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[11], (cameraX - 28) - 1, wallY - 55, 0, DirectGraphics.ROTATE_90);
            dg.drawImage(sprites[11], cameraX, wallY - 55, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90);
        }
        else if (this.stageKind == 1)
        {
            for (tileRow = 0; tileRow < 23; tileRow++)
                dg.drawImage(sprites[14], cameraX, tileRow * 9, 16 | 1, 270);

            dg.drawImage(sprites[13], cameraX, wallY, 0, 270);
            dg.drawImage(sprites[13], (cameraX - 35) - 1, wallY, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[13], (cameraX - 35) - 1, wallY - 87, 0, DirectGraphics.ROTATE_90);
            dg.drawImage(sprites[13], cameraX, wallY - 87, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90);
        }
        else if (this.stageKind == 2)
        {
            dg.drawImage(sprites[15], cameraX, wallY, 0, 270);
            dg.drawImage(sprites[15], (cameraX - 27) - 1, wallY, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[15], (cameraX - 27) - 1, wallY - 55, 0, DirectGraphics.ROTATE_90);
            dg.drawImage(sprites[15], cameraX, wallY - 55, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90);
        }
        else if (this.stageKind == 3)
        {
            for (tileRow = 0; tileRow < 23; tileRow++)
                dg.drawImage(sprites[18], cameraX, tileRow * 9, 16 | 1, 270);

            dg.drawImage(sprites[17], cameraX, wallY, 0, 270);
            dg.drawImage(sprites[17], (cameraX - 11) - 1, wallY, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270);
            dg.drawImage(sprites[17], (cameraX - 11) - 1, wallY - 82, 0, DirectGraphics.ROTATE_90);
            dg.drawImage(sprites[17], cameraX, wallY - 82, 0, DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90);
        }
        else if (this.stageKind <= 5)
        {
            for (tileRow = 0; tileRow < 11; tileRow++)
                g.drawImage(sprites[21], cameraX, tileRow * 20, 16 | 1);

        }
        else if (this.stageKind <= 7)
        {
            for (tileRow = 0; tileRow < 11; tileRow++)
                g.drawImage(sprites[20], cameraX, tileRow * 20, 16 | 1);

        }
        else if (this.stageKind >= 8 && this.stageKind <= 46)
        {
            for (tileRow = 0; tileRow < 11; tileRow++)
                g.drawImage(sprites[19], cameraX, tileRow * 20, 16 | 1);

            // Full pieces are stacked from stageKind + 36 down in steps of 4 until 1 to 4 remains;
            // with stageKind 9 they go 45, 41 down to 5, then 1 is left.
            for (stackHeight = this.stageKind + 36; stackHeight > 4; stackHeight -= 4)
                g.drawImage(sprites[19], cameraX, 208 - stackHeight * 5, 16 | 1);

            // The last piece is clipped to stackHeight * 5 rows; x is cameraX - 24 because this
            // call anchors top left while the full copies are centred, and the clip is 48 wide.
            drawClippedImage(g, cameraX - 24, 208 - stackHeight * 5, sprites[19], 0, 0, 48, stackHeight * 5);
        }
        else if (this.stageKind <= 48)
        {
            for (tileRow = 0; tileRow < 11; tileRow++)
                g.drawImage(sprites[20], cameraX, tileRow * 20, 16 | 1);

        }
        else if (this.stageKind <= 50)
        {
            for (tileRow = 0; tileRow < 11; tileRow++)
                g.drawImage(sprites[21], cameraX, tileRow * 20, 16 | 1);

        }
        this.flyTimer++;
        if (this.flyTimer > 50)
        {
            this.flying = false;
            this.fireReady = false;
            this.flyTimer = 0;
        }
    }
}
