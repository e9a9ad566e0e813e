import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that also serves as a Runnable. It holds the unit slots and sprite tables
 * that drawUnits paints from.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Start indices into sprites. Each family's images sit at base + offset; for example,
     * effectSpriteBase + 1 is sprites[90]. These fields are not final, so changing one moves every
     * image drawn from it.
     */
    static int frameBase = 47;
    static int effectSpriteBase = 89;
    static int blockSpriteBase = 105;
    static int bossRow = 137;
    static int bonusSpriteBase = 166;
    static int coinSpriteBase = 178;
    public int animFrame3 = 0;
    public int currentLevel = 0;
    public boolean running = false;
    /**
     * One flag per unit slot, indexed by slot number. Its 25 entries cover the 24 scanned slots.
     */
    public boolean[] bossExploded = new boolean[25];
    public int stage;
    public boolean dialogShown = false;
    public int[] enemyTypes;
    public int index;
    public boolean busy = false;
    public Actor player = null;
    public Actor[] enemies = null;
    public Actor[] items = null;
    public int curSlot;
    public int elapsed;
    public boolean easyMode = false;
    public boolean attackDone = false;
    public int bossIndex;
    public int lastTick;
    public int optionChoice;
    public int spawnCount;
    /**
     * Five position pairs used as a ring indexed modulo 5. All start at the same point, so a type
     * 49 unit's trail images coincide while the entries still hold these initial values.
     */
    public int[][] positionHistory = {{88, -10}, {88, -10}, {88, -10}, {88, -10}, {88, -10}};
    public final short[] offsetTable = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
    /**
     * The length is read through a null GameCanvas reference. This does not throw because a static
     * member is resolved by the declared type alone. If either count became an instance field,
     * creating the canvas would throw a NullPointerException.
     */
    protected Image[] sprites = new Image[((GameCanvas) null).unitSpriteCount + ((GameCanvas) null).bossSpriteCount];
    /**
     * The highest index drawUnits reads from this array is 26.
     */
    protected Image[] extraSprites = new Image[27];
    private Image backBuffer = null;
    private Image bgImage = null;
    public int mode = 0;
    public int animFrame2 = 0;
    public int animTick = 0;
    private Random random = new Random();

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
                                // While useEffects is false the unit's normal image is drawn.
                                // Otherwise its destroyed-state parts are drawn and stepCount
                                // advances once per call.
                                if (!enemies[index].useEffects) {
                                    // The extraSprites image is drawn first so the unit sprite is
                                    // painted over it. For this type it lands at (x + 11, y + 13)
                                    // and the sprite at (x - 8, y - 8).
                                    graphics.drawImage(enemies[index].facingLeft ? extraSprites[17] : extraSprites[18], enemies[index].x - 8 + 12 + 7,
                                            enemies[index].y - 8 + 14 + 7, 0);
                                    graphics.drawImage(enemies[index].facingLeft ? sprites[effectSpriteBase + 1] : sprites[effectSpriteBase + 2], enemies[index].x - 8, enemies[index].y - 8,
                                            0);
                                    break;
                                }
                                drawSmallEnemy(graphics, 0, 0);
                                enemies[index].stepCount++;
                                break;
                            case 1:
                                if (!enemies[index].useEffects) {
                                    // frame / 4 % 2 switches between two images every four frames:
                                    // frames 0-3 use index 19, 4-7 use 20, and 8-11 use 19 again.
                                    graphics.drawImage(extraSprites[19 + enemies[index].frame / 4 % 2], enemies[index].x - 12 + 16 + 7,
                                            enemies[index].y - 12 + 16 + 7, 0);
                                    graphics.drawImage(sprites[effectSpriteBase + 3 + enemies[index].frame / 4 % 2], enemies[index].x - 12, enemies[index].y - 12, 0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                enemies[index].stepCount++;
                                break;
                            case 2:
                            case 7:
                                if (!enemies[index].useEffects) {
                                    graphics.drawImage(extraSprites[21 + enemies[index].frame / 4 % 2], enemies[index].x - 12 + 16 + 7,
                                            enemies[index].y - 12 + 16 + 7, 0);
                                    graphics.drawImage(sprites[effectSpriteBase + 5 + enemies[index].frame / 4 % 2], enemies[index].x - 12, enemies[index].y - 12, 0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                enemies[index].stepCount++;
                                break;
                            case 5:
                                if (!enemies[index].useEffects) {
                                    graphics.drawImage(sprites[effectSpriteBase + 11 + enemies[index].frame / 4 % 2], enemies[index].x - 24 - 8, enemies[index].y - 24,
                                            0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                // stepCount is 0 only on the first destroyed frame, because it is
                                // incremented right after. This set of effect spawns therefore
                                // happens once per destruction.
                                if (enemies[index].stepCount == 0) {
                                    spawnEffectAtEnemy(-11, 5, 2, 1);
                                    spawnEffectAtEnemy(11, 1, 3, 2);
                                    spawnEffectAtEnemy(0, -11, 7, 1);
                                    spawnEffectAtEnemy(-6, 4, 8, 2);
                                    spawnEffectAtEnemy(3, 4, 11, 1);
                                }
                                enemies[index].stepCount++;
                                // easyMode is cleared on every frame while this unit is in its
                                // destroyed state.
                                easyMode = false;
                                break;
                            case 10:
                                if (!enemies[index].useEffects) {
                                    graphics.drawImage(sprites[blockSpriteBase + 1], enemies[index].x - 8, enemies[index].y - 24, 0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                if (enemies[index].stepCount == 0) {
                                    spawnEffectAtEnemy(0, -8, 1, 1);
                                    spawnEffectAtEnemy(0, 8, 3, 1);
                                    spawnEffectAtEnemy(0, 1, 8, 1);
                                }
                                enemies[index].stepCount++;
                                break;
                            case 11:
                                if (!enemies[index].useEffects) {
                                    graphics.drawImage(sprites[blockSpriteBase + 2], enemies[index].x - 16, enemies[index].y - 48, 0);
                                    graphics.drawImage(sprites[blockSpriteBase + 30], enemies[index].x - 8, enemies[index].y - 8 + 17, 0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                if (enemies[index].stepCount == 0) {
                                    spawnEffectAtEnemy(0, 12, 1, 2);
                                    spawnEffectAtEnemy(0, -13, 2, 2);
                                    spawnEffectAtEnemy(1, 4, 7, 1);
                                    spawnEffectAtEnemy(-1, -2, 9, 1);
                                }
                                enemies[index].stepCount++;
                                break;
                            case 12:
                                if (!enemies[index].useEffects) {
                                    graphics.drawImage(sprites[blockSpriteBase + 3], enemies[index].x - 16, enemies[index].y - 48, 0);
                                    // Variant 0 stacks two +14 images at 29 and 16 pixels above
                                    // the base. Variant 1 keeps the upper one and puts a +13 image
                                    // in the lower place. Variant 2 shows only a +13 image in the
                                    // upper place. Any other variant shows the base image alone.
                                    if (enemies[index].variant == 0) {
                                        graphics.drawImage(sprites[blockSpriteBase + 14], enemies[index].x - 8, enemies[index].y - 8 - 29, 0);
                                        graphics.drawImage(extraSprites[10], enemies[index].x - 8 + 8 + 7, enemies[index].y - 8 - 29 + 10 + 7, 0);
                                        graphics.drawImage(sprites[blockSpriteBase + 14], enemies[index].x - 8, enemies[index].y - 8 - 16, 0);
                                        graphics.drawImage(extraSprites[10], enemies[index].x - 8 + 8 + 7, enemies[index].y - 8 - 16 + 10 + 7, 0);
                                        break;
                                    }
                                    if (enemies[index].variant == 1) {
                                        graphics.drawImage(extraSprites[10], enemies[index].x - 8 + 8 + 7, enemies[index].y - 8 - 29 + 10 + 7, 0);
                                        graphics.drawImage(sprites[blockSpriteBase + 14], enemies[index].x - 8, enemies[index].y - 8 - 29, 0);
                                        graphics.drawImage(extraSprites[9], enemies[index].x - 12 + 12 + 7, enemies[index].y - 12 - 16 + 14 + 7,
                                                0);
                                        graphics.drawImage(sprites[blockSpriteBase + 13], enemies[index].x - 12, enemies[index].y - 12 - 16, 0);
                                        break;
                                    }
                                    if (enemies[index].variant == 2) {
                                        graphics.drawImage(extraSprites[9], enemies[index].x - 12 + 12 + 7, enemies[index].y - 12 - 29 + 14 + 7,
                                                0);
                                        graphics.drawImage(sprites[blockSpriteBase + 13], enemies[index].x - 12, enemies[index].y - 12 - 29, 0);
                                    }
                                    break;
                                }
                                // Only here and for types 37 and 59 is drawEnemyParts given 10 as
                                // its last argument.
                                drawEnemyParts(graphics, 0, 10);
                                if (enemies[index].stepCount == 0) {
                                    spawnEffectAtEnemy(3, 8, 1, 1);
                                    spawnEffectAtEnemy(-3, -6, 2, 1);
                                    spawnEffectAtEnemy(0, 22, 5, 2);
                                    spawnEffectAtEnemy(0, -23, 5, 2);
                                    spawnEffectAtEnemy(2, -9, 8, 1);
                                    spawnEffectAtEnemy(-4, 0, 10, 2);
                                    spawnEffectAtEnemy(1, 3, 12, 1);
                                }
                                enemies[index].stepCount++;
                                break;
                            case 15:
                                if (!enemies[index].useEffects) {
                                    graphics.drawImage(sprites[blockSpriteBase + 15], enemies[index].x - 16, enemies[index].y - 76, 0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                if (enemies[index].stepCount == 0) {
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
                                enemies[index].stepCount++;
                                easyMode = false;
                                break;
                            case 16:
                                if (!enemies[index].useEffects) {
                                    // setFacing gets the offset from this unit to the player and
                                    // is called before spriteIndex is read for drawing. Keep that
                                    // order.
                                    setFacing(player.x - enemies[index].x, player.y - enemies[index].y);
                                    drawShadowedImage(graphics, blockSpriteBase + 17, enemies[index].spriteIndex, enemies[index].x - 12, enemies[index].y - 12);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                enemies[index].stepCount++;
                                break;
                            case 17:
                                if (!enemies[index].useEffects) {
                                    // Stage 2 uses image +30 at y - 8. The other stages below 4
                                    // use +31 at y - 10.
                                    graphics.drawImage(sprites[stage == 2 ? blockSpriteBase + 30 : blockSpriteBase + 31], enemies[index].x - 8,
                                            stage == 2 ? enemies[index].y - 8 : enemies[index].y - 10, 0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                enemies[index].stepCount++;
                                break;
                            case 18:
                                if (!enemies[index].useEffects) {
                                    graphics.drawImage(sprites[blockSpriteBase + 16], enemies[index].x - 24, enemies[index].y - 26 - 48, 0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                if (enemies[index].stepCount == 0) {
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
                                attackDone = false;
                                enemies[index].stepCount++;
                                break;
                            case 19:
                                if (!enemies[index].useEffects) {
                                    drawFrameByType(graphics, blockSpriteBase + 25, 12, enemies[index].angle, enemies[index].x, enemies[index].y);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                enemies[index].stepCount++;
                                break;
                            // Types not listed draw nothing here, but still go through the overlay
                            // step below.
                            default:
                                break;
                        }
                        // The overlay runs for eight frames. overlayFrame 0..7 selects frameBase +
                        // 13 + overlayFrame / 2, so images 60 to 63 each show for two frames; for
                        // example, overlayFrame 5 picks sprites[62]. After the eighth frame it
                        // switches off and its counters reset.
                        if (enemies[index].overlayActive) {
                            graphics.drawImage(sprites[frameBase + 13 + enemies[index].overlayFrame / 2], enemies[index].x + enemies[index].overlayOffsetX - 8,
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
                                if (!enemies[index].useEffects) {
                                    // The image pair alternates at frames 4, 8 and 12, giving A,
                                    // B, A, B for frames 0-3, 4-7, 8-11 and 12 upward.
                                    if (enemies[index].frame < 4) {
                                        graphics.drawImage(extraSprites[23], enemies[index].x - 16 + 22 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                        graphics.drawImage(sprites[effectSpriteBase + 7], enemies[index].x - 16, enemies[index].y - 12, 0);
                                        break;
                                    }
                                    if (enemies[index].frame < 8) {
                                        graphics.drawImage(extraSprites[24], enemies[index].x - 16 + 22 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                        graphics.drawImage(sprites[effectSpriteBase + 8], enemies[index].x - 16, enemies[index].y - 12, 0);
                                        break;
                                    }
                                    if (enemies[index].frame < 12) {
                                        graphics.drawImage(extraSprites[23], enemies[index].x - 16 + 22 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                        graphics.drawImage(sprites[effectSpriteBase + 7], enemies[index].x - 16, enemies[index].y - 12, 0);
                                        break;
                                    }
                                    graphics.drawImage(extraSprites[24], enemies[index].x - 16 + 22 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                    graphics.drawImage(sprites[effectSpriteBase + 8], enemies[index].x - 16, enemies[index].y - 12, 0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                enemies[index].stepCount++;
                                break;
                            case 4:
                                if (!enemies[index].useEffects) {
                                    // Frames below 7 use image +9, and later frames use +10. When
                                    // facing left, two frameBase images are added at x ± 10, y +
                                    // 5, switching between +22 and +23 every two frames.
                                    if (enemies[index].frame < 7) {
                                        graphics.drawImage(extraSprites[25], enemies[index].x - 12 + 18 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                        graphics.drawImage(sprites[effectSpriteBase + 9], enemies[index].x - 12, enemies[index].y - 8, 0);
                                    } else {
                                        graphics.drawImage(extraSprites[26], enemies[index].x - 12 + 18 + 7, enemies[index].y - 12 + 14 + 7, 0);
                                        graphics.drawImage(sprites[effectSpriteBase + 10], enemies[index].x - 12, enemies[index].y - 8, 0);
                                    }
                                    if (enemies[index].facingLeft) {
                                        if (enemies[index].frame % 4 < 2) {
                                            graphics.drawImage(sprites[frameBase + 22], enemies[index].x + 10 - 8, enemies[index].y + 5 - 8, 0);
                                            graphics.drawImage(sprites[frameBase + 22], enemies[index].x - 10 - 8, enemies[index].y + 5 - 8, 0);
                                            break;
                                        }
                                        graphics.drawImage(sprites[frameBase + 23], enemies[index].x + 10 - 8, enemies[index].y + 5 - 8, 0);
                                        graphics.drawImage(sprites[frameBase + 23], enemies[index].x - 10 - 8, enemies[index].y + 5 - 8, 0);
                                    }
                                    break;
                                }
                                // Unlike the other types, stepCount is advanced before drawing, so
                                // drawSmallEnemy sees it already one higher.
                                enemies[index].stepCount++;
                                drawSmallEnemy(graphics, 0, 0);
                                break;
                            case 6:
                                if (!enemies[index].useEffects) {
                                    // For this type, frame is advanced here in the draw pass and
                                    // kept within 0..15.
                                    enemies[index].frame = (enemies[index].frame + 1) % 16;
                                    for (int i = 0; i < 3; i++) {
                                        // Three +14 images are stacked at y - 32, y - 40 and y -
                                        // 48.
                                        graphics.drawImage(sprites[effectSpriteBase + 14], enemies[index].x - 15, enemies[index].y - 24 - 8 * (i + 1), 0);
                                    }
                                    graphics.drawImage(sprites[effectSpriteBase + 13], enemies[index].x - 48, enemies[index].y - 24, 0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                if (enemies[index].stepCount == 0) {
                                    spawnEffectAtEnemy(-11, 3, 1, 1);
                                    spawnEffectAtEnemy(11, -1, 2, 2);
                                    spawnEffectAtEnemy(0, 7, 7, 1);
                                    spawnEffectAtEnemy(-6, -4, 8, 2);
                                    spawnEffectAtEnemy(3, -4, 11, 1);
                                }
                                enemies[index].stepCount++;
                                attackDone = false;
                                break;
                            case 13:
                            case 14:
                            case 25:
                                if (!enemies[index].useEffects) {
                                    graphics.drawImage(extraSprites[0], enemies[index].x - 16 + 16 + 7, enemies[index].y - 12 + 16 + 7, 0);
                                    graphics.drawImage(sprites[blockSpriteBase + 4], enemies[index].x - 16, enemies[index].y - 12, 0);
                                    break;
                                }
                                drawEnemyParts(graphics, 0, 0);
                                enemies[index].stepCount++;
                                break;
                            default:
                                break;
                        }
                        if (enemies[index].overlayActive) {
                            // For type 46 the overlay image is shown only in variant 0.
                            // overlayFrame still advances, so the overlay ends after eight frames
                            // for every variant.
                            if (enemies[index].type != 46 || enemies[index].variant == 0) {
                                graphics.drawImage(sprites[frameBase + 13 + enemies[index].overlayFrame / 2], enemies[index].x + enemies[index].overlayOffsetX - 8,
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
                        if (!enemies[index].useEffects) {
                            setFacing(player.x - enemies[index].x, player.y - enemies[index].y);
                            graphics.drawImage(sprites[bossRow + 2], enemies[index].x - 12, enemies[index].y - 12, 0);
                            drawFrameByIndex(graphics, bossRow + 13, enemies[index].spriteIndex, enemies[index].x - 12, enemies[index].y - 12);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        enemies[index].stepCount++;
                        break;
                    case 22:
                    case 31:
                        if (!enemies[index].useEffects) {
                            setFacing(player.x - enemies[index].x, player.y - enemies[index].y);
                            graphics.drawImage(sprites[bossRow + 3], enemies[index].x - 16, enemies[index].y - 16, 0);
                            drawFrameByIndex(graphics, bossRow + 15, enemies[index].spriteIndex, enemies[index].x - 16, enemies[index].y - 16);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        enemies[index].stepCount++;
                        break;
                    case 34:
                        if (!enemies[index].useEffects) {
                            graphics.drawImage(sprites[bossRow + 7], enemies[index].x - 24, enemies[index].y - 28, 0);
                            break;
                        }
                        drawSmallEnemy(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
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
                        enemies[index].stepCount++;
                        easyMode = false;
                        break;
                    case 36:
                        if (!enemies[index].useEffects) {
                            graphics.drawImage(sprites[bonusSpriteBase + 1], enemies[index].x - 20, enemies[index].y - 16, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
                            spawnEffectAtEnemy(-10, -3, 1, 1);
                            spawnEffectAtEnemy(4, 5, 4, 2);
                            spawnEffectAtEnemy(-8, 2, 5, 2);
                        }
                        enemies[index].stepCount++;
                        break;
                    case 37:
                    case 59:
                        if (!enemies[index].useEffects) {
                            graphics.drawImage(sprites[bonusSpriteBase + 2], enemies[index].x - 20, enemies[index].y - 24, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 10);
                        if (enemies[index].stepCount == 0) {
                            spawnEffectAtEnemy(-3, 10, 1, 1);
                            spawnEffectAtEnemy(4, 3, 3, 2);
                            spawnEffectAtEnemy(-2, -2, 5, 2);
                        }
                        enemies[index].stepCount++;
                        break;
                    case 38:
                        if (!enemies[index].useEffects) {
                            // frame / 4 % 2 * 7 picks image +3 or +10 in turn every four frames.
                            graphics.drawImage(sprites[bonusSpriteBase + 3 + enemies[index].frame / 4 % 2 * 7], enemies[index].x - 16, enemies[index].y - 20, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
                            spawnEffectAtEnemy(3, 6, 1, 1);
                            spawnEffectAtEnemy(-4, 4, 2, 2);
                            spawnEffectAtEnemy(-3, -4, 4, 2);
                        }
                        enemies[index].stepCount++;
                        break;
                    case 39:
                        if (!enemies[index].useEffects) {
                            graphics.drawImage(extraSprites[15], enemies[index].x - 16 + 16 + 7, enemies[index].y - 20 + 22 + 7, 0);
                            graphics.drawImage(sprites[bonusSpriteBase + 4], enemies[index].x - 16, enemies[index].y - 20, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
                            spawnEffectAtEnemy(-3, 8, 1, 1);
                            spawnEffectAtEnemy(4, -5, 2, 2);
                            spawnEffectAtEnemy(-3, -3, 4, 2);
                            spawnEffectAtEnemy(3, 5, 6, 2);
                        }
                        enemies[index].stepCount++;
                        break;
                    case 41:
                        if (!enemies[index].useEffects) {
                            // This uses frame / 2 % 2, so the two images alternate every two
                            // frames rather than every four.
                            graphics.drawImage(sprites[bonusSpriteBase + 6 + enemies[index].frame / 2 % 2], enemies[index].x - 48, enemies[index].y - 36, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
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
                        enemies[index].stepCount++;
                        easyMode = false;
                        break;
                    default:
                        break;
                }
                if (enemies[index].overlayActive) {
                    graphics.drawImage(sprites[frameBase + 13 + enemies[index].overlayFrame / 2], enemies[index].x + enemies[index].overlayOffsetX - 8,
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
                        if (!enemies[index].useEffects) {
                            graphics.drawImage(extraSprites[11], enemies[index].x - 24 + 24 + 7, enemies[index].y - 24 + 24 + 7, 0);
                            graphics.drawImage(sprites[bossRow + 1], enemies[index].x - 24, enemies[index].y - 24, 0);
                            graphics.drawImage(sprites[bossRow + 11 + enemies[index].frame / 4 % 2], enemies[index].x - 16, enemies[index].y - 20, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
                            spawnEffectAtEnemy(1, 13, 1, 1);
                            spawnEffectAtEnemy(-23, -8, 1, 2);
                            spawnEffectAtEnemy(17, -8, 3, 2);
                            spawnEffectAtEnemy(0, -8, 3, 1);
                        }
                        enemies[index].stepCount++;
                        break;
                    case 32:
                    case 52:
                    case 53:
                        if (!enemies[index].useEffects) {
                            // frame % 2 swaps both images on every frame.
                            graphics.drawImage(extraSprites[12 + enemies[index].frame % 2], enemies[index].x - 16 + 16 + 7, enemies[index].y - 16 + 19 + 7, 0);
                            graphics.drawImage(sprites[bossRow + 4 + enemies[index].frame % 2], enemies[index].x - 16, enemies[index].y - 16, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        enemies[index].stepCount++;
                        break;
                    case 33:
                    case 54:
                        if (!enemies[index].useEffects) {
                            graphics.drawImage(extraSprites[14], enemies[index].x - 16 + 16 + 7, enemies[index].y - 20 + 23 + 7, 0);
                            drawImageAt(graphics, bossRow + 6, enemies[index].x - 16, enemies[index].y - 20, 16);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        enemies[index].stepCount++;
                        break;
                    case 35:
                        if (!enemies[index].useEffects) {
                            // Variants 0 and 1 go through drawImageAt with bossRow + 8. Variants 2
                            // and 3 map to bossRow + 9 and + 10. Variant 4 and up reuse + 10.
                            if (enemies[index].variant < 2) {
                                drawImageAt(graphics, bossRow + 8, enemies[index].x - 48, enemies[index].y - 24, 48);
                                break;
                            }
                            if (enemies[index].variant < 4) {
                                graphics.drawImage(sprites[bossRow + 7 + enemies[index].variant], enemies[index].x - 48, enemies[index].y - 24, 0);
                                break;
                            }
                            graphics.drawImage(sprites[bossRow + 10], enemies[index].x - 48, enemies[index].y - 24, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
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
                        enemies[index].stepCount++;
                        attackDone = false;
                        break;
                    case 40:
                        if (!enemies[index].useEffects) {
                            // Variants 0-2 use image +5, and variant 3 and up use +11.
                            if (enemies[index].variant < 3) {
                                graphics.drawImage(sprites[bonusSpriteBase + 5], enemies[index].x - 8, enemies[index].y - 16, 0);
                                break;
                            }
                            graphics.drawImage(sprites[bonusSpriteBase + 11], enemies[index].x - 8, enemies[index].y - 16, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
                            spawnEffectAtEnemy(2, 4, 1, 1);
                            spawnEffectAtEnemy(-1, -3, 3, 1);
                        }
                        enemies[index].stepCount++;
                        break;
                    case 42:
                        // frame is advanced here and kept within 0..15. bossExploded is indexed by
                        // slot, so it needs one entry per scanned slot.
                        enemies[index].frame = (enemies[index].frame + 1) % 16;
                        System.out.println(new StringBuffer().append("Boss Explosion: ").append(bossExploded[index]).toString());
                        if (!enemies[index].useEffects) {
                            // The second image is drawn 18 pixels right of and 2 pixels above the
                            // first.
                            if (enemies[index].frame / 4 % 2 == 0) {
                                graphics.drawImage(sprites[bonusSpriteBase + 8], enemies[index].x - 64, enemies[index].y - 40, 0);
                                break;
                            }
                            graphics.drawImage(sprites[bonusSpriteBase + 9], enemies[index].x - 64 + 18, enemies[index].y - 40 - 2, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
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
                        enemies[index].stepCount++;
                        attackDone = false;
                        break;
                    case 43:
                        if (!enemies[index].useEffects) {
                            drawImageAt(graphics, coinSpriteBase + 1, enemies[index].x - 32, enemies[index].y - 20, 32);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
                            spawnEffectAtEnemy(17, -3, 3, 2);
                            spawnEffectAtEnemy(-21, 6, 4, 2);
                        }
                        enemies[index].stepCount++;
                        break;
                    case 44:
                        if (!enemies[index].useEffects) {
                            // Only variants 0-2 draw anything. Any other variant leaves the unit
                            // undrawn while not destroyed.
                            switch (enemies[index].variant) {
                                case 0:
                                    graphics.drawImage(sprites[coinSpriteBase + 2], enemies[index].x - 24, enemies[index].y - 24, 0);
                                    break;
                                case 1:
                                    drawEnemyBody(graphics, enemies[index].subType);
                                    break;
                                case 2:
                                    drawEnemyBodyVariant(graphics, enemies[index].subType);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
                            spawnEffectAtEnemy(4, 1, 1, 1);
                            spawnEffectAtEnemy(-5, -6, 1, 2);
                            spawnEffectAtEnemy(10, -12, 3, 1);
                            spawnEffectAtEnemy(-9, 8, 4, 2);
                        }
                        enemies[index].stepCount++;
                        break;
                    case 45:
                        if (!enemies[index].useEffects) {
                            // Only even variants are drawn. An odd variant draws nothing while not
                            // destroyed.
                            if (enemies[index].variant % 2 == 0) {
                                graphics.drawImage(sprites[coinSpriteBase + 4], enemies[index].x - 8, enemies[index].y - 8, 0);
                            }
                            break;
                        }
                        drawSmallEnemy(graphics, 0, 0);
                        enemies[index].stepCount++;
                        break;
                    case 46:
                        if (!enemies[index].useEffects) {
                            graphics.drawImage(extraSprites[16], enemies[index].x - 16 + 16 + 7, enemies[index].y - 16 + 19 + 7, 0);
                            graphics.drawImage(sprites[coinSpriteBase + 5], enemies[index].x - 16, enemies[index].y - 16, 0);
                            // Variants 1 and 2 add a further image offset by 24 pixels,
                            // alternating every four frames.
                            switch (enemies[index].variant) {
                                case 1:
                                case 2:
                                    graphics.drawImage(sprites[coinSpriteBase + 13 + enemies[index].frame / 4 % 2], enemies[index].x - 24, enemies[index].y - 24, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        enemies[index].stepCount++;
                        break;
                    case 47:
                        if (!enemies[index].useEffects) {
                            // facingLeft picks drawBridgeToNext or drawEdgeRight. Both run before
                            // the unit sprite, so the sprite lies on top.
                            if (enemies[index].facingLeft) {
                                drawBridgeToNext(graphics);
                            } else {
                                drawEdgeRight(graphics);
                            }
                            graphics.drawImage(sprites[coinSpriteBase + 6], enemies[index].x - 16, enemies[index].y - 16, 0);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        enemies[index].stepCount++;
                        break;
                    case 48:
                        if (!enemies[index].useEffects) {
                            // drawEdgeLeft runs only when the unit is not facing left.
                            if (!enemies[index].facingLeft) {
                                drawEdgeLeft(graphics);
                            }
                            drawProjectile(graphics, coinSpriteBase + 6, enemies[index].x - 16, enemies[index].y - 16);
                            break;
                        }
                        drawEnemyParts(graphics, 0, 0);
                        enemies[index].stepCount++;
                        break;
                    case 49:
                        if (!enemies[index].useEffects) {
                            // slot must not be below -1. Java's % keeps the sign, so slot -3 gives
                            // (-3 + 1) % 5 = -2, which is not a valid index.
                            curSlot = enemies[index].slot;
                            // positionHistory is read as a five-entry ring. With curSlot 4 the two
                            // trailing images come from entries 0 and 1. The head image is drawn
                            // last so it lies over them.
                            drawImageAt(graphics, coinSpriteBase + 8, positionHistory[(curSlot + 1) % 5][0] - 24, positionHistory[(curSlot + 1) % 5][1] - 24, 24);
                            drawImageAt(graphics, coinSpriteBase + 8, positionHistory[(curSlot + 2) % 5][0] - 24, positionHistory[(curSlot + 2) % 5][1] - 24, 24);
                            drawImageAt(graphics, coinSpriteBase + 7, enemies[index].x - 24, enemies[index].y - 24, 24);
                            break;
                        }
                        drawSmallEnemy(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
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
                        enemies[index].stepCount++;
                        break;
                    case 50:
                        if (!enemies[index].useEffects) {
                            drawImageAt(graphics, coinSpriteBase + 9, enemies[index].x - 88, enemies[index].y - 48, 88);
                            break;
                        }
                        drawSmallEnemy(graphics, 0, 0);
                        if (enemies[index].stepCount == 0) {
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
                        enemies[index].stepCount++;
                        break;
                    case 55:
                        if (!enemies[index].useEffects) {
                            drawCharger(graphics);
                            break;
                        }
                        // Unlike the other types, no drawEnemyParts or drawSmallEnemy call is made
                        // here. Only the repeating effect bursts are produced.
                        if (enemies[index].stepCount == 0) {
                            spawnEffectAtEnemy(13, 0, 1, 2);
                            spawnEffectAtEnemy(-5, 2, 2, 1);
                            spawnEffectAtEnemy(0, -7, 4, 1);
                            spawnEffectAtEnemy(0, 7, 6, 2);
                            spawnEffectAtEnemy(5, -2, 8, 1);
                            spawnEffectAtEnemy(-13, 0, 10, 2);
                        }
                        enemies[index].stepCount++;
                        // The step count runs 0 to 11 and then jumps to -6, so it comes back to 0
                        // and the burst above repeats every 18 frames: 12 frames at 0..11 plus 6
                        // at -6..-1.
                        if (enemies[index].stepCount > 11) {
                            enemies[index].stepCount = -6;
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
                    if (enemies[index].type != 46 || enemies[index].variant == 0) {
                        graphics.drawImage(sprites[frameBase + 13 + enemies[index].overlayFrame / 2], enemies[index].x + enemies[index].overlayOffsetX - 8,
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
}
