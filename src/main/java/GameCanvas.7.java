import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

	private Image buf = null;
	private Random random = new Random();

	public Actor player = null;
	public Actor[] bullets = null, bullets2 = null;

	public int stage, count, objIndex, dirX, dirY, effectValues[];
	public boolean flipped;

	private void aimDirection12(int dx, int dy, int targetIndex)
	{
		// dx and dy are the target minus this object. Their signs go to dirX/dirY and only the
		// magnitudes are classified. With dx = dy = 0 the first test holds and the angle is 0,
		// straight down.
		if (dx<0)
		{
			dirX = -1;
			dx = 0 - dx;
		}
		else
			dirX = 1;
		if (dy<0)
		{
			dirY = -1;
			dy = 0 - dy;
		}
		else
			dirY = 1;
		// CALCULATES ANGLE BASED ON TARGET'S X/Y POSITION RELATIVE TO THIS OBJECT
		if (dy >= 5 * dx)
			bullets2[targetIndex].angle = 0;
		else if (dy >= dx)
			bullets2[targetIndex].angle = 11;
		else if (5 * dy >= dx)
			bullets2[targetIndex].angle = 10;
		else
			bullets2[targetIndex].angle = 9;
		// The tests above classify the down-right quadrant. (12 - a) % 12 mirrors left-right
		// (11→1, 9→3) and (18 - a) % 12 mirrors up-down (0→6, 10→8). Example: dx 10, dy -3
		// classifies as 10, mirrors to 8 and gets velocity (2, -1).
		if (dirX == -1)
			bullets2[targetIndex].angle = (12 - bullets2[targetIndex].angle) % 12;
		if (dirY == -1)
			bullets2[targetIndex].angle = (12 - bullets2[targetIndex].angle + 6) % 12;
		// TURNS ONE STEP FROM THE PREVIOUS ANGLE ALONG THE SHORTER WAY TO THE TARGET
		if (bullets2[targetIndex].prevAngle != bullets2[targetIndex].angle)
		{
			// Only one step is taken per call, so angle ends at prevAngle ± 1 rather than at the
			// target, and both fields hold the same value afterwards.
			if (bullets2[targetIndex].prevAngle < 6)
			{
				// For prevAngle 0..5 this steps +1 only when the target is 1 to 5 steps ahead.
				// Otherwise it steps -1 (+11 mod 12). An exactly opposite target, for example prev
				// 2 and target 8, turns -1 to 1.
				if (((bullets2[targetIndex].prevAngle + 6) % 12 > bullets2[targetIndex].angle) && (bullets2[targetIndex].prevAngle < bullets2[targetIndex].angle))
				{
					bullets2[targetIndex].angle = (bullets2[targetIndex].prevAngle + 1) % 12;
					bullets2[targetIndex].prevAngle = bullets2[targetIndex].angle;
				}
				else
				{
					bullets2[targetIndex].angle = (bullets2[targetIndex].prevAngle + 11) % 12;
					bullets2[targetIndex].prevAngle = bullets2[targetIndex].angle;
				}
			}
			else
			{
				// For prevAngle 6..11, (prevAngle + 6) % 12 equals prevAngle - 6. Targets from
				// there up to prevAngle - 1 step -1 and all others step +1, so an opposite target
				// again turns -1.
				if (((bullets2[targetIndex].prevAngle + 6) % 12 <= bullets2[targetIndex].angle) && (bullets2[targetIndex].prevAngle >= bullets2[targetIndex].angle))
				{
					bullets2[targetIndex].angle = (bullets2[targetIndex].prevAngle + 11) % 12;
					bullets2[targetIndex].prevAngle = bullets2[targetIndex].angle;
				}
				else
				{
					bullets2[targetIndex].angle = (bullets2[targetIndex].prevAngle + 1) % 12;
					bullets2[targetIndex].prevAngle = bullets2[targetIndex].angle;
				}
			}
		}
		// CHANGES VELOCITY TO UPDATED ANGLE
		switch (bullets2[targetIndex].angle)
		{
			// Angle 0 points down (+y), 3 left, 6 up and 9 right. There is no default, so an angle
			// outside 0..11 keeps the old velX/velY.
			case 0:
			{
				bullets2[targetIndex].velX = 0;
				bullets2[targetIndex].velY = 3;
				break;
			}
			case 1:
			{
				bullets2[targetIndex].velX = -1;
				bullets2[targetIndex].velY = 2;
				break;
			}
			case 2:
			{
				bullets2[targetIndex].velX = -2;
				bullets2[targetIndex].velY = 1;
				break;
			}
			case 3:
			{
				bullets2[targetIndex].velX = -3;
				bullets2[targetIndex].velY = 0;
				break;
			}
			case 4:
			{
				bullets2[targetIndex].velX = -2;
				bullets2[targetIndex].velY = -1;
				break;
			}
			case 5:
			{
				bullets2[targetIndex].velX = -1;
				bullets2[targetIndex].velY = -2;
				break;
			}
			case 6:
			{
				bullets2[targetIndex].velX = 0;
				bullets2[targetIndex].velY = -3;
				break;
			}
			case 7:
			{
				bullets2[targetIndex].velX = 1;
				bullets2[targetIndex].velY = -2;
				break;
			}
			case 8:
			{
				bullets2[targetIndex].velX = 2;
				bullets2[targetIndex].velY = -1;
				break;
			}
			case 9:
			{
				bullets2[targetIndex].velX = 3;
				bullets2[targetIndex].velY = 0;
				break;
			}
			case 10:
			{
				bullets2[targetIndex].velX = 2;
				bullets2[targetIndex].velY = 1;
				break;
			}
			case 11:
			{
				bullets2[targetIndex].velX = 1;
				bullets2[targetIndex].velY = 2;
				break;
			}
		}
	}

	private void aimDirection8(int dx, int dy, int targetIndex)
	{
		// Same scheme with 8 directions: dy/dx of at least 2.5 gives 0, at least 0.4 gives 7,
		// otherwise 6. Example: dx -4, dy 6 classifies as 7, mirrors to 1 and gets velocity (-2,
		// 2).
		if (dx<0)
		{
			dirX = -1;
			dx = 0 - dx;
		}
		else
			dirX = 1;
		if (dy<0)
		{
			dirY = -1;
			dy = 0 - dy;
		}
		else
			dirY = 1;
		// CALCULATES ANGLE BASED ON TARGET'S X/Y POSITION RELATIVE TO THIS OBJECT
		if (2 * dy >= 5 * dx)
			bullets2[targetIndex].angle = 0;
		else if (5 * dy >= 2 * dx)
			bullets2[targetIndex].angle = 7;
		else
			bullets2[targetIndex].angle = 6;
		bullets2[targetIndex].velX *= dirX;
		bullets2[targetIndex].velY *= dirY;
		if (dirX == -1)
			bullets2[targetIndex].angle = (8 - bullets2[targetIndex].angle) % 8;
		if (dirY == -1)
			bullets2[targetIndex].angle = (8 - bullets2[targetIndex].angle + 4) % 8;
		// TURNS ONE STEP FROM THE PREVIOUS ANGLE ALONG THE SHORTER WAY TO THE TARGET
		if (bullets2[targetIndex].prevAngle != bullets2[targetIndex].angle)
		{
			if (bullets2[targetIndex].prevAngle < 4)
			{
				// This steps +1 when the target is 1 to 3 steps ahead of prevAngle, otherwise -1
				// (+7 mod 8). An opposite target turns -1.
				if (((bullets2[targetIndex].prevAngle + 4) % 8 > bullets2[targetIndex].angle) && (bullets2[targetIndex].prevAngle < bullets2[targetIndex].angle))
				{
					bullets2[targetIndex].angle = (bullets2[targetIndex].prevAngle + 1) % 8;
					bullets2[targetIndex].prevAngle = bullets2[targetIndex].angle;
				}
				else
				{
					bullets2[targetIndex].angle = (bullets2[targetIndex].prevAngle + 7) % 8;
					bullets2[targetIndex].prevAngle = bullets2[targetIndex].angle;
				}
			}
			else
			{
				if (((bullets2[targetIndex].prevAngle + 4) % 8 <= bullets2[targetIndex].angle) && (bullets2[targetIndex].prevAngle >= bullets2[targetIndex].angle))
				{
					bullets2[targetIndex].angle = (bullets2[targetIndex].prevAngle + 7) % 8;
					bullets2[targetIndex].prevAngle = bullets2[targetIndex].angle;
				}
				else
				{
					bullets2[targetIndex].angle = (bullets2[targetIndex].prevAngle + 1) % 8;
					bullets2[targetIndex].prevAngle = bullets2[targetIndex].angle;
				}
			}
		}
		// CHANGES VELOCITY TO UPDATED ANGLE
		switch (bullets2[targetIndex].angle)
		{
			// Angle 0 points down, 2 left, 4 up and 6 right. There is no default, so an
			// out-of-range angle keeps the old velocity.
			case 0:
			{
				bullets2[targetIndex].velX = 0;
				bullets2[targetIndex].velY = 3;
				break;
			}
			case 1:
			{
				bullets2[targetIndex].velX = -2;
				bullets2[targetIndex].velY = 2;
				break;
			}
			case 2:
			{
				bullets2[targetIndex].velX = -3;
				bullets2[targetIndex].velY = 0;
				break;
			}
			case 3:
			{
				bullets2[targetIndex].velX = -2;
				bullets2[targetIndex].velY = -2;
				break;
			}
			case 4:
			{
				bullets2[targetIndex].velX = 0;
				bullets2[targetIndex].velY = -3;
				break;
			}
			case 5:
			{
				bullets2[targetIndex].velX = 2;
				bullets2[targetIndex].velY = -2;
				break;
			}
			case 6:
			{
				bullets2[targetIndex].velX = 3;
				bullets2[targetIndex].velY = 0;
				break;
			}
			case 7:
			{
				bullets2[targetIndex].velX = 2;
				bullets2[targetIndex].velY = 2;
				break;
			}
		}
	}

	/**
	 * moveId must be 0..9. Example: moveId 3 sets velX 1 and velY 9 on
	 * bullets2[effectValues[count]]. Rows 6..9 repeat rows 4..1.
	 */
	private void applyMoveTable(int moveId)
	{
		int moveTable[][] = 
		{ { -6, -6}, { -3, 8}, { -1, 9}, { 1, 9}, { 3, 8}, { 6, 6}, { 3, 8}, { 1, 9}, { -1, 9}, { -3, 8}};
		bullets2[effectValues[count]].velX = moveTable[moveId][0];
		bullets2[effectValues[count]].velY = moveTable[moveId][1];
	}

	/**
	 * Advances 40 bullets2 entries by one tick against the first 20 bullets, so both arrays must
	 * be filled to those sizes. Stage above 3 handles types 4, 10, 6 and 8; otherwise 4, 5, 6 and
	 * 7. Other types only move and get culled. objIndex is a field and reads 40 afterwards.
	 */
	private void updateSprites()
	{
		if (stage > 3)
		{
			for (objIndex = 0; objIndex < 40; objIndex++)
			{
				if (bullets2[objIndex].alive)
				{
					if (bullets2[objIndex].hit && flipped)
					{
						bullets2[objIndex].y++;
					}
					if (bullets2[objIndex].type == 4) // HOMING, DESTROYED BY ONE BULLET
					{
						// A hit homing object continues here, skipping the timer, cull and move
						// below. It stays alive and moves only by the flipped step.
						if (bullets2[objIndex].hit)
							continue;
						for (int i = 0; i < 20; i++)
						{
							// Centre distance is compared with the summed hitW/hitH plus 2 pixels,
							// so hitW 4 and 3 collide at an x gap of 9 or less. The loop does not
							// stop at the first hit, so every overlapping bullet is removed.
							if (bullets[i].alive && player.alive)
								if ((absDifference(bullets2[objIndex].x, bullets[i].x) <= (bullets2[objIndex].hitW + bullets[i].hitW + 2)) && (absDifference(bullets2[objIndex].y, bullets[i].y) <= (bullets2[objIndex].hitH + bullets[i].hitH + 2)))
								{
									bullets2[objIndex].hit = true;
									bullets[i].alive = false;
								}
						}
						bullets2[objIndex].timer++;
						// timer is advanced first, so re-aiming happens at ticks 5, 10, ..., 55,
						// which is eleven one-step turns at most.
						if ((bullets2[objIndex].timer % 5 == 0) && (bullets2[objIndex].timer < 60) && player.alive)
							aimDirection12(player.x - bullets2[objIndex].x, player.y - bullets2[objIndex].y, objIndex);
					}
					else if (bullets2[objIndex].type == 10) // HOMING, LOSES HP PER BULLET
					{
						if (bullets2[objIndex].hit)
							continue;
						for (int i = 0; i < 20; i++)
						{
							if (bullets[i].alive && player.alive)
								if ((absDifference(bullets2[objIndex].x, bullets[i].x) <= (bullets2[objIndex].hitW + bullets[i].hitW + 2)) && (absDifference(bullets2[objIndex].y, bullets[i].y) <= (bullets2[objIndex].hitH + bullets[i].hitH + 2)))
								{
									bullets[i].alive = false;
									// Every overlapping bullet this tick subtracts its power, even
									// after hp reaches 0.
									bullets2[objIndex].hp -= bullets[i].power;
									if (bullets2[objIndex].hp <= 0)
										bullets2[objIndex].hit = true;
								}
						}
						bullets2[objIndex].timer++;
						if ((bullets2[objIndex].timer % 5 == 0) && (bullets2[objIndex].timer < 60) && player.alive)
							aimDirection12(player.x - bullets2[objIndex].x, player.y - bullets2[objIndex].y, objIndex);
					}
					else if (bullets2[objIndex].type == 6)
					// ANIMATION FRAMES AND HITBOX SIZE BY TIMER
					{
						// Frames change at ticks 15, 22, 25, 28, 35, 40 and 43, and the object
						// dies at 46. Frames 0, 1 and 7 keep the previous hitbox. This type is
						// never tested against bullets.
						if (bullets2[objIndex].timer < 15)
							bullets2[objIndex].frame = 0;
						else if (bullets2[objIndex].timer < 22)
							bullets2[objIndex].frame = 1;
						else if (bullets2[objIndex].timer < 25)
						{
							bullets2[objIndex].hitW = 7;
							bullets2[objIndex].hitH = 7;
							bullets2[objIndex].frame = 2;
						}
						else if (bullets2[objIndex].timer < 28)
						{
							bullets2[objIndex].hitW = 9;
							bullets2[objIndex].hitH = 9;
							bullets2[objIndex].frame = 3;
						}
						else if (bullets2[objIndex].timer < 35)
						{
							bullets2[objIndex].hitW = 14;
							bullets2[objIndex].hitH = 14;
							bullets2[objIndex].frame = 4;
						}
						else if (bullets2[objIndex].timer < 40)
						{
							bullets2[objIndex].hitW = 12;
							bullets2[objIndex].hitH = 12;
							bullets2[objIndex].frame = 5;
						}
						else if (bullets2[objIndex].timer < 43)
						{
							bullets2[objIndex].hitW = 9;
							bullets2[objIndex].hitH = 9;
							bullets2[objIndex].frame = 6;
						}
						else if (bullets2[objIndex].timer < 46)
							bullets2[objIndex].frame = 7;
						else
							bullets2[objIndex].alive = false;
						bullets2[objIndex].timer++;
					}
					else if (bullets2[objIndex].type == 8) // HITBOX SHRINKS AS TIMER GROWS
					{
						// This branch reads timer without advancing it. Up to 3 the hitbox is left
						// unchanged.
						if (bullets2[objIndex].timer > 11)
						{
							bullets2[objIndex].hitW = 4;
							bullets2[objIndex].hitH = 4;
						}
						else if (bullets2[objIndex].timer > 7)
						{
							bullets2[objIndex].hitW = 7;
							bullets2[objIndex].hitH = 7;
						}
						else if (bullets2[objIndex].timer > 3)
						{
							bullets2[objIndex].hitW = 10;
							bullets2[objIndex].hitH = 10;
						}
					}
					// The cull uses the position before this tick's move, so an object stepped
					// past the 176 by 208 area is removed next tick. Each step is speed times
					// velocity, so speed 2 with velY 3 moves 6 pixels.
					if ((bullets2[objIndex].y > 208) || (bullets2[objIndex].x < 0) || (bullets2[objIndex].x > 176) || (bullets2[objIndex].y < 0))
						bullets2[objIndex].alive = false;
					else
					{
						bullets2[objIndex].x += bullets2[objIndex].speed * bullets2[objIndex].velX;
						bullets2[objIndex].y += bullets2[objIndex].speed * bullets2[objIndex].velY;
					}
				}
			}
		}
		else
		{
			for (objIndex = 0; objIndex < 40; objIndex++)
			{
				if (bullets2[objIndex].alive)
				{
					if (bullets2[objIndex].hit && flipped)
					{
						bullets2[objIndex].y++;
					}
					if (bullets2[objIndex].type == 4) // HOMING, DESTROYED BY ONE BULLET
					{
						if (bullets2[objIndex].hit)
							continue;
						for (int i = 0; i < 20; i++)
						{
							if (bullets[i].alive && player.alive)
								if ((absDifference(bullets2[objIndex].x, bullets[i].x) <= (bullets2[objIndex].hitW + bullets[i].hitW + 2)) && (absDifference(bullets2[objIndex].y, bullets[i].y) <= (bullets2[objIndex].hitH + bullets[i].hitH + 2)))
								{
									bullets2[objIndex].hit = true;
									bullets[i].alive = false;
								}
						}
						bullets2[objIndex].timer++;
						if ((bullets2[objIndex].timer % 5 == 0) && (bullets2[objIndex].timer < 60) && player.alive)
							aimDirection12(player.x - bullets2[objIndex].x, player.y - bullets2[objIndex].y, objIndex);
					}
					else if (bullets2[objIndex].type == 5) // 8-DIRECTION HOMING FOR A SHORT TIME
					{
						if (bullets2[objIndex].hit)
							continue;
						for (int i = 0; i < 20; i++)
						{
							// Types 5 and 7 test overlap with no extra slack.
							if (bullets[i].alive && player.alive)
								if ((absDifference(bullets2[objIndex].x, bullets[i].x) <= (bullets2[objIndex].hitW + bullets[i].hitW)) && (absDifference(bullets2[objIndex].y, bullets[i].y) <= (bullets2[objIndex].hitH + bullets[i].hitH)))
								{
									bullets2[objIndex].hit = true;
									bullets[i].alive = false;
								}
						}
						bullets2[objIndex].timer++;
						// This type turns only at ticks 5 and 10, then flies straight.
						if ((bullets2[objIndex].timer % 5 == 0) && (bullets2[objIndex].timer < 12) && player.alive)
							aimDirection8(player.x - bullets2[objIndex].x, player.y - bullets2[objIndex].y, objIndex);
					}
					else if (bullets2[objIndex].type == 6)
					// ANIMATION FRAMES AND HITBOX SIZE BY TIMER
					{
						if (bullets2[objIndex].timer < 15)
							bullets2[objIndex].frame = 0;
						else if (bullets2[objIndex].timer < 22)
							bullets2[objIndex].frame = 1;
						else if (bullets2[objIndex].timer < 25)
						{
							bullets2[objIndex].hitW = 7;
							bullets2[objIndex].hitH = 7;
							bullets2[objIndex].frame = 2;
						}
						else if (bullets2[objIndex].timer < 28)
						{
							bullets2[objIndex].hitW = 9;
							bullets2[objIndex].hitH = 9;
							bullets2[objIndex].frame = 3;
						}
						else if (bullets2[objIndex].timer < 35)
						{
							bullets2[objIndex].hitW = 14;
							bullets2[objIndex].hitH = 14;
							bullets2[objIndex].frame = 4;
						}
						else if (bullets2[objIndex].timer < 40)
						{
							bullets2[objIndex].hitW = 12;
							bullets2[objIndex].hitH = 12;
							bullets2[objIndex].frame = 5;
						}
						else if (bullets2[objIndex].timer < 43)
						{
							bullets2[objIndex].hitW = 9;
							bullets2[objIndex].hitH = 9;
							bullets2[objIndex].frame = 6;
						}
						else if (bullets2[objIndex].timer < 46)
							bullets2[objIndex].frame = 7;
						else
							bullets2[objIndex].alive = false;
						bullets2[objIndex].timer++;
					}
					else if (bullets2[objIndex].type == 7) // 8-DIRECTION HOMING
					{
						if (bullets2[objIndex].hit)
							continue;
						for (int i = 0; i < 20; i++)
						{
							if (bullets[i].alive && player.alive)
								if ((absDifference(bullets2[objIndex].x, bullets[i].x) <= (bullets2[objIndex].hitW + bullets[i].hitW)) && (absDifference(bullets2[objIndex].y, bullets[i].y) <= (bullets2[objIndex].hitH + bullets[i].hitH)))
								{
									bullets2[objIndex].hit = true;
									bullets[i].alive = false;
								}
						}
						bullets2[objIndex].timer++;
						if ((bullets2[objIndex].timer % 5 == 0) && (bullets2[objIndex].timer < 60) && player.alive)
							aimDirection8(player.x - bullets2[objIndex].x, player.y - bullets2[objIndex].y, objIndex);
					}
					if ((bullets2[objIndex].y > 208) || (bullets2[objIndex].x < 0) || (bullets2[objIndex].x > 176) || (bullets2[objIndex].y < 0))
						bullets2[objIndex].alive = false;
					else
					{
						bullets2[objIndex].x += bullets2[objIndex].speed * bullets2[objIndex].velX;
						bullets2[objIndex].y += bullets2[objIndex].speed * bullets2[objIndex].velY;
					}
				}
			}
		}
		return;
	}

}
