import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public class GameCanvas extends FullCanvas implements Runnable {
    public int dirX, dirY, count, index2, actorIndex, spriteCount;
    public boolean attacking = false;
    public Actor player = null;
    public Actor[] enemies = null, bullets2 = null;
    public int stage;
    /**
     * Scratch slot indices into bullets2 for the group being placed: [0] is the first free slot
     * and later entries are extra slots. The five-way skill needs at least 6 entries.
     */
    public int[] effectValues;

    /**
     * Ten x offsets used in turn by skill 17. bossPhase indexes this table and wraps after 9, so
     * the table length and that wrap limit have to match.
     */
    public final short[] offsetTable = {-27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
    public int bossPhase;
    private Random random = new Random();

    // Spawns the bullets for an enemy skill from the first free slots of bullets2
    // and sets their sprite data by bullet code; from stage 4 on other skills apply.
    private void useSkill(int code, short skill) {
        // Stages above 3 take this branch, with its own skill and code numbers. Skills 4, 6, 7,
        // 10, 11, 13, 15 and 16 exist only in the other branch. Throughout, effectValues[0] is the
        // first free slot and any later entries are extra slots for multi-bullet skills.
        if (stage > 3) {
            effectValues[0] = 0;
            // Only the first inactive slot among the 40 is handled. The break after the code
            // switch leaves this loop, so one call fills at most one group of bullets. When all 40
            // slots are active nothing changes at all, not even the movement settings of skills 24
            // to 45, because both switches sit inside the free-slot test. bullets2 must hold at
            // least 40 entries.
            while (effectValues[0] < 40) {
                if (!bullets2[effectValues[0]].active) {
                    switch (skill) {
                        case 1:
                            if (code == 1) {
                                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 15);
                            } else {
                                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            }
                            bullets2[effectValues[0]].speedX = 0;
                            bullets2[effectValues[0]].speedY = 1;
                            count = 1;
                            if (code == 0) {
                                enemies[actorIndex].moving = false;
                            }
                            break;
                        case 2:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            bullets2[effectValues[0]].speedX = -1;
                            bullets2[effectValues[0]].speedY = 4;
                            count = 1;
                            effectValues[count] = effectValues[0] + 1;
                            // Extra slots are searched only after the first one and below index
                            // 40. If no other inactive slot is found, count stays 1 and only the
                            // bullet with speedX -1 is placed. This case writes effectValues up to
                            // index 2.
                            while (effectValues[count] < 40 && count < 2) {
                                if (!bullets2[effectValues[count]].active) {
                                    bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                    bullets2[effectValues[count]].speedX = 1;
                                    bullets2[effectValues[count]].speedY = 4;
                                    effectValues[count + 1] = effectValues[count] + 1;
                                    count++;
                                }
                                effectValues[count]++;
                            }
                            break;
                        case 3:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            bullets2[effectValues[0]].speedX = -1;
                            bullets2[effectValues[0]].speedY = 4;
                            count = 1;
                            effectValues[count] = effectValues[0] + 1;
                            // Up to three bullets fan out with speedX -1, 0 and 1 at speedY 4.
                            // count ends as the number actually placed, and the code switch reads
                            // it to set sprite data on exactly those slots.
                            while (effectValues[count] < 40 && count < 3) {
                                if (!bullets2[effectValues[count]].active) {
                                    bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                    if (count == 1) {
                                        bullets2[effectValues[count]].speedX = 0;
                                        bullets2[effectValues[count]].speedY = 4;
                                    } else if (count == 2) {
                                        bullets2[effectValues[count]].speedX = 1;
                                        bullets2[effectValues[count]].speedY = 4;
                                    }

                                    effectValues[count + 1] = effectValues[count] + 1;
                                    count++;
                                }
                                effectValues[count]++;
                            }
                            break;
                        case 5:
                            // count is 0 here because both this placement and setDirectionToward
                            // address bullets2[effectValues[count]], which must be the first free
                            // slot. It becomes 1 afterwards as the bullet total.
                            count = 0;
                            if (code == 37) {
                                bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y - 15);
                            } else {
                                bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                            }
                            setDirectionToward(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5);
                            count = 1;
                            break;
                        case 12:
                            if (code == 39) {
                                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 10);
                                bullets2[effectValues[0]].aimMode = 0;
                                aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 10, effectValues[0]);
                            } else if (code == 36) {
                                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x + 5, enemies[actorIndex].y);
                                bullets2[effectValues[0]].aimMode = 0;
                                aimDirection12(player.x - enemies[actorIndex].x - 5, player.y - enemies[actorIndex].y, effectValues[0]);
                            } else if (code == 50) {
                                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 19);
                                bullets2[effectValues[0]].aimMode = 3;
                                aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 19, effectValues[0]);
                            } else {
                                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                                bullets2[effectValues[0]].aimMode = 0;
                                aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y, effectValues[0]);
                            }

                            count = 1;
                            break;
                        case 14:
                            if (code == 50) {
                                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 19);
                                bullets2[effectValues[0]].aimMode = 9;
                                aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 19, effectValues[0]);
                            } else {
                                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                bullets2[effectValues[0]].aimMode = 0;
                                aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5, effectValues[0]);
                            }
                            count = 1;
                            break;
                        case 17:
                            // bossPhase must be 0 to 9 on entry because it indexes the 10-entry
                            // offsetTable. It advances and wraps after 9, so ten successive shots
                            // appear at x-27, x+12, x+35 and so on before the pattern repeats.
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x + offsetTable[bossPhase], enemies[actorIndex].y + 10);
                            bullets2[effectValues[0]].speedX = 0;
                            bullets2[effectValues[0]].speedY = 1;
                            bossPhase++;
                            if (bossPhase > 9) {
                                bossPhase = 0;
                            }
                            break;
                        case 20:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x - 4, enemies[actorIndex].y - 17);
                            bullets2[effectValues[0]].aimMode = 0;
                            // The aim vector is the player's position minus the spawn point. A
                            // spawn at (x-4, y-17) gives dx = player.x - x + 4 and dy = player.y -
                            // y + 17. For example, an enemy at (60, 40) and a player at (50, 120)
                            // give a spawn at (56, 23) and a vector of (-6, 97). Skills 21 to 23
                            // follow the same rule with their own offsets.
                            aimDirection12(player.x - enemies[actorIndex].x + 4, player.y - enemies[actorIndex].y + 17, effectValues[0]);
                            count = 1;
                            break;
                        case 21:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x + 4, enemies[actorIndex].y - 17);
                            bullets2[effectValues[0]].aimMode = 0;
                            aimDirection12(player.x - enemies[actorIndex].x - 4, player.y - enemies[actorIndex].y + 17, effectValues[0]);
                            count = 1;
                            break;
                        case 22:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x - 4, enemies[actorIndex].y - 10);
                            bullets2[effectValues[0]].aimMode = 0;
                            aimDirection12(player.x - enemies[actorIndex].x + 4, player.y - enemies[actorIndex].y + 10, effectValues[0]);
                            count = 1;
                            break;
                        case 23:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x + 4, enemies[actorIndex].y - 10);
                            bullets2[effectValues[0]].aimMode = 0;
                            aimDirection12(player.x - enemies[actorIndex].x - 4, player.y - enemies[actorIndex].y + 10, effectValues[0]);
                            count = 1;
                            break;
                        case 24:
                            // Skills 24 onward only change the enemy's movement fields and place
                            // no bullet. The code switch below still writes sprite data to the
                            // free slot that was found.
                            enemies[actorIndex].moving = true;
                            enemies[actorIndex].speed = 1;
                            enemies[actorIndex].reversed = false;
                            break;
                        case 25:
                            enemies[actorIndex].moving = false;
                            enemies[actorIndex].speed = 10;
                            enemies[actorIndex].reversed = false;
                            break;
                        case 26:
                            enemies[actorIndex].speed = 1;
                            enemies[actorIndex].reversed = true;
                            break;
                        case 28:
                            if (enemies[actorIndex].state == 0) {
                                enemies[actorIndex].state = 2;
                                enemies[actorIndex].speed = 0;
                            }
                            break;
                        case 29:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                            bullets2[effectValues[0]].speedX = 0;
                            bullets2[effectValues[0]].speedY = 1;
                            count = 1;
                        case 30:
                            enemies[actorIndex].moving = true;
                            enemies[actorIndex].speed = 1;
                            break;
                        case 31:
                            enemies[actorIndex].moving = false;
                            enemies[actorIndex].speed = 9;
                            break;
                        case 33:
                            enemies[actorIndex].moving = true;
                            enemies[actorIndex].speed = 1;
                            enemies[actorIndex].reversed = false;
                            break;
                        case 34:
                            enemies[actorIndex].moving = false;
                            enemies[actorIndex].speed = 1;
                            enemies[actorIndex].reversed = false;
                            break;
                        case 35:
                            enemies[actorIndex].moving = true;
                            enemies[actorIndex].speed = 1;
                            enemies[actorIndex].reversed = true;
                            break;
                        case 36:
                            enemies[actorIndex].moving = false;
                            enemies[actorIndex].speed = 1;
                            enemies[actorIndex].reversed = true;
                            break;
                        case 37:
                            enemies[actorIndex].state = 1;
                            enemies[actorIndex].speed = 1;
                            break;
                        case 38:
                            enemies[actorIndex].state = 4;
                            enemies[actorIndex].speed = 1;
                            break;
                        case 39:
                            enemies[actorIndex].state = 7;
                            enemies[actorIndex].speed = 1;
                            break;
                        case 40:
                            enemies[actorIndex].state = 10;
                            enemies[actorIndex].speed = 1;
                            break;
                        case 41:
                            enemies[actorIndex].reversed = true;
                            enemies[actorIndex].speed = 1;
                            break;
                        case 42:
                            enemies[actorIndex].reversed = false;
                            enemies[actorIndex].speed = 1;
                            enemies[actorIndex].moving = true;
                            break;
                        case 43:
                            enemies[actorIndex].reversed = false;
                            enemies[actorIndex].speed = 10;
                            enemies[actorIndex].moving = false;
                            break;
                        case 44:
                            enemies[actorIndex].moving = true;
                            enemies[actorIndex].speed = 1;
                            break;
                        case 45:
                            enemies[actorIndex].moving = false;
                            enemies[actorIndex].speed = 17;
                            break;
                        default:
                            break;
                    }
                    // The second switch sets frame count, size, delay and kind according to the
                    // bullet code, separately from the skill. Single-bullet codes touch only
                    // effectValues[0]. Codes used by group skills loop over the first count slots.
                    switch (code) {
                        case 30:
                        case 32:
                            setCurrentFrameData(5, 3, 3, 3);
                            bullets2[effectValues[0]].kind = 2;
                            break;
                        case 31:
                        case 37:
                            setCurrentFrameData(5, 6, 6, 3);
                            bullets2[effectValues[0]].kind = 0;
                            break;
                        case 33:
                            setCurrentFrameData(4, 3, 3, 3);
                            bullets2[effectValues[0]].kind = 2;
                            break;
                        case 34:
                            setCurrentFrameData(6, 3, 3, 2);
                            bullets2[effectValues[0]].kind = 10;
                            bullets2[effectValues[0]].frame = 0;
                            bullets2[effectValues[0]].timer = 10;
                            break;
                        case 35:
                            setCurrentFrameData(10, 5, 5, 3);
                            bullets2[effectValues[0]].kind = 6;
                            bullets2[effectValues[0]].state = 0;
                            bullets2[effectValues[0]].frame = 0;
                            break;
                        case 36:
                            setCurrentFrameData(3, 3, 3, 2);
                            bullets2[effectValues[0]].kind = 4;
                            bullets2[effectValues[0]].frame = 0;
                            break;
                        case 39:
                            setCurrentFrameData(6, 3, 3, 2);
                            bullets2[effectValues[0]].kind = 4;
                            bullets2[effectValues[0]].frame = 0;
                            break;
                        case 45:
                            setCurrentFrameData(5, 14, 14, 3);
                            bullets2[effectValues[0]].kind = 8;
                            bullets2[effectValues[0]].frame = 0;
                            break;
                        case 50:
                            setCurrentFrameData(7, 3, 3, 2);
                            bullets2[effectValues[0]].kind = 4;
                            bullets2[effectValues[0]].frame = 0;
                            break;
                        case 52:
                        case 54:
                            index2 = 0;
                            // index2 is the loop variable that setFrameDataAt reads, so it has to
                            // step through 0 to count-1 here.
                            while (index2 < count) {
                                setFrameDataAt(3, 3, 3, 2);
                                bullets2[effectValues[index2]].kind = 2;
                                index2++;
                            }
                            break;
                        case 53:
                            setCurrentFrameData(5, 3, 3, 2);
                            bullets2[effectValues[0]].kind = 4;
                            bullets2[effectValues[0]].frame = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                effectValues[0]++;
            }
        } else {
            effectValues[0] = 0;
            // Same rule as the other branch: only the first inactive slot is used, and with none
            // free the call changes nothing, not even the enemy fields set by skill 6.
            while (effectValues[0] < 40) {
                if (!bullets2[effectValues[0]].active) {
                    switch (skill) {
                        case 1:
                            if (code == 1) {
                                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 15);
                            } else {
                                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            }
                            bullets2[effectValues[0]].speedX = 0;
                            bullets2[effectValues[0]].speedY = 1;
                            count = 1;
                            // Code 0 also stops the enemy while its shot leaves.
                            if (code == 0) {
                                enemies[actorIndex].moving = false;
                            }
                            break;
                        case 2:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            bullets2[effectValues[0]].speedX = -1;
                            // On stage 1 this pair falls with speed 5 instead of 4.
                            bullets2[effectValues[0]].speedY = stage == 1 ? 5 : 4;
                            count = 1;
                            effectValues[count] = effectValues[0] + 1;
                            while (effectValues[count] < 40 && count < 2) {
                                if (!bullets2[effectValues[count]].active) {
                                    bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                    bullets2[effectValues[count]].speedX = 1;
                                    bullets2[effectValues[count]].speedY = stage == 1 ? 5 : 4;
                                    effectValues[count + 1] = effectValues[count] + 1;
                                    count++;
                                }
                                effectValues[count]++;
                            }
                            break;
                        case 3:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            bullets2[effectValues[0]].speedX = -1;
                            bullets2[effectValues[0]].speedY = 4;
                            count = 1;
                            effectValues[count] = effectValues[0] + 1;
                            while (effectValues[count] < 40 && count < 3) {
                                if (!bullets2[effectValues[count]].active) {
                                    bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                    if (count == 1) {
                                        bullets2[effectValues[count]].speedX = 0;
                                        bullets2[effectValues[count]].speedY = 4;
                                    } else if (count == 2) {
                                        bullets2[effectValues[count]].speedX = 1;
                                        bullets2[effectValues[count]].speedY = 4;
                                    }

                                    effectValues[count + 1] = effectValues[count] + 1;
                                    count++;
                                }
                                effectValues[count]++;
                            }
                            break;
                        case 4:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            bullets2[effectValues[0]].speedX = -2;
                            bullets2[effectValues[0]].speedY = 2;
                            count = 1;
                            effectValues[count] = effectValues[0] + 1;
                            // Five-way spread with speedX -2, -1, 0, 1 and 2, all at speedY 2. The
                            // loop writes effectValues up to index 5, so effectValues needs at
                            // least 6 entries.
                            while (effectValues[count] < 40 && count < 5) {
                                if (!bullets2[effectValues[count]].active) {
                                    bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                                    if (count == 1) {
                                        bullets2[effectValues[count]].speedX = -1;
                                        bullets2[effectValues[count]].speedY = 2;
                                    } else if (count == 2) {
                                        bullets2[effectValues[count]].speedX = 0;
                                        bullets2[effectValues[count]].speedY = 2;
                                    } else if (count == 3) {
                                        bullets2[effectValues[count]].speedX = 1;
                                        bullets2[effectValues[count]].speedY = 2;
                                    } else if (count == 4) {
                                        bullets2[effectValues[count]].speedX = 2;
                                        bullets2[effectValues[count]].speedY = 2;
                                    }

                                    effectValues[count + 1] = effectValues[count] + 1;
                                    count++;
                                }
                                effectValues[count]++;
                            }
                            break;
                        case 5:
                            count = 0;
                            // On stage 1 the bullet always starts 5 below the enemy, whatever the
                            // code.
                            if (stage == 1) {
                                bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            } else {
                                if (code == 27) {
                                    bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 10);
                                } else {
                                    bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                                }
                            }
                            setDirectionToward(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5);
                            count = 1;
                            break;
                        case 6:
                            enemies[actorIndex].moving = false;
                            // As in skill 5, count must be 0 so the placement and the aim hit the
                            // first free slot.
                            count = 0;
                            bullets2[effectValues[count]].setPosition(enemies[actorIndex].x - 10, enemies[actorIndex].y + 5);
                            // count is still 0 at this call, so the left bullet is steered. The
                            // second call below runs with count 1, before the increment, and
                            // steers the right bullet. Both calls pass the same vector from the
                            // enemy's position shifted up by 5.
                            setDirectionToward(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5);
                            count = 1;
                            effectValues[count] = effectValues[0] + 1;
                            while (effectValues[count] < 40 && count < 2) {
                                if (!bullets2[effectValues[count]].active) {
                                    bullets2[effectValues[count]].setPosition(enemies[actorIndex].x + 10, enemies[actorIndex].y + 5);
                                    setDirectionToward(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5);
                                    effectValues[count + 1] = effectValues[count] + 1;
                                    count++;
                                }
                                effectValues[count]++;
                            }
                            break;
                        case 7:
                            // Skill 7 places no bullet; it sets the attack flag and restarts
                            // spriteCount. The code switch still runs on the free slot.
                            attacking = true;
                            spriteCount = 0;
                            break;
                        case 10:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 17);
                            bullets2[effectValues[0]].aimMode = 0;
                            aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 17, effectValues[0]);
                            count = 1;
                            break;
                        case 11:
                            // count starts at 0 so the slot addressed is effectValues[0]. It is
                            // set to 1 afterwards as the bullet total.
                            count = 0;
                            // The spawn height depends on the enemy's state: 16 above it when
                            // state is 1, otherwise 29. The aim's y term adds back the same
                            // amount, so the vector runs from the spawn point to the player.
                            bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].state == 1 ? enemies[actorIndex].y - 16 : enemies[actorIndex].y - 29);
                            bullets2[effectValues[count]].aimMode = 0;
                            aimDirection8(player.x - enemies[actorIndex].x, enemies[actorIndex].state == 1 ? player.y - enemies[actorIndex].y + 16 : player.y - enemies[actorIndex].y + 29,
                                    effectValues[0]);
                            count = 1;
                            break;
                        case 12:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                            bullets2[effectValues[0]].aimMode = 0;
                            aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y, effectValues[0]);
                            count = 1;
                            break;
                        case 13:
                            count = 0;
                            bullets2[effectValues[count]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                            // linkIndex cycles through 0 to 9 before it is passed on; for example,
                            // 9 becomes 0.
                            enemies[actorIndex].linkIndex = (enemies[actorIndex].linkIndex + 1) % 10;
                            applyMoveTable(enemies[actorIndex].linkIndex);
                            count = 1;
                            break;
                        case 14:
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                            bullets2[effectValues[0]].aimMode = 0;
                            aimDirection12(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y - 5, effectValues[0]);
                            count = 1;
                            break;
                        case 15:
                            // The spawn point is fixed and does not depend on the enemy's
                            // position; skill 16 uses x 131 instead.
                            bullets2[effectValues[0]].setPosition(45, 0);
                            bullets2[effectValues[0]].aimMode = 0;
                            aimDirection8(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y, effectValues[0]);
                            break;
                        case 16:
                            bullets2[effectValues[0]].setPosition(131, 0);
                            bullets2[effectValues[0]].aimMode = 0;
                            aimDirection8(player.x - enemies[actorIndex].x, player.y - enemies[actorIndex].y, effectValues[0]);
                            break;
                        case 17:
                            // Same offset cycle as in the stage-4 branch; bossPhase is shared
                            // between both branches.
                            bullets2[effectValues[0]].setPosition(enemies[actorIndex].x + offsetTable[bossPhase], enemies[actorIndex].y + 10);
                            bullets2[effectValues[0]].speedX = 0;
                            bullets2[effectValues[0]].speedY = 1;
                            bossPhase++;
                            if (bossPhase > 9) {
                                bossPhase = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    switch (code) {
                        case 0:
                            setCurrentFrameData(3, 6, 6, 6);
                            bullets2[effectValues[0]].kind = 0;
                            break;
                        case 1:
                            setCurrentFrameData(4, 6, 7, 5);
                            bullets2[effectValues[0]].kind = 1;
                            // Code 1 links both ways: the bullet records the enemy's index and the
                            // enemy records the bullet's slot index.
                            bullets2[effectValues[0]].linkIndex = actorIndex;
                            enemies[actorIndex].linkIndex = effectValues[0];
                            break;
                        case 2:
                            index2 = 0;
                            // index2 drives setFrameDataAt, so each of the count slots filled
                            // above gets the same sprite data.
                            while (index2 < count) {
                                setFrameDataAt(2, 3, 3, 1);
                                bullets2[effectValues[index2]].kind = 2;
                                index2++;
                            }
                            break;
                        case 3:
                            setCurrentFrameData(2, 3, 3, 6);
                            bullets2[effectValues[0]].kind = 2;
                            break;
                        case 4:
                            index2 = 0;
                            while (index2 < count) {
                                setFrameDataAt(4, 5, 5, 2);
                                bullets2[effectValues[index2]].kind = 3;
                                bullets2[effectValues[index2]].frame = 0;
                                index2++;
                            }
                            break;
                        case 5:
                            break;
                        case 6:
                            // Code 6 gets sprite data only when the five-way skill 4 fired. Other
                            // skills leave its slot's sprite fields as they were.
                            if (skill == 4) {
                                index2 = 0;
                                while (index2 < count) {
                                    setFrameDataAt(4, 3, 3, 2);
                                    bullets2[effectValues[index2]].kind = 2;
                                    index2++;
                                }
                            }
                            break;
                        case 7:
                        case 8:
                            setCurrentFrameData(2, 3, 3, 2);
                            bullets2[effectValues[0]].kind = 2;
                            break;
                        case 11:
                        case 17:
                            setCurrentFrameData(5, 3, 3, 2);
                            bullets2[effectValues[0]].kind = 4;
                            bullets2[effectValues[0]].frame = 0;
                            break;
                        case 12:
                            setCurrentFrameData(5, 10, 10, 2);
                            bullets2[effectValues[0]].kind = 5;
                            bullets2[effectValues[0]].frame = 0;
                            break;
                        case 13:
                            setCurrentFrameData(3, 3, 3, 7);
                            bullets2[effectValues[0]].kind = 2;
                            break;
                        case 14:
                        case 51:
                            index2 = 0;
                            while (index2 < count) {
                                setFrameDataAt(3, 3, 3, 2);
                                bullets2[effectValues[index2]].kind = 2;
                                index2++;
                            }
                            break;
                        case 16:
                        case 25:
                        case 28:
                            setCurrentFrameData(4, 3, 3, 3);
                            bullets2[effectValues[0]].kind = 2;
                            break;
                        case 19:
                            setCurrentFrameData(4, 3, 3, 1);
                            bullets2[effectValues[0]].kind = 2;
                            break;
                        case 20:
                            setCurrentFrameData(3, 3, 3, 2);
                            bullets2[effectValues[0]].kind = 4;
                            bullets2[effectValues[0]].frame = 0;
                            break;
                        case 21:
                        case 23:
                        case 24:
                            setCurrentFrameData(5, 3, 3, 2);
                            bullets2[effectValues[0]].kind = 2;
                            break;
                        case 22:
                            setCurrentFrameData(5, 6, 6, 2);
                            bullets2[effectValues[0]].kind = 0;
                            break;
                        case 26:
                            setCurrentFrameData(8, 5, 5, 3);
                            bullets2[effectValues[0]].kind = 6;
                            bullets2[effectValues[0]].state = 0;
                            bullets2[effectValues[0]].frame = 0;
                            break;
                        case 27:
                            // Code 27 uses a small sprite for the aimed skill 5 and the larger
                            // animated kind 7 for any other skill.
                            if (skill == 5) {
                                setCurrentFrameData(2, 3, 3, 2);
                                bullets2[effectValues[0]].kind = 2;
                            } else {
                                setCurrentFrameData(6, 8, 8, 2);
                                bullets2[effectValues[0]].kind = 7;
                                bullets2[effectValues[0]].frame = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                effectValues[0]++;
            }
        }
    }

    /**
     * Writes sprite data into the slot at effectValues[index2], so callers must set index2 first.
     * It is used for groups of bullets.
     */
    private void setFrameDataAt(int frame, int width, int height, int delay) {
        bullets2[effectValues[index2]].frameCount = frame;
        bullets2[effectValues[index2]].width = width;
        bullets2[effectValues[index2]].height = height;
        bullets2[effectValues[index2]].delay = delay;
    }

    /**
     * Like setFrameDataAt, but always writes to the first free slot, effectValues[0].
     */
    private void setCurrentFrameData(int frame, int width, int height, int delay) {
        bullets2[effectValues[0]].frameCount = frame;
        bullets2[effectValues[0]].width = width;
        bullets2[effectValues[0]].height = height;
        bullets2[effectValues[0]].delay = delay;
    }

    // Picks one of five speed steps per quadrant so the bullet heads toward (rx, ry).
    private void setDirectionToward(int rx, int ry) {
        // The bullet written is bullets2[effectValues[count]], so callers choose the slot through
        // count. Signs are split off first so the ratio tests below compare magnitudes only.
        if (rx < 0) {
            dirX = -1;
            rx = 0 - rx;
        } else {
            dirX = 1;
        }
        if (ry < 0) {
            dirY = -1;
            ry = 0 - ry;
        } else {
            dirY = 1;
        }
        // Ratios are compared by cross-multiplying, so an rx of 0 needs no special case: any ry
        // then gives (0, 3). A vector of (0, 0) also gives (0, 3), downward, since both signs
        // default to +1. The bands of ry/rx are: 6 and up gives (0, 3), 5/3 to 6 gives (1, 3), 3/5
        // to 5/3 gives (2, 2), 1/6 to 3/5 gives (3, 1), and anything lower gives (3, 0). For
        // example, rx 10 and ry 20 fail 20 >= 60 but pass 60 >= 50, giving (1, 3).
        if (ry >= 6 * rx) {
            bullets2[effectValues[count]].speedX = 0;
            bullets2[effectValues[count]].speedY = 3;
        } else if (3 * ry >= 5 * rx) {
            bullets2[effectValues[count]].speedX = 1;
            bullets2[effectValues[count]].speedY = 3;
        } else if (5 * ry >= 3 * rx) {
            bullets2[effectValues[count]].speedX = 2;
            bullets2[effectValues[count]].speedY = 2;
        } else if (6 * ry >= rx) {
            bullets2[effectValues[count]].speedX = 3;
            bullets2[effectValues[count]].speedY = 1;
        } else {
            bullets2[effectValues[count]].speedX = 3;
            bullets2[effectValues[count]].speedY = 0;
        }
        // Signs are applied last; for example, rx -10 and ry 20 end at speed (-1, 3).
        bullets2[effectValues[count]].speedX *= dirX;
        bullets2[effectValues[count]].speedY *= dirY;
    }
}
