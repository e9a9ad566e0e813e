import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. Updates the player, the queued commands, enemies,
 * player and enemy bullets, and dropped pickups.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	static int layoutTop = 89;
	static int layoutMiddle = 137;
	static int layoutRight = 178;
	public static final int SPEED_STEP = 2;
	public boolean running = false;
	public int[] flags2 = new int[41];
	// Current screen/menu state
	public int screenState = 2000;
	// Frame counter, also used to pick pickup directions
	public int animFrame = 0;
	// Queued commands; 3, 4 and 5 are handled by useQueuedCommand
	public int[] inventory;
	// Ticks since the last bullet volley
	public int idleTicks = 0;
	// When set, the queue cursor steps to the next command
	public boolean cycleEnabled = false;
	// True while the move-up key is held
	public boolean keyUpHeld = false;
	// Set to use the selected queued command
	public boolean actionPressed = false;
	// True while the move-left key is held
	public boolean bossDefeated = false;
	// True while the fire key is held down
	public boolean fireHeld = false;
	// True while the move-right key is held
	public boolean key6Held = false;
	// True while the move-down key is held
	public boolean key8Held = false;
	// Number of queued commands
	public int coins2 = 0;
	public boolean moving = false;
	public int deathTimer;
	public int crouch = 0;
	public boolean jumping = false;
	public int fallRow = 0;
	public boolean attacking2 = false;
	public boolean attacking = false;
	public int stage;
	public int tickCount = 0;
	public int holdTicks = 0;
	public boolean fireReady = false;
	public boolean comboReady = false;
	public boolean flying = false;
	public int flyTimer;
	public int loopIndex;
	// Bullet slot indices used while spawning a volley
	public int[] enemyTypes;
	public int actorIndex;
	public int levelIndex = 0;
	/**
	 * Every loop that calls isImmune or killEnemy must use this field as its index, because both
	 * methods take no argument and read enemies[enemyIdx].
	 */
	public int bulletIdx;
	public int enemyIdx;
	public int effectIdx;
	public int removeIdx;
	public int queueIndex = 0;
	public int pauseTicks = 0;
	public int cursorTimer;
	public int cmdTimer;
	public boolean fadeOut = false;
	public Actor player = null;
	/**
	 * The loops below fix the slot counts: enemies 24, bullets 20, bullets2 40 and pickups 5.
	 * items needs at least 2 entries.
	 */
	public Actor[] enemies = null;
	public Actor[] bullets = null;
	public Actor[] bullets2 = null;
	public Actor[] pickups = null;
	public Actor[] items = null;
	/**
	 * Each entry is in degrees, 0 to 359, for one orbiting item. angles[0] and angles[1] at 90
	 * also gate the charged shot.
	 */
	public int[] angles = new int[6];
	public boolean hasTimers = false;
	public boolean powerTwoOn = false;
	public boolean autoPlay = false;
	public int elapsed;
	public boolean easyMode = false;
	public boolean attackDone = false;
	public int bossIndex;
	public int tempValue;
	public int playerX;
	public int playerY;
	public boolean falling = false;
	public int damage;
	public int slot;
	/**
	 * A nonzero flags[2] scales kill rewards by 5/2.
	 */
	public byte[] flags = new byte[4];
	public int modeValue;
	private boolean initialized = false;
	private boolean bossSpawned = false;
	private Image offscreenImage = null;
	static Image sharedImage;
	int spreadIdx;
	public int charIndex = 0;
	public static final int PALE_GREEN = 12639680;
	public int subFrame = 0;
	public boolean actionStarted = false;
	public int actionTimer = 0;
	int cameraX;
	/**
	 * Paired with 351 in checkFallHits, where 351 / 15 is 23.
	 */
	private int cellSize = 15;
	private Random random = new Random();

	private void updateInput() {
		// Handle movement and firing input while the player is active and alive
		if ((player.active != false) && (player.dead != true)) {
			moving = false;       // Reset movement flag; will be set true if any direction is pressed

			// Menu/selection control for weapon queue cycling.
			// Only cycle when cycleEnabled is true, there is at least one queued item,
			// the cursor delay timer has elapsed, and the next slot contains an item.
			if ((cycleEnabled != false) &&
					(coins2 != 0) &&
					(cursorTimer > 4) &&
					(inventory[((queueIndex + 1) % coins2)] != 0)) {
				// Move cursor to next slot with wrap-around
				queueIndex = ((queueIndex + 1) % coins2);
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
			if (key8Held != false) {
				// Move down if not already too close to bottom bound
				moving = true;
				if (player.y < 180) {
					player.y += 6;
				}
			}
			if (key6Held != false) {
				// Move right if not already too close to right wall
				moving = true;
				if (player.x < 160) {
					player.x += 6;
				}
			}
			if (bossDefeated != false) {
				// Move left if not already too close to left wall
				moving = true;
				if (player.x > 16) {
					player.x -= 6;
				}
			}

			// Held-fire logic for primary shots, including charged/super shots
			if ((fireHeld != false) && (player.level != 0)) {
				// Special states override or delay firing/charging
				if ((flying != false) ||
						(jumping != false) ||
						(falling != false) ||
						(attacking2 != false)) {
					// Reset charge while certain states prevent firing/charging
					holdTicks = 0;
				}
				else {
					// First detection of hold: arm the fire action and start timing
					if (fireReady != true) {
						// fireReady stays set while fire is held, and the blocking states above
						// clear only holdTicks. Counting the arming tick as the first, holdTicks
						// reaches 17 on the 18th held tick, so the charge check first runs on the
						// 19th. That check sets comboReady in two cases: with hasTimers, angles[0]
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
						if (((hasTimers != false) && (angles[0] == 90) && (powerTwoOn != true)) ||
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
			// the full 25 pixels and 707 gives 17. Every quadrant reads cosTable at angle % 90 and
			// at 90 minus that, so the table needs indices 0 to 90. Angles below 180 subtract from
			// y, and angles outside 0-359 leave the item where it was.
			items[index].x = (player.x + ((25 * cosTable[(90 - angles[index])]) / 1000));
			items[index].y = (player.y - ((25 * cosTable[angles[index]]) / 1000));
		}
		else {
			// For the second quadrant (90-179 degrees)
			if ((angles[index] >= 90) && (angles[index] < 180)) {
				items[index].x = (player.x - ((25 * cosTable[(angles[index] % 90)]) / 1000));
				items[index].y = (player.y - ((25 * cosTable[(90 - (angles[index] % 90))]) / 1000));
			}
			else {
				// For the third quadrant (180-269 degrees)
				if ((angles[index] >= 180) && (angles[index] < 270)) {
					items[index].x = (player.x - ((25 * cosTable[(90 - (angles[index] % 90))]) / 1000));
					items[index].y = (player.y + ((25 * cosTable[(angles[index] % 90)]) / 1000));
				}
				else {
					// For the fourth quadrant (270-359 degrees)
					if ((angles[index] >= 270) && (angles[index] < 360)) {
						items[index].x = (player.x + ((25 * cosTable[(angles[index] % 90)]) / 1000));
						items[index].y = (player.y + ((25 * cosTable[(90 - (angles[index] % 90))]) / 1000));
					}
				}
			}
		}
		return;
	}

	// Executes the currently selected queued weapon/command when the player presses the corresponding action
	private void useQueuedCommand() {
		// Only use a command if one exists and action cooldown has elapsed
		if ((coins2 != 0) && (cmdTimer > 4)) {
			// Jump command: starts a jump if the player is not otherwise occupied
			if (inventory[queueIndex] == 3) {
				// A blocked command 3, 4 or 5 returns before the removal below. The command stays
				// queued, cmdTimer is not reset, and a later press can still use it. Any other
				// value skips all three branches and is simply removed.
				if ((flying == true) || (jumping == true) || (falling == true) || (attacking2 == true)) {
					return;
				}
				crouch = 0;
				jumping = true;
				actionStarted = true;
				actionTimer = 0;
			}
			else {
				// Fall-attack command: launches a downward attack if possible
				if (inventory[queueIndex] == 4) {
					if ((flying == true) || (jumping == true) || (falling == true) || (attacking2 == true)) {
						return;
					}
					fallRow = 0;
					attacking2 = true;
					actionStarted = true;
					actionTimer = 0;
				}
				else {
					// Command 5: start it unless it is already running
					if (inventory[queueIndex] == 5) {
						if (fadeOut != false) {
							return;
						}
						fadeOut = true;
						deathTimer = 0;
					}
				}
			}

			// Remove the consumed command from the inventory and compact the list
			if (coins2 != (queueIndex + 1)) {
				// This shifts the list left over the used slot. The loop ends with removeIdx at
				// coins2 - 1, the old last slot, which is then cleared. Example: [3, 4, 5] with
				// queueIndex 0 becomes [4, 5, 0] with coins2 2, and the cursor now sits on the 4.
				for (removeIdx = queueIndex; removeIdx < (coins2 - 1); removeIdx += 1) {
					inventory[removeIdx] = inventory[(removeIdx + 1)];
				}
				// Clear last slot after shifting
				inventory[removeIdx] = 0;
				coins2 -= 1;
			}
			else {
				// Simple case: last slot used - just clear and decrement
				inventory[queueIndex] = 0;
				coins2 -= 1;
			}

			// If cursor points past the end after removal, step back one
			if ((queueIndex == coins2) &&
					(queueIndex != 0)) {
				// Only using the last command can leave queueIndex equal to coins2. Stepping back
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
		// Do not shoot while jumping, holding fire, flying early, attacking, dead, or too soon after the last volley
		if ((jumping != false) ||
				(fireHeld != false) ||
				((flying != false) && (flyTimer < 12)) ||
				(attacking2 != false) ||
				(player.dead != false) ||
				(idleTicks <= 2)) {
			return;
		}
		else {
			// Start scanning from the first bullet slot
			enemyTypes[0] = 0;
			// The outer scan looks for the first free slot among the 20 player bullets, and
			// nothing fires if all are busy. idleTicks is reset to 0 with each volley and must
			// exceed 2 before the next one.
			while (enemyTypes[0] < 20) {
				// Look for an inactive player bullet slot
				if (bullets[enemyTypes[0]].active != true) {
					// No firing in screen state 2
					if (screenState == 2) {
						return;
					}
					else {
						// First bullet (slot 0)
						slot = 0;
						idleTicks = 0;
						initPlayerBullet(4, 15, 3);

						// Slot 1 only if level >= 3
						slot = 1;
						// Level 0 fires only slot 0 and returns. Slot 1 is fired only from level 3
						// up, using the index right after slot 0.
						if (player.level < 3) {
							if (player.level == 0) {
								return;
							}
						}
						else {
							// Assign the next index and fire the second shot
							enemyTypes[1] = (enemyTypes[0] + 1);
							initPlayerBullet(4, 15, 3);
						}

						// Further bullets based on weapon strength (slot 2+)
						slot = 2;
						enemyTypes[ slot ] = (enemyTypes[1] + 1);
						// Extra shots come from the orbiting items. The cap stops after slot 2 at
						// level 1, giving one extra shot. It stops after slot 3 at level 2 and up,
						// giving two extra shots. At the cap, enemyTypes[slot + 1] has already
						// been written, so enemyTypes needs at least 5 entries.
						while (enemyTypes[ slot ] < 20) {
							// Find next inactive slot continuing from previous
							if (bullets[enemyTypes[ slot ]].active != true) {
								// Initialize this additional bullet
								initPlayerBullet(4, 15, 3);

								// Track the next index for the next shot
								enemyTypes[(slot + 1)] = (enemyTypes[ slot ] + 1);

								// Move to next bullet index
								slot += 1;
								// Cap number of simultaneous bullets depending on level
								if (((player.level != 1) || (slot != 3)) &&
										((player.level <= 1) || (slot != 4))) {
									// Not at cap: continue searching for empty slots
								}
								else {
									// Cap reached: stop spawning more bullets
									return;
								}
							}
							// Try the next slot
							enemyTypes[ slot ] += 1;
						}
					}
				}
				// Try next starting slot
				enemyTypes[0] += 1;
			}
		}
	}

	// Configures a single player bullet instance given its slot and role along with power parameters
	private void initPlayerBullet(int width, int height, int power) {
		// Copy current weapon level encoded in player state
		bullets[enemyTypes[ slot ]].level = player.level;
		// Store which bullet slot this is
		bullets[enemyTypes[ slot ]].index = slot;
		// Hitbox half-width and half-height for collision
		bullets[enemyTypes[ slot ]].halfWidth = width;
		bullets[enemyTypes[ slot ]].halfHeight = height;
		// Damage value this bullet inflicts on enemies
		bullets[enemyTypes[ slot ]].hitDamage = power;
		// For the center slots (main shots)
		if (slot < 2) {
			if (slot == 0) {
				// First central bullet - slightly left of player's center at level < 3
				if (player.level < 3) {
					// Below level 3 there is one centre shot at x - 5. From level 3 up, the centre
					// pair sits at x - 10 and x + 1, 11 apart. Centre shots rise 14 per tick.
					bullets[enemyTypes[ slot ]].setPosition((player.x - 5), (player.y - 30));
					bullets[enemyTypes[ slot ]].vx = 0;
					bullets[enemyTypes[ slot ]].vy = -14;
				}
				else {
					// At higher levels the first bullet starts further left
					bullets[enemyTypes[ slot ]].setPosition((player.x - 9 - 1), (player.y - 30));
					bullets[enemyTypes[ slot ]].vx = 0;
					bullets[enemyTypes[ slot ]].vy = -14;
				}
			}
			else {
				// Second central bullet - slightly right of player's center
				bullets[enemyTypes[ slot ]].setPosition((player.x + 1), (player.y - 30));
				bullets[enemyTypes[ slot ]].vx = 0;
				bullets[enemyTypes[ slot ]].vy = -14;
			}
		}
		else {
			// Additional shots from the orbiting items: use their position as origin
			bullets[enemyTypes[ slot ]].setPosition((items[(slot - 2)].x - 5), (items[(slot - 2)].y - 20));
			// Slot 2 fires from items[0] and slot 3 from items[1]. These shots rise 21 per tick,
			// faster than the centre ones.
			bullets[enemyTypes[ slot ]].vx = 0;
			bullets[enemyTypes[ slot ]].vy = -21;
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
					bullets[loopIndex].x += bullets[loopIndex].vx;
					bullets[loopIndex].y += bullets[loopIndex].vy;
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
				enemies[actorIndex].frame =((enemies[actorIndex].frame + 1) % 16);
				// actorIndex is a field, so it still names this enemy while stepActor runs. The
				// frame cycles through 0 to 15.
				stepActor();
			}
		}
		return;
	}

	// Damages enemies and removes enemy bullets inside the vertical band around cameraX
	private void applyHazardDamage() {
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
				if (((enemies[enemyIdx].x + enemies[enemyIdx].halfWidth) > (cameraX - 24 + 1)) &&
						((enemies[enemyIdx].x - enemies[enemyIdx].halfWidth) < (cameraX + 24 - 1))) {
					// The band is the open range cameraX - 23 to cameraX + 23, widened by the
					// enemy's half width. With cameraX 100 and halfWidth 10, an enemy at x 68 to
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
			if ((bullets2[enemyIdx].active != false) && (player.active != false) && (bullets2[enemyIdx].level != 6) && ((bullets2[enemyIdx].x + bullets2[enemyIdx].halfWidth) > (cameraX - 24)) && (bullets2[enemyIdx].x < (cameraX + 24))) {
				// Level 4 bullets are marked dead, others are removed
				if (bullets2[enemyIdx].level != 4) {
					bullets2[enemyIdx].active = false;
				}
				else {
					bullets2[enemyIdx].dead = true;
				}
			}
		}
		return;
	}

	// Damages enemies and removes enemy bullets that overlap the area above the player
	private void checkHeadHits() {
		// First: enemies in the area
		for (enemyIdx = 0; enemyIdx < 24; enemyIdx += 1) {
			// The area's centre is 8 + 4·crouch above player.y, with half height 4·crouch and half
			// width 14. With crouch 0 it is the single row at player.y - 8. With crouch 3 it spans
			// player.y - 32 to player.y - 8. Both cases are widened by the target's half sizes.
			if ((enemies[enemyIdx].active != false) && (enemies[enemyIdx].dead != true)) {
				if (player.active != true) {
					continue;
				}
				if (isImmune() != false) {
					continue;
				}
				// Check horizontal overlap first, then vertical overlap between the area and the enemy
				if ((absDifference(player.x, enemies[enemyIdx].x)) <= (14 + enemies[enemyIdx].halfWidth) && (absDifference(((player.y - 8) - (crouch << 2)), enemies[enemyIdx].y)) <= ((crouch << 2) + enemies[enemyIdx].halfHeight)) {
					damage = 2;
					enemies[enemyIdx].hp -= damage;
					killEnemy();
				}
			}
		}

		// Then: enemy bullets in the area
		for (enemyIdx = 0; enemyIdx < 40; enemyIdx += 1) {
			if ((bullets2[enemyIdx].active != false) && (player.active != false) && (absDifference(player.x, bullets2[enemyIdx].x)) <= (14 + bullets2[enemyIdx].halfWidth) && (absDifference(((player.y - 8) - (crouch << 2)), bullets2[enemyIdx].y)) <= ((crouch << 2) + bullets2[enemyIdx].halfHeight)) {
				if (bullets2[enemyIdx].level != 4) {
					bullets2[enemyIdx].active = false;
				}
				else {
					bullets2[enemyIdx].dead = true;
				}
			}
		}
		return;
	}

	// Damages enemies and removes enemy bullets in the column above (playerX, playerY)
	private void checkSideHits() {
		// First: enemies in the column
		for (enemyIdx = 0; enemyIdx < 24; enemyIdx += 1) {
			// This uses the playerX and playerY fields, not player.x and player.y. The column has
			// no upper end: any target with y below playerY + halfHeight - 8·crouch is hit. For
			// example, playerY 150, crouch 2 and halfHeight 10 give y < 144.
			if ((enemies[enemyIdx].active != false) && (enemies[enemyIdx].dead != true)) {
				if (player.active != true) {
					continue;
				}
				if (isImmune() != false) {
					continue;
				}
				// Check if enemy is within horizontal range and above the column's lower end
				if ((absDifference(playerX, enemies[enemyIdx].x)) <= (14 + enemies[enemyIdx].halfWidth) &&
						(enemies[enemyIdx].y < (playerY + enemies[enemyIdx].halfHeight - (8 * crouch)))) {
					damage = 2;
					enemies[enemyIdx].hp -= damage;
					killEnemy();
				}
			}
		}

		// Then: enemy bullets in the column
		for (enemyIdx = 0; enemyIdx < 40; enemyIdx += 1) {
			if ((bullets2[enemyIdx].active != false) && (player.active != false) && (absDifference(playerX, bullets2[enemyIdx].x)) <= (14 + bullets2[enemyIdx].halfWidth) && (bullets2[enemyIdx].y < (playerY + bullets2[enemyIdx].halfHeight - (8 * crouch)))) {
				if (bullets2[enemyIdx].level != 4) {
					bullets2[enemyIdx].active = false;
				}
				else {
					bullets2[enemyIdx].dead = true;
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
			if ((bullets2[enemyIdx].active != false) && (player.active != false) && (fallRow > (351 / cellSize)) && (bullets2[enemyIdx].y > ((208 - ((fallRow - (351 / cellSize)) * cellSize)) + 8))) {
				if (bullets2[enemyIdx].level != 4) {
					bullets2[enemyIdx].active = false;
				}
				else {
					bullets2[enemyIdx].dead = true;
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
					(enemies[enemyIdx].counter > 12)) {
				enemies[enemyIdx].reset();
			}
		}
		return;
	}

	// Removes player bullets that hit enemies, applying damage, knockback, and state changes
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
							damage = bullets[bulletIdx].hitDamage;
							enemies[enemyIdx].hp -= damage;
							killEnemy();
							// If the enemy is not dead, apply knockback state and direction offsets
							if (enemies[enemyIdx].dead != true) {
								enemies[enemyIdx].knocked = true;
								enemies[enemyIdx].state = 1;
								enemies[enemyIdx].stateTime = 0;
								// Compute simple horizontal and vertical knockback offsets
								enemies[enemyIdx].knockX = (bullets[bulletIdx].x - enemies[enemyIdx].x);
								// Integer halving truncates toward zero, so a bullet 7 above the
								// enemy gives knockY -3. Knockback applies only when the enemy
								// survived killEnemy.
								enemies[enemyIdx].knockY = ((bullets[bulletIdx].y - enemies[enemyIdx].y) / 2);
								if ((enemies[enemyIdx].mode == 15) || (enemies[enemyIdx].mode == 18)) {
									// Modes 15 and 18 take the full vertical offset
									enemies[enemyIdx].knockY = (bullets[bulletIdx].y - enemies[enemyIdx].y);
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

	// Determines whether the currently targeted enemy is temporarily immune based on its mode and counters
	private boolean isImmune() {
		// Modes that are always immune are checked first
		if (((enemies[enemyIdx].mode != 16) && (enemies[enemyIdx].mode != 17)) && (enemies[enemyIdx].mode != 19)) {
			// Certain modes become immune based on their counters
			if (((enemies[enemyIdx].mode != 35) || (enemies[enemyIdx].count <= 4)) && ((enemies[enemyIdx].mode != 40) || (enemies[enemyIdx].count <= 2))) {
				// Taken together, modes 16, 17, 19, 57 and 58 are always immune. Mode 35 is immune
				// while count > 4, mode 40 while count > 2, and mode 50 while count < 2. Every
				// other mode returns false.
				if (((enemies[enemyIdx].mode != 50) || (enemies[enemyIdx].count >= 2)) && (enemies[enemyIdx].mode != 57) && (enemies[enemyIdx].mode != 58)) {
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
		// subtracted, because mode 46 adds it back. localIndex is a local, so the clearing loops
		// leave enemyIdx on the enemy being handled.
		int localIndex;

		// Later stages (stage > 3)
		if (stage > 3) {
			// Mode 46 with a positive counter ignores this damage
			if ((enemies[enemyIdx].mode == 46) && (enemies[enemyIdx].count > 0)) {
				// This refund comes before the player and hp checks. A mode 46 enemy with count
				// above 0 ends every hit with unchanged hp: hp 10 and damage 3 gives 7, then 10
				// again.
				enemies[enemyIdx].hp += damage;
			}
			else {
				// If player already dead, nothing more to do
				if (player.dead != true) {
					// If enemy health is zero or below, handle death flow
					if (enemies[enemyIdx].hp <= 0) {
						// elapsed counts every enemy marked dead here, including those swept up by
						// a boss death. Enemies that are already dead are not counted again.
						elapsed += 1;
						// If the player is active, give value reward (with or without multiplier)
						if (player.active != false) {
							if (flags[2] == 0) {
								player.value += enemies[enemyIdx].value;
							}
							else {
								// With flags[2] nonzero, the value is scaled by 5/2 in integer
								// math, so 10 gives 25 and 3 gives 7.
								player.value += ((enemies[enemyIdx].value * 5) / 2);
							}
						}
						// Mark enemy as dead for cleanup by updateDeadEnemies
						enemies[enemyIdx].dead = true;
						// Special handling for boss death depending on the boss mode
						if (((enemies[enemyIdx].boss != false) &&
								(enemies[enemyIdx].mode != 55)) &&
								(enemies[enemyIdx].mode != 57) && (enemies[enemyIdx].mode != 58)) {
							// Boss death clears all remaining enemies and enemy bullets to finish encounter
							for (localIndex = 0; localIndex < 24; localIndex += 1) {
								// The boss was just marked dead, so this sweep skips it and counts
								// only the others.
								if ((enemies[localIndex].active != false) &&
										(enemies[localIndex].dead != true)) {
									elapsed += 1;
									enemies[localIndex].dead = true;
								}
							}
							for (localIndex = 0; localIndex < 40; localIndex += 1) {
								if (bullets2[localIndex].active != false) {
									bullets2[localIndex].active = false;
								}
							}

							// Certain bosses set the next level index and a pause
							if (((enemies[enemyIdx].mode != 35) && (enemies[enemyIdx].mode != 42)) && (enemies[enemyIdx].mode != 50)) {
								// Modes 35, 42 and 50 go to the auto-play branch. Modes 34, 41 and
								// 49 set a level index and pause, and any other boss mode only
								// clears the field.
								if (enemies[enemyIdx].mode == 34) {
									playSound(1);
									easyMode = false;
									levelIndex = 73;
									pauseTicks = 1000;
								}
								else {
									if (enemies[enemyIdx].mode == 41) {
										playSound(1);
										easyMode = false;
										levelIndex = 68;
										pauseTicks = 1200;
									}
									else {
										if (enemies[enemyIdx].mode == 49) {
											playSound(1);
											easyMode = false;
											levelIndex = 102;
											pauseTicks = 1200;
										}
									}
								}
							}
							else {
								// These bosses trigger auto-play or special transitions
								playSound(3);
								initialized = false;
								bossSpawned = true;
								attackDone = false;
								autoPlay = true;
							}
						}
						else {
							// Mode 55 increases the counter of the enemy at bossIndex
							if (enemies[enemyIdx].mode == 55) {
								// bossIndex must name a valid enemy slot, 0 to 23, whenever a mode
								// 55 enemy can die.
								enemies[bossIndex].count += 1;
							}
						}
						// Spawn loot/drops if this enemy had a drop configured
						if (enemies[enemyIdx].drop > 0) {
							spawnEffects();
						}
						// Modes 47 and 48: clear the linked enemy's flag when this one dies with its flag set
						if (((enemies[enemyIdx].mode == 47) ||
								(enemies[enemyIdx].mode == 48)) &&
								(enemies[enemyIdx].done != false)) {
							// Here link must be a valid enemies slot, 0 to 23. For mode 1 in the
							// early-stage branch, the same field indexes bullets2, 0 to 39.
							enemies[enemies[enemyIdx].link].done = false;
						}
					}
				}
			}
			return;
		}

		// Early-stage enemy/boss logic (stage <= 3) with its own modes and drops
		if (player.dead != true) {
			// If enemy is still alive (hp > 0), nothing happens yet
			if (enemies[enemyIdx].hp <= 0) {
				elapsed += 1;
				// Look up enemy class (results unused here)
				if (getUnitClass(enemies[enemyIdx].mode) != 2) {
					getUnitClass(enemies[enemyIdx].mode);
				}
				// Award score/value to the player if their state allows rewards
				if (player.active != false) {
					if (flags[2] == 0) {
						player.value += enemies[enemyIdx].value;
					}
					else {
						player.value += ((enemies[enemyIdx].value * 5) / 2);
					}
				}
				// Retire this enemy
				enemies[enemyIdx].dead = true;
				// Boss death in the early layer clears all enemies and enemy bullets
				if ((enemies[enemyIdx].boss != false) && (enemies[enemyIdx].mode != 28)) {
					// Clear all other enemies
					for (localIndex = 0; localIndex < 24; localIndex += 1) {
						if ((enemies[localIndex].active != false) &&
								(enemies[localIndex].dead != true)) {
							elapsed += 1;
							enemies[localIndex].dead = true;
						}
					}
					// Clear all enemy bullets
					for (localIndex = 0; localIndex < 40; localIndex += 1) {
						if (bullets2[localIndex].active != false) {
							bullets2[localIndex].active = false;
						}
					}

					// Specific stage boss deaths set the next level index and a pause
					if (enemies[enemyIdx].mode == 5) {
						easyMode = false;
						attacking = false;
						levelIndex = 80;
						pauseTicks = 875;
						playSound(1);
					}
					else {
						if (enemies[enemyIdx].mode == 15) {
							easyMode = false;
							levelIndex = 79;
							pauseTicks = 1001;
						}
						else {
							if ((enemies[enemyIdx].mode == 6) ||
									(enemies[enemyIdx].mode == 18) ||
									(enemies[enemyIdx].mode == 27)) {
								playSound(3);
								attackDone = false;
								autoPlay = true;
							}
							else {
								if (enemies[enemyIdx].mode == 26) {
									easyMode = false;
									levelIndex = 78;
									pauseTicks = 1100;
									playSound(1);
								}
							}
						}
					}
				}
				// Spawn any configured drops/effects for this enemy
				if (enemies[enemyIdx].drop > 0) {
					spawnEffects();
				}
				// Mode 1 enemies also remove their linked bullet when it links back to them
				if ((enemies[enemyIdx].mode == 1) && (bullets2[enemies[enemyIdx].link].link == enemyIdx)) {
					// This runs only when the bullet's own link points back to this enemy, so a
					// bullet whose link names a different enemy is left alone.
					bullets2[enemies[enemyIdx].link].active = false;
				}
			}
		}
		return;
	}

	// Spawns pickups when enemies die, based on their configured drop type
	private void spawnEffects() {
		// Single drop when drop type is small
		if (enemies[enemyIdx].drop < 6) {
			// Find a free effect slot (0-4)
			for (effectIdx = 0; effectIdx < 5; effectIdx += 1) {
				// The first free slot of the five is taken. If all are busy, the drop is lost.
				if (pickups[effectIdx].active != true) {
					pickups[effectIdx].setPosition(enemies[enemyIdx].x, enemies[enemyIdx].y);
					// For drop type 1, randomize between subtypes 1-5
					if (enemies[enemyIdx].drop != 1) {
						pickups[effectIdx].drop = enemies[enemyIdx].drop;
					}
					else {
						pickups[effectIdx].drop = randomInRange(1, 5);
					}
					// Direction depends on the current animation frame
					pickups[effectIdx].vx = ((animFrame % 2) == 0 ? 3 : -3);
					pickups[effectIdx].vy = ((animFrame % 3) != 0 ? 2 : -2);
					if (pickups[effectIdx].y < 5) {
						pickups[effectIdx].vy = 2;
					}
					// Drop types 1-2 are smaller pickups with a different hitbox
					if (pickups[effectIdx].drop <= 2) {
						pickups[effectIdx].halfWidth = 12;
					}
					else {
						pickups[effectIdx].halfWidth = 14;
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
				for (effectIdx = 0; effectIdx < 5; effectIdx += 1) {
					if (pickups[effectIdx].active != true) {
						pickups[effectIdx].setPosition(enemies[enemyIdx].x, enemies[enemyIdx].y);
						// First effect goes right, second goes left
						pickups[effectIdx].vx = (spreadIdx == 0 ? 3 : -3);
						pickups[effectIdx].vy = 2;
						if (spreadIdx == 0) {
							switch (enemies[enemyIdx].drop) {
								case 6: {
									pickups[effectIdx].drop = 2;
									break;
								}
								case 7: {
									pickups[effectIdx].drop = 1;
									break;
								}
								case 8: {
									pickups[effectIdx].drop = 1;
									break;
								}
								case 9: {
									pickups[effectIdx].drop = 1;
									break;
								}
								case 10: {
									pickups[effectIdx].drop = 2;
									break;
								}
								case 11: {
									pickups[effectIdx].drop = 5;
									break;
								}
							}
						}
						else {
							switch (enemies[enemyIdx].drop) {
								case 6: {
									pickups[effectIdx].drop = 1;
									break;
								}
								case 7: {
									pickups[effectIdx].drop = randomInRange(3, 5);
									break;
								}
								case 8: {
									pickups[effectIdx].drop = 4;
									break;
								}
								case 9: {
									pickups[effectIdx].drop = 5;
									break;
								}
								case 10: {
									pickups[effectIdx].drop = 4;
									break;
								}
								case 11: {
									pickups[effectIdx].drop = randomInRange(3, 5);
									break;
								}
							}
						}
						// Assign hitbox sizes based on drop type (1-2 small, others larger)
						if (pickups[effectIdx].drop <= 2) {
							pickups[effectIdx].halfWidth = 12;
						}
						else {
							pickups[effectIdx].halfWidth = 14;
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
				effectIdx = 0;
				while (effectIdx < 5) {
					// Find next free effect slot
					if (pickups[effectIdx].active != true) {
						pickups[effectIdx].setPosition(enemies[enemyIdx].x, enemies[enemyIdx].y);
						// First goes left and down, second right and up, third right and down
						pickups[effectIdx].vx = (spreadIdx == 0 ? -3 : 3);
						pickups[effectIdx].vy = (spreadIdx == 1 ? -2 : 2);
						if (spreadIdx == 0) {
							switch (enemies[enemyIdx].drop) {
								case 12: {
									pickups[effectIdx].drop = 1;
									break;
								}
								case 13: {
									pickups[effectIdx].drop = 1;
									break;
								}
								case 14: {
									pickups[effectIdx].drop = 4;
									break;
								}
							}
						}
						else {
							if (spreadIdx == 1) {
								switch (enemies[enemyIdx].drop) {
									case 12: {
										pickups[effectIdx].drop = 5;
										break;
									}
									case 13: {
										pickups[effectIdx].drop = 2;
										break;
									}
									case 14: {
										pickups[effectIdx].drop = 1;
										break;
									}
								}
							}
							else {
								switch (enemies[enemyIdx].drop) {
									case 12: {
										pickups[effectIdx].drop = 1;
										break;
									}
									case 13: {
										pickups[effectIdx].drop = randomInRange(2, 5);
										break;
									}
									case 14: {
										pickups[effectIdx].drop = 5;
										break;
									}
								}
							}
						}
						// Adjust hitbox sizes based on drop type
						if (pickups[effectIdx].drop <= 2) {
							pickups[effectIdx].halfWidth = 12;
						}
						else {
							pickups[effectIdx].halfWidth = 14;
						}
						spreadIdx += 1;
						if (spreadIdx != 3) {
							effectIdx += 1;
						}
						else {
							return;
						}
					}
					else {
						effectIdx += 1;
					}
				}
			}
		}
		return;
	}

	// Bounces, moves, and expires dropped pickups
	private void updateEffects() {
		// Iterate over all effect slots
		for (effectIdx = 0; effectIdx < 5; effectIdx += 1) {
			if (pickups[effectIdx].active != false) {
				// Handle bounces off the screen edges
				bounceEffect();
				// If effect has bounced enough times, despawn it
				if (pickups[effectIdx].counter >= 7) {
					pickups[effectIdx].active = false;
					// Returning here leaves the later slots unmoved for this tick.
					return;
				}
				else {
					// Otherwise, apply current velocity
					pickups[effectIdx].x += pickups[effectIdx].vx;
					pickups[effectIdx].y += pickups[effectIdx].vy;
				}
			}
		}
		return;
	}

	// Handles wall, floor, and ceiling bounces for effects using bounce counters and invert velocities
	private void bounceEffect() {
		// Bounce off left edge
		if (pickups[effectIdx].x <= 0) {
			// Below 2 counted bounces, the side and top edges only force the velocity back inward
			// and do not count. Only the floor counts, so the first two counted bounces are always
			// floor bounces. After that every edge flips the velocity and counts, and
			// updateEffects removes the pickup at 7.
			if (pickups[effectIdx].counter < 2) {
				pickups[effectIdx].vx = 3;
			}
			else {
				pickups[effectIdx].vx = (0 - pickups[effectIdx].vx);
				pickups[effectIdx].counter += 1;
			}
		}
		// Bounce off right edge
		if (pickups[effectIdx].x >= 176) {
			if (pickups[effectIdx].counter < 2) {
				pickups[effectIdx].vx = -3;
			}
			else {
				pickups[effectIdx].vx = (0 - pickups[effectIdx].vx);
				pickups[effectIdx].counter += 1;
			}
		}
		// Bounce off ceiling
		if (pickups[effectIdx].y <= 0) {
			if (pickups[effectIdx].counter < 2) {
				pickups[effectIdx].vy = 2;
			}
			else {
				pickups[effectIdx].vy = (0 - pickups[effectIdx].vy);
				pickups[effectIdx].counter += 1;
			}
		}
		// Bounce off floor (always counts as a bounce)
		if (pickups[effectIdx].y >= 208) {
			pickups[effectIdx].vy = (0 - pickups[effectIdx].vy);
			pickups[effectIdx].counter += 1;
		}
		return;
	}

}
