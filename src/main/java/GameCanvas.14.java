import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// This part of GameCanvas holds key handling for the game screen, menus and dialogs, stage setup
// and the intro paint. The remaining members of the class are declared in its other parts.
public class GameCanvas extends FullCanvas implements Runnable {
    static int frameCount = 0;
    static int bonusSpriteBase = 166;
    public int animFrame3 = 0;
    public int[] frameDelays = new int[25];
    protected Command backCommand = new Command(" ", 4, 0);
    protected static final Font smallFont = Font.getFont(0, 0, 0);
    protected static byte[][] frameTable = null;
    public static final short[] moveRows = {176, 155, 157, 139, 145, 186};
    public static final short[] moveCols = {44, 41, 41, 143, 86, 218};
    static final short[] moveOffsets = {2868, 2664, 2781, 2367, 3135, 2934};
    protected byte moveFlag = 0;
    public boolean unfoldDone = false;
    public boolean unfoldRequested = false;
    public boolean releaseFlag = false;
    public int screenState = 2000;
    public int previousScreen = 0;
    public int cursorX;
    public int lastKey;
    public boolean keyPending = false;
    public int frameCount2 = 0;
    public boolean cycleEnabled = false;
    public boolean keyUpHeld = false;
    public boolean actionPressed = false;
    public boolean bossDefeated = false;
    public boolean fireHeld = false;
    public boolean key6Held = false;
    public boolean key8Held = false;
    public boolean moving = false;
    public boolean jumping = false;
    public boolean attacking2 = false;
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
    public int loopIndex;
    public int[] effectValues;
    public int levelIndex = 0;
    public int pauseTicks = 0;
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
    public int[] angles = new int[6];
    public boolean hasTimers = false;
    public boolean powerTwoOn = false;
    public boolean autoPlay = false;
    public boolean arrowActive = false;
    public int scrollX;
    public int elapsed;
    public boolean easyMode = false;
    public boolean attackDone = false;
    public int lastTick;
    public boolean loaded = false;
    public boolean menuActive = false;
    public boolean canMoveFlag = false;
    public int comboCount;
    public boolean bossMode = false;
    public Actor[] decor = null;
    public int choice;
    public boolean selectMode = false;
    public int optionChoice;
    public boolean nameEntry = false;
    public byte[] flags = new byte[4];
    public int spawnCount;
    public final short[] offsetTable = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
    private Image[] blockImages = new Image[2];
    private boolean initialized = false;
    private boolean gameOverShown = false;
    private boolean bossSpawned = false;
    private Midlet midlet = null;
    private Image backImage = null;
    private Image backBuffer = null;
    public boolean stage1Loaded;
    public boolean stage2Loaded;
    public boolean stage3Loaded;
    public boolean stage4Loaded;
    public boolean stage5Loaded;
    static boolean exitToMenu = false;
    static boolean startGame = false;
    public int progress = 0;
    public String[] hintLines;
    public String[] outroText;
    public int mode = 0;
    int textWidth = smallFont.stringWidth("\u6c49");
    private int scrollIndex;
    static final int LinesOnScreen = (((GameCanvas) null).screenBottom - 46) / (smallFont.getHeight() + 1);
    boolean escPressed = false;
    boolean menuKeyPressed = false;
    int panelHeight = 0;
    boolean helpVisible = false;
    boolean pendingClose = false;
    byte[] tempData = null;
    public boolean actionStarted = false;
    private Random random = new Random();
    int healthFrame = 0;
    static int frameDelayCounter;
    public boolean inputLocked = false;
    public boolean finishing = false;
    boolean loadingDone = false;
    boolean bossAlive = false;
    private int introOffset = 0;
    protected long startMillis;
    public int lineScroll = 0;
    public String[] levelNames;
    public int dialogIndex = 0;
    public int cursor2;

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
            loadLevelData("/Move" + this.stage + ".dat", frameTable, moveRows[this.stage - 1], moveOffsets[this.stage - 1]);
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

