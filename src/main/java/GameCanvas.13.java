import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	// Base indices of the sprite groups inside the sprite table.
	static int ALU_DEC = 47;

	static int ALU_HEC = 89;

	static int ALU_HIC = 105;

	static int ALU_MEC = 137;

	static int ALU_PIC = 166;

	static int ALU_QIC = 178;

	public boolean running = false;

	public int[] enemyValues = new int[25];

	public int[] effectTimes = new int[41];

	protected static final Font smallFont = Font.getFont(0, 0, 0);

	public int[] inventory;

	// Non-zero when an inventory slot is selected.
	public int coins2 = 0;

	public int chapterId, stage;

	public boolean inGame = false;

	public int holdTicks = 0;

	public boolean comboReady = false;

	public int loopIndex;

	public int[] enemyTypes;

	public int[] effectValues;

	public int entityIndex, slotIndex;

	// Index of the selected inventory slot.
	public int coins = 0;

	public int spawnCount;

	public boolean fadeOut = false;

	public boolean editMode = false;

	public Actor player = null;

	public Actor[] enemies = null;

	public Actor[] bullets = null;

	public Actor[] bullets2 = null;

	public Actor[] pickups = null;

	public Actor[] items = null;

	public boolean arrowActive = false;

	public int dirX, dirY, curSlot, drawRow;

	public boolean easyMode = false;

	public boolean attackDone = false;

	public int bossIndex;

	public int lastTick;

	public int comboCount;

	public boolean bossMode = false;

	public Actor[] decor = null;

	public byte[] flags = new byte[4];

	public int strWidth;

	public final short[] offsetTable = { -27, 12, 35, -35, 19, 27, -12, -4, 4, -19 };

	private Actor[] blocks;

	protected Image[] sprites = new Image[baseSpriteCount + levelSpriteCount];

	protected Image[] extraSprites = new Image[27];

	private Image backBuffer = null;

	static Image[] digitImages = new Image[13];

	protected int hitCount;

	public int animTick = 0;

	private Random random = new Random();

	// Blink counter of the boss power bar.
	int barFrame = 0;

	int barWidth;

	// Blink counter of the health bar.
	int healthFrame = 0;

	int animTimer = 0;

	public int lineScroll = 0;

	/**
	 * Draws the charger's beam for states 1..12 and applies its damage. States come in four groups
	 * of three, one per side, and spriteIdx - state is the frame 0..2 within the group. For
	 * example state 5 uses spriteIdx 6, so frame 1, offset 7 pixels up.
	 */
	private void drawCharger(Graphics gfx) {
		int spriteIdx, spriteOffsetX, spriteOffsetY;

		if (enemies[entityIndex].state > 0 && enemies[entityIndex].state <= 12) {
			if (enemies[entityIndex].state < 4) {
				spriteIdx = 3;
				spriteOffsetX = -13;
				spriteOffsetY = 0;
			} else if (enemies[entityIndex].state < 7) {
				spriteIdx = 6;
				spriteOffsetX = 0;
				spriteOffsetY = -7;
			} else if (enemies[entityIndex].state < 10) {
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
			gfx.drawImage(sprites[ALU_QIC + 22 + spriteIdx - enemies[entityIndex].state], enemies[entityIndex].x + spriteOffsetX - 24, enemies[entityIndex].y + spriteOffsetY + 2, 0);
			gfx.drawImage(sprites[ALU_QIC + 25 + spriteIdx - enemies[entityIndex].state], enemies[entityIndex].x + spriteOffsetX - 24, enemies[entityIndex].y + spriteOffsetY + 2 + 32,
					0);
			drawRow = 0;
			while (drawRow < 15) {
				gfx.drawImage(sprites[ALU_QIC + 25 + spriteIdx - enemies[entityIndex].state], enemies[entityIndex].x + spriteOffsetX - 24, enemies[entityIndex].y + spriteOffsetY + 2 + 32
						+ 8 + (drawRow << 3), 0);
				drawRow++;
			}
			// The first frame of each group (state % 3 == 1) never hurts, and the last frame
			// reaches farther, halfWidth + 20 against halfWidth + 7. Damage is applied on every
			// drawn frame, so the player loses 7 health for each frame spent inside.
			if (!fadeOut && !arrowActive && enemies[entityIndex].state % 3 != 1) {
				if (absDifference(player.x, enemies[entityIndex].x + spriteOffsetX) <= ((enemies[entityIndex].state % 3 == 0) ? player.halfWidth + 20 : player.halfWidth + 7)) {
					// Only a player lower on screen than the beam origin is hit.
					if (player.y > enemies[entityIndex].y + spriteOffsetY) {
						player.health -= 7;
						updatePlayer();
					}
				}
			}
		}
	}

	/**
	 * Draws the strip between this enemy and enemies[linkedIndex], which must lie to its right. If
	 * the linked x is within 64 pixels, no middle segments are drawn.
	 */
	private void drawBridgeToNext(Graphics gfx) {

		curSlot = enemies[entityIndex].x + 32;
		while (curSlot < enemies[enemies[entityIndex].linkedIndex].x - 32) {
			// Segment frames alternate every 4 ticks of animCounter.
			gfx.drawImage(sprites[ALU_QIC + 17 + (enemies[entityIndex].animCounter / 4) % 2], curSlot, enemies[entityIndex].y - 4, 0);
			curSlot += 8;
		}
		gfx.drawImage(sprites[ALU_QIC + 15 + (enemies[entityIndex].animCounter / 4) % 2], enemies[entityIndex].x + 16, enemies[entityIndex].y - 4, 0);
		drawProjectile(gfx, ALU_QIC + 15 + (enemies[entityIndex].animCounter / 4) % 2, enemies[enemies[entityIndex].linkedIndex].x - 32, enemies[entityIndex].y - 4);
		// Takes 3 health per frame while the player is strictly between the two anchors and within
		// halfHeight + 8 vertically.
		if (!fadeOut && !arrowActive)
			if (player.x < enemies[enemies[entityIndex].linkedIndex].x && player.x > enemies[entityIndex].x && absDifference(player.y, enemies[entityIndex].y) < player.halfHeight + 8) {
				player.health -= 3;
				updatePlayer();
			}
	}

	private void drawEdgeRight(Graphics gfx) {
		curSlot = enemies[entityIndex].x + 32;
		// Segments continue until x 178, past the 176-pixel screen width.
		while (curSlot < 178) {
			gfx.drawImage(sprites[ALU_QIC + 17 + (enemies[entityIndex].animCounter / 4) % 2], curSlot, enemies[entityIndex].y - 4, 0);
			curSlot += 8;
		}
		gfx.drawImage(sprites[ALU_QIC + 15 + (enemies[entityIndex].animCounter / 4) % 2], enemies[entityIndex].x + 16, enemies[entityIndex].y - 4, 0);
		if (!fadeOut && !arrowActive)
			if (player.x > enemies[entityIndex].x && absDifference(player.y, enemies[entityIndex].y) < player.halfHeight + 8) {
				player.health -= 3;
				updatePlayer();
			}
	}

	private void drawEdgeLeft(Graphics gfx) {
		curSlot = 0;
		while (curSlot < enemies[entityIndex].x - 32) {
			gfx.drawImage(sprites[ALU_QIC + 17 + (enemies[entityIndex].animCounter / 4) % 2], curSlot, enemies[entityIndex].y - 4, 0);
			curSlot += 8;
		}
		drawProjectile(gfx, ALU_QIC + 15 + (enemies[entityIndex].animCounter / 4) % 2, enemies[entityIndex].x - 32, enemies[entityIndex].y - 4);
		if (!fadeOut && !arrowActive)
			if (player.x < enemies[entityIndex].x && absDifference(player.y, enemies[entityIndex].y) < player.halfHeight + 8) {
				player.health -= 3;
				updatePlayer();
			}
	}

	// Sets the current enemy's direction (0..7) from the vector (x, y).
	private void setFacing(int x, int y) {
		// Zero counts as positive on both axes. dirX and dirY keep the signs for the caller, and
		// only the magnitudes are compared below.
		this.dirX = (x < 0) ? -1 : 1;
		x = (x < 0) ? (0 - x) : x;
		this.dirY = (y < 0) ? -1 : 1;
		y = (y < 0) ? (0 - y) : y;

		// Steep vectors give 0, middle ones 7 and flat ones 6; the mirrors below spread these over
		// all eight values. For example (-10, 1) gives 6, then 2 after the x mirror, and (-3, -10)
		// gives 0, stays 0, then becomes 4.
		if (2 * y >= 5 * x)
			enemies[entityIndex].direction = 0;
		else if (5 * y >= 2 * x)
			enemies[entityIndex].direction = 7;
		else
			enemies[entityIndex].direction = 6;

		if (this.dirX == -1)
			enemies[entityIndex].direction = (8 - enemies[entityIndex].direction) % 8;
		// This runs after the x mirror, so a left-and-up middle vector goes from 7 to 1 and then
		// to 3.
		if (this.dirY == -1)
			enemies[entityIndex].direction = (8 - enemies[entityIndex].direction + 4) % 8;
	}

	private void drawEffects(Graphics gfx) {

		if (stage < 4) {
			entityIndex = 0;
			while (entityIndex < 40) {
				if (bullets2[entityIndex].active)
					switch (bullets2[entityIndex].type) {
					case 0:
						gfx.drawImage(sprites[ALU_DEC + 20], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
						break;

					case 1:
						gfx.drawImage(sprites[ALU_HEC + 15], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
						break;

					case 2:
						gfx.drawImage(sprites[ALU_DEC + 21], bullets2[entityIndex].x - 4, bullets2[entityIndex].y - 4, 0);
						break;

					case 3:
						// Alternates two sprites, two frames each.
						if (bullets2[entityIndex].animCounter % 4 < 2)
							gfx.drawImage(sprites[ALU_DEC + 22], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
						else
							gfx.drawImage(sprites[ALU_DEC + 23], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
						bullets2[entityIndex].animCounter++;
						break;

					case 4:
					case 10:
						if (!bullets2[entityIndex].exploding) {
							drawDropFrame(gfx, ALU_DEC + 30, 8, bullets2[entityIndex].direction);
						} else {
							bullets2[entityIndex].explodeFrame++;
							// explodeFrame is incremented before these checks. A value on a shared
							// boundary (3, 6, 9) draws two sprites, the later one on top. At 12
							// the effect is drawn once more and then deactivated.
							if (0 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 3)
								gfx.drawImage(sprites[37], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
							if (3 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 6)
								gfx.drawImage(sprites[38], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
							if (6 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 9)
								gfx.drawImage(sprites[39], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
							if (9 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 12)
								gfx.drawImage(sprites[40], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
							if (bullets2[entityIndex].explodeFrame >= 12)
								bullets2[entityIndex].active = false;
						}
						break;

					case 5:
						if (!bullets2[entityIndex].exploding) {
							// Directions 0..8 use the shadowed sprite set. Directions 9 and 10 use
							// dedicated sprites plus an offset extra sprite.
							if (bullets2[entityIndex].direction < 9) {
								drawShadowedImage(gfx, ALU_HIC + 5, bullets2[entityIndex].direction, bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16);
							} else {
								gfx.drawImage(extraSprites[(bullets2[entityIndex].direction == 9) ? 9 : 10], bullets2[entityIndex].x - 16 + 12 + 7, bullets2[entityIndex].y - 16 + 15
										+ 7, 0);
								gfx.drawImage(sprites[(bullets2[entityIndex].direction == 9) ? ALU_HIC + 13 : ALU_HIC + 14], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
							}
						} else {
							bullets2[entityIndex].explodeFrame++;
							if (0 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 2)
								gfx.drawImage(sprites[41], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
							if (2 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 4)
								gfx.drawImage(sprites[42], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
							if (4 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 6)
								gfx.drawImage(sprites[43], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
							if (6 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 8)
								gfx.drawImage(sprites[44], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
							if (8 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 10)
								gfx.drawImage(sprites[45], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
							if (10 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 12)
								gfx.drawImage(sprites[46], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
							if (bullets2[entityIndex].explodeFrame >= 12)
								bullets2[entityIndex].active = false;
						}
						break;

					case 6:
						if (bullets2[entityIndex].state == 0 || (bullets2[entityIndex].state == 1 && bullets2[entityIndex].animCounter % 2 == 0))
							gfx.drawImage(sprites[ALU_DEC + 24], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						else if (bullets2[entityIndex].state == 2)
							gfx.drawImage(sprites[ALU_DEC + 25], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						else if (bullets2[entityIndex].state == 3 || bullets2[entityIndex].state == 6)
							gfx.drawImage(sprites[ALU_DEC + 26], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						else if (bullets2[entityIndex].state == 4)
							gfx.drawImage(sprites[ALU_DEC + 27], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						else if (bullets2[entityIndex].state == 5)
							gfx.drawImage(sprites[ALU_DEC + 28], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						else if (bullets2[entityIndex].state == 7)
							gfx.drawImage(sprites[ALU_DEC + 29], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						break;

					default:
						break;
					}
				entityIndex++;
			}
		} else {
			// From stage 4 on only these effect types are drawn
			entityIndex = 0;
			while (entityIndex < 40) {
				if (bullets2[entityIndex].active)
					switch (bullets2[entityIndex].type) {
					case 0:
						gfx.drawImage(sprites[ALU_DEC + 20], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
						break;

					case 2:
						gfx.drawImage(sprites[ALU_DEC + 21], bullets2[entityIndex].x - 4, bullets2[entityIndex].y - 4, 0);
						break;

					case 4:
					case 10:
						if (!bullets2[entityIndex].exploding) {
							drawDropFrame(gfx, ALU_DEC + 30, 8, bullets2[entityIndex].direction);
						} else {
							bullets2[entityIndex].explodeFrame++;
							if (0 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 3)
								gfx.drawImage(sprites[37], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
							if (3 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 6)
								gfx.drawImage(sprites[38], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
							if (6 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 9)
								gfx.drawImage(sprites[39], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
							if (9 <= bullets2[entityIndex].explodeFrame && bullets2[entityIndex].explodeFrame <= 12)
								gfx.drawImage(sprites[40], bullets2[entityIndex].x - 8, bullets2[entityIndex].y - 8, 0);
							if (bullets2[entityIndex].explodeFrame >= 12)
								bullets2[entityIndex].active = false;
						}
						break;

					case 6:
						if (bullets2[entityIndex].state == 0 || (bullets2[entityIndex].state == 1 && bullets2[entityIndex].animCounter % 2 == 0))
							gfx.drawImage(sprites[ALU_DEC + 24], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						else if (bullets2[entityIndex].state == 2)
							gfx.drawImage(sprites[ALU_DEC + 25], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						else if (bullets2[entityIndex].state == 3 || bullets2[entityIndex].state == 6)
							gfx.drawImage(sprites[ALU_DEC + 26], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						else if (bullets2[entityIndex].state == 4)
							gfx.drawImage(sprites[ALU_DEC + 27], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						else if (bullets2[entityIndex].state == 5)
							gfx.drawImage(sprites[ALU_DEC + 28], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						else if (bullets2[entityIndex].state == 7)
							gfx.drawImage(sprites[ALU_DEC + 29], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
						break;

					case 8:
						// Type 8 lives 16 frames, animCounter 0..15, cycling three sprites every 3
						// frames. It is deactivated on the frame after.
						if (bullets2[entityIndex].animCounter > 15)
							bullets2[entityIndex].active = false;
						else {
							gfx.drawImage(sprites[ALU_QIC + 10 + (bullets2[entityIndex].animCounter / 3) % 3], bullets2[entityIndex].x - 16, bullets2[entityIndex].y - 16, 0);
							bullets2[entityIndex].animCounter++;
						}
						break;

					case 9:
						drawDropFrames(gfx, ALU_QIC + 19, 8, bullets2[entityIndex].direction - 1);
						break;

					default:
						break;
					}
				entityIndex++;
			}
		}
	}

	private void drawPickups(Graphics gfx) {
		entityIndex = 0;
		while (entityIndex < 5) {
			if (pickups[entityIndex].active)
				gfx.drawImage(sprites[ALU_DEC + pickups[entityIndex].kind - 1], pickups[entityIndex].x - pickups[entityIndex].halfWidth + 2, pickups[entityIndex].y - pickups[entityIndex].halfWidth + 2, 0);
			entityIndex++;
		}
	}

	private void drawScore(Graphics gfx) {
		int score;
		int digitX;

		// Only seven digits fit, so the score itself is capped here.
		if (player.score > 9999999)
			player.score = 9999999;

		score = player.score;
		// entityIndex is a shared field. This digit loop, drawEffects and drawPickups all
		// overwrite it, so none of them may run inside a loop that walks enemies with it.
		entityIndex = 0;
		while (entityIndex < 7) {
			// Digits are drawn right to left from x 152. The loop stops when no digits remain, so
			// leading zeros are not drawn and a zero score shows a single 0.
			if (score == 0) {
				if (entityIndex == 0) {
					drawClippedImage(gfx, 152 - 8 * entityIndex, 3, sprites[ALU_DEC + 12], 8 * 9, 0, 8, 7);
				}
				return;
			}
			// Digits 1..9 sit at offsets 0..64, the zero digit at 72
			if (score % 10 != 0) {
				// For example digit 7 sits at (7 << 3) - 8 = 48.
				digitX = (score % 10) << 3;
				digitX -= 8;
				drawClippedImage(gfx, 152 - 8 * entityIndex, 3, sprites[ALU_DEC + 12], digitX, 0, 8, 7);
			} else
				drawClippedImage(gfx, 152 - 8 * entityIndex, 3, sprites[ALU_DEC + 12], 8 * 9, 0, 8, 7);
			score /= 10;
			entityIndex++;
		}
	}

	private void drawSelectedItem(Graphics gfx) {
		if (coins2 != 0)
			gfx.drawImage(sprites[ALU_DEC + 11], 176 - 17 * (coins + 1), 189, 0);
	}

	private void drawSlots(Graphics gfx) {
		slotIndex = 0;
		while (slotIndex < 5) {
			// A value of 0 marks an empty slot, and value v uses sprite ALU_DEC + v - 1. Slot 0 is
			// rightmost at x 159 and each further slot sits 17 pixels to the left, matching
			// drawSelectedItem.
			if (inventory[slotIndex] != 0)
				gfx.drawImage(sprites[ALU_DEC + 2 + inventory[slotIndex] - 3], 176 - 17 * (slotIndex + 1), 189, 0);
			slotIndex++;
		}
	}

	// / <summary>Draws the HUD</summary>
	// / <param name="gfx">The graphics object to draw to</param>
	private void drawHud(Graphics gfx) {
		if (!inGame)
			gfx.drawImage(digitImages[5], 2, 206, Graphics.BOTTOM | Graphics.LEFT);
		gfx.drawImage(digitImages[4], 2, 3, 0);
		// The power bar appears only in easyMode or after attackDone, and never in editMode.
		if (easyMode || attackDone)
			if (!editMode) {
				gfx.drawImage(digitImages[6], 2, 16, 0);

				drawPowerBar(gfx);
			}
	}

	// / <summary>Draws the boss power bar in the HUD.</summary>
	// / <param name="gfx">The graphics object to draw to</param>
	private void drawPowerBar(Graphics gfx) {
		switch (stage) {
		case 1:
			if (easyMode)
				barWidth = enemies[bossIndex].health;
			else
				barWidth = (enemies[bossIndex].health * 2) / 3;
			break;
		case 2:
			barWidth = (int) (enemies[bossIndex].health / 2);
			break;
		case 4:
			if (easyMode)
				barWidth = (enemies[bossIndex].health * 2) / 5;
			else
				barWidth = (enemies[bossIndex].health * 2) / 7;
			break;
		case 5:
			if (easyMode)
				barWidth = enemies[bossIndex].health / 4;
			else
				barWidth = enemies[bossIndex].health / 5;
			break;
		case 6:
			if (easyMode)
				barWidth = (enemies[bossIndex].health * 12) / 35;
			else
				barWidth = ((enemies[bossIndex].health + ((enemies[bossIndex + 1].alive) ? enemies[bossIndex + 1].health : 0) + ((enemies[bossIndex + 2].alive) ? enemies[bossIndex + 2].health
						: 0)) * 2) / 15;
			break;
		default:
			barWidth = 0;
			break;
		}

		// flags[2] scales the width by a further 2/3 after the stage scaling. For example stage 5
		// without easyMode and health 150 gives 30, then 20.
		if (flags[2] != 0) {
			barWidth *= 2;
			barWidth /= 3;
		}

		// Flash the power bar
		barFrame = (barFrame + 1) % 8;

		// Draw the box for the power bar
		if (barWidth <= 20 && barFrame >= 5) {
			gfx.drawImage(sprites[ALU_DEC + 10], 32, 16, 0);
			gfx.setColor(255, 0, 0);
		} else {
			gfx.drawImage(sprites[ALU_DEC + 9], 34, 16, 0);
			gfx.setColor(255, 0, 0);
		}
		gfx.fillRect(37, 19, barWidth, 2);
	}

	// / <summary>Draws the player's health bar.</summary>
	// / <param name="gfx">The graphics object to draw to</param>
	private void drawHealthBar2(Graphics gfx) {
		// Limit to maximum
		if (player.health > 19)
			player.health = 19;

		// Limit to 0
		if (player.health < 0)
			player.health = 0;

		// Flash the life bar
		healthFrame = (healthFrame + 1) % 8;

		// Draw the box for the life bar
		if (player.health <= 4 && healthFrame >= 5 && player.active) {
			gfx.drawImage(sprites[ALU_DEC + 6], 28, 4, 0);
			gfx.setColor(108, 215, 255);
		} else {
			gfx.drawImage(sprites[ALU_DEC + 5], 28, 4, 0);
			gfx.setColor(51, 102, 255);
		}

		// Draw life
		gfx.fillRect(33, 7, player.health * 3, 2);
	}

	// / <summary>Draws combo meter.</summary>
	// / <param name="gfx">The graphics object to draw to</param>
	private void drawMeter(Graphics gfx) {
		int i;

		if (!comboReady) {
			// There are 17 cells, 3 pixels wide, starting at x 28. The first holdTicks cells use
			// the filled column 0 and the rest use column 30 of the same sprite.
			for (i = 0; i < 17; ++i)
				if (i < holdTicks)
					drawClippedImage(gfx, 28 + i * 3, 197, sprites[ALU_DEC + 7], 0, 0, 3, 8);
				else
					drawClippedImage(gfx, 28 + i * 3, 197, sprites[ALU_DEC + 7], 30, 0, 3, 8);
		} else {
			// When ready, the whole meter alternates between the two sprites every 4 frames.
			comboCount = (comboCount + 1) % 8;
			if (comboCount < 4)
				for (i = 0; i < 17; ++i)
					drawClippedImage(gfx, 28 + i * 3, 197, sprites[ALU_DEC + 8], 0, 0, 3, 8);
			else
				for (i = 0; i < 17; ++i)
					drawClippedImage(gfx, 28 + i * 3, 197, sprites[ALU_DEC + 7], 0, 0, 3, 8);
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

	private void drawCaption(Graphics gfx) {
		String str = TextTable.getText(52);

		drawOutlinedText(gfx, str, 16579836, 254);
	}

	// / <summary>Draws the splash screen with a blinking image.</summary>
	// / <param name="gfx">The graphics object to draw to</param>
	private void drawSplash(Graphics gfx) {

		gfx.setColor(0);
		gfx.setClip(0, 0, 176, 208);
		gfx.fillRect(0, 0, 176, 208);
		gfx.drawImage(digitImages[7], 0, 20, 0);
		// animTimer values 0..4 show the first image and 5..9 the second, and the timer wraps at
		// 10.
		if (this.animTimer++ < 5)
			gfx.drawImage(digitImages[9], 88, 145, Graphics.HCENTER | Graphics.TOP);
		else
			gfx.drawImage(digitImages[10], 88, 145, Graphics.HCENTER | Graphics.TOP);

		if (this.animTimer >= 10)
			this.animTimer = 0;
		drawFooter2(gfx);
	}

	private void drawFooter(Graphics gfx) {
		String str = TextTable.getText(54);

		drawOutlinedText(gfx, str, 16579836, 254);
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
		blocks = new Actor[43];
		enemies = new Actor[25];
		bullets2 = new Actor[41];
		pickups = new Actor[6];
		decor = new Actor[31];
		inventory = new int[5];
		enemyTypes = new int[26];
		effectValues = new int[41];

		player.halfWidth = 2;
		player.halfHeight = 2;
		player.radius = 2;
		player.exploding = false;

		loopIndex = 0;
		while (loopIndex < 43) {
			blocks[loopIndex] = new Actor();
			blocks[loopIndex].active = false;
			// blockPositions holds x, y pairs, so it needs 86 entries for 43 blocks.
			blocks[loopIndex].x = blockPositions[loopIndex << 1];
			blocks[loopIndex].y = blockPositions[(loopIndex << 1) + 1];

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
			bullets2[loopIndex] = new Actor();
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
		player.type = 0;
		player.health = 19;
		player.exploding = false;
		player.score = 0;

		loopIndex = 0;
		while (loopIndex < 5) {
			inventory[loopIndex] = 0;
			loopIndex++;
		}

		chapterId = 0;
		stage = 0;
		coins = 0;
		coins2 = 0;
		bossMode = false;
	}

}
