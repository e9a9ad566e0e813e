import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas. The fields index and keyState serve as shared counters: some helpers
 * read enemies[index], bullets2[index] or decor[index] while others overwrite these fields, so
 * call order matters.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    static int frameBase = 47;
    static int blockSpriteBase = 105;
    static int bossRow = 137;
    static int coinSpriteBase = 178;
    public int sessionIndex = 0;
    public int deathTimer;
    public int crouch = 0;
    public int fallRow = 0;
    public boolean attacking2 = false;
    public int index;
    public int keyState;
    public boolean fadeOut = false;
    public Actor player = null;
    public Actor enemies[] = null;
    public Actor bullets[] = null;
    public Actor bullets2[] = null;
    public Actor items[] = null;
    public int playerX;
    public int playerY;
    public boolean flipped;
    public Actor decor[] = null;
    public int n;
    protected Image sprites[] = new Image[baseSpriteCount + addedSpriteCount];
    protected Image extraSprites[] = new Image[27];
    private Image backImage = null;
    private Image backBuffer = null;
    private int phase = 0;
    /**
     * Pixel step of the scroll in drawIntro2; it also sets where the second band there ends.
     */
    private int cellSize = 15;
    private Random random = new Random();

    private int frameForLevel(int level) {
        // Levels 1..3 give 71, 4..8 give 72, 9..13 give 73 and 14..18 give 74. Levels above 18
        // return sprite index 0, and levels below 1 get 71.
        if (level <= 3) return frameBase + 24;
        else if (level <= 8) return frameBase + 24 + 1;
        else if (level <= 13) return frameBase + 24 + 2;
        else if (level <= 18) return frameBase + 24 + 3;
        else return 0;
    }

    private void drawPickups2(Graphics g) {
        // Assumes at least 20 non-null bullets and leaves the shared index at 20.
        for (index = 0; index < 20; index++) {
            if (this.bullets[index].active)
                drawImageAt(g, 10, bullets[index].x, bullets[index].y, 0);
        }
    }

    private void drawPillarAtPlayer(Graphics g) {
        // keyState is borrowed as a counter of 9 px rows and is left changed. The loop leaves 1..3
        // rows for the last clipped draw; for example, crouch 8 draws sprite 23 in full at 5 rows
        // and then a 2-row piece.
        keyState = crouch;
        drawClippedImage(g, player.x - 16, player.y - keyState * 9 - 9, sprites[22], 0, 0, 32, keyState * 9);
        if (keyState > 3) {
            keyState -= 3;
            while (keyState > 3) {
                drawImageAt(g, 23, player.x - 16, player.y - keyState * 9 - 9, 0);
                keyState -= 3;
            }
            drawClippedImage(g, player.x - 16, player.y - keyState * 9 - 9, sprites[23], 0, 0, 32, keyState * 9);
        }
    }

    private void drawTowerColumn(Graphics g) {
        // Draws eight copies of sprite 23 spaced 27 px apart, lifted 9 px per crouch unit.
        // keyState is left at 8.
        for (keyState = 0; keyState < 8; keyState++) {
            drawImageAt(g, 23, playerX - 16, playerY - keyState * 27 - 27 - crouch * 9, 0);
        }
    }

    private void drawIntro2(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // From 60 on, fallRow is no longer incremented, so every later call just ends the sequence
        // again.
        if (fallRow >= 60) {
            attacking2 = false;
            updateShake();
            return;
        }
        // Runs once per pass, on the first tick of the second band.
        if (fallRow == 4) {
            fadeOut = true;
            deathTimer = 74;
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

    private void drawSmallEnemy(Graphics g, int dx, int dy) {
        // The ranges overlap at 1, 2 and 3, where two sprites are drawn together. Frames outside
        // 0..4 draw nothing. When flipped, the y offset follows the frame.
        if (0 <= enemies[index].frame && enemies[index].frame <= (1)) {
            drawImageAt(g, 37, enemies[index].x - 10 + dx, flipped ? enemies[index].y - 10 + dy + enemies[index].frame : enemies[index].y - 8 + dy, 0);
        }
        if (1 <= enemies[index].frame && enemies[index].frame <= (2)) {
            drawImageAt(g, 38, enemies[index].x - 10 + dx, flipped ? enemies[index].y - 10 + dy + enemies[index].frame : enemies[index].y - 8 + dy, 0);
        }
        if (2 <= enemies[index].frame && enemies[index].frame <= (3)) {
            drawImageAt(g, 39, enemies[index].x - 10 + dx, flipped ? enemies[index].y - 10 + dy + enemies[index].frame : enemies[index].y - 8 + dy, 0);
        }
        if (3 <= enemies[index].frame && enemies[index].frame <= (4)) {
            drawImageAt(g, 40, enemies[index].x - 10 + dx, flipped ? enemies[index].y - 10 + dy + enemies[index].frame : enemies[index].y - 8 + dy, 0);
        }
    }

    private void drawEnemyParts(Graphics g, int dx, int dy) {
        // The ranges overlap the same way at even frames 2..10; nothing is drawn outside 0..12.
        if (0 <= enemies[index].frame && enemies[index].frame <= (2)) {
            drawImageAt(g, 41, enemies[index].x - 16 + dx, flipped ? enemies[index].y - 16 + dy + enemies[index].frame : enemies[index].y - 16 + dy, 0);
        }
        if (2 <= enemies[index].frame && enemies[index].frame <= (4)) {
            drawImageAt(g, 42, enemies[index].x - 16 + dx, flipped ? enemies[index].y - 16 + dy + enemies[index].frame : enemies[index].y - 16 + dy, 0);
        }
        if (4 <= enemies[index].frame && enemies[index].frame <= (6)) {
            drawImageAt(g, 43, enemies[index].x - 16 + dx, flipped ? enemies[index].y - 16 + dy + enemies[index].frame : enemies[index].y - 16 + dy, 0);
        }
        if (6 <= enemies[index].frame && enemies[index].frame <= (8)) {
            drawImageAt(g, 44, enemies[index].x - 16 + dx, flipped ? enemies[index].y - 16 + dy + enemies[index].frame : enemies[index].y - 16 + dy, 0);
        }
        if (8 <= enemies[index].frame && enemies[index].frame <= (10)) {
            drawImageAt(g, 45, enemies[index].x - 16 + dx, flipped ? enemies[index].y - 16 + dy + enemies[index].frame : enemies[index].y - 16 + dy, 0);
        }
        if (10 <= enemies[index].frame && enemies[index].frame <= (12)) {
            drawImageAt(g, 46, enemies[index].x - 16 + dx, flipped ? enemies[index].y - 16 + dy + enemies[index].frame : enemies[index].y - 16 + dy, 0);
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
        i += 38 + 4;
        // fallRow is read before drawIntro2 increments it. Each frame holds for 2 ticks and a full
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
                decor[i].frame = 0 - delay;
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
                decor[i].frame = 0 - delay;
                decor[i].type = type;
                break;
            }
        }
    }

    private void updateEffects(Graphics g) {
        int fr = 30;
        // This loops on the shared index field and leaves it at 30, so any helper that reads
        // enemies[index] afterwards sees that value.
        for (index = 0; index < fr; index++) {
            if (decor[index].active) {
                // The drift also applies during the delay, so a delayed effect appears lower than
                // where it was spawned.
                if (flipped && decor[index].type < 3) decor[index].y++;

                // Negative frames are the spawn delay and are counted up without drawing.
                if (decor[index].frame < 0) decor[index].frame++;
                else {
                    if (decor[index].type == 1 || decor[index].type == 3) {
                        // The ranges share their end values, so frames 3, 6 and 9 draw two sprites
                        // on top of each other. The slot is freed once frame passes 12, after 13
                        // drawn ticks.
                        if (0 <= decor[index].frame && decor[index].frame <= 3)
                            drawImageAt(g, 37, decor[index].x - 8, decor[index].y - 8, 0);

                        if (3 <= decor[index].frame && decor[index].frame <= 6)
                            drawImageAt(g, 38, decor[index].x - 8, decor[index].y - 8, 0);

                        if (6 <= decor[index].frame && decor[index].frame <= 9)
                            drawImageAt(g, 39, decor[index].x - 8, decor[index].y - 8, 0);

                        if (9 <= decor[index].frame && decor[index].frame <= 12)
                            drawImageAt(g, 40, decor[index].x - 8, decor[index].y - 8, 0);
                    } else {
                        if (0 <= decor[index].frame && decor[index].frame <= 2)
                            drawImageAt(g, 41, decor[index].x - 16, decor[index].y - 16, 0);

                        if (2 <= decor[index].frame && decor[index].frame <= 4)
                            drawImageAt(g, 42, decor[index].x - 16, decor[index].y - 16, 0);

                        if (4 <= decor[index].frame && decor[index].frame <= 6)
                            drawImageAt(g, 43, decor[index].x - 16, decor[index].y - 16, 0);

                        if (6 <= decor[index].frame && decor[index].frame <= 8)
                            drawImageAt(g, 44, decor[index].x - 16, decor[index].y - 16, 0);

                        if (8 <= decor[index].frame && decor[index].frame <= 10)
                            drawImageAt(g, 45, decor[index].x - 16, decor[index].y - 16, 0);

                        if (10 <= decor[index].frame && decor[index].frame <= 12)
                            drawImageAt(g, 46, decor[index].x - 16, decor[index].y - 16, 0);

                    }

                    decor[index].frame++;
                    if (decor[index].frame > 12) decor[index].active = false;
                }
            }
        }
    }

    // the last argument is ignored; images are always drawn with anchor 0
    private void drawImageAt(Graphics g, int index, int x, int y, int ang) {
        g.drawImage(sprites[index], x, y, 0);
    }

    private void drawDropFrame(Graphics g, int n, int n2, int n3) {
        // Draws sprite n + n3 only for n3 0..11, shifted n2 px up and left of the current bullets2
        // entry.
        if (n3 >= 0 && n3 <= 11)
            drawImageAt(g, n + n3, bullets2[index].x - n2, bullets2[index].y - n2, 0);
    }

    private void drawShadowedImage(Graphics g, int sprite, int frame, int x, int y) {
        if (frame < 0 || frame > 7) return;

        // only sprites below blockSpriteBase + 17 get a shadow
        if (sprite < blockSpriteBase + 17) {
            // The shadow is drawn first so the sprite covers it. Frame 0..7 picks extraSprites
            // 1..8, drawn 23 px right and 26 px down.
            g.drawImage(extraSprites[1 + frame], x + 16 + 7, y + 19 + 7, 0);
        }

        drawImageAt(g, sprite + frame, x, y, 0);
    }

    private void drawFrameByIndex(Graphics g, int n, int frame, int n3, int n4) {
        // Only n equal to bossRow + 13 (150) keeps frames 2..7 at n4; every other row is raised 2
        // px for those frames. Frames outside 0..7 draw nothing.
        switch (frame) {
            case 0:
                drawImageAt(g, n, n3, n4, 0);
            return;
            case 1:
                drawImageAt(g, n + 1, n3, n4, 0);
            return;
            case 2:
                if (n == bossRow + 13) {
                    drawImageAt(g, n + 2, n3, n4, 0);
                    return;
                }
                drawImageAt(g, n + 2, n3, n4 - 2, 0);
            return;
            case 3:
                if (n == bossRow + 13) {
                    drawImageAt(g, n + 3, n3, n4, 0);
                    return;
                }
                drawImageAt(g, n + 3, n3, n4 - 2, 0);
            return;
            case 4:
                if (n == bossRow + 13) {
                    drawImageAt(g, n + 4, n3, n4, 0);
                    return;
                }
                drawImageAt(g, n + 4, n3, n4 - 2, 0);
            return;
            case 5:
                if (n == bossRow + 13) {
                    drawImageAt(g, n + 5, n3, n4, 0);
                    return;
                }
                drawImageAt(g, n + 5, n3, n4 - 2, 0);
            return;
            case 6:
                if (n == bossRow + 13) {
                    drawImageAt(g, n + 6, n3, n4, 0);
                    return;
                }
                drawImageAt(g, n + 6, n3, n4 - 2, 0);
            return;
            case 7:
                if (n == bossRow + 13) {
                    drawImageAt(g, n + 7, n3, n4, 0);
                    return;
                }
                drawImageAt(g, n + 7, n3, n4 - 2, 0);
        }
    }


    private void drawDropFrames(Graphics g, int base, int n2, int type) {
        switch (type) {
            case 0:
                drawImageAt(g, base, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 1:
                drawImageAt(g, base + 1, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 2:
                drawImageAt(g, base + 2, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 3:
                // Types 3..11 ignore base and use coinSpriteBase + 32 + (type - 3), which is
                // sprites 210..218. Types outside 0..11 draw nothing.
                drawImageAt(g, coinSpriteBase + 32, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 4:
                drawImageAt(g, coinSpriteBase + 32 + 1, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 5:
                drawImageAt(g, coinSpriteBase + 32 + 2, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 6:
                drawImageAt(g, coinSpriteBase + 32 + 3, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 7:
                drawImageAt(g, coinSpriteBase + 32 + 4, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 8:
                drawImageAt(g, coinSpriteBase + 32 + 5, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 9:
                drawImageAt(g, coinSpriteBase + 32 + 6, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 10:
                drawImageAt(g, coinSpriteBase + 32 + 7, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
            case 11:
                drawImageAt(g, coinSpriteBase + 32 + 8, bullets2[index].x - n2, bullets2[index].y - n2, 0);
                return;
        }
    }

    private void drawFrameByType(Graphics g, int base, int n2, int type, int bx, int by) {

        // Across types 0..9 the offset rises to base + 4 at type 5 and falls back: 0, 1, 2, 2, 3,
        // 4, 3, 2, 2, 1. Other types draw nothing.
        switch (type) {
            case 0:
                drawImageAt(g, base, bx - n2, by - n2, 0);
                return;
            case 1:
            case 9:
                drawImageAt(g, base + 1, bx - n2, by - n2, 0);
                return;
            case 2:
            case 3:
            case 7:
            case 8:
                drawImageAt(g, base + 2, bx - n2, by - n2, 0);
                return;
            case 4:
            case 6:
                drawImageAt(g, base + 3, bx - n2, by - n2, 0);
                return;
            case 5:
                drawImageAt(g, base + 4, bx - n2, by - n2, 0);
                return;
        }
    }

    private void drawEnemyBody(Graphics g, int ai5) {
        // The switch to coinSpriteBase + 28 comes at 8 here and at 9 in drawEnemyBodyVariant.
        if (ai5 < 8) {
            drawImageAt(g, coinSpriteBase + 3, enemies[index].x - 24, enemies[index].y - 24, 0);
        } else {
            drawImageAt(g, coinSpriteBase + 28, enemies[index].x - 24, enemies[index].y - 24, 0);
        }
    }

    private void drawEnemyBodyVariant(Graphics g, int ai5) {
        if (ai5 < 9) {
            drawImageAt(g, coinSpriteBase + 3, enemies[index].x - 24, enemies[index].y - 24, 0);
        } else {
            drawImageAt(g, coinSpriteBase + 28, enemies[index].x - 24, enemies[index].y - 24, 0);
        }
    }

    private void drawProjectile(Graphics g, int sprite, int bx, int by) {
        // Sprites 184 and 193 map to 207 and 208; anything else draws 209.
        if (sprite == coinSpriteBase + 6)
            drawImageAt(g, coinSpriteBase + 29, bx, by, 0);
        else if (sprite == coinSpriteBase + 15)
            drawImageAt(g, coinSpriteBase + 30, bx, by, 0);
        else
            drawImageAt(g, coinSpriteBase + 31, bx, by, 0);
    }

}