        this.tempData = loadMapTile();
        System.gc();
        waitMillis(10);
    }

    /**
     * Moves to the next chapter: sets the weapon angles from the player level, picks the stage,
     * loads its assets, and clears every pool and per-stage flag.
     */
    private void advanceStage() {
        this.hasTimers = false;
        this.powerTwoOn = false;
        // A level below 1 leaves hasTimers false and the angles untouched.
        if (this.player.level == 1) {
            this.hasTimers = true;
            this.angles[0] = 90;
            this.angles[2] = 70;
            this.angles[3] = 54;
            this.updateShake();
        } else if (this.player.level >= 2) {
            this.hasTimers = true;
            this.angles[0] = 90;
            this.angles[2] = 70;
            this.angles[3] = 54;
            this.powerTwoOn = true;
            // From level 2 on, each of the three angles gets an opposite twin 180 degrees round:
            // 90 gives 270, 70 gives 250 and 54 gives 234.
            this.angles[1] = (this.angles[0] + 180) % 360;
            this.angles[4] = (this.angles[2] + 180) % 360;
            this.angles[5] = (this.angles[3] + 180) % 360;
            this.updateShake();
        }

        this.initialized = false;
        this.bossSpawned = false;
        this.gameOverShown = false;
        this.tempData = null;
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

        // Stores the current screen in frameDelayCounter and paints the loading screen (137) at
        // once with serviceRepaints, so it shows before the slow loads below. When inputLocked is
        // set, as on the path from screen 81, no loading screen is shown and the lock is only
        // cleared.
        if (this.screenState > 1 && !this.inputLocked) {
            frameDelayCounter = this.screenState;
            this.screenState = 137;
            this.repaint();
            this.serviceRepaints();
            this.progress = 0;
        } else if (this.inputLocked) {
            this.inputLocked = false;
        }

        // The loaded flags are indexed by chapterId, not by stage. Entering a chapter clears the
        // other four flags, so assets of a chapter are loaded again after the player has been in
        // another one. A chapterId above 5 loads nothing here.
        if (this.chapterId == 1) {
            this.stage2Loaded = false;
            this.stage3Loaded = false;
            this.stage4Loaded = false;
            this.stage5Loaded = false;
            if (!this.stage1Loaded) {
                this.loadStage(1);
                this.stage1Loaded = true;
            }

            loadImages("/clouds.dat", this.blockImages, 0, 2);
        } else if (this.chapterId == 2) {
            this.stage1Loaded = false;
            this.stage3Loaded = false;
            this.stage4Loaded = false;
            this.stage5Loaded = false;
            if (!this.stage2Loaded) {
                this.loadStage(2);
                this.stage2Loaded = true;
            }
        } else if (this.chapterId == 3) {
            this.stage1Loaded = false;
            this.stage2Loaded = false;
            this.stage4Loaded = false;
            this.stage5Loaded = false;
            if (!this.stage3Loaded) {
                this.loadStage(3);
                this.stage3Loaded = true;
            }
        } else if (this.chapterId == 4) {
            this.stage1Loaded = false;
            this.stage2Loaded = false;
            this.stage3Loaded = false;
            this.stage5Loaded = false;
            if (!this.stage4Loaded) {
                this.loadStage(4);
                this.stage4Loaded = true;
            }
        } else if (this.chapterId == 5) {
            this.stage1Loaded = false;
            this.stage2Loaded = false;
            this.stage3Loaded = false;
            this.stage4Loaded = false;
            if (!this.stage5Loaded) {
                this.loadStage(5);
                this.stage5Loaded = true;
            }
        }

        this.loadMoveData();

        // Six frames per stage, spaced three apart: stage 4 renders 4, 7, 10, 13, 16 and 19.
        for (int i = 0; i < 6; ++i) {
            this.renderRollerFrame(this.stage + 3 * i);
        }

        this.scrollOffset = 0;
        this.player.y = 88;
        this.player.x = 172;
        this.levelIndex = 0;
        this.pauseTicks = 0;

        // The loop counter is the loopIndex field, not a local. The pool bounds 20, 24, 40, 5 and
        // 30 must not exceed the array lengths.
        for (this.loopIndex = 0; this.loopIndex < 20; ++this.loopIndex) {
            this.bullets[this.loopIndex].active = false;
        }

        for (this.loopIndex = 0; this.loopIndex < 24; ++this.loopIndex) {
            this.enemies[this.loopIndex].active = false;
        }

        for (this.loopIndex = 0; this.loopIndex < 40; ++this.loopIndex) {
            this.bullets2[this.loopIndex].active = false;
        }

        for (this.loopIndex = 0; this.loopIndex < 5; ++this.loopIndex) {
            this.pickups[this.loopIndex].active = false;
        }

        for (this.loopIndex = 0; this.loopIndex < 30; ++this.loopIndex) {
            this.decor[this.loopIndex].active = false;
        }

        this.attacking = false;
        this.jumping = false;
        this.loaded = false;
        this.attacking2 = false;
        this.actionStarted = false;
        this.easyMode = false;
        this.attackDone = false;
        this.fireReady = false;
        this.flying = false;
        this.attacking3 = false;
        this.saveRequested = false;
        this.fadeOut = false;
        this.editMode = false;
        this.autoPlay = false;
        this.arrowActive = false;
        this.comboReady = false;
        this.comboCount = 0;
        this.releaseFlag = false;
        this.holdTicks = 0;
        this.inGame = false;
        this.paused = false;
        this.victory = false;
        this.turnCount = 0;
        this.counter = 0;
        this.dialogOpen = false;
        this.lastTick = 0;
        this.scrollX = 0;
        this.elapsed = 0;
        this.lastKey = -100;
        this.score = 0;
        this.cursorX = 0;
        this.player.finishing = false;
        // Only taken when the loading screen was shown above. It paints 100 percent, holds it for
        // 500 ms, then goes straight into the game, or to the text screen 31 for stage 1.
        if (this.screenState == 137) {
            this.progress = 100;
            this.repaint();
            this.serviceRepaints();
            this.waitMillis(0x1f4);
            if (this.stage != 1) {
                this.screenState = 3;
                this.listPosition = 0;
                this.inGame = true;
                this.resetDialog();
            } else {
                this.screenState = 31;
                // Wraps the text to ten times textWidth, the width of one sample character in
                // smallFont.
                this.outroText = this.wrapText("\u7ecf\u8fc7\u591a\u5e74\u7684\u6218\u4e89\uff0c\u5229\u4f0d\u5fb7\u661f\u7cfb\u7684\u4eba\u4eec\u5df2\u7ecf\u9971\u53d7\u5176\u82e6\u3002\u4e3a\u4e86\u6362\u53d6\u548c\u5e73\uff0c\u4e9a\u66fc\u5fb7\u548c\u79d1\u7f57\u62c9\u4e24\u4e2a\u661f\u7403\u5f00\u59cb\u5f7b\u5e95\u9500\u6bc1\u5927\u89c4\u6a21\u6740\u4f24\u6027\u6b66\u5668\u3002\u4f46\u6b8b\u5b58\u7684\u90aa\u6076\u52bf\u529b\u96f7\u5fb7\u535a\u58eb\u7684\u4f59\u515a\uff0c\u4e3a\u4e86\u7edf\u6cbb\u5229\u4f0d\u5fb7\u661f\u7cfb\uff0c\u5229\u7528\u79c1\u81ea\u7559\u4e0b\u7684\u5404\u79cd\u6b66\u5668\u4ee5\u53ca\u5077\u5077\u7814\u7a76\u51fa\u6765\u7684\u5404\u79cd\u602a\u517d\u5bf9\u4e24\u4e2a\u661f\u7403\u7684\u4eba\u4eec\u53d1\u8d77\u4e86\u653b\u51fb\uff0c\u5e76\u6253\u7b97\u83b7\u53d6\u7a7a\u95f4\u8f6c\u6362\u5668\u7684\u79d8\u5bc6\uff0c\u6765\u8fdb\u884c\u66f4\u5927\u7684\u6269\u5f20\u8ba1\u5212\u3002", this.textWidth * 10);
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
        if (!this.escPressed && !this.menuKeyPressed && !this.helpVisible && !this.pendingClose) {
            switch(this.screenState) {
                case 1:
                    this.repaint();
                    break;
                case 2:
                    // Only one overlay handler runs. selectMode wins over nameEntry, then
                    // dialogShown, then the edit handler as the fallback.
                    if (this.nameEntry || this.helpOpen || this.selectMode || this.dialogShown) {
                        if (this.selectMode) {
                            this.handleSelectKey(keyCode);
                        } else if (this.nameEntry) {
                            this.handleNameKey(keyCode);
                        } else if (this.dialogShown) {
                            this.handleListKey(keyCode);
                        } else {
                            this.handleEditKey(keyCode);
                        }
                    } else if ((keyCode == -7 || keyCode == -5 || keyCode == 53) && !this.menuActive) {
                        this.escPressed = true;
                        this.finishing = true;
                    } else if (this.menuActive) {
                        this.handleMenuKey(keyCode);
                    } else if (keyCode == -6) {
                        this.menuKeyPressed = true;
                    }
                    break;
                case 3:
                    if (!this.dialogOpen) {
                        this.lastKey = keyCode;
                        switch(keyCode) {
                            case -7:
                                if (this.inGame) {
                                    this.pendingClose = true;
                                    this.selectMode = false;
                                    this.dialogShown = false;
                                    System.out.println("unfold 2");
                                }
                                break;
                            case -6:
                                if (this.inGame) {
                                    // Each press of the left soft key pages the text on by two
                                    // lines. Past the last line it moves to the next dialog entry,
                                    // and after entry cursor2 - 1 it closes.
                                    this.lineScroll += 2;
                                    if (this.lineScroll >= this.levelNames.length) {
                                        ++this.dialogIndex;
                                        if (this.dialogIndex < this.cursor2) {
                                            this.updateWrappedLines();
                                            this.lineScroll = 0;
                                        } else {
                                            this.screenState = 3;
                                            this.pendingClose = true;
                                            this.selectMode = false;
                                            this.dialogShown = false;
                                            System.out.println("unfold 3");
                                        }
                                    }
                                } else {
                                    this.selectMode = false;
                                    this.dialogShown = false;
                                    this.dialogOpen = true;
                                    // The panel height is 46 pixels plus six text lines of font
                                    // height + 1. A font 12 pixels high gives 46 + 13 * 6 = 124.
                                    this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
                                    // The starting cursor matches the range its handler uses: 1 to
                                    // 6 for handleOptionKey, 0 to 6 for handleDialogKey.
                                    if (this.editMode) {
                                        this.cursor = 1;
                                    } else {
                                        this.cursor = 0;
                                    }
                                }
                                break;
                            case -5:
                            case 53:
                                // Fire is ignored while the player level is 0.
                                if (this.player.level != 0) {
                                    this.fireHeld = true;
                                }
                                break;
                            case -4:
                            case 54:
                                this.key6Held = true;
                                break;
                            case -3:
                            case 52:
                                this.bossDefeated = true;
                                break;
                            case -2:
                            case 56:
                                this.key8Held = true;
                                break;
                            case -1:
                            case 50:
                                this.keyUpHeld = true;
                                break;
                            case 49:
                                this.cycleEnabled = true;
                                break;
                            case 51:
                                this.actionPressed = true;
                        }
                    } else if (this.nameEntry || this.helpOpen || this.selectMode || this.dialogShown) {
                        if (this.selectMode) {
                            this.handleSelectKey(keyCode);
                        } else if (this.nameEntry) {
                            this.handleNameKey(keyCode);
                        } else if (this.dialogShown) {
                            this.handleListKey(keyCode);
                        } else {
                            this.handleEditKey(keyCode);
                        }
                    } else if (this.editMode) {
                        this.handleOptionKey(keyCode);
                    } else {
                        this.handleDialogKey(keyCode);
                    }
                    break;
                case 4:
                    if (!this.dialogOpen) {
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
                    if (keyCode == -7 || keyCode == -5) {
                        this.screenState = this.previousScreen;
                    }
                    break;
                case 31:
                    if (keyCode == -6) {
                        this.mode = 0;
                        this.screenState = 3;
                        this.listPosition = 0;
                        this.inGame = true;
                        this.resetDialog();
                    }
                    break;
                case 81:
                    if (keyCode == -6) {
                        this.mode = 0;
                        this.hintLines = null;
                        System.gc();
                        // inputLocked must be set before advanceStage, so that the loading screen
                        // is skipped there and the lock cleared. The state switch to 2 comes after
                        // the stage is built.
                        this.lastKey = 100;
                        this.inputLocked = true;
                        this.menuActive = false;
                        this.canMoveFlag = false;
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
     * Picks the pair handed to setFrameRange from the screen and its open overlays. The tests run
     * in priority order, with helpOpen checked before the other overlays.
     */
    private void handleTick() {
        switch(this.screenState) {
            case 1:
                this.setFrameRange(-1, -1);
                break;
            case 2:
                if (this.menuActive) {
                    if (this.helpOpen) {
                        this.setFrameRange(0, 1);
                    } else {
                        this.setFrameRange(2, 1);
                    }
                } else {
                    this.setFrameRange(3, 4);
                }
                break;
            case 3:
                if (this.dialogOpen) {
                    if (this.helpOpen) {
                        this.setFrameRange(0, 1);
                    } else if (this.selectMode || this.nameEntry || this.dialogShown) {
                        this.setFrameRange(2, 1);
                    } else {
                        this.setFrameRange(2, this.editMode ? -1 : 1);
                    }
                } else if (this.inGame) {
                    this.setFrameRange(10, 8);
                } else if (this.editMode) {
                    this.setFrameRange(3, -1);
                } else {
                    this.setFrameRange(-1, -1);
                }
                break;
            case 4:
                // The pair changes once spawnCount passes 10.
                if (this.spawnCount > 10) {
                    if (this.bossMode || this.inputLocked) {
                        this.setFrameRange(6, -1);
                    } else {
                        this.setFrameRange(7, -1);
                    }
                } else {
                    this.setFrameRange(8, -1);
                }
                break;
            default:
                break;
            case 6:
            case 7:
            case 8:
            case 71:
                this.setFrameRange(-1, 1);
                break;
            case 2000:
                this.markStartTime();
        }

    }

    /**
     * Two-way choice: up and down toggle between 0 and 1, and digits 1 and 2 pick directly.
     * Confirming stores the choice in flags[2] and saves record 0.
     */
    private void handleSelectKey(int keyCode) {
        if (keyCode != -1 && keyCode != -2) {
            if ((keyCode >= 49 && keyCode <= 50) || keyCode == -6 || keyCode == -5) {
                if (keyCode >= 49 && keyCode <= 50) {
                    this.choice = keyCode - 49;
                }

                this.flags[2] = (byte)this.choice;
                this.saveRecord(0);
                if (this.screenState == 2) {
                    exitToMenu = true;
                    this.loadingDone = true;
                    this.finishing = false;
                } else {
                    this.loadingDone = true;
                    this.pendingClose = true;
                    System.out.println("unfold 4");
                    this.unfoldRequested = true;
                }
            } else if (keyCode == -7) {
                this.selectMode = false;
                if (this.finishing) {
                    this.finishing = false;
                    this.menuActive = false;
                    this.canMoveFlag = false;
                }

                // Below state 3, the menu panel is reopened only if canMoveFlag is still set.
                // Otherwise the panel height is zeroed.
                if (this.screenState < 3) {
                    if (this.canMoveFlag) {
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
     * Keeps scrollIndex between 0 and helpTexts.length - LinesOnScreen. When the text fits on one
     * screen that bound is zero or less, and down does nothing.
     */
    private void handleHelpKey(int keyCode) {
        if ((keyCode == -1 || keyCode == 50) && this.scrollIndex > 0) {
            --this.scrollIndex;
            this.repaint();
        } else if ((keyCode == -2 || keyCode == 56) && this.scrollIndex < helpTexts.length - LinesOnScreen) {
            ++this.scrollIndex;
            this.repaint();
        } else if (keyCode == -7 || keyCode == -5) {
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
        if (keyCode == -1) {
            --this.cursor;
            System.out.println("up nMenuIndex: " + this.cursor);
            if (this.cursor < 0) {
                this.cursor = 6;
            }
        } else if (keyCode == -2) {
            ++this.cursor;
            System.out.println("down nMenuIndex: " + this.cursor);
            if (this.cursor > 6) {
                this.cursor = 0;
            }
        } else if ((keyCode >= 49 && keyCode <= 55) || keyCode == -6 || keyCode == -5) {
            if (keyCode >= 49 && keyCode <= 55) {
                this.cursor = keyCode - 49 + 1;
            }

            if (keyCode == -6 || keyCode == -5) {
                ++this.cursor;
            }

            this.activateMenuItem();
            --this.cursor;
        } else if (keyCode == -7 && this.screenState == 2) {
            this.menuActive = false;
            this.canMoveFlag = false;
            this.panelHeight = 0;
        }

    }

    /**
     * The cursor wraps over 0 to 6, and digits 1 to 7 map to 0 to 6 without a shift. So item 0
     * closes the dialog and item 7 is never reached from here.
     */
    private void handleDialogKey(int keyCode) {
        if (keyCode == -1) {
            --this.cursor;
            if (this.cursor == -1) {
                this.cursor = 6;
            }
        } else if (keyCode == -2) {
            ++this.cursor;
            if (this.cursor == 7) {
                this.cursor = 0;
            }
        } else if ((keyCode < 49 || keyCode > 55) && keyCode != -6 && keyCode != -5) {
            if (keyCode == -7 || keyCode == -8) {
                this.pendingClose = true;
                System.out.println("unfold 5");
                // The sound depends on the first stage flag that is set, in the order initialized,
                // gameOverShown, bossSpawned.
                switch(this.screenState) {
                    case 3:
                        if (this.initialized) {
                            this.playSound(2);
                        } else if (this.gameOverShown) {
                            this.playSound(4);
                        } else if (this.bossSpawned) {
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
            if (keyCode >= 49 && keyCode <= 55) {
                this.cursor = keyCode - 49;
            }

            this.activateMenuItem();
        }

    }

    /**
     * The cursor wraps over 1 to 6, and digits 1 to 6 map to the same numbers, so items 0 and 7
     * cannot be chosen here.
     */
    private void handleOptionKey(int keyCode) {
        if (keyCode == -1) {
            --this.cursor;
            if (this.cursor == 0) {
                this.cursor = 6;
            }
        } else if (keyCode == -2) {
            ++this.cursor;
            if (this.cursor == 7) {
                this.cursor = 1;
            }
        } else if ((keyCode < 49 || keyCode > 54) && keyCode != -6 && keyCode != -5) {
            if (keyCode == -7 && this.screenState == 2) {
                this.menuActive = false;
                this.canMoveFlag = false;
            }
        } else {
            if (keyCode >= 49 && keyCode <= 54) {
                this.cursor = keyCode - 48;
            }

            this.activateMenuItem();
        }

    }

    /**
     * Items by index: 0 closes, 1 opens the two-way choice, 2 the name choice, 3 the help screen,
     * 4 screen 8, 5 the help panel, 6 leaves to the menu or opens screen 7, and 7 quits.
     */
    private void activateMenuItem() {
        if (this.cursor == 0) {
            this.pendingClose = true;
            System.out.println("unfold 6");
            if (this.screenState == 3) {
                if (this.initialized) {
                    this.playSound(2);
                } else if (this.gameOverShown) {
                    this.playSound(4);
                } else if (this.bossSpawned) {
                    this.playSound(3);
                } else if (!this.inGame) {
                    this.playSound(1);
                }
            }
        } else if (this.cursor == 1) {
            this.openSubMenu();
        } else if (this.cursor == 2) {
            this.optionChoice = 0;
            this.nameEntry = true;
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
            this.helpOpen = true;
            this.startSlide((smallFont.getHeight() + 1 << 1) + 46);
        } else if (this.cursor == 6) {
            if (this.dialogOpen) {
                this.dialogOpen = false;
                this.menuActive = false;
                this.canMoveFlag = false;
                this.screenState = 2;
            } else {
                this.previousScreen = this.screenState;
                this.screenState = 7;
            }
        } else if (this.cursor == 7) {
            // destroyApp is called first because notifyDestroyed does not call it.
            this.midlet.destroyApp(false);
            ((MIDlet)this.midlet).notifyDestroyed();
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
    private void handleNameKey(int keyCode) {
        if (keyCode != -1 && keyCode != -2) {
            if ((keyCode >= 49 && keyCode <= 50) || keyCode == -6 || keyCode == -5) {
                if (keyCode >= 49 && keyCode <= 50) {
                    this.optionChoice = keyCode - 49;
                }

                this.flags[2] = (byte)this.optionChoice;
                this.saveRecord(0);
                this.nameEntry = false;
                this.dialogShown = true;
                this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
                this.menuFocus = 0;
            } else if (keyCode == -7) {
                this.nameEntry = false;
                this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
            }

        } else {
            if (this.optionChoice == 0) {
                this.optionChoice = 1;
            } else {
                this.optionChoice = 0;
            }

        }
    }

    private void handleListKey(int keyCode) {
        byte flag;
        // The list length comes from flags[0] or flags[3], depending on the choice stored in
        // flags[2].
        if (this.flags[2] == 0) {
            flag = this.flags[0];
        } else {
            flag = this.flags[3];
        }

        if (keyCode == -1) {
            --this.menuFocus;
            if (this.menuFocus == -1) {
                // Focus wraps over 0 to flag - 1. For a list of 3, up from 0 gives 2.
                this.menuFocus = flag - 1;
            }
        } else if (keyCode == -2) {
            ++this.menuFocus;
            if (this.menuFocus == flag + 1 - 1) {
                this.menuFocus = 0;
            }
        } else if ((keyCode >= 49 && keyCode <= 49 + flag - 1) || keyCode == -6 || keyCode == -5) {
            // Digits 1 to flag set focus to 1 to flag, and select adds one. Either way focus is at
            // least 1, so the start branch below runs.
            if (keyCode >= 49 && keyCode <= 49 + flag - 1) {
                this.menuFocus = keyCode - 49 + 1;
            } else {
                ++this.menuFocus;
            }

            if (this.menuFocus > 0) {
                if (this.screenState == 2) {
                    startGame = true;
                    this.bossAlive = true;
                } else {
                    this.bossAlive = true;
                    this.unfoldDone = true;
                    this.pendingClose = true;
                    System.out.println("unfold 7");
                }

                return;
            }
        } else if (keyCode == -7) {
            this.dialogShown = false;
            if (this.dialogOpen) {
                this.startSlide(46 + (smallFont.getHeight() + 1) * 6);
            }
        }

    }

    private void handleEditKey(int keyCode) {
        if (keyCode != -6 && keyCode != -5) {
            if (keyCode == -7) {
                this.helpOpen = false;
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
            case -5:
            case 53:
                this.fireHeld = false;
                this.moving = false;
                this.releaseFlag = true;
                this.holdTicks = 0;
                this.fireReady = false;
                break;
            case -4:
            case 54:
                this.key6Held = false;
                break;
            case -3:
            case 52:
                this.bossDefeated = false;
                break;
            case -2:
            case 56:
                this.key8Held = false;
                break;
            case -1:
            case 50:
                this.keyUpHeld = false;
                break;
            case 49:
                this.cycleEnabled = false;
                break;
            case 51:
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
            g.drawImage(this.backImage, (176 - this.backImage.getWidth()) / 2, (208 - this.backImage.getHeight()) / 2 - 20, 20);
        }

        // The lower image sits just below the centre line, at a height taken from backImage. So
        // backImage must be loaded even before it is drawn.
        g.drawImage(this.backBuffer, (176 - this.backBuffer.getWidth()) / 2, (208 + this.backImage.getHeight()) / 2, 20);
        g.setColor(16777215);
        // A white box covers the lower image right of introOffset and shrinks as the offset grows,
        // revealing the image left to right. At 120 nothing is covered.
        if (this.introOffset <= 120) {
            g.fillRect((176 - this.backBuffer.getWidth()) / 2 + this.introOffset, (208 + this.backImage.getHeight()) / 2, 120 - this.introOffset, this.backBuffer.getHeight());
        }

    }

    protected long elapsedMillis() {
        return System.currentTimeMillis() - this.startMillis;
    }
}
